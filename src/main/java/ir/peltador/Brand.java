/*
 * Plain data holder for a brand: title, image string, kindex, sort position and an optional icon.
 */
package ir.peltador;

import android.graphics.Bitmap;

class Brand
{
    //region Variable
    String title="";
    String image="";
    int kindex=0;
    int sort_index=0;
    Bitmap icon=null;
    //endregion
}
