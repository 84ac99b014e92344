/*
 * Shows the application's current game as an editable supply list on page 3. It reuses
 * CardListFragment's adapter and sort handling, but uses a SupplySectionComparator and generates a
 * game when none exists. Swiping a card dismisses it through the application once KingdomSolver
 * allows it. Tapping a card either toggles whether the card is required or opens its details,
 * depending on the touch x position recorded by the touch listener. The clear and import menu
 * actions, and a successful save, end in refreshKingdom, which reloads the current game, re-sorts
 * it and refreshes the title and menu. Pausing saves all data and the kingdom JSON.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.BaseNavigationActivity;
import com.velnerio.apps.jackofalldominion.GameActivity;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.SettingsFragment;
import com.velnerio.apps.jackofalldominion.adapters.CardBaseViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.CardListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.SelectionListAdapter;
import com.velnerio.apps.jackofalldominion.adapters.StatusCardViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.SwipeDismissListener;
import com.velnerio.apps.jackofalldominion.adapters.SwipeDismissListener.DismissCallbacks;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.GameException;
import com.velnerio.apps.jackofalldominion.data.RuleSet;
import com.velnerio.apps.jackofalldominion.data.KingdomSolver;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.SupplySectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.NamedEntry;
import com.velnerio.apps.jackofalldominion.dialogs.ImportKingdomDialog;
import com.velnerio.apps.jackofalldominion.dialogs.ImportKingdomDialog.KingdomListener;
import com.velnerio.apps.jackofalldominion.dialogs.SaveKingdomDialog;
import com.velnerio.apps.jackofalldominion.dialogs.SaveKingdomDialog.SaveKingdomListener;

/**
 * Acts as the callback for the save dialog (onSave), the import dialog (onKingdomImport) and the
 * swipe listener (canDismiss and onDismiss).
 */
public class KingdomFragment extends CardListFragment implements SaveKingdomListener, KingdomListener, DismissCallbacks {

    /**
     * X of the last down or up touch, compared in onListItemClick with the row's preferred width.
     */
    private float touchX;
    /**
     * Same value as the parent's key, so both lists share one stored sort order.
     */
    private final String prefKey = "sortKingdom";

