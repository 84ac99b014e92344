/*
 * Main screen with a navigation drawer of pages. Picking an item records history and closes the
 * drawer, and the close callback calls showPage, which sets the title and replaces the fragment
 * only when the position differs from the one shown. While the drawer is open it shows the app
 * name and keeps the page title for when it closes. On first use a background thread reads
 * OPENED_KEY and opens the drawer if it is unset; the first close then stores it. The selected
 * page is saved in onPause and read back in onResume.
 */
package com.velnerio.apps.jackofalldominion;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velnerio.apps.jackofalldominion.adapters.NavDrawerAdapter;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;

public class MainDrawerActivity extends BaseNavigationActivity {
    private NavDrawerAdapter adapter;
    private int selectedPosition = 0;
    /**
     * The value -1 matches no page, so the first showPage call always installs a fragment.
     */
    private int shownPosition = -1;
    /**
     * Holds the title that was shown when the drawer opened; showPage restores it if the selection
     * did not change while the drawer was open.
     */
    private CharSequence pendingTitle = null;

    private DrawerLayout drawerLayout = null;
    private ListView drawerList = null;
    private ActionBarDrawerToggle drawerToggle = null;

    /**
     * Both fields are written by the background thread in setupDrawer and read on the UI thread in
     * onDrawerClosed, hence volatile. They stay null until that thread finishes, and a drawer
     * closed before then writes nothing.
     */
    private volatile SharedPreferences prefs = null;
    private volatile Boolean openedFlag = null;

    private void setupDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // While the drawer is open the bar shows the app name; swapTitle returns the page
                // title so it can be put back later.
                pendingTitle = swapTitle(R.string.app_name);
                invalidateOptionsMenu();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // A selection made in the list takes effect here, once the drawer has finished
                // closing.
                showPage();
                invalidateOptionsMenu();
                // Only the first close after the flag was read as false stores OPENED_KEY. The
                // drawer therefore opens by itself only until the user has closed it once.
                if (openedFlag != null && !openedFlag) {
                    openedFlag = true;
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("OPENED_KEY", true);
                        editor.apply();
                    }
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Position 7 opens the options screen and leaves the selection, the history and
                // the drawer as they are.
                if (position == 7) {
                    openOptions();
                } else {
                    // The history entry records the old and new positions before selectedPosition
                    // is overwritten.
                    pushHistory(selectedPosition, position);
                    selectedPosition = position;
                    drawerLayout.closeDrawer(drawerList);
                    adapter.setSelectedPosition(position);
                }
            }
        });

        showPage();

        // Sets home as up
        setHomeEnabled(true);

        resumeGame(false);

        // Open if new user
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The preferences are read off the UI thread, and when the flag is false the
                // drawer is opened back on the UI thread.
                prefs = getPreferences(MODE_PRIVATE);
                openedFlag = prefs.getBoolean("OPENED_KEY", false);
                if (!openedFlag) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.openDrawer(drawerList);
                        }
                    });
                }
            }
        }).start();

        drawerToggle.syncState();
    }

    private void showPage() {
        CharSequence text;
        // Determine page title
        switch (selectedPosition) {
            case 3:
                // Page 3 takes its title from the current game's pile label; with no current game
                // the title is left as it was.
                CardGroup currentGame = application.getCurrentGame();
                if (currentGame != null) {
                    text = CardTextUtils.buildPileLabel(currentGame, application.getGrayColor());
                    setTitleText(text);
                }
                break;
            case 4:
                // title is left unchanged on this page
                break;
            default:
                // For every other page except 4, the title is taken from navNames at the selected
                // position.
                text = navNames[selectedPosition];
                setTitleText(text);
                break;
        }

        // update fragment
        if (selectedPosition != shownPosition) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main, Fragment.instantiate(this,
                    getFragmentClassName(selectedPosition)));
            ft.commit();
            shownPosition = selectedPosition;
            setActionBarColorForPage(selectedPosition);

            application.setCurrentPage(selectedPosition);

            adapter.setSelectedPosition(selectedPosition);
        } else {
            Fragment frag = currentFragment();
            if (frag != null) {
                // Calling onResume directly makes the existing fragment refresh without a new
                // transaction.
                frag.onResume();
            }
            // Update text if it is pending
            if (pendingTitle != null) {
                setTitleText(pendingTitle);
            }
        }
        // The saved title is cleared on every call so a later close cannot restore a stale title.
        pendingTitle = null;
    }

    @Override
    protected boolean doShuffle() {
        // The position is captured before the base shuffle runs; on success, history gets an entry
        // from that page to page 3.
        int oldPosition = selectedPosition;
        boolean shuffleSuccess = super.doShuffle();
        if (shuffleSuccess) {
            pushHistory(oldPosition, 3);
            if (SettingsFragment.isKingdomSaveOnShuffle(this)) {
                // When the setting is on, every successful shuffle saves the game under an empty
                // name.
                application.saveGame(this, "", null, false);
            }
        }
        return shuffleSuccess;
    }

    @Override
    public Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main);
    }

    @Override
    public int currentPageIndex() {
        return selectedPosition;
    }

    @Override
    public final String currentTitle() {
        return navNames[selectedPosition];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_drawer);

        setupToolbar(savedInstanceState);

        adapter = new NavDrawerAdapter(this, navNames);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerList = (ListView)findViewById(R.id.drawer);
        drawerList.setAdapter(adapter);
        Log.d("MENU", "setupNavigationDrawer drawer closed");

        setupDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The home button toggles the drawer instead of navigating up.
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            return true;
        }

        // Shuffle and search apply the same drawer step when the drawer is open, then fall through to
        // the base handling.
        if (itemId == R.id.miShuffle || itemId == R.id.search) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The selection is stored before the application data is saved, so onResume can come back
        // to the same page.
        savePref("page_selection", selectedPosition);
        application.saveAll();
        application.saveKingdomJson();
        Log.d("MAIN", "onPause page_selection:" + selectedPosition);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The null checks cover calls made before onCreate assigns the views. The menu is inflated
        // only while the drawer is open.
        if (drawerLayout != null && drawerList != null && drawerLayout.isDrawerOpen(drawerList)) {
            menu.clear();
            getMenuInflater().inflate(R.menu.menu_main, menu);

            setShuffleIcon(menu);
            setupSearch(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Falls back to the current selection when nothing has been stored yet.
        selectedPosition = readPref("page_selection", selectedPosition);
        Log.d("MAIN", "onResume page_selection:" + selectedPosition);
        adapter.setSelectedPosition(selectedPosition);
        // Mark the current page as changed
        markPagesChanged(new int[]{selectedPosition}, true);

        // The page is flagged as changed just before it is shown, so its content is refreshed on
        // every resume.
        showPage(selectedPosition);

        supportInvalidateOptionsMenu();
    }

    @Override
    public void showPage(int position) {
        // Entry point for jumping to a page: it sets the selection and runs the shared showPage
        // steps.
        selectedPosition = position;
        showPage();
    }
}
