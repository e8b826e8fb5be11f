/*
 * Callback that receives a progress value as an Integer.
 */
package ir.peltador;

interface ProgressInterface {

    void setProgress(Integer progress);
}