    /**
     * Reloads the current game into the list, re-sorting it if requested.
     */
    private void refreshKingdom(boolean change) {
        // When change is true, the comparator mode is refreshed and the list is sorted with it.
        // When it is false, sortItems receives null. The kingdom field is re-read because the
        // actions that call this method replace the current game.
        if (change)
            cardSorter.setMode(getSortOrder());
        kingdom = application.getCurrentGame();
        cardAdapter.loadGame(kingdom, null);
        if (change)
            cardAdapter.sortItems(getCardSorter());
        else
            cardAdapter.sortItems(null);
        updateKingdomTitle();
        ((BaseNavigationActivity)getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Generates a game only when there is no current game. A GameException is only logged, so
     * kingdom can stay null. The field is not updated after a successful generation.
     */
    private void ensureKingdom() {
        kingdom = application.getCurrentGame();
        if (kingdom == null) {
            try {
                application.generateKingdom();
            } catch (GameException e) {
                Log.d("SOLVE", "initKingdom, SolveError: " + e.getMessage());
            }
        }
    }

    private void clearKingdom() {
        final BaseNavigationActivity activity = (BaseNavigationActivity)getActivity();
        application.resetKingdom(activity);
        refreshKingdom(true);
    }

    /**
     * Starts Androminion with the current game, if an intent can be built.
     */
    private void launchAndrominion() {
        // A null intent does nothing, and any exception from building the intent or starting the
        // activity is swallowed, so the fragment stays unchanged.
        try {
            Intent intent = CardTextUtils.createAndrominionIntent(application, application.getCurrentGame());
            if (intent == null)
                return;
            startActivity(intent);
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * 
     * @param cardObj
     *            the underlying list item
     * @param holder
     *            the {@link CardBaseViewHolder}
     */
    private void showCards(Object cardObj, CardBaseViewHolder holder) {
        // Items that are not cards are ignored; the details are opened with limit 0 and the
        // current game.
        if (cardObj instanceof Card) {
            final Card card = (Card)cardObj;
            openCardDetail(getActivity(), card, application.getCurrentGame(), 0, getSortOrder());
        }
    }

    /**
     * Toggle a card's requirement.
     * 
     * @param cardObj
     *            the {@link Card}
     * @param holder
     *            the {@link CardBaseViewHolder}
     */
    private void toggleRequiredCard(Object cardObj, CardBaseViewHolder holder) {
        // Cards that are neither kingdom cards nor special types open their details instead of
        // toggling.
        Card card = (Card)cardObj;

        if (!(card.isKingdom() || card.isSpecialType())) {
            showCards(cardObj, holder);
            return;
        }

        RuleSet defaultCollection = application.getCollection();
        RuleSet collection = application.getActiveCollection();
        StatusCardViewHolder statusHolder = (StatusCardViewHolder)holder;

        // The default collection is toggled only when its isRequiredCard differs from the status
        // returned by the active collection's toggle. For example, a returned true with a default
        // that does not require the card toggles it, and so does a returned false with a default
        // that does require it.
        boolean status = collection.toggleRequiredCard(card);
        status = defaultCollection.isRequiredCard(card) ? !status : status;
        if (status)
            defaultCollection.toggleRequiredCard(card);
        
        // Update the kingdom cards
        statusHolder.updateStatus(card, defaultCollection, CardBaseViewHolder.Status.REQUIRE);

        // Update remaining fragments since the kingdom has been changed.
        application.setPageChanged(1, true);
        // Pages 1 and 2 are marked as changed so they rebuild with the new requirements.
        application.setPageChanged(2, true);
    }

    private void shareKingdom() {
        final CardGroup kingdom = application.getCurrentGame();
        CardTextUtils.shareDeckSummary(getContext(), kingdom);
    }

    private void importKingdom() {
        ImportKingdomDialog frag = ImportKingdomDialog.newInstance(this);
        frag.show(getParentFragmentManager(), "ImportKingdomDialog");
    }

    private void saveKingdom() {
        String defaultName = getResources().getString(R.string.default_kingdom_group_name);
        final NamedEntry kingdom = application.getCurrentGame();
        // The dialog is pre-filled with the game's display name unless that name equals the
        // default group name; in that case an empty dialog is used.
        SaveKingdomDialog frag = (!kingdom.getDisplayName().equals(defaultName)) ? SaveKingdomDialog.newInstance(this, kingdom.getDisplayName(), null) : SaveKingdomDialog.newEmptyInstance(this);
        frag.show(getParentFragmentManager(), "SaveKingdomDialog");
    }

    private void updateKingdomTitle() {
        final BaseNavigationActivity activity = (BaseNavigationActivity)getActivity();

        // Update the title for the Kingdom page.
        if (activity.currentPageIndex() == 3) {
            // The title is only changed while page 3 is the current page.
            activity.getSupportActionBar().setTitle(CardTextUtils.buildPileLabel(kingdom, application.getGrayColor()));
        }
    }

    /**
     * Setup touch listeners. Called once the view has been created.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupTouchListener() {
        // Set touch listeners for swiping away cards and tapping
        ListView listView = getListView();

        // onTouch records the x before delegating, so onListItemClick sees the x of the latest
        // down or up event.
        final SwipeDismissListener dismissListener = new SwipeDismissListener(listView, this) {

            /**
             * Remembers the x position of the last down or up event for column detection.
             */
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Check touch for finding current column for touch
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
                    touchX = event.getX();
                // The x position is stored before delegating, so the click that follows sees it.
                return super.onTouch(v, event);
            }
        };
        dismissListener.setLeftBoundary(32);
        listView.setOnTouchListener(dismissListener);
        listView.setOnScrollListener(dismissListener.makeScrollListener());
    }

    /**
     * Replaces the menu with the kingdom menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Everything the parent inflated is removed, so only the kingdom menu items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_kingdom, menu);

        MenuItem androminionItem = menu.findItem(R.id.miAndrominion);
        // The Androminion item is visible and enabled only when that app is installed.
        if (CardTextUtils.isAndrominionInstalled(application)) {
            androminionItem.setVisible(true);
            androminionItem.setEnabled(true);

        } else {
            androminionItem.setVisible(false);
            androminionItem.setEnabled(false);
        }
        // Save kingdom is always enabled for kingdom
        menu.findItem(R.id.miSaveKingdom).setEnabled(true);

        final BaseNavigationActivity activity = (BaseNavigationActivity)getActivity();
        // The activity adds its shuffle icon and search view to this menu.
        activity.setShuffleIcon(menu);
        activity.setupSearch(menu);
    }

    /**
     * Creates the card list for the current game.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        application = (Application)getActivity().getApplication();

        // ensureKingdom may generate a game without updating the field, so the current game is read
        // again.
        ensureKingdom();
        kingdom = application.getCurrentGame();
        // The sort field is never read from arguments here, so it keeps its default of 0 and
        // getSortOrder always uses the stored preference.
        limit = 0;
        rootView = inflater.inflate(R.layout.list_view_kingdom, container, false);
        // getCardSorter in the arguments builds the supply comparator used on the next line; 3 is
        // this page's index.
        cardAdapter = new SelectionListAdapter(getActivity(), kingdom, limit, application.getCollection(), getCardSorter(), 3);
        cardAdapter.sortItems(cardSorter);
        setListAdapter(cardAdapter);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.miAndrominion:
            launchAndrominion();
            return true;
            
        case R.id.miClearAll:
            clearKingdom();
            return true;

        case R.id.miShareKingdom:
            shareKingdom();
            return true;

        case R.id.miImportKingdom:
            importKingdom();
            return true;

        case R.id.miSaveKingdom:
            saveKingdom();
            return true;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both calls run on every pause, so edits survive the fragment leaving the screen.
        application.saveAll();
        application.saveKingdomJson();
    }

    @Override
    public void onDismiss(ListView listView, int[] positions) {
        // The first GameException shows the solve error and returns before the refresh at the end,
        // so cards dismissed earlier in the loop stay in the list until the next refresh.
        for (int position : positions) {
            Object obj = cardAdapter.getItem(position);
            if (obj instanceof Card) {
                Card card = (Card)obj;
                
                try {
                    application.dismissKingdomCard(card);
                } catch (GameException e) {
                    ((BaseNavigationActivity)getActivity()).showSolveError(e.getErrorCode());
                    Log.d("SOLVE", "onDismiss, SolveError: " + e.getMessage());
                    return;
                }
                
                // The undo toast is shown only when the setting is on and the summary is not
                // empty.
                if (SettingsFragment.isKingdomShowUndo(application)) {
                    final SpannableStringBuilder builder = application.buildSummary(false);
                    if (builder.length() > 0) {
                        GameActivity activity = (BaseNavigationActivity)getActivity();
                        activity.showToastAction(builder, activity, 1);
                    }
                }

            }
        }
        refreshKingdom(true);
    }

    /**
     * Rebuilds the list when the kingdom page was marked for refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Work is done only when page 3 was marked as changed. The adapter is rebuilt only if its
        // compact mode no longer matches the setting. The list is then reloaded and the flag is
        // cleared.
        if (application.isPageChanged(3)) {
            if (cardAdapter.isCompact() != SettingsFragment.isKingdomCompact(getActivity())) {
                cardAdapter = new SelectionListAdapter(getActivity(), kingdom, limit, application.getCollection(), getCardSorter(),
                        3);
                cardAdapter.sortItems(cardSorter);
                setListAdapter(cardAdapter);
            }

            ensureKingdom();
            refreshKingdom(true);
            application.setPageChanged(3, false);
        }
    }

    @Override
    public void onSave(String name, String description) {
        BaseNavigationActivity activity = (BaseNavigationActivity)getActivity();
        // The list is refreshed only when saving succeeds.
        if (application.saveGame(activity, name, description, true))
            refreshKingdom(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after the view exists, because setupTouchListener needs getListView.
        setupTouchListener();
    }

    @Override
    public void onSortSelected(int sortValue) {
        if (getSortOrder() == sortValue)
            return;
        getActivity().getSharedPreferences("pref", 0).edit().putInt(getSortPrefKey(), sortValue).commit();
        cardSorter.setMode(sortValue);
        cardAdapter.sortItems(getCardSorter());
    }

    /**
     * Toggles the requirement when the card was tapped right of its preferred width, else opens it.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CardListAdapter adapter = (CardListAdapter)getListAdapter();
        if (!adapter.isEnabled(position))
            return;

        Object obj = adapter.getItem(position);
        CardBaseViewHolder holder = (CardBaseViewHolder)v.getTag();
        // For example, with a preferred width of 200, a tap at x 250 toggles the requirement and a
        // tap at x 120 opens the details.
        if (touchX > holder.getPreferredWidth()) {
            toggleRequiredCard(obj, holder);
        } else {
            showCards(obj, holder);
        }
    }

    @Override
    protected SectionComparator getCardSorter() {
        if (cardSorter == null) {
            cardSorter = new SupplySectionComparator(getSortOrder(), application.getLocale());
        }
        return cardSorter;
    }

    @Override
    public void onKingdomImport(String cardNames, boolean clear) {
        // Null or empty text is ignored.
        if (TextUtils.isEmpty(cardNames))
            return;
        String defaultName = getResources().getString(R.string.default_kingdom_group_name);
        // The pasted names are parsed into a group that carries the default name; clear is passed
        // to loadGame unchanged.
        CardGroup parsedGame = CardTextUtils.parseImportedDeck(defaultName, cardNames, application.getCollection(), application.getCardDatabase());
        BaseNavigationActivity activity = (BaseNavigationActivity)getActivity();
        application.loadGame(activity, parsedGame, clear);
        refreshKingdom(true);
    }

    @Override
    protected int getSortOrder() {
        return (sort == -1) ? sort : getActivity().getSharedPreferences("pref", 0).getInt(getSortPrefKey(), 0);
    }

    @Override
    protected String getSortPrefKey() {
        return prefKey;
    }

    @Override
    public boolean canDismiss(ListView l, int position) {
        // Uses the list view's own adapter. Disabled rows and items that are not cards cannot be
        // swiped away. For a card, a new KingdomSolver decides, using the active collection and
        // the current kingdom.
        ListAdapter adapter = l.getAdapter();
        
        if (!adapter.isEnabled(position))
            return false;
        
        Object obj = adapter.getItem(position);
        if (obj instanceof Card) {
            Card card = (Card)obj;
            KingdomSolver solver = new KingdomSolver();
            return solver.canDismissCard(application.getActiveCollection(), application.getKingdom(), card);
        }
        
        return false;
    }
}
