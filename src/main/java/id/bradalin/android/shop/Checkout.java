/*
 * Runs a checkout screen backed by Firestore documents in the member's cart, where each product is
 * one cart document and one extra document, keyed by the delivery id, holds shared shipping
 * choices. onCreate wires everything as live listeners: the cart listener totals price and weight
 * and rebuilds one row per product, and each address, expedition and service spinner writes the
 * user's choice back to the delivery document or to the product's own cart document. Picking an
 * address starts a chain of reads that ends in an HTTP cost request, whose reply fills the
 * expedition spinner. Registrations are kept in fields and lists so onDestroy can remove them.
 */
package id.bradalin.android.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.adapter.AddressAdapter;
import id.bradalin.android.adapter.ExpeditionAdapter;
import id.bradalin.android.adapter.ExpeditionServiceAdapter;
import id.bradalin.android.address.Address;
import id.bradalin.android.core.Http;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen activity that also receives clicks through the View.OnClickListener interface; its state
 * lives in the fields below, which the many anonymous listeners in onCreate read and write.
 */
public class Checkout extends BradalinActivity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult; 0x100
     * is 256, and the two uses must match for the success screen to open.
     */
    public static int CHECKOUT = 0x100;

    /**
     * Application object set in onCreate before any listener is registered; it supplies every
     * Firestore reference used here.
     */
    private BradalinApplication bradalin;
    /**
     * Number of cart documents at the last item-list rebuild, delivery document included; the cart
     * listener rebuilds the rows only when the count differs, so a change to quantities or totals
     * alone updates text without recreating views.
     */
    private int lastCount=0;
    /**
     * Latest snapshot of the delivery document, set only while that document exists; the address,
     * expedition and service listeners read its saved choices to restore the spinner selections.
     */
    private DocumentSnapshot delivery;
    /**
     * Latest snapshot of the shipping setting document, or null before its first event; when null
     * the sameday check falls back to fixed limits written inline.
     */
    private DocumentSnapshot settingGoSend;
    /**
     * Running price sum from the cart listener; the shared service spinner adds the chosen
     * shipping cost to it when it writes the delivery document's total.
     */
    private double total;
    /**
     * Sum of quantity times weight over all product documents, recomputed by each cart event and
     * sent as the weight of the shared cost request.
     */
    private double weight;
    /**
     * Whether the delivery document existed at the last delivery event; decides between update and
     * set when the single-delivery switch changes, since update on a missing document fails.
     */
    private boolean deliveryExists;
    /**
     * Registrations for the top-level listeners, kept so onDestroy can remove each one.
     */
    private ListenerRegistration goSendListener;
    private ListenerRegistration deliveryListener;
    private ListenerRegistration addressesListener;
    private ListenerRegistration cartListener;
    // the listeners of the item list, renewed with it
    private final List<ListenerRegistration> itemListeners = new ArrayList<>();

    /**
     * Builds the whole screen: finds the views, registers the Firestore listeners, and attaches
     * spinner handlers that write the user's choices back to Firestore.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call must come first; the base activity must be created before getBradalin and
        // setContentView are used.
        super.onCreate(savedInstanceState);

        bradalin = getBradalin();
        setContentView(R.layout.checkout);

        setTitle(getString(R.string.text_checkout));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps settingGoSend current; errors are not checked, so a failed event stores a null
        // snapshot and the fallback limits take over.
        goSendListener = bradalin.getSettingRef().document(BradalinApplication.GO_SEND).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                settingGoSend = documentSnapshot;
            }
        });

        // Container for the per-product rows; the cart listener clears it and refills it whenever
        // the document count changes.
        LinearLayout list = findViewById(R.id.checkout_list);
        final LayoutInflater inflater = getLayoutInflater();

        // Switch for one shared delivery versus one delivery per product; it drives which totals
        // are shown and which panels are visible.
        final Switch singleDelivery = findViewById(R.id.checkout_single_delivery);
        // Reference to the shared delivery document inside the member's cart collection; the cart
        // listener skips this id when summing products.
        final DocumentReference deliveryRef = bradalin.getMemberCartRef().document(BradalinApplication.DELIVERY_ID);

        // Persists the switch state and toggles the shared delivery panels. It also fires when the
        // delivery listener calls setChecked, so a remote value is written back once, unchanged.
        singleDelivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A set with only the single field creates the document when it is missing; update
                // keeps the other saved delivery fields.
                if(deliveryExists)
                    deliveryRef.update("single", b);
                else{
                    Map<String, Object> map = new HashMap<>();
                    map.put("single", b);
                    deliveryRef.set(map);
                }

                // The shared delivery panels are shown only in single-delivery mode; in the other
                // mode each product row carries its own delivery choices.
                findViewById(R.id.checkout_delivery_containers).setVisibility(b?View.VISIBLE:View.GONE);
                findViewById(R.id.checkout_deliveries).setVisibility(b?View.VISIBLE:View.GONE);
            }
        });

        // Expand control for the shared delivery details; each click flips the container between
        // shown and gone.
        findViewById(R.id.checkout_delivery_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View container = findViewById(R.id.checkout_delivery_container);
                // isShown also checks that every ancestor is visible, so while the outer panel is
                // hidden a click makes the container visible again instead of hiding it.
                container.setVisibility(container.isShown()?View.GONE:View.VISIBLE);
            }
        });

        // Mirrors the delivery document into the switch and the shared cost and total fields; this
        // is where the payment button becomes enabled in single-delivery mode.
        deliveryListener = deliveryRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                // On a listener error the screen keeps its last state and the stack trace is
                // printed.
                if(e != null){
                    e.printStackTrace();
                    return;
                }
                // deliveryExists must be refreshed before the switch is touched, because
                // setChecked below can fire the change handler, which branches on this flag.
                deliveryExists = documentSnapshot.exists();
                if(deliveryExists){
                    // Restores the saved mode; if the value differs from the switch, the change
                    // handler runs and writes the same value back.
                    singleDelivery.setChecked(documentSnapshot.getBoolean("single"));
                    delivery = documentSnapshot;
                    // Shared totals are shown only in single-delivery mode; in the other mode the
                    // cart listener writes the total field instead.
                    if(singleDelivery.isChecked()){
                        // serviceCost is written only after a service is chosen, and picking a new
                        // address or expedition goes through clearDelivery, so an empty text means
                        // no service has been picked yet.
                        if(documentSnapshot.get("serviceCost") != null)
                            ((TextView)findViewById(R.id.checkout_delivery)).setText(Utils.formatNumber(documentSnapshot.getDouble("serviceCost")));
                        else
                            ((TextView)findViewById(R.id.checkout_delivery)).setText("");

                        // Payment depends on the stored total; for example, with serviceCost 15000
                        // on a subtotal of 250000 the stored total is 265000, and the button stays
                        // off until that field is present.
                        if(documentSnapshot.get("total") != null){
                            ((TextView)findViewById(R.id.checkout_total)).setText(Utils.formatNumber(documentSnapshot.getDouble("total")));
                            findViewById(R.id.checkout_payment).setEnabled(true);
                        }else {
                            ((TextView) findViewById(R.id.checkout_total)).setText("");
                            findViewById(R.id.checkout_payment).setEnabled(false);
                        }
                    }
                }
                else
                    singleDelivery.setChecked(true);
            }
        });

        // Mirror of the objects placed in the shared expedition adapter after the sameday entry
        // and the courier results; it is rebuilt on each cost reply.
        final List expeditions = new ArrayList();

        // Three chained spinners for the shared delivery: the recipient address decides the cost
        // request, the expedition chosen from its reply lists the services, and the service sets
        // the cost.
        final Spinner spinnerRecipient = findViewById(R.id.checkout_recipient);
        // The spinner is given to each adapter's constructor as well; the recipient adapter is
        // attached to its spinner on each address event, not here.
        final AddressAdapter adapterRecipient = new AddressAdapter(spinnerRecipient, inflater, this, R.layout.spinner_item);
        final Spinner spinnerExpedition = findViewById(R.id.checkout_expedition);
        final ExpeditionAdapter adapterExpedition = new ExpeditionAdapter(spinnerExpedition, inflater, this, R.layout.spinner_item);
        final Spinner spinnerExpeditionService = findViewById(R.id.checkout_expedition_service);
        final ExpeditionServiceAdapter adapterExpeditionService = new ExpeditionServiceAdapter(spinnerExpeditionService, inflater, this, R.layout.spinner_item);

        // Expedition and service adapters are attached once; their contents are replaced in place
        // by the handlers below.
        spinnerExpedition.setAdapter(adapterExpedition);
        spinnerExpeditionService.setAdapter(adapterExpeditionService);

        // The shared service list uses a fixed currency code; product rows take theirs from the
        // product's currency document instead.
        adapterExpeditionService.setCurrencyCode("IDR");

        // Handles the shared address choice. Adapter layout: position 0 is a null placeholder,
        // addresses follow, and a trailing null opens the address screen; with 3 addresses the
        // count is 5 and position 4 opens it.
        spinnerRecipient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // the last entry opens the address screen
                if(i == adapterView.getCount()-1){
                    // Opens the address screen so the user can add or edit addresses; the address
                    // listener refreshes this spinner when they change.
                    Intent intent = new Intent(Checkout.this, Address.class);
                    startActivity(intent);
                }
                else if(i > 0){
                    // Before the cost reply arrives, both dependent spinners are set to a loading
                    // state with a null entry at position 0, so their handlers, which act only
                    // above 0, write nothing in the meantime.
                    adapterExpedition.setLoading(true);
                    adapterExpedition.add(null);
                    adapterExpedition.notifyDataSetChanged();
                    spinnerExpedition.setSelection(0);

                    adapterExpeditionService.setLoading(true);
                    adapterExpeditionService.add(null);
                    adapterExpeditionService.notifyDataSetChanged();
                    spinnerExpeditionService.setSelection(0);

                    // The snapshot at the chosen position; positions above 0 and below the
                    // trailing entry hold address documents.
                    final DocumentSnapshot address = adapterRecipient.getItem(i);
                    // State, district and sub-district ids are needed both for the name lookups
                    // and for the cost request, so an incomplete address stops here with a toast
                    // and no write.
                    if(address.getString("addressState") == null ||
                            address.getString("addressDistrict") == null ||
                            address.getString("addressSubDistrict") == null){
                        Toast.makeText(Checkout.this, "Address not complete", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Fields copied from the address into the delivery document; the expedition
                    // choice is deleted because a new destination makes the old courier reply
                    // stale.
                    Map<String, Object> map = new HashMap<>();
                    map.put("address", address.getId());
                    map.put("destination", address.getString("addressAddress"));
                    map.put("addressState", address.getString("addressState"));
                    map.put("addressDistrict", address.getString("addressDistrict"));
                    map.put("addressSubDistrict", address.getString("addressSubDistrict"));
                    map.put("expedition", FieldValue.delete());
                    map.put("expeditionName", FieldValue.delete());
                    // The map goes through clearDelivery before the write, so whatever fields it
                    // adds are part of the same update.
                    clearDelivery(map);

                    // The three name lookups run in parallel with the main update and each writes
                    // one readable name; their order of arrival does not matter since each touches
                    // a different field.
                    bradalin.getStateRef().document(address.getString("addressState")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            deliveryRef.update("addressStateName", documentSnapshot.getString("stateName"));
                        }
                    });

                    bradalin.getDistrictRef().document(address.getString("addressDistrict")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            deliveryRef.update("addressDistrictName", documentSnapshot.getString("districtName"));
                        }
                    });

                    bradalin.getSubDistrictRef().document(address.getString("addressSubDistrict")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            deliveryRef.update("addressSubDistrictName", documentSnapshot.getString("subDistrictName"));
                        }
                    });

                    // The cost chain starts only after the address write completes, whether or not
                    // it succeeded.
                    deliveryRef.update(map)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Reads the store document for its coordinates and its
                                    // sub-district, which is the origin of the cost request.
                                    bradalin.getBradalinKidsRef().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            // getResult is called without checking success; a
                                            // failed read throws here inside the callback.
                                            final DocumentSnapshot storeSnapshot = task.getResult();
                                            // Sameday is offered only when the address has
                                            // coordinates; Utils.distance takes the store
                                            // latitude, address latitude, store longitude and
                                            // address longitude in that order.
                                            if(address.get("addressLat") != null && address.get("addressLon") != null){
                                                double distance = Utils.distance(storeSnapshot.getDouble("merchantLat"),
                                                        address.getDouble("addressLat"),
                                                        storeSnapshot.getDouble("merchantLon"),
                                                        address.getDouble("addressLon"));
                                                // Sameday is allowed when both the cart weight and
                                                // the distance are within the setting's maxWeight
                                                // and maxDistance; before the setting arrives, the
                                                // inline limits 7000 and 40000 are used.
                                                if(settingGoSend != null)
                                                    adapterExpedition.setSamedayEnable(weight <= settingGoSend.getDouble("maxWeight") && distance <= settingGoSend.getDouble("maxDistance"));
                                                else
                                                    adapterExpedition.setSamedayEnable(weight <= 7000 && distance <= 40000);
                                            }
                                            else
                                                adapterExpedition.setSamedayEnable(false);

                                            // Two reads in sequence load the origin and
                                            // destination sub-district documents; their tags maps
                                            // hold the ids the cost service expects.
                                            bradalin.getSubDistrictRef().document(storeSnapshot.getString("merchantSubDistrict")).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    final DocumentSnapshot senderSnapshot = task.getResult();
                                                    bradalin.getSubDistrictRef().document(address.getString("addressSubDistrict")).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            DocumentSnapshot recipientSnapshot = task.getResult();
                                                            // Request body for the cost service: origin and
                                                            // destination ids with their types, the summed cart
                                                            // weight, and three couriers joined by colons.
                                                            JSONObject object = new JSONObject();
                                                            try {
                                                                object.put("action", "cost");
                                                                // An error while building the body is only printed,
                                                                // and the request is still sent with whatever fields
                                                                // were set.
                                                                object.put("origin", ((Map)senderSnapshot.get("tags")).get("rajaongkir"));
                                                                object.put("originType", "subdistrict");
                                                                object.put("destination", ((Map)recipientSnapshot.get("tags")).get("rajaongkir"));
                                                                object.put("destinationType", "subdistrict");
                                                                object.put("weight", weight);
                                                                object.put("courier", "jne:tiki:pos");
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                            // Posts the body to the cost endpoint; the handler
                                                            // below expects the response text to be a JSON array
                                                            // of courier objects.
                                                            Http.post(Checkout.this, Http.RAJA_ONGKIR, object.toString(), new Http.Callback() {
                                                                @Override
                                                                public void onFinish(String response) {
                                                                    try {
                                                                        // Rebuilds the adapter from scratch: a null
                                                                        // placeholder at 0, the sameday entry at 1, then one
                                                                        // entry per courier in the reply.
                                                                        adapterExpedition.setLoading(true);
                                                                        adapterExpedition.clear();
                                                                        adapterExpedition.add(null);
                                                                        expeditions.clear();
                                                                        // If the reply is not a JSON array, the catch below
                                                                        // leaves the adapter cleared with only the
                                                                        // placeholder and the loading state on.
                                                                        JSONArray array = new JSONArray(response);

                                                                        // the sameday option comes first, before the courier results
                                                                        JSONObject object = new JSONObject();
                                                                        object.put("code", "ojol");
                                                                        object.put("name", "Sameday");
                                                                        JSONArray costs = new JSONArray();
                                                                        JSONObject cost = new JSONObject();
                                                                        cost.put("service", "Sameday");
                                                                        cost.put("description", "Sameday delivery");
                                                                        JSONArray costDetail = new JSONArray();
                                                                        JSONObject costDetailItem = new JSONObject();
                                                                        costDetailItem.put("value", 15000);
                                                                        costDetailItem.put("note", "");
                                                                        costDetailItem.put("etd", "1 day");
                                                                        costDetail.put(costDetailItem);
                                                                        cost.put("cost", costDetail);
                                                                        costs.put(cost);
                                                                        object.put("costs", costs);

                                                                        // The sameday entry is added after the placeholder
                                                                        // and before the couriers, which is why the couriers
                                                                        // start at position 2.
                                                                        expeditions.add(object);
                                                                        adapterExpedition.add(object);
                                                                        // Restores the saved expedition: code ojol maps to
                                                                        // 1, and courier i maps to i + 2; for example, a
                                                                        // saved code matching the second courier (i = 1)
                                                                        // selects position 3.
                                                                        int selected = "ojol".equalsIgnoreCase(delivery.getString("expedition"))?1:0;
                                                                        // If several couriers match the saved code, the last
                                                                        // match wins; with no match the selection stays at 1
                                                                        // or 0.
                                                                        for(int i=0; i<array.length(); i++){
                                                                            expeditions.add(array.getJSONObject(i));
                                                                            adapterExpedition.add(array.getJSONObject(i));
                                                                            if(array.getJSONObject(i).getString("code").equals(delivery.getString("expedition")))
                                                                                selected = i + 2;
                                                                        }
                                                                        // setSelection fires the expedition handler when the
                                                                        // position changes, which writes the expedition and
                                                                        // fills the services.
                                                                        adapterExpedition.setLoading(false);
                                                                        adapterExpedition.notifyDataSetChanged();
                                                                        spinnerExpedition.setSelection(selected);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Handles the shared expedition choice: stores code and name, then lists that courier's
        // services once the write completes.
        spinnerExpedition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder or loading entry, so nothing is written for it.
                if(i > 0){
                    // The object is either the sameday entry or a courier from the cost reply;
                    // each has code, name and a costs array.
                    final JSONObject expedition = adapterExpedition.getItem(i);
                    try {
                        Map<String, Object> map = new HashMap<>();
                        map.put("expedition", expedition.getString("code"));
                        map.put("expeditionName", expedition.getString("name"));
                        // clearDelivery can add fields before the write, so a changed courier does
                        // not carry the previous service figures forward.
                        clearDelivery(map);

                        // Services are filled after the write completes, so the delivery snapshot
                        // used for the saved service has had a chance to refresh.
                        deliveryRef.update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                adapterExpeditionService.clear();
                                adapterExpeditionService.setLoading(true);
                                adapterExpeditionService.add(null);
                                // Saved service j maps to position j + 1, since position 0 is the
                                // placeholder; with no match it stays 0 and nothing is written.
                                int selected = 0;
                                try {
                                    // A missing costs array leaves only the placeholder in the
                                    // service list.
                                    JSONArray costs = expedition.getJSONArray("costs");
                                    for(int j=0; j<costs.length(); j++) {
                                        adapterExpeditionService.add(costs.getJSONObject(j));
                                        if(costs.getJSONObject(j).getString("service").equals(delivery.getString("service")))
                                            selected = j + 1;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // setSelection fires the service handler when the position
                                // changes, which writes the cost and total.
                                adapterExpeditionService.setLoading(false);
                                adapterExpeditionService.notifyDataSetChanged();
                                spinnerExpeditionService.setSelection(selected);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Handles the shared service choice: writes the service details, its cost, and a total
        // that includes the cart total.
        spinnerExpeditionService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
                // Position 0 is the placeholder, so nothing is written for it.
                if(i > 0){
                    // The write happens after a fresh read of the delivery document completes; the
                    // snapshot is not used in the computation.
                    deliveryRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // The position is captured as final so the later callback reads the
                            // entry that was chosen, unless the adapter has changed in the
                            // meantime.
                            JSONObject service = adapterExpeditionService.getItem(i);
                            try {
                                Map<String, Object> map = new HashMap<>();
                                // Only the first entry of the service's cost array is used for the
                                // price and the estimated time.
                                JSONObject cost = service.getJSONArray("cost").getJSONObject(0);
                                map.put("service", service.getString("service"));
                                map.put("serviceDescription", service.get("description"));
                                map.put("serviceEta", cost.getString("etd"));
                                map.put("serviceCost", cost.getDouble("value"));
                                // subTotal takes the total field as summed by the last cart event;
                                // in single-delivery mode that sum is built from product
                                // subtotals.
                                map.put("subTotal", total);
                                // For example, with a cart sum of 250000 and a cost value of
                                // 15000, total is stored as 265000, and the delivery listener then
                                // enables payment.
                                map.put("total", cost.getDouble("value") + total);
                                deliveryRef.update(map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Keeps the shared recipient spinner in step with the member's addresses, ordered by
        // addressDefault ascending.
        addressesListener = bradalin.getMemberAddressesRef().orderBy("addressDefault", Query.Direction.ASCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                if(e == null){
                    try {
                        // The adapter is attached on each event; until the first event the spinner
                        // has none, so the recipient handler cannot fire early.
                        spinnerRecipient.setAdapter(adapterRecipient);
                        // Defaults to the placeholder at 0 when no saved address is found.
                        int index = 0;
                        adapterRecipient.clear();
                        // Leading null placeholder; real addresses start at position 1, matching
                        // the counter below.
                        adapterRecipient.add(null);
                        // Runs in step with the add calls, so position equals the adapter index of
                        // each address.
                        int position = 1;
                        for(DocumentSnapshot data:documentSnapshots.getDocuments()){
                            adapterRecipient.add(data);
                            // delivery may still be null if this event comes before the first
                            // delivery event; then no address is preselected.
                            if(delivery != null  && data.getId().equals(delivery.getString("address")))
                                index = position;
                            position++;
                        }
                        // Trailing null is the entry that opens the address screen.
                        adapterRecipient.add(null);
                        // Moving the selection to the saved address fires the recipient handler,
                        // which starts a fresh cost request for it.
                        spinnerRecipient.setSelection(index);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Handles each change in the cart: sums price and weight, updates the shown totals, and
        // rebuilds the product rows when the document count changes.
        cartListener = bradalin.getMemberCartRef().addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                if(e != null){
                    e.printStackTrace();
                    return;
                }
                // Sums restart from zero on each event because the whole cart is read again.
                total = 0;
                weight = 0;
                // Becomes false when any product lacks a total, that is, has no chosen service
                // yet; in per-product mode this keeps payment off.
                boolean totalComplete = true;
                for(final DocumentSnapshot sale:documentSnapshots.getDocuments()){
                    // The delivery document shares the collection and must be skipped, or its
                    // fields would be counted as a product.
                    if(!sale.getId().equals(BradalinApplication.DELIVERY_ID)){
                        // Products with a total: single mode adds the subTotal, since shipping is
                        // charged once on the delivery document; per-product mode adds the
                        // product's own total with shipping.
                        if(sale.get("total") != null){
                            if(singleDelivery.isChecked())
                                total += sale.getDouble("subTotal");
                            else
                                total += sale.getDouble("total");
                        }
                        else{
                            // For example, products with subTotal 100 and 200 where only the first
                            // has a total of 120 give 300 in single mode, but 120 with payment off
                            // in per-product mode.
                            if(singleDelivery.isChecked() && sale.get("subTotal") != null)
                                total += sale.getDouble("subTotal");
                            totalComplete = false;
                        }

                        // quantity and weight are read without null checks; for example, 2 items
                        // of weight 500 and 1 of 300 give 1300.
                        weight += sale.getDouble("quantity") * sale.getDouble("weight");
                    }
                }
                // Single mode shows the sum as the subtotal and leaves the total and payment state
                // to the delivery listener; per-product mode shows it as the total and controls
                // payment here.
                if(singleDelivery.isChecked())
                    ((TextView)findViewById(R.id.checkout_sub_total)).setText(Utils.formatNumber(total));
                else{
                    ((TextView)findViewById(R.id.checkout_total)).setText(Utils.formatNumber(total));
                    findViewById(R.id.checkout_payment).setEnabled(totalComplete);
                }

                // Rows are rebuilt only when the number of documents changes, so row views and
                // their listeners survive ordinary updates.
                if(lastCount != documentSnapshots.size()){
                    try {
                        // Old rows are cleared together with their registrations so no listener
                        // keeps writing into removed views.
                        list.removeAllViews();
                        // Removing the item list also removes each row's product-scoped listeners,
                        // through the wrapping registration added for each row.
                        Utils.remove(itemListeners);
                        for(final DocumentSnapshot sale: documentSnapshots){
                            if(!sale.getId().equals(BradalinApplication.DELIVERY_ID)){
                                // One row view per product document; it is added to the list after
                                // its listeners are set up.
                                final View view = inflater.inflate(R.layout.checkout_item, null);

                                // Row expand control; each click flips the row's delivery
                                // container between shown and gone.
                                view.findViewById(R.id.checkout_item_delivery_expand).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        View container = view.findViewById(R.id.checkout_item_delivery_container);
                                        container.setVisibility(container.isShown()?View.GONE:View.VISIBLE);
                                    }
                                });

                                // Each row hides its own delivery summary when single delivery is
                                // on, since shared shipping then covers every product.
                                itemListeners.add(deliveryRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                    @Override
                                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                                        if(e != null){
                                            e.printStackTrace();
                                            return;
                                        }
                                        if(documentSnapshot.exists())
                                            view.findViewById(R.id.checkout_item_delivery_summary).setVisibility(documentSnapshot.getBoolean("single")?View.GONE:View.VISIBLE);
                                    }
                                }));

                                // the listeners of this item's latest product event, gone with the item list
                                final List<ListenerRegistration> productListeners = new ArrayList<>();
                                // Wraps the product-scoped list in one registration, so removing
                                // the item list also removes whatever that list holds at that
                                // moment.
                                itemListeners.add(new ListenerRegistration() {
                                    @Override
                                    public void remove() {
                                        Utils.remove(productListeners);
                                    }
                                });

                                // The product document shares its id with the cart document; each
                                // event on it rebuilds the row's adapters and product listeners.
                                itemListeners.add(bradalin.getProductRef().document(sale.getId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                    @Override
                                    public void onEvent(@Nullable final DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                                        if(e == null){
                                            // Drops the listeners set up for the previous product
                                            // event before creating new ones, so repeated events
                                            // do not stack address, image and currency listeners.
                                            Utils.remove(productListeners);
                                            // Row-local mirror of the expedition entries, filled
                                            // from this row's cost reply.
                                            final List itemExpeditions = new ArrayList();
                                            final Spinner spinnerRecipient = view.findViewById(R.id.checkout_item_recipient);
                                            // New adapters per product event; the names shadow the
                                            // shared spinners, so all handlers below act on this
                                            // row's views only.
                                            final AddressAdapter adapterRecipient = new AddressAdapter(spinnerRecipient, inflater, Checkout.this, R.layout.spinner_item);
                                            final Spinner spinnerExpedition = view.findViewById(R.id.checkout_item_expedition);
                                            final ExpeditionAdapter adapterExpedition = new ExpeditionAdapter(spinnerExpedition, inflater, Checkout.this, R.layout.spinner_item);
                                            final Spinner spinnerExpeditionService = view.findViewById(R.id.checkout_item_expedition_service);
                                            final ExpeditionServiceAdapter adapterExpeditionService = new ExpeditionServiceAdapter(spinnerExpeditionService, inflater, Checkout.this, R.layout.spinner_item);
                                            try {

                                                spinnerExpedition.setAdapter(adapterExpedition);
                                                spinnerExpeditionService.setAdapter(adapterExpeditionService);

                                                // Same address flow as the shared spinner, but it
                                                // writes to this product's cart document and uses
                                                // this product's weight.
                                                spinnerRecipient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                        // The trailing null entry opens the address screen;
                                                        // position 0 is the placeholder.
                                                        if(i == adapterView.getCount()-1){
                                                            Intent intent = new Intent(Checkout.this, Address.class);
                                                            startActivity(intent);
                                                        }
                                                        else if(i > 0){
                                                            adapterExpedition.setLoading(true);
                                                            adapterExpedition.add(null);
                                                            adapterExpedition.notifyDataSetChanged();
                                                            spinnerExpedition.setSelection(0);

                                                            adapterExpeditionService.setLoading(true);
                                                            adapterExpeditionService.add(null);
                                                            adapterExpeditionService.notifyDataSetChanged();
                                                            spinnerExpeditionService.setSelection(0);

                                                            // Addresses lacking state, district or sub-district
                                                            // stop here with a toast and no write.
                                                            final DocumentSnapshot address = adapterRecipient.getItem(i);
                                                            if(address.getString("addressState") == null ||
                                                                    address.getString("addressDistrict") == null ||
                                                                    address.getString("addressSubDistrict") == null){
                                                                Toast.makeText(Checkout.this, "Address not complete", Toast.LENGTH_LONG).show();
                                                                return;
                                                            }

                                                            Map<String, Object> map = new HashMap<>();
                                                            map.put("address", address.getId());
                                                            map.put("destination", address.getString("addressAddress"));
                                                            map.put("addressState", address.getString("addressState"));
                                                            map.put("addressDistrict", address.getString("addressDistrict"));
                                                            map.put("addressSubDistrict", address.getString("addressSubDistrict"));
                                                            map.put("expedition", FieldValue.delete());
                                                            map.put("expeditionName", FieldValue.delete());
                                                            clearDelivery(map);

                                                            // Name lookups write to this product's cart
                                                            // document, not the delivery document.
                                                            bradalin.getStateRef().document(address.getString("addressState")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onSuccess(DocumentSnapshot documentSnapshotAddress) {
                                                                    // The parameter is renamed to keep the outer product
                                                                    // snapshot reachable, which the weight calculation
                                                                    // below still needs.
                                                                    sale.getReference().update("addressStateName", documentSnapshotAddress.getString("stateName"));
                                                                }
                                                            });

                                                            bradalin.getDistrictRef().document(address.getString("addressDistrict")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onSuccess(DocumentSnapshot documentSnapshotAddress) {
                                                                    sale.getReference().update("addressDistrictName", documentSnapshotAddress.getString("districtName"));
                                                                }
                                                            });

                                                            bradalin.getSubDistrictRef().document(address.getString("addressSubDistrict")).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onSuccess(DocumentSnapshot documentSnapshotAddress) {
                                                                    sale.getReference().update("addressSubDistrictName", documentSnapshotAddress.getString("subDistrictName"));
                                                                }
                                                            });

                                                            // The cost chain starts after this product's address
                                                            // write completes.
                                                            sale.getReference().update(map)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            bradalin.getBradalinKidsRef().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                    final DocumentSnapshot storeSnapshot = task.getResult();
                                                                                    if(address.get("addressLat") != null && address.get("addressLon") != null){
                                                                                        double distance = Utils.distance(storeSnapshot.getDouble("merchantLat"),
                                                                                                address.getDouble("addressLat"),
                                                                                                storeSnapshot.getDouble("merchantLon"),
                                                                                                address.getDouble("addressLon"));
                                                                                        // A local weight shadows the cart-wide field:
                                                                                        // productWeight times quantity, cut to an int; for
                                                                                        // example, 250.5 times 3 gives 751.
                                                                                        double weight = (int)(documentSnapshot.getDouble("productWeight") * sale.getLong("quantity"));
                                                                                        if(settingGoSend != null)
                                                                                            adapterExpedition.setSamedayEnable(weight <= settingGoSend.getDouble("maxWeight") && distance <= settingGoSend.getDouble("maxDistance"));
                                                                                        else
                                                                                            adapterExpedition.setSamedayEnable(weight <= 7000 && distance <= 40000);
                                                                                    }
                                                                                    else
                                                                                        adapterExpedition.setSamedayEnable(false);

                                                                                    bradalin.getSubDistrictRef().document(storeSnapshot.getString("merchantSubDistrict")).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                        @Override
                                                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                            final DocumentSnapshot senderSnapshot = task.getResult();
                                                                                            bradalin.getSubDistrictRef().document(address.getString("addressSubDistrict")).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                                                                @Override
                                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                                                                    DocumentSnapshot recipientSnapshot = task.getResult();
                                                                                                    JSONObject object = new JSONObject();
                                                                                                    try {
                                                                                                        object.put("action", "cost");
                                                                                                        object.put("origin", ((Map) senderSnapshot.get("tags")).get("rajaongkir"));
                                                                                                        object.put("originType", "subdistrict");
                                                                                                        object.put("destination", ((Map) recipientSnapshot.get("tags")).get("rajaongkir"));
                                                                                                        object.put("destinationType", "subdistrict");
                                                                                                        // The same int weight is sent in the request;
                                                                                                        // getLong on quantity unboxes, so the cart document
                                                                                                        // must hold that field.
                                                                                                        object.put("weight", (int)(documentSnapshot.getDouble("productWeight") * sale.getLong("quantity")));
                                                                                                        object.put("courier", "jne:tiki:pos");
                                                                                                    } catch (Exception e) {
                                                                                                        e.printStackTrace();
                                                                                                    }

                                                                                                    Http.post(Checkout.this, Http.RAJA_ONGKIR, object.toString(), new Http.Callback() {
                                                                                                        @Override
                                                                                                        public void onFinish(String response) {
                                                                                                            try {
                                                                                                                adapterExpedition.setLoading(true);
                                                                                                                adapterExpedition.clear();
                                                                                                                adapterExpedition.add(null);
                                                                                                                itemExpeditions.clear();
                                                                                                                JSONArray array = new JSONArray(response);

                                                                                                                // the sameday option comes first, before the courier results
                                                                                                                JSONObject object = new JSONObject();
                                                                                                                object.put("code", "ojol");
                                                                                                                object.put("name", "Sameday");
                                                                                                                JSONArray costs = new JSONArray();
                                                                                                                JSONObject cost = new JSONObject();
                                                                                                                cost.put("service", "Sameday");
                                                                                                                cost.put("description", "Sameday delivery");
                                                                                                                JSONArray costDetail = new JSONArray();
                                                                                                                JSONObject costDetailItem = new JSONObject();
                                                                                                                costDetailItem.put("value", 15000);
                                                                                                                costDetailItem.put("note", "");
                                                                                                                costDetailItem.put("etd", "1 day");
                                                                                                                costDetail.put(costDetailItem);
                                                                                                                cost.put("cost", costDetail);
                                                                                                                costs.put(cost);
                                                                                                                object.put("costs", costs);

                                                                                                                itemExpeditions.add(object);
                                                                                                                adapterExpedition.add(object);
                                                                                                                // Restores this product's saved expedition: ojol
                                                                                                                // maps to 1 and courier j maps to j + 2, the same
                                                                                                                // layout as the shared list.
                                                                                                                int selected = "ojol".equalsIgnoreCase(sale.getString("expedition"))?1:0;
                                                                                                                for(int j=0; j<array.length(); j++){
                                                                                                                    itemExpeditions.add(array.getJSONObject(j));
                                                                                                                    adapterExpedition.add(array.getJSONObject(j));
                                                                                                                    if(array.getJSONObject(j).getString("code").equals(sale.getString("expedition")))
                                                                                                                        selected = j + 2;
                                                                                                                }
                                                                                                                adapterExpedition.setLoading(false);
                                                                                                                adapterExpedition.notifyDataSetChanged();
                                                                                                                spinnerExpedition.setSelection(selected);
                                                                                                            } catch (Exception e) {
                                                                                                                e.printStackTrace();
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    });
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                        }
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                });

                                                // Stores the row's courier choice on the product's
                                                // cart document and then lists that courier's
                                                // services.
                                                spinnerExpedition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                        if(i > 0){
                                                            final JSONObject expedition = adapterExpedition.getItem(i);
                                                            try {
                                                                Map<String, Object> map = new HashMap<>();
                                                                map.put("expedition", expedition.getString("code"));
                                                                map.put("expeditionName", expedition.getString("name"));
                                                                clearDelivery(map);

                                                                // Services are listed after the write completes; the
                                                                // saved service is read from the sale snapshot
                                                                // captured when the rows were built, so it may be
                                                                // older than the document.
                                                                sale.getReference().update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        adapterExpeditionService.clear();
                                                                        adapterExpeditionService.setLoading(true);
                                                                        adapterExpeditionService.add(null);
                                                                        int selected = 0;
                                                                        try {
                                                                            JSONArray costs = expedition.getJSONArray("costs");
                                                                            for(int j=0; j<costs.length(); j++) {
                                                                                adapterExpeditionService.add(costs.getJSONObject(j));
                                                                                // Saved service j maps to position j + 1; with no
                                                                                // match, the placeholder at 0 stays selected.
                                                                                if(costs.getJSONObject(j).getString("service").equals(sale.getString("service")))
                                                                                    selected = j + 1;
                                                                            }
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        adapterExpeditionService.setLoading(false);
                                                                        adapterExpeditionService.notifyDataSetChanged();
                                                                        spinnerExpeditionService.setSelection(selected);
                                                                    }
                                                                });
                                                            } catch (Exception exc) {
                                                                exc.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                });

                                                // Writes the row's service choice to the product's
                                                // cart document, with a total built from that
                                                // document's own subTotal.
                                                spinnerExpeditionService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
                                                        if(i > 0){
                                                            // A fresh read supplies the current subTotal, which
                                                            // the total is built from.
                                                            sale.getReference().get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                                @Override
                                                                public void onSuccess(DocumentSnapshot documentSnapshot) {
                                                                    JSONObject service = adapterExpeditionService.getItem(i);
                                                                    try {
                                                                        Map<String, Object> map = new HashMap<>();
                                                                        JSONObject cost = service.getJSONArray("cost").getJSONObject(0);
                                                                        map.put("service", service.getString("service"));
                                                                        map.put("serviceDescription", service.get("description"));
                                                                        map.put("serviceCost", cost.get("value"));
                                                                        map.put("serviceEta", cost.getString("etd"));
                                                                        // For example, a subTotal of 100000 plus a cost
                                                                        // value of 15000 stores a total of 115000; a missing
                                                                        // subTotal throws and the write is skipped.
                                                                        map.put("total", cost.getDouble("value") + documentSnapshot.getDouble("subTotal"));
                                                                        documentSnapshot.getReference().update(map);
                                                                    } catch (Exception exc) {
                                                                        exc.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                });
                                            }
                                            catch (Exception exception){
                                                // If handler setup throws, the row is left without
                                                // its product details and listeners for this event.
                                                return;
                                            }
                                            try {
                                                ((TextView) view.findViewById(R.id.checkout_item_name)).setText(documentSnapshot.getString("productName"));
                                                ((TextView) view.findViewById(R.id.checkout_item_created)).setText(documentSnapshot.get("productCreated")+"");
                                                ((TextView) view.findViewById(R.id.checkout_item_description)).setText(documentSnapshot.getString("productDescription"));

                                                List prices = (List) documentSnapshot.get("productPrices");
                                                // Price comes from the first entry of productPrices,
                                                // converted through its string form so both integer
                                                // and decimal values parse.
                                                final double price = new Double(((Map)prices.get(0)).get("priceValue")+"");
                                                ((TextView) view.findViewById(R.id.checkout_item_price)).setText(Utils.formatNumber(price));

                                                // Keeps quantity, subtotal, delivery cost and total
                                                // in the row in step with the product's cart
                                                // document; subtotal is price times quantity, for
                                                // example 50000 times 2 gives 100000.
                                                productListeners.add(sale.getReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                                                        if(e != null){
                                                            e.printStackTrace();
                                                            return;
                                                        }
                                                        TextView qty = view.findViewById(R.id.checkout_item_quantity);
                                                        if(documentSnapshot.exists()){
                                                            // getLong unboxes, so a document without quantity
                                                            // throws inside this callback.
                                                            double quantity = documentSnapshot.getLong("quantity");
                                                            qty.setText(Utils.formatNumber(quantity));
                                                            ((TextView) view.findViewById(R.id.checkout_item_sub_total)).setText(Utils.formatNumber(price * quantity));

                                                            // Empty texts mean no service has been chosen for
                                                            // this product yet.
                                                            if(documentSnapshot.get("serviceCost") != null)
                                                                ((TextView)view.findViewById(R.id.checkout_item_delivery)).setText(Utils.formatNumber(documentSnapshot.getDouble("serviceCost")));
                                                            else
                                                                ((TextView)view.findViewById(R.id.checkout_item_delivery)).setText("");
                                                            if(documentSnapshot.get("total") != null)
                                                                ((TextView)view.findViewById(R.id.checkout_item_total)).setText(Utils.formatNumber(documentSnapshot.getDouble("total")));
                                                            else
                                                                ((TextView)view.findViewById(R.id.checkout_item_total)).setText("");
                                                        }
                                                    }
                                                }));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            try{
                                                // Currency code is set only when the product names a
                                                // currency; all four currency labels and the row's
                                                // service adapter take the same code.
                                                if(documentSnapshot.getString("productCurrency") != null) productListeners.add(bradalin.getCurrencyRef().document(documentSnapshot.getString("productCurrency")).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                                                        if(e == null){
                                                            try {
                                                                ((TextView) view.findViewById(R.id.checkout_item_price_currency)).setText(documentSnapshot.getString("currencyCode"));
                                                                ((TextView) view.findViewById(R.id.checkout_item_sub_total_currency)).setText(documentSnapshot.getString("currencyCode"));
                                                                ((TextView) view.findViewById(R.id.checkout_item_delivery_currency)).setText(documentSnapshot.getString("currencyCode"));
                                                                ((TextView)view.findViewById(R.id.checkout_item_total_currency)).setText(documentSnapshot.getString("currencyCode"));
                                                                // The row's service list shows amounts in the
                                                                // product's currency, unlike the shared list, which
                                                                // is fixed.
                                                                adapterExpeditionService.setCurrencyCode(documentSnapshot.getString("currencyCode"));
                                                            }
                                                            catch (Exception exception){
                                                            }
                                                        }
                                                    }
                                                }));

                                                // Shows one of the product's images, chosen through
                                                // Utils.random with the image count on each images
                                                // event; with no images, the get throws and the
                                                // catch prints it.
                                                productListeners.add(documentSnapshot.getReference().collection("images").addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                        if(e == null){
                                                            try{
                                                                List images = new ArrayList();
                                                                for(DocumentSnapshot image: documentSnapshots.getDocuments())
                                                                    images.add(image.getString("imageImage"));
                                                                Utils.loadImage((String) images.get(Utils.random(images.size())), (ImageView) view.findViewById(R.id.checkout_item_image));
                                                            }
                                                            catch (Exception ex){
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }));

                                                // Each row has its own address listener, so its
                                                // recipient list refreshes with the member's
                                                // addresses and preselects the address saved on the
                                                // product.
                                                productListeners.add(bradalin.getMemberAddressesRef().orderBy("addressDefault", Query.Direction.ASCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                                                        if(e == null){
                                                            try {
                                                                spinnerRecipient.setAdapter(adapterRecipient);
                                                                int index = 0;
                                                                adapterRecipient.clear();
                                                                adapterRecipient.add(null);
                                                                int position = 1;
                                                                for(DocumentSnapshot data:documentSnapshots.getDocuments()){
                                                                    adapterRecipient.add(data);
                                                                    // Looks up the saved address through the sale
                                                                    // snapshot captured at row creation, not the current
                                                                    // document.
                                                                    if(data.getId().equals(sale.getString("address")))
                                                                        index = position;
                                                                    position++;
                                                                }
                                                                adapterRecipient.add(null);
                                                                spinnerRecipient.setSelection(index);
                                                            }
                                                            catch (Exception ex){
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }));

                                                productListeners.add(bradalin.getExpeditionRef().addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {

                                                    }
                                                }));
                                            }
                                            catch (Exception exc){

                                            }
                                        }
                                    }
                                }));
                                list.addView(view);
                            }
                        }
                        // An empty cart gets a text row instead of product rows.
                        if(documentSnapshots.getDocuments().size() == 0){
                            TextView text = (TextView)inflater.inflate(R.layout.text, null);
                            text.setText(R.string.text_checkout_empty);
                            list.addView(text);
                        }
                    }
                    catch (Exception exception){
                        exception.printStackTrace();
                    }
                    // Recorded even when the rebuild threw, so a failed rebuild is not retried
                    // until the count changes again.
                    lastCount = documentSnapshots.size();
                }
                // once: the rebuild above or an earlier event may have put it there
                if(documentSnapshots.getDocuments().size() == 0 && list.getChildCount() == 0){
                    TextView text = (TextView)inflater.inflate(R.layout.text, null);
                    text.setText(R.string.text_checkout_empty);
                    list.addView(text);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Payment opens with the CHECKOUT request code so its result returns to onActivityResult.
        if(view.getId() == R.id.checkout_payment){
            Intent intent = new Intent(Checkout.this, Payment.class);
            startActivityForResult(intent, CHECKOUT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful payment result closes checkout and opens the success screen; a
        // cancelled or failed one leaves the screen as it is.
        if(requestCode == CHECKOUT && resultCode == RESULT_OK){
            finish();
            Intent intent = new Intent(Checkout.this, Success.class);
            // The id for the success screen is carried in the action string of the returned
            // intent.
            intent.putExtra("id", data.getAction());
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen through finish, so the slide animation
        // applies.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // screenClose and screenOpen from the base activity are paired with the pause and resume
        // callbacks.
        screenClose(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish, so every close, including after payment,
        // slides out to the right.
        this.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes each top-level listener so Firestore callbacks stop touching this activity's
        // views after it is destroyed.
        goSendListener.remove();
        deliveryListener.remove();
        addressesListener.remove();
        cartListener.remove();
        // Removes the row listeners, and through the wrapping registrations, every row's
        // product-scoped listeners too.
        Utils.remove(itemListeners);
    }
}
