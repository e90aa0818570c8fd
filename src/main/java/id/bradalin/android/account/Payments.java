/*
 * Lists the member's payments, newest first by paymentCreated, as rows that expand on tap. One
 * snapshot listener on the member's payment collection rebuilds the list on each event; for every
 * entry it adds a row at once and then attaches a second listener to the document with the same id
 * in the main payment collection, which fills the row's date, total, status, bank details and
 * image. A third listener, on either the named merchant or the BradalinKids document, fills the
 * merchant name. Tapping a row toggles its detail section, and paid payments hide both the status
 * label and the receipt upload button.
 */
package id.bradalin.android.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Payments.
 *
 */
public class Payments extends BradalinActivity implements View.OnClickListener {
    private BradalinApplication bradalin;
    private ListenerRegistration registration;
    /** The document listeners of the rows shown now, and each row's merchant listener. */
    private final List<ListenerRegistration> rowListeners = new ArrayList<>();
    private final Map<View, ListenerRegistration> merchantListeners = new HashMap<>();

    /**
     * onCreate.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bradalin = getBradalin();
        setContentView(R.layout.payments);
        setTitle(getString(R.string.text_payments));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final LayoutInflater inflater = getLayoutInflater();
        final LinearLayout list = findViewById(R.id.payments_list);

        // Descending on paymentCreated puts the latest payment first.
        registration = bradalin.getMemberPaymentRef().orderBy("paymentCreated", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    e.printStackTrace();
                    // no snapshot is delivered together with an error
                    return;
                }

                // Every event redraws the whole list, so rows are rebuilt and their inner
                // listeners attached again, once the earlier rows' listeners are removed.
                removeRows();
                list.removeAllViews();
                if (snapshot.size() == 0) {
                    // display empty text
                    TextView view = (TextView) inflater.inflate(R.layout.text, null);
                    view.setText(R.string.text_payment_empty);
                    list.addView(view);
                } else {
                    // display data from database
                    for (DocumentSnapshot payment: snapshot.getDocuments()) {
                        // Final so the nested listeners and the click handler can fill and toggle
                        // this row after the loop has moved on.
                        final View view = inflater.inflate(R.layout.payments_item, null);

                        // The member entry supplies only the id; the shown fields come from the
                        // document with that id in getPaymentRef().
                        rowListeners.add(bradalin.getPaymentRef().document(payment.getId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                                // Any failure here, such as a null snapshot or a missing
                                // paymentCreated, is printed and leaves the fields after the
                                // failing line unfilled.
                                try {
                                    ((TextView) view.findViewById(R.id.payments_item_created)).setText(Utils.formatDate(snapshot.getTimestamp("paymentCreated").toDate()));
                                    ((TextView) view.findViewById(R.id.payments_item_total)).setText(Utils.formatNumber(snapshot.getDouble("paymentTotal")));
                                    // check if the payment status already paid
                                    TextView status = (TextView) view.findViewById(R.id.payments_item_status);
                                    // Status codes: "P" hides the label, "U" shows unpaid, "E"
                                    // shows expired, and any other value, null included, shows
                                    // paid; comparison ignores case.
                                    if ("P".equalsIgnoreCase(snapshot.getString("paymentStatus"))) {
                                        status.setVisibility(View.GONE);
                                    } else {
                                        // set the payment status
                                        status.setText(
                                            "U".equalsIgnoreCase(snapshot.getString("paymentStatus")) ?
                                                getString(R.string.text_unpaid) :
                                                ("E".equalsIgnoreCase(snapshot.getString("paymentStatus")) ? getString(R.string.text_expired) : getString(R.string.text_paid))
                                        );
                                    }
                                    ((TextView) view.findViewById(R.id.payments_item_bank_name)).setText(snapshot.getString("paymentBankName"));
                                    ((TextView) view.findViewById(R.id.payments_item_account_owner)).setText(snapshot.getString("paymentAccountName"));
                                    ((TextView) view.findViewById(R.id.payments_item_account_number)).setText(snapshot.getString("paymentAccountNumber"));
                                    ImageView image = (ImageView) view.findViewById(R.id.payments_item_bank_image);
                                    Utils.loadImage(snapshot.getString("paymentBankImage"), image);
                                    // load merchant details, in place of the row's earlier merchant listener
                                    ListenerRegistration merchantListener = merchantListeners.remove(view);
                                    if (merchantListener != null) {
                                        merchantListener.remove();
                                    }
                                    if (snapshot.get("paymentMerchant") != null) {
                                        // paymentMerchant is used as a merchant document id and
                                        // its merchantName is shown live; payments without it take
                                        // the name from the BradalinKids document instead.
                                        merchantListeners.put(view, bradalin.getMerchantRef().document(snapshot.getString("paymentMerchant")).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                            @Override
                                            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                                                if (e != null) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                                ((TextView) view.findViewById(R.id.payments_item_merchant)).setText(snapshot.getString("merchantName"));
                                            }
                                        }));
                                    } else {
                                        // use bradalin merchant details if merchant is null
                                        merchantListeners.put(view, bradalin.getBradalinKidsRef().addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                            @Override
                                            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                                                if (e != null) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                                ((TextView) view.findViewById(R.id.payments_item_merchant)).setText(snapshot.getString("merchantName"));
                                            }
                                        }));
                                    }

                                    // add click listener
                                    view.setOnClickListener(new View.OnClickListener() {
                                        // v is the tapped row itself; the detail section is
                                        // looked up from the captured row.
                                        @Override
                                        public void onClick(View v) {
                                            View detail = view.findViewById(R.id.payments_item_detail);
                                            // isShown is true only when the detail and all its
                                            // ancestors are visible, so a visible detail is hidden
                                            // and a hidden one is shown.
                                            detail.setVisibility(detail.isShown() ? View.GONE : View.VISIBLE);
                                        }
                                    });

                                    // Only "P" hides the upload button; rows of every other status
                                    // keep it.
                                    if ("P".equalsIgnoreCase(snapshot.getString("paymentStatus"))) {
                                        view.findViewById(R.id.payments_item_upload_receipt).setVisibility(View.GONE);
                                    }
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                        }));
                        // The row is added before its data arrives, so it shows empty until the
                        // document listener fires, and rows keep the order of the member query
                        // whenever their data lands.
                        list.addView(view);
                    }
                }
            }
        });
    }

    /**
     * Removes the rows' document and merchant listeners.
     */
    private void removeRows() {
        Utils.remove(rowListeners);
        for (ListenerRegistration merchantListener : merchantListeners.values()) {
            merchantListener.remove();
        }
        merchantListeners.clear();
    }

    /**
     * On click.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {}

    /**
     * Option selected.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; finish then applies the slide-right exit animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On start.
     */
    @Override
    protected void onStart() {
        // activity transition
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
        super.onStart();
    }

    /**
     * On pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // screenClose here pairs with screenOpen in onResume each time the screen leaves or
        // returns to the foreground.
        screenClose(this);
    }

    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    /**
     * On destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        registration.remove();
        removeRows();
    }

    /**
     * Finish.
     */
    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish so the slide-right animation replaces the default
        // exit.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
