/*
 * Lists past orders: the query groups basket rows with a code above 0 into one list entry per
 * order code, labelled with a status text or a date and with the titles of that order's ads, one
 * per line. Tapping an entry opens BasketActivity with that code, which shows the order read-only.
 * The database opens in onCreate and closes in onDestroy, and the same one-second runnable as in
 * BasketActivity swaps the header title while offline.
 */
package ir.peltador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class BasketArchiveActivity extends AppCompatActivity{

    //region Variable
    private final Handler handler=new Handler();
    private Context context=this;
    private TableMain db;
    //endregion

    //region runnable
    private final Runnable runnable_connection=new Runnable() {
        @Override
        public void run() {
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
                if (tag==null || tag.length()==0)
                {
                    findViewById(R.id.txt_header_title).setTag(((TextView)findViewById(R.id.txt_header_title)).getText().toString());
                }
                ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.no_internet);
            }
            handler.postDelayed(this,1000);
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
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
        db.open();
        //endregion

        //region action
        setContentView(R.layout.basket_archive_activity);
        ((TextView)findViewById(R.id.txt_header_title)).setText(R.string.basket_archive);

        // Each entry's kindex holds the order code, so a click maps the list position straight to
        // an order number.
        final ListAdapter adapter=new ListAdapter(context);
        ((ListView)findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(context,BasketActivity.class);
                intent.putExtra("code",adapter.array.get(position).kindex);
                startActivity(intent);
            }
        });
        // One result row per order code, ascending.
        List<Basket> basket_list=db.searchBasket("where (code>'0') group by code order by code asc,kindex desc");
        for (int i=0;i<basket_list.size();i++)
        {
            TitleValue titleValue=new TitleValue();
            titleValue.kindex=basket_list.get(i).code;
            // Statuses 1 to 4 map to string resources, and status 5 shows the cdate part before
            // the first "-"; any other status leaves the value as the new TitleValue set it.
            if (basket_list.get(i).status==1)
            {
                titleValue.value=getString(R.string.status1);
            }
            if (basket_list.get(i).status==2)
            {
                titleValue.value=getString(R.string.status2);
            }
            if (basket_list.get(i).status==3)
            {
                titleValue.value=getString(R.string.status3);
            }
            if (basket_list.get(i).status==4)
            {
                titleValue.value=getString(R.string.status4);
            }
            if (basket_list.get(i).status==5)
            {
                titleValue.value=basket_list.get(i).cdate.split("-")[0];
            }
            titleValue.title="";
            StringBuilder stringBuilder=new StringBuilder();
            // A second query per order fetches all its rows so every ad title is listed, not just
            // the grouped row.
            List<Basket> basket_list2=db.searchBasket("where (code='" + basket_list.get(i).code + "') order by kindex asc");
            for (int j=0;j<basket_list2.size();j++)
            {
                if (j>0)
                {
                    stringBuilder.append("\n");
                }

                List<Adver> adver_list=db.searchAdver("where (kindex='" + basket_list2.get(j).adver_index + "')", false);
                stringBuilder.append(adver_list.get(0).title);
            }
            titleValue.title=stringBuilder.toString();
            adapter.array.add(titleValue);
        }
        ((ListView)findViewById(R.id.listview)).setAdapter(adapter);
        // The empty message is only ever shown here and is never hidden again.
        if (basket_list.size()==0)
        {
            findViewById(R.id.txt_no_basket_archive).setVisibility(View.VISIBLE);
        }
        handler.post(runnable_connection);
        //endregion

        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)),Routins.getTypeface(this));
    }

    @Override
    public void onResume()
    {
        overridePendingTransition(R.anim.pull_in_activity,R.anim.pull_out_activity);
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Stops the polling before the database closes and clears the context.
        handler.removeCallbacks(runnable_connection);
        db.close();
        context=null;
        super.onDestroy();
    }

    public void onClick(View v)
    {
        if (v.getId()==R.id.img_back)
        {
            onBackPressed();
        }
    }
}
