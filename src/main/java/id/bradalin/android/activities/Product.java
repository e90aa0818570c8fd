/*
 * Shows one product read by the "id" extra and lets the user put it in the cart. onCreate attaches
 * an images adapter to the pager first, then reads the product. The callback fills the name,
 * description and price, starts a second read for the currency code, and queries the product's
 * images subcollection. Each image is added to the adapter as it arrives. The loaded snapshot is
 * kept in the product field, which the Buy button passes to the inherited addToCart.
 */
package id.bradalin.android.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.adapter.ImagesAdapter;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.List;
import java.util.Map;

/**
 * Product: name, description, price with currency, images and a Buy button.
 *
 */
public class Product extends BradalinActivity implements View.OnClickListener {
    private BradalinApplication bradalin;

    /**
     * This is null until the product read succeeds. onClick checks it, so a Buy tap before loading
     * does nothing.
     */
    private DocumentSnapshot product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bradalin = getBradalin();
        setContentView(R.layout.product);
        setTitle(getString(R.string.activities_product));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter is in place before any data arrives, so images added later appear in the
        // pager without setting it again.
        final ImagesAdapter adapter = new ImagesAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.product_images)).setAdapter(adapter);

        bradalin.getProductRef().document(getIntent().getStringExtra("id")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot snapshot) {
                product = snapshot;
                // Any failure in this block, such as a missing or empty productPrices list, skips
                // the remaining lines and the currency read. Views set before the failure keep
                // their text.
                try {
                    ((TextView) findViewById(R.id.product_name)).setText(product.getString("productName"));
                    ((TextView) findViewById(R.id.product_description)).setText(product.getString("productDescription"));
                    // Only the first entry of productPrices is shown.
                    List<Map> prices = (List<Map>) product.get("productPrices");
                    ((TextView) findViewById(R.id.product_price)).setText(Utils.formatNumber(new Double(prices.get(0).get("priceValue") + "")));
                    // productCurrency holds the id of a currency document. Its currencyCode fills
                    // the currency view in a separate, later callback.
                    bradalin.getCurrencyRef().document(product.getString("productCurrency")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot currency) {
                            ((TextView) findViewById(R.id.product_currency)).setText(currency.getString("currencyCode"));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This sits outside the try, so the images load even if the fields above failed.
                product.getReference().collection("images").get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot images) {
                        for (DocumentSnapshot image : images.getDocuments()) {
                            // Images are added in the order the query returns them.
                            adapter.addImage(image);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Buy does nothing until the product has loaded.
        if (view.getId() == R.id.product_buy && product != null) {
            addToCart(product);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenClose(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    @Override
    public void finish() {
        super.finish();
        // This matches the slide_left pair used on start.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
