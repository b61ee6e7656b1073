// Stand-in for the mobile ads SDK (no ad network is reached here): a full-screen content error.
package ads.request;

public class s_2 {
    public final int code;
    public final String message;

    public s_2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
