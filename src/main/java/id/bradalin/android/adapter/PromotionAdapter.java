/*
 * Feeds a view pager of promotion banners, with one page per document in its list. getItem gives
 * each PromotionItem fragment only its position. The fragment uses that position to pick one of
 * three bundled drawables: one image for index 0, another for index 1, and a shared promo image
 * for all later pages. The documents only set the page count; their contents are not read here.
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
import id.bradalin.android.core.BradalinActivity;

import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends FragmentStatePagerAdapter {

    private BradalinActivity bradalinActivity;
    /**
     * Live list returned by getList. getCount reads its size directly, so callers must notify the
     * adapter after filling it.
     */
    private List<DocumentSnapshot> list = new ArrayList<>();

    public PromotionAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        PromotionItem promotionItem = new PromotionItem();
        promotionItem.setBradalinActivity(bradalinActivity);
        Bundle args = new Bundle();
        // Only the index travels in the arguments, so a recreated page shows the same banner. With
        // four documents, pages 2 and 3 both show the shared promo image.
        args.putInt("index", position);
        promotionItem.setArguments(args);
        return promotionItem;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    public List<DocumentSnapshot> getList() {
        return list;
    }

    public void setBradalinActivity(BradalinActivity bradalinActivity) {
        this.bradalinActivity = bradalinActivity;
    }

    public static class PromotionItem extends Fragment {

        private BradalinActivity bradalinActivity;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ImageView image = (ImageView) inflater.inflate(R.layout.main_home_promotion_banner, null);
            if(getArguments().getInt("index") == 0) {
                image.setImageResource(R.drawable.bradalin_maybank);
            }else if(getArguments().getInt("index") == 1) {
                image.setImageResource(R.drawable.bradalin_pampers);
            }else{
                image.setImageResource(R.drawable.bradalin_promo);
            }
            return image;
        }

        public void setBradalinActivity(BradalinActivity bradalinActivity) {
            this.bradalinActivity = bradalinActivity;
        }

    }

}
