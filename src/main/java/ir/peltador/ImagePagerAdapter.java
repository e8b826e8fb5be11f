/*
 * Pager adapter that turns an array of image file names into pages, loading each one from the
 * media folder chosen by folder: "adver" or, for any other value, "news". A file already on disk
 * is decoded straight away; a missing one shows a placeholder and, when online, DownloadImage
 * fetches it in the background and sets the bitmap once decoded.
 */
package ir.peltador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

class ImagePagerAdapter extends PagerAdapter {
    private final String images[];
    private final Context context;
    private final LayoutInflater inflater;
    private final String folder;

    ImagePagerAdapter(Context ctx, String images[], String folder) {
        this.images = images;
        this.context = ctx;
        this.folder = folder;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page view that instantiateItem returned as the page object.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view = inflater.inflate(R.layout.image_adapter, container, false);

        ImageView im = (ImageView) view.findViewById(R.id.image);

        // An empty name adds the page with the layout's default image and starts no download.
        if (images[position].length() > 0) {
            File image;
            if (folder.equals("adver")) {
                image = new File(Main.MEDIA_PATH + "/adver/" + images[position]);
            } else {
                image = new File(Main.MEDIA_PATH + "/news/" + images[position]);
            }
            if (image.exists()) {
                im.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
            } else if (!image.exists()) {
                // show a placeholder until the image has been downloaded
                im.setImageResource(R.drawable.pic_large);
                if (Routins.isNetworkAvailable(context)) {
                    new DownloadImage(im).execute(images[position]);
                }
            }
        }

        // Each page view is returned as its own key, which isViewFromObject relies on.
        container.addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    /**
     * Canonical paths resolve ".." and links, and the added separator keeps a sibling folder from
     * matching; an IOException counts as outside.
     */
    private static boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadImage extends AsyncTask<String, Integer, Bitmap> {
        private final ImageView im;

        DownloadImage(ImageView im) {
            this.im = im;
        }

        /**
         * Downloads into the same local folder instantiateItem checked; a name that resolves
         * outside that folder returns null, so the placeholder stays.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            if (context == null) return null;
            File image = new File("");

            if (folder.equals("adver")) {
                image = new File(Main.MEDIA_PATH + "/adver/" + params[0]);
                if (!isInsideFolder(image, new File(Main.MEDIA_PATH + "/adver"))) return null;
                Routins.downloadFile("http://www.catalog.example/admin/" + folder + "/" + params[0], image.getAbsolutePath());
            } else if (!folder.equals("adver")) {
                image = new File(Main.MEDIA_PATH + "/news/" + params[0]);
                if (!isInsideFolder(image, new File(Main.MEDIA_PATH + "/news"))) return null;
                Routins.downloadFile("http://www.catalog.example/admin/" + folder + "/" + params[0], image.getAbsolutePath());
            }

            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // and onPostExecute then leaves the placeholder in place.
            return BitmapFactory.decodeFile(image.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (context == null) return;
            if (result != null) {
                this.im.setImageBitmap(result);
            }
        }
    }
}
