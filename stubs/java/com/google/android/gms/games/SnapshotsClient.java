/*
 * Stand-in for Play Games v2's saved-games client: not served. Its store does the server's work
 * in memory, shared by all clients and keyed by a snapshot's unique name: open creates an empty
 * snapshot when asked to, commitAndClose stores what was written, discardAndClose drops it, and
 * delete removes the snapshot. Each opened snapshot works on its own copy of the stored bytes.
 * This store never reports a conflict. A name must be 1 to 100 of the characters a-z, A-Z, 0-9,
 * "-", ".", "_" and "~", or open fails. Answers come as served play-services Tasks.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    /** Committed bytes by unique name. */
    private static final Map<String, byte[]> store = new HashMap<>();

    SnapshotsClient() {
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        if (!fileName.matches("[A-Za-z0-9._~-]{1,100}")) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.DEVELOPER_ERROR, "Invalid snapshot name: " + fileName)));
        }
        byte[] data;
        synchronized (store) {
            data = store.get(fileName);
            if (data == null) {
                if (!createIfNotFound) {
                    return Tasks.forException(notFound(fileName));
                }
                data = new byte[0];
                store.put(fileName, data);
            }
        }
        return Tasks.forResult(new DataOrConflict<>(
                new Snapshot(new SnapshotMetadata(fileName), data.clone()), null));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata metadata = snapshot.getMetadata();
        byte[] data;
        try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        synchronized (store) {
            store.put(metadata.getUniqueName(), data);
        }
        return Tasks.forResult(metadata);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        String name = metadata.getUniqueName();
        synchronized (store) {
            if (store.remove(name) == null) {
                return Tasks.forException(notFound(name));
            }
        }
        return Tasks.forResult(name);
    }

    private static ApiException notFound(String name) {
        return new ApiException(new Status(CommonStatusCodes.ERROR, "Snapshot not found: " + name));
    }

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static final class SnapshotConflict {
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
