/*
 * Starts and manages account sign-in through a NativeAccountLogin that is created on first use
 * from AccountClient.get and then reused. login hands it a callback that opens the sign-in URL in
 * a browser, preferring the app that handles ordinary https links by default. resume, cancel and
 * close forward to that object when it exists; resume falls back to the account client otherwise,
 * and logout cancels any running sign-in before logging out.
 */
package de.velnolin.translationtest;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

final class GoogleAccountLogin {
    private final MainActivity activity;
    private NativeAccountLogin nativeLogin;

    GoogleAccountLogin(MainActivity activity) {
        this.activity = activity;
    }

    private NativeAccountLogin client() {
        if (nativeLogin == null) {
            nativeLogin = new NativeAccountLogin(AccountClient.get(activity));
        }
        return nativeLogin;
    }

    void login() {
        client().start(url -> {
            // Refuses to open the page once the activity is destroyed or finishing.
            if (activity.isDestroyed() || activity.isFinishing()) {
                throw new IllegalStateException("Activity unavailable");
            }
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Resolves which app handles a generic https link by default, to send the sign-in URL
            // to that browser; when nothing resolves or the result is the system "android"
            // package, no package is set and the system chooses.
            Intent defaultBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo resolved = activity.getPackageManager().resolveActivity(
                    defaultBrowser, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved != null && resolved.activityInfo != null
                    && !"android".equals(resolved.activityInfo.packageName)) {
                browser.setPackage(resolved.activityInfo.packageName);
            }
            activity.startActivity(browser);
        });
    }

    /**
     * Without an existing login object this resumes through the account client directly rather
     * than creating one.
     */
    void resume() {
        if (nativeLogin != null) nativeLogin.resume();
        else AccountClient.get(activity).resumeAccount();
    }

    void logout() {
        cancel();
        AccountClient.get(activity).logout();
    }

    void cancel() {
        if (nativeLogin != null) nativeLogin.cancel();
    }

    void close() {
        if (nativeLogin != null) nativeLogin.close();
    }
}
