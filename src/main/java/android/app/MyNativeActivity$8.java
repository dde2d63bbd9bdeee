package android.app;

import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class MyNativeActivity$8 implements Runnable {
    final MyNativeActivity this$0;

    MyNativeActivity$8(MyNativeActivity myNativeActivity) {
        this.this$0 = myNativeActivity;
    }

    /**
     * Builds the edit dialog: one horizontal row holding the text field, Ok and Cancel, shown at
     * the bottom of the screen.
     */
    public void run() {
        MyNativeActivity myNativeActivity = this.this$0;
        Activity activity = MyNativeActivity.me;
        myNativeActivity.mEditDialogLayout = new LinearLayout(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 17 below is Gravity.CENTER.
        this.this$0.mEditDialogLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.this$0.mEditDialogLayout.setGravity(17);
        this.this$0.mEditDialogLayout.setOrientation(0);
        this.this$0.getResources().getDisplayMetrics();
        this.this$0.mEditText = new EditText(MyNativeActivity.me);
        this.this$0.mEditText.getTextSize();
        // Weight 1 lets the text field take all the width the two buttons leave free.
        this.this$0.mEditText.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
        this.this$0.mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.this$0.mEditDialogTextMaxLength)});
        this.this$0.mEditText.addTextChangedListener(this.this$0.mOnEditTextWatcher);
        // The default listener must be captured before it is replaced, because the wrapper passes
        // other keys on to it.
        this.this$0.mEditTextDefaultKeyListener = this.this$0.mEditText.getKeyListener();
        this.this$0.mEditText.setKeyListener(this.this$0.mOnEditTextKeyListener);
        // setText runs the LengthFilter and then the watcher. The watcher replaces mEditDialogText
        // with the possibly shortened text and sets mEditDialogModified before any typing.
        this.this$0.mEditText.setText(this.this$0.mEditDialogText);
        // The watcher has already applied the length limit, so this position is within bounds. For
        // example, a 300-character text with a maximum of 255 is cut to 255 characters, and the
        // cursor goes to 255.
        this.this$0.mEditText.setSelection(this.this$0.mEditDialogText.length());
        this.this$0.mEditText.setMaxLines(1);
        this.this$0.mEditDialogLayout.addView(this.this$0.mEditText);
        myNativeActivity = this.this$0;
        activity = MyNativeActivity.me;
        myNativeActivity.mEditDialogOkButton = new Button(activity);
        this.this$0.mEditDialogOkButton.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        this.this$0.mEditDialogOkButton.setText("Ok");
        this.this$0.mEditDialogOkButton.setSingleLine(true);
        this.this$0.mEditDialogOkButton.setOnClickListener(this.this$0.mEditDialogOkButtonListener);
        this.this$0.mEditDialogLayout.addView(this.this$0.mEditDialogOkButton);
        myNativeActivity = this.this$0;
        activity = MyNativeActivity.me;
        myNativeActivity.mEditDialogCancelButton = new Button(activity);
        this.this$0.mEditDialogCancelButton.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        this.this$0.mEditDialogCancelButton.setText("Cancel");
        this.this$0.mEditDialogCancelButton.setSingleLine(true);
        this.this$0.mEditDialogCancelButton.setOnClickListener(this.this$0.mEditDialogCancelButtonListener);
        this.this$0.mEditDialogLayout.addView(this.this$0.mEditDialogCancelButton);
        this.this$0.mEditDialog = this.this$0.new MyDialog(MyNativeActivity.me);
        this.this$0.mEditDialog.setContentView(this.this$0.mEditDialogLayout);
        // Back and outside taps cannot close the dialog. It closes only through the Ok, Cancel and
        // key flags and the code that reads them.
        this.this$0.mEditDialog.setCancelable(false);
        this.this$0.mEditDialog.setOnCancelListener(this.this$0.mOnEditTextCancelLister);
        this.this$0.mEditDialog.setOwnerActivity(MyNativeActivity.me);
        this.this$0.mEditDialog.show();
        // This is set only after show() returns.
        this.this$0.mEditDialogShowing = true;
    }
}
