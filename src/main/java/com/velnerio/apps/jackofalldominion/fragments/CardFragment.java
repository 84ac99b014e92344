/*
 * Builds the detail page for one card whose name arrives in the fragment arguments; it looks the
 * card up in the app's card library, inflates a night or normal layout, and fills the stripes,
 * name, set, rules text, cost badges, type line, artwork, treasure badge and action buttons. The
 * rules text is parsed line by line from a small markup, where `___` makes a separator, `^…^`
 * makes a large line, `*`/`**` mark italic and bold, and `[n Word]` becomes an inline symbol
 * image. The three buttons change kingdom, blacklist and favourite state held by the Application,
 * and each icon is read back from that state so it matches it. Once Glide delivers the artwork, a
 * Palette swatch recolours the header, toolbar and navigation icon. Taps on the dismiss area
 * finish the activity, and the "more cards" label opens the related pile or card in the hosting
 * GameActivity.
 */
package com.velnerio.apps.jackofalldominion.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.GameActivity;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.data.CardTextUtils;
import com.velnerio.apps.jackofalldominion.data.KingdomSolver;
import com.velnerio.apps.jackofalldominion.data.RuleSet;
import com.velnerio.apps.jackofalldominion.data.cards.Card;
import com.velnerio.apps.jackofalldominion.data.cards.CardGroup;
import com.velnerio.apps.jackofalldominion.data.cards.CardLibrary;
import com.velnerio.apps.jackofalldominion.data.cards.NamedEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardFragment extends Fragment implements View.OnClickListener {

    /**
     * Rounding radius for the card artwork, 8dp converted to pixels once when the class loads; it
     * is applied after the centre crop in setCardImage.
     */
    private static final int cornerRadius = AppUtils.dpToPx(8);

    /**
     * Resolved in onCreateView from the "card" argument; the icon getters, the toggles and the
     * palette listener all read this field, so they must only run after onCreateView.
     */
    private Card card;

    /**
     * View references looked up in onCreateView; the code null-checks the add button and the two
     * treasure views because not every layout contains them.
     */
    private View stripe1View;
    private View stripe2View;
    private View headerView;
    private TextView cardNameView;
    private TextView cardSetView;
    private ImageView cardImageView;
    private ImageView cardBaseView;
    private ImageButton addCardButton;
    private ImageButton blacklistButton;
    private ImageButton favoriteButton;
    private LinearLayout cardContentLayout;
    private TextView moreCardsView;
    private TextView costView;
    private TextView costPotionView;
    private TextView cardTypeView;
    private View treasureBgView;
    private TextView treasureView;

    /**
     * Starts as off_white and is replaced by the palette swatch's title text colour once the
     * artwork's palette is generated; tintNavigationIcon always uses the current value.
     */
    private @ColorInt int toolbarIconColor;

    /**
     * Pixel sizes set in onCreateView: 24dp icons for normal text lines, 32dp icons for `^`-marked
     * lines, and a 96dp square for number badges and the Potion image.
     */
    private int smallIconSize;
    private int largeIconSize;
    private int treasureSize;

    private Application app;

    /**
     * Stores only the card name under "card"; onCreateView reads that key back and resolves the
     * Card through the app's card library, so the name must match a library entry.
     */
    public static CardFragment newInstance(String card) {
        CardFragment cardFragment = new CardFragment();

        Bundle args = new Bundle();
        args.putString("card", card);
        cardFragment.setArguments(args);

        return cardFragment;
    }

    /**
     * The toolbar is optional; its background takes the colour of the app's current page category,
     * and its back arrow closes the whole activity rather than popping a back stack.
     */
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbar.setTitle(null);
            toolbar.setBackgroundColor(CardTextUtils.colorForCategory(getResources(), app.getCurrentPage()));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            // Runs during onCreateView, before any palette exists, so the first tint is the
            // off_white default.
            tintNavigationIcon(toolbar);
        }
    }

    /**
     * Reads the icon back from the toolbar, tints it and sets it again; the palette callback calls
     * this a second time after changing toolbarIconColor.
     */
    private void tintNavigationIcon(Toolbar toolbar) {
        Drawable menuIcon = toolbar.getNavigationIcon();
        menuIcon = AppUtils.tintDrawable(menuIcon, toolbarIconColor, true);
        toolbar.setNavigationIcon(menuIcon);
    }

    /**
     * Loads the symbol drawable as a bitmap and scales it to a sizePx square without filtering, so
     * it sits inline with text of the matching size; the symbol pattern admits only four words, so
     * coinResId is never 0 here.
     */
    private Bitmap pickCoinBitmap(int coinResId, int sizePx) {
        Bitmap coin = null;
        if (R.drawable.ic_circle_coin_color == coinResId && (smallIconSize == sizePx || largeIconSize == sizePx)) {
            coin = AppUtils.loadBitmap(getActivity(), R.drawable.ic_circle_coin_color);
        } else {
            coin = AppUtils.loadBitmap(getActivity(), coinResId);
        }
        return Bitmap.createScaledBitmap(coin, sizePx, sizePx, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Application holds the card library, the collection rules and the current kingdom
        // that every other method reads.
        app = (Application) getActivity().getApplication();

        @ColorRes int color = R.color.off_white; // default, if no palette
        toolbarIconColor = ContextCompat.getColor(getContext(), color);

        smallIconSize = AppUtils.dpToPx(24);
        largeIconSize = AppUtils.dpToPx(32);
        treasureSize = AppUtils.dpToPx(96);

        Bundle args = getArguments();
        String cardName = args.getString("card");
        CardLibrary cardLibrary = app.getCardDatabase();
        // The card must be resolved before the layout is chosen, because night cards use their own
        // layout.
        card = cardLibrary.getCard(cardName);

        // Inflate the layout for this fragment
        int layoutRes = card.isNight() ? R.layout.card_night_layout : R.layout.card_layout;
        View view = inflater.inflate(layoutRes, container, false);

        stripe1View = view.findViewById(R.id.stripe1_view);
        stripe2View = view.findViewById(R.id.stripe2_view);
        headerView = view.findViewById(R.id.header_view);
        cardNameView = view.findViewById(R.id.cardName_textView);
        cardSetView = view.findViewById(R.id.cardSet_textView);
        cardImageView = view.findViewById(R.id.card_imageView);
        cardBaseView = view.findViewById(R.id.cardBase_imageView);
        addCardButton = view.findViewById(R.id.addCard_imageView);
        blacklistButton = view.findViewById(R.id.blacklist_imageView);
        favoriteButton = view.findViewById(R.id.favorite_imageView);
        cardContentLayout = view.findViewById(R.id.cardContent_layout);
        moreCardsView = view.findViewById(R.id.moreCards_textView);
        cardTypeView = view.findViewById(R.id.cardType_textView);
        costView = view.findViewById(R.id.cost_textView);
        costPotionView = view.findViewById(R.id.costPotion_textView);
        treasureBgView = view.findViewById(R.id.treasure_bg_imageView);
        treasureView = view.findViewById(R.id.treasure_textView);

        // The order matters: app and toolbarIconColor must be set before the toolbar is tinted,
        // and every view field above must be found before the setters below write into it.
        setupToolbar(view);

        setStripes(card);
        setCardName(card);
        setCardSet(card);

        // Appends the rules-text views into cardContentLayout; the surrounding setters only fill
        // fixed views.
        addCardDetails(card);

        setCostViews(card);
        setCardTypeText(card);
        setCardImage(card);
        setTreasureButton(card);
        setupButtons(card);

        // Both views route to this fragment's onClick, which switches on the view id.
        View clickToDismissView = view.findViewById(R.id.clickToDismiss_view);
        clickToDismissView.setOnClickListener(this);

        moreCardsView.setOnClickListener(this);

        // Without this, onPrepareOptionsMenu would not be called and the button icons would not
        // follow state changes made elsewhere.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Layouts without an add button get no buttons at all. Otherwise KingdomSolver decides whether
     * this card may join a kingdom: if it may, the icons are drawn from current state, and each
     * click toggles the state and then redraws only that button. If it may not, all three buttons
     * and their row are hidden. The blacklist and favourite buttons are taken to exist whenever
     * the add button does.
     */
    private void setupButtons(Card card) {
        if (null == addCardButton) {
            return;
        }

        RuleSet ruleSet = app.getCollection();
        KingdomSolver kingdomSolver = new KingdomSolver();
        if (kingdomSolver.canAddCard(app.getCardDatabase(), ruleSet, card)) {
            refreshButtons();

            TooltipCompat.setTooltipText(addCardButton, addCardButton.getContentDescription());
            addCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCardInKingdom();
                    addCardButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getAddCardIconRes()));
                }
            });

            TooltipCompat.setTooltipText(blacklistButton, blacklistButton.getContentDescription());
            blacklistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBlacklisted();
                    blacklistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getBlacklistIconRes()));
                }
            });

            TooltipCompat.setTooltipText(favoriteButton, favoriteButton.getContentDescription());
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFavorite();
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getFavoriteIconRes()));
                }
            });
        } else {
            favoriteButton.setEnabled(false);
            // INVISIBLE rather than GONE keeps the row's space, so the content below does not move
            // up.
            favoriteButton.setVisibility(View.INVISIBLE);

            addCardButton.setEnabled(false);
            addCardButton.setVisibility(View.INVISIBLE);

            blacklistButton.setEnabled(false);
            blacklistButton.setVisibility(View.INVISIBLE);

            // the row that holds the buttons also holds their words
            ((View) addCardButton.getParent()).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The host refreshes its menu after an undo: the shown card's buttons follow the state.
        refreshButtons();
    }

    /**
     * Redraws all three icons from the Application's state; it is called at setup, on every menu
     * prepare and after the palette is ready.
     */
    private void refreshButtons() {
        if (null == addCardButton) {
            return;
        }

        addCardButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getAddCardIconRes()));
        blacklistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getBlacklistIconRes()));
        favoriteButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getFavoriteIconRes()));
    }

    /**
     * A null kingdom counts as not containing the card, so the add icon shows; toggleCardInKingdom
     * uses the same test, so the icon and the action agree.
     */
    private int getAddCardIconRes() {
        CardGroup kingdom = app.getKingdom();
        return kingdom != null && kingdom.containsCard(card)
                ? R.drawable.ic_playlist_remove_white
                : R.drawable.ic_playlist_add_white;
    }

    /**
     * Filled icon when the collection's blacklist holds the card, outline icon otherwise.
     */
    private int getBlacklistIconRes() {
        RuleSet ruleSet = app.getCollection();

        return ruleSet.getBlacklistedCards().contains(card)
                ? R.drawable.ic_cancel_white
                : R.drawable.ic_cancel_outline_white;
    }

    /**
     * Filled star when the library lists the card among my cards, hollow star otherwise.
     */
    private int getFavoriteIconRes() {
        CardLibrary cardLibrary = app.getCardDatabase();
        return cardLibrary.isInMyCards(card)
                ? R.drawable.ic_star_white
                : R.drawable.ic_star_border_white;
    }

    /**
     * The two combined cards are shown as their two halves: addSplitTypeLines re-enters this
     * method for each half, which then takes the normal branch. Every other card gets an optional
     * Potion image, then its treasure and victory numbers and text lines in a name-dependent
     * order, then the more-cards label. For a split card the right half's label call runs last, so
     * its result is the one left showing.
     */
    private void addCardDetails(Card card) {
        Resources resources = getResources();

        String name = card.getName();
        if (card.getName().equals("Deluded/Envious")) {
            addSplitTypeLines("Deluded", "Envious");
        } else if (card.getName().equals("Miserable/Twice Miserable")) {
            addSplitTypeLines("Miserable", "Twice Miserable");
        } else {
            if (name.equals("Potion")) {
                // The Potion image is a 96dp square placed before all other content lines.
                ImageView imageView = new ImageView(cardContentLayout.getContext());
                imageView.setLayoutParams(new ViewGroup.LayoutParams(treasureSize, treasureSize));
                imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flask_large_color));
                cardContentLayout.addView(imageView);
            }

            // For these cards the text lines come before the treasure and victory values
            boolean victoryFirst = name.equals("Great Hall") ||
                    name.equals("Nobles") || name.equals("Island") ||
                    name.equals("Dame Josephine") || name.equals("Small Castle") ||
                    name.equals("Opulent Castle") || name.equals("Mill") ||
                    name.equals("Distant Shore") || name.equals("Stronghold");

            // For example, a treasure not in the list above shows its coin badge first and then
            // its text, while "Great Hall" shows its text first and then its victory number.
            if (!victoryFirst) {
                addTreasureLine(card);
                addVictoryLine(card);
            }

            addTextLines(card);

            if (victoryFirst) {
                addTreasureLine(card);
                addVictoryLine(card);
            }

            updateMoreCardsLabel(card);
        }
    }

    /**
     * A null text from CardTextUtils hides the label with GONE, so it takes no space and cannot be
     * tapped.
     */
    private void updateMoreCardsLabel(Card card) {
        Context context = getActivity();
        String moreCardsText = CardTextUtils.buildSeeCardText(context, card);
        if (null != moreCardsText) {
            moreCardsView.setText(moreCardsText);
            moreCardsView.setVisibility(View.VISIBLE);
        } else {
            moreCardsView.setVisibility(View.GONE);
        }
    }

    /**
     * Lays out a title line, a blank line and the details for each half, with two blank lines
     * between the halves. Both titles use the night flag of the shown card, not of the halves, and
     * each half is looked up in the library by its exact name.
     */
    private void addSplitTypeLines(String card1, String card2) {
        boolean night = card.isNight();

        Card leftCard = app.getCardDatabase().getCard(card1);
        addTextView(R.layout.text_view_plus, leftCard.getDisplayName(), night);
        addBlankLine(R.layout.text_view_normal);
        addCardDetails(leftCard);

        addBlankLine(R.layout.text_view_normal);
        addBlankLine(R.layout.text_view_normal);

        Card rightCard = app.getCardDatabase().getCard(card2);
        addTextView(R.layout.text_view_plus, rightCard.getDisplayName(), night);
        addBlankLine(R.layout.text_view_normal);
        addCardDetails(rightCard);
    }

    private void addBlankLine(@LayoutRes int layoutRes) {
        // Inflated without a parent; the view takes its size from cardContentLayout when it is
        // added.
        TextView textView = (TextView) getActivity().getLayoutInflater().inflate(layoutRes, null);
        textView.setText("");
        cardContentLayout.addView(textView);
    }

    /**
     * Only treasures get a coin number: positive values always, and zero only for "Horn of
     * Plenty". For example, a treasure worth 0 with any other name adds nothing.
     */
    private void addTreasureLine(Card card) {
        boolean isTreasure = card.isTreasure();
        int coins = card.getCoinValue();

        String cardName = card.getName();
        if (isTreasure && (coins > 0 || cardName.equals("Horn of Plenty"))) {
            addNumberView(coins, R.layout.text_view_treasure);
        }
    }

    /**
     * A positive value uses the victory layout, with an extra blank line before it for "Harem"; a
     * negative value uses the curse layout, so -1 shows as "-1"; a zero value adds nothing except
     * for "Overgrown Estate", which shows "0".
     */
    private void addVictoryLine(Card card) {
        int victoryPoints = card.getVictoryPointValue();
        if (victoryPoints > 0) {
            if (card.getName().equals("Harem")) {
                addBlankLine(R.layout.text_view_normal);
            }
            addNumberView(victoryPoints, R.layout.text_view_victory);
        } else if (victoryPoints < 0) {
            addNumberView(victoryPoints, R.layout.text_view_curse);
        } else if (card.getName().equals("Overgrown Estate")) {
            addNumberView(0, R.layout.text_view_victory);
        }
    }

    /**
     * An empty description adds no views. Each line is trimmed and becomes one separator or one
     * text view. Spans are set at offsets in the unmodified line, and the asterisk markers are
     * only removed at the end, so both regex passes see the same offsets.
     */
    private void addTextLines(Card card) {
        String cardText = card.getDescription();
        if (cardText.length() == 0) {
            return;
        }

        boolean night = card.isNight();

        String[] cardLines = cardText.split("\n");
        // Group 1 captures one or two asterisks and `\1` requires the same marker to close, with
        // the shortest text between them: "**Gain**" becomes bold "Gain", and "*this turn*"
        // becomes italic "this turn".
        Pattern boldPattern = Pattern.compile("(\\*\\*?)(.+?)\\1");
        // Matches a bracketed symbol word with an optional single digit and space: "[2 Coin]"
        // gives group 1 "2 " and group 2 "Coin", and "[Potion]" leaves group 1 unmatched. A
        // two-digit amount does not fit the pattern, so it stays as plain text.
        Pattern symbolPattern = Pattern.compile("\\[(\\d )?(Coin|Debt|VP|Potion)]");
        for (String cardLine : cardLines) {
            cardLine = cardLine.trim();

            if (cardLine.equals("___")) {
                addSeparatorView();
                continue;
            }

            int sizePx = smallIconSize;

            @LayoutRes int layoutRes = R.layout.text_view_normal;
            // A caret-wrapped line loses its carets and uses the larger layout and icons: "^+1
            // Card^" becomes "+1 Card" at 32dp.
            if (cardLine.startsWith("^") && cardLine.endsWith("^")) {
                layoutRes = R.layout.text_view_plus;
                sizePx = largeIconSize;
                cardLine = cardLine.substring(1, cardLine.length() - 1);
            }

            Matcher boldMatcher = boldPattern.matcher(cardLine);
            SpannableStringBuilder lineBuilder = new SpannableStringBuilder(cardLine);

            List<Pair<Integer, Integer>> stripRanges = new ArrayList<>();
            while (boldMatcher.find()) {

                int bStart = boldMatcher.start(2);
                int bEnd = boldMatcher.end(2);
                // The marker length decides the style: in "**x**" group 2 starts two characters
                // after the match, which gives bold, and in "*x*" it starts one character after,
                // which gives italic.
                if (bStart - boldMatcher.start() > 1) { // double
                    lineBuilder.setSpan(new StyleSpan(Typeface.BOLD), bStart, bEnd, 0);
                } else {
                    lineBuilder.setSpan(new StyleSpan(Typeface.ITALIC), bStart, bEnd, 0);
                }
                // Records the opening and closing markers so they can be cut out after every span
                // is in place.
                stripRanges.add(new Pair<>(boldMatcher.start(), bStart));
                stripRanges.add(new Pair<>(bEnd, boldMatcher.end()));
            }

            Matcher symbolMatcher = symbolPattern.matcher(cardLine);
            while (symbolMatcher.find()) {

                String amount = "";
                @DrawableRes int coinResId = 0;
                @ColorRes int amountColor = 0;

                // start(1) is -1 when the optional amount is absent; otherwise the trailing space
                // is dropped, so "[3 Debt]" gives amount "3".
                if (symbolMatcher.start(1) >= 0) {
                    amount = cardLine.substring(symbolMatcher.start(1), symbolMatcher.end(1) - 1);
                }

                String word = cardLine.substring(symbolMatcher.start(2), symbolMatcher.end(2));
                switch (word) {
                    case "Coin":
                        amountColor = R.color.coin_text;
                        coinResId = R.drawable.ic_circle_coin_color;
                        break;

                    case "Debt":
                        amountColor = R.color.off_white;
                        coinResId = R.drawable.ic_hexagon_color;
                        break;

                    case "VP":
                        amountColor = R.color.off_white;
                        coinResId = R.drawable.ic_shield_color;
                        break;

                    case "Potion":
                        amountColor = R.color.off_white;
                        coinResId = R.drawable.ic_flask_color;
                        break;

                    default:
                        amountColor = 0;
                        coinResId = 0;
                        break;
                }

                Bitmap coin = pickCoinBitmap(coinResId, sizePx);
                if (amount.length() > 0) {
                    // The amount is painted onto the scaled symbol bitmap in the word's colour,
                    // for example coin_text for "Coin" and off_white for the others.
                    coin = AppUtils.drawTextOnBitmap(getContext(), coin, amount, sizePx, amountColor);
                }

                ImageSpan imageSpan = new ImageSpan(getActivity(), coin);
                int flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
                // The image span covers the whole bracketed token, so "[2 Coin]" is drawn as one
                // symbol in place of its eight characters.
                lineBuilder.setSpan(imageSpan, symbolMatcher.start(), symbolMatcher.end(), flag);
            }

            // A line starting with "Heirloom:" gets the treasure colour behind the full line; the
            // test runs on the line with its markers still present.
            if (cardLine.startsWith("Heirloom:")) {
                BackgroundColorSpan backgroundColorSpan =
                        new BackgroundColorSpan(getResources().getColor(R.color.treasure));
                lineBuilder.setSpan(backgroundColorSpan, 0, lineBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Remove the markup from the end backwards so earlier offsets stay valid
            for (int ii = stripRanges.size() - 1; ii >= 0; --ii) {
                Pair<Integer, Integer> pair = stripRanges.get(ii);
                lineBuilder.replace(pair.first, pair.second, "");
            }

            addSpannableView(layoutRes, lineBuilder, night);
        }
    }

    /**
     * Separator lines come from the `___` marker and are added as an image view in place of text.
     */
    private void addSeparatorView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ImageView iView = (ImageView) inflater.inflate(R.layout.image_view_separator, null);
        cardContentLayout.addView(iView);
    }

    /**
     * Night cards force off_white text over whatever colour the inflated layout sets; this
     * plain-string variant is used for the split-card titles.
     */
    private void addTextView(@LayoutRes int layoutRes, String text, boolean night) {
        TextView textView = (TextView) getActivity().getLayoutInflater().inflate(layoutRes, null);
        textView.setText(text);

        if (night) {
            @ColorRes int colorRes = R.color.off_white;
            textView.setTextColor(getResources().getColor(colorRes));
        }
        cardContentLayout.addView(textView);
    }

    /**
     * Same as addTextView but keeps the bold, italic, image and background spans built in
     * addTextLines.
     */
    private void addSpannableView(@LayoutRes int layoutRes, Spannable text, boolean night) {
        TextView textView = (TextView) getActivity().getLayoutInflater().inflate(layoutRes, null);
        textView.setText(text);
        if (night) {
            @ColorRes int colorRes = R.color.off_white;
            textView.setTextColor(getResources().getColor(colorRes));
        }
        cardContentLayout.addView(textView);
    }

    /**
     * The layout passed in supplies the badge look (treasure, victory or curse), and every badge
     * is a fixed 96dp square showing the signed number.
     */
    private void addNumberView(int number, @LayoutRes int layoutRes) {
        TextView textView = (TextView) getActivity().getLayoutInflater().inflate(layoutRes, null);
        textView.setLayoutParams(new ViewGroup.LayoutParams(treasureSize, treasureSize));
        String numberStr = Integer.valueOf(number).toString();
        textView.setText(numberStr);
        cardContentLayout.addView(textView);
    }

    /**
     * The first matching kind wins, so a night card that is also an attack gets the shelter
     * colour. Artifacts and projects keep the debt_bg default, and all other non-kingdom kinds are
     * italic. Plain night cards are off_white and everything else is black.
     */
    private void setCardName(Card card) {
        boolean italics = false;
        @ColorRes int color = R.color.debt_bg;

        if (card.isAttack()) {
            color = (card.isNight() ? R.color.shelter : R.color.attack);
        } else if (card.isEvent()) {
            italics = true;
            color = R.color.event;
        } else if (card.isLandmark()) {
            italics = true;
            color = R.color.victory_bold;
        } else if (card.isHex()) {
            italics = true;
            color = R.color.curse_bold;
        } else if (card.isBoon()) {
            italics = true;
            color = R.color.duration_bold;
        } else if (card.isState()) {
            italics = true;
            color = R.color.night_background;
        } else if (card.isArtifact() || card.isProject()) {
            italics = true;
        } else if (card.isWay()) {
            italics = true;
            color = R.color.way_bold;
        } else if (card.isAlly()) {
            italics = true;
            color = R.color.ally_bold;
        } else if (card.isNight()) {
            color = R.color.off_white;
        } else {
            color = android.R.color.black;
        }

        cardNameView.setTextColor(ContextCompat.getColor(getContext(), color));
        if (italics) {
            // The style argument decides the final face: BOLD_ITALIC for the italic kinds, BOLD
            // for the rest.
            cardNameView.setTypeface(Typeface.create(cardNameView.getTypeface(), Typeface.ITALIC), android.graphics.Typeface.BOLD_ITALIC);
        } else {
            cardNameView.setTypeface(Typeface.create(cardNameView.getTypeface(), Typeface.NORMAL), android.graphics.Typeface.BOLD);
        }
        cardNameView.setText(card.buildLabel(getContext(), true, false));
    }

    private void setCardSet(Card card) {
        // The expansion name is shown after CardTextUtils trims its suffix.
        String text = CardTextUtils.stripExpansionSuffix(card.getExpansionDisplayName());
        cardSetView.setText(text);
    }

    /**
     * A missing image id (0) falls back to the glitched drawable. Base cards draw into the base
     * image view and all others into the card image view. Glide centre-crops before rounding, so
     * the corners apply to the visible crop, and the listener starts palette generation once the
     * image is ready.
     */
    private void setCardImage(final Card card) {
        int resId = card.getImageResId(getContext());
        if (0 == resId) {
            resId = R.drawable.glitched;
        }

        ImageView imageView;
        if (app.isBaseCard(card)) {
            imageView = cardBaseView;
        } else {
            imageView = cardImageView;
        }

        RequestOptions options = new RequestOptions()
                .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(cornerRadius));

        CardImageListener cardImageListener = new CardImageListener();
        Glide.with(this)
                .load(resId)
                .apply(options)
                .listener(cardImageListener)
                .into(imageView);

        Uri cardUrl = card.getWikiUri();
        if (null != cardUrl) {
            // A long press opens the card's wiki page only when the card has one; a null URI
            // leaves long press unhandled.
            imageView.setOnLongClickListener(v -> {
                return openUri(cardUrl, v);
            });
        }
    }

    /**
     * Sends a browsable ACTION_VIEW intent for the URI and returns true so the long press counts
     * as consumed.
     */
    private boolean openUri(Uri cardUrl, View v) {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setData(cardUrl);
        startActivity(browserIntent);
        return true;
    }

    /**
     * One colour fills both stripes, with white replaced by transparent; two or more colours use
     * the first two; none leaves both transparent. For example, two colour ids give a distinct
     * colour to each stripe.
     */
    private void setStripes(Card card) {
        List<Integer> colors = card.getColorResIds();
        int color1, color2;

        Resources resources = getResources();
        if (1 == colors.size()) {
            int colorCircle = colors.get(0);
            if (colorCircle == android.R.color.white) {
                colorCircle = android.R.color.transparent;
            }
            color1 = color2 = resources.getColor(colorCircle);
        }  else if (colors.size() > 1) {
            color1 = resources.getColor(colors.get(0));
            color2 = resources.getColor(colors.get(1));
        } else {
            color1 = color2 = resources.getColor(android.R.color.transparent);
        }

        stripe1View.setBackgroundColor(color1);
        stripe2View.setBackgroundColor(color2);
    }

    /**
     * Layouts without the treasure views skip this. Every treasure except "Crown" shows the badge:
     * a positive value shows on a coin, the zero-value cases get "0", "x2" or a bare flask by
     * name, and any other zero-value treasure shows "?". Non-treasures hide the badge with GONE.
     */
    private void setTreasureButton(Card card) {
        if (null == treasureBgView ||
            null == treasureView) {
            return;
        }

        String name = card.getName();
        if (card.isTreasure() && !name.equals("Crown")) {
            treasureBgView.setVisibility(View.VISIBLE);
            treasureView.setVisibility(View.VISIBLE);

            int coins = card.getCoinValue();
            if (coins > 0) {
                treasureView.setBackgroundResource(R.drawable.ic_circle_coin_color);
                treasureView.setText("" + coins);
            } else {
                switch (name) {
                    case "Ducat":
                    case "Horn of Plenty":
                    case "Sunken Treasure":
                        treasureView.setBackgroundResource(R.drawable.ic_circle_coin_color);
                        treasureView.setText("0");
                        break;

                    case "Fortune":
                        treasureView.setBackgroundResource(R.drawable.ic_circle_coin_color);
                        treasureView.setText("x2");
                        break;

                    case "Potion":
                        treasureView.setBackgroundResource(R.drawable.ic_flask_color);
                        treasureView.setText("");
                        break;

                    default:
                        treasureView.setBackgroundResource(R.drawable.ic_circle_coin_color);
                        treasureView.setText("?");
                        break;
                }
            }
        } else {
            treasureBgView.setVisibility(View.GONE);
            treasureView.setVisibility(View.GONE);
        }
    }

    private void setCardTypeText(Card card) {
        cardTypeView.setText(card.getTypeText());
    }

    /**
     * Rule cards hide both badges. Otherwise costView shows the cost text on a coin, and the
     * second badge adds either a flask or a debt hexagon. A zero-coin potion cost shows only a
     * flask, and a zero-coin debt cost shows the debt number on a white-text hexagon. For example,
     * cost 4 with debt 0 and no potion gives one coin badge with the second view GONE.
     */
    private void setCostViews(Card card) {
        if (card.isRuleCard()) {
            costView.setVisibility(View.GONE);
            costPotionView.setVisibility(View.GONE);
            return;
        }

        Resources resources = getResources();
        int cost = card.getCost();
        int debt = card.getDebt();

        // The text and colour are set before the branches, so the zero-cost potion case keeps
        // getCostText on its flask.
        costView.setText(card.getCostText());
        costView.setTextColor(resources.getColor(R.color.coin_text));

        if (card.isPotion()) {
            if (cost == 0) {
                costView.setBackgroundResource(R.drawable.ic_flask_color);
                costPotionView.setVisibility(View.GONE);
                return;
            } else {
                costPotionView.setBackgroundResource(R.drawable.ic_flask_color);
                costPotionView.setText("");
                costPotionView.setVisibility(View.VISIBLE);
            }
        } else {
            if (debt > 0) {
                if (cost == 0) {
                    costView.setBackgroundResource(R.drawable.ic_hexagon_color);
                    costView.setText("" + debt);
                    costView.setTextColor(resources.getColor(R.color.off_white));
                    costPotionView.setVisibility(View.GONE);
                    return;
                } else {
                    costView.setBackgroundResource(R.drawable.ic_circle_coin_color);
                    costView.setVisibility(View.VISIBLE);

                    costPotionView.setBackgroundResource(R.drawable.ic_hexagon_color);
                    costPotionView.setText("" + debt);
                    costPotionView.setVisibility(View.VISIBLE);
                    return;
                }
            }

            costPotionView.setVisibility(View.GONE);
        }
        costView.setBackgroundResource(R.drawable.ic_circle_coin_color);
    }

    /**
     * Uses the same null-safe membership test as getAddCardIconRes, then shows the app's kingdom
     * summary only when it is non-empty. The host activity must be a GameActivity.
     */
    private void toggleCardInKingdom() {
        CardGroup kingdom = app.getKingdom();
        if (kingdom != null && kingdom.containsCard(card)) {
            app.removeKingdomCard(card);
        } else {
            app.addKingdomCard(card);
        }

        SpannableStringBuilder message = app.buildSummary(true);
        if (message.length() > 0) {
            GameActivity gameActivity = (GameActivity) getActivity();
            gameActivity.showToastAction(message, gameActivity, 1);
        }
    }

    /**
     * Toggles first and then reads the blacklist back, so the toast reflects the new state: added
     * shows a highlighted message and removed hides any toast.
     */
    private void toggleBlacklisted() {
        GameActivity gameActivity = (GameActivity) getActivity();
        RuleSet ruleSet = app.getCollection();
        ruleSet.toggleBlacklistedObject(card);

        if (ruleSet.getBlacklistedCards().contains(card)) {
            String cardName = card.getDisplayName();
            String text = getString(R.string.card_blacklisted_message, cardName);
            gameActivity.showToastText(AppUtils.highlightText(text, cardName, app.getVictoryColor()));
        } else {
            gameActivity.hideToast();
        }
    }

    /**
     * Either branch ends with onMyCardsChanged, so listeners are told about both additions and
     * removals.
     */
    private void toggleFavorite() {
        GameActivity gameActivity = (GameActivity) getActivity();
        CardLibrary cardDatabase = app.getCardDatabase();

        if (cardDatabase.isInMyCards(card)) {
            cardDatabase.removeFromMyCards(card);
            gameActivity.hideToast();
        } else {
            cardDatabase.addToMyCards(card);

            String cardName = card.getDisplayName();
            String text = getString(R.string.card_starred_message, cardName);
            gameActivity.showToastText(AppUtils.highlightText(text, cardName, app.getVictoryColor()));
        }

        app.onMyCardsChanged();
    }

    @Override
    public void onClick(View view) {
        // Tapping the dismiss area closes the activity. Tapping the more-cards label opens
        // whatever CardTextUtils finds for this card, and a null result does nothing.
        switch (view.getId()) {
            case R.id.clickToDismiss_view: {
                getActivity().finish();
                break;
            }

            case R.id.moreCards_textView: {
                NamedEntry pileOrCard = CardTextUtils.findPileForCard(getActivity(), card);
                if (null != pileOrCard) {
                    GameActivity gameActivity = (GameActivity) getActivity();
                    if (pileOrCard instanceof CardGroup) {
                        CardGroup cardGroup = (CardGroup) pileOrCard;
                        int sort = 4;
                        String pileName = cardGroup.getName();
                        // The named piles open with sort -1 instead of the default 4.
                        if (pileName.equals("Page Life Story") ||
                                pileName.equals("Peasant Life Story") ||
                                pileName.equals("Castles") ||
                                pileName.equals("Catapult/Rocks") ||
                                pileName.equals("Encampment/Plunder") ||
                                pileName.equals("Gladiator/Fortune") ||
                                pileName.equals("Patrician/Emporium") ||
                                pileName.equals("Settlers/Bustling Village") ||
                                pileName.equals("Augurs") ||
                                pileName.equals("Clashes") ||
                                pileName.equals("Forts") ||
                                pileName.equals("Odysseys") ||
                                pileName.equals("Townsfolk") ||
                                pileName.equals("Wizards") ||
                                pileName.equals("Sauna/Avanto")) {
                            sort = -1;
                        }
                        gameActivity.openGroup(gameActivity, cardGroup, 0, sort);
                    } else if (pileOrCard instanceof Card) {
                        Card nextCard = (Card) pileOrCard;
                        // A single related card opens in the same way this card did, with a null
                        // third argument and sort -1.
                        gameActivity.openCard(gameActivity, nextCard, null, 0, -1);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returning false from both callbacks leaves Glide's normal handling in place, so the image is
     * still set into the view and failures are not swallowed here.
     */
    private class CardImageListener implements RequestListener<Drawable> {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        /**
         * Night cards try dark vibrant, then dark muted, then vibrant; other cards try dominant,
         * then muted, then light vibrant. The result is null if the palette has none of these.
         */
        private Palette.Swatch pickSwatch(Palette palette) {
            Palette.Swatch swatch = null;

            if (card.isNight()) {
                if (null == swatch) {
                    swatch = palette.getDarkVibrantSwatch();
                }
                if (null == swatch) {
                    swatch = palette.getDarkMutedSwatch();
                }
                if (null == swatch) {
                    swatch = palette.getVibrantSwatch();
                }
            } else {
                if (null == swatch) {
                    swatch = palette.getDominantSwatch();
                }
                if (null == swatch) {
                    swatch = palette.getMutedSwatch();
                }
                if (null == swatch) {
                    swatch = palette.getLightVibrantSwatch();
                }
            }

            return swatch;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // The decoded resource is taken to be a BitmapDrawable, since Palette needs a Bitmap
            // to sample.
            BitmapDrawable drawable = (BitmapDrawable) resource;
            Bitmap cardBitmap = drawable.getBitmap();
            final Palette.Builder builder = Palette.from(cardBitmap);
            // Palette is generated asynchronously, so by the time the callback runs the fragment
            // may be detached; the null context and view checks end the work in that case.
            builder.generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    Palette.Swatch swatch = pickSwatch(palette);
                    if (null == swatch) {
                        return;
                    }

                    Context context = getContext();
                    if (null == context) {
                        return;
                    }

                    @ColorInt int startBG = ContextCompat.getColor(context, android.R.color.transparent);
                    @ColorInt int endBG = swatch.getRgb();
                    // The header fades from transparent to the swatch colour, and the toolbar
                    // takes the solid swatch colour.
                    AppUtils.setGradientBackground(headerView, startBG, endBG);

                    @ColorInt int textColor = swatch.getTitleTextColor();
                    // Stored in the field so that tintNavigationIcon, called just below, uses the
                    // swatch's title colour instead of off_white.
                    toolbarIconColor = textColor;

                    View view = getView();
                    if (null != view) {
                        Toolbar toolbar = view.findViewById(R.id.toolbar);
                        if (null != toolbar) {
                            toolbar.setBackgroundColor(endBG);
                            tintNavigationIcon(toolbar);
                        }
                    }

                    // Redraws the three button icons once the header and toolbar colours have
                    // changed.
                    refreshButtons();
                }
            });
            return false;
        }
    }
}
