package ir.peltador;

/**
 * Plain branch record; fields default to empty text and zero.
 */
class Branch
{
    //region Variable
    String title="";
    int kindex=0;
    int sort_index=0;
    //endregion
}
