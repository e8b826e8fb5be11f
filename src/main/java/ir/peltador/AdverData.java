/*
 * Per-row model for AdverAdapter; the delete and share listeners are attached only while
 * show_options is true.
 */
package ir.peltador;

import android.graphics.Bitmap;
import android.view.View;

class AdverData {
    String title = "";
    String price_desc = "";
    String price_second_desc = "";
    Bitmap icon = null;
    View.OnClickListener delete_callback = null;
    View.OnClickListener share_callback = null;
    boolean show_options = false;
    int kindex = 0;
    int sell_kind = 0;
    int image = 0;
    int exists_count = 0;
    int price = 0;
}
