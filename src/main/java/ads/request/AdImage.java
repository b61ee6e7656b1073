/*
 * Immutable holder pairing an ad image's drawable with its source URI and a scale factor, all
 * exposed as public final fields.
 */
package ads.request;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public final class AdImage {
    public final Drawable drawable;
    public final double scale;
    public final Uri uri;

    public AdImage(Drawable drawable, Uri uri, double scale) {
        this.drawable = drawable;
        this.uri = uri;
        this.scale = scale;
    }

    public final Drawable getDrawable() {
        return this.drawable;
    }
}
