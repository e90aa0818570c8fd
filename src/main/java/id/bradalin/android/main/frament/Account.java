/*
 * Shows the signed-in member's name, avatar and background image on the account page, kept current
 * by a live listener on the member document. onAttach stores the host activity, onCreateView uses
 * it to register the listener against the inflated view, and onDestroyView removes that listener
 * so updates stop once the view is gone.
 */
package id.bradalin.android.main.frament;

import android.content.Context;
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

public class Account extends Fragment {
    //Core
    private BradalinActivity bradalinActivity;
    private BradalinApplication bradalin;
    /**
     * Set in onCreateView and released in onDestroyView, so a view created again later registers a
     * fresh listener.
     */
    private ListenerRegistration registration;

    @Nullable @Override public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup g, @Nullable Bundle b) {
        final View v = inflater.inflate(R.layout.main_account, null);

        registration = bradalinActivity.getBradalin().getMemberRef().addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override public void onEvent (@Nullable DocumentSnapshot member, @Nullable FirebaseFirestoreException e) {
                // On a listener error the stack trace is printed and the view keeps whatever it
                // showed before.
                if (e != null) {e.printStackTrace(); return;}
                ((TextView)v.findViewById(R.id.main_account_name)).setText(member.getString("memberName"));
                // Images load only when the field is present, so a member without an avatar or
                // background keeps the layout's default image.
                if (member.get("memberImage") != null) {Utils.loadImage(member.getString("memberImage"), (ImageView)v.findViewById(R.id.main_account_avatar));}
                if (member.get("memberBackground") != null) {Utils.loadImage(member.getString("memberBackground"), (ImageView)v.findViewById(R.id.main_account_background));}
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
