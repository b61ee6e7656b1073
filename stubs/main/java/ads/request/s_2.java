// Stand-in for the mobile ads SDK (no ad network is reached here): a full-screen content error.
package ads.request;

public class s_2 extends RequestResult {
    public s_2(int code, String message) {
        super(code, message);
    }
}
