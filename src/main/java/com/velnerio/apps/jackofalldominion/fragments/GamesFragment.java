/*
 * Shows the saved games as CardGroup rows in a ListFragment, with sorting, text filtering,
 * swipe-to-remove and a long-press menu. Games come from application.getGameList(true) and are
 * sorted by a GroupSectionComparator created once in getSorter, whose mode is kept in shared
 * preferences under "sortGames". The filter text and four match flags live in fields set by
 * onFilter; every filter run loads and sorts the game list again, keeps the matching groups and
 * hands them to the adapter as its source items. A subclassed SwipeDismissListener records touchX,
 * which onListItemClick uses to either load the game or open ShowGroupActivity. onResume reloads
 * only when the application marks page 6 as changed.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.BaseNavigationActivity;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.ShowGroupActivity;
import com.velnerio.apps.jackofalldominion.adapters.CardBaseViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.CardListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.GroupViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.IconListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.StatusCardViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.SwipeDismissListener;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.GroupSectionComparator;
import com.velnerio.apps.jackofalldominion.data.RuleSet;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.dialogs.FilterGamesDialog;
import com.velnerio.apps.jackofalldominion.dialogs.SaveKingdomDialog;
import com.velnerio.apps.jackofalldominion.dialogs.SortDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class GamesFragment
        extends ListFragment
        implements SortDialogFragment.SortDialogListener,
        AdapterView.OnItemLongClickListener,
        SaveKingdomDialog.SaveKingdomListener,
        SwipeDismissListener.DismissCallbacks,
        FilterGamesDialog.FilterListener {
    protected Application application;
    protected BaseNavigationActivity activity;
    protected View rootView;

    /**
     * Set by the swipe listener in setupTouchTracking on ACTION_DOWN and ACTION_UP, and read in
     * onListItemClick.
     */
    private float touchX;
    private GamesAdapter gamesAdapter;

    private final String sortKey = "sortGames";
    /**
     * Created by getSorter during onCreateView; onSortSelected later calls setMode on this field
     * directly, so it relies on that first call.
     */
    private SectionComparator sorter;
    /**
     * Set by the long press that opens the game menu, and read back in onSave. It stays -1
     * until a long press.
     */
    private int selectedPosition = -1;
    /**
     * Filter state. These defaults match clearFilterState: no text, every token required, and
     * name, sets and cards all searched.
     */
    private String filterText = "";
    private boolean matchAny = false;
    private boolean matchName = true;
    private boolean matchSets = true;
    private boolean matchCards = true;

    private class GamesAdapter extends CardListAdapter implements Filterable {
        public GamesAdapter(Context context, List<Object> items, RuleSet dataManager, SectionComparator sorter) {
            super(context, items, dataManager, sorter, 6);
        }

        @Override
        protected void bindCard(StatusCardViewHolder holder, Card data) {
            holder.bindCard(data, null, CardBaseViewHolder.Status.NONE);
        }

        @Override
        protected void bindGroup(CardGroup group, GroupViewHolder holder) {
            holder.bindMyGame(group, getContext());
        }

        @Override
        public Filter getFilter() {
            // A new filter is built on each call from the current field values, so onFilter has to
            // set the fields before it calls this.
            return new GamesFilter(matchAny, matchName, matchSets, matchCards);
        }

        Filter createFilter(boolean matchAny, boolean matchName, boolean matchSets, boolean matchCards) {
            // Same as getFilter, but takes the flags as arguments; reloadGames uses it.
            return new GamesFilter(matchAny, matchName, matchSets, matchCards);
        }

        private class GamesFilter extends Filter {
            private boolean matchAny;
            private boolean matchName;
            private boolean matchSets;
            private boolean matchCards;

            GamesFilter(boolean matchAny, boolean matchName, boolean matchSets, boolean matchCards) {
                this.matchAny = matchAny;
                this.matchName = matchName;
                this.matchSets = matchSets;
                this.matchCards = matchCards;
            }

            /**
             * In any-mode the first found token returns true, and if none is found the &= leaves
             * false. In all-mode the first missing token returns false. Example: tokens [village,
             * smithy] against {village, moat} give true in any-mode and false in all-mode. An
             * empty token array returns true.
             */
            private boolean matchesAll(Set<String> matchableStrings, String[] tokens) {
                boolean matches = true;
                for (String token : tokens) {
                    boolean subFound = containsToken(matchableStrings, token);
                    if (matchAny) {
                        if (subFound) return true;
                    }
                    else {
                        if (!subFound) return false;
                    }
                    matches &= subFound;
                }

                return matches;
            }

            /**
             * A plain substring test, case-sensitive. Matching ignores case only because the
             * strings are lowercased below and the callers lowercase the filter text.
             */
            private boolean containsToken(Set<String> matchableStrings, String token) {
                for (String matchable : matchableStrings) {
                    if (matchable.contains(token))
                        return true;
                }

                return false;
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();

                int count;
                if (charSequence == null || charSequence.length() == 0) {
                    // Empty text keeps every loaded game, already sorted.
                    results.values = loadSortedGames();
                    count = getSourceItems().size();
                }
                else {
                    List<Object> games = loadSortedGames();
                    List<Object> matchedGames = new ArrayList<>();
                    for (Object game : games) {
                        // Items that are not CardGroups are dropped from filtered results.
                        if (!(game instanceof CardGroup)) continue;

                        Set<String> matchableStrings = new HashSet<>();
                        CardGroup gameGroup = (CardGroup) game;
                        // The set unions the lowercased game name, each card's expansion name and
                        // each card's name, as the flags allow. With all three flags off it stays
                        // empty, so no token can match.
                        if (matchName) {
                            matchableStrings.add(gameGroup.getDisplayName().toLowerCase());
                        }
                        for (Card card : gameGroup.getCards()) {
                            if (matchSets)
                                matchableStrings.add(card.getExpansionDisplayName().toLowerCase());

                            if (matchCards)
                                matchableStrings.add(card.getDisplayName().toLowerCase());
                        }

                        // Splits on commas and eats the whitespace around them: "village , moat"
                        // gives [village, moat]. Spaces at the very start or end of the text stay
                        // inside a token, and "," alone gives an empty array, so every game
                        // passes.
                        final String[] tokens = charSequence.toString().split("\\s*,\\s*");
                        if (matchesAll(matchableStrings, tokens)) {
                            Log.d("FILTER", "matchableStrings: " + matchableStrings);
                            Log.d("FILTER", "tokens: " + Arrays.toString(tokens));
                            matchedGames.add(game);
                        }
                    }

                    results.values = matchedGames;
                    count = matchedGames.size();
                }

                results.count = count;

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter calls this on the UI thread. It replaces the adapter's source items and
                // sorts them again with the shared sorter.
                setSourceItems((List<Object>) filterResults.values);
                sortItems(sorter);
            }
        }
    }

    private void reloadGames() {
        // The list is first set unfiltered and sorted, then the saved filter is applied again.
        // That filter runs asynchronously and loads the games once more.
        List<Object> games = application.getGameList(true);

        gamesAdapter.setSourceItems(games);
        refreshList();

        // Clears the flag that onResume checks, so the next onResume reloads only if something sets it again.
        application.setPageChanged(6, false);

        gamesAdapter.createFilter(matchAny, matchName, matchSets, matchCards).filter(filterText.toLowerCase());

        updateTitle();
    }

    private void resetFilter() {
        // Clears the fields before filtering with empty text, so the adapter gets the full sorted
        // list and the title switches back to the default.
        clearFilterState();

        gamesAdapter.getFilter().filter(filterText);
        updateTitle();
    }

    private boolean removeGame(CardGroup game) {
        boolean result = application.removeMyGame(game);
        if (result) {
            BaseNavigationActivity a = (BaseNavigationActivity)getActivity();
            // The undo toast appears only when the application reports that it removed the game.
            a.showToastAction(getResources().getString(R.string.undo_message_my_game_removed, game.getDisplayName()), a, 2);
        }
        return result;
    }

    private void clearFilterState() {
        filterText = "";
        matchAny = false;
        matchName = true;
        matchSets = true;
        matchCards = true;
    }

    private void openGame(CardGroup game) {
        // Loads the game into the application, then switches to page 3 and records the move from
        // page 6 in the history.
        application.loadGame(activity, game, true);
        activity.showPage(3);
        activity.pushHistory(6, 3);
    }

    private void showFilterDialog() {
        FilterGamesDialog
                .newInstance(this, filterText, matchAny, matchName, matchSets, matchCards)
                .show(getParentFragmentManager(), "FilterGamesDialog");
    }

    /**
     * The switch in onClick relies on this order: 0 edit, 1 share, 2 remove.
     */
    private void showGameMenu(final CardGroup game) {
        final List<String> items = new ArrayList<>();
        final List<Integer> icons = new ArrayList<>();

        items.add(getString(R.string.games_popup_menu_edit));
        icons.add(R.drawable.ic_edit);
        items.add(getString(R.string.games_popup_menu_share));
        icons.add(R.drawable.ic_share);
        items.add(getString(R.string.games_popup_menu_remove));
        icons.add(R.drawable.ic_trash);

        IconListAdapter adapter = new IconListAdapter(getContext(), items, icons);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(game.getDisplayName())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                // The dialog is prefilled with the game's name and description.
                                // Its result comes back in onSave, which finds the game again
                                // through selectedPosition.
                                SaveKingdomDialog
                                        .newInstance(GamesFragment.this, game.getName(), game.getDescription())
                                        .show(getParentFragmentManager(), "SaveKingdomDialog");
                                break;
                            case 1:
                                CardTextUtils.shareDeckSummary(getContext(), game);
                                break;
                            case 2:
                                if (removeGame(game)) {
                                    // The list is reloaded only after a successful removal.
                                    reloadGames();
                                }
                                break;
                        }
                    }
                });
        builder.show();
    }

    private void updateTitle() {
        AppCompatActivity a = (AppCompatActivity)getActivity();
        // Only the filter text decides the title; match flags with empty text still show the
        // default title.
        boolean noFilter = TextUtils.isEmpty(filterText);
        a.getSupportActionBar().setTitle(noFilter ? R.string.games_default_title : R.string.games_filtered_title);
    }

    protected List<Object> loadSortedGames() {
        List<Object> games = application.getGameList(true);

        // Sorts the returned list in place with the shared sorter.
        Collections.sort(games, getSorter());

        return games;
    }

    protected SectionComparator getSorter() {
        if (sorter == null)
            sorter = new GroupSectionComparator(getSortOrder(), application.getLocale());

        return sorter;
    }

    // sort dialog
    protected int getSortOrder() {
        // Returns 0 when no order has been stored yet.
        return getActivity()
                .getSharedPreferences("pref", 0)
                .getInt(getSortKey(), 0);
    }

    protected String getSortKey() {
        return sortKey;
    }

    protected void openRandomGame() {
        Random random = new Random();
        List<Object> games = gamesAdapter.getSourceItems();
        // Picks evenly among the current source items, which after filtering are only the matched
        // games. An empty list or a non-group pick opens nothing.
        if (games.isEmpty()) return;
        Object game = games.get(random.nextInt(games.size()));
        if (game instanceof CardGroup) {
            openGame((CardGroup)game);
        }
    }

    public void randomizeIcon(MenuItem item) {
        Random random = new Random();
        int[] ids = new int[] {
                R.drawable.ic_dice_star_1,
                R.drawable.ic_dice_star_3,
                R.drawable.ic_dice_star_5,
        };
        // Chooses one of the three dice icons at random.
        item.setIcon(ids[random.nextInt(ids.length)]);
    }

    public boolean openGroupActivity(Context context, CardGroup group, int limitId) {
        if (group == null) return false;

        application.setEditingGame(group);

        Intent intent = new Intent(context, ShowGroupActivity.class);
        intent.putExtra("limit", limitId);

        // Started from the activity, so request code 945 comes back to the activity's
        // onActivityResult. No sort extra is sent here.
        getActivity().startActivityForResult(intent, 945);

        return true;
    }

    protected void showSortDialog() {
        SortDialogFragment
            .newInstance(this, R.string.sort_games_dialog_title, R.array.sort_games_items, getSortOrder())
            .show(getParentFragmentManager(), "SortDialog");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes items already in the menu, so this fragment's menu replaces them instead of
        // adding to them.
        menu.clear();

        inflater.inflate(R.menu.menu_games, menu);

        BaseNavigationActivity a = (BaseNavigationActivity)getActivity();
        a.setShuffleIcon(menu);

        MenuItem random = menu.findItem(R.id.miPickRandom);
        randomizeIcon(random);

        a.setupSearch(menu);
    }

    protected void setupTouchTracking() {
        final ListView listView = getListView();
        SwipeDismissListener touchListener = new SwipeDismissListener(listView, this) {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Both down and up positions are recorded, then the event is passed on so swiping
                // still works.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    touchX = motionEvent.getX();

                return super.onTouch(view, motionEvent);
            }
        };
        touchListener.setLeftBoundary(32);
        listView.setOnTouchListener(touchListener);
        // The scroll listener comes from the same swipe listener, so swiping and scrolling are
        // handled together.
        listView.setOnScrollListener(touchListener.makeScrollListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        application = (Application) getActivity().getApplication();
        activity = (BaseNavigationActivity) getActivity();
        rootView = inflater.inflate(R.layout.list_view_with_empty, container, false);

        // This getSorter call creates the sorter field that publishResults and onSortSelected use
        // later.
        gamesAdapter = new GamesAdapter(getActivity(), loadSortedGames(), application.getCollection(), getSorter());

        refreshList();

        setListAdapter(gamesAdapter);
        updateTitle();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miSort:
                showSortDialog();
                return true;
            case R.id.miFilter:
                showFilterDialog();
                return true;
            case R.id.miFilterRemove:
                resetFilter();
                return true;
            case R.id.miPickRandom:
                randomizeIcon(item);
                openRandomGame();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilter(String text, boolean anyMatch, boolean nameMatch, boolean setsMatch, boolean cardsMatch) {
        filterText = text;
        matchAny = anyMatch;
        matchName = nameMatch;
        matchSets = setsMatch;
        matchCards = cardsMatch;

        // Fields are stored first because getFilter reads them. The text is lowercased to match
        // the lowercased strings.
        gamesAdapter.getFilter().filter(text.toLowerCase());
        updateTitle();
    }

    @Override
    public void onDismiss(ListView listView, int[] positions) {
        for (int position : positions) {
            // Each dismissed position is mapped to its game through the adapter, then the list is
            // reloaded once after all removals.
            removeGame((CardGroup)gamesAdapter.getItem(position));
        }

        reloadGames();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only reloads when another screen has flagged page 6 as changed since the last reload.
        if (application.isPageChanged(6)) {
            reloadGames();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("matchString", filterText);
        outState.putBoolean("matchAny", matchAny);
        outState.putBoolean("matchName", matchName);
        outState.putBoolean("matchSets", matchSets);
        outState.putBoolean("matchCards", matchCards);
    }

    // long click popup menu
    @Override
    public void onSave(String kingdomName, String description) {
        // selectedPosition comes from the long press that opened the menu. The rename is followed
        // by a re-sort so a changed name moves to its place.
        CardGroup group = (CardGroup)gamesAdapter.getItem(selectedPosition);
        application.renameGame(group, kingdomName, description);
        refreshList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ListView only exists once the view is created, so listeners are attached here and
        // not in onCreateView.
        getListView().setOnItemLongClickListener(this);
        setupTouchTracking();
    }

    @Override
    public void onSortSelected(int sortMode) {
        // Choosing the current mode does nothing. Otherwise commit writes the preference
        // synchronously, and the existing sorter is switched and the list sorted again.
        if (getSortOrder() == sortMode) return;

        getActivity().getSharedPreferences("pref", 0)
                .edit()
                .putInt(getSortKey(), sortMode)
                .commit();

        sorter.setMode(sortMode);
        refreshList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CardGroup item = (CardGroup)gamesAdapter.getItem(position);
        final CardBaseViewHolder holder = (CardBaseViewHolder)v.getTag();
        // Example: preferred width 600 and touch x 700 opens the game; touch x 300 opens its group
        // activity with limit 0.
        if (touchX > holder.getPreferredWidth())
            openGame(item);
        else
            openGroupActivity(activity, item, 0);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        CardGroup item = (CardGroup)gamesAdapter.getItem(i);
        // Only "My Games" groups get the menu. Returning false for others leaves the long press
        // unconsumed.
        if (!item.getGroupType().equals("My Games"))
            return false;

        selectedPosition = i;

        showGameMenu(item);

        return true;
    }

    @Override
    public boolean canDismiss(ListView listView, int position) {
        ListAdapter adapter = listView.getAdapter();
        // Only enabled rows holding "My Games" groups can be swiped away.
        if (!adapter.isEnabled(position))
            return false;

        CardGroup item = (CardGroup)adapter.getItem(position);
        return item.getGroupType().equals("My Games");
    }

    public void refreshList() {
        // Sorts with the shared sorter; the filter is not applied again.
        gamesAdapter.sortItems(getSorter());
    }
}
