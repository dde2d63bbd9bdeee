/*
 * Bridges a simple int and byte-array API to Play Games saved-game snapshots. Initialize starts an
 * asynchronous chain: authentication check, current-player fetch, then an authorization request.
 * Its last step creates the snapshots client and loads stored preferences, with progress kept in
 * mStatusSignIn. The read, write and delete calls check the enabled flag and the sign-in client,
 * then call a private helper. That helper opens the snapshot through SnapshotCoordinator and
 * blocks on a CountDownLatch until the callbacks store a result in a static field. All state is
 * static and shared, and the methods that touch preferences or snapshots need Initialize to have
 * stored the Activity first.
 */
package net.lorvivik.cloud;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.SnapshotsClient.SnapshotConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CloudManagerSavedData {
	private static final boolean debugEnabled = false;
	private static final boolean infoEnabled = false;
	private static final boolean traceEnabled = false;
	private static final boolean verboseEnabled = false;

	private static final boolean RELEASE = true;
	private static final String TAG = "Cloud";

	/**
	 * Activity passed to Initialize, used as the context for preferences and the Play Games
	 * clients and to launch the authorization UI; null until Initialize runs.
	 */
	private static Activity me;

	private static final int ACTIVITY_GDC_ACCOUNT_PICKER = 1101;
	private static final int ACTIVITY_GDC_AUTHORIZATION = 1102;
	private static final int RC_SIGN_IN = 1103;
    /**
     * Request code for the authorization UI; GdcOnActivityResult acts only on results carrying
     * this code.
     */
    private static final int RC_REQUEST_AUTHORIZE = 1104;

	static final int STATUS_NG = -1;
	static final int STATUS_WAIT = 0;
	static final int STATUS_OK = 1;

	/**
	 * Sign-in progress as one of the STATUS_ values; written from Task callbacks, and volatile so
	 * each write becomes visible to any thread that reads it.
	 */
	private static volatile int mStatusSignIn = 0;

	private static GamesSignInClient mGamesSignInClient = null ;
	private static Player mCurrentPlayer = null;
	private static String mCurrentPlayerId = null;
	/**
	 * Set only in setupAppDataFolder, once authorization is granted; every snapshot helper passes
	 * it to SnapshotCoordinator.
	 */
	private static SnapshotsClient mSnapshotsClient = null;

	/**
	 * Loaded from the cloudEnabled preference in setupAppDataFolder and changed by
	 * GdcSetEnableCloud; read, write and delete refuse to run while it is false.
	 */
	private static boolean mGdcCloudEnabled = false;
	/**
	 * Set by setupAppDataFolder when the stored admitted account differs from the current player
	 * id; cleared only by GdcAdmitUserChange.
	 */
	private static boolean mGdcLoginedAnotherUser = false;
	private static final int GDCLOGINCANCELREASON_NONE = 0; // No useGdcBackup
	private static final int GDCLOGINCANCELREASON_NOPICKACCOUNT = 1; // Not choosen
																		// account
	private static final int GDCLOGINCANCELREASON_NOAUTHORIZATION = 2; // No authorization
	private static final int GDCLOGINCANCELREASON_OTHER = -1; // Other fault
	private static int mGdcLoginCancelReason = GDCLOGINCANCELREASON_NONE;

	/**
	 * Accepts the current account as the known one by copying the lastAccountName preference (the
	 * player id saved during Initialize) into lastLoginedAccountName. The next setupAppDataFolder
	 * then finds the two equal and does not flag a change. Returns -1 before Initialize has
	 * created the sign-in client, else 0.
	 */
	public static int GdcAdmitUserChange() {
		if (mGamesSignInClient == null) {
			Log.e(TAG, describeCaller() + ": failed: not logined");
			return -1;
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(me);
		SharedPreferences.Editor editor = pref.edit();
		String accountName = pref.getString("lastAccountName", "");
		editor.putString("lastLoginedAccountName", accountName);
		editor.apply();

		mGdcLoginedAnotherUser = false;
		return 0;
	}

	public static int GdcCloudLogin() {
		return 0;
	}

	public static int GdcCloudLogoff() {
		return 0;
	}

	public static int GdcCloudLogout() {
		return 0;
	}

	/**
	 * Returns -1 when cloud is disabled, when the sign-in client does not exist yet, or when
	 * deleting path + ".combined" fails; otherwise 0. Each of the two deletes blocks until its
	 * snapshot callbacks finish.
	 */
	public static int GdcDeleteCloud(String path) {
		if (!mGdcCloudEnabled) {
			Log.e(TAG, describeCaller() + ": failed: Cloud is not Enabled");
			return -1;
		}

		if (mGamesSignInClient == null) {
			Log.e(TAG, describeCaller() + ": failed: not logined");
			return -1;
		}

		// Delete joinded file
		String writeFilename = path + ".combined";
		// Only this delete, of the file GdcWriteToCloud writes, decides the return value. The
		// result of deleting the plain path is ignored.
		int result = GdcDeleteFile(writeFilename);

		// Delete main file
		GdcDeleteFile(path);

		if (result < 0) {
			Log.e(TAG, describeCaller() + ": failed: delete error");
			return -1;
		}
		return 0;
	}

	/**
	 * Maps deleteSnapshot's boolean onto the 0 / -1 convention of the public methods.
	 */
	private static int GdcDeleteFile(String path) {
		return deleteSnapshot(path) ? 0 : -1;
	}

	public static int GdcGetEnableCloud() {
		if (mGdcCloudEnabled) {
			return 1;
		} else {
			return 0;
		}
	}

	public static int GdcGetLoginCancelReason() {
		return mGdcLoginCancelReason;
	}

	/**
	 * Reports 1 only after setupAppDataFolder has created the snapshots client, not merely after
	 * Initialize has made the sign-in client.
	 */
	public static int GdcGetLogined() {
		if (mSnapshotsClient != null && mGamesSignInClient != null) {
			return 1;
		} else {
			return 0;
		}
	}

	public static int GdcGetUserChanged() {
		return mGdcLoginedAnotherUser ? 1 : 0;
	}

	/*
	 * Handles the result of the authorization UI
	 */
	public static boolean GdcOnActivityResult(int requestCode, int resultCode,
			Intent resultData) {

		// Without a stored Activity the result is not inspected at all and false is returned.
		Activity a;
		if (me != null) {
			a = me;
		} else {
			Log.w(TAG, describeCaller() + ": mGdcService is null");
			return false;
		}

		// Any other request code returns false.
		if (requestCode == RC_REQUEST_AUTHORIZE) {
			try {
				// Success is judged only by getAuthorizationResultFromIntent not throwing
				// ApiException; the returned result itself is not used.
				AuthorizationResult authorizationResult =
						Identity.getAuthorizationClient(a)
								.getAuthorizationResultFromIntent(resultData);
				// Same follow-up as the already-granted branch of requestAuthorize: the snapshots
				// client is created and preferences are loaded before STATUS_OK is published.
				setupAppDataFolder();
				mStatusSignIn = STATUS_OK;
				return true;
			} catch (ApiException apiException) {
				apiException.printStackTrace();
				mStatusSignIn = STATUS_NG;
				return false;
			}

		}

		return false;
	}

	public static void GdcOnResume() {

	}

	private static byte[] GdcReadFile(String filename) {
		return loadSnapshot(filename);
	}

	/**
	 * Returns the raw bytes of snapshot path + ".combined", still carrying the 8-byte length
	 * header added by GdcWriteToCloud; no splitting into data and options happens here. Returns
	 * null when cloud is disabled, when the sign-in client does not exist yet, or when the load
	 * yields null.
	 */
	public static byte[] GdcReadFromCloud(String path) {
		if (!mGdcCloudEnabled) {
			Log.e(TAG, describeCaller() + ": failed: Cloud is not Enabled");
			return null;
		}

		if (mGamesSignInClient == null) {
			Log.e(TAG, describeCaller() + ": failed: not logined");
			return null;
		}

		byte[] readdata = null;

		String readFilename = path + ".combined";
		readdata = GdcReadFile(readFilename);
		if (readdata == null) {
			Log.e(TAG, describeCaller() + ": failed: cannot read combined data");
			return null;
		}

		return readdata;
	}

	/**
	 * Only 1 enables; any other value, such as 2 or -1, disables. The preference is written only
	 * when the flag actually changes, so repeated calls with the same value do nothing.
	 */
	public static void GdcSetEnableCloud(int enable) {
		if (mGdcCloudEnabled != (enable == 1)) {
			mGdcCloudEnabled = enable == 1 ? true : false;
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(me);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("cloudEnabled", mGdcCloudEnabled);
			editor.apply();
		}
	}

	/**
	 * Returns -1 before Initialize has created the sign-in client, otherwise 0 with no further
	 * work.
	 */
	public static int GdcSynchronize() {
		if (mGamesSignInClient == null) {
			Log.e(TAG, describeCaller() + ": failed: not logined");
			return -1;
		}
		return 0;
	}

	private static boolean GdcWriteFile(String filename, byte[] writeData,
			String description, String mimetype) {
		return saveSnapshot(filename, writeData, description);
	}

	/*
	 * Write to cloud: an 8-byte header holding the little-endian lengths of
	 * data and options, followed by data and options.
	 */
	public static int GdcWriteToCloud(String path, byte[] data, byte[] options) {
		if (!mGdcCloudEnabled) {
			Log.e(TAG, describeCaller() + ": failed: Cloud is not Enabled");
			return -1;
		}

		if (mGamesSignInClient == null) {
			Log.e(TAG, describeCaller() + ": failed: not logined");
			return -1;
		}

		// data and options must be non-null, since their lengths are read here; an empty array
		// simply writes 0 into its header slot. Example: data.length 300 and options.length 5 give
		// header bytes 0x2C,0x01,0,0 and 0x05,0,0,0, data at 8..307, options at 308..312, and 313
		// bytes in total.
		byte bytes[] = new byte[data.length + 8 + options.length];
		bytes[0] = (byte) (data.length & 0x000000FF);
		bytes[1] = (byte) ((data.length >> 8) & 0x000000FF);
		bytes[2] = (byte) ((data.length >> 16) & 0x000000FF);
		bytes[3] = (byte) ((data.length >> 24) & 0x000000FF);
		bytes[4] = (byte) (options.length & 0x000000FF);
		bytes[5] = (byte) ((options.length >> 8) & 0x000000FF);
		bytes[6] = (byte) ((options.length >> 16) & 0x000000FF);
		bytes[7] = (byte) ((options.length >> 24) & 0x000000FF);

		// Options start right after data, at offset 8 + data.length, so a reader can locate them
		// from the first header field alone.
		System.arraycopy(data, 0, bytes, 8, data.length);
		System.arraycopy(options, 0, bytes, 8 + data.length, options.length);

		String writeFilename = path + ".combined";
		// Blocks until the snapshot commit finishes; -1 if saveSnapshot reports failure.
		if (!GdcWriteFile(writeFilename, bytes, "m2lib data",
				"application/octet-stream")) {
			return -1;
		}

		return 0;
	}

	/**
	 * Stores the Activity and starts the sign-in chain without waiting for it, so this returns
	 * before any sign-in step completes.
	 */
	public static void Initialize(Activity activity) {
		me = activity;

		// Sign-in stays at STATUS_WAIT until the asynchronous chain below ends. It then becomes
		// STATUS_NG if the player is not authenticated or cannot be fetched or authorization fails,
		// or STATUS_OK once authorization is granted.
		mStatusSignIn = STATUS_WAIT;
		// Clearing the snapshots client makes GdcGetLogined report 0 until authorization completes
		// again.
		mCurrentPlayer = null;
		mCurrentPlayerId = null;
		mSnapshotsClient = null;

		// Initialize the SDK
		PlayGamesSdk.initialize(me);

		// The sign-in client exists from here on, so the not-logined checks in other methods pass
		// even before sign-in has finished.
		mGamesSignInClient = PlayGames.getGamesSignInClient(me);

		mGamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
			// A failed check counts as not authenticated, just like a successful check that
			// reports false.
			boolean isAuthenticated =
					(isAuthenticatedTask.isSuccessful() &&
							isAuthenticatedTask.getResult().isAuthenticated());
			if (isAuthenticated) {
				// Continue with Play Games Services
				PlayGames.getPlayersClient(me).getCurrentPlayer()
						.addOnCompleteListener( playerTask -> {
							if (!playerTask.isSuccessful()) {
								// The player could not be fetched, so authorization is not requested.
								mStatusSignIn = STATUS_NG;
								return;
							}
							mCurrentPlayer = playerTask.getResult();
							mCurrentPlayerId = mCurrentPlayer.getPlayerId();
							// apply updates the in-memory preferences at once, so the later read
							// in setupAppDataFolder already sees this player id as
							// lastAccountName.
							PreferenceManager.getDefaultSharedPreferences(me).edit()
									.putString("lastAccountName", mCurrentPlayerId).apply();

							requestAuthorize();
							});

			} else {
				// Not signed in to Play Games Services
				mStatusSignIn = STATUS_NG;
			}
		});
	}


	/*
	 * Used for debug information
	 */

	private static String describeCaller() {
		StackTraceElement[] stacks = new Exception().getStackTrace();
		int s = 1;
		while( stacks[s].getMethodName().contains("$")) {
			s++;
		}
		return stacks[s].getFileName() + "(" + stacks[s].getLineNumber()
				+ "): " + stacks[s].getMethodName() + "()";
	}

	/**
	 * Result slot for deleteSnapshot, reset at the start of each call; the latch's countDown/await
	 * pair makes the callback's write visible to the waiting thread.
	 */
	private static boolean mDeleteSnapshotResult = false;

	// delete the Snapshot
	private static boolean deleteSnapshot(final String filename) {
		CountDownLatch signal = new CountDownLatch(1);

		mDeleteSnapshotResult = false;

		waitForClosedAndOpen(filename)
				.addOnSuccessListener(new OnSuccessListener<DataOrConflict<Snapshot>>() {
					@Override
					public void onSuccess(DataOrConflict<Snapshot> result) {
						// Delete the snapshot
						SnapshotMetadata snapshotMetadata = getSnapshot(result, true).getMetadata();

						SnapshotCoordinator.getInstance().delete(mSnapshotsClient, snapshotMetadata)
								.addOnSuccessListener(new OnSuccessListener() {
									@Override
									public void onSuccess(Object o) {
										mDeleteSnapshotResult = true;
										signal.countDown();
									}
								})
								.addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(Exception e) {
										Log.e(TAG, describeCaller()
												+ ": There was a problem deleting the Snapshot ["
												+ filename + "].");
										e.printStackTrace();
										signal.countDown();
									}
								});
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e(TAG, describeCaller()
								+ ": There was a problem opening the Snapshot ["
								+ filename + "].");
						e.printStackTrace();
						signal.countDown();
					}
				});

		try {
			// Blocks the calling thread; an interrupt ends the wait early and returns whatever the
			// result field holds at that moment.
			signal.await();
		} catch ( InterruptedException ie) {
		}

		return mDeleteSnapshotResult;
	}

	/**
	 * Without a conflict the data is returned as is. With useSnapshot true, as every caller here
	 * passes, it returns conflict.getSnapshot() unless that is null, then the conflicting
	 * snapshot. With false it prefers the conflicting snapshot and falls back to the other.
	 */
	private static Snapshot getSnapshot(
			DataOrConflict<Snapshot> dataOrConflict, boolean useSnapshot) {
		if (!dataOrConflict.isConflict()) {
			return dataOrConflict.getData();
		}

		// There was a conflict. Return either the local or the server
		// version, depending on the resolution policy.
		SnapshotConflict conflict = dataOrConflict.getConflict();
		Snapshot snapshot = conflict.getSnapshot();
		Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

		return (useSnapshot
				? (snapshot == null) : (conflictSnapshot != null))
				? conflictSnapshot : snapshot;
	}

	/**
	 * Result slot for loadSnapshot, reset to null at the start of each call and read after the
	 * latch releases.
	 */
	private static byte[] mLoadSnapshotResult = null;
	// load the game data from the Snapshot
	private static byte[] loadSnapshot(final String filename) {
		CountDownLatch signal = new CountDownLatch(1);

		mLoadSnapshotResult = null;

		waitForClosedAndOpen(filename)
			.addOnSuccessListener(new OnSuccessListener<DataOrConflict<Snapshot>>() {
					@Override
					public void onSuccess(DataOrConflict<Snapshot> result) {
						Snapshot snapshot = getSnapshot(result, true);

						if ( snapshot == null ) {
							Log.w(TAG, describeCaller() + ": No Snapshot in Server.");
						} else {
							// Read the byte content of the saved game.
							try {
								mLoadSnapshotResult = readSavedGame(snapshot);
							} catch (IOException e) {
								Log.e(TAG, describeCaller() +
										": Error while reading Snapshot [" + filename + "].");
								e.printStackTrace();
							}
						}

						// Discard the snapshot
						SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient,
										snapshot)
								.addOnSuccessListener(new OnSuccessListener() {
											@Override
											public void onSuccess(Object o) {
												signal.countDown();
											}
										})
								.addOnFailureListener(new OnFailureListener() {
											@Override
											public void onFailure(Exception e) {
												mLoadSnapshotResult = null;
												Log.e(TAG, describeCaller() +
														": There was a problem discarding the Snapshot ["
														+ filename + "].");
												e.printStackTrace();
												signal.countDown();
											}
										});
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e(TAG, describeCaller()
								+ ": There was a problem opening the Snapshot [" + filename + "].");
						e.printStackTrace();
						// An open failure yields null, which GdcReadFromCloud reports as a failure.
						mLoadSnapshotResult = null;
						signal.countDown();
					}
				});

		try {
			signal.await();
		} catch ( InterruptedException ie) {
		}

		return mLoadSnapshotResult;
	}

	/**
	 * Read the saved game bytes.
	 */
	private static byte[] readSavedGame(Snapshot snapshot) throws IOException {
		try {
			byte[] saved_data = snapshot.getSnapshotContents().readFully();
			return saved_data;
		} catch (Exception e) {
			Log.e(TAG, describeCaller() +  ": failed" +
					": Exception: snapshot=" + snapshot );
			e.printStackTrace();
		}
		return null;
	}


	/*
	 * Request authorization
	 */
	private static void requestAuthorize() {
		List<Scope> requestedScopes =
                Arrays.asList(new Scope("https://www.googleapis.com/auth/drive.appdata"));

		AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
        						.setRequestedScopes(requestedScopes).build();

		Identity.getAuthorizationClient(me)
				.authorize(authorizationRequest)
				.addOnSuccessListener(authorizationResult -> {
					if (authorizationResult.hasResolution()) {
						// Access needs to be granted by the user
						PendingIntent pendingIntent = authorizationResult.getPendingIntent();
						try {
							// The result reaches the Activity's onActivityResult, which must pass
							// it to GdcOnActivityResult for sign-in to finish.
							me.startIntentSenderForResult(pendingIntent.getIntentSender(),
									RC_REQUEST_AUTHORIZE,
									null, 0, 0, 0, null);
						} catch (IntentSender.SendIntentException e) {
							Log.e(TAG, "Couldn't start Authorization UI: " + e.getLocalizedMessage());
							mStatusSignIn = STATUS_NG;
							mCurrentPlayer = null;
							mCurrentPlayerId = null;
						}
					} else {
						// Setup runs before STATUS_OK is written, and the volatile write means a
						// thread that sees STATUS_OK also sees the snapshots client.
						setupAppDataFolder();
						// Access already granted, continue with user action
						mStatusSignIn = STATUS_OK;
					}
				})
				.addOnFailureListener(e -> {
					Log.e(TAG, "Failed to authorize", e);
					mStatusSignIn = STATUS_NG;
					mCurrentPlayer = null;
					mCurrentPlayerId = null;
				});
	}

	/**
	 * Result slot for saveSnapshot, reset at the start of each call and set true only when the
	 * commit task succeeds.
	 */
	private static boolean mSaveSnapshotResult = false;

	/**
	 * Opens the snapshot, writes the bytes with desc as its metadata description, then commits and
	 * closes. Blocks until the commit completes or an earlier step fails. Because this uses
	 * addOnCompleteListener, a failed open also reaches the callback, where task.getResult()
	 * throws and the catch returns false.
	 */
	private static boolean saveSnapshot(final String filename,
			final byte[] writeData, final String desc) {

		CountDownLatch signal = new CountDownLatch(1);
		mSaveSnapshotResult = false;

		waitForClosedAndOpen(filename)
			.addOnCompleteListener(new OnCompleteListener<DataOrConflict<Snapshot>>() {
				@Override
				public void onComplete(Task<DataOrConflict<Snapshot>> task) {
					Snapshot snapshot = null;

					try {
						snapshot = getSnapshot(task.getResult(), true);

						if (snapshot == null) {
							Log.e(TAG, describeCaller() + ": failed" +
									": Snapshot [" + filename + "] is null." );
							signal.countDown();
							return;
						}
					} catch (Exception e) {
						Log.e(TAG, describeCaller() +  ": failed" +
								": Exception: filename=[" + filename + "]" +
								", writeData=" + (writeData.length)
								+ ", desc=[" + desc + "]." );
						e.printStackTrace();
						signal.countDown();
						return;
					}
					
					Task<SnapshotMetadata> snapshotMetadataTask =
							writeSnapshot(snapshot, writeData, desc);

					if ( snapshotMetadataTask == null ) {
						Log.e(TAG, describeCaller() + ": failed" +
								": task is null: filename=[" + filename + "]" +
								", writeData=" + (writeData.length)
								+ ", desc=[" + desc + "]." );
						signal.countDown();
						return;
					}

					snapshotMetadataTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
						@Override
						public void onComplete(Task<SnapshotMetadata> task) {
							if (task.isSuccessful()) {
								mSaveSnapshotResult = true;
							} else {
								Log.e(TAG, describeCaller()
										+ ": failed: saving Snapshot [" + filename + "].");
								task.getException().printStackTrace();
							}
							signal.countDown();
						}
					});
				}
			});

		try {
			signal.await();
		} catch ( InterruptedException ie) {
		}

		return mSaveSnapshotResult;
	}

	/*
	 * Sets up the snapshots client and reads the stored account and cloud settings
	 */
	private static boolean setupAppDataFolder() {
        mSnapshotsClient = PlayGames.getSnapshotsClient(me);

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(me);
        String lastLoginedAccountName = pref
                .getString("lastLoginedAccountName", "");
        String lastAccountName = pref.getString("lastAccountName", "");
        // A change is flagged only when an admitted account was stored earlier and differs from
        // the current one; this method never clears the flag.
        if (lastLoginedAccountName.length() > 0
                && !lastLoginedAccountName.equals(lastAccountName)) {
            Log.w(TAG, describeCaller() + ": Another User Logined");
            mGdcLoginedAnotherUser = true;
        }
        // Overwrites the in-memory flag with the stored preference, default false, so cloud access
        // stays off until GdcSetEnableCloud(1) has stored true.
        mGdcCloudEnabled = pref.getBoolean("cloudEnabled", false);

        return true;
	}
	

    /**
     * First awaits the coordinator's waitForClosed task for this name, then opens the snapshot
     * with true. The continuation never inspects the wait task, so the open runs even when the
     * wait fails, and that failure is only logged.
     */
    private static Task<DataOrConflict<Snapshot>> waitForClosedAndOpen(final String filename) {
        return SnapshotCoordinator.getInstance().waitForClosed(filename)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, describeCaller()
                            + ": failed: waiting close Snapshot [" + filename + "].");
                    e.printStackTrace();
                }
            })
            .continueWithTask(new Continuation<Result, Task<DataOrConflict<Snapshot>>>() {
                @Override
                public Task<DataOrConflict<Snapshot>> then(Task<Result> task) throws Exception {
                    Task<DataOrConflict<Snapshot>> dataOrConflictTask = SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);
                    dataOrConflictTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, describeCaller()
                                    + ": failed: opening Snapshot ["
                                    + filename + "].");
                            e.printStackTrace();
                        }
                    });
                    return dataOrConflictTask;
                }
            });
    }

    /**
     * Fills the snapshot contents and builds a metadata change that sets only the description.
     * Returns the coordinator's commit-and-close task, which saveSnapshot waits on.
     */
    private static Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data, String description) {
        // Set the data payload for the snapshot
        try {
            snapshot.getSnapshotContents().writeBytes(data);
        } catch (Exception e) {
            Log.e(TAG, describeCaller() +  ": failed" +
                    ": Exception: snapshot=" + snapshot
                    + ", writeData=" + data
                    + ", desc=[" + description + "]." );
            e.printStackTrace();
        }

        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription(description).build();

        // Commit the operation
        return
            SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);
    }
}
