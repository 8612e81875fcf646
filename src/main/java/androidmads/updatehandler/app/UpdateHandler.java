package androidmads.updatehandler.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;

import androidmads.updatehandler.app.manager.PrefManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the store page of this app for a newer version than the installed one.
 *
 * start() only counts the launch and starts fetching the store page on a background thread. The
 * result is handled on the main thread, where the settings made after start() (count, what's new,
 * default alert, listener) are read, so they may be set in any order right after start().
 */
public class UpdateHandler {

    private static final String TAG = "UpdateHandler";

    private static final Pattern VERSION_PATTERN = Pattern.compile(
            "<span[^>]*itemprop\\s*=\\s*\"softwareVersion\"[^>]*>(.*?)</span>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern WHATS_NEW_PATTERN = Pattern.compile(
            "<div[^>]*itemprop\\s*=\\s*\"recentChanges\"[^>]*>(.*?)</div>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final int TIMEOUT = 15000;

    private Activity activity;
    private PrefManager prefManager;
    private Handler handler;
    private UpdateListener updateListener;
    private boolean whatsNew = false;
    private boolean showDefaultAlert = false;
    private String storeUrl;

    public UpdateHandler(Activity activity) {
        this.activity = activity;
        this.prefManager = new PrefManager(activity);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Counts this launch and fetches the store page in the background. The fetched result is
     * posted back to the main thread, so nothing here depends on the setters called afterwards.
     */
    public void start() {
        prefManager.setCount();

        storeUrl = System.getProperty("calrotia.store.url", "https://play.google.com/store/apps/details?id=")
                + activity.getPackageName();
        final String url = storeUrl;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String version = null;
                String changes = null;
                try {
                    String page = fetch(url);
                    version = extract(VERSION_PATTERN, page);
                    changes = extract(WHATS_NEW_PATTERN, page);
                } catch (Exception e) {
                    Log.e(TAG, "Store page could not be read: " + e);
                }

                final String storeVersion = version;
                final String storeWhatsNew = changes;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(storeVersion, storeWhatsNew);
                    }
                });
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Checks only on every count-th launch; 1 checks on every launch.
     */
    public void setCount(int count) {
        prefManager.setPref(count < 1 ? 1 : count);
    }

    /**
     * With true, the default alert shows the store's what's-new text, its markup rendered, as its
     * message.
     */
    public void setWhatsNew(boolean whatsNew) {
        this.whatsNew = whatsNew;
    }

    /**
     * With true, an alert offering the update is shown when a newer version is found.
     */
    public void showDefaultAlert(boolean showDefaultAlert) {
        this.showDefaultAlert = showDefaultAlert;
    }

    public void setOnUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Runs on the main thread. version is null when the page could not be fetched or carried no
     * version.
     */
    private void onResult(String version, String changes) {
        // PrefManager hands back 0 once the stored count has reached the set limit, which marks
        // the launch on which the check is due; it then starts counting again.
        if (prefManager.getCount() != 0) {
            return;
        }

        boolean found = version != null && isNewer(version, installedVersion());

        if (updateListener != null) {
            updateListener.onUpdateFound(found, version == null ? "" : version);
        }

        // An activity that has finished (the user left it during the check) can show no alert.
        if (found && showDefaultAlert && !activity.isFinishing()) {
            showAlert(version, changes);
        }
    }

    private void showAlert(String version, String changes) {
        CharSequence message = "A new version (" + version + ") is available. Would you like to update now?";
        if (whatsNew && changes != null) {
            message = Html.fromHtml(changes);
        }
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage(message)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private String installedVersion() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
            connection.disconnect();
        }
    }

    /**
     * The first group of the first match, trimmed; null when there is no match or it is empty.
     */
    private static String extract(Pattern pattern, String page) {
        Matcher matcher = pattern.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group(1).trim();
        return value.equals("") ? null : value;
    }

    /**
     * Compares dotted versions numerically part by part, so 1.10 is newer than 1.9 and 1.2 equals
     * 1.2.0; a part's leading digits count, none counts as 0.
     */
    static boolean isNewer(String storeVersion, String installedVersion) {
        String[] store = storeVersion.split("\\.");
        String[] installed = installedVersion.split("\\.");
        for (int i = 0; i < Math.max(store.length, installed.length); i++) {
            long s = i < store.length ? number(store[i]) : 0;
            long n = i < installed.length ? number(installed[i]) : 0;
            if (s != n) {
                return s > n;
            }
        }
        return false;
    }

    private static long number(String part) {
        String digits = part.trim().replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
