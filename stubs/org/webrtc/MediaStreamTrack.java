// Stands in for WebRTC's media track (org.webrtc.MediaStreamTrack): an id and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {

    /**
     * Only the audio type exists here; the library also has MEDIA_TYPE_VIDEO.
     */
    public enum MediaType { MEDIA_TYPE_AUDIO }

    final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public synchronized boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    public synchronized void dispose() {
        checkNotDisposed();
        disposed = true;
    }

    synchronized void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
