// Stand-in for the Google Mobile Ads SDK's initialization status, which no registry here serves.
// The app reads nothing from it.
package admobinit;

/** The outcome of starting the ads SDK. */
public final class InitStatus {
}
