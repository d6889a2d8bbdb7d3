// Stands in for WebRTC's video decoder factory (org.webrtc.DefaultVideoDecoderFactory).
// Voice only: no video is ever decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
