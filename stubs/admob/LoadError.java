// Stand-in for the Google Mobile Ads SDK's load error, which no registry here serves.
package admob;

/** Why an ad did not load. */
public final class LoadError {

    private final String message;

    public LoadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadError: " + message;
    }
}
