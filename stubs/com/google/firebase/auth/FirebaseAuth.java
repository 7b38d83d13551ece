// Stand-in for Firebase Auth (a sign-in service, not served here): accounts and the signed-in
// user live in memory. A sign-in answers with a real Task that completes later on the main thread, as
// the service's answer comes over the network; the current user changes only then.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FirebaseAuth {

    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    // State lives as long as the running Android application: one instance per
    // ActivityThread.currentApplication(), a new one when that object changes
    // (under Robolectric every test is a new application, so it starts with no accounts).
    private static Application instanceApp;
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> emailUsers = new HashMap<>();   // e-mail -> user
    private final Map<String, String> passwords = new HashMap<>();          // e-mail -> password
    private final Map<String, FirebaseUser> googleUsers = new HashMap<>();  // Google id -> user
    private final Set<String> uids = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAuth();
            instanceApp = app;
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Fails when the e-mail is already registered; else makes the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = emailKey(email);
        checkNotEmpty(key, password);
        if (emailUsers.containsKey(key)) {
            return fail("The email address is already in use by another account.");
        }
        FirebaseUser user = newUser();
        emailUsers.put(key, user);
        passwords.put(key, password);
        return signIn(user);
    }

    /** Succeeds only with the account's own password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = emailKey(email);
        checkNotEmpty(key, password);
        FirebaseUser user = emailUsers.get(key);
        if (user == null || password == null || !password.equals(passwords.get(key))) {
            return fail("The e-mail or password is invalid.");
        }
        return signIn(user);
    }

    /** Signs in the account bound to the credential's Google identity, made on first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String id = credential == null ? null : credential.identity();
        if (id == null) {
            return fail("The credential carries no token.");
        }
        FirebaseUser user = googleUsers.get(id);
        if (user == null) {
            user = newUser();
            googleUsers.put(id, user);
        }
        return signIn(user);
    }

    // An empty e-mail or password is refused at once, before any request: the call throws.
    private static void checkNotEmpty(String email, String password) {
        if (email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("The e-mail and password must not be empty.");
        }
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        return later(user, null);
    }

    private Task<AuthResult> fail(String message) {
        return later(null, new Exception(message));
    }

    // Completes the Task later on the main thread: with the user, who is signed in only then, or with the failure.
    private Task<AuthResult> later(FirebaseUser user, Exception failure) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) {
                source.setException(failure);
                return;
            }
            synchronized (this) {
                currentUser = user;
            }
            source.setResult(new AuthResult(user));
        });
        return source.getTask();
    }

    // E-mail addresses match without regard to case.
    private static String emailKey(String email) {
        return email == null ? "" : email.toLowerCase(Locale.ROOT);
    }

    // A new user with a unique 28-character uid, shaped like Firebase's.
    private FirebaseUser newUser() {
        String uid;
        do {
            StringBuilder sb = new StringBuilder(28);
            for (int i = 0; i < 28; i++) {
                sb.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            }
            uid = sb.toString();
        } while (!uids.add(uid));
        return new FirebaseUser(uid);
    }
}
