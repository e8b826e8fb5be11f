/*
 * Shows one shopping basket from the local database: the open basket, whose rows have code 0, or
 * an archived order whose number comes in the intent's "code" extra. onCreate opens TableMain,
 * fills the header fields and calls listBasket, which rebuilds the item rows and totals from the
 * database. For an open basket it also starts UpdateBasketTask, which sends each row to the server
 * again by removing and re-adding it, then stores the values the server returns. OrderBasketTask
 * stamps the open rows with the returned order number, and RemoveBasketTask deletes one row on the
 * server and then locally. A self-repeating runnable shows a no-internet title while offline, and
 * onDestroy stops it, cancels the tasks and closes the database.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class BasketActivity extends AppCompatActivity{

    //region Variable
    private final Handler handler=new Handler();
    /**
     * Not final, because onDestroy sets it to null; the delayed screenshot runnable checks for
     * null to detect that the activity is gone.
     */
    private Context context=this;
    private final Activity activity=this;
    /**
     * Opened in onCreate and shared by listBasket, onResume and the three tasks; closed either in
     * onDestroy or in UpdateBasketTask.onCancelled.
     */
    private TableMain db;
    /**
     * Each task reference stays null until its task is first started, so onDestroy cancels only
     * tasks that exist.
     */
    private UpdateBasketTask update_basket_task=null;
    private OrderBasketTask order_basket_task=null;
    private RemoveBasketTask remove_basket_task=null;
    /**
     * 0 selects the open basket and a positive value selects an archived order; every basket query
     * in this class filters on it, and OrderBasketTask sets it after a successful order.
     */
    private int code=0;
    //endregion

    //region runnable
    private final Runnable runnable_connection=new Runnable() {
        @Override
        public void run() {
            // When online, puts back the title saved in the view's tag; the tag is not cleared, so
            // later ticks keep rewriting the same title.
            if (Routins.isNetworkAvailable(context))
            {
                String tag=(String)findViewById(R.id.txt_header_title).getTag();
                if (tag!=null && tag.length()>0)
                {
                    ((TextView)findViewById(R.id.txt_header_title)).setText(tag);
                }
            }
            else if (!Routins.isNetworkAvailable(context))
            {
                String tag=(String)findViewById(R.id.txt_header_title).getTag();
                // The title is stored only while the tag is empty, so later offline ticks do not
                // replace it with the no-internet text already on screen.
                if (tag==null || tag.length()==0)
                {
                    findViewById(R.id.txt_header_title).setTag(((TextView)findViewById(R.id.txt_header_title)).getText().toString());
                }
                ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }
            // Runs again every second until onDestroy removes the callback.
            handler.postDelayed(this,1000);
        }
    };
    //endregion

    //region AsyncTask
    @SuppressLint("StaticFieldLeak")
    private class UpdateBasketTask extends AsyncTask<Integer,Integer,Boolean>
    {
        /**
         * Works through the open rows in ascending kindex order and makes two blocking server
         * calls per row: remove first, then add again with the same ad index and count. The local
         * row is deleted only after the remove call answers exactly "ok", and a new local row is
         * written only when the add call answers "ok".
         */
        @Override
        protected Boolean doInBackground(Integer... params) {

            //region variable
            FormBody.Builder builder;
            //endregion

            List<Basket> list_basket=db.searchBasket("where (code='0') order by kindex asc");
            for (int i=0;i<list_basket.size();i++)
            {
                Basket basket=list_basket.get(i);

                //region remove basket
                builder=new FormBody.Builder();
                builder.add("action","remove_basket");
                builder.add("basket_index",String.valueOf(basket.kindex));
                builder.add("password_code",Main.password_code);
                String remove_basket=Routins.sendData(builder.build());
                // A row whose remove call does not answer exactly "ok" stays in the local table
                // unchanged, and the add call is skipped.
                if (remove_basket.equals("ok"))
                {
                    db.runSql("delete from basket where (kindex='" + basket.kindex + "')");

                    //region add basket
                    builder=new FormBody.Builder();
                    builder.add("action","add_basket");
                    builder.add("adver_index",String.valueOf(basket.adver_index));
                    builder.add("dcount",String.valueOf(basket.dcount));
                    builder.add("password_code",Main.password_code);
                    String add_basket=Routins.sendData(builder.build());
                    // An empty or non-ok add answer writes no new row, so after the local delete
                    // the item is no longer in the local basket.
                    if (add_basket.length()>0)
                    {
                        // The answer is "~"-separated: status, cdate, kindex, dcount, price,
                        // shipment, discount; for example "ok~c~57~2~12000~500~10" gives kindex
                        // 57, count 2, price 12000, shipment 500 and discount 10.
                        String[]add_basket_parts=add_basket.split("~");
                        if (add_basket_parts[0].equals("ok"))
                        {
                            Basket new_basket=new Basket();
                            new_basket.adver_index=basket.adver_index;
                            // The user index comes from Main and not from the server answer.
                            new_basket.user_index=Main.user_index;
                            new_basket.cdate=add_basket_parts[1];
                            new_basket.kindex=Integer.valueOf(add_basket_parts[2]);
                            new_basket.dcount=Integer.valueOf(add_basket_parts[3]);
                            new_basket.price=Integer.valueOf(add_basket_parts[4]);
                            new_basket.shipment=Integer.valueOf(add_basket_parts[5]);
                            new_basket.discount=Integer.valueOf(add_basket_parts[6]);
                            db.addBasket(new_basket);
                        }
                    }
                    //endregion
                }
                //endregion
            }
            // This always returns true, so onPostExecute always shows the order button and
            // reloads the list, which hides it again when the basket is empty.
            return true;
        }

        @Override
        protected void onCancelled() {
            // Runs once the loop has ended, so the rows it writes are not cut off.
            db.close();
        }

        @Override
        protected void onPreExecute() {
            // The visible progress view also acts as a busy flag: onBackPressed and onClick ignore
            // input while it is shown.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean param) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (param)
            {
                findViewById(R.id.btn_basket_order).setVisibility(View.VISIBLE);
                // Rebuilds the list from the rows just written; listBasket hides the order button
                // again when no open rows remain.
                listBasket();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class OrderBasketTask extends AsyncTask<Integer,Integer,Integer>
    {
        /**
         * Sends a single order_basket request and returns the order number from an "ok~N" answer,
         * for example "ok~1042" gives 1042; any other status returns 0, which onPostExecute reads
         * as failure.
         */
        @Override
        protected Integer doInBackground(Integer... params) {

            //region variable
            FormBody.Builder builder=new FormBody.Builder();
            //endregion

            builder.add("action","order_basket");
            builder.add("password_code",Main.password_code);
            String[]order_basket=Routins.sendData(builder.build()).split("~");
            if (order_basket[0].equals("ok"))
            {
                return Integer.valueOf(order_basket[1]);
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer param) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // On 0 the progress view is hidden and nothing else changes, so the user can press
            // order again.
            if (param>0)
            {
                code=param;
                Main.showToast(activity,getString(R.string.order_done));
                // Moves every open row into this order with status 1, so it leaves the open basket
                // and shows up in BasketArchiveActivity, which lists codes above 0.
                db.runSql("update basket set code='" + param + "',status='1' where (code='0')");
                finish();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RemoveBasketTask extends AsyncTask<Integer,Integer,Integer>
    {
        /**
         * params[0] is the kindex of the row to remove; it is returned on an exact "ok" so
         * onPostExecute knows which local row to delete, and 0 means failure.
         */
        @Override
        protected Integer doInBackground(Integer... params) {

            //region variable
            FormBody.Builder builder=new FormBody.Builder();
            //endregion

            builder.add("action","remove_basket");
            builder.add("basket_index",String.valueOf(params[0]));
            builder.add("password_code",Main.password_code);
            String remove_basket=Routins.sendData(builder.build());
            if (remove_basket.equals("ok"))
            {
                return params[0];
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer param) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (param>0)
            {
                db.runSql("delete from basket where (kindex='" + param + "')");
                // Hides the long-press menu that started the removal, then rebuilds the list
                // without the row.
                findViewById(R.id.lin_menu).setVisibility(View.GONE);
                listBasket();
            }
        }
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before setContentView, so the views inflated below take its styles.
        super.onCreate(savedInstanceState);

        //region apply theme
        if (Main.theme.equals("blue"))
        {
            this.setTheme(R.style.them_blue);
        }
        else if (Main.theme.equals("red"))
        {
            this.setTheme(R.style.theme_red);
        }
        //endregion

        //region open db
        db=new TableMain(context);
        // Must come before the first query below and before any task is started.
        db.open();
        //endregion

        //region check status
        Intent intent=getIntent();
        // A missing extra gives 0, which opens the open basket.
        code=intent.getIntExtra("code",0);
        //endregion

        //region action
        setContentView(R.layout.basket_activity);
        if (code>0)
        {
            ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.basket_archive);
            // Only an archived order shows the factor line, with its order number appended.
            String factor=getString(R.string.basket_factor) + " " + code;
            ((TextView)findViewById(R.id.txt_basket_factor)).setText(factor);
        }
        else
        {
            ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.basket);
        }

        // Takes the row with the highest kindex for this code, the newest entry.
        List<Basket> basket_list=db.searchBasket("where (code='" + code + "') order by kindex desc limit 0,1");
        String cdate="";
        if (basket_list.size()>0)
        {
            // Shows only the part of cdate before the first "-".
            cdate=getString(R.string.basket_cdate) + " " + basket_list.get(0).cdate.split("-")[0];
        }
        else
        {
            // Without rows, the date comes from Routins.takeDate(1).
            cdate=getString(R.string.basket_cdate) + " " + Routins.takeDate(1);
        }
        ((TextView)findViewById(R.id.txt_basket_cdate)).setText(cdate);

        String name=getString(R.string.basket_name) + " " + Main.name;
        ((TextView)findViewById(R.id.txt_basket_name)).setText(name);

        String address=getString(R.string.basket_address) + " " + Main.address;
        ((TextView)findViewById(R.id.txt_basket_address)).setText(address);

        String mobile=getString(R.string.basket_mobile) + " " + Main.mobile;
        ((TextView)findViewById(R.id.txt_basket_mobile)).setText(mobile);

        // Builds the list from local rows first; for an open basket the server refresh below
        // rebuilds it again when it finishes.
        listBasket();
        findViewById(R.id.img_share).setVisibility(View.VISIBLE);
        handler.post(runnable_connection);

        // Archived orders are never refreshed from the server.
        if (code==0)
        {
            update_basket_task=new UpdateBasketTask();
            update_basket_task.execute(0);
        }
        //endregion

        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)),Routins.getTypeface(this));
    }

    @Override
    public void onResume()
    {
        // The footer badge always counts open rows, even while an archived order is shown.
        int count=db.takeCount("basket", "where (code='0')");
        if (count>0)
        {
            ((TextView)findViewById(R.id.txt_footer_basket_dcount)).setText(String.valueOf(count));
            findViewById(R.id.txt_footer_basket_dcount).setVisibility(View.VISIBLE);
        }
        else if (count==0)
        {
            findViewById(R.id.txt_footer_basket_dcount).setVisibility(View.GONE);
        }

        overridePendingTransition(R.anim.pull_in_activity,R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Polling stops and the tasks are cancelled before the database closes. A cancelled
        // AsyncTask does not run onPostExecute, which would touch views and the database. A
        // refresh still looping closes the database in its onCancelled instead.
        handler.removeCallbacks(runnable_connection);
        if (update_basket_task!=null)
        {
            update_basket_task.cancel(true);
        }
        if (order_basket_task!=null)
        {
            order_basket_task.cancel(true);
        }
        if (remove_basket_task!=null)
        {
            remove_basket_task.cancel(true);
        }
        // The database is closed here only if no refresh was started or it has finished; a refresh
        // still running is left to close it in onCancelled.
        if (update_basket_task==null || update_basket_task.getStatus()==AsyncTask.Status.FINISHED)
            db.close();
        // Lets the delayed screenshot runnable see that the activity is destroyed.
        context=null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while a server task is running.
        if (findViewById(R.id.progress).getVisibility()==View.VISIBLE)
        {
            return;
        }

        // The first back press only closes the long-press menu.
        if (findViewById(R.id.lin_menu).getVisibility()==View.VISIBLE)
        {
            findViewById(R.id.lin_menu).setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Click handler for the views that route to it; each id gets its own if test, and at most one
     * can match.
     */
    public void onClick(View v)
    {
        // All clicks are ignored while a task is running.
        if (findViewById(R.id.progress).getVisibility()==View.VISIBLE)
        {
            return;
        }

        if (v.getId()==R.id.img_back)
        {
            onBackPressed();
        }
        if (v.getId()==R.id.lin_menu)
        {
            onBackPressed();
        }
        // The order is sent only when the network is available; otherwise a toast is shown and no
        // task starts.
        if (v.getId()==R.id.btn_basket_order)
        {
            if (Routins.isNetworkAvailable(context))
            {
                order_basket_task=new OrderBasketTask();
                order_basket_task.execute(0);
            }
            else
            {
                Main.showToast(activity,getString(R.string.no_internet));
            }
        }
        // Hides the header, footer and order button, then waits 500 ms so the screen redraws
        // without them before the screenshot is taken. The image goes to factor.jpg under
        // Main.MEDIA_PATH, the views are shown again, and the file is shared.
        if (v.getId()==R.id.img_share)
        {
            //region screenshot
            findViewById(R.id.lin_header).setVisibility(View.GONE);
            findViewById(R.id.lin_footer).setVisibility(View.GONE);
            findViewById(R.id.btn_basket_order).setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    //region checking
                    if (context==null)
                    {
                        // The activity may be destroyed during the 500 ms wait.
                        return;
                    }
                    //endregion

                    File file=new File(Main.MEDIA_PATH + "/factor.jpg");
                    Routins.takeScreenshot(activity,file);
                    findViewById(R.id.lin_header).setVisibility(View.VISIBLE);
                    findViewById(R.id.lin_footer).setVisibility(View.VISIBLE);
                    // Only the open basket gets its order button back.
                    if (code==0)
                    {
                        findViewById(R.id.btn_basket_order).setVisibility(View.VISIBLE);
                    }
                    Routins.shareImage(context,file);
                }
            },500);
            //endregion
        }
        if (v.getId()==R.id.lin_footer_store)
        {
            Intent intent=new Intent(context,HomeActivity.class);
            intent.putExtra("no_update","true");
            startActivity(intent);
            finish();
        }
        // Does nothing on the open basket. From an archived order it opens the open basket when a
        // mobile number is stored, otherwise the sign-in screen; both paths finish this activity.
        if (v.getId()==R.id.lin_footer_basket)
        {
            if (code==0)
            {
                return;
            }

            if (Main.mobile.length()>0)
            {
                startActivity(new Intent(context,BasketActivity.class));
            }
            else if (Main.mobile.length()==0)
            {
                Intent intent=new Intent(context,SigninActivity.class);
                intent.putExtra("action","signin");
                startActivity(intent);
            }
            finish();
        }
        if (v.getId()==R.id.lin_footer_bookmark)
        {
            Intent intent=new Intent(context,HomeActivity.class);
            intent.putExtra("action","show_bookmark");
            startActivity(intent);
            finish();
        }
        if (v.getId()==R.id.lin_footer_contact)
        {
            // Uses ACTION_CALL, which places the call directly instead of opening the dialer.
            startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + Main.PHONE)));
        }
    }

    /**
     * Clears the list and rebuilds it: first a header row made from the basket_row layout with
     * column captions, then one row for each basket entry with the current code in ascending
     * kindex order. Then it fills or hides the totals panel. Each entry's ad is looked up by
     * adver_index, and the first match supplies the title and the count per unit.
     */
    private void listBasket()
    {
        //region variable
        int total_cost=0;
        int total_shipment=0;
        //endregion

        //region header
        LinearLayout lin_basket=(LinearLayout)findViewById(R.id.lin_basket);
        lin_basket.removeAllViews();
        View row_header=getLayoutInflater().inflate(R.layout.basket_row,lin_basket,false);
        Routins.applyTypeface((ViewGroup)row_header,Routins.getTypeface(this));
        ((TextView)row_header.findViewById(R.id.txt_cost)).setText(R.string.cost);
        ((TextView)row_header.findViewById(R.id.txt_price)).setText(R.string.price);
        ((TextView)row_header.findViewById(R.id.txt_dcount)).setText(R.string.dcount);
        ((TextView)row_header.findViewById(R.id.txt_title)).setText(R.string.title);
        row_header.findViewById(R.id.lin_back).setBackgroundResource(R.color.border);
        lin_basket.addView(row_header);
        //endregion

        List<Basket> basket_list=db.searchBasket("where (code='" + code + "') order by kindex asc");
        for (int i=0;i<basket_list.size();i++)
        {
            final Basket basket=basket_list.get(i);

            //region find adver
            List<Adver> adver_list=db.searchAdver("where (kindex='" + basket.adver_index + "')", false);
            final Adver adver=adver_list.get(0);
            //endregion

            //region basket
            View row=getLayoutInflater().inflate(R.layout.basket_row,lin_basket,false);
            Routins.applyTypeface((ViewGroup)row,Routins.getTypeface(this));
            ((TextView)row.findViewById(R.id.txt_dcount)).setText(String.valueOf(basket.dcount * adver.dcount));
            ((TextView)row.findViewById(R.id.txt_title)).setText(adver.title);

            // Integer arithmetic: price 12000 with discount 10 gives 12000 - 1200 = 10800. The
            // division truncates, so 999 with 5 gives 999 - 49 = 950.
            int price=basket.price - (basket.price * basket.discount / 100);
            ((TextView)row.findViewById(R.id.txt_price)).setText(NumberFormat.getInstance(Locale.ENGLISH).format(price));

            // With price 10800, ad count 3 and basket count 2, the row cost is 64800.
            int cost=(price * adver.dcount) * basket.dcount;
            ((TextView)row.findViewById(R.id.txt_cost)).setText(NumberFormat.getInstance(Locale.ENGLISH).format(cost));

            total_cost+=cost;
            // Shipment is charged per basket unit: 500 × 2 = 1000.
            total_shipment+=(basket.shipment * basket.dcount);

            // A tap opens the ad and finishes this screen.
            row.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context,ViewAdverActivity.class);
                    intent.putExtra("kindex",basket.adver_index);
                    startActivity(intent);
                    finish();
                }
            });
            // Archived orders ignore long presses. In the open basket, the shared menu's two
            // buttons are bound to this row before the menu is shown, so they always act on the
            // row pressed last.
            row.findViewById(R.id.lin_back).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (code>0)
                    {
                        return true;
                    }

                    findViewById(R.id.lin_view_adver).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent=new Intent(context,ViewAdverActivity.class);
                            intent.putExtra("kindex",basket.adver_index);
                            startActivity(intent);
                            findViewById(R.id.lin_menu).setVisibility(View.GONE);
                            finish();
                        }
                    });
                    findViewById(R.id.lin_remove_basket).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removal needs the network; otherwise only a toast is shown and the
                            // menu stays open.
                            if (Routins.isNetworkAvailable(context))
                            {
                                remove_basket_task=new RemoveBasketTask();
                                remove_basket_task.execute(basket.kindex);
                            }
                            else
                            {
                                Main.showToast(activity,getString(R.string.no_internet));
                            }
                        }
                    });
                    findViewById(R.id.lin_menu).setVisibility(View.VISIBLE);
                    return true;
                }
            });
            lin_basket.addView(row);
            //endregion
        }

        //region total
        if (basket_list.size()>0)
        {
            //region header
            LinearLayout lin_total=(LinearLayout)findViewById(R.id.lin_total);
            // Cleared first, so repeated calls do not stack old total rows.
            lin_total.removeAllViews();
            //endregion

            //region cost
            View row_cost=getLayoutInflater().inflate(R.layout.data_row,lin_total,false);
            Routins.applyTypeface((ViewGroup)row_cost,Routins.getTypeface(this));
            ((TextView)row_cost.findViewById(R.id.txt_title)).setText(R.string.sum);
            String cost=NumberFormat.getInstance(Locale.ENGLISH).format(total_cost) + " " + getString(R.string.tuman);
            ((TextView)row_cost.findViewById(R.id.txt_value)).setText(cost);
            lin_total.addView(row_cost);
            //endregion

            //region shipment
            if (total_shipment>0)
            {
                View row_shipment=getLayoutInflater().inflate(R.layout.data_row,lin_total,false);
                Routins.applyTypeface((ViewGroup)row_shipment,Routins.getTypeface(this));
                ((TextView)row_shipment.findViewById(R.id.txt_title)).setText(R.string.shipment_price);
                String shipment=NumberFormat.getInstance(Locale.ENGLISH).format(total_shipment) + " " + getString(R.string.tuman);
                ((TextView)row_shipment.findViewById(R.id.txt_value)).setText(shipment);
                lin_total.addView(row_shipment);
            }
            //endregion

            //region total
            View row_total=getLayoutInflater().inflate(R.layout.data_row,lin_total,false);
            Routins.applyTypeface((ViewGroup)row_total,Routins.getTypeface(this));
            ((TextView)row_total.findViewById(R.id.txt_title)).setText(R.string.total);
            String total=NumberFormat.getInstance(Locale.ENGLISH).format(total_cost + total_shipment) + " " + getString(R.string.tuman);
            ((TextView)row_total.findViewById(R.id.txt_value)).setText(total);
            lin_total.addView(row_total);
            //endregion

            lin_total.setVisibility(View.VISIBLE);
            lin_basket.setVisibility(View.VISIBLE);
            findViewById(R.id.txt_no_basket).setVisibility(View.GONE);
        }
        else if (basket_list.size()==0)
        {
            // An empty basket also hides the order button, so nothing can be ordered.
            findViewById(R.id.lin_total).setVisibility(View.GONE);
            findViewById(R.id.lin_basket).setVisibility(View.GONE);
            findViewById(R.id.btn_basket_order).setVisibility(View.GONE);
            findViewById(R.id.txt_no_basket).setVisibility(View.VISIBLE);
        }
        //endregion
    }
}
