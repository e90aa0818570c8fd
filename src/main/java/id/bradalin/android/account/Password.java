/*
 * Shows the change-password layout under its title with an up arrow that closes the screen, and
 * plays the same slide animations and screenOpen and screenClose calls as the other account
 * screens.
 */
package id.bradalin.android.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;

/**
 * Password.
 *
 */
public class Password extends BradalinActivity implements View.OnClickListener {
    private BradalinApplication bradalin;

    /**
     * onCreate.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_change_password);
        setTitle(getString(R.string.text_change_password));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * On click.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Option selected.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen; finish then applies the slide-right exit animation.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On start.
     */
    @Override
    protected void onStart() {
        // activity transition
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
        // The slide-left animation is set before super.onStart runs.
        super.onStart();
    }

    /**
     * On pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // screenClose here pairs with screenOpen in onResume each time the screen leaves or
        // returns to the foreground.
        screenClose(this);
    }

    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    /**
     * Finish.
     */
    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish so this exit animation replaces the default one.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }

    /**
     * Enable form.
     *
     * @param enable
     */
    private void enableForm(boolean enable) {
    }
}
