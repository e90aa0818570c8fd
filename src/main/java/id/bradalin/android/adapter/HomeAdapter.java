/*
 * Feeds a view pager with one product page per document in its list. getItem copies the document
 * id and its data, serialized as JSON text, into the arguments of a new ProductItem fragment,
 * which rebuilds the page from them. Each page fills in the name and first price, then opens two
 * Firestore snapshot listeners, one on the product's currency document and one on its images
 * subcollection, and removes both in onDestroyView. The buy button fetches the product before
 * adding it to the cart, and tapping the rest of the page opens the product screen.
 */
package id.bradalin.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.activities.Product;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeAdapter extends FragmentStatePagerAdapter {

    private BradalinActivity bradalinActivity;
    /**
     * Live list returned by getList. Callers fill it directly and must call notifyDataSetChanged
     * before the pager shows new pages.
     */
    private List<DocumentSnapshot> list = new ArrayList<>();

    public HomeAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        ProductItem productItem = new ProductItem();
        productItem.setBradalinActivity(bradalinActivity);
        Bundle args = new Bundle();
        // Only the id and a JSON copy of the data go into the arguments, so a recreated fragment
        // can rebuild its page from the arguments alone.
        args.putString("id", list.get(position).getId());
        args.putString("data", new JSONObject(list.get(position).getData()).toString());
        productItem.setArguments(args);
        return productItem;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    public List<DocumentSnapshot> getList() {
        return list;
    }

    public void setBradalinActivity(BradalinActivity bradalinActivity) {
        this.bradalinActivity = bradalinActivity;
    }

    public static class ProductItem extends Fragment {

        private BradalinActivity bradalinActivity;
        /**
         * Handles for the two snapshot listeners, kept so onDestroyView can detach them when the
         * page's view goes away.
         */
        private ListenerRegistration currencyRegistration;
        private ListenerRegistration imagesRegistration;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Takes the host from the attach context, so the host must be a BradalinActivity. This
            // replaces any value given earlier through setBradalinActivity.
            bradalinActivity = (BradalinActivity) context;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.main_home_pager, null);
            try {
                // All setup runs inside one try. A failure at any step, such as a missing
                // productName, skips the rest, and the view is returned partly filled and without
                // click handlers.
                JSONObject data = new JSONObject(getArguments().getString("data"));
                TextView name = (TextView) view.findViewById(R.id.main_home_pager_name);
                name.setText(data.getString("productName"));
                // productPrices is read as text and parsed as an array; only the first entry's
                // priceValue is displayed.
                JSONArray prices = new JSONArray(data.getString("productPrices"));
                TextView price = (TextView) view.findViewById(R.id.main_home_pager_price);
                price.setText(Utils.formatNumber(prices.getJSONObject(0).getDouble("priceValue")));
                // Keeps the currency code current while the page's view exists. Errors, or a
                // snapshot without the field, leave the text unchanged.
                currencyRegistration = bradalinActivity.getBradalin().getCurrencyRef().document(data.getString("productCurrency")).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@javax.annotation.Nullable DocumentSnapshot documentSnapshot, @javax.annotation.Nullable FirebaseFirestoreException e) {
                        if(e == null) {
                            try {
                                ((TextView) view.findViewById(R.id.main_home_pager_currency)).setText(documentSnapshot.getString("currencyCode"));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
                imagesRegistration = bradalinActivity.getBradalin().getProductRef().document(getArguments().getString("id")).collection("images").addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@javax.annotation.Nullable QuerySnapshot documentSnapshots, @javax.annotation.Nullable FirebaseFirestoreException e) {
                        if(e == null) {
                            try {
                                // Shows only the first image document. An empty collection throws,
                                // and the image view stays as inflated.
                                Utils.loadImage(documentSnapshots.getDocuments().get(0).getString("imageImage"), (ImageView) view.findViewById(R.id.main_home_pager_image));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
                view.findViewById(R.id.main_home_pager_buy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Fetches the product document rather than using the JSON arguments,
                            // so addToCart receives a DocumentSnapshot. Failed fetches are
                            // ignored.
                            bradalinActivity.getBradalin().getProductRef().document(getArguments().getString("id")).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if(task.isSuccessful()) {
                                        bradalinActivity.addToCart(task.getResult());
                                    }
                                }
                            });
                        }catch(Exception e) {
                        }
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), Product.class);
                        intent.putExtra("id", getArguments().getString("id"));
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The null checks cover the case where an exception stopped setup before a listener
            // was registered.
            if (currencyRegistration != null) {
                currencyRegistration.remove();
            }
            if (imagesRegistration != null) {
                imagesRegistration.remove();
            }
        }

        public void setBradalinActivity(BradalinActivity bradalinActivity) {
            this.bradalinActivity = bradalinActivity;
        }

    }

}
