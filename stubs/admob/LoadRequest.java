// Stand-in for the Google Mobile Ads SDK's ad request, which no registry here serves. The app
// sets nothing on it, so it holds no values.
package admob;

/** A request for an ad, made by {@link Builder}. */
public final class LoadRequest {

    private LoadRequest() {
    }

    public static final class Builder {

        public LoadRequest build() {
            return new LoadRequest();
        }
    }
}
