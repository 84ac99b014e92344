/*
 * Collects rules text to import together with a clear flag from a checkbox and passes both to the
 * target fragment's RulesListener.onRulesImport. Unlike the other import dialogs here, it sets no
 * editor action, so only the OK button submits; Cancel or a touch outside closes with no callback.
 */
package com.velnerio.apps.jackofalldominion.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.util.EditTextClearIcon;

public class ImportRulesDialog extends DialogFragment {

	/**
	 * The target fragment must implement RulesListener for the cast; without a target the rules
	 * text is dropped.
	 */
	private void submitRules(EditText rulesText, CheckBox clearCheckBox) {
		Fragment f = getTargetFragment();
		if(f != null) {
			RulesListener listener = (RulesListener) f;
			listener.onRulesImport(rulesText.getText().toString(), clearCheckBox.isChecked());
		}
	}

	public static ImportRulesDialog newInstance(RulesListener importListener) {
		ImportRulesDialog dialog = new ImportRulesDialog();
		// Stores the listener as target fragment under request code 5678; it must be a Fragment.
		dialog.setTargetFragment((Fragment) importListener, 5678);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hides the keyboard that onCreateDialog opens, before the fragment finishes dismissing.
		AppUtils.hideKeyboard(getActivity());
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_import_rules, null);
		final EditText rulesText = (EditText) view.findViewById(R.id.card_names_text);
		final CheckBox clearCheckBox = (CheckBox) view.findViewById(R.id.clear_checkbox);

		EditTextClearIcon.attach(getContext(), rulesText, R.drawable.ic_cancel_gray);
		// Places the caret at the end of any text the layout gives the field.
		rulesText.setSelection(rulesText.getText().length());
		AppUtils.showKeyboard(rulesText);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.import_rules_title)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					submitRules(rulesText, clearCheckBox);
				}
			})
			.setNegativeButton(R.string.cancel, null);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public interface RulesListener {
		void onRulesImport(String rules, boolean clear);
	}

}
