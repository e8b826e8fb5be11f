/*
 * Shows one locally stored image with a caption, both passed in the intent extras, styled by the
 * theme held in Main.theme.
 */
package ir.peltador;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.File;

public class ViewImageActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView, or the inflated views would keep the
        // default style.
        if (Main.theme.equals("blue"))
            setTheme(R.style.them_blue);
        else if (Main.theme.equals("red"))
            setTheme(R.style.theme_red);

        String url = getIntent().getStringExtra("image");
        String des = getIntent().getStringExtra("description");

        setContentView(R.layout.view_image_activity);
        TouchImageView img_main = (TouchImageView) findViewById(R.id.img_main);
        // When no file exists at the given path, the zoomable image view simply stays empty and
        // only the caption is shown.
        File f = new File(url);
        if(f.exists())
            img_main.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));

        ((TextView)findViewById(R.id.txt_desc)).setText(des);

        Routins.applyTypeface(Routins.getParentView(findViewById(R.id.txt_desc)), Routins.getTypeface(this));

    }

    @Override
    public void onResume() {
        // This runs on every resume, so returning to this screen also plays the pull animation.
        overridePendingTransition(R.anim.pull_in_activity, R.anim.pull_out_activity);
        super.onResume();
    }

}
