package com.oney.WebRTCModule;

/**
 * Stand-in for react-native-webrtc's WebRTCModule (it lives in the React Native host): its
 * track bookkeeping, as far as the app reads it.
 */
public class WebRTCModule {
    private final GetUserMediaImpl getUserMediaImpl = new GetUserMediaImpl();

    public void registerTrack(String trackId, AbstractVideoCaptureController controller) {
        getUserMediaImpl.registerTrack(trackId, controller);
    }
}
