// Stands in for WebRTC's factory (org.webrtc.PeerConnectionFactory): makes in-memory audio sources,
// tracks and peer connections. No native library, device or network is used.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.UUID;

/**
 * Creates plain Java objects, and initialize only sets a flag; unlike WebRTC, no native library
 * loads, and initialization options, factory options, constraints and RTC configuration are
 * ignored.
 */
public class PeerConnectionFactory {

    private static volatile boolean initialized;

    private final AudioDeviceModule audioDeviceModule;
    private boolean disposed;

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public static class InitializationOptions {
        final boolean enableInternalTracer;

        private InitializationOptions(boolean enableInternalTracer) {
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            private boolean enableInternalTracer;

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(enableInternalTracer);
            }
        }
    }

    public static void initialize(InitializationOptions options) { initialized = true; }

    public static class Options {}

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        public Builder setOptions(Options options) { return this; }

        public Builder setAudioDeviceModule(AudioDeviceModule module) {
            audioDeviceModule = module;
            return this;
        }

        /** Voice only: the video factories are taken and not used. */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called"
                        + " before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    public synchronized AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public synchronized AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        // The source is ignored, whereas a WebRTC track takes its audio from it.
        return new AudioTrack(id);
    }

    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
                                                            PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(observer);
    }

    public synchronized void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    static String randomId() { return UUID.randomUUID().toString().replace("-", ""); }
}
