package io.livekit.reactnative.expo;

public final class R {
    private R() {}
}
