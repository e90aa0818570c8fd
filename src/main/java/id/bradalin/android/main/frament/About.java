package id.bradalin.android.main.frament;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.bradalin.android.R;

public class About extends Fragment {

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup g, @Nullable Bundle b) {
        // Privacy policy and terms links reach Main.onClick through android:onClick in the layout.
        return inflater.inflate(R.layout.main_about, null);
    }
}
