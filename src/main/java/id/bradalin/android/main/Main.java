/*
 * Main shopping screen with a left navigation drawer, a content area whose fragment is swapped by
 * menu clicks, and a cart badge. Clicks go through onClick(View, boolean), which either launches
 * another activity and returns, opens the drawer, or replaces the content fragment and then
 * highlights the matching tab. One second after creation, a timer checks location permissions and
 * then either calls setupLocation or asks for them. The permission result calls setupLocation too.
 * Location updates run only between onStart and onStop, and each fix is stored on the application
 * object. A Firestore listener on the member's cart keeps the badge count current until onDestroy
 * removes it.
 */
package id.bradalin.android.main;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.account.Childrens;
import id.bradalin.android.account.Password;
import id.bradalin.android.account.Payments;
import id.bradalin.android.account.Profile;
import id.bradalin.android.activities.Browser;
import id.bradalin.android.activities.Splash;
import id.bradalin.android.address.Addresses;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.main.frament.About;
import id.bradalin.android.main.frament.Account;
import id.bradalin.android.main.frament.Cart;
import id.bradalin.android.main.frament.Home;
import id.bradalin.android.main.frament.Menu;
import id.bradalin.android.main.frament.Orders;
import id.bradalin.android.main.frament.Shop;
import id.bradalin.android.shop.Checkout;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * Acts as its own click listener for the menu and content views, and as the location listener
 * passed to LocationManager.
 */
