/*
 * Wraps one EditText in an AlertDialog. init fills the field with the starting text and sets
 * whether it takes one line or many, and getText() reads the current contents back.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

/**
 * Dialog asking for one text. The caller adds the buttons and reads getText() in the positive
 * listener.
 */
public class EditTextDialog extends AlertDialog {
	private EditText iEditText;

	public EditTextDialog(Context context, String text, boolean multiLine) {
		super(context);
		init(text, multiLine);
		LogUtilities.show(this, "Class created");
	}

	/**
	 * Builds the view anew on each call, so the text from any earlier call is lost.
	 */
	public void init(String text, boolean multiLine) {
		View view;

		view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_text_dialog, null);
		iEditText = (EditText) view.findViewById(R.id.text);
		// A single-line field turns the enter key into "done" instead of a new line.
		iEditText.setSingleLine(!multiLine);
		// Set after setSingleLine, so the starting text is shown under the mode already chosen.
		iEditText.setText(text);
		setView(view);
	}

	public String getText() {
		return iEditText.getText().toString();
	}
}
