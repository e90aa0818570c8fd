/*
 * Checks the Main screen against the store: the menu header, the content swap done by each menu
 * item, the cart badge, double back to exit, location updates reaching BradalinApplication, and
 * the Account and About pages. Every test starts from Store.reset and Store.load, with the
 * application's member reference pointing at the fixture member. The helpers wrap the usual
 * lookups; content idles the store first and returns the class of the fragment in main_content.
 * Several tests destroy Main and then write to the store, to check that its listeners no longer
 * update views.
 */
package id.bradalin.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.account.Childrens;
import id.bradalin.android.account.Password;
import id.bradalin.android.account.Payments;
import id.bradalin.android.account.Profile;
import id.bradalin.android.activities.Browser;
import id.bradalin.android.address.Addresses;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.main.frament.About;
import id.bradalin.android.main.frament.Account;
import id.bradalin.android.main.frament.Home;
import id.bradalin.android.main.frament.Orders;
import id.bradalin.android.main.frament.Shop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Store path of the fixture member document; cart items live in its cart subcollection.
     */
    private static final String MEMBER = "member/" + Store.MEMBER;

    private BradalinApplication bradalin;

    @Before
    public void setUp() throws Exception {
        Store.reset();
        Store.load();
        bradalin = (BradalinApplication) RuntimeEnvironment.getApplication();
        // Set before any Main is built, so the screen starts out following the fixture member.
        bradalin.setMemberRef(FirebaseFirestore.getInstance().document(MEMBER));
    }

    /**
     * Idling first lets a pending fragment transaction commit before the content is read.
     */
    private static Class<?> content(Main main) {
        Store.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass();
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean pictured(Main main, int id) {
        return ((ImageView) main.findViewById(id)).getDrawable() != null;
    }

    private static String started(Main main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A fix with only latitude and longitude set, which is all infoDistance compares.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void menuShowsMemberAndVersion() throws Exception {
        // A local sample image given as a file URI, used for both the avatar and the background.
        String image = new File("stubs/sample/article.png").getAbsoluteFile().toURI().toString();
        Store.set(MEMBER, Store.map("memberName", "Ayu Lestari", "memberImage", image, "memberBackground", image));
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Images load asynchronously, so the test polls until both views have a drawable; until
        // returns whether the condition was met.
        assertTrue(Store.until(() -> pictured(main, R.id.main_menu_avatar) && pictured(main, R.id.main_menu_background)));
        assertEquals("Ayu Lestari", text(main, R.id.main_menu_name));
        // The version name is shown as is, and the build number with a # in front.
        assertEquals("1.0.0", text(main, R.id.main_menu_version));
        assertEquals("#1", text(main, R.id.main_menu_build));
    }

    @Test
    public void menuChangesTheContent() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(Home.class, content(main));
        int[] items = {R.id.main_menu_shop, R.id.main_menu_orders, R.id.main_menu_account, R.id.main_menu_about, R.id.main_menu_home};
        Class<?>[] screens = {Shop.class, Orders.class, Account.class, About.class, Home.class};
        int[] texts = {R.id.main_menu_shop_text, R.id.main_menu_orders_text, R.id.main_menu_account_text, R.id.main_menu_about_text, R.id.main_menu_home_text};
        for (int i = 0; i < items.length; i++) {
            // Items are clicked in an order that ends at Home, so returning to Home from other
            // screens is covered too.
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i], content(main));
            // The clicked item's label turns dark.
            assertEquals(main.color(R.color.bradalin_dark), ((TextView) main.findViewById(texts[i])).getCurrentTextColor());
        }
    }

    @Test
    public void cartBadgeCountsTheCartQuantities() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Store.idle();
        View badge = main.findViewById(R.id.main_cart_badge);
        assertEquals(View.GONE, badge.getVisibility());

        // The delivery document has no quantity and adds nothing, so the badge shows 2 + 1 = 3.
        Store.set(MEMBER + "/cart/delivery", Store.map("single", true));
        Store.set(MEMBER + "/cart/p-diapers", Store.map("quantity", 2));
        Store.set(MEMBER + "/cart/p-bottle", Store.map("quantity", 1));
        Store.idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", text(main, R.id.main_cart_badge_value));

        FirebaseFirestore.getInstance().document(MEMBER + "/cart/p-diapers").delete();
        FirebaseFirestore.getInstance().document(MEMBER + "/cart/p-bottle").delete();
        Store.idle();
        // With only the quantity-less delivery document left, the total is zero and the badge is
        // hidden again.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void cartBadgeStopsWithTheScreen() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Store.idle();
        // After destroy, the cart listener must no longer touch the badge, so a new item leaves it
        // hidden.
        controller.pause().stop().destroy();
        Store.set(MEMBER + "/cart/p-bottle", Store.map("quantity", 1));
        Store.idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.main_cart_badge).getVisibility());
    }

    @Test
    public void backPressedTwiceLeaves() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.onBackPressed();
        // The first back press only warns with a toast.
        assertEquals(main.getString(R.string.text_tap_again_exit), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.main_menu_shop).performClick();
        // With a menu click in between, the next press does not finish; the one after it does.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationReachesTheApplication() throws Exception {
        shadowOf(bradalin).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) bradalin.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(-6.2297, 106.8295));
        // Before Main starts, the application does not hold the last known fix, so the distance to
        // it is not zero.
        assertNotEquals("0 m", bradalin.infoDistance(-6.2297, 106.8295));

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Main passes the last known location to the application; 0 m means the application now
        // sits on that point.
        assertTrue(Store.until(() -> "0 m".equals(bradalin.infoDistance(-6.2297, 106.8295))));
        // Later updates from the provider are followed too.
        shadowOf(manager).simulateLocation(manager.getBestProvider(new Criteria(), false), location(-7.2575, 112.7521));
        Store.idle();
        assertEquals("0 m", bradalin.infoDistance(-7.2575, 112.7521));

        // After a full stop and restart cycle, updates still reach the application.
        controller.pause().stop().restart().start().resume();
        shadowOf(manager).simulateLocation(manager.getBestProvider(new Criteria(), false), location(-6.9147, 107.6098));
        Store.idle();
        assertEquals("0 m", bradalin.infoDistance(-6.9147, 107.6098));
    }

    @Test
    public void locationGrantedInThePromptReachesTheApplication() throws Exception {
        LocationManager manager = (LocationManager) bradalin.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(-6.2297, 106.8295));
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Without granted permissions Main asks for them, possibly after setup, so the test polls
        // for the request.
        assertTrue(Store.until(() -> shadowOf(main).getLastRequestedPermission() != null));
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // 1280 is the request code used here; denied results leave the application's location
        // unchanged.
        main.onRequestPermissionsResult(1280, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNotEquals("0 m", bradalin.infoDistance(-6.2297, 106.8295));

        // The permissions are granted on the application before the granted result is delivered,
        // so any permission check the screen makes then passes.
        shadowOf(bradalin).grantPermissions(asked);
        main.onRequestPermissionsResult(1280, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("0 m", bradalin.infoDistance(-6.2297, 106.8295));
        shadowOf(manager).simulateLocation(manager.getBestProvider(new Criteria(), false), location(-6.9147, 107.6098));
        Store.idle();
        assertEquals("0 m", bradalin.infoDistance(-6.9147, 107.6098));
    }

    @Test
    public void accountShowsTheMemberAndOpensItsPages() throws Exception {
        String image = new File("stubs/sample/article.png").getAbsoluteFile().toURI().toString();
        Store.set(MEMBER, Store.map("memberName", "Ayu Lestari", "memberImage", image, "memberBackground", image));
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_menu_account).performClick();
        assertEquals(Account.class, content(main));
        assertTrue(Store.until(() -> pictured(main, R.id.main_account_avatar) && pictured(main, R.id.main_account_background)));
        assertEquals("Ayu Lestari", text(main, R.id.main_account_name));

        // Each account link starts its own activity, checked through the next started intent.
        int[] links = {R.id.main_account_addresses, R.id.main_account_childrens, R.id.main_account_password, R.id.main_account_payments, R.id.main_account_profile};
        Class<?>[] screens = {Addresses.class, Childrens.class, Password.class, Payments.class, Profile.class};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
        // Orders, unlike the other links, switches Main's content instead of starting an activity.
        main.findViewById(R.id.main_account_orders).performClick();
        assertEquals(Orders.class, content(main));
    }

    @Test
    public void aboutLinksOpenTheSettingAddresses() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_menu_about).performClick();
        assertEquals(About.class, content(main));
        main.findViewById(R.id.main_about_privacy_policy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Browser.class.getName(), privacy.getComponent().getClassName());
        // The Browser intent carries a title for its header and a type naming which page to load.
        assertEquals("Privacy Policy", privacy.getStringExtra("title"));
        assertEquals("privacy", privacy.getStringExtra("type"));
        main.findViewById(R.id.main_about_terms_conditions).performClick();
        Intent term = shadowOf(main).getNextStartedActivity();
        assertEquals("Terms & Conditions", term.getStringExtra("title"));
        assertEquals("term", term.getStringExtra("type"));

        Browser browser = Robolectric.buildActivity(Browser.class, term).setup().get();
        Store.idle();
        assertEquals("Terms & Conditions", browser.getTitle().toString());
        String url = new File("stubs/sample/term.html").getAbsoluteFile().toURI().toString();
        // For the term type, once the store is idle, Browser loads the local sample terms page
        // into its WebView.
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.browser_web)).getLastLoadedUrl());
    }

    @Test
    public void menuStopsFollowingTheMemberWhenMainGoes() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Store.idle();
        TextView name = controller.get().findViewById(R.id.main_menu_name);
        // Once Main is destroyed, a change of member name must not reach the menu, which keeps the
        // fixture name.
        controller.pause().stop().destroy();
        Store.set(MEMBER, Store.map("memberName", "Someone Else"));
        Store.idle();
        assertEquals("Ayu Lestari", name.getText().toString());
    }
}
