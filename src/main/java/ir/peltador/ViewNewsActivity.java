/*
 * Shows one news item picked by the "kindex" extra. It looks the item up in the local TableMain
 * database first, and only if it is absent and the network is up does GetNewsTask fetch it.
 * showNews then fills the title and text and shows the optional image, which DownloadImageTask
 * saves under the media news folder when the file is not already there. While either task runs,
 * the shared progress view blocks back and clicks. A runnable that repeats every second swaps the
 * header title for a no-internet message while offline, keeping the real title in the view's tag.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;

public class ViewNewsActivity extends AppCompatActivity {
    private Context context = this;
    private TableMain db;
    private final Activity activity = this;
    private final Handler handler = new Handler();

    /**
     * Both task fields stay null until a task is started and are kept only so onDestroy can cancel
     * them.
     */
    private GetNewsTask get_news_task = null;
    private DownloadImageTask download_image_task = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if(Main.theme.equals("red"))
            setTheme(R.style.theme_red);


        db = new TableMain(context);
        db.open();

        int kindex = getIntent().getIntExtra("kindex", 0);
        setContentView(R.layout.view_news_activity);

        // An empty result means the item is not cached locally, e.g. kindex 7 queries "where
        // (kindex='7')"; the query runs again below to take the first match.
        if(db.searchNews("where (kindex='" + kindex + "')" ).size() == 0) {
            if(Routins.isNetworkAvailable(context)) {
                get_news_task = new GetNewsTask();
                get_news_task.execute(kindex);
            }else
                Main.showToast(activity, getString(R.string.no_internet));
        }else {
            showNews(db.searchNews("where (kindex='" + kindex + "')" ).get(0));
        }

        // Starts the connectivity check, which reposts itself until onDestroy removes it.
        handler.post(runnable_connection);

        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));
    }

    @Override
    public void onDestroy() {
        // The callback is removed before context is nulled, so the runnable cannot run again once
        // the activity is gone.
        handler.removeCallbacks(runnable_connection);
        if (get_news_task != null)
            get_news_task.cancel(true);
        if (download_image_task != null)
            download_image_task.cancel(true);
        db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // A visible progress view means a task is still running, so back is ignored until it
        // finishes.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;
        super.onBackPressed();
    }

    public void onClick(View v) {
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;

        if (v.getId() == R.id.img_back) {
            onBackPressed();
        }
    }

    private void showNews(News n) {
        ((TextView) findViewById(R.id.txt_header_title)).setText(n.note);
        ((TextView) findViewById(R.id.txt_desc)).setText(n.des);

        // The image stays hidden unless its file is there or a download decodes successfully.
        findViewById(R.id.img_d1).setVisibility(View.GONE);
        if(n.d1.length() > 0) {
            // A null file means the name resolved outside the news folder, and the image stays
            // hidden.
            File f = newsImageFile(n.d1);
            if(f == null)
                return;
            // When the file is missing and there is no network, no download starts and the image
            // stays hidden.
            if(!f.exists()) {
                if (Routins.isNetworkAvailable(context)) {
                    download_image_task = new DownloadImageTask((ImageView) findViewById(R.id.img_d1));
                    download_image_task.execute(n.d1);
                }
            }else {
                ((ImageView) findViewById(R.id.img_d1)).setImageBitmap( BitmapFactory.decodeFile(f.getAbsolutePath()));
                findViewById(R.id.img_d1).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the file only if its canonical path lies inside the canonical news folder plus a
     * separator. For example, "a.jpg" passes, while "../a.jpg" resolves to MEDIA_PATH/a.jpg and
     * gives null, as does an IOException; an empty name resolves to the folder itself and is
     * rejected too.
     */
    private static File newsImageFile(String name) {
        File base = new File(Main.MEDIA_PATH + "/news");
        File f = new File(Main.MEDIA_PATH + "/news/" + name);
        try {
            if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
                return f;
        } catch (IOException ignored) {
        }
        return null;
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
        private final ImageView im;

        DownloadImageTask(ImageView im) {
            this.im = im;
        }

        @Override
        protected Bitmap doInBackground(String... names) { //names : image file name
            // The name is checked again here because the task receives it as its own argument.
            File f = newsImageFile(names[0]);
            if (f == null)
                return null;
            Routins.downloadFile("http://www.appserver.example/admin/news/" + names[0], f.getAbsolutePath());
            // A null bitmap from a failed download or decode leaves the image hidden in
            // onPostExecute.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // The progress view is hidden whatever the result, which re-enables back and clicks.
            findViewById(R.id.progress).setVisibility(View.GONE);
            if(result != null) {
                im.setImageBitmap(result);
                im.setVisibility(View.VISIBLE);
            }
        }
    }



    @SuppressLint("StaticFieldLeak")
    private class GetNewsTask extends AsyncTask<Integer, Integer, News> {

        @Override
        protected News doInBackground(Integer... kindexes) { //kindexes : news kindex
            News result = null;

            final FormBody.Builder parameters = new FormBody.Builder();

            parameters.add("action", "view");
            parameters.add("kindex", String.valueOf(kindexes[0]));

            String response = Routins.sendData( parameters.build() );

            // A reply is "~"-separated: "news", then title, description, image name, short text,
            // sort index, kind and kindex. For example, "news~T~A::B~p.jpg~s~3~1~7" fills all
            // eight fields.
            if(response.length() > 0) {
                String[] fields = response.split("~");
                if(fields[0].equals("news")) {
                    result = new News();
                    result.note = fields[1];
                    result.des = fields[2];
                    result.d1 = fields[3];
                    result.smalldes = fields[4];
                    result.sort_index = Integer.valueOf(fields[5]);
                    result.kind = Integer.valueOf(fields[6]);
                    result.kindex = Integer.valueOf(fields[7]);

                    // "::" marks line breaks, so "A::B" is shown on two lines.
                    result.des = result.des.replace("::", "\n");
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(News result) {

            findViewById(R.id.progress).setVisibility(View.GONE);
            // A null result (an empty reply or a first field other than "news") leaves the screen
            // unchanged.
            if(result != null) {
                showNews(result);
            }
        }
    }

    private final Runnable runnable_connection = new Runnable() {
        @Override
        public void run() {
            if (Routins.isNetworkAvailable(context)) {
                // When the network is back, the title saved in the tag is put back into the
                // header.
                String t = (String) findViewById(R.id.txt_header_title).getTag();
                if (t != null && t.length() > 0)
                    ((TextView) findViewById(R.id.txt_header_title)).setText(t);
            } else {
                if (!Routins.isNetworkAvailable(context)) {

                    // The real title is saved only when the tag is still empty, so later offline
                    // ticks cannot overwrite it with the no-internet text.
                    String t = (String) findViewById(R.id.txt_header_title).getTag();
                    if (t == null || t.length() == 0)
                        findViewById(R.id.txt_header_title).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());

                    ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
                }
            }
            // Reschedules itself every 1000 ms until onDestroy removes it.
            handler.postDelayed(this, 1000L);
        }
    };
}
