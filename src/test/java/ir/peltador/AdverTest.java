/*
 * Robolectric tests of the advert page, reached from Home's offer tiles, from a list row or from a
 * direct kindex extra. They cover its details and price history, the picture pager and full-size
 * viewer, sharing, count limits, bookmarks with their like count, recent visits, and the price
 * asked by SMS when offline. Each test starts from launch() and moves between screens with next().
 * openTile and loaded wait for the page's progress view to go before anything is asserted. Some
 * checks read the local database through TableMain instead of the screen.
 */
package ir.peltador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class AdverTest extends AppTest {
    // The special-offer tiles on Home, by stock: vacuum cleaner (adver 3), drill, fridge (adver 1).
    private static final int VACUUM = 0, FRIDGE = 2;
    /**
     * Assertions on lists and share text compare whole strings, so these titles must match the
     * server's data exactly.
     */
    private static final String FRIDGE_TITLE = "یخچال فریزر آرش مدل ۴۵۰", VACUUM_TITLE = "جاروبرقی آرش ۲۰۰۰ وات";

    @Test
    public void viewAdvertWithItsPicturesFullSize() {
        ViewAdverActivity view = openTile(launch(), FRIDGE);
        String screen = shownText(view.getWindow().getDecorView());
        // Each string only has to appear somewhere in the whole window's visible text, so the
        // order of these fields is not checked.
        for (String shown : new String[]{"PT-1001", FRIDGE_TITLE, "25,000,000 تومان", "قیمت از 1 تا 5 دستگاه", "5٪",
                "ارسال رایگان در تهران", "450 لیتر", "نقره‌ای"}) // colour: index 1 of سفید::نقره‌ای::مشکی
            assertTrue(shown, screen.contains(shown));
        click(view, R.id.lin_show_price_history);
        // The history block is filled only after the click. (?s) lets .* cross the newlines that
        // shownText puts between views, so the three prices must appear in this order.
        assertTrue(shownText(view.findViewById(R.id.lin_price_history)).matches("(?s).*25,000,000.*24,500,000.*23,000,000.*"));

        ViewPager pager = view.findViewById(R.id.viewpager_image);
        // The picture arrives through a background download, so the test polls for the file. Until
        // then the page shows the pic_large placeholder, which the next assertion rules out.
        waitFor(() -> new File(Main.MEDIA_PATH + "/adver/102.jpg").exists()); // downloaded
        ImageView picture = pager.getChildAt(0).findViewById(R.id.image);
        assertNotEquals(R.drawable.pic_large, shadowOf(picture.getDrawable()).getCreatedFromResId());
        pager.setCurrentItem(1);
        settle();
        ViewGroup dots = view.findViewById(R.id.lin_arrow);
        // Two pictures give two indicator dots, and after moving to page 1 the second dot carries
        // the light drawable.
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.circle_arrow_light, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // DOWN and UP only 90 ms and a few pixels apart count as a tap, not a swipe, so the pager
        // opens the full-size viewer with the picture's file path and the advert title.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 103, 102, 0)); // a tap
        ViewImageActivity full = next(view, ViewImageActivity.class);
        assertEquals(Main.MEDIA_PATH + "/adver/102.jpg", full.getIntent().getStringExtra("image"));
        assertEquals(FRIDGE_TITLE, ((TextView) full.findViewById(R.id.txt_desc)).getText().toString());
        TouchImageView image = full.findViewById(R.id.img_main);
        // Spans 200, 400 and 600 move the fingers apart, so the detector reports a factor above 1,
        // and the matrix's x scale, which starts at 1, ends above it.
        pinch(image, 200, 400, 600);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        assertTrue(m[Matrix.MSCALE_X] > 1);

        click(view, R.id.lin_share);
        // The page starts a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FRIDGE_TITLE + "\nhttp://www.classifieds.example/show.php?kindex=1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void countStaysWithinStockAndOutOfStockSaysSo() {
        ViewAdverActivity view = openTile(launch(), FRIDGE);
        // Seven presses each way overshoot both ends: the count stops at 5 going up and at 0
        // coming down.
        for (int i = 0; i < 7; i++)
            click(view, R.id.txt_increase);
        assertEquals("5", count(view));
        for (int i = 0; i < 7; i++)
            click(view, R.id.txt_decrease);
        assertEquals("0", count(view));

        click(view, R.id.lin_similar);
        HomeActivity fridges = next(view, HomeActivity.class);
        ListView list = fridges.findViewById(R.id.listview_adver);
        int row = 0;
        // Rows that are not adverts are skipped, and the scan stops at the advert with kindex 2,
        // the one opened next.
        while (!(list.getItemAtPosition(row) instanceof AdverData) || ((AdverData) list.getItemAtPosition(row)).kindex != 2)
            row++;
        list.performItemClick(null, row, row);
        ViewAdverActivity empty = loaded(next(fridges, ViewAdverActivity.class));
        // For this advert the basket button carries the out-of-stock label, and increasing leaves
        // the count at 0.
        assertEquals("ناموجود", ((TextView) empty.findViewById(R.id.btn_add_basket)).getText().toString());
        click(empty, R.id.txt_increase);
        assertEquals("0", count(empty));
        assertTrue(shownText(empty.getWindow().getDecorView()).contains("سفید")); // colour index 0
    }

    @Test
    public void bookmarkTogglesLikeAndItsListEmptiesAndCloses() {
        HomeActivity home = launch();
        ViewAdverActivity view = openTile(home, FRIDGE);
        // Bookmarking raises the stored like_count of advert 1 from 12 to 13. settle lets the
        // background work finish before the database is read.
        click(view, R.id.lin_bookmark);
        settle();
        assertEquals(13, likeCount());
        click(view, R.id.lin_footer_bookmark);
        HomeActivity marks = next(view, HomeActivity.class);
        assertTrue(shownText(marks.findViewById(R.id.listview_adver)).contains(FRIDGE_TITLE));
        // Removing the only bookmarked row leaves nothing to list, so that screen finishes.
        row(marks, 0, R.id.img_delete);
        assertTrue(marks.isFinishing());

        view = openTile(home, FRIDGE);
        click(view, R.id.lin_bookmark);
        // A second click undoes the first, so the like count returns to 12 and the bookmark list
        // is empty.
        click(view, R.id.lin_bookmark);
        settle();
        assertEquals(12, likeCount());
        click(home, R.id.img_settings);
        click(home, R.id.bookmark);
        assertTrue(shownText(next(home, HomeActivity.class).getWindow().getDecorView()).contains("کالای نشان‌شده‌ای نیست"));
    }

    @Test
    public void recentVisitsAreLatestFirstOncePerAdvert() {
        HomeActivity home = launch();
        openTile(home, FRIDGE);
        openTile(home, VACUUM);
        // Opening the fridge again does not add a second row. It moves the existing row to the
        // top, ahead of the vacuum cleaner.
        openTile(home, FRIDGE);
        click(home, R.id.img_settings);
        click(home, R.id.recent_visit);
        HomeActivity recent = next(home, HomeActivity.class);
        assertEquals(FRIDGE_TITLE + "\n" + VACUUM_TITLE + "\n", shownText(recent.findViewById(R.id.listview_adver)));
        row(recent, 0, R.id.img_delete);
        assertEquals(VACUUM_TITLE + "\n", shownText(recent.findViewById(R.id.listview_adver)));
        // With one row left the list stays open. Deleting that last row finishes the screen, and
        // the drawer entry then shows the empty message.
        assertFalse(recent.isFinishing());
        row(recent, 0, R.id.img_delete);
        assertTrue(recent.isFinishing());
        click(home, R.id.recent_visit);
        assertTrue(shownText(next(home, HomeActivity.class).getWindow().getDecorView()).contains("بازدیدی ثبت نشده است"));
    }

    @Test
    public void offlinePriceComesBySmsFromTheServiceNumberOnly() {
        HomeActivity home = launch();
        // offline() clears the active network. The page then hides the add-to-basket button and
        // offers the SMS price request instead.
        offline();
        ViewAdverActivity view = openTile(home, FRIDGE);
        assertEquals(View.GONE, view.findViewById(R.id.btn_add_basket).getVisibility());
        click(view, R.id.btn_sms_price);
        // The request text is the word price and the advert's kindex, joined by a tilde. Once
        // sent, its button is hidden.
        assertEquals("price~1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(View.GONE, view.findViewById(R.id.btn_sms_price).getVisibility());

        // Each of these three messages differs from the accepted one in a single way: sender,
        // field count or kindex. None of them may change the shown price.
        receiveSms("+989120000000", "peltador~price~1~26000000~24000000");  // not the service
        receiveSms("+98100020400", "peltador~price~1~26000000~24000000~0"); // six fields
        receiveSms("+98100020400", "peltador~price~3~26000000~24000000");    // another advert
        assertTrue(shownText(view.findViewById(R.id.lin_price)).startsWith("تماس بگیرید\n")); // offline: no price yet
        // Only a message from the service number, with exactly five fields and this advert's
        // kindex, fills in both prices, shown with thousands separators.
        receiveSms("+98100020400", "peltador~price~1~26000000~24000000");
        String screen = shownText(view.getWindow().getDecorView());
        assertTrue(screen.contains("26,000,000 تومان") && screen.contains("24,000,000 تومان"));
    }

    @Test
    public void aTapOnThePagerOfAnAdvertWithoutPicturesOpensNothing() {
        launch();
        TableMain db = new TableMain(app());
        db.open();
        // The advert's image rows are removed from the local database before it is opened offline
        // by its kindex extra, so its pager has no pictures.
        db.runSql("delete from image where (adver_index='1')");
        db.close();
        offline();
        ViewAdverActivity view = open(ViewAdverActivity.class, new Intent(app(), ViewAdverActivity.class).putExtra("kindex", 1));
        ViewPager pager = view.findViewById(R.id.viewpager_image);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 100, 100, 0));
        // A tap on the empty pager must start no activity at all.
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    private ViewAdverActivity openTile(HomeActivity home, int tile) {
        ((ViewGroup) home.findViewById(R.id.lin_main)).getChildAt(tile).findViewById(R.id.lin_back).performClick();
        return loaded(next(home, ViewAdverActivity.class));
    }

    private ViewAdverActivity loaded(ViewAdverActivity view) {
        // waitFor also moves the clock, so loading that is scheduled on the main looper can finish
        // while the test waits.
        waitFor(() -> view.findViewById(R.id.progress).getVisibility() == View.GONE);
        return view;
    }

    private static String count(Activity view) {
        // The count is read from the edit field that the increase and decrease buttons change.
        return ((TextView) view.findViewById(R.id.edittext_dcount)).getText().toString();
    }

    private void row(HomeActivity list, int position, int control) {
        ((ListView) list.findViewById(R.id.listview_adver)).getChildAt(position).findViewById(control).performClick();
        settle();
    }

    private static int likeCount() {
        TableMain db = new TableMain(app());
        db.open();
        // A fresh TableMain is opened for each read, so the value comes from the stored row of
        // advert 1 and not from any screen.
        int likes = db.searchAdver("where (kindex='1')", false).get(0).like_count;
        db.close();
        return likes;
    }

    /** Two fingers moving apart, their distance going through the given spans. */
    private static void pinch(View view, int... spans) {
        // The two pointers take ids 0 and 1. The PointerProperties constructor leaves both at 0,
        // hence the assignment.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The loop sends one event more than there are spans. With 200, 400, 600 it sends
        // POINTER_DOWN at 200, then MOVE at 200, 400 and 600, because index i - 1 is clamped to 0
        // at the start.
        for (int i = 0; i <= spans.length; i++) {
            int span = spans[Math.max(0, i - 1)];
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 100;
            at[1].x = 100 + span;
            at[0].y = at[1].y = 100;
            // ACTION_POINTER_DOWN is combined with pointer index 1 shifted into the index bits, so
            // the second finger is the one going down.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Events go straight to the view's onTouchEvent, two pointers each, with event time
            // equal to the step number.
            view.onTouchEvent(MotionEvent.obtain(0, i, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
