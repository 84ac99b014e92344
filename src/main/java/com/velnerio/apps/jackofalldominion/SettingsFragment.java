/*
 * Runs the app's settings screen and gives static helpers that read and write the default
 * SharedPreferences, using keys and defaults looked up from string and bool resources. The
 * preference tree comes from XML. onCreateView then finds the list preferences, wires the import,
 * share and licenses clicks, and fills the card language choices from the application. While the
 * fragment is resumed it listens for preference changes and keeps each list's summary in step with
 * the stored value. The import and share dialogs call back into onImport and onShare, which hand
 * the work to the application and its card database.
 */
package com.velnerio.apps.jackofalldominion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.data.DataReader;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;
import com.velnerio.apps.jackofalldominion.dialogs.ImportTranslationsDialog;
import com.velnerio.apps.jackofalldominion.dialogs.LicensesDialog;
import com.velnerio.apps.jackofalldominion.dialogs.ShareTranslationsDialog;

import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own click listener for the licenses entry, its own change listener while
 * resumed, and the callback target handed to both translation dialogs.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ImportTranslationsDialog.ImportListener, ShareTranslationsDialog.ShareListener {

    /**
     * These preference fields start null and are only filled in onCreateView. The summary updaters
     * dereference them, so they must not run before that.
     */
    private ListPreference kingdomCardNumPref;
    private ListPreference dismissCardPref;
    private ListPreference blackMarketSizePref;
    private ListPreference cardLanguagePref;
    private Preference buildPref;
    /**
     * The store that onResume registers this fragment on and onPause unregisters it from.
     */
    private SharedPreferences prefs;

    /**
     * The stored language string, which may be a marker such as "<NONE>" or "<CUSTOM>" or a
     * language name, goes to the application as is. Only after that is the summary rebuilt, so it
     * reflects the translation just selected.
     */
    private void applyCardLanguage() {
        String cardLang = getCardLanguage(getContext());
        getApp().selectTranslation(cardLang);

        updateCardLanguageSummary();
    }

    /**
     * The default comes from a bool resource and is used only when the key has never been written.
     */
    public static boolean getBoolPref(Context context, int keyId, int defaultId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean defaultValue = context.getResources().getBoolean(defaultId);
        String key = context.getResources().getString(keyId);
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getBlackMarketSize(Context context) {
        return getIntPref(context, R.string.pref_black_market_size_key, R.string.pref_black_market_size_default);
    }

    /**
     * "<NONE>" is the fallback, so a store with no language saved reads as "no translation".
     * isNoneCardLanguage then returns true.
     */
    public static String getCardLanguage(Context context) {
        return getStringPrefOrDefault(context, R.string.pref_cards_language_key, "<NONE>");
    }

    public static int getKingdomCardNum(Context context) {
        return getIntPref(context, R.string.pref_kingdom_card_num_key, R.string.pref_kingdom_card_num_default);
    }

    public static int getKingdomDismissCard(Context context) {
        return getIntPref(context, R.string.pref_kingdom_dismiss_card_key, R.string.pref_kingdom_dismiss_card_default);
    }

    public static boolean isKingdomCompact(Context context) {
        return getBoolPref(context, R.string.pref_kingdom_compact_key, R.bool.pref_kingdom_compact_default);
    }

    public static boolean isKingdomSaveOnShuffle(Context context) {
        return getBoolPref(context, R.string.pref_kingdom_save_on_shuffle_key, R.bool.pref_kingdom_save_on_shuffle_default);
    }

    public static boolean isKingdomShowUndo(Context context) {
        return getBoolPref(context, R.string.pref_kingdom_show_undo_key, R.bool.pref_kingdom_show_undo_default);
    }

    public static boolean isShowDefaultCardName(Context context) {
        return getBoolPref(context, R.string.pref_show_default_card_name_key, R.bool.pref_show_default_card_name_default);
    }

    public static boolean isShowListImages(Context context) {
        return getBoolPref(context, R.string.pref_show_list_images_key, R.bool.pref_show_list_images_default);
    }

    public static boolean isAlchemyCardNumber(Context context) {
        return getBoolPref(context, R.string.pref_alchemy_card_number_key, R.bool.pref_alchemy_card_number_default);
    }

    public static int getDarkAgesSheltersInclude(Context context) {
        return getIntPref(context, R.string.pref_dark_ages_shelters_include_key, R.string.pref_dark_ages_shelters_include_default);
    }

    public static int getEventsInclude(Context context) {
        return getIntPref(context, R.string.pref_events_include_key, R.string.pref_events_include_default);
    }

    public static int getProsperityColonyInclude(Context context) {
        return getIntPref(context, R.string.pref_prosperity_colony_include_key, R.string.pref_prosperity_colony_include_default);
    }

    /**
     * The default is a string resource, even for numeric settings, because list preferences store
     * their values as strings.
     */
    public static String getStringPref(Context context, int keyId, int defaultId) {
        String defaultValue = context.getResources().getString(defaultId);
        return getStringPrefOrDefault(context, keyId, defaultValue);
    }

    public static String getStringPrefOrDefault(Context context, int keyId, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(keyId);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Reads back what setIntPref or a ListPreference wrote. For example, a stored "10" returns 10.
     * A value that is not a decimal integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int getIntPref(Context context, int keyId, int defaultId) {
        return Integer.parseInt(getStringPref(context, keyId, defaultId));
    }

    public static boolean isCustomCardLanguage(Context context) {
        return "<CUSTOM>".equals(getCardLanguage(context));
    }

    public static boolean isNoneCardLanguage(Context context) {
        return "<NONE>".equals(getCardLanguage(context));
    }

    /**
     * Needs the fragment to be attached, since it goes through getActivity(). The cast holds only
     * if the app's application class is this package's Application.
     */
    private Application getApp() {
        return (Application) getActivity().getApplication();
    }

    /**
     * Two fixed entries come before the translations. For example, with three languages both
     * arrays have length 5: index 0 is the default label with value "<NONE>", index 1 is the
     * custom label with value "<CUSTOM>", and indices 2 to 4 use each name as both label and
     * value. Choosing a language therefore stores its plain name.
     */
    private void populateCardLanguages() {
        List<String> availableNames = getApp().getTranslationLanguages();
        final int TRANSLATION_OPTIONS = 2;

        CharSequence[] options = new CharSequence[availableNames.size() + TRANSLATION_OPTIONS];
        CharSequence[] values = new CharSequence[availableNames.size() + TRANSLATION_OPTIONS];

        options[0] = getString(R.string.pref_cards_language_default);
        options[1] = getString(R.string.pref_cards_language_custom);

        values[0] = "<NONE>";
        values[1] = "<CUSTOM>";

        int counter = TRANSLATION_OPTIONS;
        for (String name : availableNames) {
            options[counter] = name;
            values[counter] = name;
            counter++;
        }

        cardLanguagePref.setEntries(options);
        cardLanguagePref.setEntryValues(values);

        updateCardLanguageSummary();
    }

    private void showImportTranslationDialog() {
        ImportTranslationsDialog.newInstance(this).show(getParentFragmentManager(), "CardTranslationImportDialog");
    }

    private void showShareTranslationDialog() {
        ShareTranslationsDialog.newInstance(this).show(getParentFragmentManager(), "CardTranslationShareDialog");
    }

    /**
     * The size is parsed from the stored string. A value such as 8 is put into the format
     * resource, while -1 gets a fixed label.
     */
    private void updateBlackMarketSummary() {
        int blackMarketSize = getBlackMarketSize(getContext());
        // -1 stands for an unlimited black market
        if (-1 == blackMarketSize) {
            blackMarketSizePref.setSummary(getResources().getString(R.string.pref_black_market_size_unlimited));
        } else {
            String summaryFormat = getResources().getString(R.string.pref_black_market_size_summary_format);
            String summary = String.format(summaryFormat, Integer.valueOf(blackMarketSize));
            blackMarketSizePref.setSummary(summary);
        }
    }

    /**
     * Flag 0 asks the package manager for no extra package data; only versionName is used.
     */
    private void updateBuildSummary() {
        try {
            String buildVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            String summaryFormat = getResources().getString(R.string.pref_build_summary_format);
            String summary = String.format(summaryFormat, buildVersion);
            buildPref.setSummary(summary);
        } catch (PackageManager.NameNotFoundException e) {
            // leave the summary unchanged
        }
    }

    /**
     * The two markers are swapped for their readable labels. Any other value is a language name
     * and is shown as stored.
     */
    private void updateCardLanguageSummary() {
        String summary = getCardLanguage(getContext());

        if (summary.equals("<NONE>"))
            summary = getString(R.string.pref_cards_language_default);
        else if (summary.equals("<CUSTOM>"))
            summary = getString(R.string.pref_cards_language_custom);

        CardLibrary library = getApp().getCardDatabase();
        HashMap<String, String> translatedNames = library.translations;
        // This logs how many translated names the library holds against its total card count, with
        // a null map counted as 0. It does not affect the summary.
        Log.d("LANG", "setCardLanguageSummary: " + (translatedNames == null ? 0 : translatedNames.size()) + " out of " + library.getAllCards().size() + " names");

        cardLanguagePref.setSummary(summary);
    }

    /**
     * apply() updates the in-memory store at once and writes to disk in the background. Registered
     * listeners, including this fragment while it is resumed, are told of the change.
     */
    public static void setBoolPref(Context context, int keyId, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(context.getString(keyId), value)
                .apply();
    }

    /**
     * Ints are saved as strings so that getIntPref and the list preferences read the same
     * representation.
     */
    public static void setIntPref(Context context, int keyId, int value) {
        setStringPref(context, keyId, Integer.toString(value));
    }

    public static void setCustomCardLanguage(Context context) {
        setStringPref(context, R.string.pref_cards_language_key, "<CUSTOM>");
    }

    public static void setStringPref(Context context, int keyId, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getString(keyId), value)
                .apply();
    }

    /**
     * The stored number is used directly as an index into the entries array. For example, a stored
     * 1 shows entries[1]. A value outside the array's range would throw
     * ArrayIndexOutOfBoundsException.
     */
    private void updateDismissCardSummary() {
        int cardId = getKingdomDismissCard(getContext());
        String[] entries = getResources().getStringArray(R.array.pref_kingdom_dismiss_card_entries);

        dismissCardPref.setSummary(entries[cardId]);
    }

    private void updateKingdomCardNumSummary() {
        int cardNum = getKingdomCardNum(getContext());

        String summaryFormat = getResources().getString(R.string.pref_kingdom_card_num_summary_format);
        String summary = String.format(summaryFormat, Integer.valueOf(cardNum));

        kingdomCardNumPref.setSummary(summary);
    }

    /**
     * PreferenceFragmentCompat builds the hierarchy in onCreatePreferences during onCreate, before
     * this method. That is why findPreference can succeed here, ahead of the superclass building
     * the list view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        kingdomCardNumPref = findPreference(res.getString(R.string.pref_kingdom_card_num_key));
        dismissCardPref = findPreference(res.getString(R.string.pref_kingdom_dismiss_card_key));
        blackMarketSizePref = findPreference(res.getString(R.string.pref_black_market_size_key));
        cardLanguagePref = findPreference(res.getString(R.string.pref_cards_language_key));
        findPreference(res.getString(R.string.pref_import_translation_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showImportTranslationDialog();
                return true;
            }
        });
        findPreference(res.getString(R.string.pref_share_translation_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showShareTranslationDialog();
                return true;
            }
        });
        // The licenses entry uses this fragment's own onPreferenceClick. The import and share
        // entries above use separate anonymous listeners.
        findPreference(res.getString(R.string.pref_licenses_key)).setOnPreferenceClickListener(this);
        buildPref = findPreference(res.getString(R.string.pref_build_key));

        // Must come after cardLanguagePref is assigned, because it fills that preference's entries
        // and summary.
        populateCardLanguages();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no summary updates or language switches run
        // while the fragment is paused.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        // Every summary is refreshed before the listener is registered, so changes made while the
        // listener was off still show. The registration pairs with the unregister in onPause.
        super.onResume();
        updateKingdomCardNumSummary();
        updateDismissCardSummary();
        updateBlackMarketSummary();
        updateCardLanguageSummary();
        updateBuildSummary();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only the licenses preference is given this listener, so every click that reaches here opens
     * the licenses dialog from the raw notices resource.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        new LicensesDialog(getContext(), R.raw.notices_text).show();
        return true;
    }

    /**
     * When the text cannot be parsed into a map, the user sees an error toast. The method then
     * returns with neither the card database nor the stored language touched.
     */
    @Override
    public void onImport(String input, boolean replace) {
        HashMap<String, String> newTranslations = DataReader.parseTranslationMap(input);
        if (newTranslations == null) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.error_import_translation),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The cleaned map returned by the card database replaces the parsed one, and only the
        // cleaned map is loaded.
        newTranslations = getApp().getCardDatabase().cleanTranslationMap(newTranslations);

        // Without replace, the existing entries are merged in. A null result means the load went
        // through. Otherwise the returned language is shown in the error toast and the stored card
        // language is left unchanged.
        String language = getApp().getCardDatabase().loadTranslations(newTranslations, !replace);
        if (null == language) {
            // After a successful import the card language is switched to the custom marker, and
            // only then is storage flushed. It goes through the list preference so that its
            // shown choice follows and a later pick of another language is taken.
            cardLanguagePref.setValue("<CUSTOM>");
            getApp().flushStorage();
        } else {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.error_import_translation_duplicate, language),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The incoming key is compared with each known key resource in turn. Keys that are not listed,
     * such as the boolean display options, are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getResources().getString(R.string.pref_kingdom_card_num_key))) {
            updateKingdomCardNumSummary();
        } else if (key.equals(getResources().getString(R.string.pref_kingdom_dismiss_card_key))) {
            updateDismissCardSummary();
        } else if (key.equals(getResources().getString(R.string.pref_kingdom_compact_key))) {
            // The compact option has no summary. Its change is reported to the application with
            // setPageChanged(3, true) instead.
            getApp().setPageChanged(3, true);
        } else if (key.equals(getResources().getString(R.string.pref_black_market_size_key))) {
            updateBlackMarketSummary();
        } else if (key.equals(getResources().getString(R.string.pref_cards_language_key))) {
            // A language change applies the translation before the summary is refreshed.
            applyCardLanguage();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Builds the whole preference tree from the XML resource. rootKey is passed through so a
        // sub-screen can be shown when one is requested.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * The application formats the translations, either all of them or a narrower set depending on
     * includeAll. A null result means there is nothing to share, and the user sees an error toast.
     */
    @Override
    public void onShare(boolean includeAll) {
        String data = getApp().formatTranslations(includeAll);
        if (data == null) {
            Toast.makeText(getContext(), R.string.error_share_translation, Toast.LENGTH_LONG).show();
        } else {
            // The stored language value is passed to the share helper unchanged, so it may be a
            // marker string rather than a language name.
            String language = getCardLanguage(getContext());
            AppUtils.shareText(getContext(), language, data);
        }
    }
}
