/*
 * Shows the card group being edited as a read-only, sorted list and offers menu actions on it.
 * onCreateView takes the group from the application's editing game and reads limit and sort from
 * the arguments that newInstance builds. The adapter is sorted by a lazily built SectionComparator
 * whose mode comes from getSortOrder. A choice from the sort dialog is committed to the "pref"
 * shared preferences and applied to the same comparator, which then re-sorts the adapter. The
 * translate dialog can reset or translate the cards of the group's set. Tapping a card stores the
 * group as the editing game and starts ShowCardsActivity.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import androidx.core.content.ContextCompat;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.SettingsFragment;
import com.velnerio.apps.jackofalldominion.ShowCardsActivity;
import com.velnerio.apps.jackofalldominion.adapters.CardListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.SelectionListAdapter;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.dialogs.SortDialogFragment;
import com.velnerio.apps.jackofalldominion.dialogs.SortDialogFragment.SortDialogListener;

import java.util.Collection;
import java.util.List;

/**
 * Fragment that displays a group of cards.
 */
public class CardListFragment extends ListFragment implements SortDialogListener {

    /**
     * Key in the "pref" shared preferences that holds the chosen sort mode; subclasses can return
     * a different key from getSortPrefKey.
     */
    protected final String sortPrefKey = "sortKingdom";
    /**
     * A value of -1 disables the sort menu and makes getSortOrder return -1; any other value lets
     * the stored preference decide.
     */
    protected int sort;
    /**
     * Passed to the adapter and forwarded unchanged to the card detail intent.
     */
    protected int limit;
    protected CardGroup kingdom;
    protected SelectionListAdapter cardAdapter;
    protected Application application;
    /**
     * Built on first use by getCardSorter; code that reads the field directly depends on
     * getCardSorter having been called first.
     */
    protected SectionComparator cardSorter;
    protected View rootView;

    public CardListFragment() {
        // empty
    }

