/*
 * Stand-in for Play Games v2's snapshot contents: not served. The bytes of an opened snapshot,
 * read and replaced in memory until the snapshot is committed or discarded.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
