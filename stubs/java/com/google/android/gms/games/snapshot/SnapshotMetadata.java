/*
 * Stand-in for Play Games v2's snapshot metadata: not served. Only the unique name, by which the
 * stand-in store keys its snapshots.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;

    public SnapshotMetadata(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getUniqueName() {
        return uniqueName;
    }
}
