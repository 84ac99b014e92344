/*
 * Collects card names for a blacklist import, plus a checkbox whose state travels with them as the
 * clear flag. newInstance only records the listener as target fragment and sets no arguments, so
 * nothing is preloaded into the views. OK, Enter or the keyboard's done key passes the text and
 * flag to BlacklistListener.onBlacklistImport; Cancel or a touch outside closes without a
 * callback, and onDismiss hides the keyboard whichever way it closes.
 */
package com.velnerio.apps.jackofalldominion.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.util.EditTextClearIcon;

public class ImportBlacklistDialog extends DialogFragment {

	/**
	 * The target fragment must implement BlacklistListener for the cast; with no target the input
	 * is dropped.
	 */
	private void submitBlacklist(EditText cardNamesText, CheckBox clearCheckBox) {
		Fragment f = getTargetFragment();
		if(f != null) {
			BlacklistListener listener = (BlacklistListener) f;
			listener.onBlacklistImport(cardNamesText.getText().toString(), clearCheckBox.isChecked());
		}
	}

	/**
	 * Request code 3456 is stored with the target; the listener must be a Fragment for the cast to
	 * succeed.
	 */
	public static ImportBlacklistDialog newInstance(BlacklistListener importListener) {
		ImportBlacklistDialog dialog = new ImportBlacklistDialog();
		dialog.setTargetFragment((Fragment) importListener, 3456);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		AppUtils.hideKeyboard(getActivity());
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_import_blacklist, null);
		final EditText cardNamesText = (EditText) view.findViewById(R.id.card_names_text);
		final CheckBox clearCheckBox = (CheckBox) view.findViewById(R.id.clear_checkbox);

		// The done action, together with the plain text raw input type below, makes the keyboard
		// offer a done key that the listener then handles.
		cardNamesText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		cardNamesText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		cardNamesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or done both submit and then dismiss, since an editor action does not
				// close the dialog the way its buttons do; other actions return false and fall
				// through to default handling.
				if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) || actionId == EditorInfo.IME_ACTION_DONE) {
					submitBlacklist(cardNamesText, clearCheckBox);
					getDialog().dismiss();
					return true;
				}
				return false;
			}
		});
		EditTextClearIcon.attach(getContext(), cardNamesText, R.drawable.ic_cancel_gray);
		cardNamesText.setSelection(cardNamesText.getText().length());
		AppUtils.showKeyboard(cardNamesText);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.import_blacklist_title)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					submitBlacklist(cardNamesText, clearCheckBox);
				}
			})
			.setNegativeButton(R.string.cancel, null);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public interface BlacklistListener {
		void onBlacklistImport(String cardNames, boolean clear);
	}

}
