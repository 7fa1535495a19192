/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: it sends nothing anywhere. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
