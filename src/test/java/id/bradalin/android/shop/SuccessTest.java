/*
 * A Robolectric test opens the Success screen with an order id and checks what it shows. It seeds
 * one order for the member and checks the total, the bank account details, the payment deadline
 * and the item rows. The bank image is a local file URI.
 */
package id.bradalin.android.shop;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.core.BradalinApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SuccessTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void success() throws Exception {
        Store.reset();
        Store.load();
        ((BradalinApplication) RuntimeEnvironment.getApplication()).setMemberRef(FirebaseFirestore.getInstance().document("member/" + Store.MEMBER));
        Calendar expired = Calendar.getInstance();
        // The month is set with a zero-based Calendar constant, while the expected text shows
        // day/month/year then 24-hour time with a one-based month; the seconds keep their current
        // value, which the format drops.
        expired.set(2026, Calendar.DECEMBER, 19, 14, 5);
        // The stored total of 207000 is shown as it is; it is not the 193000 sum of the items.
        Store.set("member/" + Store.MEMBER + "/order/order-1", Store.map("total", 207000.0, "expired", expired.getTime(),
                "payment", Store.map("bankName", "BCA", "accountNumber", "123-456-7890", "accountName", "PT Toko Bayi", "bankImage", new File("stubs/sample/bank.png").toURI().toString()),
                "items", Arrays.asList(Store.map("name", "Baby Diapers M 34", "price", 89000, "quantity", 2),
                        Store.map("name", "Baby Wipes 80 sheets", "price", 15000, "quantity", 1))));

        // The "id" extra names the order document to load.
        Success success = Robolectric.buildActivity(Success.class, new Intent().putExtra("id", "order-1")).setup().get();
        Store.idle();
        View screen = success.getWindow().getDecorView();
        assertEquals("207,000", text(screen, R.id.success_total));
        assertEquals("BCA", text(screen, R.id.success_bank_name));
        assertEquals("123-456-7890", text(screen, R.id.success_bank_account));
        assertEquals("PT Toko Bayi", text(screen, R.id.success_bank_owner));
        assertEquals("19/12/2026 14:05", text(screen, R.id.success_expired));
        LinearLayout items = success.findViewById(R.id.success_items);
        assertEquals(2, items.getChildCount());
        View diapers = items.getChildAt(0);
        assertEquals("Baby Diapers M 34", text(diapers, R.id.sale_item_product_name));
        assertEquals("89,000", text(diapers, R.id.sale_item_product_price));
        assertEquals("2", text(diapers, R.id.sale_item_product_quantity));
        // The line total is price times quantity: 89000 x 2 = 178000.
        assertEquals("178,000", text(diapers, R.id.sale_item_product_total));
        assertEquals("Baby Wipes 80 sheets", text(items.getChildAt(1), R.id.sale_item_product_name));
    }
}
