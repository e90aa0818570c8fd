/*
 * Shows the member's addresses as a live list. A snapshot listener on the member address
 * collection, ordered ascending by addressDefault, rebuilds every row whenever the collection
 * changes. Each row has edit, which opens Address with the document id, and delete; non-default
 * rows also get a button to make that row the default. Writes from these buttons come back through
 * the same listener, which redraws the list, and the menu opens Address with no id to add an
 * address.
 */
package id.bradalin.android.address;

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

import javax.annotation.Nullable;

public class Addresses extends BradalinActivity implements View.OnClickListener {
    private BradalinApplication bradalin;
    /**
     * The listener on the address collection; removed in onDestroy.
     */
    private ListenerRegistration registration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bradalin = getBradalin();

        setContentView(R.layout.addresses);

        setTitle(getString(R.string.text_addresses));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout list = findViewById(R.id.addresses_list);

        LayoutInflater inflater = getLayoutInflater();

        // Ascending order puts the default address (addressDefault 0) first.
        registration = bradalin.getMemberAddressesRef()
                .orderBy("addressDefault", Query.Direction.ASCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                        if (e == null) {
                            try {
                                // Removes all rows before rebuilding, because the listener fires
                                // on every change and would otherwise add duplicates.
                                list.removeAllViews();

                                if (snapshot.size() > 0) {
                                    for (DocumentSnapshot address : snapshot.getDocuments()) {
                                        View view = inflater.inflate(R.layout.addresses_item, null);

                                        ((TextView) view.findViewById(R.id.addresses_item_name)).setText(address.getString("addressName"));
                                        ((TextView) view.findViewById(R.id.addresses_item_recipient)).setText(address.getString("addressRecipient"));
                                        ((TextView) view.findViewById(R.id.addresses_item_address)).setText(address.getString("addressAddress"));
                                        ((TextView) view.findViewById(R.id.addresses_item_postal_code)).setText(address.getString("addressPostalCode"));
                                        ((TextView) view.findViewById(R.id.addresses_item_phone)).setText(address.getString("addressPhone"));

                                        // A value of 0 marks the default address; others can be made default
                                        if (address.getLong("addressDefault") == 1) {
                                            // The default button shows only on rows with
                                            // addressDefault 1.
                                            View def = view.findViewById(R.id.addresses_item_default);

                                            def.setVisibility(View.VISIBLE);

                                            def.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    String id = address.getId();

                                                    // Sets every other document from this render's
                                                    // snapshot to 1, then this one to 0. Documents added
                                                    // after that snapshot are not touched, and each
                                                    // write is separate, so the listener may redraw
                                                    // several times.
                                                    for (DocumentSnapshot document : snapshot.getDocuments()) {
                                                        if (!document.getId().equals(id)) {
                                                            document.getReference().update("addressDefault", 1);
                                                        }
                                                    }
                                                    address.getReference().update("addressDefault", 0);
                                                }
                                            });
                                        }

                                        view.findViewById(R.id.addresses_item_edit).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(Addresses.this, Address.class);
                                                // Passing the id puts Address in edit mode on this
                                                // document.
                                                intent.putExtra("id", address.getId());

                                                startActivity(intent);
                                            }
                                        });

                                        view.findViewById(R.id.addresses_item_delete).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The row is not removed here; it disappears when
                                                // the listener redraws after the delete.
                                                address.getReference().delete();
                                            }
                                        });

                                        list.addView(view);
                                    }
                                } else {
                                    // An empty collection shows a single message instead of rows.
                                    TextView text = (TextView) inflater.inflate(R.layout.text, null);

                                    text.setText(R.string.text_address_empty);

                                    list.addView(text);
                                }
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        } else {
                            // On a listener error the list keeps its previous rows.
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addresses_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.addresses_new) {
            // No "id" extra, so Address opens in add mode.
            Intent intent = new Intent(this, Address.class);

            startActivity(intent);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // screenClose here and screenOpen in onResume are called as a pair.
        screenClose(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        screenOpen(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        registration.remove();
    }

    @Override
    public void finish() {
        super.finish();

        // Applies the right-slide exit animation to every finish, including the home button.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
