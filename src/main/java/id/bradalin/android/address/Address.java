/*
 * Shows a form for creating or editing one of the member's addresses in Firestore, with a map to
 * pick its location. When an "id" extra is given, the activity listens on that address document,
 * fills the text fields, then loads states. Each stored state, district and sub-district is
 * preselected in turn, and each selection fires a spinner listener that loads the next level. The
 * map becomes ready asynchronously, so setDefaultLocation runs from both the map callback and the
 * document listener and acts only once both exist. Submitting checks the fields in order, then
 * updates the document or adds a new one, and finishes on success.
 */
package id.bradalin.android.address;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.adapter.DocumentSnapshotAdapter;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class Address extends BradalinActivity implements View.OnClickListener, OnMapReadyCallback {
    private BradalinApplication bradalin;

    /**
     * Set only in edit mode; onClick uses it being non-null to choose update over add.
     */
    private DocumentReference ref;
    /**
     * The listener on ref, also set only in edit mode; removed in onDestroy.
     */
    private ListenerRegistration registration;

    /**
     * Latest snapshot of the edited document, or null for a new address; while null, the load
     * methods never preselect and setDefaultLocation does nothing.
     */
    private DocumentSnapshot address;
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap map;
    /**
     * Marker for the chosen location; its position is saved as addressLat/addressLon, and those
     * fields are only written while it is non-null.
     */
    private Marker marker;

    private EditText textName;
    private EditText textRecipient;
    private EditText textAddress;
    private EditText textPostalCode;
    private EditText textPhone;
    private Spinner spinnerCountry;
    private Spinner spinnerState;
    private Spinner spinnerDistrict;
    private Spinner spinnerSubDistrict;
    private Spinner spinnerVillage;

    /**
     * The state, district and sub-district adapters keep a null placeholder at position 0, so real
     * items start at 1 and a selection of 0 means "not chosen", which onClick rejects. The country
     * and village adapters are never filled.
     */
    private DocumentSnapshotAdapter adapterCountry;
    private DocumentSnapshotAdapter adapterState;
    private DocumentSnapshotAdapter adapterDistrict;
    private DocumentSnapshotAdapter adapterSubDistrict;
    private DocumentSnapshotAdapter adapterVillage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bradalin = getBradalin();

        setContentView(R.layout.address);

        setTitle(getString(R.string.text_add_address));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textName = findViewById(R.id.address_name);
        textRecipient = findViewById(R.id.address_recipient);
        textAddress = findViewById(R.id.address_address);
        textPostalCode = findViewById(R.id.address_postal_code);
        textPhone = findViewById(R.id.address_phone);
        spinnerCountry = findViewById(R.id.address_country);
        spinnerState = findViewById(R.id.address_state);
        spinnerDistrict = findViewById(R.id.address_district);
        spinnerSubDistrict = findViewById(R.id.address_sub_district);
        spinnerVillage = findViewById(R.id.address_village);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.address_location);

        // Get notified when the map is ready to be used.
        mapFragment.getMapAsync(Address.this);

        adapterCountry = new DocumentSnapshotAdapter(spinnerCountry, getLayoutInflater(), this, R.layout.spinner_item);
        adapterCountry.setFieldCaption("countryName", getString(R.string.text_country));

        adapterState = new DocumentSnapshotAdapter(spinnerState, getLayoutInflater(), this, R.layout.spinner_item);
        adapterState.setFieldCaption("stateName", getString(R.string.text_state));

        adapterDistrict = new DocumentSnapshotAdapter(spinnerDistrict, getLayoutInflater(), this, R.layout.spinner_item);
        adapterDistrict.setFieldCaption("districtName", getString(R.string.text_district));

        adapterSubDistrict = new DocumentSnapshotAdapter(spinnerSubDistrict, getLayoutInflater(), this, R.layout.spinner_item);
        adapterSubDistrict.setFieldCaption("subDistrictName", getString(R.string.text_sub_district));

        adapterVillage = new DocumentSnapshotAdapter(spinnerVillage, getLayoutInflater(), this, R.layout.spinner_item);
        adapterVillage.setFieldCaption("villageName", getString(R.string.text_village));

        spinnerCountry.setAdapter(adapterCountry);
        spinnerState.setAdapter(adapterState);
        spinnerDistrict.setAdapter(adapterDistrict);
        spinnerSubDistrict.setAdapter(adapterSubDistrict);
        spinnerVillage.setAdapter(adapterVillage);

        // A real state (position above 0) reloads districts for it; returning to the placeholder
        // empties districts and sub-districts so nothing from the earlier state stays selectable.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    loadCities();
                } else {
                    clearCities();
                    clearSubDistricts();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Same rule one level down: a real district loads its sub-districts, the placeholder
        // empties them.
        spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    loadSubDistricts();
                } else {
                    clearSubDistricts();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // With no "id" extra the form starts empty and states are loaded once below.
        String id = getIntent().getStringExtra("id");

        if (id != null) {
            setTitle(getString(R.string.text_edit_address));

            ref = bradalin.getMemberAddressesRef().document(id);

            // Fires on the first read and again on every later change to the document, each time
            // refilling the text fields and reloading states so the spinners reselect the stored
            // ids.
            registration = ref.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                    if (e == null) {
                        try {
                            // Stored before the exists() check, because the load methods compare
                            // their results against this snapshot.
                            address = snapshot;

                            if (address.exists()) {
                                textName.setText(address.getString("addressName"));
                                textRecipient.setText(address.getString("addressRecipient"));
                                textAddress.setText(address.getString("addressAddress"));
                                textPostalCode.setText(address.getString("addressPostalCode"));
                                textPhone.setText(address.getString("addressPhone"));

                                setDefaultLocation();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    // Outside the error check, so the state list is loaded even when the listener
                    // reports an error.
                    loadStates();
                }
            });
        } else {
            loadStates();
        }
    }

    private void enableForm(boolean enable) {
    }

    /**
     * Resets the lower spinners, shows the state adapter as loading with only the placeholder,
     * then queries states for one fixed country id, ordered by name.
     */
    private void loadStates() {
        clearCities();
        clearSubDistricts();

        adapterState.setLoading(true);
        adapterState.clear();
        adapterState.add(null);
        adapterState.notifyDataSetChanged();
        spinnerState.setSelection(0);

        bradalin.getStateRef()
                .whereEqualTo("stateCountry", "94y8O6A6jxfTlWzltoJ7")
                .orderBy("stateName")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        adapterState.clear();
                        adapterState.add(null);

                        // position stays 0 (the placeholder) when the query failed, there is no
                        // stored address or no match; index starts at 1 because of the placeholder.
                        // Example: results A, B, C with addressState equal to B's id give position 2.
                        int position = 0;
                        int index = 1;

                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                adapterState.add(document);

                                if (address != null && document.getId().equals(address.getString("addressState"))) {
                                    position = index;
                                }

                                index++;
                            }
                        }

                        adapterState.setLoading(false);
                        adapterState.notifyDataSetChanged();

                        // Selecting a matched state fires the state listener, which calls
                        // loadCities and continues the cascade.
                        spinnerState.setSelection(position);
                    }
                });
    }

    /**
     * Precondition: the state spinner is on a real item, which the state listener guarantees; at
     * position 0 getItem would return the null placeholder.
     */
    private void loadCities() {
        clearSubDistricts();

        adapterDistrict.setLoading(true);
        adapterDistrict.clear();
        adapterDistrict.add(null);
        adapterDistrict.notifyDataSetChanged();
        spinnerDistrict.setSelection(0);

        String stateId = adapterState.getItem(spinnerState.getSelectedItemPosition()).getId();

        bradalin.getDistrictRef().whereEqualTo("districtState", stateId)
                .orderBy("districtName")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A reply is dropped when another state is selected now; with the
                        // placeholder selected it still fills the list.
                        DocumentSnapshot state = adapterState.getItem(spinnerState.getSelectedItemPosition());
                        if (state != null && !state.getId().equals(stateId)) {
                            return;
                        }

                        adapterDistrict.clear();
                        adapterDistrict.add(null);

                        // Matches against addressDistrict the same way as loadStates; selecting a
                        // match fires the district listener, which loads sub-districts.
                        int position = 0;
                        int index = 1;

                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                adapterDistrict.add(document);

                                if (address != null && document.getId().equals(address.getString("addressDistrict"))) {
                                    position = index;
                                }

                                index++;
                            }
                        }

                        adapterDistrict.setLoading(false);
                        adapterDistrict.notifyDataSetChanged();

                        spinnerDistrict.setSelection(position);
                    }
                });
    }

    /**
     * Last level of the cascade: the sub-district spinner has no listener, so selecting the stored
     * addressSubDistrict ends the chain.
     */
    private void loadSubDistricts() {
        adapterSubDistrict.setLoading(true);
        adapterSubDistrict.clear();
        adapterSubDistrict.add(null);
        adapterSubDistrict.notifyDataSetChanged();
        spinnerSubDistrict.setSelection(0);

        String districtId = adapterDistrict.getItem(spinnerDistrict.getSelectedItemPosition()).getId();

        bradalin.getSubDistrictRef().whereEqualTo("subDistrictDistrict", districtId)
                .orderBy("subDistrictName")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // Same as in loadCities, for a district that is no longer selected.
                        DocumentSnapshot district = adapterDistrict.getItem(spinnerDistrict.getSelectedItemPosition());
                        if (district != null && !district.getId().equals(districtId)) {
                            return;
                        }

                        adapterSubDistrict.clear();
                        adapterSubDistrict.add(null);

                        int position = 0;
                        int index = 1;

                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                adapterSubDistrict.add(document);

                                if (address != null && document.getId().equals(address.getString("addressSubDistrict"))) {
                                    position = index;
                                }

                                index++;
                            }
                        }

                        adapterSubDistrict.setLoading(false);
                        adapterSubDistrict.notifyDataSetChanged();

                        spinnerSubDistrict.setSelection(position);
                    }
                });
    }

    /**
     * Leaves only the placeholder and selects it; the adapter's loading flag is not changed here.
     */
    private void clearSubDistricts() {
        adapterSubDistrict.clear();
        adapterSubDistrict.add(null);
        adapterSubDistrict.notifyDataSetChanged();
        spinnerSubDistrict.setSelection(0);
    }

    private void clearCities() {
        adapterDistrict.clear();
        adapterDistrict.add(null);
        adapterDistrict.notifyDataSetChanged();
        spinnerDistrict.setSelection(0);
    }

    /**
     * Needs both the map and the address, which can arrive in either order; both coordinates must
     * be present to center the map and add (or move) the marker.
     */
    private void setDefaultLocation() {
        if (map != null) {
            if (address != null) {
                Location location = new Location("");

                if (address.getDouble("addressLat") != null &&
                        address.getDouble("addressLon") != null) {
                    location.setLatitude(address.getDouble("addressLat"));
                    location.setLongitude(address.getDouble("addressLon"));

                    centerLocation(location, true);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.address_submit) {
            // Checks run in order and stop at the first failure, which gets a toast and focus;
            // nothing is written until all pass.
            if (textName.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.text_enter_name, Toast.LENGTH_LONG).show();
                textName.requestFocus();
            } else if (textRecipient.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.text_enter_recipient, Toast.LENGTH_LONG).show();
                textRecipient.requestFocus();
            } else if (spinnerState.getSelectedItemPosition() == 0) {
                Toast.makeText(this, R.string.text_select_state, Toast.LENGTH_LONG).show();
                spinnerState.requestFocus();
            } else if (spinnerDistrict.getSelectedItemPosition() == 0) {
                Toast.makeText(this, R.string.text_select_district, Toast.LENGTH_LONG).show();
                spinnerDistrict.requestFocus();
            } else if (spinnerSubDistrict.getSelectedItemPosition() == 0) {
                Toast.makeText(this, R.string.text_select_sub_district, Toast.LENGTH_LONG).show();
                spinnerSubDistrict.requestFocus();
            } else if (textAddress.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.text_enter_address, Toast.LENGTH_LONG).show();
                textAddress.requestFocus();
            } else if (textPostalCode.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.text_enter_postal_code, Toast.LENGTH_LONG).show();
                textPostalCode.requestFocus();
            } else if (textPhone.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.text_enter_phone, Toast.LENGTH_LONG).show();
                textPhone.requestFocus();
            } else {
                // The position checks above ensure every getItem below returns a real document,
                // not the placeholder.
                Map<String, Object> data = new HashMap<>();

                data.put("addressName", textName.getText().toString());
                data.put("addressRecipient", textRecipient.getText().toString());
                data.put("addressAddress", textAddress.getText().toString());
                data.put("addressPostalCode", textPostalCode.getText().toString());
                data.put("addressPhone", textPhone.getText().toString());
                data.put("addressState", adapterState.getItem(spinnerState.getSelectedItemPosition()).getId());
                data.put("addressDistrict", adapterDistrict.getItem(spinnerDistrict.getSelectedItemPosition()).getId());
                data.put("addressSubDistrict", adapterSubDistrict.getItem(spinnerSubDistrict.getSelectedItemPosition()).getId());

                // Coordinates are optional: they exist only if the user placed a marker or one was
                // restored from stored coordinates.
                if (marker != null) {
                    data.put("addressLat", marker.getPosition().latitude);
                    data.put("addressLon", marker.getPosition().longitude);
                }

                // Edit mode: update writes only the fields in the map, so stored fields left out
                // keep their values, such as addressDefault, addressCreated, or the coordinates
                // when no marker exists.
                if (ref != null) {
                    data.put("addressUpdated", Utils.getTimestamps());

                    ref.update(data).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(Address.this, R.string.text_success_update_address, Toast.LENGTH_LONG)
                                        .show();
                                // The activity closes only on success; on failure the form stays
                                // filled so the user can retry.
                                finish();
                            } else {
                                Toast.makeText(Address.this, R.string.text_failed_saved_address, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    });
                } else {
                    // New addresses get addressDefault 1, which the list screen treats as
                    // non-default; addressCreated is set only on this path.
                    data.put("addressDefault", 1);
                    data.put("addressCreated", Utils.getTimestamps());

                    bradalin.getMemberAddressesRef().add(data).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(Address.this, R.string.text_success_saved_address, Toast.LENGTH_LONG)
                                        .show();
                                finish();
                            } else {
                                Toast.makeText(Address.this, R.string.text_failed_saved_address, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    });
                }
            }
        } else if (view.getId() == R.id.address_location_info) {
            // Drops a marker at the current camera center and hides the info view; the camera-move
            // listener then keeps the marker centered.
            MarkerOptions mo = new MarkerOptions();

            mo.position(map.getCameraPosition().target);

            marker = map.addMarker(mo);

            findViewById(R.id.address_location_info).setVisibility(View.GONE);
        }
    }

    /**
     * No marker is added or moved when placeMarker is false.
     */
    private void centerLocation(Location location, boolean placeMarker) {
        if (location != null) {
            findViewById(R.id.address_location_info).setVisibility(View.GONE);

            // First animates to zoom 13, then starts a second animation to the same point at zoom
            // 17.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13);

            map.animateCamera(cu);

            CameraPosition cp = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(17)
                    .build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

            if (placeMarker && marker != null) {
                // A later snapshot moves the marker placed before instead of adding another.
                marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            } else if (placeMarker) {
                MarkerOptions mo = new MarkerOptions();

                mo.position(new LatLng(location.getLatitude(), location.getLongitude()));

                marker = map.addMarker(mo);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Covers the case where the address snapshot arrived before the map was ready.
        setDefaultLocation();

        // The marker follows the camera center, so the user sets the location by panning the map,
        // and the center where the camera stops is what gets saved.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (marker != null) {
                    marker.setPosition(map.getCameraPosition().target);
                }
            }
        });

        getIntent().getStringExtra("id");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array (an interrupted request) counts as denial. A denial only
        // shows a toast.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.text_must_allow_access_device_location, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // Home finishes the activity but still falls through to the superclass.
        if (itemId == android.R.id.home) finish();

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        // The enter transition is set before super.onStart runs.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);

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

        if (registration != null) {
            registration.remove();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Applies the right-slide exit animation to every finish, including the one after a
        // successful save.
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_leave);
    }
}
