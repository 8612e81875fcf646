package my.com.calrotia.android.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import my.com.calrotia.android.R;

/**
 * The application object. Holds the app-wide settings (preferences name, storage folders, photo
 * size bound) and the shared UI helpers the screens call: snackbars, the progress dialog and
 * the network check.
 */
public class AppDelegate extends Application {

    public static String SharedPreferencesTag = "CalrotiaPreferences";

    // Both end with a slash so they can be appended to the storage root and to each other, e.g.
    // <root>/Calrotia/temp/.
    public static String appPath = "/Calrotia/";
    public static String tempFolder = "temp/";

    // Longest side, in pixels, of a photo after resizing for upload.
    public static int maxImageSize = 1024;

    private ProgressDialog progressDialog;
    private boolean progressIsHorizontal = false;

    // The activity in front, used when a dialog has to be opened without a context (upload
    // progress).
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
                if (progressDialog != null && progressDialog.getOwnerActivity() == activity) {
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Creates the folder and any missing parents. Returns whether the folder exists afterwards.
     */
    public static boolean createDirectoryIfNotExist(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return dir.isDirectory();
    }

    /**
     * A dialog with a title, a message and one OK button that closes it.
     */
    public static void alertDialogOkButton(Context context, String title, String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a long snackbar on the given view. Long messages may wrap over several lines. If no
     * parent for a snackbar can be found from the view, the activity's content is used, or else
     * a toast.
     */
    public void showSnackBar(String message, View view) {
        Snackbar snackbar = null;
        try {
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        } catch (IllegalArgumentException e) {
            Context context = view.getContext();
            if (context instanceof Activity) {
                View content = ((Activity) context).findViewById(android.R.id.content);
                if (content != null) {
                    try {
                        snackbar = Snackbar.make(content, message, Snackbar.LENGTH_LONG);
                    } catch (IllegalArgumentException ignored) {
                        snackbar = null;
                    }
                }
            }
        }
        if (snackbar == null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setMaxLines(10);
        }
        snackbar.show();
    }

    /**
     * Shows a spinning progress dialog, replacing any dialog already shown.
     */
    public void showProgressDialog(Context context, String title, String message) {
        dismissProgressDialog();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressIsHorizontal = false;
        try {
            progressDialog.show();
        } catch (RuntimeException e) {
            progressDialog = null;
        }
    }

    /**
     * Closes the progress dialog if one is shown. Does nothing otherwise.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (RuntimeException e) {
                // The window may already be gone with its activity.
            }
            progressDialog = null;
        }
        progressIsHorizontal = false;
    }

    /**
     * Upload progress: progress done out of max (callers send a percentage and 100). Opens a bar
     * dialog over the activity in front when none is shown, otherwise updates it.
     */
    public void setProgress(int progress, int max) {
        if (progressDialog == null || !progressIsHorizontal || !progressDialog.isShowing()) {
            dismissProgressDialog();
            Activity activity = currentActivity;
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.progress_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMax(max);
            progressIsHorizontal = true;
            try {
                progressDialog.show();
            } catch (RuntimeException e) {
                progressDialog = null;
                progressIsHorizontal = false;
                return;
            }
        }
        // Set after show(): a ProgressDialog drops a value given before it has started.
        progressDialog.setMax(max);
        progressDialog.setProgress(progress);
    }

    /**
     * Returns whether a network is connected. When none is, says so in a snackbar on the view.
     */
    public boolean isConnected(View view, Activity activity) {
        boolean connected = Utility.isNetworkConnected(activity);
        if (!connected) {
            showSnackBar(activity.getResources().getString(R.string.error_no_internet_connection), view);
        }
        return connected;
    }
}
