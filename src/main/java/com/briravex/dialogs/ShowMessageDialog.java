/*
 * An alert dialog that shows a text, optionally with a "don't show anymore" check box whose state
 * the caller reads back. The constructors decide whether the box is visible and pass everything to
 * init, which inflates the layout and binds the text view and the box. The static show builds a
 * plain message dialog with a title and a single button and displays it at once.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

public class ShowMessageDialog extends AlertDialog {
	private CheckBox iCheckBox;
	private TextView iTextView;
	
	public ShowMessageDialog(Context context, String description, String dontShowAnymoreText, boolean dontShowAnymoreChecked) {
		super(context);
		// This constructor always makes the check box visible.
		init(description, true, dontShowAnymoreText, dontShowAnymoreChecked);
		LogUtilities.show(this, "Class created");
	}
	
	public ShowMessageDialog(Context context, String description, boolean dontShowAnymoreChecked) {
		// Passes a null label, so the check box keeps the text set in the layout.
		this(context, description, null, dontShowAnymoreChecked);
	}
	
	public ShowMessageDialog(Context context, String description) {
		super(context);
		// Message only: the check box is hidden and unchecked.
		init(description, false, null, false);
		LogUtilities.show(this, "Class created");
	}

	public void init(String description, boolean dontShowAnymoreVisible, String dontShowAnymoreText, boolean dontShowAnymoreChecked) {
		LayoutInflater inflater;
		View view;
		
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.show_message_dialog, null, false);
		
		iTextView = (TextView) view.findViewById(R.id.description);
		iTextView.setText(description);
		iCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
		iCheckBox.setVisibility((dontShowAnymoreVisible) ? View.VISIBLE : View.GONE);
		// A null text leaves the layout's label in place.
		if (dontShowAnymoreText != null) iCheckBox.setText(dontShowAnymoreText);
		iCheckBox.setChecked(dontShowAnymoreChecked);
		setView(view);
	}
	
	public boolean isNotShowAnymoreChecked() {
		// Returns the box's state even when it is hidden; with the message-only constructor it
		// stays false.
		return iCheckBox.isChecked();
	}
	
	public void setText(String text) {
		iTextView.setText(text);
	}
	
	public static void show(Context context, String message, String title, String buttonText, DialogInterface.OnDismissListener onDismiss) {
		ShowMessageDialog dialog;

		dialog = new ShowMessageDialog(context, message);
		dialog.setTitle(title);
		// With a null listener the button only dismisses the dialog.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, (DialogInterface.OnClickListener) null);
		// The listener runs however the dialog is closed, not only through the button.
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
	}
}
