/*
 * Feeds a list view with rows built from AdverData entries that callers place in the public
 * adver_array. getView inflates the row layout only when no recycled view is offered, caches the
 * child views in a holder kept as the view's tag, and then rebinds title, stock label, icon,
 * sell-kind badge, divider and option buttons from the entry at that position. Recycled rows keep
 * their old state, so each of these views gets its visibility set on every bind.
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

class AdverAdapter extends BaseAdapter {
    /**
     * Callers add or remove entries directly; getCount, getItem and getView all index into it by
     * position.
     */
    public final List<AdverData> adver_array = new ArrayList<AdverData>(0);
    private final Context context;
    private final LayoutInflater inflater;

    private class AdverHolder {
        LinearLayout lin_options;
        LinearLayout lin_border;
        LinearLayout lin_options_line;
        TextView txt_title;
        TextView txt_exists_count;
        ImageView img_icon;
        ImageView img_sell_kind;
        ImageView img_share;
        ImageView img_delete;
    }

    AdverAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return adver_array.size();
    }

    @Override
    public Object getItem(int position) {
        return adver_array.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final AdverData data = adver_array.get(position);

        AdverHolder holder;
        // A null convertView means there is no row to reuse, so the layout is inflated and its
        // children cached; otherwise the holder stored as the tag is reused, skipping the lookups
        // and font setup.
        if (convertView == null) {
            holder = new AdverHolder();
            view = inflater.inflate(R.layout.adver_row, null);
            holder.lin_options = view.findViewById(R.id.lin_options);
            holder.lin_border = view.findViewById(R.id.lin_border);
            holder.lin_options_line = view.findViewById(R.id.lin_options_line);
            holder.txt_title = view.findViewById(R.id.txt_title);
            holder.txt_exists_count = view.findViewById(R.id.txt_exists_count);
            holder.img_icon = view.findViewById(R.id.img_icon);
            holder.img_sell_kind = view.findViewById(R.id.img_sell_kind);
            holder.img_share = view.findViewById(R.id.img_share);
            holder.img_delete = view.findViewById(R.id.img_delete);

            // Fonts are set only when the row is created and stay on the views through reuse.
            Routins.setFont(this.context, holder.txt_title);
            Routins.setFont(this.context, holder.txt_exists_count);

            view.setTag(holder);
        } else {
            holder = (AdverHolder) convertView.getTag();
        }
        holder.txt_title.setText(data.title);
        // The stock label shows only when options are hidden and exists_count is exactly 0; an
        // entry with exists_count 3, or any entry with options shown, hides it.
        if (!data.show_options) {
            if (data.exists_count == 0)
                holder.txt_exists_count.setVisibility(View.VISIBLE);
            else
                holder.txt_exists_count.setVisibility(View.GONE);
        } else {
            holder.txt_exists_count.setVisibility(View.GONE);
        }
        if (data.icon != null)
            holder.img_icon.setImageBitmap(data.icon);
        else
            holder.img_icon.setImageResource(R.drawable.pic_large);

        if (data.sell_kind == 1)
            holder.img_sell_kind.setVisibility(View.VISIBLE);
        else
            holder.img_sell_kind.setVisibility(View.GONE);

        // All three views are hidden first, so a recycled row cannot keep them visible from an
        // earlier entry.
        holder.lin_options.setVisibility(View.GONE);
        holder.lin_border.setVisibility(View.GONE);
        holder.lin_options_line.setVisibility(View.GONE);
        // The border separates rows, so the last one gets none: with 5 entries, positions 0 to 3
        // show it and position 4 does not.
        if (position < adver_array.size() - 1)
            holder.lin_border.setVisibility(View.VISIBLE);

        if (data.show_options) {
            holder.lin_options.setVisibility(View.VISIBLE);
            holder.lin_options_line.setVisibility(View.VISIBLE);

            // When a callback is null the listener is cleared, so a reused row cannot fire the
            // previous entry's action.
            if (data.delete_callback != null)
                holder.img_delete.setOnClickListener(data.delete_callback);
            else
                holder.img_delete.setOnClickListener(null);

            if (data.share_callback != null)
                holder.img_share.setOnClickListener(data.share_callback);
            else
                holder.img_share.setOnClickListener(null);
        }

        return view;
    }
}
