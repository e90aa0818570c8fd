/*
 * Robolectric tests of the member's account screens against the sample store: orders on Main,
 * addresses, children, password, payments, profile, and the image picker. setUp resets Firestore,
 * reloads the sample and points the application's member reference at the sample member. Each test
 * then adds its own documents with Store.set, drives a screen, and checks views, toasts and stored
 * documents. Several tests count snapshot listeners through Store.listeners to check that screens
 * remove the listeners they add. date builds dates with zero-based months.
 */
package id.bradalin.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.activities.Image;
import id.bradalin.android.address.Address;
import id.bradalin.android.address.Addresses;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;
import id.bradalin.android.main.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * This is the path of the sample member's document, and the next three paths are its
     * subcollections.
     */
    private static final String MEMBER = "member/" + Store.MEMBER;
    private static final String CHILDREN = MEMBER + "/children";
    private static final String ADDRESSES = MEMBER + "/address";

    /**
     * Runs before each test, so no test sees another test's writes. The member reference is set
     * before any screen is built, because the tests expect the screens to work under this
     * document.
     */
    @Before
    public void setUp() throws Exception {
        Store.reset();
        Store.load();
        ((BradalinApplication) RuntimeEnvironment.getApplication()).setMemberRef(FirebaseFirestore.getInstance().document(MEMBER));
    }

    @Test
    public void ordersShowTheFourListsAndConfirmReceipt() {
        // Months count from zero, so month 11 is December. Each date is local midnight.
        Date created = date(2026, 11, 6), received = date(2026, 11, 9), paid = date(2026, 11, 7);
        // s-1002 is listed in the member's processing collection. Its details live in sale/s-1002,
        // and its payment in payment/pay-2.
        Store.set(MEMBER + "/processing/s-1002", Store.map("saleCreated", created));
        Store.set("sale/s-1002", Store.map("saleCreated", created, "saleTotal", 45000, "saleSent", created,
                "saleReceived", received, "salePayment", "pay-2", "saleProducts",
                Arrays.asList(Store.map("productName", "Feeding Bottle 250 ml", "productPrice", 45000, "productQuantity", 2))));
        Store.set("payment/pay-2", Store.map("paymentPaid", paid));

        // The documents are written before Main is built, so its first load sees them.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.onClick(main.findViewById(R.id.main_menu_orders));
        Store.idle();

        TabHost tabs = main.findViewById(R.id.main_loyalty_tabs);
        // There are four tabs, and the fourth is titled for order histories. An empty sale list
        // shows its empty text as a single row.
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals(main.getString(R.string.text_orders_histories), ((TextView) tabs.getTabWidget().getChildTabViewAt(3)).getText().toString());
        assertEquals(main.getString(R.string.text_orders_empty), ((TextView) ((ViewGroup) main.findViewById(R.id.main_orders_sale_list)).getChildAt(0)).getText().toString());

        // The first row of the new list is the sample sale s-1001. Its creation time is read back
        // from the store rather than written here.
        View sent = ((ViewGroup) main.findViewById(R.id.main_orders_new_list)).getChildAt(0);
        Date s1001 = Store.read("sale/s-1001").getTimestamp("saleCreated").toDate();
        assertEquals(Utils.formatDate(s1001) + " " + Utils.formatTime(s1001), text(sent, R.id.sale_item_created));
        assertEquals(Utils.formatNumber(104000), text(sent, R.id.sale_item_total));
        assertEquals(main.getString(R.string.text_not_paid), text(sent, R.id.sale_item_paid));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.sale_item_sent_container).getVisibility());
        assertEquals(View.GONE, sent.findViewById(R.id.sale_item_received_container).getVisibility());
        // Rows start collapsed, and a tap shows the product lines.
        assertEquals(View.GONE, sent.findViewById(R.id.sale_item_items_container).getVisibility());
        sent.performClick();
        assertEquals(View.VISIBLE, sent.findViewById(R.id.sale_item_items_container).getVisibility());
        assertEquals("Baby Diapers M 34", text(sent, R.id.sale_item_product_name));

        View done = ((ViewGroup) main.findViewById(R.id.main_orders_processing_list)).getChildAt(0);
        assertEquals(Utils.formatDate(received) + " " + Utils.formatTime(received), text(done, R.id.sale_item_received));
        assertEquals(Utils.formatDate(paid) + " " + Utils.formatTime(paid), text(done, R.id.sale_item_paid));
        // A received sale has no confirm button. Its product total is price times quantity: 45000
        // × 2 = 90000.
        assertEquals(View.GONE, done.findViewById(R.id.sale_item_confirm).getVisibility());
        assertEquals(Utils.formatNumber(90000), text(done, R.id.sale_item_product_total));

        View confirm = sent.findViewById(R.id.sale_item_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // Confirming the sent sale writes saleConfirmed into the member's confirmation document
        // for that sale.
        confirm.performClick();
        Store.idle();
        assertNotNull(Store.read(MEMBER + "/confirmation/s-1001").get("saleConfirmed"));
    }

    @Test
    public void addressesListDefaultFirstMakeDefaultEditDeleteAdd() {
        // The sample home address stays first. The new office address, with addressDefault 1,
        // comes second, and the first row's default button is hidden.
        Store.set(ADDRESSES + "/office", Store.map("addressName", "Office", "addressRecipient", "Ayu", "addressAddress", "Jl. Sudirman 1",
                "addressPostalCode", "10220", "addressPhone", "+62215550000", "addressDefault", 1));
        Addresses addresses = Robolectric.buildActivity(Addresses.class).setup().get();
        Store.idle();
        ViewGroup list = addresses.findViewById(R.id.addresses_list);
        assertEquals("Home", text(list.getChildAt(0), R.id.addresses_item_name));
        assertEquals("Jl. Melawai 10", ((TextView) list.getChildAt(0).findViewById(R.id.addresses_item_address)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.addresses_item_default).getVisibility());
        assertEquals("Office", text(list.getChildAt(1), R.id.addresses_item_name));

        // Making the office address the default swaps the values, 0 for office and 1 for home, and
        // the two rows change places.
        list.getChildAt(1).findViewById(R.id.addresses_item_default).performClick();
        Store.idle();
        assertEquals("Office", text(list.getChildAt(0), R.id.addresses_item_name));
        assertEquals(0L, (long) Store.read(ADDRESSES + "/office").getLong("addressDefault"));
        assertEquals(1L, (long) Store.read(ADDRESSES + "/home").getLong("addressDefault"));

        // Row 1 is now home, so the edit intent carries "home".
        list.getChildAt(1).findViewById(R.id.addresses_item_edit).performClick();
        Intent edit = shadowOf(addresses).getNextStartedActivity();
        assertEquals(Address.class.getName(), edit.getComponent().getClassName());
        assertEquals("home", edit.getStringExtra("id"));

        // Deleting removes both the row and the document.
        list.getChildAt(1).findViewById(R.id.addresses_item_delete).performClick();
        Store.idle();
        assertEquals(1, list.getChildCount());
        assertFalse(Store.read(ADDRESSES + "/home").exists());

        // The add action opens Address with no id.
        shadowOf(addresses).clickMenuItem(R.id.addresses_new);
        Intent add = shadowOf(addresses).getNextStartedActivity();
        assertEquals(Address.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra("id"));
    }

    @Test
    public void addressEditSelectsStoredPlacesAndMarksTheMap() {
        // With id "home", the three spinners are set from the stored state, district and
        // sub-district, and the location info view is hidden.
        Address address = Robolectric.buildActivity(Address.class, new Intent().putExtra("id", "home")).setup().get();
        Store.idle();
        assertEquals("Jl. Melawai 10", ((TextView) address.findViewById(R.id.address_address)).getText().toString());
        assertEquals("DKI Jakarta", selected(address, R.id.address_state).getString("stateName"));
        assertEquals("Jakarta Selatan", selected(address, R.id.address_district).getString("districtName"));
        assertEquals("Kebayoran Baru", selected(address, R.id.address_sub_district).getString("subDistrictName"));
        assertEquals(View.GONE, address.findViewById(R.id.address_location_info).getVisibility());

        ((TextView) address.findViewById(R.id.address_name)).setText("Mum's home");
        ((Spinner) address.findViewById(R.id.address_sub_district)).setSelection(2);
        // Saving after moving the sub-district to position 2 stores that item's id "sd-stb", the
        // new name and a latitude of -6.2441, then shows the update toast and closes.
        address.findViewById(R.id.address_submit).performClick();
        Store.idle();
        DocumentSnapshot home = Store.read(ADDRESSES + "/home");
        assertEquals("Mum's home", home.getString("addressName"));
        assertEquals("sd-stb", home.getString("addressSubDistrict"));
        assertEquals(-6.2441, home.getDouble("addressLat"), 1e-9);
        assertEquals(address.getString(R.string.text_success_update_address), ShadowToast.getTextOfLatestToast());
        assertTrue(address.isFinishing());
    }

    @Test
    public void addressChecksInOrderThenSaveNew() {
        Address address = Robolectric.buildActivity(Address.class).setup().get();
        Store.idle();
        // Each triple holds the expected toast, the field and its value. Each submit must complain
        // about the first field still missing, in this order, and the value then fills that field.
        // Spinners take a position and text fields take a string.
        Object[] steps = {
                R.string.text_enter_name, R.id.address_name, "Grandma",
                R.string.text_enter_recipient, R.id.address_recipient, "Sari",
                R.string.text_select_state, R.id.address_state, 2,
                R.string.text_select_district, R.id.address_district, 1,
                R.string.text_select_sub_district, R.id.address_sub_district, 1,
                R.string.text_enter_address, R.id.address_address, "Jl. Dago 5",
                R.string.text_enter_postal_code, R.id.address_postal_code, "40135",
                R.string.text_enter_phone, R.id.address_phone, "+62227770000"};
        // For example, the first pass submits an empty form, expects the enter-name toast, and
        // then types the name.
        for (int i = 0; i < steps.length; i += 3) {
            address.findViewById(R.id.address_submit).performClick();
            Store.idle();
            assertEquals(address.getString((int) steps[i]), ShadowToast.getTextOfLatestToast());
            View field = address.findViewById((int) steps[i + 1]);
            if (field instanceof Spinner) {
                ((Spinner) field).setSelection((int) steps[i + 2]);
            } else {
                ((TextView) field).setText((String) steps[i + 2]);
            }
            Store.idle();
        }
        // After eight refused submits, only the sample address exists.
        assertEquals(1, docs(FirebaseFirestore.getInstance().collection(ADDRESSES).orderBy("addressDefault")).size());
        address.findViewById(R.id.address_location_info).performClick();
        address.findViewById(R.id.address_submit).performClick();
        Store.idle();
        // Ordered by addressDefault, the new address comes second with 1, so it does not take the
        // default from the existing address. Its latitude stays 0.0.
        DocumentSnapshot saved = docs(FirebaseFirestore.getInstance().collection(ADDRESSES).orderBy("addressDefault")).get(1);
        assertEquals("Grandma", saved.getString("addressName"));
        assertEquals("s-jbr d-bdg sd-cbl", saved.getString("addressState") + " " + saved.getString("addressDistrict") + " " + saved.getString("addressSubDistrict"));
        assertEquals(1L, (long) saved.getLong("addressDefault"));
        assertEquals(0.0, saved.getDouble("addressLat"), 0);
        assertEquals(address.getString(R.string.text_success_saved_address), ShadowToast.getTextOfLatestToast());
        assertTrue(address.isFinishing());
    }

    @Test
    public void childrenListOldestFirstEditDeleteAdd() {
        // Month 2 is March and month 0 is January. The list puts the child born earlier first.
        Store.set(CHILDREN + "/c-1", Store.map("childrenName", "Bima", "childrenGender", "M", "childrenBirthdate", date(2024, 2, 10)));
        Store.set(CHILDREN + "/c-2", Store.map("childrenName", "Dewi", "childrenGender", "F", "childrenBirthdate", date(2021, 0, 5)));
        Childrens childrens = Robolectric.buildActivity(Childrens.class).setup().get();
        Store.idle();
        ViewGroup list = childrens.findViewById(R.id.childrens_list);
        assertEquals("Dewi", text(list.getChildAt(0), R.id.childrens_item_name));
        assertEquals(childrens.getString(R.string.text_female), text(list.getChildAt(0), R.id.childrens_item_gender));
        // Birthdates use Utils.formatDate, with the day first.
        assertEquals("05/01/2021", text(list.getChildAt(0), R.id.childrens_item_birthdate));
        assertEquals(childrens.getString(R.string.text_male), text(list.getChildAt(1), R.id.childrens_item_gender));

        // Row 1 is the younger child, c-1.
        list.getChildAt(1).findViewById(R.id.childrens_item_edit).performClick();
        Intent edit = shadowOf(childrens).getNextStartedActivity();
        assertEquals(Children.class.getName(), edit.getComponent().getClassName());
        assertEquals("c-1", edit.getStringExtra("id"));

        // Deleting the first row removes c-2 and leaves one row.
        list.getChildAt(0).findViewById(R.id.childrens_item_delete).performClick();
        Store.idle();
        assertEquals(1, list.getChildCount());
        assertFalse(Store.read(CHILDREN + "/c-2").exists());

        shadowOf(childrens).clickMenuItem(R.id.childrens_new);
        Intent add = shadowOf(childrens).getNextStartedActivity();
        assertEquals(Children.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra("id"));
    }

    @Test
    public void childEditLoadsPicksDateAndSaves() {
        Store.set(CHILDREN + "/c-1", Store.map("childrenName", "Bima", "childrenGender", "M", "childrenBirthdate", date(2024, 2, 10), "childrenDefault", 0));
        Children children = Robolectric.buildActivity(Children.class, new Intent().putExtra("id", "c-1")).setup().get();
        Store.idle();
        assertEquals("Bima", text(children.getWindow().getDecorView(), R.id.children_name));
        assertTrue(((RadioButton) children.findViewById(R.id.children_male)).isChecked());

        children.findViewById(R.id.children_birthdate).performClick();
        // The picker opens on the stored date, where month 2 is March.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, picker.getDatePicker().getYear());
        assertEquals(2, picker.getDatePicker().getMonth());
        // Month 4 is May, so pick(2024, 4, 20) shows "20/05/2024".
        pick(2024, 4, 20);
        assertEquals("20/05/2024", text(children.getWindow().getDecorView(), R.id.children_birthdate));
        ((TextView) children.findViewById(R.id.children_name)).setText("Bima Putra");
        // Choosing female changes the stored gender from "M" to "F".
        children.findViewById(R.id.children_female).performClick();
        children.findViewById(R.id.children_submit).performClick();
        Store.idle();

        DocumentSnapshot saved = Store.read(CHILDREN + "/c-1");
        assertEquals("Bima Putra", saved.getString("childrenName"));
        assertEquals("F", saved.getString("childrenGender"));
        assertEquals("20/05/2024", Utils.formatDate(saved.getTimestamp("childrenBirthdate").toDate()));
        assertEquals(children.getString(R.string.text_success_update_children), ShadowToast.getTextOfLatestToast());
        assertTrue(children.isFinishing());
    }

    @Test
    public void childChecksInOrderThenSaveNew() {
        Children children = Robolectric.buildActivity(Children.class).setup().get();
        View submit = children.findViewById(R.id.children_submit);
        // Checks run in the order name, gender, birthdate, and each submit names the first gap.
        submit.performClick();
        assertEquals(children.getString(R.string.text_enter_name), ShadowToast.getTextOfLatestToast());
        ((TextView) children.findViewById(R.id.children_name)).setText("Citra");
        submit.performClick();
        assertEquals(children.getString(R.string.text_select_gender), ShadowToast.getTextOfLatestToast());
        children.findViewById(R.id.children_male).performClick();
        submit.performClick();
        assertEquals(children.getString(R.string.text_enter_birthdate), ShadowToast.getTextOfLatestToast());
        Store.idle();
        // Nothing is written while any check fails.
        assertEquals(0, docs(FirebaseFirestore.getInstance().collection(CHILDREN)).size());

        children.findViewById(R.id.children_birthdate).performClick();
        // Month 7 is August, giving "17/08/2023".
        pick(2023, 7, 17);
        submit.performClick();
        Store.idle();
        List<DocumentSnapshot> added = docs(FirebaseFirestore.getInstance().collection(CHILDREN));
        assertEquals(1, added.size());
        // A new child is stored with childrenDefault 1.
        assertEquals("Citra M 17/08/2023 1", added.get(0).getString("childrenName") + " " + added.get(0).getString("childrenGender") + " "
                + Utils.formatDate(added.get(0).getTimestamp("childrenBirthdate").toDate()) + " " + added.get(0).getLong("childrenDefault"));
        assertEquals(children.getString(R.string.text_success_saved_children), ShadowToast.getTextOfLatestToast());
        assertTrue(children.isFinishing());
    }

    @Test
    public void passwordOpensWithTitleAndCloses() {
        Password password = Robolectric.buildActivity(Password.class).setup().get();
        assertEquals(password.getString(R.string.text_change_password), password.getTitle().toString());
        // The home arrow alone closes the screen.
        shadowOf(password).clickMenuItem(android.R.id.home);
        assertTrue(password.isFinishing());
    }

    @Test
    public void paymentsListNewestFirstAndExpandOnTap() {
        // pay-2 is dated later than the sample pay-1 and comes first, so the list is newest first.
        Store.set(MEMBER + "/payment/pay-2", Store.map("paymentCreated", date(2026, 11, 20)));
        // With paymentStatus "P", the row hides its status and upload-receipt views.
        Store.set("payment/pay-2", Store.map("paymentCreated", date(2026, 11, 20), "paymentTotal", 45000, "paymentStatus", "P",
                "paymentBankName", "BCA", "paymentMerchant", "m-2"));
        Store.set("merchant/m-2", Store.map("merchantName", "Kids Store Bandung"));
        Payments payments = Robolectric.buildActivity(Payments.class).setup().get();
        Store.idle();
        ViewGroup list = payments.findViewById(R.id.payments_list);
        View paid = list.getChildAt(0), unpaid = list.getChildAt(1);
        assertEquals("20/12/2026", text(paid, R.id.payments_item_created));
        assertEquals(View.GONE, paid.findViewById(R.id.payments_item_status).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.payments_item_upload_receipt).getVisibility());
        assertEquals("Kids Store Bandung", text(paid, R.id.payments_item_merchant));

        // The sample pay-1 row shows the total, the unpaid status, the bank name with the account
        // number, the merchant and the upload button.
        assertEquals(Utils.formatNumber(104000), text(unpaid, R.id.payments_item_total));
        assertEquals(payments.getString(R.string.text_unpaid), text(unpaid, R.id.payments_item_status));
        assertEquals("BCA 123-456-7890", text(unpaid, R.id.payments_item_bank_name) + " " + text(unpaid, R.id.payments_item_account_number));
        assertEquals("Kids Store Jakarta", text(unpaid, R.id.payments_item_merchant));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.payments_item_upload_receipt).getVisibility());
        View detail = unpaid.findViewById(R.id.payments_item_detail);
        assertEquals(View.GONE, detail.getVisibility());
        // Tapping a row toggles its detail: the first tap shows it and the second hides it.
        unpaid.performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        unpaid.performClick();
        assertEquals(View.GONE, detail.getVisibility());
    }

    @Test
    public void profileLoadsPicksDateAndPicturesChecksPhoneAndSaves() {
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        Store.idle();
        assertEquals("Ayu Lestari", text(profile.getWindow().getDecorView(), R.id.profile_name));
        assertEquals(Store.MEMBER, text(profile.getWindow().getDecorView(), R.id.profile_email));

        profile.findViewById(R.id.profile_birthdate).performClick();
        pick(1995, 6, 14);
        // The profile shows the birthdate month first, "07/14/1995" for pick(1995, 6, 14), unlike
        // the day-first Utils.formatDate.
        assertEquals("07/14/1995", text(profile.getWindow().getDecorView(), R.id.profile_birthdate));

        // Each entry holds the edit button, the title expected on the Image screen, and the
        // ImageView that shows the chosen picture.
        int[][] pictures = {{R.id.profile_photo_edit, R.string.text_change_account_photo, R.id.profile_photo},
                {R.id.profile_background_edit, R.string.text_change_account_background, R.id.profile_background}};
        for (int[] picture : pictures) {
            profile.findViewById(picture[0]).performClick();
            Intent image = shadowOf(profile).getNextStartedActivity();
            assertEquals(Image.class.getName(), image.getComponent().getClassName());
            assertEquals(profile.getString(picture[1]), image.getStringExtra("title"));
            // The result is given straight to the profile, as Image would return it, with a file
            // Uri of a sample picture.
            shadowOf(profile).receiveResult(image, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/sample/diapers.png").getAbsoluteFile())));
            assertNotNull(((ImageView) profile.findViewById(picture[2])).getDrawable());
        }

        TextView phone = profile.findViewById(R.id.profile_phone);
        phone.setText("081122223333");
        // A phone without "+" is refused with the international-format toast, and nothing is
        // saved, not even the new pictures.
        profile.findViewById(R.id.profile_submit).performClick();
        Store.idle();
        assertEquals(profile.getString(R.string.text_phone_international_format), ShadowToast.getTextOfLatestToast());
        assertNull(Store.read(MEMBER).get("memberImageContent"));

        // Spaces are accepted. The stored number is "+6281122223333", with memberPhoneExists set
        // to "C".
        phone.setText("+62 811 2222 3333");
        profile.findViewById(R.id.profile_submit).performClick();
        Store.idle();
        assertEquals(profile.getString(R.string.text_profile_updated_success), ShadowToast.getTextOfLatestToast());
        DocumentSnapshot member = Store.read(MEMBER);
        assertEquals("+6281122223333 C", member.getString("memberPhone") + " " + member.getString("memberPhoneExists"));
        assertEquals("07/14/1995", new java.text.SimpleDateFormat("MM/dd/yyyy").format(member.getTimestamp("memberBirthDate").toDate()));
        for (String field : new String[] {"memberImageContent", "memberBackgroundContent"}) {
            // Both pictures are saved as Base64 JPEG, and 0xFF 0xD8 is the JPEG start-of-image
            // marker.
            byte[] jpeg = Base64.decode(member.getString(field), Base64.DEFAULT);
            assertTrue(field, jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        }
        // The photo progress view is shown after the save.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_photo_progress).getVisibility());
    }

    @Test
    public void imageHandsBackTheCameraOrGalleryPictureAndNothingOnCancel() {
        Intent start = new Intent().putExtra("title", "Change photo");
        Image camera = Robolectric.buildActivity(Image.class, start).setup().get();
        // The "title" extra becomes the screen title.
        assertEquals("Change photo", camera.getTitle().toString());
        camera.findViewById(R.id.image_camera).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://id.bradalin.android.provider", output.getScheme() + "://" + output.getAuthority());
        // The camera returns no data, yet the result still carries the Uri that Image made before
        // the capture.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(output, shadowOf(camera).getResultIntent().getData());
        assertTrue(camera.isFinishing());

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The loop runs once with a picked Uri and once cancelled. A cancel gives RESULT_CANCELED
        // and no result intent, so back is null.
        for (Uri chosen : new Uri[] {picture, null}) {
            // Each round uses a new Image, because each one finishes after its answer.
            Image gallery = Robolectric.buildActivity(Image.class, start).setup().get();
            gallery.findViewById(R.id.image_gallery).performClick();
            Intent get = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
            int result = chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
            shadowOf(gallery).receiveResult(get, result, chosen == null ? null : new Intent().setData(chosen));
            assertEquals(result, shadowOf(gallery).getResultCode());
            Intent back = shadowOf(gallery).getResultIntent();
            assertEquals(chosen, back == null ? null : back.getData());
            assertTrue(gallery.isFinishing());
        }
    }

    @Test
    public void addressScreensLetGoOfTheirListenersWhenDestroyed() throws Exception {
        // The listener count is taken before any screen is built, and after create through destroy
        // it must be back to this figure.
        int before = Store.listeners();
        for (Class<? extends Activity> screen : Arrays.asList(Address.class, Addresses.class)) {
            Robolectric.buildActivity(screen, new Intent().putExtra("id", "home")).setup().pause().stop().destroy();
            Store.idle();
            assertEquals(screen.getSimpleName(), before, Store.listeners());
        }
    }

    @Test
    public void paymentsKeepOneListenerPerRowAndRemoveAllWhenClosed() throws Exception {
        int before = Store.listeners();
        ActivityController<Payments> payments = Robolectric.buildActivity(Payments.class).setup();
        Store.idle();
        int open = Store.listeners();
        // Updating both the payment and the member's payment entry must not leave extra listeners:
        // the count after the updates equals the count right after opening.
        FirebaseFirestore.getInstance().document("payment/pay-1").update("paymentTotal", 1);
        FirebaseFirestore.getInstance().document(MEMBER + "/payment/pay-1").update("paymentSeen", 1);
        Store.idle();
        assertEquals(open, Store.listeners());
        // Closing the screen must bring the count back to where it was before the screen opened.
        payments.pause().stop().destroy();
        Store.idle();
        assertEquals(before, Store.listeners());
    }

    @Test
    public void childrenScreensRemoveTheirListenerWhenClosed() throws Exception {
        int before = Store.listeners();
        for (ActivityController<?> screen : Arrays.asList(Robolectric.buildActivity(Childrens.class),
                Robolectric.buildActivity(Children.class, new Intent().putExtra("id", "c-1")))) {
            // Each screen is run from create through destroy, and the count must return to the
            // starting figure.
            screen.setup().pause().stop().destroy();
            Store.idle();
            assertEquals(before, Store.listeners());
        }
    }

    @Test
    public void addressLeavesALevelEmptyWhenItsQueryFails() throws Exception {
        String[] places = {"state", "district", "sub-district"};
        int[] spinners = {R.id.address_state, R.id.address_district, R.id.address_sub_district};
        FirebaseFirestore real = FirebaseFirestore.getInstance();
        Field instance = FirebaseFirestore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        for (int i = 0; i < places.length; i++) {
            // Each round spies the same original instance, so only the named collection fails.
            // RETURNS_SELF makes chained query calls return the mock itself, and its get ends in a
            // failed task.
            FirebaseFirestore failing = spy(real);
            CollectionReference query = mock(CollectionReference.class, RETURNS_SELF);
            when(query.get()).thenReturn(Tasks.forException(new Exception("offline")));
            doReturn(query).when(failing).collection(places[i]);
            // The spy is installed as the FirebaseFirestore singleton, so the screen's getInstance
            // calls receive it.
            instance.set(null, failing);
            Address address = Robolectric.buildActivity(Address.class, new Intent().putExtra("id", "home")).setup().get();
            Store.idle();
            // The failing level keeps a single entry, while the level above still has a choice
            // past position 0. For example, when districts fail, the state is still chosen.
            assertEquals(places[i], 1, ((Spinner) address.findViewById(spinners[i])).getCount());
            assertTrue(i == 0 || ((Spinner) address.findViewById(spinners[i - 1])).getSelectedItemPosition() > 0);
        }
    }

    @Test
    public void profileUploadsAPhotoPickedBeforeItsScreenStartsAgain() throws Exception {
        // Before Profile opens, the member's memberImage points to a local sample file.
        FirebaseFirestore.getInstance().document(MEMBER).update("memberImage", new File("stubs/sample/article.png").getAbsoluteFile().toURI().toString());
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class).setup();
        Store.idle();
        Profile profile = controller.get();
        profile.findViewById(R.id.profile_photo_edit).performClick();
        Intent image = shadowOf(profile).getNextStartedActivity();
        // The picture's result arrives after the screen has been stopped and restarted, before it
        // resumes. Saving afterwards must still upload memberImageContent.
        controller.pause().stop().restart();
        shadowOf(profile).receiveResult(image, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/sample/diapers.png").getAbsoluteFile())));
        controller.resume();
        Store.idle();
        profile.findViewById(R.id.profile_submit).performClick();
        Store.idle();
        assertNotNull(Store.read(MEMBER).get("memberImageContent"));
    }

    private static void pick(int year, int month, int day) {
        // This works on the latest dialog, so the date field must have been clicked just before.
        // The month counts from zero.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store.idle();
    }

    private static Date date(int year, int month, int day) {
        // Months count from zero, and the time is local midnight.
        return new GregorianCalendar(year, month, day).getTime();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static DocumentSnapshot selected(Address address, int spinner) {
        // The spinners hold DocumentSnapshot items, so the selected one is cast back.
        return (DocumentSnapshot) ((Spinner) address.findViewById(spinner)).getSelectedItem();
    }

    private static List<DocumentSnapshot> docs(Query query) {
        // Idling lets the query complete. getResult throws if the query failed.
        Task<QuerySnapshot> task = query.get();
        Store.idle();
        return task.getResult().getDocuments();
    }

    @Test
    public void ordersSkipAMissingSaleAndOrdersAndAccountStopTheirListeners() throws Exception {
        // s-gone exists only in the member's sale list, with no sale document behind it, and the
        // orders page must skip it.
        Store.set(MEMBER + "/sale/s-gone", Store.map("saleCreated", date(2026, 11, 1)));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The about page comes first, to count listeners while no account page is open.
        main.onClick(main.findViewById(R.id.main_menu_about));
        Store.idle();
        int none = Store.listeners();
        main.onClick(main.findViewById(R.id.main_menu_orders));
        Store.idle();
        int orders = Store.listeners();
        // New list entries and changed sales must not add listeners to the orders page.
        Store.set(MEMBER + "/new/s-1001", Store.map("saleCreated", date(2026, 11, 5)));
        FirebaseFirestore.getInstance().document("sale/s-1001").update("saleTotal", 1);
        Store.idle();
        assertEquals(orders, Store.listeners());
        // After going through the account page and back to about, the count must return to the
        // about-only figure.
        for (int page : new int[] {R.id.main_menu_about, R.id.main_menu_account, R.id.main_menu_about}) {
            main.onClick(main.findViewById(page));
            Store.idle();
        }
        assertEquals(none, Store.listeners());
    }
}
