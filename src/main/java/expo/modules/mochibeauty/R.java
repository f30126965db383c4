package expo.modules.mochibeauty;

public final class R {
    private R() {}
}
