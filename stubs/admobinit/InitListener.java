// Stand-in for the Google Mobile Ads SDK's initialization listener, which no registry here serves.
package admobinit;

/** Told when the ads SDK has started. */
public interface InitListener {
    void onInitialized(InitStatus status);
}
