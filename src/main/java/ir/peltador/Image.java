/*
 * Links an image kindex to the advertisement whose kindex is adver_index.
 */
package ir.peltador;

class Image {
    int kindex, adver_index;

    Image() {
        kindex = 0;
        adver_index = 0;
    }
}
