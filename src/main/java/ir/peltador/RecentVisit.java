/*
 * Holds a kindex and an adver_index, both starting at 0.
 */
package ir.peltador;

class RecentVisit {
	public int kindex = 0;
	public int adver_index = 0;
}
