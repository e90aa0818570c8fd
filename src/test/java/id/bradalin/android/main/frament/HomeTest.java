/*
 * Checks the Home fragment that Main shows first: its banner pager, the list of newest articles,
 * the keyword box that switches to Shop, and the Article screen it opens. Each test resets and
 * loads the store and points the application at the fixture member. main builds the activity and
 * idles, and content idles again before reading main_content. The last tests watch timing: a typed
 * keyword starts Shop only after a delay and only once the main thread runs. They also check,
 * through the store's listener count, that Home stops following articles when it is left.
 */
package id.bradalin.android.main.frament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.activities.Article;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.core.Utils;
import id.bradalin.android.main.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by main() and read by content(), so a test calls main() first.
     */
    private Main main;

    @Before
    public void setUp() throws Exception {
        Store.reset();
        Store.load();
        ((BradalinApplication) RuntimeEnvironment.getApplication()).setMemberRef(FirebaseFirestore.getInstance().document("member/" + Store.MEMBER));
    }

    private Main main() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        Store.idle();
        return main;
    }

    private Fragment content() {
        Store.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void pagerShowsThreeBanners() {
        main();
        ViewPager pager = main.findViewById(R.id.main_home_pager);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(3, adapter.getCount());
        int[] banners = {R.drawable.bradalin_maybank, R.drawable.bradalin_pampers, R.drawable.bradalin_promo};
        for (int i = 0; i < banners.length; i++) {
            pager.setCurrentItem(i);
            Store.idle();
            // Each pager page is a fragment whose view is the banner ImageView.
            ImageView banner = (ImageView) ((Fragment) adapter.instantiateItem(pager, i)).getView();
            assertEquals(banners[i], shadowOf(banner.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void listsTheTenNewestArticles() {
        // Ten articles with creation times rising by day, so the newest comes last.
        for (int day = 1; day <= 10; day++) {
            Store.set("article/a-" + day, Store.map("articleTitle", "Tip " + day, "articleCreated",
                    Date.from(Instant.parse(String.format("2026-11-%02dT08:00:00Z", day)))));
        }
        main();
        LinearLayout list = main.findViewById(R.id.main_home_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.article_item_title)).getText().toString());
        }
        // The two fixture articles are newer, so they lead; with them 12 articles exist, and the
        // ten newest stop at Tip 3, dropping Tip 2 and Tip 1.
        List<String> expected = new ArrayList<>();
        expected.add("Helping your baby sleep");
        expected.add("First solid foods");
        for (int day = 10; day >= 3; day--) {
            expected.add("Tip " + day);
        }
        assertEquals(expected, titles);

        // Tapping a row opens Article with that article's document id.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Article.class.getName(), intent.getComponent().getClassName());
        assertEquals("a-sleep", intent.getStringExtra("id"));
    }

    @Test
    public void keywordOfThreeLettersOpensShop() throws Exception {
        main();
        EditText keyword = main.findViewById(R.id.main_home_keyword);
        // Two letters are too few: after polling past 1.5 s, Home is still shown.
        keyword.setText("ba");
        final long start = System.currentTimeMillis();
        Store.until(() -> System.currentTimeMillis() > start + 1500);
        assertTrue(content() instanceof Home);

        keyword.setText("bab");
        // At three letters the search runs by itself, and Main keeps the keyword.
        assertTrue(Store.until(() -> content() instanceof Shop));
        assertEquals("bab", main.getKeyword());
    }

    @Test
    public void searchRightAfterTypingLeavesNoTimerBehind() throws Exception {
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A timer firing after Home is gone would throw on another thread, beyond the test's own
        // assertions, so uncaught exceptions from every thread are collected instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            main();
            ((EditText) main.findViewById(R.id.main_home_keyword)).setText("wip");
            // Searching at once must leave no pending typed-keyword search to fire later.
            main.findViewById(R.id.main_home_search).performClick();
            assertTrue(content() instanceof Shop);
            final long start = System.currentTimeMillis();
            Store.until(() -> System.currentTimeMillis() > start + 1500);
            // An empty list means no thread threw during the 1.5 s wait.
            assertEquals("[]", thrown.toString());
        } finally {
            // The previous handler is restored so that later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void articleShowsTheArticle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Article.class).putExtra("id", "a-sleep");
        final Article article = Robolectric.buildActivity(Article.class, intent).setup().get();
        // The image loads asynchronously, so the test polls until it is drawn.
        assertTrue(Store.until(() -> ((ImageView) article.findViewById(R.id.article_image)).getDrawable() != null));
        assertEquals("Helping your baby sleep", text(article, R.id.article_title));
        assertEquals("Dr. Rina", text(article, R.id.article_author));
        // The created time is compared through Utils.formatDateTime, so the check holds in any
        // time zone.
        assertEquals(Utils.formatDateTime(Date.from(Instant.parse("2026-12-10T07:30:00Z"))), text(article, R.id.article_created));
        assertEquals("A calm bedtime routine helps babies settle.", text(article, R.id.article_content));
    }

    private static String text(Article article, int id) {
        return ((TextView) article.findViewById(id)).getText().toString();
    }

    @Test
    public void keywordSearchWaitsForTheMainThreadAndLeftHomeStopsItsArticles() throws Exception {
        main();
        main.onClick(main.findViewById(R.id.main_menu_about));
        Store.idle();
        // Listener count while About is shown, kept as the baseline.
        int about = Store.listeners();
        main.onClick(main.findViewById(R.id.main_menu_home));
        content();
        ((EditText) main.findViewById(R.id.main_home_keyword)).setText("bab");
        // Sleeping on the test thread runs no main-thread tasks, so the keyword must still be
        // empty.
        Thread.sleep(1500);
        assertEquals("", main.getKeyword());
        // Once the main looper runs, the search moves on to Shop.
        assertTrue(Store.until(() -> content() instanceof Shop));
        main.onClick(main.findViewById(R.id.main_menu_home));
        content();
        main.onClick(main.findViewById(R.id.main_menu_about));
        Store.idle();
        // Back on About after visiting Home again, the count equals the baseline, so Home's
        // article listener was removed when Home was left.
        assertEquals(about, Store.listeners());
    }
}
