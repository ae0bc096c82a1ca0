// STAND-IN: the real AdsHelper serves an ad network, which this build does not include. This
// plain stand-in shows no ad: the ad container stays empty.
package com.mivorio.dev872461.app997192;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdsHelper {

    private AdsHelper() {
    }

    /**
     * Would show a content ad in the container; shows none.
     */
    public static void showContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would load fresh ads; does nothing.
     */
    public static void refresh() {
    }
}
