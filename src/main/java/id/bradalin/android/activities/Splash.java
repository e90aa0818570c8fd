/*
 * Launcher that signs a user in with email and password and then moves on to Main. A user who is
 * already signed in skips the form: onCreate hides it and calls start straight away. Otherwise
 * onClick checks the two fields, signs in, and calls start on success. start asks the inherited
 * checkRegistered, and its callback opens Main only on a yes answer.
 */
package id.bradalin.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;
import id.bradalin.android.main.Main;

/**
 * Splash: the launcher. A signed-in user goes on to Main, otherwise a sign-in form is shown.
 *
 */
public class Splash extends BradalinActivity implements View.OnClickListener {
    private BradalinApplication bradalin;

    /**
     * These are bound in onCreate and read by onClick and enableForm.
     */
    private EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bradalin = getBradalin();
        setContentView(R.layout.splash);
        setTitle(getString(R.string.app_name));

        email = findViewById(R.id.splash_email);
        password = findViewById(R.id.splash_password);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // The form is hidden before the check, so a signed-in user never sees it while
            // checkRegistered works.
            findViewById(R.id.splash_form).setVisibility(View.GONE);
            start(user);
        }
    }

    /**
     * Creates the member document the first time, then opens Main.
     */
    private void start(FirebaseUser user) {
        // With a no answer nothing happens here, and the screen stays as it is.
        checkRegistered(user, null, null, new RegisteredCallback() {
            @Override
            public void onFinish(boolean yes) {
                if (yes) {
                    startActivity(new Intent(Splash.this, Main.class));
                    // The slide_left pair is applied to the move into Main.
                    overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_leave);
                    // Finishing removes the launcher from the back stack, so back from Main does
                    // not return here.
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.splash_submit) {
            // Email is checked before password, and only the first empty field is reported and
            // focused. If both are empty, only the email message shows.
            if (email.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.activities_enter_email, Toast.LENGTH_LONG).show();
                email.requestFocus();
                return;
            }
            if (password.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.activities_enter_password, Toast.LENGTH_LONG).show();
                password.requestFocus();
                return;
            }
            // The form stays disabled while the sign-in request runs, so a second tap cannot start
            // another request. Only the failure branch turns it back on.
            enableForm(false);
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                start(task.getResult().getUser());
                            } else {
                                enableForm(true);
                                // The toast shows the exception message from FirebaseAuth as it
                                // is.
                                Toast.makeText(Splash.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Turns the email field, the password field and the submit button on or off together.
     */
    private void enableForm(boolean enable) {
        email.setEnabled(enable);
        password.setEnabled(enable);
        findViewById(R.id.splash_submit).setEnabled(enable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenClose(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }
}
