/*
 * Writes tunnel state changes and errors to the Android log under one tag, which tests read back
 * to check that a state was reported.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

/** Logs each connection state and error of the tunnels. */
public class VpnStatus {
    private static final String TAG = "OpenVPNStatus";

    public static void updateStateString(String state, String message, int resId,
                                         ConnectionStatus level) {
        // The line holds the state, then the level, then a colon and the message; an empty message
        // drops the colon, so each line starts with the state name. The message must not be null,
        // since isEmpty is called on it.
        Log.i(TAG, state + " " + level + (message.isEmpty() ? "" : ": " + message));
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
