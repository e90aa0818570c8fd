/*
 * Robolectric tests drive the member's shop list and cart through the Main activity, using the
 * data that Store seeds. They check both what the screens show and what the screens write back to
 * Firestore. Each test starts from Store.reset() and Store.load() and points the application's
 * member reference at that member's document, so the screens read and write under the same paths
 * the assertions use. A screen is opened by clicking a menu view on Main, and Store.idle() or
 * Store.until() sits between each action and the checks that depend on its effects. The last test
 * counts Store.listeners() to confirm that a screen's subscriptions end when another menu item is
 * shown.
 */
package id.bradalin.android.main.frament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.activities.Product;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.main.Main;
import id.bradalin.android.shop.Checkout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Shop and Cart, opened from Main as the member does. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Prefix of every cart line document: a line's path is this prefix plus the product id, and
     * "delivery" is a sibling document in the same collection.
     */
    private static final String CART = "member/" + Store.MEMBER + "/cart/";

    @Before
    public void setUp() throws Exception {
        // Reset comes before load so that documents written by an earlier test do not carry over.
        Store.reset();
        Store.load();
        ((BradalinApplication) RuntimeEnvironment.getApplication()).setMemberRef(FirebaseFirestore.getInstance().document("member/" + Store.MEMBER));
    }

    /**
     * Builds Main through its full setup and clicks the given menu view; the idle call lets the
     * chosen screen finish its first reads before the caller asserts on its views.
     */
    private static Main open(int menu) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.onClick(main.findViewById(menu));
        Store.idle();
        return main;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads a document's fields by blocking on the task result; getData() is null for a missing
     * document, and the cart test relies on this after a delete.
     */
    private static Map<String, Object> data(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult().getData();
    }

    /**
     * True once the image view holds a drawable, that is, once the picture has been loaded.
     */
    private static boolean image(View view, int id) {
        return ((ImageView) view.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void shop() throws Exception {
        // The wipes' productRank is changed before the shop opens, and the order of names asserted
        // below depends on it.
        FirebaseFirestore.getInstance().document("product/p-wipes").update("productRank", 40);
        Main main = open(R.id.main_menu_shop);
        LinearLayout list = main.findViewById(R.id.main_shop_list);
        assertEquals(3, list.getChildCount());
        assertEquals("Baby Wipes 80 sheets", text(list.getChildAt(0), R.id.product_item_name));
        assertEquals("Baby Diapers M 34", text(list.getChildAt(1), R.id.product_item_name));
        assertEquals("Feeding Bottle 250 ml", text(list.getChildAt(2), R.id.product_item_name));
        View diapers = list.getChildAt(1);
        // Prices are shown with a thousands separator and the currency in its own view: 89000
        // appears as "89,000" next to "IDR".
        assertEquals("89,000", text(diapers, R.id.product_item_price));
        assertEquals("IDR", text(diapers, R.id.product_item_currency));
        // Images load asynchronously, so this waits for the drawable instead of checking once.
        assertTrue(Store.until(() -> image(diapers, R.id.product_item_image)));

        diapers.findViewById(R.id.product_item_buy).performClick();
        Store.idle();
        // One tap on buy writes a cart line keyed by the product id, with quantity 1 stored as a
        // long.
        assertEquals(1L, data(CART + "p-diapers").get("quantity"));

        // Tapping the row itself, not its buy button, opens the product screen with the product id
        // as the "id" extra.
        diapers.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Product.class.getName(), next.getComponent().getClassName());
        assertEquals("p-diapers", next.getStringExtra("id"));

        ((EditText) main.findViewById(R.id.main_shop_keyword)).setText("BOTTLE");
        // The keyword was typed in capitals, so matching "Feeding Bottle 250 ml" shows that the
        // search ignores case; the filtering happens after typing, hence the wait.
        assertTrue(Store.until(() -> list.getChildCount() == 1));
        assertEquals("Feeding Bottle 250 ml", text(list.getChildAt(0), R.id.product_item_name));
    }

    @Test
    public void cart() throws Exception {
        // The seeded line is 2 packs at 89000, and a delivery document with a chosen service is
        // present, so the checkout button starts enabled.
        Store.set(CART + "p-diapers", Store.map("quantity", 2, "price", 89000, "subTotal", 178000));
        Store.set(CART + "delivery", Store.map("single", true, "service", "jne REG"));
        Main main = open(R.id.main_cart);
        LinearLayout list = main.findViewById(R.id.main_cart_list);
        assertEquals(1, list.getChildCount());
        View line = list.getChildAt(0);
        assertEquals("Baby Diapers M 34", text(line, R.id.main_cart_item_name));
        assertEquals("89,000", text(line, R.id.main_cart_item_price));
        assertEquals("IDR", text(line, R.id.main_cart_item_currency));
        assertTrue(Store.until(() -> image(line, R.id.main_cart_item_image)));
        EditText quantity = line.findViewById(R.id.main_cart_item_quantity);
        assertEquals("2", quantity.getText().toString());

        View checkout = main.findViewById(R.id.main_cart_checkout);
        assertTrue(checkout.isEnabled());
        checkout.performClick();
        assertEquals(Checkout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        quantity.requestFocus();
        quantity.setText("3");
        // Editing the quantity rewrites the line and also removes the chosen "service" from the
        // delivery document, so both conditions are awaited together.
        assertTrue(Store.until(() -> Long.valueOf(3).equals(data(CART + "p-diapers").get("quantity"))
                && !data(CART + "delivery").containsKey("service")));
        // The subtotal is recomputed as 3 x 89000 = 267000 and stored as a double.
        assertEquals(267000.0, data(CART + "p-diapers").get("subTotal"));
        quantity.clearFocus();

        line.findViewById(R.id.main_cart_item_delete).performClick();
        Store.idle();
        assertNull(data(CART + "p-diapers"));
        // Once the last line is deleted, the list holds a single text view with the empty-cart
        // message instead of item rows.
        assertEquals(main.getString(R.string.text_cart_empty), ((TextView) list.getChildAt(0)).getText().toString());

        FirebaseFirestore.getInstance().document(CART + "delivery").delete();
        Store.idle();
        // With no lines and no delivery document, the checkout button is expected to be disabled.
        assertFalse(checkout.isEnabled());
    }

    @Test
    public void oldSearchesRebuiltCartsAndLeftPagesStopTheirListeners() throws Exception {
        // A cart line is seeded so the cart screen later has a row to listen on.
        Store.set(CART + "p-diapers", Store.map("quantity", 2, "price", 89000, "subTotal", 178000));
        Main main = open(R.id.main_menu_about);
        // Baseline listener count while only the About screen is shown.
        int none = Store.listeners();
        main.onClick(main.findViewById(R.id.main_menu_shop));
        Store.idle();
        LinearLayout list = main.findViewById(R.id.main_shop_list);
        ((EditText) main.findViewById(R.id.main_shop_keyword)).setText("bottle");
        assertTrue(Store.until(() -> list.getChildCount() == 1));
        int shop = Store.listeners();
        // The rank updates make the product query deliver fresh results; the filtered list must
        // still show one row, and the listener count must not grow.
        FirebaseFirestore.getInstance().document("product/p-diapers").update("productRank", 1);
        FirebaseFirestore.getInstance().document("product/p-bottle").update("productRank", 1);
        Store.idle();
        assertEquals(1, list.getChildCount());
        assertEquals(shop, Store.listeners());
        main.onClick(main.findViewById(R.id.main_menu_about));
        Store.idle();
        // Leaving the shop must drop exactly the listeners it added.
        assertEquals(none, Store.listeners());

        main.onClick(main.findViewById(R.id.main_cart));
        Store.idle();
        int cart = Store.listeners();
        // Adding and then deleting a cart line, along with a product change, rebuilds the cart
        // list without adding listeners.
        Store.set(CART + "p-bottle", Store.map("quantity", 1));
        Store.idle();
        FirebaseFirestore.getInstance().document(CART + "p-bottle").delete();
        FirebaseFirestore.getInstance().document("product/p-diapers").update("productRank", 2);
        Store.idle();
        assertEquals(cart, Store.listeners());
        main.onClick(main.findViewById(R.id.main_menu_about));
        Store.idle();
        assertEquals(none, Store.listeners());
    }
}
