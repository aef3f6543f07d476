/*
 * Shows a form with a spinner of the device's accounts and a key field, both filled from the
 * stored "pro-account" and "pro-key" preferences when the dialog is built. The caller adds buttons
 * through setButton, which also captures the positive listener. In onStart that listener is
 * rebound straight onto the button, so pressing accept leaves the dialog open until the caller
 * dismisses it. getAccount and getKey read the current input at any time after construction.
 */
package com.briravex.cputweaks.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

/**
 * Asks for the Google account a registration key was issued to and for the key itself. It starts
 * with the stored account and key. The caller stores and checks them; the accept button does not
 * close the dialog by itself, so the caller dismisses it only when the key is valid.
 */
public class RegistrationDialog extends AlertDialog {
	private Spinner iAccount;
	private EditText iKey;
	/**
	 * Listener of the positive button only, captured by setButton. While it stays null, onStart
	 * leaves the button with AlertDialog's usual close-after-click handling.
	 */
	private DialogInterface.OnClickListener iAcceptListener;
	
	public RegistrationDialog(Context context) {
		super(context);
		init();
		LogUtilities.show(this, "Class created");
	}
	
	public void init() {
		// Inflated with no parent. The setView call at the end of init hands it to the dialog, so
		// init must run before the dialog is shown.
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
		// The device's accounts are read again, so an account added since start-up is offered.
		Main.getInstance().clearRegistrationData();
		EnhancedSpinnerAdapter accounts = new EnhancedSpinnerAdapter(getContext(), Main.getInstance().getRegistrationAvailableAccounts());
		iAccount = (Spinner) view.findViewById(R.id.account);
		iAccount.setAdapter(accounts);
		// The stored account is preselected when the device still has it; otherwise the first one is.
		int index = accounts.getItemIndex(ApplicationPreferences.getPreferences(getContext()).getString("pro-account", ""));
		if (index != EnhancedSpinnerAdapter.NO_ITEM) iAccount.setSelection(index);
		iKey = (EditText) view.findViewById(R.id.key);
		iKey.setText(ApplicationPreferences.getPreferences(getContext()).getString("pro-key", ""));
		setView(view);
	}
	
	@Override
	public void setButton(int which_button, CharSequence text, DialogInterface.OnClickListener listener) {
		// Every button still goes through the normal AlertDialog setup, so it exists and is
		// labelled; the positive listener is also remembered.
		if (which_button == DialogInterface.BUTTON_POSITIVE) iAcceptListener = listener;
		super.setButton(which_button, text, listener);
	}
	
	@Override
	protected void onStart() {
		// super.onStart runs first; by then the dialog has been created, so getButton can return
		// the positive button.
		super.onStart();
		// The accept button calls the caller's listener directly, which skips the dismissal an
		// AlertDialog button does after its listener.
		if (iAcceptListener != null) getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				iAcceptListener.onClick(RegistrationDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
	
	/**
	 * Empty when the device has no Google account.
	 */
	public String getAccount() {
		// The spinner holds the account strings given to its adapter, so the cast matches. An
		// empty adapter has no selection, which gives the empty string.
		return (iAccount.getSelectedItem() != null) ? (String) iAccount.getSelectedItem() : "";
	}
	
	public String getKey() {
		return iKey.getText().toString();
	}
}
