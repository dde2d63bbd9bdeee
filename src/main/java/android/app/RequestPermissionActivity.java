/*
 * Checks and requests one of four runtime permissions, chosen by an index into parallel arrays,
 * using a short-lived activity to host the prompt. CheckPermission, RequestPermission and onCreate
 * all reach the host through currentActivity, so Initialize must run first. RequestPermission
 * clears two flags and starts this activity. onCreate shows an explanation dialog and then the
 * system prompt, and onRequestPermissionsResult sets the result, then the signal, and finishes.
 * Callers poll GetRequestPermissionSignal until it is true, then read GetRequestPermissionResult.
 */
package android.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.mywidget.AwaitAlertDialogOk;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class RequestPermissionActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "MyNativeActivity";
	private static final boolean RELEASE = true;
	private static final boolean DEBUG = true;
	private static final boolean INFO = true;
	private static final boolean TRACE = true;
	private static final boolean VERBOSE = true;
	/**
	 * onRequestPermissionsResult compares against this code; a result with any other code takes
	 * the failure path.
	 */
	private static final int REQUEST_CODE_PERMISSION = 1;
	private static Activity requestActivity = null;
	/**
	 * Index of the permission in progress. Both Core methods set it, and the dialogs read it
	 * later, including the failure dialog after the prompt returns.
	 */
	private static int mReqPermId = 0;
	/**
	 * These indexes select from the three arrays below, which must stay in the same order. An
	 * index outside 0..3 throws ArrayIndexOutOfBoundsException at the first log line that reads
	 * mPermissions.
	 */
	public static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 0;
	public static final int REQUEST_PERMISSIONS_GET_ACCOUNTS = 1;
	public static final int REQUEST_PERMISSIONS_CAMERA = 2;
	public static final int REQUEST_PERMISSIONS_READ_EXTERNAL_STORAGE = 3;
	private static Activity	currentActivity;
	private static final int ACTIVITY_REQUESTPERMISSION_ACTIVITY_RESULT = 9000;
	/**
	 * volatile, so a read on any thread sees the latest write from the UI thread.
	 */
	private static volatile boolean mRequestPermissionSignal = false;
	private static volatile boolean mRequestPermissionResult = false;

	private static final String[] mPermissions = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.GET_ACCOUNTS,
		Manifest.permission.CAMERA,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};
	/**
	 * Names of string resources, looked up at run time with getIdentifier: the explanation shown
	 * before each request, and in the next array the message shown after a refusal.
	 */
	private static final String[] mPermissionResIds = {
		"text_request_permissions_write_external_storage",
		"text_request_permissions_get_accounts",
		"text_request_permissions_camera",
		"text_request_permissions_read_external_storage"
	};
	private static final String[] mPermissionFailedResIds = {
		"text_request_permissions_write_external_storage_failed",
		"text_request_permissions_get_accounts_failed",
		"text_request_permissions_camera_failed",
		"text_request_permissions_read_external_storage_failed"
	};

	/**
	 * Returns "File(line): method()" for the caller: frame 0 is this method, and frames whose
	 * names contain '$' are skipped.
	 */
	private static String getCallerInfo() {
		StackTraceElement stackTraceElement[] = (new Exception()).getStackTrace();
        int pos = 1;
		while (stackTraceElement[pos].getMethodName().contains("$")) ++pos;
		return (stackTraceElement[pos].getFileName() + "(" + stackTraceElement[pos].getLineNumber() + "): " + stackTraceElement[pos].getMethodName() + "()");
	}

	public static boolean CheckPermission(int nPerm) {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start: nPerm=" + nPerm + "(" + mPermissions[nPerm] + ")");}

        boolean ret = RequestPermissionActivity.CheckPermissionCore(currentActivity, nPerm);

    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end: ret=" + ret);}
        return (ret);
	}
	
	/**
	 * Gives the current grant state only for permissions the manifest declares, and returns false
	 * if the package info cannot be read. Example: nPerm 2 checks CAMERA; if CAMERA is declared
	 * and denied, the loop returns false.
	 */
	private static boolean CheckPermissionCore(Activity a, int nPerm) {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start: nPerm=" + nPerm + "(" + mPermissions[nPerm] + ")");}

		mReqPermId = nPerm;

		PackageManager packageManager = currentActivity.getPackageManager();
		PackageInfo packageInfo = null;
			
		try {
			packageInfo = packageManager.getPackageInfo(currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			e.printStackTrace();
			return (false);
		}

		String[] permissions = {
			mPermissions[mReqPermId]
		};

		// requestedPermissions holds the manifest's uses-permission entries, so this loop decides
		// whether the runtime check applies at all.
		for (String permission: packageInfo.requestedPermissions) {
			if (permission.equals(permissions[0])) {

				int result = ContextCompat.checkSelfPermission(currentActivity, mPermissions[mReqPermId]);

				if  (RELEASE || DEBUG || VERBOSE || !RELEASE) {Log.i(TAG, getCallerInfo() + ": checkSelfPermission: result=" + result);}
				
				if (result == PackageManager.PERMISSION_GRANTED) {
			    	if  (RELEASE || DEBUG || INFO || !RELEASE) {Log.i(TAG, getCallerInfo() + ": end: granted nPerm=" + nPerm + "(" + mPermissions[nPerm] + ")");}		
					return (true);
				}
				else {
			    	if  (RELEASE || DEBUG || INFO || !RELEASE) {Log.w(TAG, getCallerInfo() + ": end: not granted nPerm=" + nPerm + "(" + mPermissions[nPerm] + ")");}		
					return (false);
				}
			}
		}

		// Not requested by the package: treated as granted
	    if  (RELEASE || DEBUG || INFO || !RELEASE) {Log.i(TAG, getCallerInfo() + ": end: not included nPerm=" + nPerm + "(" + mPermissions[nPerm] + ")");}		
		return (true);
	}

	public static boolean GetRequestPermissionResult() {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start");}
		boolean ret = mRequestPermissionResult;
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end: ret=" + ret);}
		return (ret);
	}

	public static boolean GetRequestPermissionSignal() {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start");}
		boolean ret = mRequestPermissionSignal;
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end: ret=" + ret);}
		return (ret);
	}

	public static void Initialize(Activity a) {
        Log.i(TAG, getCallerInfo() + ": start: a=[" + a + "]");

		currentActivity = a;

        Log.i(TAG, getCallerInfo() + ": end");
	}

	public static boolean RequestPermission(int nPerm) {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start: nPerm=" + nPerm + "(" + mPermissions[nPerm] + ")");}

		// Both flags are reset before the activity starts, so a poller never sees the previous
		// request's signal or result.
		mRequestPermissionSignal = false;
		mRequestPermissionResult = false;

		 Intent i = new Intent(currentActivity, RequestPermissionActivity.class);
		 // onCreate reads "REQ_PERM_ID" back, using 0 (WRITE_EXTERNAL_STORAGE) when the extra is
		 // missing.
		 i.putExtra("REQ_PERM_ID", nPerm);
		 currentActivity.startActivity(i);

    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end");}

		// Returns at once; the outcome arrives later through the two flags.
		return (true);
	}

	private static boolean RequestPermissionCore(final Activity a, int nPerm) {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start: nPerm=" + nPerm + "(" + mPermissions[nPerm] + ")");}

		mReqPermId = nPerm;

		final String[] permissions = {
			mPermissions[mReqPermId]
		};
		
		// The dialog is built on the UI thread and shown from a worker thread. The system prompt
		// is posted back to the UI thread only after dlg.show() returns, so it follows the
		// explanation.
		a.runOnUiThread(new Runnable() {
			public void run() {

		        final AwaitAlertDialogOk dlg = new AwaitAlertDialogOk(a);
		        int nId = a.getResources().getIdentifier(mPermissionResIds[mReqPermId], "string", a.getPackageName());
		        String strMessage = a.getString(nId);
		        dlg.setMessage(strMessage);
		        dlg.create();

				final Thread thread = new Thread(new Runnable() {
			        public void run() {
		        		Log.w(TAG, getCallerInfo() + ": start: show dialog");

		        		dlg.show();

		                a.runOnUiThread(new Runnable() {
				            public void run() {
				        		Log.w(TAG, getCallerInfo() + ": start: show request permission");
								ActivityCompat.requestPermissions(a, permissions, REQUEST_CODE_PERMISSION);
				        		Log.w(TAG, getCallerInfo() + ": end: show request permission");
				            }
		                });

			        	Log.w(TAG, getCallerInfo() + ": end: show dialog");
			        }
				});
				thread.start();
				
			}
		});

    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end");}

		return (true);
	}

	/**
	 * Handles only request code 9000. With RESULT_OK the "RET" extra, defaulting to false, becomes
	 * the result; otherwise the result is unchanged. Either way it returns true to mark the code
	 * as consumed. Any other code, or a null currentActivity, returns false.
	 */
	public static boolean RequestPermissionOnActivityResult(int requestCode, int resultCode, Intent data) {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=[" + data + "]");}

    	if (currentActivity != null) {
	    	if (requestCode == ACTIVITY_REQUESTPERMISSION_ACTIVITY_RESULT) {
				if (resultCode == RESULT_OK) {
					mRequestPermissionResult = data.getBooleanExtra("RET", false);
			    	if  (RELEASE || DEBUG || INFO || !RELEASE) {Log.i(TAG, getCallerInfo() + ": result=" + mRequestPermissionResult);}
				}
		    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": handled by RequestPermission.");}
	    		return (true);
	    	}
    	}
    	else {
	    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.w(TAG, getCallerInfo() + ": me is null");}
    	}
    	
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end");}
		return (false);
	}
	
    @Override
    protected void onCreate(Bundle savedInstance) {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start");}
    	
        super.onCreate(savedInstance);

        // currentActivity, not this, is the layout's context, so Initialize must have run in this
        // process. The empty layout only gives the activity a view while the dialogs run.
        RelativeLayout relativeLayout = new RelativeLayout(currentActivity);
        setContentView(relativeLayout);

        Intent i = getIntent();
        int nPerm = i.getIntExtra("REQ_PERM_ID", 0);
        RequestPermissionCore(this, nPerm);

        // Set after RequestPermissionCore returns. The permission callbacks finish this activity
        // through the field, which they reach only after the prompt is answered.
        requestActivity = this;

    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end");}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	if  (RELEASE || DEBUG || TRACE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": start: requestCode=" + requestCode + ", permissions=" + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults));}

    	// Only index 0 is checked, because one permission is requested at a time. Empty arrays, from
    	// an interrupted request, count as failed. The result is set before the signal, so a poller
    	// that sees the signal reads the final result.
    	if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    		final int pos = 0;

    		// permission pass
            Log.i(TAG, getCallerInfo() + ": permission [" + permissions[pos] + "] request pass\n");
            
    		mRequestPermissionResult = true;
    		mRequestPermissionSignal = true;
            // Finishing closes the transient activity and returns to the caller's screen.
            requestActivity.finish();

    		return;
        }

    	// permission failed

    	requestActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			
		        // On refusal the failure message for the same mReqPermId is shown. The signal is
		        // set and the activity finished only after show returns, and the result is left as
		        // the false set by RequestPermission.
		        final AwaitAlertDialogOk dlg = new AwaitAlertDialogOk(requestActivity);
		        int nId = requestActivity.getResources().getIdentifier(mPermissionFailedResIds[mReqPermId], "string", requestActivity.getPackageName());
		        String strMessage = requestActivity.getString(nId);
		        dlg.setMessage(strMessage);
		        dlg.create();

				final Thread thread = new Thread(new Runnable() {
			        public void run() {
		        		Log.w(TAG, getCallerInfo() + ": start: show dialog");

		        		dlg.show();

				        requestActivity.runOnUiThread(new Runnable() {
				            public void run() {
				            	Log.w(TAG, getCallerInfo() + ": end: request permission failed");
					    		mRequestPermissionSignal = true;
				            	requestActivity.finish();
				            }
				        });

			        	Log.w(TAG, getCallerInfo() + ": start: end dialog");
			        }
				});
				thread.start();
				
    		}
    	});

    	// Reached right after the failure dialog's thread starts, before the user answers it, so
    	// the signal is not yet set here.
    	if (TRACE || DEBUG || !RELEASE) {Log.v(TAG, getCallerInfo() + ": end");}
    }
}
