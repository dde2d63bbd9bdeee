/*
 * Tracks which snapshot names are open in one shared instance and makes work on a name wait until
 * its previous use has ended. open marks a name before calling the client. The commit, discard and
 * delete wrappers, and a failed open, clear that mark through setClosed. setClosed also completes
 * every task that waitForClosed queued for that name. An open of a name that is already marked
 * chains onto waitForClosed and tries again, so opens of one name run one after another. The sets
 * are guarded by the instance's monitor, and waiter tasks are completed outside it.
 */
package net.lorvivik.cloud;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serialises the use of one snapshot name: a name is open from open() until its commitAndClose,
 * discardAndClose or delete has finished (or the open failed). waitForClosed completes once the
 * name is not open, and an open of a name that is already open waits for it to close first.
 */
public class SnapshotCoordinator {
	/**
	 * Every getInstance caller gets this object, so they all see the same open names and waiters.
	 */
	private static final SnapshotCoordinator theInstance = new SnapshotCoordinator();

	private final Set<String> openNames = new HashSet<>();
	/**
	 * A name has an entry only while some caller waits for it to close; setClosed removes the
	 * whole list at once.
	 */
	private final Map<String, List<TaskCompletionSource<Result>>> closeWaiters = new HashMap<>();

	public static SnapshotCoordinator getInstance() {
		return theInstance;
	}

	/**
	 * When the name is not open, this returns a task that has already succeeded; otherwise it
	 * returns a pending task that setClosed completes. The check and the enqueue use the same lock
	 * as setClosed, so a close cannot fall between them and leave a waiter pending for good.
	 */
	public Task<Result> waitForClosed(String name) {
		synchronized (this) {
			if (openNames.contains(name)) {
				TaskCompletionSource<Result> waiter = new TaskCompletionSource<>();
				List<TaskCompletionSource<Result>> waiters = closeWaiters.get(name);
				if (waiters == null) {
					waiters = new ArrayList<>();
					closeWaiters.put(name, waiters);
				}
				waiters.add(waiter);
				return waiter.getTask();
			}
		}
		return Tasks.forResult((Result) Status.RESULT_SUCCESS);
	}

	public Task<DataOrConflict<Snapshot>> open(final SnapshotsClient client, final String name,
			final boolean createIfNotFound) {
		synchronized (this) {
			// The name is marked under the lock before the client call, so a second open waits
			// even while the first client open is still running.
			if (!openNames.contains(name)) {
				openNames.add(name);
				return client.open(name, createIfNotFound).continueWithTask(task -> {
					// A failed open releases the name at once, since no close call will follow it;
					// a successful open keeps the name until a close wrapper runs.
					if (!task.isSuccessful()) {
						setClosed(name);
					}
					return task;
				});
			}
		}
		// Another user holds the name: try again once it is closed.
		return waitForClosed(name).continueWithTask(task -> open(client, name, createIfNotFound));
	}

	public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot,
			SnapshotMetadataChange change) {
		final String name = snapshot.getMetadata().getUniqueName();
		// continueWithTask runs whether the commit succeeded or failed, so the name is released on
		// either outcome and the client's task is passed on unchanged.
		return client.commitAndClose(snapshot, change).continueWithTask(task -> {
			setClosed(name);
			return task;
		});
	}

	public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
		final String name = snapshot.getMetadata().getUniqueName();
		return client.discardAndClose(snapshot).continueWithTask(task -> {
			setClosed(name);
			return task;
		});
	}

	public Task<String> delete(SnapshotsClient client, SnapshotMetadata metadata) {
		final String name = metadata.getUniqueName();
		return client.delete(metadata).continueWithTask(task -> {
			setClosed(name);
			return task;
		});
	}

	/**
	 * The mark and the waiter list are removed together under the lock, and the waiters are
	 * completed after it is released. A waiter whose continuation calls open may find the name
	 * marked again by another opener, and then it simply queues once more.
	 */
	private void setClosed(String name) {
		List<TaskCompletionSource<Result>> waiters;
		synchronized (this) {
			openNames.remove(name);
			waiters = closeWaiters.remove(name);
		}
		if (waiters != null) {
			for (TaskCompletionSource<Result> waiter : waiters) {
				waiter.setResult(Status.RESULT_SUCCESS);
			}
		}
	}
}
