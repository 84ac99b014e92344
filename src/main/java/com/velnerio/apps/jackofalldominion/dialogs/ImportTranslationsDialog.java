/*
 * Collects translation mapping text and a keep-current checkbox, then hands them to the target
 * fragment's ImportListener.onImport as content and replace flag. newInstance stores only the
 * target fragment, so nothing is preloaded. OK, Enter or the keyboard's done key submits; Cancel
 * or an outside touch closes without a callback, and onDismiss hides the keyboard in each case.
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

public class ImportTranslationsDialog extends DialogFragment {

	/**
	 * Reads both views when called; a null target drops the import, and a target that does not
	 * implement ImportListener makes the cast throw.
	 */
	private void submitImport(EditText mappingText, CheckBox keepCheckBox) {
		Fragment f = getTargetFragment();
		if(f != null) {
			ImportListener listener = (ImportListener) f;
			// The checkbox keeps the current translation, so checked passes replace as false.
			listener.onImport(mappingText.getText().toString(), !keepCheckBox.isChecked());
		}
	}

	public static ImportTranslationsDialog newInstance(ImportListener importListener) {
		ImportTranslationsDialog dialog = new ImportTranslationsDialog();
		// The listener must be a Fragment; 3456 is the request code stored with it.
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
		View view = inflater.inflate(R.layout.dialog_card_translations_import, null);
		// The layout must contain both ids, or the lookups return null and the setup below fails.
		final EditText mappingText = (EditText) view.findViewById(R.id.translation_mapping_text);
		final CheckBox keepCheckBox = (CheckBox) view.findViewById(R.id.dont_clear_current_translation_checkbox);

		mappingText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Only the input type integer changes, so the keyboard sees plain text and shows the done
		// action set above.
		mappingText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		mappingText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or done submits and then dismisses explicitly, because editor actions do
				// not close the dialog as its buttons do; returning true consumes the event.
				if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) || actionId == EditorInfo.IME_ACTION_DONE) {
					submitImport(mappingText, keepCheckBox);
					getDialog().dismiss();
					return true;
				}
				return false;
			}
		});
		EditTextClearIcon.attach(getContext(), mappingText, R.drawable.ic_cancel_gray);
		mappingText.setSelection(mappingText.getText().length());
		AppUtils.showKeyboard(mappingText);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.pref_import_translation_title)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						submitImport(mappingText, keepCheckBox);
					}
				})
				.setNegativeButton(R.string.cancel, null);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public interface ImportListener {
		void onImport(String content, boolean replace);
	}

}
