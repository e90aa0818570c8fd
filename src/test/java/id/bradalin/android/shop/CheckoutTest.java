/*
 * Robolectric tests of Checkout's delivery choices and shipping costs, run against a local
 * RajaOngkirServer stub. Before each test the stub's URL replaces Http.RAJA_ONGKIR, and the stub
 * is stopped after the test. Each test seeds a diapers cart line through cart() and opens
 * Checkout. It then picks a recipient so the expedition list is fetched, picks an expedition and a
 * service, and checks both the delivery fields written to Firestore and the totals shown.
 * recipient() is the point where the tests synchronise: it returns only after the expedition
 * spinner has been refilled and every AsyncTask request has finished.
 */
package id.bradalin.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.address.Address;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Http;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.ThreadPoolExecutor;

import stubs.rajaongkir.RajaOngkirServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * Member document path; cart lines and the delivery document live under it in the "cart"
     * collection.
     */
    private static final String MEMBER = "member/" + Store.MEMBER;
    private RajaOngkirServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take any free port, and its actual URL is read back on the next
        // line.
        server = RajaOngkirServer.start(0);
        // This is a static field, so each test points it at its own fresh server.
        Http.RAJA_ONGKIR = server.getUrl();
        Store.reset();
        Store.load();
        ((BradalinApplication) RuntimeEnvironment.getApplication()).setMemberRef(FirebaseFirestore.getInstance().document(MEMBER));
    }

    @After
    public void tearDown() {
        // Stops the stub started in setUp so it does not clash with the next test's server.
        server.stop();
    }

    private static void cart(int quantity) {
        // The subtotal is kept consistent with the quantity, 89000 x quantity (for example
        // 178000.0 for 2); weight is per pack in grams, so 2 packs weigh 2400 g.
        Store.set(MEMBER + "/cart/p-diapers", Store.map("version", 1, "id", "p-diapers", "name", "Baby Diapers M 34", "quantity", quantity,
                "weight", 1200.0, "price", 89000, "subTotal", 89000.0 * quantity));
    }

    private static DocumentSnapshot delivery() {
        // The delivery document holds the choices made once for the whole cart.
        return Store.read(MEMBER + "/cart/delivery");
    }

    /** Chooses a recipient and waits for the expedition list from the shipping-cost server. */
    private static ArrayAdapter<JSONObject> recipient(Spinner recipients, Spinner expedition, int position) throws Exception {
        // Remembers the current first expedition so that the wait below ends only after a new list
        // has replaced it; when nothing sits beyond the placeholder at position 0 there is nothing
        // to compare, so null is used.
        Object old = expedition.getCount() > 1 ? expedition.getItemAtPosition(1) : null;
        recipients.setSelection(position);
        // Robolectric selects twice (at once and on layout): wait until every request is answered
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Five entries are the placeholder at position 0 plus four expeditions; the comparison
        // with the old entry is by reference, so a refetched list counts as new.
        assertTrue(Store.until(() -> expedition.getCount() == 5 && expedition.getItemAtPosition(1) != old
                && pool.getCompletedTaskCount() == pool.getTaskCount()));
        // Unchecked cast: the spinner's adapter holds the JSONObject entries that the stub
        // returns.
        return (ArrayAdapter<JSONObject>) expedition.getAdapter();
    }

    private static double cost(JSONObject expedition, int service) throws Exception {
        // Follows the shape of the cost response, costs[service].cost[0].value, which is the first
        // price of the chosen service.
        return expedition.getJSONArray("costs").getJSONObject(service).getJSONArray("cost").getJSONObject(0).getDouble("value");
    }

    @Test
    public void checkout() throws Exception {
        cart(1);
        Checkout checkout = Robolectric.buildActivity(Checkout.class).setup().get();
        Store.idle();
        ShadowActivity shadow = shadowOf(checkout);
        Spinner recipients = checkout.findViewById(R.id.checkout_recipient);
        // There are three entries, and selecting the last one opens the Address screen instead of
        // choosing a recipient.
        assertEquals(3, recipients.getCount());
        recipients.setSelection(2);
        Store.idle();
        assertEquals(Address.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        Spinner expedition = checkout.findViewById(R.id.checkout_expedition);
        recipient(recipients, expedition, 1);
        DocumentSnapshot delivery = delivery();
        // Picking recipient 1 writes the single-delivery address and its state, district and
        // sub-district names into the delivery document.
        assertEquals(true, delivery.getBoolean("single"));
        assertEquals("home", delivery.getString("address"));
        assertEquals("DKI Jakarta", delivery.getString("addressStateName"));
        assertEquals("Jakarta Selatan", delivery.getString("addressDistrictName"));
        assertEquals("Kebayoran Baru", delivery.getString("addressSubDistrictName"));

        expedition.setSelection(2);
        Store.idle();
        Spinner services = checkout.findViewById(R.id.checkout_expedition_service);
        // Four entries are a placeholder plus three services, so service position 2 is costs index
        // 1.
        assertEquals(4, services.getCount());
        services.setSelection(2);
        Store.idle();
        delivery = delivery();
        assertEquals("jne", delivery.getString("expedition"));
        assertEquals("REG", delivery.getString("service"));
        assertEquals(24000.0, delivery.getDouble("serviceCost"), 0);
        assertEquals(89000.0, delivery.getDouble("subTotal"), 0);
        // The total is the service cost plus the subtotal: 24000 + 89000 = 113000.
        assertEquals(113000.0, delivery.getDouble("total"), 0);
        assertEquals("24,000", ((TextView) checkout.findViewById(R.id.checkout_delivery)).getText().toString());
        assertEquals("113,000", ((TextView) checkout.findViewById(R.id.checkout_total)).getText().toString());
        assertTrue(checkout.findViewById(R.id.checkout_payment).isEnabled());

        checkout.findViewById(R.id.checkout_payment).performClick();
        ShadowActivity.IntentForResult payment = shadow.getNextStartedActivityForResult();
        assertEquals(Payment.class.getName(), payment.intent.getComponent().getClassName());
        // The result intent's action carries the new order id, which Checkout passes on to Success
        // as the "id" extra before finishing.
        shadow.receiveResult(payment.intent, Activity.RESULT_OK, new Intent("order-1"));
        Intent success = shadow.getNextStartedActivity();
        assertEquals(Success.class.getName(), success.getComponent().getClassName());
        assertEquals("order-1", success.getStringExtra("id"));
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void oneDeliveryPerLine() throws Exception {
        cart(1);
        Checkout checkout = Robolectric.buildActivity(Checkout.class).setup().get();
        Store.idle();
        ((Switch) checkout.findViewById(R.id.checkout_single_delivery)).setChecked(false);
        Store.idle();
        // Turning the switch off stores single=false and shows a delivery section inside each
        // line.
        assertEquals(false, delivery().getBoolean("single"));
        View line = ((LinearLayout) checkout.findViewById(R.id.checkout_list)).getChildAt(0);
        assertEquals(View.VISIBLE, line.findViewById(R.id.checkout_item_delivery_summary).getVisibility());
        Spinner expedition = line.findViewById(R.id.checkout_item_expedition);
        recipient(line.findViewById(R.id.checkout_item_recipient), expedition, 1);
        expedition.setSelection(2);
        Store.idle();
        ((Spinner) line.findViewById(R.id.checkout_item_expedition_service)).setSelection(2);
        Store.idle();
        // With one delivery per line, the address and total are written to the cart line document
        // itself instead of the delivery document.
        DocumentSnapshot sale = Store.read(MEMBER + "/cart/p-diapers");
        assertEquals("Kebayoran Baru", sale.getString("addressSubDistrictName"));
        assertEquals(113000.0, sale.getDouble("total"), 0);
        assertEquals("113,000", ((TextView) checkout.findViewById(R.id.checkout_total)).getText().toString());
        assertTrue(checkout.findViewById(R.id.checkout_payment).isEnabled());
    }

    @Test
    public void sameDayAndCourierCosts() throws Exception {
        // Same-day limits are 2400 g and 40000 m; cart(2) weighs 2400 g, so the weight limit is
        // met exactly.
        Store.set("setting/go-send", Store.map("maxWeight", 2400, "maxDistance", 40000));
        // An address with coordinates but far away, used to test the distance limit.
        Store.set(MEMBER + "/address/far", Store.map("addressName", "Far", "addressAddress", "Jl. Dago 1", "addressState", "s-jbr",
                "addressDistrict", "d-bdg", "addressSubDistrict", "sd-cbl", "addressLat", -6.8915, "addressLon", 107.6107, "addressDefault", 1));
        // An address without coordinates, for which same day must be unavailable.
        Store.set(MEMBER + "/address/nowhere", Store.map("addressName", "Nowhere", "addressAddress", "Jl. Sudirman 5", "addressState", "s-jkt",
                "addressDistrict", "d-jksel", "addressSubDistrict", "sd-stb", "addressDefault", 2));
        cart(2);
        Checkout checkout = Robolectric.buildActivity(Checkout.class).setup().get();
        Store.idle();
        Spinner recipients = checkout.findViewById(R.id.checkout_recipient);
        Spinner expedition = checkout.findViewById(R.id.checkout_expedition);

        // 2400 g (= maxWeight), about 3.6 km: same day allowed; it comes first, then each courier's services
        ArrayAdapter<JSONObject> list = recipient(recipients, expedition, 1);
        // The adapter's isEnabled(1) tells whether same day may be chosen.
        assertTrue(list.isEnabled(1));
        String[] names = {"Sameday", "JNE", "TIKI", "POS Indonesia"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.getItem(i + 1).getString("name"));
        }
        assertEquals(15000.0, cost(list.getItem(1), 0), 0);
        JSONArray jne = list.getItem(2).getJSONArray("costs");
        // The first courier offers three services, with REG second.
        assertEquals(3, jne.length());
        assertEquals("REG", jne.getJSONObject(1).getString("service"));
        assertEquals(36000.0, cost(list.getItem(2), 1), 0); // 3 kg x (9000 + 3000)

        assertFalse(recipient(recipients, expedition, 3).isEnabled(1)); // no coordinates
        assertFalse(recipient(recipients, expedition, 2).isEnabled(1)); // about 120 km

        // 3 packs weigh 3600 g, which is over maxWeight; the changed cart needs a fresh recipient
        // pick so costs are fetched again.
        cart(3);
        Store.idle();
        list = recipient(recipients, expedition, 1); // 3600 g
        assertFalse(list.isEnabled(1));
        // Courier cost follows whole kilograms rounded up: 3600 g is 4 kg x 12000 = 48000, against
        // 36000 for the 2400 g cart.
        assertEquals(48000.0, cost(list.getItem(2), 1), 0);
    }
}
