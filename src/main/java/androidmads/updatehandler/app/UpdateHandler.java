package androidmads.updatehandler.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;

import androidmads.updatehandler.app.manager.PrefManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;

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
     * With true, the default alert shows the store's what's-new text as its message.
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

        if (found && showDefaultAlert) {
            showAlert(version, changes);
        }
    }

    private void showAlert(String version, String changes) {
        if (activity.isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return;
        }

        CharSequence message;
        if (whatsNew && changes != null && !changes.equals("")) {
            message = toText(changes);
        } else {
            message = "A new version (" + version + ") is available. Would you like to update now?";
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Update available");
            builder.setMessage(message);
            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No activity can open " + storeUrl);
                    }
                }
            });
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            // The activity window may already be gone.
            Log.e(TAG, "Update alert could not be shown: " + e);
        }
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
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setRequestProperty("Accept-Language", "en");

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }

            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, read);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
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
     * Plain text is shown as it is; text with markup or entities is rendered.
     */
    @SuppressWarnings("deprecation")
    private static CharSequence toText(String changes) {
        if (changes.indexOf('<') < 0 && changes.indexOf('&') < 0) {
            return changes;
        }
        return Html.fromHtml(changes).toString().trim();
    }

    /**
     * Compares dotted versions numerically part by part, so 1.10 is newer than 1.9 and 1.2 equals
     * 1.2.0. A part's leading digits count; a part without any counts as 0. A store version with
     * no digits at all (such as "Varies with device") is never newer.
     */
    static boolean isNewer(String storeVersion, String installedVersion) {
        if (!storeVersion.matches(".*\\d.*")) {
            return false;
        }
        String[] store = storeVersion.trim().split("\\.");
        String[] installed = installedVersion.trim().split("\\.");
        int length = Math.max(store.length, installed.length);
        for (int i = 0; i < length; i++) {
            long s = i < store.length ? number(store[i]) : 0;
            long n = i < installed.length ? number(installed[i]) : 0;
            if (s != n) {
                return s > n;
            }
        }
        return false;
    }

    private static long number(String part) {
        String trimmed = part.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end)) && end < 18) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        return Long.parseLong(trimmed.substring(0, end));
    }
}
