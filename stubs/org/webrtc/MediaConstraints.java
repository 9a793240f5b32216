/*
 * Stand-in for WebRTC (org.webrtc), whose native library cannot load on the JVM: SDP and candidates are
 * opaque strings made here, and data channels carry their bytes through the replacement server's byte
 * relay on loopback (see PeerConnection). Only the members the app calls.
 */
package org.webrtc;

/** Constraints for an offer or answer; the stand-in takes none. */
public class MediaConstraints {
    public MediaConstraints() {
    }
}
