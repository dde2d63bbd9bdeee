package android.mywidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/**
 * Alert dialog with one OK button. Build it and call create() on the UI thread; show() is called
 * from a worker thread, posts the dialog to the UI thread and returns only once OK is pressed.
 */
public class AwaitAlertDialogOk {
	private final Activity mActivity;
	private final AlertDialog.Builder mBuilder;
	private final CountDownLatch mOkPressed = new CountDownLatch(1);
	private AlertDialog mDialog;

	public AwaitAlertDialogOk(Activity activity) {
		mActivity = activity;
		mBuilder = new AlertDialog.Builder(activity);
		mBuilder.setCancelable(false);
		mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mOkPressed.countDown();
			}
		});
	}

	public void setMessage(String message) {
		mBuilder.setMessage(message);
	}

	public void create() {
		mDialog = mBuilder.create();
	}

	public void show() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mDialog.show();
			}
		});
		try {
			mOkPressed.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
