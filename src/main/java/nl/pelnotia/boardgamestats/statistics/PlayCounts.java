/*
 * Plain mutable holder of play, win, game, location and ignored tallies, with a name and an object
 * id.
 */
package nl.pelnotia.boardgamestats.statistics;

public class PlayCounts {

	public int playCount;
	public int winCount;
	public int realWinCount;
	public String name;
	public int gameCount;
	public int locationCount;
	
	public Long objectId;

	public int ignoredCount;

}
