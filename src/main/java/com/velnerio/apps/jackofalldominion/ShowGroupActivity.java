/*
 * Lists the cards of the group that openGroup stored as the Application's editing game. The screen
 * finishes when the intent has no extras or there is no group. Otherwise it tints the bar for the
 * current page, sets a title, and adds a CardListFragment with the limit and sort from the intent.
 * The home button closes it.
 */
package com.velnerio.apps.jackofalldominion;

import android.os.Bundle;
import android.view.MenuItem;

import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.fragments.CardListFragment;

public class ShowGroupActivity extends GameActivity {
    private CardGroup group;

    public CardGroup getGroup() {
        return group;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        setupToolbar(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        group = application.getEditingGame();
        if (group == null) {
            finish();
            return;
        }

        // getInt returns 0 when the intent has no limit.
        int limit = extras.getInt("limit");

        // Default sort order when none is given
        int sort = 4;
        // The default of 4 applies only when the intent has no sort extra; openGroup always sets
        // one.
        if (extras.containsKey("sort")) {
            sort = extras.getInt("sort");
        }

        setHomeEnabled(true);
        setActionBarColorForPage(application.getCurrentPage());

        String stringBlackMarketDeck = getResources().getString(R.string.group_black_market_deck);
        // The Black Market deck, matched by its localized name, is titled with its pile label; any
        // other group uses show_group_title filled with its display name.
        CharSequence title = group.getName().equals(stringBlackMarketDeck) ? CardTextUtils.buildPileLabel(group, application.getGrayColor()) :
                String.format(getResources().getString(R.string.show_group_title), group.getDisplayName());
        setTitle(title);

        CardListFragment frag = CardListFragment.newInstance(limit, sort);
        // A re-created activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home finishes this screen and returns to the one that started it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
