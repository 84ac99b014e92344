/*
 * Keeps the app-wide state of a kingdom generator for a card game: the user's rule set of cards
 * and sets, the current kingdom with one saved earlier state, cached lists for the rule, blacklist
 * and game pages, and per-page "changed" flags. onCreate publishes the static instance and builds
 * the rule set, limit-set rule, colours and undo-message prefixes; loadData, loadCollection and
 * loadKingdom then fill them from DataReader storage. Most kingdom edits first store the current
 * kingdom in previousKingdom, so swapKingdom can flip back one step and buildSummary can describe
 * what changed. Pages find out they must refresh through numbered flags set with setPageChanged.
 */
package com.velnerio.apps.jackofalldominion;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.data.DataReader;
import com.velnerio.apps.jackofalldominion.data.GameException;
import com.velnerio.apps.jackofalldominion.data.Kingdom;
import com.velnerio.apps.jackofalldominion.data.KingdomSolver;
import com.velnerio.apps.jackofalldominion.data.MinimumRule;
import com.velnerio.apps.jackofalldominion.data.RuleSet;
import com.velnerio.apps.jackofalldominion.data.cards.BooleanRule;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;
import com.velnerio.apps.jackofalldominion.data.cards.LimitSetRule;
import com.velnerio.apps.jackofalldominion.data.cards.OptionRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {
	/**
	 * Assigned in onCreate, so getInstance returns null until the platform has created the
	 * application.
	 */
	private static Application instance;

	public static Application getInstance() {
		return instance;
	}

	private DataReader storage;
	private int currentPage = 0;
	/**
	 * Created in onCreate, not in the constructor, so it is null before onCreate runs.
	 */
	private RuleSet collection = null;
	/**
	 * The rule set the solver uses for dismissals and solving; null means getActiveCollection
	 * falls back to collection. updatePlayCollection sets it and resetKingdom clears it.
	 */
	private RuleSet activeCollection = null;
	private int grayColor;
	private LimitSetRule limitSetRule = null;

	/**
	 * Read and written only through the synchronized accessors, so threads see the same value.
	 */
	private boolean syncing = false;

	/**
	 * One-slot undo for removeMyGame; restoreGame adds this group back to the custom games.
	 */
	private CardGroup lastRemovedGame = null;
	private Kingdom kingdom = null;
	/**
	 * The kingdom before the last edit; swapKingdom swaps it with kingdom, and buildSummary
	 * compares the two.
	 */
	private Kingdom previousKingdom = null;
	private CardGroup editingGame = null;

	/**
	 * These three caches are null until first built; their getters rebuild them when asked to
	 * refresh or when null.
	 */
	List<Object> gameListCache;
	List<Object> blacklistItems;
	List<Object> ruleItems;

	/**
	 * Keyed by page number; a missing key reads as false.
	 */
	private SparseBooleanArray changedPages = new SparseBooleanArray();

	private int curseColor;
	private int eventColor;
	private int projectColor;
	private int attackColor;
	private int victoryColor;
	private int victoryFadeColor;

	/**
	 * Prefixes for the lines buildSummary writes for cards in, cards out and the supply count.
	 */
	private String undoInPrefix;
	private String undoOutPrefix;
	private String undoCountPrefix;

	public Application() {
		// DataReader gets this application before onCreate, so it must not need anything onCreate
		// sets up.
		storage = new DataReader(this);

		gameListCache = null;
		blacklistItems = null;
		ruleItems = null;

	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();

		// RuleSet is built after instance is set, so anything it does through getInstance already
		// sees this object.
		collection = new RuleSet(this);
		limitSetRule = new LimitSetRule();

		grayColor = ContextCompat.getColor(this, R.color.gray_medium_light);
		curseColor = ContextCompat.getColor(this, R.color.curse_fade);
		eventColor = ContextCompat.getColor(this, R.color.event_fade);
		victoryFadeColor = ContextCompat.getColor(this, R.color.victory_fade);
		projectColor = ContextCompat.getColor(this, R.color.project);
		victoryColor = ContextCompat.getColor(this, R.color.victory);
		attackColor = ContextCompat.getColor(this, R.color.attack);

		Resources resources = getResources();
		undoInPrefix = resources.getString(R.string.undo_message_card_in_prefix);
		undoOutPrefix = resources.getString(R.string.undo_message_card_out_prefix);
		undoCountPrefix = resources.getString(R.string.undo_message_card_count_prefix);
	}

	/**
	 * Puts the user's saved games first, then built-in games the collection can play. The returned
	 * list is new on each call; only the built-in part is cached, and refresh rebuilds it.
	 */
	public List<Object> getGameList(boolean refresh) {
		Collection<CardGroup> mine = getCardDatabase().getCustomGroups();

		List<Object> complete = new LinkedList<>();
		if (mine != null)
			complete.addAll(mine);

		complete.addAll(getAllGames(refresh));

		return complete;
	}

	/**
	 * Adds each search group that has at least one owned, non-blacklisted card, then puts option
	 * rules for Alchemy, Colony, Shelters and Events in front when a matching set group was added.
	 * The list is cached until refresh is true.
	 */
	public List<Object> getRuleItems(boolean refresh) {
		if (refresh || ruleItems == null) {
			ruleItems = new LinkedList<>();

			Set<Card> owned = collection.getAllCards();
			Set<Card> excluded = collection.getBlacklistedSelected();

			boolean hasShelters = false;
			boolean hasEvent = false;
			boolean hasAlchemy = false;
			boolean hasColony = false;

			CardGroup firstSetGroup = null;
			int activeSetCount = 0;
			// Set groups are skipped unless included in the collection, except "Promo", which is
			// checked like a non-set group.
			for (CardGroup group : getCardDatabase().getSearchGroups()) {
				boolean isSet = group.isSetsGroup();
				String name = group.getName();
				if (isSet && !name.equals("Promo") && !collection.isGroupIncluded(group))
					continue;

				// Only the first usable card matters: the group is added and the loop breaks, so
				// each group appears at most once and is counted once.
				for (Card c : group.getCards()) {
					if (!owned.contains(c) || excluded.contains(c))
						continue;

					ruleItems.add(group);

					if (isSet) {
						if (!hasAlchemy && name.equals("Alchemy"))
							hasAlchemy = true;
						else if (!hasColony && name.equals("Prosperity"))
							hasColony = true;
						else if (!hasShelters && name.equals("Dark Ages"))
							hasShelters = true;
						else if (!hasEvent && (name.equals("Adventures") || name.equals("Empires") || name.equals("Renaissance") || name.equals("Menagerie")))
							hasEvent = true;

						if (firstSetGroup == null)
							firstSetGroup = group;

						// Counts set groups added. With two included sets where one has no usable
						// cards, the count is 1 and that set's group is dropped below.
						++activeSetCount;
					}

					break;
				}
			}

			// Owning the card named "Summon" is also enough to offer the events option.
			if (!hasEvent && collection.isInAllCards(getCardDatabase().getCard("Summon")))
				hasEvent = true;

			// Each rule is inserted at index 0, so the final order is reversed: the limit-set rule
			// (if added), Alchemy, Colony, Shelters, Events, then the groups.
			if (hasEvent)
				ruleItems.add(0, new OptionRule(R.string.pref_events_include_key, R.string.pref_events_include_title, R.array.pref_events_include_entries, R.array.pref_events_include_values, R.string.pref_events_include_default));
			if (hasShelters)
				ruleItems.add(0, new OptionRule(R.string.pref_dark_ages_shelters_include_key, R.string.pref_dark_ages_shelters_include_title, R.array.pref_dark_ages_shelters_include_entries, R.array.pref_dark_ages_shelters_include_values, R.string.pref_dark_ages_shelters_include_default));
			if (hasColony)
				ruleItems.add(0, new OptionRule(R.string.pref_prosperity_colony_include_key, R.string.pref_prosperity_colony_include_title, R.array.pref_prosperity_colony_include_entries, R.array.pref_prosperity_colony_include_values, R.string.pref_prosperity_colony_include_default));
			if (hasAlchemy)
				ruleItems.add(0, new BooleanRule(R.string.pref_alchemy_card_number_key, R.string.pref_alchemy_card_number_title, R.string.pref_alchemy_card_number_summary, R.bool.pref_alchemy_card_number_default));

			// With exactly one usable set there is nothing to choose between, so its group is
			// dropped. The limit-set rule needs at least two sets, which matches countActiveRules.
			if (activeSetCount == 1)
				ruleItems.remove(firstSetGroup);
			else if (collection.getSetNames().size() >= 2)
				ruleItems.add(0, getLimitSetRule());
		}

		return ruleItems;
	}

	/**
	 * Copies the library's language names into a list sorted in natural String order, e.g. "fr",
	 * "de", "nl" gives "de", "fr", "nl".
	 */
	public List<String> getTranslationLanguages() {
		Set<String> names = getCardDatabase().getTranslationLanguages();

		ArrayList<String> sorted = new ArrayList<>(names);

		Collections.sort(sorted);

		return sorted;
	}

	public String formatTranslations(boolean includeAll) {
		return storage.formatTranslations(includeAll);
	}

	public boolean isCardIncluded(String cardName) {
		return getCollection().isIncludedCard(getCardDatabase().getCard(cardName));
	}

	/**
	 * Looks the set up by name and reports whether the rule set's groups contain it.
	 */
	public boolean isSetIncluded(String setName) {
		CardGroup group = getCardDatabase().getGroupByName(setName);

		return getCollection().getGroups().contains(group);
	}

	/**
	 * Runs only on first use, when nothing is selected and no kingdom exists: the base set is
	 * selected and the starter game loaded with a reset. The null activity makes resetKingdom skip
	 * save-on-shuffle. Returns true only when these defaults were applied.
	 */
	public boolean ensureDefaults() {
		if (collection.isEmpty() && kingdom == null) {
			collection.addGroup(getCardDatabase().getGroupByName("Dominion (2nd Edition)"));

			loadGame(null, getCardDatabase().getGroupByName("First Game (2nd Ed.)"), true);
			return true;
		}

		return false;
	}

	public boolean isBaseCard(Card card) {
		return getCardDatabase().getGroupByName("All Base Cards").containsCard(card);
	}

	/**
	 * A built-in group is kept only if the collection owns each of its kingdom cards; events,
	 * landmarks and non-kingdom cards are ignored. A group of ten kingdom cards with one not owned
	 * is dropped.
	 */
	private List<Object> getAllGames(boolean refresh) {
		if (refresh || gameListCache == null) {
			gameListCache = new LinkedList<>();

			Set<Card> owned = collection.getAllCards();

			for (CardGroup group : getCardDatabase().getBuiltInGroups()) {
				boolean valid = true;
				for (Card c : group.getCards()) {
					if (c.isEvent() || c.isLandmark() || !c.isKingdom())
						continue;

					if (!owned.contains(c)) {
						valid = false;
						break;
					}
				}

				if (valid)
					gameListCache.add(group);
			}
		}

		return gameListCache;
	}

	public CardLibrary getCardDatabase() {
		return storage.getDatabase();
	}

	/**
	 * Uses a fixed 10, not the setting: 0 cards gives false, 4 gives true, 10 gives false.
	 */
	public boolean isKingdomPartial() {
		if (kingdom != null) {
			int num = kingdom.countKingdomCards();

			return num > 0 && num < 10;
		}

		return false;
	}

	/**
	 * Compares with the configured card count, so with a setting of 10 a kingdom of 7 cards is not
	 * complete and one of 10 or more is.
	 */
	public boolean isKingdomComplete() {
		int cardNum = SettingsFragment.getKingdomCardNum(this);

		return kingdom != null && cardNum <= kingdom.countKingdomCards();
	}

	public synchronized boolean isSyncing() {
		return syncing;
	}

	public boolean isPageChanged(int page) {
		return changedPages.get(page);
	}

	/**
	 * The limit-set rule is loaded before the main data; the result is whatever storage.load
	 * reports.
	 */
	public boolean loadData() {
		storage.loadLimitSetRule(this, limitSetRule);

		return storage.load();
	}

	/**
	 * Reads the same file saveKingdomJson writes. If the JSON cannot be parsed the kingdom becomes
	 * null; other exceptions are not caught here.
	 */
	public void loadKingdom() {
		try {
			String json = DataReader.readFile(this, "result.json");

			// The empty strings are only placeholders; fromJson fills the kingdom from the file.
			kingdom = new Kingdom("", "", "");
			kingdom.fromJson(getCardDatabase(), json);

			refillPool();
		} catch (JSONException e) {
			kingdom = null;
		}
	}

	public RuleSet getCollection() {
		return collection;
	}

	public void loadCollection() {
		storage.loadSolverState(this, collection);
	}

	/**
	 * Pages 1 and 2 are the ones flagged when collection data changes.
	 */
	public void markCollectionPagesChanged() {
		setPageChanged(1, true);
		setPageChanged(2, true);
	}

	/**
	 * Stores a copy first so the change can be undone. Setting the default name marks the kingdom
	 * as an unsaved edit, the test saveGame makes before auto-saving.
	 */
	public void removeKingdomCard(Card card) {
		previousKingdom = new Kingdom(kingdom);

		kingdom.restoreToPool(card);
		kingdom.setName(getResources().getString(R.string.default_kingdom_group_name));
	}

	/**
	 * A removed game is remembered for restoreGame and the list saved; if nothing was removed the
	 * undo slot is cleared, so a later restoreGame does nothing.
	 */
	public boolean removeMyGame(CardGroup g) {
		Collection<CardGroup> myGames = getCardDatabase().getCustomGroups();

		boolean removed = myGames.remove(g);

		if (removed) {
			lastRemovedGame = g;

			storage.saveMyGames(this, myGames);
		} else
			lastRemovedGame = null;

		return removed;
	}

	public void disableLimitSetRule() {
		limitSetRule.setActive(false);
	}

	/**
	 * Swapping rather than copying means two calls in a row return to the state before the first
	 * call. Does nothing when there is no earlier kingdom.
	 */
	public void swapKingdom() {
		if (previousKingdom == null)
			return;

		Kingdom currentKingdom = kingdom;

		kingdom = previousKingdom;
		previousKingdom = currentKingdom;

		setPageChanged(3, true);
	}

	public void restoreGame() {
		if (lastRemovedGame == null)
			return;

		Collection<CardGroup> myGames = getCardDatabase().getCustomGroups();
		if (myGames == null)
			return;

		myGames.add(lastRemovedGame);
		storage.saveMyGames(this, myGames);
	}

	/**
	 * Writes only the custom translation; saveAll also writes the solver state and limit-set rule
	 * first.
	 */
	public void flushStorage() {
		storage.saveCustomTranslation(this);
	}

	public void saveAll() {
		storage.saveSolverState(this, collection);
		storage.saveLimitSetRule(this, limitSetRule);

		flushStorage();
	}

	/**
	 * Like addKingdomCard, removeKingdomCard, setMouseCard and setObeliskCard: copy to
	 * previousKingdom, change, then set the default name.
	 */
	public void setBaneCard(Card card) {
		previousKingdom = new Kingdom(kingdom);

		kingdom.setBaneCard(card);
		kingdom.setName(getResources().getString(R.string.default_kingdom_group_name));
	}

	/**
	 * Writes nothing when there is no kingdom or toJson returns null; a JSON error is printed and
	 * not thrown, so callers cannot see it.
	 */
	public void saveKingdomJson() {
		if (kingdom == null)
			return;

		try {
			JSONObject json = kingdom.toJson();
			if (json == null)
				return;

			DataReader.writeFile(this, "result.json", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addKingdomCard(Card card) {
		previousKingdom = new Kingdom(kingdom);

		kingdom.discard(card);
		kingdom.setName(getResources().getString(R.string.default_kingdom_group_name));
	}

	/**
	 * With fromCurrent the current game is saved under the given name and description. Otherwise
	 * it auto-saves previousKingdom and returns true without saving unless that kingdom exists,
	 * still has the default name and has at least the configured card count. Returns false only
	 * when the limit is reached.
	 */
	public boolean saveGame(BaseNavigationActivity activity, String name, String desc, boolean fromCurrent) {
		if (!fromCurrent) {
			if (previousKingdom == null)
				return true;

			String defaultName = getResources().getString(R.string.default_kingdom_group_name);
			if (!previousKingdom.getName().equals(defaultName))
				return true;

			int cardNum = SettingsFragment.getKingdomCardNum(this);
			if (previousKingdom.countKingdomCards() < cardNum)
				return true;
		}

		Collection<CardGroup> myGames = getCardDatabase().getCustomGroups();
		if (myGames == null) {
			myGames = new LinkedList<>();
			getCardDatabase().setCustomGroups(myGames);
		}

		// Stops at 100 saved games, with a toast to the user.
		if (myGames.size() == 100) {
			activity.showToast(R.string.error_over_max_my_games);
			return false;
		}

		CardGroup g = getCurrentGame();
		if (!fromCurrent) {
			// previousKingdom is used as a CardGroup here; its description is kept and the name
			// cleared so the timestamp below becomes the name.
			g = previousKingdom;

			desc = g.getDescription();
			name = "";
		}

		if (TextUtils.isEmpty(name))
			name = AppUtils.formatDate(this, g.getTimestamp());

		CardGroup myGame = new CardGroup(g);
		myGame.initAsMyGames(name, desc);
		myGames.add(myGame);

		storage.saveMyGames(this, myGames);

		if (fromCurrent) {
			Toast.makeText(activity, getString(R.string.save_kingdom_confirmation_text, name), Toast.LENGTH_LONG).show();

			// g is a new group from getCurrentGame, so renaming it does not touch the kingdom;
			// setKingdomName gives the kingdom the saved name, so it no longer counts as an
			// unsaved edit.
			g.setName(name);
			g.setDescription(null);
			setKingdomName(name);
		}

		// Page 6 is the page flagged when the saved-game list changes.
		setPageChanged(6, true);
		return true;
	}

	public void setMouseCard(Card card) {
		previousKingdom = new Kingdom(kingdom);

		kingdom.setMouseCard(card);
		kingdom.setName(getResources().getString(R.string.default_kingdom_group_name));
	}

	/**
	 * Saves the user's card group and flags the collection pages so they rebuild.
	 */
	public void onMyCardsChanged() {
		storage.saveMyCardsGroup(this, getCardDatabase().getMyCards());

		markCollectionPagesChanged();
	}

	public void setObeliskCard(Card card) {
		previousKingdom = new Kingdom(kingdom);

		kingdom.setObeliskCard(card);
		kingdom.setName(getResources().getString(R.string.default_kingdom_group_name));
	}

	/**
	 * Each helper called below replaces previousKingdom with a copy, so after loading it holds the
	 * state just before the last helper call, not the state before loading.
	 */
	public void loadGame(BaseNavigationActivity activity, CardGroup group, boolean reset) {
		if (reset)
			resetKingdom(activity);

		String defaultName = getResources().getString(R.string.default_kingdom_group_name);

		for (Card card : group.getCards()) {
			addKingdomCard(card);
		}

		Card bane = group.getBaneCard();
		if (bane != null)
			setBaneCard(bane);

		Card obelisk = group.getObeliskCard();
		if (obelisk != null)
			setObeliskCard(obelisk);

		Card mouse = group.getMouseCard();
		if (mouse != null)
			setMouseCard(mouse);

		// A group whose display name equals the default name leaves the kingdom's name as the
		// helpers set it.
		if (!group.getDisplayName().equals(defaultName))
			setKingdomName(group.getDisplayName());

		refillPool();

		setPageChanged(3, true);
	}

	/**
	 * Two fixed values are handled first: "<NONE>" clears all translations and "<CUSTOM>" applies
	 * the library's own translations; any other value is loaded as a language.
	 */
	public void selectTranslation(String language) {
		if (language.equals("<NONE>"))
			getCardDatabase().resetAllTranslations();
		else if (language.equals("<CUSTOM>"))
			getCardDatabase().assignTranslatedNames(getCardDatabase().translations);
		else
			storage.applyTranslation(language);
	}

	public boolean canSaveGame() {
		return getValidGame() != null;
	}

	public boolean translateCards(String language, Collection<Card> cards) {
		return storage.applyTranslationToCards(language, cards);
	}

	/**
	 * Uses a fixed 10 kingdom cards, not the setting; a game of 9 cards returns null, so
	 * canSaveGame and applyRulesFromKingdom refuse it.
	 */
	private CardGroup getValidGame() {
		CardGroup g = getCurrentGame();

		if (g == null)
			return null;

		if (g.getKingdomCards().size() != 10)
			return null;

		return g;
	}

	/**
	 * previousKingdom must be set before saveGame, because the save-on-shuffle path saves
	 * previousKingdom. The new empty kingdom drops the active collection and required cards, so
	 * the next solve starts from the full rule set.
	 */
	public void resetKingdom(BaseNavigationActivity activity) {
		previousKingdom = kingdom;

		if (activity != null && SettingsFragment.isKingdomSaveOnShuffle(this))
			saveGame(activity, "", null, false);

		kingdom = new Kingdom(getResources().getString(R.string.default_kingdom_group_name), "", "");

		activeCollection = null;
		collection.clearRequiredCards();

		refillPool();

		setPageChanged(3, true);
	}

	/**
	 * Uses collection, not the active collection, to fill the kingdom's pool.
	 */
	private void refillPool() {
		KingdomSolver solver = new KingdomSolver();
		solver.refillPool(getCardDatabase(), collection, kingdom);
	}

	public void setCurrentPage(int page) {
		currentPage = page;
	}

	/**
	 * The solver builds a new kingdom; if it throws GameException, kingdom and previousKingdom are
	 * left as they were.
	 */
	public void dismissKingdomCard(Card card) throws GameException {
		KingdomSolver solver = new KingdomSolver();
		Kingdom newKingdom = solver.dismissCard(this, getCardDatabase(), getActiveCollection(), kingdom, card);

		newKingdom.setName(getResources().getString(R.string.default_kingdom_group_name));

		previousKingdom = kingdom;
		kingdom = newKingdom;
	}

	public int countActiveRules() {
		Set<String> setNames = collection.getSetNames();

		// The limit-set rule counts as one more rule only when it is offered, which needs two
		// or more sets, and is active.
		return collection.countActiveRules() + (setNames.size() >= 2 && getLimitSetRule().isActive() ? 1 : 0);
	}

	/**
	 * Needs a kingdom to exist; there is no null check.
	 */
	public void setKingdomName(String title) {
		kingdom.setName(title);
	}

	/**
	 * Cards in right that are not in left: left {A, B} and right {B, C} give {C}.
	 */
	private Collection<Card> missingFrom(Collection<Card> left, Collection<Card> right) {
		Collection<Card> missing = new ArrayList<>(right);
		missing.removeAll(left);

		return missing;
	}

	/**
	 * Cards in left that are not in right: left {A, B} and right {B, C} give {A}.
	 */
	private Collection<Card> subtractCards(Collection<Card> left, Collection<Card> right) {
		Collection<Card> missing = new ArrayList<>(left);
		missing.removeAll(right);

		return missing;
	}

	/**
	 * Lists owned kingdom cards that are not required, then for each included set with extras the
	 * extra cards that are not required, whether owned or not. The list is cached until refresh is
	 * true.
	 */
	public List<Object> getBlacklistItems(boolean refresh) {
		if (refresh || blacklistItems == null) {
			blacklistItems = new LinkedList<>();

			Set<Card> owned = collection.getAllCards();
			Set<Card> required = collection.getRequiredCards();

			for (Card c : getCardDatabase().getKingdomCards()) {
				if (!owned.contains(c) || required.contains(c))
					continue;

				blacklistItems.add(c);
			}

			CardLibrary library = getCardDatabase();

			if (collection.getIncludedGroup(getCardDatabase(), "Adventures") != null)
				addCardsNotIn(library, required, "Adventures Events");
			if (collection.getIncludedGroup(getCardDatabase(), "Empires") != null) {
				addCardsNotIn(library, required, "Empires Events");
				addCardsNotIn(library, required, "Empires Landmarks");
			}
			if (collection.getIncludedGroup(getCardDatabase(), "Renaissance") != null)
				addCardsNotIn(library, required, "Renaissance Projects");
			if (collection.getIncludedGroup(getCardDatabase(), "Menagerie") != null) {
				addCardsNotIn(library, required, "Menagerie Events");
				addCardsNotIn(library, required, "Menagerie Ways");
			}
			if (collection.getIncludedGroup(getCardDatabase(), "Allies") != null)
				addCardsNotIn(library, required, "Allies Allies");
		}

		return blacklistItems;
	}

	/**
	 * Appends to blacklistItems, so it is only valid while that list is being rebuilt. groupName must
	 * exist in the library.
	 */
	private void addCardsNotIn(CardLibrary library, Set<Card> required, String groupName) {
		CardGroup series = library.getGroupByName(groupName);
		for (Card c : series.getCards()) {
			if (!required.contains(c))
				blacklistItems.add(c);
		}
	}

	/**
	 * With the limit-set rule active, RuleSet.applyLimit builds a reduced rule set for the
	 * configured card count; otherwise the full collection is used. Only the full-solve path of
	 * generateKingdom calls this.
	 */
	private void updatePlayCollection() {
		RuleSet updatedSet;

		if (limitSetRule.isActive()) {
			final int cardNum = SettingsFragment.getKingdomCardNum(this);
			updatedSet = RuleSet.applyLimit(getCardDatabase(), collection, limitSetRule, cardNum);
		} else
			updatedSet = collection;

		activeCollection = updatedSet;
	}

	/**
	 * Setting bounds also turns the rule on.
	 */
	public void setLimitSets(int min, int max, boolean weighted) {
		limitSetRule.setMin(min);
		limitSetRule.setMax(max);
		limitSetRule.setWeighted(weighted);
		limitSetRule.setActive(true);
	}

	public int getVictoryColor() {
		return victoryColor;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * A kingdom with 1 to 9 cards that is below the configured count is filled in by solveCopy;
	 * any other state gets a fresh kingdom. With a setting of 10, 4 cards go to solveCopy while 0
	 * or 10 go to a new solve; with a setting of 12, 11 cards also get a new solve. If the solver
	 * throws, nothing changes.
	 */
	public void generateKingdom() throws GameException {
		Kingdom newKingdom;

		if (!isKingdomComplete() && isKingdomPartial()) {
			KingdomSolver solver = new KingdomSolver();
			newKingdom = solver.solveCopy(this, getCardDatabase(), getActiveCollection(), kingdom);
		} else {
			updatePlayCollection();

			KingdomSolver solver = new KingdomSolver();
			newKingdom = solver.solveNewKingdom(this, getCardDatabase(), getActiveCollection());
		}

		newKingdom.setName(getResources().getString(R.string.default_kingdom_group_name));

		previousKingdom = kingdom;
		kingdom = newKingdom;
	}

	public RuleSet getActiveCollection() {
		if (activeCollection != null)
			return activeCollection;

		return collection;
	}

	/**
	 * Rebuilds the rules from a valid 10-card game. For each non-set search group with available
	 * cards, m matching cards give a range of m-1 to m+1, clamped via clampToLimit with the
	 * available count: 3 matches give 2 to 4, 1 match gives 0 to 2. Groups with no matches get no
	 * rule.
	 */
	public void applyRulesFromKingdom() {
		CardGroup group = getValidGame();
		if (group == null)
			return;

		// reset existing counts so we can calculate them all from scratch
		collection.clearRules();

		for (CardGroup category : getCardDatabase().getSearchGroups()) {
			if (category.isSetsGroup())
				continue;

			int max = collection.countAvailableInGroup(category);
			if (max == 0)
				continue;

			MinimumRule rule = collection.getRule(category, false);

			int matched = rule.countMatches(group.getKingdomCards());
			if (matched == 0)
				continue;

			rule.setMin(matched - 1);
			rule.setMax(matched + 1);
			rule.clampToLimit(max);

			collection.addRule(rule);
		}
	}

	/**
	 * An empty name becomes the current kingdom's formatted timestamp, not orig's. When the
	 * kingdom carries orig's name it is renamed too, so both stay in step.
	 */
	public void renameGame(CardGroup orig, String name, String desc) {
		Collection<CardGroup> myGames = getCardDatabase().getCustomGroups();
		if (myGames == null)
			return;

		if (name.length() == 0)
			name = AppUtils.formatDate(this, kingdom.getTimestamp());

		if (kingdom.getName().equals(orig.getName()))
			kingdom.setName(name);

		orig.initAsMyGames(name, desc);
		storage.saveMyGames(this, myGames);
	}

	public int getGrayColor() {
		return grayColor;
	}

	/**
	 * Builds a new group from the kingdom's name and cards on each call, with its bane, obelisk
	 * and mouse cards; null when there is no kingdom.
	 */
	public CardGroup getCurrentGame() {
		if (kingdom == null)
			return null;

		CardGroup group = new CardGroup(kingdom.getName(), kingdom.getCards());
		Card bane = kingdom.getBaneCard();
		if (bane != null)
			group.setBaneCard(bane);

		Card obelisk = kingdom.getObeliskCard();
		if (obelisk != null)
			group.setObeliskCard(obelisk);

		Card mouse = kingdom.getMouseCard();
		if (mouse != null)
			group.setMouseCard(mouse);

		return group;
	}

	public int getLanguage() {
		// Index stored under "lang", 0 when unset; getLocale uses it to pick from the locales
		// array.
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("lang", 0);
	}

	public LimitSetRule getLimitSetRule() {
		return limitSetRule;
	}

	public String getLocale() {
		return getResources().getStringArray(R.array.locales)[getLanguage()];
	}

	public void setEditingGame(CardGroup group) {
		editingGame = group;
	}

	public CardGroup getEditingGame() {
		return editingGame;
	}

	public synchronized void setSyncing(boolean syncStatus) {
		syncing = syncStatus;
	}

	public Kingdom getKingdom() {
		return kingdom;
	}

	/**
	 * Describes the change from previousKingdom to kingdom: a line of gained names in bold and
	 * victory colour, then a line of lost names in attack colour. Going from {A, B} to {A, B, C}
	 * gives only the gained line naming C. Empty when there is no earlier kingdom.
	 */
	public SpannableStringBuilder buildSummary(boolean includeLimit) {
		SpannableStringBuilder sb = new SpannableStringBuilder();

		if (previousKingdom == null)
			return sb;

		Collection<Card> gained = missingFrom(previousKingdom.getCards(), kingdom.getCards());
		Collection<Card> lost = subtractCards(previousKingdom.getCards(), kingdom.getCards());

		if (gained.size() > 0) {
			Collection<String> newNames = new ArrayList<>();
			for (Card c : gained)
				newNames.add(c.getDisplayName());

			sb.append(undoInPrefix);

			int nameStart = sb.length();
			sb.append(TextUtils.join(", ", newNames));
			int nameEnd = sb.length();

			// apply bold/color when added
			if (nameEnd > 0) {
				sb.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new ForegroundColorSpan(victoryColor), nameStart, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		if (lost.size() > 0) {
			if (gained.size() > 0)
				sb.append("\n");

			Collection<String> oldNames = new ArrayList<>();
			for (Card c : lost)
				oldNames.add(c.getDisplayName());

			sb.append(undoOutPrefix);

			int nameStart = sb.length();
			sb.append(TextUtils.join(", ", oldNames));

			sb.setSpan(new ForegroundColorSpan(attackColor), nameStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (!includeLimit)
			return sb;

		// only cards were added or only cards were removed
		if ((gained.size() > 0 && lost.size() == 0)
				|| (gained.size() == 0 && lost.size() > 0)) {
			// With includeLimit, a change in one direction also shows the supply count, e.g. 10
			// with a pile limit of 12 gives "10/12"; a limit of 0 or less shows only the count.
			sb.append("\n").append(undoCountPrefix).append(String.valueOf(kingdom.countSupplyCards()));

			int pileLimit = kingdom.getPileLimit();
			if (pileLimit > 0)
				sb.append("/").append(String.valueOf(pileLimit));
		}

		return sb;
	}

	/**
	 * Clearing deletes the key; isPageChanged then returns false, the same as for a page that
	 * was never set.
	 */
	public void setPageChanged(int page, boolean changed) {
		if (changed)
			changedPages.put(page, changed);
		else
			changedPages.delete(page);
	}
}
