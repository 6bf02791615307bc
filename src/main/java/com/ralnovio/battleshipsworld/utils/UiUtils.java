package com.ralnovio.battleshipsworld.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers shared by the screens: dialogs and toasts, the server error dialogs, screen-size
 * tests, input checks, account types, image cache keys and the daily resign limit.
 */
public final class UiUtils {

    /** Letters a-Z, digits 0-9 and the special characters !~@#$^-_. (the text the screens show). */
    private static final String VALID_CHARACTERS = "[A-Za-z0-9!~@#$^\\-_.]+";
    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /** Guest accounts get an e-mail address in this domain from RegGuestUser.php. */
    private static final String GUEST_EMAIL_DOMAIN = "@guest";
    /** Accounts that play through Game Center have an e-mail address in this domain. */
    private static final String GAME_CENTER_EMAIL_DOMAIN = "@gamecenter";
    /** The game's staff accounts (faster polling, 100 games); the first commit names none. */
    private static final Set<String> STAFF_EMAILS = Collections.unmodifiableSet(new HashSet<String>());
    private static final int MAX_RESIGNS_PER_DAY = 3;
    private static final String ABOUT_YOU_ACTION = "com.ralnovio.battleshipsworld.activity.ABOUT_YOU";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Answer of showConfirmDialog: one of the two methods runs when the user presses a button.
     */
    public interface DialogCallback {
        public void onPositive();
        public void onNegative();
    }

    private UiUtils() {
    }

