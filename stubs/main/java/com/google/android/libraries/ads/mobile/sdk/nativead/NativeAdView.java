// Stand-in for the mobile ads SDK (no ad network is reached here): the view that holds a native ad's
// asset views.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import adcontent.NativeAdContent;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View iconView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public View getBodyView() {
        return bodyView;
    }

    public View getIconView() {
        return iconView;
    }

    public View getMediaView() {
        return null;
    }

    public void registerNativeAd(NativeAdContent nativeAd, View mediaView) {
    }
}
