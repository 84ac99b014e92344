package com.velnerio.apps.jackofalldominion;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts the preferences screen (SettingsFragment), opened from the last drawer row.
 */
public class SettingsActivity extends GameActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        setupToolbar(savedInstanceState);
        setHomeEnabled(true);
        // Titled and coloured as the drawer row that opens it.
        setTitleText(getResources().getStringArray(R.array.nav_names)[7]);
        setActionBarColorForPage(7);

        // Restored alone after the process was killed, no card library is loaded: close, as
        // ShowCardsActivity does, so the main screen below loads it again.
        if (application.getCardDatabase() == null) {
            finish();
            return;
        }

        // Re-created fragments are restored by the fragment manager, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
