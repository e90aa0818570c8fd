/*
 * Stands in for Firebase Authentication's FirebaseAuth: email sign-in with no server and no stored
 * passwords; any well-formed email signs in as the user of that email, kept process-wide.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private static FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
    TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
    if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      source.setException(new IllegalArgumentException("The email address is badly formatted."));
    } else {
      final FirebaseUser user = new FirebaseUser(email.trim());
      currentUser = user;
      source.setResult(new AuthResult() {
        @Override
        public FirebaseUser getUser() {
          return user;
        }
      });
    }
    return source.getTask();
  }

  public void signOut() {
    currentUser = null;
  }
}
