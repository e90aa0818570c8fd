/*
 * Robolectric tests of the Payment screen cover totals, the delivery discount, promotion codes,
 * placing a bank-transfer order, and listener cleanup. open() seeds a diapers line and a single
 * delivery document as Checkout leaves them, with total = subtotal + serviceCost, then starts
 * Payment; apply() types a code and taps apply. The assertions compare the four amounts shown
 * (subtotal, discount, delivery, total) through totals() and read the fields Payment writes back
 * to the delivery document. setUp also hands the member's snapshot to the application, not only
 * the member reference.
 */
package id.bradalin.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String CART = "member/" + Store.MEMBER + "/cart/";
    /**
     * Milliseconds in a day: 24 x 60 x 60 x 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        Store.reset();
        Store.load();
        BradalinApplication app = (BradalinApplication) RuntimeEnvironment.getApplication();
        app.setMemberRef(FirebaseFirestore.getInstance().document("member/" + Store.MEMBER));
        app.setMember(Store.read("member/" + Store.MEMBER));
    }

    /** A cart of diapers and one delivery for all, as Checkout leaves them. */
    private static Payment open(int quantity, double serviceCost) {
        // For example, quantity 3 gives 267000.0, and with a 24000 service cost the stored total
        // is 291000 before any discount.
        double subTotal = 89000.0 * quantity;
        Store.set(CART + "p-diapers", Store.map("version", 1, "id", "p-diapers", "name", "Baby Diapers M 34", "quantity", quantity,
                "weight", 1200.0, "price", 89000, "subTotal", subTotal));
        Store.set(CART + "delivery", Store.map("single", true, "address", "home", "expedition", "jne", "service", "REG",
                "serviceCost", serviceCost, "subTotal", subTotal, "total", subTotal + serviceCost));
        Payment payment = Robolectric.buildActivity(Payment.class).setup().get();
        Store.idle();
        return payment;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String totals(Activity a) {
        // One space-joined string lets a single assertion cover subtotal, discount, delivery and
        // total, in that order.
        return text(a, R.id.payment_sub_total) + " " + text(a, R.id.payment_discount) + " " + text(a, R.id.payment_delivery) + " " + text(a, R.id.payment_total);
    }

    private static void apply(Payment payment, String code) {
        ((EditText) payment.findViewById(R.id.payment_promotion_code)).setText(code);
        payment.findViewById(R.id.payment_promotion_apply).performClick();
        // Idle so the code check finishes before the caller reads the toast or the delivery
        // document.
        Store.idle();
    }

    @Test
    public void pay() {
        Payment payment = open(3, 24000);
        // minimum 200000 reached: the delivery discount (10000) comes off the delivery
        assertEquals("267,000 0 14,000 281,000", totals(payment));
        // The discount is stored separately; the shown delivery is 24000 - 10000 = 14000, and the
        // total is 267000 + 14000 = 281000.
        assertEquals(10000.0, Store.read(CART + "delivery").getDouble("serviceCostDiscount"), 0);

        payment.findViewById(R.id.payment_pay).performClick();
        Store.idle();
        // Paying with no bank account chosen only shows a toast and places no order.
        assertEquals(payment.getString(R.string.text_select_bank_account), ShadowToast.getTextOfLatestToast());

        LinearLayout banks = payment.findViewById(R.id.payment_manual_transfer);
        assertEquals(1, banks.getChildCount());
        View bca = banks.getChildAt(0);
        assertEquals("BCA", text(payment, R.id.bank_item_name));
        assertEquals("123-456-7890", text(payment, R.id.bank_item_account));
        // Tapping the bank row selects it for the next pay tap.
        bca.performClick();
        payment.findViewById(R.id.payment_pay).performClick();
        Store.idle();

        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The order id comes back as the result intent's action, and the order is stored in the
        // member's "order" collection.
        String id = shadowOf(payment).getResultIntent().getAction();
        DocumentSnapshot order = Store.read("member/" + Store.MEMBER + "/order/" + id);
        assertEquals(281000.0, order.getDouble("total"), 0);
        assertEquals(Store.MEMBER, order.getString("email"));
        Map bank = (Map) order.get("payment");
        assertEquals("BCA", bank.get("bankName"));
        assertEquals("123-456-7890", bank.get("accountNumber"));
        assertEquals("Baby Diapers M 34", ((Map) ((List) order.get("items")).get(0)).get("name"));
        // A placed order removes both the cart line and the delivery document.
        assertFalse(Store.read(CART + "p-diapers").exists());
        assertFalse(Store.read(CART + "delivery").exists());
    }

    /** A value voucher of 5000 from days from today to days from today, with other fields given. */
    private static void voucher(String code, boolean active, int start, int end, Object... fields) {
        // Start and end are whole days relative to now, so the outcome does not depend on the
        // calendar date.
        long now = System.currentTimeMillis();
        Map<String, Object> voucher = Store.map("voucherCode", code, "voucherActive", active, "voucherType", "V", "voucherDiscountValue", 5000,
                "voucherStart", new Date(now + start * DAY), "voucherExpired", new Date(now + end * DAY));
        // Extra fields are added after the defaults, so a field given here replaces its default,
        // as FLAT and HALF do.
        voucher.putAll(Store.map(fields));
        Store.set("voucher/" + code, voucher);
    }

    @Test
    public void promotionCodes() {
        String member = "member/" + Store.MEMBER;
        // OFF and USED also break a later rule: the first rule broken speaks
        voucher("OFF", false, 2, 9);
        voucher("SOON", true, 2, 9);
        voucher("OLD", true, -9, -2);
        voucher("USED", true, -1, 1, "voucherMinimumPayment", 300000);
        voucher("BIG", true, -1, 1, "voucherMinimumPayment", 300000);
        voucher("FLAT", true, -1, 1, "voucherDiscountValue", 20000);
        voucher("HALF", true, -1, 1, "voucherType", "P", "voucherDiscountPercentage", 50, "voucherDiscountMax", 25000);
        // This member payment's global record used the USED code, so that code counts as already
        // used.
        Store.set(member + "/payment/pay-2", Store.map("paymentCreated", new Date()));
        Store.set("payment/pay-2", Store.map("paymentTotal", 50000, "paymentPromotionCode", "USED"));
        // Two packs give a 178000 subtotal, a 24000 service cost and a 202000 total.
        Payment payment = open(2, 24000);
        // below the minimum of 200000: the delivery is not discounted
        assertEquals("178,000 0 24,000 202,000", totals(payment));

        // Each refused code is paired with the message expected; BIG fails because the 178000
        // subtotal is below its 300000 minimum.
        Object[][] refused = {{"NOPE", R.string.text_promotion_code_invalid}, {"OFF", R.string.text_promotion_code_inactive},
                {"SOON", R.string.text_promotion_code_not_active}, {"OLD", R.string.text_promotion_code_expired},
                {"USED", R.string.text_promotion_code_used}, {"BIG", R.string.text_less_than_minimum_payment}};
        for (Object[] code : refused) {
            apply(payment, (String) code[0]);
            assertEquals(payment.getString((Integer) code[1]), ShadowToast.getTextOfLatestToast());
            // A refused code must leave no promotionCode in the delivery document.
            assertNull(Store.read(CART + "delivery").get("promotionCode"));
        }

        apply(payment, "FLAT");
        assertEquals(20000.0, Store.read(CART + "delivery").getDouble("discount"), 0);
        assertEquals("FLAT", Store.read(CART + "delivery").getString("promotionCode"));
        // 178000 - 20000 + 24000 = 182000.
        assertEquals("178,000 20,000 24,000 182,000", totals(payment));
        // A later code replaces the earlier one in the delivery document.
        apply(payment, "NEWMOM");
        // 17800 is a tenth of the 178000 subtotal.
        assertEquals(17800.0, Store.read(CART + "delivery").getDouble("discount"), 0);
        apply(payment, "HALF");
        // Half of 178000 would be 89000, so the 25000 voucherDiscountMax caps it.
        assertEquals(25000.0, Store.read(CART + "delivery").getDouble("discount"), 0);
    }

    @Test
    public void promotionCodeWithoutPayments() {
        // The member's pay-1 payment is removed before the screen opens.
        FirebaseFirestore.getInstance().document("member/" + Store.MEMBER + "/payment/pay-1").delete();
        Payment payment = open(1, 24000);
        apply(payment, "NEWMOM");
        assertEquals("NEWMOM", Store.read(CART + "delivery").getString("promotionCode"));
        // 8900 is a tenth of the 89000 subtotal of one pack.
        assertEquals(8900.0, Store.read(CART + "delivery").getDouble("discount"), 0);
    }

    @Test
    public void listenersEndWithScreen() throws Exception {
        int before = Store.listeners();
        ActivityController<Payment> controller = Robolectric.buildActivity(Payment.class).setup();
        Store.idle();
        // Running the lifecycle through destroy must bring the listener count back to its value
        // before the screen existed.
        controller.pause().stop().destroy();
        Store.idle();
        assertEquals(before, Store.listeners());
    }

    @Test
    public void deliveryDiscountWithoutDeliveryDocument() {
        // There is no delivery document and the service cost sits on the cart line; Payment still
        // computes the discount and writes it to a new delivery document.
        Store.set(CART + "p-diapers", Store.map("quantity", 3, "subTotal", 267000.0, "serviceCost", 24000.0));
        Payment payment = Robolectric.buildActivity(Payment.class).setup().get();
        Store.idle();
        assertEquals("267,000 0 14,000 281,000", totals(payment));
        assertEquals(10000.0, Store.read(CART + "delivery").getDouble("serviceCostDiscount"), 0);
    }

    @Test
    public void singleDeliveryMinimumOnItsOwnSubTotal() {
        // the cart holds more than the single delivery's 89000, which stays below the minimum
        Store.set(CART + "p-wipes", Store.map("quantity", 8, "subTotal", 200000.0));
        Payment payment = open(1, 24000);
        // The shown subtotal is the delivery's 89000, not the 289000 sum of both lines, and no
        // discount field is written.
        assertEquals("89,000 0 24,000 113,000", totals(payment));
        assertNull(Store.read(CART + "delivery").get("serviceCostDiscount"));
    }
}
