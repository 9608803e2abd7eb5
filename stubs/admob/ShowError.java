// Stand-in for the Google Mobile Ads SDK's show error, which no registry here serves.
package admob;

/** Why a full-screen ad could not be shown. */
public final class ShowError {

    private final String message;

    public ShowError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ShowError: " + message;
    }
}
