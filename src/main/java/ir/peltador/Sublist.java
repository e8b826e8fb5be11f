/*
 * Holds one sublist entry's title, image, parent link, order and bitmap icon.
 */
package ir.peltador;

import android.graphics.Bitmap;

class Sublist {

    String title = "";

    String image = "";

    int kindex = 0;

    int parent_sublist = 0;

    int sort_index = 0;

    Bitmap icon = null;
}
