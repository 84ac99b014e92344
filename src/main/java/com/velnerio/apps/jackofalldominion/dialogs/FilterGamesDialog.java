/*
 * Shows a dialog for editing a games filter: a search text, a match-any radio button and
 * checkboxes for matching names, sets and cards. newInstance stores the starting values in the
 * arguments and the listener as target fragment, and onCreateDialog loads them into the views. OK,
 * Enter or the keyboard's search key sends the views' current values to the target through
 * FilterListener.onFilter; Cancel or a touch outside closes it with no callback.
 */
package com.velnerio.apps.jackofalldominion.dialogs;

import android.annotation.SuppressLint;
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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.util.EditTextClearIcon;

public class FilterGamesDialog extends DialogFragment {

	/**
	 * Reads the views at submission time; the target must implement FilterListener or the cast
	 * throws, and with no target nothing is sent.
	 */
	private void submitFilter(EditText cardNamesText, RadioButton matchAnyRadio, CheckBox matchNameCheckBox, CheckBox matchSetsCheckBox, CheckBox matchCardsCheckBox) {
		Fragment f = getTargetFragment();
		if(f != null) {
			FilterListener listener = (FilterListener) f;
			listener.onFilter(
					cardNamesText.getText().toString(),
					matchAnyRadio.isChecked(),
					matchNameCheckBox.isChecked(),
					matchSetsCheckBox.isChecked(),
					matchCardsCheckBox.isChecked()
			);
		}
	}

	/**
	 * The listener must be a Fragment to become the target, stored with request code 4567; a null
	 * cardName is later read back as an empty string.
	 */
	public static FilterGamesDialog newInstance(FilterListener listener, String cardName, boolean matchAny, boolean matchName, boolean matchSets, boolean matchCards) {
		FilterGamesDialog dialog = new FilterGamesDialog();
		Bundle bundle = new Bundle();
		bundle.putString("matchString", cardName);
		bundle.putBoolean("matchAny", matchAny);
		bundle.putBoolean("matchName", matchName);
		bundle.putBoolean("matchSets", matchSets);
		bundle.putBoolean("matchCards", matchCards);
		dialog.setArguments(bundle);
		dialog.setTargetFragment((Fragment) listener, 4567);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs however the dialog closes, so the keyboard opened in onCreateDialog is asked to
		// hide each time.
		AppUtils.hideKeyboard(getActivity());
		super.onDismiss(dialog);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_filter_games, null);
		//initiate views
		final EditText cardNamesText = (EditText) view.findViewById(R.id.card_names_text);
		final RadioButton matchAnyRadio = (RadioButton) view.findViewById(R.id.match_any_radio);
		final CheckBox matchNameCheckBox = (CheckBox) view.findViewById(R.id.match_name_checkbox);
		final CheckBox matchSetsCheckBox = (CheckBox) view.findViewById(R.id.match_sets_checkbox);
		final CheckBox matchCardsCheckBox = (CheckBox) view.findViewById(R.id.match_cards_checkbox);
		//load from args
		cardNamesText.setText(getArguments().getString("matchString", ""));
		// Defaults apply only to missing keys: the match-any radio starts unchecked and the three
		// checkboxes start checked.
		matchAnyRadio.setChecked(getArguments().getBoolean("matchAny",false));
		matchNameCheckBox.setChecked(getArguments().getBoolean("matchName", true));
		matchSetsCheckBox.setChecked(getArguments().getBoolean("matchSets", true));
		matchCardsCheckBox.setChecked(getArguments().getBoolean("matchCards", true));
		//setup view actions
		cardNamesText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Changes only the input type integer, leaving other text state alone, so the keyboard
		// treats the field as plain text with the search action.
		cardNamesText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		cardNamesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter event or the search action submits; returning true consumes it,
				// and the explicit dismiss is needed because only the AlertDialog buttons close
				// the dialog by themselves.
				if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) || actionId == EditorInfo.IME_ACTION_SEARCH) {
					submitFilter(cardNamesText, matchAnyRadio, matchNameCheckBox, matchSetsCheckBox, matchCardsCheckBox);
					getDialog().dismiss();
					return true;
				}
				return false;
			}
		});
		EditTextClearIcon.attach(getContext(), cardNamesText, R.drawable.ic_cancel_gray);
		// Puts the caret after the loaded text so typing extends the existing filter.
		cardNamesText.setSelection(cardNamesText.getText().length());
		AppUtils.showKeyboard(cardNamesText);
		//build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
			.setTitle(R.string.filter_games_title)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					submitFilter(cardNamesText, matchAnyRadio, matchNameCheckBox, matchSetsCheckBox, matchCardsCheckBox);
				}
			})
			.setNegativeButton(R.string.cancel, null);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public interface FilterListener {
		void onFilter(String cardName, boolean matchAny, boolean matchName, boolean matchSets, boolean matchCards);
	}

}
