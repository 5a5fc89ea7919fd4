/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package quabevia.qh.com.quabevia;

import android.util.Log;

public class DebugLog {

    public static final String TAG = "Quabevia";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
