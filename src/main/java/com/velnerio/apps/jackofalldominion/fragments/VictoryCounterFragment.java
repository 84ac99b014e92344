/*
 * Builds a victory-point tally screen for the current game and lets the user count each scoring
 * source by tapping plus and minus areas in each row. onCreateView turns the current game's card
 * group into a list of real cards and synthetic entries through buildVictoryCounter, then hands it
 * to a VictoryCountAdapter. onTouch records where a press landed before the list delivers a click
 * or long click, and handleCounterTouch tests that point against the row holder's plus, minus and
 * count areas. A long press on plus or minus starts a chain of CounterRepeater runs that keeps
 * changing the count until onTouch sees the finger lift. The running total sits in a menu action
 * view and is rewritten each time the options menu is invalidated.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.adapters.VictoryCountViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.VictoryCountAdapter;
import com.velnerio.apps.jackofalldominion.data.EnglishSectionLabels;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;
import com.velnerio.apps.jackofalldominion.data.cards.NamedEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VictoryCounterFragment extends CardListFragment implements View.OnTouchListener, AdapterView.OnItemLongClickListener {

    /**
     * Bound to the looper of the thread that constructs the fragment; every CounterRepeater run is
     * posted here.
     */
    private Handler handler = new Handler();
    private VictoryCountAdapter adapter;
    /**
     * touchX and touchY hold the last down or up position in list coordinates. repeatAmount is the
     * signed step of an active repeat, and zero means no repeat is running.
     */
    private float touchX, touchY, repeatAmount = 0.0f;
    /**
     * Static, so these are shared by every instance: the step a long press starts with and the
     * milliseconds between repeats.
     */
    private static int repeatStep = 1;
    private static long repeatDelay = 100;
    /**
     * The entry and row holder that the repeat keeps changing, set by a long press in
     * handleCounterTouch.
     */
    private Card pressedCard = null;
    private VictoryCountViewHolder pressedHolder = null;
    /**
     * Null until onCreateOptionsMenu runs; onPrepareOptionsMenu writes the total into it.
     */
    private TextView valueView = null;

    /**
     * Builds a fresh entry rather than looking one up in the card database, so it exists only in
     * this list.
     */
    private void addVictoryTokens(Collection<Card> target) {
        Card victoryTokens = Card.createSimple("Victory Tokens",
                getString(R.string.victory_counter_vp_title),
                getString(R.string.victory_counter_vp_description),
                "Victory");
        victoryTokens.setValues(0, 1);
        target.add(victoryTokens);
    }

    /**
     * Looks the card up by name in the database and adds it only when the game's group contains
     * it.
     */
    private void addCardIfPresent(Application application, CardGroup cardGroup, Collection<Card> target, String name) {
        Card card = application.getCardDatabase().getCard(name);
        if(cardGroup.containsCard(card)) {
            target.add(card);
        }
    }

    /**
     * The list always starts with Estate, Duchy and Province. A null group (no current game) adds
     * only Curse to these. The derived entries after the group block test the list built so far,
     * so each appears only when a card that needs it was added earlier.
     */
    private CardGroup buildVictoryCounter(CardGroup group) {
        Collection<Card> cards = new LinkedList<>();
        boolean victoryTrigger = false;
        boolean doomTrigger = false;
        boolean hasShepherd = false;
        boolean hasPlateauShepherds = false;
        CardLibrary library = application.getCardDatabase();

        cards.add(library.getCard("Estate"));
        cards.add(library.getCard("Duchy"));
        cards.add(library.getCard("Province"));

        if(group != null) {
            addCardIfPresent(application, group, cards, "Colony");
            cards.add(library.getCard("Curse"));

            // Cards with triggers which award Victory Tokens.
            List<String> triggerCards = Arrays.asList("Bishop", "Goons", "Monument", "Chariot Race", "Encampment/Plunder", "Farmers\' Market", "Groundskeeper", "Patrician/Emporium", "Sacrifice", "Castles", "Conquest", "Dominate", "Ritual", "Salt the Earth", "Triumph", "Wedding", "Aqueduct", "Arena", "Basilica", "Baths", "Battlefield", "Colonnade", "Defiled Shrine", "Labyrinth", "Mountain Pass", "Tomb");

            List<Card> selectedCards = new ArrayList<>();

            for(Card card : group.getCards()) {
                String name = card.getName();
                // Colony is skipped here because addCardIfPresent above already handled it.
                if(card.isVictory() && !name.equals("Colony")) {
                    if(name.equals("Castles")) {
                        // A Castles entry in the game is replaced by every card of the database's
                        // Castles group.
                        cards.addAll(library.getGroupByName("Castles").getCards());
                    }
                    else {
                        selectedCards.add(card);
                    }
                }
                else {
                    // Certain non-Victory entries in the game stand for a Victory card, which is
                    // added in their place.
                    switch (name) {
                        case "Clashes":
                            selectedCards.add(library.getCard("Territory"));
                            break;
                        case "Odysseys":
                            selectedCards.add(library.getCard("Distant Shore"));
                            break;
                        case "Forts":
                            selectedCards.add(library.getCard("Stronghold"));
                            break;
                        case "Plateau Shepherds":
                            // The flag only produces the two Ally entries near the end of the
                            // method.
                            hasPlateauShepherds = true;
                            break;
                    }
                }

                // Each flag only moves from false to true, so the order of cards in the group does
                // not matter.
                if( ! hasShepherd && name.equals("Shepherd")) {
                    hasShepherd = true;
                }

                if( ! doomTrigger && card.isDoom()) {
                    doomTrigger = true;
                }

                if( ! victoryTrigger && triggerCards.contains(name)) {
                    victoryTrigger = true;
                }
            }

            // Only the game's own Victory cards are sorted, and the base cards, Colony and Curse
            // keep their fixed order ahead of them.
            Collections.sort(selectedCards, new SectionComparator(2, application.getLocale()));
            cards.addAll(selectedCards);

            if(hasShepherd) {
                cards.add(library.getCard("Pasture"));
            }

            if(victoryTrigger) {
                addVictoryTokens(cards);
            }

            List<String> victoryLandmarkNames = Arrays.asList("Bandit Fort", "Fountain", "Keep", "Museum", "Obelisk", "Orchard", "Palace", "Tower", "Triumphal Arch", "Wall", "Wolf Den");

            // A second pass over the group, so landmarks land after Pasture and the token entry.
            for(Card card : group.getCards()) {
                String name = card.getName();
                if(card.isLandmark() && victoryLandmarkNames.contains(name)) {
                    cards.add(card);
                }
            }

        }
        else {
            // With no game there is nothing to scan, so only Curse joins the base cards.
            cards.add(library.getCard("Curse"));
        }

        // doomTrigger can only be set inside the group branch, so it is false when there is no
        // game.
        if(doomTrigger) {
            cards.add(library.getCard("Miserable/Twice Miserable"));
        }
        // Copper, Silver and Gold are added for Fountain or Palace, for Feodum, Bandit Fort or
        // Palace, and for Palace or Bandit Fort in turn. A Palace game therefore gets all three.
        if(cards.contains(library.getCard("Fountain")) || cards.contains(library.getCard("Palace"))) {
            cards.add(library.getCard("Copper"));
        }
        if(cards.contains(library.getCard("Feodum")) || cards.contains(library.getCard("Bandit Fort")) || cards.contains(library.getCard("Palace"))) {
            cards.add(library.getCard("Silver"));
        }
        if(cards.contains(library.getCard("Palace")) || cards.contains(library.getCard("Bandit Fort"))) {
            cards.add(library.getCard("Gold"));
        }

        // The entries below are synthetic counters for whatever a scoring card or landmark already
        // in the list counts.
        if(cards.contains(library.getCard("Gardens")) || cards.contains(library.getCard("Wall"))) {
            cards.add(Card.createSimple("Cards",
                    getString(R.string.victory_counter_cards_title),
                    getString(R.string.victory_counter_cards_description),
                    "Action"));
        }

        if(cards.contains(library.getCard("Fairgrounds")) || cards.contains(library.getCard("Museum"))) {
            cards.add(Card.createSimple("Card Kinds",
                    getString(R.string.victory_counter_card_kinds_title),
                    getString(R.string.victory_counter_card_kinds_description),
                    "Action"));
        }

        if(cards.contains(library.getCard("Wolf Den"))) {
            cards.add(Card.createSimple("One copy Cards",
                    getString(R.string.victory_counter_one_copy_cards_title),
                    getString(R.string.victory_counter_one_copy_cards_description),
                    "Action"));
        }

        if(cards.contains(library.getCard("Vineyard"))) {
            cards.add(Card.createSimple("Actions",
                    getString(R.string.victory_counter_actions_title),
                    getString(R.string.victory_counter_actions_description),
                    "Action"));
        }

        if(cards.contains(library.getCard("Orchard"))) {
            cards.add(Card.createSimple("Unique Actions with 3+ cards",
                    getString(R.string.victory_counter_orchard_title),
                    getString(R.string.victory_counter_orchard_description),
                    "Action"));
        }

        if(cards.contains(library.getCard("Triumphal Arch"))) {
            cards.add(Card.createSimple("2nd most common Action",
                    getString(R.string.victory_counter_triumphal_arch_title),
                    getString(R.string.victory_counter_triumphal_arch_description),
                    "Action"));
        }

        if(cards.contains(library.getCard("Keep"))) {
            cards.add(Card.createSimple("Unique Most Treasures",
                    getString(R.string.victory_counter_keep_title),
                    getString(R.string.victory_counter_keep_description),
                    "Treasure"));
        }

        if(cards.contains(library.getCard("Tower"))) {
            cards.add(Card.createSimple("Non-Victory from an empty Supply pile",
                    getString(R.string.victory_counter_tower_title),
                    getString(R.string.victory_counter_tower_description),
                    "Action"));
        }

        if(cards.contains(library.getCard("Obelisk"))) {
            // The title falls back to the generic Obelisk string when the group names no Obelisk
            // pile.
            NamedEntry card = group.getObeliskCard();
            cards.add(Card.createSimple("Obelisk Action Supply pile",
                    card != null ? card.getDisplayName() : getString(R.string.victory_counter_obelisk_title),
                    getString(R.string.victory_counter_obelisk_description),
                    "Action"));
        }

        if(hasPlateauShepherds) {
            // Both Ally entries reuse the same description string and differ only in key and
            // title.
            cards.add(Card.createSimple("Favors",
                    getString(R.string.victory_counter_favors_title),
                    getString(R.string.victory_plateau_shepherds_description),
                    "Ally"));
            cards.add(Card.createSimple("Cards costing 2",
                    getString(R.string.victory_counter_plateau_shepherds_title),
                    getString(R.string.victory_plateau_shepherds_description),
                    "Ally"));
        }

        return new CardGroup("Victory Counter", cards);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inherited sort item is removed, and the reset and total-count items are inflated in
        // its place.
        super.onCreateOptionsMenu(menu, inflater);

        menu.removeItem(R.id.miSort);
        inflater.inflate(R.menu.menu_victory_counter, menu);

        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The counter layout becomes the total item's action view, and its text view is kept for
        // onPrepareOptionsMenu.
        View counterLayout = layoutInflater.inflate(R.layout.menu_item_counter, null);

        MenuItem victoryCount = menu.findItem(R.id.miTotalCount);
        victoryCount.setActionView(counterLayout);
        valueView = (TextView)victoryCount.getActionView().findViewById(R.id.value_textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These assignments fill fields inherited from CardListFragment, and they must be set
        // before the adapter is built from kingdom.
        application = (Application)getActivity().getApplication();
        CardGroup game = application.getCurrentGame();

        kingdom = buildVictoryCounter(game);

        limit = 0;
        rootView = inflater.inflate(R.layout.list_view_no_scrollbar, container, false);
        adapter = new VictoryCountAdapter(getActivity(), kingdom, new EnglishSectionLabels());
        adapter.sortItems(null);
        setListAdapter(adapter);
        // Without this call onCreateOptionsMenu would not run, and valueView would stay null.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.miReset) {
            // Zeroes every count, then invalidates the menu so the shown total drops to 0.
            adapter.clearCounts();
            refreshCounter();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after every invalidateOptionsMenu, so this is where each count change reaches the
        // total display.
        String text = Integer.toString(adapter.totalVictoryPoints());

        valueView.setText(text);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.show_victory_counter_title);

        ListView list = getListView();
        // The fragment watches raw touches so that a later click knows where inside the row the
        // finger was.
        list.setOnTouchListener(this);
        list.setOnItemLongClickListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap never repeats and changes the count by exactly 1.
        handleCounterTouch(v, position, false);
    }

    /**
     * Returns false for rows the adapter reports as disabled. It returns true after a count change
     * or a tap on the count, and otherwise returns what openCardDetail returns.
     */
    private boolean handleCounterTouch(View v, int position, boolean allowRepeat) {
        boolean enabled = adapter.isEnabled(position);
        if(!enabled) {
            return false;
        }

        boolean consumed = false;
        int increment = allowRepeat ? repeatStep : 1;
        Card entry = (Card)adapter.getItem(position);
        VictoryCountViewHolder holder = (VictoryCountViewHolder)v.getTag();

        // Subtracting the row's top turns the list-relative y into the row's own space before the
        // hit tests.
        boolean increasedHit = holder.isPlusHit(touchX, touchY - v.getTop());
        // Minus is tested only when plus missed, so at most one of the two is true.
        boolean decreasedHit = increasedHit ? false : holder.isMinusHit(touchX, touchY - v.getTop());

        // A long press on a +/- button keeps changing the count until the touch ends.
        if(allowRepeat && (increasedHit || decreasedHit)) {
            // The repeater is posted before the count change below, but it runs only after this
            // method returns. A long press on plus thus adds repeatStep at once, again on the next
            // loop pass, then every repeatDelay ms.
            pressedCard = entry;
            pressedHolder = holder;
            int sign = decreasedHit ? -1 : 1;
            repeatAmount = sign * increment;
            handler.post(new CounterRepeater());
            // Handled, so the list fires no click when the press ends.
            consumed = true;
        }
        else {
            // Any other touch clears the repeat state, which stops a pending CounterRepeater at
            // its next check.
            pressedCard = null;
            pressedHolder = null;
            repeatAmount = 0.0f;
            consumed = true;
        }

        if(increasedHit) {
            adapter.incrementCount(entry, holder, increment);
        }
        else if(decreasedHit) {
            adapter.decrementCount(entry, holder, increment);
        }
        else if(holder.isCountHit(touchX, touchY - v.getTop())) {
            refreshCounter();
            return true;
        }
        else {
            // A tap anywhere else in the row opens the card's detail view.
            return openCardDetail(getActivity(), entry, kingdom, 0, -1);
        }

        refreshCounter();
        return consumed;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        return handleCounterTouch(v, position, true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Only down and up are recorded. A long click fires during the press and so sees the down
        // position, while a click fires after lift and sees the up position.
        if(e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = e.getX();
            touchY = e.getY();
        }
        // Lifting or cancelling a press zeroes repeatAmount, which ends the repeat chain.
        if( (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) && repeatAmount != 0.0f) {
            repeatAmount = 0.0f;
            pressedCard = null;
        }

        // Returning false leaves the list's own click and long-click detection working.
        return false;
    }

    private void refreshCounter() {
        // Invalidating the menu makes onPrepareOptionsMenu run again and show the new total.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Each run applies one step and reschedules a new instance. The chain ends once repeatAmount
     * is zero or pressedCard is null.
     */
    class CounterRepeater implements Runnable {
        @Override
        public void run() {
            if(repeatAmount != 0.0f && pressedCard != null) {
                if(repeatAmount > 0.0f) {
                    // The cast truncates, so the step grows slowly. Starting at 1, repeatAmount
                    // goes 1.1, 1.21 and so on, and it first reaches 2 after eight runs (1.1^8 ≈
                    // 2.14).
                    adapter.incrementCount(pressedCard, pressedHolder, (int)repeatAmount);
                }
                else {
                    // repeatAmount is negative here, so negating its truncated value passes a
                    // positive amount to decrementCount.
                    adapter.decrementCount(pressedCard, pressedHolder, -1 * (int)repeatAmount);
                }
                refreshCounter();
                // Multiplying by 1.1 grows the magnitude by 10% per tick and keeps the sign.
                repeatAmount *= 1.1;

                handler.postDelayed(new CounterRepeater(), repeatDelay);
            }
        }
    }

}
