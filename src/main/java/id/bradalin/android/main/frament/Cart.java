/*
 * Shows the member's cart as a list of rows, one per cart document except the delivery entry, and
 * writes quantity changes back. A listener on the cart collection rebuilds the whole list only
 * when the document count changes. Each row then has its own listeners for its cart entry and its
 * product, and under the product, for its currency and images. All row listeners are collected in
 * registrations so that a rebuild or onDestroyView removes them together. A quantity edit waits
 * one second, then rewrites the entry's quantity, weight, price and subtotal, deletes its stored
 * shipping fields and clears the activity's delivery choice.
 */
package id.bradalin.android.main.frament;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.activities.Product;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Cart extends Fragment {
    //Core
    private BradalinActivity bradalinActivity;
    private BradalinApplication bradalin;
    //Control
    private int lastCount = 0;
    private LinearLayout list;
    /**
     * Listener on the cart collection itself, kept apart from registrations because that list is
     * cleared on every rebuild while this listener must stay active until onDestroyView.
     */
    private ListenerRegistration registration;
    /**
     * Every per-row listener, nested ones included; emptied and refilled on each rebuild.
     */
    private final List<ListenerRegistration> registrations = new ArrayList<>();

    @Nullable @Override public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup g, @Nullable Bundle b) {
        final View v = inflater.inflate(R.layout.main_cart, null);
        list = (LinearLayout)v.findViewById(R.id.main_cart_list);

        // Cached so the callbacks below can reach the cart, product and currency references.
        bradalin = bradalinActivity.getBradalin();

        registration = bradalin.getMemberCartRef().addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override public void onEvent(@Nullable final QuerySnapshot sales, @Nullable FirebaseFirestoreException e) {
                if (e != null) {e.printStackTrace(); return;}
                // A rebuild happens only when the number of documents changes. Quantity edits
                // change documents but not their count, so rows stay in place and each row's own
                // listener shows the new value. Example: adding a product moves the size from 2 to
                // 3 and rebuilds; changing a quantity from 1 to 4 keeps the size at 2 and does
                // not.
                if (lastCount != sales.size()) {
                    // The rebuild fetches the collection again with get() instead of reusing this
                    // snapshot. lastCount is updated right after this request is issued, before it
                    // completes.
                    bradalin.getMemberCartRef().get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override public void onSuccess(final QuerySnapshot sales) {
                            try {
                                // The previous rows' listeners are detached before their views are
                                // dropped, so no old listener writes into a discarded row.
                                Utils.remove(registrations);
                                list.removeAllViews();

                                for (final DocumentSnapshot sale:sales) {
                                    // The delivery document lives in the same collection but is
                                    // not a product line, so it gets no row.
                                    if (!sale.getId().equals(BradalinApplication.DELIVERY_ID)) {
                                        final View item = inflater.inflate(R.layout.main_cart_item, null);
                                        // Currency and image listeners that depend on the
                                        // product's current data; tracked here so that a product
                                        // update can replace just these.
                                        final List<ListenerRegistration> nested = new ArrayList<>();
                                        // Keeps the quantity field in step with the stored entry.
                                        // The cursor is moved to the end so it stays after the
                                        // digits when the text is replaced.
                                        registrations.add(sale.getReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                            @Override public void onEvent(@Nullable DocumentSnapshot sale, @Nullable FirebaseFirestoreException e) {
                                                if (e != null) {e.printStackTrace(); return;}
                                                EditText quantity = (EditText)item.findViewById(R.id.main_cart_item_quantity);
                                                // A deleted entry keeps its last shown quantity; the
                                                // row itself goes away at the rebuild triggered by
                                                // the lower count.
                                                if (sale.exists()) {
                                                    quantity.setText(""+sale.get("quantity"));
                                                    quantity.setSelection(quantity.getText().length());
                                                }
                                            }
                                        }));
                                        // The product document has the same id as the cart entry,
                                        // so the cart id serves as the product key.
                                        registrations.add(bradalin.getProductRef().document(sale.getId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                            @Override public void onEvent(@Nullable final DocumentSnapshot product, @Nullable FirebaseFirestoreException e) {
                                                if (e == null) {
                                                    // All fields are set inside one try, so a missing or
                                                    // malformed field, such as an empty productPrices
                                                    // list, stops the later fields but not the listener
                                                    // setup after the catch. The price shown is the
                                                    // first entry of productPrices, parsed through its
                                                    // string form so that long and double values both
                                                    // format.
                                                    try {
                                                        //Name
                                                        ((TextView)item.findViewById(R.id.main_cart_item_name)).setText(product.getString("productName"));
                                                        //Created
                                                        ((TextView)item.findViewById(R.id.main_cart_item_created)).setText(""+product.get("productCreated"));
                                                        //Description
                                                        ((TextView)item.findViewById(R.id.main_cart_item_description)).setText(product.getString("productDescription"));
                                                        //Price
                                                        List<Map<String, Object>> prices = (List)product.get("productPrices");
                                                        ((TextView)item.findViewById(R.id.main_cart_item_price)).setText(Utils.formatNumber(new Double(""+prices.get(0).get("priceValue"))));
                                                    }
                                                    catch(Exception ex) {ex.printStackTrace();}
                                                    // On every product update the previous currency and
                                                    // image listeners are dropped from registrations and
                                                    // detached before new ones are added, so repeated
                                                    // updates never stack duplicate listeners.
                                                    registrations.removeAll(nested);
                                                    Utils.remove(nested);
                                                    //Currency
                                                    if (product.getString("productCurrency") != null) {nested.add(bradalin.getCurrencyRef().document(product.getString("productCurrency"))
                                                            .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                                        @Override public void onEvent(@Nullable DocumentSnapshot currency, @Nullable FirebaseFirestoreException e) {
                                                            if (e == null) {
                                                                try {
                                                                    ((TextView)item.findViewById(R.id.main_cart_item_currency)).setText(currency.getString("currencyCode"));
                                                                }
                                                                catch(Exception ex) {ex.printStackTrace();}
                                                            }
                                                        }
                                                    }));}
                                                    //Image
                                                    nested.add(product.getReference().collection("images")
                                                            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                        @Override public void onEvent(@Nullable QuerySnapshot images, @Nullable FirebaseFirestoreException e) {
                                                            if (e == null) {
                                                                try {
                                                                    List<String> imageUrls = new ArrayList<>();
                                                                    for (DocumentSnapshot image:images.getDocuments()) {imageUrls.add(image.getString("imageImage"));}

                                                                    // One image is picked at random from the product's
                                                                    // images on each snapshot. With no images the lookup
                                                                    // fails inside the try and the image is left
                                                                    // unchanged.
                                                                    Utils.loadImage(imageUrls.get(Utils.random(imageUrls.size())), (ImageView)item.findViewById(R.id.main_cart_item_image));
                                                                }
                                                                catch(Exception ex) {ex.printStackTrace();}
                                                            }
                                                        }
                                                    }));
                                                    // The new nested handles also go into registrations,
                                                    // so a rebuild or onDestroyView removes them as
                                                    // well.
                                                    registrations.addAll(nested);
                                                    //Delete cart
                                                    item.findViewById(R.id.main_cart_item_delete)
                                                            .setOnClickListener(new View.OnClickListener() {
                                                        @Override public void onClick(View v) {
                                                            try {
                                                                // Deleting the entry lowers the document count,
                                                                // which makes the cart listener rebuild the list
                                                                // without this row; the delivery choice is cleared
                                                                // as it is after a quantity update.
                                                                bradalin.getMemberCartRef().document(product.getId()).delete();
                                                                bradalinActivity.clearDelivery();
                                                            }
                                                            catch(Exception ex) {ex.printStackTrace();}
                                                        }
                                                    });
                                                    //Open product
                                                    item.setOnClickListener(new View.OnClickListener() {
                                                        @Override public void onClick(View v) {
                                                            Intent intent = new Intent(getContext(), Product.class);
                                                            intent.putExtra("id", product.getId());
                                                            startActivity(intent);
                                                        }
                                                    });
                                                    //Quantity
                                                    final EditText quantity = (EditText) item.findViewById(R.id.main_cart_item_quantity);
                                                    // Debounce: each edit cancels the pending timer and
                                                    // schedules a new one, so only the text left after
                                                    // one second without typing is saved. Example:
                                                    // typing "1" then "2" within a second saves 12 once.
                                                    final TextWatcher watcher = new TextWatcher() {
                                                        Timer timer;
                                                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                                        @Override public void afterTextChanged(final Editable s) {
                                                            if (timer != null) {timer.cancel();}
                                                            timer = new Timer();
                                                            // The task runs on the Timer's own background thread
                                                            // one second after the last edit.
                                                            timer.schedule(new TimerTask() {
                                                                @Override public void run() {
                                                                    // Saving happens only while the field still has
                                                                    // focus. Empty text is skipped, a zero is ignored,
                                                                    // and non-numeric text fails to parse and is caught
                                                                    // below, so none of these write anything.
                                                                    if (!s.toString().isEmpty() && quantity.isFocused()) {
                                                                        try {
                                                                            Long q = Long.parseLong(s.toString());
                                                                            if (q != 0) {
                                                                                final List<Map<String, Object>> prices = (List)product.get("productPrices");
                                                                                //Set cart
                                                                                Map<String, Object> cart = new HashMap<>();
                                                                                cart.put("quantity", q);
                                                                                cart.put("weight", product.getDouble("productWeight"));
                                                                                cart.put("price", prices.get(0).get("priceValue"));
                                                                                // Subtotal is quantity times the first price.
                                                                                // Example: quantity 3 at price 15000 stores 45000.0.
                                                                                cart.put("subTotal", q*Double.parseDouble(""+prices.get(0).get("priceValue")));
                                                                                // The shipping service, its description, cost, ETA
                                                                                // and total are removed with FieldValue.delete(), so
                                                                                // shipping has to be chosen again after the quantity
                                                                                // changes.
                                                                                cart.put("service", FieldValue.delete());
                                                                                cart.put("serviceDescription", FieldValue.delete());
                                                                                cart.put("serviceCost", FieldValue.delete());
                                                                                cart.put("serviceEta", FieldValue.delete());
                                                                                cart.put("total", FieldValue.delete());
                                                                                // update writes only the listed fields; any other
                                                                                // fields of the entry stay as they were.
                                                                                sale.getReference().update(cart);

                                                                                bradalinActivity.clearDelivery();
                                                                            }
                                                                        }
                                                                        catch(Exception ex) {ex.printStackTrace();}
                                                                    }
                                                                }
                                                            }, 1000);
                                                        }
                                                    };
                                                    // The watcher is attached only while the field has
                                                    // focus, so text set by the entry listener while the
                                                    // field is unfocused does not schedule a save.
                                                    quantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                        @Override public void onFocusChange(View v, boolean hasFocus) {
                                                            if (hasFocus) {quantity.addTextChangedListener(watcher);}
                                                            else {quantity.removeTextChangedListener(watcher);}
                                                        }
                                                    });
                                                }
                                            }
                                        }));
                                        list.addView(item);
                                    }
                                }
                                // If every document was the delivery entry, the empty-cart text is
                                // shown in place of rows.
                                if (list.getChildCount() == 0) {
                                    TextView empty = (TextView)inflater.inflate(R.layout.text, null);
                                    empty.setText(R.string.text_cart_empty);
                                    list.addView(empty);
                                }
                            }
                            catch(Exception ex) {ex.printStackTrace();}
                        }
                    });
                    // Recorded immediately, so later snapshots with the same count skip the
                    // refetch even while this one is still running.
                    lastCount = sales.size();
                }
                // This check runs on every snapshot, separately from the rebuild above, and covers
                // a collection with no documents at all.
                if (sales.getDocuments().size() == 0) {
                    TextView empty = (TextView)inflater.inflate(R.layout.text, null);
                    empty.setText(R.string.text_cart_empty);
                    list.addView(empty);
                }
                // Checkout is enabled only when at least one entry other than the delivery
                // document exists. Example: a cart holding only the delivery document counts 0
                // lines and disables checkout.
                int lines = 0;
                for (DocumentSnapshot sale:sales) {if (!sale.getId().equals(BradalinApplication.DELIVERY_ID)) {lines++;}}
                v.findViewById(R.id.main_cart_checkout).setEnabled(lines != 0);
            }
        });

        return v;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Removes the collection listener and all row listeners so that no callback touches the
        // destroyed view.
        registration.remove();
        Utils.remove(registrations);
    }

    @Override public void onAttach(Context c) {
        super.onAttach(c);
        // The cast requires the host to be a BradalinActivity; onCreateView reads the application
        // object through it.
        bradalinActivity = (BradalinActivity)c;
    }
}