public class Main extends BradalinActivity
    implements View.OnClickListener,
    LocationListener {

  /**
   * The tab that onClick highlights after switching content.
   */
  private enum ActionMenu {
    HOME, SHOP, MY_ORDERS, MY_ACCOUNT, ABOUT, ADDRESSES
  }

  /**
   * Null means no tab is highlighted, for example after a search with no keyword. A cart click
   * leaves it unchanged, so the previous tab stays highlighted.
   */
  private ActionMenu currentMenu;

  private BradalinApplication bradalin;

  /**
   * First half of the two-step back exit. Any click that reaches the tab-switching part of onClick
   * clears it.
   */
  private boolean willExit = false;

  /**
   * Makes onStart load Home only once, so returning from another activity keeps the fragment the
   * user left.
   */
  private boolean homeLoaded;

  /**
   * Search text that fragments read through getKeyword. It starts empty and is only ever replaced
   * with non-empty text.
   */
  private String keyword = "";

  private DocumentSnapshot checkout;

  private LocationManager locationManager;

  /**
   * Provider picked by getBestProvider with default Criteria; the false argument allows a disabled
   * provider.
   */
  private String provider;

  private Timer timer;

  private ListenerRegistration cartRegistration;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().hide();

    setContentView(R.layout.main);

    bradalin = getBradalin();

    // TimerTask runs on the timer's background thread 1000 ms after creation, so setupLocation
    // moves its work back to the UI thread.
    try {
      timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override public void run() {
          try {
            if (ActivityCompat.checkSelfPermission(Main.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(Main.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
              setupLocation();
            } else {
              // Request code 1280 is the one onRequestPermissionsResult matches to retry
              // setupLocation.
              ActivityCompat.requestPermissions(Main.this, new String[] {
                  Manifest.permission.ACCESS_FINE_LOCATION,
                  Manifest.permission.ACCESS_COARSE_LOCATION }, 1280);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }, 1000);
    } catch (Exception e) {
    }

    // The drawer's Menu fragment is added once, separately from the main_content fragments that
    // onClick swaps.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.main_left, new Menu());
    ft.commitAllowingStateLoss();

    // Cart badge shows the total quantity of cart items, not counting the delivery entry
    cartRegistration = bradalin.getMemberCartRef().addSnapshotListener(new EventListener<QuerySnapshot>() {
      @Override public void onEvent(@Nullable QuerySnapshot snaps, @Nullable
          FirebaseFirestoreException e) {
        // On a listener error the badge keeps its last shown value.
        if (e != null) {
          e.printStackTrace();
          return;
        }
        try {
          int quantity = 0;
          for (DocumentSnapshot snap : snaps) {
            if (!snap.getId().equals(BradalinApplication.DELIVERY_ID)) {
              // Example: items with quantities 2 and 3 plus the delivery entry give 5. If any step
              // throws, the catch below skips the update and the badge keeps its previous value.
              quantity = (int) (quantity + snap.getLong("quantity"));
            }
          }
          ((TextView) findViewById(R.id.main_cart_badge_value)).setText(quantity + "");
          // A total of zero or less hides the whole badge rather than showing 0.
          findViewById(R.id.main_cart_badge).setVisibility(quantity <= 0 ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Checks permissions again because it is also called after a denied request, in which case it
   * does nothing. The passive provider's last known fix seeds the stored location before any
   * update arrives, and that fix may be null.
   */
  private void setupLocation() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (ActivityCompat.checkSelfPermission(Main.this,
            Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(Main.this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
          provider = locationManager.getBestProvider(new Criteria(), false);
          bradalin.setLocation(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
          // onStart ran before the manager was set, so updates start here while the screen shows
          if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // Updates come at most every 5 minutes (300000 ms) or 50 metres.
            locationManager.requestLocationUpdates(provider, 5 * 60 * 1000, 50, Main.this);
          }
        }
      }
    });
  }

  @Override protected void onStart() {
    super.onStart();
    if (!homeLoaded) {
      // Reuses the click path with the home menu view, so Home is loaded and highlighted the same
      // way a tap would do it.
      onClick(findViewById(R.id.main_menu_home));
      homeLoaded = true;
    }
    // locationManager stays null until setupLocation has run with permissions granted, so early
    // starts skip this.
    if (locationManager != null && ActivityCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      locationManager.requestLocationUpdates(provider, 5 * 60 * 1000, 50, this);
    }
  }

  @Override protected void onStop() {
    super.onStop();
    if (locationManager != null && ActivityCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      // Stops updates while the screen is hidden; onStart registers them again.
      locationManager.removeUpdates(this);
    }
  }

  @Override public void onClick(View v) {
    // Every click from a view registered with this activity goes through the two-argument form.
    onClick(v, false);
  }

  /**
   * Checks run in order. A search stores its keyword first, then activity-launching views return
   * early without touching tab colours. The remaining views reset every tab to grey, switch the
   * content or open the drawer, and finally re-highlight currentMenu.
   */
  public void onClick(View v, boolean reload) {
    if (v.getId() == R.id.main_home_search) {
      String keyword = ((EditText) findViewById(R.id.main_home_keyword)).getText().toString();
      // Empty text keeps the old keyword. If an earlier search stored one, the Shop branch below
      // still opens with it; otherwise the click falls to the else branch.
      if (!keyword.isEmpty()) {
        setKeyword(keyword);
      }
    }

    if (v.getId() == R.id.main_cart_checkout) {
      startActivity(new Intent(this, Checkout.class));
      overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
      return;
    }

    // The "type" extra selects the page Browser shows, and "title" is its heading.
    if (v.getId() == R.id.main_about_privacy_policy) {
      Intent intent = new Intent(Main.this, Browser.class);
      intent.putExtra("title", "Privacy Policy");
      intent.putExtra("type", "privacy");
      startActivity(intent);
      overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
      return;
    }

    if (v.getId() == R.id.main_about_terms_conditions) {
      Intent intent = new Intent(Main.this, Browser.class);
      intent.putExtra("title", "Terms & Conditions");
      intent.putExtra("type", "term");
      startActivity(intent);
      overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
      return;
    }

    if (v.getId() == R.id.main_account_addresses) {
      startActivity(new Intent(this, Addresses.class));
      overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
      return;
    }

    if (v.getId() == R.id.main_account_childrens) {
      startActivity(new Intent(this, Childrens.class));
      overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
      return;
    }

    if (v.getId() == R.id.main_account_password) {
      startActivity(new Intent(this, Password.class));
      return;
    }

    if (v.getId() == R.id.main_account_payments) {
      startActivity(new Intent(this, Payments.class));
      return;
    }

    if (v.getId() == R.id.main_account_profile) {
      startActivity(new Intent(this, Profile.class));
      return;
    }

    // Finishes this screen before starting Splash, so Back from Splash cannot return to the
    // signed-out main screen.
    if (v.getId() == R.id.main_account_logout) {
      FirebaseAuth.getInstance().signOut();
      finish();
      startActivity(new Intent(this, Splash.class));
      overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
      return;
    }

    ((ImageView) findViewById(R.id.main_menu_home_icon)).setColorFilter(null);
    ((TextView) findViewById(R.id.main_menu_home_text)).setTextColor(
        color(R.color.bradalin_dark_grey));

    ((ImageView) findViewById(R.id.main_menu_shop_icon)).setColorFilter(null);
    ((TextView) findViewById(R.id.main_menu_shop_text)).setTextColor(
        color(R.color.bradalin_dark_grey));

    ((ImageView) findViewById(R.id.main_menu_orders_icon)).setColorFilter(null);
    ((TextView) findViewById(R.id.main_menu_orders_text)).setTextColor(
        color(R.color.bradalin_dark_grey));

    ((ImageView) findViewById(R.id.main_menu_account_icon)).setColorFilter(null);
    ((TextView) findViewById(R.id.main_menu_account_text)).setTextColor(
        color(R.color.bradalin_dark_grey));

    ((ImageView) findViewById(R.id.main_menu_about_icon)).setColorFilter(null);
    ((TextView) findViewById(R.id.main_menu_about_text)).setTextColor(
        color(R.color.bradalin_dark_grey));

    // Any navigation cancels a pending "tap again to exit", so Back needs two presses again.
    willExit = false;

    final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);

    // The menu button only opens the drawer. currentMenu is untouched, so the highlight below
    // restores the tab that was greyed out above.
    if (v.getId() == R.id.main_menu) {
      drawerLayout.openDrawer(Gravity.START);
    } else {
      final View cart = findViewById(R.id.main_cart);

      // Every content switch hides main_add and shows the cart button, whatever fragment follows.
      findViewById(R.id.main_add).setVisibility(View.GONE);
      cart.setVisibility(View.VISIBLE);

      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

      if (v.getId() == R.id.main_menu_home) {
        ft.replace(R.id.main_content, new Home());
        currentMenu = ActionMenu.HOME;
      } else if (v.getId() == R.id.main_cart) {
        // currentMenu is not changed here, so the previous tab stays highlighted while the cart is
        // shown.
        ft.replace(R.id.main_content, new Cart());
      } else if (v.getId() == R.id.main_menu_shop || (v.getId() == R.id.main_home_search
          && !keyword.isEmpty())) {
        ft.replace(R.id.main_content, new Shop());
        currentMenu = ActionMenu.SHOP;
      } else if (v.getId() == R.id.main_menu_orders || v.getId() == R.id.main_account_orders) {
        ft.replace(R.id.main_content, new Orders());
        currentMenu = ActionMenu.MY_ORDERS;
      } else if (v.getId() == R.id.main_menu_account) {
        ft.replace(R.id.main_content, new Account());
        currentMenu = ActionMenu.MY_ACCOUNT;
      } else if (v.getId() == R.id.main_menu_about) {
        ft.replace(R.id.main_content, new About());
        currentMenu = ActionMenu.ABOUT;
      } else {
        // Reached by any other view, including a search with no keyword; the transaction then
        // commits with no replacement.
        currentMenu = null;
      }

      // Allowing state loss lets this run from onStart or after state is saved without throwing.
      ft.commitAllowingStateLoss();
      drawerLayout.closeDrawers();

      // Hides the keyboard, which may still be open from the search field.
      bradalin.hideKeyboard(Main.this);
    }

    // Exactly one tab, or none when currentMenu is null, gets the dark tint and text colour.
    if (currentMenu == ActionMenu.HOME) {
      ((ImageView) findViewById(R.id.main_menu_home_icon)).setColorFilter(color(R.color.bradalin_dark),
          PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.main_menu_home_text)).setTextColor(color(R.color.bradalin_dark));
    } else if (currentMenu == ActionMenu.SHOP) {
      ((ImageView) findViewById(R.id.main_menu_shop_icon)).setColorFilter(color(R.color.bradalin_dark),
          PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.main_menu_shop_text)).setTextColor(color(R.color.bradalin_dark));
    } else if (currentMenu == ActionMenu.MY_ORDERS) {
      ((ImageView) findViewById(R.id.main_menu_orders_icon)).setColorFilter(
          color(R.color.bradalin_dark), PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.main_menu_orders_text)).setTextColor(color(R.color.bradalin_dark));
    } else if (currentMenu == ActionMenu.MY_ACCOUNT) {
      ((ImageView) findViewById(R.id.main_menu_account_icon)).setColorFilter(
          color(R.color.bradalin_dark), PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.main_menu_account_text)).setTextColor(
          color(R.color.bradalin_dark));
    } else if (currentMenu == ActionMenu.ABOUT) {
      ((ImageView) findViewById(R.id.main_menu_about_icon)).setColorFilter(
          color(R.color.bradalin_dark), PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.main_menu_about_text)).setTextColor(color(R.color.bradalin_dark));
    }
  }

  /**
   * With mandatory true, Main finishes before Profile starts, so Profile replaces it instead of
   * sitting on top. Request code 512 identifies the result.
   */
  private void showUpdateProfile(boolean mandatory) {
    if (mandatory) {
      finish();
    }

    Intent intent = new Intent(this, Profile.class);
    intent.putExtra("mandatory", mandatory);
    startActivityForResult(intent, 512);
    overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
  }



  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

  }

  /**
   * The first press only arms willExit and shows the toast; a second press with no navigation in
   * between finishes the activity.
   */
  @Override public void onBackPressed() {
    if (willExit) {
      finish();
      return;
    }

    willExit = true;
    Toast.makeText(this, R.string.text_tap_again_exit, Toast.LENGTH_LONG).show();
  }



  public String getKeyword() {
    return keyword;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  /**
   * A null fix is ignored, so the previously stored location stays.
   */
  @Override public void onLocationChanged(Location location) {
    if (location != null) {
      bradalin.setLocation(location);
    }
  }

  @Override public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override public void onProviderEnabled(String provider) {

  }

  @Override public void onProviderDisabled(String provider) {

  }

  /**
   * Any result for 1280 calls setupLocation, which checks the permissions itself, so a denial
   * leaves location off.
   */
  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    if (requestCode == 1280) {
      setupLocation();
    }
  }

  /**
   * Removing the registration stops badge updates on a destroyed view. Cancelling the timer drops
   * the permission check if it has not run yet.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    cartRegistration.remove();
    timer.cancel();
  }

  /**
   * screenClose and screenOpen are paired around pause and resume with this activity as the
   * argument.
   */
  @Override protected void onPause() {
    super.onPause();
    screenClose(this);
  }

  @Override protected void onResume() {
    super.onResume();
    screenOpen(this);
  }
}
