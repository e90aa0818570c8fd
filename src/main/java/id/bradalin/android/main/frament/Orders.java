/*
 * Shows a member's orders in four tabs (newest, processing, confirmation, histories). Each tab is
 * backed by a live Firestore query sorted by saleCreated, newest first. Every snapshot of a query
 * rebuilds that tab's LinearLayout: the listeners recorded for its old rows in rows are handed to
 * Utils.remove, the views are cleared, and either an empty-state text is shown or processItem adds
 * one row per order. Each row keeps live listeners on its sale document and that sale's payment,
 * stored under the same layout. onAttach must run before onCreateView, because bradalinActivity is
 * read there.
 */
package id.bradalin.android.main.frament;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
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

public class Orders extends Fragment {
    /**
     * Set in onAttach from the host context, so the hosting activity must be a BradalinActivity or
     * the cast throws ClassCastException.
     */
    private BradalinActivity bradalinActivity;
    /**
     * Taken from the activity in onCreateView; every Firestore reference used by the lists and
     * rows comes from it.
     */
    private BradalinApplication bradalin;
    private TabHost tabs;
    //Listeners of the four lists, and of each list's rows
    private final List<ListenerRegistration> registrations = new ArrayList<>();
    /**
     * Keys are the four tab list layouts. Each value holds the sale and payment listeners of the
     * rows currently shown in that layout. An empty list is put here before the query listener is
     * added, so rows.get(root) in the callbacks finds a list.
     */
    private final Map<LinearLayout, List<ListenerRegistration>> rows = new HashMap<>();
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Depends on onAttach having set bradalinActivity; it is null before that.
        bradalin = bradalinActivity.getBradalin();
        // Inflated without a parent; the fragment framework attaches the returned view.
        View orders = inflater.inflate(R.layout.main_orders, null);

        tabs = orders.findViewById(R.id.main_loyalty_tabs);

        // TabHost.setup must be called before addTab when the host is looked up by id rather than
        // provided by a TabActivity.
        tabs.setup();

        /*tab newest*/
        TabHost.TabSpec new_tab = tabs.newTabSpec("newest");
        // The content is a view already inside the inflated layout; the TabHost shows it when this
        // tab is selected.
        new_tab.setContent(R.id.main_orders_new);
        // Each tab inflates its own indicator, because one view can only have a single parent.
        TextView new_indicator = (TextView)inflater.inflate(R.layout.tab_indicator, null);
        new_indicator.setText(getString(R.string.text_newest));
        new_tab.setIndicator(new_indicator);
        tabs.addTab(new_tab);

        /*tab processing*/
        TabHost.TabSpec process_tab = tabs.newTabSpec("processing");
        process_tab.setContent(R.id.main_orders_processing);
        TextView process_indicator  = (TextView)inflater.inflate(R.layout.tab_indicator, null);
        process_indicator.setText(getString(R.string.text_orders_processing));
        process_tab.setIndicator(process_indicator);
        tabs.addTab(process_tab);

        /*tab confirmation*/
        TabHost.TabSpec confirm_tab = tabs.newTabSpec("confirmation");
        confirm_tab.setContent(R.id.main_orders_confirmation);
        TextView confirm_indicator = (TextView)inflater.inflate(R.layout.tab_indicator, null);
        confirm_indicator.setText(getString(R.string.text_orders_confirmation));
        confirm_tab.setIndicator(confirm_indicator);
        tabs.addTab(confirm_tab);

        /*tab histories*/
        TabHost.TabSpec history_tab = tabs.newTabSpec("histories");
        history_tab.setContent(R.id.main_orders_sale);
        TextView history_indicator = (TextView)inflater.inflate(R.layout.tab_indicator, null);
        history_indicator.setText(getString(R.string.text_orders_histories));
        history_tab.setIndicator(history_indicator);
        tabs.addTab(history_tab);

