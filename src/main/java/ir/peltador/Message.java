/*
 * Plain holder for one message's text, date, image name, index, status and decoded picture,
 * defaulting to empty or zero.
 */
package ir.peltador;

import android.graphics.Bitmap;

class Message {
    String description,
            cdate,
            image;
    int kindex,
            status;
    Bitmap pic;

    Message() {
        description = "";
        cdate = "";
        image = "";
        kindex = 0;
        status = 0;
        pic = null;
    }
}
