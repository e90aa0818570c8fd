/*
 * Shows the confirmation screen for one placed order. On create it loads the member order document
 * named by the "id" intent extra, then fills in the order total, the payment bank details, one row
 * per ordered item and the payment expiry. Pressing the up arrow, or clicking the view whose id is
 * success_shop, ends the activity. Opening slides in from the left and closing slides out to the
 * right, while onResume and onPause report the screen to screenOpen and screenClose.
 */
package id.bradalin.android.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.List;
import java.util.Map;

public class Success extends BradalinActivity implements View.OnClickListener {
    private BradalinApplication bradalin;
    private int lastCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the Firestore call below, which reads the order reference through it.
        bradalin = this.getBradalin();

        setContentView(R.layout.success);
        setTitle(getString(R.string.text_success));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LayoutInflater inflater = getLayoutInflater();

        // Only a success listener is attached, so if the read fails the views keep whatever the
        // layout defines.
        bradalin.getMemberOrderRef().document(getIntent().getStringExtra("id")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                ((TextView) findViewById(R.id.success_total)).setText(Utils.formatNumber(documentSnapshot.getDouble("total")));
                // Each payment value is joined with an empty string, so a missing key appears as
                // the text "null" instead of throwing.
                Map bank = (Map) documentSnapshot.get("payment");
                Utils.loadImage(bank.get("bankImage")+"", (ImageView) findViewById(R.id.success_bank_image));
                ((TextView)findViewById(R.id.success_bank_name)).setText(bank.get("bankName")+"");
                ((TextView)findViewById(R.id.success_bank_account)).setText(bank.get("accountNumber")+"");
                ((TextView)findViewById(R.id.success_bank_owner)).setText(bank.get("accountName")+"");

                LinearLayout items = findViewById(R.id.success_items);
                for (Map item : (List<Map>) documentSnapshot.get("items")) {
                    // Rows are inflated with no parent and appended in the order stored in the
                    // document.
                    View itemView = inflater.inflate(R.layout.sale_item_product, null);
                    ((TextView) itemView.findViewById(R.id.sale_item_product_name)).setText(item.get("name")+"");
                    ((TextView) itemView.findViewById(R.id.sale_item_product_price)).setText(Utils.formatNumber(Double.parseDouble(item.get("price")+"")));
                    ((TextView) itemView.findViewById(R.id.sale_item_product_quantity)).setText(Utils.formatNumber(Double.parseDouble(item.get("quantity")+"")));
                    ((TextView) itemView.findViewById(R.id.sale_item_product_total)).setText(Utils.formatNumber(Double.parseDouble(item.get("price")+"") * Double.parseDouble(item.get("quantity")+"")));
                    items.addView(itemView);
                }

                // Shown as the date, a space, then the time.
                Timestamp expired = documentSnapshot.getTimestamp("expired");
                ((TextView) findViewById(R.id.success_expired)).setText(Utils.formatDate(expired.toDate()) +" "+Utils.formatTime(expired.toDate()));
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.success_shop) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen, and the item still passes on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // The slide-left transition is requested before the activity becomes visible.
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
        // Called after super.finish() so the slide-right animation applies to this closing screen.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
