/*
 * Caches the views of one victory-count row and fills them from a Card, a count and a points
 * value. bind sets the name and expansion, then the two colour stripes, the optional image and the
 * count widgets in that order. The count widgets shown depend on whether the card is a
 * victory-type card, a landmark or anything else. The hit-test methods turn a touch position into
 * the plus, minus or count area, measured in from the row's right edge. They use dp sizes that
 * every constructor call converts to pixels and stores in static fields.
 */
package com.velnerio.apps.jackofalldominion.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velnerio.apps.jackofalldominion.Application;
import com.velnerio.apps.jackofalldominion.R;
import com.velnerio.apps.jackofalldominion.SettingsFragment;
import com.velnerio.apps.jackofalldominion.data.AppUtils;
import com.velnerio.apps.jackofalldominion.data.cards.Card;

import java.util.List;

public class VictoryCountViewHolder {

    /**
     * Radius used for the rounded image corners. It is converted once, when the class loads.
     */
    private static final int cornerRadius = AppUtils.dpToPx(4.0F);

    private static int plusBoxWidth;
    private static int plusBoxHeight;

    private static int edgeMargin;
    private static int countOffset;
    private static int countBoxWidth;
    private static int gap;

    protected View itemView;


    private View stripe1;
    private View stripe2;

    protected TextView nameView;
    private TextView setView;
    private TextView countView;
    private TextView countLabel;
    private TextView victoryCountView;
    private TextView victoryLabel;

    private View plusBox;
    private View plusLabel;
    private View minusBox;
    private View minusLabel;

    private View cardImagesLayout;
    private ImageView cardImage;
    private ImageView cardBaseImage;

    public VictoryCountViewHolder(View itemView) {
        this.itemView = itemView;

        stripe1 = itemView.findViewById(R.id.cardTypeStripe1);
        stripe2 = itemView.findViewById(R.id.cardTypeStripe2);

        nameView = (TextView) itemView.findViewById(R.id.name);
        setView = (TextView) itemView.findViewById(R.id.set);
        countView = (TextView) itemView.findViewById(R.id.cardCount);
        countLabel = (TextView) itemView.findViewById(R.id.cardCountLabel);
        victoryCountView = (TextView) itemView.findViewById(R.id.victoryCount);
        victoryLabel = (TextView) itemView.findViewById(R.id.victoryCountLabel);

        plusBox = itemView.findViewById(R.id.plusBox);
        plusLabel = itemView.findViewById(R.id.plusLabel);
        minusBox = itemView.findViewById(R.id.minusBox);
        minusLabel = itemView.findViewById(R.id.minusLabel);

        cardImagesLayout = itemView.findViewById(R.id.cardImages_layout);
        cardImage = (ImageView) itemView.findViewById(R.id.card_imageView);
        cardBaseImage = (ImageView) itemView.findViewById(R.id.cardBase_imageView);

        // These static sizes are shared by every holder and are recomputed each time a holder is
        // built.
        plusBoxWidth = AppUtils.dpToPx(40.0F);
        plusBoxHeight = AppUtils.dpToPx(30.0F);
        edgeMargin = AppUtils.dpToPx(12.0F);
        countOffset = AppUtils.dpToPx(52.0F);
        countBoxWidth = AppUtils.dpToPx(40.0F);
        gap = AppUtils.dpToPx(4.0F);
    }

    private void bindColors(Card card) {
        List<Integer> colorIds = card.getColorResIds();
        int color1;
        int color2;

        Resources res = itemView.getContext().getResources();
        // One colour fills both stripes. With none, both stripes are transparent. With more than
        // two, only the first two are used.
        if (1 == colorIds.size()) {
            color2 = color1 = res.getColor(colorIds.get(0));
        } else if (colorIds.size() > 1) {
            color1 = res.getColor(colorIds.get(0));
            color2 = res.getColor(colorIds.get(1));
        } else {
            color2 = color1 = res.getColor(android.R.color.transparent);
        }
        stripe1.setBackgroundColor(color1);
        stripe2.setBackgroundColor(color2);
        card.applyTextStyle(res, nameView);
    }

