/*
 * Shows a list of entries of one kind, read from the local database, and refreshes that kind from
 * the server in the background. onCreate opens the database, lists the cached rows at once, and
 * starts DownloadNewsTask when the network is available. The task rewrites that kind's rows from a
 * non-empty reply, and then the list is rebuilt on the UI thread. A runnable repeats every second
 * and swaps the header text for a no-internet message while offline. Tapping an item opens
 * ViewNewsActivity with the entry's kindex.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import java.util.List;

import okhttp3.FormBody;

public class NewsActivity extends AppCompatActivity {

    /**
     * Created while the activity is constructed on the UI thread, so the one-second connectivity
     * check it runs always touches views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set to null in onDestroy, after the connectivity runnable has been removed, so no later
     * check reads it.
     */
    private Context context = this;
    private final Activity activity = this;
    private TableMain db;
    private ListAdapter adapter;
    /**
     * Kept so that onDestroy can cancel the download and decide whether the database is closed
     * there or in onCancelled.
     */
    private DownloadNewsTask download_news_task = null;
    /**
     * The category of entries shown and downloaded; it fills both the query and the server
     * request. Only 1, 3 and 5 change the header text, and any other value keeps the layout's
     * title.
     */
    private int kind = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so that the layout is inflated with it;
        // any other value keeps the activity's default theme.
        if (Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (Main.theme.equals("red"))
            setTheme(R.style.theme_red);
        // Opened before listNews, which reads from the database straight away.
        db = new TableMain(context);
        db.open();
        // A missing extra gives 1, which shows the help header.
        kind = getIntent().getIntExtra("kind", 1);
        setContentView(R.layout.news_activity);
        if (kind == 1) ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.help);
        if (kind == 3) ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.news);
        if (kind == 5) ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.notes);
        adapter = new ListAdapter(context);
        ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent go = new Intent(context, ViewNewsActivity.class);
                // Position i indexes adapter.array directly, because listNews fills it in the same
                // order the list shows it.
                go.putExtra("kindex", adapter.array.get(i).kindex);
                startActivity(go);
            }
        });
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        // Cached rows are shown first, so the list has content while the download runs, and also
        // when offline.
        listNews();
        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));
        if (Routins.isNetworkAvailable(context)) {
            download_news_task = new DownloadNewsTask();
            download_news_task.execute(0);
        } else Main.showToast(activity, getString(R.string.no_internet));
        // Starts the connectivity check; onDestroy removes it.
        handler.post(runnable_connection);
    }

    /**
     * When offline, the header's current text is stored once in the view's tag (only while the tag
     * is empty) and the text is set to no_internet. Once online again, the tag text is put back.
     * Example: "News", offline, gives tag "News" and text no_internet; back online, the text is
     * "News" again. The tag is never cleared, so later offline spells reuse it.
     */
    private final Runnable runnable_connection = new Runnable() {
        public void run() {
            if (Routins.isNetworkAvailable(context)) {
                String title = (String) (findViewById(R.id.txt_header_title)).getTag();
                if (title != null && title.length() > 0)
                    ((TextView) findViewById(R.id.txt_header_title)).setText(title);
            } else if (!Routins.isNetworkAvailable(context)) {
                String title = (String) (findViewById(R.id.txt_header_title)).getTag();
                if (title == null || title.length() == 0)
                    (findViewById(R.id.txt_header_title)).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }
            // Reschedules itself, so the check repeats every 1000 ms until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress view shows, which lasts from onPreExecute until
        // onPostExecute of the download.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable_connection);
        // A cancelled AsyncTask skips onPostExecute, so listNews never runs against the database
        // closed below. A download still writing closes it in onCancelled instead.
        if (download_news_task != null) download_news_task.cancel(true);
        // With no task started, the database closes here at once. A task that has not reached
        // FINISHED leaves closing to onCancelled.
        if (download_news_task == null || download_news_task.getStatus() == AsyncTask.Status.FINISHED) db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        this.overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    /**
     * All clicks are ignored while the progress view shows; only the back image is handled.
     */
    public void onClick(View view) {
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;
        if (view.getId() == R.id.img_back) onBackPressed();
    }

    /**
     * Rebuilds adapter.array from scratch, so calling it again after the download never duplicates
     * items. Each item takes the row's note as its title and keeps its kindex for the click
     * handler.
     */
    private void listNews() {
        adapter.array.clear();
        // kind is an int, so kind 3 gives "where (kind='3') order by sort_index asc".
        List<News> list = db.searchNews("where (kind='" + kind + "') order by sort_index asc");
        for (int i = 0; i < list.size(); i++) {
            TitleValue item = new TitleValue();
            item.title = list.get(i).note;
            item.kindex = list.get(i).kindex;
            adapter.array.add(item);
        }
        ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * Posts action "news" with the kind to the server. The reply is split into lines, and each
     * line is split on "~". Only lines whose first field is "news" become rows: fields 1 to 6 map
     * to note, des, d1, smalldes, sort_index and kindex.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadNewsTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "news");
            formBuilder.add("kind", String.valueOf(kind));
            String message = Routins.sendData(formBuilder.build());
            if (message.length() > 0) {
                // Old rows of this kind are deleted only when the reply is non-empty, so an empty
                // reply keeps the cached list.
                db.runSql("delete from news where (kind='" + kind + "')");
                // Example line "news~Title~Body::more~d~short~2~17" gives note "Title", des "Body"
                // and "more" on two lines, sort_index 2 and kindex 17.
                String[] ms = message.split("\n");
                for (String m : ms) {
                    String[] s = m.split("~");
                    if (s[0].equals("news")) {
                        News item = new News();
                        item.kind = kind;
                        item.note = s[1];
                        item.des = s[2];
                        item.d1 = s[3];
                        item.smalldes = s[4];
                        item.sort_index = Integer.valueOf(s[5]);
                        item.kindex = Integer.valueOf(s[6]);
                        item.des = item.des.replace("::", "\n");

                        db.addNews(item);
                    }
                }
            }
            // Returns true whatever the reply, so onPostExecute always rebuilds the list from the
            // database.
            return true;
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread only after a cancelled doInBackground has returned, so the
            // close comes after the last write.
            db.close();
        }

        @Override
        protected void onPreExecute() {
            // The visible progress view also blocks back and clicks until onPostExecute hides it.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result) listNews();
        }
    }

}
