/*
 * Serves search-box suggestions from the app's card library as a read-only content provider. query
 * accepts only the registered suggest paths, takes the search text from the URI, and builds an
 * in-memory cursor with rows in this order: matching cards, built-in games, custom games, then
 * remaining groups. Each row carries an icon, a title, a subtitle, the item's name as the query
 * text, and a kind tag (Card, Game, MyGame or Group) in the intent extra data column, so whatever
 * handles the chosen suggestion can tell which kind of item was picked. Insert, update and delete
 * always throw UnsupportedOperationException.
 */
package com.velnerio.apps.jackofalldominion.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;

import java.util.Collection;
import java.util.Locale;

public class SearchSuggestionProvider extends ContentProvider {
    public static final String AUTHORITY = "com.velnerio.apps.jackofalldominion.search_suggestion_provider";

    private static final String SUGGESTION_DATA_TYPE = SearchManager.SUGGEST_MIME_TYPE;

    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");

    private static final String CARD_ICON = Uri.parse("android.resource://com.velnerio.apps.jackofalldominion/" + R.drawable.icon_supply_deck).toString();
    private static final String HORSE_ICON = Uri.parse("android.resource://com.velnerio.apps.jackofalldominion/" + R.drawable.icon_horse).toString();
    private static final String GROUP_ICON = Uri.parse("android.resource://com.velnerio.apps.jackofalldominion/" + R.drawable.icon_group).toString();
    private static final String GAME_ICON = Uri.parse("android.resource://com.velnerio.apps.jackofalldominion/" + R.drawable.icon_game).toString();

    /**
     * Every addRow array below must list its values in exactly this column order.
     */
    private static final String[] COLUMNS= {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
    };

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Both the bare suggest path and the path with one trailing segment map to code 1, the
        // only code getType and query accept; any other URI matches NO_MATCH and is rejected with
        // an exception.
        URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, 1);
        URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Only suggestion URIs get a MIME type; any other URI throws instead of returning null.
        if (URI_MATCHER.match(uri) == 1) {
            return SUGGESTION_DATA_TYPE;
        }

        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; the card library is fetched from the Application context on
        // each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (URI_MATCHER.match(uri) == 1) {
            // The segment after the suggest path is taken as the search text, or "" for the bare
            // path, and lowercased with the device locale before any library search sees it.
            String query = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment().toLowerCase(Locale.getDefault()) : "";
            return this.searchCursor(query);
        }

        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private MatrixCursor searchCursor(String query) {
        // The 1 is only the initial row capacity; the cursor grows as rows are added.
        MatrixCursor result = new MatrixCursor(COLUMNS, 1);
        // The provider's context is cast to the app's Application class to reach the card
        // database.
        CardLibrary library = ((Application)getContext()).getCardDatabase();
        // The id counts up from 1 across all four kinds of rows, so ids stay unique within one
        // cursor; for example, two cards and one built-in game get ids 1, 2 and 3.
        int id = 0;
        Collection<Card> cards = library.findCards(query);
        for (Card card : cards) {
            id += 1;
            String idColumn = Integer.valueOf(id).toString();
            String titleColumn = card.buildLabel(getContext(), false, true).toString();
            // The card named Horse gets its own icon; every other card uses the supply deck icon.
            if (card.getName().equals("Horse")) {
                result.addRow(new String[]{idColumn, HORSE_ICON, titleColumn, card.getTypeText(), card.getName(), "Card"});
            } else {
                result.addRow(new String[]{idColumn, CARD_ICON, titleColumn, card.getTypeText(), card.getName(), "Card"});
            }
        }

        // This collection is kept in a variable because the final group search subtracts it.
        Collection<CardGroup> builtInGroups = library.searchBuiltInGroups(query);

        for (CardGroup group : builtInGroups) {
            id += 1;
            result.addRow(new String[]{Integer.valueOf(id).toString(), GAME_ICON, group.getDisplayName(), group.getDescription(), group.getName(), "Game"});
        }

        Collection<CardGroup> customGroups = library.searchCustomGroups(query);
        for (CardGroup group : customGroups) {
            id += 1;
            result.addRow(new String[]{Integer.valueOf(id).toString(), GAME_ICON, group.getDisplayName(), group.getDescription(), group.getName(), "MyGame"});
        }

        // Groups already listed as games are not repeated.
        Collection<CardGroup> groups = library.searchAllGroups(query);
        // Only built-in groups are subtracted here; the custom groups listed above are not.
        groups.removeAll(builtInGroups);

        for (CardGroup group : groups) {
            id += 1;
            // Remaining groups use the group icon and the Group tag, unlike the game rows above.
            result.addRow(new String[]{Integer.valueOf(id).toString(), GROUP_ICON, group.getDisplayName(), group.getDescription(), group.getName(), "Group"});
        }

        return result;
    }
}
