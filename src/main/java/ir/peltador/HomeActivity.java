/*
 * Shows a list of product adverts from the local TableMain database, in one of several modes
 * chosen by the launching intent's action, sublist, brand and sell_kind extras, and refreshes that
 * list from the server. onCreate fills adapter_adver.adver_array from local queries and starts
 * AsyncTasks that download adverts, icons, account and basket data and version info. Their
 * UI-thread callbacks write back into that same array and notify the list. onClick dispatches
 * clicks by view id for sorting, filtering, searching, navigation and theme switching. A runnable
 * polls connectivity each second, and onDestroy cancels the tasks and closes the database.
 */
package ir.peltador;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.FormBody;

public class HomeActivity extends AppCompatActivity implements LocationListener
{
    /**
     * Created on the UI thread when the activity is constructed, so posted runnables run on the
     * main looper. runnable_connection reposts itself through it until onDestroy removes it.
     */
    private final Handler handler = new Handler();
    /**
     * Opened in onCreate before any query. Every mode reads it synchronously on the UI thread, and
     * the download and sync tasks also write to it from background threads.
     */
    private TableMain db;
    /**
     * Screen mode taken from the intent's "action" extra. Only "default" adds a list header. Code
     * that refreshes the list checks this value to choose between the HeaderViewListAdapter
     * wrapper and adapter_adver itself, and onItemClick uses it to correct the row offset.
     */
    private String action = "default";
    /**
     * Its adver_array is the one backing list that local queries, search, filter, sort, delete
     * callbacks and download tasks all clear, fill or reorder.
     */
    private AdverAdapter adapter_adver;
    private ListView listview_adver;
    private AdverHeader adver_header;
    /**
     * Stays null unless default mode finds child sublists and at least one matching popular
     * advert, so every use is guarded by a null check.
     */
    private AdverFooter adver_footer = null;
    /**
     * Cleared in onDestroy. Background tasks and the delayed back-press runnable test it for null
     * to skip work once the activity is gone.
     */
    private Context context = this;
    private final Activity activity = this;
    /**
     * Task references are kept so onDestroy can cancel them and can see whether a database write
     * is still running.
     */
    private DownloadAdverTask download_adver_task = null;
    private InstallNewVersionTask install_new_version_task = null;
    private CheckForNewVersionTask check_for_new_version_task = null;
    private UpdateTask update_task = null;
    /**
     * Sent as the "order" form field by downloadAdvers. It stays empty in default mode and is set
     * to "sell_count" or "kindex" by the list modes just before their DownloadAdverTask starts.
     */
    private String order = "";
    /**
     * Filters from the intent. For sublist and brand, 0 means no filter, and for sell_kind, -1
     * means none. With all three unset in default mode, the screen is the top-level home.
     */
    private int sublist = 0;
    private int sell_kind = -1;
    private int brand = 0;
    /**
     * Pixel scroll offset at the last direction decision; -1 until the first scroll event.
     */
    private int last_scroll = -1;
    /**
     * Index of the drawer item addAnimation is currently sliding in; reset to 0 when the chain
     * finishes, so the next drawer opening starts over.
     */
    private int animation_counter = 0;
    /**
     * Either 0 or 1: set to 1 by the first back press on the top-level home and reset to 0 one
     * second later.
     */
    private int tap_counter = 0;
    /**
     * Sort key read by comprator: 0 by title, 1 by price, 2 by stock. It has to be set before
     * Collections.sort is called.
     */
    private int sort = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the inflated views pick up its
        // attributes. Any value other than "blue" or "red" keeps the manifest theme.
        if (Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (Main.theme.equals("red"))
            setTheme(R.style.theme_red);
        db = new TableMain(context);
        db.open();
        setContentView(R.layout.home_activity);
        Intent intent = getIntent();
        // Missing extras fall back to the "no filter" values 0, 0 and -1.
        sublist = intent.getIntExtra("sublist", 0);
        brand = intent.getIntExtra("brand", 0);
        sell_kind = intent.getIntExtra("sell_kind", -1);
        action = intent.getStringExtra("action");
        // Without an "action" extra the screen opens in default mode.
        if (action == null)
            action = "default";
        listview_adver = (ListView) findViewById(R.id.listview_adver);
        adapter_adver = new AdverAdapter(this);
        if (action.equals("default"))
        {
            // Location is tracked only on the top-level home. Both providers report to
            // onLocationChanged with a 1 ms / 1 m minimum, so Main.latitude and Main.longitude
            // hold the latest fix for the signup request in UpdateTask.
            if (sell_kind != 1 && brand == 0 && sublist == 0)
            {
                LocationManager location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
            }
            // Stays true when this screen shows a flat advert list. It becomes false when the
            // current sublist has children; the header and footer then replace the list, and no
            // download is started.
            boolean is_first = true;
            // Outside the sell-kind and brand views, the toolbar shows request, settings and
            // search instead of back. When online, the account and basket sync also runs once per
            // creation.
            if (sell_kind != 1 && brand == 0)
            {
                findViewById(R.id.txt_request).setVisibility(View.VISIBLE);
                findViewById(R.id.img_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.img_search).setVisibility(View.VISIBLE);
                findViewById(R.id.img_back).setVisibility(View.GONE);
                if (Routins.isNetworkAvailable(this))
                {
                    update_task = new UpdateTask();
                    update_task.execute(0);
                    // nextInt(10) returns 0 to 9, so matching 5 runs the version check on roughly
                    // one creation in ten.
                    if (new Random().nextInt(10) == 5)
                    {
                        check_for_new_version_task = new CheckForNewVersionTask();
                        check_for_new_version_task.execute(0);
                    }
                }
                else
                    Main.showToast(activity, getString(R.string.no_internet));
            }
            // Default header for this sublist. It is replaced below by one built with a different
            // last argument when the sublist has children.
            adver_header = new AdverHeader(this, null, sublist, false, false);
            // Child categories of the current sublist; their count decides which branch below
            // builds the screen.
            List<Sublist> sublist_list = db.searchSublist("where (parent_sublist='" + sublist + "')", false);
            // Only one branch runs, in this priority: brand title, then sell-kind title, then the
            // child-sublist layout. A brand index passed in is expected to match a local brand
            // row, since the first result is read.
            if (brand != 0)
            {
                TextView view_title = (TextView) findViewById(R.id.txt_header_title);
                List<Brand> list = db.searchBrand("where (kindex='" + brand + "')", false);
                view_title.setText(list.get(0).title);
            }
            else if (sell_kind != -1)
            {
                TextView view_title = (TextView) findViewById(R.id.txt_header_title);
                view_title.setText(R.string.sell_kind_list);
            }
            else if (sublist_list.size() > 0)
            {
                adver_header = new AdverHeader(this, null, sublist, false, true);
                // Footer source: up to 100 active, in-stock adverts of sell kind 1, highest stock
                // first.
                String sql = "where ((sell_kind='1') and (exists_count<>'0') and (status='1')) order by exists_count desc limit 0,100";
                List<Adver> adver_list = db.searchAdver(sql, true);
                TitleValue[] adver_array = new TitleValue[adver_list.size()];
                for (int counter = 0; counter < adver_list.size(); counter++)
                {
                    adver_array[counter] = new TitleValue();
                    adver_array[counter].kindex = adver_list.get(counter).kindex;
                    adver_array[counter].title = Routins.less_words(adver_list.get(counter).title, 10);
                    // Shows the lower of the two prices and ignores a zero second price. Price
                    // 5000 with price_second 4500 gives 4500; price_second 0 keeps 5000.
                    int price = adver_list.get(counter).price;
                    if (adver_list.get(counter).price_second < price && adver_list.get(counter).price_second != 0)
                        price = adver_list.get(counter).price_second;
                    // Prices appear only while online and when Main.sell_enable is set; otherwise
                    // the etc string is shown. 1250000 formats as "1,250,000" followed by the
                    // toman label.
                    if (Routins.isNetworkAvailable(context) && Main.sell_enable)
                        adver_array[counter].value = NumberFormat.getInstance(Locale.ENGLISH).format(price) + " " + getString(R.string.tuman);
                    else
                        adver_array[counter].value = getString(R.string.etc);
                    adver_array[counter].icon = adver_list.get(counter).icon;
                    // Inside this branch action is already "default", so only the top-level
                    // sublist 0 attaches each advert's image number to its footer entry.
                    if (action.equals("default") && sublist == 0)
                        adver_array[counter].data = adver_list.get(counter).image;
                }
                if (adver_array.length > 0)
                {
                    adver_footer = new AdverFooter(this, null, adver_array);
                    // The false argument makes the footer row non-selectable, so tapping it
                    // produces no item click.
                    listview_adver.addFooterView(adver_footer, null, false);
                    findViewById(R.id.lin_footer).bringToFront();
                }
                is_first = false;
            }
            // The header is added in every default-mode path and before setAdapter, which older
            // Android versions require. It makes the ListView wrap adapter_adver in a
            // HeaderViewListAdapter and shifts item positions by one.
            listview_adver.addHeaderView(adver_header, null, false);
            if (is_first)
            {
                findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
                // Builds the where clause from the active filters. Sublist 7 with no brand or sell
                // kind gives "where ((status='1') and (sublist='7')) order by exists_count desc
                // limit 0,100".
                String sql = "(status='1')";
                if (sublist != 0)
                    sql += " and (sublist='" + sublist + "')";
                if (brand != 0)
                    sql += " and (brand='" + brand + "')";
                if (sell_kind != -1)
                    sql += " and (sell_kind='" + sell_kind + "')";
                sql = "where (" + sql + ") order by exists_count desc limit 0,100";
                // The cached rows are shown at once. When online, DownloadAdverTask later replaces
                // them with the server's list.
                List<Adver> list = db.searchAdver(sql, true);
                for (int counter = 0; counter < list.size(); counter++)
                {
                    AdverData adver = createAdver(list.get(counter));
                    adapter_adver.adver_array.add(adver);
                }
                if (Routins.isNetworkAvailable(context))
                {
                    download_adver_task = new DownloadAdverTask();
                    download_adver_task.execute(0);
                }
            }
            // Builds a breadcrumb by walking parent_sublist upward. C under B under A, where A's
            // parent is 0, gives "A » B » C".
            if (sublist != 0)
            {
                List<Sublist> list = db.searchSublist("where (kindex='" + sublist + "')", false);
                Sublist record = list.get(0);
                String text = record.title;
                int count = 0;
                // The five-step cap bounds the walk even if the parent chain is deep or loops back
                // on itself.
                while (count < 5 && record.parent_sublist != 0)
                {
                    list = db.searchSublist("where (kindex='" + record.parent_sublist + "')", false);
                    record = list.get(0);
                    text = record.title + " » " + text;
                    count++;
                }
                findViewById(R.id.txt_sublist).setVisibility(View.VISIBLE);
                TextView view_sublist = (TextView) findViewById(R.id.txt_sublist);
                view_sublist.setText(text);
            }
        }
        // The mode blocks below are separate ifs, but action holds a single value, so at most one
        // of them runs.
        if (action.equals("show_recent_visit"))
        {
            findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_brand_circle).setVisibility(View.GONE);
            TextView view_title = (TextView) findViewById(R.id.txt_header_title);
            view_title.setText(R.string.recent_visit);
            TextView view_no_adver = (TextView) findViewById(R.id.txt_no_adver);
            view_no_adver.setText(R.string.no_recent_visit);

            // Takes up to ten visits, newest row first. Each is resolved to its advert, and
            // adverts whose status is not 1 are skipped.
            String sql = "order by kindex desc limit 0,10";
            List<RecentVisit> recent_visit_list = db.searchRecentVisit(sql);
            for (int counter = 0; counter < recent_visit_list.size(); counter++)
            {
                sql = "where (kindex='" + recent_visit_list.get(counter).adver_index + "')";
                List<Adver> list = db.searchAdver(sql, true);
                // Declared final so the share and delete callbacks can capture it. The lookup
                // expects the visited advert to exist in the local table.
                final Adver adver = list.get(0);
                if (adver.status == 1)
                {
                    AdverData adver_data = createAdver(adver);
                    adver_data.show_options = true;
                    // show_options lets the row display these share and delete actions.
                    adver_data.share_callback = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Routins.shareAdver(context, adver);
                        }
                    };
                    adver_data.delete_callback = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Deletes every recent_visit row for this advert, then removes the
                            // first list entry with the same kindex. This mode has no header, so
                            // getAdapter() is adapter_adver itself and is notified directly. The
                            // screen closes once nothing is left.
                            db.runSql("delete from recent_visit where (adver_index='" + adver.kindex + "')");
                            for (int counter = 0; counter < adapter_adver.adver_array.size(); counter++)
                            {
                                if (adapter_adver.adver_array.get(counter).kindex == adver.kindex)
                                {
                                    adapter_adver.adver_array.remove(counter);
                                    break;
                                }
                            }
                            ((BaseAdapter) listview_adver.getAdapter()).notifyDataSetChanged();
                            if (adapter_adver.adver_array.size() == 0)
                                finish();
                        }
                    };
                    adapter_adver.adver_array.add(adver_data);
                }
            }
            // An empty result shows the no-recent-visit message set above.
            if (adapter_adver.adver_array.size() == 0)
                findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);
        }
        if (action.equals("show_bookmark"))
        {
            findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_brand_circle).setVisibility(View.GONE);
            TextView view_title = (TextView) findViewById(R.id.txt_header_title);
            view_title.setText(R.string.bookmark);
            TextView view_no_adver = (TextView) findViewById(R.id.txt_no_adver);
            view_no_adver.setText(R.string.no_bookmark);

            // Same flow as recent visits, applied to the ten newest bookmarks.
            String sql = "order by kindex desc limit 0,10";
            List<Bookmark> bookmark_list = db.searchBookmark(sql);
            for (int counter = 0; counter < bookmark_list.size(); counter++)
            {
                sql = "where (kindex='" + bookmark_list.get(counter).adver_index + "')";
                List<Adver> list = db.searchAdver(sql, true);
                final Adver adver = list.get(0);
                if (adver.status == 1)
                {
                    AdverData adver_data = createAdver(adver);
                    adver_data.show_options = true;
                    adver_data.share_callback = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Routins.shareAdver(context, adver);
                        }
                    };
                    adver_data.delete_callback = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Removes the bookmark rows for this advert and the matching list
                            // entry, and closes the screen when the list becomes empty.
                            db.runSql("delete from bookmark where (adver_index='" + adver.kindex + "')");
                            for (int counter = 0; counter < adapter_adver.adver_array.size(); counter++)
                            {
                                if (adapter_adver.adver_array.get(counter).kindex == adver.kindex)
                                {
                                    adapter_adver.adver_array.remove(counter);
                                    break;
                                }
                            }
                            ((BaseAdapter) listview_adver.getAdapter()).notifyDataSetChanged();
                            if (adapter_adver.adver_array.size() == 0)
                                finish();
                        }
                    };
                    adapter_adver.adver_array.add(adver_data);
                }
            }
            if (adapter_adver.adver_array.size() == 0)
                findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);
        }
        if (action.equals("most_sell_count"))
        {
            findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_brand_circle).setVisibility(View.GONE);
            TextView view_title = (TextView) findViewById(R.id.txt_header_title);
            view_title.setText(R.string.most_sell_count);
            TextView view_no_adver = (TextView) findViewById(R.id.txt_no_adver);
            view_no_adver.setText(R.string.no_adver);

            // Shows the 30 best-selling active adverts from the cache, then asks the server for
            // the same ordering through the order field.
            String sql = "where (status='1') order by sell_count desc limit 0,30";
            List<Adver> list = db.searchAdver(sql, true);
            for (int counter = 0; counter < list.size(); counter++)
            {
                AdverData adver_data = createAdver(list.get(counter));
                adapter_adver.adver_array.add(adver_data);
            }

            if (adapter_adver.adver_array.size() == 0)
                findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);

            // Set before DownloadAdverTask starts, because downloadAdvers reads this field when it
            // builds the request.
            order = "sell_count";
            if (Routins.isNetworkAvailable(context))
            {
                download_adver_task = new DownloadAdverTask();
                download_adver_task.execute(0);
            }
        }
        if (action.equals("most_new"))
        {
            findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_brand_circle).setVisibility(View.GONE);
            TextView view_title = (TextView) findViewById(R.id.txt_header_title);
            view_title.setText(R.string.most_new);
            TextView view_no_adver = (TextView) findViewById(R.id.txt_no_adver);
            view_no_adver.setText(R.string.no_adver);

            // Highest kindex comes first here. The server is then asked for the same ordering with
            // order "kindex".
            String sql = "where (status='1') order by kindex desc limit 0,30";
            List<Adver> list = db.searchAdver(sql, true);
            for (int counter = 0; counter < list.size(); counter++)
            {
                AdverData adver_data = createAdver(list.get(counter));
                adapter_adver.adver_array.add(adver_data);
            }

            if (adapter_adver.adver_array.size() == 0)
                findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);

            order = "kindex";
            if (Routins.isNetworkAvailable(context))
            {
                download_adver_task = new DownloadAdverTask();
                download_adver_task.execute(0);
            }
        }
        // Set only after any header and footer have been added.
        listview_adver.setAdapter(adapter_adver);
        listview_adver.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                // In default mode the header sits at position 0, so the index is shifted back by
                // one to address adver_array. A header tap becomes -1 and is ignored.
                if (action.equals("default"))
                    position--;
                if (position < 0)
                    return;
                int adver_index = adapter_adver.adver_array.get(position).kindex;
                Intent intent = new Intent(context, ViewAdverActivity.class);
                intent.putExtra("kindex", adver_index);
                startActivity(intent);
            }
        });
        // The tag works as a busy flag: 1 while a show or hide animation runs, 0 otherwise.
        findViewById(R.id.lin_brand_circle).setTag(0);
        // Non-default modes hide the brand circle, so the scroll listener is installed only where
        // the circle is visible.
        if (findViewById(R.id.lin_brand_circle).getVisibility() == View.VISIBLE)
        {
            listview_adver.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Without a child view there is no row height or offset to measure.
                    if (listview_adver.getChildCount() == 0)
                        return;
                    View v = view.getChildAt(0);
                    // Approximates the scrolled distance in pixels from the first visible row's
                    // position and height. Position 3, row height 200 and top -50 give 650. Rows
                    // of unequal height make this an estimate.
                    int scroll = -v.getTop() + view.getFirstVisiblePosition() * v.getHeight();
                    int diff = scroll - last_scroll;
                    // Scrolling down by 5 px or more slides the circle 30 px down and fades it
                    // out. Scrolling up by 5 px or more, or reaching the top, brings it back.
                    // Smaller moves return before last_scroll is updated, so they add up until
                    // they pass the threshold.
                    if (diff > -5 && scroll != 0)
                    {
                        if (diff < 5)
                            return;
                        // A running animation is left to finish, and last_scroll is not updated in
                        // that case either.
                        if ((int) findViewById(R.id.lin_brand_circle).getTag() == 1)
                            return;
                        findViewById(R.id.lin_brand_circle).setTag(1);
                        findViewById(R.id.lin_brand_circle).animate().setDuration(100).translationY(30).alpha(0).setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                findViewById(R.id.lin_brand_circle).clearAnimation();
                                // Clearing the flag lets the next scroll event start a new
                                // animation.
                                findViewById(R.id.lin_brand_circle).setTag(0);
                            }
                        });
                    }
                    else
                    {
                        if ((int) findViewById(R.id.lin_brand_circle).getTag() == 1)
                            return;
                        findViewById(R.id.lin_brand_circle).setTag(1);
                        findViewById(R.id.lin_brand_circle).animate().setDuration(100).translationY(0).alpha(1).setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                findViewById(R.id.lin_brand_circle).clearAnimation();
                                findViewById(R.id.lin_brand_circle).setTag(0);
                            }
                        });
                    }
                    // Recorded only after a direction decision, so the next diff is measured from
                    // this point.
                    last_scroll = scroll;
                }
            });
        }
        ((EditText) findViewById(R.id.edittext_search)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                // Persian digits are converted so keywords typed with them match the stored text.
                final String keyword = Routins.convertPersianToEnglishDigits(text.toString());
                List<Adver> list = new ArrayList<>(0);
                // Keywords of up to two characters run the status='0' query instead of a text
                // search. They also restore the header and footer and hide the sort button.
                if (keyword.length() <= 2)
                {
                    list = db.searchAdver("where (status='0')", false);
                    adver_header.showHeader();
                    if (adver_footer != null)
                        adver_footer.showFooter();
                    findViewById(R.id.img_sort).setVisibility(View.GONE);
                }
                // Longer keywords match title or description with LIKE and return the 20
                // highest-kindex active adverts. Header and footer are hidden so only the results
                // show.
                if (keyword.length() > 2)
                {
                    // quotes are doubled so the keyword stays inside the SQL string literal
                    String safe_keyword = keyword.replace("'", "''");
                    String sql = "where ((status='1') and ((title like '%" + safe_keyword + "%') or (description like '%" + safe_keyword + "%'))) order by kindex desc limit 0,20";
                    list = db.searchAdver(sql, true);
                    adver_header.hideHeader();
                    if (adver_footer != null)
                        adver_footer.hideFooter();
                    findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
                }
                // The results replace the whole list on every keystroke.
                adapter_adver.adver_array.clear();
                for (int counter = 0; counter < list.size(); counter++)
                {
                    AdverData adver = createAdver(list.get(counter));
                    adapter_adver.adver_array.add(adver);
                }
                // The cast needs the header wrapper, which only default mode creates.
                HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
                ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        // Starts the one-second connectivity poll.
        handler.post(runnable_connection);
        Routins.applyTypeface(Routins.getParentView(listview_adver), Routins.getTypeface(this));
        // Global running flag, cleared again in onDestroy.
        Main.is_app_run = true;
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) also interrupts a task whose background work is running. A cancelled task
        // gets onCancelled instead of onPostExecute.
        if (download_adver_task != null)
            download_adver_task.cancel(true);
        if (install_new_version_task != null)
            install_new_version_task.cancel(true);
        if (check_for_new_version_task != null)
            check_for_new_version_task.cancel(true);
        if (update_task != null)
            update_task.cancel(true);
        // Stops the connectivity poll, which would otherwise keep reposting itself.
        handler.removeCallbacks(runnable_connection);
        // A download or update still writing closes the database in its onCancelled instead.
        if ((download_adver_task == null || download_adver_task.getStatus() == AsyncTask.Status.FINISHED)
                && (update_task == null || update_task.getStatus() == AsyncTask.Status.FINISHED))
            db.close();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Other code reads a null context as the sign that the activity is destroyed.
        context = null;
        Main.is_app_run = false;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // The sign-in entry reads "save data" once a mobile number is stored, and "sign in"
        // otherwise.
        if (Main.mobile.length() > 0)
        {
            TextView view_signin = (TextView) findViewById(R.id.txt_signin);
            view_signin.setText(R.string.save_data);
        }
        else
        {
            TextView view_signin = (TextView) findViewById(R.id.txt_signin);
            view_signin.setText(R.string.signin);
        }

        // Basket rows with code 0 give the badge count shown on both the footer and the menu. A
        // zero count hides both badges.
        final int dcount_basket = db.takeCount("basket", "where (code='0')");
        if (dcount_basket > 0)
        {
            TextView view_dcount = (TextView) findViewById(R.id.txt_footer_basket_dcount);
            view_dcount.setText(String.valueOf(dcount_basket));

            view_dcount = (TextView) findViewById(R.id.txt_menu_basket_dcount);
            view_dcount.setText(String.valueOf(dcount_basket));

            findViewById(R.id.txt_footer_basket_dcount).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_menu_basket_dcount).setVisibility(View.VISIBLE);
        }
        else if (dcount_basket == 0)
        {
            findViewById(R.id.txt_footer_basket_dcount).setVisibility(View.GONE);
            findViewById(R.id.txt_menu_basket_dcount).setVisibility(View.GONE);
        }

        // Messages with status 0 are counted for the menu badge.
        final int dcount_message = db.takeCount("message", "where (status='0')");
        if (dcount_message > 0)
        {
            TextView view_dcount = (TextView) findViewById(R.id.txt_menu_message_dcount);
            view_dcount.setText(String.valueOf(dcount_message));
            findViewById(R.id.txt_menu_message_dcount).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.txt_menu_message_dcount).setVisibility(View.GONE);
        // The theme menu entry names the theme the user would switch to.
        String theme_text = getString(R.string.change_theme) + " ";
        if (Main.theme.equals("blue"))
            theme_text += getString(R.string.theme_red);
        else if (Main.theme.equals("red"))
            theme_text += getString(R.string.theme_blue);
        TextView view_theme_text = (TextView) findViewById(R.id.txt_menu_theme);
        view_theme_text.setText(theme_text);
        // Runs on every resume, so the pull-in animation also applies when returning from another
        // screen.
        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // Each check closes one layer and returns, in this order: drawer, active filter, search
        // box, version panel, filter panel, sort panel. The exit logic runs only when none of
        // these is open.
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer_layout.isDrawerOpen(Gravity.END))
        {
            drawer_layout.closeDrawer(Gravity.END);
            return;
        }
        if (findViewById(R.id.btn_filter_cancel).getVisibility() == View.VISIBLE)
        {
            // Runs the cancel button's click handler, which restores the unfiltered screen. The
            // button is VISIBLE only while a filter is applied, because cancel sets it INVISIBLE.
            findViewById(R.id.btn_filter_cancel).callOnClick();
            return;
        }
        if (findViewById(R.id.edittext_search).getVisibility() == View.VISIBLE)
        {
            // Closing search restores the toolbar items, header and footer, and empties the list
            // so only the header's content remains.
            findViewById(R.id.edittext_search).setVisibility(View.GONE);
            findViewById(R.id.img_settings).setVisibility(View.VISIBLE);
            findViewById(R.id.img_search).setVisibility(View.VISIBLE);
            findViewById(R.id.img_filter).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_header_title).setVisibility(View.VISIBLE);
            adver_header.showHeader();
            if (adver_footer != null)
                adver_footer.showFooter();
            findViewById(R.id.img_sort).setVisibility(View.GONE);
            adapter_adver.adver_array.clear();
            HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
            ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
            return;
        }
        if (findViewById(R.id.lin_version).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.lin_version).setVisibility(View.GONE);
            return;
        }
        if (findViewById(R.id.lin_filter).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.lin_filter).setVisibility(View.GONE);
            return;
        }
        if (findViewById(R.id.lin_sort).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
            return;
        }
        // On the top-level home, the first back press only shows a toast. A second press within
        // 1000 ms reaches super.onBackPressed and leaves.
        if (action.equals("default") && sell_kind != 1 && brand == 0 && sublist == 0 && tap_counter == 0)
        {
            tap_counter++;
            Main.showToast(activity, getString(R.string.tap_again));
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Skips the reset when the activity was destroyed before the delay ran out.
                    if (context == null)
                        return;
                    tap_counter = 0;
                }
            }, 1000);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Stored globally for the signup request in UpdateTask.
        Main.latitude = location.getLatitude();
        Main.longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }

    //on click method
    public void onClick(View view)
    {
        // The keyboard is hidden first for any click. The checks below are independent ifs matched
        // by view id.
        Routins.hideKeypad(context, view);
        // The back icon and the three overlay panels all go through onBackPressed, so each closes
        // the topmost open layer.
        if (view.getId() == R.id.img_back)
            onBackPressed();
        if (view.getId() == R.id.lin_version)
            onBackPressed();
        if (view.getId() == R.id.lin_filter)
            onBackPressed();
        if (view.getId() == R.id.lin_sort)
            onBackPressed();
        if (view.getId() == R.id.img_filter)
        {
            if (findViewById(R.id.lin_filter).getVisibility() == View.VISIBLE)
                findViewById(R.id.lin_filter).setVisibility(View.GONE);
            else
                findViewById(R.id.lin_filter).setVisibility(View.VISIBLE);
        }
        if (view.getId() == R.id.lin_sort_name)
        {
            // sort is set first because comprator reads it during Collections.sort. The notify
            // targets the wrapped adapter only when a header exists.
            sort = 0;
            Collections.sort(adapter_adver.adver_array, comprator);
            if (action.equals("default"))
            {
                HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
                ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
            }
            else
                ((BaseAdapter) listview_adver.getAdapter()).notifyDataSetChanged();
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
        }
        if (view.getId() == R.id.lin_sort_price)
        {
            // Price sort is ascending with zero prices placed last.
            sort = 1;
            Collections.sort(adapter_adver.adver_array, comprator);
            if (action.equals("default"))
            {
                HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
                ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
            }
            else
                ((BaseAdapter) listview_adver.getAdapter()).notifyDataSetChanged();
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
        }
        if (view.getId() == R.id.lin_sort_exists_count)
        {
            // Stock sort puts the largest exists_count first.
            sort = 2;
            Collections.sort(adapter_adver.adver_array, comprator);
            if (action.equals("default"))
            {
                HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
                ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
            }
            else
                ((BaseAdapter) listview_adver.getAdapter()).notifyDataSetChanged();
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
        }
        if (view.getId() == R.id.img_sort)
        {
            if (findViewById(R.id.lin_sort).getVisibility() == View.VISIBLE)
                findViewById(R.id.lin_sort).setVisibility(View.GONE);
            else
                findViewById(R.id.lin_sort).setVisibility(View.VISIBLE);
        }
        if (view.getId() == R.id.btn_filter_ok)
        {
            // Builds the filter query. A from field of "1000", an empty to field and the stock
            // switch on give "where ((status='1') and (price>='1000') and (exists_count<>'0'))".
            String sql = "(status='1')";
            String price = ((EditText) findViewById(R.id.edittext_filter_price_from)).getText().toString();
            if (price.length() > 0)
                sql += " and (price>='" + price.replace("'", "''") + "')";
            price = ((EditText) findViewById(R.id.edittext_filter_price_to)).getText().toString();
            if (price.length() > 0)
                sql += " and (price<='" + price.replace("'", "''") + "')";
            boolean is_exists = ((Switch) findViewById(R.id.switch_filter_exists_count)).isChecked();
            if (is_exists)
                sql += " and (exists_count<>'0')";
            sql = "where (" + sql + ")";
            List<Adver> list = db.searchAdver(sql, false);
            adapter_adver.adver_array.clear();
            for (int counter = 0; counter < list.size(); counter++)
            {
                AdverData adver_data = createAdver(list.get(counter));
                adapter_adver.adver_array.add(adver_data);
                // Created right after the add, so size()-1 is the index of the row just added.
                final DownloadAdverIconTask download_adver_icon_task = new DownloadAdverIconTask(adapter_adver.adver_array.size() - 1);
                download_adver_icon_task.execute(0);
            }
            HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
            ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
            // Filter results replace the header and footer. btn_filter_cancel becomes VISIBLE,
            // which is the state onBackPressed checks.
            adver_header.hideHeader();
            if (adver_footer != null)
                adver_footer.hideFooter();
            findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_filter_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_filter).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_filter)).setImageResource(R.drawable.filter_black);
        }
        if (view.getId() == R.id.btn_filter_cancel)
        {
            // Clearing the list and showing the header and footer returns to the unfiltered home.
            // INVISIBLE keeps the cancel button's space in the layout.
            adapter_adver.adver_array.clear();
            HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
            ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
            adver_header.showHeader();
            if (adver_footer != null)
                adver_footer.showFooter();
            findViewById(R.id.img_sort).setVisibility(View.GONE);
            findViewById(R.id.btn_filter_cancel).setVisibility(View.INVISIBLE);
            findViewById(R.id.lin_filter).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_filter)).setImageResource(R.drawable.filter);
        }
        if (view.getId() == R.id.img_search)
        {
            // Opening search hides the other toolbar items. Setting empty text fires onTextChanged
            // with an empty keyword, which restores the header.
            if (findViewById(R.id.edittext_search).getVisibility() == View.GONE)
            {
                findViewById(R.id.img_settings).setVisibility(View.GONE);
                findViewById(R.id.img_search).setVisibility(View.GONE);
                findViewById(R.id.img_filter).setVisibility(View.GONE);
                findViewById(R.id.txt_header_title).setVisibility(View.GONE);
                findViewById(R.id.edittext_search).setVisibility(View.VISIBLE);
                findViewById(R.id.edittext_search).requestFocus();
                ((EditText) findViewById(R.id.edittext_search)).setText("");
                Routins.showKeypad(context, findViewById(R.id.edittext_search));
            }
        }
        if (view.getId() == R.id.img_settings)
        {
            DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Opening the drawer also starts the staggered entry animation of its items, in array
            // order.
            drawer_layout.openDrawer(Gravity.END);
            addAnimation(new int[]{R.id.signin, R.id.basket, R.id.basket_archive, R.id.brands, R.id.sell_kind_list, R.id.most_sell_count, R.id.most_new, R.id.bookmark, R.id.recent_visit, R.id.message, R.id.invite, R.id.change_theme, R.id.telegram, R.id.about, R.id.help, R.id.bank_account});
        }
        if (view.getId() == R.id.txt_request)
        {
            Intent intent = new Intent(context, RequestActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.signin)
        {
            Intent intent = new Intent(context, SigninActivity.class);
            if (Main.mobile.length() > 0)
                intent.putExtra("action", "save_data");
            else
                intent.putExtra("action", "signin");
            startActivity(intent);
        }
        if (view.getId() == R.id.basket_archive)
        {
            Intent intent = new Intent(context, BasketArchiveActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.lin_footer_store)
        {
            // The store footer opens a fresh home only when this screen is not already the
            // top-level home.
            if (!action.equals("default") || sublist != 0)
            {
                Intent intent = new Intent(context, HomeActivity.class);
                startActivity(intent);
            }
        }
        if (view.getId() == R.id.lin_footer_basket || view.getId() == R.id.basket)
        {
            // The basket needs a stored mobile number. Without one, the sign-in screen opens
            // instead.
            if (Main.mobile.length() > 0)
            {
                Intent intent = new Intent(context, BasketActivity.class);
                startActivity(intent);
            }
            else if (Main.mobile.length() == 0)
            {
                Intent intent = new Intent(context, SigninActivity.class);
                intent.putExtra("action", "signin");
                startActivity(intent);
            }
        }
        if (view.getId() == R.id.bookmark || view.getId() == R.id.lin_footer_bookmark)
        {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("action", "show_bookmark");
            startActivity(intent);
        }
        if (view.getId() == R.id.recent_visit)
        {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("action", "show_recent_visit");
            startActivity(intent);
        }
        if (view.getId() == R.id.change_theme)
        {
            // Toggles between the two themes and stores the choice under "theme" in the "settings"
            // preferences. It then restarts the home screen so onCreate applies the theme before
            // inflating. CLEAR_TOP removes screens stacked above an existing home in the task.
            if (Main.theme.equals("blue"))
                Main.theme = "red";
            else if (Main.theme.equals("red"))
                Main.theme = "blue";
            SharedPreferences settings = context.getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("theme", Main.theme);
            editor.apply();
            finish();
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        if (view.getId() == R.id.invite)
        {
            Intent myintent = new Intent();
            myintent.setAction(Intent.ACTION_SEND);
            myintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_title));
            // Shares the invite text plus the app's store address through the system chooser.
            myintent.setType("*/*");
            myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_description) + "\nhttps://cafebazaar.ir/app/ir.peltador");
            context.startActivity(Intent.createChooser(myintent, ""));
        }
        if (view.getId() == R.id.telegram)
        {
            // resolveActivity returns null when no installed app handles the messaging-app link,
            // and nothing is started in that case.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_shop"));
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);
        }
        if (view.getId() == R.id.about)
        {
            Intent intent = new Intent(context, ViewNewsActivity.class);
            intent.putExtra("kindex", 1);
            startActivity(intent);
        }
        if (view.getId() == R.id.lin_footer_contact)
        {
            // ACTION_CALL dials at once and requires the CALL_PHONE permission.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Main.PHONE));
            startActivity(callIntent);
        }
        if (view.getId() == R.id.bank_account)
        {
            Intent intent = new Intent(context, ViewNewsActivity.class);
            intent.putExtra("kindex", 14);
            startActivity(intent);
        }
        if (view.getId() == R.id.message)
        {
            Intent intent = new Intent(context, MessageActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.help)
        {
            Intent intent = new Intent(context, NewsActivity.class);
            intent.putExtra("kind", 1);
            startActivity(intent);
        }
        if (view.getId() == R.id.brands || view.getId() == R.id.lin_brand_circle)
        {
            Intent intent = new Intent(context, BrandActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.sell_kind_list)
        {
            // Reopens this screen in default mode filtered to sell kind 1, which skips location
            // tracking and the sync tasks.
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("sell_kind", 1);
            startActivity(intent);
        }
        if (view.getId() == R.id.most_sell_count)
        {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("action", "most_sell_count");
            startActivity(intent);
        }
        if (view.getId() == R.id.most_new)
        {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("action", "most_new");
            startActivity(intent);
        }
        if (view.getId() == R.id.txt_new_version_download)
        {
            // The download starts only when online; otherwise a toast reports no connection.
            if (Routins.isNetworkAvailable(context))
            {
                install_new_version_task = new InstallNewVersionTask();
                install_new_version_task.execute(0);
            }
            else
                Main.showToast(activity, getString(R.string.no_internet));
        }
    }

    private void addAnimation(final int[] animation_array)
    {
        // When the counter reaches the array length, the chain ends and resets for the next drawer
        // opening.
        if (animation_counter == animation_array.length)
        {
            animation_counter = 0;
            return;
        }
        // The first step hides all items so they can appear one by one.
        if (animation_counter == 0)
        {
            for (int view : animation_array)
                findViewById(view).setVisibility(View.INVISIBLE);
        }
        // Each item is placed at x = 50 px and slides to its layout position over 100 ms. The end
        // listener advances the counter and recurses, so 16 items take about 1.6 s in all.
        findViewById(animation_array[animation_counter]).setX(50);
        findViewById(animation_array[animation_counter]).setVisibility(View.VISIBLE);
        findViewById(animation_array[animation_counter]).animate().setDuration(100).translationX(0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // The counter still points at the item that just finished, so that item is cleared
                // before the counter advances.
                findViewById(animation_array[animation_counter]).clearAnimation();
                animation_counter++;
                addAnimation(animation_array);
            }
        });
    }

    private final Runnable runnable_connection = new Runnable()
    {
        @Override
        public void run()
        {
            // Online: restores the title saved in the view's tag, if any. The tag is not cleared
            // afterwards, so it keeps the first title saved.
            if (Routins.isNetworkAvailable(context))
            {
                String text = (String) findViewById(R.id.txt_header_title).getTag();
                if (text != null && text.length() > 0)
                {
                    TextView view_title = (TextView) findViewById(R.id.txt_header_title);
                    view_title.setText(text);
                }
            }
            else if (!Routins.isNetworkAvailable(context))
            {
                // Offline: the current title is saved in the tag the first time, then replaced by
                // the no-internet text.
                String text = (String) findViewById(R.id.txt_header_title).getTag();
                if (text == null || text.length() == 0)
                {
                    text = ((TextView) findViewById(R.id.txt_header_title)).getText().toString();
                    findViewById(R.id.txt_header_title).setTag(text);
                }
                TextView view_title = (TextView) findViewById(R.id.txt_header_title);
                view_title.setText(R.string.no_internet);
            }
            // Reposts itself every second until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Asks the server for the current version string and shows the update panel when it differs
     * from the running one.
     */
    private class CheckForNewVersionTask extends AsyncTask<Integer, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Posts action=new_version; the raw reply is taken as the version string.
         */
        protected String doInBackground(Integer... data)
        {
            FormBody.Builder form_body_builder = new FormBody.Builder();
            form_body_builder.add("action", "new_version");
            return Routins.sendData(form_body_builder.build());
        }

        protected void onPostExecute(String new_version)
        {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Any non-empty reply that differs from Main.CURRENT_VERSION shows the panel, whether
            // it is higher or lower. The "version" placeholder in the message is replaced by the
            // reply.
            if (new_version != null && !new_version.equals(Main.CURRENT_VERSION) && new_version.length() > 0)
            {
                TextView view_title = (TextView) findViewById(R.id.txt_new_version);
                view_title.setText(getString(R.string.new_version).replace("version", new_version));
                findViewById(R.id.lin_version).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads the new APK to MEDIA_PATH and hands it to the system package installer.
     */
    private class InstallNewVersionTask extends AsyncTask<Integer, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.txt_new_version_download).setVisibility(View.GONE);
            // The bar starts at 20 so it shows activity before the first progress report.
            findViewById(R.id.progress_new_version_download).setVisibility(View.VISIBLE);
            ((ProgressBar) findViewById(R.id.progress_new_version_download)).setProgress(20);
        }

        protected Boolean doInBackground(Integer... data)
        {
            return Routins.downloadFile(Main.MAIN_URL + "/app.apk", Main.MEDIA_PATH + "/peltador.apk", new ProgressInterface()
            {
                @Override
                public void setProgress(Integer value)
                {
                    publishProgress(value);
                }
            });
        }

        /**
         * Adds each reported value to the base of 20, so a report of 50 shows 70.
         */
        protected void onProgressUpdate(Integer... data)
        {
            ((ProgressBar) findViewById(R.id.progress_new_version_download)).setProgress(20 + data[0]);
        }

        protected void onPostExecute(Boolean state)
        {
            findViewById(R.id.lin_version).setVisibility(View.GONE);
            findViewById(R.id.progress_new_version_download).setVisibility(View.GONE);
            // A failed download only closes the panel.
            if (!state)
                return;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the file through ACTION_VIEW with the APK MIME type, which the package
            // installer handles.
            intent.setDataAndType(Uri.fromFile(new File(Main.MEDIA_PATH + "/peltador.apk")), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Converts a database Adver into the row model the adapter displays.
     */
    private AdverData createAdver(Adver adver)
    {
        AdverData adver_data = new AdverData();
        // Picks the icon in this order: a bitmap already on the advert; the placeholder drawable
        // for image 0; the cached resized file if present. Otherwise icon stays null until
        // DownloadAdverIconTask fills it.
        if (adver.icon != null)
            adver_data.icon = adver.icon;
        else if (adver.image == 0)
            adver_data.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic_large);
        else if (adver.image > 0)
        {
            File file = new File(Main.MEDIA_PATH + "/adver/" + adver.image + "_resize.jpg");
            if (file.exists())
                adver_data.icon = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        adver_data.kindex = adver.kindex;
        adver_data.exists_count = adver.exists_count;
        adver_data.title = adver.title;
        adver_data.price = adver.price;
        // Same lower-price rule as the footer: a non-zero second price below the first replaces
        // it.
        if (adver.price_second < adver.price && adver.price_second != 0)
            adver_data.price = adver.price_second;
        // Fills the template's "from", "to" and "unit" words. dcount_from 1, dcount_to 10 and unit
        // "kg" put 1, 10 and kg in their places. String.replace changes every occurrence of each
        // word.
        adver_data.price_desc = getString(R.string.price_from_to);
        adver_data.price_desc = adver_data.price_desc.replace("from", String.valueOf(adver.dcount_from));
        adver_data.price_desc = adver_data.price_desc.replace("to", String.valueOf(adver.dcount_to));
        adver_data.price_desc = adver_data.price_desc.replace("unit", adver.unit);
        // The second range description is built only when there is a second price.
        if (adver.price_second != 0)
        {
            adver_data.price_second_desc = getString(R.string.price_from_to);
            adver_data.price_second_desc = adver_data.price_second_desc.replace("from", String.valueOf(adver.dcount_from_second));
            adver_data.price_second_desc = adver_data.price_second_desc.replace("to", String.valueOf(adver.dcount_to_second));
            adver_data.price_second_desc = adver_data.price_second_desc.replace("unit", adver.unit);
        }
        adver_data.sell_kind = adver.sell_kind;
        adver_data.image = adver.image;
        return adver_data;
    }

    /**
     * Fetches the advert list for the screen's filters on a background thread and replaces the
     * shown list with it.
     */
    private class DownloadAdverTask extends AsyncTask<Integer, Integer, List<AdverData>>
    {
        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected List<AdverData> doInBackground(Integer... data)
        {
            // Passes the activity's filters; downloadAdvers reads the order field directly.
            return downloadAdvers(sublist, brand, sell_kind);
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled download closes the database here, pairing with onDestroy's status check
            // on this task.
            db.close();
        }

        @Override
        protected void onPostExecute(List<AdverData> return_value)
        {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // A null result leaves the list as it is; an empty list clears it.
            if (return_value != null)
            {
                adapter_adver.adver_array.clear();
                for (int counter = 0; counter < return_value.size(); counter++)
                {
                    adapter_adver.adver_array.add(return_value.get(counter));
                    // Starts one icon task per row, created right after the add so size()-1 is
                    // that row.
                    DownloadAdverIconTask download_adver_icon_task = new DownloadAdverIconTask(adapter_adver.adver_array.size() - 1);
                    download_adver_icon_task.execute(0);
                }
                if (action.equals("default"))
                {
                    HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
                    ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
                }
                else
                    ((BaseAdapter) listview_adver.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Requests adverts for the given filters and caches every parsed advert and its images in the
     * local database. The method parameters shadow the fields with the same names.
     */
    private List<AdverData> downloadAdvers(int sublist, int brand, int sell_kind)
    {
        List<AdverData> return_list = new ArrayList<>(0);
        FormBody.Builder form_body_builder = new FormBody.Builder();
        form_body_builder.add("action", "adver");
        form_body_builder.add("sublist", String.valueOf(sublist));
        form_body_builder.add("brand", String.valueOf(brand));
        if (sell_kind != -1)
            form_body_builder.add("sell_kind", String.valueOf(sell_kind));
        form_body_builder.add("order", order);
        String result = Routins.sendData(form_body_builder.build());
        // The reply has one record per line, with fields separated by "~". "adver" lines carry an
        // advert; "image" lines list image numbers for the advert on the closest preceding "adver"
        // line.
        if (result.length() > 0)
        {
            String value[];
            String lines[] = result.split("\n");
            // Holds the latest parsed advert so that following image lines attach to it.
            Adver adver = new Adver();
            for (String line : lines)
            {
                value = line.split("~");
                if (value[0].equals("adver"))
                {
                    // Field layout: 0 is the tag, 1 to 27 are named fields, 28 to 57 go into
                    // adver.data, and 58 is the kindex, so 59 fields in all.
                    adver = new Adver();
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
                    // Copies 30 values into adver.data, which must already have at least 30 slots.
                    System.arraycopy(value, 28, adver.data, 0, 30);
                    adver.kindex = Integer.valueOf(value[58]);
                    // Deleting and then adding replaces the cached row, so repeated downloads do
                    // not duplicate adverts.
                    db.runSql("delete from adver where (kindex='" + adver.kindex + "')");
                    db.addAdver(adver);
                    // Only active adverts (status 1) are returned for display; inactive ones are
                    // still cached.
                    if (adver.status == 1)
                        return_list.add(createAdver(adver));
                }
                else if (value[0].equals("image"))
                {
                    // The advert's image rows are replaced by the numbers on this line.
                    db.runSql("delete from image where (adver_index='" + adver.kindex + "')");
                    for (int counter = 1; counter < value.length; counter++)
                    {
                        Image image = new Image();
                        image.adver_index = adver.kindex;
                        image.kindex = Integer.valueOf(value[counter]);
                        db.addImage(image);
                    }
                }
            }
        }
        return return_list;
    }

    /**
     * Loads one row's icon: the placeholder for image 0, otherwise the cached resized file,
     * downloading it first when missing.
     */
    private class DownloadAdverIconTask extends AsyncTask<Integer, Integer, Bitmap>
    {
        // The row is taken when the task is made, since a search or filter may refill the list
        final AdverData adver;

        DownloadAdverIconTask(int position)
        {
            this.adver = adapter_adver.adver_array.get(position);
        }

        @Override
        protected Bitmap doInBackground(Integer... p)
        {
            // Skips all work once the activity is destroyed.
            if (context == null)
                return null;
            if (adver.image == 0)
                return BitmapFactory.decodeResource(getResources(), R.drawable.pic_large);
            File file = new File(Main.MEDIA_PATH + "/adver/" + adver.image + "_resize.jpg");
            if (!file.exists())
                Routins.downloadFile(Main.MAIN_URL + "/admin/adver/" + adver.image + "_resize.jpg", file.getAbsolutePath());
            // decodeFile returns null when the file is still missing or cannot be decoded, and
            // onPostExecute then changes nothing.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap icon)
        {
            if (context == null)
                return;
            if (icon != null)
            {
                // Setting the bitmap and notifying makes the row redraw with its icon.
                adver.icon = icon;
                if (action.equals("default"))
                {
                    HeaderViewListAdapter wrapper_adapter = (HeaderViewListAdapter) listview_adver.getAdapter();
                    ((BaseAdapter) wrapper_adapter.getWrappedAdapter()).notifyDataSetChanged();
                }
                else
                    ((BaseAdapter) listview_adver.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Background sync. On first run it signs the device up and stores the credentials; then, for
     * signed-in users, it replaces the local basket with the server copy.
     */
    private class UpdateTask extends AsyncTask<Integer, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Integer... data)
        {
            // An empty password_code means no signup has completed yet.
            if (Main.password_code.length() == 0)
            {
                //create shortcut
                Routins.createShortcut(context, getString(R.string.app_name));
                //signup
                FormBody.Builder form_body_builder = new FormBody.Builder();
                form_body_builder.add("action", "signup");
                // Sends the latest fix from onLocationChanged. With no fix yet, these hold
                // whatever Main started with.
                form_body_builder.add("latitude", String.valueOf(Main.latitude));
                form_body_builder.add("longitude", String.valueOf(Main.longitude));
                String result = Routins.sendData(form_body_builder.build());
                if (result.length() > 0)
                {
                    // A reply of the form "signup~code~index" stores the code and the user index
                    // in memory and in preferences.
                    String value[] = result.split("~");
                    if (value[0].equals("signup"))
                    {
                        Main.password_code = value[1];
                        Main.user_index = Integer.valueOf(value[2]);
                        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("password_code", Main.password_code);
                        editor.putInt("user_index", Main.user_index);
                        editor.apply();
                    }
                }
            }
            //sync basket
            if (Main.mobile.length() > 0)
            {
                FormBody.Builder form_body_builder = new FormBody.Builder();
                form_body_builder.add("action", "basket");
                form_body_builder.add("password_code", Main.password_code);
                String result = Routins.sendData(form_body_builder.build());
                // An empty reply leaves the local basket untouched. Otherwise all rows are deleted
                // and rebuilt from the "basket" lines.
                if (result.length() > 0)
                {
                    String value[];
                    db.runSql("delete from basket");
                    String lines[] = result.split("\n");
                    for (String line : lines)
                    {
                        value = line.split("~");
                        if (value[0].equals("basket"))
                        {
                            Basket basket = new Basket();
                            basket.user_index = Main.user_index;
                            // Field layout: 1 adver index, 2 date, 3 count, 4 price, 5 shipment, 6
                            // status, 7 code, 8 kindex, 9 discount.
                            basket.adver_index = Integer.valueOf(value[1]);
                            basket.cdate = value[2];
                            basket.dcount = Integer.valueOf(value[3]);
                            basket.price = Integer.valueOf(value[4]);
                            basket.shipment = Integer.valueOf(value[5]);
                            basket.status = Integer.valueOf(value[6]);
                            basket.code = Integer.valueOf(value[7]);
                            basket.kindex = Integer.valueOf(value[8]);
                            basket.discount = Integer.valueOf(value[9]);
                            db.addBasket(basket);
                        }
                    }
                }
            }
            // The result is not read; this task defines no onPostExecute.
            return true;
        }

        @Override
        protected void onCancelled()
        {
            // As in DownloadAdverTask, a cancelled sync closes the database that onDestroy left
            // open.
            db.close();
        }
    }

    private final Comparator<AdverData> comprator = new Comparator<AdverData>()
    {
        @Override
        public int compare(AdverData o1, AdverData o2)
        {
            // Title order uses String.compareTo, which compares by character code and is
            // case-sensitive.
            if (sort == 0)
                return o1.title.compareTo(o2.title);
            if (sort == 1)
            {
                // Price is ascending with zero prices last: 0, 300, 100 sort as 100, 300, 0.
                if (o1.price == 0)
                    return o2.price == 0 ? 0 : 1;
                if (o2.price == 0)
                    return -1;
                return Integer.compare(o1.price, o2.price);
            }
            // Stock is descending, achieved by swapping the arguments.
            if (sort == 2)
                return Integer.compare(o2.exists_count, o1.exists_count);
            // Any other key treats all rows as equal. Collections.sort is stable, so the current
            // order is kept.
            return 0;
        }
    };
}
