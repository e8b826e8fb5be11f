/*
 * Grid adapter that shows a title and an icon for each TitleValue in array, which the caller fills
 * before setting the adapter. Rows reuse their views through a Holder kept in the view tag, and an
 * entry with no icon shows the pic_large drawable instead.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class GridAdapter extends BaseAdapter {
    /**
     * Filled directly by the caller; the list order is the grid order, and getItemId returns the
     * position.
     */
    public final List<TitleValue> array;
    private final Context context;
    private final LayoutInflater inflater;

    GridAdapter(Context ctx) {
        array = new ArrayList<>(0);
        context = ctx;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleValue entry = array.get(position);
        final Holder holder;
        View view;
        // A new row is inflated and given the font only when there is no view to recycle; recycled
        // rows keep their holder and font.
        if (convertView == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.grid_row, null);
            holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
            holder.img_icon = (ImageView) view.findViewById(R.id.img_icon);
            Routins.setFont(context, holder.txt_title);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        holder.txt_title.setText(entry.title);

        // Both branches set the image, so a recycled cell never keeps the previous entry's icon.
        if (entry.icon != null) {
            holder.img_icon.setImageBitmap(entry.icon);
        } else {
            holder.img_icon.setImageResource(R.drawable.pic_large);
        }

        return view;
    }

    private class Holder {
        TextView txt_title;
        ImageView img_icon;
    }
}
