/*
 * Shows the checkout screen. It keeps live Firestore listeners on the delivery setting, the
 * member's cart and the active banks, redraws the sub-total, discount, delivery and total labels
 * whenever the cart changes, and lets the member pick one bank account for a manual transfer. The
 * cart listener stores subTotal, serviceCost and the cart's delivery document in fields, and
 * onClick later reads them to apply a promotion code or place the order. Applying a code runs a
 * chain of asynchronous checks (exists, active, date range, not used in an earlier payment) before
 * applyPromotion writes the discount into the delivery document. Paying builds an order from the
 * cart and delivery document, adds it to the member's orders, deletes the cart documents and
 * returns the new order ID to the caller.
 */
package id.bradalin.android.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Also serves as the click handler for the discount-code toggle, the promotion apply button and
 * the pay button, telling them apart by view ID in onClick.
 */
public class Payment extends BradalinActivity implements View.OnClickListener {

    private BradalinApplication bradalin;

    /**
     * Bank account snapshot the member last tapped. It is null until then, and the pay button
     * refuses to go on while it is null.
     */
    private DocumentSnapshot currentBankAccount;
    /**
     * Snapshot of the cart's delivery document, replaced on every cart snapshot. It is kept even
     * when the document does not exist, so its reference can be used to create it.
     */
    private DocumentSnapshot currentDelivery;
    /**
     * Latest delivery setting, whose minimum and discount fields drive the service cost discount.
     * While it is null, no service discount is computed.
     */
    private DocumentSnapshot settingDelivery;

    /**
     * Both sums are rebuilt from zero on every cart snapshot. applyPromotion also uses subTotal
     * for the minimum payment and percentage discounts.
     */
    private double subTotal;
    private double serviceCost;

    /**
     * Kept so onDestroy can detach each listener.
     */
    private ListenerRegistration settingListener;
    private ListenerRegistration cartListener;
    private ListenerRegistration bankListener;
    /**
     * Collects the nested account listeners of every bank item. It is handed to Utils.remove
     * whenever the bank list is rebuilt and again on destroy.
     */
    private final List<ListenerRegistration> accountListeners = new ArrayList<>();

    /**
     * Registers three snapshot listeners. Their callbacks arrive asynchronously, so the fields
     * read in onClick reflect whichever snapshots have come in so far.
     */
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // init object
        bradalin = getBradalin();

