package nl.pelnotia.boardgamestats.adapters;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.statistics.StatsHashMap;

/**
 * Adapter for the insights screen; it keeps per-player counters and the game and player lists in
 * the order chosen by activeGameSort and activePlayerSort.
 */
public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final InsightsActivity mActivity;

	private CounterHashMap<Long, Counter> playerPlaysCount, playerWinCount, playerGameCount;
	private CounterHashMap<Long, Counter> playerEstTotalPlayTime;
	private StatsHashMap<Long, String> playerNames;
	private StatsHashMap<Long, BigDecimal> playerWinPercentage;
	private StatsHashMap<Long, Integer> playerDaysPlayed;

	private ArrayList<PlayCounts> sortedGames;
	private ArrayList<Long> sortedPlayerIds;
	private int locationCount, playCount, pIndex;
	private int recordedMinutes, playMinutes;
	private HashSet<String> playDates;

	/**
	 * Sort codes persist through shared preferences; player sort 3 is win percentage and game sort
	 * 1 is play count.
	 */
	private int activePlayerSort = 3;
	private int activeGameSort = 1;

	private boolean deepstatsActive = false;

	/**
	 * Shows recorded minutes next to estimated minutes, since the two totals can differ.
	 */
	private void showDetailedTimePlayed() {
		String recTimeDesc = mActivity.getString(R.string.recorded_label) + " " + AppUtils.formatTotalTime(mActivity, recordedMinutes, false, false);
		String estTimeDesc = mActivity.getString(R.string.estimated_label) + " " + AppUtils.formatTotalTime(mActivity, playMinutes, false, false);
		AppUtils.displayAlert(mActivity, mActivity.getString(R.string.option_total_time_played),	recTimeDesc + "\n" + estTimeDesc, mActivity.getString(R.string.alert_OK), null);
	}

	private void sortGames() {
		// The choice is saved before sorting, so it is stored even when the code matches no branch
		// below and the list keeps its order.
		AppUtils.setSharedPreferenceInt(mActivity,"prefInsightsActiveGameSort", activeGameSort);

		// Games without stats go last; the rest go by longest estimated play time, then most
		// plays, then sortable name.
		final Comparator<PlayCounts> playTimeComparator = new Comparator<PlayCounts>() {
			@Override
			public int compare(PlayCounts a, PlayCounts b) {

				BGSGameStats statsA = statsForGames.get(a.objectId);
				BGSGameStats statsB = statsForGames.get(b.objectId);

				if (statsA == null) {
					if(statsB == null)
						return 0;
					else return 1;
				}  else if (statsB == null) {
					return -1;
				} else {
					// A and B are swapped here so that the ascending Integer.compare gives
					// descending order.
					int ptA = statsB.getEstimatedTotalDurationMin();
					int ptB = statsA.getEstimatedTotalDurationMin(); // inverted because we use descending order

					if (ptA == ptB){
						if(b.playCount == a.playCount) { // even number of plays
							return collator.compare(AppUtils.sortableName(a.name,articles), AppUtils.sortableName(b.name,articles));
						} else{
							return Integer.compare(b.playCount, a.playCount); // most played first
						}
					} else{ // uneven numbers of playtime
						return Integer.compare(ptA, ptB); // longest playtime first
					}
				}
			}
		};

		// Game sort codes: 0 name, 1 plays, 2 detail column, 3 locations, 4 players.
		if(activeGameSort == 0) {
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					return  collator.compare(AppUtils.sortableName(a.name,articles), AppUtils.sortableName(b.name,articles));
				}
			});
		} else if(activeGameSort == 1) {
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					if(b.playCount == a.playCount) {
						// Equal play counts fall back to play time only with deep stats on;
						// otherwise the name decides.
						if(deepstatsActive)
							return playTimeComparator.compare(a,b);
						else
							return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
					} else
						return Integer.compare(b.playCount, a.playCount); // most played first
				}
			});
		} else if(activeGameSort == 3) {
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					if(b.locationCount == a.locationCount) {
						return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
					} else
						return Integer.compare(b.locationCount, a.locationCount); // most locations first
				}
			});
		} else if(activeGameSort == 2) {
			// Detail column 0 sorts by play time, 5 by number of play dates, 6 by rating, and 1 to
			// 4 by a cost figure.
			int detailColumnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0);

			if(detailColumnOption == 0) {
				Collections.sort(sortedGames, playTimeComparator);
			} else {

			if(detailColumnOption == 5) { // played amount
				Collections.sort(sortedGames, new Comparator<PlayCounts>() {
					@Override
					public int compare(PlayCounts a, PlayCounts b) {
						BGSGameStats statsA = statsForGames.get(a.objectId);
						BGSGameStats statsB = statsForGames.get(b.objectId);

						if (statsA == null) {
							if (statsB == null)
								return 0;
							else
								return 1;
						} else if (statsB == null) {
							return -1;
						} else {
							List<String> datesA = statsA.getPlayDates();
							List<String> datesB = statsB.getPlayDates();
							int countA = datesA.size();
							int countB = datesB.size();

							if (countA == countB) {
								return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
							} else {
								return Integer.compare(countB, countA); // most played first
							}
						}
					}
				});
			} else if(detailColumnOption == 6) { // rating
				Collections.sort(sortedGames, new Comparator<PlayCounts>() {
					@Override
					public int compare(PlayCounts a, PlayCounts b) {
						BGSGameStats statsA = statsForGames.get(a.objectId);
						BGSGameStats statsB = statsForGames.get(b.objectId);

						Game gameA = statsA == null ? null : statsA.getGame(mActivity);
						Game gameB = statsB == null ? null : statsB.getGame(mActivity);

						if(gameA == null) {
							if(gameB == null)
								return 0;
							else return 1;
						} else if(gameB == null) {
							return -1;
						} else {
							BigDecimal rA = gameA.getMyRating();
							BigDecimal rB = gameB.getMyRating();

							// A missing rating counts as 0, so unrated games sort after any
							// positive rating.
							if(rA == null) rA = new BigDecimal(0);
							if(rB == null) rB = new BigDecimal(0);

							if (rA.equals(rB))
								return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
							else
								return rB.compareTo(rA); // highest rating first
						}
					}
				});
			} else {
				Collections.sort(sortedGames, new Comparator<PlayCounts>() {
					@Override
					public int compare(PlayCounts a, PlayCounts b) {
						BGSGameStats statsA = statsForGames.get(a.objectId);
						BGSGameStats statsB = statsForGames.get(b.objectId);

						BigDecimal dA;
						BigDecimal dB;

						if (statsA == null) {
							if (statsB == null)
								return 0;
							else
								return 1;
						} else if (statsB == null) {
							return -1;
						} else {
							dA = null;
							dB = null;
							if (detailColumnOption == 1) { // cost per play
								dA = statsA.getCostPerPlay();
								dB = statsB.getCostPerPlay();
							} else if (detailColumnOption == 2) { // per hour
								dA = statsA.getCostPerHour();
								dB = statsB.getCostPerHour();
							} else if (detailColumnOption == 3) { // per player
								dA = statsA.getCostPerPlayer();
								dB = statsB.getCostPerPlayer();
							} else if (detailColumnOption == 4) { // per playerHour
								dA = statsA.getCostPerPlayerHour();
								dB = statsB.getCostPerPlayerHour();
							}
							// An unknown cost sorts as 1000. It goes after every cheaper game,
							// ties with a cost of exactly 1000 and goes before anything costlier.
							if (dA == null) dA = new BigDecimal(1000); // move unknown to the end
							if (dB == null) dB = new BigDecimal(1000);
							// Ascending, so the cheapest comes first. With no name tie-break,
							// equal costs keep their previous order because Collections.sort is
							// stable.
							return dA.compareTo(dB);
						}
					}
				});
			}
			}
		} else if(activeGameSort == 4) {
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					BGSGameStats statsA = statsForGames.get(a.objectId);
					BGSGameStats statsB = statsForGames.get(b.objectId);

					if(statsA == null) {
						if(statsB == null)
							return 0;
						else
							return 1;
					} else if(statsB == null) {
						return -1;
					} else {

						// Swapped for descending order, as in the play time comparator.
						int numA = statsB.getNamedPlayerCount() + statsB.getAnonymousPlayerCount();
						int numB = statsA.getNamedPlayerCount() + statsA.getAnonymousPlayerCount(); //reversed for descending

						if (numA == numB)
							return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
						else
							return Integer.compare(numA, numB); // most players first
					}
				}
			});
		}
	}

	private void sortPlayers() {
		AppUtils.setSharedPreferenceInt(mActivity,"prefInsightsActivePlayerSort", activePlayerSort);

		// pIndex is reset on every sort and is set again only for sorts 1 and 2.
		pIndex = 0;

		if(activePlayerSort == 0) {
			sortedPlayerIds = playerNames.getKeysOrderedByValues(new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return collator.compare(a, b);
				}
			});
		} else if(activePlayerSort == 1) {
			sortedPlayerIds = playerPlaysCount.getKeysOrderedByValuesDesc();
			setPIndexBasedOn(playerPlaysCount);
		} else if(activePlayerSort == 2) {
			sortedPlayerIds = playerGameCount.getKeysOrderedByValuesDesc();
			setPIndexBasedOn(playerGameCount);
		} else if(activePlayerSort == 4) {
			sortedPlayerIds = playerWinCount.getKeysOrderedByValuesDesc();
		} else if(activePlayerSort == 3) {
			sortedPlayerIds = playerWinPercentage.getKeysOrderedByValuesDesc();
		} else if(activePlayerSort == 5) {
			int detailColumnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsPlayerDetailColumnOption", 0);
			// With deep stats off, the detail option is ignored and the average win chance always
			// decides.
			if (!deepstatsActive || detailColumnOption == 0) { // if disabled or option 0 selected -> sort by average win chance
				// The sort below works in place on al, which is also sortedPlayerIds. The name
				// order from this copy only seeds the stable sort.
				final ArrayList<Long> al= new ArrayList<>(playerNames.getKeysOrderedByValuesDesc());
				sortedPlayerIds = al;

				final Comparator<Long> playerWinPercentageComparator = new Comparator<Long>() {
					@Override
					public int compare(Long pA, Long pB) {
						int winPA = playerPlaysMinusIgnoredAndNoWinLoseCount.get(pA).getValue();
						int winPB = playerPlaysMinusIgnoredAndNoWinLoseCount.get(pB).getValue();

						BigDecimal wCA = playerWinChanceSum.get(pA);
						BigDecimal wCB = playerWinChanceSum.get(pB);

						// A player with no counted plays gets 0 instead of a division by zero. For
						// example, a sum of 250 over 3 plays gives 83.33.
						BigDecimal avgWCA = winPA == 0 ? BigDecimal.ZERO : wCA.divide(new BigDecimal(winPA), 2, RoundingMode.HALF_UP);
						BigDecimal avgWCB = winPB == 0 ? BigDecimal.ZERO : wCB.divide(new BigDecimal(winPB), 2, RoundingMode.HALF_UP);
						// Only whole percentages are compared, so 83.33 and 83.90 tie and the play
						// count decides.
						int ddwcA = avgWCA.intValue(); // intValue -> round down
						int ddwcB = avgWCB.intValue();
						if (ddwcA == ddwcB) { // equal average win chance
							int plAmA = playerPlaysCount.get(pA).getValue();
							int plAmB = playerPlaysCount.get(pB).getValue();
							if (plAmA == plAmB) { // equal playamount
								// then names will decide
								String cplx1 = playerNames.get(pA);
								String cplx2 = playerNames.get(pB);
								return collator.compare(cplx1, cplx2);
							} else
								return Integer.compare(plAmB, plAmA);
						} else
							return Integer.compare(ddwcB, ddwcA);
					}
				};

				Collections.sort(al,playerWinPercentageComparator);
			} else {
				// Options other than 1 and 2 leave sortedPlayerIds as it was.
				if(detailColumnOption == 1) { // most est play minutes
					sortedPlayerIds = playerEstTotalPlayTime.getKeysOrderedByValuesDesc();
				} else if(detailColumnOption == 2) { // most days with plays
					sortedPlayerIds = playerDaysPlayed.getKeysOrderedByValuesDesc();
				}
			}
		}
	}
}
