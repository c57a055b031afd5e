/*
 * A frame view that stacks a card-brand image over a CVC image and flips between them with a
 * horizontal scale animation. setCardType chooses the brand drawable from the CardType. setSide
 * records the requested side and, only when it changes, runs a two-stage flip: the visible image
 * shrinks to zero width and turns transparent, then the other turns opaque and grows back. Hiding
 * uses alpha rather than visibility, so both images stay in the layout.
 */
package com.ralnenor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnenor.ResourceHelper;
import com.ralnenor.util.CardType;

public class CardIcon extends FrameLayout {
	/**
	 * Each half of a flip lasts 125 ms, so a full flip takes about 250 ms.
	 */
	private static final Long animationDuration = 125L;

	public enum CardSide {
		BACK,
		FRONT
	}

	private ImageView cvcImage;
	private ImageView cardTypeImage;

	private CardType cardType = CardType.UNKNOWN_CARD;
	/**
	 * The initial state is the front side, so the brand image shows first.
	 */
	private CardSide side = CardSide.FRONT;

	public CardIcon(Context context, AttributeSet attr) {
		super(context, attr);
		// initViews must run first because setCardType writes into cardTypeImage, which would
		// otherwise be null.
		initViews();
		setCardType(CardType.UNKNOWN_CARD);
	}

	private void initViews() {
		cardTypeImage = new ImageView(getContext());
		cvcImage = new ImageView(getContext());

		cardTypeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		cvcImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// cvcImage is added first, so cardTypeImage is drawn above it; both fill the frame.
		addView(cvcImage, params);
		addView(cardTypeImage, params);

		cvcImage.setImageResource(ResourceHelper.getResourceId(getContext(), "drawable", "checkout_card_cvc"));
		// The CVC image starts transparent, so only the brand image shows on the front side.
		hideView(cvcImage);
	}

	public void setCardType(CardType type) {
		cardType = type;
		// Any type without its own case, including UNKNOWN_CARD, uses the default drawable.
		// Changing the type does not flip the icon.
		switch (cardType) {
			case DISCOVER:
				cardTypeImage.setImageResource(ResourceHelper.getResourceId(getContext(), "drawable", "checkout_card_discover"));
				break;
			case VISA:
				cardTypeImage.setImageResource(ResourceHelper.getResourceId(getContext(), "drawable", "checkout_card_visa"));
				break;
			case MASTERCARD:
				cardTypeImage.setImageResource(ResourceHelper.getResourceId(getContext(), "drawable", "checkout_card_master"));
				break;
			case AMERICAN_EXPRESS:
				cardTypeImage.setImageResource(ResourceHelper.getResourceId(getContext(), "drawable", "checkout_card_amex"));
				break;
			default:
				cardTypeImage.setImageResource(ResourceHelper.getResourceId(getContext(), "drawable", "checkout_default_card"));
				break;
		}
	}

	public boolean isCardType(CardType cardType) {
		return cardType == this.cardType;
	}

	public void setSide(CardSide side) {
		// A request for the current side is ignored, so no flip restarts.
		if (this.side == side) {
			return;
		}

		if (side == CardSide.BACK) {
			this.side = side;
			flipToBack();
		} else {
			this.side = side;
			flipToFront();
		}
	}

	// Shrinks the card type image horizontally, then expands the CVC image in its place.
	private void flipToBack() {
		ResourceHelper.prepareForAnimation(cardTypeImage);

		final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(cardTypeImage, "scaleX", 1.0f, 0.0f);
		hideAnimator.setDuration(animationDuration);

		ResourceHelper.prepareForAnimation(cvcImage);

		final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(cvcImage, "scaleX", 0.0f, 1.0f);
		showAnimator.setDuration(animationDuration);

		showAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ResourceHelper.finishAnimation(cvcImage);
			}
		});

		hideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// After shrinking, the brand image turns transparent and the CVC image turns
				// opaque before it grows from zero width, so only one image is seen at a time.
				hideView(cardTypeImage);

				ResourceHelper.finishAnimation(cardTypeImage);
				showView(cvcImage);

				// Starting the second animator here chains the halves; starting both together
				// would overlap them.
				showAnimator.start();
			}
		});

		hideAnimator.start();
	}

	// Shrinks the CVC image horizontally, then expands the card type image in its place.
	private void flipToFront() {
		ResourceHelper.prepareForAnimation(cvcImage);

		final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(cvcImage, "scaleX", 1.0f, 0.0f);
		hideAnimator.setDuration(animationDuration);

		ResourceHelper.finishAnimation(cardTypeImage);

		final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(cardTypeImage, "scaleX", 0.0f, 1.0f);
		showAnimator.setDuration(animationDuration);

		showAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ResourceHelper.finishAnimation(cvcImage);
			}
		});

		hideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				hideView(cvcImage);

				ResourceHelper.finishAnimation(cvcImage);
				showView(cardTypeImage);

				showAnimator.start();
			}
		});

		hideAnimator.start();
	}

	private void hideView(View v) {
		// A zero-duration animator applies the target alpha at once, leaving visibility and layout
		// unchanged.
		ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(v, "alpha", 0.0f);
		hideAnimator.setDuration(0);
		hideAnimator.start();
	}

	private void showView(View v) {
		ObjectAnimator showAnimator = ObjectAnimator.ofFloat(v, "alpha", 1.0f);
		showAnimator.setDuration(0);
		showAnimator.start();
	}

	/**
	 * Returns the value last passed to setCardType, or UNKNOWN_CARD if it was never called after
	 * construction.
	 */
	public CardType getCardType() {
		return cardType;
	}
}
