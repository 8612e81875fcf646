package my.com.calrotia.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utility {

    private static final Random random = new Random();

    /**
     * A JSON null value, bare or quoted ("x":null or "x":"null"), and not the letters null inside
     * other text such as "Annulled". Callers replace it with "".
     */
    public static final String JSON_NULL = "(?<=[:\\[,]\\s{0,9}\"?)null(?=\"?\\s*[,}\\]])";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A unique file name without extension, e.g. IMG_20240131_154502_123_4821. Callers add ".jpg".
     */
    public static String fileNameGenerator(Context context) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return "IMG_" + time + "_" + (1000 + random.nextInt(9000));
    }

    /**
     * Decodes the image, turns it upright when its EXIF says so, scales it down to fit within
     * maxWidth x maxHeight keeping its aspect ratio (never up), and writes it as a JPEG into the
     * app's temp folder. Returns the path of the new file.
     */
    public static String getResizedImagePathFromOriginalPath(Context context, String path, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Unable to decode image " + path);
        }

        // Power-of-two subsampling keeps memory low for large camera photos.
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Unable to decode image " + path);
        }

        int rotation = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            rotation = 0;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int uprightWidth = (rotation == 90 || rotation == 270) ? height : width;
        int uprightHeight = (rotation == 90 || rotation == 270) ? width : height;
        float scale = Math.min(1f, Math.min((float) maxWidth / uprightWidth, (float) maxHeight / uprightHeight));

        Bitmap result = bitmap;
        if (scale < 1f || rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        String folder = Environment.getExternalStorageDirectory().toString() + AppDelegate.appPath + AppDelegate.tempFolder;
        AppDelegate.createDirectoryIfNotExist(folder);
        String resizedPath = folder + fileNameGenerator(context) + ".jpg";
        FileOutputStream out = new FileOutputStream(resizedPath);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            if (result != bitmap) {
                result.recycle();
            }
            bitmap.recycle();
        }
        return resizedPath;
    }

    /**
     * Size of the file in bytes, 0 when it does not exist.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * e.g. "Samsung SM-G960F Android 10".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
