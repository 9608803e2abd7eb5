package app.ads2;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

import app.adformats.AdImage;
import app.ads.VideoPlayback;

/**
 * Abstract holder of a native ad's display assets (text, images, icon, rating, store, price,
 * video) plus click-override flags and extras. Callers fill it through final setters and read it
 * back through getters. Subclasses must implement trackViews; trackView, untrackView and release
 * are empty hooks they may override. mediaContentAspectRatio, mediaView and overrideClickHandling
 * have no setter, so they read 0, null and false unless a subclass overrides their non-final
 * getters.
 */
public abstract class NativeAdMapper {
    private String headline;
    /**
     * setImages stores the caller's list itself, not a copy, so later changes to that list show
     * through getImages.
     */
    private List images;
    private String body;
    private AdImage icon;
    private String callToAction;
    private String advertiser;
    /**
     * A boxed Double, so an absent rating stays null instead of reading as 0.0.
     */
    private Double starRating;
    private String store;
    private String price;
    private View adChoicesContent;
    private View mediaView;
    private VideoPlayback videoController;
    private float mediaContentAspectRatio;
    private Object trackingData;
    /**
     * Created eagerly, so getExtras never returns null. With no setter, callers add entries to
     * this same Bundle rather than replacing it.
     */
    private Bundle extras = new Bundle();
    /**
     * All three click overrides start false; only the image and text flags have setters.
     */
    private boolean overrideImageClick;
    private boolean overrideTextClick;
    private boolean overrideClickHandling;

    public final void setOverrideImageClick(boolean override) {
        this.overrideImageClick = override;
    }

    public final void setOverrideTextClick(boolean override) {
        this.overrideTextClick = override;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setHeadline(String headline) {
        this.headline = headline;
    }

    public final void setIcon(AdImage icon) {
        this.icon = icon;
    }

    public final void setImages(List images) {
        this.images = images;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public final void setVideoController(VideoPlayback videoController) {
        this.videoController = videoController;
    }

    public final void setTrackingData(Object trackingData) {
        this.trackingData = trackingData;
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final List getImages() {
        return this.images;
    }

    public final String getBody() {
        return this.body;
    }

    public final AdImage getIcon() {
        return this.icon;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    public final String getAdvertiser() {
        return this.advertiser;
    }

    public final VideoPlayback getVideoController() {
        return this.videoController;
    }

    public final Object getTrackingData() {
        return this.trackingData;
    }

    public float getMediaContentAspectRatio() {
        return this.mediaContentAspectRatio;
    }

    /**
     * getCurrentTime and getDuration both return 0 unless a subclass overrides them.
     */
    public float getCurrentTime() {
        return 0.0F;
    }

    public float getDuration() {
        return 0.0F;
    }

    public final View getAdChoicesContent() {
        return this.adChoicesContent;
    }

    public final Bundle getExtras() {
        return this.extras;
    }

    public View getMediaView() {
        return this.mediaView;
    }

    public final boolean isOverrideTextClick() {
        return this.overrideTextClick;
    }

    public final boolean isOverrideImageClick() {
        return this.overrideImageClick;
    }

    public final void setPrice(String price)
    {
        this.price = price;
    }

    public final String getPrice()
    {
        return this.price;
    }

    public final void setStarRating(Double starRating)
    {
        this.starRating = starRating;
    }

    public final Double getStarRating()
    {
        return this.starRating;
    }

    public final void setStore(String store)
    {
        this.store = store;
    }

    public final String getStore()
    {
        return this.store;
    }

    public boolean isOverrideClickHandling()
    {
        return overrideClickHandling;
    }

    /**
     * The only abstract method: each subclass must supply its own view registration for the given
     * view and the two raw maps.
     */
    public abstract void trackViews(View view, Map views, Map otherViews);

    public void trackView(View view)
    {
    }

    public void untrackView(View view)
    {
    }

    /**
     * Does nothing here; a subclass that holds resources can override it.
     */
    public void release()
    {
        // No Op
    }
}
