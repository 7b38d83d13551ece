// Stand-in for Firebase Auth's AuthCredential (a sign-in service, not served here):
// a provider's tokens, handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;
    private final String idToken;
    private final String accessToken;

    AuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    // The identity the tokens stand for (the id token identifies the account), or null.
    String identity() {
        String token = idToken != null ? idToken : accessToken;
        return token == null ? null : provider + ":" + token;
    }
}
