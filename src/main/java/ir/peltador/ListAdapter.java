/*
 * List adapter that shows a title, an optional value and an optional icon for each TitleValue in
 * array, which the caller fills. Rows reuse their views through a Holder stored in the view tag;
 * the value text is hidden when empty and the icon is hidden when null.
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

class ListAdapter extends BaseAdapter {
    /**
     * Filled directly by the caller; each position's id is the position itself.
     */
    public final List<TitleValue> array;
    private final Context context;
    private final LayoutInflater inflater;

    ListAdapter(Context ctx) {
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
        // A row is inflated and fonts are set only when there is no view to recycle; recycled rows
        // keep their holder.
        if (convertView == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.list_row, null);
            holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
            holder.txt_value = (TextView) view.findViewById(R.id.txt_value);
            holder.img_icon = (ImageView) view.findViewById(R.id.img_icon);
            Routins.setFont(context, holder.txt_title);
            Routins.setFont(context, holder.txt_value);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        holder.txt_title.setText(entry.title);

        // entry.value must not be null, since its length is read; an empty value hides the field.
        if (entry.value.length() > 0) {
            holder.txt_value.setText(entry.value);
            holder.txt_value.setVisibility(View.VISIBLE);
        } else {
            holder.txt_value.setVisibility(View.GONE);
        }

        // Visibility is set in both branches, so a recycled row that showed an icon or value hides
        // it again for an entry without one.
        if (entry.icon != null) {
            holder.img_icon.setImageBitmap(entry.icon);
            holder.img_icon.setVisibility(View.VISIBLE);
        } else {
            holder.img_icon.setVisibility(View.GONE);
        }

        return view;
    }

    private class Holder {
        TextView txt_title, txt_value;
        ImageView img_icon;
    }
}