        // init view
        setContentView(R.layout.payment);
        setTitle(getString(R.string.text_payment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Receives one inflated bank item per active bank. It is final so the nested listeners and
        // click handlers can reach it.
        final LinearLayout manualTransferList = findViewById(R.id.payment_manual_transfer);
        final LayoutInflater inflater = getLayoutInflater();

        // listen delivery setting
        settingListener = bradalin.getSettingRef().document(BradalinApplication.DELIVERY_ID).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot document, @Nullable final FirebaseFirestoreException e) {
                // Errors are not checked: settingDelivery takes whatever arrives, and the null
                // checks in the cart callback skip the service discount while it is null.
                settingDelivery = document;
            }
        });

        // listen member cart
        cartListener = bradalin.getMemberCartRef().addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documents, @Nullable final FirebaseFirestoreException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                // Reset before summing so each snapshot yields fresh totals instead of adding onto
                // the previous ones.
                subTotal = 0;
                serviceCost = 0;

                // The delivery document lives in the same cart collection under DELIVERY_ID, so it
                // is skipped. Items lacking a price field add nothing. Example: items with
                // subTotal 100 and 50 and serviceCost 10 and 0 give subTotal 150 and serviceCost
                // 10.
                for (DocumentSnapshot o : documents.getDocuments()) {
                    if (!o.getId().equals(BradalinApplication.DELIVERY_ID)) {
                        if (o.get("subTotal") != null) {
                            subTotal += o.getDouble("subTotal");
                        }

                        if (o.get("serviceCost") != null) {
                            serviceCost += o.getDouble("serviceCost");
                        }
                    }
                }

                // identify delivery destination
                bradalin.getMemberCartRef().document(BradalinApplication.DELIVERY_ID).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    // The delivery document is fetched once per cart snapshot. Since it belongs to
                    // the cart collection, writes to it also fire the cart listener and so lead to
                    // a fresh fetch here.
                    @Override
                    public void onSuccess(final DocumentSnapshot delivery) {
                        currentDelivery = delivery;
                        double serviceCostDiscount = 0;

                        // When the document exists, the labels come from either its own totals
                        // (single mode) or the cart sums. Without it, only the cart sums are used.
                        if (delivery.exists()) {
                            try {
                                // simulate discount
                                double deliveryDiscount = 0;
                                // This is the voucher discount written by applyPromotion, and it
                                // is 0 when no code has been applied.
                                if (delivery.get("discount") != null) {
                                    deliveryDiscount = delivery.getDouble("discount");
                                }

                                // Boolean.TRUE.equals treats a missing or null single flag as cart
                                // mode. Single mode takes subTotal and serviceCost from the
                                // delivery document instead of the summed cart items.
                                if (Boolean.TRUE.equals(delivery.getBoolean("single"))) {
                                    if (settingDelivery != null) {
                                        // delivery discount once the minimum is reached
                                        if ((delivery.getDouble("subTotal") - deliveryDiscount) >= settingDelivery.getDouble("minimum")) {
                                            // Example: subTotal 200, voucher discount 20, minimum
                                            // 150 gives 180 >= 150, so the service discount is
                                            // min(serviceCost 30, setting discount 25) = 25 and
                                            // the total reads 200 + 30 - 25 - 20 = 185. The stored
                                            // serviceCostDiscount is what the pay button later
                                            // copies into the order.
                                            serviceCostDiscount = Math.min(delivery.getDouble("serviceCost"), settingDelivery.getDouble("discount"));

                                            // update service discount
                                            delivery.getReference().update("serviceCostDiscount", serviceCostDiscount);
                                        }
                                    }

                                    // single view
                                    ((TextView) findViewById(R.id.payment_sub_total)).setText(Utils.formatNumber(delivery.getDouble("subTotal")));
                                    ((TextView) findViewById(R.id.payment_discount)).setText(Utils.formatNumber(deliveryDiscount));
                                    ((TextView) findViewById(R.id.payment_delivery)).setText(Utils.formatNumber(delivery.getDouble("serviceCost") - serviceCostDiscount));
                                    ((TextView) findViewById(R.id.payment_total)).setText(Utils.formatNumber(delivery.getDouble("subTotal") + delivery.getDouble("serviceCost") - serviceCostDiscount - deliveryDiscount));
                                } else {
                                    // Cart mode compares the summed cart subTotal minus the
                                    // voucher discount with the minimum and caps the service
                                    // discount at the summed serviceCost.
                                    if (settingDelivery != null) {
                                        // delivery discount once the minimum is reached
                                        if ((subTotal - deliveryDiscount) >= settingDelivery.getDouble("minimum")) {
                                            serviceCostDiscount = Math.min(serviceCost, settingDelivery.getDouble("discount"));

                                            // update service discount
                                            delivery.getReference().update("serviceCostDiscount", serviceCostDiscount);
                                        }
                                    }

                                    // this bought using cart only
                                    ((TextView) findViewById(R.id.payment_sub_total)).setText(Utils.formatNumber(subTotal));
                                    ((TextView) findViewById(R.id.payment_discount)).setText(Utils.formatNumber(deliveryDiscount));
                                    ((TextView) findViewById(R.id.payment_delivery)).setText(Utils.formatNumber(serviceCost - serviceCostDiscount));
                                    ((TextView) findViewById(R.id.payment_total)).setText(Utils.formatNumber(subTotal + serviceCost - serviceCostDiscount - deliveryDiscount));
                                }
                            } catch (Exception ex) {
                                // A missing numeric field makes getDouble return null, and
                                // unboxing it throws. The exception lands here, and the labels may
                                // then be left partly updated or untouched.
                                ex.printStackTrace();

                                // FIXME must log error
                            }
                        } else {
                            // Without a delivery document there is no voucher discount, so only
                            // the cart subTotal is checked against the minimum.
                            if (settingDelivery != null) {
                                // calculate using current calculated delivery cost
                                if ((subTotal - 0) >= settingDelivery.getDouble("minimum")) {
                                    serviceCostDiscount = Math.min(serviceCost, settingDelivery.getDouble("discount"));

                                    // save service discount in a new delivery document: it's not a one time order
                                    Map<String, Object> model = new HashMap<>();
                                    // The document is only created when the minimum is reached;
                                    // otherwise it stays absent until a promotion code is applied.
                                    // Creating it fires the cart listener again, which then takes
                                    // the cart-mode branch above.
                                    model.put("single", false);
                                    model.put("serviceCostDiscount", serviceCostDiscount);
                                    delivery.getReference().set(model);
                                }
                            }

                            // this bought using from cart only
                            ((TextView) findViewById(R.id.payment_sub_total)).setText(Utils.formatNumber(subTotal));
                            ((TextView) findViewById(R.id.payment_discount)).setText(Utils.formatNumber(0.0));
                            ((TextView) findViewById(R.id.payment_delivery)).setText(Utils.formatNumber(serviceCost - serviceCostDiscount));
                            ((TextView) findViewById(R.id.payment_total)).setText(Utils.formatNumber(subTotal + serviceCost - serviceCostDiscount - 0));
                        }
                    }
                });
            }
        });

        // listen active banks
        bankListener = bradalin.getBankRef().whereEqualTo("bankActive", true).orderBy("bankName").addSnapshotListener(new EventListener<QuerySnapshot>() {
            // Only active banks are listed, sorted by name, and each snapshot rebuilds the whole
            // list from scratch.
            @Override
            public void onEvent(@Nullable QuerySnapshot bankSnapshot, @Nullable final FirebaseFirestoreException ex) {
                // clean up, the account listeners of the earlier list too
                manualTransferList.removeAllViews();
                // The nested account listeners of the old items are released here, since their
                // views were just removed.
                Utils.remove(accountListeners);

                // On error the container stays empty, because it was already cleared above.
                if (ex == null) {
                    // Lets the top item skip its spacer, so spacing only shows between items.
                    boolean first = true;
                    for (final DocumentSnapshot bank : bankSnapshot.getDocuments()) {
                        // item
                        final View v = inflater.inflate(R.layout.bank_item, null);
                        if (!first) {
                            v.findViewById(R.id.bank_item_spacer).setVisibility(View.VISIBLE);
                        }

                        // bank
                        ((TextView) v.findViewById(R.id.bank_item_name)).setText(bank.getString("bankName"));

                        // all bank account
                        accountListeners.add(bank.getReference().collection("accounts").addSnapshotListener(new EventListener<QuerySnapshot>() {
                            // Only the ID of the first document in the bank's accounts
                            // subcollection is used. It looks up the full account record in the
                            // bank account collection.
                            @Override
                            public void onEvent(@Nullable QuerySnapshot accountsSnapshot, @Nullable final FirebaseFirestoreException fe) {
                                if (fe != null) {
                                    fe.printStackTrace();
                                    return;
                                }

                                // A bank with no accounts keeps an item that shows only its name
                                // and has no click handler, so it cannot be selected.
                                if (accountsSnapshot.size() > 0) {
                                    // account ID
                                    String accountId = accountsSnapshot.getDocuments().get(0).getId();
                                    // The nested registration goes into the same list so it is
                                    // released along with the rest.
                                    accountListeners.add(bradalin.getBankAccountRef().document(accountId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                        @Override
                                        public void onEvent(@Nullable final DocumentSnapshot account, @Nullable final FirebaseFirestoreException e) {
                                            // Image, number and owner are filled in only after the
                                            // account record arrives. Each account update fills
                                            // them again and sets a new click handler holding the
                                            // newer snapshot.
                                            if (e != null) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            // bank master
                                            Utils.loadImage(bank.getString("bankImage"), ((ImageView) v.findViewById(R.id.bank_item_image)));
                                            ((TextView) v.findViewById(R.id.bank_item_account)).setText(account.getString("bankAccountNumber"));
                                            ((TextView) v.findViewById(R.id.bank_item_owner)).setText(account.getString("bankAccountName"));

                                            // clickable
                                            v.setOnClickListener(new View.OnClickListener() {
                                                // The inner v is the tapped item view. Selection is
                                                // shown by background colour: every LinearLayout
                                                // child goes back to white, then the tapped item
                                                // turns light grey. The stored account is what the
                                                // pay button reads for the account ID, name, number
                                                // and bankAccountBank.
                                                public void onClick(View v) {
                                                    // set selected
                                                    currentBankAccount = account;

                                                    // clean up the selected bank account
                                                    for (int i = 0; i < manualTransferList.getChildCount(); i++) {
                                                        if (manualTransferList.getChildAt(i) instanceof LinearLayout) {
                                                            ((LinearLayout) manualTransferList.getChildAt(i)).setBackgroundResource(R.color.bradalin_white);
                                                        }
                                                    }

                                                    // activated
                                                    v.setBackgroundResource(R.color.bradalin_light_grey);
                                                }
                                            });
                                        }
                                    }));
                                }
                            }
                        }));

                        // added to view
                        manualTransferList.addView(v);
                        // Cleared after the first pass, so each later item shows its spacer.
                        first = false;
                    }
                } else {
                    // exception
                    ex.printStackTrace();

                    // FIXME must log exception
                }
            }
        });
    }

    /**
     * The steps after the "used before" check: minimum payment, discount and its maximum, then the delivery update.
     */
    private void applyPromotion(final DocumentSnapshot voucher, final String promotionCode) {
        // minimum price transaction
        if (voucher.get("voucherMinimumPayment") != null && subTotal < voucher.getDouble("voucherMinimumPayment")) {
            // A missing voucherMinimumPayment skips this check. Example: minimum 100 with subTotal
            // 80 stops here with a message. subTotal is the summed cart even in single mode.
            Toast.makeText(Payment.this, getString(R.string.text_less_than_minimum_payment), Toast.LENGTH_LONG).show();
            return;
        }

        // calculate discount
        double discount = 0;
        // Type V gives a fixed amount and P a percentage of subTotal rounded down, e.g. 15% of
        // 1,250 = floor(187.5) = 187. Any other type leaves the discount at 0.
        if ("V".equalsIgnoreCase(voucher.getString("voucherType"))) {
            discount = voucher.getDouble("voucherDiscountValue");
        } else if ("P".equalsIgnoreCase(voucher.getString("voucherType"))) {
            discount = Math.floor((voucher.getDouble("voucherDiscountPercentage") / 100) * subTotal);
        }

        // maximum discount vs
        if (voucher.get("voucherDiscountMax") != null && discount > voucher.getDouble("voucherDiscountMax")) {
            // The cap applies to both types: a 187 discount with a max of 150 becomes 150.
            discount = voucher.getDouble("voucherDiscountMax");
        }

        // model to update
        Map<String, Object> model = new HashMap<>();

        // save current code and discount
        model.put("voucher", voucher.getData());
        // The whole voucher data is stored in the delivery document so the pay button can copy it
        // into the order along with the code and discount.
        model.put("promotionCode", promotionCode);
        model.put("discount", discount);

        // global virtual delivery destination to update
        if (currentDelivery.exists()) {
            // Relies on the cart callback having fetched currentDelivery first, since its
            // reference is the only write target. The write fires the cart listener, which redraws
            // the totals with the new discount.
            currentDelivery.getReference().update(model);
        } else {
            // it's not a one time order
            model.put("single", false);
            // set creates the document with single false, so the cart listener then uses cart-mode
            // totals.
            currentDelivery.getReference().set(model);
        }
    }

    @Override
    public void onClick(final View v) {
        // Toggles the code panel. isShown is false whenever the panel itself is hidden, so a
        // hidden panel becomes visible.
        if (v.getId() == R.id.payment_discount_code) {
            View vc = findViewById(R.id.payment_discount_container);
            vc.setVisibility(vc.isShown() ? View.GONE : View.VISIBLE);
        } else if (v.getId() == R.id.payment_promotion_apply) {
            // input emptycheck
            final String promotionCode = ((EditText) findViewById(R.id.payment_promotion_code)).getText().toString();
            // Only the empty check is done, and the code is used exactly as typed, without
            // trimming.
            if (promotionCode.isEmpty()) {
                Toast.makeText(Payment.this, getString(R.string.text_enter_promotion_code), Toast.LENGTH_LONG).show();
                return;
            }

            // voucher.whereEqualTo voucherCode
            bradalin.getVoucherRef().whereEqualTo("voucherCode", promotionCode).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                // Firestore equality is case sensitive, so the voucher lookup needs the exact
                // code. The later used check compares ignoring case.
                @Override
                public void onSuccess(QuerySnapshot voucherQuerySnapshot) {
                    // non exist check
                    if (voucherQuerySnapshot.size() == 0) {
                        Toast.makeText(Payment.this, getString(R.string.text_promotion_code_invalid), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // in concept one promotion code only have one promotion
                    final DocumentSnapshot voucher = voucherQuerySnapshot.getDocuments().get(0);

                    // active check
                    if (!voucher.getBoolean("voucherActive")) {
                        // Only the first match is used if several vouchers share a code.
                        // getBoolean returns a Boolean, so a missing voucherActive field would
                        // throw on unboxing inside this callback.
                        Toast.makeText(Payment.this, getString(R.string.text_promotion_code_inactive), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // time constrain
                    Calendar today = Calendar.getInstance();
                    // now is midnight at the start of today. A voucher starting later today counts
                    // as not yet active, and one expiring at any time today still passes. Example:
                    // start today at 10:00 is after midnight, so the code is rejected.
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    Date now = today.getTime();

                    // start check
                    if (now.compareTo(voucher.getTimestamp("voucherStart").toDate()) < 0) {
                        Toast.makeText(Payment.this, getString(R.string.text_promotion_code_not_active), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // expired check
                    if (now.compareTo(voucher.getTimestamp("voucherExpired").toDate()) > 0) {
                        Toast.makeText(Payment.this, getString(R.string.text_promotion_code_expired), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // used check
                    bradalin.getMemberPaymentRef().get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        // Reads the member's payment IDs, then each payment document, to see
                        // whether an earlier payment used this code. The discount panel is hidden
                        // right after this request starts, before its result is known.
                        @Override
                        public void onSuccess(QuerySnapshot mp) {
                            // paymentList holds the lookups still pending and usedList the
                            // matches. Both are shared by all callbacks, which run on the main
                            // thread, so only the last callback to arrive sees an empty
                            // paymentList and decides.
                            final Map<String, Object> paymentList = new HashMap<>();
                            final List<String> usedList = new ArrayList<>();
                            for (DocumentSnapshot p : mp.getDocuments()) {
                                paymentList.put(p.getId(), p.getId());
                            }

                            // looping member payment
                            for (DocumentSnapshot p : mp.getDocuments()) {
                                bradalin.getPaymentRef().document(p.getId()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                    @Override
                                    public void onSuccess(DocumentSnapshot ps) {
                                        // remove the one is processed
                                        paymentList.remove(ps.getId());

                                        // used once
                                        if (promotionCode.equalsIgnoreCase(ps.getString("paymentPromotionCode"))) {
                                            // The ID is removed before this check, so even a
                                            // matching last payment empties the map. A lookup that
                                            // never succeeds leaves its ID pending, and then no
                                            // decision is ever made.
                                            usedList.add(promotionCode);
                                        }

                                        // all must be finished before this proged
                                        if (!paymentList.isEmpty()) {
                                            // Example: with three payments, the first two
                                            // callbacks return here and only the third goes on.
                                            return;
                                        }

                                        // pass the used check
                                        if (!usedList.isEmpty()) {
                                            // One earlier payment with the same code, in any case,
                                            // is enough to reject it.
                                            Toast.makeText(Payment.this, getString(R.string.text_promotion_code_used), Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        applyPromotion(voucher, promotionCode);
                                    }
                                });
                            }

                            // no payments yet: nothing to wait for
                            if (mp.size() == 0) {
                                // With no payments the loop starts no lookups, so nothing would
                                // ever call applyPromotion; it is called directly here.
                                applyPromotion(voucher, promotionCode);
                            }
                        }
                    });

                    // hide it
                    findViewById(R.id.payment_discount_container).setVisibility(View.GONE);
                }
            });
        } else if (v.getId() == R.id.payment_pay) {
            // validation check
            if (currentBankAccount == null) {
                // An account must be tapped first. Its bankAccountBank field names the bank
                // document read next.
                Toast.makeText(Payment.this, getString(R.string.text_select_bank_account), Toast.LENGTH_LONG).show();
                return;
            }

            // bank information
            bradalin.getBankRef().document(currentBankAccount.getString("bankAccountBank")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                // The bank document supplies the bank name and image that are copied into the
                // payment map.
                @Override
                public void onSuccess(final DocumentSnapshot bank) {
                    // create order from active cart
                    bradalin.getMemberCartRef().get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        // The cart is read again here rather than using the listener's sums, so
                        // the order reflects the cart as it is at tap time.
                        @Override
                        public void onSuccess(QuerySnapshot memberCartSnapshot) {
                            // cart list
                            final List<DocumentSnapshot> carts = memberCartSnapshot.getDocuments();

                            // new document with empty document ID
                            final Map<String, Object> model = new HashMap<>();

                            // create and expired date
                            Calendar c = Calendar.getInstance();
                            model.put("created", c.getTime());
                            // Sets the expiry one calendar day after creation, e.g. created on the
                            // 10th at 14:00 expires on the 11th at 14:00.
                            c.add(Calendar.DAY_OF_MONTH, 1);
                            model.put("expired", c.getTime());

                            // email
                            model.put("email", bradalin.getMember().getId());
                            // The member document's ID is stored under email.
                            model.put("member", bradalin.getMember().getString("memberName"));

                            // payment method
                            Map<String, Object> pmodel = new HashMap<>();
                            // Payment details are nested as a map under payment, holding the
                            // transfer type plus the chosen bank and account.
                            pmodel.put("type", "transfer");

                            // bank information
                            pmodel.put("bank", bank.getId());
                            pmodel.put("bankName", bank.getString("bankName"));
                            pmodel.put("bankImage", bank.getString("bankImage"));

                            // bank account information
                            pmodel.put("account", currentBankAccount.getId());
                            pmodel.put("accountName", currentBankAccount.getString("bankAccountName"));
                            pmodel.put("accountNumber", currentBankAccount.getString("bankAccountNumber"));

                            // model.payment
                            model.put("payment", pmodel);

                            // transaction items
                            List<Map<String, Object>> items = new ArrayList<>();

                            // order
                            double deliveryDiscount = 0;
                            double totalProductPrice = 0;
                            double totalDeliveryPrice = 0;
                            // Every item except the delivery document goes into items. Prices are
                            // summed only in cart mode. getDouble on a missing price returns null,
                            // and unboxing throws, so each cart item must carry both prices.
                            for (DocumentSnapshot cart : carts) {
                                // exclude delivery document
                                if (!cart.getId().equals(BradalinApplication.DELIVERY_ID)) {
                                    items.add(cart.getData());

                                    // single-mode, single-mode is based on currentDelivery
                                    if (currentDelivery != null && (currentDelivery != null && (currentDelivery.get("single") != null && currentDelivery.getBoolean("single")))) {
                                        // Reached only when currentDelivery exists with single set
                                        // to true; the repeated null test does not change the
                                        // result.
                                        continue;
                                    }

                                    // subTotal
                                    totalProductPrice += cart.getDouble("subTotal");

                                    // shipping
                                    totalDeliveryPrice += cart.getDouble("serviceCost");
                                }
                            }

                            // items
                            model.put("items", items);

                            // serviceCost
                            double serviceCostDiscount = 0;
                            // Both totals subtract these two values. Single mode (version 2) uses
                            // the delivery document's own subTotal and serviceCost, plus its
                            // address and shipping details, e.g. 200 + 30 - 25 - 20 = 185. Cart
                            // mode (version 1) uses the summed prices, e.g. 150 + 10 - 10 - 0 =
                            // 150.
                            double discount = 0;
                            // The discounts, code and voucher are copied from the delivery
                            // document when present. Absent ones stay 0 and are left out of the
                            // order.
                            if (currentDelivery != null) {
                                // delivery discount
                                if (currentDelivery.get("discount") != null) {
                                    model.put("discount", currentDelivery.getDouble("discount"));
                                    discount = currentDelivery.getDouble("discount");
                                }

                                // service cost discount
                                if (currentDelivery.get("serviceCostDiscount") != null) {
                                    model.put("serviceCostDiscount", currentDelivery.getDouble("serviceCostDiscount"));
                                    serviceCostDiscount = currentDelivery.getDouble("serviceCostDiscount");
                                }

                                // promotionCode
                                if (currentDelivery.get("promotionCode") != null) {
                                    model.put("promotionCode", currentDelivery.getString("promotionCode"));
                                }

                                // voucher
                                if (currentDelivery.get("voucher") != null) {
                                    model.put("voucher", currentDelivery.get("voucher"));
                                }
                            }

                            // more info
                            if (currentDelivery != null && (currentDelivery != null && (currentDelivery.get("single") != null && currentDelivery.getBoolean("single")))) {
                                // VERSION
                                model.put("version", 2);

                                // subTotal
                                model.put("subTotal", currentDelivery.getDouble("subTotal"));

                                // total address
                                model.put("address", currentDelivery.getString("address"));
                                model.put("addressDistrict", currentDelivery.getString("addressDistrict"));
                                model.put("addressDistrictName", currentDelivery.getString("addressDistrictName"));
                                model.put("addressState", currentDelivery.getString("addressState"));
                                model.put("addressStateName", currentDelivery.getString("addressStateName"));
                                model.put("addressSubDistrict", currentDelivery.getString("addressSubDistrict"));
                                model.put("addressSubDistrictName", currentDelivery.getString("addressSubDistrictName"));
                                model.put("destination", currentDelivery.getString("destination"));

                                // expedition
                                model.put("expedition", currentDelivery.getString("expedition"));
                                model.put("expeditionName", currentDelivery.getString("expeditionName"));
                                model.put("service", currentDelivery.getString("service"));

                                // shipping detail
                                model.put("serviceCost", currentDelivery.getDouble("serviceCost"));
                                // These detail fields are copied only in single mode, so cart-mode
                                // orders carry no address or expedition.
                                model.put("serviceDescription", currentDelivery.getString("serviceDescription"));
                                model.put("serviceEta", currentDelivery.getString("serviceEta"));

                                // total is serviceCost + subTotal - discount
                                model.put("total", currentDelivery.getDouble("subTotal") + currentDelivery.getDouble("serviceCost") - serviceCostDiscount - discount);
                            } else {
                                // VERSION
                                model.put("version", 1);

                                // totalProductPrice
                                model.put("subTotal", totalProductPrice);

                                // total is serviceCost + subTotal - discount, subTotal is totalProductPrice
                                model.put("total", totalProductPrice + totalDeliveryPrice - serviceCostDiscount - discount);
                            }

                            // add lets Firestore generate the order ID. Cleanup only runs on
                            // success, so a failed write leaves the cart and delivery document in
                            // place.
                            bradalin.getMemberOrderRef().add(model).addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object ref) {
                                    // The deletes use the cart list read before the order was
                                    // written and are not awaited.
                                    for (DocumentSnapshot cart : carts) {
                                        // exclude delivery document
                                        if (!cart.getId().equals(BradalinApplication.DELIVERY_ID)) {
                                            cart.getReference().delete();
                                        }
                                    }

                                    // then the delivery document
                                    if (currentDelivery != null) {
                                        // Deleting the delivery document also drops its discounts
                                        // and code, so the next checkout starts without them.
                                        currentDelivery.getReference().delete();
                                    }

                                    // just post back the ref ID to the calling activity
                                    Intent intent = new Intent();
                                    // The new order ID is carried in the intent's action string,
                                    // not in an extra, so the caller reads it with getAction.
                                    intent.setAction(((DocumentReference) ref).getId());
                                    setResult(RESULT_OK, intent);
                                    // The overridden finish also applies the leave transition.
                                    finish();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem m) {
        // The up arrow closes the screen, and the call still passes on to the superclass.
        if (m.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(m);
    }

    protected void onStart() {
        // The transition is set on every start, including returns from other screens.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
        super.onStart();
    }

    protected void onPause() {
        super.onPause();
        // Paired with screenOpen in onResume; both are inherited from BradalinActivity.
        screenClose(this);
    }

    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    public void finish() {
        super.finish();
        // Overridden so every close, whether by the up arrow or after paying, plays the same leave
        // transition.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Detaches every listener registered in onCreate, so no further snapshots reach their
        // callbacks after the activity is gone.
        settingListener.remove();
        cartListener.remove();
        bankListener.remove();
        Utils.remove(accountListeners);
    }
}
