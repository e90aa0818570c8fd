/*
 * Stands in for Firebase Authentication's FirebaseUser: an email-and-password user, whose uid is
 * derived from the email, with no display name, phone number or photo.
 */
package com.google.firebase.auth;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
  private final String email;

  FirebaseUser(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public String getUid() {
    return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
  }

  public String getProviderId() {
    return "firebase";
  }

  public String getDisplayName() {
    return null;
  }

  public String getPhoneNumber() {
    return null;
  }

  public Uri getPhotoUrl() {
    return null;
  }
}
