// Stand-in for the AppLovin MAX loaded ad, which no registry here serves. The app reads nothing
// from it.
package com.applovin.mediation;

/** A loaded ad. */
public final class MaxAd {
}
