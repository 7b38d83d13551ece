// Stand-in for Firebase Realtime Database (not served by any registry here): DatabaseError.
// The stand-in never cancels a listener, so nothing ever creates one.
package com.google.firebase.database;

public class DatabaseError {
}
