/*
 * Keeps a count for every card name in the group, starting each at zero, and turns those counts
 * into victory points shown one card per row. Increment and decrement change a single name's
 * count, clamp it, and call notifyDataSetChanged, which rebinds the rows through getCardView and
 * bindCardView. Each row's points come from victoryPointsFor, which may read the counts of other
 * names as well as its own. totalVictoryPoints runs the same calculation over every source item,
 * so the total always matches what the rows display.
 */
package com.velnerio.apps.jackofalldominion.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The counts map holds every card name in the group, and the scoring code also reads entries such
 * as "Cards", "Actions" or "Card Kinds" by name.
 */
public class VictoryCountAdapter extends CardListAdapter {

    private HashMap<String, Integer> counts = new HashMap<>();

    public VictoryCountAdapter(Context context, CardGroup cards, SectionComparator comparator) {
        // The parent starts with an empty list, and the group's cards are then passed in as a new
        // list through setSourceItems.
        super(context, new LinkedList<>(), null, comparator, 5);
        List<Object> list = new LinkedList<>();
        list.addAll(cards.getCards());
        setSourceItems(list);
        for (Card c : cards.getCards()) {
            counts.put(c.getName(), 0);
        }
    }

    // Victory points that the given number of copies of a card is worth
    private int victoryPointsFor(Card card, int count) {
        // For victory cards, count times the printed value is the default, and the named cases
        // below replace it. Landmarks ignore their own count and score from other entries. For
        // example, with 7 Copper, 3 Silver and 2 Gold, Palace scores min(7, 3, 2) * 3 = 6.
        int vp = 0;
        if (card.isVictory()) {
            vp = count * card.getVictoryPointValue();
            switch (card.getName()) {
                case "King's Castle":
                    // castleCount includes King's Castle itself, so 1 King's Castle among 3
                    // castles in total gives 3 * 1 * 2 = 6.
                    vp = castleCount() * count * 2;
                    break;
                case "Pasture":
                    vp = counts.get("Estate") * count;
                    break;
                case "Humble Castle":
                    vp = castleCount() * count;
                    break;
                case "Duke":
                    vp = counts.get("Duchy") * count;
                    break;
                case "Silk Road":
                    // Adds up the copies of every victory card except the token entry, using
                    // integer division. For example, 9 eligible cards make 9 / 4 = 2 points per
                    // Silk Road, so 2 copies score 4.
                    int vpEligibleCards = 0;
                    for (Card c : (List<Card>) (List) getSourceItems()) {
                        if (c.isVictory() && !c.getName().equals("Victory Tokens")) {
                            vpEligibleCards += counts.get(c.getName());
                        }
                    }
                    vp = (vpEligibleCards / 4) * count;
                    break;
                case "Gardens":
                    int numberOfCards = counts.get("Cards");
                    // Integer division drops the remainder, so 23 cards give 2 points per Gardens.
                    vp = numberOfCards / 10 * count;
                    break;
                case "Vineyard":
                    vp = counts.get("Actions") / 3 * count;
                    break;
                case "Territory":
                    if (count > 0) {
                        vp = countOwnedKinds() * count;
                    }
                    break;
                case "Fairgrounds":
                    // Groups of five kinds are each worth 2, so 12 kinds gives 12 / 5 * 2 = 4 per
                    // Fairgrounds.
                    vp = counts.get("Card Kinds") / 5 * 2 * count;
                    break;
                case "Feodum":
                    vp = counts.get("Silver") / 3 * count;
                    break;
                case "Distant Lands":
                    vp = count * 4;
                    break;
                default:
                    break;
            }
        } else if (card.isLandmark()) {
            switch (card.getName()) {
                case "Palace":
                    vp = Math.min(Math.min(counts.get("Copper"), counts.get("Silver")), counts.get("Gold")) * 3;
                    break;
                case "Tower":
                    vp = counts.get("Non-Victory from an empty Supply pile");
                    break;
                case "Triumphal Arch":
                    vp = counts.get("2nd most common Action") * 3;
                    break;
                case "Wolf Den":
                    vp = counts.get("One copy Cards") * -3;
                    break;
                case "Wall":
                    // Only cards beyond 15 count against the total, so 18 cards give -3 and 10
                    // cards give 0.
                    vp = Math.max(0, counts.get("Cards") - 15) * -1;
                    break;
                case "Museum":
                    vp = counts.get("Card Kinds") * 2;
                    break;
                case "Fountain":
                    vp = counts.get("Copper") >= 10 ? 15 : 0;
                    break;
                case "Obelisk":
                    vp = counts.get("Obelisk Action Supply pile") * 2;
                    break;
                case "Orchard":
                    vp = counts.get("Unique Actions with 3+ cards") * 4;
                    break;
                case "Bandit Fort":
                    vp = counts.get("Silver") * -2 + counts.get("Gold") * -2;
                    break;
                case "Keep":
                    vp = counts.get("Unique Most Treasures") * 5;
                    break;
            }
        } else if (card.isCurse()) {
            vp = -count;
        } else if (card.isState()) {
            vp = count * card.getVictoryPointValue();
        } else if (card.getName().equals("Favors")) {
            // Scores at most one favor per card costing 2. For example, 5 favors with 3 such cards
            // score 6.
            vp = Math.min(count, counts.get("Cards costing 2")) * 2;
        }
        return vp;
    }

