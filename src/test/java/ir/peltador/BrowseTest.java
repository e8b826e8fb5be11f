/*
 * Robolectric tests of browsing: Home's category rows and offer tiles, drilling into categories,
 * the price list, brands, the drawer's entries, the new-version check and download, and search,
 * sort, filter and back on Home and on the price list. ids() turns a list into a string of
 * one-digit kindexes, so each assertion fixes both which adverts appear and their order. Adverts
 * whose price is zeroed in the local database show where zero prices sort. Helpers that open a
 * Home screen wait until its progress view is gone.
 */
package ir.peltador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.concurrent.CountDownLatch;

public class BrowseTest extends AppTest {
    private static final int ADVERS = R.id.listview_adver, SEARCH = R.id.edittext_search;

    /** The kindexes (one digit each) of the list's adverts, in list order. */
    private static String ids(Activity activity) {
        // Home keeps its adverts in listview_adver, and the other activities use listview.
        ListView view = activity.findViewById(activity instanceof HomeActivity ? R.id.listview_adver : R.id.listview);
        String ids = "";
        for (int i = 0; i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            // Null items, such as header rows, add nothing. Any other item that is not AdverData
            // is read as a TitleValue, so the string of kindexes can look like 831 for adverts 8,
            // 3, 1.
            ids += item instanceof AdverData ? ((AdverData) item).kindex : item != null ? ((TitleValue) item).kindex : "";
        }
        return ids;
    }

