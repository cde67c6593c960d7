/*
 * Stand-in for the ad service's AdView, which the registries here do not serve: an ad service is
 * not rebuilt. It is an empty view that keeps the request it was given and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public AdRequest getAdRequest() {
        return request;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
