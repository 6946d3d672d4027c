// Stand-in for Google Mobile Ads' AdView: an empty layout that shows no ad and loads nothing.
// a(), b() and c() stand for the view's resume, pause and destroy calls.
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
    public void a() {}
    public void b() {}
    public void c() {}
}
