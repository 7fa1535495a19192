/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: it sends nothing anywhere. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
