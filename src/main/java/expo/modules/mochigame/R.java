package expo.modules.mochigame;

public final class R {
    private R() {}
}
