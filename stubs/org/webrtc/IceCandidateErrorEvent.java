/*
 * Stand-in for WebRTC (org.webrtc), whose native library cannot load on the JVM: SDP and candidates are
 * opaque strings made here, and data channels carry their bytes through the replacement server's byte
 * relay on loopback (see PeerConnection). Only the members the app calls.
 */
package org.webrtc;

/** A failure to reach an ICE server; the stand-in reaches none, so it reports none. */
public final class IceCandidateErrorEvent {
    public final String url;
    public final int errorCode;
    public final String errorText;

    IceCandidateErrorEvent(String url, int errorCode, String errorText) {
        this.url = url;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }
}
