// Stands in for WebRTC's audio device module interface (org.webrtc.audio.AudioDeviceModule).
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
