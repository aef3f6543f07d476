/*
 * doInBackground prepares the target file, runs logcat as a separate process that writes the file
 * itself, and returns whether that worked. onPostExecute turns the result into a toast or a send
 * chooser on the UI thread. The path given to the constructor is used both for the dump and for
 * the shared attachment.
 */
package com.briravex.cputweaks.ui.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Dumps the log buffer (logcat -d) into a text file in the background. Colored output keeps
 * logcat's color codes for each priority. When the log is for the developers, the file is then
 * offered to a sending application (an e-mail client, for example); otherwise a toast tells where
 * it was written.
 */
public class ExportLogcat extends AsyncTask<Void, Void, Boolean> {
	private static final String LOGCAT_COMMAND = "logcat";
	
	private final Activity iActivity;
	private final String iPathname;
	private final boolean iColored;
	private final boolean iSendToDevelopers;
	
	public ExportLogcat(Activity activity, String pathname, boolean colored, boolean send_to_developers) {
		iActivity = activity;
		iPathname = pathname;
		iColored = colored;
		iSendToDevelopers = send_to_developers;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			File file = new File(iPathname);
			// Parent folders are created first so the -f target has a folder to be written in; the
			// result of mkdirs is not checked.
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			// A previous dump at the same path would otherwise be appended to.
			file.delete();
			List<String> command = new ArrayList<String>();
			command.add(LOGCAT_COMMAND);
			command.add("-d");
			command.add("-v");
			command.add("threadtime");
			if (iColored) {
				command.add("-v");
				command.add("color");
			}
			command.add("-f");
			command.add(iPathname);
			// logcat is started directly through Runtime.exec, not through the shell executor used
			// by the tab loaders, and writes its output to the file named by -f.
			Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
			// waitFor blocks this background thread until logcat exits. Success needs both exit
			// code 0 and an existing file.
			result = (process.waitFor() == 0) && file.exists();
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		LogUtilities.show(this, String.format("Logcat export to %s %s", iPathname, result ? "ended" : "failed"));
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// doInBackground always returns a boxed boolean, so the value is never null here.
		if (! result.booleanValue()) {
			Toast.makeText(iActivity, R.string.logcat_export_error, Toast.LENGTH_LONG).show();
		} else if (iSendToDevelopers) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, iActivity.getString(R.string.logcat_send_subject, iActivity.getString(R.string.app_name), iActivity.getString(R.string.app_version)));
			// The file itself is attached as a stream, rather than its text being put in the
			// message body.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(iPathname)));
			try {
				iActivity.startActivity(Intent.createChooser(intent, iActivity.getString(R.string.logcat_send_title)));
			} catch (Exception e) {
				// No application can send it, or the system refuses to share the file.
				LogUtilities.show(this, e);
				Toast.makeText(iActivity, R.string.logcat_send_error, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(iActivity, iActivity.getString(R.string.logcat_exported, iPathname), Toast.LENGTH_LONG).show();
		}
	}
}
