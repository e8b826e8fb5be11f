/*
 * Supplies list rows from TitleValue entries, inflating sublist_row only when no recycled view is
 * given and caching its child views in a Holder stored as the view's tag. Callers fill the public
 * array directly. getView sets the title, shows the price area with the row's click listener only
 * when one exists, and switches between icon and plain background by whether an icon bitmap is
 * set.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class SublistAdapter extends BaseAdapter {

    /**
     * Callers add and remove rows here directly; count and items are read from it on each call.
     */
    public final List<TitleValue> array = new ArrayList<>(0);

    private final Context ctx;
    private final LayoutInflater mInflater;

    SublistAdapter(Context c)
    {
        ctx = c;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return array.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when earlier rows are inserted or removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        View rowview = convertView;

        TitleValue row = array.get(position);
        if (rowview == null) {
            holder = new Holder();
            // Inflated without a parent, so the root's layout params are dropped; the annotation
            // silences that lint warning.
            rowview = mInflater.inflate(R.layout.sublist_row, null);

            holder.lin_back_sublist = (LinearLayout) rowview.findViewById(R.id.lin_back_sublist);
            holder.lin_price = (LinearLayout) rowview.findViewById(R.id.lin_price);
            holder.img_icon = (ImageView) rowview.findViewById(R.id.img_icon);
            holder.txt_title = (TextView) rowview.findViewById(R.id.txt_title);
            Routins.setFont(ctx, holder.txt_title, Main.FONT_FARSI);

            rowview.setTag(holder);
        }
        else
            holder = (Holder) rowview.getTag();

        holder.txt_title.setText(row.title);
        // Both branches set visibility because a recycled view may still show the previous row's
        // state.
        if (row.callback != null) {
            holder.lin_price.setVisibility(View.VISIBLE);
            holder.lin_price.setOnClickListener(row.callback);
        } else
            holder.lin_price.setVisibility(View.GONE);

        if (row.icon != null) {
            holder.img_icon.setImageBitmap(row.icon);
            holder.img_icon.setVisibility(View.VISIBLE);
            // Resource id 0 removes the background drawable.
            holder.lin_back_sublist.setBackgroundResource(0);
        }
        if (row.icon == null) {
            holder.lin_back_sublist.setBackgroundResource(R.drawable.back_list_row);
            holder.img_icon.setVisibility(View.GONE);
        }

        return rowview;
    }

    private class Holder {
        LinearLayout lin_back_sublist;
        LinearLayout lin_price;
        ImageView img_icon;
        TextView txt_title;
    }
}
