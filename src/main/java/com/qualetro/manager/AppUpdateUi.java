/*
 * The app-update section of the login and about pages: the installed version, a button that asks
 * the update server now, the result, and on Android 13+ a button that allows update notifications.
 * Results that arrive after the page was rebuilt update the newest section; after close they are
 * dropped.
 */
package com.qualetro.manager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AppUpdateUi {
    private static final int INK = Color.rgb(25, 44, 34);
    private static final int MUTED = Color.rgb(107, 123, 112);
    private final MainActivity activity;
    private LinearLayout section;
    private TextView status;
    private Button download;
    private Button permission;
    private boolean checking;
    private boolean closed;

    AppUpdateUi(MainActivity activity) { this.activity = activity; }

    void attach(LinearLayout parent) {
        section = activity.card(parent);
        activity.add(section, activity.text("App-Updates", 16, INK, true));
        activity.space(section, 8);
        activity.add(section, activity.text("Installiert: Version " + installed().versionName, 13, MUTED, false));
        activity.space(section, 8);
        status = activity.text("", 13, MUTED, false);
        activity.add(section, status);
        activity.space(section, 8);
        download = activity.button("Neue Version herunterladen", true, () -> activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdateClient.DOWNLOAD))));
        download.setVisibility(View.GONE);
        activity.add(section, download);
        activity.add(section, activity.button("Jetzt nach Updates suchen", false, this::check));
        permission = activity.button("Update-Hinweise erlauben", false, () -> activity.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8043));
        activity.add(section, permission);
        permissionChanged();
    }

    void permissionChanged() {
        if (permission == null) return;
        boolean ask = Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        permission.setVisibility(ask ? View.VISIBLE : View.GONE);
    }

    void onForeground() {
        if (section != null && section.isAttachedToWindow()) check();
    }

    void close() { closed = true; }

    private void check() {
        if (checking || closed) return;
        checking = true;
        status.setText("Suche nach Updates …");
        download.setVisibility(View.GONE);
        long code = installed().getLongVersionCode();
        activity.network.execute(() -> {
            String failure = null;
            AppUpdateClient.Release release = null;
            try {
                release = new AppUpdateClient().check(code);
            } catch (Exception exception) {
                failure = exception.getMessage();
            }
            String error = failure;
            AppUpdateClient.Release result = release;
            activity.runOnUiThread(() -> {
                checking = false;
                if (closed || activity.isDestroyed()) return;
                if (result == null) {
                    status.setText("Update-Prüfung nicht möglich: " + (error == null ? "keine Verbindung" : error));
                } else if (result.available) {
                    status.setText("Neue Version " + result.version + " verfügbar.");
                    download.setVisibility(View.VISIBLE);
                } else {
                    status.setText("Die App ist auf dem neuesten Stand.");
                }
            });
        });
    }

    private PackageInfo installed() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
