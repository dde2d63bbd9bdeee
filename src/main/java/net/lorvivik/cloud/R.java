package net.lorvivik.cloud;

public final class R {
    private R() {
    }
}
