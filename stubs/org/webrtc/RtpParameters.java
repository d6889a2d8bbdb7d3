// Stands in for WebRTC's sender parameters (org.webrtc.RtpParameters): the encodings and whether
// each is active.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {

    public static class Encoding {
        public boolean active = true;
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {}
}
