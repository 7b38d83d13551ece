// Stand-in for Firebase Dynamic Links (a link service, not served here): builds long and short
// links, remembers the short codes it made and follows links back to their deep link, in memory.
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseDynamicLinks {

    private static final String CODE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int MAX_HOPS = 32;

    // State lives as long as the running Android application: one instance per
    // ActivityThread.currentApplication(), a new one when that object changes
    // (under Robolectric every test is a new application, so it starts with no links).
    private static Application instanceApp;
    private static FirebaseDynamicLinks instance;

    private final Set<String> prefixes = new LinkedHashSet<>();      // domain prefixes used
    private final Map<String, String> shortLinks = new HashMap<>();  // short link -> long link
    private final SecureRandom random = new SecureRandom();

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseDynamicLinks();
            instanceApp = app;
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /** The deep link the intent's data leads to; the result is null when there is none. */
    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Uri deepLink = data == null ? null : follow(data);
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(deepLink));
    }

    synchronized void usePrefix(String prefix) {
        prefixes.add(prefix);
    }

    // Makes a new short link on the prefix and remembers the long link it stands for.
    synchronized ShortDynamicLink shorten(String prefix, Uri longLink) {
        prefixes.add(prefix);
        String shortLink;
        do {
            StringBuilder code = new StringBuilder(6);
            for (int i = 0; i < 6; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            shortLink = prefix + "/" + code;
        } while (shortLinks.containsKey(shortLink));
        shortLinks.put(shortLink, longLink.toString());
        return new ShortDynamicLink(Uri.parse(shortLink));
    }

    // Follows short links to their long link and long links to their "link" parameter, as a
    // browser follows redirects, until a link that is not the service's. The first link counts
    // as a long link whenever it carries a "link" parameter; later ones only on a used prefix.
    private Uri follow(Uri uri) {
        Uri current = uri;
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            String longLink = shortLinks.get(withoutQuery(current));
            if (longLink != null) {
                current = Uri.parse(longLink);
                continue;
            }
            String link = linkParameter(current);
            if (link != null && (hop == 0 || onUsedPrefix(current))) {
                current = Uri.parse(link);
                continue;
            }
            return hop == 0 ? null : current;
        }
        return current;
    }

    private boolean onUsedPrefix(Uri uri) {
        String s = uri.toString();
        for (String p : prefixes) {
            if (s.equals(p) || s.startsWith(p + "/") || s.startsWith(p + "?")) {
                return true;
            }
        }
        return false;
    }

    private static String withoutQuery(Uri uri) {
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
    }

    private static String linkParameter(Uri uri) {
        if (!uri.isHierarchical()) {
            return null;
        }
        String link = uri.getQueryParameter("link");
        return link == null || link.isEmpty() ? null : link;
    }

    // A domain prefix without its trailing slashes, or null when missing.
    static String trimPrefix(String prefix) {
        if (prefix == null) {
            return null;
        }
        String p = prefix.trim();
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? null : p;
    }
}