        // Indexes 0 to 3 follow the order in which the tabs were added, so adding or reordering
        // tabs means changing these lines too.
        tabs.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_background);
        tabs.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_background);
        tabs.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_background);
        tabs.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tab_background);

        // The newest tab is shown first.
        tabs.setCurrentTab(0);

        // Each call registers one live query. The lists fill asynchronously when the first
        // snapshot arrives, after this view has been returned.
        listNew(inflater, (LinearLayout)orders.findViewById(R.id.main_orders_new_list));
        listProcessing(inflater, (LinearLayout)orders.findViewById(R.id.main_orders_processing_list));
        listConfirmation(inflater, (LinearLayout)orders.findViewById(R.id.main_orders_confirmation_list));
        listSale(inflater, (LinearLayout)orders.findViewById(R.id.main_orders_sale_list));

        return orders;
    }

    /**
     * Live list of the member's new orders. The four list methods differ only in the collection
     * they query and the empty-state string they show.
     */
    private void listNew(LayoutInflater inflater, final LinearLayout root) {
        // A fresh row-listener list for this layout. The callback below relies on it existing when
        // it calls Utils.remove and processItem.
        rows.put(root, new ArrayList<ListenerRegistration>());
        registrations.add(bradalin.getMemberNewRef().orderBy("saleCreated", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@javax.annotation.Nullable QuerySnapshot documents, @javax.annotation.Nullable FirebaseFirestoreException e) {
                // On a query error the tab keeps whatever it last showed, and the listener stays
                // registered.
                if(e != null) {
                    e.printStackTrace();
                    return;
                }
                // The previous snapshot's row listeners are handed to Utils.remove before their
                // row views are discarded by removeAllViews.
                Utils.remove(rows.get(root));
                root.removeAllViews();
                // Example: a snapshot with zero documents shows one TextView; a snapshot with
                // three documents makes processItem add three rows.
                if(documents.size() == 0) {
                    TextView text = (TextView)inflater.inflate(R.layout.text, null);
                    text.setText(R.string.text_processing_empty);
                    root.addView(text);
                } else {
                    processItem(root, inflater, documents);
                }
            }
        }));
    }

    /**
     * Same flow as listNew, over the member's processing orders.
     */
    private void listProcessing(LayoutInflater inflater, final LinearLayout root) {
        rows.put(root, new ArrayList<ListenerRegistration>());
        registrations.add(bradalin.getMemberProcessingRef().orderBy("saleCreated", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@javax.annotation.Nullable QuerySnapshot documents, @javax.annotation.Nullable FirebaseFirestoreException e) {
                if(e != null) {
                    e.printStackTrace();
                    return;
                }
                Utils.remove(rows.get(root));
                root.removeAllViews();
                if(documents.size() == 0) {
                    TextView text = (TextView)inflater.inflate(R.layout.text, null);
                    text.setText(R.string.text_processing_empty);
                    root.addView(text);
                } else {
                    processItem(root, inflater, documents);
                }
            }
        }));
    }

    /**
     * Same flow as listNew, over orders awaiting confirmation, with its own empty-state string.
     */
    private void listConfirmation(LayoutInflater inflater, final LinearLayout root) {
        rows.put(root, new ArrayList<ListenerRegistration>());
        registrations.add(bradalin.getMemberConfirmationRef().orderBy("saleCreated", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@javax.annotation.Nullable QuerySnapshot documents, @javax.annotation.Nullable FirebaseFirestoreException e) {
                if(e != null) {
                    e.printStackTrace();
                    return;
                }
                Utils.remove(rows.get(root));
                root.removeAllViews();
                if(documents.size() == 0) {
                    TextView text = (TextView)inflater.inflate(R.layout.text, null);
                    text.setText(R.string.text_confirmation_empty);
                    root.addView(text);
                } else {
                    processItem(root, inflater, documents);
                }
            }
        }));
    }

    /**
     * Histories tab: same flow as listNew, over the member's sale collection.
     */
    private void listSale(LayoutInflater inflater, final LinearLayout root) {
        rows.put(root, new ArrayList<ListenerRegistration>());
        registrations.add(bradalin.getMemberSaleRef().orderBy("saleCreated", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@javax.annotation.Nullable QuerySnapshot documents, @javax.annotation.Nullable FirebaseFirestoreException e) {
                if(e != null) {
                    e.printStackTrace();
                    return;
                }
                Utils.remove(rows.get(root));
                root.removeAllViews();
                if(documents.size() == 0) {
                    TextView text = (TextView)inflater.inflate(R.layout.text, null);
                    text.setText(R.string.text_orders_empty);
                    root.addView(text);
                } else {
                    processItem(root, inflater, documents);
                }
            }
        }));
    }

    /**
     * Only each document's id is used here. A row view is added empty right away and filled when
     * the live listener on the matching sale document fires. Because rows are added in loop order,
     * their order follows the query's saleCreated order even if the sale snapshots arrive in
     * another order.
     */
    private void processItem(final LinearLayout layout, final LayoutInflater inflater, QuerySnapshot documents) {
        final List<ListenerRegistration> listeners = rows.get(layout);
        for(DocumentSnapshot document : documents.getDocuments()) {
            // A one-element array lets the sale listener below replace the payment listener it
            // made on an earlier event; a captured local variable could not be reassigned.
            final ListenerRegistration[] paymentListener = new ListenerRegistration[1];
            final View item = inflater.inflate(R.layout.sale_item, null);
            // Tapping a row toggles its product list. isShown is true only when the container and
            // all of its ancestors are visible.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View items = item.findViewById(R.id.sale_item_items_container);
                    items.setVisibility(items.isShown() ? View.GONE : View.VISIBLE);
                }
            });
            layout.addView(item);
            // Stored in the layout's list so the next snapshot of the tab's query, or
            // onDestroyView, removes it.
            listeners.add(bradalin.getSaleRef().document(document.getId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@javax.annotation.Nullable final DocumentSnapshot sale, @javax.annotation.Nullable FirebaseFirestoreException e) {
                    if(e != null) {
                        e.printStackTrace();
                        return;
                    }
                    // A missing sale leaves the row blank and creates no payment listener.
                    if(!sale.exists()) {
                        return;
                    }
                    // saleCreated must be set on every sale shown, since its timestamp is read
                    // without a null check.
                    Timestamp created = sale.getTimestamp("saleCreated");
                    ((TextView)item.findViewById(R.id.sale_item_created)).setText(
                            Utils.formatDate(created.toDate())+" "+Utils.formatTime(created.toDate())
                    );
                    ((TextView)item.findViewById(R.id.sale_item_total)).setText(
                            Utils.formatNumber(sale.getDouble("saleTotal"))
                    );

                    // Sent but not yet received makes the confirm button visible. Example:
                    // saleSent set and saleReceived null shows the sent time and the confirm
                    // button; once saleReceived is set, the received block below is shown as well.
                    if(sale.get("saleSent") != null) {
                        if(sale.get("saleReceived") == null) {
                            item.findViewById(R.id.sale_item_confirm).setVisibility(View.VISIBLE);
                        }
                        item.findViewById(R.id.sale_item_sent_container).setVisibility(View.VISIBLE);
                        Timestamp sent = sale.getTimestamp("saleSent");
                        ((TextView)item.findViewById(R.id.sale_item_sent)).setText(
                                Utils.formatDate(sent.toDate())+" "+Utils.formatTime(sent.toDate())
                        );

                        // One-time read, not a listener, so nothing is added to listeners. If the
                        // document is missing or has no saleConfirmed, get returns null and
                        // tapping confirm writes the current timestamp from Utils.getTimestamps.
                        // Otherwise the button is only greyed.
                        bradalin.getMemberConfirmationRef().document(sale.getId()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot confirm) {
                                if(confirm.get("saleConfirmed") == null) {
                                    item.findViewById(R.id.sale_item_confirm).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            bradalin.getMemberConfirmationRef().document(sale.getId()).update(
                                                    "saleConfirmed", Utils.getTimestamps()
                                            );
                                        }
                                    });
                                } else {
                                    item.findViewById(R.id.sale_item_confirm).setBackgroundResource(R.drawable.rounded_grey);
                                }
                            }
                        });
                    }

                    // The received block shows only once saleReceived is set; it is not hidden
                    // again by this code.
                    if(sale.get("saleReceived") != null) {
                        item.findViewById(R.id.sale_item_received_container).setVisibility(View.VISIBLE);
                        Timestamp received = sale.getTimestamp("saleReceived");
                        ((TextView)item.findViewById(R.id.sale_item_received)).setText(
                                Utils.formatDate(received.toDate())+" "+Utils.formatTime(received.toDate())
                        );
                    }

                    // Each sale event replaces this row's payment listener. The old one is removed
                    // and dropped from the layout's list first, so the third update of a sale
                    // still leaves exactly one payment listener for the row.
                    if(paymentListener[0] != null) {
                        paymentListener[0].remove();
                        listeners.remove(paymentListener[0]);
                    }
                    // salePayment must hold a payment document id; the payment's paid time, or the
                    // not-paid text, is kept live in the row.
                    paymentListener[0] = bradalin.getPaymentRef().document(sale.getString("salePayment")).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@javax.annotation.Nullable DocumentSnapshot payment, @javax.annotation.Nullable FirebaseFirestoreException e) {
                            if(e != null) {
                                e.printStackTrace();
                                return;
                            }
                            if(payment.get("paymentPaid") != null) {
                                Timestamp paid = payment.getTimestamp("paymentPaid");
                                ((TextView)item.findViewById(R.id.sale_item_paid)).setText(
                                        Utils.formatDate(paid.toDate())+" "+Utils.formatTime(paid.toDate())
                                );
                            } else {
                                ((TextView)item.findViewById(R.id.sale_item_paid)).setText(
                                        R.string.text_not_paid
                                );
                            }
                        }
                    });
                    listeners.add(paymentListener[0]);

                    // The product list is cleared and rebuilt on every sale event, so product rows
                    // never duplicate.
                    LinearLayout items = item.findViewById(R.id.sale_item_items);
                    items.removeAllViews();
                    // Each price and quantity is turned into a string and parsed, so numbers
                    // stored as Long or Double both work. Example: a price of 15000 and a quantity
                    // of 2 show a total of formatNumber(30000.0).
                    List<Map> products = (List<Map>) sale.get("saleProducts");
                    for (Map item_product : products) {
                        View product_item = inflater.inflate(R.layout.sale_item_product, null);
                        ((TextView)product_item.findViewById(R.id.sale_item_product_name)).setText(
                                item_product.get("productName")+""
                        );
                        ((TextView)product_item.findViewById(R.id.sale_item_product_price)).setText(
                                Utils.formatNumber(Double.parseDouble(item_product.get("productPrice")+""))
                        );
                        ((TextView)product_item.findViewById(R.id.sale_item_product_quantity)).setText(
                                Utils.formatNumber(Double.parseDouble(item_product.get("productQuantity")+""))
                        );
                        ((TextView)product_item.findViewById(R.id.sale_item_product_total)).setText(
                                Utils.formatNumber(Double.parseDouble(item_product.get("productPrice")+"") * Double.parseDouble(item_product.get("productQuantity")+""))
                        );
                        items.addView(product_item);
                    }
                }
            }));
        }
    }

    /**
     * Releases the four query listeners and every row listener recorded in rows.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.remove(registrations);
        for(List<ListenerRegistration> listeners : rows.values()) {
            Utils.remove(listeners);
        }
    }

    /**
     * Keeps the host activity so onCreateView can reach the application object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bradalinActivity = (BradalinActivity) context;
    }
}
