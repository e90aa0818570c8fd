/*
 * Lists the member's children, oldest first by childrenBirthdate, and lets each be edited or
 * deleted. onCreate attaches one snapshot listener to the ordered query; every event clears the
 * list and rebuilds one row per document, or a single empty-state text when there are none. Edit
 * buttons and the menu's new item both open Children, with and without the document id extra, and
 * changes saved there flow back through the same listener. Delete removes the document directly,
 * and the listener then redraws the list without it.
 */
package id.bradalin.android.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import javax.annotation.Nullable;

/**
 * Childrens.
 *
 */
public class Childrens extends BradalinActivity implements View.OnClickListener {
    private BradalinApplication bradalin;
    private ListenerRegistration registration;

    /**
     * onCreate.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bradalin = getBradalin();
        setContentView(R.layout.childrens);
        setTitle(getString(R.string.text_childrens));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final LinearLayout list = findViewById(R.id.childrens_list);
        final LayoutInflater inflater = getLayoutInflater();
        // Ascending order on the birthdate puts the earliest date, the oldest child, at the top;
        // Firestore leaves out documents that lack childrenBirthdate from an ordered query.
        registration = bradalin.getMemberChildrenRef().orderBy("childrenBirthdate", Query.Direction.ASCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                if (e == null) {
                    try {
                        // Clearing first makes each event redraw the full list instead of
                        // appending, so a deleted document's row disappears and edited values
                        // replace the old ones.
                        list.removeAllViews();
                        if (snapshot.size() > 0) {
                            for (final DocumentSnapshot children : snapshot.getDocuments()) {
                                // Inflated with a null parent, so layout params on the item's root
                                // are not applied against the list.
                                View view = inflater.inflate(R.layout.childrens_item, null);
                                ((TextView) view.findViewById(R.id.childrens_item_name)).setText(children.getString("childrenName"));
                                ((TextView) view.findViewById(R.id.childrens_item_gender)).setText("M".equalsIgnoreCase(children.getString("childrenGender")) ? getString(R.string.text_male) : getString(R.string.text_female));
                                ((TextView) view.findViewById(R.id.childrens_item_birthdate)).setText(Utils.formatDate(children.getTimestamp("childrenBirthdate").toDate()));
                                // children is a final per-iteration variable, so each row's
                                // buttons act on their own document.
                                view.findViewById(R.id.childrens_item_edit).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Childrens.this, Children.class);
                                        // Passing the id puts Children into edit mode for this
                                        // document.
                                        intent.putExtra("id", children.getId());
                                        startActivity(intent);
                                    }
                                });
                                view.findViewById(R.id.childrens_item_delete).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The delete result is not observed; the row goes away
                                        // only when the query listener reports the removal.
                                        children.getReference().delete();
                                    }
                                });
                                list.addView(view);
                            }
                        } else {
                            // Empty state: one text row stands in for the items.
                            TextView view = (TextView) inflater.inflate(R.layout.text, null);
                            view.setText(R.string.text_children_empty);
                            list.addView(view);
                        }
                    } catch (Exception error) {
                        // A failure while building, such as a document with a null
                        // childrenBirthdate, stops the loop and leaves the rows drawn so far.
                        error.printStackTrace();
                    }
                } else {
                    // On a query error the previous list stays on screen.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create menu.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies childrens_new, handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.childrens_menu, menu);
        return super.onCreateOptionsMenu(menu);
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
            finish();
        } else if (item.getItemId() == R.id.childrens_new) {
            // No id extra is passed, so Children opens in add mode.
            Intent intent = new Intent(this, Children.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On start.
     */
    @Override
    protected void onStart() {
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
     * On destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        registration.remove();
    }

    /**
     * Finish.
     */
    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish so the slide-right animation replaces the default
        // exit.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }

    /**
     * Click.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
    }
}
