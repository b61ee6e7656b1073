/*
 * Immutable error value holding an integer code, a message and a domain; equality and hashing both
 * use all three fields, getCodeValue returns the code boxed as an Integer, and toString delegates
 * to a builder chain.
 */
package ads.request;

import ads_mobile_sdk.Nh;

public final class AdError extends AdBaseError {

    public static final Companion Companion;

    @U3.c_2(value = "Code")
    private final int code;

    @U3.c_2(value = "Message")
    private final String message;

    @U3.c_2(value = "Domain")
    private final String domain;

    public AdError(int code, String message, String domain) {
        super();
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getDomain() {
        return this.domain;
    }

    public Integer getCodeValue() {
        return Integer.valueOf(this.code);
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Compares code first as a cheap primitive check, then message, then domain through the same
     * helper; any mismatch returns false straight away.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdError)) {
            return false;
        }
        AdError adError = (AdError) obj;
        if (this.code != adError.code) {
            return false;
        }
        if (!A4.l_2.a(this.message, adError.message)) {
            return false;
        }
        return A4.l_2.a(this.domain, adError.domain);
    }

    /**
     * Folds code and message through Nh.a with multiplier 31, then adds the domain's hash, so
     * equal errors give equal hashes.
     */
    public int hashCode() {
        return this.domain.hashCode() + Nh.a(this.message, Integer.hashCode(this.code) * 31, 31);
    }

    public String toString() {
        String json = new T3.f_2().i().f().b().r(this);
        return json;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(int marker) {
            this();
        }
    }

    static {
        // The single Companion instance is built once at class load; the int marker passed to its
        // constructor is ignored.
        Companion = new Companion(0);
    }
}
