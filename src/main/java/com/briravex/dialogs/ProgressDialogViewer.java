/*
 * Manages a single application-wide progress dialog through static methods that share one field.
 * show() hides any current dialog before building a new one from the given context, and hide()
 * dismisses it and clears the field. Both methods are synchronized on the class, so concurrent
 * calls cannot leave a dialog on screen with no reference.
 */
package com.briravex.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

/**
 * Keeps at most one indeterminate progress dialog on screen. show() replaces the one already
 * shown, and hide() closes it from anywhere, so the code that starts a long task and the code that
 * sees it end need not share the dialog.
 */
public class ProgressDialogViewer {
	/**
	 * Holds the dialog on screen, or null when none is shown.
	 */
	private static ProgressDialog iDialog = null;

	public static synchronized void show(Context context) {
		show(context, context.getString(R.string.please_wait));
	}

	public static synchronized void show(Context context, String message) {
		// Without this, a second show() would overwrite the field and leave the first dialog on
		// screen where nothing could dismiss it.
		hide();
		// Built from the given context, which must be able to show a window.
		iDialog = new ProgressDialog(context);
		iDialog.setMessage(message);
		iDialog.setIndeterminate(true);
		// Only hide() closes it: the task behind it ends it, not the back key.
		iDialog.setCancelable(false);
		iDialog.show();
		LogUtilities.show(ProgressDialogViewer.class, "Progress dialog shown");
	}

	public static synchronized void hide() {
		// Makes hide() harmless when nothing is shown, so completion code can call it without
		// checking first.
		if (iDialog != null) {
			iDialog.dismiss();
			iDialog = null;
			LogUtilities.show(ProgressDialogViewer.class, "Progress dialog hidden");
		}
	}
}
