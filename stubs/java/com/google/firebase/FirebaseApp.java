/*
 * Stand-in for the Firebase SDK's app initialisation (no Firebase here): there is nothing to set
 * up, so the call only lets the app's start run.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    /**
     * This returns nothing; Firebase's returns the FirebaseApp.
     */
    public static void initializeApp(Context context) {
    }
}
