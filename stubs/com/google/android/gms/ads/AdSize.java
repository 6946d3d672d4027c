// Stand-in for Google Mobile Ads' AdSize; BANNER is the banner size this project asks for.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * No 320x50 size here, unlike the SDK.
     */
    public static final AdSize BANNER = new AdSize();
}
