/*
 * Shows one product record from the local database, picked by the "kindex" intent extra. The
 * screen has an image pager with page dots, attribute rows, price rows and a price-history
 * overlay, and the user can set a quantity, add to the basket, bookmark, share, navigate or
 * request a price by SMS. onCreate logs a recent visit, loads the row and draws it with showAdver
 * and showPrice. When online it then starts DownloadAdverTask, which overwrites the same adver
 * object and its database rows in the background and redraws both sections when done.
 * AddBasketTask and LikeTask send server requests and update local tables, a self-repeating
 * runnable swaps the header title while offline, and a local broadcast receiver applies prices
 * that arrive by SMS.
 */
package ir.peltador;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class ViewAdverActivity extends AppCompatActivity {

    /**
     * The record on screen. It is filled from the database in onCreate, then overwritten field by
     * field by DownloadAdverTask on a background thread and by message_receiver. showAdver and
     * showPrice only read it, apart from the description rewrite in showAdver.
     */
    private Adver adver;
    /**
     * One database handle for the activity's whole life. It is opened in onCreate and shared by
     * the UI thread and the background tasks, which is why closing it depends on the tasks' state.
     */
    private TableMain db;

    /**
     * References to each task are kept so onDestroy can cancel them and check their status; null
     * means the task was never started.
     */
    private DownloadAdverTask download_adver_task = null;
    private AddBasketTask add_basket_task = null;
    private LikeTask like_task = null;

    /**
     * Created on the main thread during construction, so posted runnables run on the main thread
     * and may touch views; it drives runnable_connection.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared in onDestroy once the handler loop and tasks have been stopped.
     */
    private Context context = this;
    private final Activity activity = this;

    /**
     * Page indicator dots, one per image. The array is only built when there are two or more
     * images, and onPageSelected indexes into it by page position.
     */
    private ImageView[] img_arrow;
    /**
     * Index of the page currently shown; the tap handler uses it to pick the image file, and
     * onPageSelected uses it to un-highlight the previous dot.
     */
    private int current_position = 0;
    /**
     * Touch coordinates recorded on ACTION_DOWN, compared on ACTION_UP to tell a tap from a swipe.
     */
    private float last_x = 0, last_y = 0;

    /**
     * Becomes true only when an SMS reply carries a price for this record; while offline,
     * showPrice shows numbers only if it is set.
     */
    private boolean is_price_updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with the chosen style.
        if (Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (Main.theme.equals("red"))
            setTheme(R.style.theme_red);

        db = new TableMain(context);
        db.open();

        setContentView(R.layout.view_adver_activity);

        // With no extra, kindex 0 is used.
        int kindex = getIntent().getIntExtra("kindex", 0);

        // Deleting before adding keeps at most one recent_visit row for this record.
        db.runSql("delete from recent_visit where (adver_index='" + kindex + "')");
        RecentVisit recent_visit = new RecentVisit();
        recent_visit.adver_index = kindex;
        db.addRecentVisit(recent_visit);

        // Precondition: a local adver row with this kindex must exist, because get(0) on an empty
        // list throws.
        adver = db.searchAdver("where (kindex='" + kindex + "')", false).get(0);

        // Drawing the local copy first fills the screen at once; the download below may redraw it
        // with fresher data.
        showAdver();
        showPrice();

        if (Routins.isNetworkAvailable(context)) {
            download_adver_task = new DownloadAdverTask();
            download_adver_task.execute(0);
        }

        // Prefill the quantity from an existing basket line with status '0' for this record;
        // otherwise use 1 when in stock and 0 when not.
        List<Basket> basket_list = db.searchBasket("where ((status='0') and (adver_index='" + adver.kindex + "'))");
        if (basket_list.size() > 0) {
            ((EditText) findViewById(R.id.edittext_dcount)).setText(String.valueOf(basket_list.get(0).dcount));
        } else {
            if (adver.exists_count > 0)
                ((EditText) findViewById(R.id.edittext_dcount)).setText("1");
            else
                ((EditText) findViewById(R.id.edittext_dcount)).setText("0");
        }

        // Online, the basket controls are shown; offline, only the SMS price request button
        // appears, whose reply is handled by message_receiver.
        if (Routins.isNetworkAvailable(this)) {
            findViewById(R.id.lin_basket).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add_basket).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.btn_sms_price).setVisibility(View.VISIBLE);

        // The custom typeface is applied to the whole parent view of the header title, not just
        // the title.
        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.txt_header_title)), Routins.getTypeface(this));

        // Starts the one-second connectivity loop at once; it reschedules itself until onDestroy
        // removes it.
        handler.post(runnable_connection);

        // Listens for local "message" broadcasts until onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(message_receiver, new IntentFilter("message"));
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a task's progress overlay is visible, so the screen cannot close
        // mid-request.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;

        // Overlays are closed one per back press, price history first, then description, before
        // the activity itself is left.
        if (findViewById(R.id.lin_price_history).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lin_price_history).setVisibility(View.GONE);
            return;
        }

        if (findViewById(R.id.lin_description).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lin_description).setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The receiver and the repeating runnable are stopped first so no later callback touches
        // views or the database after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(message_receiver);

        handler.removeCallbacks(runnable_connection);

        // cancel(true) interrupts the background thread; a cancelled task gets onCancelled instead
        // of onPostExecute.
        if (download_adver_task != null)
            download_adver_task.cancel(true);

        if (add_basket_task != null)
            add_basket_task.cancel(true);

        if (like_task != null)
            like_task.cancel(true);

        // A download or like still writing closes the database in its onCancelled instead.
        if ((download_adver_task == null || download_adver_task.getStatus() == AsyncTask.Status.FINISHED)
                && (like_task == null || like_task.getStatus() == AsyncTask.Status.FINISHED))
            db.close();

        context = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Footer badge counts basket rows whose code is '0'; a negative result leaves the badge as
        // it was.
        int dcount = db.takeCount("basket", "where (code='0')");
        if (dcount > 0) {
            ((TextView) findViewById(R.id.txt_footer_basket_dcount)).setText(String.valueOf(dcount));
            findViewById(R.id.txt_footer_basket_dcount).setVisibility(View.VISIBLE);
        } else if (dcount == 0)
            findViewById(R.id.txt_footer_basket_dcount).setVisibility(View.GONE);

        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    /**
     * One handler for all clickable views, dispatched by id in a chain of independent ifs. Any
     * click is ignored while the progress overlay is visible.
     */
    public void onClick(View view) {
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE)
            return;

        if (view.getId() == R.id.img_back)
            onBackPressed();

        // Tapping an open overlay closes it through the same path as the back key.
        if (view.getId() == R.id.lin_price_history)
            onBackPressed();

        if (view.getId() == R.id.lin_description)
            onBackPressed();

        if (view.getId() == R.id.btn_sms_price) {
            SmsManager smsmanager = SmsManager.getDefault();
            // Sends "price~" plus the record index as a text message and hides the button, so one
            // request can be made per screen. The reply is handled by message_receiver.
            smsmanager.sendTextMessage("+980000000000", null, "price~" + adver.kindex, null, null);
            findViewById(R.id.btn_sms_price).setVisibility(View.GONE);
            Main.showToast(activity, getString(R.string.sms_price_sent));
        }

        // Empty text counts as 0 and the result never goes below 0, e.g. "3" becomes 2 and "0"
        // stays 0.
        if (view.getId() == R.id.txt_decrease) {
            EditText edittext_dcount = ((EditText) findViewById(R.id.edittext_dcount));
            String s = edittext_dcount.getText().toString();
            if (s.length() == 0)
                s = "0";
            int dcount = Integer.valueOf(s) - 1;
            if (dcount < 0)
                dcount = 0;
            edittext_dcount.setText(String.valueOf(dcount));
        }

        // Capped at the stock count: with exists_count 5, "5" stays 5. With exists_count 0 the
        // result is always 0.
        if (view.getId() == R.id.txt_increase) {
            EditText edittext_dcount = ((EditText) findViewById(R.id.edittext_dcount));
            String s = edittext_dcount.getText().toString();
            if (s.length() == 0)
                s = "0";
            int dcount = Integer.valueOf(s) + 1;
            if (dcount > adver.exists_count)
                dcount = adver.exists_count;
            edittext_dcount.setText(String.valueOf(dcount));
        }

        // Adding to the basket goes through several gates in order. The record must be in stock
        // and the user signed in (otherwise SigninActivity opens), and the device must be online.
        // The quantity must be non-zero after Math.abs ("-3" sends 3), and Main.sell_enable must
        // be true.
        if (view.getId() == R.id.btn_add_basket) {
            if (adver.exists_count == 0)
                return;

            if (Main.mobile.length() == 0) {
                Intent i = new Intent(getBaseContext(), SigninActivity.class);
                i.putExtra("action", "signin");
                startActivity(i);
                return;
            }

            if (Routins.isNetworkAvailable(context)) {
                String s = ((EditText) findViewById(R.id.edittext_dcount)).getText().toString();
                if (s.length() == 0)
                    s = "0";
                int dcount = Math.abs(Integer.valueOf(s));
                if (dcount == 0)
                    return;

                if (!Main.sell_enable) {
                    Main.showToast(activity, getString(R.string.sell_enable));
                    return;
                }

                add_basket_task = new AddBasketTask();
                add_basket_task.execute(dcount);
            } else
                Main.showToast(activity, getString(R.string.no_internet));
        }

        // Opens the home list filtered by this record's sublist and closes this screen.
        if (view.getId() == R.id.lin_similar) {
            Intent i = new Intent(context, HomeActivity.class);
            i.putExtra("sublist", adver.sublist);
            startActivity(i);
            finish();
        }

        // Toggles the description overlay; any visibility state other than GONE or VISIBLE is left
        // unchanged.
        if (view.getId() == R.id.lin_show_description) {
            if (findViewById(R.id.lin_description).getVisibility() == View.GONE)
                findViewById(R.id.lin_description).setVisibility(View.VISIBLE);
            else if (findViewById(R.id.lin_description).getVisibility() == View.VISIBLE)
                findViewById(R.id.lin_description).setVisibility(View.GONE);
        }

        // Toggles the local bookmark row for this record. like is true when a row was added and
        // false when rows were removed. The server is told only when online, so an offline toggle
        // stays local.
        if (view.getId() == R.id.lin_bookmark) {
            boolean like;

            int dcount = db.takeCount("bookmark", "where (adver_index='" + adver.kindex + "')");
            if (dcount == 0) {
                Bookmark bookmark = new Bookmark();
                bookmark.adver_index = adver.kindex;
                db.addBookmark(bookmark);
                like = true;
            } else {
                if (dcount > 0)
                    db.runSql("delete from bookmark where (adver_index='" + adver.kindex + "')");
                like = false;
            }

            if (Routins.isNetworkAvailable(context)) {
                like_task = new LikeTask();
                like_task.execute(like);
            }
        }

        if (view.getId() == R.id.lin_share)
            Routins.shareAdver(context, adver);

        // Only opens the overlay; it is closed by tapping it or by back.
        if (view.getId() == R.id.lin_show_price_history)
            findViewById(R.id.lin_price_history).setVisibility(View.VISIBLE);

        // Footer store, basket and bookmark buttons each start their screen and finish this one.
        if (view.getId() == R.id.lin_footer_store) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("no_update", "true");
            startActivity(intent);
            finish();
        }

        // The basket needs a signed-in user; without a mobile number the sign-in screen opens
        // instead, and this activity finishes either way.
        if (view.getId() == R.id.lin_footer_basket) {
            if (Main.mobile.length() > 0)
                startActivity(new Intent(context, BasketActivity.class));
            else if (Main.mobile.length() == 0)
                startActivity(new Intent(context, SigninActivity.class));

            finish();
        }

        // ACTION_CALL dials Main.PHONE directly, which on Android requires the CALL_PHONE
        // permission.
        if (view.getId() == R.id.lin_footer_bookmark) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("action", "show_bookmark");
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.lin_footer_contact)
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Main.PHONE)));
    }

    /**
     * Rebuilds the whole upper part of the screen from adver and the database. It runs again after
     * DownloadAdverTask, so each container is cleared before it is filled.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showAdver() {
        // Image file names are the image row kindex plus ".jpg", ordered by kindex; the tap
        // handler reads them from Main.MEDIA_PATH/adver.
        final List<Image> image_list = db.searchImage("where (adver_index='" + adver.kindex + "') order by kindex asc");

        final String[] image_array = new String[image_list.size()];
        for (int i = 0; i < image_list.size(); i++)
            image_array[i] = image_list.get(i).kindex + ".jpg";

        ImagePagerAdapter adapter = new ImagePagerAdapter(this, image_array, "adver");
        final ViewPager view_pager = ((ViewPager) findViewById(R.id.viewpager_image));
        view_pager.setAdapter(adapter);
        view_pager.setTag(0);
        view_pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from intercepting the touch so swipes reach the pager.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    last_x = event.getX();
                    last_y = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A touch that ends within 10 px of where it started on both axes counts as a
                    // tap and opens the full image, if there is one. Returning false lets the pager still handle
                    // swipes.
                    if (image_array.length > 0 && (Math.abs(last_x - event.getX()) < 10) && (Math.abs(last_y - event.getY()) < 10)) {
                        Intent intent = new Intent(context, ViewImageActivity.class);
                        intent.putExtra("image", Main.MEDIA_PATH + "/adver/" + image_array[current_position]);
                        intent.putExtra("description", adver.title);
                        startActivity(intent);
                    }
                }
                // Returning false leaves the event to the pager, so swiping still works after the
                // tap check.
                return false;
            }
        });
        // Reset to page 0 to match the dot that is highlighted first when the dots are rebuilt
        // below.
        current_position = 0;
        view_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the parent from taking over the gesture while the pager is scrolling.
                view_pager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageSelected(int position) {
                // With no images there are no dots to update.
                if (image_array.length == 0)
                    return;

                // Moves the highlight from the previous dot to the newly selected one, then
                // records the new position.
                img_arrow[current_position].setImageResource(R.drawable.circle_arrow);
                img_arrow[position].setImageResource(R.drawable.circle_arrow_light);

                current_position = position;
            }
        });

        ViewGroup.LayoutParams layout_params = view_pager.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The height is two thirds of the screen width (a 3:2 frame), e.g. 1080 px wide gives 720
        // px.
        layout_params.height = (int) (metrics.widthPixels / 1.5);
        view_pager.setLayoutParams(layout_params);

        ((TextView) findViewById(R.id.txt_unit)).setText(adver.unit);

        ((TextView) findViewById(R.id.txt_header_title)).setText(adver.code);

        ((TextView) findViewById(R.id.txt_title)).setText(adver.title);

        // The per-unit count line is only shown when a unit holds more than one item; "unit" in
        // the string resource is replaced by the record's unit name.
        if (adver.dcount > 1) {
            findViewById(R.id.txt_dcount_per_unit).setVisibility(View.VISIBLE);
            String sub_title = getString(R.string.dcount_per_unit).replace("unit", adver.unit) + " " + adver.dcount;
            ((TextView) findViewById(R.id.txt_dcount_per_unit)).setText(sub_title);
        } else
            findViewById(R.id.txt_dcount_per_unit).setVisibility(View.GONE);


        // "::" in the stored description marks line breaks. Writing the result back into adver
        // means a second call finds nothing left to replace.
        adver.description = adver.description.replace("::", "\n");
        ((TextView) findViewById(R.id.txt_description)).setText(adver.description);

        // The button label changes when out of stock; the click handler also returns early for
        // that case.
        if (adver.exists_count == 0)
            ((TextView) findViewById(R.id.btn_add_basket)).setText(R.string.not_exists);

        ((LinearLayout) findViewById(R.id.lin_arrow)).removeAllViews();
        // Dots are only built for two or more images: 8 dp squares with 2 dp side and 5 dp top and
        // bottom margins, the first one highlighted.
        if (image_array.length > 1) {
            findViewById(R.id.lin_arrow).setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layout_params1 = new LinearLayout.LayoutParams(Routins.dipToPixels(context, 8), Routins.dipToPixels(context, 8));
            layout_params1.setMargins(Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5), Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5));

            int i;

            img_arrow = new ImageView[image_array.length];
            for (i = 0; i < image_array.length; i++) {
                img_arrow[i] = new ImageView(this);
                if (i == 0)
                    img_arrow[i].setImageResource(R.drawable.circle_arrow_light);
                else
                    img_arrow[i].setImageResource(R.drawable.circle_arrow);
                img_arrow[i].setLayoutParams(layout_params1);
                ((LinearLayout) findViewById(R.id.lin_arrow)).addView(img_arrow[i]);
            }
        } else
            findViewById(R.id.lin_arrow).setVisibility(View.GONE);

        LayoutInflater inflater;
        View v;
        TextView txt_title, txt_value;

        LinearLayout lin_sublist_data = ((LinearLayout) findViewById(R.id.lin_sublist_data));
        lin_sublist_data.removeAllViews();

        // Attribute definitions for this record's sublist, in kindex order; adver.data[i] holds
        // the value for the i-th definition by position.
        List<SublistData> data_list = db.searchSublistData("where (sublist_index='" + adver.sublist + "') order by kindex asc");
        String s;
        for (int i = 0; i < data_list.size(); i++) {
            inflater = getLayoutInflater();
            v = inflater.inflate(R.layout.data_row, lin_sublist_data, false);

            // An empty value keeps the row's title but hides its value.
            s = adver.data[i];

            if (s.length() > 0) {
                // kind 2 stores an index into the "::"-separated list of values
                if ((data_list.get(i).kind == 2) && (data_list.get(i).value.split("::").length > Integer.valueOf(adver.data[i])))
                    s = data_list.get(i).value.split("::")[Integer.valueOf(adver.data[i])];

                if (s.length() > 0)
                    s += data_list.get(i).prefix;
            }

            txt_title = ((TextView) v.findViewById(R.id.txt_title));
            txt_title.setText(data_list.get(i).title);

            txt_value = ((TextView) v.findViewById(R.id.txt_value));
            if (s.length() > 0)
                txt_value.setText(s);
            else
                txt_value.setVisibility(View.GONE);

            ((LinearLayout) findViewById(R.id.lin_sublist_data)).setVisibility(View.VISIBLE);

            lin_sublist_data.addView(v);
        }

        LinearLayout lin_price_history_panel = ((LinearLayout) findViewById(R.id.lin_price_history_panel));
        lin_price_history_panel.removeAllViews();

        // Price history entries are separated by "::", and each entry is a comma list with the
        // price in field 0 and the row title in field 2. The history is offered only when there
        // are two or more entries.
        final String[] price_values = adver.price_history.split("::");
        if (price_values.length > 1) {
            findViewById(R.id.lin_show_price_history).setVisibility(View.VISIBLE);

            String[] arr;
            // Iterates backwards, so the last stored entry is shown at the top.
            for (int i = price_values.length - 1; i >= 0; i--) {
                inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.data_row, lin_price_history_panel, false);
                Routins.applyTypeface(((ViewGroup) v), Routins.getTypeface(this));

                arr = price_values[i].split(",");
                txt_title = ((TextView) v.findViewById(R.id.txt_title));
                txt_title.setText(arr[2]);

                // English grouping: 1200 becomes "1,200", followed by the currency string.
                s = NumberFormat.getInstance(Locale.ENGLISH).format(Integer.valueOf(arr[0])) + " " + getString(R.string.tuman);

                txt_value = ((TextView) v.findViewById(R.id.txt_value));
                txt_value.setText(s);

                lin_price_history_panel.addView(v);
            }
        } else
            findViewById(R.id.lin_show_price_history).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the price rows in this order: first tier price, first discount, second tier price,
     * second discount, comment. Rows whose value is 0 or empty are skipped. When selling is not
     * enabled, each value shows the etc string instead of a number. Offline, that depends on an
     * SMS price having arrived; online, it follows Main.sell_enable.
     */
    private void showPrice() {
        boolean sell_enable = false;
        if (!Routins.isNetworkAvailable(context))
            sell_enable = is_price_updated;
        else
            sell_enable = Main.sell_enable;

        LinearLayout lin_price = ((LinearLayout) findViewById(R.id.lin_price));
        lin_price.removeAllViews();

        LayoutInflater inflater;
        View v;
        TextView txt_title, txt_value;
        String s;

        // The "from", "to" and "unit" placeholders are filled in turn, e.g. from 1 to 10 in kg.
        String title = getString(R.string.price_from_to).replace("from", String.valueOf(adver.dcount_from)).replace("to", String.valueOf(adver.dcount_to)).replace("unit", adver.unit);
        inflater = getLayoutInflater();
        v = inflater.inflate(R.layout.data_row, lin_price, false);
        Routins.applyTypeface(((ViewGroup) v), Routins.getTypeface(this));

        txt_title = ((TextView) v.findViewById(R.id.txt_title));
        txt_title.setText(title);

        s = NumberFormat.getInstance(Locale.ENGLISH).format(adver.price) + " " + getString(R.string.tuman);
        txt_value = ((TextView) v.findViewById(R.id.txt_value));
        if (!sell_enable)
            txt_value.setText(getString(R.string.etc));
        else
            txt_value.setText(s);

        lin_price.addView(v);

        if (adver.discount != 0) {
            inflater = getLayoutInflater();
            v = inflater.inflate(R.layout.data_row, lin_price, false);
            Routins.applyTypeface(((ViewGroup) v), Routins.getTypeface(this));

            txt_title = ((TextView) v.findViewById(R.id.txt_title));
            txt_title.setText(R.string.discount);

            // The discount is shown as the number followed by the percent string, e.g. 10 and the
            // percent sign.
            s = adver.discount + getString(R.string.percent);
            txt_value = ((TextView) v.findViewById(R.id.txt_value));
            if (!sell_enable)
                txt_value.setText(getString(R.string.etc));
            else
                txt_value.setText(s);

            lin_price.addView(v);
        }

        if (adver.price_second != 0) {
            inflater = getLayoutInflater();
            v = inflater.inflate(R.layout.data_row, lin_price, false);
            Routins.applyTypeface(((ViewGroup) v), Routins.getTypeface(this));

            title = getString(R.string.price_from_to).replace("from", String.valueOf(adver.dcount_from_second)).replace("to", String.valueOf(adver.dcount_to_second)).replace("unit", adver.unit);
            txt_title = ((TextView) v.findViewById(R.id.txt_title));
            txt_title.setText(title);

            s = NumberFormat.getInstance(Locale.ENGLISH).format(adver.price_second) + " " + getString(R.string.tuman);

            txt_value = ((TextView) v.findViewById(R.id.txt_value));
            if (!sell_enable)
                txt_value.setText(getString(R.string.etc));
            else
                txt_value.setText(s);

            lin_price.addView(v);
        }

        if (adver.discount_second != 0) {
            inflater = getLayoutInflater();
            v = inflater.inflate(R.layout.data_row, lin_price, false);
            Routins.applyTypeface(((ViewGroup) v), Routins.getTypeface(this));

            txt_title = ((TextView) v.findViewById(R.id.txt_title));
            txt_title.setText(R.string.discount);

            s = adver.discount_second + getString(R.string.percent);
            txt_value = ((TextView) v.findViewById(R.id.txt_value));
            if (!sell_enable)
                txt_value.setText(getString(R.string.etc));
            else
                txt_value.setText(s);

            lin_price.addView(v);
        }

        // The comment row has no title, only the text.
        if (adver.comment.length() > 0) {
            inflater = getLayoutInflater();
            v = inflater.inflate(R.layout.data_row, lin_price, false);
            Routins.applyTypeface(((ViewGroup) v), Routins.getTypeface(this));

            txt_title = ((TextView) v.findViewById(R.id.txt_title));
            txt_title.setVisibility(View.GONE);

            txt_value = ((TextView) v.findViewById(R.id.txt_value));
            txt_value.setText(adver.comment);

            lin_price.addView(v);
        }
    }

    /**
     * Runs every second. Offline, it saves the current header text into the view's tag (only if
     * the tag is empty) and shows the no-internet message. Online, it puts the saved text back.
     * The tag is never cleared, so a later outage reuses the first saved text.
     */
    private final Runnable runnable_connection = new Runnable() {
        public void run() {
            if (Routins.isNetworkAvailable(context)) {
                String s = (String) findViewById(R.id.txt_header_title).getTag();
                if ((s != null) && (s.length() > 0))
                    ((TextView) findViewById(R.id.txt_header_title)).setText(s);
            } else if (!Routins.isNetworkAvailable(context)) {
                String s = (String) findViewById(R.id.txt_header_title).getTag();
                if ((s == null) || (s.length() == 0))
                    findViewById(R.id.txt_header_title).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());

                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }

            // Reschedules itself; only removeCallbacks in onDestroy stops the loop.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Fetches the latest copy of the record. The reply is newline-separated, and each line is
     * "~"-separated and starts with a tag. An "adver" line has 59 fields: fields 1 to 27 are
     * scalars, 28 to 57 are the 30 attribute values and 58 is kindex. An "image" line lists image
     * ids after its tag.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadAdverTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            String lines[];

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "adver");
            builder.add("selected_index", String.valueOf(adver.kindex));

            String s = Routins.sendData(builder.build());
            // An empty reply changes nothing, but true is still returned, so the screen is redrawn
            // from the unchanged data.
            if (s.length() > 0) {
                lines = s.split("\n");
                for (String line : lines) {
                    String[] value = line.split("~");
                    if (value[0].equals("adver")) {
                        // These assignments write to the shared adver object from the background
                        // thread, while the UI thread may read it.
                        adver.sell_kind = Integer.valueOf(value[1]);
                        adver.description = value[2];
                        adver.title = value[3];
                        adver.price = Integer.valueOf(value[4]);
                        adver.exists_count = Integer.valueOf(value[5]);
                        adver.status = Integer.valueOf(value[6]);
                        adver.sublist = Integer.valueOf(value[7]);
                        adver.cdate = value[8];
                        adver.like_count = Integer.valueOf(value[9]);
                        adver.brand = Integer.valueOf(value[10]);
                        adver.image = Integer.valueOf(value[11]);
                        adver.visit = Integer.valueOf(value[12]);
                        adver.price_second = Integer.valueOf(value[13]);
                        adver.discount = Integer.valueOf(value[14]);
                        adver.discount_second = Integer.valueOf(value[15]);
                        adver.dcount_from = Integer.valueOf(value[16]);
                        adver.dcount_to = Integer.valueOf(value[17]);
                        adver.dcount_from_second = Integer.valueOf(value[18]);
                        adver.dcount_to_second = Integer.valueOf(value[19]);
                        adver.shipment = Integer.valueOf(value[20]);
                        adver.shipment_second = Integer.valueOf(value[21]);
                        adver.unit = value[22];
                        adver.dcount = Integer.valueOf(value[23]);
                        adver.price_history = value[24];
                        adver.sell_count = Integer.valueOf(value[25]);
                        adver.comment = value[26];
                        adver.code = value[27];
                        // Copies exactly 30 attribute values, fields 28 to 57, so adver.data must
                        // have room for at least 30.
                        System.arraycopy(value, 28, adver.data, 0, 30);
                        adver.kindex = Integer.valueOf(value[58]);

                        // Delete then add replaces the stored row with the downloaded one.
                        db.runSql("delete from adver where (kindex='" + adver.kindex + "')");
                        db.addAdver(adver);
                    } else if (value[0].equals("image")) {
                        // The record's image rows are replaced as a whole by the ids listed on the
                        // line.
                        db.runSql("delete from image where (adver_index='" + adver.kindex + "')");
                        for (int j = 1; j < value.length; j++) {
                            Image image = new Image();
                            image.adver_index = adver.kindex;
                            image.kindex = Integer.valueOf(value[j]);
                            db.addImage(image);
                        }
                    }
                }
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after a cancelled task's doInBackground returns, in place of
            // onPostExecute.
            db.close();
        }

        @Override
        protected void onPreExecute() {
            // The visible progress overlay also blocks clicks and the back key until onPostExecute
            // hides it.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (success) {
                showAdver();
                showPrice();
            }
        }
    }

    /**
     * Asks the server to add the chosen quantity. The only accepted reply is
     * "ok~cdate~kindex~dcount~price~shipment~discount"; anything else yields null, and the UI then
     * just hides the progress overlay.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddBasketTask extends AsyncTask<Integer, Integer, Basket> {
        @Override
        protected Basket doInBackground(Integer... params) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("action", "add_basket");
            builder.add("adver_index", String.valueOf(adver.kindex));
            builder.add("dcount", String.valueOf(params[0]));
            builder.add("password_code", Main.password_code);

            String s = Routins.sendData(builder.build());
            if (s.length() > 0) {
                String arr[] = s.split("~");
                if (arr[0].equals("ok")) {
                    Basket basket = new Basket();
                    basket.cdate = arr[1];
                    basket.kindex = Integer.valueOf(arr[2]);
                    basket.dcount = Integer.valueOf(arr[3]);
                    basket.price = Integer.valueOf(arr[4]);
                    basket.shipment = Integer.valueOf(arr[5]);
                    basket.discount = Integer.valueOf(arr[6]);

                    return basket;
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Basket basket) {
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (basket != null) {
                // The record and user indexes are filled in locally, then any row with the same
                // basket kindex is replaced.
                basket.adver_index = adver.kindex;
                basket.user_index = Main.user_index;

                db.runSql("delete from basket where (kindex='" + basket.kindex + "')");
                db.addBasket(basket);

                // The footer badge here counts basket rows with status '0' and plays a zoom-in
                // animation.
                int dcount = db.takeCount("basket", "where (status='0')");
                ((TextView) findViewById(R.id.txt_footer_basket_dcount)).setText(String.valueOf(dcount));

                findViewById(R.id.txt_footer_basket_dcount).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_footer_basket_dcount).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in));

                int[] arr = new int[2];
                // The badge's window position supplies the vertical distance the flying image
                // travels.
                findViewById(R.id.txt_footer_basket_dcount).getLocationInWindow(arr);

                final List<Image> image_list = db.searchImage("where (adver_index='" + adver.kindex + "') order by kindex asc");
                final ImageView img_add_basket_anim = ((ImageView) findViewById(R.id.img_add_basket_anim));

                // The first image file is used when it exists; otherwise the view keeps whatever
                // it showed before.
                if (image_list.size() > 0) {
                    File file = new File(Main.MEDIA_PATH + "/adver/" + image_list.get(0).kindex + ".jpg");
                    if (file.exists())
                        img_add_basket_anim.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }

                ViewGroup.LayoutParams layout_params = img_add_basket_anim.getLayoutParams();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                layout_params.height = (int) (metrics.widthPixels / 1.5);
                img_add_basket_anim.setLayoutParams(layout_params);

                img_add_basket_anim.setVisibility(View.VISIBLE);
                img_add_basket_anim.clearAnimation();
                // Over 300 ms the image shrinks to nothing, spins once, drops to the badge's y and
                // fades out. The end listener snaps it back to normal over 10 ms and hides it so
                // the next add starts fresh.
                img_add_basket_anim.animate()
                        .setDuration(300).scaleX(0f).scaleY(0f).rotation(360).translationY(arr[1]).alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        img_add_basket_anim.clearAnimation();
                        img_add_basket_anim.animate()
                                .setDuration(10).scaleX(1f).scaleY(1f).rotation(0).translationY(0).alpha(1f);

                        img_add_basket_anim.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LikeTask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            FormBody.Builder builder = new FormBody.Builder();
            if (params[0])
                builder.add("action", "like");
            else
                builder.add("action", "dislike");
            builder.add("kindex", String.valueOf(adver.kindex));
            builder.add("password_code", Main.password_code);

            String s = Routins.sendData(builder.build());
            if (s.length() > 0) {
                String arr[] = s.split("~");
                if (arr[0].equals("ok")) {
                    adver.like_count = Integer.valueOf(arr[1]);
                    db.runSql("update adver set like_count='" + adver.like_count + "' where (kindex='" + adver.kindex + "')");

                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onCancelled() {
            // Closes the shared handle when onDestroy cancelled this task.
            db.close();
        }
    }

    /**
     * Handles SMS replies forwarded as local broadcasts. The text must split on "~" into exactly 5
     * fields, with "price" in field 1 and this record's kindex in field 2. Fields 3 and 4 are the
     * first and second prices, e.g. "x~price~42~1500~1400" for record 42 sets 1500 and 1400. An
     * empty field 3 is ignored.
     */
    private final BroadcastReceiver message_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("message").equals("new_sms")) {
                String s = intent.getStringExtra("sms");
                String arr[] = s.split("~");
                if (arr.length == 5) {
                    if (arr[1].equals("price")) {
                        if (Integer.valueOf(arr[2]) == adver.kindex) {
                            if (arr[3].length() > 0) {
                                adver.price = Integer.valueOf(arr[3]);
                                adver.price_second = Integer.valueOf(arr[4]);

                                // Lets showPrice display the numbers even while offline.
                                is_price_updated = true;

                                Main.showToast(activity, getString(R.string.sms_price_receive));
                                showPrice();
                            }
                        }
                    }
                }
            }
        }
    };
}