    private static String sorted(Activity activity, int by) {
        // The sort icon opens the sort panel, and the second click picks the order.
        click(activity, R.id.img_sort);
        click(activity, by);
        return ids(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        // This returns the visibility constant, so callers compare it with VISIBLE, INVISIBLE or
        // GONE.
        return activity.findViewById(id).getVisibility();
    }

    private void enter(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // settle lets the search or filter work that the new text starts finish before the list is
        // read.
        settle();
    }

    private HomeActivity loaded(HomeActivity home) {
        waitFor(() -> shown(home, R.id.progress) == View.GONE);
        return home;
    }

    private HomeActivity opened(Activity from, int control) {
        click(from, control);
        return loaded(next(from, HomeActivity.class));
    }

    private HomeActivity openRow(HomeActivity home, int row) {
        ((ListView) home.findViewById(R.id.listview_sublist)).performItemClick(null, row, row);
        return loaded(next(home, HomeActivity.class));
    }

    /** Draws a frame as the device would; the drawer moves only then. */
    private static boolean drawn(Activity activity) {
        // It returns true so that it can go first in a waitFor condition and draw a frame before
        // each check.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static void zeroPrice(int kindex) {
        TableMain db = new TableMain(app());
        db.open();
        // The price and the second price are both set to zero for one advert in the local table.
        db.runSql("update adver set price='0', price_second='0' where (kindex='" + kindex + "')");
        db.close();
    }

    @Test
    public void browseCategoriesPriceListAndBrands() {
        HomeActivity home = launch();
        ListView rows = home.findViewById(R.id.listview_sublist);
        // Home lists a price entry and a category name for each top category.
        assertEquals("قیمت\nلوازم خانگی\nقیمت\nابزار\n", shownText(rows));
        ListView list = home.findViewById(ADVERS);
        // Removing every child detaches the header and footer views. requestLayout and settle
        // attach them again, and the tiles must still work afterwards.
        for (int i = list.getChildCount() - 1; i >= 0; i--)
            list.removeViewInLayout(list.getChildAt(i)); // header and footer leave the window
        list.requestLayout();
        settle(); // and come back
        ((ViewGroup) home.findViewById(R.id.lin_main)).getChildAt(0).findViewById(R.id.lin_back).performClick();
        // Tile 0 opens the advert with kindex 3.
        assertEquals(3, shadowOf(home).getNextStartedActivity().getIntExtra("kindex", 0));
        HomeActivity appliances = openRow(home, 0);
        assertEquals("لوازم خانگی", text(appliances, R.id.txt_sublist));
        assertEquals("یخچال\nجاروبرقی\n", shownText(appliances.findViewById(R.id.listview_sublist)));
        HomeActivity fridges = openRow(appliances, 0);
        assertEquals("لوازم خانگی » یخچال", text(fridges, R.id.txt_sublist));
        assertEquals("12", ids(fridges));
        ((ListView) fridges.findViewById(ADVERS)).performItemClick(null, 2, 2); // row 0 is the header
        assertEquals(2, shadowOf(fridges).getNextStartedActivity().getIntExtra("kindex", 0));

        rows.getChildAt(1).findViewById(R.id.lin_price).performClick();
        PriceListActivity tools = next(home, PriceListActivity.class);
        // The screws come first, priced at their lower tier of 1,200.
        assertTrue(shownText(tools.findViewById(R.id.listview)).startsWith("1,200 تومان\nپیچ خودکار نوین\n")); // lower tier

        click(home, R.id.lin_brand_circle);
        BrandActivity brands = next(home, BrandActivity.class);
        assertEquals("آرش\nنوین\nپارس\n", shownText(brands.findViewById(R.id.gridview)));
        ((GridView) brands.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        HomeActivity novin = loaded(next(brands, HomeActivity.class));
        assertEquals("نوین", text(novin, R.id.txt_header_title));
        // The brand's list holds adverts 7, 5 and 2 in that order.
        assertEquals("752", ids(novin));

        View circle = home.findViewById(R.id.lin_brand_circle);
        list.scrollListBy(100);
        // Scrolling down fades the brand circle out and scrolling back fades it in. waitFor
        // advances the clock so that the animation can finish.
        waitFor(() -> circle.getAlpha() == 0);
        list.scrollListBy(-100);
        waitFor(() -> circle.getAlpha() == 1);
    }

    @Test
    public void drawerSlidesInAndItsEntriesOpenListsPagesAndApps() {
        HomeActivity home = launch();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        click(home, R.id.img_settings);
        assertEquals(View.INVISIBLE, shown(home, R.id.bank_account));
        // The drawer and its entries move only when frames are drawn, so each poll draws one. The
        // entry starts INVISIBLE and must end VISIBLE with no x offset.
        waitFor(() -> drawn(home) && drawer.isDrawerOpen(Gravity.END) && shown(home, R.id.bank_account) == View.VISIBLE
                && home.findViewById(R.id.bank_account).getTranslationX() == 0);
        home.onBackPressed();
        // Back closes the open drawer instead of leaving Home.
        waitFor(() -> drawn(home) && !drawer.isDrawerVisible(Gravity.END));

        assertEquals("361", ids(opened(home, R.id.sell_kind_list)));
        assertEquals("73254816", ids(opened(home, R.id.most_sell_count)));
        // These drawer lists each have their own order: sale kind, sale count, and newest first.
        assertEquals("87654321", ids(opened(home, R.id.most_new)));
        click(home, R.id.about);
        assertEquals("درباره ما", text(next(home, ViewNewsActivity.class), R.id.txt_header_title));
        click(home, R.id.bank_account);
        assertEquals("شماره حساب", text(next(home, ViewNewsActivity.class), R.id.txt_header_title));

        click(home, R.id.invite);
        Intent invite = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite starts a chooser whose text ends with the app's store address.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://cafebazaar.ir/app/ir.peltador"));
        Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_shop"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = app.activityInfo.name = "org.telegram";
        // A resolver for the tg link is registered so the entry finds an app to start, and the
        // started intent must carry the same data.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(telegram, app);
        click(home, R.id.telegram);
        assertEquals(telegram.getData(), shadowOf(home).getNextStartedActivity().getData());
        click(home, R.id.lin_footer_contact);
        // The footer's contact entry dials the shop's number with a tel URI.
        assertEquals("tel:02100000000", shadowOf(home).getNextStartedActivity().getDataString());

        HomeActivity red = opened(home, R.id.change_theme);
        assertEquals("تغییر رنگ به آبی", text(red, R.id.txt_menu_theme));
        // Changing the theme reopens Home in the red theme. Its menu label offers the other
        // colour, and its footer is 0xFFC62828.
        assertEquals(0xFFC62828, ((ColorDrawable) red.findViewById(R.id.lin_footer).getBackground()).getColor());
    }

    @Test
    public void versionCheckOffersTheNewVersionAndItsDownloadAsksToInstall() throws Exception {
        HomeActivity home = launch();
        // The private nested task is created through reflection from its first declared
        // constructor, with the Home activity as its argument, and run directly rather than
        // waiting for a start that runs it.
        Constructor<?> check = Class.forName(HomeActivity.class.getName() + "$CheckForNewVersionTask").getDeclaredConstructors()[0];
        check.setAccessible(true);
        ((AsyncTask<Integer, ?, ?>) check.newInstance(home)).execute(0); // as one Home start in ten runs it
        waitFor(() -> shown(home, R.id.lin_version) == View.VISIBLE);
        assertTrue(text(home, R.id.txt_new_version).contains("2.2"));

        click(home, R.id.txt_new_version_download);
        waitFor(() -> shown(home, R.id.lin_version) == View.GONE);
        // The download hides the prompt only after the progress bar reaches 100.
        assertEquals(100, ((ProgressBar) home.findViewById(R.id.progress_new_version_download)).getProgress());
        File apk = new File(Main.MEDIA_PATH + "/peltador.apk");
        // The saved apk has the same length as the file the server serves, and the install intent
        // opens it with the package-archive MIME type.
        assertEquals(new File("stubs/media/app.apk").length(), apk.length());
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk) + " application/vnd.android.package-archive", install.getData() + " " + install.getType());
    }