    private void loadCardImage(Card card) {
        if (cardImage == null) return;
        // Hides every image view first, so that a reused row does not keep the previous card's
        // picture when one of the returns below is taken.
        cardImagesLayout.setVisibility(View.GONE);
        cardImage.setVisibility(View.INVISIBLE);
        cardBaseImage.setVisibility(View.GONE);

        Context context = itemView.getContext();
        Application application = (Application) context.getApplicationContext();

        // When the setting is off, the image area stays hidden.
        if (!SettingsFragment.isShowListImages(application)) return;

        int faceResId = card.getImageResId(context);
        // A resource id of 0 means the card has no image, so the area stays hidden.
        if (faceResId == 0) return;
        cardImagesLayout.setVisibility(View.VISIBLE);
        ImageView targetImage = cardImage;
        // Base cards are drawn into a separate image view, and all other cards go into cardImage.
        if (application.isBaseCard(card)) {
            targetImage = cardBaseImage;
        }
        targetImage.setVisibility(View.VISIBLE);

        // The image is centre-cropped first and then given rounded corners.
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners(cornerRadius));

        Glide.with(context).load(faceResId).apply(options).into(targetImage);
    }

    /**
     * The plus area is the right strip, plusBoxWidth plus edgeMargin wide, at or above
     * plusBoxHeight. If dpToPx scales by 3 on a row 1080 px wide, that means x >= 924 and y <= 90.
     */
    public boolean isPlusHit(float x, float y) {
        if (x < itemView.getWidth() - plusBoxWidth - edgeMargin) return false;
        if (y > plusBoxHeight) return false;
        return true;
    }

    /**
     * Only x is tested here. With the same scale of 3 and a width of 1080, the area runs from 636
     * to 780, a band that sits to the left of the plus and minus strip and is widened by gap on
     * both sides.
     */
    public boolean isCountHit(float x, float y) {
        if (x < itemView.getWidth() - edgeMargin - plusBoxWidth - countOffset - countBoxWidth - gap) return false;
        if (x > itemView.getWidth() - edgeMargin - plusBoxWidth - countOffset + gap) return false;
        return true;
    }

    /**
     * Uses the same right strip as isPlusHit but below plusBoxHeight. A y exactly equal to
     * plusBoxHeight counts as both plus and minus.
     */
    public boolean isMinusHit(float x, float y) {
        if (x < itemView.getWidth() - plusBoxWidth - edgeMargin) return false;
        if (y < plusBoxHeight) return false;
        return true;
    }

    public void bind(Card card, int count, int victoryCount) {
        nameView.setText(card.buildLabel(itemView.getContext(), false, true));
        setView.setText(card.getExpansionDisplayName());

        bindColors(card);

        loadCardImage(card);
        // The counts are bound last, after the image, so the count widgets reflect this card even
        // when the row has been reused.
        bindCounts(card, count, victoryCount);
    }

    public void bindCounts(Card card, int count, int victoryCount) {
        // victory-type cards show both counts, landmarks only the victory count
        if (card.isVictory() || card.isCurse() || card.isState() || card.getName().equals("Favors")) {
            // This branch shows both the card count and the victory count.
            countView.setText(Integer.toString(count));
            countView.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.VISIBLE);

            victoryCountView.setVisibility(View.VISIBLE);
            victoryLabel.setVisibility(View.VISIBLE);
            victoryCountView.setText(Integer.toString(victoryCount));
        } else if (card.isLandmark()) {
            countView.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.INVISIBLE);

            victoryCountView.setVisibility(View.VISIBLE);
            victoryLabel.setVisibility(View.VISIBLE);
            victoryCountView.setText(Integer.toString(victoryCount));

            // no plus and minus buttons for landmarks
            plusBox.setVisibility(View.INVISIBLE);
            plusLabel.setVisibility(View.INVISIBLE);
            minusBox.setVisibility(View.INVISIBLE);
            minusLabel.setVisibility(View.INVISIBLE);
            return;
        } else {
            countView.setText(Integer.toString(count));
            countView.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.VISIBLE);

            // Cards outside the victory types show only their count, without a victory value.
            victoryCountView.setVisibility(View.INVISIBLE);
            victoryLabel.setVisibility(View.INVISIBLE);
        }

        // Landmark rows return early. All the other branches reach this point and show the buttons
        // again, which a reused row needs if it last showed a landmark.
        plusBox.setVisibility(View.VISIBLE);
        plusLabel.setVisibility(View.VISIBLE);
        minusBox.setVisibility(View.VISIBLE);
        minusLabel.setVisibility(View.VISIBLE);
    }

}
