/*
 * Base activity that screens extend to get Crashlytics set up, Firebase Analytics event helpers,
 * shopping-cart writes and member lookup in Firestore. The analytics helpers share one lazily
 * created FirebaseAnalytics, and each builds a Bundle with VALUE, CONTENT_TYPE and sometimes
 * CONTENT. Cart and member work goes through the BradalinApplication returned by getBradalin.
 * checkRegistered stores the member document reference on the application, and the cart methods
 * later read that reference, so checkRegistered must have run before addToCart or clearDelivery.
 * All Firestore work is asynchronous, and results come back through listeners that show Toasts or
 * call a RegisteredCallback.
 */
package id.bradalin.android.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import id.bradalin.android.R;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Core activity for bradalin application.
 * 
 */

public class BradalinActivity extends AppCompatActivity {

    public static int REQUEST_LOCATION = 0x200;

    public static int AUTH_TYPE_FACEBOOK = 0x101;

    public static int AUTH_TYPE_GOOGLE = 0x102;

    public static int AUTH_TYPE_INSTAGRAM = 0x103;

    public static int AUTH_TYPE_TWITTER = 0x104;

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started in each activity's onCreate, in addition to the application's own
        // start.
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Created on first use and cached in the field, so every event helper below shares one
     * instance per activity.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    /**
     * Screen open and close events both log VIEW_ITEM and differ only in CONTENT_TYPE, with the
     * activity's simple class name as VALUE. The fragment helpers follow the same pattern with the
     * fragment's class name.
     */
    public void screenClose(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, activity.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen_close");
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public void screenOpen(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, activity.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen_open");
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public void fragmentClose(Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, fragment.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fragment_close");
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public void fragmentOpen(Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, fragment.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fragment_open");
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * The activity argument is not read. The event is SELECT_CONTENT with the caller's action as
     * CONTENT_TYPE.
     */
    public void action(Activity activity, String action, String content) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, content);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, action);
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Logs the tapping screen's class name as CONTENT so button events can be grouped by screen.
     */
    public void buttonClick(Activity activity, String content) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, content);
        bundle.putString(FirebaseAnalytics.Param.CONTENT, activity.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button_click");
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Logs two SELECT_CONTENT events. The first carries the caller's action and content; the
     * second, through the two-argument overload, is a button_click event whose VALUE is the action
     * string.
     */
    public void buttonClick(Activity activity, String action, String content) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, content);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, action);
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        buttonClick(activity, action);
    }

    /**
     * CONTENT_TYPE is the action with a suffix, so action "product" gives "product_view".
     * itemClick below builds "product_click" but also logs under VIEW_ITEM.
     */
    public void itemView(String action, String content, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, content);
        bundle.putString(FirebaseAnalytics.Param.CONTENT, id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, action + "_view");
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public void itemClick(String action, String content, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, content);
        bundle.putString(FirebaseAnalytics.Param.CONTENT, id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, action + "_click");
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Casts the application object, so the manifest must name BradalinApplication as the application
     * class.
     */
    public BradalinApplication getBradalin() {
        return (BradalinApplication) getApplication();
    }

    /**
     * Only success shows a message; a false result is silent.
     */
    public void addToCart(boolean result) {
        if (result) {
            Toast.makeText(this, R.string.text_add_cart_success, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the cart document whose id equals the product id and either increments it or creates
     * it. Pricing always comes from the first entry of the product's productPrices list.
     */
    public void addToCart(@NonNull final DocumentSnapshot product) {
        getBradalin()
                .getMemberCartRef()
                .document(product.getId())
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot document) {
                        try {
                            // productPrices must be a non-empty list of maps.
                            // Otherwise the cast or get(0) throws and the catch below swallows it,
                            // so nothing is written and no Toast appears.
                            List<Object> prices = (List<Object>) product.get("productPrices");
                            if (document.exists()) {
                                Map<String, Object> data = new HashMap<>();
                                // Worked example: a stored quantity of 2 and a priceValue of 15000
                                // give quantity 3 and subTotal 3 × 15000.0 = 45000.0. priceValue
                                // is turned into a double through its string form, so both numbers
                                // and numeric strings work.
                                data.put("quantity", document.getLong("quantity") + 1);
                                data.put("weight", product.getDouble("productWeight"));
                                data.put("price", ((Map<String, Object>) prices.get(0)).get("priceValue"));
                                data.put("subTotal", (document.getLong("quantity") + 1) * Double.parseDouble((((Map<String, Object>) prices.get(0)).get("priceValue") + "")));
                                // Deleting the chosen service and totals means the shipping choice
                                // has to be made again after the cart changes.
                                data.put("service", FieldValue.delete());
                                data.put("serviceCost", FieldValue.delete());
                                data.put("serviceEta", FieldValue.delete());
                                data.put("total", FieldValue.delete());
                                document.getReference().update(data)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                addToCart(task.isSuccessful());
                                            }
                                        });
                            } else {
                                Map<String, Object> data = new HashMap<>();
                                // A new line starts at quantity 1, so subTotal is simply the unit
                                // price.
                                data.put("version", 1);
                                data.put("quantity", 1);
                                data.put("id", product.getId());
                                data.put("name", product.getString("productName"));
                                data.put("description", product.getString("productDescription"));
                                data.put("weight", product.getDouble("productWeight"));
                                data.put("price", ((Map<String, Object>) prices.get(0)).get("priceValue"));
                                data.put("subTotal", ((Map<String, Object>) prices.get(0)).get("priceValue"));
                                document.getReference().set(data)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                addToCart(task.isSuccessful());
                                            }
                                        });
                            }
                            // Runs as soon as the cart write is issued, not after it completes, so
                            // the delivery reset and the cart write are not ordered against each
                            // other.
                            clearDelivery();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fills the given map with delete markers for every discount, voucher and shipping field. The
     * caller applies the map, so it can also be merged into a larger update.
     */
    public void clearDelivery(Map<String, Object> data) {
        data.put("discount", FieldValue.delete());
        data.put("promotionCode", FieldValue.delete());
        data.put("service", FieldValue.delete());
        data.put("serviceDescription", FieldValue.delete());
        data.put("serviceCost", FieldValue.delete());
        data.put("serviceCostDiscount", FieldValue.delete());
        data.put("serviceEta", FieldValue.delete());
        data.put("total", FieldValue.delete());
        data.put("voucher", FieldValue.delete());
    }

    /**
     * The delivery document lives in the same cart collection under DELIVERY_ID. It is updated
     * only when it exists, because update fails on a missing document.
     */
    public void clearDelivery() {
        getBradalin()
                .getMemberCartRef()
                .document(BradalinApplication.DELIVERY_ID)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot document) {
                        if (document.exists()) {
                            Map<String, Object> updater = new HashMap<>();
                            clearDelivery(updater);
                            document.getReference().update(updater);
                        }
                    }
                });
    }

    /**
     * Lookup only: with create false, an unknown member yields onFinish(false) and nothing is
     * written.
     */
    public void checkRegistered(final FirebaseUser user, final RegisteredCallback callback) {
        checkRegistered(user, null, null, callback, false);
    }

    /**
     * Lookup that creates the member document when it is missing, recording uid under the field
     * for the given provider.
     */
    public void checkRegistered(final FirebaseUser user, final AuthProvider type, final String uid, final RegisteredCallback callback) {
        checkRegistered(user, type, uid, callback, true);
    }

    /**
     * The member document is keyed by the email address under "member". A null email would make
     * the path "member/null".
     */
    public void checkRegistered(final FirebaseUser user, final AuthProvider type, final String uid, final RegisteredCallback callback, final boolean create) {
        final BradalinApplication bradalin = getBradalin();
        final DocumentReference memberRef = bradalin.getFirestore().document("member/" + user.getEmail());
        // The reference is stored on the application before the read, so the getMember*Ref helpers
        // point at this member even when the read fails or no document exists.
        bradalin.setMemberRef(memberRef);
        memberRef
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot document) {
                        if (document.exists()) {
                            // Caches the existing snapshot on the application and reports success.
                            bradalin.setMember(document);
                            Map<String, Object> data = new HashMap<String, Object>();
                            if (type == AuthProvider.Facebook) {
                                data.put("memberFacebook", uid);
                            } else if (type == AuthProvider.Google) {
                                data.put("memberGoogle", uid);
                            } else if (type == AuthProvider.Instagram) {
                                data.put("memberInstagram", uid);
                            } else if (type == AuthProvider.Twitter) {
                                data.put("memberTwitter", uid);
                            }
                            data.put("memberUid", user.getUid());
                            memberRef.update(data);
                            callback.onFinish(true);
                        } else if (create) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("memberEmail", user.getEmail());
                            data.put("memberProviderId", user.getProviderId());
                            data.put("memberName", user.getDisplayName());
                            data.put("memberPhone", user.getPhoneNumber());
                            // getPhotoUrl returns a Uri, so it is stored as a string, or as null
                            // when the profile has no photo.
                            data.put("memberPhotoUrl", user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null);
                            if (type == AuthProvider.Facebook) {
                                data.put("memberFacebook", uid);
                            } else if (type == AuthProvider.Google) {
                                data.put("memberGoogle", uid);
                            } else if (type == AuthProvider.Instagram) {
                                data.put("memberInstagram", uid);
                            } else if (type == AuthProvider.Twitter) {
                                data.put("memberTwitter", uid);
                            }
                            data.put("memberTimestamp", Utils.getTimestamps());
                            data.put("memberUid", user.getUid());
                            memberRef
                                    .set(data)
                                    .addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(@NonNull Task task) {
                                            if (!task.isSuccessful()) {
                                                callback.onFinish(false);
                                                return;
                                            }
                                            memberRef
                                                    .get()
                                                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onSuccess(DocumentSnapshot document) {
                                                            bradalin.setMember(document);
                                                            callback.onFinish(true);
                                                        }
                                                    });
                                        }
                                    });
                        } else {
                            callback.onFinish(false);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On a read failure a Toast shows the message and the callback is told no.
                        Toast.makeText(BradalinActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        callback.onFinish(false);
                    }
                });
    }

    public int color(int id) {
        // Delegates to Utils.color with this activity as the context.
        return Utils.color(this, id);
    }

    // Class

    public interface RegisteredCallback {

        /**
         * yes is true when a member document already existed or was just created.
         */
        void onFinish(boolean yes);

    }

    /**
     * Selects which member field receives the provider uid in checkRegistered. A null type stores
     * none.
     */
    public enum AuthProvider {

        Google, Facebook, Twitter, Instagram

    }

}
