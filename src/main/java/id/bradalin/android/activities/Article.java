/*
 * Shows one article read by the "id" extra of the launching intent. onCreate sets up the screen
 * and asks the article collection for that document, and the success callback fills the image,
 * title, author, date and content views. The home arrow and finish close the screen with the
 * slide_right pair, and onStart applies the slide_left pair. onResume and onPause bracket each
 * visible period with the inherited screenOpen and screenClose.
 */
package id.bradalin.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

/**
 * Article: one article with its image, title, author, created date and content.
 *
 */
public class Article extends BradalinActivity {
    private BradalinApplication bradalin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bradalin = getBradalin();
        setContentView(R.layout.article);
        setTitle(getString(R.string.activities_article));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The "id" extra must be present. The listener runs only on success, so a failed read
        // leaves the views as the layout has them.
        bradalin.getArticleRef().document(getIntent().getStringExtra("id")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot article) {
                try {
                    // The views are filled in this order, and one exception stops the rest. For
                    // example, a document without articleCreated makes toDate fail, so the content
                    // stays empty while the image, title and author are already set.
                    Utils.loadImage(article.getString("articleImage"), (ImageView) findViewById(R.id.article_image));
                    ((TextView) findViewById(R.id.article_title)).setText(article.getString("articleTitle"));
                    ((TextView) findViewById(R.id.article_author)).setText(article.getString("articleAuthor"));
                    ((TextView) findViewById(R.id.article_created)).setText(Utils.formatDateTime(article.getTimestamp("articleCreated").toDate()));
                    ((TextView) findViewById(R.id.article_content)).setText(article.getString("articleContent"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Home finishes the screen, but the item still goes to the superclass, whose answer is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // This runs on every start, including a return from another screen.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is the counterpart of screenOpen in onResume.
        screenClose(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    @Override
    public void finish() {
        // The override follows super.finish because it shapes the close that finish has just
        // queued. Closing by the home arrow or by back both pass through here.
        super.finish();
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
