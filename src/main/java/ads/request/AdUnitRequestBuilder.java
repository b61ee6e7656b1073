/*
 * Abstract request builder for an ad unit, passing the ID to RequestBuilder.
 */
package ads.request;

public abstract class AdUnitRequestBuilder extends RequestBuilder {
    public AdUnitRequestBuilder(String adUnitId) {
        super(adUnitId);
    }
}
