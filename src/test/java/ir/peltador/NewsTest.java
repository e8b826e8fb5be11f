/*
 * Covers the help, about and request screens reached from Home. Help lists two pages, each opening
 * ViewNewsActivity, and about is opened twice and must show its picture both times. Stored help
 * survives a stopped server, while a page that was never stored gives the no_internet toast
 * offline, and the loading view's rotation must resume after it is detached and reattached. The
 * request tests register a camera app and a MediaStore provider. They then check that a captured
 * picture is scaled and shown, that sending needs a name and uploads the picture, that a refused
 * request keeps the form and uploads nothing, and that a picked picture with no file path is left
 * out.
 */
package ir.peltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Native graphics make Bitmap compress and decode work on real pixels, which the width check in
 * requestWithPicture needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest extends AppTest {

    @Test
    public void helpListsItsPagesAndAboutShowsItsPicture() {
        HomeActivity home = launch();
        click(home, R.id.img_settings);
        click(home, R.id.help);
        NewsActivity help = next(home, NewsActivity.class);
        ListView list = help.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(shownText(list).contains("راهنمای خرید"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ViewNewsActivity page = next(help, ViewNewsActivity.class);
        assertTrue(shownText(page.getWindow().getDecorView()).contains("سپس سفارش را ثبت کنید."));

        // The loop runs twice, so the second opening, made after the first has already fetched the
        // page, must also end with the picture visible.
        for (int time = 0; time < 2; time++) {
            click(home, R.id.about);
            ViewNewsActivity about = next(home, ViewNewsActivity.class);
            waitFor(() -> about.findViewById(R.id.img_d1).getVisibility() == View.VISIBLE);
            assertTrue(shownText(about.getWindow().getDecorView()).contains("درباره ما"));
        }
    }

    @Test
    public void anEmptyReplyKeepsTheStoredHelpAndOfflineAnUnstoredPageSaysSo() {
        launch();
        // This first open fetches and stores the kind 1 help list, so the reopening after
        // server.stop has something to show.
        open(NewsActivity.class, new Intent(app(), NewsActivity.class).putExtra("kind", 1));
        server.stop();
        NewsActivity help = open(NewsActivity.class, new Intent(app(), NewsActivity.class).putExtra("kind", 1));
        waitFor(() -> ((ListView) help.findViewById(R.id.listview)).getChildCount() == 2);

        offline();
        // Page 14 was never opened, so nothing is stored for it to fall back on.
        open(ViewNewsActivity.class, new Intent(app(), ViewNewsActivity.class).putExtra("kindex", 14));
        assertEquals(app().getString(R.string.no_internet), toast());
    }

    @Test
    public void theLoadingSignMovesAgainWhenItIsShownAgain() {
        NewsActivity help = open(NewsActivity.class, new Intent(app(), NewsActivity.class).putExtra("kind", 1));
        Respina sign = help.findViewById(R.id.progress);
        ViewGroup screen = (ViewGroup) sign.getParent();
        // One second in, the sign is turning; it is then detached for two seconds, long enough for
        // its running turns to end while it is off screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // turning
        screen.removeView(sign);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // its turns end while it is away
        screen.addView(sign);
        View dot = sign.findViewById(R.id.lin1);
        Set<Float> turns = new HashSet<>();
        // Twenty samples are taken 100 ms apart. More than one distinct rotation proves the dot
        // turns again after reattaching, while a stalled animation would give a single value.
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            turns.add(dot.getRotation());
        }
        assertTrue(turns.size() > 1);
    }

    /** The device's media provider, which Android asks to register a file that a camera app is to write. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection); // a picture kept online has no file path
            cursor.addRow(new Object[]{null});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A camera app on the device, which answers the pick by writing a wide picture where it is asked to. */
    private void camera() {
        // Resolving both the capture intent and the chooser intent lets the app find a camera, so
        // its picker offers capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), camera);
        // Installs MediaProvider under the MediaStore authority so the app's MediaStore calls
        // reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The request screen from Home, with its attachment picker asked for. */
    private RequestActivity picking(HomeActivity home) {
        camera();
        click(home, R.id.txt_request);
        RequestActivity request = next(home, RequestActivity.class);
        click(request, R.id.btn_attachment);
        return request;
    }

    private RequestActivity requestWithPicture(HomeActivity home) throws Exception {
        RequestActivity request = picking(home);
        // The picker is started for result as a chooser; its EXTRA_INTENT is the capture intent,
        // which carries the EXTRA_OUTPUT Uri where the app expects the picture.
        Intent chooser = shadowOf(request).getNextStartedActivityForResult().intent;
        Uri output = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // The camera's picture is 1200 by 600 pixels, saved as JPEG at quality 90 directly to
            // the output path.
            Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result Intent is empty, as a camera returns it after writing to EXTRA_OUTPUT, so the
        // app must read the file it named itself.
        shadowOf(request).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, request.findViewById(R.id.img_attachment).getVisibility());
        // The app must rewrite the file at 800 pixels wide, down from the 1200 written above.
        assertEquals(800, BitmapFactory.decodeFile(output.getPath()).getWidth());
        return request;
    }

    @Test
    public void aRequestNeedsItsNameAndSendsItsPicture() throws Exception {
        RequestActivity request = requestWithPicture(launch());
        click(request, R.id.btn_send);
        // With no name, the send is refused with please_enter_form and the screen stays open.
        assertEquals(app().getString(R.string.please_enter_form), toast());
        assertFalse(request.isFinishing());

        ((EditText) request.findViewById(R.id.edittext_request_name)).setText("یخچال کوچک");
        click(request, R.id.btn_send);
        waitFor(request::isFinishing);
        assertEquals(app().getString(R.string.request_sent), toast());
        // Upload 1 exists only once the request was accepted and its picture was sent.
        assertNotNull(server.upload(1));
    }

    @Test
    public void aRefusedRequestKeepsTheFormAndUploadsNoPicture() throws Exception {
        HomeActivity home = launch();
        server.stop();
        startServer(); // a server that doesn't know this user refuses the request
        RequestActivity request = requestWithPicture(home);
        ((EditText) request.findViewById(R.id.edittext_request_name)).setText("دریل");
        click(request, R.id.btn_send);
        settle();
        assertFalse(request.isFinishing()); // the form and what was entered stay
        assertEquals("دریل", ((EditText) request.findViewById(R.id.edittext_request_name)).getText().toString());
        // No toast is shown at all: a refused request gets neither the sent message nor the form
        // warning.
        assertNull(ShadowToast.getLatestToast());
        assertNull(server.upload(1));
    }

    @Test
    public void aPickedPictureWithoutAFilePathIsLeftOut() {
        RequestActivity request = picking(launch());
        Intent chooser = shadowOf(request).getNextStartedActivityForResult().intent;
        // A content Uri whose query returns a null path from MediaProvider, so the app has no file
        // to attach.
        shadowOf(request).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        assertEquals(View.GONE, request.findViewById(R.id.img_attachment).getVisibility());
    }
}
