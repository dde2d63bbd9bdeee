/*
 * Static facade that routes cloud-save operations to one of two backends, CloudManagerSavedData or
 * CloudManagerGoogleDrive. Initialize stores the host Activity, and GdcCloudInit then records the
 * chosen backend in mCLOUD_Base and initializes that backend with the Activity. Every later Gdc
 * method switches on mCLOUD_Base and forwards its arguments and return value unchanged. Calls made
 * before GdcCloudInit still go to CloudManagerSavedData because the field starts at 0, but that
 * backend's Initialize has not run by then.
 */
package net.lorvivik.cloud;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class CloudManager {
    final static private String TAG = "Cloud";
    static private Activity me;
    final static private boolean RELEASE = false;
    final static private boolean VV = RELEASE ? false : true;
    final static private boolean V = RELEASE ? false : true;
    final static private boolean D = RELEASE ? false : true;
    final static private boolean I = RELEASE ? false : true;
    final static private boolean GdcVV = true;
    final static private boolean GdcV = true;
    final static private boolean GdcD = true;
    final static private boolean GdcI = true;

    /**
     * Backend selector values for GdcCloudInit: only 1 picks Google Drive, while 0, 2 and any
     * unlisted value pick the saved-data backend.
     */
    final static private int CLOUD_BASE_DEFAULT = 0;
    final static private int CLOUD_BASE_GOOGLEDRIVE = 1;
    final static private int CLOUD_BASE_SAVEDGAMES = 2;


    /**
     * Selector set by the last successful GdcCloudInit; it keeps its previous value when
     * GdcCloudInit fails for lack of an Activity.
     */
    static private int mCLOUD_Base;

    // Returns "File(line): method()" for the first caller frame that is not a synthetic accessor
    private static String describeCaller() {
        // A fresh Exception captures the current stack, where frame 0 is describeCaller itself, so
        // the search starts at frame 1, the logging method such as Initialize.
        StackTraceElement [] mStackTraceElement = new Exception().getStackTrace();
        int i = 1;
        while (mStackTraceElement[i].getMethodName().contains("$")) i++;
        // Yields text like "CloudManager.java(n): GdcCloudInit()", which callers put at the front
        // of their log messages.
        return mStackTraceElement[i].getFileName() + "(" + mStackTraceElement[i].getLineNumber() + "): " +
            mStackTraceElement[i].getMethodName() + "()";
    }

    /**
     * Must run before GdcCloudInit; calling it again replaces the stored Activity for any later
     * GdcCloudInit call.
     */
    public static void Initialize(Activity activity) {
        if (I) Log.i(TAG, describeCaller() + ": start: a=[" + activity + "]");

        me = activity;

        if (I) Log.i(TAG, describeCaller() + ": end");
    }

    public static int GdcCloudInit(int cloudBase) {
        if (I) Log.i(TAG, describeCaller() + ": start: cloud_base=" + cloudBase);

        // Without an Activity no backend can be initialized, so this returns -1 and leaves the
        // current selector untouched.
        if (me == null) {
            Log.e(TAG, describeCaller() + ": Failed: Not Initialized");
            return -1;
        }

        // Stored before the switch so every later dispatch uses the same backend as this
        // initialization; for example, cloudBase 1 initializes Google Drive, while 0, 2 or 5
        // initialize saved data.
        mCLOUD_Base = cloudBase;

        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            CloudManagerSavedData.Initialize(me);
            break;

        case CLOUD_BASE_GOOGLEDRIVE:
            CloudManagerGoogleDrive.Initialize(me);
            break;
        }

        if (I) Log.i(TAG, describeCaller() + ": end");
        // 0 is returned once a backend's Initialize has been called; its outcome is not checked
        // here.
        return 0;
    }

    /**
     * Forwards the resume lifecycle event to the selected backend; unlike GdcCloudInit, it does
     * not check that Initialize ran.
     */
    public static void GdcOnResume() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            CloudManagerSavedData.GdcOnResume();
            break;

        case CLOUD_BASE_GOOGLEDRIVE:
            CloudManagerGoogleDrive.GdcOnResume();
            break;
        }
    }

    /**
     * Returns the backend's int status as is; the meaning of its values is set by the backend.
     */
    public static int GdcSynchronize() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcSynchronize();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcSynchronize();
        }
    }

    public static int GdcCloudLogin() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcCloudLogin();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcCloudLogin();
        }
    }

    public static int GdcCloudLogout() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcCloudLogout();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcCloudLogout();
        }
    }

    public static int GdcCloudLogoff() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcCloudLogoff();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcCloudLogoff();
        }
    }

    public static int GdcGetLoginCancelReason() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcGetLoginCancelReason();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcGetLoginCancelReason();
        }
    }

    public static int GdcGetLogined() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcGetLogined();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcGetLogined();
        }
    }

    public static int GdcGetUserChanged() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcGetUserChanged();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcGetUserChanged();
        }
    }

    public static int GdcAdmitUserChange() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcAdmitUserChange();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcAdmitUserChange();
        }
    }

    /**
     * Passes the request code, result code and Intent to the selected backend and returns its
     * boolean unchanged.
     */
    public static boolean GdcOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcOnActivityResult(requestCode, resultCode, data);

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Header and body are handed to the backend as separate arrays under the same fileName, and
     * the int status comes back unchanged.
     */
    public static int GdcWriteToCloud(final String fileName, final byte[] header, final byte[] body) {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcWriteToCloud(fileName, header, body);

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcWriteToCloud(fileName, header, body);
        }
    }

    /**
     * Returns whatever array the selected backend reads for fileName, with no copy or check in
     * this layer.
     */
    public static byte[] GdcReadFromCloud(final String fileName) {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcReadFromCloud(fileName);

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcReadFromCloud(fileName);
        }
    }

    public static int GdcDeleteCloud(final String fileName) {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcDeleteCloud(fileName);

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcDeleteCloud(fileName);
        }
    }

    public static int GdcGetEnableCloud() {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            return CloudManagerSavedData.GdcGetEnableCloud();

        case CLOUD_BASE_GOOGLEDRIVE:
            return CloudManagerGoogleDrive.GdcGetEnableCloud();
        }
    }

    /**
     * This class keeps no copy of e, so after GdcCloudInit selects another backend,
     * GdcGetEnableCloud asks that backend instead.
     */
    public static void GdcSetEnableCloud(int e) {
        switch (mCLOUD_Base) {
        case CLOUD_BASE_DEFAULT:
        case CLOUD_BASE_SAVEDGAMES:
        default:
            CloudManagerSavedData.GdcSetEnableCloud(e);
            break;

        case CLOUD_BASE_GOOGLEDRIVE:
            CloudManagerGoogleDrive.GdcSetEnableCloud(e);
            break;
        }
    }


}
