/*
 * Exercises SigninActivity from Home's drawer. Sending an eleven-digit mobile and a name shows the
 * code step, and an SMS carrying the code fills it in. Checking the code stores mobile and name in
 * the "settings" preferences and relabels Home's entry as save_data. Other tests cover refused
 * forms, short or wrong codes, the two-minute wait before send-again, an advert picker that hides
 * adverts already chosen, and saving an address, location and branch, all of which must show on
 * reopening. The helpers find list items by their TitleValue title instead of their position.
 */
package ir.peltador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SigninTest extends AppTest {
    /**
     * Eleven digits; sendNeedsAnElevenDigitMobileAndAName drops the last digit to get a ten-digit
     * number the form must reject.
     */
    private static final String MOBILE = "09121234567";

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks every item whose title matches, passing no view; when no title matches nothing is
     * clicked, and the test fails later on its assertion.
     */
    private static void pick(Activity activity, int list, String title) {
        ListView view = activity.findViewById(list);
        for (int i = 0; i < view.getCount(); i++)
            if (((TitleValue) view.getItemAtPosition(i)).title.equals(title))
                view.performItemClick(null, i, i);
    }

    /**
     * Reads the adapter rather than the shown rows, so an item counts as offered whenever the list
     * holds it, even if it is off screen.
     */
    private static boolean offers(Activity activity, String title) {
        ListView view = activity.findViewById(R.id.listview_advers);
        for (int i = 0; i < view.getCount(); i++)
            if (((TitleValue) view.getItemAtPosition(i)).title.equals(title))
                return true;
        return false;
    }

    /** Drawer's sign-in entry, number and name sent, the code screen shown. */
    private SigninActivity sendNumber(HomeActivity home) {
        click(home, R.id.signin);
        SigninActivity signin = next(home, SigninActivity.class);
        type(signin, R.id.edittext_mobile, MOBILE);
        type(signin, R.id.edittext_name, "علی");
        click(signin, R.id.btn_send);
        settle();
        // The code-entry panel shows only once the number has been accepted and a code sent.
        assertTrue(signin.findViewById(R.id.lin_take_code).isShown());
        return signin;
    }

    @Test
    public void signsInFromTheDrawerWithTheCodeTheSmsBrings() {
        HomeActivity home = launch();
        SigninActivity signin = sendNumber(home);
        // The SMS body carries the code the server sent, and the screen must copy it into the code
        // field without help.
        receiveSms("+98100020400", "کد ورود شما: " + server.lastSmsCode(MOBILE));
        assertEquals(server.lastSmsCode(MOBILE), text(signin, R.id.edittext_code));
        click(signin, R.id.btn_check);
        settle();
        assertEquals(app().getString(R.string.signined), toast());
        assertTrue(signin.isFinishing());
        SharedPreferences settings = app().getSharedPreferences("settings", 0);
        assertEquals(MOBILE, settings.getString("mobile", ""));
        assertEquals("علی", settings.getString("name", ""));
        // Home is resumed by hand so it reads the sign-in state again and relabels its entry.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(app().getString(R.string.save_data), text(home, R.id.txt_signin));
    }

    @Test
    public void sendNeedsAnElevenDigitMobileAndAName() {
        HomeActivity home = launch();
        click(home, R.id.signin);
        SigninActivity signin = next(home, SigninActivity.class);
        type(signin, R.id.edittext_mobile, "0912123456");
        type(signin, R.id.edittext_name, "علی");
        click(signin, R.id.btn_send);
        settle();
        assertEquals(app().getString(R.string.please_enter_form), toast());
        type(signin, R.id.edittext_mobile, MOBILE);
        type(signin, R.id.edittext_name, "");
        click(signin, R.id.btn_send);
        settle();
        // Two toasts are expected, one for each refused send, and no code is requested for either
        // number.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(server.lastSmsCode("0912123456"));
        assertNull(server.lastSmsCode(MOBILE));
        assertTrue(signin.findViewById(R.id.lin_enter_phone).isShown());
    }

    @Test
    public void onlyTheRightCodeSignsInAndSendAgainComesAfterTwoMinutes() {
        SigninActivity signin = sendNumber(launch());
        // An SMS from another number, carrying another code, must not fill the field.
        receiveSms("+989120000000", "کد ورود شما: 1234");
        assertEquals("", text(signin, R.id.edittext_code));
        type(signin, R.id.edittext_code, "123");
        click(signin, R.id.btn_check);
        // A three-digit code is refused before any request, so the progress never shows and no
        // toast is added.
        assertFalse(signin.findViewById(R.id.progress).isShown());
        // Picks whichever of 0000 and 1111 differs from the real code, so the typed code is always
        // wrong.
        String wrong = server.lastSmsCode(MOBILE).equals("0000") ? "1111" : "0000";
        type(signin, R.id.edittext_code, wrong);
        click(signin, R.id.btn_check);
        settle();
        assertEquals(app().getString(R.string.incorrect_code), toast());
        // Only the wrong-code toast counts; the short code produced none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", text(signin, R.id.edittext_code));
        assertFalse(signin.isFinishing());
        // Main.mobile stays empty, which shows that no sign-in took place.
        assertEquals("", Main.mobile);
        // After 119 one-second steps send-again is still hidden; the 120th second, two minutes in
        // all, shows it.
        for (int i = 0; i < 119; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(signin.findViewById(R.id.btn_send_again).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(signin, R.id.btn_send_again);
        // Send-again returns to the number step with the mobile still filled in.
        assertTrue(signin.findViewById(R.id.lin_enter_phone).isShown());
        assertEquals(MOBILE, text(signin, R.id.edittext_mobile));
    }

    @Test
    public void advertPickerNeverOffersAChosenAdvertTwice() {
        HomeActivity home = launch();
        click(home, R.id.signin);
        SigninActivity signin = next(home, SigninActivity.class);
        click(signin, R.id.btn_other_data);
        click(signin, R.id.btn_advers);
        // The chosen advert becomes a child of lin_advers and drops out of the picker.
        pick(signin, R.id.listview_advers, "دریل چکشی نوین");
        click(signin, R.id.btn_advers);
        assertFalse(offers(signin, "دریل چکشی نوین"));
        type(signin, R.id.edittext_search_advers, "نوین");
        assertTrue(offers(signin, "پیچ خودکار نوین"));
        assertFalse(offers(signin, "دریل چکشی نوین"));
        // Back closes the open menu first instead of leaving the screen.
        signin.onBackPressed();
        assertFalse(signin.findViewById(R.id.lin_menu).isShown());
        assertFalse(signin.isFinishing());
        LinearLayout chosen = signin.findViewById(R.id.lin_advers);
        assertEquals(1, chosen.getChildCount());
        // Clicking a chosen advert removes it and puts it back in the picker.
        chosen.getChildAt(0).performClick();
        assertEquals(0, chosen.getChildCount());
        click(signin, R.id.btn_advers);
        assertTrue(offers(signin, "دریل چکشی نوین"));
    }

    @Test
    public void savesTheProfileAndReopensWithIt() {
        HomeActivity home = launch();
        SigninActivity signin = sendNumber(home);
        type(signin, R.id.edittext_code, server.lastSmsCode(MOBILE));
        click(signin, R.id.btn_check);
        settle();
        click(home, R.id.signin);
        SigninActivity data = next(home, SigninActivity.class);
        // Once signed in, the drawer entry opens the same screen in its save-data mode.
        assertEquals(app().getString(R.string.save_data), text(data, R.id.txt_header_title));
        type(data, R.id.edittext_address, "خیابان یکم");
        click(data, R.id.btn_location);
        pick(data, R.id.listview_location, "جنوب شهر");
        click(data, R.id.btn_branch);
        pick(data, R.id.listview_branch, "شعبه شمال");
        click(data, R.id.btn_save);
        // Back while the save is still pending does not leave; the screen finishes only after the
        // reply, which the save_data_done toast shows.
        data.onBackPressed();
        assertFalse(data.isFinishing());
        settle();
        assertEquals(app().getString(R.string.save_data_done), toast());
        assertTrue(data.isFinishing());
        // The picked location's index is kept under location_index.
        assertEquals(3, app().getSharedPreferences("settings", 0).getInt("location_index", 0));
        click(home, R.id.signin);
        String screen = shownText(next(home, SigninActivity.class).getWindow().getDecorView());
        assertTrue(screen.contains("خیابان یکم\n"));
        assertTrue(screen.contains("جنوب شهر\n"));
        assertTrue(screen.contains("شعبه شمال\n"));
    }
}
