/*
 * Runs the app end to end under Robolectric. It starts the stub shipping server and points Http at
 * it, resets the test Firestore and fills it with the sample store, then fills in and submits the
 * sign-in form on Splash. The activity Splash starts is built from its intent. The run waits until
 * every shown image has a picture, prints the texts under main_content, and writes a PNG of the
 * whole window. images and texts walk the view tree for those two steps.
 */
package id.bradalin.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.bradalin.android.activities.Splash;
import id.bradalin.android.core.Http;
import id.bradalin.android.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.rajaongkir.RajaOngkirServer;

/**
 * The start: the launcher activity in Robolectric, its host. Signs the sample member in through the
 * sign-in form, reaches Main, prints the home screen's texts and saves its picture to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The stub's address replaces Http.RAJA_ONGKIR, so the app's calls reach this server. The
        // server is stopped at the end.
        RajaOngkirServer server = RajaOngkirServer.start(0);
        Http.RAJA_ONGKIR = server.getUrl();
        // Reset runs before load, so no earlier documents or sign-in carry over.
        Store.reset();
        Store.load();

        // setup() runs create, start and resume. No user is signed in after the reset, so the form
        // stays visible.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ((TextView) splash.findViewById(R.id.splash_email)).setText(Store.MEMBER);
        ((TextView) splash.findViewById(R.id.splash_password)).setText("secret");
        // Sign-in completes asynchronously. The next line idles the main looper until Splash has
        // started another activity or is finishing, for ten seconds at most.
        splash.findViewById(R.id.splash_submit).performClick();
        Store.until(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Main is built from the intent Splash started, so it gets the same extras as on a device.
        final Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Pictures load on background threads, so the run waits until no visible ImageView is left
        // without a drawable.
        Store.until(() -> images(main.getWindow().getDecorView()) == 0);

        List<String> texts = new ArrayList<>();
        texts(main.findViewById(R.id.main_content), texts);
        System.out.println("Home screen of " + Store.MEMBER + ":");
        for (String text : texts) {
            System.out.println("  " + text);
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap is sized to the laid-out window. At w360dp-h640dp and xhdpi, which is two
        // pixels per dp, that is about 720×1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws. PNG is lossless, so
        // the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home.png");
        server.stop();
    }

    /** Shown image views that have no picture yet. */
    private static int images(View view) {
        // Invisible and gone views, along with their children, are not counted, so hidden
        // placeholders do not hold up the wait.
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        // An ImageView counts as 1 while it has no drawable yet.
        int count = view instanceof ImageView && ((ImageView) view).getDrawable() == null ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += images(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    /**
     * Walks the tree depth-first in child order, collecting only visible views with non-empty
     * text. Buttons and edit fields are TextViews too, so their text is listed as well.
     */
    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
