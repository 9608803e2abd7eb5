// Stand-in for the AppLovin SDK's configuration, which no registry here serves. The app reads
// nothing from it.
package com.applovin.sdk;

/** What the SDK was started with. */
public final class AppLovinSdkConfiguration {
}
