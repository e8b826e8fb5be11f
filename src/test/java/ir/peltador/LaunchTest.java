/*
 * Drives the app from a cold launch to HomeActivity and checks what that start leaves behind:
 * catalog text on screen, brand and sublist pictures under Main.MEDIA_PATH, a password_code kept
 * in the "settings" preferences, and an install-shortcut broadcast. The other tests check three
 * things: HomeActivity listens for location only while it is alive; a stopped server or no network
 * still shows the stored catalog; and a shared advert link resolves to FirstActivity, which opens
 * the advert, or Home when the index is unknown.
 */
package ir.peltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class LaunchTest extends AppTest {
    /**
     * The advert index is appended to this prefix, so LINK + 3 asks for advert 3 and LINK + 99
     * asks for one the catalog does not hold.
     */
    private static final String LINK = "http://www.classifieds.example/show.php?kindex=";

    @Test
    public void launchSyncsTheCatalogSignsUpAndOpensHome() {
        // This is checked before launch(), so the marker must already exist once the test's
        // application has been set up.
        assertTrue(new File(Main.MEDIA_PATH + "/brand/.nomedia").exists());
        HomeActivity home = launch();

        String screen = shownText(home.getWindow().getDecorView());
        assertTrue(screen.contains("لوازم خانگی"));
        assertTrue(screen.contains("جاروبرقی آرش..."));
        assertTrue(new File(Main.MEDIA_PATH + "/brand/1.jpg").exists());
        assertTrue(new File(Main.MEDIA_PATH + "/sublist/3.jpg").exists());
        assertFalse(Main.password_code.isEmpty());
        assertEquals(Main.password_code, app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("password_code", ""));
        assertTrue(shadowOf((Application) app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
    }

    @Test
    public void homeHearsTheLocationOnlyUntilItCloses() {
        launch();
        // A second HomeActivity is built through a controller so its lifecycle can be driven by
        // hand; the location listener looked for is the activity itself.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(location).getLocationUpdateListeners().contains(home.get()));
        home.pause().stop().destroy();
        assertFalse(shadowOf(location).getLocationUpdateListeners().contains(home.get()));
    }

    @Test
    public void anEmptyReplyOrNoNetworkKeepsTheStoredCatalog() {
        launch();
        // The first launch stored the catalog, so the later launches must show it from storage.
        server.stop();
        assertTrue(shownText(launch().getWindow().getDecorView()).contains("لوازم خانگی"));
        offline();
        assertTrue(shownText(launch().getWindow().getDecorView()).contains("ابزار"));
    }

    @Test
    public void aSharedLinkOpensItsStoredAdvertAndAnUnknownOneTheNormalStart() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + 3));
        // The manifest must route this VIEW link to FirstActivity, or a shared link would not open
        // the app at all.
        assertEquals(FirstActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        launch();

        FirstActivity first = open(FirstActivity.class, link);
        ViewAdverActivity adver = next(first, ViewAdverActivity.class);
        assertTrue(shownText(adver.getWindow().getDecorView()).contains("جاروبرقی آرش ۲۰۰۰ وات"));

        first = open(FirstActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + 99)));
        // With an unknown index, FirstActivity finishes on its own and hands over to Home.
        waitFor(first::isFinishing);
        next(first, HomeActivity.class);
    }
}
