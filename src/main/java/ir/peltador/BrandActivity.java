/*
 * Shows the brands read from the local database as a grid, ordered by sort_index, and opens
 * HomeActivity with the tapped brand's kindex in the "brand" extra. The database stays open from
 * onCreate until onDestroy. A runnable repeats every second and swaps the header title for a
 * no-internet notice while offline.
 */
package ir.peltador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

public class BrandActivity extends AppCompatActivity{
    private Context context = this;
    private TableMain db;
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme has to run before setContentView so the inflated layout picks up the theme; any
        // other Main.theme value keeps the default theme.
        if (Main.theme.equals("blue")) {
            setTheme(R.style.them_blue);
        } else if (Main.theme.equals("red")) {
            setTheme(R.style.theme_red);
        }

        db = new TableMain(context);
        db.open();

        setContentView(R.layout.brand_activity);

        ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.brands);

        final GridAdapter adapter = new GridAdapter(context);
        // Each brand is copied into a TitleValue so the grid can show its title and icon and the
        // click handler can read its kindex back by position.
        List<Brand> ls = db.searchBrand("order by sort_index asc", true);
        for (int i = 0; i < ls.size(); i++) {
            TitleValue tv = new TitleValue();
            tv.title = ls.get(i).title;
            tv.kindex = ls.get(i).kindex;
            tv.icon = ls.get(i).icon;
            adapter.array.add(tv);
        }

        ((GridView) findViewById(R.id.gridview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                            @Override
                                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                                // The grid position indexes adapter.array directly,
                                                                                // so the tapped cell maps to the brand at that place
                                                                                // in sort_index order.
                                                                                int brand_kindex = adapter.array.get(position).kindex;
                                                                                Intent intent = new Intent(context, HomeActivity.class);
                                                                                intent.putExtra("brand", brand_kindex);
                                                                                startActivity(intent);
                                                                            }
                                                                        }
        );

        ((GridView) findViewById(R.id.gridview)).setAdapter(adapter);

        // Starts the connection check once; after that the runnable reposts itself through the
        // handler field.
        new Handler().post(runnable_connection);

        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));

    }

    @Override
    public void onResume() {
        // Runs on every resume, so the pull-in/pull-out transition applies each time this screen
        // comes back into view.
        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops the repeating check and closes the database; context is nulled last.
        handler.removeCallbacks(runnable_connection);
        db.close();
        context = null;
        super.onDestroy();
    }

    @SuppressWarnings("UnusedParameters")
    public void onClick(View view) {
        // Only the back image is handled; any other view id does nothing.
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
        }
    }

    // Every second: shows the no-internet notice in the header while offline, keeping the
    // original title in the view's tag, and restores that title once the network is back.
    private final Runnable runnable_connection = new Runnable() {
        public void run() {
            if (Routins.isNetworkAvailable(context)) {
                // The tag holds the header title saved when the network dropped; an empty or null
                // tag means the title was never replaced, so nothing is restored.
                String tag = (String) findViewById(R.id.txt_header_title).getTag();
                if (tag != null && tag.length() > 0) {
                    ((TextView) findViewById(R.id.txt_header_title)).setText(tag);
                }
            } else if (!Routins.isNetworkAvailable(context)) {
                String tag = (String) findViewById(R.id.txt_header_title).getTag();
                // The title is saved only on the first offline tick, so later ticks do not
                // overwrite it with the no-internet text that is already showing.
                if (tag == null || tag.length() == 0) {
                    findViewById(R.id.txt_header_title).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());
                }
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }
            // Reschedules itself whether online or offline, so the check keeps running until
            // onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };
}
