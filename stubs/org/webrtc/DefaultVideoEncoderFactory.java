// Stands in for WebRTC's video encoder factory (org.webrtc.DefaultVideoEncoderFactory).
// Voice only: no video is ever encoded.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {}
}
