/*
 * Checks the message path end to end. MainService's first poll posts three notifications that open
 * MessageActivity when tapped, plays a sound and stores the message picture. Home then shows an
 * unread count of 3, and the message list shows pictures that open ViewImageActivity. After the
 * list has been seen, the count is hidden. Further tests check that later polls never repeat a
 * notification, and that deleting every message closes the screen, which then starts Home when
 * Main.is_app_run is false.
 */
package ir.peltador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MessageTest extends AppTest {
    /**
     * The media-info provider set in knowTheSound fills this with one entry per source the app
     * prepares; JUnit builds a new instance for each test, so it starts empty every time.
     */
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void knowTheSound() {
        // The device's media player: it plays whatever the app hands it, here noted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            // The media is 300 ms long with no preparation delay, so any prepare succeeds at once.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** MainService runs its first poll. */
    private void startService() {
        startMainService();
        // Three is the number of messages the first poll brings; waiting on that count keeps the
        // assertions from racing the poll.
        waitFor(() -> notifications().size() == 3);
    }

    @Test
    public void theServiceNotifiesAndHomeAndTheMessageScreenShowTheMessages() {
        HomeActivity home = launch();
        startService();

        assertTrue(sounds.size() > 0);
        assertTrue(new File(Main.MEDIA_PATH + "/message/1.jpg").exists());
        // The saved intent inside the notification's pending intent shows where a tap on it leads.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());

        home = open(HomeActivity.class, new Intent(app(), HomeActivity.class));
        assertEquals("3", ((TextView) home.findViewById(R.id.txt_menu_message_dcount)).getText().toString());
        click(home, R.id.message);
        MessageActivity messages = next(home, MessageActivity.class);
        ListView list = messages.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 3);
        View picture = list.getChildAt(0).findViewById(R.id.img_pic);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        next(messages, ViewImageActivity.class);

        home = open(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // Once the message list has been opened, a fresh Home is expected to hide the count.
        assertEquals(View.GONE, home.findViewById(R.id.txt_menu_message_dcount).getVisibility());
    }

    @Test
    public void eachMessageIsNotifiedOnce() {
        launch();
        startService();
        // Twenty more seconds let later polls run, and the count must still be 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        settle();
        assertEquals(3, notifications().size());
    }

    @Test
    public void deletingTheLastMessageClosesTheScreenAndLeavingItOpensHomeWhenTheAppIsNotRunning() {
        launch();
        // Marks the app as not running, so leaving the message screen must start Home by itself.
        Main.is_app_run = false;
        ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class, new Intent(app(), MessageActivity.class)).setup();
        settle();
        ListView list = screen.get().findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 3);
        // Deleting from the last row upward keeps the indices of the rows still to be deleted
        // valid; each long press selects a row and the remove control deletes it.
        for (int row = 2; row >= 0; row--) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
            click(screen.get(), R.id.lin_remove_message);
        }
        // Removing the last of the three messages finishes the screen with no back press.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        next(screen.get(), HomeActivity.class);
    }
}
