// Stand-in for Google Mobile Ads' AdRequest (not served here): no ad ever loads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
