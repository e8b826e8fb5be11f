/*
 * Splash screen that refreshes the local catalog from the server and then opens HomeActivity. A
 * view link whose kindex query names an advertisement already stored locally skips this and opens
 * ViewAdverActivity instead. Otherwise a logo animation plays while UpdateTask downloads catalog
 * tables and advertisements when the network is up; with no network, HomeActivity opens after one
 * second. The database opened in onCreate is closed in onDestroy, or by the task's onCancelled if
 * the task is still running, and context is nulled on destroy so late callbacks can tell the
 * activity is gone.
 */
package ir.peltador;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;

public class FirstActivity extends AppCompatActivity {
    private Context context = this;
    private TableMain db;
    private UpdateTask update_task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the layout is inflated with it.
        if (Main.theme.equals("blue")) {
            setTheme(R.style.them_blue);
        } else if (Main.theme.equals("red")) {
            setTheme(R.style.theme_red);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        db = new TableMain(context);
        db.open();

        setContentView(R.layout.first_activity);

        // A link carrying "kindex" opens that advertisement directly when it is stored locally
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // Only ACTION_VIEW intents with data are checked for a kindex; a normal launch goes
        // straight to the splash.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (data != null) {
                String kindex = data.getQueryParameter("kindex");
                // At most nine digits are accepted, so the largest value, 999999999, still fits in
                // an int and Integer.valueOf cannot overflow.
                if (kindex != null && kindex.matches("[0-9]{1,9}")) {
                    // Any other kindex falls through to the normal splash below.
                    int adver_kindex = Integer.valueOf(kindex);
                    List<Adver> ls = db.searchAdver("where (kindex='" + adver_kindex + "')", false);
                    if (ls.size() > 0) {
                        Intent adver_intent = new Intent(context, ViewAdverActivity.class);
                        adver_intent.putExtra("kindex", adver_kindex);
                        context.startActivity(adver_intent);
                        // finish() followed by return keeps the splash, its animation and the
                        // update from running for a deep link.
                        finish();
                        return;
                    }
                }
            }
        }

        // The first 50 ms step moves the logo down 180 pixels and fades it out; when it ends, a
        // 1000 ms step brings it back up, fades it in and spins it 1080 degrees, which is three
        // full turns.
        findViewById(R.id.img_logo).animate().setDuration(50).translationY(180).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
                findViewById(R.id.img_logo).animate().setDuration(1000).translationY(0).rotation(1080).alpha(1);
            }
        });

        // With a network the task decides when HomeActivity opens, in onPostExecute; without one a
        // fixed one-second delay does.
        if (Routins.isNetworkAvailable(context)) {
            update_task = new UpdateTask();
            update_task.execute(0);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // context is null once onDestroy has run, so a delayed start after the
                    // activity is gone is skipped.
                    if (context == null) return;
                    Intent intent = new Intent(context, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroy() {
        if (update_task != null) {
            // cancel(true) interrupts the background thread; AsyncTask then calls onCancelled
            // instead of onPostExecute once doInBackground returns.
            update_task.cancel(true);
        }
        // A running update closes the database in onCancelled, once its writes have ended.
        if (update_task == null || update_task.getStatus() == AsyncTask.Status.FINISHED)
            db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first; the
     * trailing separator stops a sibling such as "brand2/x" from matching the folder "brand". An
     * IOException counts as outside, so the download is skipped.
     */
    private static boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the two server requests in order, "data" then "adver", and writes the results to the
     * database off the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            FormBody.Builder form_data = new FormBody.Builder();
            form_data.add("action", "data");
            // The response is read as lines of "~"-separated fields whose first field names the
            // record type; an empty response leaves the existing catalog tables untouched.
            String server_message = Routins.sendData(form_data.build());
            if (server_message.length() > 0) {
                // The four catalog tables are cleared only after a non-empty reply arrives, then
                // refilled from the lines that follow.
                db.runSql("delete from branch");
                db.runSql("delete from sublist_data");
                db.runSql("delete from brand");
                db.runSql("delete from sublist");
                String lines[] = server_message.split("\n");
                for (String line : lines) {
                    String subs[] = line.split("~");
                    if (subs[0].equals("data")) {
                        // A line "data~1" turns selling on; any other second field turns it off.
                        Main.sell_enable = subs[1].equals("1");
                    }
                    // For example, "branch~Shoes~3~12" stores a branch with title Shoes,
                    // sort_index 3 and kindex 12; a non-numeric field throws NumberFormatException
                    // from Integer.valueOf, and nothing here catches it.
                    if (subs[0].equals("branch")) {
                        Branch branch_item = new Branch();
                        branch_item.title = subs[1];
                        branch_item.sort_index = Integer.valueOf(subs[2]);
                        branch_item.kindex = Integer.valueOf(subs[3]);
                        db.addBranch(branch_item);
                    }
                    if (subs[0].equals("brand")) {
                        Brand brand_item = new Brand();
                        brand_item.title = subs[1];
                        brand_item.sort_index = Integer.valueOf(subs[2]);
                        brand_item.image = subs[3];
                        brand_item.kindex = Integer.valueOf(subs[4]);
                        db.addBrand(brand_item);
                        if (brand_item.image.length() > 0) {
                            File image = new File(Main.MEDIA_PATH + "/brand/" + brand_item.image);
                            // An image is downloaded only when its resolved path stays inside the
                            // brand folder and the file is not already there, so images already
                            // saved are not fetched again.
                            if (isInsideFolder(image, new File(Main.MEDIA_PATH + "/brand")) && !image.exists()) {
                                Routins.downloadFile("http://www.catalog.example/admin/brand/" + brand_item.image, image.getAbsolutePath());
                            }
                        }
                    }
                    if (subs[0].equals("sublist")) {
                        Sublist sublist_item = new Sublist();
                        sublist_item.parent_sublist = Integer.valueOf(subs[1]);
                        sublist_item.title = subs[2];
                        sublist_item.sort_index = Integer.valueOf(subs[3]);
                        sublist_item.image = subs[4];
                        sublist_item.kindex = Integer.valueOf(subs[5]);
                        db.addSublist(sublist_item);
                        if (sublist_item.image.length() > 0) {
                            File image = new File(Main.MEDIA_PATH + "/sublist/" + sublist_item.image);
                            // Uses the same rule as brand images, applied to the sublist folder.
                            if (isInsideFolder(image, new File(Main.MEDIA_PATH + "/sublist")) && !image.exists()) {
                                Routins.downloadFile("http://www.catalog.example/admin/sublist/" + sublist_item.image, image.getAbsolutePath());
                            }
                        }
                    }
                    // A sublist_data line must carry ten fields, indices 0 to 9; sublist_index
                    // ties the row to its sublist.
                    if (subs[0].equals("sublist_data")) {
                        SublistData sublist_data_item = new SublistData();
                        sublist_data_item.kind = Integer.valueOf(subs[1]);
                        sublist_data_item.title = subs[2];
                        sublist_data_item.kindex = Integer.valueOf(subs[3]);
                        sublist_data_item.value = subs[4];
                        sublist_data_item.important = Integer.valueOf(subs[5]);
                        sublist_data_item.prefix = subs[6];
                        sublist_data_item.hint = subs[7];
                        sublist_data_item.sort_index = Integer.valueOf(subs[8]);
                        sublist_data_item.sublist_index = Integer.valueOf(subs[9]);
                        db.addSublistData(sublist_data_item);
                    }
                }
            }

            FormBody.Builder form_data_2 = new FormBody.Builder();
            form_data_2.add("action", "adver");
            server_message = Routins.sendData(form_data_2.build());
            // Advertisements are not cleared as a whole: each one received replaces only the row
            // with the same kindex, so rows absent from the reply remain.
            if (server_message.length() > 0) {
                String lines[] = server_message.split("\n");
                // item carries over between lines so that an image line can use the kindex of the
                // advertisement read before it; an image line that comes before any adver line
                // uses this initial Adver.
                Adver item = new Adver();
                for (String line : lines) {
                    // context becomes null in onDestroy; parsing then stops, and because the task
                    // was cancelled, onCancelled closes the database.
                    if (context == null) return null;
                    String subs[] = line.split("~");
                    // An adver line has 59 fields, indices 0 to 58, with the kindex last.
                    if (subs[0].equals("adver")) {
                        item = new Adver();
                        item.sell_kind = Integer.valueOf(subs[1]);
                        item.description = subs[2];
                        item.title = subs[3];
                        item.price = Integer.valueOf(subs[4]);
                        item.exists_count = Integer.valueOf(subs[5]);
                        item.status = Integer.valueOf(subs[6]);
                        item.sublist = Integer.valueOf(subs[7]);
                        item.cdate = subs[8];
                        item.like_count = Integer.valueOf(subs[9]);
                        item.brand = Integer.valueOf(subs[10]);
                        item.image = Integer.valueOf(subs[11]);
                        item.visit = Integer.valueOf(subs[12]);
                        item.price_second = Integer.valueOf(subs[13]);
                        item.discount = Integer.valueOf(subs[14]);
                        item.discount_second = Integer.valueOf(subs[15]);
                        item.dcount_from = Integer.valueOf(subs[16]);
                        item.dcount_to = Integer.valueOf(subs[17]);
                        item.dcount_from_second = Integer.valueOf(subs[18]);
                        item.dcount_to_second = Integer.valueOf(subs[19]);
                        item.shipment = Integer.valueOf(subs[20]);
                        item.shipment_second = Integer.valueOf(subs[21]);
                        item.unit = subs[22];
                        item.dcount = Integer.valueOf(subs[23]);
                        item.price_history = subs[24];
                        item.sell_count = Integer.valueOf(subs[25]);
                        item.comment = subs[26];
                        item.code = subs[27];
                        // Fields 28 to 57 fill data[0] to data[29], thirty values in all.
                        for (int j = 28; j < 58; j++) {
                            item.data[j - 28] = subs[j];
                        }
                        item.kindex = Integer.valueOf(subs[58]);
                        // Deleting before adding leaves one row per kindex even when an
                        // advertisement is sent again.
                        db.runSql("delete from adver where (kindex='" + item.kindex + "')");
                        db.addAdver(item);
                    } else if (subs[0].equals("image")) {
                        // image lines belong to the advertisement read just before them
                        db.runSql("delete from image where (adver_index='" + item.kindex + "')");
                        // Every field after the "image" tag is one image kindex; the
                        // advertisement's old image rows are removed first, so the new set
                        // replaces them.
                        for (int j = 1; j < subs.length; j++) {
                            Image image = new Image();
                            image.adver_index = item.kindex;
                            image.kindex = Integer.valueOf(subs[j]);
                            db.addImage(image);
                        }
                    }
                }
            }
            // true is returned even when both replies were empty; onPostExecute does not read the
            // result.
            return true;
        }

        @Override
        protected void onCancelled() {
            // This is the close that onDestroy skips while the task is running, so the database is
            // not closed under the background writes.
            db.close();
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips navigation when the activity has already been destroyed.
            if (context == null) return;
            findViewById(R.id.progress).setVisibility(View.GONE);
            Intent intent = new Intent(context, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
