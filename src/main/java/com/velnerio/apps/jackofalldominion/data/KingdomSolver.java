/*
 * Builds and edits randomized kingdoms from a card library, a rule set and the user's settings.
 * New and copied kingdoms go through solveFrom: it resets the pick pool and reads the card count
 * from settings. solvePicks then fills the supply, first meeting minimum rules and an optional
 * Alchemy rule from pickAlchemyRule, then picking at random. applySetupRules finishes by adding or
 * removing bane, Shelters, Colony and Platinum, landscape cards, allies, and the Obelisk and Mouse
 * piles. Dismissing a card removes it and what depends on it, may solve one replacement, then
 * reruns the setup rules. One static Random serves every instance.
 */
package com.velnerio.apps.jackofalldominion.data;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.SettingsFragment;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class KingdomSolver {

    /**
     * Static, so every solver instance draws its Alchemy, landscape and event rolls from the same
     * generator.
     */
    private static Random random = new Random();

    /**
     * Number of full restarts solvePicks makes when a rule check fails, before it gives up with
     * error_rules_to_strict.
     */
    private int maxAttempts = 200;


    //------------------------------------------------------------------------------------------------------------
    // Public methods, kingdom creators, adders, solvers

    public Kingdom solveNewKingdom(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                                   @NonNull RuleSet ruleSet) throws GameException {
        // Starts from an empty Kingdom, so solveFrom's resetPool and the configured count decide
        // every pick.
        return solveNew(context, cardLibrary, ruleSet);
    }

    public Kingdom solveCopy(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                             @NonNull RuleSet ruleSet, @NonNull Kingdom kingdom) throws GameException {
        // The solver is given new Kingdom(kingdom), not the caller's object. solvePicks only adds
        // cards until countSupplyCards reaches the configured number, so cards already counted in
        // the copy stay in the result.
        return solveFrom(context, cardLibrary, ruleSet, new Kingdom(kingdom));
    }

    public Kingdom dismissCard(@NonNull Context context, @NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                              @NonNull Kingdom kingdom, @NonNull Card card) throws GameException {
        // The card is removed if present. A replacement is then solved if shouldRedraw allows
        // it, and setup rules run last so the extras follow the new card set.
        Kingdom newKingdom = new Kingdom(kingdom);
        // Also drops dependents, such as the bane, extras or the paired Colony or Platinum, before
        // any replacement is chosen.
        removeCard(cardLibrary, ruleSet, newKingdom, card);
        // Must follow removeCard, because the count check in shouldRedraw has to see the
        // kingdom without the card.
        if (shouldRedraw(context, card, newKingdom)) {
            // The target is the current count plus one, so exactly one replacement is solved
            // rather than refilling to the settings count. With 9 cards left after removal, the
            // target is 10.
            newKingdom = solveWithoutCard(context, cardLibrary, ruleSet, newKingdom,
                    newKingdom.countSupplyCards() + 1, card);
        }
        // Runs whether or not a replacement was drawn, so extras that depended on the dismissed
        // card are recomputed.
        applySetupRules(context, cardLibrary, ruleSet, newKingdom);

        return newKingdom;
    }


    /**
     * Kingdom cards go by isSelectedCard. Other cards pass if included and not forbidden. Otherwise
     * their expansion group, with the suffix stripped, must be selected, the card must not be
     * forbidden, and it must be a landscape, Shelters, Colony or Platinum.
     */
    public boolean canAddCard(CardLibrary cardLibrary, RuleSet ruleSet, Card card) {
        if (card.isKingdom()) {
            return ruleSet.isSelectedCard(card);

        } else if (ruleSet.isIncludedCard(card) && !ruleSet.isBlacklisted(card)) {
            return true;

        } else {
            // The lookup uses the card's expansion with its suffix stripped, and the card is
            // rejected unless that group is included.
            CardGroup group = ruleSet.getIncludedGroup(cardLibrary,
                    CardTextUtils.stripExpansionSuffix(card.getExpansion()));
            if (!ruleSet.isGroupIncluded(group)) {
                return false;
            }

            if (ruleSet.isBlacklisted(card)) {
                return false;
            }
            String name = card.getName();
            // Among cards from an included expansion, only special types and these three names
            // pass. Any other non-kingdom card returns false.
            return card.isSpecialType() || name.equals("Shelters") || name.equals("Colony")
                    || name.equals("Platinum");
        }
    }


    /**
     * Required cards are checked first, so even a kingdom or special card cannot be dismissed when
     * a rule requires it.
     */
    public boolean canDismissCard(@NonNull RuleSet ruleSet, @NonNull Kingdom kingdom, @NonNull Card card) {
        if (ruleSet.isRequiredCard(card)) {
            return false;
        }
        if (card.isKingdom() || card.isSpecialType()) {
            return true;
        } else if (kingdom.getMouseCard() == card) {
            return true;
        } else {
            String name = card.getName();
            // Only Colony, Platinum and Shelters can be dismissed among the remaining non-kingdom
            // cards.
            return name.equals("Colony") || name.equals("Platinum") || name.equals("Shelters");
        }
    }


    // resets the pool of cards to pick from when it is empty, returns false if that failed
    public boolean refillPool(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet, @NonNull Kingdom kingdom) {
        // A non-empty pool is left as it is and counts as success.
        if (kingdom.getPool().size() == 0) {
            try {
                kingdom.resetPool(cardLibrary, ruleSet);
                return true;
            } catch (GameException e) {
                // The failure is logged and turned into false, so the caller decides what to do
                // with an unrefillable pool.
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    //------------------------------------------------------------------------------------------------------------
    // Solver entry points

    private Kingdom solveNew(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                             @NonNull RuleSet ruleSet) throws GameException {
        return solveFrom(context, cardLibrary, ruleSet, new Kingdom());
    }

    private Kingdom solveFrom(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                              @NonNull RuleSet ruleSet, @NonNull Kingdom kingdom)
            throws GameException {
        // A failing reset throws GameException straight to the caller before any picking starts.
        kingdom.resetPool(cardLibrary, ruleSet);
        int numberOfCards = SettingsFragment.getKingdomCardNum(context);
        // pileLimit is set to the same settings value that solvePicks fills toward.
        kingdom.pileLimit = numberOfCards;
        Kingdom newKingdom = solvePicks(context, cardLibrary, ruleSet, kingdom, numberOfCards);
        // Setup rules run on the solved kingdom, after all supply picks, because they depend on
        // which cards were chosen.
        applySetupRules(context, cardLibrary, ruleSet, newKingdom);

        return newKingdom;
    }


    private Kingdom solveWithoutCard(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                                          @NonNull RuleSet ruleSet, @NonNull Kingdom kingdom,
                                          int numberOfCards, @NonNull Card removedCard)
            throws GameException {

        // Only a kingdom card gets a replacement. Any other card returns the kingdom unchanged.
        if (removedCard.isKingdom()) {
            // Taking the dismissed card out of the pool keeps it from being drawn as its own
            // replacement.
            kingdom.removeFromPool(removedCard);
            kingdom = solvePicks(context, cardLibrary, ruleSet, kingdom, numberOfCards);
            // After solving, the card goes back to the pool if the rule set allows, so later
            // solves can pick it again.
            kingdom.returnToPoolIfAllowed(ruleSet, removedCard);

            return kingdom;
        } else {
            return kingdom;
        }
    }


    private Kingdom solvePicks(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                               @NonNull RuleSet ruleSet, @NonNull Kingdom kingdom, int numberOfCards)
            throws GameException {

        // Pool cards minus excluded groups and groups whose exact count is already met.
        Collection<Card> pickFrom = getAvailableCards(ruleSet, kingdom);

        // Fails fast when the available cards cannot cover the gap. For example, with a target of
        // 10 and 7 supply cards already present, at least 3 available cards are needed.
        if (pickFrom.size() < numberOfCards - kingdom.countSupplyCards()) {
            throw new GameException(R.string.error_not_enough_cards, "Not enough cards to pick from");
        }

        // Called once before any rule is resolved for this solve.
        ruleSet.updateRuleCounts();

        CardGroup alchemyGroup = null;
        MinimumRule alchemyRule = null;
        // With the setting on, alchemyRule may still be null, meaning this solve uses no Alchemy
        // cards at all.
        boolean alchemyNeeded = SettingsFragment.isAlchemyCardNumber(context);
        if (alchemyNeeded) {
            alchemyRule = pickAlchemyRule(context, cardLibrary, ruleSet, kingdom, pickFrom, numberOfCards);
            alchemyGroup = cardLibrary.getGroupByName("Alchemy");
        }

        // start with picking for rules
        MinimumRule currentRule = resolveRule(ruleSet, kingdom, alchemyRule, alchemyGroup);

        Kingdom newKingdom;
        // Each attempt works on a new Kingdom built from the input, not on the object a failed
        // attempt changed.
        for (int i = 0; i< maxAttempts; i++) {
            newKingdom = new Kingdom(kingdom);
            // The Alchemy setting is on but no rule was chosen, so every Alchemy card leaves this
            // attempt's pool and none can be drawn.
            if (alchemyNeeded && alchemyRule == null) {
                newKingdom.removeAllFromPool(alchemyGroup.getCards());
            }
            try {
                // Stops at the target count or when the pool runs dry. A dry pool can leave the
                // kingdom short, and checkRules then decides whether that is acceptable.
                while (newKingdom.countSupplyCards() < numberOfCards && newKingdom.getPool().size() != 0) {
                    if (currentRule != null) {
                        pickForRule(newKingdom, currentRule);
                        if (alchemyRule != null) {
                            // While the Alchemy rule is unmet it stays the current rule, so
                            // Alchemy picks come before the other rules.
                            if (!alchemyRule.isSatisfied(newKingdom.getCards())) {
                                currentRule = alchemyRule;
                                continue;
                            } else {
                                // Once the Alchemy minimum is met, the remaining Alchemy cards
                                // leave the pool so later picks cannot push the count higher.
                                newKingdom.removeAllFromPool(alchemyGroup.getCards());
                            }
                        }
                        // Null once every rule is met, which switches the loop to free random
                        // picks.
                        currentRule = ruleSet.nextUnsatisfiedRule(newKingdom);

                    } else {
                        // Recomputed before each free pick because an exact-count rule may have
                        // just been filled.
                        pickFrom = getAvailableCards(ruleSet, newKingdom); // exclude already picked and forbidden
                        if (pickFrom.size() == 0) {
                            // Nothing is pickable, so the attempt ends short of the target and is
                            // left to checkRules.
                            break;
                        }
                        newKingdom.pickRandomFromPool(pickFrom);
                    }
                }

                // validate MINIMUM rules again
                checkRules(ruleSet, newKingdom);

                // When an Alchemy rule was in force, unpicked and non-forbidden Alchemy cards are
                // passed to returnToPool.
                if (alchemyRule != null) {
                    for (Card card : alchemyGroup.getCards()) {
                        if (!newKingdom.getCards().contains(card) && !ruleSet.isBlacklisted(card)) {
                            newKingdom.returnToPool(card);
                        }
                    }
                }

                // The first attempt that passes checkRules is returned, and no later attempts run.
                return newKingdom;

            } catch (GameException ignored) {
                // The failure is only logged. Picks from this attempt stay in its own kingdom and
                // are not used again.
                Log.d("SOLVE", "getSolvedSolution, ignore SolveError: " + ignored.getMessage());
                // the next attempt starts again with picking for rules
                currentRule = resolveRule(ruleSet, kingdom, alchemyRule, alchemyGroup);
            }
        }

        // Reached only after maxAttempts attempts in a row have failed.
        throw new GameException(R.string.error_rules_to_strict, "Cannot solve with given rules");
    }


    //------------------------------------------------------------------------------------------------------------


    private Collection<Card> getAvailableCards(@NonNull RuleSet ruleSet, @NonNull Kingdom kingdom) {
        // A new set is filled from the pool, so removing cards here leaves the kingdom's pool
        // untouched.
        Collection<Card> availableCards = new HashSet<>();
        availableCards.addAll(kingdom.getPool());
        for (MinimumRule rule : ruleSet.getRules()) {
            // && binds tighter than ||, so a group is dropped if its rule is excluding, or if it
            // has min equal to max and is already met. For example, a rule with min 2 and max 2
            // and two matching cards removes that whole group.
            if (rule.isExcluding() || rule.getMin() == rule.getMax() && rule.isSatisfied(kingdom.getCards())) {
                // remove from available if excluded or MAXIMUM reached
                availableCards.removeAll(rule.getGroup().getCards());
            }
        }

        return availableCards;
    }

    @Nullable
    private MinimumRule pickAlchemyRule(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                                        @NonNull RuleSet ruleSet, @NonNull Kingdom kingdom,
                                        @NonNull Collection<Card> pickFrom, int numberOfCards) throws GameException {

        // Returns null unless the setting is on and the Alchemy group is included in the rule set.
        boolean alchemyNeeded = SettingsFragment.isAlchemyCardNumber(context);
        CardGroup alchemyGroup = cardLibrary.getGroupByName("Alchemy");
        if (alchemyNeeded && ruleSet.isGroupIncluded(alchemyGroup)) {

            // Values 0 to 5 keep 3, values 6 to 8 give 4, and 9 gives 5.
            int rawChancePercent = random.nextInt(10);
            int raw = 3; // 60% for 3
            if (rawChancePercent == 9) {
                // 10% for 5
                raw = 5;

            } else if (rawChancePercent >= 6) {
                // 30% for 4
                raw = 4;
            }

            // check existing Alchemy/Cost Potion rules...
            CardGroup costPotionGroup = cardLibrary.getGroupByName("Cost Potion");
            int size = ruleSet.getSetNames().size();
            int minAlchemyOrPotion = 0;
            // Finds the highest minimum among active rules on the Alchemy or Cost Potion groups.
            for (MinimumRule rule : ruleSet.getRules()) {
                if (rule.getGroup() == alchemyGroup || rule.getGroup() == costPotionGroup) {
                    if (ruleSet.isRuleActive(rule, size)) {
                        if (rule.getMin() > minAlchemyOrPotion) {
                            minAlchemyOrPotion = rule.getMin();
                        }
                    }
                }
            }
            // An existing rule can lift the target above the roll. For example, an active rule
            // with min 6 turns a rolled 3 into 6.
            if (minAlchemyOrPotion > raw) {
                raw = minAlchemyOrPotion;
            }

            // A fresh rule on the Alchemy group. Its minimum is set only on the paths that return
            // it.
            MinimumRule raw3_5Rule = new MinimumRule(alchemyGroup);
            int alchemyCardsInKingdom = raw3_5Rule.countMatches(kingdom.getCards());

            // Alchemy cards already chosen plus those still available, against all cards still in
            // play.
            int alchemyCardsWeHave = alchemyCardsInKingdom + raw3_5Rule.countMatches(pickFrom);
            int cardsLeft = pickFrom.size() + kingdom.countSupplyCards();
            // Number of Alchemy cards forced because too few non-Alchemy cards remain to reach
            // numberOfCards.
            int alchemyCards = alchemyCards3_5(cardsLeft, alchemyCardsWeHave, raw, numberOfCards);

            // If the kingdom already holds Alchemy cards, a rule is always returned, or an error
            // is thrown.
            if (alchemyCardsInKingdom > 0) { // alchemy card already in kingdom...

                int generatedAlchemyCards = alchemyCards3_5(cardsLeft, alchemyCardsWeHave, raw, numberOfCards);
                // If the clamp gives 0, too few Alchemy cards exist to meet the target, and the
                // solve fails instead of leaving a lone Alchemy card.
                generatedAlchemyCards = clampCount(alchemyCardsWeHave, generatedAlchemyCards, raw);
                if (generatedAlchemyCards == 0) {
                    throw new GameException(R.string.error_alchemy_setting_unsatisfied,
                            "Alchemy rule cannot be satisfied");
                }
                raw3_5Rule.setMin(generatedAlchemyCards);

                Log.d("Alchemy", "Alchemy card already in solution, expected:" +
                        generatedAlchemyCards);
                return raw3_5Rule;
            }


            int alchemyCardsNeeded = alchemyCards;
            // Zero means fewer Alchemy cards exist than max(raw, forced), and no more than 3
            // exist. The Alchemy rule is then dropped.
            alchemyCards = clampCount(alchemyCardsWeHave, alchemyCardsNeeded, raw);
            if (alchemyCards == 0) { // we don't have enough alchemy cards
                Log.d("Alchemy", "not enough Alchemy cards:" + alchemyCardsWeHave);
                return null;
            }

            // Some Alchemy cards are forced, so the rule is returned with no chance roll.
            if (alchemyCardsNeeded > 0) {
                // not enough non-Alchemy cards left, so Alchemy cards must be picked
                raw3_5Rule.setMin(alchemyCards);

                Log.d("Alchemy", "Minimum Alchemy cards needed for complete solution:" + alchemyCardsNeeded +
                        ", Alchemy 3-5 rule set to: " + alchemyCards);

                return raw3_5Rule;
            }

            // With no existing rule, the Alchemy rule is kept only by chance, against the larger
            // of the plain ratio and the probability of drawing 3 to 5 in 10.
            if (minAlchemyOrPotion == 0) {
                double oneCardProbability = (double) alchemyCardsWeHave / (double) cardsLeft;
                double new3to5prob = AppUtils.hypergeometricProbability(
                        cardsLeft, alchemyCardsWeHave, 10, 3, 5);
                double threshold = oneCardProbability;
                // Picks the larger of the two values. For example, 20 Alchemy cards among 200 give
                // a ratio of 0.1, so the rule is kept at least 10% of the time.
                if (!(oneCardProbability > new3to5prob)) {
                    threshold = new3to5prob;
                }

                Log.d("Alchemy", alchemyCardsWeHave + " out of " + cardsLeft +
                        " probability to get exactly 3-5: "
                        + (new3to5prob * 100) + ", ratio: "
                        + (oneCardProbability * 100));

                // Kept when the roll is below the threshold; otherwise no Alchemy rule applies
                // this solve.
                if (random.nextDouble() >= threshold) { // skip the alchemy rule by chance
                    return null;
                }
            } else {
                // An active Alchemy or Cost Potion rule exists, so the rule is always applied
                // without a roll.
                Log.d("Alchemy", "Alchemy/Cost Potion rule set to: " + minAlchemyOrPotion + "+");
            }

            Log.d("Alchemy", "Alchemy 3-5 rule set to: " + alchemyCards);

            // The minimum is the clamped count, which is raw or the forced count, whichever is
            // larger, unless fewer cards are available.
            raw3_5Rule.setMin(alchemyCards);

            return raw3_5Rule;
        } else {
            return null;
        }
    }

    /**
     * missing is the number of non-Alchemy cards in play. If it is below picks3_5, the gap must be
     * Alchemy, capped at the Alchemy count. For example, cardsLeft 12, alchemyCards 5, picks 10
     * gives missing 7 and returns 3. With cardsLeft 20, missing is 15 and the result is 0.
     */
    private int alchemyCards3_5(int cardsLeft, int alchemyCards, int raw, int picks3_5) {
        int missing = cardsLeft - alchemyCards;
        if (missing < picks3_5) {
            return Math.min(picks3_5 - missing, alchemyCards);
        }

        return 0;
    }

    /**
     * The target is max(raw, counter). If at least that many are available, the target is
     * returned. Otherwise all available cards are returned when there are more than 3, else 0. For
     * example, available 6 and raw 4 give 4, available 4 and raw 5 give 4, and available 3 and raw
     * 4 give 0.
     */
    private int clampCount(int maxAvailable, int counter, int raw) {
        int max = raw >= counter ? raw : counter;

        if (maxAvailable < max)
            return maxAvailable > 3 ? maxAvailable : 0;
        else {
            return max;
        }
    }

    /**
     * Puts an unmet Alchemy rule first. When it is already met, the Alchemy cards are removed from
     * the given kingdom's pool, which in solvePicks is the input kingdom that every attempt is
     * built from.
     */
    @Nullable
    private MinimumRule resolveRule(@NonNull RuleSet ruleSet, @NonNull Kingdom kingdom,
                                    @Nullable MinimumRule alchemyRule, @Nullable CardGroup alchemyGroup) throws GameException {
        MinimumRule currentRule;
        if (alchemyRule == null) {
            currentRule = ruleSet.nextUnsatisfiedRule(kingdom);
        } else if (alchemyRule.isSatisfied(kingdom.getCards())) {
            kingdom.removeAllFromPool(alchemyGroup.getCards());
            currentRule = ruleSet.nextUnsatisfiedRule(kingdom);
        } else {
            currentRule = alchemyRule;
        }
        return currentRule;
    }

    /**
     * Only pool cards that belong to the rule's group can be picked. An empty result throws, which
     * solvePicks catches to start a new attempt.
     */
    private void pickForRule(@NonNull Kingdom kingdom, @NonNull MinimumRule rule) throws GameException {
        Set<Card> avCards = new HashSet<>(rule.getGroup().getCards());
        avCards.retainAll(kingdom.getPool());
        if (avCards.isEmpty()) {
            throw new GameException(R.string.error_not_enough_cards,
                    "No more cards to satisfy " + rule.getGroup().getName() + " Rule");
        }
        kingdom.pickRandomFromPool(avCards);
    }

    /**
     * Ally cards only make sense with a Liaison. Without a Liaison, all allies are removed. With a
     * Liaison and no ally, one random card from the "Allies Allies" group is added. With both
     * present, nothing changes.
     */
    private void handleAllies(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                              @NonNull Kingdom kingdom) {
        CardGroup liaisonGroup = cardLibrary.getGroupByName("Liaison");
        Collection<Card> alliedCards = new ArrayList<>();

        boolean hasLiaison = false;
        boolean hasAlly = false;

        for (Card c : kingdom.getCards()) {
            // A card can be an ally and also match the Liaison group. Both checks run for every
            // card.
            if (c.isAlly()) {
                alliedCards.add(c);
                hasAlly = true;
            }
            if (liaisonGroup.containsCard(c)) {
                hasLiaison = true;
            }
        }

        Log.d("Allies", "handleAllies, kingdom=" + kingdom.getCards() + ", hasLiaison=" + hasLiaison + ", hasAlly=" + hasAlly);

        if (!hasLiaison) {
            for (Card c : alliedCards) {
                kingdom.removeFromDiscard(c);
            }
        } else if (hasAlly) {
            // ally already present, nothing to add
        } else {
            kingdom.discardRandom(cardLibrary.getGroupByName("Allies Allies").getCards());
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Methods below solves Kingdom SetUp rules (one-time, based on what's already in kingdom)

    private void applySetupRules(@NonNull Context context, @NonNull CardLibrary cardLibrary,
                                 @NonNull RuleSet ruleSet, @NonNull Kingdom kingdom) throws GameException {
        // Settings come as int codes. rollLandscape reads the Shelters and Colony codes,
        // handleEvents reads the events code, and the Black Market size is passed on as its
        // maximum.
        int darkAges = SettingsFragment.getDarkAgesSheltersInclude(context);
        int prosperity = SettingsFragment.getProsperityColonyInclude(context);
        int events = SettingsFragment.getEventsInclude(context);
        int blackMarket = SettingsFragment.getBlackMarketSize(context);

        handleProsperity(cardLibrary, ruleSet, kingdom, prosperity);
        // Passing false skips the Prizes branch in handleYoungWitch.
        boolean baneNeeded = handleYoungWitch(cardLibrary, ruleSet, kingdom, false);

        handleDarkAges(cardLibrary, ruleSet, kingdom, darkAges);
        handleEvents(cardLibrary, ruleSet, kingdom, events);
        handleAllies(cardLibrary, ruleSet, kingdom);

        // Uses |= so a Young Witch in the supply or in the Black Market keeps the bane.
        baneNeeded |= handleBlackMarket(cardLibrary, ruleSet, kingdom, blackMarket);
        if (!baneNeeded && kingdom.getBaneCard() != null) {
            kingdom.removeBane(ruleSet);
        }

        // An Obelisk pile is picked only when Obelisk is present and none is set yet. A leftover
        // pile is cleared once Obelisk is gone.
        boolean obelisk = kingdom.containsCard(cardLibrary.getCard("Obelisk"));
        Card foundObelisk = kingdom.getObeliskCard();
        if (!obelisk) {
            if (foundObelisk != null) {
                kingdom.clearObeliskPile();
            }
        } else if (foundObelisk == null) {
            kingdom.pickObeliskPile();
        }

        // The same keep-or-clear logic as Obelisk, applied to the Way of the Mouse card and its
        // chosen action.
        boolean mouse = kingdom.containsCard(cardLibrary.getCard("Way of the Mouse"));
        Card foundMouse = kingdom.getMouseCard();
        if (!mouse) {
            if (foundMouse != null) {
                kingdom.removeMouseCard(cardLibrary, ruleSet);
            }
        } else if (foundMouse == null) {
            kingdom.pickActionForMouse(cardLibrary, ruleSet);
        }
    }


    private boolean handleBlackMarket(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                                      @NonNull Kingdom kingdom, int blackMarketMax) throws GameException {
        // Nothing happens unless Black Market is in the kingdom, and the result is then false.
        if (kingdom.getCards().contains(cardLibrary.getCard("Black Market"))) {
            kingdom.fillBlackMarket(ruleSet, blackMarketMax);
            // A Young Witch drawn into the Black Market needs a bane as much as one in the supply
            // does. An existing bane is kept.
            if (kingdom.isInBlackMarket(cardLibrary.getCard("Young Witch"))) {
                if (kingdom.getBaneCard() == null) {
                    kingdom.pickBane(ruleSet);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * With probabilities set, a kingdom holding Tournament also gets Prizes. Either way, true
     * means a Young Witch in the supply needs a bane, picked here if none is set.
     */
    private boolean handleYoungWitch(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                                     @NonNull Kingdom kingdom, boolean probabilities) throws GameException {
        if (probabilities) {
            if (kingdom.getCards().contains(cardLibrary.getCard("Tournament"))) {
                kingdom.addExtra(cardLibrary.getCard("Prizes"));
            }
        }

        if (kingdom.getCards().contains(cardLibrary.getCard("Young Witch"))) {
            if (kingdom.getBaneCard() == null) {
                kingdom.pickBane(ruleSet);
            }
            return true;
        }

        return false;
    }

    /**
     * Skipped entirely when Dark Ages is not included; otherwise Shelters is added when
     * rollLandscape says so.
     */
    private void handleDarkAges(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                                @NonNull Kingdom kingdom, int include) {
        CardGroup daGroup = cardLibrary.getGroupByName("Dark Ages");
        if (!ruleSet.isGroupIncluded(daGroup)) {
            return;
        }
        if (rollLandscape(kingdom, include, daGroup)) {
            kingdom.addExtra(cardLibrary.getCard("Shelters"));
        }
    }

    /**
     * Colony and Platinum are added together, and removeCard removes them together.
     */
    private void handleProsperity(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                                  @NonNull Kingdom kingdom, int include) {
        CardGroup prosperityGroup = cardLibrary.getGroupByName("Prosperity");
        if (!ruleSet.isGroupIncluded(prosperityGroup)) {
            return;
        }
        if (rollLandscape(kingdom, include, prosperityGroup)) {
            kingdom.addExtra(cardLibrary.getCard("Colony"));
            kingdom.addExtra(cardLibrary.getCard("Platinum"));
        }
    }

    // returns true if we must add landscape card from this Expansion
    private boolean rollLandscape(@NonNull Kingdom kingdom, int include, @NonNull CardGroup group) {
        if (include != 3) {
            if (include == 0) {
                return false;
            } else if (include == 4) {
                int v = random.nextInt(2); // 0 or 1
                if (v <= 0) {
                    return false;
                }
            } else {
                int amount = 0;
                for (Card c : kingdom.getCards()) {
                    if (group.containsCard(c)) {
                        amount++;
                    }
                }

                if (include == 2) {
                    return amount > 0;
                }

                // odds are with us, 10% per card
                int v = random.nextInt(100);
                // nextInt(100) gives 0 to 99, so the card is added when v < 10 * amount.
                if (v >= 10 * amount) {
                    return false;
                }
            }
        }
        return true;
    }

    private void handleEvents(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                              @NonNull Kingdom kingdom, int events) {
        // Code 0 turns off all landscape handling.
        if (events == 0) {
            return;
        }

        // Now handling with events

        // first check which expansions we have events and landscape cards
        CardGroup adventures = ruleSet.getIncludedGroup(cardLibrary, "Adventures");
        CardGroup empires = ruleSet.getIncludedGroup(cardLibrary, "Empires");
        CardGroup renaissance = ruleSet.getIncludedGroup(cardLibrary, "Renaissance");
        CardGroup menagerie = ruleSet.getIncludedGroup(cardLibrary, "Menagerie");
        Card summon = ruleSet.getIncludedCard(cardLibrary, "Summon");
        // Returns when no expansion or card with landscapes is included, so nothing is counted or
        // added.
        if (adventures == null && empires == null && renaissance == null && summon == null && menagerie == null) {
            return;
        }

        // Selected cards minus blacklisted ones form the non-landscape side of the draw odds.
        int cardsLeft = ruleSet.getAllCount() - ruleSet.countBlacklistedSelected();
        Collection<Card> pickFrom = new HashSet<>();
        int landscapeCards = 0;
        if (adventures != null) {
            // Each call adds to landscapeCards the count of landscapes already in the kingdom or
            // required, and puts the other allowed landscapes into pickFrom as candidates.
            landscapeCards = pickLandscapeGroup(cardLibrary, ruleSet, kingdom, pickFrom, "Adventures Events");
        }
        if (empires != null) {
            landscapeCards += pickLandscapeGroup(cardLibrary, ruleSet, kingdom, pickFrom, "Empires Events");
            landscapeCards += pickLandscapeGroup(cardLibrary, ruleSet, kingdom, pickFrom, "Empires Landmarks");
        }
        if (renaissance != null) {
            landscapeCards += pickLandscapeGroup(cardLibrary, ruleSet, kingdom, pickFrom, "Renaissance Projects");
        }
        if (menagerie != null) {
            landscapeCards += pickLandscapeGroup(cardLibrary, ruleSet, kingdom, pickFrom, "Menagerie Events");
            landscapeCards += pickLandscapeGroup(cardLibrary, ruleSet, kingdom, pickFrom, "Menagerie Ways");
        }
        if (summon != null) {
            // Summon is moved from the card count to the landscape side.
            cardsLeft--;
            landscapeCards += pickLandscape(ruleSet, kingdom, pickFrom, summon);
        }
        // Candidates plus landscapes already present or added as required.
        int totalLandscapeCards = pickFrom.size() + landscapeCards;


        Log.d("EVENTS", "Cards count:" + cardsLeft + " Landscape Cards count:" + totalLandscapeCards);

        int need = 0;
        // Draws a target count from hypergeometric chances of exactly 0 of 10, 1 of 11 and 2 of
        // 12, plus 3 of 13 when the code is 2.
        if (events != 3) {
            int totalCards = cardsLeft + totalLandscapeCards;
            double total0 = AppUtils.hypergeometricProbability(totalCards, totalLandscapeCards, 10, 0, 0);
            double total1 = AppUtils.hypergeometricProbability(totalCards, totalLandscapeCards, 11, 1, 1);
            double total2 = AppUtils.hypergeometricProbability(totalCards, totalLandscapeCards, 12, 2, 2);
            double total3 = 0;

            if (events == 2) {
                total3 = AppUtils.hypergeometricProbability(totalCards, totalLandscapeCards, 13, 3, 3);
            }
            double sum = total0 + total1 + total2 + total3;

            Log.d("EVENTS", "original chances 0:" + total0
                    + ", 1:" + total1
                    + ", 2:" + total2
                    + ", 3:" + total3);

            // Normalizes, then turns the chances into cumulative thresholds. For example, raw 0.4,
            // 0.3, 0.1, 0 sum to 0.8, become 0.5, 0.375, 0.125, 0, and so give thresholds 0.5,
            // 0.875, 1.0, 1.0.
            total0 /= sum;
            total1 = total1 / sum + total0;
            total2 = total2 / sum + total1;
            total3 = total3 / sum + total2;

            Log.d("EVENTS", "recalculated chances 0:" + total0
                    + ", 1:" + total1
                    + ", 2:" + total2
                    + ", 3:" + total3);

            // Using the thresholds above, r = 0.9 falls below total2 and gives need = 2.
            double r = random.nextDouble();
            if (r < total0) {
                need = 0; // no event cards
            } else if (r < total1) {
                need = 1; // 1 event card
            } else if (r < total2) {
                need = 2; // 2 event cards
            } else if (r < total3) {
                need = 3;
            }
        } else {
            need = 2; // setting 3 always means 2 landscape cards
        }

        // Landscapes already in the kingdom count toward the target. If they exceed it, need turns
        // negative and the loop adds nothing.
        need -= landscapeCards;

        Card randomCard;
        for (int i = 0; i < need; i++) {
            // discardRandom may return null, which uses up the iteration without adding a card. A
            // picked card leaves pickFrom so it cannot be added twice.
            randomCard = kingdom.discardRandom(pickFrom);
            if (randomCard != null) {
                pickFrom.remove(randomCard);
            }
        }
    }

    /**
     * Adds up how many of the group's landscapes already count for the kingdom. The rest that are
     * allowed become candidates in pickFrom.
     */
    private int pickLandscapeGroup(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                                   @NonNull Kingdom kingdom, @NonNull Collection<Card> pickFrom, @NonNull String name) {
        int amount = 0;
        for (Card card : cardLibrary.getGroupByName(name).getCards()) {
            amount += pickLandscape(ruleSet, kingdom, pickFrom, card);
        }
        return amount;
    }

    private int pickLandscape(@NonNull RuleSet ruleSet, @NonNull Kingdom kingdom,
                              @NonNull Collection<Card> pickFrom, @NonNull Card card) {
        // A card already in the kingdom counts and is not offered again as a candidate.
        if (kingdom.containsCard(card)) {
            Log.d("EVENTS", "Solution includes landscape card:" + card);
            return 1;
        } else if (ruleSet.isRequiredCard(card)) {
            Log.d("EVENTS", "picked required landscape card:" + card);
            // A required card counts only if addExtra returns non-null. Either way it is never put
            // into pickFrom.
            if(kingdom.addExtra(card) != null) {
                return 1;
            }
        } else if (!ruleSet.isBlacklisted(card)) {
            // Blacklisted cards are neither counted nor offered.
            pickFrom.add(card);
        }

        return 0;
    }


    //------------------------------------------------------------------------------------------------------------
    // Utils to unify logic

    private void removeCard(@NonNull CardLibrary cardLibrary, @NonNull RuleSet ruleSet,
                                  @NonNull Kingdom kingdom, @NonNull Card card) {
        // A card not in the kingdom is ignored, so repeated dismissals change nothing.
        if (!kingdom.containsCard(card)) {
            return;
        }

        kingdom.removeFromDiscard(card);
        String name = card.getName();
        if (card.isKingdom()) {
            // A kingdom card goes back to the pool, if the rule set allows it, so the replacement
            // solve can see it again.
            kingdom.returnToPoolIfAllowed(ruleSet, card); /*recalculate cards to be picked*/
            switch (name) {
                case "Young Witch":
                case "Black Market":
                    // Removing Young Witch always drops the bane. Removing Black Market drops it
                    // only when no Young Witch remains in the supply to need it.
                    if (name.equals("Young Witch") || !kingdom.getCards().contains(cardLibrary.getCard("Young Witch"))) {
                        kingdom.removeBane(ruleSet);
                    }
                    break;
                default:
                    break;
            }
            // Extras are cleared for any dismissed kingdom card. dismissCard then rebuilds them
            // through applySetupRules.
            kingdom.removeExtras();

        } else {
            Card otherCard;
            switch (name) {
                case "Way of the Mouse":
                    kingdom.removeMouseCard(cardLibrary, ruleSet);
                    break;
                // Platinum and Colony are removed as a pair, just as handleProsperity adds them.
                case "Platinum":
                    otherCard = cardLibrary.getCard("Colony");
                    kingdom.removeFromDiscard(otherCard);
                    break;
                case "Colony":
                    otherCard = cardLibrary.getCard("Platinum");
                    kingdom.removeFromDiscard(otherCard);
                    break;
            }
        }
    }

    /**
     * Besides deciding whether to redraw, this clears the kingdom's Mouse, bane or Obelisk
     * reference when it points at the dismissed card. Because it runs after removeCard, the count
     * reflects the kingdom without the card.
     */
    private boolean shouldRedraw(@NonNull Context context, @NonNull Card card, @NonNull Kingdom kingdom) {
        Card mouseCard = kingdom.getMouseCard();
        if (mouseCard == card) {
            kingdom.setMouseCard(null);
            return false;

        } else if (!card.isKingdom()) {
            return false;

        } else {

            // Code 1 always redraws, and code 0 redraws only while fewer than 10 supply cards
            // remain. Any other code never redraws.
            int autoRedraw = SettingsFragment.getKingdomDismissCard(context);
            boolean shouldRedraw = autoRedraw == 1
                    || autoRedraw == 0 && kingdom.countSupplyCards() < 10;

            // A dismissed bane is cleared and never redrawn, whatever the setting says.
            if (kingdom.getBaneCard() == card) {
                kingdom.setBaneCard(null);
                shouldRedraw = false;
            }

            // A dismissed Obelisk card is cleared, but the redraw still follows the setting.
            if (kingdom.getObeliskCard() == card) {
                kingdom.setObeliskCard(null);
            }

            return shouldRedraw;
        }
    }

    /**
     * Every rule that isRuleActive reports for the current set count must hold. The first one that
     * fails throws with its group name, and solvePicks catches that to retry.
     */
    private void checkRules(@NonNull RuleSet ruleSet, @NonNull Kingdom kingdom) throws GameException {
        int size = ruleSet.getSetNames().size();
        for (MinimumRule rule : ruleSet.getRules()) {
            if (ruleSet.isRuleActive(rule, size)) {
                if (!rule.isSatisfied(kingdom.getCards())) {
                    throw new GameException(R.string.error_rule_unsatisfied,
                            rule.getGroup().getName()
                                    + "Rule is not satisfied for selected cards");
                }
            }
        }
    }

}
