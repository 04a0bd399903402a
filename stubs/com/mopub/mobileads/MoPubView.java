// Stand-in for the MoPub ad SDK's banner view: a plain View with only the members
// SettingsToggler calls. It loads and shows nothing.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {
    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setLocation(Location location) {
    }

    /**
     * Requests no ad, unlike MoPub's loadAd.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
