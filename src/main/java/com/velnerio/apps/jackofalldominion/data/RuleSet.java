/*
 * Holds a card-selection setup: included set groups and single cards, the union of their cards,
 * blacklisted and required cards, and min/max rules keyed by group name. The add, remove and
 * toggle methods keep allCards in step with the included groups and cards, and the count methods
 * read allCards minus the blacklist to judge how many cards a rule can still match. applyLimit
 * builds a copy cut down to a random number of sets, then trims and clamps its rules, while
 * nextUnsatisfiedRule picks, for a given Kingdom, the tightest rule still below its minimum.
 * toJson and fromJson save and restore every field except allCards, which fromJson rebuilds from
 * the included groups and cards.
 */
package com.velnerio.apps.jackofalldominion.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;
import com.velnerio.apps.jackofalldominion.data.cards.LimitSetRule;
import com.velnerio.apps.jackofalldominion.data.cards.NamedEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSet {

    private Context context;

    private Set<CardGroup> includedGroups = new HashSet<>();
    /**
     * Single cards included outside any group; getSetNames, availableCards and selectSets treat
     * them together as the "Promo" set.
     */
    private Set<Card> includedCards = new HashSet<>();
    /**
     * Union of the cards of every included group and every included single card. Blacklisted cards
     * stay in it; the counting methods filter them out instead.
     */
    private Set<Card> allCards = new HashSet<>();
    private Set<Card> blacklistedCards = new HashSet<>();

    private Set<Card> requiredCards = new HashSet<>();
    /**
     * Keyed by group name, so there is at most one rule per group; addRule keeps an existing entry
     * and getOrCreateRule reuses it.
     */
    private Map<String, MinimumRule> rules = new HashMap<>();

    public RuleSet(Context context) {
        this.context = context;
    }

    /**
     * The new sets hold the same Card and CardGroup objects, but each rule becomes a new
     * MinimumRule object, so applyLimit edits rule objects on the copy rather than the source's.
     */
    public RuleSet(RuleSet copy) {
        context = copy.context;
        includedGroups.addAll(copy.includedGroups);
        includedCards.addAll(copy.includedCards);
        blacklistedCards.addAll(copy.blacklistedCards);
        requiredCards.addAll(copy.requiredCards);
        allCards.addAll(copy.allCards);
        for (Map.Entry<String, MinimumRule> entry : copy.rules.entrySet()) {
            rules.put(entry.getKey(), new MinimumRule(entry.getValue()));
        }
    }

    /**
     * Cards the weighted draw picks from. Groups with an excluding rule are left out, the same
     * filtering as getSetNames. Blacklisted cards and the "Summon" card are never candidates.
     */
    private Set<Card> availableCards(CardLibrary library) {
        Set<Card> result = new HashSet<>();
        for (CardGroup group : includedGroups) {
            if (hasRuleFor(group)) {
                MinimumRule rule = getRule(group, false);
                if (rule != null && rule.isExcluding()) {
                    // skip this group
                } else {
                    result.addAll(group.getCards());
                }
            } else {
                result.addAll(group.getCards());
            }
        }
        // only add non-set included cards (Promo) if any are included
        MinimumRule rule = findRule("Promo");
        if ((rule == null || !rule.isExcluding()) && includedCards.size() > 0) {
            result.addAll(includedCards);
        }
        result.removeAll(blacklistedCards);
        result.remove(library.getCard("Summon"));
        return result;
    }

    /**
     * Draws uniformly from min to max inclusive: for min 2 and max 4, nextInt(3) gives 0 to 2, and
     * adding 2 gives 2 to 4.
     */
    private static int pickCount(LimitSetRule setRule) {
        int count;
        if (setRule.getMin() == setRule.getMax()) {
            count = setRule.getMin();
        } else {
            count = new Random().nextInt(1 + setRule.getMax() - setRule.getMin()) + setRule.getMin();
        }
        Log.d("LIMIT", "rule: " + setRule + ", count: " + count);
        return count;
    }

    /**
     * Returns source itself, not a copy, when it already has no more sets than the drawn count, or
     * when 20 draws all give fewer than minCards cards. Otherwise the copy drops rules that no
     * longer apply, puts back Prosperity, Dark Ages, Adventures, Empires and Renaissance with a
     * rule of min 0 and max 0 if the draw left them out, and then clamps the remaining rules to
     * the cards now available. For example, a source with 6 sets and a 2-3 limit keeps 2 or 3 of
     * them.
     */
    public static RuleSet applyLimit(CardLibrary library, RuleSet source, LimitSetRule setRule,
            int minCards) {
        int count = pickCount(setRule);
        Set<String> sourceGroups = source.getSetNames();
        if (sourceGroups.size() <= count) {
            return source;
        }

        RuleSet result = new RuleSet(source);
        // Each retry redraws from scratch on the same copy, because selectSets clears the copy's
        // groups and cards before filling them.
        for (int i = 0; i < 20; ++i) {
            selectSets(library, sourceGroups, source, result, count, setRule.isWeighted());
            if (result.allCards.size() >= minCards) {
                break;
            }
        }
        if (result.allCards.size() < minCards) {
            Log.d("LIMIT", "Could not Limit sets to get enough cards");
            return source;
        }
        // pruneRules sees only the drawn sets. restrictGroup then adds the named groups with zero
        // rules, and updateRuleCounts runs last, once the set count is final.
        result.pruneRules(library);
        restrictGroup(library, result, source, "Prosperity");
        restrictGroup(library, result, source, "Dark Ages");
        restrictGroup(library, result, source, "Adventures");
        restrictGroup(library, result, source, "Empires");
        restrictGroup(library, result, source, "Renaissance");
        result.updateRuleCounts();
        Log.d("LIMIT", "rules: " + result.getRules());
        return result;
    }

    /**
     * Replaces target's groups and cards with up to count sets taken from source. The weighted
     * draw favours sets with more available cards; the other draw gives each set the same chance.
     */
    private static void selectSets(CardLibrary library, Set<String> sourceGroups, RuleSet source,
            RuleSet target, int count, boolean weighted) {
        List<String> drawnSets;
        if (weighted) {
            Set<Card> pick = source.availableCards(library);
            Set<String> selectedBases = new HashSet<>();
            // Weighted pick: a set's chance grows with its number of available cards. Each drawn
            // card is removed, so the draw ends once no card is left, with fewer sets than count
            // when fewer sets have available cards.
            while (selectedBases.size() < count && !pick.isEmpty()) {
                Card card = RandomUtil.pickRandom(pick);
                selectedBases.add(CardTextUtils.stripEditionSuffix(card.getExpansion()));
                pick.remove(card);
            }
            drawnSets = new ArrayList<>(selectedBases);
        } else {
            // Shuffling the set names and keeping the first count gives a uniform choice of sets.
            drawnSets = new ArrayList<>(sourceGroups);
            Collections.shuffle(drawnSets);
        }
        target.includedGroups.clear();
        target.allCards.clear();
        boolean promoIncluded = false;
        // The weighted draw can return fewer names than count, so Math.min keeps subList within
        // bounds.
        for (String name : drawnSets.subList(0, Math.min(count, drawnSets.size()))) {
            if (name.equals("Promo")) {
                target.allCards.addAll(source.includedCards);
                target.includedCards.addAll(source.includedCards);
                promoIncluded = true;
            } else {
                // Drawing "Dominion" or "Intrigue" also brings in its second-edition group.
                // includeGroup skips any group that source does not include or whose rule is
                // excluding.
                if (name.equals("Dominion") || name.equals("Intrigue")) {
                    includeGroup(library, target, source, name + " (2nd Edition)");
                }
                includeGroup(library, target, source, name);
            }
        }
        if (!promoIncluded) {
            // Included cards stay only if Promo was drawn. Retries reuse the same target, so a
            // draw of Promo puts back what an earlier draw cleared.
            target.includedCards.clear();
        }
        Log.d("LIMIT", "sets: " + target.includedGroups + ", cards: " + target.includedCards.size()
                + ", all cards: " + target.allCards.size());
    }

    /**
     * Drops three kinds of rule: those with no matchable card (an effective count of 0), those for
     * library set groups that are no longer included, and the Promo rule when no single card is
     * included. Names are collected first because removing from rules while iterating its values
     * would throw ConcurrentModificationException.
     */
    private void pruneRules(CardLibrary library) {
        int setCount = getSetNames().size();
        List<String> unusedRules = new ArrayList<>();
        for (MinimumRule rule : rules.values()) {
            if (effectiveCount(rule, setCount) == 0) {
                unusedRules.add(rule.getGroup().getName());
            }
        }
        for (String name : unusedRules) {
            removeRuleNamed(name);
        }
        for (NamedEntry e : library.getSetGroups()) {
            if (e instanceof CardGroup) {
                CardGroup group = (CardGroup) e;
                if (!isGroupIncluded(group)) {
                    removeRuleFor(group);
                }
            }
        }
        if (includedCards.size() == 0) {
            removeRuleNamed("Promo");
        }
    }

    /**
     * The zero rule is created and set even when includeGroup declines because source's rule for
     * the group is excluding.
     */
    private static void restrictGroup(CardLibrary cardLibrary, RuleSet result, RuleSet source,
            String groupName) {
        CardGroup group = cardLibrary.getGroupByName(groupName);
        if (!result.isGroupIncluded(group) && source.isGroupIncluded(group)) {
            includeGroup(cardLibrary, result, source, groupName);
            MinimumRule rule = result.getOrCreateRule(group);
            rule.setMin(0);
            rule.setMax(0);
        }
    }

    /**
     * getRule with false never stores a rule and gives a default one for a group without a rule,
     * so rule is never null here.
     */
    private static void includeGroup(CardLibrary library, RuleSet result, RuleSet source,
            String groupName) {
        CardGroup group = library.getGroupByName(groupName);
        MinimumRule rule = source.getRule(group, false);
        if (!source.isGroupIncluded(group) || rule.isExcluding()) {
            return;
        }
        result.includedGroups.add(group);
        result.addGroup(group);
    }

    /**
     * @return the actual cards included in the ruleset, which might be more than what was
     * explicitly added as a group. Do not modify this set; use toggle instead.
     */
    public Set<Card> getAllCards() {
        return allCards;
    }

    /**
     * Gives the blacklisted names sorted and comma-separated, such as "A, B", or an empty string
     * when none are blacklisted.
     */
    public String formatBlacklisted() {
        if (blacklistedCards == null || blacklistedCards.isEmpty()) {
            return "";
        }
        List<String> blacklistedNames = new ArrayList<>();
        for (Card card : blacklistedCards) {
            blacklistedNames.add(card.getName());
        }
        Collections.sort(blacklistedNames);
        return TextUtils.join(", ", blacklistedNames);
    }

    public Set<Card> getBlacklistedCards() {
        return blacklistedCards;
    }


    public MinimumRule getOrCreateRule(CardGroup group) {
        return getRule(group, true);
    }

    /**
     * A missing rule is stored only when createIfMissing is true. Otherwise callers get a detached
     * default rule, never null, and changes to it do not reach the rule set.
     */
    public MinimumRule getRule(CardGroup group, boolean createIfMissing) {
        if (hasRuleFor(group)) {
            return rules.get(group.getName());
        } else {
            MinimumRule rule = new MinimumRule(group);
            if (createIfMissing) {
                rules.put(group.getName(), rule);
            }
            return rule;
        }
    }

    /**
     * Unlike getRule, this returns null when no rule has that name.
     */
    public MinimumRule findRule(String name) {
        if (!rules.containsKey(name)) {
            return null;
        }
        return rules.get(name);
    }

    public Collection<MinimumRule> getRules() {
        return rules.values();
    }

    /**
     * Each rule becomes "display name: min", or "display name: min-max" when the two differ, for
     * example "X: 0" or "X: 1-3". The lines are sorted alphabetically and joined with newlines.
     */
    public String formatRules() {
        List<String> ruleNames = new ArrayList<>();
        for (MinimumRule rule : rules.values()) {
            int min = rule.getMin();
            int max = rule.getMax();
            if (min == max) {
                ruleNames.add(rule.getGroup().getDisplayName() + ": " + min);
            } else {
                ruleNames.add(rule.getGroup().getDisplayName() + ": " + min + "-" + max);
            }
        }
        Collections.sort(ruleNames);
        return TextUtils.join("\n", ruleNames);
    }

    /**
     * @return count of cards that are possible to fulfill this rule
     */
    public int countAvailableInGroup(CardGroup group) {
        int count = 0;
        Set<Card> blacklisted = getBlacklistedSelected();
        for (Card card : group.getCards()) {
            if (allCards.contains(card)) {
                if (!blacklisted.contains(card)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * @return count of cards that are not unconditionally required in this group
     */
    public int countOptionalInGroup(CardGroup group) {
        int count = 0;
        for (Card card : group.getCards()) {
            if (allCards.contains(card)) {
                if (!requiredCards.contains(card)) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getAllCount() {
        return allCards.size();
    }

    public boolean isInAllCards(Card card) {
        return allCards.contains(card);
    }

    public boolean isIncludedCard(Card card) {
        return includedCards.contains(card);
    }

    public boolean isGroupIncluded(CardGroup group) {
        return includedGroups.contains(group);
    }

    /**
     * Adds every library group and single card not yet present; a null library changes nothing.
     */
    public void includeAllFrom(CardLibrary mCardLibrary) {
        if (mCardLibrary == null) {
            return;
        }
        for (NamedEntry e : mCardLibrary.getSetGroups()) {
            if (e instanceof Card) {
                Card card = (Card) e;
                if (!isIncludedCard(card)) {
                    addIncludedCard(card);
                }
            } else if (e instanceof CardGroup) {
                CardGroup group = (CardGroup) e;
                if (!isGroupIncluded(group)) {
                    addGroup(group);
                }
            }
        }
    }

    public boolean isBlacklisted(Card card) {
        return blacklistedCards.contains(card);
    }

    public boolean isEmpty() {
        // allCards is not checked, because it only holds cards derived from the included groups
        // and cards.
        return includedGroups.isEmpty() && includedCards.isEmpty() && blacklistedCards.isEmpty() &&
                requiredCards.isEmpty() && rules.isEmpty();
    }

    boolean isSelectedCard(Card card) {
        return isInAllCards(card) && !isBlacklisted(card);
    }

    public boolean isRequiredCard(Card card) {
        return requiredCards.contains(card);
    }

    boolean isRuleActive(MinimumRule rule, int setCount) {
        return effectiveCount(rule, setCount) > 0;
    }

    /**
     * The card also stops being required, since a card that is no longer included cannot be
     * required.
     */
    private void removeIncludedCard(Card card) {
        includedCards.remove(card);
        allCards.remove(card);
        requiredCards.remove(card);
    }

    public void removeRequiredCard(Card card) {
        requiredCards.remove(card);
    }

    public void removeRuleFor(CardGroup group) {
        if (hasRuleFor(group)) {
            rules.remove(group.getName());
        }
    }

    private boolean hasRuleFor(CardGroup group) {
        return rules.containsKey(group.getName());
    }

    /**
     * includedGroups is a set, so adding a group twice has no further effect.
     */
    public void addGroup(CardGroup group) {
        includedGroups.add(group);
        allCards.addAll(group.getCards());
    }

    /**
     * Puts back the cards of the included group with this name; does nothing if no included group
     * has it.
     */
    private void addGroupCards(String name) {
        for (CardGroup group : includedGroups) {
            if (group.getName().equals(name)) {
                allCards.addAll(group.getCards());
                break;
            }
        }
    }

    public void removeRuleNamed(String name) {
        rules.remove(name);
    }

    private void addIncludedCard(final Card card) {
        includedCards.add(card);
        allCards.add(card);
    }

    public void addRequiredCard(Card card) {
        requiredCards.add(card);
    }

    /**
     * A rule's slack is the matching cards already in the kingdom plus those in the pool, minus
     * its minimum. For min 3, with 1 match in the kingdom and 4 in the pool, the slack is 2; with
     * only 1 in the pool it is -1. minSlack ends as the smallest slack, so any negative slack
     * throws. Returns null when every active rule with a positive minimum is already met.
     */
    MinimumRule nextUnsatisfiedRule(Kingdom kingdom) throws GameException {

        int setCount = getSetNames().size();
        Collection<MinimumRule> candidates = new LinkedList<>();

        // Choose the rule with the least slack between its possible matches and its minimum;
        // ties are picked at random.
        int minSlack = Integer.MAX_VALUE;

        for (MinimumRule rule : this.rules.values()) {

            if (!isRuleActive(rule, setCount)) {
                continue;
            }

            final int min = rule.getMin();
            if (min <= 0) {
                continue; // not an existing minimum rule
            }

            int currentCount = rule.countMatches(kingdom.getCards());

            if (currentCount >= min) {
                continue; // this rule is used up
            }

            int availableCount = rule.countMatches(kingdom.getPool());
            int count = currentCount + availableCount - min;
            if (count < minSlack) {
                candidates.clear();
                candidates.add(rule);
                minSlack = count;
            } else if (count == minSlack) {
                candidates.add(rule);
            }
        }
        if (minSlack < 0) {
            throw new GameException(R.string.error_rules_cannot_resolve, "Not all rules can be satisfied");
        } else if (candidates.isEmpty()) {
            return null;
        } else {
            return RandomUtil.pickRandom(candidates);
        }
    }

    /**
     * If the group already has a rule, the existing rule stays and the argument is ignored.
     */
    public void addRule(MinimumRule rule) {
        if (!hasRuleFor(rule.getGroup())) {
            this.rules.put(rule.getGroup().getName(), rule);
        }
    }

    /**
     * No rule is created for a group none of whose cards is selectable. Otherwise the group's rule
     * is created if needed, given min and max, and then passed the available count through
     * clampToLimit.
     */
    public void setGroupBounds(CardGroup group, int min, int max) {
        int allCount = countAvailableInGroup(group);
        if (allCount == 0) {
            return;
        }

        MinimumRule rule = getRule(group, true);
        rule.setMin(min);
        rule.setMax(max);
        rule.clampToLimit(allCount);
    }

    /**
     * Rules whose effective count is 0 are left as they are; pruneRules is what removes them.
     */
    public void updateRuleCounts() {
        int setCount = getSetNames().size();
        for (MinimumRule rule : rules.values()) {
            int count = effectiveCount(rule, setCount);
            if (count == 0) {
                continue;
            }
            rule.clampToLimit(count);
        }
    }

    /**
     * Returns the new state: true when the card is now blacklisted.
     */
    private boolean toggleBlacklisted(Card card) {
        if (isBlacklisted(card)) {
            blacklistedCards.remove(card);
            return false;
        } else {
            blacklistedCards.add(card);
            return true;
        }
    }

    /**
     * Returns true when the card is now included.
     */
    private boolean toggleIncludedCard(Card card) {
        if (isIncludedCard(card)) {
            removeIncludedCard(card);
            return false;
        } else {
            addIncludedCard(card);
            return true;
        }
    }

    /**
     * Returns true when the group is now included.
     */
    private boolean toggleGroup(CardGroup group) {
        if (isGroupIncluded(group)) {
            removeGroup(group);
            return false;
        } else {
            addGroup(group);
            return true;
        }
    }

    /**
     * Both editions can contain the same cards, so after removing this group's cards the other
     * edition's cards go back in if that edition is still included. Required cards from the
     * removed group are then dropped.
     */
    private void removeGroup(CardGroup group) {
        includedGroups.remove(group);
        allCards.removeAll(group.getCards());
        // cards shared with the other edition stay if that edition is still included
        if (group.getName().equals("Dominion")) {
            addGroupCards("Dominion (2nd Edition)");
        } else if (group.getName().equals("Dominion (2nd Edition)")) {
            addGroupCards("Dominion");
        } else if (group.getName().equals("Intrigue")) {
            addGroupCards("Intrigue (2nd Edition)");
        } else if (group.getName().equals("Intrigue (2nd Edition)")) {
            addGroupCards("Intrigue");
        }
        for (Card card : group.getCards()) {
            requiredCards.remove(card);
        }
    }

    /**
     * Groups with an excluding rule are not counted. Promo counts as a set whenever single
     * cards are included and its rule is not excluding.
     */
    public Set<String> getSetNames() {
        Set<String> sets = new HashSet<>();
        for (CardGroup group : includedGroups) {
            if (hasRuleFor(group)) {
                MinimumRule rule = getRule(group, false);
                if (rule != null && rule.isExcluding()) {
                    continue;
                }
            }
            // The key is the group name with its edition suffix stripped, the same kind of name
            // that selectSets compares with "Dominion" and "Intrigue".
            sets.add(CardTextUtils.stripEditionSuffix(group.getName()));
        }
        MinimumRule rule = findRule("Promo");
        if ((rule == null || !rule.isExcluding()) && includedCards.size() > 0) {
            sets.add("Promo"); // considered a set if just a few cards included
        }
        return sets;
    }

    public void clearRules() {
        rules.clear();
        requiredCards.clear();
    }

    public void clearIncluded() {
        includedGroups.clear();
        includedCards.clear();
        allCards.clear();
    }

    public void clearRequiredCards() {
        requiredCards.clear();
    }

    public void clearBlacklisted() {
        blacklistedCards.clear();
    }

    /**
     * Also clamps each active rule as a side effect. A rule with min 0 and max equal to the
     * smaller of 10 and the available count is not counted: with 25 available cards, a 0-10 rule
     * is skipped.
     */
    public int countActiveRules() {
        int setCount = getSetNames().size();
        int count = 0;
        for (MinimumRule rule : rules.values()) {
            int ruleCount = effectiveCount(rule, setCount);
            if (ruleCount <= 0) {
                continue;
            }
            rule.clampToLimit(ruleCount);
            if (rule.getMin() == 0 && rule.getMax() == Math.min(10, ruleCount)) {
                // not really a rule; just all cards
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Named entries are written by name and anything else by toString, so readers must look names
     * up in a CardLibrary.
     */
    private static JSONArray toJsonArray(Collection<?> data) {
        List<String> strings = new LinkedList<>();
        for (Object obj : data) {
            if (obj instanceof NamedEntry) {
                strings.add(((NamedEntry) obj).getName());
            } else {
                strings.add(obj.toString());
            }
        }
        return new JSONArray(strings);
    }

    /**
     * allCards is not written; fromJson rebuilds it from the included cards and groups.
     */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        putIncludedCards(json);
        putBlacklistedCards(json);
        putRequiredAndRules(json);
        return json.toString();
    }

    private void putRequiredAndRules(JSONObject json) throws JSONException {
        json.put("requiredCards", toJsonArray(requiredCards));
        JSONArray rulesJson = new JSONArray();
        for (Map.Entry<String, MinimumRule> rule : rules.entrySet()) {
            rulesJson.put(rule.getValue().toJson());
        }
        json.put("rules", rulesJson);
    }

    private void putBlacklistedCards(JSONObject json) throws JSONException {
        json.put("blacklistedCards", toJsonArray(blacklistedCards));
    }

    private void putIncludedCards(JSONObject json) throws JSONException {
        json.put("includedCards", toJsonArray(includedCards));
        json.put("includedGroups", toJsonArray(includedGroups));
    }

    /**
     * Names the library does not know are skipped without error. allCards is cleared first, so
     * afterwards it holds only cards from what was read here.
     */
    private void readIncludedCards(JSONObject json, CardLibrary library) throws JSONException {
        allCards.clear();
        includedCards.clear();
        JSONArray includedCardsJson = AppUtils.optJSONArray(json, "includedCards");
        if (includedCardsJson != null) {
            for (int i = 0; i < includedCardsJson.length(); ++i) {
                Card card = library.getCard(includedCardsJson.getString(i));
                if (card != null) {
                    includedCards.add(card);
                    allCards.add(card);
                }
            }
        }
        includedGroups.clear();
        JSONArray includedGroupJson = AppUtils.optJSONArray(json, "includedGroups");
        if (includedGroupJson != null) {
            for (int i = 0; i < includedGroupJson.length(); ++i) {
                CardGroup group = library.getGroupByName(includedGroupJson.getString(i));
                if (group != null) {
                    includedGroups.add(group);
                    allCards.addAll(group.getCards());
                }
            }
        }
    }

    private void readBlacklistedCards(JSONObject json, CardLibrary library) throws JSONException {
        blacklistedCards.clear();
        JSONArray blacklistedJson = AppUtils.optJSONArray(json, "blacklistedCards");
        if (blacklistedJson != null) {
            for (int i = 0; i < blacklistedJson.length(); ++i) {
                Card card = library.getCard(blacklistedJson.getString(i));
                if (card != null) {
                    blacklistedCards.add(card);
                }
            }
        }
    }

    /**
     * rules is cleared before the loop, so getOrCreateRule makes a fresh rule for each group. A
     * missing "min" or "max" keeps that field's MinimumRule default, and a group listed twice
     * updates the same rule.
     */
    private void readRequiredAndRules(JSONObject json, CardLibrary library) throws JSONException {
        requiredCards.clear();
        JSONArray requiredCardsJson = AppUtils.optJSONArray(json, "requiredCards");
        if (requiredCardsJson != null) {
            for (int i = 0; i < requiredCardsJson.length(); ++i) {
                Card card = library.getCard(requiredCardsJson.getString(i));
                if (card != null) {
                    requiredCards.add(card);
                }
            }
        }
        rules.clear();
        JSONArray rulesJsonArray = AppUtils.optJSONArray(json, "rules");
        if (rulesJsonArray != null) {
            for (int i = 0; i < rulesJsonArray.length(); ++i) {
                JSONObject ruleJson = rulesJsonArray.getJSONObject(i);
                if (ruleJson == null) {
                    continue;
                }
                CardGroup group = library.getGroupByName(ruleJson.getString("group"));
                if (group == null) {
                    continue;
                }
                MinimumRule rule = getOrCreateRule(group);
                if (ruleJson.has("min")) {
                    rule.setMin(ruleJson.getInt("min"));
                }
                if (ruleJson.has("max")) {
                    rule.setMax(ruleJson.getInt("max"));
                }
                rules.put(group.getName(), rule);
            }
        }
    }

    /**
     * Each reader clears its own fields first, so a key missing from the JSON leaves that part of
     * the rule set empty.
     */
    void fromJson(String json, CardLibrary library) throws JSONException {
        JSONObject obj = new JSONObject(json);
        readIncludedCards(obj, library);
        readBlacklistedCards(obj, library);
        readRequiredAndRules(obj, library);
    }

    /**
     * Returns true when the object is now included. It returns false both after a removal and for
     * anything that is neither a Card nor a CardGroup.
     */
    public boolean toggleObject(Object object) {
        if (object instanceof Card) {
            return toggleIncludedCard((Card) object);
        } else if (object instanceof CardGroup) {
            return toggleGroup((CardGroup) object);
        }
        return false;
    }

    /**
     * Only cards can be blacklisted; any other object changes nothing and gives false.
     */
    public boolean toggleBlacklistedObject(Object object) {
        if (object instanceof Card) {
            return toggleBlacklisted((Card) object);
        } else {
            return false;
        }
    }

    public boolean toggleRequiredCard(Card card) {
        if (isRequiredCard(card)) {
            removeRequiredCard(card);
            return false;
        } else {
            addRequiredCard(card);
            return true;
        }
    }

    /**
     * A sets group counts 0 when only one set is in play or when the group itself is not included.
     * Every other rule counts the group's selectable cards: a sets group with 8 available cards
     * gives 8 with two sets and 0 with one.
     */
    private int effectiveCount(MinimumRule rule, int setCount) {
        CardGroup group = rule.getGroup();
        if (group.isSetsGroup()) {
            if (setCount == 1) {
                return 0;
            } else if (!isGroupIncluded(group)) {
                return 0;
            }
        }
        return countAvailableInGroup(group);
    }

    public int countBlacklistedSelected() {
        return getBlacklistedSelected().size();
    }

    /**
     * Returns a new set with the blacklisted cards that are also in allCards.
     */
    public Set<Card> getBlacklistedSelected() {
        Set<Card> blacklistedSelected = new HashSet<>();
        for (Card card : allCards) {
            if (blacklistedCards.contains(card)) {
                blacklistedSelected.add(card);
            }
        }
        return blacklistedSelected;
    }

    /**
     * Counts special-type blacklisted cards whether or not they are currently selected.
     */
    public int countBlacklistedSpecialCards() {
        int count = 0;
        for (Card card : blacklistedCards) {
            if (card.isSpecialType()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the card only if it was included as a single card. A card that is present only
     * through an included group gives null.
     */
    public Card getIncludedCard(CardLibrary library, String name) {
        Card card = library.getCard(name);
        if (isIncludedCard(card)) {
            return card;
        }
        return null;
    }

    public CardGroup getIncludedGroup(CardLibrary library, String name) {
        CardGroup group = library.getGroupByName(name);
        if (isGroupIncluded(group)) {
            return group;
        }
        return null;
    }

    /**
     * Returns the live set itself, so changes made through it bypass the allCards bookkeeping in
     * addGroup and removeGroup.
     */
    public Set<CardGroup> getGroups() {
        return includedGroups;
    }

    public Set<Card> getRequiredCards() {
        return requiredCards;
    }
}
