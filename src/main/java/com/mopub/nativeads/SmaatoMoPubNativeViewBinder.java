/*
 * Collects the Android view resource ids that a native ad layout needs, such as title, text, icon,
 * call to action, privacy icon, sponsored text and rating, into one immutable holder. A Builder
 * gathers the ids, either one by one or copied from a MopUb MediaViewBinder, and build() turns
 * them into a SmaatoMoPubNativeViewBinder. The binder's constructor reads each value through the
 * Builder's static getters, so the Builder is the only way the values get in.
 */
package com.mopub.nativeads;

import com.smaato.sdk.core.util.Objects;

public class SmaatoMoPubNativeViewBinder {

    /**
     * All id fields are final and set once from the Builder; any id the Builder never received
     * stays 0, the int default.
     */
    public final int layoutId;
    public final int mediaLayoutId;
    public final int titleId;
    public final int callToActionId;
    public final int iconImageId;
    public final int privacyInformationIconImageId;
    public final int textId;
    public final int sponsoredTextId;
    public final int ratingId;

    /**
     * Every id is mutable here except layoutId, which each constructor must supply.
     */
    public static final class Builder {
        public int ratingId;
        public final int layoutId;
        public int mediaLayoutId;
        public int titleId;
        public int textId;
        public int sponsoredTextId;
        public int callToActionId;
        public int iconImageId;
        public int privacyInformationIconImageId;

        /**
         * Only the layout id is required; the other ids stay 0 until a fluent setter assigns them.
         */
        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * Copies the standard ids from the media binder. Sponsored text and rating ids have no
         * fields there, so they are read from its extras map.
         */
        public Builder(final MediaViewBinder mediaViewBinder) {
            this.layoutId = mediaViewBinder.layoutId;
            this.mediaLayoutId = mediaViewBinder.mediaLayoutId;
            this.titleId = mediaViewBinder.titleId;
            this.textId = mediaViewBinder.textId;
            this.iconImageId = mediaViewBinder.iconImageId;
            this.callToActionId = mediaViewBinder.callToActionId;
            this.privacyInformationIconImageId = mediaViewBinder.privacyInformationIconImageId;
            // Objects.onNotNull passes the value to the private setter only when the key is
            // present; otherwise the id stays 0.
            Objects.onNotNull(mediaViewBinder.extras.get("sponsored_id"), this::setSponsoredTextId);
            Objects.onNotNull(mediaViewBinder.extras.get("rating_id"), this::setRatingId);
        }

        /**
         * These static accessors are read only by the binder's constructor, which copies each
         * field in turn.
         */
        public static int getLayoutId(final Builder builder) {
            return builder.layoutId;
        }

        public static int getMediaLayoutId(final Builder builder) {
            return builder.mediaLayoutId;
        }

        public static int getTitleId(final Builder builder) {
            return builder.titleId;
        }

        public static int getTextId(final Builder builder) {
            return builder.textId;
        }

        public static int getCallToActionId(final Builder builder) {
            return builder.callToActionId;
        }

        public static int getIconImageId(final Builder builder) {
            return builder.iconImageId;
        }

        public static int getPrivacyInformationIconImageId(final Builder builder) {
            return builder.privacyInformationIconImageId;
        }

        public static int getSponsoredTextId(final Builder builder) {
            return builder.sponsoredTextId;
        }

        public static int getRatingId(final Builder builder) {
            return builder.ratingId;
        }

        /**
         * Each fluent setter overwrites any earlier value, including one copied from a
         * MediaViewBinder, and returns this so calls can chain.
         */
        public final Builder mediaLayoutId(final int mediaLayoutId) {
            this.mediaLayoutId = mediaLayoutId;
            return this;
        }

        public final Builder titleId(final int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder textId(final int textId) {
            this.textId = textId;
            return this;
        }

        public final Builder sponsoredTextId(final int sponsoredTextId) {
            this.sponsoredTextId = sponsoredTextId;
            return this;
        }

        public final Builder callToActionId(final int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder iconImageId(final int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder privacyInformationIconImageId(final int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public final Builder ratingId(final int ratingId) {
            this.ratingId = ratingId;
            return this;
        }

        /**
         * Takes an Integer so it fits the extras lookup; assigning it to the int field unboxes the
         * value.
         */
        private void setSponsoredTextId(final Integer sponsoredTextId) {
            this.sponsoredTextId = sponsoredTextId;
        }

        private void setRatingId(final Integer ratingId) {
            this.ratingId = ratingId;
        }

        /**
         * Delegates to the two-argument constructor with a zero byte, which ends in the
         * one-argument copy.
         */
        public final SmaatoMoPubNativeViewBinder build() {
            return new SmaatoMoPubNativeViewBinder(this, (byte) 0);
        }
    }

    /**
     * Ignores its byte argument and forwards the builder to the constructor below.
     */
    public SmaatoMoPubNativeViewBinder(final Builder builder, final byte unused) {
        this(builder);
    }

    /**
     * Copies each value when the binder is built, so later changes to the same Builder don't
     * affect this binder.
     */
    public SmaatoMoPubNativeViewBinder(final Builder builder) {
        this.layoutId = Builder.getLayoutId(builder);
        this.mediaLayoutId = Builder.getMediaLayoutId(builder);
        this.titleId = Builder.getTitleId(builder);
        this.textId = Builder.getTextId(builder);
        this.callToActionId = Builder.getCallToActionId(builder);
        this.iconImageId = Builder.getIconImageId(builder);
        this.privacyInformationIconImageId = Builder.getPrivacyInformationIconImageId(builder);
        this.sponsoredTextId = Builder.getSponsoredTextId(builder);
        this.ratingId = Builder.getRatingId(builder);
    }

}
