// Stand-in for the mobile ads SDK (no ad network is reached here): a request's result.
package ads.request;

public class RequestResult {
    public final int code;
    public final String message;

    public RequestResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