    /** An OK dialog with a title and free text. */
    public static void showMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setIcon(R.mipmap.ic_launcher).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /** Free text: an OK dialog (app name as title) on an activity, a long toast on any other context. */
    public static void showMessage(Context context, String message) {
        if (context instanceof Activity) {
            showMessage((Activity) context, context.getString(R.string.battleships_world), message);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /** A dialog that cannot be cancelled, so exactly one of the callback's methods runs. */
    public static void showConfirmDialog(Activity activity, String message, String positiveText, String negativeText,
                                         final DialogCallback callback) {
        new AlertDialog.Builder(activity).setTitle(R.string.battleships_world).setIcon(R.mipmap.ic_launcher)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositive();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNegative();
                    }
                }).show();
    }

    /** The about dialog: the app's name and version. */
    public static void showInfoDialog(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
        }
        showMessage(activity, activity.getString(R.string.battleships_world),
                activity.getString(R.string.version_info, version));
    }

    /** Asks the user to fill in the profile; the positive button opens ABOUT_YOU. */
    public static void showAboutYouReminder(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.about_you_reminder_title).setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.about_you_reminder_message)
                .setPositiveButton(R.string.about_you_reminder_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(ABOUT_YOU_ACTION));
                    }
                })
                .setNegativeButton(R.string.later, null).show();
    }

    /** No reply at all (null): the server could not be reached. */
    public static void showConnectionErrorDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.communication_error), activity.getString(R.string.connection_error_info));
    }

    /** "SERVER_BAD_CONNECTION": the connection broke off or timed out. */
    public static void showBadConnectionDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.communication_error), activity.getString(R.string.bad_connection_info));
    }

    /** "-1": the server failed to handle the request. */
    public static void showServerErrorDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.server_error), activity.getString(R.string.server_error_info));
    }

    /** "0": the server refused the request. */
    public static void showRequestRejectedDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.server_error), activity.getString(R.string.request_rejected_info));
    }

    /** "DB_CON_ERROR": the server could not reach its database. */
    public static void showDatabaseConnectionErrorDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.server_error), activity.getString(R.string.database_connection_error_info));
    }

    /** "DB_SELECT_DB_ERROR": the server could not open its database. */
    public static void showDatabaseSelectErrorDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.server_error), activity.getString(R.string.database_select_error_info));
    }

    /** Login reply "2": the account is locked. */
    public static void showAccountLocked(Activity activity) {
        showMessage(activity, activity.getString(R.string.account_locked), activity.getString(R.string.account_locked_info));
    }

    /** Login reply "0": unknown e-mail or nickname, or a wrong password. */
    public static void showInvalidLogin(Activity activity) {
        showMessage(activity, activity.getString(R.string.login_failed), activity.getString(R.string.invalid_login_info));
    }

    /** The device is blocked: a dialog that cannot be cancelled and closes the screen on OK. */
    public static void showBlockedDialog(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setIcon(R.mipmap.ic_launcher).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** A toast only in debug builds (ad and test status). */
    public static void showDebugToast(Context context, String message) {
        if (AppConstants.DEBUG_ENABLED) {
            showToast(context, message);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static int screenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isSmallScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** Large only; xlarge screens answer false here (see isExtraLargeScreen). */
    public static boolean isLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isExtraLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** A tablet has a smallest width of at least 600 dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's diagonal in inches. */
    public static double getScreenSizeInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Turns the ship image's picture by degrees and fits it to the bounds the caller has set, which
     * are already those of the turned ship. The view itself stays unturned on those bounds.
     */
    public static void setViewRotation(View view, float degrees) {
        ImageView image = (ImageView) view;
        RectF turned = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        matrix.mapRect(turned);
        matrix.postTranslate(-turned.left, -turned.top);
        matrix.postScale(view.getLayoutParams().width / turned.width(), view.getLayoutParams().height / turned.height());
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageMatrix(matrix);
    }

    /**
     * Teardown of a view tree: detaches the background drawables' callbacks and removes the children
     * of every group, so no cached drawable keeps the views alive. A null view is ignored.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    /**
     * Draws the view into a PNG "battleships_world_<gameId>.png" in the pictures folder and lets
     * the gallery know. False when anything fails, for example a view that was never laid out.
     */
    public static boolean saveScoreboard(Context context, View root, int gameId) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            File file = new File(folder, "battleships_world_" + gameId + ".png");
            FileOutputStream out = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return saved;
        } catch (Exception e) {
            if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
            return false;
        }
    }

    /** Where the camera writes a new profile picture before it is cropped. */
    public static File getTempImageFile() {
        return new File(Environment.getExternalStorageDirectory(), "battleships_world_temp.jpg");
    }

    /** The device's 2-letter country code in upper case, "XX" when the locale has none. */
    public static String getDeviceCountryCode() {
        String country = Locale.getDefault().getCountry();
        return country.length() == 2 ? country : "XX";
    }

    /** The English name of a 2-letter country code, "Unknown Country" for any other code. */
    public static String getCountryName(String countryCode) {
        if (countryCode != null && Arrays.asList(Locale.getISOCountries()).contains(countryCode.toUpperCase(Locale.US))) {
            return new Locale("", countryCode.toUpperCase(Locale.US)).getDisplayCountry(Locale.ENGLISH);
        }
        return "Unknown Country";
    }

    /** Random letters and digits, e.g. a guest account's password. */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Non-empty and only the allowed characters (see VALID_CHARACTERS). */
    public static boolean hasOnlyValidCharacters(String text) {
        return text != null && text.matches(VALID_CHARACTERS);
    }

    /** 5 to 32 allowed characters. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 5 && password.length() <= 32 && hasOnlyValidCharacters(password);
    }

    /** 1 to 16 allowed characters. */
    public static boolean isValidNickname(String nickname) {
        return nickname != null && nickname.length() >= 1 && nickname.length() <= 16 && hasOnlyValidCharacters(nickname);
    }

    public static boolean isGuestAccount(String email) {
        return email != null && email.toLowerCase(Locale.US).endsWith(GUEST_EMAIL_DOMAIN);
    }

    public static boolean isGameCenterAccount(String email) {
        return email != null && email.toLowerCase(Locale.US).endsWith(GAME_CENTER_EMAIL_DOMAIN);
    }

    /** Staff accounts poll a waiting game every 10 s instead of 20 s. */
    public static boolean shouldRefreshFast(String email) {
        return email != null && STAFF_EMAILS.contains(email.toLowerCase(Locale.US));
    }

    /** Staff accounts may run 100 games at once. */
    public static boolean hasExtendedGameLimit(String email) {
        return email != null && STAFF_EMAILS.contains(email.toLowerCase(Locale.US));
    }

    /** The e-mail to show for the account: the secondary (contact) e-mail when set, else the login e-mail. */
    public static String getAccountEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String secondary = prefs.getString("secondary_email", "");
        return secondary.equals("") ? prefs.getString("email", "") : secondary;
    }

    /**
     * The name an image (a user's e-mail or an icon URL) is stored under, in BitmapCache and as a
     * file: every character other than letters, digits and @ . _ - + becomes '_'. E-mail addresses
     * keep their own name, and the name of a name is the name itself.
     */
    public static String fileNameFromUrl(String url) {
        return url.replaceAll("[^A-Za-z0-9@._+\\-]", "_");
    }

    /** At most three resigns a day, counted on this device by UTC date. */
    public static boolean canResignToday(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return !DateHandler.todayUtcDate().equals(prefs.getString("resign_date", ""))
                || prefs.getInt("resign_count", 0) < MAX_RESIGNS_PER_DAY;
    }

    public static void recordResign(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String today = DateHandler.todayUtcDate();
        int count = today.equals(prefs.getString("resign_date", "")) ? prefs.getInt("resign_count", 0) : 0;
        prefs.edit().putString("resign_date", today).putInt("resign_count", count + 1).commit();
    }
}
