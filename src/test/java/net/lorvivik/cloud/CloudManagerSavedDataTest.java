package net.lorvivik.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.MyNativeActivity;
import android.os.Looper;

import com.google.android.gms.games.PlayersClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Cloud saves on Play Games saved games, through CloudManager's facade (GdcCloudInit 2). */
@RunWith(RobolectricTestRunner.class)
public class CloudManagerSavedDataTest {
	private static final int CLOUD_BASE_SAVEDGAMES = 2;

	/** Starts the app as the given player; its onCreate calls CloudManager.Initialize. */
	private static void startApp(String playerId) {
		PlayersClient.setCurrentPlayerId(playerId);
		Robolectric.buildActivity(MyNativeActivity.class).setup();
	}

	/** GdcCloudInit, then the main loop runs the sign-in and authorization callbacks. */
	private static void cloudInit() {
		assertEquals(0, CloudManager.GdcCloudInit(CLOUD_BASE_SAVEDGAMES));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs a cloud call on a worker thread, as the engine does: it blocks on callbacks that run on
	 * the main loop, so the main loop is idled until the worker ends (at most 10 s).
	 */
	private static <T> T onWorker(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Thread worker = new Thread(task);
		worker.start();
		long deadline = System.nanoTime() + 10_000_000_000L;
		while (worker.isAlive() && System.nanoTime() < deadline) {
			idle();
			worker.join(5);
		}
		assertFalse("cloud call did not end", worker.isAlive());
		return task.get();
	}

	private static byte[] saved(byte[] header, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n : new int[] {header.length, body.length}) {
			for (int i = 0; i < 4; i++) {
				out.write(n >> (8 * i));
			}
		}
		out.write(header, 0, header.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	@Test
	public void signsInWritesReadsAndDeletesSaves() throws Exception {
		startApp("player-1");
		cloudInit();
		assertEquals(1, CloudManager.GdcGetLogined());
		CloudManager.GdcSetEnableCloud(1);
		assertEquals(1, CloudManager.GdcGetEnableCloud());

		byte[] header1 = {1, 2, 3};
		byte[] body1 = {4, 5};
		byte[] header2 = new byte[300];
		header2[299] = 9;
		byte[] body2 = {};
		assertEquals(0, (int) onWorker(() -> CloudManager.GdcWriteToCloud("save1", header1, body1)));
		assertEquals(0, (int) onWorker(() -> CloudManager.GdcWriteToCloud("save2", header2, body2)));

		assertArrayEquals(saved(header1, body1), onWorker(() -> CloudManager.GdcReadFromCloud("save1")));
		byte[] read2 = onWorker(() -> CloudManager.GdcReadFromCloud("save2"));
		assertArrayEquals(new byte[] {0x2C, 0x01, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(read2, 8));
		assertArrayEquals(saved(header2, body2), read2);

		assertEquals(0, (int) onWorker(() -> CloudManager.GdcDeleteCloud("save1")));
		// A save that is not there is opened as a new, empty snapshot: zero bytes, not null.
		assertArrayEquals(new byte[0], onWorker(() -> CloudManager.GdcReadFromCloud("save1")));
		assertArrayEquals(saved(header2, body2), onWorker(() -> CloudManager.GdcReadFromCloud("save2")));
		// A save that cannot be opened (a space is not allowed in its name) fails: null, not zero bytes.
		assertNull(onWorker(() -> CloudManager.GdcReadFromCloud("save 3")));
	}

	@Test
	public void playerThatCannotBeFetchedLeavesTheAppSignedOut() {
		startApp(null);
		cloudInit();
		assertEquals(0, CloudManager.GdcGetLogined());
	}

	@Test
	public void disabledCloudRefusesCallsAndTheSwitchIsKeptAcrossInit() {
		startApp("player-1");
		cloudInit();
		CloudManager.GdcSetEnableCloud(1);
		cloudInit();
		assertEquals(1, CloudManager.GdcGetEnableCloud());
		CloudManager.GdcSetEnableCloud(0);
		cloudInit();
		assertEquals(0, CloudManager.GdcGetEnableCloud());

		assertEquals(-1, CloudManager.GdcWriteToCloud("save1", new byte[1], new byte[1]));
		assertNull(CloudManager.GdcReadFromCloud("save1"));
		assertEquals(-1, CloudManager.GdcDeleteCloud("save1"));
	}

	/**
	 * Robolectric shares one sandbox (and so CloudManager's statics) among tests of the same
	 * configuration; a configuration of its own gives this test a sandbox where no activity ever
	 * started, so CloudManager.Initialize has not run. (The package named is one this test never
	 * reaches; only the distinct configuration matters.)
	 */
	@Test
	@Config(instrumentedPackages = "com.google.android.gms.games")
	public void cloudInitBeforeInitializeFails() {
		assertEquals(-1, CloudManager.GdcCloudInit(CLOUD_BASE_SAVEDGAMES));
	}

	@Test
	public void anotherPlayerIsReportedUntilAdmitted() {
		startApp("player-1");
		cloudInit();
		assertEquals(0, CloudManager.GdcGetUserChanged());
		assertEquals(0, CloudManager.GdcAdmitUserChange());

		startApp("player-2");
		cloudInit();
		assertEquals(1, CloudManager.GdcGetUserChanged());
		assertEquals(0, CloudManager.GdcAdmitUserChange());
		assertEquals(0, CloudManager.GdcGetUserChanged());

		// Once admitted, the new player signing in again is not another user.
		cloudInit();
		assertEquals(0, CloudManager.GdcGetUserChanged());
	}
}
