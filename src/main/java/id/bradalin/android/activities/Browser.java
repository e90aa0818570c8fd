/*
 * Shows a web page whose address is kept in the setting collection. The "type" extra names the
 * setting document, its "url" field is loaded into the WebView, and the "title" extra becomes the
 * screen title. The home arrow, the slide transitions and the screenOpen/screenClose pair follow
 * the same pattern as the article screen.
 */
package id.bradalin.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;

/**
 * Browser: loads the address kept in the setting document named by the "type" extra.
 *
 */
public class Browser extends BradalinActivity {
    private BradalinApplication bradalin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bradalin = getBradalin();
        setContentView(R.layout.browser);
        // A missing "title" extra gives a screen with no title text.
        setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is final so the success callback can reach it.
        final WebView web = findViewById(R.id.browser_web);
        // With a WebViewClient set, links followed inside the page load in this view instead of
        // being handed to another app.
        web.setWebViewClient(new WebViewClient());
        // The "type" extra must be present. A failed read, or a document without "url", leaves the
        // page blank.
        bradalin.getSettingRef().document(getIntent().getStringExtra("type")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot setting) {
                if (setting.getString("url") != null) {
                    web.loadUrl(setting.getString("url"));
                }
            }
        });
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
        // This gives the slide_right pair on every close, whether by the home arrow or by back.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
