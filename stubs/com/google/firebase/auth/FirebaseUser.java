// Stands in for Firebase Authentication's signed-in user (com.google.firebase.auth.FirebaseUser):
// an in-memory email/password account made by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final String email;
    final String password;
    private volatile String displayName;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    /** Email accounts here carry no photo. */
    public Uri getPhotoUrl() { return null; }

    /** Email accounts here carry no phone number. */
    public String getPhoneNumber() { return null; }

    /** Applied at once; the Task only reports completion. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.displayName;
        return FirebaseAuth.done(null);
    }
}
