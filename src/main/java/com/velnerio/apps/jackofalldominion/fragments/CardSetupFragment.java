/*
 * Builds a read-only list of the cards, tokens and mats needed to set up the current game, and
 * shows it with a player count that menu items raise or lower. onCreateView asks buildSetupCards
 * for the entries, wraps them in a CardGroup stored in the inherited kingdom field, and hands that
 * group to a SetupListAdapter. buildSetupCards appends victory cards, then treasures, extra piles,
 * Boon/Hex cards, and finally tokens and mats to one list. Most helpers add a card only when some
 * named card is in the game's kingdom, and only when the card is not already in the target
 * collection. The player count is read from shared preferences before the adapter is built and is
 * written back in onPause.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.adapters.SetupListAdapter;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.CardTypeSectionComparator;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Sets the inherited fields application, kingdom, limit and rootView in onCreateView rather than
 * declaring its own.
 */
public class CardSetupFragment extends CardListFragment {

    /**
     * Loaded from the "numPlayers" preference, which defaults to 2, and saved in onPause. Only the
     * menu handlers keep it within CardTextUtils.minPlayers and maxPlayers; a stored value is used
     * as read.
     */
    private int playerCount;

    /**
     * Built in onCreateView, so the player-count handlers that use it must not run before that.
     */
    private SetupListAdapter setupAdapter;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The removal comes after the super call, so a sort item added by the parent menu is taken
        // out before the setup menu, with its player buttons, is inflated.
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.removeItem(R.id.miSort);
        menuInflater.inflate(R.menu.menu_cards_setup, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before createSetupGroup, because buildSetupCards and sortAndAddAll both read
        // application.
        application = (Application)getActivity().getApplication();

        // kingdom now holds the setup list; the game's own kingdom is read separately from
        // application.getCurrentGame() inside buildSetupCards.
        kingdom = createSetupGroup();
        limit = 0;

        rootView = inflater.inflate(R.layout.list_view_no_scrollbar, container, false);

        // Must come before the adapter is created, since the adapter receives playerCount in its
        // constructor.
        loadPlayerCount();
        setupAdapter = new SetupListAdapter(getActivity(), kingdom, new CardTypeSectionComparator(), playerCount);
        setupAdapter.sortItems(null);
        setListAdapter(setupAdapter);
        // Without this flag onCreateOptionsMenu is not called, and the player buttons never
        // appear.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two player items are consumed here by returning true; every other item goes to the
        // parent's handler.
        switch (item.getItemId()) {
            case R.id.miLessPlayers:
                decrementPlayers();
                return true;
            case R.id.miMorePlayers:
                incrementPlayers();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persisting on pause means a count changed from the menu survives leaving the screen, and
        // the next loadPlayerCount reads it back.
        savePlayerCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar belongs to the activity, so the title is set again on resume as well as
        // in onViewCreated.
        updateTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateTitle();
    }

    // =========================================================================
    // Protected methods
    // =========================================================================

    @Override
    protected int getSortOrder() {
        return -1;
    }

    // =========================================================================
    // Private methods
    // =========================================================================

    private void addBoonAndHexCards(CardLibrary cardDatabase, CardGroup kingdom, boolean boons, boolean hexes, Collection<Card> cards) {
        // Collects into a separate list that is sorted before being appended after everything
        // already in cards. The absence check therefore only deduplicates within this batch.
        // Example: with boons and hexes both true and Fool in the kingdom, the batch is Boons,
        // Deluded/Envious, Lost in the Woods, Hexes and Miserable/Twice Miserable, sorted, then
        // appended.
        List<Card> cardsToAdd = new ArrayList<>();
        if (boons) {
            addCardByNameIfAbsent(cardDatabase, cardsToAdd, "Boons");
        }
        if (hexes) {
            addCardByNameIfAbsent(cardDatabase, cardsToAdd, "Deluded/Envious");
        }
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Lost in the Woods", "Fool");
        if (hexes) {
            addCardByNameIfAbsent(cardDatabase, cardsToAdd, "Hexes");
            addCardByNameIfAbsent(cardDatabase, cardsToAdd, "Miserable/Twice Miserable");
        }
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Lantern", "Border Guard");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Horn", "Border Guard");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Flag", "Flag Bearer");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Key", "Treasurer");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Treasure Chest", "Swashbuckler");
        sortAndAddAll(cardsToAdd, cards);
    }

    /**
     * Looks the card up by name in the library; the contains check relies on the equality defined
     * by Card.
     */
    private void addCardByNameIfAbsent(CardLibrary cardDatabase, Collection<Card> cards, String name) {
        Card card = cardDatabase.getCard(name);
        if (!cards.contains(card)) {
            cards.add(card);
        }
    }

    /**
     * Used for token and mat cards built with Card.createWithType. Whether such a new object
     * counts as already present depends on Card's equality.
     */
    private void addCardIfAbsent(Collection<Card> cards, Card card) {
        if (!cards.contains(card)) {
            cards.add(card);
        }
    }

    /**
     * Tests a single named kingdom card; addCardIfAnyInGroup is the form that takes several names.
     */
    private void addCardIfGroupHasNamed(CardLibrary cardDatabase, CardGroup group, Collection<Card> cards, Card c, String name) {
        if (group.containsCard(cardDatabase.getCard(name))) {
            addCardIfAbsent(cards, c);
        }
    }

    /**
     * The card is added at most once, however many of cardNames are present. If no names are
     * given, isAnyInGroup returns false and nothing is added.
     */
    private void addCardIfAnyInGroup(CardLibrary cardDatabase, CardGroup group, Collection<Card> cards, Card c, String... cardNames) {
        if (isAnyInGroup(cardDatabase, group, cardNames)) {
            addCardIfAbsent(cards, c);
        }
    }

    private void addNamedIfAnyInGroup(CardLibrary cardDatabase, CardGroup group, Collection<Card> cards, String name, String... groupNames) {
        if (isAnyInGroup(cardDatabase, group, groupNames)) {
            addCardByNameIfAbsent(cardDatabase, cards, name);
        }
    }

    /**
     * Example: addNamedIfGroupHasNamed(db, kingdom, list, "Bat", "Vampire") adds Bat only when
     * Vampire is in the kingdom.
     */
    private void addNamedIfGroupHasNamed(CardLibrary cardDatabase, CardGroup group, Collection<Card> cards, String name, String groupName) {
        if (group.containsCard(cardDatabase.getCard(groupName))) {
            addCardByNameIfAbsent(cardDatabase, cards, name);
        }
    }

    /**
     * Adds the named card itself, not a companion, and only if the kingdom already holds it. This
     * is the form used for Platinum, Colony, Rats and Shelters.
     */
    private void addNamedIfInGroup(CardLibrary cardDatabase, CardGroup group, Collection<Card> cards, String name) {
        Card card = cardDatabase.getCard(name);
        if (group.containsCard(card) && !cards.contains(card)) {
            cards.add(card);
        }
    }

    /**
     * Looks up a whole library group by pileName and adds name if any member of that group is in
     * the kingdom. The break stops after the first match, because further matches would only
     * repeat the same absent-check.
     */
    private void addNamedIfPileInGroup(CardLibrary cardDatabase, CardGroup group, Collection<Card> cards, String name, String pileName) {
        for (Card otherCard : cardDatabase.getGroupByName(pileName).getCards()) {
            if (group.containsCard(otherCard)) {
                addCardByNameIfAbsent(cardDatabase, cards, name);
                break;
            }
        }
    }

    /**
     * Several kingdom cards can trigger the same pile, such as Ghost from Cemetery or Exorcist.
     * The absence check keeps one copy, and the whole batch is sorted before it is appended.
     */
    private void addExtraPiles(CardLibrary cardDatabase, CardGroup kingdom, boolean fates, Collection<Card> cards) {
        List<Card> nightCardsToAdd = new ArrayList<>();
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Bat", "Vampire");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Ghost", "Cemetery");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Ghost", "Exorcist");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Imp", "Devil's Workshop");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Imp", "Exorcist");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Imp", "Tormentor");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Madman", "Hermit");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Mercenary", "Urchin");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Prizes", "Tournament");
        addNamedIfInGroup(cardDatabase, kingdom, nightCardsToAdd, "Rats");
        addNamedIfPileInGroup(cardDatabase, kingdom, nightCardsToAdd, "Ruins", "Looter");
        addNamedIfPileInGroup(cardDatabase, kingdom, nightCardsToAdd, "Spoils", "Gain Spoils");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Will-O'-Wisp", "Exorcist");
        // When fates is set, Will-O'-Wisp is added even without Exorcist; if Exorcist already
        // added it, the check keeps a single copy.
        if (fates) {
            addCardByNameIfAbsent(cardDatabase, nightCardsToAdd,"Will-O'-Wisp");
        }
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Wish", "Leprechaun");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Wish", "Secret Cave");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, nightCardsToAdd, "Zombies", "Necromancer");
        // One Horse pile is added if any of the listed cards is in the kingdom.
        addNamedIfAnyInGroup(cardDatabase, kingdom, nightCardsToAdd, "Horse", "Cavalry", "Groom", "Hostelry",
                "Livery", "Paddock", "Scrap", "Sleigh", "Supplies", "Bargain", "Demand", "Ride", "Stampede");
        sortAndAddAll(nightCardsToAdd, cards);
    }

    /**
     * Unlike the other builders, this one appends straight to cards without sorting, so tokens and
     * mats keep the order of these calls. Each entry is a new Card whose title and description
     * come from string resources.
     */
    private void addTokensAndMats(CardLibrary cardDatabase, CardGroup kingdom, boolean allies, Collection<Card> cards) {
        Card card = Card.createWithType("Adventures tokens", getString(R.string.token_adventures_title),
                getString(R.string.token_adventures_description), "Adventures", "Tokens");
        addCardIfAnyInGroup(cardDatabase, kingdom, cards, card, "Bridge Troll", "Giant", "Peasant", "Ranger", "Relic",
                "Plan", "Pilgrimage", "Inheritance", "Seaway", "Lost Arts", "Training", "Pathfinding", "Ferry", "Borrow", "Ball", "Raid");
        // Computed once because each flag drives both the Coin tokens entry and the choice of mat
        // below.
        boolean coffers = isAnyInGroup(cardDatabase, kingdom, "Baker", "Butcher", "Candlestick Maker", "Merchant Guild", "Plaza");
        boolean villagers = isAnyInGroup(cardDatabase, kingdom, "Ducat", "Spices", "Swashbuckler", "Villain", "Acting Troupe",
                "Lackeys", "Patron", "Recruiter", "Sculptor", "Silk Merchant", "Academy", "Exploration", "Guildhall", "Pageant");
        // Coin tokens are added if any one of four conditions holds. Example: a kingdom with only
        // Plaza sets coffers, which adds Coin tokens and, further down, the Coffers mat.
        if (allies || coffers || villagers || isAnyInGroup(cardDatabase, kingdom, "Pirate Ship", "Trade Route")) {
            card = Card.createWithType("Coin tokens", getString(R.string.token_coins_title),
                    getString(R.string.token_coins_description), "", "Tokens");
            card.setCost(1);
            addCardIfAbsent(cards, card);
        }
        // When both flags are true, only the combined Coffers/Villagers mat is added, because the
        // else-if skips the Coffers-only mat.
        if (villagers) {
            card = Card.createWithType("Coffers/Villagers mat", getString(R.string.mat_coffers_villagers_title),
                    getString(R.string.mat_coffers_villagers_description), "Renaissance", "Mat");
            addCardIfAbsent(cards, card);
        } else if (coffers) {
            card = Card.createWithType("Coffers mat", getString(R.string.mat_coffers_title),
                    getString(R.string.mat_coffers_description), "Guilds", "Mat");
            addCardIfAbsent(cards, card);
        }
        if (allies) {
            card = Card.createWithType("Favors mat", getString(R.string.mat_favors_title),
                    getString(R.string.mat_favors_description), "Allies", "Mat");
            addCardIfAbsent(cards, card);
        }
        // Debt tokens get a debt of 1, as Coin tokens got a cost of 1, before the kingdom check
        // decides whether they are added.
        card = Card.createWithType("Debt tokens", getString(R.string.token_debt_title),
                getString(R.string.token_debt_description), "Empires", "Tokens");
        card.setDebt(1);
        addCardIfAnyInGroup(cardDatabase, kingdom, cards, card, "Capital", "City Quarter", "Engineer",
                "Gladiator/Fortune", "Overlord", "Royal Blacksmith", "Annex", "Donate", "Wedding", "Tax", "Triumph", "Mountain Pass");
        card = Card.createWithType("Embargo tokens", getString(R.string.token_embargo_title),
                getString(R.string.token_embargo_description), "Seaside", "Tokens");
        addCardIfGroupHasNamed(cardDatabase, kingdom, cards, card, "Embargo");
        card = Card.createWithType("Exile mat", getString(R.string.mat_exile_title),
                getString(R.string.mat_exile_description), "Menagerie", "Mat");
        addCardIfAnyInGroup(cardDatabase, kingdom, cards, card, "Banish", "Bounty Hunter", "Camel Train", "Cardinal",
                "Coven", "Displace", "Enclave", "Gatekeeper", "Invest", "Sanctuary", "Stockpile", "Transport", "Way of the Camel", "Way of the Worm");
        card = Card.createWithType("Island mat", getString(R.string.mat_island_title),
                getString(R.string.mat_island_description), "Seaside", "Mat");
        addCardIfGroupHasNamed(cardDatabase, kingdom, cards, card, "Island");
        card = Card.createWithType("Native Village mat", getString(R.string.mat_native_village_title),
                getString(R.string.mat_native_village_description), "Seaside", "Mat");
        addCardIfGroupHasNamed(cardDatabase, kingdom, cards, card, "Native Village");
        card = Card.createWithType("Pirate Ship mat", getString(R.string.mat_pirate_ship_title),
                getString(R.string.mat_pirate_ship_description), "Seaside", "Mat");
        addCardIfGroupHasNamed(cardDatabase, kingdom, cards, card, "Pirate Ship");
        card = Card.createWithType("Trade Route mat", getString(R.string.mat_trade_route_title),
                getString(R.string.mat_trade_route_description), "Prosperity", "Mat");
        addCardIfGroupHasNamed(cardDatabase, kingdom, cards, card, "Trade Route");
        card = Card.createWithType("Tavern mat", getString(R.string.mat_tavern_title),
                getString(R.string.mat_tavern_description), "Adventures", "Mat");
        addCardIfAnyInGroup(cardDatabase, kingdom, cards, card, "Coin of the Realm", "Distant Lands", "Duplicate", "Guide", "Miser", "Ratcatcher", "Royal Carriage", "Transmogrify", "Wine Merchant", "Peasant");
        // VP tokens are added once if any listed card is present; Triumph, Wedding and Mountain
        // Pass also appear in the Debt tokens list and so add both.
        card = Card.createWithType("VP tokens", getString(R.string.victory_counter_vp_title),
                getString(R.string.token_vp_description), "", "Tokens");
        addCardIfAnyInGroup(cardDatabase, kingdom, cards, card, "Bishop", "Goons", "Monument", "Castles",
                "Chariot Race", "Encampment/Plunder", "Farmers' Market", "Groundskeeper", "Patrician/Emporium", "Sacrifice",
                "Temple", "Wild Hunt", "Conquest", "Dominate", "Ritual", "Salt the Earth", "Triumph", "Wedding",
                "Aqueduct", "Arena", "Basilica", "Baths", "Battlefield", "Colonnade", "Defiled Shrine", "Labyrinth", "Mountain Pass", "Tomb");
    }

    /**
     * Copper, Silver and Gold are always appended, Platinum only if it is in the kingdom, and
     * Potion only when a potion card was found. The companion treasures after them are sorted as
     * one batch and come last.
     */
    private void addTreasureCards(CardLibrary cardDatabase, CardGroup kingdom, boolean potions, Collection<Card> cards) {
        cards.add(cardDatabase.getCard("Copper"));
        cards.add(cardDatabase.getCard("Silver"));
        cards.add(cardDatabase.getCard("Gold"));
        addNamedIfInGroup(cardDatabase, kingdom, cards, "Platinum");
        if (potions) {
            cards.add(cardDatabase.getCard("Potion"));
        }
        List<Card> cardsToAdd = new ArrayList<>();
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Cursed Gold", "Pooka");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Goat", "Pixie");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Haunted Mirror", "Cemetery");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Lucky Coin", "Fool");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Magic Lamp", "Secret Cave");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Pasture", "Shepherd");
        addNamedIfGroupHasNamed(cardDatabase, kingdom, cardsToAdd, "Pouch", "Tracker");
        sortAndAddAll(cardsToAdd, cards);
    }

    /**
     * With no current game the list is Estate, Duchy, Province, Curse. Otherwise Colony, when
     * present, goes before Curse, and the kingdom's other victory cards follow. Example: a kingdom
     * with Colony and Castles yields Estate, Duchy, Province, Colony, Curse, every card of the
     * Castles group, the remaining victory cards sorted, then Shelters if present.
     */
    private void addVictoryCards(CardLibrary cardDatabase, CardGroup kingdom, Collection<Card> cards) {
        cards.add(cardDatabase.getCard("Estate"));
        cards.add(cardDatabase.getCard("Duchy"));
        cards.add(cardDatabase.getCard("Province"));
        if (kingdom == null) {
            cards.add(cardDatabase.getCard("Curse"));
            return;
        }
        addNamedIfInGroup(cardDatabase, kingdom, cards, "Colony");
        cards.add(cardDatabase.getCard("Curse"));
        List<Card> cardsToAdd = new ArrayList<>();
        for (Card card : kingdom.getCards()) {
            // Colony is skipped here because it was already placed before Curse above.
            if (card.isVictory() && !card.getName().equals("Colony")) {
                if (card.getName().equals("Castles")) {
                    // Castles is replaced by every card of the library's Castles group, added at
                    // once and unsorted, so they come ahead of the sorted batch.
                    cards.addAll(cardDatabase.getGroupByName("Castles").getCards());
                } else {
                    cardsToAdd.add(card);
                }
            }
        }
        sortAndAddAll(cardsToAdd, cards);
        addNamedIfInGroup(cardDatabase, kingdom, cards, "Shelters");
    }

    private CardGroup createSetupGroup() {
        Collection<Card> cards = buildSetupCards();
        // The group title comes from a string resource; the cards keep the order buildSetupCards
        // produced.
        return new CardGroup(getString(R.string.setup_group_title), cards);
    }

    private Collection<Card> buildSetupCards() {
        CardLibrary cardDatabase = application.getCardDatabase();
        CardGroup kingdom = application.getCurrentGame();
        // Every step only appends, so the order of the calls below is the order of the list.
        List<Card> cards = new LinkedList<>();

        addVictoryCards(cardDatabase, kingdom, cards);

        // Without a current game only the four base victory cards are returned, and the flag scan
        // below is skipped.
        if (kingdom == null) {
            return cards;
        }

        // Each flag is set as soon as any kingdom card matches and stays set. Because of the
        // else-if, a card is only tested for isDoom when it did not just set boons.
        boolean boons = false;
        boolean hexes = false;
        boolean allies = false;
        boolean potions = false;
        for (Card card : kingdom.getCards()) {
            if (!boons && card.isFate()) {
                boons = true;
            } else if (!hexes && card.isDoom()) {
                hexes = true;
            }
            if (!allies && card.isLiaison()) {
                allies = true;
            }
            if (card.isPotion()) {
                potions = true;
            }
        }

        // This call order puts treasures, extra piles, Boon/Hex cards, then tokens and mats after
        // the victory cards.
        addTreasureCards(cardDatabase, kingdom, potions, cards);
        addExtraPiles(cardDatabase, kingdom, boons, cards);
        addBoonAndHexCards(cardDatabase, kingdom, boons, hexes, cards);
        addTokensAndMats(cardDatabase, kingdom, allies, cards);

        return cards;
    }

    /**
     * Returns true at the first listed name found in the group and stops looking; with no names it
     * returns false.
     */
    private boolean isAnyInGroup(CardLibrary cardDatabase, CardGroup group, String... names) {
        boolean found = false;
        for (String name : names) {
            if (group.containsCard(cardDatabase.getCard(name))) {
                found = true;
                break;
            }
        }
        return found;
    }

    private void incrementPlayers() {
        // At the maximum the call returns early, so the title and adapter are left untouched.
        if (playerCount >= CardTextUtils.maxPlayers) {
            return;
        }
        playerCount++;
        // The title, the adapter's count and a re-sort all follow each change, so the view matches
        // the new count.
        updateTitle();
        setupAdapter.setPlayerCount(playerCount);
        setupAdapter.sortItems(null);
    }

    private void loadPlayerCount() {
        SharedPreferences preferences = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        playerCount = preferences.getInt("numPlayers", 2);
    }

    private void savePlayerCount() {
        SharedPreferences preferences = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before onPause returns; its boolean
        // result is not checked.
        preferences.edit().putInt("numPlayers", playerCount).commit();
    }

    private void decrementPlayers() {
        // At the minimum nothing changes; otherwise the count drops by one and the same three
        // refresh steps run as in incrementPlayers.
        if (playerCount <= CardTextUtils.minPlayers) {
            return;
        }
        playerCount--;
        updateTitle();
        setupAdapter.setPlayerCount(playerCount);
        setupAdapter.sortItems(null);
    }

    private void sortAndAddAll(List<Card> cardsToAdd, Collection<Card> cards) {
        // Only the new batch is sorted, so entries already in cards keep their positions. The
        // comparator uses the application's locale.
        Collections.sort(cardsToAdd, new SectionComparator(5, application.getLocale()));
        cards.addAll(cardsToAdd);
    }

    private void updateTitle() {
        // The title resource is a format string filled with playerCount. The cast requires the
        // host to be an AppCompatActivity with a support action bar.
        String title = getResources().getString(R.string.show_setup_title);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(String.format(title, playerCount));
    }
}