    /**
     * onCreateView reads "limit" and "sort" back from these arguments; a sort of -1 leaves the
     * menu empty and pins getSortOrder to -1.
     */
    public static CardListFragment newInstance(int limit, int sort) {
        CardListFragment fragment = new CardListFragment();
        // Add the settings to the fragment
        final Bundle args = new Bundle();
        args.putInt("limit", limit);
        args.putInt("sort", sort);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a dialog for choosing the card language of the current group's set.
     */
    private void showTranslateDialog() {
        final Context context = getContext();
        String setLanguage = SettingsFragment.getCardLanguage(getContext());
        
        // The checked item is 0 when no card language is set, 1 for a custom language, or the
        // index of the matching language from 2 on; it stays -1 if nothing matches, so no item
        // starts checked.
        int selected = -1;
        if (SettingsFragment.isNoneCardLanguage(context))
            selected = 0;
        else if (SettingsFragment.isCustomCardLanguage(context))
            selected = 1;
        int i = 2;
        List<String> languages = application.getTranslationLanguages();
        // Two fixed entries come before the languages, so three languages give five items, with
        // the languages at indexes 2, 3 and 4.
        final CharSequence[] items = new CharSequence[languages.size() + 2];
        items[0] = getString(R.string.pref_cards_language_default);
        items[1] = getString(R.string.pref_cards_language_custom);
        for (String language : languages) {
            items[i] = language;
            // Languages are only matched while nothing is selected, so the "none" and "custom"
            // settings win over a matching name.
            if (selected == -1) {
                if (language.equals(setLanguage))
                    selected = i;
            }
            i++;
        }

        // The name without its edition suffix is used both to look up the set's cards and in the
        // dialog title.
        final String group = CardTextUtils.stripEditionSuffix(kingdom.getName());

        // Find cards matching this name
        final Collection<Card> cardsToTranslate = application.getCardDatabase().findCardsInSet(group);
        Log.d("LANG", cardsToTranslate.size() + " cardsToTranslate: " + cardsToTranslate + " for set: " + group);

        // Single-element array so the anonymous listeners can record the tapped item; it stays -1
        // until the user taps one.
        final int[] selection = {-1};
        final int checkedIndex = selected;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        final String heading = getString(R.string.menu_translate_group, group);
        // The span covers the first occurrence of the group name in the title; for example, index
        // 10 and a name of length 5 give the range 10 to 15.
        int index = heading.indexOf(group);
        int endIndex = group.length() + index;
        int color = ContextCompat.getColor(getContext(), R.color.event_bold);
        SpannableString headingSpan = new SpannableString(heading);
        headingSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headingSpan.setSpan(new ForegroundColorSpan(color), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setTitle(headingSpan)
                .setSingleChoiceItems(items, selected,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selection[0] = which;
                            }

                        })
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming without a tap, or with the item that was checked at
                                // the start, changes nothing.
                                if (selection[0] == -1 || selection[0] == checkedIndex) {
                                    Log.d("LANG", "same language selected - no action");
                                    return;
                                }
                                else if (selection[0] == 0) {
                                    Log.d("LANG", "reset to default");
                                    // Resetting to the default restores the set's cards and then
                                    // falls through to the re-sort below.
                                    application.getCardDatabase().resetTranslatedCards(cardsToTranslate);
                                }
                                else if (selection[0] == 1) {
                                    Log.d("LANG", "custom selected - no action");
                                    return;
                                }
                                else {
                                    // Items from index 2 on are language names. If translateCards
                                    // fails, the method returns without touching the setting or
                                    // the list. If it succeeds, the setting is marked custom.
                                    String language = items[selection[0]].toString();
                                    Log.d("LANG", "selected=" + selection[0] + ", language=" + language);
                                    if (application.translateCards(language, cardsToTranslate))
                                        SettingsFragment.setCustomCardLanguage(getContext());
                                    else
                                        return;
                                }
                                // re-sort the list
                                cardSorter.setMode(getSortOrder());
                                // getCardSorter returns the same instance whose mode was just
                                // refreshed from the stored sort order.
                                cardAdapter.sortItems(getCardSorter());
                            }
                        })
                .setNegativeButton(R.string.cancel, null);
        
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hands the group name back to the calling activity with action "set_as_result" and RESULT_OK,
     * then closes that activity.
     */
    private void setAsKingdomResult() {
        Intent intent = new Intent();
        intent.putExtra("action", "set_as_result");
        intent.putExtra("group_name", kingdom.getName());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void showSortDialog() {
        // The dialog preselects the current sort order and reports the user's choice back through
        // onSortSelected on this fragment.
        SortDialogFragment frag = SortDialogFragment.newInstance(this, R.string.sort_cards_dialog_title, R.array.sort_card_items, getSortOrder());
        frag.show(getParentFragmentManager(), "SortDialog");
    }

    /**
     * Hides the inherited menu items and inflates the menu for this group type.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Every item already in the menu is hidden, so only this fragment's own menu remains
        // visible.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        if (sort == -1)
            return;
        // Recommended games and "My Games" get the game menu. Any other group gets the translate
        // menu if the database allows translating it, and the plain group menu if not.
        int resId = kingdom.getGroupType().equals("recommended_game") || kingdom.getGroupType().equals("My Games") ?
                R.menu.menu_show_game_group : (application.getCardDatabase().isTranslatableGroup(kingdom)) ?
                    R.menu.menu_show_translate_group : R.menu.menu_show_group;
        inflater.inflate(resId, menu);
    }

    /**
     * Creates the read-only card list for the group being edited.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        application = (Application)getActivity().getApplication();
        kingdom = application.getEditingGame();
        limit = getArguments().getInt("limit");
        sort = getArguments().getInt("sort");
        rootView = inflater.inflate(R.layout.list_view_no_scrollbar, container, false);
        // getCardSorter in the constructor arguments creates cardSorter, so the direct field use
        // two lines below is not null.
        cardAdapter = new SelectionListAdapter(getActivity(), kingdom, limit, application.getCollection(), getCardSorter(), application.getCurrentPage());
        cardAdapter.makeReadOnly();
        cardAdapter.sortItems(cardSorter);
        setListAdapter(cardAdapter);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the three items below are handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
        case R.id.miSetAsKingdom:
            // finish and return selection back to the calling activity
            setAsKingdomResult();
            return true;
        case R.id.miSort:
            showSortDialog();
            return true;
        case R.id.miTranslate:
            showTranslateDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSortSelected(int sortValue) {
        // Picking the order that is already active does nothing. Otherwise the value is committed
        // synchronously before the comparator and adapter are updated.
        if (getSortOrder() == sortValue)
            return;
        getActivity().getSharedPreferences("pref", 0).edit().putInt(getSortPrefKey(), sortValue).commit();
        cardSorter.setMode(sortValue);
        cardAdapter.sortItems(getCardSorter());
    }

    /**
     * Opens the details of the tapped card.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CardListAdapter adapter = (CardListAdapter)getListAdapter();
        // Rows that the adapter reports as disabled do not open anything.
        if (!adapter.isEnabled(position))
            return;

        Card card = (Card)adapter.getItem(position);
        // The current limit and sort order are passed on so the detail screen can use them.
        openCardDetail(getActivity(), card, kingdom, limit, getSortOrder());
    }

    /**
     * 
     * @return the {@link SectionComparator}. Will be instantiated if needed.
     */
    protected SectionComparator getCardSorter() {
        if (cardSorter == null) {
            cardSorter = new SectionComparator(getSortOrder(), application.getLocale());
        }
        return cardSorter;
    }

    protected int getSortOrder() {
        // With sort -1 the result is -1. Otherwise it is the value stored under getSortPrefKey, or
        // 0 if none is stored.
        return (sort == -1) ? sort : getActivity().getSharedPreferences("pref", 0).getInt(getSortPrefKey(), 0);
    }

    protected String getSortPrefKey() {
        return sortPrefKey;
    }

    /**
     * Returns false for a null card or for a name the card database cannot find. Otherwise it
     * returns true after starting the detail activity.
     */
    public boolean openCardDetail(Context context, Card card, CardGroup kingdom, int limit, int sortOrder) {
        if (card == null)
            return false;

        if (application.getCardDatabase().findCard(card.getName()) == null)
            return false;
        
        // Stored as the editing game, the value onCreateView reads when the list is created.
        application.setEditingGame(kingdom);
        // The intent carries the card name, limit, sort order and current page.
        Intent intent = new Intent(context, ShowCardsActivity.class);
        intent.putExtra("card", card.getName());
        intent.putExtra("limit", limit);
        intent.putExtra("sort", sortOrder);
        intent.putExtra("page", application.getCurrentPage());
        startActivity(intent);
        return true;
    }

}
