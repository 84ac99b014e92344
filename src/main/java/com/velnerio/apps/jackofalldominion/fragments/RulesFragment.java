/*
 * Lists the rule items: per-group min/max ranges, the limit-sets rule and required cards. Long
 * clicks and row taps open range or limit dialogs, which report back through the listener methods.
 * Those methods update dataManager or the application and then resort. Rules can be shared as text
 * lines of the form "name: value", and onRulesImport reads the same form back. Page 2's changed
 * flag drives reloadRules on resume. fastScrollView must be found in setupListView before the
 * first refreshList, because refreshList calls it on every refresh.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velnerio.apps.jackofalldominion.BaseNavigationActivity;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.SettingsFragment;
import com.velnerio.apps.jackofalldominion.adapters.CardBaseViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.CardListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.RulesListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.StatusCardViewHolder;
import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.MinimumRule;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.LimitSetRule;
import com.velnerio.apps.jackofalldominion.dialogs.ImportRulesDialog;
import com.velnerio.apps.jackofalldominion.dialogs.RangeDialog;
import com.velnerio.apps.jackofalldominion.dialogs.SetLimitDialog;
import com.velnerio.apps.jackofalldominion.widget.CustomFastScrollView;

import java.util.List;

public class RulesFragment extends BaseListFragment implements RangeDialog.RangeRuleListener,
        SetLimitDialog.LimitListener, ImportRulesDialog.RulesListener {
    private SectionComparator sorter;
    /**
     * Preference key that getSortOrder reads the list's sort order from.
     */
    private final String sortKey = "sortRules";

    private CustomFastScrollView fastScrollView;

    protected List<Object> getRuleItems() {
        // Passes true for every rule item request from this fragment, both here and in
        // reloadRules.
        return application.getRuleItems(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops base menu items so only this page's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_rules, menu);

        BaseNavigationActivity activity = (BaseNavigationActivity) getActivity();
        activity.setShuffleIcon(menu);
        activity.setupSearch(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miRulesFromKingdom:
                // Unlike the other cases, this one breaks out of the switch, so the base class's
                // result is returned after the dialog opens.
                showRulesFromKingdomDialog();
                break;
            case R.id.miImportRules:
                showImportRulesDialog();
                return true;
            case R.id.miShareRules:
                shareRules();
                return true;
            case R.id.miClearAll:
                clearAll();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearAll() {
        // The limit-sets rule is held by the application, not by dataManager, so both must be
        // cleared for a full reset.
        application.disableLimitSetRule();
        dataManager.clearRules();
        refreshList(true);
        updateTitle();
        activity.markPagesChanged(new int[] {2}, true);
    }


    @Override
    public void onRulesImport(String rules, boolean replace) {
        if (TextUtils.isEmpty(rules)) { return; }
        if (replace) {
            application.disableLimitSetRule();
            dataManager.clearRules();
        }

        // Lines may end in \r\n, \n or \r. Each line is then split on a colon with any spaces
        // around it, and only lines with exactly two parts are used.
        String[] importedRules = rules.split("\\r\\n|\\n|\\r");
        int min, max;
        for (String rule : importedRules) {
            String[] ruleParts = rule.split("\\s*[:]\\s*");
            if (ruleParts.length == 2) {
                // Both sides are lowercased and matched case-insensitively against the rule
                // labels. Any other name is looked up as a card group.
                final String definition = ruleParts[0].trim().toLowerCase();
                final String input = ruleParts[1].trim().toLowerCase();
                if (definition.equalsIgnoreCase(getString(R.string.rule_limit_sets))) {
                    importLimitSetRule(input);
                } else if (definition.equalsIgnoreCase(getString(R.string.rule_alchemy_rule))) {
                    final boolean isPresent = parseYes(input);
                    SettingsFragment.setBoolPref(getContext(), R.string.pref_alchemy_card_number_key, isPresent);
                } else if (definition.equalsIgnoreCase(getString(R.string.rule_colony_platinum_rule))) {
                    final int pref = parseToggleValue(input);
                    SettingsFragment.setIntPref(getContext(), R.string.pref_prosperity_colony_include_key, pref);
                } else if (definition.equalsIgnoreCase(getString(R.string.rule_shelters_rule))) {
                    final int pref = parseToggleValue(input);
                    SettingsFragment.setIntPref(getContext(), R.string.pref_dark_ages_shelters_include_key, pref);
                } else if (definition.equalsIgnoreCase(getString(R.string.rule_events_landmarks_rule))) {
                    final int pref = parseEventsValue(input);
                    SettingsFragment.setIntPref(getContext(), R.string.pref_events_include_key, pref);
                } else {
                    CardGroup pile = CardTextUtils.findPileByName(definition, application.getCardDatabase());
                    if (pile == null) {
                        Log.d("RULES", "imports skipped (no matching group): " + rule);
                        continue;
                    }
                    // A value "3" sets min and max to 3, and "2 - 4" sets 2 to 4. A value such as
                    // "2-4-6" is logged and skipped. A value "-2" splits into an empty string and
                    // "2"; the empty string fails to parse, so that line is skipped too.
                    final String[] rangeItems = input.split("\\s*[-]\\s*");
                    if (rangeItems.length == 1) {
                        try {
                            min = Integer.valueOf(rangeItems[0].trim());
                            dataManager.setGroupBounds(pile, min, min);
                        } catch (NumberFormatException e) {
                            Log.d("RULES", "imports skipped (wrong value min): " + rule);
                            continue;
                        }
                    } else if (rangeItems.length == 2) {
                        try {
                            min = Integer.valueOf(rangeItems[0].trim());
                            max = Integer.valueOf(rangeItems[1].trim());
                            dataManager.setGroupBounds(pile, min, max);
                        } catch (NumberFormatException e) {
                            Log.d("RULES", "imports skipped (wrong value min-max): " + rule);
                            continue;
                        }
                    } else {
                        Log.d("RULES", "imports skipped (wrong value): " + rule);
                        continue;
                    }
                }
            } else {
                Log.d("RULES", "imports skipped: " + rule);
            }
        }

        // Refresh, title and page flag run once after all lines are handled, even if every line
        // was skipped.
        refreshList(true);
        updateTitle();
        activity.markPagesChanged(new int[] {2}, true);
    }

    private boolean parseYes(final String inputVal) {
        // Accepts any value starting with "y", or exactly "true" or "1". shareRules writes this
        // rule as a boolean, so its "true" or "false" reads back correctly.
        return (inputVal.startsWith("y") || inputVal.equals("true") || inputVal.equals("1"));
    }

    private int parseToggleValue(final String inputVal) {
        // Prefix checks run in this order and the first match wins; unmatched text gives 0. The
        // returned codes match the cases in getColonyPlatinumRuleLabel and getSheltersRuleLabel: 0
        // never, 1 random, 2 if present, 3 always, 4 coin flip.
        if (inputVal.startsWith(getString(R.string.rule_value_never))) {
            return 0;
        } else if (inputVal.startsWith(getString(R.string.rule_value_random))) {
            return 1;
        } else if (inputVal.startsWith(getString(R.string.rule_value_rules))) {
            return 1;
        } else if (inputVal.startsWith(getString(R.string.rule_value_if))) {
            return 2;
        } else if (inputVal.startsWith(getString(R.string.rule_value_coin))) {
            return 4;
        } else if (inputVal.startsWith(getString(R.string.rule_value_50_50))) {
            return 4;
        } else if (inputVal.startsWith(getString(R.string.rule_value_always))) {
            return 3;
        }
        return 0;
    }

    private int parseEventsValue(final String inputVal) {
        // A bare leading "2" or "3" is also accepted, giving codes 1 and 2. These match the cases
        // in getEventsLandmarksRuleLabel.
        if (inputVal.startsWith(getString(R.string.rule_value_never))) {
            return 0;
        } else if (inputVal.startsWith(getString(R.string.rule_value_up_to_2))) {
            return 1;
        } else if (inputVal.startsWith("2")) {
            return 1;
        } else if (inputVal.startsWith(getString(R.string.rule_value_up_to_3))) {
            return 2;
        } else if (inputVal.startsWith("3")) {
            return 2;
        } else if (inputVal.startsWith(getString(R.string.rule_value_always))) {
            return 3;
        }
        return 0;
    }

    private String getColonyPlatinumRuleLabel() {
        switch (SettingsFragment.getProsperityColonyInclude(getContext())) {
            case 1:
                return getString(R.string.rule_value_random_if_prosperity_present);
            case 2:
                return getString(R.string.rule_value_if_prosperity_present);
            case 3:
                return getString(R.string.rule_value_always);
            case 4:
                return getString(R.string.rule_value_coin_flip);
            default:
                return getString(R.string.rule_value_never);
        }
    }

    private String getEventsLandmarksRuleLabel() {
        switch (SettingsFragment.getEventsInclude(getContext())) {
            case 1:
                return getString(R.string.rule_value_up_to_2);
            case 2:
                return getString(R.string.rule_value_up_to_3);
            case 3:
                return getString(R.string.rule_value_always);
            default:
                return getString(R.string.rule_value_never);
        }
    }

    private String getSheltersRuleLabel() {
        switch (SettingsFragment.getDarkAgesSheltersInclude(getContext())) {
            case 1:
                return getString(R.string.rule_value_random_if_dark_ages_present);
            case 2:
                return getString(R.string.rule_value_if_dark_ages_present);
            case 3:
                return getString(R.string.rule_value_always);
            case 4:
                return getString(R.string.rule_value_coin_flip);
            default:
                return getString(R.string.rule_value_never);
        }
    }

    /**
     * Refreshes the minimum rules before building the items so the rows show current bounds. It
     * then clears page 2's changed flag so onResume does not reload again until that flag is set.
     */
    private void reloadRules() {
        // Rule counts are updated first, so the items built next reflect current availability.
        application.getCollection().updateRuleCounts();

        List<Object> cards = application.getRuleItems(true);

        adapter.setSourceItems(cards);
        refreshList(true);
        application.setPageChanged(2, false);
    }

    private void importLimitSetRule(final String text) {
        int min;
        int max;
        boolean weighted = false;
        // Splits on runs of hyphens and spaces. "2-3 weighted" gives min 2, max 3 and the third
        // token sets weighted. "2 weighted" fails to parse the second token, so max becomes min
        // and that token sets weighted. A non-numeric first token skips the whole rule.
        String[] rangeItems = text.split("[-\\s]+");
        try {
            min = Integer.valueOf(rangeItems[0]);
        } catch (NumberFormatException e) {
            Log.d("RULES", "imports skipped (wrong value for Limit Set Rule): " + text);
            return;
        }
        if (rangeItems.length > 1) {
            try {
                max = Integer.valueOf(rangeItems[1]);
            } catch (NumberFormatException e) {
                if (rangeItems[1].contains(getString(R.string.rule_limit_sets_weighted))){
                    weighted = true;
                }
                max = min;
            }
            if (rangeItems.length > 2) {
                if (rangeItems[2].contains(getString(R.string.rule_limit_sets_weighted))) {
                    weighted = true;
                }
            }
        } else {
            max = min;
        }
        // Reversed bounds are swapped, so "5-3" becomes 3 to 5.
        if (min > max) {
            int i = min;
            min = max;
            max = i;
        }
        LimitSetRule limitSet = application.getLimitSetRule();
        limitSet.setMin(min);
        limitSet.setMax(max);
        limitSet.setWeighted(weighted);
        // Importing always switches the rule on, even if it was off before.
        limitSet.setActive(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared inside reloadRules, so each change reloads only once.
        if (application.isPageChanged(2)) {
            reloadRules();
        }
    }

    @Override
    protected void setupListView() {
        super.setupListView();

        // Must be assigned before reloadRules, because refreshList calls
        // fastScrollView.refresh().
        fastScrollView = rootView.findViewById(R.id.fastscrollview);

        reloadRules();
    }

    @Override
    public void refreshList(final boolean sort) {
        if (sort) {
            // invalidate to force a recreate and resort
            sorter = null;
        }
        super.refreshList(sort);
        // Runs after every refresh so the fast-scroll index matches the new items.
        fastScrollView.refresh();
    }


    @Override
    protected CardListAdapter createAdapter() {
        return new RulesListAdapter(activity, getRuleItems(), dataManager, getSorter());
    }

    @Override
    protected boolean handleLongClick(final Object item) {
        // Groups and limit-sets rows open their dialogs; cards open the item on page 2. Any other
        // item type is left to the caller (false).
        if (item instanceof CardGroup) {
            showRangeDialog((CardGroup) item);
            return true;
        }
        if (item instanceof Card) {
            return openItem(item, 2);
        }
        if (item instanceof LimitSetRule) {
            showLimitSetDialog((LimitSetRule) item);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // View type 0 is a group row and 3 is the limit-sets row; any other type goes to the base
        // click handling. The title is updated after every click, since any of these can change
        // the active rule count.
        int type = adapter.getItemViewType(position);
        switch (type) {
            case 0:
                onGroupItemClick((CardGroup) adapter.getItem(position), view);
                break;
            case 3:
                onLimitSetClicked((LimitSetRule) adapter.getItem(position), view);
                break;
            default:
                super.onItemClick(parent, view, position, id);
        }
        updateTitle();
    }

    @Override
    protected void onPrimaryClick(final Object item, final CardBaseViewHolder holder) {
        openItem(item, 2);
    }

    @Override
    protected void onSecondaryClick(final Object item, final CardBaseViewHolder holder) {
        // Toggles whether the card is required. Items that are not Cards are ignored.
        if (item instanceof Card) {
            StatusCardViewHolder cardHolder = (StatusCardViewHolder) holder;
            final Card card = (Card) item;
            if (dataManager.isRequiredCard(card)) {
                dataManager.removeRequiredCard(card);
            } else {
                dataManager.addRequiredCard(card);
            }
            cardHolder.updateStatus(card, dataManager, CardBaseViewHolder.Status.REQUIRE);
        }
    }


    private void onLimitSetClicked(LimitSetRule rule, View row) {
        showLimitSetDialog(rule);
    }

    private void onGroupSelected(final CardGroup pile) {
        openItem(pile, 2);
    }

    private void onGroupItemClick(final CardGroup pile, View row) {
        // The range area is a 120dp strip that ends 20dp from the row's right edge. On a 1000px
        // row with 120dp = 300px and 20dp = 50px, it starts at 650px, so a tap at x 400 opens the
        // group.
        int rangeWidth = AppUtils.dpToPx(120f);
        int rangeMargin = AppUtils.dpToPx(20f);
        int rangeStart = row.getWidth() - rangeWidth - rangeMargin;
        // a touch left of the range area opens the group, otherwise the range dialog is shown
        if (touchX < rangeStart) {
            onGroupSelected(pile);
        } else {
            showRangeDialog(pile);
        }
    }


    @Override
    public void onRangeSet(String pileName, int min, int max) {
        final CardGroup pile = application.getCardDatabase().getGroupByName(pileName);
        final int availableInPile = dataManager.countAvailableInGroup(pile);
        // A range equal to the default is stored as no rule. With 7 cards available the default is
        // 0-7, and with 15 available it is 0-10.
        final boolean useDefaultValues = min == 0 && max == Math.min(10, availableInPile);
        if (useDefaultValues) {
            dataManager.removeRuleFor(pile);
        } else {
            MinimumRule rule = dataManager.getOrCreateRule(pile);
            rule.setMin(min);
            rule.setMax(max);
        }
        // Only a resort is done here, not a reload, because the rule objects are changed in place.
        adapter.sortItems(sorter);
        updateTitle();
    }


    @Override
    public void onRangeReset(String pileName) {
        final CardGroup pile = application.getCardDatabase().getGroupByName(pileName);
        dataManager.removeRuleFor(pile);
        adapter.sortItems(sorter);
        updateTitle();
    }

    @Override
    public void onReset() {
        // Turns off only the limit-sets rule; per-group ranges stay.
        application.disableLimitSetRule();
        adapter.sortItems(sorter);
        updateTitle();
    }

    @Override
    protected SectionComparator getSorter() {
        if (sorter == null) {
            sorter = new SectionComparator(getSortOrder(), application.getLocale());
        }
        return sorter;
    }


    private void showRangeDialog(final CardGroup pile) {
        final int availableInPile = dataManager.countAvailableInGroup(pile);
        // This creates the group's rule if it did not exist. Its bounds are then clamped to the
        // number of available cards before the dialog shows them.
        final MinimumRule rule = dataManager.getOrCreateRule(pile);
        rule.clampToLimit(availableInPile);
        RangeDialog.newInstance(this, rule, availableInPile).show(getParentFragmentManager(), "RangeRuleDialog");
    }

    @Override
    public void onLimitSet(int min, int max, boolean weighted) {
        application.setLimitSets(min, max, weighted);
        adapter.sortItems(sorter);
        updateTitle();
    }


    private void showLimitSetDialog(LimitSetRule rule) {
        SetLimitDialog.newInstance(this, rule).show(getParentFragmentManager(), "LimitSetRuleDialog");
    }

    private void showImportRulesDialog() {
        ImportRulesDialog.newInstance(this).show(getParentFragmentManager(), "ImportRulesDialog");
    }

    private void showRulesFromKingdomDialog() {
        // Applying rules from the kingdom requires canSaveGame; otherwise only a toast is shown.
        if (!application.canSaveGame()) {
            Toast.makeText(getContext(), getString(R.string.rules_from_kingdom_cannot_set), Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_rules_from_kingdom)
                .setMessage(R.string.rules_from_kingdom_description)
                .setPositiveButton(R.string.range_rule_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        application.applyRulesFromKingdom();
                        // reloadRules recounts the rules and clears page 2's flag after
                        // applyRulesFromKingdom changes them.
                        reloadRules();
                        updateTitle();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .show();
    }

    private void shareRules() {
        // Writes the same "label: value" lines that onRulesImport parses, so the shared text can
        // be imported again.
        StringBuilder content = new StringBuilder();

        final LimitSetRule limitRule = application.getLimitSetRule();
        if (limitRule.isActive()) {
            // Written only when the rule is active: "2" if min and max are equal, otherwise "2-4".
            // " weighted" is added after a space, so importLimitSetRule sees it as a separate
            // token.
            content.append(getString(R.string.rule_limit_sets)).append(": ");
            content.append(limitRule.getMin());
            if (limitRule.getMin() != limitRule.getMax()) {
                content.append("-").append(limitRule.getMax());
            }
            if (limitRule.isWeighted()) {
                content.append(" ").append(getString(R.string.rule_limit_sets_weighted));
            }
            content.append("\n");
        }

        content.append(getString(R.string.rule_alchemy_rule)).append(": ").append(SettingsFragment.isAlchemyCardNumber(getContext())).append("\n");
        content.append(getString(R.string.rule_colony_platinum_rule)).append(": ").append(getColonyPlatinumRuleLabel()).append("\n");
        content.append(getString(R.string.rule_shelters_rule)).append(": ").append(getSheltersRuleLabel()).append("\n");
        content.append(getString(R.string.rule_events_landmarks_rule)).append(": ").append(getEventsLandmarksRuleLabel()).append("\n");
        // The per-group rules formatted by dataManager are appended after the fixed rule lines.
        content.append(dataManager.formatRules());

        AppUtils.shareText(getContext(), getString(R.string.rules_share_title), content.toString());
    }

    @Override
    protected int getSortOrder() {
        return activity.readPrefDefault(sortKey);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_view_fastscroll;
    }

    @Override
    protected int getTitleCount() {
        // The title count is the number of active rules, not a card count.
        return application.countActiveRules();
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

}
