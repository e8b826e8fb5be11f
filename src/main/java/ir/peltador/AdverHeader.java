/*
 * Composite header that shows an image carousel with dot indicators above a list of subcategories,
 * both read from a TableMain database opened in the constructor and closed on detach. Up to ten
 * News rows of kind 4 supply the carousel images, and the pager asks its parent not to intercept
 * touches so swipes reach it. Subcategories under parent_sublist become TitleValue rows in a
 * SublistAdapter; tapping a row opens HomeActivity for that subcategory, and the list is sized to
 * fit all rows. The show_pager and show_list flags, hideHeader and showHeader only change
 * visibility.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class AdverHeader extends LinearLayout {
    private Context context;
    private String[] image_array;
    /**
     * Index of the highlighted dot; it starts at 0 to match the first page.
     */
    private int current_position = 0;
    private ImageView[] img_arrow;
    private ViewPager view_pager;
    private TableMain db;
    private SublistAdapter sublist_adapter;

    public AdverHeader(Context context) {
        super(context);
    }

    public AdverHeader(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @SuppressLint("ClickableViewAccessibility")
    public AdverHeader(final Context context, AttributeSet attributes, int parent_sublist, boolean show_pager, boolean show_list) {
        super(context, attributes);

        this.context = context;
        // The connection stays open for the view's lifetime and is closed in onDetachedFromWindow.
        this.db = new TableMain(this.context);
        this.db.open();

        inflate(getContext(), R.layout.adver_header, this);

        // The query keeps kind 4 rows ordered by sort_index and caps them at ten through "limit
        // 0,10"; each row's d1 becomes one pager image.
        List<News> news_list = this.db.searchNews("where (kind='4') order by sort_index asc limit 0,10");
        this.image_array = new String[news_list.size()];
        for (int i = 0; i < news_list.size(); i++)
            this.image_array[i] = news_list.get(i).d1;

        PagerAdapter pager_adapter = new ImagePagerAdapter(context, this.image_array, "news");

        view_pager = findViewById(R.id.viewpager_image);
        view_pager.setAdapter(pager_adapter);
        view_pager.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false still lets the pager handle the touch; the call only stops the
                // parent from taking it over.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        view_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offset_pixels) {
                view_pager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageSelected(int pos) {
                if (image_array.length == 0) return;
                // The highlight moves from the old dot to the new one, so going from page 0 to
                // page 2 dims dot 0 and lights dot 2.
                img_arrow[current_position].setImageResource(R.drawable.circle_arrow);
                img_arrow[pos].setImageResource(R.drawable.circle_arrow_light);
                current_position = pos;
            }
        });

        LinearLayout lin_arrow = findViewById(R.id.lin_arrow);
        // Dots appear only with two or more images; each is 8dp square with 2dp side and 5dp
        // vertical margins, and the first starts lit to match page 0.
        if (image_array.length > 1) {
            lin_arrow.setVisibility(VISIBLE);

            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(Routins.dipToPixels(context, 8), Routins.dipToPixels(context, 8));
            arrowParams.setMargins(Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5), Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5));

            this.img_arrow = new ImageView[image_array.length];
            for (int i = 0; i < image_array.length; i++) {
                this.img_arrow[i] = new ImageView(context);
                if (i == 0)
                    this.img_arrow[i].setImageResource(R.drawable.circle_arrow_light);
                else
                    this.img_arrow[i].setImageResource(R.drawable.circle_arrow);
                this.img_arrow[i].setLayoutParams(arrowParams);
                lin_arrow.addView(this.img_arrow[i]);
            }
        }
        // This runs after the block above, so it overrides the VISIBLE set on lin_arrow there.
        if (!show_pager) {
            findViewById(R.id.viewpager_image).setVisibility(GONE);
            findViewById(R.id.lin_arrow).setVisibility(GONE);
        }

        this.sublist_adapter = new SublistAdapter(context);

        // Rows come back ordered by sort_index, so the list order follows it.
        List<Sublist> sublist_array = this.db.searchSublist("where (parent_sublist='" + parent_sublist + "') order by sort_index asc", true);
        for (int i = 0; i < sublist_array.size(); i++) {

            final TitleValue title_value = new TitleValue();
            title_value.title = sublist_array.get(i).title;
            title_value.kindex = sublist_array.get(i).kindex;
            title_value.icon = sublist_array.get(i).icon;
            // Only the top-level header (parent_sublist 0) attaches a callback, which opens
            // PriceListActivity; title_value is final so the listener can read its kindex.
            if (parent_sublist == 0) {
                title_value.callback = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PriceListActivity.class);
                        intent.putExtra("sublist", title_value.kindex);
                        getContext().startActivity(intent);
                    }
                };
            }
            this.sublist_adapter.array.add(title_value);
        }

        ListView listview_sublist = findViewById(R.id.listview_sublist);
        listview_sublist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The clicked position indexes the same array the adapter displays.
                int sublist = sublist_adapter.array.get(pos).kindex;
                Intent intent = new Intent(getContext(), HomeActivity.class);
                intent.putExtra("sublist", sublist);
                getContext().startActivity(intent);
            }
        });
        listview_sublist.setAdapter(this.sublist_adapter);
        // Rows count as 100dp at top level and 65dp otherwise, and the height is the count times
        // that; 4 rows at 65dp give 260dp in pixels, so every row fits without scrolling inside
        // the list.
        int lview_height = Routins.dipToPixels(this.context, 100);
        if (parent_sublist != 0)
            lview_height = Routins.dipToPixels(this.context, 65);
        ViewGroup.LayoutParams view_params = listview_sublist.getLayoutParams();
        view_params.height = this.sublist_adapter.getCount() * lview_height;
        listview_sublist.setLayoutParams(view_params);
        listview_sublist.requestLayout();
        if (!show_list)
            findViewById(R.id.listview_sublist).setVisibility(GONE);

        ViewGroup view_group = Routins.getParentView(listview_sublist);
        Typeface typeface = Routins.getTypeface(context);
        Routins.applyTypeface(view_group, typeface);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This closes the connection opened in the constructor before the context reference is
        // dropped.
        this.db.close();

        context = null;
    }

    public void hideHeader() {
        findViewById(R.id.viewpager_image).setVisibility(GONE);
        findViewById(R.id.lin_arrow).setVisibility(GONE);
        findViewById(R.id.listview_sublist).setVisibility(GONE);
    }

    public void showHeader() {
        findViewById(R.id.viewpager_image).setVisibility(VISIBLE);
        findViewById(R.id.lin_arrow).setVisibility(VISIBLE);
        findViewById(R.id.listview_sublist).setVisibility(VISIBLE);
    }
}
