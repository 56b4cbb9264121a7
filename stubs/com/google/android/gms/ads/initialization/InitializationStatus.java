// A plain stand-in for Google Mobile Ads' InitializationStatus (it holds nothing here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
