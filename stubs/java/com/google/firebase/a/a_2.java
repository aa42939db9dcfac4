/*
 * Stand-in for the Firebase SDK's app initialisation (no Firebase here): there is nothing to set
 * up, so the call only lets the app's start run.
 */
package com.google.firebase.a;

import android.content.Context;

public class a_2 {

    public static void a(Context context) {
    }
}