    private int castleCount() {
        int count = 0;
        count += counts.get("Humble Castle");
        count += counts.get("Crumbling Castle");
        count += counts.get("Small Castle");
        count += counts.get("Haunted Castle");
        count += counts.get("Opulent Castle");
        count += counts.get("Sprawling Castle");
        count += counts.get("Grand Castle");
        count += counts.get("King's Castle");
        return count;
    }

    /**
     * Counts kinds of victory card, not copies, so 3 Duchies and 1 Estate make 2 kinds.
     */
    private int countOwnedKinds() {
        int kinds = 0;
        for (Card c : (List<Card>) (List) getSourceItems()) {
            // Counts kinds with a nonzero count, not copies. Victory tokens are not a card.
            if (c.isVictory() && !c.getName().equals("Victory Tokens") && counts.get(c.getName()) != 0) {
                kinds++;
            }
        }
        return kinds;
    }

    /**
     * Keeps every key and sets its value to zero, so later lookups by name still find an entry.
     */
    public void clearCounts() {
        for (String card : counts.keySet()) {
            counts.put(card, 0);
        }
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the count is already zero, and otherwise stops at zero, so 2 minus 5
     * becomes 0.
     */
    public void decrementCount(Card card, VictoryCountViewHolder holder, int amount) {
        int oldValue = counts.get(card.getName());
        if (oldValue == 0) return;
        int newValue = oldValue - amount;
        if (newValue < 0) newValue = 0;
        counts.put(card.getName(), newValue);
        notifyDataSetChanged();
    }

    @Override
    protected void bindCard(StatusCardViewHolder holder, Card card) {
        CardBaseViewHolder.Status status = CardBaseViewHolder.Status.NONE;
        // Always passes the NONE status and no second argument, so rows here never show a
        // selection state.
        holder.bindCard(card, null, status);
    }

    @Override
    protected void bindGroup(CardGroup group, GroupViewHolder holder) {
        holder.bindUnselected(group);
    }

    @Override
    protected View getCardView(int position, View convertView, ViewGroup parent) {
        // Items that are not Card come back with convertView exactly as it was passed in.
        Object item = getItem(position);
        if (item instanceof Card) {
            VictoryCountViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_victory_count, parent, false);
                viewHolder = new VictoryCountViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                // A reused row must have been inflated here, because its tag is cast to
                // VictoryCountViewHolder.
                viewHolder = (VictoryCountViewHolder) convertView.getTag();
            }
            bindCardView(viewHolder, (Card) item);
        }
        return convertView;
    }

    /**
     * A maxCount of zero or less means there is no cap. With a cap of 8, a count of 7 plus 3
     * becomes 8.
     */
    public void incrementCount(Card card, VictoryCountViewHolder holder, int amount) {
        int oldValue = counts.get(card.getName());
        int maxCount = CardTextUtils.maxCounterValue(card, CardTextUtils.maxPlayers);
        int newValue = oldValue + amount;
        if (maxCount > 0 && newValue > maxCount) newValue = maxCount;
        counts.put(card.getName(), newValue);
        notifyDataSetChanged();
    }

    /**
     * Every source item adds to the total, including landmarks and the special entries, whatever
     * their own counts are.
     */
    public int totalVictoryPoints() {
        int vpTotal = 0;
        for (Card card : (List<Card>) (List) getSourceItems()) {
            vpTotal += victoryPointsFor(card, counts.get(card.getName()));
        }
        return vpTotal;
    }

    protected void bindCardView(VictoryCountViewHolder holder, Card card) {
        // The count shown and the points passed to the row both come from the same map value, so
        // they cannot disagree.
        int count = counts.get(card.getName());
        holder.bind(card, count, victoryPointsFor(card, count));
    }

}
