package com.velnerio.apps.jackofalldominion.adapters;

import android.view.View;
import android.widget.TextView;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.RuleSet;
import com.velnerio.apps.jackofalldominion.data.cards.Card;

/**
 * Base view holder for card type which defines common behaviours.
 */

public abstract class CardBaseViewHolder {

    public enum Status {

        INCLUDE, EXCLUDE, NONE, REQUIRE
    }

    protected View rootView;
    protected TextView nameView;
    protected TextView descriptionView;

    public CardBaseViewHolder(View rootView) {
        this.rootView = rootView;

        // findViewById returns null when the layout lacks a view, and bindDescription checks for
        // that.
        nameView = (TextView) rootView.findViewById(R.id.name);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
    }

    /**
     * Returns the preferred card image width, two thirds of the root view's width.
     */
    public float getPreferredWidth() {
        // Before layout the width is 0, so the result is 0. A 900px row gives 600.
        int totalWidth = rootView.getWidth();
        float padding = totalWidth / 3f;
        return totalWidth - padding;
    }

    protected void bindDescription(Card card) {
        if (descriptionView == null) {
            // this view holder doesn't support description text
            return;
        }

        String text;
        // Tokens and mats show their description text; every other card shows its type text.
        if (card.isTokens() || card.isMat()) {
            text = card.getDescription();

        } else {
            text = card.getTypeText();
        }

        descriptionView.setText(text);
    }

    public abstract void updateStatus(Object o, RuleSet ruleSet, Status status);
}
