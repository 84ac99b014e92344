/*
 * Shows one include-all checkbox for sharing translations and reports its state to the target
 * fragment's ShareListener.onShare when OK is pressed. Cancel or a touch outside closes it with no
 * callback, and it neither opens nor hides a keyboard.
 */
package com.velnerio.apps.jackofalldominion.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnerio.apps.jackofalldominion.R;

public class ShareTranslationsDialog extends DialogFragment {

	/**
	 * The checkbox state is read when OK is clicked; without a target fragment nothing is sent,
	 * and the target must implement ShareListener.
	 */
	private void submitShare(CheckBox includeAllCheckBox) {
		Fragment f = getTargetFragment();
		if(f != null) {
			ShareListener listener = (ShareListener) f;
			listener.onShare(includeAllCheckBox.isChecked());
		}
	}

	public static ShareTranslationsDialog newInstance(ShareListener listener) {
		ShareTranslationsDialog dialog = new ShareTranslationsDialog();
		// Stores the listener, which must be a Fragment, as target under request code 3456.
		dialog.setTargetFragment((Fragment) listener, 3456);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_card_translations_share, null);
		final CheckBox includeAll = (CheckBox) view.findViewById(R.id.include_all_checkbox);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.pref_share_translation_title)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						submitShare(includeAll);
					}
				})
				.setNegativeButton(R.string.cancel, null);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public interface ShareListener {
		void onShare(boolean includeAll);
	}

}
