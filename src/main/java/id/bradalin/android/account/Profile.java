/*
 * Screen where the signed-in member edits a profile: name, birth date, gender, email, phone, photo
 * and background. onStart registers a Firestore snapshot listener on the member document; it fills
 * the form and the status icons and keeps the application's cached member current. Submit collects
 * the form into one map and sends a single update to that same document, deleting fields left
 * blank. Picked images wait as Uris in photo and background until submit, when they are resized,
 * JPEG-compressed and Base64-encoded into content fields. When no phone is stored, the number can
 * be prefilled from the SIM after a permission request that is made only once per instance.
 */
package id.bradalin.android.account;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;

import id.bradalin.android.R;
import id.bradalin.android.activities.Image;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Profile extends BradalinActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Request code matched in onRequestPermissionsResult; the two image picks use the literal
     * codes 768 and 1024 instead.
     */
    private static final int PICK_PHONE_NUMBER = 256;

    private EditText birthdate, name, email, phone;

    private ImageView emailVerify, phoneVerify;

    private RadioButton male, female;

    /**
     * Images picked but not yet submitted. While one is non-null, the snapshot listener leaves its
     * preview alone; submit clears it after encoding.
     */
    private Uri photo, background;

    private Button submit;

    private BradalinApplication bradalin;

    /**
     * Month/day/year pattern used both to show the birth date and to parse it back, e.g. 5 March
     * 1990 shows as 03/05/1990.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Phone number last read from the member document. If the document had none it stays null, so
     * any non-empty number on submit counts as changed.
     */
    private String lastPhone;

    /**
     * Set before the permission request so later snapshots do not ask again while this instance
     * lives.
     */
    private boolean phoneAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_profile);

        setTitle(getString(R.string.text_update_profile));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        name = findViewById(R.id.profile_name);
        birthdate = findViewById(R.id.profile_birthdate);
        male = findViewById(R.id.profile_male);
        female = findViewById(R.id.profile_female);
        email = findViewById(R.id.profile_email);
        emailVerify = findViewById(R.id.profile_email_verify);
        phone = findViewById(R.id.profile_phone);
        phoneVerify = findViewById(R.id.profile_phone_verify);
        submit = findViewById(R.id.profile_submit);

        // With no key listener the field cannot be typed into; its text comes only from onDateSet
        // and from the snapshot listener.
        birthdate.setKeyListener(null);

        // Set here because onStart, which runs after onCreate, uses it to register the listener.
        bradalin = getBradalin();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based like Calendar's, so it passes through unchanged:
        // picking March gives 2, formatted as 03.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        ((EditText) findViewById(R.id.profile_birthdate)).setText(format.format(c.getTime()));
    }

    @Override
    public void onClick(View v) {
        // The picker opens on the date in the field. If the field is empty or unparsable the
        // exception is swallowed and c stays at today.
        if(v.getId() == R.id.profile_birthdate) {
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(format.parse(((EditText) findViewById(R.id.profile_birthdate)).getText().toString()));
            }catch (Exception ex) {

            }

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, this,
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // Capping at now plus one second keeps today selectable and every later day out of
            // reach.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis() + 1000);
            datePickerDialog.show();
        }else if(v.getId() == R.id.profile_photo_edit) {
            // Request code 768 is matched in onActivityResult, which stores the returned Uri in
            // photo.
            buttonClick(this, "button_photo_click", bradalin.getMember().getString("memberId"));
            Intent intent = new Intent(this, Image.class);
            intent.putExtra("title", getString(R.string.text_change_account_photo));
            startActivityForResult(intent, 768);
            overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_off);
        }else if(v.getId() == R.id.profile_background_edit) {
            // Request code 1024 routes the returned Uri into background.
            buttonClick(this, "button_background_click", bradalin.getMember().getString("memberId"));
            Intent intent = new Intent(this, Image.class);
            intent.putExtra("title", getString(R.string.text_change_account_background));
            startActivityForResult(intent, 1024);
            overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_off);
        }else if(v.getId() == R.id.profile_submit) {

            // A non-empty phone must start with "+"; otherwise the form stays and nothing is
            // written. An empty phone passes and is deleted below.
            if(!phone.getText().toString().isEmpty() &&
                    !phone.getText().toString().startsWith("+")){
                Toast.makeText(this, R.string.text_phone_international_format, Toast.LENGTH_LONG).show();
                phone.requestFocus();
                return;
            }

            buttonClick(this, "profile_submit", bradalin.getMember().getString("memberId"));

            Map<String, Object> values = new HashMap<>();

            // Only on submit is the picked photo decoded through Utils.decodeSampledBitmap,
            // JPEG-compressed at quality 75 and Base64-encoded. If any step throws, photo stays
            // set and the key is left out of the map.
            if(photo != null) {
                try {
                    Bitmap bitmap = Utils.decodeSampledBitmap(getContentResolver(), photo, 0, 720, 720);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    byte[] imageBytes = baos.toByteArray();
                    values.put("memberImageContent",
                            new String(Base64.encode(imageBytes, Base64.DEFAULT)));
                    // Cleared after encoding so later snapshots may load the stored image into the
                    // preview again.
                    photo = null;
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Same pipeline as the photo, written to memberBackgroundContent.
            if(background != null) {
                try {
                    Bitmap bitmap = Utils.decodeSampledBitmap(getContentResolver(), background, 0, 720, 720);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    byte[] imageBytes = baos.toByteArray();
                    values.put("memberBackgroundContent",
                            new String(Base64.encode(imageBytes, Base64.DEFAULT)));
                    background = null;
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Each blank text field maps to FieldValue.delete(), so clearing an input removes the
            // field instead of storing an empty string.
            if(name.getText().toString().isEmpty()) {
                values.put("memberName", FieldValue.delete());
            }else {
                values.put("memberName", name.getText().toString());
            }
            if(birthdate.getText().toString().isEmpty()) {
                values.put("memberBirthDate", FieldValue.delete());
            }else {
                try {
                    // The parsed Date is stored as a Firestore timestamp and read back with
                    // getTimestamp. If parsing fails the key is omitted and the stored date is
                    // kept.
                    values.put("memberBirthDate", format.parse(birthdate.getText().toString()));
                } catch (Exception e) {
                }
            }
            // Neither radio checked deletes the gender field.
            if(male.isChecked() || female.isChecked()) {
                values.put("memberGender", male.isChecked() ? "M" : "F");
            }else {
                values.put("memberGender", FieldValue.delete());
            }
            if(email.getText().toString().isEmpty()) {
                values.put("memberEmail", FieldValue.delete());
            }else {
                values.put("memberEmail", email.getText().toString());
            }
            if(phone.getText().toString().isEmpty()) {
                values.put("memberPhone", FieldValue.delete());
            }else {
                // The stored value goes through Utils.formatPhone, but the comparison with
                // lastPhone uses the raw text. A differing number sets memberPhoneExists to "C",
                // which the listener paints black.
                values.put("memberPhone", Utils.formatPhone(phone.getText().toString(), null));
                if(!phone.getText().toString().equals(lastPhone)) {
                    values.put("memberPhoneExists", "C");
                }
            }

            // Firestore's update returns a Task that is not awaited here, so the event, the
            // success toast and re-enabling all follow as soon as the write is queued.
            enableForm(false);

            bradalin.getMemberRef().update(values);

            action(this, "profile_updated", bradalin.getMember().getString("memberId"));

            Toast.makeText(this, R.string.text_profile_updated_success, Toast.LENGTH_LONG).show();

            enableForm(true);
        }
    }

    private void enableForm(boolean enable) {
        name.setEnabled(enable);
        birthdate.setEnabled(enable);
        male.setEnabled(enable);
        female.setEnabled(enable);
        email.setEnabled(enable);
        phone.setEnabled(enable);
        submit.setEnabled(enable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null Uri replaces a selection, so a cancelled pick keeps the
        // earlier one. The preview shows at once; the upload waits for submit.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 768) {// Profile
                if(data != null && data.getData() != null) {
                    photo = data.getData();
                    ((ImageView) findViewById(R.id.profile_photo)).setImageBitmap(
                            Utils.getPreviewBitmap(getContentResolver(), photo));
                }
            }else if(requestCode == 1024) {// Background
                if(data != null && data.getData() != null) {
                    background = data.getData();
                    ((ImageView) findViewById(R.id.profile_background)).setImageBitmap(
                            Utils.getPreviewBitmap(getContentResolver(), background));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, which for this request is READ_PHONE_STATE, the
        // first permission asked for.
        if(requestCode == PICK_PHONE_NUMBER) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readPhoneNumber();
            }
        }
    }

    private void readPhoneNumber() {
        // API 23 and up read the first active subscription's number and country; a null or empty
        // list leaves the field unchanged.
        if(Build.VERSION.SDK_INT >= 23) {
            SubscriptionManager sManager = SubscriptionManager.from(getApplicationContext());
            List<SubscriptionInfo> listSubscriptionInfo = sManager.getActiveSubscriptionInfoList();
            if(listSubscriptionInfo != null && listSubscriptionInfo.size() > 0) {
                ((TextView)findViewById(R.id.profile_phone))
                        .setText(Utils.formatPhone(listSubscriptionInfo.get(0).getNumber(), listSubscriptionInfo.get(0).getCountryIso()));
            }
        }else {
            // Older versions read the SIM line number. The permission check returns early without
            // touching the field.
            TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ((TextView)findViewById(R.id.profile_phone))
                    .setText(Utils.formatPhone(tMgr.getLine1Number(), tMgr.getSimCountryIso()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through the overridden finish, so the result and the exit animation
        // apply there as well.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {

        // Called before super.onStart so the slide-in animation replaces the default transition.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);

        super.onStart();

        // Passing the activity scopes the listener to it; Firestore detaches it on stop, and every
        // onStart registers a fresh one.
        bradalin.getMemberRef().addSnapshotListener(this, new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                if (e == null) {
                    try {
                        // Updated first so finish() and the memberId lookups on click read the
                        // latest document.
                        bradalin.setMember(snapshot);

                        // A picked picture not yet submitted keeps its preview.
                        if(snapshot.get("memberImage") != null && photo == null) {
                            Utils.loadImage(snapshot.getString("memberImage"),
                                    (ImageView)findViewById(R.id.profile_photo));
                        }
                        if(snapshot.get("memberBackground") != null && background == null) {
                            Utils.loadImage(snapshot.getString("memberBackground"),
                                    (ImageView)findViewById(R.id.profile_background));
                        }

                        // Each spinner stays visible while its content field remains in the
                        // document and hides once the field is gone.
                        findViewById(R.id.profile_photo_progress).
                                setVisibility(snapshot.getString("memberImageContent") == null ? View.GONE : View.VISIBLE);
                        findViewById(R.id.profile_background_progress).
                                setVisibility(snapshot.getString("memberBackgroundContent") == null ? View.GONE : View.VISIBLE);

                        // Fields are written only when a value is present. A snapshot that arrives
                        // mid-edit replaces text the user has typed in these inputs.
                        if(snapshot.getString("memberName") != null) {
                            name.setText(snapshot.getString("memberName"));
                        }
                        Timestamp tm = snapshot.getTimestamp("memberBirthDate");
                        if(tm != null) {
                            birthdate.setText(format.format(tm.toDate()));
                        }
                        if(snapshot.getString("memberEmail") != null) {
                            email.setText(snapshot.getString("memberEmail"));
                        }
                        // The email icon turns green only when an email exists and no
                        // memberEmailVerifyCode remains.
                        if(snapshot.getString("memberEmail") != null &&
                                snapshot.getString("memberEmailVerifyCode") == null) {
                            emailVerify.setColorFilter(Utils.color(Profile.this, R.color.bradalin_green), PorterDuff.Mode.SRC_IN);
                        }else {
                            emailVerify.setColorFilter(null);
                        }
                        if(snapshot.getString("memberPhone") != null) {
                            phone.setText(snapshot.getString("memberPhone"));
                            lastPhone = snapshot.getString("memberPhone");
                        }else {
                            // With no stored phone: if both permissions are held, the number is
                            // prefilled from the SIM; otherwise they are requested once.
                            if(ActivityCompat.checkSelfPermission(Profile.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(Profile.this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                                readPhoneNumber();
                            }else if(!phoneAsked) {
                                phoneAsked = true;
                                ActivityCompat.requestPermissions(Profile.this,
                                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS},
                                        PICK_PHONE_NUMBER);
                            }
                        }
                        // Text colour follows memberPhoneExists: "N" green, "C" black, any other
                        // value or none dark.
                        if("N".equals(snapshot.getString("memberPhoneExists"))) {
                            phone.setTextColor(Utils.color(Profile.this, R.color.bradalin_green));
                        }else if("C".equals(snapshot.getString("memberPhoneExists"))) {
                            phone.setTextColor(Utils.color(Profile.this, R.color.bradalin_black));
                        }else {
                            phone.setTextColor(Utils.color(Profile.this, R.color.bradalin_dark));
                        }
                        // The phone icon turns green by the same rule as the email icon, using
                        // memberPhoneVerifyCode.
                        if(snapshot.getString("memberPhone") != null &&
                                snapshot.getString("memberPhoneVerifyCode") == null) {
                            phoneVerify.setColorFilter(Utils.color(Profile.this, R.color.bradalin_green), PorterDuff.Mode.SRC_IN);
                        }else {
                            phoneVerify.setColorFilter(null);
                        }
                        // Only ever checks a radio. An unrecognised value leaves both as they
                        // were, and so does a missing gender.
                        if(snapshot.getString("memberGender") != null) {
                            if("M".equalsIgnoreCase(snapshot.getString("memberGender"))) {
                                male.setChecked(true);
                            }else if("F".equalsIgnoreCase(snapshot.getString("memberGender"))) {
                                female.setChecked(true);
                            }
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // screenClose here and screenOpen in onResume run on every pause and resume.
        screenClose(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    @Override
    public void finish() {
        // RESULT_OK is set when the cached member has no phone or still has a phone verify code.
        // Otherwise no result is set and the caller gets the default RESULT_CANCELED.
        if(bradalin.getMember().get("memberPhone") == null || bradalin.getMember().get("memberPhoneVerifyCode") != null) {
            setResult(Activity.RESULT_OK);
        }
        super.finish();
        // Called after super.finish so the slide-right exit animation applies to this close.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
