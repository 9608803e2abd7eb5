/*
 * Extends AdTargeting with child-directed and family flags, raw-map request extras, and native ad
 * and video settings.
 */
package app.ads2;

import java.util.Map;

public interface AdRequestSettings extends AdTargeting
{
    boolean isChildDirected();

    Map getAdRequestExtras();

    app.adformats.NativeAdSettings getNativeAdOptions();

    app.nativeads.VideoSettings getVideoOptions();

    boolean isDesignedForFamilies();
}
