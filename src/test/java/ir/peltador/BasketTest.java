/*
 * Robolectric tests of the shopping basket, from adding an advert through ordering, the order
 * archive, empty states and sharing the invoice as a picture. The helpers chain: newest launches
 * Home and opens the newest list, optionally signing in first. signIn fills the sign-in screen
 * with the code the server recorded for the mobile number. add opens a row, types a count and adds
 * it. basket opens the basket from the footer. serverRows asks the server for the user's stored
 * rows, so the tests check both the screen and what the server keeps.
 */
package ir.peltador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import okhttp3.FormBody;

public class BasketTest extends AppTest {
    // Newest first in the "most new" list: 1 = screws (1,500 a pack of 100, 1,200 from 10 packs,
    // shipment 50,000 below 10), 4 = cyclone vacuum, 5 = vacuum (4,500,000 less 10%, shipment 150,000).
    private static final String SCREWS = "پیچ خودکار نوین", VACUUM = "جاروبرقی آرش ۲۰۰۰ وات", CYCLONE = "جاروبرقی پارس سیکلونی";

    /** The drawer's "most new" list, after signing in through the drawer's sign-in if asked. */
    private HomeActivity newest(boolean signIn) {
        HomeActivity home = launch();
        if (signIn) {
            click(home, R.id.signin);
            // signIn expects the click to have started SigninActivity, which it picks up with
            // next().
            signIn(home);
        }
        click(home, R.id.most_new);
        return next(home, HomeActivity.class);
    }

    private void signIn(Activity from) {
        SigninActivity signin = next(from, SigninActivity.class);
        ((EditText) signin.findViewById(R.id.edittext_mobile)).setText("09120000008");
        ((EditText) signin.findViewById(R.id.edittext_name)).setText("Sara");
        click(signin, R.id.btn_send);
        settle();
        ((EditText) signin.findViewById(R.id.edittext_code)).setText(server.lastSmsCode("09120000008"));
        click(signin, R.id.btn_check);
        // Sign-in finishes its activity when it is done, so the test waits for that rather than
        // for a fixed time.
        waitFor(signin::isFinishing);
    }

    private ViewAdverActivity add(HomeActivity list, int position, int count) {
        ((ListView) list.findViewById(R.id.listview_adver)).performItemClick(null, position, 0);
        ViewAdverActivity adver = next(list, ViewAdverActivity.class);
        ((EditText) adver.findViewById(R.id.edittext_dcount)).setText(String.valueOf(count));
        click(adver, R.id.btn_add_basket);
        settle();
        return adver;
    }

    private BasketActivity basket(HomeActivity list) {
        click(list, R.id.lin_footer_basket);
        return next(list, BasketActivity.class);
    }

