/*
 * Simple holder pairing a title and value with an optional icon, click callback and ints.
 */
package ir.peltador;

import android.graphics.Bitmap;
import android.view.View;

class TitleValue {
    String title = "";
    String value = "";
    Bitmap icon = null;
    View.OnClickListener callback = null;
    int kindex = 0;
    int data = 0;
    int data_second = 0;
}
