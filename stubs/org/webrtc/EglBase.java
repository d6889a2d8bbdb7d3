// Stands in for WebRTC's EGL holder (org.webrtc.EglBase). Voice only: no GL context is made.
package org.webrtc;

public class EglBase {

    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
