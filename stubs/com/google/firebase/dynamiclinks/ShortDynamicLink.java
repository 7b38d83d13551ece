// Stand-in for Firebase Dynamic Links' ShortDynamicLink (a link service, not served here):
// the domain prefix plus a short code that the service remembers.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
