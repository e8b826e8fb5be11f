/*
 * Lets the user send a request form made of a name, a mobile number, a count and a description,
 * with one optional picture. The attachment button deletes comment.jpg and opens
 * Routins.cameraGalleryIntent. onActivityResult makes sure comment.jpg holds the chosen picture,
 * rewrites it after resizing, and shows a preview. Send builds title and description on the UI
 * thread. SendRequestTask then posts them from a background thread and uploads the picture to the
 * id that comes back with an "ok" reply. The fields title, description and image are shared by the
 * click handler, the result handler and the task.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.FormBody;

@SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation"})
public class RequestActivity extends AppCompatActivity {
    // Links onActivityResult to the chooser started from the attachment button.
    private final int REQUEST_CODE_PICK_IMAGE = 1;

    private final Handler handler = new Handler();
    private Context context = this;
    private final Activity activity = this;
    private TableMain db;
    // Kept so that onDestroy can cancel a send still running.
    private SendRequestTask send_request_task = null;
    // Built in onClick before the task starts and read by doInBackground on its background thread.
    private String description = "";
    private String title = "";
    // Path of the attachment, or empty for none. It is cleared when a new pick starts, when a
    // picked file can't be found, and after a successful send.
    private String image = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (Main.theme.equals("red"))
            setTheme(R.style.theme_red);
        db = new TableMain(context);
        db.open();
        setContentView(R.layout.request_activity);
        ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.request);
        ((EditText) findViewById(R.id.edittext_mobile)).setText(Main.mobile);
        handler.post(runnable_connection);
        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable_connection);
        if(send_request_task!= null) send_request_task.cancel(true);
        // SendRequestTask never uses db, so the database is closed here whatever state the task is
        // in.
        db.close();
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        this.overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick does nothing here, so image stays empty as onClick left it.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // The camera writes straight to comment.jpg. If that file is missing or empty (Android
            // may create it for the camera), the result came from the gallery, and the picked file
            // is copied there.
            image = Main.MEDIA_PATH + "/comment.jpg";
            File file = new File(image);
            if(!file.exists() || file.length() == 0){
                // The gallery's content Uri is queried for the MediaStore DATA column to turn it
                // into a file path.
                Uri uri = data.getData();
                String[] filePathColumn = {android.provider.MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                File f = new File(picturePath == null ? "" : picturePath);
                // If the picked content has no path, or the path doesn't exist, the attachment is
                // cleared and nothing is shown.
                if (!f.exists()) {
                    image = "";
                    return;
                }
                // The gallery file is copied, so every later step works on comment.jpg alone.
                Routins.copyFile(f.getAbsolutePath(), file.getAbsolutePath());
            }
            file = new File(image);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
                // The decoded picture goes through Routins.resizeBitmap with 800 and then
                // overwrites comment.jpg at JPEG quality 100, so the file that gets uploaded is
                // the resized one.
                bitmap = Routins.resizeBitmap(bitmap, 800);
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    ((ImageView) (findViewById(R.id.img_attachment))).setImageBitmap(bitmap);
                    findViewById(R.id.img_attachment).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // A failed write is only logged; the preview stays hidden and image keeps its
                    // path.
                    Log.e("msg", "error" ,e);
                }
            }
        }
    }

    // When offline, the header text is stored once in the view's tag and replaced by no_internet;
    // once online, it is restored. The check repeats every second.
    private final Runnable runnable_connection = new Runnable() {
        public void run() {
            if (Routins.isNetworkAvailable(context)) {
                String title = (String) (findViewById(R.id.txt_header_title)).getTag();
                if (title != null && title.length() > 0)
                    ((TextView) findViewById(R.id.txt_header_title)).setText(title);
            } else if (!Routins.isNetworkAvailable(context)) {
                String title = (String) (findViewById(R.id.txt_header_title)).getTag();
                if (title == null || title.length() == 0)
                    (findViewById(R.id.txt_header_title)).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());
                ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public void onClick(View view) {
        // All clicks, including the back image, are ignored while the send is in progress.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) return;
        if (view.getId() == R.id.img_back) onBackPressed();
        if(view.getId() == R.id.btn_attachment){
            File file = new File(Main.MEDIA_PATH + "/comment.jpg");
            // The old file is removed so that onActivityResult can tell a camera shot, which
            // writes this file, from a gallery pick.
            if (file.exists()) file.delete();
            Intent intent = Routins.cameraGalleryIntent(context, file.getAbsolutePath());
            // When no app can handle the intent, nothing changes and the current attachment stays.
            if (intent.resolveActivity(getPackageManager()) != null) {
                image = "";
                (findViewById(R.id.img_attachment)).setVisibility(View.GONE);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        }
        if(view.getId() == R.id.btn_send){
            Routins.hideKeypad(context, getCurrentFocus());
            // Example: mobile "123", count "3" and text "blue" give three lines: the mobile_number
            // label with "123", the dcount label with "3", and then "blue".
            description = getString(R.string.mobile_number) + ": " +
                    ((EditText)findViewById(R.id.edittext_mobile)).getText().toString();
            description += "\n" + getString(R.string.dcount) + ": " +
                    ((EditText)findViewById(R.id.edittext_request_dcount)).getText().toString();
            description += "\n" + ((EditText)findViewById(R.id.edittext_description)).getText().toString();
            title = ((EditText)findViewById(R.id.edittext_request_name)).getText().toString();
            // Only the name is required; an empty mobile number, count or description is still
            // sent.
            if(title.length() == 0){
                Main.showToast(activity,getString(R.string.please_enter_form));
                return;
            }
            if (Routins.isNetworkAvailable(context)) {
                send_request_task = new SendRequestTask();
                send_request_task.execute(0);
            } else
                Main.showToast(activity,getString(R.string.no_internet));
        }
    }

    // Posts the form from a background thread and returns the first "~" field of the reply to
    // onPostExecute.
    @SuppressLint("StaticFieldLeak")
    private class SendRequestTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "request");
            formBuilder.add("title", title);
            formBuilder.add("description", description);
            // A fixed cgroup of "2" and Main.password_code go with every request.
            formBuilder.add("cgroup", "2");
            formBuilder.add("password_code", Main.password_code);
            String message = Routins.sendData(formBuilder.build());
            // The upload happens only for a non-empty reply with an attachment. A reply of "ok~42"
            // uploads the file with id 42, on the same background thread and before onPostExecute
            // runs.
            if (message.length() > 0 && image.length() > 0) {
                String[] ms = message.split("~");
                if(ms[0].equals("ok")){
                    Routins.uploadFileTo(Integer.valueOf(ms[1]), new File(image));
                }
            }
            // The reply's first field: only "ok" shows the toast and closes the form, any other
            // reply keeps what was entered.
            return message.split("~")[0];
        }

        @Override
        protected void onPreExecute() {
            // The visible progress view blocks every click until onPostExecute hides it.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result.equals("ok")) {
                // On "ok" the local comment.jpg is deleted and image is cleared before the toast
                // and finish.
                new File(image).delete();
                image = "";
                Main.showToast(activity,getString(R.string.request_sent));
                finish();
            }
        }
    }
}
