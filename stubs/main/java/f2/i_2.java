// Stand-in for the mobile ads SDK (no ad network is reached here): an ad request for one ad unit, and its builder.
package f2;

public class i_2 {
    public final String adUnitId;

    i_2(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class a_2 {
        private final String adUnitId;

        public a_2(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public i_2 x() {
            return new i_2(adUnitId);
        }
    }
}
