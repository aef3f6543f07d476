/*
 * Shows the web page named by the intent's URL extra, with an optional accept/cancel bar whose
 * choice is saved as a boolean preference. show builds the intent and starts the activity for a
 * result. onCreate reads the URL, the button texts and the preference name from the extras. Back
 * and Up first step back through the page history, then act like the cancel button.
 */
package com.briravex.cputweaks.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.R;

public class HtmlActivity extends SherlockActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		
		setContentView(R.layout.html_activity);
		
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView web_view, String url){
				web_view.loadUrl(url);
				return false;
			}
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		
		((TextView) findViewById(R.id.accept_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		((TextView) findViewById(R.id.cancel_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// The button bar is shown only when a preference name extra exists, because only then does
		// onClick store anything.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// RESULT_OK is set whatever the user chooses, so the caller learns the choice by reading
		// the preference, not the result code.
		setResult(Activity.RESULT_OK);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back moves through the WebView history first and reaches cancel only when no earlier
		// page is left.
		if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
		else onClick(findViewById(R.id.cancel_button));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		switch (menu_item.getItemId()) {
			case android.R.id.home:
				if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
				else onClick(findViewById(R.id.cancel_button));
				break;
		}
		// Returns true for every item, so all menu selections are treated as handled here.
		return true;
	}

	@Override
	public void onClick(View view) {
		SharedPreferences preferences = ApplicationPreferences.getPreferences(this);
		// Stores true only for the accept button. Cancel, Back and Up all store false. Without a
		// preference name nothing is stored.
		if (getIntent().hasExtra(EXTRA_PREFERENCE_NAME)) preferences.edit().putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), view.getId() == R.id.accept_button).commit();
		finish();
	}
	
	/**
	 * request_code comes back to the caller's onActivityResult. The texts label the accept and
	 * cancel buttons.
	 */
	public static void show(Activity activity, String url, String preference_name, String accept_button_text, String cancel_button_text, int request_code) {
		Intent intent = new Intent(activity, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_PREFERENCE_NAME, preference_name);
		intent.putExtra(EXTRA_ACCEPT_TEXT, accept_button_text);
		intent.putExtra(EXTRA_CANCEL_TEXT, cancel_button_text);   
        activity.startActivityForResult(intent, request_code);
	}
}
