/*
 * Accumulates the parameters of an ad request in mutable fields and collections, to be read back
 * through getters. Each mutator updates state and returns self(), so calls can be chained and
 * subclasses supply the concrete instance. The getters hand out the live collections rather than
 * copies, so changes made through them alter this builder.
 */
package ads.request;

import ads_mobile_sdk.f01;

import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class RequestBuilder {
    public final LinkedHashMap adapterExtras;
    public String adUnitId;
    /**
     * Keeps insertion order, unlike keywords and neighboring URLs, which are plain hash sets with
     * no order.
     */
    public final LinkedHashSet categoryExclusions;
    public String contentUrl;
    public final LinkedHashMap customTargeting;
    public Bundle extras;
    public final HashSet keywords;
    public final HashSet neighboringContentUrls;
    public String publisherProvidedId;
    public String requestAgent;
    public long timeoutMillis;
    public boolean testMode;

    public RequestBuilder(String adUnitId) {
        this.adUnitId = adUnitId;
        this.categoryExclusions = new LinkedHashSet();
        this.customTargeting = new LinkedHashMap();
        this.extras = new Bundle();
        this.keywords = new HashSet();
        this.neighboringContentUrls = new HashSet();
        this.adapterExtras = new LinkedHashMap();
    }

    /**
     * Each chaining method returns whatever the subclass gives back here.
     */
    public abstract RequestBuilder self();

    public final LinkedHashMap getAdapterExtras() {
        return this.adapterExtras;
    }

    /**
     * Adding a duplicate leaves the set unchanged; the first position is kept.
     */
    public final RequestBuilder addCategoryExclusion(String categoryExclusion) {
        this.categoryExclusions.add(categoryExclusion);
        return self();
    }

    public final RequestBuilder addKeyword(String keyword) {
        this.keywords.add(keyword);
        return self();
    }

    public final String getAdUnitId() {
        return this.adUnitId;
    }

    public final LinkedHashSet getCategoryExclusions() {
        return this.categoryExclusions;
    }

    public final String getContentUrl() {
        return this.contentUrl;
    }

    public final LinkedHashMap getCustomTargeting() {
        return this.customTargeting;
    }

    public final Bundle getExtras() {
        return this.extras;
    }

    public final HashSet getKeywords() {
        return this.keywords;
    }

    public final HashSet getNeighboringContentUrls() {
        return this.neighboringContentUrls;
    }

    public final long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    public final String getPublisherProvidedId() {
        return this.publisherProvidedId;
    }

    public final String getRequestAgent() {
        return this.requestAgent;
    }

    public final boolean isTestMode() {
        return this.testMode;
    }

    /**
     * On API 26 and above the bundle is deep-copied, so later edits by the caller do not reach the
     * stored extras; below 26 the caller's own bundle is kept and shares any later changes.
     */
    public final RequestBuilder addAdapterExtras(Class adapterClass, Bundle adSourceExtras) {
        Bundle bundleDeepCopy;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            bundleDeepCopy = adSourceExtras.deepCopy();
        } else {
            bundleDeepCopy = adSourceExtras;
        }
        // Extras for the default adapter replace the request's own extras
        if (A4.l_2.a(adapterClass, adapter.DefaultAdapter.class)) {
            this.extras = bundleDeepCopy;
            return self();
        }
        // Keyed by the adapter's class name, so a second call for the same class replaces its
        // earlier bundle.
        this.adapterExtras.put(adapterClass.getName(), bundleDeepCopy);
        return self();
    }

    /**
     * A later call with the same key overwrites the previous value.
     */
    public final RequestBuilder addCustomTargeting(String key, String value) {
        this.customTargeting.put(key, value);
        return self();
    }

    public final RequestBuilder addCustomTargetingList(String key, List values) {
        // The whole list becomes one string value under the key, replacing any earlier value for
        // it.
        this.customTargeting.put(key, n4.w_2.a0(values, ",", null, null, 0, null, null, 62, null));
        return self();
    }

    public final RequestBuilder setContentUrl(String contentUrl) {
        // An empty string throws IllegalArgumentException and leaves the previous URL in place.
        if (contentUrl.length() <= 0) {
            throw new IllegalArgumentException("Content URL must be non-empty.");
        }
        this.contentUrl = contentUrl;
        return self();
    }

    public final RequestBuilder setExtras(Bundle extraBundle) {
        // Deep copy only on API 26 and above; below that the caller's bundle is stored as is.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            extraBundle = extraBundle.deepCopy();
            A4.l_2.b(extraBundle);
        }
        this.extras = extraBundle;
        return self();
    }

    public final RequestBuilder setNeighboringContentUrls(Set neighboringContentUrls) {
        // Clearing first makes this a replacement, not a merge with earlier URLs.
        this.neighboringContentUrls.clear();
        Iterator it = neighboringContentUrls.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            // Empty entries are skipped with a call to f01.c instead of failing, so {"a.com", ""}
            // stores only "a.com".
            if (str.length() == 0) {
                f01.c("Neighboring content URL should not be empty.", null);
            } else {
                this.neighboringContentUrls.add(str);
            }
        }
        return self();
    }

    public final RequestBuilder setPublisherProvidedId(String publisherProvidedId) {
        this.publisherProvidedId = publisherProvidedId;
        return self();
    }

    public final RequestBuilder setRequestAgent(String requestAgent) {
        this.requestAgent = requestAgent;
        return self();
    }
}
