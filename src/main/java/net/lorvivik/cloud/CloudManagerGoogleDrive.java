/*
 * Keeps one process-wide Google Drive session in static fields and stores one blob per path in the
 * app's hidden appDataFolder space. Initialize must run first, because every preference read and
 * activity launch goes through the stored Activity. GdcCloudLogin starts a background thread that
 * tries the account saved in default shared preferences and otherwise opens the account picker.
 * GdcOnActivityResult feeds picker and consent results back into GdcOAuth, which fetches a token
 * on another thread and marks the session logged in through GdcSetupAppDataFolder. Read, write and
 * delete calls check the enabled and logged-in flags, and a Drive IOException in any of them logs
 * the session off.
 */
package net.lorvivik.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CloudManagerGoogleDrive {

	private final static boolean D = false;
	private final static boolean RELEASE = false;
	/**
	 * GdcI, which gates the info logs below, is true because it ORs in a literal true; these
	 * switches all fold to compile-time constants.
	 */
	private final static boolean I = D|true;
	private final static boolean V = D|false;
	private final static boolean VV = V|false;
	private final static String TAG = "Cloud";
	
	private final static boolean GdcD = D|false; 
	private final static boolean GdcI = D|GdcD|true;
	private final static boolean GdcV = GdcD|false;
	private final static boolean GdcVV = GdcV|false;

	/**
	 * The host Activity set by Initialize. Preference access and startActivityForResult all go
	 * through it, so Initialize must come before any other call.
	 */
	private static Activity me;
	// Google Drive Cloud
	private static volatile int mGdcLoginCancelReason;
	/**
	 * OTHER is set when the account picker cannot start or the token cannot be fetched.
	 */
	private static final int GDCLOGINCANCELREASON_OTHER = -1;
	/**
	 * NONE is restored by each login attempt and by logoff, so a nonzero value read through
	 * GdcGetLoginCancelReason means the current async login gave up.
	 */
	private static final int GDCLOGINCANCELREASON_NONE = 0;
	/**
	 * NOPICKACCOUNT means the picker returned a non-OK result; NOAUTHORIZATION means the consent
	 * screen was declined, which also clears the saved account.
	 */
	private static final int GDCLOGINCANCELREASON_NOPICKACCOUNT = 1;
	private static final int GDCLOGINCANCELREASON_NOAUTHORIZATION = 2;
	private static GoogleAccountCredential mGdcCredential;
	private static com.google.api.services.drive.Drive mGdcService;
	/**
	 * Request codes for startActivityForResult; the host must forward its onActivityResult to
	 * GdcOnActivityResult for these to be handled.
	 */
	private static final int ACTIVITY_GDC_ACCOUNT_PICKER = 1101;
	private static final int ACTIVITY_GDC_AUTHORIZATION = 1102;

	private static final int RC_SIGN_IN = 1103;
	/**
	 * Set true only by GdcSetupAppDataFolder after a token was fetched; it is volatile because
	 * login threads write it while callers poll it.
	 */
	private static volatile boolean mGdcLogined;

	/**
	 * Mirrors the cloudEnabled preference: it is reloaded on each successful login and persisted
	 * by GdcSetEnableCloud.
	 */
	private static boolean mGdcCloudEnabled;

	/**
	 * Raised when the account now logged in differs from the one last acknowledged through
	 * GdcAdmitUserChange.
	 */
	private static boolean mGdcLoginedAnotherUser;
	
	/**
	 * Acknowledges an account switch by copying lastAccountName into lastLoginedAccountName, so
	 * later logins with the same account no longer raise the flag. Returns -1 when not logged in.
	 */
	public static int GdcAdmitUserChange() {
		if (mGdcLogined == false) {
			Log.e(TAG, getCallerLocation() + ": failed: not logined");
			return -1;
		}
	    final SharedPreferences defaultSettings =
	    		PreferenceManager.getDefaultSharedPreferences(me);
	    SharedPreferences.Editor editor = defaultSettings.edit();
		final String lastAccountName = defaultSettings.getString("lastAccountName", "");
		if (true) Log.i(TAG, getCallerLocation() +
			": Write lastLoginedAccountName=[" + lastAccountName + "]");
		editor.putString("lastLoginedAccountName", lastAccountName);
		editor.commit();
		mGdcLoginedAnotherUser = false;
		return 0;
	}

	/**
	 * Always returns 0 at once; the outcome shows up later in GdcGetLogined or
	 * GdcGetLoginCancelReason.
	 */
	public static int GdcCloudLogin() {
		mGdcLogined = false;
		mGdcLoginedAnotherUser = false;
		mGdcLoginCancelReason = GDCLOGINCANCELREASON_NONE;
		// The work runs off the calling thread because getToken performs a blocking network
		// request.
		new Thread(new Runnable() { public void run() {
			GdcGetCredential();

		    final SharedPreferences defaultSettings =
		    		PreferenceManager.getDefaultSharedPreferences(me);
			final String savedAccountName =
				defaultSettings.getString("lastAccountName", "");
			// Fast path: reuse the saved account without any UI. Any exception here falls through
			// to the account picker below.
			if (savedAccountName.length() != 0) {
				if (true) Log.i(TAG, getCallerLocation() + ": using last Account Name ["
					+ savedAccountName + "]");
				try {
					mGdcCredential.setSelectedAccountName(savedAccountName);
					mGdcService = GdcGetDriveService(mGdcCredential);
					// The token itself is only logged; fetching it checks that the account is
					// authorized. A UserRecoverableAuthException here leads to the picker, not the
					// consent screen.
					final String token = mGdcCredential.getToken();
					if (true) Log.i(TAG, getCallerLocation() + ": token=["
						+ (token != null ? "***" : "null") + "]");
				    GdcSetupAppDataFolder();
					return; // OK, logined
				} catch (UserRecoverableAuthException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GoogleAuthException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (mGdcCredential == null) {
				GdcGetCredential();
			}
			try {
				if (true) Log.i(TAG, getCallerLocation() + ": select Account Name");

				me.startActivityForResult(
					mGdcCredential.newChooseAccountIntent(),
					ACTIVITY_GDC_ACCOUNT_PICKER);
			} catch (Exception e) {
				// The picker cannot start, so the login ends here instead of retrying.
				e.printStackTrace();
				mGdcLoginCancelReason = GDCLOGINCANCELREASON_OTHER;
			}
		}}).start();
		return 0;
	}

	/**
	 * Clears in-memory session state only. The saved account stays, so the next GdcCloudLogin can
	 * sign in silently.
	 */
	public static int GdcCloudLogoff() {
		mGdcService = null;
		mGdcCredential = null;
		mGdcLogined = false;
		mGdcLoginedAnotherUser = false;
		mGdcLoginCancelReason = GDCLOGINCANCELREASON_NONE;
		return 0;
	}

	/**
	 * Also blanks lastAccountName, so the next login skips the silent path and shows the account
	 * picker.
	 */
	public static int GdcCloudLogout() {
		GdcCloudLogoff();
	    final SharedPreferences defaultSettings =
	    		PreferenceManager.getDefaultSharedPreferences(me);
		SharedPreferences.Editor editor = defaultSettings.edit();
		editor.putString("lastAccountName", "");
		editor.commit();
		return 0;
	}

	/**
	 * Returns -1 when the cloud is disabled, when not logged in, or when the .combined file is
	 * missing or the query fails. The result of deleting the bare path is ignored.
	 */
	public static int GdcDeleteCloud(String path) {
		
		if (mGdcCloudEnabled == false) {
			Log.e(TAG, getCallerLocation() + ": failed: Cloud is not Enabled");
			return -1;
		}
		if (mGdcLogined == false) {
			Log.e(TAG, getCallerLocation() + ": failed: not logined");
			return -1;
		}
		// Deleting the ".combined" file, the one GdcWriteToCloud writes, decides success. A file
		// under path itself is deleted too if there is one.
		if (GdcDeleteFile(path + ".combined") < 0) {
			Log.e(TAG, getCallerLocation() + ": failed: delete error");
			return -1;
		}
		GdcDeleteFile(path);
	    return 0;
	}

	/**
	 * Looks up the exact name in appDataFolder and deletes only the first match. Returns -1 when
	 * nothing matches, or on an IOException, which also logs off.
	 */
	private static int GdcDeleteFile(final String filename) {
		try {
			 // Backslashes are escaped before quotes so the backslash added for a quote is not
			 // doubled again; for example a'b becomes the query name = 'a\'b'.
			 com.google.api.services.drive.Drive.Files.List request =
			 mGdcService.files().list().setSpaces("appDataFolder")
			 .setQ(String.format("name = '%s'",
				String.valueOf(filename).replace("\\", "\\\\").replace("'", "\\'")))
			 .setFields("nextPageToken, files(id, name, description, mimeType"
				+ ", modifiedTime)")
			 .setPageSize(10);

			 FileList result = request.execute();
    		 if (result == null || result.getFiles().size() <= 0) {
    			 if (true) Log.w(TAG, getCallerLocation()
    				 + ": no file: filename=[" + filename + "]");
          		 return -1;
    		 }

    		 com.google.api.services.drive.model.File myFile =
    			 result.getFiles().get(0);

 			if (true) Log.i(TAG, getCallerLocation() + ": file=[" + myFile + "]");

 			String fileId = myFile.getId();
			mGdcService.files().delete(fileId).execute();
   			if (true) Log.i(TAG, getCallerLocation() + ": success");

   		} catch (IOException e) {
   			e.printStackTrace();
  			GdcCloudLogoff();
  			if (true) Log.e(TAG, getCallerLocation()+": failed");
  			return -1;
   		}
   		return 0;
	}

	/**
	 * The credential is scoped to DRIVE_APPDATA only, so the service reaches just the per-app
	 * hidden folder.
	 */
	private static void GdcGetCredential() {
		final List<String> scopes =
			Arrays.asList(DriveScopes.DRIVE_APPDATA);
		mGdcCredential = GoogleAccountCredential.usingOAuth2(
			me, scopes);
	}

	private static com.google.api.services.drive.Drive GdcGetDriveService(
		GoogleAccountCredential credential) throws GeneralSecurityException, IOException {
					
		NetHttpTransport transport = new NetHttpTransport();
		JsonFactory jsonFactory = new GsonFactory();
		Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential);
		// If the drive.rootUrl system property is set, requests go to that endpoint; otherwise the
		// builder's default root URL is kept.
		final String rootUrl = System.getProperty("drive.rootUrl");
		return (rootUrl != null ? builder.setRootUrl(rootUrl) : builder).build();
	}

	public static int GdcGetEnableCloud() {
		return (mGdcCloudEnabled ? 1 : 0);
	}

	public static int GdcGetLoginCancelReason() {
		return mGdcLoginCancelReason;
	}

	/**
	 * Reports 1 only when a credential exists and a login has completed.
	 */
	public static int GdcGetLogined() {
		return (mGdcCredential != null && mGdcLogined ? 1 : 0);
	}

	public static int GdcGetUserChanged() {
		return (mGdcLoginedAnotherUser ? 1 : 0);
	}

	/**
	 * Fetches a token on a new thread. Success marks the session logged in; a
	 * UserRecoverableAuthException opens the consent screen, whose result comes back as
	 * ACTIVITY_GDC_AUTHORIZATION; other failures set the OTHER cancel reason.
	 */
	private static void GdcOAuth() {
		if (mGdcCredential == null) {
			Log.e(TAG, getCallerLocation() + ": not logined");
			return;			
		}
		new Thread(new Runnable() { public void run() {
			try {
				final String token = mGdcCredential.getToken();
			    GdcSetupAppDataFolder();
			} catch (UserRecoverableAuthException e) {
				final Intent intent = e.getIntent();
				me.startActivityForResult(intent, ACTIVITY_GDC_AUTHORIZATION);
			} catch (GoogleAuthException e) {
				e.printStackTrace();
				mGdcLoginCancelReason = GDCLOGINCANCELREASON_OTHER;
			} catch (IOException e) {
				e.printStackTrace();
				mGdcLoginCancelReason = GDCLOGINCANCELREASON_OTHER;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mGdcLoginCancelReason = GDCLOGINCANCELREASON_OTHER;
			} catch (Exception e) {
				e.printStackTrace();
				mGdcLoginCancelReason = GDCLOGINCANCELREASON_OTHER;
			}
		}}).start();
	}

	/**
	 * Returns true when requestCode is one of this class's two codes, so the host knows the result
	 * was consumed.
	 */
	public static boolean GdcOnActivityResult(int requestCode, int resultCode, Intent intent) {
		if (me == null)
		{
			if (D || true) Log.w(TAG, getCallerLocation() + ": mGdcService is null");
			return false;
		}
		switch (requestCode) {
    	case ACTIVITY_GDC_ACCOUNT_PICKER:
		 	if (resultCode == Activity.RESULT_OK) {
    			if (true) {
    				if (GdcI) Log.i(TAG, getCallerLocation() + ": ACTIVITY_GDC_ACCOUNT_PICKER: RESULT_OK");
    			}
    			if (intent != null && intent.getExtras() != null) {
    				final String accountName =
    					intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (true) {
						if (GdcI) Log.i(TAG, getCallerLocation() + ": ACTIVITY_GDC_ACCOUNT_PICKER: accountName=["
    						+ accountName + "]");
    				}

    				// The picked name is saved before authorization, so a later consent result or
    				// a silent login can reuse it.
    				if (accountName != null) {
    					SharedPreferences.Editor editor =
    						PreferenceManager.getDefaultSharedPreferences(
    							me).edit();
    					editor.putString("lastAccountName", accountName);
    					editor.commit();
    					if (mGdcCredential == null) {
    						GdcGetCredential();
    					}
    					try {
            				mGdcCredential.setSelectedAccountName(accountName);
            				mGdcService = GdcGetDriveService(mGdcCredential);
            				GdcOAuth();
            			} catch (Exception e) {
            				e.printStackTrace();
            				// If building the service fails, login restarts from the top: it tries
            				// the just-saved account silently and otherwise reopens the picker.
            				GdcCloudLogin();
    					}
    				}
    			}
    		} else { // RESULT_CANCEL??
    			if (GdcI) Log.i(TAG, getCallerLocation() + ": ACTIVITY_GDC_ACCOUNT_PICKER: RESULT_CANCEL");
    			mGdcLoginCancelReason = GDCLOGINCANCELREASON_NOPICKACCOUNT;
    		}
    		return true;
		case ACTIVITY_GDC_AUTHORIZATION:
  			if (resultCode == Activity.RESULT_OK) {
  				if (GdcI) Log.i(TAG, getCallerLocation() + ": ACTIVITY_GDC_AUTHORIZATION: RESULT_OK");
				// The credential may have been cleared by a logoff while consent was shown, so it
				// is rebuilt from the saved account before the token is retried.
				if (mGdcCredential == null) {
					GdcGetCredential();
					try {
				    	SharedPreferences defaultSettings =
				    		PreferenceManager.getDefaultSharedPreferences(me);
						final String lastAccountName =
							defaultSettings.getString("lastAccountName", "");
						mGdcCredential.setSelectedAccountName(lastAccountName);
				 		mGdcService = GdcGetDriveService(mGdcCredential);
 					} catch (Exception e) {
  						e.printStackTrace();
  					}
				}
				GdcOAuth();
  			} else { // RESULT_CANCEL??
				if (GdcI) Log.i(TAG, getCallerLocation() + ": ACTIVITY_GDC_AUTHORIZATION: RESULT_CANCEL");
  				// Declined consent forgets the saved account. The reason is set after the logout
  				// because logoff resets it to NONE.
  				GdcCloudLogout();
  				mGdcLoginCancelReason = GDCLOGINCANCELREASON_NOAUTHORIZATION;
  			}
  			return true;
		}
		return false;
	}

	public static void GdcOnResume() {
	}

	/**
	 * Downloads the first name match into memory. Returns a one-byte array when nothing matches,
	 * and null on an IOException, after logging off.
	 */
	private static byte[] GdcReadFile(String filename) {
		
		try {
			 com.google.api.services.drive.Drive.Files.List request =
			 mGdcService.files().list().setSpaces("appDataFolder")
			 .setQ(String.format("name = '%s'",
				String.valueOf(filename).replace("\\", "\\\\").replace("'", "\\'")))
			 .setFields("nextPageToken, files(id, name, description, mimeType"
				+ ", modifiedTime)")
			 .setPageSize(10);

			 FileList result = request.execute();
    		 if (result == null || result.getFiles().size() <= 0) {
    			 if (true) Log.i(TAG, getCallerLocation() + ": no file: filename=["
    				+ filename + "]");
    			 byte[] dst = new byte[1];
          		 return dst;
    		 }

    		 com.google.api.services.drive.model.File myFile =
    			 result.getFiles().get(0);

 			if (true) Log.i(TAG, getCallerLocation() + ": file=[" + myFile + "]");

 			String fileId = myFile.getId();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			mGdcService.files().get(fileId).executeMediaAndDownloadTo(os);
			
			byte[] dst = os.toByteArray();
			if (GdcI) Log.i(TAG, getCallerLocation() + ": read " + dst.length + "byte");
			return dst;
   		} catch (IOException e) {
   			e.printStackTrace();
  			GdcCloudLogoff();
  			if (true) Log.e(TAG, getCallerLocation()+": failed");
  			return null;
   		}
	}

	/**
	 * Returns the raw .combined blob with the 8-byte length header written by GdcWriteToCloud
	 * still in front; callers split it themselves.
	 */
	public static byte[] GdcReadFromCloud(String path) {
		if (mGdcCloudEnabled == false) {
			Log.e(TAG, getCallerLocation() + ": failed: Cloud is not Enabled");
			return null;
		}
		if (mGdcLogined == false) {
			Log.e(TAG, getCallerLocation() + ": failed: not logined");
			return null;
		}
		byte[] combinedData = GdcReadFile(path + ".combined");
		if (combinedData == null) {
			Log.e(TAG, getCallerLocation() + ": failed: cannot read combined data");
			return null;
		}
		return combinedData;
	}

	/**
	 * Only the value 1 enables; any other value disables. Preferences are written only when the
	 * state actually changes.
	 */
	public static void GdcSetEnableCloud(int cloudEnable) {
		if (mGdcCloudEnabled != (cloudEnable == 1)) {
			mGdcCloudEnabled = (cloudEnable == 1);
			SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(me).edit();
			editor.putBoolean("cloudEnabled", mGdcCloudEnabled);
			editor.commit();
		}
	}

	/**
	 * Runs on a login thread once a token was obtained, and reloads the enabled flag from
	 * preferences.
	 */
	private static void GdcSetupAppDataFolder() {
		if (mGdcCredential == null) {
			Log.e(TAG, getCallerLocation() + ": not logined");
			return;			
		}
		if (true) Log.i(TAG, getCallerLocation() + ": login success");
		mGdcLogined = true;
		// Check if this device was logged in by another Google account.
	    final SharedPreferences defaultSettings =
    		PreferenceManager.getDefaultSharedPreferences(me);
		final String lastLoginedAccountName =
			defaultSettings.getString("lastLoginedAccountName", "");
		final String lastAccountName =
			defaultSettings.getString("lastAccountName", "");
		if (true) Log.i(TAG, getCallerLocation() + ": lastLoginedAccountName=["
			+ lastLoginedAccountName + "], lastAccountName=["
			+ lastAccountName + "]");
		// An empty lastLoginedAccountName means no account was acknowledged yet, so the first
		// login never raises the flag; with a stored a and a current b, the flag is set.
		if (lastLoginedAccountName.length() > 0
			&& !lastLoginedAccountName.equals(lastAccountName)) {
			// Previously logined by another account.
			if (true) Log.w(TAG, getCallerLocation() + ": Another User Logined");
			mGdcLoginedAnotherUser = true;
		}

		mGdcCloudEnabled = defaultSettings.getBoolean("cloudEnabled", false);

		return;	
	}

	/**
	 * Only checks the login flag: it returns 0 when logged in and -1 otherwise.
	 */
	public static int GdcSynchronize() {
		if (!mGdcLogined) {
			Log.e(TAG, getCallerLocation() + ": failed: not logined");
			return -1;
		}
		return 0;
	}

	/**
	 * Returns false on an IOException, after logging off; otherwise true, whether the file was
	 * updated or created.
	 */
	private static  boolean GdcWriteFile(String filename, byte[] combinedData,
			String description, String mimeType) {
		try {
			ByteArrayContent mediaContent =
				new ByteArrayContent(null, combinedData);
   			
			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File()
					.setName(filename)
					.setDescription(description)
					.setMimeType(mimeType)
					.setParents(Collections.singletonList("appDataFolder"));
  			 
   			// A file of the same name is overwritten, so each name keeps one file for reads and
   			// deletes. create runs only when there is none.
			FileList existing = mGdcService.files().list().setSpaces("appDataFolder")
				.setQ(String.format("name = '%s'",
				String.valueOf(filename).replace("\\", "\\\\").replace("'", "\\'")))
				.setFields("files(id)").execute();
			if (existing != null && existing.getFiles().size() > 0) {
				// The update carries only description and mime type as metadata, so the existing
				// name and parent stay as they are.
				mGdcService.files().update(existing.getFiles().get(0).getId(),
					new com.google.api.services.drive.model.File().setDescription(description)
					.setMimeType(mimeType), mediaContent).setFields("id, modifiedTime").execute();
				return true;
			}
   			Drive.Files.Create request = mGdcService.files().create(body, mediaContent);
   			if (GdcI) Log.i(TAG, getCallerLocation() + ": create " + combinedData.length + "byte: body=[" + body + "]");

   			com.google.api.services.drive.model.File file = request
   					.setFields("id, modifiedTime").execute();

   		} catch (IOException e) {
   			e.printStackTrace();
  			GdcCloudLogoff();
  			if (true) Log.e(TAG, getCallerLocation()+": failed");
  			return false;
   		}
  		return true;
	}

	/**
	 * Packs srcData and content into one blob with an 8-byte header holding two little-endian
	 * 32-bit lengths. For example, 3 and 2 bytes give the header 03 00 00 00 02 00 00 00 followed
	 * by 5 data bytes, 13 bytes in all.
	 */
	public static int GdcWriteToCloud(String path, byte[] srcData,
			byte[] content) {
		if (mGdcCloudEnabled == false) {
			Log.e(TAG, getCallerLocation() + ": failed: Cloud is not Enabled");
			return -1;
		}
		if (mGdcLogined == false) {
			Log.e(TAG, getCallerLocation() + ": failed: not logined");
			return -1;
		}

		byte[] combinedData = new byte[8 + srcData.length + content.length];
		combinedData[0] = (byte) ((srcData.length) & 0xff);
		combinedData[1] = (byte) ((srcData.length >> 8) & 0xff);
		combinedData[2] = (byte) ((srcData.length >> 16) & 0xff);
		combinedData[3] = (byte) ((srcData.length >> 24) & 0xff);
		combinedData[4] = (byte) ((content.length) & 0xff);
		combinedData[5] = (byte) ((content.length >> 8) & 0xff);
		combinedData[6] = (byte) ((content.length >> 16) & 0xff);
		combinedData[7] = (byte) ((content.length >> 24) & 0xff);

		// srcData starts at offset 8, right after the header, and content follows at 8 plus the
		// srcData length.
		System.arraycopy(srcData, 0, combinedData, 8, srcData.length);
		System.arraycopy(content, 0, combinedData, srcData.length + 8,
				content.length);

		final String description = "m2lib data";
		final String mimeType = "application/octet-stream";
		
		// Only the .combined name is written, which is the same name GdcReadFromCloud and
		// GdcDeleteCloud use.
		if (GdcWriteFile(path + ".combined", combinedData, description, mimeType) != true) {
			return -1;
		}
		return 0;
	}

	/**
	 * Must run before any other method. It also resets the session state, so calling it again logs
	 * off in memory.
	 */
	public static void Initialize(Activity a) {

    	if (GdcI) Log.i(TAG, getCallerLocation() + ": start: a=[" + a + "]");
		me = a;
		GdcCloudLogoff(); // initialize logout state

		if (GdcI) Log.i(TAG, getCallerLocation() + ": end");
	}

	/**
	 * Builds a File.java(line): method() prefix for log lines. Frame 0 is this method, so index 1
	 * is the direct caller; frames whose method name contains $ are skipped, moving outward to the
	 * next frame.
	 */
	private static String getCallerLocation() {
    	final StackTraceElement[] stackTrace = (new Exception()).getStackTrace();
    	int index = 1;
        // Except anonymous class method.
        while (stackTrace[index].getMethodName().contains("$")) {
            index ++;
        }
    	return stackTrace[index].getFileName()
    		+ "(" + stackTrace[index].getLineNumber() + "): "
    		+ stackTrace[index].getMethodName() + "()";
	}

	/**
	 * Installs a 10 MiB HTTP response cache under the app cache directory. It goes through
	 * reflection, so when the class or method is unavailable only a stack trace is printed.
	 */
	private static void enableHttpResponseCache() {
	      try {
	          long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
	          File httpCacheDir = new File(me.getCacheDir(), "http");
	          if (true) Log.i(TAG, getCallerLocation()
	           	+ ": httpCacheDir=[" + httpCacheDir.getAbsolutePath() + "]");
	          Class.forName("android.net.http.HttpResponseCache")
	                  .getMethod("install", File.class, long.class)
	                  .invoke(null, httpCacheDir, httpCacheSize);
	      } catch (Exception httpResponseCacheNotAvailable) {
	    	  httpResponseCacheNotAvailable.printStackTrace();
	      }
	}

}
