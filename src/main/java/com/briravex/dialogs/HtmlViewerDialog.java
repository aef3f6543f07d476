/*
 * Shows the page at a URL inside an AlertDialog through a WebView from the layout, which starts
 * loading as soon as the dialog is built.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

/**
 * Dialog that shows a web page, such as an html file of the assets
 * ("file:///android_asset/changelog.html"). The caller sets the title and the buttons.
 */
public class HtmlViewerDialog extends AlertDialog {

	public HtmlViewerDialog(Context context, String url) {
		super(context);
		init(url);
		LogUtilities.show(this, "Class created");
	}

	/**
	 * The URL is passed to WebView.loadUrl as it is; a page that cannot load is shown however the
	 * WebView shows it.
	 */
	public void init(String url) {
		View view;

		view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer_dialog, null);
		((WebView) view.findViewById(R.id.web_view)).loadUrl(url);
		setView(view);
	}
}
