/*
 * Screen that lists stored messages. On create it opens its own TableMain and, when online, runs
 * GetMessageTask: the same fetch, parse, image download and store steps as the service, without
 * notifications. It then reloads the list from the database in index order and marks every message
 * read. A long press shows a menu whose remove button deletes that message from the database and
 * the list, and the screen finishes when the list becomes empty. A once-a-second runnable swaps
 * the header for a no-internet notice while offline, and the visible progress view blocks back and
 * click handling during the fetch.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;

public class MessageActivity extends AppCompatActivity {

    private final Handler handler = new Handler();
    private Context context = this;
    private TableMain db;
    private MessageAdapter adapter;
    private GetMessageTask get_message_task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so that the inflated layout uses the chosen style.
        if (Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (Main.theme.equals("red"))
            setTheme(R.style.theme_red);

        db = new TableMain(context);
        db.open();

        setContentView(R.layout.message_activity);
        ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.message);

        // The adapter starts empty; only listMessage fills it, after the fetch task finishes.
        adapter = new MessageAdapter(context);
        ((ListView) findViewById(R.id.listview)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // Each long press replaces the remove button's listener, so removal acts on the
                // most recently pressed position.
                findViewById(R.id.lin_remove_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes the row by its kindex, then removes the entry at the same
                        // position from the in-memory list so the two stay aligned.
                        db.runSql("delete from message where (kindex='" + adapter.array.get(position).kindex + "')");
                        adapter.array.remove(position);
                        ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
                        findViewById(R.id.lin_menu).setVisibility(View.GONE);
                        if (adapter.array.size() == 0)
                            finish();
                    }
                });
                findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);
                return true;
            }
        });
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));

        if (Routins.isNetworkAvailable(context)) {
            get_message_task = new GetMessageTask();
            get_message_task.execute(0);
        }

        handler.post(runnable_connection);

    }


    @Override
    public void onBackPressed() {
        // While the fetch runs, back does nothing; while the menu is open, back only closes it.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;

        if (findViewById(R.id.lin_menu).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lin_menu).setVisibility(View.GONE);
            return;
        }


        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops the header runnable, which would otherwise keep calling findViewById on a
        // destroyed activity.
        handler.removeCallbacks(runnable_connection);
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute once
        // doInBackground returns.
        if (get_message_task != null)
            get_message_task.cancel(true);
        // A download still writing closes the database in its onCancelled instead.
        if (get_message_task == null || get_message_task.getStatus() == AsyncTask.Status.FINISHED)
            db.close();
        if (!Main.is_app_run) {
            Intent i = new Intent(context, HomeActivity.class);
            startActivity(i);
        }

        // Cleared after the database and timer handling, which still use the activity.
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    /**
     * The back image and the menu overlay both go through onBackPressed, so tapping the overlay
     * closes the menu; nothing responds while the progress view is visible.
     */
    public void onClick(View view) {
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;


        if (view.getId() == R.id.img_back)
            onBackPressed();
        if (view.getId() == R.id.lin_menu)
            onBackPressed();

    }

    // Shows "no internet" in the header while offline and restores the saved title afterwards
    private final Runnable runnable_connection = new Runnable() {
        // The header's tag holds the real title, saved the first time the screen goes offline. For
        // example, "Messages" is saved to the tag and the header shows no_internet; once online
        // again, "Messages" is restored from the tag.
        public void run() {

            if (Routins.isNetworkAvailable(context)) {
                String title = (String) findViewById(R.id.txt_header_title).getTag();
                if (title != null && title.length() > 0) {
                    ((TextView) findViewById(R.id.txt_header_title)).setText(title);
                }
            } else if (!Routins.isNetworkAvailable(context)) {
                String title = (String) findViewById(R.id.txt_header_title).getTag();
                if (title == null || title.length() == 0) {
                    findViewById(R.id.txt_header_title).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());
                }
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }

            // Rechecks connectivity every second until onDestroy removes the callback.
            handler.postDelayed(this, 1000);
        }
    };


    /**
     * Replaces the adapter's list with the database rows ordered by kindex ascending, refreshes
     * the view and marks every stored message read (status 1). It then scrolls to the last row,
     * which has the highest kindex.
     */
    private void listMessage() {
        adapter.array.clear();
        adapter.array = db.searchMessage("order by kindex asc", true);
        ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();

        db.runSql("update message set status='1'");

        ((ListView) findViewById(R.id.listview)).setSelection(((ListView) findViewById(R.id.listview)).getCount() - 1);
    }

    /**
     * Same containment check as in MainService: true only for canonical paths strictly inside the
     * message folder, and false on IOException.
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
    private class GetMessageTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Shown from here until onPostExecute; other handlers treat a visible progress view as
            // "busy".
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            findViewById(R.id.progress).setVisibility(View.GONE);

            // doInBackground always returns true, so the list reloads whenever the task finishes
            // without being cancelled.
            if (flag) {
                listMessage();

            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            String data = "";
            String[] array, fields;


            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "message");
            builder.add("password_code", Main.password_code);
            data = Routins.sendData(builder.build());
            // An empty reply stores nothing, but the list is still reloaded from the database.
            if (data.length() > 0) {
                array = data.split(Main.NEWLINE);
                for (String line : array) {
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
                            if (isInMessageFolder(file) && !file.exists()) {
                                Routins.downloadFile(Main.MAIN_URL + "/admin/message/" + m.image, file.getAbsolutePath());
                            }
                        }

                        db.addMessage(m);

                    }
                }
            }


            return true;
        }

        @Override
        protected void onCancelled() {
            // Closes the database here because onDestroy skips closing it while this task is still
            // running.
            db.close();
        }
    }


}
