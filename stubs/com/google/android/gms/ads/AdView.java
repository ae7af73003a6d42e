// Stand-in for the Google Mobile Ads SDK's banner view (not served here): a plain view that keeps
// the request it was asked to load and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest loadedRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        loadedRequest = adRequest;
    }

    public void destroy() {
        loadedRequest = null;
    }

    /** Not in the SDK: lets a test read the last loaded request. */
    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }
}
