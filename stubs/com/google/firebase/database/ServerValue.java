// Stand-in for Firebase Realtime Database (not served by any registry here): ServerValue.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    // Placeholder the server replaces with its clock (a Long of milliseconds) when written.
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {}
}
