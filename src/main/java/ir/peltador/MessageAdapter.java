/*
 * List adapter that shows each Message in array as a row with a rounded app icon, the description
 * and the date. When a message has a decoded picture, the row also shows a tappable image that
 * opens ViewImageActivity with the stored image path and the description. Rows are recycled
 * through a Holder kept in the view's tag. The owning activity replaces or edits array directly
 * and then calls notifyDataSetChanged.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class MessageAdapter extends BaseAdapter {

    /**
     * Public and reassigned by MessageActivity; getCount and getView read the current list on
     * every call.
     */
    public List<Message> array = new ArrayList<>(0);
    private final Context context;
    private final LayoutInflater inflater;
    private Bitmap icon;

    MessageAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Decoded and rounded once in the constructor and shared by every row.
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        icon = Routins.getRoundedCornerBitmap(context, icon);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int i) {
        return array.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift after a row is removed.
        return i;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(final int i, View row, ViewGroup parent) {
        final Message message = array.get(i);
        Holder holder;
        // Inflates and sets fonts only for new rows; recycled rows reuse the views stored in their
        // tag.
        if (row == null) {
            holder = new Holder();
            row = inflater.inflate(R.layout.message_row, null);
            holder.img_icon = (ImageView) row.findViewById(R.id.img_icon);
            holder.img_pic = (ImageView) row.findViewById(R.id.img_pic);
            holder.txt_description = (TextView) row.findViewById(R.id.txt_description);
            holder.txt_cdate = (TextView) row.findViewById(R.id.txt_cdate);

            Routins.setFont(context, holder.txt_description);
            Routins.setFont(context, holder.txt_cdate);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        holder.txt_description.setText(message.description);
        holder.txt_cdate.setText(message.cdate);
        holder.img_icon.setImageBitmap(icon);

        // A recycled row may still show another message's picture, so the image is hidden whenever
        // pic is null.
        if (message.pic != null) {
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, ViewImageActivity.class);
                    // Builds the path from the image name in the same message folder that the
                    // downloads write to.
                    intent.putExtra("image", Main.MEDIA_PATH + "/message/" + message.image);
                    intent.putExtra("description", message.description);
                    context.startActivity(intent);
                }
            });
            holder.img_pic.setImageBitmap(message.pic);
            holder.img_pic.setVisibility(View.VISIBLE);
        }
        else {
            holder.img_pic.setVisibility(View.GONE);
        }

        return row;
    }

    private class Holder {
        ImageView img_icon, img_pic;
        TextView txt_description, txt_cdate;
    }
}
