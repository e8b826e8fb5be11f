/*
 * Plain data holder for a news item: four text fields and three integers, defaulting to empty or
 * zero.
 */
package ir.peltador;

public class News {
    String note = "",
            des = "",
            d1 = "",
            smalldes = "";
    int kindex = 0,
        sort_index = 0,
        kind = 0;
}
