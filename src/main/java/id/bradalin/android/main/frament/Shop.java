/*
 * Shows the product catalog, filtered by a keyword. search runs a one-shot query of all products
 * ordered by productRank descending, clears the list, and attaches a live listener to each
 * product. A product's view is added only when its lowercased name contains the keyword, and each
 * shown product gets nested listeners for its currency and images. Typing is debounced through a
 * Timer: every change cancels the pending search, and once the text is at least three characters
 * long a new search runs one second later. Listeners collect in registrations and are released at
 * the next search or in onDestroyView.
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
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.activities.Product;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;
import id.bradalin.android.main.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Shop extends Fragment {
    private BradalinActivity bradalinActivity;
    private BradalinApplication bradalin;
    private LinearLayout list;
    /**
     * Holds the pending debounced search. A cancelled Timer cannot schedule again, so a new one is
     * created for every schedule.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay in milliseconds.
     */
    private final long DELAY = 1000;
    /**
     * Product listeners plus their currency and image listeners, for the current search.
     */
    private final List<ListenerRegistration> registrations = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View shop = inflater.inflate(R.layout.main_shop, null);
        list = shop.findViewById(R.id.main_shop_list);

        bradalin = bradalinActivity.getBradalin();

        EditText keyword = shop.findViewById(R.id.main_shop_keyword);
        // The search field starts with the host's keyword; the host must be Main for this cast to
        // succeed.
        keyword.setText(((Main)getActivity()).getKeyword());
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling on every keystroke discards a search that has not run yet.
                if(timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // With fewer than three characters nothing is scheduled and the list keeps its
                // last results. Example: typing "ba" then "bag" runs one search for "bag", one
                // second after the last keystroke.
                if(s.length() >= 3) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask.run executes on the Timer's own thread.
                            search(shop, s.toString().toLowerCase());
                        }
                    }, DELAY);
                }
            }
        });

        // The first search uses the prefilled keyword whatever its length; an empty keyword
        // matches every product.
        search(shop, keyword.getText().toString().toLowerCase());

        return shop;
    }

    /**
     * Rebuilds the list for a lowercase keyword. Each call queries the whole product collection
     * and filters on the client by name.
     */
    private void search(final View shop, final String keyword) {
        final LayoutInflater inflater = getLayoutInflater();
        bradalin.getProductRef().orderBy("productRank", Query.Direction.DESCENDING).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshots) {
                try {
                    // The previous search's listeners are released before the list is emptied and
                    // refilled.
                    Utils.remove(registrations);
                    list.removeAllViews();
                    for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                        final View item = inflater.inflate(R.layout.product_item, null);
                        // This product's currency and image listeners, kept separately so each
                        // product event can swap them out.
                        final List<ListenerRegistration> nested = new ArrayList<>();
                        registrations.add(bradalin.getProductRef().document(snapshot.getId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(@javax.annotation.Nullable final DocumentSnapshot product, @javax.annotation.Nullable FirebaseFirestoreException e) {
                                if (e == null) {
                                    try {
                                        // Both sides are lowercased, so the keyword "bag" matches
                                        // "Leather Bag". A product that does not match gets no
                                        // view. Any exception while filling the row is caught and
                                        // printed below.
                                        if (keyword == null || keyword.isEmpty() || product.getString("productName").toLowerCase().indexOf(keyword) != -1) {
                                            ((TextView) item.findViewById(R.id.product_item_name)).setText(
                                                    product.getString("productName")
                                            );
                                            ((TextView) item.findViewById(R.id.product_item_created)).setText(
                                                    product.get("productCreated") + ""
                                            );
                                            ((TextView) item.findViewById(R.id.product_item_description)).setText(
                                                    product.getString("productDescription")
                                            );
                                            // Only the first entry of productPrices is shown,
                                            // parsed through its string form.
                                            List<Map> prices = (List<Map>) product.get("productPrices");
                                            ((TextView) item.findViewById(R.id.product_item_price)).setText(
                                                    Utils.formatNumber(new Double(prices.get(0).get("priceValue") + ""))
                                            );

                                            // Old nested listeners are taken out of registrations
                                            // and removed before new ones are added, so repeated
                                            // product updates do not pile up currency and image
                                            // listeners.
                                            registrations.removeAll(nested);
                                            Utils.remove(nested);
                                            nested.add(bradalin.getCurrencyRef().document(product.getString("productCurrency")).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                                @Override
                                                public void onEvent(@javax.annotation.Nullable DocumentSnapshot documentSnapshot, @javax.annotation.Nullable FirebaseFirestoreException e) {
                                                    if (e == null) {
                                                        try {
                                                            ((TextView) item.findViewById(R.id.product_item_currency)).setText(
                                                                    documentSnapshot.getString("currencyCode")
                                                            );
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }
                                            }));

                                            // Each images snapshot loads one image chosen with
                                            // Utils.random. With no images, the list lookup
                                            // throws, and the exception is caught and printed.
                                            nested.add(product.getReference().collection("images").addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                @Override
                                                public void onEvent(@javax.annotation.Nullable QuerySnapshot images, @javax.annotation.Nullable FirebaseFirestoreException e) {
                                                    if (e == null) {
                                                        try {
                                                            List<String> image_url = new ArrayList<>();
                                                            for (DocumentSnapshot image : images.getDocuments()) {
                                                                image_url.add(image.getString("imageImage"));
                                                            }
                                                            Utils.loadImage(image_url.get(Utils.random(image_url.size())), (ImageView) item.findViewById(R.id.product_item_image));
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }));
                                            // Registered so the next search or onDestroyView
                                            // releases them.
                                            registrations.addAll(nested);

                                            item.findViewById(R.id.product_item_buy).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // Any exception from addToCart is swallowed, so the
                                                        // tap does nothing visible.
                                                        bradalinActivity.addToCart(product);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            });

                                            item.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Opens the product screen, passing the document id
                                                    // as the "id" extra.
                                                    Intent product_intent = new Intent(getContext(), Product.class);
                                                    product_intent.putExtra("id", product.getId());
                                                    startActivity(product_intent);
                                                }
                                            });

                                            // Views are appended as each product's matching event
                                            // arrives, so display order follows event arrival.
                                            list.addView(item);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops any pending debounced search and releases every listener from the current search.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.cancel();
        Utils.remove(registrations);
    }

    /**
     * Keeps the host activity; onCreateView needs it for the application object, and the buy
     * button uses it for the cart.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bradalinActivity = (BradalinActivity) context;
    }
}
