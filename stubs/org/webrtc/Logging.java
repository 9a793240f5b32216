/*
 * Stand-in for WebRTC (org.webrtc), whose native library cannot load on the JVM: SDP and candidates are
 * opaque strings made here, and data channels carry their bytes through the replacement server's byte
 * relay on loopback (see PeerConnection). Only the members the app calls.
 */
package org.webrtc;

import android.util.Log;

/** The stand-in's log: off until enabled, then its events go to android.util.Log. */
public class Logging {
    /** Levels, most verbose first. */
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity level = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        level = severity;
    }

    static void log(Severity severity, String message) {
        if (level != Severity.LS_NONE && severity.compareTo(level) >= 0) Log.i("org.webrtc", message);
    }
}
