/*
 * Screen for adding a child or editing an existing one, stored as a document in the member's
 * children collection from BradalinApplication. When the launching Intent carries an "id" extra,
 * onCreate attaches a snapshot listener to that document and fills the name, birthdate and gender
 * fields from it; without the extra, ref stays null. The date picker, through onDateSet, is the
 * other writer of birthdate, which onClick sends on submit. Submit validates name, gender and
 * birthdate text in that order, then updates the existing document when ref is set or adds a new
 * one otherwise, closing the screen only on success.
 */
package id.bradalin.android.account;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Children.
 *
 */
public class Children extends BradalinActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private BradalinApplication bradalin;

    private RadioButton buttonMale;
    private RadioButton buttonFemale;
    private EditText textName;
    private EditText textBirthdate;
    /**
     * Value sent as childrenBirthdate on save; set only by the snapshot listener or onDateSet, so
     * it is null until one of them has run.
     */
    private Date birthdate;

    /**
     * Latest snapshot delivered by the listener in onCreate.
     */
    private DocumentSnapshot children;
    /**
     * Non-null only in edit mode; onClick uses this to choose update over add.
     */
    private DocumentReference ref;
    /**
     * The listener on ref, removed when the screen is destroyed; null in add mode.
     */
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
        setContentView(R.layout.children);
        setTitle(getString(R.string.text_add_children));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textName = findViewById(R.id.children_name);
        textBirthdate = findViewById(R.id.children_birthdate);

        buttonMale = findViewById(R.id.children_male);
        buttonFemale = findViewById(R.id.children_female);

        // set id
        String id = getIntent().getStringExtra("id");
        // An absent extra means a new child: the title keeps the add text and no listener is
        // attached.
        if (id != null) {
            setTitle(getString(R.string.text_edit_children));

            // listen to children document
            ref = bradalin.getMemberChildrenRef().document(id);
            // The listener fires once with the current state and again on every change, so a
            // change made elsewhere overwrites what the user has typed.
            registration = ref.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                    // On a listener error nothing is done and the fields keep whatever they held.
                    if (e == null) {
                        try {
                            children = snapshot;
                            // A missing or deleted document leaves the fields untouched.
                            if (children.exists()) {
                                // set data
                                textName.setText(children.getString("childrenName"));
                                // A missing childrenBirthdate makes getTimestamp return null, so
                                // toDate throws, the catch below takes it, and gender and
                                // birthdate are not set.
                                textBirthdate.setText(Utils.formatDate(children.getTimestamp("childrenBirthdate").toDate()));

                                // Any value other than "M" in any case, null included, selects
                                // female; for example "m" checks male and "F" or null checks
                                // female.
                                if ("M".equalsIgnoreCase(children.getString("childrenGender"))) {
                                    buttonMale.setChecked(true);
                                } else {
                                    buttonFemale.setChecked(true);
                                }
                                // Read after the text fields, so it is only reached when the reads
                                // above succeeded.
                                birthdate = children.getTimestamp("childrenBirthdate").toDate();
                            }
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * On click.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.children_birthdate) {
            // Defaults to the current date; if parsing the field text throws, the exception is
            // dropped and today is kept.
            Calendar today = Calendar.getInstance();
            try {
                today.setTime(Utils.parseDate(((EditText) findViewById(R.id.children_birthdate)).getText().toString()));
            } catch (Exception error) {}

            // show datepicker
            DatePickerDialog picker = new DatePickerDialog(this, this,
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
            // Caps selection at the current moment plus one second, so no future day can be
            // picked.
            picker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis() + 1000);
            picker.show();
        } else if (view.getId() == R.id.children_submit) {
            // check name
            if (textName.getText().toString().isEmpty()) {
                // Checks run name, gender, then birthdate, and each failure returns after its
                // message, so only the first problem is reported per tap.
                Toast.makeText(this, R.string.text_enter_name, Toast.LENGTH_LONG).show();
                textName.requestFocus();
                return;
            }

            // check gender
            if (buttonMale.isChecked() == false && buttonFemale.isChecked() == false) {
                Toast.makeText(this, R.string.text_select_gender, Toast.LENGTH_LONG).show();
                buttonMale.requestFocus();
                return;
            }

            // check birthdate
            if (textBirthdate.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.text_enter_birthdate, Toast.LENGTH_LONG).show();
                textBirthdate.requestFocus();
                return;
            }

            // save child
            Map<String, Object> data = new HashMap<>();
            // Fields shared by add and edit; gender is stored as "M" when the male button is
            // checked and "F" otherwise, which the check above limits to a checked female button.
            data.put("childrenName", textName.getText().toString());
            data.put("childrenBirthdate", birthdate);
            data.put("childrenGender", buttonMale.isChecked() ? "M" : "F");

            if (ref != null) {
                // Edit mode: Firestore update() changes only the keys in data, so childrenDefault
                // and childrenCreated already on the document stay as they were.
                data.put("childrenUpdated", Utils.getTimestamps());

                // update child
                ref.update(data).addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        // The screen closes only on success; on failure it stays open with the
                        // input kept for another try.
                        if (task.isSuccessful()) {
                            Toast.makeText(Children.this, R.string.text_success_update_children, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(Children.this, R.string.text_failed_saved_children, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // New children start with childrenDefault 1 and a creation stamp, and add() lets
                // Firestore choose the document id.
                data.put("childrenDefault", 1);
                data.put("childrenCreated", Utils.getTimestamps());

                // add children to collection
                bradalin.getMemberChildrenRef().add(data).addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(Children.this, R.string.text_success_saved_children, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(Children.this, R.string.text_failed_saved_children, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Date set.
     *
     * @param view
     * @param year
     * @param month
     * @param day
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Starts from the current time and replaces only the date parts, so the stored birthdate
        // carries the time of day at which it was picked; choosing a day at 14:05 stores that day
        // at 14:05.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        // month arrives zero-based from DatePicker, the same base Calendar uses, so it is passed
        // through unchanged.
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);

        birthdate = date.getTime();
        ((EditText) findViewById(R.id.children_birthdate)).setText(Utils.formatDate(date.getTime()));
    }

    /**
     * Option selected.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen, which also plays the exit animation set in
        // finish.
        if (item.getItemId() == android.R.id.home) {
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
        if (registration != null) {
            registration.remove();
        }
    }

    /**
     * Finish.
     */
    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish so the slide-right animation replaces the default
        // exit; every closing path, up and successful save included, goes through here.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
