/*
 * Shows the launch screen and makes sure the camera and external-storage write permissions are
 * held. It then creates the app folder and its temp subfolder on external storage, opens
 * HomeActivity and closes itself. Before Android M, onCreate makes the folders and posts the
 * switch 2 seconds later. From M on, requestPermissions does the same if both permissions are
 * already granted. Otherwise it asks for the missing ones and leaves onRequestPermissionsResult to
 * decide whether to go on, ask again or close. The pending switch lives on the handler and is
 * removed in onDestroy.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AppDelegate;

public class SplashActivity extends AppCompatActivity {

    private RelativeLayout contentMain;

    private TextView titleTextView;
    private TextView taglineTextView;

    private TextView footerTextView;

    private AppDelegate delegate;

    /**
     * Request code matched in onRequestPermissionsResult. Results for any other code fall through
     * the switch and are ignored.
     */
    public final static int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 1033;
    public static final int PERMISSIONS_CAMERA = 1028;
    public static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1031;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate = (AppDelegate) getApplication();

        setContentView(R.layout.activity_splash);

        contentMain = (RelativeLayout) findViewById(R.id.content_main);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        taglineTextView = (TextView) findViewById(R.id.tagline_textview);
        footerTextView = (TextView) findViewById(R.id.footer_textview);

        // Below M, permissions are granted at install time, so there is nothing to ask for and the
        // splash goes straight to the delayed switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            AppDelegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + AppDelegate.appPath);
            AppDelegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + AppDelegate.appPath + AppDelegate.tempFolder);

            // Keeps the splash on screen for 2 seconds before opening the home screen.
            handler.postDelayed(runnable, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before its delay (Back, or a rotation that makes a new one) opens no home
        // screen of its own.
        handler.removeCallbacks(runnable);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            changeToMainActivity();
        }
    };

    /**
     * finish removes the splash, so pressing Back on the home screen does not return to it.
     */
    public void changeToMainActivity() {
        Intent nextIntent = new Intent(this, HomeActivity.class);
        startActivity(nextIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when both permissions were already held and the delayed switch was posted.
     * When any are missing it returns false at once, and the outcome arrives later through
     * onRequestPermissionsResult.
     */
    public boolean requestPermissions() {
        boolean allow = false;
        ArrayList<String> arrPerm = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            arrPerm.add(Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            arrPerm.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Only the missing permissions are asked for, all in one request under one code.
        if (arrPerm.size() > 0) {
            String permission[] = new String[arrPerm.size()];
            permission = arrPerm.toArray(permission);
            ActivityCompat.requestPermissions(this, permission, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);

        } else {
            AppDelegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + AppDelegate.appPath);
            AppDelegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + AppDelegate.appPath + AppDelegate.tempFolder);

            handler.postDelayed(runnable, 2000);
            allow = true;
        }
        return allow;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ASK_MULTIPLE_PERMISSION_REQUEST_CODE: {
                // An empty result means the request was interrupted before the user answered, so
                // nothing was granted or denied.
                if (grantResults.length > 0) {
                    int totalPermissionsGranted = 0;
                    boolean deniedForGood = false;

                    for (int i = 0; i < grantResults.length; i++) {
                        String per = permissions[i];
                        if (Manifest.permission.CAMERA.equals(per) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            totalPermissionsGranted++;
                        }
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(per) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            totalPermissionsGranted++;
                        }
                        // A denial with no rationale to show is final ("don't ask again"): asking
                        // again would be refused at once.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, per)) {
                            deniedForGood = true;
                        }
                    }

                    // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted. Only those already
                    // missing were asked for here, so when just one was requested, at most one
                    // grant is counted, and the last branch then checks again.
                    if (totalPermissionsGranted == 2) {
                        AppDelegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + AppDelegate.appPath);
                        AppDelegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + AppDelegate.appPath + AppDelegate.tempFolder);

                        // Unlike the already-granted path, this switch happens at once, without
                        // the 2-second delay.
                        changeToMainActivity();
                    } else if (deniedForGood) {
                        // A permission that can no longer be asked for leaves both never held,
                        // so the splash closes, as the dialog's Cancel below does.
                        finish();
                    } else {
                        // A denial asks again, and the screen stays here until both are granted.
                        requestPermissions();
                    }
                } else {
                    // OK asks for the permissions again, and Cancel closes the splash.
                    showDialogOK("Unable to use camera and write to external storage", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    requestPermissions();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                            }
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }
}
