/*
 * Robolectric tests that open the Product activity with an "id" extra, check the fields it shows
 * for that product, then press Buy and read the member's cart documents back from Firestore. Each
 * test starts from a reset and reloaded Store, with the application's member reference pointing at
 * Store.MEMBER. Store.idle runs after opening and after each click so pending work finishes before
 * any assertion.
 */
package id.bradalin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.core.BradalinApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The Product screen and BradalinActivity.addToCart behind its Buy button. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * Path prefix of the member's cart: appending a product id gives that product's cart line, and
     * appending "delivery" gives the delivery document.
     */
    private static final String CART = "member/" + Store.MEMBER + "/cart/";

    @Before
    public void setUp() throws Exception {
        // Resetting before loading keeps data from one test out of the next. The cart paths read
        // below lie under the member document set on the next line.
        Store.reset();
        Store.load();
        ((BradalinApplication) RuntimeEnvironment.getApplication()).setMemberRef(FirebaseFirestore.getInstance().document("member/" + Store.MEMBER));
    }

    private static Product open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Product.class).putExtra("id", id);
        // setup() drives the activity through create, start and resume. Store.idle then lets
        // pending loads fill the views before their text is read.
        Product product = Robolectric.buildActivity(Product.class, intent).setup().get();
        Store.idle();
        return product;
    }

    private static String text(Product product, int id) {
        return ((TextView) product.findViewById(id)).getText().toString();
    }

    private static Map<String, Object> data(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult().getData();
    }

    @Test
    public void product() throws Exception {
        Product product = open("p-bottle");
        assertEquals("Feeding Bottle 250 ml", text(product, R.id.product_name));
        assertEquals("BPA-free bottle with a slow-flow teat.", text(product, R.id.product_description));
        assertEquals("45,000", text(product, R.id.product_price));
        assertEquals("IDR", text(product, R.id.product_currency));
        ViewPager pager = product.findViewById(R.id.product_images);
        assertEquals(1, pager.getAdapter().getCount());
        // Polls until the pager has built its single page and that page's image has a drawable.
        assertTrue(Store.until(() -> pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() != null));

        product.findViewById(R.id.product_buy).performClick();
        Store.idle();
        assertEquals(1L, data(CART + "p-bottle").get("quantity"));
    }

    @Test
    public void addToCart() throws Exception {
        View buy = open("p-wipes").findViewById(R.id.product_buy);
        buy.performClick();
        Store.idle();
        // The expected line is the product's fields plus version, quantity 1 and subTotal 15000 ×
        // 1 = 15000.
        Map<String, Object> line = Store.map("version", 1L, "quantity", 1L, "id", "p-wipes", "name", "Baby Wipes 80 sheets",
                "description", "Fragrance-free wet wipes.", "weight", 500.0, "price", 15000L, "subTotal", 15000L);
        assertEquals(line, data(CART + "p-wipes"));
        assertNull(data(CART + "delivery"));
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());

        // Simulates a cart edited elsewhere: quantity 4 plus shipping fields on the line, and a
        // filled-in delivery document.
        FirebaseFirestore.getInstance().document(CART + "p-wipes").update(Store.map("quantity", 4,
                "service", "jne REG", "serviceCost", 9000, "serviceEta", "2-3", "total", 69000));
        Store.set(CART + "delivery", Store.map("single", true, "address", "home", "discount", 10000, "promotionCode", "NEWMOM",
                "service", "jne REG", "serviceDescription", "Regular", "serviceCost", 9000, "serviceCostDiscount", 9000,
                "serviceEta", "2-3", "total", 140000, "voucher", "v-new"));
        ShadowToast.reset();
        buy.performClick();
        Store.idle();
        // 4 + 1 = 5 and 5 × 15000 = 75000, now stored as a double. Because the expected map has no
        // shipping keys, the click must also drop them from the line.
        line.put("quantity", 5L);
        line.put("subTotal", 75000.0);
        assertEquals(line, data(CART + "p-wipes"));
        // After the second add, the delivery document holds only "single" and "address". The
        // discount, service, total and voucher fields are gone.
        assertEquals(Store.map("single", true, "address", "home"), data(CART + "delivery"));
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());
    }
}
