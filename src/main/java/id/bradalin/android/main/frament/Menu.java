/*
 * Shows the app's version name and build number on the menu page, along with the member's name,
 * avatar and background. Version details are read once from PackageManager when the view is
 * created. Member fields come from a live listener on the member document, registered in
 * onCreateView through the activity stored in onAttach and removed in onDestroyView.
 */
package id.bradalin.android.main.frament;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;

public class Menu extends Fragment {
    //Core
    private BradalinActivity bradalinActivity;
    private BradalinApplication bradalin;
    private ListenerRegistration registration;

    @Nullable @Override public View onCreateView (@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.main_menu, null);

        // If the package lookup fails, the stack trace is printed and the version labels keep
        // their layout text.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            ((TextView)v.findViewById(R.id.main_menu_version)).setText(packageInfo.versionName);
            ((TextView)v.findViewById(R.id.main_menu_build)).setText("#"+packageInfo.versionCode);
        }
        catch(Exception ex) {ex.printStackTrace();}

        // Callbacks keep updating the view until onDestroyView removes this registration.
        registration = bradalinActivity.getBradalin().getMemberRef().addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override public void onEvent(@Nullable DocumentSnapshot member, @Nullable FirebaseFirestoreException e) {
                // Any failure while filling the fields, including a null snapshot, is swallowed
                // and the view keeps its previous values.
                try {
                    ((TextView)v.findViewById(R.id.main_menu_name)).setText(member.getString("memberName"));
                    // Images load only when the field is present, so a member without one keeps
                    // the layout's default image.
                    if (member.get("memberImage") != null) {Utils.loadImage(member.getString("memberImage"), (ImageView)v.findViewById(R.id.main_menu_avatar));}
                    if (member.get("memberBackground") != null) {Utils.loadImage(member.getString("memberBackground"), (ImageView)v.findViewById(R.id.main_menu_background));}
                }
                catch(Exception ex) {}
            }
        });

        return v;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        registration.remove();
    }

    @Override public void onAttach(Context c) {
        super.onAttach(c);
        // The cast requires the host to be a BradalinActivity; onCreateView reads the member
        // reference through it.
        bradalinActivity = (BradalinActivity)c;
    }
}
