/*
 * Callback interface through which a request's outcome arrives as a RequestResult.
 */
package ads.request;

public interface RequestCallback {
    void onResult(RequestResult result);
}
