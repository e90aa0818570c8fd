/*
 * Builds the home page from a promotion pager, the ten newest articles and a search field that
 * runs a search once typing pauses. The article list comes from a live listener ordered by
 * creation time; it is rebuilt completely on each snapshot, and each row opens the Article
 * activity with the article id. Typing is debounced through the shared timer field, and the search
 * itself is run by passing the page's search button to Main.onClick on the main thread.
 * onDestroyView cancels the timer and removes the article listener.
 */
package id.bradalin.android.main.frament;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import id.bradalin.android.R;
import id.bradalin.android.activities.Article;
import id.bradalin.android.adapter.PromotionAdapter;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;
import id.bradalin.android.main.Main;

import java.util.Timer;
import java.util.TimerTask;

public class Home extends Fragment {
    //Core
    private BradalinActivity bradalinActivity;
    private BradalinApplication bradalin;
    //View
    private LinearLayout list;
    private ViewPager pager;
    private PromotionAdapter adapter;

    //Control
    private Timer timer = new Timer();
    /**
     * Pause in milliseconds after the last qualifying edit before the search runs.
     */
    private final long DELAY = 1000;
    private ListenerRegistration registration;

    @Nullable @Override public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup g, @Nullable Bundle b) {
        final View v = inflater.inflate(R.layout.main_home, null);
        pager = (ViewPager)v.findViewById(R.id.main_home_pager);
        list = (LinearLayout)v.findViewById(R.id.main_home_list);

        //Get instances
        bradalin = bradalinActivity.getBradalin();

        //Adapter
        adapter = new PromotionAdapter(getFragmentManager());
        adapter.setBradalinActivity(bradalinActivity);
        adapter.getList().add(null);
        adapter.getList().add(null);
        adapter.getList().add(null);
        pager.setAdapter(adapter);

        ((Main)getActivity()).setKeyword("");

        //Article
        registration = bradalin.getArticleRef().orderBy("articleCreated", Query.Direction.DESCENDING).limit(10).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override public void onEvent(@Nullable QuerySnapshot articles, @Nullable FirebaseFirestoreException e) {
                if (e == null) {
                    try {
                        list.removeAllViews();
                        for (final DocumentSnapshot article:articles.getDocuments()) {
                            View view = inflater.inflate(R.layout.article_item, null);

                            // Errors in one article's fields, such as a missing articleCreated
                            // timestamp, are swallowed, so the row is still added and can be
                            // clicked.
                            try {
                                Utils.loadImage(article.getString("articleImage"), (ImageView)view.findViewById(R.id.article_item_image));
                                ((TextView)view.findViewById(R.id.article_item_title)).setText(article.getString("articleTitle"));
                                ((TextView)view.findViewById(R.id.article_item_author)).setText(article.getString("articleAuthor"));
                                ((TextView)view.findViewById(R.id.article_item_created)).setText(Utils.formatDateTime(article.getTimestamp("articleCreated").toDate()));
                                ((TextView)view.findViewById(R.id.article_item_content)).setText(article.getString("articleContent"));
                            }
                            catch(Exception ex) {}
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), Article.class);
                                    intent.putExtra("id", article.getId());
                                    startActivity(intent);
                                }
                            });

                            list.addView(view);
                        }
                    }
                    catch(Exception ex) {}
                }
            }
        });

        EditText keyword = (EditText)v.findViewById(R.id.main_home_keyword);
        keyword.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change cancels a pending search before afterTextChanged decides whether to
                // schedule a new one.
                if (timer != null) {timer.cancel();}
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {
                // Fewer than 3 characters schedules nothing. Example: "ab" does nothing, while
                // "abc" searches after 1000 ms unless another edit arrives first.
                if (s.length() >= 3) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override public void run() {
                            //Search on the main thread, while the page is still shown
                            v.post(new Runnable() {
                                @Override public void run() {
                                    // getActivity() is null once the fragment is detached, so a
                                    // late timer does not call into an activity that is gone.
                                    if (getActivity() != null) {((Main)getActivity()).onClick(v.findViewById(R.id.main_home_search));}
                                }
                            });
                        }
                    }, DELAY);
                }
            }
        });

        return v;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Stops any pending search so it does not fire after the view is destroyed.
        timer.cancel();
        registration.remove();
    }

    @Override public void onAttach(Context c) {
        super.onAttach(c);
        // The cast requires the host to be a BradalinActivity; onCreateView reads the application
        // object through it.
        bradalinActivity = (BradalinActivity)c;
    }
}