    @Test
    public void searchFromThreeCharactersZeroPricesSortLastFilterBoundsCountAndBackUnwinds() {
        HomeActivity home = launch();
        // The prompt is dismissed first when this start happened to run the version check, because
        // otherwise it would stay on Home.
        if (shown(home, R.id.lin_version) == View.VISIBLE) // one start in ten checks the version
            click(home, R.id.lin_version);
        // Advert 8 gets a zero price so that the price sort shows where such adverts go.
        zeroPrice(8);
        click(home, R.id.img_search);
        enter(home, SEARCH, "آرش'"); // no harm
        enter(home, SEARCH, "شستشو"); // in a description
        assertEquals("4", ids(home));
        enter(home, SEARCH, "شس");
        // With only two characters there is no advert search, and the list shows categories
        // instead.
        assertEquals("", ids(home));
        assertTrue(shownText(home.findViewById(ADVERS)).contains("لوازم خانگی"));
        enter(home, SEARCH, "آرش");
        assertEquals("831", ids(home));
        // By price, 3 and 1 come first and the zero-priced 8 last. By name the order is 381, and
        // by stock 831.
        assertEquals("318", sorted(home, R.id.lin_sort_price));
        assertEquals("381", sorted(home, R.id.lin_sort_name));
        assertEquals("831", sorted(home, R.id.lin_sort_exists_count));
        click(home, R.id.img_sort);
        // Back first closes the search, bringing the filter icon back, and then closes the sort
        // panel.
        home.onBackPressed(); // closes the search first
        assertEquals(View.GONE, shown(home, SEARCH));
        assertEquals(View.VISIBLE, shown(home, R.id.img_filter));
        home.onBackPressed();
        assertEquals(View.GONE, shown(home, R.id.lin_sort));

        click(home, R.id.img_filter);
        enter(home, R.id.edittext_filter_price_from, "3800000");
        enter(home, R.id.edittext_filter_price_to, "14500000");
        click(home, R.id.btn_filter_ok);
        settle();
        // Adverts priced exactly at 3,800,000 or 14,500,000 are among the four shown.
        assertEquals("2346", ids(home)); // both bounds count
        home.onBackPressed(); // cancels the filter
        assertEquals("", ids(home));
        click(home, R.id.img_filter);
        ((Switch) home.findViewById(R.id.switch_filter_exists_count)).setChecked(true);
        click(home, R.id.btn_filter_ok);
        settle();
        // The in-stock switch leaves advert 2 out of the same range.
        assertEquals("346", ids(home));
        // The held latch blocks the single background thread, so the filter's icon loading is
        // still queued when cancel is pressed. After release, any crash in that work fails the
        // test at teardown.
        CountDownLatch held = holdTasks();
        click(home, R.id.btn_filter_ok);
        click(home, R.id.btn_filter_cancel); // while its icons are still to load
        held.countDown();
        settle();

        home.onBackPressed();
        assertFalse(home.isFinishing());
        // The first back on plain Home only shows the exit toast, and the second finishes the
        // activity.
        assertEquals("برای خروج دوباره بزنید", toast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void priceListTakesEveryDescendantZeroPricesSortLastAndSearchStartsAtThreeCharacters() {
        HomeActivity home = launch();
        zeroPrice(8);
        ((ListView) home.findViewById(R.id.listview_sublist)).getChildAt(1).findViewById(R.id.lin_price).performClick();
        PriceListActivity tools = next(home, PriceListActivity.class);
        // The tools price list takes the adverts of both sublists 5 and 6, ordered by stock.
        assertEquals("7856", ids(tools)); // sublists 5 and 6, by stock
        // By price the zero-priced 8 goes last, after 7, 5 and 6.
        assertEquals("7568", sorted(tools, R.id.lin_sort_price));
        assertEquals("8657", sorted(tools, R.id.lin_sort_name));
        assertEquals("7856", sorted(tools, R.id.lin_sort_exists_count));
        click(tools, R.id.img_search);
        enter(tools, SEARCH, "در");
        // A two-character query does not filter, while the four-character one keeps only adverts 5
        // and 6.
        assertEquals("7856", ids(tools));
        enter(tools, SEARCH, "دریل");
        assertEquals("56", ids(tools));
        click(tools, R.id.img_sort);
        tools.onBackPressed(); // closes the search first
        // Closing the search restores the full list, the next back closes the sort panel, and only
        // the third back finishes the price list.
        assertEquals("7856", ids(tools));
        tools.onBackPressed();
        assertEquals(View.GONE, shown(tools, R.id.lin_sort));
        tools.onBackPressed();
        assertTrue(tools.isFinishing());
    }
}
