/*
 * Shows a downloaded beta build's name, version code, date and changelog, reading the text from
 * stored preferences and the changelog from a local file. Tapping the install button hands the
 * beta APK to the system installer and closes this screen.
 */
package com.briravex.cputweaks.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.ui.beta.BetaFiles;
import com.briravex.utilities.DateUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;

public class BetaShowChangelogActivity extends SherlockActivity implements View.OnClickListener {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       // Theme setup must come before super.onCreate for the theme to take effect; this call also
       // receives the layout that the view lookups below depend on.
       ApplicationPreferences.ThemePreferences.setTheme(this, R.layout.beta_changelog);
       super.onCreate(savedInstanceState);
       ((TextView) findViewById(R.id.beta_version)).setText(getBetaVersionLabel());
       ((TextView) findViewById(R.id.beta_date)).setText(getBetaDate());
       ((WebView) findViewById(R.id.beta_changelog)).loadUrl(Uri.fromFile(new File(BetaFiles.getChangelogPath(this))).toString());
       ((Button) findViewById(R.id.install_beta_button)).setOnClickListener(this);
       BetaFiles.cleanUp(this);
		LogUtilities.show(BetaShowChangelogActivity.this, "Class created");
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtilities.show(BetaShowChangelogActivity.this, "Class destroyed");
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.install_beta_button) {
			 Intent i = new Intent(Intent.ACTION_VIEW);
			 i.setDataAndType(Uri.fromFile(new File(BetaFiles.getApkPath(this))), "application/vnd.android.package-archive");
			 // The installer activity is launched in its own task, and finish() removes this
			 // screen from the back stack.
			 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 startActivity(i);
			 finish();
		}
	}
	
	private String getBetaVersionLabel() {
		String name = ApplicationPreferences.getPreferences(this).getString("downloaded-beta-version-name", "");
		String version = ApplicationPreferences.getPreferences(this).getString("downloaded-beta-version-code", "");
		// For example, name "2.1" and code "42" give "2.1 (42)"; if both are missing, the result
		// is " ()".
		return String.format("%s (%s)", name, version);
	}
	
	private String getBetaDate() {
		String date = ApplicationPreferences.getPreferences(this).getString("downloaded-beta-version-date", "");
		// An empty stored date is returned unchanged, so DateUtilities.formatDate is only called
		// when a date exists.
		return (date.length() > 0 ? DateUtilities.formatDate(this, date) : date);
	}
}
