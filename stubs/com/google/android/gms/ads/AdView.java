// Stand-in for Google Mobile Ads, which no registry serves here: a banner view that logs each request and,
// with no ad server to answer it, shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner " + request);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
