package ir.peltador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.ShopServer;

/**
 * Runs the app as Android would, against the shop stand-in: the JVM's HTTP proxy setting points
 * the app's hosts at it. AsyncTasks run one at a time on a real background thread that the tests
 * can wait for; frames are drawn only when the clock moves, since the loading animations never end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ShopServer server;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();
    private volatile Throwable crash;
    private final Executor tasks = task -> {
        running.incrementAndGet();
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                crash = e;
            } finally {
                running.decrementAndGet();
            }
        });
    };

    @Before
    public void startServer() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = ShopServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() throws InterruptedException {
        thread.shutdownNow();
        thread.awaitTermination(10, TimeUnit.SECONDS);
        server.stop();
        if (crash != null)
            throw new AssertionError("a background task crashed", crash);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main thread, the background tasks and the clock (in 100 ms steps) until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            settle();
            if (!condition.getAsBoolean())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main thread until no background task is left and nothing more is due now, then draws a frame. */
    protected void settle() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("tasks still running");
    }

    /** Keeps the background tasks waiting until the returned latch is counted down. */
    protected CountDownLatch holdTasks() {
        CountDownLatch held = new CountDownLatch(1);
        tasks.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        return held;
    }

    /** Starts the activity that the given one asked for, as Android would, and lets it load. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The launcher's start: FirstActivity by its MAIN intent, until it opens Home. */
    protected HomeActivity launch() {
        FirstActivity first = open(FirstActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitFor(first::isFinishing);
        return next(first, HomeActivity.class);
    }

    /** Android starts the MainService that Main's start asked for. */
    protected void startMainService() {
        Intent service = shadowOf((Application) app()).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
    }

    /** An SMS as the phone delivers it: a GSM SMS-DELIVER PDU (UCS-2 body) in an SMS_RECEIVED broadcast. */
    protected void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.writeBytes(new byte[]{0, 0x04, (byte) digits.length(), (byte) 0x91}); // no SMSC, SMS-DELIVER, international sender
        String nibbles = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < nibbles.length(); i += 2)
            pdu.write(Integer.parseInt("" + nibbles.charAt(i + 1) + nibbles.charAt(i), 16));
        pdu.writeBytes(new byte[]{0, 0x08, 0x42, 0x11, 0x02, 0x21, 0x43, 0x65, 0x00}); // protocol, UCS-2, time stamp
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()}));
        settle();
    }

    /** The text of the last toast: Main.showToast puts it in its own view. */
    protected static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The texts that the user sees, in screen order. */
    protected static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(shownText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
