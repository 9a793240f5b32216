/*
 * Stand-in for WebRTC (org.webrtc), whose native library cannot load on the JVM: SDP and candidates are
 * opaque strings made here, and data channels carry their bytes through the replacement server's byte
 * relay on loopback (see PeerConnection). Only the members the app calls.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A data channel: one websocket to the relay, opened by its {@link PeerConnection} once both descriptions
 * are set. It is OPEN as soon as the relay takes the socket (the relay queues frames until the other end
 * comes); messages keep their binary/text kind.
 */
public class DataChannel {
    /** Channel options; channels pair by {@link #id}. */
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated;
        public int id = -1;
    }

    /** One message. */
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /** Channel events, called on the relay socket's thread. */
    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    /** Channel states. */
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final int id;
    private final PeerConnection connection;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    private WebSocket socket;

    DataChannel(PeerConnection connection, int id) {
        this.connection = connection;
        this.id = id;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /** Queues the buffer's remaining bytes on the relay socket; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        WebSocket target;
        synchronized (this) {
            target = socket;
        }
        if (state != State.OPEN || target == null) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        return buffer.binary
                ? target.send(ByteString.of(bytes))
                : target.send(new String(bytes, StandardCharsets.UTF_8));
    }

    /** Frees the channel; with nothing native here, that is closing it. */
    public void dispose() {
        close();
    }

    public void close() {
        WebSocket target;
        synchronized (this) {
            target = socket;
        }
        if (changeState(State.CLOSED) && target != null) target.close(1000, "closed");
    }

    /** Opens the relay socket at url; a null url (no relay known) closes the channel. */
    synchronized void connect(OkHttpClient client, String url) {
        if (state == State.CLOSED || socket != null) return;
        if (url == null) {
            lost();
            return;
        }
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (changeState(State.OPEN)) connection.channelOpened();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                deliver(text.getBytes(StandardCharsets.UTF_8), false);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                deliver(bytes.toByteArray(), true);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                lost();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
                lost();
            }
        });
    }

    private void lost() {
        if (changeState(State.CLOSED)) connection.channelLost();
    }

    private void deliver(byte[] bytes, boolean binary) {
        Observer current = observer;
        if (current != null && state == State.OPEN) current.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    }

    /** Moves to next and tells the observer; false when already there or closed. */
    private boolean changeState(State next) {
        synchronized (this) {
            if (state == next || state == State.CLOSED) return false;
            state = next;
        }
        Observer current = observer;
        if (current != null) current.onStateChange();
        return true;
    }
}
