// Stand-in for Firebase Auth's GoogleAuthProvider (a sign-in service, not served here):
// turns Google sign-in tokens into a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, accessToken);
    }
}
