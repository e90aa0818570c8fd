/*
 * Application object that holds state shared by all screens: the user's last known location, the
 * signed-in member's Firestore snapshot and document reference, and helpers that build Firestore
 * collection references. Top-level collections come from getFirestore, which applies snapshot
 * timestamp settings on each call. The member sub-collections hang off memberRef, so setMemberRef
 * must run first, which BradalinActivity.checkRegistered does. The location feeds distance text and a
 * map search box around the user.
 */
package id.bradalin.android.core;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.maps.android.SphericalUtil;

import io.fabric.sdk.android.Fabric;

/**
 * Core class for bradalin application.
 *
 */

public class BradalinApplication extends MultiDexApplication {

	public static String GO_SEND = "go-send";

	/**
	 * Id of the cart document that holds delivery and pricing choices rather than a product.
	 */
	public static String DELIVERY_ID = "delivery";

	private Location location;

	private FirebaseAnalytics firebaseAnalytics;

	private DocumentSnapshot member;

	private DocumentReference memberRef;

	public BradalinApplication() {
		// A location object exists from construction, so the distance and bounds helpers do not
		// see null unless setLocation is given null. onCreate then sets its fixed default
		// coordinates.
		this.location = new Location("passive");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		// Firebase is initialised before anything asks for Analytics or Firestore.
		FirebaseApp.initializeApp(this);
		this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		this.location.setLatitude(-6.221793);
		this.location.setLongitude(106.820390);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Secondary dex files are installed here, before onCreate, so classes outside the main dex
		// can load during startup.
		MultiDex.install(this);
	}

	/**
	 * Replaces the default coordinates. Passing null makes infoDistance return "0 km" and makes
	 * getLatLngBounds throw.
	 */
	public void setLocation(Location l) {
		this.location = l;
	}

	public FirebaseFirestore getFirestore() {
		// Settings are applied on every call, so every collection getter goes through the same
		// configuration with snapshot timestamps enabled.
		FirebaseFirestore firestore = FirebaseFirestore.getInstance();
		FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
				.setTimestampsInSnapshotsEnabled(true).build();
		firestore.setFirestoreSettings(settings);
		return firestore;
	}

	/**
	 * Returns whole metres below 1000 and kilometres to one decimal otherwise: 850.7 m gives "850
	 * m" and 2345 m gives "2.3 km". The decimal separator follows the default locale.
	 */
	public String infoDistance(Double latitude, Double longitude) {
		if (this.location == null || latitude == null || longitude == null) {
			return "0 km";
		}
		Location l = new Location("");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		float meter = l.distanceTo(this.location);
		if (meter < 1000) {
			return ((int) meter) + " m";
		}
		return String.format("%.1f", meter / 1000) + " km";
	}

	public LatLngBounds getLatLngBounds() {
		double distance = 10000;
		LatLng center = new LatLng(this.location.getLatitude(), this.location.getLongitude());
		// Moving 10 km × √2 along the 45° and 225° diagonals lands about 10 km north-east and 10
		// km south-west. The result is a box about 20 km on each side, centred on the location.
		LatLng northeast = SphericalUtil.computeOffset(center, distance * Math.sqrt(2.0), 45);
		LatLng southwest = SphericalUtil.computeOffset(center, distance * Math.sqrt(2.0), 225);
		return new LatLngBounds(southwest, northeast);
	}

	public void setMember(DocumentSnapshot member) {
		this.member = member;
	}

	public void setMemberRef(DocumentReference memberRef) {
		this.memberRef = memberRef;
	}

	// Member references

	public DocumentReference getMemberRef() {
		// Null until setMemberRef runs. Every getMember*Ref helper below dereferences it and
		// throws NullPointerException before then.
		return memberRef;
	}

	public CollectionReference getMemberAddressesRef() {
		return memberRef.collection("address");
	}

	public CollectionReference getMemberCartRef() {
		return memberRef.collection("cart");
	}

	public CollectionReference getMemberChildrenRef() {
		return memberRef.collection("children");
	}

	public CollectionReference getMemberConfirmationRef() {
		return memberRef.collection("confirmation");
	}

	public CollectionReference getMemberNewRef() {
		return memberRef.collection("new");
	}

	public CollectionReference getMemberOrderRef() {
		return memberRef.collection("order");
	}

	public CollectionReference getMemberSaleRef() {
		return memberRef.collection("sale");
	}

	public CollectionReference getMemberPaymentRef() {
		return memberRef.collection("payment");
	}

	public CollectionReference getMemberProcessingRef() {
		return memberRef.collection("processing");
	}

	// Member

	public DocumentSnapshot getMember() {
		// Null until a member document has been read in checkRegistered.
		return this.member;
	}

	// Reference collection

	public CollectionReference getArticleRef() {
		return getFirestore().collection("article");
	}

	public CollectionReference getBadgeRef() {
		return getFirestore().collection("badge");
	}

	public CollectionReference getBankRef() {
		return getFirestore().collection("bank");
	}

	public CollectionReference getBankAccountRef() {
		return getFirestore().collection("bank-account");
	}

	public CollectionReference getBrandRef() {
		return getFirestore().collection("brand");
	}

	public CollectionReference getCategoryRef() {
		return getFirestore().collection("category");
	}

	public CollectionReference getCountryRef() {
		return getFirestore().collection("country");
	}

	public CollectionReference getCurrencyRef() {
		return getFirestore().collection("currency");
	}

    public CollectionReference getDistrictRef() {
        return getFirestore().collection("district");
    }

	public CollectionReference getExpeditionRef() {
		return getFirestore().collection("expedition");
	}

	public CollectionReference getExpeditionServiceRef() {
		return getFirestore().collection("expedition-service");
	}

	public CollectionReference getMerchantRef() {
		return getFirestore().collection("merchant");
	}

	public CollectionReference getPackagingRef() {
		return getFirestore().collection("packaging");
	}

	public CollectionReference getPaymentRef() {
		return getFirestore().collection("payment");
	}

	public CollectionReference getPaymentExpiredRef() {
		return getFirestore().collection("payment-expired");
	}

	public CollectionReference getPaymentPaidRef() {
		return getFirestore().collection("payment-paid");
	}

	public CollectionReference getPaymentUnpaidRef() {
		return getFirestore().collection("payment-unpaid");
	}

	public CollectionReference getProductRef() {
		return getFirestore().collection("product");
	}

	public CollectionReference getSaleRef() {
		return getFirestore().collection("sale");
	}

	public CollectionReference getSettingRef() {
		return getFirestore().collection("setting");
	}

	public CollectionReference getSkuRef() {
		return getFirestore().collection("sku");
	}

	public CollectionReference getStateRef() {
		return getFirestore().collection("state");
	}

	public CollectionReference getSubDistrictRef() {
		return getFirestore().collection("sub-district");
	}

	public CollectionReference getVillageRef() {
		return getFirestore().collection("village");
	}

	public CollectionReference getVoucherRef() {
		return getFirestore().collection("voucher");
	}

	public DocumentReference getBradalinKidsRef() {
		// A fixed merchant document id inside the merchant collection.
		return getMerchantRef().document("HuCkLlc1tgZJOgrUkjB3");
	}

	public void hideKeyboard(Activity activity) {
		// With no focused view there is no window token to pass, so nothing is hidden.
		View v = activity.getCurrentFocus();
		if (v != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

}
