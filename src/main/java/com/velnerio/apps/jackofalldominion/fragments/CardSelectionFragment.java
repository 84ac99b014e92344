/*
 * Shows the card database's set groups as a sorted list where each card or group can be marked
 * included, and keeps the fragment title showing how many cards are included. getSortedCards feeds
 * createAdapter, and SelectionAdapter draws every row with the INCLUDE status. Select-all,
 * clear-all and per-row toggles all change dataManager and then redraw. Each of these also flags
 * pages 1, 2 and 6 as changed. Page 0's own flag is consumed in onResume, so a change made
 * elsewhere reloads this list the next time it is shown.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velnerio.apps.jackofalldominion.BaseNavigationActivity;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.adapters.CardBaseViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.CardListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.GroupViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.StatusCardViewHolder;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.RuleSet;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.NamedEntry;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CardSelectionFragment extends BaseListFragment {
    private SectionComparator sorter;


    /**
     * Sorts the group list with the cached comparator, then copies it into a List<Object> for the
     * adapter. With no database loaded it returns an empty list, so the layout's empty view
     * appears instead of a failure.
     */
    @SuppressWarnings("unchecked")
    protected List<Object> getSortedCards() {
        List<NamedEntry> cards;
        if (application.getCardDatabase() == null) {
            cards = new LinkedList<>();
        } else {
            cards = application.getCardDatabase().getSetGroups();
        }
        Collections.sort(cards, getSorter());
        List<Object> data = new LinkedList<>();
        data.addAll(cards);

        return data;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops whatever the base class inflated, so only this page's menu items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_card_selection, menu);

        BaseNavigationActivity activity = (BaseNavigationActivity) getActivity();
        activity.setShuffleIcon(menu);
        activity.setupSearch(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.miSelectAll:
                selectAll();
                return true;
            case R.id.miClearAll:
                clearSelection();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearSelection() {
        // The list is refreshed without resorting, because inclusion does not change the order of
        // rows, only their status.
        dataManager.clearIncluded();
        refreshList(false);
        updateTitle();
        activity.markPagesChanged(new int[] {1, 2, 6}, true);
    }


    private void selectAll() {
        dataManager.includeAllFrom(application.getCardDatabase());
        refreshList(false);
        updateTitle();
        activity.markPagesChanged(new int[] {1, 2, 6}, true);
    }

    @Override
    protected void updateTitle() {
        // The title is only rebuilt through the base class while page 0 is the page shown.
        if (application.getCurrentPage() == 0) {
            super.updateTitle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads once per change: the flag is reset right after the refresh, so later resumes
        // skip it until another page sets it again.
        if (application.isPageChanged(0)) {
            refreshList(false);
            application.setPageChanged(0, false);
        }
    }


    @Override
    protected CardListAdapter createAdapter() {
        return new SelectionAdapter(activity, getSortedCards(), dataManager, getSorter());
    }

    @Override
    protected void onPrimaryClick(final Object item, final CardBaseViewHolder holder) {
        openItem(item, 0);
    }

    @Override
    protected void onSecondaryClick(final Object item, final CardBaseViewHolder holder) {
        dataManager.toggleObject(item);
        // Only the touched row is redrawn here, instead of refreshing the whole list.
        holder.updateStatus(item, dataManager, CardBaseViewHolder.Status.INCLUDE);
        // Flags the pages that depend on inclusion so they reload on their next onResume, as
        // RulesFragment does for page 2.
        application.setPageChanged(1, true);
        application.setPageChanged(2, true);
        application.setPageChanged(6, true);
        updateTitle();
    }

    @Override
    protected SectionComparator getSorter() {
        // Built once and then reused, which is enough here because getSortOrder always returns 0.
        if (sorter == null) {
            sorter = new SectionComparator(getSortOrder(), application.getLocale());
        }
        return sorter;
    }

    @Override
    protected int getSortOrder() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_view_with_empty;
    }


    @Override
    protected int getTitleCount() {
        return dataManager.getAllCards().size();
    }


    /**
     * The second count is the sum of fixed amounts for each included set in the checks below. For
     * example, with Adventures and Allies included it is 20 + 23 = 43. If Summon is also included,
     * the second count becomes 44 and the card count drops by one.
     */
    @Override
    public CharSequence getTitle() {
        BaseNavigationActivity activity = (BaseNavigationActivity) getActivity();

        int cardCount = getTitleCount();
        int maxEventCards = 0;
        if (application.isSetIncluded("Adventures")){
            maxEventCards += 20;
        }
        if (application.isSetIncluded("Empires")){
            maxEventCards += 13;
            maxEventCards += 21;
        }
        if (application.isSetIncluded("Renaissance")){
            maxEventCards += 20;
        }
        if (application.isSetIncluded("Menagerie")){
            maxEventCards += 20;
            maxEventCards += 20;
        }
        if (application.isSetIncluded("Allies")){
            maxEventCards += 23;
        }
        if (application.isCardIncluded("Summon")){
            maxEventCards += 1;
            cardCount -= 1; // subtract summon from card count
        }
        return CardTextUtils.buildLabelWithCounts(activity.currentTitle(),
                cardCount, maxEventCards, application.getGrayColor());
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }


    /**
     * Passes sort mode 0 to the base adapter and binds every card and group row against the
     * INCLUDE state held in the rule set.
     */
    private static class SelectionAdapter extends CardListAdapter {

        public SelectionAdapter(final Context context, final List<Object> data, final RuleSet rules, final SectionComparator filter) {
            super(context, data, rules, filter, 0);
        }

        @Override
        protected void bindCard(final StatusCardViewHolder holder, final Card card) {
            holder.bindCard(card, ruleSet, CardBaseViewHolder.Status.INCLUDE);
        }

        @Override
        protected void bindGroup(final CardGroup pile, final GroupViewHolder holder) {
            holder.bindIncluded(pile, ruleSet);
        }
    }

}
