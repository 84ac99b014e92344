/*
 * Lets the user pick a min-max range on a range slider plus a weighted checkbox for a set limit
 * rule, then reports it to the target fragment through LimitListener. newInstance copies the
 * rule's values into the arguments and onCreateDialog loads them into the slider, text and
 * checkbox. Slider callbacks redraw the range text as the thumbs move; the set button sends the
 * current range, reset calls onReset, and Cancel or an outside touch does nothing.
 */
package com.velnerio.apps.jackofalldominion.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.cards.LimitSetRule;
import com.velnerio.apps.jackofalldominion.widget.MaterialRangeSlider;

public class SetLimitDialog extends DialogFragment implements MaterialRangeSlider.RangeSliderListener {

	/**
	 * Both fields are assigned in onCreateDialog before this dialog registers as the slider
	 * listener, so the callbacks can rely on them.
	 */
	private MaterialRangeSlider rangeSlider;
	private TextView rangeText;

	/**
	 * The rule must be non-null; its values are copied as primitives, so later changes to it do
	 * not affect the dialog.
	 */
	public static SetLimitDialog newInstance(LimitListener listener, LimitSetRule rule) {
		SetLimitDialog dialog = new SetLimitDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("min", rule.getMin());
		bundle.putInt("max", rule.getMax());
		bundle.putBoolean("isWeighted", rule.isWeighted());
		dialog.setArguments(bundle);
		dialog.setTargetFragment((Fragment) listener, 4567);
		return dialog;
	}

	private void applyLimits(int min, int max, boolean isWeighted) {
		Fragment f = getTargetFragment();
		if(f != null) {
			LimitListener listener = (LimitListener) f;
			listener.onLimitSet(min, max, isWeighted);
		}
	}

	private void updateRangeText(int minValue, int maxValue) {
		if(minValue == maxValue) {
			// Equal ends show one count that also picks the plural form, e.g. 3 and 3 give the
			// plural text for 3, while 1 and 4 use the min-max string.
			rangeText.setText(getResources().getQuantityString(R.plurals.limit_rule_min_text, minValue, minValue));
		} else {
			rangeText.setText(getString(R.string.limit_rule_min_max_text, minValue, maxValue));
		}
	}

	@Override
	public void onMinChanged(int minValue) {
		updateRangeText(minValue, rangeSlider.getSelectedMax());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onMaxChanged(int maxValue) {
		updateRangeText(rangeSlider.getSelectedMin(), maxValue);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_set_limit, null);
		rangeSlider = (MaterialRangeSlider) view.findViewById(R.id.rangeSlider);
		rangeText = (TextView) view.findViewById(R.id.range_text);
		rangeSlider.setRangeSliderListener(this);
		final CheckBox weightedCheckBox = (CheckBox) view.findViewById(R.id.is_weighted_checkbox);

		Bundle savedValues = getArguments();
		final int savedMinValue = savedValues.getInt("min",1);
		// Defaults of 1, 4 and weighted apply only when a key is missing, since newInstance always
		// writes all three.
		final int savedMaxValue = savedValues.getInt("max",4);
		final boolean isWeighted = savedValues.getBoolean("isWeighted", true);

		// The text is set directly from the saved values, so it is right whether or not setting
		// the range fires the slider callbacks.
		updateRangeText(savedMinValue, savedMaxValue);
		rangeSlider.setSelectedRange(savedMinValue, savedMaxValue);
		weightedCheckBox.setChecked(isWeighted);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
				.setTitle(R.string.limit_set_rule_title)
				.setView(view)
				.setPositiveButton(R.string.limit_set_rule_set, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reads the slider at click time, so the reported range is whatever the
						// thumbs show, not the saved one.
						int min = rangeSlider.getSelectedMin();
						int max = rangeSlider.getSelectedMax();
						applyLimits(min, max, weightedCheckBox.isChecked());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.limit_rule_reset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Fragment f = getTargetFragment();
						if(f != null) {
							LimitListener listener = (LimitListener) f;
							listener.onReset();
						}
					}
				});

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public interface LimitListener {
		void onReset();
		void onLimitSet(int min, int max, boolean isWeighted);
	}

}
