package ir.peltador;

/**
 * Local bookmark record: its own kindex and the adver it points to.
 */
class Bookmark
{
    //region Variable
    public int kindex=0;
    public int adver_index=0;
    //endregion
}
