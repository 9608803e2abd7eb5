// Stand-in for the Google Mobile Ads SDK's request configuration, which no registry here serves.
package admob;

import java.util.ArrayList;
import java.util.List;

/** Settings for every ad request: the devices that get test ads. */
public final class RequestConfig {

    private final List<String> testDeviceIds;

    private RequestConfig(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    @Override
    public String toString() {
        return "RequestConfig: dispositivi di test " + testDeviceIds;
    }

    public static final class Builder {

        private List<String> testDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = new ArrayList<>(ids);
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(testDeviceIds);
        }
    }
}
