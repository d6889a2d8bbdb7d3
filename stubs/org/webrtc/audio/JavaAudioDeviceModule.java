// Stands in for WebRTC's Java audio device module (org.webrtc.audio.JavaAudioDeviceModule).
// No microphone or speaker is opened; it only keeps its settings and whether it was released.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {

    private final boolean hardwareEchoCanceler;
    private final boolean hardwareNoiseSuppressor;
    private boolean released;

    private JavaAudioDeviceModule(boolean hardwareEchoCanceler, boolean hardwareNoiseSuppressor) {
        this.hardwareEchoCanceler = hardwareEchoCanceler;
        this.hardwareNoiseSuppressor = hardwareNoiseSuppressor;
    }

    public static Builder builder(Context context) { return new Builder(); }

    @Override public void release() { released = true; }

    public static class Builder {
        private boolean echoCanceler = true;
        private boolean noiseSuppressor = true;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            echoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            noiseSuppressor = use;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(echoCanceler, noiseSuppressor);
        }
    }
}
