// Stand-in for Google Mobile Ads' AdView: an empty layout that shows no ad and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}
    public void setAdSize(AdSize size) {}
    public void setAdListener(AdListener listener) {}
    public void loadAd(AdRequest request) {}
    public void resume() {}
    public void pause() {}
    public void destroy() {}
}
