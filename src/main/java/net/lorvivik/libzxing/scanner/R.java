package net.lorvivik.libzxing.scanner;

public final class R {

	private R() {
	}
}
