/*
 * Application subclass that, at process start, removes the last crash log and installs a handler
 * that writes a new one under the app folder. It then copies user, location and theme values from
 * the "settings" preferences into public static fields, creates the media folders and starts
 * MainService. Other classes read those static fields directly: MainService and MessageActivity
 * send password_code, and downloads go under MEDIA_PATH. The static helpers play a one-shot sound,
 * post notifications numbered from a counter kept in the same preferences, and show a custom
 * toast.
 */
package ir.peltador;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Main extends Application {


    /**
     * Read by MessageActivity.onDestroy: while this is false, closing the message screen opens
     * HomeActivity.
     */
    public static boolean is_app_run = false;
    /**
     * Loaded in onCreate from preferences, each defaulting to 0 when no value has been saved.
     */
    public static int user_index = 0,
        branch_index,
        location_index = 0;
    /**
     * Kept so that onTerminate stops the same service that onCreate started.
     */
    private static Intent intent_service;
    /**
     * Loaded with default "blue"; only "blue" and "red" select a style here and in
     * MessageActivity, and any other value leaves the default theme.
     */
    public static String theme = "";
    public static boolean sell_enable = true;
    public static double longitude, latitude;
    /**
     * All default to ""; while password_code is empty, MainService skips polling.
     */
    public static String password_code = "", mobile = "", name = "", address = "",
            transport = "", phone = "";
    /**
     * Non-null exactly while a sound started by playMedia is playing.
     */
    private static MediaPlayer media_player;
    /**
     * Supplies both the PendingIntent request code and the notification id, so each notification
     * advances it by two; it starts at 2000 when nothing is saved.
     */
    private static int pending_intent_counter = 0;
    /**
     * A server reply is split into lines on NEWLINE and into fields on SEPARATOR, and COMMA inside
     * a description stands for a line break.
     */
    public static final String
            CURRENT_VERSION = "2.1",
            SEPARATOR = "~",
            COMMA = "::",
            NEWLINE = "\n",
            PHONE = "02100000000",
            MAIN_URL = "http://www.shop.example",
            SEND_URL = MAIN_URL + "/admin/server.php",
            FONT_FARSI = "yekan.ttf";
    private static final boolean is_test = false;
    /**
     * Resolved once when the class loads, from the external storage root.
     */
    private final static String APP_PATH = Environment.getExternalStorageDirectory().getPath() + "/peltador";
    public final static String MEDIA_PATH = APP_PATH + "/media";
    // Writes the crash stack trace to error.txt in the app folder, then exits
    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        // The header text is the outer exception's toString, but the frames come from its cause
        // when there is one; each frame is written as file>>method>>line, separated by blank
        // lines.
        public void uncaughtException(Thread thread, Throwable ex) {
            StackTraceElement[] sts;
            File file;
            OutputStreamWriter out;
            StringBuilder sb = new StringBuilder(ex.toString());
            if (ex.getCause() != null)
                sts = ex.getCause().getStackTrace();
            else
                sts = ex.getStackTrace();
            for (StackTraceElement st : sts) {
                sb.append(NEWLINE).append(NEWLINE);
                sb.append(st.getFileName()).append(">>").append(st.getMethodName()).append(">>").append(st.getLineNumber());
            }
            String error = sb.toString();

            try {
                file = new File(APP_PATH + "/error.txt");
                // FileOutputStream truncates, so an existing file is overwritten rather than
                // appended to.
                file.createNewFile();
                out = new OutputStreamWriter(new FileOutputStream(file));
                out.write(error);
                out.close();
            } catch (Exception e) {
                Log.e("msg", "error", e);
            }

            // Ends the process whether or not the write succeeded; a failed write is only logged.
            System.exit(0);
        }
    };

    @Override
    public void onCreate() {
        SharedPreferences sh;
        // Deleting at every start means error.txt exists only between a crash and the next launch.
        File file = new File(APP_PATH + "/error.txt");
        if (file.exists())
            file.delete();
        // Installed before the remaining setup so that failures later in onCreate are also written
        // to error.txt.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        sh = getSharedPreferences("settings", MODE_PRIVATE);
        // 2000 is the starting value on first run; sendNotification saves each new value back.
        pending_intent_counter = sh.getInt("pending_intent_counter", 2000);
        user_index = sh.getInt("user_index", 0);
        branch_index = sh.getInt("branch_index", 0);
        location_index = sh.getInt("location_index", 0);
        password_code = sh.getString("password_code", "");
        mobile = sh.getString("mobile", "");
        name = sh.getString("name", "");
        address = sh.getString("address", "");
        transport = sh.getString("transport", "");
        phone = sh.getString("phone", "");
        theme = sh.getString("theme", "blue");
        if (theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (theme.equals("red"))
            setTheme(R.style.theme_red);


        // The folders are created before the service starts, because its task downloads images
        // into MEDIA_PATH/message.
        createAppMediaFolders();


        intent_service = new Intent(getBaseContext(), MainService.class);
        startService(intent_service);

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        stopService(intent_service);

        super.onTerminate();
    }

    /**
     * While one sound is playing, further calls return without playing anything. The completion
     * listener resets and releases the player and clears the field, which lets the next call play.
     */
    public static void playMedia(Context context, int res) {

        if (media_player != null)
            return;

        media_player = MediaPlayer.create(context, res);
        media_player.start();
        media_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (media_player == null)
                    return;
                media_player.reset();
                media_player.release();
                media_player = null;
            }
        });
    }


    // Creates the media folders, each with a .nomedia file so the gallery skips them
    private void createAppMediaFolders() {
        // Handles five subfolders (adver, sublist, brand, message, news) the same way: mkdirs when
        // missing, then a one-byte .nomedia file only if absent. Each folder has its own try, so a
        // failure is logged without stopping the rest.
        File path, path1, f_nomedia;
        FileOutputStream out;

        path = new File(APP_PATH);
        if (!path.exists())
            path.mkdirs();

        path = new File(MEDIA_PATH);
        if (!path.exists())
            path.mkdirs();

        path1 = new File(MEDIA_PATH + "/adver");
        if (!path1.exists())
            path1.mkdirs();
        f_nomedia = new File(path1.getAbsolutePath(), ".nomedia");
        try {
            if (!f_nomedia.exists()) {
                out = new FileOutputStream(f_nomedia);
                // The file's content is a single zero byte; only its presence matters.
                out.write(0);
                out.close();
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        path1 = new File(MEDIA_PATH + "/sublist");
        if (!path1.exists())
            path1.mkdirs();
        f_nomedia = new File(path1.getAbsolutePath(), ".nomedia");
        try {
            if (!f_nomedia.exists()) {
                out = new FileOutputStream(f_nomedia);
                out.write(0);
                out.close();
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        path1 = new File(MEDIA_PATH + "/brand");
        if (!path1.exists())
            path1.mkdirs();
        f_nomedia = new File(path1.getAbsolutePath(), ".nomedia");
        try {
            if (!f_nomedia.exists()) {
                out = new FileOutputStream(f_nomedia);
                out.write(0);
                out.close();
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        path1 = new File(MEDIA_PATH + "/message");
        if (!path1.exists())
            path1.mkdirs();
        f_nomedia = new File(path1.getAbsolutePath(), ".nomedia");
        try {
            if (!f_nomedia.exists()) {
                out = new FileOutputStream(f_nomedia);
                out.write(0);
                out.close();
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        path1 = new File(MEDIA_PATH + "/news");
        if (!path1.exists())
            path1.mkdirs();
        f_nomedia = new File(path1.getAbsolutePath(), ".nomedia");
        try {
            if (!f_nomedia.exists()) {
                out = new FileOutputStream(f_nomedia);
                out.write(0);
                out.close();
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
    }


    /**
     * Uses consecutive counter values for the request code and the notification id. For example,
     * with the counter at 2000 the PendingIntent gets 2000, the notification gets 2001, and 2002
     * is saved. Distinct ids add each notification instead of replacing the last one, and distinct
     * request codes keep each PendingIntent separate.
     */
    public static void sendNotification(Context context, String message, Intent intent) {

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
        contentView.setTextViewText(R.id.txt_title, message);
        PendingIntent pending_intent = PendingIntent.getActivity(context, pending_intent_counter++, intent, 0);
        // Auto-cancel removes the notification when it is tapped; the custom RemoteViews supplies
        // the visible text.
        Notification n = new NotificationCompat.Builder(context, "channel_main")
                .setTicker(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.statusbar)
                .setContent(contentView)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pending_intent)
                .setAutoCancel(true)
                .setSound(null)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(pending_intent_counter++, n);

        // Saved with apply so that ids keep increasing across restarts instead of starting again
        // at 2000.
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putInt("pending_intent_counter", pending_intent_counter);
        editor.apply();

    }

    /**
     * Inflates the custom toast layout and applies the app typeface to it.
     */
    public static void showToast(Activity activity, String message) {
        View toast_view = activity.getLayoutInflater().inflate(R.layout.toast, null);
        Toast toast = new Toast(activity.getBaseContext());
        toast.setView(toast_view);
        // Messages over 40 characters stay longer: 41 characters gives LENGTH_LONG and 40 gives
        // LENGTH_SHORT.
        if (message.length() > 40)
            toast.setDuration(Toast.LENGTH_LONG);
        else
            toast.setDuration(Toast.LENGTH_SHORT);

        TextView txt_toast = (TextView) toast.getView().findViewById(R.id.txt_toast);
        txt_toast.setText(message);

        Routins.applyTypeface(Routins.getParentView(toast.getView()), Routins.getTypeface(activity.getBaseContext()));
        toast.show();
    }


}
