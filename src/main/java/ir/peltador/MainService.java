/*
 * Background service, started by Main, that opens one TableMain database and polls the server
 * every 20 seconds through MessageTask. Each poll posts action=message with the saved
 * password_code and parses lines of the form message~description~date~image~index. For each
 * message it downloads a missing image into the message media folder, stores the message, posts a
 * notification that opens MessageActivity and plays a sound. update_enabled is false during a
 * poll, so the loop does not start another task until the current one ends.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;

public class MainService extends Service {

    /**
     * Created on the thread that builds the service, so the polling runnable runs on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private Context context = this;
    private TableMain db;
    /**
     * Cleared by MessageTask while it runs and set back when its batch is done.
     */
    private boolean update_enabled = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        db.close();
        // A null context makes the polling runnable return without rescheduling, which ends the
        // loop.
        context = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start keeps the open database and the one polling loop
        if (db == null) {
            db = new TableMain(context);
            db.open();

            handler.post(runnable);
        }

        super.onStartCommand(intent, flags, startId);


        // START_STICKY asks the system to recreate the service after it is killed; the database is
        // then opened again because db starts as null.
        return START_STICKY;
    }

    // Polls the server for new messages every 20 seconds
    private final Runnable runnable = new Runnable() {
        public void run() {

            if (context == null)
                return;

            // Polling is skipped while offline, without a password, or while a task is running,
            // but the loop is rescheduled every time regardless.
            if (update_enabled && Routins.isNetworkAvailable(context) && Main.password_code.length() > 0)
                new MessageTask().execute(0);

            handler.postDelayed(this, 20000);
        }
    };


    /**
     * Returns true only when the canonical path lies strictly inside the message folder. After
     * ".." is resolved, image names that point outside it give false, so nothing is downloaded for
     * them; an IOException also gives false.
     */
    private static boolean isInMessageFolder(File file) {
        try {
            String base = new File(Main.MEDIA_PATH + "/message").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class MessageTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... integers) {
            String data = "";
            String[] array, fields;

            update_enabled = false;


            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "message");
            builder.add("password_code", Main.password_code);
            data = Routins.sendData(builder.build());
            if (data.length() > 0) {
                array = data.split(Main.NEWLINE);
                for (String line : array) {
                    // fields[4] must parse as an integer. Description line breaks arrive as COMMA,
                    // so "a::b" is stored as "a", newline, "b".
                    fields = line.split(Main.SEPARATOR);
                    if (fields[0].equals("message")) {
                        Message m = new Message();
                        m.description = fields[1];
                        m.cdate = fields[2];
                        m.image = fields[3];
                        m.kindex = Integer.valueOf(fields[4]);
                        m.description = m.description.replace(Main.COMMA, Main.NEWLINE);

                        if (m.image.length() > 0) {
                            File file = new File(Main.MEDIA_PATH + "/message/" + m.image);
                            // An image that already exists is not downloaded again.
                            if (isInMessageFolder(file) && !file.exists()) {
                                Routins.downloadFile(Main.MAIN_URL + "/admin/message/" + m.image, file.getAbsolutePath());
                            }
                        }

                        db.addMessage(m);


                        Intent intent = new Intent(context, MessageActivity.class);
                        // The notification shows the description shortened by Routins.lessWords.
                        Main.sendNotification(context, Routins.lessWords(m.description), intent);

                        // playMedia ignores calls while a sound plays, so several messages in one
                        // reply usually produce one sound.
                        Main.playMedia(context, R.raw.message);
                    }
                }
            }


            // Reset only after the whole reply is handled, so the next 20-second tick may start a
            // new poll.
            update_enabled = true;

            return true;
        }
    }
}
