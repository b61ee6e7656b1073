// Stand-in for the mobile ads SDK (no ad network is reached here): a load error.
package ads.request;

public class v_2 {
    public final int code;
    public final String message;

    public v_2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
