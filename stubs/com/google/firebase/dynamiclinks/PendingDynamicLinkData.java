// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (a link service, not served here):
// the deep link that an opened link led to.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
