// Stand-in for the mobile ads SDK (no ad network is reached here): a load error.
package ads.request;

public class v_2 extends RequestResult {
    public v_2(int code, String message) {
        super(code, message);
    }
}
