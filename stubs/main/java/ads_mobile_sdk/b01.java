// Stand-in for the mobile ads SDK (no ad network is reached here): the unchecked error a show may raise.
package ads_mobile_sdk;

public class b01 extends RuntimeException {
    public b01(String message) {
        super(message);
    }
}
