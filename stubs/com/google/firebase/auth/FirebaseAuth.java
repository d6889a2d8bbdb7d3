// Stands in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): email/password
// accounts held in memory for the whole process. No mail is sent and nothing leaves the device.
// Auth state listeners are called synchronously: once when added, then on each sign-in and
// sign-out, on the thread that caused the change. Task results complete on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Accounts by lower-cased email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser current;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return current; }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (accounts) {
            // A null or badly formed email or a null password gives a failed Task here; Firebase
            // throws IllegalArgumentException for a null or empty email or password.
            if (email == null || !EMAIL.matcher(email).matches())
                return failed("The email address is badly formatted.");
            if (accounts.containsKey(key(email)))
                return failed("The email address is already in use by another account.");
            if (password == null || password.length() < 6)
                return failed("The given password is invalid. Password should be at least 6 characters.");
            user = new FirebaseUser(newUid(), email, password);
            accounts.put(key(email), user);
        }
        setCurrent(user);
        return done(new AuthResult(user));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (accounts) {
            // A null email or password ends in a failed Task here, where Firebase throws
            // IllegalArgumentException.
            user = email == null ? null : accounts.get(key(email));
        }
        if (user == null)
            return failed("There is no user record corresponding to this identifier.");
        if (!user.password.equals(password))
            return failed("The password is invalid or the user does not have a password.");
        setCurrent(user);
        return done(new AuthResult(user));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (accounts) {
            // A null email gives a failed Task; Firebase throws IllegalArgumentException.
            if (email == null || !accounts.containsKey(key(email)))
                return failed("There is no user record corresponding to this identifier.");
        }
        return done(null);
    }

    public void signOut() { setCurrent(null); }

    /** For tests only, after a test: forgets every account, the signed-in user and the listeners. */
    public static void resetForTests() {
        INSTANCE.listeners.clear();
        synchronized (INSTANCE.accounts) { INSTANCE.accounts.clear(); }
        INSTANCE.current = null;
    }

    private void setCurrent(FirebaseUser user) {
        FirebaseUser before = current;
        current = user;
        if (before == user) return;
        for (AuthStateListener l : listeners) l.onAuthStateChanged(this);
    }

    private String newUid() {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 28; i++) sb.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
            String uid = sb.toString();
            boolean used = false;
            for (FirebaseUser u : accounts.values()) used |= u.getUid().equals(uid);
            if (!used) return uid;
        }
    }

    private static String key(String email) { return email.toLowerCase(Locale.ROOT); }

    /**
     * The Task is already complete when returned; Firebase's sign-in and sign-up Tasks complete
     * later.
     */
    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> src = new TaskCompletionSource<>();
        src.setResult(result);
        return src.getTask();
    }

    private static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> src = new TaskCompletionSource<>();
        src.setException(new Exception(message));
        return src.getTask();
    }
}