    private static String text(Activity activity, int id) {
        return shownText(activity.findViewById(id));
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static String serverRows() {
        // The request uses the app's own sendData with the signed-in password_code. Rows come back
        // one per line with tilde-separated fields, and an empty string means no rows.
        return Routins.sendData(new FormBody.Builder().add("action", "basket").add("password_code", Main.password_code).build());
    }

    @Test
    public void addOrderAndArchive() {
        HomeActivity list = newest(false);
        ((ListView) list.findViewById(R.id.listview_adver)).performItemClick(null, 1, 0);
        ViewAdverActivity adver = next(list, ViewAdverActivity.class);
        click(adver, R.id.btn_add_basket);
        signIn(adver);
        ((EditText) adver.findViewById(R.id.edittext_dcount)).setText("2");
        click(adver, R.id.btn_add_basket);
        settle();
        // The footer badge counts basket rows, not units.
        assertEquals("1\n", text(adver, R.id.txt_footer_basket_dcount));

        click(adver, R.id.lin_footer_basket);
        BasketActivity basket = next(adver, BasketActivity.class);
        // Two packs of 100 make 200 units. At 1,500 each that is 300,000.
        assertTrue(text(basket, R.id.lin_basket).endsWith("300,000\n1,500\n200\n" + SCREWS + "\n"));
        // Below 10 packs shipment is 50,000 per pack, so 2 packs add 100,000, for a total of
        // 400,000.
        assertEquals("300,000 تومان\nجمع\n100,000 تومان\nهزینه ارسال\n400,000 تومان\nمبلغ کل\n", text(basket, R.id.lin_total));
        assertEquals("نام: Sara\n", text(basket, R.id.txt_basket_name));
        assertEquals("موبایل: 09120000008\n", text(basket, R.id.txt_basket_mobile));

        click(basket, R.id.btn_basket_order);
        settle();
        assertTrue(basket.isFinishing());
        assertEquals("سفارش شما ثبت شد", toast());
        // The list is resumed by hand before the badge is checked, since the test's own activities
        // are not resumed when the basket finishes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        assertFalse(shown(list, R.id.txt_footer_basket_dcount));

        click(list, R.id.basket_archive);
        BasketArchiveActivity archive = next(list, BasketArchiveActivity.class);
        assertEquals("ثبت شده\n" + SCREWS + "\n", text(archive, R.id.listview));
        ((ListView) archive.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        BasketActivity invoice = next(archive, BasketActivity.class);
        // The server numbers the placed order, and the archived invoice shows that number.
        assertEquals("فاکتور شماره 1001\n", text(invoice, R.id.txt_basket_factor));
        assertTrue(text(invoice, R.id.lin_basket).endsWith("300,000\n1,500\n200\n" + SCREWS + "\n"));
        assertFalse(shown(invoice, R.id.btn_basket_order));
        ((LinearLayout) invoice.findViewById(R.id.lin_basket)).getChildAt(1).findViewById(R.id.lin_back).performLongClick();
        assertFalse(shown(invoice, R.id.lin_menu));
    }

    @Test
    public void sellingSwitchedOffShowsEtcAndAddsNothing() throws Exception {
        Path off = Files.createTempFile("shop", ".txt");
        Files.writeString(off, "data~0\n");
        // The server loads a data file whose single line switches selling off.
        server.load(off);
        ViewAdverActivity adver = add(newest(true), 1, 2);
        assertEquals(app().getString(R.string.sell_enable), toast());
        assertTrue(shownText(adver.findViewById(R.id.lin_price)).contains(app().getString(R.string.etc)));
        assertFalse(shown(adver, R.id.txt_footer_basket_dcount));
        // With selling off, the add does not reach the server: the basket holds no rows.
        assertEquals("", serverRows());
    }

    @Test
    public void invoiceTakesDiscountPackCountAndShipmentPerUnit() {
        HomeActivity list = newest(true);
        add(list, 5, 2);
        add(list, 1, 10);
        BasketActivity basket = basket(list);
        // 4,500,000 less 10% = 4,050,000 × 2; screws from 10 packs 1,200 × 100 × 10, no shipment.
        assertTrue(text(basket, R.id.lin_basket).endsWith("8,100,000\n4,050,000\n2\n" + VACUUM + "\n1,200,000\n1,200\n1000\n" + SCREWS + "\n"));
        assertEquals("9,300,000 تومان\nجمع\n300,000 تومان\nهزینه ارسال\n9,600,000 تومان\nمبلغ کل\n", text(basket, R.id.lin_total));
    }

    @Test
    public void openingRemovesAndAddsEachRowAgainSoRemoveHitsTheNewRow() {
        HomeActivity list = newest(true);
        add(list, 5, 2);
        add(list, 4, 3);
        // Each row ends with count, unit price, shipment, two zero fields, a row id and the
        // discount percent. The ids here are 1 and 2.
        assertTrue(serverRows().matches("basket~3~[^\n]*~2~4500000~150000~0~0~1~10\nbasket~4~[^\n]*~3~3800000~150000~0~0~2~0"));
        BasketActivity basket = basket(list);
        // Opening the basket deletes and re-adds every row, so the ids become 3 and 4, and a later
        // removal has to use the new id.
        assertTrue(serverRows().matches("basket~3~[^\n]*~2~4500000~150000~0~0~3~10\nbasket~4~[^\n]*~3~3800000~150000~0~0~4~0"));
        assertTrue(text(basket, R.id.lin_basket).endsWith(VACUUM + "\n11,400,000\n3,800,000\n3\n" + CYCLONE + "\n"));

        ((LinearLayout) basket.findViewById(R.id.lin_basket)).getChildAt(1).findViewById(R.id.lin_back).performLongClick();
        assertTrue(shown(basket, R.id.lin_menu));
        click(basket, R.id.lin_remove_basket);
        settle();
        assertFalse(shown(basket, R.id.lin_menu));
        assertFalse(text(basket, R.id.lin_basket).contains(VACUUM));
        // After removing the vacuum cleaner, only the cyclone row with id 4 remains on the server.
        assertTrue(serverRows().matches("basket~4~[^\n]*~3~3800000~150000~0~0~4~0"));
    }

    @Test
    public void archiveListsEachOrderOnceWithItsItems() {
        HomeActivity list = newest(true);
        add(list, 5, 1);
        add(list, 1, 1);
        click(basket(list), R.id.btn_basket_order);
        settle();
        add(list, 4, 1);
        click(basket(list), R.id.btn_basket_order);
        settle();
        click(list, R.id.basket_archive);
        BasketArchiveActivity archive = next(list, BasketArchiveActivity.class);
        // Each placed order is one archive entry with its items under it. The first order holds
        // two adverts and the second one.
        assertEquals("ثبت شده\n" + VACUUM + "\n" + SCREWS + "\nثبت شده\n" + CYCLONE + "\n", text(archive, R.id.listview));
        ((ListView) archive.findViewById(R.id.listview)).performItemClick(null, 1, 0);
        // Entry 1 is the second order, and it is opened by its code 1002.
        assertEquals(1002, shadowOf(archive).getNextStartedActivity().getIntExtra("code", 0));
    }

    @Test
    public void emptyBasketAndArchiveSaySoWithoutOrderButton() {
        HomeActivity list = newest(true);
        BasketActivity basket = basket(list);
        // An empty basket shows its message and has no order button. An empty archive shows its
        // own message.
        assertTrue(shown(basket, R.id.txt_no_basket));
        assertFalse(shown(basket, R.id.btn_basket_order));
        click(list, R.id.basket_archive);
        assertTrue(shown(next(list, BasketArchiveActivity.class), R.id.txt_no_basket_archive));
    }

    @Test
    public void shareSendsTheInvoiceWithoutBarsThenShowsThemAgain() {
        HomeActivity list = newest(true);
        add(list, 5, 1);
        BasketActivity basket = basket(list);
        click(basket, R.id.img_share);
        // Sharing first hides the header, footer and order button so that they stay out of the
        // picture.
        assertFalse(shown(basket, R.id.lin_header) || shown(basket, R.id.lin_footer) || shown(basket, R.id.btn_basket_order));
        // The capture and the chooser wait on a delayed step, so the clock is moved 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent chooser = shadowOf(basket).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("factor.jpg", stream.getLastPathSegment());
        // The chooser's stream points to a non-empty factor.jpg. Afterwards the hidden bars and
        // button are visible again.
        assertTrue(new File(stream.getPath()).length() > 0);
        assertTrue(shown(basket, R.id.lin_header) && shown(basket, R.id.lin_footer) && shown(basket, R.id.btn_basket_order));
    }
}
