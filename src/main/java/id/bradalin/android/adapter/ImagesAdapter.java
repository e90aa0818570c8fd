/*
 * Pages through product images in a view pager, with one fragment per image document. addImage
 * appends a document and notifies the pager. getItem then passes that document's imageImage string
 * to a new ImagesItem, which loads it into an ImageView through Utils.loadImage.
 */
package id.bradalin.android.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.firestore.DocumentSnapshot;

import id.bradalin.android.R;
import id.bradalin.android.core.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImagesAdapter extends FragmentStatePagerAdapter {

    private List<DocumentSnapshot> images = new ArrayList<>();

    public ImagesAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Each call triggers a pager refresh, so adding n images one by one refreshes the pager n
     * times.
     */
    public void addImage(DocumentSnapshot image) {
        images.add(image);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        ImagesItem imagesItem = new ImagesItem();
        Bundle args = new Bundle();
        args.putString("image", images.get(position).getString("imageImage"));
        imagesItem.setArguments(args);
        return imagesItem;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    /**
     * Returns the live list. Direct changes to it skip notifyDataSetChanged, so the pager does not
     * see them until something calls it.
     */
    public List<DocumentSnapshot> getImages() {
        return images;
    }

    public static class ImagesItem extends Fragment {

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ImageView image = (ImageView) inflater.inflate(R.layout.images, null);
            Utils.loadImage(getArguments().getString("image"), image);
            return image;
        }

    }

}
