/*
 * Drives CloudManager's Drive backend (GdcCloudInit(1)) end to end under Robolectric, against a
 * DriveServerStandIn on loopback whose address reaches the client through the drive.rootUrl system
 * property. Each test gets a new server, a new MyNativeActivity and two Google accounts. A login
 * runs off the main thread and opens the account picker (request 1101) on the activity. It ends
 * once the picked account is handed back, so tests poll with await while the main looper idles.
 * Outcomes are read back through GdcGetLogined, GdcGetLoginCancelReason and GdcGetUserChanged.
 */
package net.lorvivik.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.MyNativeActivity;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudManagerGoogleDriveTest {
	private static final String ALICE = "alice@example.com";
	private static final String BOB = "bob@example.com";

	private DriveServerStandIn server;
	private MyNativeActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new DriveServerStandIn();
		// Set before the activity and the cloud init, so the Drive client finds this test's
		// server, whose port is chosen anew each time because it is bound to port 0.
		System.setProperty("drive.rootUrl", server.url());
		activity = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
		AccountManager accounts = AccountManager.get(activity);
		// Picker results below name one of these two; a name outside them, as carol later, cannot
		// get a token.
		shadowOf(accounts).addAccount(new Account(ALICE, "com.google"));
		shadowOf(accounts).addAccount(new Account(BOB, "com.google"));
		// Backend 1 is the one tested here; 0 is success.
		assertEquals(0, CloudManager.GdcCloudInit(1));
		// The switch is static while the stored setting is new each test; the login thread reloads
		// the stored one, so tests enable the cloud before they log in.
		CloudManager.GdcSetEnableCloud(0);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("drive.rootUrl");
	}

	/** Idles the main looper until the condition gives a non-null, non-false value (10 s at most). */
	private static <T> T await(Supplier<T> condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		T value;
		// Null and Boolean.FALSE both count as not yet, so the same helper waits on a boolean
		// check and on a value that appears, such as the next started activity.
		while ((value = condition.get()) == null || Boolean.FALSE.equals(value)) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Idling runs what the login thread posted to the main looper, such as starting the
			// picker; the sleep leaves that thread time to go on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return value;
	}

	/** Starts a login and waits for the account picker it opens. */
	private ShadowActivity.IntentForResult loginToPicker() throws InterruptedException {
		assertEquals(0, CloudManager.GdcCloudLogin());
		ShadowActivity.IntentForResult picker = await(() -> shadowOf(activity).getNextStartedActivityForResult());
		// 1101 is the picker's request code; 1102, used in a test below, is the authorization
		// request.
		assertEquals(1101, picker.requestCode);
		return picker;
	}

	private void loginWithPicker(String account) throws InterruptedException {
		ShadowActivity.IntentForResult picker = loginToPicker();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
			new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		// The picked account only starts the rest of the login on its thread, so the test waits
		// until that thread reports success.
		await(() -> CloudManager.GdcGetLogined() == 1);
	}

	private static void assertCombined(byte[] combined, byte[] src, byte[] content) {
		// Expected layout: a little-endian 32-bit src length, a 32-bit content length, then src
		// and content. For src1 (300 bytes) and content1 (3 bytes) the header is 2C 01 00 00 03 00
		// 00 00 and the total is 311. The expected header built here covers src lengths below
		// 65536 and content lengths below 256 only.
		assertEquals(8 + src.length + content.length, combined.length);
		assertArrayEquals(new byte[] {(byte) src.length, (byte) (src.length >> 8), 0, 0,
			(byte) content.length, 0, 0, 0}, Arrays.copyOf(combined, 8));
		assertArrayEquals(src, Arrays.copyOfRange(combined, 8, 8 + src.length));
		assertArrayEquals(content, Arrays.copyOfRange(combined, 8 + src.length, combined.length));
	}

	@Test
	public void logsInWritesReadsAndDeletesOnDrive() throws Exception {
		CloudManager.GdcSetEnableCloud(1);
		loginWithPicker(ALICE);
		byte[] src1 = new byte[300];
		Arrays.fill(src1, (byte) 7);
		byte[] content1 = {1, 2, 3};
		byte[] src2 = {9};
		byte[] content2 = {4, 5};
		assertEquals(0, CloudManager.GdcWriteToCloud("slot1", src1, content1));
		assertEquals(0, CloudManager.GdcWriteToCloud("slot2", src2, content2));
		// Listed newest first, so the later save comes first.
		assertEquals(List.of("slot2.combined", "slot1.combined"), server.fileNames());
		assertCombined(CloudManager.GdcReadFromCloud("slot1"), src1, content1);
		assertCombined(CloudManager.GdcReadFromCloud("slot2"), src2, content2);
		// Saving a slot again replaces its file.
		assertEquals(0, CloudManager.GdcWriteToCloud("slot1", src2, content1));
		// The rewrite makes slot1 the newest and still leaves one file per slot.
		assertEquals(List.of("slot1.combined", "slot2.combined"), server.fileNames());
		assertCombined(CloudManager.GdcReadFromCloud("slot1"), src2, content1);

		assertEquals(0, CloudManager.GdcDeleteCloud("slot1"));
		assertEquals(List.of("slot2.combined"), server.fileNames());
		// A slot with no file reads back as a one-byte array, not as null or an empty array.
		assertEquals(1, CloudManager.GdcReadFromCloud("slot1").length);
		// Deleting leaves the login in place.
		assertEquals(1, CloudManager.GdcGetLogined());
	}

	@Test
	public void secondLoginUsesSavedAccountUntilLogout() throws Exception {
		loginWithPicker(ALICE);
		// Alice is saved from the first login, so this one finishes without opening the picker.
		assertEquals(0, CloudManager.GdcCloudLogin());
		await(() -> CloudManager.GdcGetLogined() == 1);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Logout ends the login at once and drops the saved account, so the next login opens the
		// picker again.
		CloudManager.GdcCloudLogout();
		assertEquals(0, CloudManager.GdcGetLogined());
		loginToPicker();
	}

	@Test
	public void canceledPickerAndRefusedAuthorizationSetCancelReasons() throws Exception {
		ShadowActivity.IntentForResult picker = loginToPicker();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		await(() -> CloudManager.GdcGetLoginCancelReason() == 1);
		assertEquals(0, CloudManager.GdcGetLogined());

		loginWithPicker(ALICE);
		// A refused authorization arrives as request 1102 canceled. It takes effect without any
		// wait, giving reason 2, and it ends the login that had already succeeded.
		shadowOf(activity).callOnActivityResult(1102, Activity.RESULT_CANCELED, null);
		assertEquals(2, CloudManager.GdcGetLoginCancelReason());
		assertEquals(0, CloudManager.GdcGetLogined());
	}

	@Test
	public void failedTokenAndUnstartablePickerSetCancelReasonOther() throws Exception {
		ShadowActivity.IntentForResult picker = loginToPicker();
		// carol is not among the device accounts, so getting her token fails and the login ends
		// with reason -1.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
			new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "carol@example.com"));
		await(() -> CloudManager.GdcGetLoginCancelReason() == -1);
		assertEquals(0, CloudManager.GdcGetLogined());

		// From here an intent that no activity answers throws ActivityNotFoundException, so the
		// picker cannot start. The login call still returns 0, and the failure shows only as
		// reason -1.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertEquals(0, CloudManager.GdcCloudLogin());
		await(() -> CloudManager.GdcGetLoginCancelReason() == -1);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void anotherAccountThanTheAdmittedOneSetsUserChanged() throws Exception {
		loginWithPicker(ALICE);
		assertEquals(0, CloudManager.GdcGetUserChanged());
		// Admitting the first account makes it the one later logins are compared with.
		assertEquals(0, CloudManager.GdcAdmitUserChange());
		CloudManager.GdcCloudLogout();

		loginWithPicker(BOB);
		// Bob differs from the admitted Alice; admitting him clears the flag.
		assertEquals(1, CloudManager.GdcGetUserChanged());
		assertEquals(0, CloudManager.GdcAdmitUserChange());
		assertEquals(0, CloudManager.GdcGetUserChanged());
	}

	@Test
	public void writeWithServerStoppedFailsAndLogsOff() throws Exception {
		CloudManager.GdcSetEnableCloud(1);
		loginWithPicker(ALICE);
		server.stop();
		// With the server gone the upload fails; the call returns -1 and also drops the login.
		assertEquals(-1, CloudManager.GdcWriteToCloud("slot1", new byte[] {1}, new byte[] {2}));
		assertEquals(0, CloudManager.GdcGetLogined());
	}
}
