package com.oney.WebRTCModule;

import livekit.org.webrtc.VideoCapturer;

/** Stand-in for react-native-webrtc's AbstractVideoCaptureController: holds the track's capturer. */
public abstract class AbstractVideoCaptureController {
    protected VideoCapturer videoCapturer;
}
