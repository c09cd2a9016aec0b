package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (an ad service is not rebuilt here): it carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            // This is always an empty request, unlike the ad service's builder, which carries
            // targeting.
            return new AdRequest();
        }
    }
}
