/*
 * Drives the sign-in screen, Splash, through Robolectric and checks where each submitted form
 * leads. Each test starts from Store.reset and Store.load and then a freshly set-up Splash. The
 * shared path is submit: it fills both fields, clicks submit, then runs Store.idle so queued work
 * finishes before anything is asserted. The first test follows a sign-in into Main and a logout
 * back to Splash, and the second checks the form errors in order. The last two call
 * checkRegistered directly to see what it answers and what it writes to the member document.
 */
package id.bradalin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import id.bradalin.android.R;
import id.bradalin.android.Store;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.main.Main;
import id.bradalin.android.main.frament.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Splash splash;

    @Before
    public void setUp() throws Exception {
        // Reset and load run before the Splash is built, so the screen starts from the same store
        // data in every test.
        Store.reset();
        Store.load();
        splash = Robolectric.buildActivity(Splash.class).setup().get();
    }

    private void submit(String email, String password) {
        ((EditText) splash.findViewById(R.id.splash_email)).setText(email);
        ((EditText) splash.findViewById(R.id.splash_password)).setText(password);
        splash.findViewById(R.id.splash_submit).performClick();
        // Without this idle, the click's asynchronous work may still be pending, and the toast,
        // focus or started activity that callers assert would not be settled yet.
        Store.idle();
    }

    /**
     * Signs in with the fixed password and reads the current user straight after; tests use the
     * returned user for its uid and pass it into checkRegistered.
     */
    private static FirebaseUser user(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    @Test
    public void signInOpensMainAndLogoutReturnsToSplash() throws Exception {
        // A valid sign-in starts Main and finishes the Splash in the same step.
        submit(Store.MEMBER, "secret");
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Main is built from the very intent Splash started.
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        main.onClick(main.findViewById(R.id.main_menu_account));
        Store.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof Account);
        main.findViewById(R.id.main_account_logout).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals(Splash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInFormChecksInOrder() {
        EditText email = splash.findViewById(R.id.splash_email);
        EditText password = splash.findViewById(R.id.splash_password);
        // Focus is put on the password first, so the next check proves that an empty email moves
        // focus back to the email field.
        password.requestFocus();
        submit("", "");
        assertEquals(splash.getString(R.string.activities_enter_email), ShadowToast.getTextOfLatestToast());
        assertTrue(email.hasFocus());

        submit(Store.MEMBER, "");
        assertEquals(splash.getString(R.string.activities_enter_password), ShadowToast.getTextOfLatestToast());
        assertTrue(password.hasFocus());

        // A non-empty but malformed email passes the form checks and fails in Firebase Auth, whose
        // message becomes the toast; the email field is enabled again and no activity starts.
        submit("ayu", "secret");
        assertEquals("The email address is badly formatted.", ShadowToast.getTextOfLatestToast());
        assertTrue(email.isEnabled());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void checkRegisteredLooksUpOrCreates() {
        final List<Boolean> answers = new ArrayList<>();
        BradalinActivity.RegisteredCallback callback = new BradalinActivity.RegisteredCallback() {
            @Override
            public void onFinish(boolean yes) {
                answers.add(yes);
            }
        };
        FirebaseUser user = user("new@example.com");

        // The two-argument form only looks the member up: it answers false and, as checked next,
        // creates no document.
        splash.checkRegistered(user, callback);
        Store.idle();
        assertEquals(false, answers.get(0));
        assertFalse(Store.read("member/new@example.com").exists());

        // The four-argument form with a null provider and id creates the missing member document
        // with the email, the Auth uid and a timestamp, and answers true.
        splash.checkRegistered(user, null, null, callback);
        Store.idle();
        assertEquals(true, answers.get(1));
        DocumentSnapshot member = Store.read("member/new@example.com");
        assertEquals("new@example.com", member.getString("memberEmail"));
        assertEquals(user.getUid(), member.getString("memberUid"));
        assertNotNull(member.get("memberTimestamp"));
        // The created member is also handed to the application, which getMember returns
        // afterwards.
        assertEquals("new@example.com", ((BradalinApplication) RuntimeEnvironment.getApplication()).getMember().getString("memberEmail"));
    }

    @Test
    public void checkRegisteredWritesReturningMemberUid() {
        final List<Boolean> answers = new ArrayList<>();
        FirebaseUser user = user(Store.MEMBER);
        // For a member already in the fixtures, the Google provider with an id answers true and
        // writes the current uid and the id under memberGoogle, while the stored name stays as it
        // was.
        splash.checkRegistered(user, BradalinActivity.AuthProvider.Google, "g-42", new BradalinActivity.RegisteredCallback() {
            @Override
            public void onFinish(boolean yes) {
                answers.add(yes);
            }
        });
        Store.idle();
        assertEquals(true, answers.get(0));
        DocumentSnapshot member = Store.read("member/" + Store.MEMBER);
        assertEquals(user.getUid(), member.getString("memberUid"));
        assertEquals("g-42", member.getString("memberGoogle"));
        assertEquals("Ayu Lestari", member.getString("memberName"));
    }
}
