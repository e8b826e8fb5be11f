/*
 * Mutable holder for one sublist entry's strings and integers, defaulting to empty and zero.
 */
package ir.peltador;

class SublistData {
    String title = "";
    String value = "";
    String prefix = "";
    String hint = "";

    int kindex = 0;
    int sublist_index = 0;
    int important = 0;
    int kind = 0;
    int sort_index = 0;
}
