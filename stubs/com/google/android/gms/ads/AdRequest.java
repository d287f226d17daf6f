// Stand-in for Google Mobile Ads' AdRequest (play-services-ads is not served): an empty request.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code every load reports here: there is no ad server, so no ad ever fills. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
