/*
 * Stand-in for WebRTC (org.webrtc), whose native library cannot load on the JVM: SDP and candidates are
 * opaque strings made here, and data channels carry their bytes through the replacement server's byte
 * relay on loopback (see PeerConnection). Only the members the app calls.
 */
package org.webrtc;

/** One ICE candidate line. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
