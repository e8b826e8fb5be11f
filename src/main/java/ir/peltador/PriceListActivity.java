/*
 * Lists the active items (status '1') of one sublist and of all its descendant sublists, read from
 * the local database, with text search and three sort orders. onCreate builds a where clause from
 * the "sublist" extra through the recursive listSublist. listAdvers runs that clause into
 * adapter.array, ordered by exists_count descending. Typing more than two characters runs the
 * query again with a title or description filter. The sort panel reorders the loaded items in
 * memory, using the comparator chosen by the sort field. Back closes the search field or the sort
 * panel before leaving. A one-second connectivity check swaps the header for a no-internet
 * message.
 */
package ir.peltador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PriceListActivity extends AppCompatActivity {

    /**
     * Created on the UI thread, so the connectivity runnable it reposts can update views.
     */
    private final Handler handler = new Handler();
    private Context context = this;
    private ListAdapter adapter;
    private TableMain db;
    /**
     * The base filter is built once in onCreate. Search and back both start from it, so each
     * search replaces the previous one instead of narrowing it.
     */
    private String where = "";
    /**
     * Chooses the comparator's order: 0 by title, 1 by price, 2 by stock count descending.
     */
    private int sort = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (Main.theme.equals("red"))
            setTheme(R.style.theme_red);
        db = new TableMain(context);
        db.open();
        setContentView(R.layout.price_list_activity);
        // A missing extra gives 0. The header shows the title of the first sublist row whose
        // kindex matches.
        int sublist = getIntent().getIntExtra("sublist", 0);
        List<Sublist> sublist_list = db.searchSublist("where (kindex='" + sublist + "')", false);
        ((TextView) findViewById(R.id.txt_header_title)).setText(sublist_list.get(0).title);
        adapter = new ListAdapter(context);
        ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent go = new Intent(context, ViewAdverActivity.class);
                // The item's kindex is passed on so that ViewAdverActivity can show that item.
                go.putExtra("kindex", adapter.array.get(i).kindex);
                startActivity(go);
            }
        });
        where = "(sublist='" + sublist + "')";
        where = where + listSublist(sublist);
        where = "(status='1') and (" + where + ")";
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        // Both icons start visible; onClick and onBackPressed swap the search icon with the search
        // field.
        findViewById(R.id.img_sort).setVisibility(View.VISIBLE);
        findViewById(R.id.img_search).setVisibility(View.VISIBLE);
        // Example: sublist 5 has children 8 and 9, and 8 has child 12. The filter is then
        // (status='1') and ((sublist='5') or (sublist='8') or (sublist='12') or (sublist='9')).
        listAdvers("where (" + where + ")");
        ((EditText) findViewById(R.id.edittext_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Digits pass through Routins.convertPersianToEnglishDigits before the length
                // check and the query.
                String txt = Routins.convertPersianToEnglishDigits(text.toString());
                // Text of 0 to 2 characters leaves the current list as it is: "ab" does nothing,
                // and "abc" matches titles or descriptions containing "abc". Shortening the text
                // keeps the last results until back restores the full list.
                if (txt.length() > 2) {
                    // quotes are doubled so the search text stays inside the SQL literal
                    String escaped = txt.replace("'", "''");
                    // Matches are still limited to the sublist tree and status '1'. They come back
                    // in exists_count order, not in the order last picked from the sort panel.
                    listAdvers("where (" + where + " and ((title like '%" + escaped + "%') or (description like '%" + escaped + "%')))");
                }

            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        // Starts the connectivity loop; onDestroy removes it before the database is closed.
        handler.post(runnable_connection);
        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));

    }

    @Override
    public void onResume() {
        this.overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable_connection);
        // Closed after the runnable is removed; nothing else here reads the database after this.
        db.close();
        context = null;
        super.onDestroy();
    }

    /**
     * When offline, the header text is kept once in the view's tag and replaced by no_internet.
     * Once online, the tag text is restored, and the check reposts itself every second.
     */
    private final Runnable runnable_connection = new Runnable() {
        public void run() {
            if (Routins.isNetworkAvailable(context)) {
                String title = (String) findViewById(R.id.txt_header_title).getTag();
                if (title != null && title.length() > 0) ((TextView) findViewById(R.id.txt_header_title)).setText(title);
            } else if (!Routins.isNetworkAvailable(context)) {
                String title = (String) findViewById(R.id.txt_header_title).getTag();
                if (title == null || title.length() == 0)
                    findViewById(R.id.txt_header_title).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onBackPressed() {
        // Back acts in order: it closes the open search field (restoring the icon, the header and
        // the unfiltered list), otherwise the open sort panel, and only then leaves the activity.
        if (findViewById(R.id.edittext_search).getVisibility() == View.VISIBLE) {
            findViewById(R.id.edittext_search).setVisibility(View.GONE);
            findViewById(R.id.img_search).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_header_title).setVisibility(View.VISIBLE);
            listAdvers("where (" + where + ")");
        } else if (findViewById(R.id.lin_sort).getVisibility() == View.VISIBLE)
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.img_back) onBackPressed();
        // Tapping the sort panel goes through onBackPressed. That closes the search field first if
        // it is open, otherwise the panel.
        if (view.getId() == R.id.lin_sort) onBackPressed();
        // Opens search only while the field is hidden. Clearing it calls onTextChanged with empty
        // text, which is under three characters and runs no query.
        if (view.getId() == R.id.img_search && findViewById(R.id.edittext_search).getVisibility() == View.GONE) {
            findViewById(R.id.img_search).setVisibility(View.GONE);
            findViewById(R.id.txt_header_title).setVisibility(View.GONE);
            findViewById(R.id.edittext_search).setVisibility(View.VISIBLE);
            findViewById(R.id.edittext_search).requestFocus();
            ((EditText) findViewById(R.id.edittext_search)).setText("");
            Routins.showKeypad(context, findViewById(R.id.edittext_search));
        }
        // The sort options reorder only the items already loaded, including search results,
        // without a new query, and then hide the panel.
        if (view.getId() == R.id.lin_sort_name) {
            sort = 0;
            Collections.sort(adapter.array, comprator);
            ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
        }
        if (view.getId() == R.id.lin_sort_price) {
            sort = 1;
            Collections.sort(adapter.array, comprator);
            ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
        }
        if (view.getId() == R.id.lin_sort_exists_count) {
            sort = 2;
            Collections.sort(adapter.array, comprator);
            ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
            findViewById(R.id.lin_sort).setVisibility(View.GONE);
        }
        // The sort icon toggles the panel between shown and hidden.
        if (view.getId() == R.id.img_sort) {
            if (findViewById(R.id.lin_sort).getVisibility() == View.VISIBLE)
                findViewById(R.id.lin_sort).setVisibility(View.GONE);
            else
                findViewById(R.id.lin_sort).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each item's price is the lower of price and price_second, and a price_second of 0 is
     * ignored. data keeps that number for sorting even when the text shows the etc string.
     */
    private void listAdvers(String where) {
        adapter.array.clear();
        List<Adver> list = db.searchAdver(where + " order by exists_count desc", false);
        for (int i = 0; i < list.size(); i++) {
            TitleValue item = new TitleValue();
            item.kindex = list.get(i).kindex;
            item.title = list.get(i).title;
            int price = list.get(i).price;
            // Example: price 120000 and price_second 95000 give 95000, shown as "95,000" plus the
            // tuman string. With price_second 0 the price stays 120000.
            if (list.get(i).price_second < price && list.get(i).price_second != 0) price = list.get(i).price_second;
            item.data = price;
            // Stock count, used only by sort order 2.
            item.data_second = list.get(i).exists_count;
            // The price is shown only when online and Main.sell_enable is true; otherwise the etc
            // string is shown.
            if (Routins.isNetworkAvailable(context) && Main.sell_enable)
                item.value = NumberFormat.getInstance(Locale.ENGLISH).format(price) + " " + getString(R.string.tuman);
            else
                item.value = getString(R.string.etc);
            adapter.array.add(item);
        }
        ((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * Reads the sort field at every compare, so the order follows the option tapped last.
     */
    private final Comparator<TitleValue> comprator = new Comparator<TitleValue>() {
        public int compare(TitleValue o1, TitleValue o2) {
            if (sort == 0)
                return o1.title.compareTo(o2.title);
            else if (sort == 1) {
                // Price order is ascending with zero prices last; for example data 0, 500 and 200
                // sort to 200, 500, 0.
                if (o1.data == 0) return o2.data == 0 ? 0 : 1;
                else if (o2.data == 0) return -1;
                else
                    return Integer.compare(o1.data, o2.data);
            } else if (sort == 2)
                return Integer.compare(o2.data_second, o1.data_second);
            else
                return 0;
        }
    };

    /**
     * Returns one " or (sublist='k')" clause for each descendant of parent, depth-first, with each
     * child followed by its own subtree. A parent with no children gives an empty string, so only
     * its own clause remains.
     */
    private String listSublist(int parent) {
        StringBuilder output = new StringBuilder();
        List<Sublist> list = db.searchSublist("where (parent_sublist='" + parent + "')", false);
        for (int i = 0; i < list.size(); i++) {
            output.append(" or (sublist='").append(list.get(i).kindex).append("')");
            // The recursive call is made only for children that have children of their own; for
            // leaves it would return an empty string anyway.
            if (db.searchSublist("where (parent_sublist='" + list.get(i).kindex + "')", false).size() > 0)
                output.append(listSublist(list.get(i).kindex));
        }
        return output.toString();
    }

}
