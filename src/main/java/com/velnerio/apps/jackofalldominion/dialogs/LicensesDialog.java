/*
 * Builds an HTML page from a raw resource wrapped in a style block and shows it in a WebView
 * inside an alert dialog with one closing button. The constructor reads the title, label and style
 * strings and builds the page once; createDialog and show then reuse that page for each new
 * dialog.
 */
package com.velnerio.apps.jackofalldominion.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.velnerio.apps.jackofalldominion.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicensesDialog {

	private final Context context;
	private final String html;
	private final String title;
	private final String buttonLabel;
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * Any failure while building the page, such as an unknown resource id, surfaces as an
	 * IllegalStateException from the constructor.
	 */
	public LicensesDialog ( Context context, int rawHtmlResId ) {

		Resources resources = context.getResources();

		this.context= context;
		String defaultStyle = context.getString(R.string.pref_licenses_default_style);
		this.title= context.getString(R.string.pref_licenses_dialog_title);
		try {
			this.html =buildHtml(resources,defaultStyle,rawHtmlResId);
		} catch (Exception ex){
			throw new IllegalStateException(ex);
		}
		this.buttonLabel= context.getString(R.string.pref_licenses_button_label);
	}

	private String buildHtml(Resources resources, String defaultStyle, int rawHtmlResId){

		StringBuilder html= new StringBuilder(500);
		html.append("<!DOCTYPE html><html><head>");
		html.append("<style type=\"text/css\">");
		html.append(defaultStyle);
		html.append("</style>");
		html.append("</head><body>");


		// The raw resource is appended line by line with newlines restored; a read error stops
		// reading and keeps what was read so far.
		InputStream input= resources.openRawResource(rawHtmlResId);
		BufferedReader reader= new BufferedReader(new InputStreamReader(input));

		while (true)
		{
			java.lang.String line= null;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				break;
			}
			if (line==null) break;
			html.append(line).append("\n");
		}
		try {
			reader.close();
		} catch (IOException e) {
			// Nothing more is read, so a failed close changes nothing.
		}

		html.append("</body></html>");

		return html.toString();
	}

	public Dialog createDialog(){

		// Each call makes a new WebView and dialog, so show can be called again after a dismissal.
		WebView view= new WebView(context);

		// With a null base URL the WebView uses about:blank as the page's base.
		view.loadDataWithBaseURL(null,html,"text/html","utf-8",null);

		Dialog dialog= new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(buttonLabel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dismiss callback is forwarded only when dismissListener is non-null.
				if(dismissListener != null){
					dismissListener.onDismiss(dialog);
				}
			}
		});

		return dialog;
	}

	public void show(){

		Dialog dialog = createDialog();
		dialog.show();

	}

}
