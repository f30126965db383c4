package com.oney.WebRTCModule;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for react-native-webrtc's GetUserMediaImpl: the local tracks by id. */
class GetUserMediaImpl {
    private final Map<String, TrackPrivate> tracks = new HashMap<>();

    void registerTrack(String trackId, AbstractVideoCaptureController controller) {
        tracks.put(trackId, new TrackPrivate(controller));
    }

    private static class TrackPrivate {
        /**
         * Unlike react-native-webrtc's, this TrackPrivate keeps only the capture controller, not
         * the track itself.
         */
        public final AbstractVideoCaptureController videoCaptureController;

        TrackPrivate(AbstractVideoCaptureController videoCaptureController) {
            this.videoCaptureController = videoCaptureController;
        }
    }
}
