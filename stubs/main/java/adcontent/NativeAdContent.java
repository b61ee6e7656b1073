// Stand-in for the mobile ads SDK (no ad network is reached here): the content of a loaded native ad.
package adcontent;

import ads.request.AdImage;

public class NativeAdContent {
    private final String headline;
    private final String body;
    private final AdImage icon;

    public NativeAdContent(String headline, String body, AdImage icon) {
        this.headline = headline;
        this.body = body;
        this.icon = icon;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public AdImage getIcon() {
        return icon;
    }
}
