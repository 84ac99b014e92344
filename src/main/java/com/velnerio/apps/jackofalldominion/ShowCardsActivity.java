/*
 * Shows a swipeable pager of card pages that opens on the card named in the intent, with a counter
 * of the current page and the total. The list comes from the Application's editing game set by
 * openCard, is filtered to cards the library knows, and is then sorted. When the intent lacks
 * extras or a card name, or the library is missing, the screen finishes before any view is filled.
 * A toast action refreshes the menu through the overridden supportInvalidateOptionsMenu.
 */
package com.velnerio.apps.jackofalldominion;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnerio.apps.jackofalldominion.adapters.MainViewPager;
import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;
import com.velnerio.apps.jackofalldominion.data.SupplySectionComparator;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;
import com.velnerio.apps.jackofalldominion.fragments.CardFragment;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ShowCardsActivity extends GameActivity implements ViewPager.OnPageChangeListener {

    protected List<Card> cards;
    private TextView pageCounter;
    private CardGroup group;
    private Card startCard;

    public CardGroup getGroup() {
        return group;
    }

    /**
     * Creates one CardFragment per card from the card's name. The adapter keeps the same list
     * object the activity built, so its count is that list's size.
     */
    public static class CardPagerAdapter extends FragmentPagerAdapter {
        private List<Card> cards;

        public CardPagerAdapter(FragmentManager fm, List<Card> cards) {
            super(fm);
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public CardFragment getItem(int position) {
            return CardFragment.newInstance(cards.get(position).getName());
        }
    }

    @Override
    public void onToastAction(int eventId) {
        // A kingdom swap or a restore can change the game, so the menu is refreshed after the base
        // action.
        super.onToastAction(eventId);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        super.supportInvalidateOptionsMenu();
        // This screen has no action bar to prepare its menu, so the refresh prepares it here: the
        // shown card's page updates its buttons.
        onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, new MenuBuilder(this));
    }

    public void setupPager(Bundle savedInstanceState) {
        MainViewPager pager = (MainViewPager)findViewById(R.id.pager);
        CardPagerAdapter adapter = new CardPagerAdapter(getSupportFragmentManager(), cards);

        pageCounter = (TextView)findViewById(R.id.pagerCounter);

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        pager.setPageMargin(AppUtils.dpToPx(5.0F));

        // Example: if the start card is at index 2 of 10, page_count receives 3 and 10, and the
        // pager opens at index 2.
        int position = cards.indexOf(startCard);
        pageCounter.setText(getString(R.string.page_count, position + 1, cards.size()));

        pager.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Uses the same formatting as setupPager, so the counter follows each swipe.
        pageCounter.setText(getString(R.string.page_count, position + 1, cards.size()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_pager);
        setupToolbar(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        String cardName = extras.getString("card");
        if (cardName == null) {
            finish();
            return;
        }

        CardLibrary database = application.getCardDatabase();
        if (database == null) {
            finish();
            return;
        }

        int limit = extras.getInt("limit");
        // The sort defaults to -1 when absent; the limit defaults to 0.
        int sort = extras.getInt("sort", -1);

        startCard = database.getCard(cardName);
        // The group is the one openCard stored as the editing game just before starting this
        // screen.
        group = application.getEditingGame();

        // Keep only cards that are known to the card library
        List<Card> listCards = CardTextUtils.listCardsForMode(group, application.getCollection(), limit);
        cards = new LinkedList<>();
        Iterator<Card> it = listCards.iterator();
        while(it.hasNext()) {
            Card next = it.next();
            if (database.getCard(next.getName()) != null)
                cards.add(next);
        }

        // When filtering leaves nothing, the pager shows only the start card, unsorted.
        if (cards.size() == 0) {
            cards.add(startCard);
        } else {
            // openCard puts no "page" extra, so from there page is -1 and the plain
            // SectionComparator sorts the list; page 3 selects SupplySectionComparator.
            int page = extras.getInt("page", -1);

            SectionComparator comp = page == 3 ?
                    new SupplySectionComparator(sort, application.getLocale()) :
                    new SectionComparator(sort, application.getLocale());
            Collections.sort(cards, comp);
        }

        setupPager(savedInstanceState);
    }
}
