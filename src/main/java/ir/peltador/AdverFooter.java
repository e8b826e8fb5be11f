/*
 * Builds a strip of tappable tiles, one for each TitleValue entry, where tapping a tile opens
 * ViewAdverActivity with that entry's kindex. The three-argument constructor inflates the footer
 * layout, adds a grid_row tile per entry into lin_main, and then applies the app typeface to the
 * whole tree. When the network is available and an entry's data id is nonzero, a background task
 * loads the tile icon from a cached file, downloading it first if absent. The context field is
 * cleared on detach, so tasks that finish later skip their view update.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class AdverFooter extends LinearLayout {
    private Context context;

    public AdverFooter(Context context) {
        super(context);
        this.context = context;
    }

    public AdverFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * contx must be an Activity, since tiles are inflated through its layout inflater; the footer
     * layout is inflated before the loop because lin_main comes from it.
     */
    public AdverFooter(final Context contx, AttributeSet attributes, final TitleValue[] footer_data) {
        super(contx, attributes);
        context = contx;

        inflate(this.context, R.layout.adver_footer, this);
        for (TitleValue item : footer_data) {
            View grid_view = ((Activity) contx).getLayoutInflater().inflate(R.layout.grid_row, null);
            grid_view.findViewById(R.id.lin_back).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(contx, ViewAdverActivity.class);
                    intent.putExtra("kindex", item.kindex);
                    contx.startActivity(intent);
                }
            });

            grid_view.findViewById(R.id.txt_value).setVisibility(View.VISIBLE);
            ((TextView) grid_view.findViewById(R.id.txt_value)).setText(item.title);
            ((TextView) grid_view.findViewById(R.id.txt_title)).setText(item.value);
            ((ImageView) grid_view.findViewById(R.id.img_icon)).setImageBitmap(item.icon);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A 20-pixel right margin spaces neighbouring tiles.
            layoutParams.setMargins(0, 0, 20, 0);
            grid_view.setLayoutParams(layoutParams);

            LinearLayout lin_main = findViewById(R.id.lin_main);
            lin_main.addView(grid_view);

            // Entries with data 0 keep the item.icon set above and never start a download.
            if (Routins.isNetworkAvailable(context)) {
                if (item.data != 0) {
                    new DownloadAdverIconTask((ImageView) grid_view.findViewById(R.id.img_icon)).execute(item.data);
                }
            }
        }
        // The typeface is applied after the loop, so it also reaches every tile added there.
        ViewGroup view_group = Routins.getParentView(findViewById(R.id.lin_main));
        Typeface typeface = Routins.getTypeface(contx);
        Routins.applyTypeface(view_group, typeface);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Nulling context here is what onPostExecute checks to skip updating a detached view.
        context = null;
    }

    public void hideFooter() {
        findViewById(R.id.lin_special_title).setVisibility(GONE);
        findViewById(R.id.scroll_special).setVisibility(GONE);
    }

    public void showFooter() {
        findViewById(R.id.lin_special_title).setVisibility(VISIBLE);
        findViewById(R.id.scroll_special).setVisibility(VISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadAdverIconTask extends AsyncTask<Integer, Integer, Bitmap> {
        private final ImageView im;

        DownloadAdverIconTask(ImageView im) {
            this.im = im;
        }

        @Override
        protected Bitmap doInBackground(Integer... ids) {
            // The cache name is the id plus "_resize.jpg", so id 12 maps to adver/12_resize.jpg
            // under the media path; when that file already exists, the download is skipped.
            File file = new File(Main.MEDIA_PATH + "/adver/" + ids[0] + "_resize.jpg");
            if (!file.exists())
                Routins.downloadFile("http://www.storefront.example/admin/adver/" + ids[0] + "_resize.jpg", file.getAbsolutePath());
            // decodeFile returns null if the file is missing or cannot be decoded, and in that
            // case the tile keeps its current icon.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // The footer has been detached, so the result is dropped.
            if (context == null) return;

            if (bm != null)
                this.im.setImageBitmap(bm);
        }
    }
}
