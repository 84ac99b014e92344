/*
 * Builds a card list screen that subclasses fill in with their own layout, adapter, sorter and
 * sort order. onCreateView first stores the host activity, the application and its collection,
 * then inflates the layout, wires the ListView to the adapter from createAdapter, and registers
 * this fragment as the list's click, long-click, touch and key listener. onTouch and onKey store a
 * horizontal position in touchX, and onItemClick then compares it to the tapped row's preferred
 * width. A long press goes through handleLongClick to openItem, which stores a group as the
 * application's editing game and starts a card or group activity.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.BaseNavigationActivity;
import com.velnerio.apps.jackofalldominion.ShowCardsActivity;
import com.velnerio.apps.jackofalldominion.ShowGroupActivity;
import com.velnerio.apps.jackofalldominion.adapters.CardBaseViewHolder;
import com.velnerio.apps.jackofalldominion.adapters.CardListAdapter;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.RuleSet;
import com.velnerio.apps.jackofalldominion.data.SectionComparator;

/**
 * Base for card list screens. Subclasses supply the layout, adapter, sorter and sort order. A row
 * tap is split by where the finger lifted: primary on the left, secondary on the right.
 */
public abstract class BaseListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, View.OnKeyListener {
    protected Application application;
    protected BaseNavigationActivity activity;
    protected RuleSet dataManager;
    protected View rootView;
    protected View emptyView;
    protected ListView listView;

    protected CardListAdapter adapter;

    /**
     * X of the last finger lift on the list, or half the list width after a D-pad center press;
     * onItemClick reads it after the lift that caused the click. It starts at 0 and is never reset
     * between clicks.
     */
    protected float touchX;

    private void updateEmptyView() {
        // INVISIBLE hides the empty view but keeps its layout space.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns false for anything that is neither a CardGroup nor a Card. A card is opened with the
     * group found by its expansion name, and openCardPage can still return false if the card is
     * not in the card database.
     */
    protected boolean openItem(Object target, int limitId) {
        if (target instanceof CardGroup) {
            CardGroup group = (CardGroup)target;
            return openGroupPage(getActivity(), group, limitId, getSortOrder());
        }
        else if (target instanceof Card) {
            Card card = (Card)target;
            CardGroup group = application.getCardDatabase().getGroupByName(card.getExpansion());
            return openCardPage(getActivity(), card, group, limitId, getSortOrder());
        }

        return false;
    }

    protected void updateTitle() {
        // Assumes the host is a BaseNavigationActivity; invalidating the options menu makes the
        // host rebuild it after the title changes.
        BaseNavigationActivity a = (BaseNavigationActivity)getActivity();
        a.getSupportActionBar().setTitle(getTitle());
        a.supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These fields are set before setupListView, so a subclass's createAdapter can already
        // read them.
        activity = (BaseNavigationActivity)getActivity();
        application = (Application)getActivity().getApplication();
        dataManager = application.getCollection();

        rootView = inflater.inflate(getLayoutId(), container, false);
        emptyView = rootView.findViewById(android.R.id.empty);

        setupListView();

        // The options menu is only requested when the subclass turns search on.
        setHasOptionsMenu(isSearchEnabled());

        // Must run after setupListView, because it reads the adapter that setupListView creates.
        updateEmptyView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title carries a count, so it is rebuilt each time the screen returns to the
        // foreground.
        updateTitle();
    }

    protected void setupListView() {
        adapter = createAdapter();

        listView = rootView.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnTouchListener(this);
        listView.setOnKeyListener(this);
    }

    public void refreshList(boolean sort) {
        // Without sort, null keeps the current order and only rebuilds the rows.
        adapter.sortItems(sort ? getSorter() : null);
        updateEmptyView();
    }

    protected abstract CardListAdapter createAdapter();

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object item = adapter.getItem(i);
        // The row's tag is expected to be a CardBaseViewHolder set by the adapter. Example: a lift
        // at x = 900 on a row whose preferred width is 600 gives 900 > 600, so onSecondaryClick
        // runs.
        CardBaseViewHolder holder = (CardBaseViewHolder) view.getTag();
        // a click to the right of the holder's preferred width triggers the secondary action
        if (touchX > holder.getPreferredWidth())
            onSecondaryClick(item, holder);
        else
            onPrimaryClick(item, holder);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object item = adapter.getItem(i);

        return handleLongClick(item);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // D-pad center acts like a tap in the middle of the row
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            touchX = view.getWidth() / 2;

        // Returning false lets the ListView handle the key itself, which is what later fires
        // onItemClick with this touchX.
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_UP changes touchX; down and move events keep the previous value.
        touchX = motionEvent.getAction() == MotionEvent.ACTION_UP ? motionEvent.getX() : touchX;

        // The event is not consumed, so scrolling and clicks still reach the ListView.
        return false;
    }

    protected abstract SectionComparator getSorter();

    protected abstract int getLayoutId();

    protected int getTitleCount() {
        // Default count shown in the title; subclasses override it to show a real number.
        return 0;
    }

    protected abstract int getSortOrder();

    public CharSequence getTitle() {
        BaseNavigationActivity a = (BaseNavigationActivity)getActivity();
        int count = getTitleCount();
        // The activity's current title plus the count, drawn in the application's gray color.
        return CardTextUtils.buildLabelWithCount(a.currentTitle(), count, application.getGrayColor());
    }

    protected boolean isSearchEnabled() {
        return false;
    }

    protected boolean handleLongClick(Object item) {
        // Long press opens the item with limit 0.
        return openItem(item, 0);
    }

    protected abstract void onPrimaryClick(Object item, CardBaseViewHolder holder);
    protected abstract void onSecondaryClick(Object item, CardBaseViewHolder holder);

    // navigation
    public boolean openCardPage(Context context, Card card, CardGroup game, int limitId, int sortOrder) {
        if (card == null) return false;
        // Both checks run before any state changes, so a missing card leaves the editing game
        // untouched.
        if (application.getCardDatabase().findCard(card.getName()) == null) return false;

        // The intent carries only the card name, limit and sort, so the group is handed over by
        // storing it on the application first.
        application.setEditingGame(game);

        Intent intent = new Intent(context, ShowCardsActivity.class);
        intent.putExtra("card", card.getName());
        intent.putExtra("limit", limitId);
        intent.putExtra("sort", sortOrder);

        startActivity(intent);

        return true;
    }

    public boolean openGroupPage(Context context, CardGroup group, int limitId, int sortOrder) {
        if (group == null) return false;

        CardGroup editGroup = group;
        // Set groups are expanded through the card database unless limitId is 2, in which case the
        // group is stored unchanged.
        if (group.isSetsGroup() && limitId != 2)
            editGroup = application.getCardDatabase().expandSetGroup(group);

        application.setEditingGame(editGroup);

        Intent intent = new Intent(context, ShowGroupActivity.class);
        intent.putExtra("limit", limitId);
        intent.putExtra("sort", sortOrder);

        startActivity(intent);

        return true;
    }
}
