/*
 * Static helpers used across the app for images (rounded corners, scaling, screenshots), text
 * trimming and digit conversion, share and camera or gallery intents, HTTP upload, form posting
 * and downloads against one server, dates with a Gregorian-to-Jalali converter, the soft keyboard,
 * and fonts loaded from assets. The class keeps no state of its own; it reads only
 * Main.password_code and Main.FONT_FARSI. Some methods delegate to others: the public
 * rounded-corner method sizes its radius through dipToPixels, takeDate goes through returnDate and
 * then convertCalendar, and the font helpers default to Main.FONT_FARSI and treat an empty name as
 * fonts off. The network methods block the calling thread and report failures only through
 * logging, false, or an empty string.
 */
package ir.peltador;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Has only static methods and no fields; the HTTP methods run synchronously, so Android requires
 * them to be called off the main thread.
 */
class Routins {
    /**
     * Uses a corner radius of 90 dp converted to pixels, for example 270 px on a density-3 screen.
     */
    static Bitmap getRoundedCornerBitmap(Context context, Bitmap input) {
        return getRoundedCornerBitmap(context, input, dipToPixels(context, 90));
    }

    /**
     * Returns null for null input; otherwise draws into a new ARGB bitmap of the same size and
     * leaves the input unchanged.
     */
    private static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int pixels) {
        if (input == null)
            return null;
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        // Only the opacity of this gray matters, because the SRC_IN pass below replaces its pixels
        // with the input's.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new canvas to full transparency so that everything outside the rounded
        // rectangle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // SRC_IN keeps source pixels only where the destination already has alpha, so the input
        // shows inside the rounded rectangle and its corners are cut away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);

        return output;
    }

    /**
     * Swaps each of the ten Persian digits for its ASCII digit, one replace per digit, and leaves
     * every other character alone; for example, '۱۲' becomes "12".
     */
    public static String convertPersianToEnglishDigits(String string) {
        string = string.replace("۱", "1");
        string = string.replace("۲", "2");
        string = string.replace("۳", "3");
        string = string.replace("۴", "4");
        string = string.replace("۵", "5");
        string = string.replace("۶", "6");
        string = string.replace("۷", "7");
        string = string.replace("۸", "8");
        string = string.replace("۹", "9");
        string = string.replace("۰", "0");

        return string;
    }

    /**
     * Broadcasts the launcher's install-shortcut action with the given label, the app icon, and an
     * intent that opens FirstActivity; the duplicate extra asks the launcher not to add a second
     * copy.
     */
    public static void createShortcut(Context context, String shortCutName) {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        Intent intent = new Intent(context, FirstActivity.class);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcutIntent);
    }

    /**
     * Captures the window's root view through its drawing cache and writes it to the file as a
     * JPEG at quality 100; any failure, including a null cache, is only logged.
     */
    public static void takeScreenshot(Activity activity, File file) {
        try {
            View content = activity.getWindow().getDecorView().getRootView();
            content.setDrawingCacheEnabled(true);
            // The cached bitmap is copied before the cache is disabled, because disabling the
            // cache releases the bitmap it held.
            Bitmap bitmap = Bitmap.createBitmap(content.getDrawingCache());
            content.setDrawingCacheEnabled(false);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Throwable e) {
            Log.e("message", "error", e);
        }
    }


    /**
     * Leaves texts of 80 characters or fewer unchanged and shortens longer ones at a word boundary
     * near index 75.
     */
    public static String lessWords(String longStr) {
        String str = longStr;
        int n = str.length();
        if (str.length() > 80) {
            // Cuts at the first space at or after index 75, or failing that the first dot from
            // there; a 100-character text with a space at index 78 becomes its first 78 characters
            // plus "...". With neither, n stays the full length and the whole text comes back
            // without an ellipsis.
            int n2 = str.indexOf(" ", 75);
            if (n2 == -1) {
                n2 = str.indexOf(".", 75);
            }
            if (n2 != -1) {
                n = n2;
            }
            str = str.substring(0, n);
            if (str.length() < longStr.length()) {
                str = str + "...";
            }
        }
        return str;
    }

    /**
     * Opens a plain-text share chooser; the new-task flag lets a non-activity context start it.
     */
    public static void shareAdver(Context context, Adver adver) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, adver.title);
        share.setType("text/plain");
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The shared text is the title, a newline, and a link whose query carries the ad's kindex.
        share.putExtra(Intent.EXTRA_TEXT, adver.title + "\n" + "http://www.classifieds.example/show.php?kindex=" + adver.kindex);
        context.startActivity(Intent.createChooser(share, ""));
    }

    /**
     * Shares the file as an image stream through a chooser, passing it as a file Uri.
     */
    public static void shareImage(Context context, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uriPath = Uri.fromFile(file);
        intent.putExtra(Intent.EXTRA_STREAM, uriPath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Returns a chooser that lists every camera app set to write its photo to outputFileUri,
     * together with every gallery picker.
     */
    public static Intent cameraGalleryIntent(Context context, String outputFileUri) {
        List<Intent> intents = new ArrayList<>();

        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(outputFileUri);
        // Deletes any old file at the output path so that whatever is found there after capture is
        // the new photo.
        if (file.exists())
            file.delete();
        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        Intent gallery_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery_intent.setType("image/*");

        PackageManager packageManager = context.getPackageManager();

        // Each activity able to handle the request gets its own explicit copy of the intent,
        // camera apps first and then gallery apps.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(camera_intent, 0);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(camera_intent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intents.add(intent);
        }

        List<ResolveInfo> listGal = packageManager.queryIntentActivities(gallery_intent, 0);
        for (ResolveInfo res : listGal) {
            Intent intent = new Intent(gallery_intent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intents.add(intent);
        }

        // The first collected intent becomes the chooser's main target and the rest are offered
        // next to it; with only one, the extra is left out.
        Intent chooserIntent = Intent.createChooser(intents.remove(0), null);
        if (!intents.isEmpty())
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));

        return chooserIntent;
    }

    /**
     * Posts the file as multipart form data together with the password code for the given kindex;
     * it returns at once if the path is not a regular file, and the server reply is only logged.
     */
    public static void uploadFileTo(int kindex, File file) {
        Log.d("msg", "upload: " + file.getAbsolutePath());
        if (!file.isFile())
            return;
        try {
            String url = "http://www.classifieds.example/admin/server.php?action=upload&kindex=" + kindex;
            HttpURLConnection httpCon = (HttpURLConnection) new URL(url).openConnection();
            FileInputStream fileInputStream = new FileInputStream(file);

            httpCon.setConnectTimeout(100000);
            httpCon.setDoInput(true);
            httpCon.setDoOutput(true);
            httpCon.setUseCaches(false);

            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Connection", "Keep-Alive");
            httpCon.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary is the fixed string "*****", so each part below starts with "--*****"
            // and the body ends with "--*****--".
            httpCon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

            DataOutputStream request = new DataOutputStream(httpCon.getOutputStream());

            // The password code goes in the body, so it stays out of the address and its logs
            request.writeBytes("--*****\r\n");
            request.writeBytes("Content-Disposition:form-data; name=\"password_code\"\r\n\r\n" + Main.password_code + "\r\n");
            request.writeBytes("--*****\r\n");
            // The file part carries only its field name and file name, then a blank line and the
            // raw bytes, with no per-part content type.
            request.writeBytes("Content-Disposition:form-data; name=\"upload\";filename=\"" + file.getName() + "\"\r\n");
            request.writeBytes("\r\n");

            // Each chunk is at most 3 KB and no larger than what available() reports; when that
            // reaches 0, the read asks for zero bytes, returns 0, and the loop ends.
            int bytesAvailable = fileInputStream.available();
            int maxBufferSize = 3 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);

            byte[] buffer = new byte[1024 * 4];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                request.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            request.writeBytes("\r\n");
            request.writeBytes("--*****--\r\n");

            fileInputStream.close();
            request.flush();
            request.close();

            BufferedReader bufferedReader;
            // A 2xx status is read from the normal stream and anything else from the error stream;
            // the lines are joined without newlines and only logged.
            if (200 <= httpCon.getResponseCode() && httpCon.getResponseCode() <= 299)
                bufferedReader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            else
                bufferedReader = new BufferedReader(new InputStreamReader(httpCon.getErrorStream()));

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);
            bufferedReader.close();
            httpCon.disconnect();

            Log.d("msg", "response: " + stringBuilder.toString());
        } catch (Exception e) {
            Log.e("msg", "error", e);
        }
    }

    /**
     * Returns the same bitmap when it is narrower than max_width; otherwise returns a filtered
     * copy scaled to that width with the aspect ratio kept, including when the width already
     * equals max_width.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int max_width) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < max_width)
            return bitmap;
        // Multiplies before dividing to keep integer precision: 1600x1200 with a max of 800 gives
        // 800*1200/1600 = 600.
        height = max_width * height / width;
        width = max_width;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Treats number as minutes and zero-pads both fields: 135 gives "02:15", and 1500 gives
     * "25:00" because hours do not wrap.
     */
    public static String converNumberIntoTime(int number) {
        int hour = number / 60;
        int minute = number % 60;
        return String.format(Locale.ENGLISH, "%02d", hour) + ":" + String.format(Locale.ENGLISH, "%02d", minute);
    }

    /**
     * Posts the body to the server endpoint with a new OkHttpClient and waits for the reply.
     */
    public static String sendData(RequestBody body) {
        Request request = new Request.Builder()
                .url("http://www.classifieds.example/admin/server.php")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        try {
            String respond = "";
            Response response = client.newCall(request).execute();
            // Only status 200 yields a body; other statuses close the response and, like
            // exceptions, give "", so the caller cannot tell an empty reply from a failure.
            if (response.code() == 200)
                respond = response.body().string();
            else
                response.close();
            Log.d("msg", respond);
            return respond;
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
        return "";
    }

    /**
     * Shortens str to about len characters at the next break after len and appends "..."; texts no
     * longer than len come back unchanged.
     */
    public static String less_words(String str, int len) {
        if (str.length() > len) {
            // Looks for a break at or after len in this order: space, dot, Arabic comma, hyphen.
            // With len 10, "abcdefghijkl mno" cuts at index 12 to "abcdefghijkl...". With no
            // break, n is the full length and the text is returned unchanged.
            int n = str.indexOf(" ", len);
            if (n < 0) {
                n = str.indexOf(".", len);
            }
            if (n < 0) {
                n = str.indexOf("،", len);
            }if (n < 0) {
                n = str.indexOf("-", len);
            }
            if (n < 0) {
                n = str.length();
            }
            String shortStr = str.substring(0, n);
            if (shortStr.length() < str.length()) {
                str = shortStr + "...";
            }
        }
        return str;
    }

    /**
     * Copies one file byte for byte to the target path.
     */
    public static void copyFile(String pathFrom, String pathTo) {
        File sourceLocation = new File(pathFrom);
        File targetLocation = new File(pathTo);

        // Creates any missing parent directories before the target is opened for writing.
        targetLocation.getParentFile().mkdirs();

        try {
            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 only at end of file, so the whole source is copied in chunks of up
            // to 1024 bytes; errors are logged and the method returns normally.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("message", "error", e);
        }
    }


    /**
     * Hides the keyboard for the window the view belongs to; a null view does nothing.
     */
    public static void hideKeypad(Context context, View view) {
        if (view == null)
            return;
        InputMethodManager inputMethodManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns when view is null; otherwise toggles the soft input app-wide with SHOW_FORCED.
     */
    public static void showKeypad(Context context, View view) {
        if (view == null)
            return;
        InputMethodManager inputMethodManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Scales by screen density and adds 0.5 before truncating, so halves round up: 3 dp at density
     * 1.5 is 4.5, plus 0.5 gives 5.
     */
    public static int dipToPixels(Context context, float input) {
        return (int) (input * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Saves the resource at urlPath to filePath, with no result and no progress.
     */
    public static void downloadFile(String urlPath, String filePath) {
        Log.d("msg", "download: " + urlPath);
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            // Returning on a non-200 status still runs the finally block, which disconnects, and
            // no file is created in that case.
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return;

            inputStream = connection.getInputStream();
            // Opening the stream creates the target file or truncates an existing one.
            output = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // A broken download leaves no part file behind, so a later check finds it missing
            new File(filePath).delete();
            Log.e("msg", "error", e);
        } finally {
            try {
                if (output != null) output.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {
                Log.e("msg", "error", ignored);
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Same download as above, but it returns whether it finished and reports percent progress to
     * the optional listener.
     */
    public static boolean downloadFile(String urlPath, String filePath, ProgressInterface progressInterface) {
        Log.d("msg", "download file: " + urlPath);
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        boolean bool = false;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(filePath);

            byte[] data = new byte[4096];
            int count;
            // Bytes so far are kept in a double so that 100 * last cannot overflow an int on large
            // files.
            double last = 0.0;
            // this might be -1: server did not report the length
            int file_length = connection.getContentLength();
            Log.d("msg", "file_length: " + file_length);
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                last += count;
                // Progress is sent only when there is a listener and a known length: 2048 of 8192
                // bytes gives 25. With no length, no progress is sent but the download goes on.
                if (progressInterface != null && file_length > 0)
                    progressInterface.setProgress((int) (100. * last / file_length));
            }
            // Set only after the whole stream is written, so false means a non-200 status or an
            // error; after an error, any partial file has been deleted.
            bool = true;
        } catch (Exception e) {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
            Log.e("msg", "error", e);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception ignored) {
                Log.e("msg", "error", ignored);
            }
            if (connection != null)
                connection.disconnect();
        }
        return bool;
    }

    // calendar_type = 1 => Jalali Calendar
    // calendar_type = 2 => General Calendar
    public static String takeDate(int calendar_type) {
        // Joins the three values from returnDate as year/month/day without zero padding, so
        // one-digit months and days stay one digit.
        int[] date = returnDate(calendar_type);
        return date[0] + "/" + date[1] + "/" + date[2];
    }

    /**
     * Any value other than 2 takes the Jalali path, not only 1.
     */
    private static int[] returnDate(int calendar_type) { // Shamsi=1 OR English=2
        Calendar today = Calendar.getInstance();
        if (calendar_type == 2) { // English

            int englishYear = today.get(Calendar.YEAR);
            int englishMonth = today.get(Calendar.MONTH) + 1;
            int englishDay = today.get(Calendar.DAY_OF_MONTH);

            return new int[]{englishYear, englishMonth, englishDay};
        }

        // Calendar months start from zero, so one is added to the month
        return convertCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Counts days from a fixed Gregorian origin to the given date, moves that count onto the
     * Jalali day count, and splits it into the nested Jalali leap cycles; gmonth is 1-based.
     * Returns null for dates before the cut-off tested first.
     */
    private static int[] convertCalendar(int gyear, int gmonth, int gday) {

        if (gyear < 622 || (gyear == 622 && gmonth < 3) || (gyear == 622 && gmonth == 3 && gday < 19)) {
            return null;
        }
        int jy, jm, jd, j_day_no, g_day_no, gy2, gm2;
        int jalali_day_number, i, leap;

        int gd_m[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int jalali_day;
        gm2 = gmonth - 1;

        // Counts days in the whole years before gyear; up to 1582, every fourth year adds a day,
        // and after that the 100 and 400 terms also apply.
        if (gyear <= 1582) {
            gy2 = gyear - 1;
            g_day_no = 365 * gy2 + ((gy2 / 4));
        } else {
            gy2 = gyear - 1;
            g_day_no = 365 * (gy2 - 1582) + (577815 + (gy2 - 1582 + 2) / 4 - (gy2 / 100 - 15) + (gy2 / 400 - 3));
        }

        gd_m[0] = 31;
        gd_m[1] = 28;
        if (gyear < 1582) {
            if (gyear - (gyear / 4) * 4 == 0)
                gd_m[1] = 29;
        } else {
            if (gyear - (gyear / 100) * 100 == 0 && gyear - (gyear / 400) * 400 == 0)
                gd_m[1] = 29;
            else if (gyear - (gyear / 4) * 4 == 0)
                gd_m[1] = 29;
        }
        gd_m[2] = 31;
        gd_m[3] = 30;
        gd_m[4] = 31;
        gd_m[5] = 30;
        gd_m[6] = 31;
        gd_m[7] = 31;
        gd_m[8] = 30;
        gd_m[9] = 31;
        // October 1582 gets 21 days, and days 5 to 15 are mapped, matching the ten days dropped
        // when the Gregorian calendar began.
        if (gyear == 1582)
            gd_m[9] = 21;

        gd_m[10] = 30;
        gd_m[11] = 31;

        if (gyear == 1582 && gm2 == 9 && gday >= 5 && gday <= 15) {
            jalali_day = 5;
        } else if (gyear == 1582 && gm2 == 9 && gday > 15) {
            jalali_day = gday - 10;
        } else {
            jalali_day = gday;
        }

        // Adds the full months before gmonth, then the day of the month, completing g_day_no.
        for (i = 0; i <= 11; i++) {
            if (gm2 <= i) {
                g_day_no += jalali_day;
                break;
            } else {
                g_day_no += gd_m[i];
            }
        }

        // From here j_day_no counts Jalali-side days; the two branches move it into one of two
        // reference eras before the cycles are taken off.
        j_day_no = g_day_no - 226897;
        if (j_day_no > 173125) {
            jy = 475;
            j_day_no -= 173125;
        } else {
            jy = -2345;
            j_day_no += 856858;
        }
        // Takes off whole 2820-year cycles of 1029983 days, then 128-year cycles of 46751 days,
        // then a 29-year block of 10592 days and 33-year cycles of 12053 days, adding their years
        // to jy each time.
        jy = jy + 2820 * (j_day_no / 1029983);
        j_day_no = (j_day_no) % 1029983;
        jalali_day_number = (j_day_no / 46751);
        jy = jy + (128 * jalali_day_number);
        j_day_no = ((j_day_no) - (46751 * (j_day_no / 46751)));
        if (j_day_no >= 10592) {
            jy = jy + 29;
            j_day_no = (j_day_no - 10592);
        }
        leap = (j_day_no / 12053);
        j_day_no = ((j_day_no - 12053 * leap));
        jy = (jy + 33 * leap);
        // Steps through single years of what is left: year i is a leap year when i is 5, 9, 13 and
        // so on, and the loop stops once the remaining days fit into the current year.
        for (i = 1; i <= 37; i++) {
            // 'k' marks a leap year, 'm' a common year
            if (i - ((i - 1) / 4) * 4 == 1 && i != 1)
                leap = 'k';
            else
                leap = 'm';
            if ((j_day_no <= 366 && leap == 'k') || j_day_no <= 365) {
                break;
            }
            jy = jy + 1;
            j_day_no = j_day_no - 365;
            if (leap == 'k')
                j_day_no = j_day_no - 1;
        }
        // Zero remaining days means the last day of the previous year, day 366.
        if (j_day_no == 0) {
            j_day_no = 366;
            jy = jy - 1;
        }
        // The first six months have 31 days (186 in all) and the rest 30: day 200 is 14 days past
        // 186, giving month 7 day 14, while day 186 gives month 6 day 31.
        if (j_day_no <= 186) {
            jm = j_day_no / 31;
            jd = j_day_no % 31;
            if (jd != 0)
                jm++;
            else
                jd = 31;
        } else {
            j_day_no = j_day_no - 186;
            jm = j_day_no / 30;
            jd = j_day_no % 30;
            if (jd == 0)
                jd = 30;
            else
                jm++;
            jm = jm + 6;
        }
        return new int[]{jy, jm, jd};
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void setFont(Context context, View view) {
        // Uses the app-wide font name kept in Main.
        setFont(context, view, Main.FONT_FARSI);
    }

    /**
     * An empty name turns fonts off; a view whose direct parent is a NumberPicker is skipped, and
     * only TextView and its subclasses get the typeface.
     */
    public static void setFont(Context context, View view, String name) {
        if (name.length() == 0)
            return;
        // The typeface is loaded from assets on every call, before the NumberPicker check.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
        if (view.getParent() != null && view.getParent() instanceof NumberPicker)
            return;
        if (view instanceof TextView)
            ((TextView) view).setTypeface(typeface);
    }

    /**
     * Returns null when Main.FONT_FARSI is empty, and a newly loaded typeface otherwise.
     */
    public static Typeface getTypeface(Context context) {
        return getTypeface(context, Main.FONT_FARSI);
    }

    private static Typeface getTypeface(Context context, String name) {
        if (name.length() == 0)
            return null;
        return Typeface.createFromAsset(context.getAssets(), name);
    }

    public static ViewGroup getParentView(View view) {
        // Returns the root of the view's hierarchy cast to ViewGroup, or null for a null view.
        return view != null ? (ViewGroup) view.getRootView() : null;
    }

    /**
     * Walks the tree depth first, recursing into each ViewGroup child and setting the typeface on
     * each TextView leaf; NumberPicker containers and their children are skipped, and a null
     * typeface or parent does nothing.
     */
    public static void applyTypeface(ViewGroup parent, Typeface typeface) {
        if (typeface == null)
            return;
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) != null) {
                    if(parent instanceof NumberPicker || parent.getChildAt(i) instanceof NumberPicker)
                        continue;
                    if (parent.getChildAt(i) instanceof ViewGroup)
                        applyTypeface((ViewGroup) parent.getChildAt(i), typeface);
                    else {
                        View view = parent.getChildAt(i);
                        if (view.getParent() != null && view.getParent() instanceof NumberPicker)
                            return;
                        if (view instanceof TextView) {
                            ((TextView) view).setTypeface(typeface);
                        }
                    }
                }
            }
        }
    }
}
