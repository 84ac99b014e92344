/*
 * Collects a list of card names to import as a kingdom, with a checkbox passed along as the clear
 * flag. No arguments are stored, so only the layout decides what the views start with. OK, Enter
 * or the keyboard's done key hands the text and flag to KingdomListener.onKingdomImport on the
 * target fragment; Cancel or an outside touch closes without a callback, and onDismiss hides the
 * keyboard whichever way it closes.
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

public class ImportKingdomDialog extends DialogFragment {

	/**
	 * Reads the text and checkbox at submission time; a missing target fragment means nothing is
	 * sent, and a target that is not a KingdomListener makes the cast throw.
	 */
	private void submitKingdom(EditText cardNamesText, CheckBox clearCheckBox) {
		Fragment f = getTargetFragment();
		if(f != null) {
			KingdomListener listener = (KingdomListener) f;
			listener.onKingdomImport(cardNamesText.getText().toString(), clearCheckBox.isChecked());
		}
	}

	public static ImportKingdomDialog newInstance(KingdomListener importListener) {
		ImportKingdomDialog dialog = new ImportKingdomDialog();
		// 2345 is the request code stored with the target fragment.
		dialog.setTargetFragment((Fragment) importListener, 2345);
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
		View view = inflater.inflate(R.layout.dialog_import_kindgom, null);
		final EditText cardNamesText = (EditText) view.findViewById(R.id.card_names_text);
		final CheckBox clearCheckBox = (CheckBox) view.findViewById(R.id.clear_checkbox);

		// Setting the raw type changes only the input type integer, so the done action set next is
		// what the keyboard offers for the field.
		cardNamesText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		cardNamesText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		cardNamesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes Enter and done after submitting; the dismiss call is
				// needed because editor actions do not close the dialog on their own.
				if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) || actionId == EditorInfo.IME_ACTION_DONE) {
					submitKingdom(cardNamesText, clearCheckBox);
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
		builder.setTitle(R.string.kingdom_import_title)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					submitKingdom(cardNamesText, clearCheckBox);
				}
			})
			.setNegativeButton(R.string.cancel, null);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public interface KingdomListener {
		void onKingdomImport(String cardNames, boolean clear);
	}

}
