/*
 * Copies a root view and a set of view ids from the ViewIdResolver builder into a binder whose
 * populateView fills those views from a TellalinNativeAd. populateView looks up every view under
 * the root and hands the media layout, or null, to the ad's setMediaView. For each text field it
 * then sets the text and shows the view when the value is non-empty, or hides it with GONE
 * otherwise. The rating bar follows the ad's valid-rating check, and the icon takes the image's
 * loaded drawable. With no media layout, the impression is recorded once the root is visible,
 * either at once or from a scroll listener.
 */
package com.tellalin.sdk.pokktnativead;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Binds the ad components to views.
 */
public class TellalinNativeAdViewBinder {

    /**
     * Builder the app fills with its root view and the ids of its ad views; ids not set stay
     * View.NO_ID and their views are skipped.
     */
    public static final class ViewIdResolver {
        private final View rootView;
        /**
         * Each id starts at View.NO_ID. Only mediaLayoutId, titleId, descriptionId,
         * callToActionId, iconImageId and ratingId have setters below, so every other id keeps
         * NO_ID in each built binder.
         */
        private int mediaLayoutId = View.NO_ID, titleId = View.NO_ID, descriptionId = View.NO_ID, callToActionId = View.NO_ID,
                iconImageId = View.NO_ID, sponsoredTextId = View.NO_ID, priceTextId = View.NO_ID, ratingId = View.NO_ID,
                salePriceTextId = View.NO_ID, likesId = View.NO_ID, downloadsId = View.NO_ID, phoneId = View.NO_ID,
                addressId = View.NO_ID, additionalDescriptionId = View.NO_ID, displayURLId = View.NO_ID;

        /**
         * The root is kept as given; populateView calls findViewById on it, so a null root fails
         * there with a NullPointerException.
         */
        public ViewIdResolver(View rootView) {
            this.rootView = rootView;
        }

        /**
         * Every setter returns this so calls chain, e.g. new
         * ViewIdResolver(root).titleId(a).ratingId(b).build(); setting the same id twice keeps the
         * last value.
         */
        public ViewIdResolver mediaLayoutId(int id) {
            mediaLayoutId = id;
            return this;
        }

        public ViewIdResolver titleId(int id) {
            titleId = id;
            return this;
        }

        public ViewIdResolver descriptionId(int id) {
            descriptionId = id;
            return this;
        }

        public ViewIdResolver callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public ViewIdResolver iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public ViewIdResolver ratingId(int id) {
            ratingId = id;
            return this;
        }

        /**
         * The binder copies the current values into final fields, so changing this resolver
         * afterwards does not affect binders already built, and each call yields a new binder.
         */
        public TellalinNativeAdViewBinder build() {
            return new TellalinNativeAdViewBinder(this);
        }

        /**
         * These static accessors are what the binder's private constructor reads to copy the
         * resolver's private state.
         */
        public static View getRootView(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.rootView;
        }

        public static int getMediaLayoutId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.mediaLayoutId;
        }

