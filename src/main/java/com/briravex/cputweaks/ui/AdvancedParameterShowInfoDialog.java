/*
 * Builds the info dialog's content from a layout: the translated title as the dialog title, the
 * translated description in the body and the two English texts below it. The constructor calls
 * init at once, so the dialog is ready to show as soon as it is built.
 */
package com.briravex.cputweaks.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

/**
 * Explains an advanced parameter: its title and description in the user's language and, when
 * they read differently, the English originals, which use the kernel's own wording.
 */
public class AdvancedParameterShowInfoDialog extends AlertDialog {
	public AdvancedParameterShowInfoDialog(Context context, String title, String description, String english_title, String english_description) {
		super(context);
		init(title, description, english_title, english_description);
		LogUtilities.show(this, "Class created");
	}
	
	public void init(String title, String description, String english_title, String english_description) {
		// Inflated with no parent, since the dialog takes the view through setView.
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.advanced_parameter_show_info_dialog, null, false);
		setTitle(title);
		((TextView) view.findViewById(R.id.description)).setText(description);
		// In English the originals would repeat the same texts, so they are shown only when they
		// differ.
		boolean show_english = !(title.equals(english_title) && description.equals(english_description));
		TextView text = (TextView) view.findViewById(R.id.english_title);
		text.setText(english_title);
		text.setVisibility(show_english ? View.VISIBLE : View.GONE);
		text = (TextView) view.findViewById(R.id.english_description);
		text.setText(english_description);
		text.setVisibility(show_english ? View.VISIBLE : View.GONE);
		setView(view);
		// The caller only shows the dialog, so it brings its own button to close it.
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
	}
}
