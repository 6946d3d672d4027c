// Stand-in for Google Mobile Ads' AdSize; field a is the banner size this project asks for.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize a = new AdSize();
}