        public static int getTitleId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.titleId;
        }

        public static int getDescriptionId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.descriptionId;
        }

        public static int getCallToActionId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.callToActionId;
        }

        public static int getIconImageId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.iconImageId;
        }

        public static int getSponsoredTextId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.sponsoredTextId;
        }

        public static int getPriceTextId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.priceTextId;
        }

        public static int getRatingId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.ratingId;
        }

        public static int getSalePriceTextId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.salePriceTextId;
        }

        public static int getLikesId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.likesId;
        }

        public static int getDownloadsId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.downloadsId;
        }

        public static int getPhoneId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.phoneId;
        }

        public static int getAddressId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.addressId;
        }

        public static int getAdditionalDescriptionId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.additionalDescriptionId;
        }

        public static int getDisplayURLId(final ViewIdResolver viewIdResolver) {
            return viewIdResolver.displayURLId;
        }
    }

    /**
     * These are set once from the resolver and never changed; populateView reads them on every
     * call.
     */
    public final View rootView;
    public final int mediaLayoutId;
    public final int titleId;
    public final int descriptionId;
    public final int callToActionId;
    public final int iconImageId;
    public final int sponsoredTextId;
    public final int priceTextId;
    public final int ratingId;
    public final int salePriceTextId;
    public final int likesId;
    public final int downloadsId;
    public final int phoneId;
    public final int addressId;
    public final int additionalDescriptionId;
    public final int displayURLId;

    /**
     * Built through ViewIdResolver.build().
     */
    private TellalinNativeAdViewBinder(final ViewIdResolver viewIdResolver) {
        // Copies the resolver's values one to one, keeping the same root view reference rather
        // than a copy of the view.
        this.rootView = ViewIdResolver.getRootView(viewIdResolver);
        this.mediaLayoutId = ViewIdResolver.getMediaLayoutId(viewIdResolver);
        this.titleId = ViewIdResolver.getTitleId(viewIdResolver);
        this.descriptionId = ViewIdResolver.getDescriptionId(viewIdResolver);
        this.callToActionId = ViewIdResolver.getCallToActionId(viewIdResolver);
        this.iconImageId = ViewIdResolver.getIconImageId(viewIdResolver);
        this.sponsoredTextId = ViewIdResolver.getSponsoredTextId(viewIdResolver);
        this.priceTextId = ViewIdResolver.getPriceTextId(viewIdResolver);
        this.ratingId = ViewIdResolver.getRatingId(viewIdResolver);
        this.salePriceTextId = ViewIdResolver.getSalePriceTextId(viewIdResolver);
        this.likesId = ViewIdResolver.getLikesId(viewIdResolver);
        this.downloadsId = ViewIdResolver.getDownloadsId(viewIdResolver);
        this.phoneId = ViewIdResolver.getPhoneId(viewIdResolver);
        this.addressId = ViewIdResolver.getAddressId(viewIdResolver);
        this.additionalDescriptionId = ViewIdResolver.getAdditionalDescriptionId(viewIdResolver);
        this.displayURLId = ViewIdResolver.getDisplayURLId(viewIdResolver);
    }

    /**
     * Can be called more than once, for the same ad or another. Each call repeats the lookups and,
     * when there is no media layout and the root is not yet visible, adds another scroll listener.
     */
    public void populateView(final TellalinNativeAd ad) {

        // Common elements.
        final TextView titleTextView = rootView.findViewById(titleId);
        // findViewById infers the target type, so an id that points at a view of another type
        // throws ClassCastException on assignment; an id with no matching view under the root
        // gives null.
        final TextView descriptionTextView = rootView.findViewById(descriptionId);
        final TextView sponsoredByTextView = rootView.findViewById(sponsoredTextId);
        final TextView priceTextView = rootView.findViewById(priceTextId);
        final RatingBar ratingBar = rootView.findViewById(ratingId);
        final ImageView iconImageView = rootView.findViewById(iconImageId);
        final Button callToActionButton = rootView.findViewById(callToActionId);
        final TextView salePriceTextView = rootView.findViewById(salePriceTextId);
        final TextView likesTextView = rootView.findViewById(likesId);
        final TextView downloadsTextView = rootView.findViewById(downloadsId);
        final TextView phoneTextView = rootView.findViewById(phoneId);
        final TextView addressTextView = rootView.findViewById(addressId);
        final TextView extBodyTextView = rootView.findViewById(additionalDescriptionId);
        final TextView displayURLTextView = rootView.findViewById(displayURLId);
        // The media view must be a TellalinNativeAdLayout, because its adMediaLayout is what
        // setMediaView renders into.
        final TellalinNativeAdLayout tellalinNativeAdLayout = rootView.findViewById(mediaLayoutId);
        // The root is made visible before the media view is set up and before any visibility check
        // below.
        rootView.setVisibility(View.VISIBLE);
        // This runs even when the layout is null, in which case it only creates the presenter.
        // That presenter is what lets handleClick, isAdVisible and recordImpression below take
        // effect.
        ad.setMediaView(tellalinNativeAdLayout, rootView.getContext());
        if (tellalinNativeAdLayout != null) {
            tellalinNativeAdLayout.setVisibility(View.VISIBLE);
        }

        // Call to action.
        if (callToActionButton != null) {
            // TextUtils.isEmpty is true for null and for an empty string, so a missing label hides
            // the button with GONE, taking it out of the layout.
            if (!TextUtils.isEmpty(ad.getCTA())) {
                callToActionButton.setText(ad.getCTA());
                // The listener captures this ad, so the button keeps calling its handleClick until
                // a later populateView replaces the listener.
                callToActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        ad.handleClick();
                    }
                });
                callToActionButton.setVisibility(View.VISIBLE);
            } else {
                callToActionButton.setVisibility(View.GONE);
            }
        }

        // Title.
        if (titleTextView != null) {
            // The same pattern repeats for each text field below. Non-empty text is set and shown,
            // while null or empty text hides the view; a view hidden by an earlier call becomes
            // visible again when the new ad has text.
            if (!TextUtils.isEmpty(ad.getTitle())) {
                titleTextView.setText(ad.getTitle());
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }

        // Description.
        if (descriptionTextView != null) {
            if (!TextUtils.isEmpty(ad.getBody())) {
                descriptionTextView.setText(ad.getBody());
                descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }
        }

        if (sponsoredByTextView != null) {
            if (!TextUtils.isEmpty(ad.getSponsored())) {
                sponsoredByTextView.setText(ad.getSponsored());
                sponsoredByTextView.setVisibility(View.VISIBLE);
            } else {
                sponsoredByTextView.setVisibility(View.GONE);
            }
        }

        // Price.
        if (priceTextView != null) {
            if (!TextUtils.isEmpty(ad.getPrice())) {
                priceTextView.setText(ad.getPrice());
                priceTextView.setVisibility(View.VISIBLE);
            } else {
                priceTextView.setVisibility(View.GONE);

            }
        }

        // Sale price.
        if (salePriceTextView != null) {
            if (!TextUtils.isEmpty(ad.getSalePrice())) {
                salePriceTextView.setText(ad.getSalePrice());
                salePriceTextView.setVisibility(View.VISIBLE);
            } else {
                salePriceTextView.setVisibility(View.GONE);
            }
        }

        // Likes
        if (likesTextView != null) {
            if (!TextUtils.isEmpty(ad.getLikes())) {
                likesTextView.setText(ad.getLikes());
                likesTextView.setVisibility(View.VISIBLE);
            } else {
                likesTextView.setVisibility(View.GONE);
            }
        }

        // Downloads
        if (downloadsTextView != null) {
            if (!TextUtils.isEmpty(ad.getDownloads())) {
                downloadsTextView.setText(ad.getDownloads());
                downloadsTextView.setVisibility(View.VISIBLE);
            } else {
                downloadsTextView.setVisibility(View.GONE);
            }
        }

        // Phone
        if (phoneTextView != null) {
            // Phone shows getPhone, which returns the phone field.
            if (!TextUtils.isEmpty(ad.getPhone())) {
                phoneTextView.setText(ad.getPhone());
                phoneTextView.setVisibility(View.VISIBLE);
            } else {
                phoneTextView.setVisibility(View.GONE);
            }
        }

        // Address
        if (addressTextView != null) {
            if (!TextUtils.isEmpty(ad.getAddress())) {
                addressTextView.setText(ad.getAddress());
                addressTextView.setVisibility(View.VISIBLE);
            } else {
                addressTextView.setVisibility(View.GONE);
            }
        }

        // Additional description
        if (extBodyTextView != null) {
            if (!TextUtils.isEmpty(ad.getExtBody())) {
                extBodyTextView.setText(ad.getExtBody());
                extBodyTextView.setVisibility(View.VISIBLE);
            } else {
                extBodyTextView.setVisibility(View.GONE);
            }
        }

        // Display URL
        if (displayURLTextView != null) {
            if (!TextUtils.isEmpty(ad.getDisplayURL())) {
                displayURLTextView.setText(ad.getDisplayURL());
                displayURLTextView.setVisibility(View.VISIBLE);
            } else {
                displayURLTextView.setVisibility(View.GONE);
            }
        }

        // Rating.
        if (ratingBar != null) {
            // hasValidRating accepts 0 to 5 inclusive, so a rating of 4.5 fills the bar while 7 or
            // -1 hides it with GONE.
            if (ad.hasValidRating()) {
                ratingBar.setRating(ad.getRating());
                ratingBar.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.GONE);
            }
        }

        // Icon.
        if (iconImageView != null) {
            // Only an already loaded drawable is used and the URL is not fetched here. With no
            // icon or no drawable, the view keeps its previous image and visibility.
            if (ad.getIcon() != null) {
                // drawable is transient, so an ad restored from serialization arrives with it null
                // and sets no icon.
                if (ad.getIcon().drawable != null) {
                    iconImageView.setImageDrawable(ad.getIcon().drawable);
                }
            }
        }

        // Without a media layout, record the impression once the root view is visible.
        if (tellalinNativeAdLayout == null) {
            // isAdVisible forwards to the presenter created by setMediaView above, so this check
            // works even without a media layout.
            if (ad.isAdVisible(rootView)) {
                ad.recordImpression();
            } else {
                // The listener removes itself once it has recorded the impression.
                rootView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // This check runs on every scroll of the view tree; if the root never
                        // becomes visible, the listener stays registered and no impression is
                        // recorded.
                        if (ad.isAdVisible(rootView)) {
                            ad.recordImpression();
                            rootView.getViewTreeObserver().removeOnScrollChangedListener(this);
                        }
                    }
                });
            }
        }

    }
}
