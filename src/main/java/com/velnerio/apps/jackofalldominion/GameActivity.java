/*
 * Base for the app's screens: it tints the action bar per page, swaps and restores titles, drives
 * a toast bar that can carry an action, and launches the group and card screens. setupToolbar must
 * run after setContentView, because it fetches the Application and finds the toast bar view, and
 * the toast, page-marking and launch methods rely on those fields. openGroup and openCard pass the
 * chosen group to the next screen through the Application's editing game, not through the intent.
 * The receiving activity reads that group back in its onCreate.
 */
package com.velnerio.apps.jackofalldominion;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;

public class GameActivity extends androidx.appcompat.app.AppCompatActivity implements com.velnerio.apps.jackofalldominion.widget.ToastBar.OnActionListener {
    protected Application application;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * drawable frames scheduled through it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Lets a layer drawable repaint the action bar on older platforms: each invalidation sets the
     * drawable again as the background, and frame callbacks are posted or removed through the
     * handler at the absolute uptime given.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback () {
        @Override
        public void invalidateDrawable(Drawable who) {
            androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            handler.postAtTime(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            handler.removeCallbacks(what);
        }
    };

    protected com.velnerio.apps.jackofalldominion.widget.ToastBar toastBar;

    protected void setActionBarColorForPage(int page) {
        // The page index is mapped to a category color by CardTextUtils, so each page gets its own
        // bar tint.
        setActionBarColor(CardTextUtils.colorForCategory(getResources(), page));
    }

    protected void setActionBarColor(int color) {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ColorDrawable colorDrawable = new ColorDrawable(color);
            Drawable bottomBar = getResources().getDrawable(R.drawable.actionbar_bottom);
            // The color comes first in the array, so actionbar_bottom is painted over the solid
            // color.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{colorDrawable, bottomBar});
            // Below API 17 the layer drawable also gets the callback, which sets it again on each
            // invalidation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layerDrawable.setCallback(drawableCallback);
            }
            ab.setBackgroundDrawable(layerDrawable);
            // The title is turned off and then on again, so it is still shown once the new
            // background is set.
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    protected void setupToolbar(Bundle savedInstanceState) {
        // The cast requires the process's application object to be this app's Application class.
        // markPagesChanged, onToastAction and openGroup use this field, so they must not run
        // before this method.
        application = (Application) getApplication();

        // Set up the action bar.
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setIcon(R.drawable.ic_jack);
        }

        // The layout set by setContentView must contain the new_toastbar view for this lookup.
        toastBar = new com.velnerio.apps.jackofalldominion.widget.ToastBar(findViewById(R.id.new_toastbar), null);
    }

    protected void setHomeEnabled(boolean isEnabled) {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(isEnabled);
            ab.setHomeButtonEnabled(isEnabled);
        }
    }

    /**
     * Returns the title shown before the swap so the caller can restore it later, as the drawer
     * does when it opens; returns null when there is no action bar.
     */
    protected CharSequence swapTitle(int resId) {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab == null)
            return null;

        CharSequence currentTitle = ab.getTitle();
        ab.setTitle(resId);
        return currentTitle;
    }

    /**
     * Works like swapTitle but takes literal text; the drawer screen restores its saved title
     * through this method.
     */
    protected CharSequence setTitleText(CharSequence text) {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab == null)
            return null;

        CharSequence currentTitle = ab.getTitle();
        ab.setTitle(text);
        return currentTitle;
    }

    public void hideToast() {
        toastBar.hide(true);
    }

    public void markPagesChanged(int[] pages, boolean isFlicked) {
        // Each listed page is flagged as changed in the Application; a repeated page is simply set
        // true again, and an empty array changes nothing.
        for(int page : pages)
            application.setPageChanged(page, true);

    }

    public void showToastText(CharSequence text) {
        // The listener is cleared first so that tapping a plain message cannot fire an earlier
        // toast's action; the event id is 0.
        toastBar.setActionListener(null);
        toastBar.show(false, text, 0, false);
    }

    public void showToast(int textId) {
        showToastText(getResources().getString(textId));
    }

    public void showToastAction(CharSequence text, com.velnerio.apps.jackofalldominion.widget.ToastBar.OnActionListener actionListener, int eventId) {
        // Passing this activity as the listener sends the tap to onToastAction with the given
        // event id, such as 1 or 2.
        toastBar.setActionListener(actionListener);
        toastBar.show(false, text, eventId, true);
    }

    @Override
    public void onToastAction(int eventId) {
        // Event 1 swaps the kingdom and marks page 3 changed; event 2 restores and marks page 6.
        // Other ids do nothing.
        if (eventId == 1) {
            application.swapKingdom();
            markPagesChanged(new int[]{3}, true);
        } else if (eventId == 2) {
            application.restoreGame();
            markPagesChanged(new int[]{6}, true);
        }
    }

    public boolean openGroup(Context context, CardGroup group, int limit, int sort) {
        if (group == null) {
            return false;
        }

        CardLibrary database = application.getCardDatabase();
        // The next screen sees the expanded group; it is stored in the Application because the
        // intent carries only the limit and the sort.
        group = database.expandSetGroup(group);

        application.setEditingGame(group);

        Intent intent = new Intent(context, ShowGroupActivity.class);
        intent.putExtra("limit", limit);
        intent.putExtra("sort", sort);
        // The group screen is started for a result under request code 945, while openCard starts
        // its screen without a request code.
        startActivityForResult(intent, 945);
        return true;
    }

    public boolean openCard(Context context, Card card, CardGroup group, int limit, int sort) {
        if (card == null) {
            return false;
        }

        Application app = (Application) getApplication();
        CardLibrary database = app.getCardDatabase();
        // The card is looked up by name, so a card unknown to the library opens nothing and the
        // method returns false.
        if (database.getCard(card.getName()) == null) {
            return false;
        }

        // The group becomes the editing game; ShowCardsActivity builds its pager list from it.
        app.setEditingGame(group);
        Intent intent = new Intent(context, ShowCardsActivity.class);
        intent.putExtra("card", card.getName());
        intent.putExtra("limit", limit);
        intent.putExtra("sort", sort);
        startActivity(intent);
        return true;
    }
}
