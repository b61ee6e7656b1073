/*
 * Builds the view for one native ad as a list tile for the Flutter mobile ads plugin's
 * NativeAdFactory. It inflates a layout whose root is a NativeAdView, and fills in the icon,
 * headline and body. It swaps between two attribution labels depending on whether an icon exists,
 * registers the ad with the view, and colours the text from the dark flag given at construction.
 */
package com.fendefen.unzip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import ads.request.AdImage;

import adcontent.NativeAdContent;

import io.flutter.plugins.googlemobileads.NativeAdFactory;

import java.util.Map;

class ListTileNativeAdFactory implements NativeAdFactory {
    private final Context context;
    /**
     * Chooses the text colour: white when true, near-black otherwise.
     */
    private final boolean dark;

    public ListTileNativeAdFactory(Context context, boolean dark) {
        this.context = context;
        this.dark = dark;
    }

    @Override
    public NativeAdView createNativeAd(
            NativeAdContent ad,
            Map<String, Object> customOptions) {

        // Inflated with no parent, so the layout's root must itself be a NativeAdView for the cast
        // to hold.
        NativeAdView nativeAdView =
                (NativeAdView) LayoutInflater.from(context)
                        .inflate(R.layout.list_tile_native_ad, null);
        // The small attribution is shown next to an icon, the large one when there is no icon.
        TextView attributionViewSmall = nativeAdView.findViewById(R.id.tv_list_tile_native_ad_attribution_small);
        TextView attributionViewLarge = nativeAdView.findViewById(R.id.tv_list_tile_native_ad_attribution_large);
        ImageView iconView = nativeAdView.findViewById(R.id.iv_list_tile_native_ad_icon);

        AdImage adIcon = ad.getIcon();
        if (adIcon != null){
            attributionViewSmall.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps each label's space, so the tile layout does not
            // shift between the two cases.
            attributionViewLarge.setVisibility(View.INVISIBLE);
            iconView.setImageDrawable(adIcon.getDrawable());
        } else {
            attributionViewSmall.setVisibility(View.INVISIBLE);
            attributionViewLarge.setVisibility(View.VISIBLE);
        }
        // The icon view is registered even when no icon image was set.
        nativeAdView.setIconView(iconView);

        TextView headlineView = nativeAdView.findViewById(R.id.tv_list_tile_native_ad_headline);
        headlineView.setText(ad.getHeadline());
        nativeAdView.setHeadlineView(headlineView);


        TextView bodyView = nativeAdView.findViewById(R.id.tv_list_tile_native_ad_body);
        bodyView.setText(ad.getBody());
        // A null body hides the view but keeps its space.
        bodyView.setVisibility(ad.getBody() != null ? View.VISIBLE : View.INVISIBLE);
        nativeAdView.setBodyView(bodyView);

        // Registers the ad with this view, passing the media view from the inflated layout.
        nativeAdView.registerNativeAd(
                ad, nativeAdView.getMediaView());

        if (dark) {
            headlineView.setTextColor(Color.WHITE);
            bodyView.setTextColor(Color.WHITE);
        } else {
            // ARGB black with alpha 0xDD, so the text is slightly translucent rather than solid
            // black.
            headlineView.setTextColor(0xDD000000);
            bodyView.setTextColor(0xDD000000);
        }
        return nativeAdView;
    }
}
