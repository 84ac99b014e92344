/*
 * Groups and orders cards for a sectioned list, giving cards blacklisted by the application's
 * current collection rule set their own section and deferring to the parent comparator's titles
 * and ordering for every other case. Both methods fetch the rule set from the application instance
 * on each call, so a blacklist change shows on the next sort.
 */
package com.velnerio.apps.jackofalldominion.data;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.cards.Card;

public class CardFilter extends SectionComparator {
    public CardFilter(int mode, String language) {
        super(mode, language);
    }

    @Override
    public String getSectionTitle(Card card) {
        RuleSet ruleSet = Application.getInstance().getCollection();
        if (ruleSet.isBlacklisted(card)) {
            return resources.getString(R.string.section_blacklisted);
        } else {
            return super.getSectionTitle(card);
        }
    }

    @Override
    public int compare(Object object, Object object2) {
        // A mode of -1 makes every pair compare equal, so a stable sort keeps the input order
        // unchanged.
        if (mode == -1)
            return 0;

        if (object instanceof Card && object2 instanceof Card) {
            Card card1 = (Card) object;
            Card card2 = (Card) object2;

            RuleSet ruleSet = Application.getInstance().getCollection();

            // Blacklisted cards sort before the others, under their own section title.
            int result = Boolean.valueOf(ruleSet.isBlacklisted(card2)).compareTo(ruleSet.isBlacklisted(card1));

            if (result == 0) {
                // Cards with the same blacklist state fall back to the parent ordering.
                return super.compare(object, object2);
            } else {
                return result;
            }
        }
         return 0;
    }
}
