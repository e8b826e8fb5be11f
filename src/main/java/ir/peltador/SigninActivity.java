/*
 * Runs either a mobile sign-in or a profile save screen, chosen by the intent's "action" extra
 * (default "signin"), and keeps the user's data in static fields of Main so it survives the
 * screen. onCreate fills the form from Main, builds the location and branch pickers and starts a
 * once-a-second connection check. onClick dispatches by view id and starts one of three
 * AsyncTasks. Each task reads activity fields set just before it runs, posts a form through
 * Routins.sendData and acts only on the reply it recognizes. A successful send shows the code
 * entry and starts the resend countdown, and an SMS broadcast can fill in the code. While the
 * progress view is visible, clicks and back presses are ignored.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class SigninActivity extends AppCompatActivity {

    /**
     * Opened in onCreate before any query and closed in onDestroy; branch and adver lookups run on
     * the UI thread.
     */
    private TableMain db;

    private final Handler handler = new Handler();
    /**
     * Set to null in onDestroy, after both handler loops are removed and the tasks are cancelled.
     */
    private Context context = this;
    private final Activity activity = this;

    /**
     * The three task references are kept only so onDestroy can cancel any that were started.
     */
    private SaveDataTask save_data_task = null;
    private SetMobileTask set_mobile_task = null;
    private CheckSMSTask check_sms_task = null;

    /**
     * Starts as the intent's "mobile" extra, which may be null. It is replaced by the field text
     * on save or send, and it is copied into Main.mobile only after the SMS code is accepted.
     */
    private String mobile = "";

    /**
     * Rebuilt on every save or send as a transport line and a phone line, and sent by both
     * SetMobileTask and SaveDataTask.
     */
    private String description = "";

    /**
     * Read from its field on save or send, but only SetMobileTask posts it, as "code".
     */
    private String visitor_code = "";

    /**
     * The kindex of each chosen adver, in the order chosen. These are left out of the picker and
     * joined with commas by SaveDataTask.
     */
    private final List<Integer> advers = new ArrayList<>(0);

    /**
     * Seconds left before another code may be requested. It is set to 120 after a successful send
     * and lowered by the countdown runnable.
     */
    private int send_again_counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout, or the inflated views
        // will not use it. Any other theme value keeps the manifest theme.
        if (Main.theme.equals("blue")) {

            this.setTheme(R.style.them_blue);
        } else if (Main.theme.equals("red")) {

            this.setTheme(R.style.theme_red);
        }

        db = new TableMain(context);

        db.open();

        setContentView(R.layout.signin_activity);

        Intent intent = getIntent();

        // If the extra is missing this is null and the mobile field keeps its layout text.
        mobile = intent.getStringExtra("mobile");

        String action = intent.getStringExtra("action");

        if (mobile != null) {

            ((EditText) findViewById(R.id.edittext_mobile)).setText(mobile);
        }

        ((EditText) findViewById(R.id.edittext_name)).setText(Main.name);
        ((EditText) findViewById(R.id.edittext_address)).setText(Main.address);
        ((EditText) findViewById(R.id.edittext_phone)).setText(Main.phone);
        ((EditText) findViewById(R.id.edittext_transport)).setText(Main.transport);

        // Zero means no branch was chosen. Otherwise the stored kindex is looked up, and only the
        // first match supplies the button title.
        if (Main.branch_index != 0) {

            List<Branch> branchs = db.searchBranch("where (kindex='" + Main.branch_index + "')");

            if (branchs.size() > 0) {

                ((TextView) findViewById(R.id.btn_branch)).setText(branchs.get(0).title);
            }
        }

        // location_index is 1-based, matching kindex = i + 1 below, so an index of 3 shows
        // list[2].
        if (Main.location_index != 0) {

            String list[] = getString(R.string.location_array).split(",");

            if (list.length > 0) {

                ((TextView) findViewById(R.id.btn_location)).setText(list[Main.location_index - 1]);
            }
        }

        // An intent without an action behaves as sign-in.
        if (action == null) {
            action = "signin";
        }

        // Sign-in shows only the mobile and name fields plus the other-data and send buttons.
        // save_data shows the profile fields, the three pickers and the save button. Any other
        // action shows neither set.
        if (action.equals("signin")) {

            ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.signin);

            findViewById(R.id.lin_show_edittext_mobile).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_edittext_name).setVisibility(View.VISIBLE);

            findViewById(R.id.btn_other_data).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
        } else if (action.equals("save_data")) {

            ((TextView) findViewById(R.id.txt_desc)).setText(R.string.other_data);
            ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.save_data);

            findViewById(R.id.lin_show_edittext_name).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_edittext_address).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_edittext_phone).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_edittext_transport).setVisibility(View.VISIBLE);

            findViewById(R.id.btn_location).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_branch).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_advers).setVisibility(View.VISIBLE);

            findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
        }

        // Location items come from one comma-separated string resource. "A,B,C" gives titles A, B,
        // C with kindex 1, 2, 3.
        final ListAdapter adapter_location = new ListAdapter(context);

        String list[] = getString(R.string.location_array).split(",");

        for (int i = 0; i < list.length; i++) {

            TitleValue value = new TitleValue();

            value.title = list[i];
            value.kindex = i + 1;

            adapter_location.array.add(value);
        }

        ((ListView) findViewById(R.id.listview_location)).setAdapter(adapter_location);

        ((ListView) findViewById(R.id.listview_location)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Stored in Main rather than in this activity, so the choice outlives the screen
                // and SaveDataTask can persist it.
                Main.location_index = adapter_location.array.get(position).kindex;

                ((TextView) findViewById(R.id.btn_location)).setText(adapter_location.array.get(position).title);

                // The list and the lin_menu overlay are hidden together. onBackPressed uses the
                // overlay's visibility to decide whether a picker is open.
                findViewById(R.id.listview_location).setVisibility(View.GONE);

                findViewById(R.id.lin_menu).setVisibility(View.GONE);
            }
        });

        final ListAdapter adapter_branch = new ListAdapter(context);

        // Every branch is listed, sorted by title, each carrying its own kindex.
        List<Branch> branchs = db.searchBranch("order by title asc");

        for (int i = 0; i < branchs.size(); i++) {

            TitleValue value = new TitleValue();

            value.title = branchs.get(i).title;
            value.kindex = branchs.get(i).kindex;

            adapter_branch.array.add(value);
        }

        ((ListView) findViewById(R.id.listview_branch)).setAdapter(adapter_branch);

        ((ListView) findViewById(R.id.listview_branch)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Main.branch_index = adapter_branch.array.get(position).kindex;

                ((TextView) findViewById(R.id.btn_branch)).setText(adapter_branch.array.get(position).title);

                findViewById(R.id.listview_branch).setVisibility(View.GONE);

                findViewById(R.id.lin_menu).setVisibility(View.GONE);
            }
        });

        // Applies the app typeface to the views under the parent of the back image.
        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(this));

        // Starts the connection-check loop, which reposts itself every second until onDestroy
        // removes it.
        handler.post(runnable_connection);

        // Listens for local "message" broadcasts carrying a received SMS. The receiver is
        // unregistered first thing in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(message_receiver, new IntentFilter("message"));
    }

    @Override
    public void onDestroy() {

        // Broadcasts and both handler loops are stopped and the tasks cancelled before the
        // database is closed and context is cleared.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(message_receiver);

        handler.removeCallbacks(runnable_connection);

        handler.removeCallbacks(runnable);

        if (save_data_task != null) {
            save_data_task.cancel(true);
        }

        if (set_mobile_task != null) {
            set_mobile_task.cancel(true);
        }

        if (check_sms_task != null) {
            check_sms_task.cancel(true);
        }

        db.close();

        context = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Re-applies the enter/exit animation pair on every resume, not only on first start.
        SigninActivity.this.overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);

        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // Back does nothing while a request's progress view is showing.
        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
            return;
        }

        // With the lin_menu overlay open, back closes every picker and the search field instead of
        // leaving the screen.
        if (findViewById(R.id.lin_menu).getVisibility() == View.VISIBLE) {

            findViewById(R.id.edittext_search_advers).setVisibility(View.GONE);
            findViewById(R.id.listview_branch).setVisibility(View.GONE);
            findViewById(R.id.listview_location).setVisibility(View.GONE);
            findViewById(R.id.listview_advers).setVisibility(View.GONE);
            findViewById(R.id.lin_menu).setVisibility(View.GONE);

        } else {

            super.onBackPressed();
        }
    }

    /**
     * Each branch below tests a different id, so a click runs at most one of them, apart from save
     * and send, which share one block.
     */
    public void onClick(View v) {

        if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
            return;
        }

        if (v.getId() == R.id.img_back) {

            onBackPressed();
        }

        if (v.getId() == R.id.lin_menu) {

            onBackPressed();
        }

        // Expands the sign-in form to the full profile, including the visitor code field that the
        // save_data layout never shows.
        if (v.getId() == R.id.btn_other_data) {

            findViewById(R.id.btn_other_data).setVisibility(View.GONE);

            findViewById(R.id.lin_show_edittext_address).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_edittext_phone).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_edittext_transport).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_show_edittext_visitor_code).setVisibility(View.VISIBLE);

            findViewById(R.id.btn_location).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_branch).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_advers).setVisibility(View.VISIBLE);
        }

        // The keypad is hidden first so it does not cover the list that opens.
        if (v.getId() == R.id.btn_branch) {

            Routins.hideKeypad(context, getCurrentFocus());

            findViewById(R.id.listview_branch).setVisibility(View.VISIBLE);

            findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);
        }

        if (v.getId() == R.id.btn_location) {

            Routins.hideKeypad(context, getCurrentFocus());

            findViewById(R.id.listview_location).setVisibility(View.VISIBLE);

            findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);
        }

        // The adver list and its click and search handlers are rebuilt each time the picker opens,
        // using the selection as it stands then.
        if (v.getId() == R.id.btn_advers) {

            Routins.hideKeypad(context, getCurrentFocus());

            findViewById(R.id.edittext_search_advers).setVisibility(View.VISIBLE);
            findViewById(R.id.listview_advers).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);

            final ListAdapter adapter_advers = new ListAdapter(context);

            // Only advers with status '1' are offered.
            List<Adver> adver = db.searchAdver("where (status='1') order by title asc", false);

            for (int i = 0; i < adver.size(); i++) {

                TitleValue value = new TitleValue();

                value.title = adver.get(i).title;
                value.kindex = adver.get(i).kindex;

                boolean add = true;

                // advers holds Integer objects, which unbox for == against the int kindex, so the
                // comparison is by value.
                for (int i2 = 0; i2 < advers.size(); i2++) {

                    if (advers.get(i2) == value.kindex) {
                        add = false;
                    }
                }

                if (add) {
                    adapter_advers.array.add(value);
                }
            }

            ((ListView) findViewById(R.id.listview_advers)).setAdapter(adapter_advers);

            ((ListView) findViewById(R.id.listview_advers)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Captured so the row's click listener can later find both its view and its
                    // entry in advers.
                    final int advers_kindex = adapter_advers.array.get(position).kindex;

                    advers.add(advers_kindex);

                    final LinearLayout lin_advers = (LinearLayout) findViewById(R.id.lin_advers);

                    final View row = getLayoutInflater().inflate(R.layout.data_row, lin_advers, false);

                    // The tag carries the kindex. The removal loop casts every child's tag to int,
                    // so each child of lin_advers needs an Integer tag.
                    row.setTag(advers_kindex);

                    Routins.applyTypeface((ViewGroup) row, Routins.getTypeface(context));

                    ((TextView) row.findViewById(R.id.txt_title)).setText(adapter_advers.array.get(position).title);

                    row.findViewById(R.id.txt_value).setVisibility(View.GONE);

                    // Tapping a selected row removes it from the view and from the selection
                    row.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            // Removes only the first child whose tag matches.
                            for (int i = 0; i < lin_advers.getChildCount(); i++) {

                                if ((int) (lin_advers.getChildAt(i).getTag()) == advers_kindex) {

                                    lin_advers.removeViewAt(i);

                                    break;
                                }
                            }

                            // A removed kindex returns to the picker only when the picker is next
                            // opened and its list rebuilt.
                            for (int i = 0; i < advers.size(); i++) {

                                if (advers.get(i) == advers_kindex) {

                                    advers.remove(i);

                                    break;
                                }
                            }
                        }
                    });

                    lin_advers.addView(row);

                    lin_advers.setVisibility(View.VISIBLE);

                    findViewById(R.id.listview_advers).setVisibility(View.GONE);

                    findViewById(R.id.lin_menu).setVisibility(View.GONE);

                    findViewById(R.id.edittext_search_advers).setVisibility(View.GONE);

                    Routins.hideKeypad(context, getCurrentFocus());

                    // The chosen item is dropped from the open list so it cannot be picked twice
                    // in this opening.
                    adapter_advers.array.remove(position);

                    ((BaseAdapter) ((ListView) findViewById(R.id.listview_advers)).getAdapter()).notifyDataSetChanged();
                }
            });

            TextWatcher advers_watcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {

                    // Every edit reruns the query, and an empty text lists every active adver
                    // again.
                    final String txt = s.toString();

                    List<Adver> adver;

                    if (txt.length() > 0) {

                        // Single quotes are doubled so the text stays inside the SQL literal:
                        // "it's" becomes "it''s". The % on both sides matches the text anywhere in
                        // the title.
                        adver = db.searchAdver("where ((status='1') and (title like '%" + txt.replace("'", "''") + "%')) order by title asc", false);

                    } else {

                        adver = db.searchAdver("where (status='1') order by title asc", false);
                    }

                    // Refilled in place so the adapter already attached to the list shows the new
                    // rows, again without chosen advers.
                    adapter_advers.array.clear();

                    for (int i = 0; i < adver.size(); i++) {

                        TitleValue value = new TitleValue();

                        value.title = adver.get(i).title;
                        value.kindex = adver.get(i).kindex;

                        boolean add = true;

                        for (int i2 = 0; i2 < advers.size(); i2++) {

                            if (advers.get(i2) == value.kindex) {
                                add = false;
                            }
                        }

                        if (add) {
                            adapter_advers.array.add(value);
                        }
                    }

                    ((BaseAdapter) ((ListView) findViewById(R.id.listview_advers)).getAdapter()).notifyDataSetChanged();
                }
            };

            ((EditText) findViewById(R.id.edittext_search_advers)).setText("");

            // The watcher of an earlier opening is swapped out, so each keystroke searches once
            ((EditText) findViewById(R.id.edittext_search_advers)).removeTextChangedListener((TextWatcher) findViewById(R.id.edittext_search_advers).getTag());
            // The tag holds the current watcher so the next opening can remove it.
            findViewById(R.id.edittext_search_advers).setTag(advers_watcher);
            ((EditText) findViewById(R.id.edittext_search_advers)).addTextChangedListener(advers_watcher);
        }

        // Save and send share validation and field capture. The mobile check applies to send only.
        if (v.getId() == R.id.btn_save || v.getId() == R.id.btn_send) {

            Routins.hideKeypad(context, getCurrentFocus());

            mobile = ((EditText) findViewById(R.id.edittext_mobile)).getText().toString();

            // Send needs exactly 11 characters, and no other check is made on the number. Save
            // skips this check.
            if (mobile.length() != 11 && v.getId() == R.id.btn_send) {

                Main.showToast(activity, getString(R.string.please_enter_form));

                return;
            }

            Main.name = ((EditText) findViewById(R.id.edittext_name)).getText().toString();

            // An empty name stops both save and send. The fields read after this point are not
            // required.
            if (Main.name.length() == 0) {

                Main.showToast(activity, getString(R.string.please_enter_form));

                return;
            }

            Main.address = ((EditText) findViewById(R.id.edittext_address)).getText().toString();

            Main.transport = ((EditText) findViewById(R.id.edittext_transport)).getText().toString();

            // With transport "Bus" and phone "123", description becomes the transport label + ":
            // Bus", a newline, then the phone label + ": 123".
            description = getString(R.string.transport) + ": " + Main.transport;

            Main.phone = ((EditText) findViewById(R.id.edittext_phone)).getText().toString();

            description += "\n" + getString(R.string.phone) + ": " + Main.phone;

            visitor_code = ((EditText) findViewById(R.id.edittext_visitor_code)).getText().toString();

            // Without a network only a toast is shown and no task starts.
            if (Routins.isNetworkAvailable(context)) {

                if (v.getId() == R.id.btn_send) {

                    set_mobile_task = new SetMobileTask();

                    set_mobile_task.execute(0);
                }

                if (v.getId() == R.id.btn_save) {

                    save_data_task = new SaveDataTask();

                    save_data_task.execute(0);
                }

            } else {

                Main.showToast(activity, getString(R.string.no_internet));
            }
        }

        if (v.getId() == R.id.btn_check) {

            Routins.hideKeypad(context, getCurrentFocus());

            String code = ((EditText) findViewById(R.id.edittext_code)).getText().toString();

            // Any code that is not exactly four characters is ignored without a message.
            if (code.length() != 4) {
                return;
            }

            if (Routins.isNetworkAvailable(context)) {

                check_sms_task = new CheckSMSTask();

                check_sms_task.execute(code);
            } else {

                Main.showToast(activity, getString(R.string.no_internet));
            }
        }

        if (v.getId() == R.id.btn_send_again) {

            Routins.hideKeypad(context, getCurrentFocus());

            // Stops the countdown and returns to phone entry with the last mobile, so a new send
            // restarts the timer at 120.
            handler.removeCallbacks(runnable);

            findViewById(R.id.lin_enter_phone).setVisibility(View.VISIBLE);

            findViewById(R.id.lin_take_code).setVisibility(View.GONE);

            ((EditText) findViewById(R.id.edittext_mobile)).setText(mobile);
        }
    }

    // Checks the connection every second and swaps the header title with a no-internet notice
    private final Runnable runnable_connection = new Runnable() {

        // When offline, the current header title is saved in the view's tag unless the tag already
        // holds one, and the no-internet text is shown. When online, the saved title is put back.
        // The tag is not cleared afterwards, so the first title saved is the one restored each
        // time.
        public void run() {

            if (Routins.isNetworkAvailable(context)) {

                String title_backup = (String) findViewById(R.id.txt_header_title).getTag();

                if (title_backup != null && title_backup.length() > 0) {

                    ((TextView) findViewById(R.id.txt_header_title)).setText(title_backup);
                }
            } else {

                if (!Routins.isNetworkAvailable(context)) {

                    String title_backup = (String) findViewById(R.id.txt_header_title).getTag();

                    if (title_backup == null || title_backup.length() == 0) {

                        findViewById(R.id.txt_header_title).setTag(((TextView) findViewById(R.id.txt_header_title)).getText().toString());
                    }

                    ((TextView) findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
                }
            }

            // Reposts every second, online or not, until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Each task is an inner class that reads the activity's fields and views. Work happens in
     * doInBackground, while pre- and post-execute run on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class SetMobileTask extends AsyncTask<Integer, Integer, String> {

        protected String doInBackground(Integer... params) {

            // Fields are read here on the background thread. onClick sets them just before
            // execute, and nothing changes them while progress blocks input.
            RequestBody requestBody = new FormBody.Builder()
                    .add("mobile", mobile)
                    .add("password_code", Main.password_code)
                    .add("action", "set_mobile")
                    .add("latitude", String.valueOf(Main.latitude))
                    .add("longitude", String.valueOf(Main.longitude))
                    .add("name", Main.name)
                    .add("code", visitor_code)
                    .add("address", Main.address)
                    .add("branch_index", String.valueOf(Main.branch_index))
                    .add("location_index", String.valueOf(Main.location_index))
                    .add("description", description)
                    .build();

            // onPostExecute calls response.equals, so this result must not be null.
            return Routins.sendData(requestBody);
        }

        protected void onPreExecute() {

            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        protected void onPostExecute(String response) {

            findViewById(R.id.progress).setVisibility(View.GONE);

            // Only "ok" switches to code entry. Any other reply just hides the progress view and
            // leaves the form as it was.
            if (response.equals("ok")) {

                findViewById(R.id.lin_enter_phone).setVisibility(View.GONE);
                findViewById(R.id.lin_take_code).setVisibility(View.VISIBLE);

                findViewById(R.id.btn_send_again).setVisibility(View.GONE);
                findViewById(R.id.txt_send_again).setVisibility(View.VISIBLE);

                // 120 one-second ticks make a two-minute wait before the code can be requested
                // again.
                send_again_counter = 120;

                ((EditText) findViewById(R.id.edittext_code)).setText("");

                // Any running countdown is removed before posting, so only one loop ticks at a
                // time.
                handler.removeCallbacks(runnable);

                handler.post(runnable);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveDataTask extends AsyncTask<Integer, Integer, String> {

        protected String doInBackground(Integer... params) {

            StringBuilder text = new StringBuilder();

            // Comma-joins the chosen kindex values: [5, 9, 12] becomes "5,9,12", and an empty
            // selection sends "".
            for (int i = 0; i < advers.size(); i++) {

                if (i > 0) {

                    text.append(",");
                }

                text.append(advers.get(i));
            }

            RequestBody requestBody = new FormBody.Builder()
                    .add("password_code", Main.password_code)
                    .add("action", "save_data")
                    .add("latitude", String.valueOf(Main.latitude))
                    .add("longitude", String.valueOf(Main.longitude))
                    .add("name", Main.name)
                    .add("address", Main.address)
                    .add("branch_index", String.valueOf(Main.branch_index))
                    .add("location_index", String.valueOf(Main.location_index))
                    .add("description", description)
                    .add("advers", text.toString())
                    .build();

            return Routins.sendData(requestBody);
        }

        protected void onPreExecute() {

            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        protected void onPostExecute(String response) {

            findViewById(R.id.progress).setVisibility(View.GONE);

            // On "ok" the profile is written to the "settings" preferences; apply() writes in the
            // background. A toast follows and the screen closes. Other replies keep the screen
            // open with the form intact.
            if (response.equals("ok")) {

                SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();

                editor.putString("name", Main.name);
                editor.putString("address", Main.address);
                editor.putString("transport", Main.transport);
                editor.putString("phone", Main.phone);

                editor.putInt("branch_index", Main.branch_index);
                editor.putInt("location_index", Main.location_index);

                editor.apply();

                Main.showToast(activity, getString(R.string.save_data_done));

                finish();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class CheckSMSTask extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... params) {

            // params[0] is the four-character code already checked in onClick.
            RequestBody requestBody = new FormBody.Builder()
                    .add("sms_code", params[0])
                    .add("action", "check_received_sms")
                    .add("password_code", Main.password_code)
                    .build();

            return Routins.sendData(requestBody);
        }

        protected void onPreExecute() {

            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        protected void onPostExecute(String response) {

            findViewById(R.id.progress).setVisibility(View.GONE);

            // A wrong code clears the field and shows a toast. On "ok", the mobile and name are
            // stored, the countdown stops and the screen closes. Any other reply only hides the
            // progress view.
            if (response.equals("invalid.sms_code")) {

                ((EditText) findViewById(R.id.edittext_code)).setText("");

                Main.showToast(activity, getString(R.string.incorrect_code));
            }

            if (response.equals("ok")) {

                // Main.mobile is set only here, once the server has accepted the code.
                Main.mobile = mobile;

                SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();

                editor.putString("mobile", Main.mobile);
                editor.putString("name", Main.name);

                editor.apply();

                handler.removeCallbacks(runnable);

                Main.showToast(activity, getString(R.string.signined));

                finish();
            }
        }
    }

    // Counts down the wait before the code can be requested again
    private final Runnable runnable = new Runnable() {

        public void run() {

            // Each tick lowers the counter and shows the time left. Starting at 120, the first
            // tick shows 119. The tick that finds 0 shows the resend button and ends the loop by
            // not reposting.
            if (send_again_counter > 0) {

                send_again_counter--;

                String txt = getString(R.string.send_again_code) + " " + Routins.converNumberIntoTime(send_again_counter);

                ((TextView) findViewById(R.id.txt_send_again)).setText(txt);

                findViewById(R.id.btn_send_again).setVisibility(View.GONE);

                findViewById(R.id.txt_send_again).setVisibility(View.VISIBLE);

            } else if (send_again_counter == 0) {

                findViewById(R.id.btn_send_again).setVisibility(View.VISIBLE);

                findViewById(R.id.txt_send_again).setVisibility(View.GONE);

                return;
            }

            handler.postDelayed(this, 1000);
        }
    };

    // Fills the code field with the last four characters of a received SMS
    private final BroadcastReceiver message_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {

            // Both extras are read with equals and length, so a "message" broadcast must carry
            // "message", and a "new_sms" one must also carry "sms".
            final String value = intent.getStringExtra("message");

            if (value.equals("new_sms")) {

                final String message = intent.getStringExtra("sms");

                // Uses the last four characters as the code: "Your code 1234" gives "1234".
                // Shorter texts are ignored.
                if (message.length() >= 4) {

                    ((EditText) findViewById(R.id.edittext_code)).setText(message.substring(message.length() - 4, message.length()));
                }
            }
        }
    };
}
