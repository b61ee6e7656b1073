/*
 * Request builder that also fixes a signal type at construction, alongside the ad unit ID kept by
 * RequestBuilder.
 */
package ads.request;

public abstract class SignalRequestBuilder extends RequestBuilder {

    public final String signalType;

    public SignalRequestBuilder(String signalType, String adUnitId) {
        super(adUnitId);
        this.signalType = signalType;
    }

    public final String getSignalType() {
        return this.signalType;
    }
}
