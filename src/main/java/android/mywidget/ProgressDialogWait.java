/*
 * Dialog that applies its own theme when constructed and inflates a fixed wait layout as its
 * content when first created.
 */
package android.mywidget;

import android.app.Dialog;
import android.app.R;
import android.content.Context;
import android.os.Bundle;

public class ProgressDialogWait extends Dialog {
	public ProgressDialogWait(Context context) {
		super(context, R.style.Theme_ProgressDialogWait);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.progressdialog_wait);
	}
	
}
