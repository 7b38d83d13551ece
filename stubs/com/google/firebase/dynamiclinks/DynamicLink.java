// Stand-in for Firebase Dynamic Links' DynamicLink (a link service, not served here): a long link,
// the domain prefix with the deep link in "link" and the app ids in "apn" and "ibi".
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private final FirebaseDynamicLinks service;
        private Uri link;
        private String prefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder(FirebaseDynamicLinks service) {
            this.service = service;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        /** Throws IllegalArgumentException when the link or the domain prefix is missing. */
        public DynamicLink buildDynamicLink() {
            return new DynamicLink(longLink());
        }

        /** A new short link for this builder's whole long link; fails when that can't be built. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                Uri longLink = longLink();
                // The Task is already complete when returned, unlike Firebase, whose Task
                // completes only after the link service answers over the network.
                return Tasks.forResult(service.shorten(FirebaseDynamicLinks.trimPrefix(prefix), longLink));
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
        }

        private Uri longLink() {
            String p = FirebaseDynamicLinks.trimPrefix(prefix);
            if (p == null) {
                throw new IllegalArgumentException("The domain URI prefix is missing.");
            }
            if (link == null) {
                throw new IllegalArgumentException("The link is missing.");
            }
            Uri.Builder b = Uri.parse(p + "/").buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null && androidParameters.packageName != null) {
                b.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (iosParameters != null && iosParameters.bundleId != null) {
                b.appendQueryParameter("ibi", iosParameters.bundleId);
            }
            service.usePrefix(p);
            return b.build();
        }
    }

    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            public Builder() {
            }

            // The Android app is the running application.
            public AndroidParameters build() {
                Application app = ActivityThread.currentApplication();
                return new AndroidParameters(app == null ? null : app.getPackageName());
            }
        }
    }

    public static class IosParameters {
        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
