// Stand-in for Google Mobile Ads' AdRequest: an ad request (carries nothing here).
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
