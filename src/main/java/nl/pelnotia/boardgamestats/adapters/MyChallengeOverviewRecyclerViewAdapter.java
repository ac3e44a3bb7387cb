/*
 * Drives a RecyclerView list that shows one challenge: a header row with the name, description,
 * dates, status, progress bar, suggestions, sort control and filter chips, then one row per game,
 * then a footer that sums up exclusions. The constructor and setData copy the filter settings from
 * the challenge and call sortGames, which fills sortedGames from calcs. getItemCount,
 * getItemViewType and onBindViewHolder all index into that list, with positions shifted by one for
 * the header. The sort menu stores the chosen method in shared preferences and in the challenge
 * metadata, then re-sorts and rebinds. generateBBCode renders the same data as forum markup, and
 * setSharing switches the list into a trimmed mode without animations, suggestions or exclude
 * buttons.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.ChallengeOverviewFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

public class MyChallengeOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Preference key that holds the last sort method the user picked. It is read back as the
	 * default for any challenge whose metadata has no recognised sortKey.
	 */
	private static final String CHALLENGE_GAMES_SORT_METHOD_PREF = "challengeGamesSortMethod";
	/**
	 * Sort method codes. These values are stored in shared preferences, so renumbering them
	 * changes how saved choices are read back. The name method leaves calcs.sortedGames in the
	 * order it already has.
	 */
	private static final int SORT_CHALLENGE_GAMES_NAME = 0;
	public static final int SORT_CHALLENGE_GAMES_PLAYS_ASC = 1;
	public static final int SORT_CHALLENGE_GAMES_PLAYS_DESC = 2;
	private static final int SORT_CHALLENGE_GAMES_RECENT_PLAY = 3;
	private static final int SORT_CHALLENGE_GAMES_COMPLETION = 4;
	/**
	 * View type codes returned by getItemViewType and dispatched in onCreateViewHolder. A new
	 * value needs a branch there, or onCreateViewHolder throws.
	 */
	private static final int TYPE_CHALLENGE_HEADER = 0;
	private static final int TYPE_CHALLENGE_GAME = 1;
	private static final int TYPE_CHALLENGE_GAME_SMALL = 2;
	private static final int TYPE_CHALLENGE_FOOTER = 3;
	private static final int TYPE_CHALLENGE_GAME_ALPHABET = 4;

	private final Activity mActivity;
	private final ChallengeOverviewFragment mFragment;
	/**
	 * Not final because setData swaps in a reloaded challenge.
	 */
	private Challenge mChallenge;
	/**
	 * Null while the calculations are still loading. In that case sortGames leaves sortedGames
	 * empty, so only the header and footer rows exist, and game-row code that reads calcs without
	 * a null check is never reached.
	 */
	private Challenge.ChallengeCalculations calcs;
	/**
	 * Ids of games whose rows get the highlight colour; null when the caller passed no ids.
	 */
	private List<Long> mFocusGameIds;
	/**
	 * Today as a yyyyMMdd integer, so day comparisons with the challenge dates are plain integer
	 * comparisons in which a later calendar day always gives a larger number.
	 */
	private final int todayYmd;
	/**
	 * Locale.US keeps the output to ASCII digits, so Integer.parseInt can read it whatever the
	 * device locale is.
	 */
	private final SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private final ChallengeOverviewFragment.OnChallengeFragmentInteractionListener mListener;
	private boolean isSharing = false;
	/**
	 * Ids of games whose progress bar has already been drawn once. Later binds pass false as the
	 * animate flag, so scrolling a row back into view does not replay its animation.
	 */
	private HashSet<Long> renderedGameIds = new HashSet<>();
	/**
	 * Same role as renderedGameIds, but for the header's challenge bar.
	 */
	private boolean renderedChallengeBar = false;
	/**
	 * For alphabet challenges this holds one entry per letter group, in group order, with null
	 * where no game matched. For other types it holds every game from calcs in the current sort
	 * order.
	 */
	private ArrayList<Game> sortedGames;
	private List<Game> suggestions = null;
	/**
	 * Overwritten in the constructor, first from the preference and then from the challenge's
	 * sortKey.
	 */
	private int gamesSortMethod = SORT_CHALLENGE_GAMES_NAME;
	/**
	 * Set by sortGames only for alphabet challenges; it stays null otherwise, and the
	 * alphabet-only code paths depend on it being filled.
	 */
	private String[] letterGroups = null;
	/**
	 * Display density, passed to drawProgressBar for sizing.
	 */
	private final float densityMultiplier;
	/**
	 * Copies of the challenge's play filters, read when the header filter bar is built. setData
	 * refreshes them together with the challenge.
	 */
	private List<String> filteredPlayerUuids;
	private List<String> filteredLocationUuids;
	private List<Integer> filteredPlayerCounts;
	private boolean playerAndFilter;
	private boolean playerExactFilter;
	private List<FilterRuleTag> tagRulesAnd;

	/**
	 * Maps an adapter position to a game. Position 0 is the header, so position 1 maps to
	 * sortedGames index 0. The result can also be null inside the list, for an alphabet letter
	 * that has no game.
	 */
	private Game getItemAtIndex(int position) {
		if (position < 1) {
			return null;
		}
		return sortedGames.get(position - 1);
	}

	/**
	 * Uses the same one-position offset as getItemAtIndex: position n shows the first character of
	 * letterGroups[n-1]. A position past the number of groups gives an empty string. letterGroups
	 * must be loaded, which sortGames does only for alphabet challenges.
	 */
	private String getLetterAtIndex(int position) {
		if (position > letterGroups.length) {
			return "";
		}
		return letterGroups[position - 1].substring(0, 1);
	}

	/**
	 * Captures the day and the display density once, copies the filter settings, picks the sort
	 * method, loads suggestions and finally sorts. The activity must be attached to a window,
	 * because its window manager supplies the display metrics.
	 */
	public MyChallengeOverviewRecyclerViewAdapter(
		Activity activity, ChallengeOverviewFragment fragment, Challenge challenge,
		long[] focusGameIds, Challenge.ChallengeCalculations calcs, ChallengeOverviewFragment.OnChallengeFragmentInteractionListener mListener
	) {
		mActivity = activity;
		mFragment = fragment;
		mChallenge = challenge;
		this.calcs = calcs;
		this.mListener = mListener;
		// Converts the primitive array into a list so binding can test membership with contains.
		if (focusGameIds != null) {
			mFocusGameIds = new ArrayList<>();
			for (long focusGameId : focusGameIds) {
				mFocusGameIds.add(focusGameId);
			}
		}
		Date today = new Date();
		// Computed once, so an adapter that stays alive past midnight keeps comparing dates
		// against the earlier day.
		todayYmd = Integer.parseInt(ymdFormat.format(today));
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityMultiplier = metrics.density;
		filteredPlayerUuids = Challenge.getFilteredPlayerUuids(this.mChallenge);
		filteredLocationUuids = Challenge.getFilteredLocationUuids(this.mChallenge);
		filteredPlayerCounts = Challenge.getFilteredPlayerCounts(this.mChallenge);
		playerAndFilter = Challenge.getFilteredPlayerAndFilter(this.mChallenge);
		playerExactFilter = Challenge.getFilteredPlayerExactFilter(this.mChallenge);
		tagRulesAnd = Challenge.getPlayTagFilter(this.mChallenge);
		// The global preference (default 0, the name sort) applies first. A recognised sortKey in
		// this challenge's metadata then overrides it, so a choice stored per challenge wins over
		// the last global choice. An unknown key keeps the preference value.
		gamesSortMethod = AppUtils.getSharedPreferenceInt(activity, CHALLENGE_GAMES_SORT_METHOD_PREF, 0);
		{
			String sortKey = (String)AppUtils.valueForKeyInMetaData("sortKey",challenge.getMetaData());
			if (sortKey != null) {
				if (sortKey.equals("name")) {
					gamesSortMethod = SORT_CHALLENGE_GAMES_NAME;
				} else if (sortKey.equals("playCountAsc")) {
					gamesSortMethod = SORT_CHALLENGE_GAMES_PLAYS_ASC;
				} else if (sortKey.equals("playCountDesc")) {
					gamesSortMethod = SORT_CHALLENGE_GAMES_PLAYS_DESC;
				} else if (sortKey.equals("recentPlay")) {
					gamesSortMethod = SORT_CHALLENGE_GAMES_RECENT_PLAY;
				} else if (sortKey.equals("completionDate")) {
					gamesSortMethod = SORT_CHALLENGE_GAMES_COMPLETION;
				}
			}
		}
		// Read here and again in setData; the header shows them only when not sharing.
		suggestions = mChallenge.suggestedNextGames();

		// Must run after gamesSortMethod is settled, because the comparator reads it on every
		// comparison.
		sortGames();
	}

	/**
	 * Shows the custom filter's summary in a read-only dialog with only an OK button.
	 */
	private void showCustomFilterSummary(String title, FilterDefinition filterDefinition, View view) {
		new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(filterDefinition.filterSummary(mActivity))
			.setPositiveButton(R.string.alert_OK, null)
			.create()
			.show();

	}

	/**
	 * Excluding does not remove anything. It adds a new game entry flagged dontInclude, saves the
	 * challenge, pushes it to the cloud when sync is on, and asks the fragment to reload. This
	 * adapter's own lists are not touched here.
	 */
	private void excludeGame(Game game, DialogInterface dialogInterface, int i) {
		Challenge.ChallengeGame excludeGame = mChallenge.addGameInstance();
		excludeGame.setGame(game);
		excludeGame.setDontInclude(true);
		mChallenge.saveToDatabase(mActivity);
		if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
			AppUtils.getCloudSyncer(mActivity).saveChallengeToCloud(mChallenge, true);
		}
		mFragment.reloadChallenge();
	}

	/**
	 * Asks for confirmation before excluding; only the positive button calls excludeGame, and
	 * cancel does nothing.
	 */
	private void confirmExcludeGame(Game game, View view) {
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.exclude_button)
			.setMessage(R.string.alert_exclude_game_from_challenge_message)
			.setPositiveButton(R.string.exclude_button, (dialogInterface, i) -> excludeGame(game, dialogInterface, i))
			.setNegativeButton(R.string.alert_cancel_button, null)
			.create()
			.show();
	}

	/**
	 * Rebuilds sortedGames from scratch each time it is called, so the old list reference is
	 * dropped. With null calcs the list stays empty and getItemCount returns 2.
	 */
	private void sortGames() {
		sortedGames = new ArrayList<>();
		if (calcs == null) {
			return;
		}
		// Alphabet challenges keep the letter group order instead of sorting. Each group string is
		// tested for the uppercased first character of a game's sortable name, computed with the
		// locale's article list. The first matching game in calcs order claims the group, and a
		// group with no match gets a null placeholder, so the list length always equals the group
		// count.
		if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
			letterGroups = mChallenge.loadLetterGroups(mActivity);
			String[] articles = AppUtils.articlesForSorting(mActivity);
			for (String letter : letterGroups) {
				boolean foundGame = false;
				for (Game game : calcs.sortedGames) {
					if (letter.contains(AppUtils.sortableName(game.getName(), articles).toUpperCase(Locale.ROOT).substring(0, 1))) {
						sortedGames.add(game);
						foundGame = true;
						break;
					}
				}
				if (!foundGame) {
					sortedGames.add(null);
				}
			}
			return;
		}
		// Other types start from the calcs order, which the name sort leaves unchanged.
		sortedGames.addAll(calcs.sortedGames);

		if (gamesSortMethod != SORT_CHALLENGE_GAMES_NAME) {
			// The comparator assumes playCountPerGame has an entry for every game in the list,
			// because it calls getValue on the lookup result without a check.
			Collections.sort(sortedGames, new Comparator<Game>() {
				@Override
				public int compare(Game game1, Game game2) {
					int played1 = calcs.playCountPerGame.get(game1.getId()).getValue();
					int played2 = calcs.playCountPerGame.get(game2.getId()).getValue();
					Date lastPlay1 = calcs.lastPlayPerGame.get(game1.getId());
					Date lastPlay2 = calcs.lastPlayPerGame.get(game2.getId());
					// For cost-per-play challenges, least and most sort by progress toward each
					// game's required play count, in thousandths of a percent. For example, 3
					// plays of a required 4 gives 300000 / 4 = 75000, and a required count of 0
					// counts as done at 100000.
					if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY && (gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_ASC || gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_DESC)) {
						Integer status1 = calcs.requiredPlayCountPerGame.get(game1.getId());
						Integer status2 = calcs.requiredPlayCountPerGame.get(game2.getId());
						// Games without a required play count end up last in either direction
						int percent1 = (gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_ASC ? Integer.MAX_VALUE : Integer.MIN_VALUE);
						int percent2 = percent1;
						// Tie-breaker for equal progress. Ascending puts the smaller required
						// count first and descending the larger, so two games at half progress, 1
						// of 2 and 2 of 4, come out as 2 then 4 ascending and 4 then 2 descending.
						int defaultRequiredCount = (gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_ASC ? Integer.MIN_VALUE : Integer.MAX_VALUE);

						if (status1 != null) {
							if (status1 == 0) {
								percent1 = 100000;
							} else {
								percent1 = (100000 * played1) / status1;
							}
						}
						if (status2 != null) {
							if (status2 == 0) {
								percent2 = 100000;
							} else {
								percent2 = (100000 * played2) / status2;
							}
						}
						int comp;
						if (gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_ASC) {
							comp = Integer.compare(percent1, percent2);
						} else {
							comp = Integer.compare(percent2, percent1);
						}
						if (comp == 0) {
							if (gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_ASC) {
								int requiredCount1 = (status1 != null ? status1 : defaultRequiredCount);
								int requiredCount2 = (status2 != null ? status2 : defaultRequiredCount);
								return Integer.compare(requiredCount1, requiredCount2);
							} else {
								int requiredCount1 = (status2 != null ? status2 : defaultRequiredCount);
								int requiredCount2 = (status1 != null ? status1 : defaultRequiredCount);
								return Integer.compare(requiredCount1, requiredCount2);
							}
						} else {
							return comp;
						}
					}
					// Least plays first. Ties return 0, and Collections.sort is stable, so tied
					// games keep their calcs order.
					if (gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_ASC) {
						return Integer.compare(played1, played2);
					}
					// For plays and period challenges the completion method sorts the same way as
					// most plays.
					if ((gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_DESC) || ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) && gamesSortMethod == SORT_CHALLENGE_GAMES_COMPLETION)) {
						return Integer.compare(played2, played1);
					}
					// Most recent play first; games with no last play go to the end, and two such
					// games count as equal.
					if (gamesSortMethod == SORT_CHALLENGE_GAMES_RECENT_PLAY) {
						if ((lastPlay1 == null) && (lastPlay2 == null)) {
							return 0;
						}
						if (lastPlay1 == null) {
							return 1;
						}
						if (lastPlay2 == null) {
							return -1;
						}
						return lastPlay2.compareTo(lastPlay1);
					}
					// Completion order: most plays first. Among equal counts the earlier last play
					// comes first, and a game with no last play goes before any dated game.
					if (gamesSortMethod == SORT_CHALLENGE_GAMES_COMPLETION) {
						final int comp = Integer.compare(played2, played1);
						if (comp == 0) {
							if ((lastPlay1 == null) && (lastPlay2 == null)) {
								return 0;
							}
							if (lastPlay1 == null) {
								return -1;
							}
							if (lastPlay2 == null) {
								return 1;
							}

							return lastPlay1.compareTo(lastPlay2);
						} else {
							return comp;
						}
					}
					// Only reached for a method code no branch handles; the name sort never gets
					// here because the comparator is skipped for it.
					return 0;
				}
			});
		}
	}

	/**
	 * Builds forum markup from the current sortedGames, so the text follows the on-screen sort
	 * order. It reads calcs without a null check, so it expects loaded calculations, and for
	 * alphabet challenges it also needs letterGroups.
	 */
	public String generateBBCode() {
		StringBuilder text = new StringBuilder();
		// value2 sets the star count: per game for star types, or the total play target for plays
		// challenges.
		int playCount = mChallenge.getValue2();
		if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
			// One line per letter group, indexed the same as sortedGames: the bold letter, a star
			// if the game has a last play, the linked name, and the date or the not-played text.
			// An empty group gets only a no-star mark.
			for (int i = 0; i < letterGroups.length; i++) {
				text.append("[b][c]");
				text.append(letterGroups[i].substring(0, 1));
				text.append("[/c][/b]: ");
				Game game = sortedGames.get(i);
				if (game == null) {
					text.append(":nostar:\n");
				} else {
					Date lastPlay = calcs.lastPlayPerGame.get(game.getId());
					text.append((lastPlay == null ? ":nostar: " : ":star: "));
					String name = AppUtils.removeEmojisFromString(game.getName()).trim();
					// The name is wrapped in a thing link only when getBggId is set and nonzero.
					if (game.getBggId() != null && game.getBggId() != 0) {
						name = "[thing=" + game.getBggId() + "]" + name + "[/thing]";
					}
					text.append(name);
					text.append(" – ");
					text.append(lastPlay == null ? mFragment.getString(R.string.not_played_yet) : dateFormatter.format(lastPlay));
					text.append("\n");
				}
			}
		} else {
			// Only default and standard challenges draw a star grid per game.
			boolean useStars = ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_DEFAULT) || (mChallenge.getType() == Challenge.CHALLENGE_TYPE_STANDARD));
			// Width of the highest play count, used to align the play count column
			int countWidth = ("" + calcs.playCountPerGame.getValues().stream().max(Comparator.comparing((Counter counter) -> counter.getValue())).orElse(new Counter(0)).getValue()).length();
			text.append("[c]");
			// Plays challenges first draw one star per target play, filled up to totalPlayCount.
			// With a target of 100 or less a line ends every 10 stars. Above 100, a line ends
			// every 20 stars with an extra space after every 10th, and every 200th star adds a
			// blank line when more stars follow. For example, with a target of 150, star 10 gets a
			// space and star 20 a newline.
			if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
				for (int i = 1; i <= playCount; i++) {
					text.append((calcs.totalPlayCount >= i ? ":star: " : ":nostar: "));
					if (((playCount <= 100) && (i % 10) == 0) || ((i % 20) == 0)) {
						text.append("\n");
					} else if ((playCount > 100) && ((i % 10) == 0)) {
						text.append(" ");
					}
					if (((i % 200) == 0) && (playCount > i)) {
						text.append("\n");
					}
				}
				// The numeric summary line appears only when the target is above 10.
				if (playCount > 10) {
					text.append("\n" + calcs.totalPlayCount + " played\n");
				}
				text.append("\n");
			}
			// Name column width for the star grid: the longest trimmed name plus one, capped at
			// 24. For example, names of 10 and 15 characters give 16.
			int longestName = 24;
			if (useStars) {
				int maxCount = 0;
				for (Game game : sortedGames) {
					String name = AppUtils.removeEmojisFromString(game.getName()).trim();
					maxCount = Math.max(name.length(), maxCount);
				}
				maxCount++;
				if (maxCount < 24) {
					longestName = maxCount;
				}
			}
			if (useStars || (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS)) {
				for (Game game : sortedGames) {
					int gameCount = calcs.playCountPerGame.get(game.getId()).getValue();
					String name = AppUtils.removeEmojisFromString(game.getName()).trim();
					// Truncates to longestName minus one characters plus an ellipsis, so the
					// visible length equals longestName.
					if (useStars && (name.length() > longestName)) {
						name = name.substring(0, (longestName - 1)) + "…";
					}
					String linkedName = name;
					if (game.getBggId() != null && game.getBggId() != 0) {
						linkedName = "[thing=" + game.getBggId() + "]" + name + "[/thing]";
					}
					if (useStars) {
						text.append(linkedName);
						// Pads from the visible name length through longestName inclusive, so
						// there is always at least one space. A 15-character name in a 16 column
						// gets 2 spaces. The thing link tags are not counted because they do not
						// display.
						for (int i = name.length(); i <= longestName; i++) {
							text.append(" ");
						}
						for (int i = 1; i <= playCount; i++) {
							if (gameCount >= i) {
								text.append(":star: ");
							} else {
								text.append(":nostar: ");
							}
						}
					} else {
						// Non-star rows put a right-padded count column before the name. If the
						// highest count is 12, countWidth is 2: "3x" gets 2 + 2 - 2 = 2 spaces and
						// "12x" gets 1 space. The spacing string holds 17 spaces, which limits how
						// wide countWidth can get.
						String counts = gameCount + "x";
						String spacing = "                 ";
						text.append(counts);
						text.append(spacing.substring(0, ((countWidth + 2) - counts.length())));
						text.append(linkedName);
					}
					text.append("\n");
				}
			}
			text.append("[/c]");
		}
		return text.toString();
	}

	/**
	 * Lets callers read the sort method currently in effect, which may come from the preference,
	 * the metadata or the menu.
	 */
	public int getGamesSortMethod() {
		return gamesSortMethod;
	}

	/**
	 * Header plus games plus footer. When sharing a non-alphabet challenge with more than 25
	 * games, the count is 27: the header, the first 25 games and the footer. The footer shows the
	 * limit message under that same condition.
	 */
	@Override
	public int getItemCount() {
		if (isSharing && (sortedGames.size() > 25 && (mChallenge.getType() != Challenge.CHALLENGE_TYPE_ALPHABET))) {
			return 27;
		}
		return sortedGames.size() + 2;
	}

	/**
	 * Header first and footer last. Game rows depend on the challenge type: plays and period
	 * challenges use small rows without a per-game bar, alphabet challenges use letter rows with
	 * an exclude button, and every other type uses full rows with a progress bar.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_CHALLENGE_HEADER;
		}
		if (position == getItemCount() - 1) {
			return TYPE_CHALLENGE_FOOTER;
		}
		if ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) || (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD)) {
			return TYPE_CHALLENGE_GAME_SMALL;
		}
		if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
			return TYPE_CHALLENGE_GAME_ALPHABET;
		}
		return TYPE_CHALLENGE_GAME;
	}

	/**
	 * Returns the live list object, which is replaced on every sortGames call, so a caller that
	 * holds on to it keeps a stale list.
	 */
	public List<Game> getSortedGames() {
		return sortedGames;
	}

	/**
	 * Caches the header's view lookups once per inflated header, so rebinding does not search the
	 * layout again.
	 */
	public class ChallengeHeaderViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mChallengeShareHeader;
		public final TextView mChallengeName;
		public final TextView mChallengeStatus;
		public final TextView mChallengeType;
		public final TextView mChallengeDescription;
		public final View mChallengeDates;
		public final View mChallengeFromDates;
		public final TextView mStartDateLabel;
		public final TextView mStartDateValue;
		public final TextView mEndDateLabel;
		public final TextView mEndDateValue;
		public final View mChallengeProgress;
		public final View mChallengeProgressBar;
		public final View mChallengeProgressTime;
		public final TextView mGameListHeader;
		public final Button mSortButton;
		public final ImageButton mSortDropdownButton;
		public final View filterSeparator;
		public final View filterBar;
		public final View mChallengeSummary;
		public final TextView mSuggestions;
		public final View collectionSeparator;
		public final View collectionFilter;
		public final TextView collectionFilterText;

		public ChallengeHeaderViewHolder(View view) {
			super(view);
			mView = view;
			mChallengeShareHeader = view.findViewById(R.id.challengeShareHeader);
			mChallengeName = view.findViewById(R.id.challengeName);
			mChallengeStatus = view.findViewById(R.id.challengeStatus);
			mChallengeType = view.findViewById(R.id.challengeType);
			mChallengeDescription = view.findViewById(R.id.challengeDescription);
			mChallengeDates = view.findViewById(R.id.challengeDates);
			mChallengeFromDates = view.findViewById(R.id.challengeFromDates);
			mStartDateLabel = view.findViewById(R.id.challengeStartLabel);
			mStartDateValue = view.findViewById(R.id.challengeStartDate);
			mEndDateLabel = view.findViewById(R.id.challengeEndLabel);
			mEndDateValue = view.findViewById(R.id.challengeEndDate);
			mChallengeProgress = view.findViewById(R.id.challengeProgress);
			mChallengeProgressBar = view.findViewById(R.id.challengeProgressBar);
			mChallengeProgressTime = view.findViewById(R.id.challengeProgressTime);
			mGameListHeader = view.findViewById(R.id.gameListHeader);
			mSortButton = view.findViewById(R.id.sortButton);
			mSortDropdownButton = view.findViewById(R.id.sortDropwdownButton);
			filterSeparator = view.findViewById(R.id.filterSeparator);
			filterBar = view.findViewById(R.id.filterBarChallengeOverview);
			mChallengeSummary = view.findViewById(R.id.challengeSummary);
			mSuggestions = view.findViewById(R.id.suggestions);
			collectionSeparator = view.findViewById(R.id.collectionSeparator);
			collectionFilter = view.findViewById(R.id.collectionFilter);
			collectionFilterText = view.findViewById(R.id.gamesFilterLabel);
		}

		@Override
		public String toString() {
			return super.toString() + " 'ChallengeHeaderViewHolder'";
		}
	}

	/**
	 * Base holder for all game rows. The alphabet and full game holders extend it, so
	 * onBindViewHolder's small-row branch handles all three kinds and then checks for the
	 * subclasses.
	 */
	public class ChallengeGameSmallViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final ImageView mGameImage;
		public final TextView mGameName;
		public final TextView mPlayCount;
		public final TextView mLastPLay;
		public final View gameRow;

		public ChallengeGameSmallViewHolder(View view) {
			super(view);
			mView = view;
			mGameImage = view.findViewById(R.id.gameImage);
			mGameName = view.findViewById(R.id.gameName);
			mPlayCount = view.findViewById(R.id.playCount);
			mLastPLay = view.findViewById(R.id.lastPlay);
			gameRow = view.findViewById(R.id.gameRow);
		}

		@Override
		public String toString() {
			return super.toString() + " 'ChallengeGameSmallViewHolder'";
		}
	}

	/**
	 * Adds the letter label and the exclude button on top of the small row fields.
	 */
	public class ChallengeGameAlphabetViewHolder extends ChallengeGameSmallViewHolder {
		public final TextView mAlphabetLetter;
		public final Button mExcludeButton;

		public ChallengeGameAlphabetViewHolder(View view) {
			super(view);
			mAlphabetLetter = view.findViewById(R.id.alphabetLetter);
			mExcludeButton = view.findViewById(R.id.excludeButton);
		}

		@Override
		public String toString() {
			return super.toString() + " 'ChallengeGameAlphabetViewHolder'";
		}
	}

	/**
	 * gameId is set on each bind and passed to drawProgressBar along with the holder itself.
	 */
	public class ChallengeGameViewHolder extends ChallengeGameSmallViewHolder {
		public Long gameId = null;
		public final View mGameProgress;
		public final View mGameProgressBar;

		public ChallengeGameViewHolder(View view) {
			super(view);
			mGameProgress = view.findViewById(R.id.gameProgress);
			mGameProgressBar = view.findViewById(R.id.gameProgressBar);
		}

		@Override
		public String toString() {
			return super.toString() + " 'ChallengeGameViewHolder'";
		}
	}

	public class ChallengeFooterViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mFooterLabel;

		public ChallengeFooterViewHolder(View view) {
			super(view);
			mView = view;
			mFooterLabel = view.findViewById(R.id.footerLabel);
		}
	}

	/**
	 * Dispatches on the holder class. The game branch tests the base small holder, so the alphabet
	 * and full game holders land there too and are handled inside it.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ChallengeHeaderViewHolder) {
			ChallengeHeaderViewHolder headerHolder = (ChallengeHeaderViewHolder)holder;
			// value1 is the number of games the challenge counts; zero is treated as all listed
			// games.
			int gamesCount = mChallenge.getValue1();
			if (gamesCount == 0) {
				gamesCount = sortedGames.size();
			}
			headerHolder.mChallengeName.setText(mChallenge.getName());
			if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
				String description = String.format(mActivity.getString(R.string.challenge_description_format_plays), mChallenge.getValue2());
				headerHolder.mChallengeType.setText(description);
				String more = String.format(mActivity.getString(R.string.record_x_plays), mChallenge.getValue2());
				if (calcs != null && calcs.includedCount > 0) {
					more += " " + String.format(mActivity.getString(R.string.challenge_from_n_games), calcs.includedCount);
				}
				if (mChallenge.getHardcore()) {
					more += ", " + mActivity.getString(R.string.no_changes_allowed);
				}
				if (mChallenge.getNewToMeOnly()) {
					more += ", " + mActivity.getString(R.string.new_to_me);
				}
				headerHolder.mChallengeDescription.setText(more);
			} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
				headerHolder.mChallengeType.setText(mActivity.getString(R.string.challenge_type_cost_per_play_challenge));
				// value2 holds the target amount in hundredths. It is divided by 100 to two
				// decimals with half-up rounding, so 250 becomes 2.50, then formatted with the
				// locale's separators and exactly two fraction digits.
				BigDecimal dec = (new BigDecimal(mChallenge.getValue2())).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
				NumberFormat amountFormatter = NumberFormat.getNumberInstance();
				amountFormatter.setMaximumFractionDigits(2);
				amountFormatter.setMinimumFractionDigits(2);
				headerHolder.mChallengeDescription.setText(
					mActivity.getString(R.string.challenge_bring_cost_down_to_amount_per_play_prefix)
					+ " " + amountFormatter.format(dec)
					+ " " + mActivity.getString(R.string.challenge_bring_cost_down_to_amount_per_play_postfix)
				);
				headerHolder.mChallengeFromDates.setVisibility(View.GONE);
			} else {
				// A generic description built from both values; the type branches below may
				// replace it.
				int typeFormat = (mChallenge.getHardcore() ? R.string.challenge_description_hardcore_format : R.string.challenge_description_format);
				String description = String.format(mActivity.getString(typeFormat), mChallenge.getValue1(), mChallenge.getValue2());
				if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
					description = mActivity.getString(R.string.next_hindex_challenge);
				} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) {
					description = mActivity.getString(R.string.challenge_type_play_every_day);
				} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
					description = mActivity.getString(R.string.challenge_type_alphabet_challenge);
					if (mChallenge.getHardcore()) {
						description += " – " + mActivity.getString(R.string.hardcore);
					}
				} else {
					// A value1 of zero switches to the text for playing every game a number of
					// times.
					if (mChallenge.getValue1() == 0) {
						description = String.format(mActivity.getString(R.string.challenge_description_format_plays_each), mChallenge.getValue2());
					}
				}
				headerHolder.mChallengeType.setText(description);
				if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) {
					headerHolder.mChallengeDescription.setText(mActivity.getString(R.string.challenge_explanation_play_every_day));
				} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
					headerHolder.mChallengeDescription.setText(mActivity.getString(mChallenge.getHardcore() ? R.string.challenge_explanation_alphabet_hardcore : R.string.challenge_explanation_alphabet));
				} else {
					// Picks among four texts by singular or plural game count and singular or
					// plural play count, for example one game once, or several games several
					// times.
					int bodyformat = (gamesCount == 1 ? (mChallenge.getValue2() == 1 ? R.string.play_m_game_n_time_each : R.string.play_m_game_n_times_each) : (mChallenge.getValue2() == 1 ? R.string.play_m_games_n_time_each : R.string.play_m_games_n_times_each));
					String body = String.format(mActivity.getString(bodyformat), gamesCount, mChallenge.getValue2());
					if (mChallenge.getHardcore()) {
						body += ", " + mActivity.getString(R.string.no_changes_allowed);
					}
					if (mChallenge.getNewToMeOnly()) {
						body += ", " + mActivity.getString(R.string.new_to_me);
					}
					headerHolder.mChallengeDescription.setText(body);
				}
			}
			// A missing start date is replaced in the challenge object itself with the earliest
			// date, because the formatting below needs a value. The end date is used without such
			// a guard, so it must already be set.
			if (mChallenge.getStartDate() == null) {
				mChallenge.setStartDate(Challenge.earliestDate());
			}
			// Extreme dates stand for open-ended bounds and change which date rows are shown.
			boolean unlimitedStart = Challenge.isExtremeDate(mChallenge.getStartDate());
			boolean unlimitedEnd = Challenge.isExtremeDate(mChallenge.getEndDate());
			int endYmd = Integer.parseInt(ymdFormat.format(mChallenge.getEndDate()));
			int startYmd = Integer.parseInt(ymdFormat.format(mChallenge.getStartDate()));

			// Start reads as future only when it lies after today; end reads as past only when it
			// lies before today.
			headerHolder.mStartDateLabel.setText(((startYmd > todayYmd) ? R.string.starting_on : R.string.started_on));
			headerHolder.mStartDateValue.setText(dateFormatter.format(mChallenge.getStartDate()));
			headerHolder.mEndDateLabel.setText(((endYmd < todayYmd) ? R.string.ended_on : R.string.ending_on));
			headerHolder.mEndDateValue.setText(dateFormatter.format(mChallenge.getEndDate()));
			headerHolder.mChallengeDates.setVisibility(View.VISIBLE);
			headerHolder.mChallengeFromDates.setVisibility(mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY ? View.GONE : View.VISIBLE);
			// An open start or end hides the from-dates row. Both open hides the whole date block.
			// An open end alone copies the start label and value into the end slot.
			if (unlimitedStart || unlimitedEnd) {
				headerHolder.mChallengeFromDates.setVisibility(View.GONE);
				if (unlimitedStart && unlimitedEnd) {
					headerHolder.mChallengeDates.setVisibility(View.GONE);
				} else if (unlimitedEnd) {
					headerHolder.mEndDateLabel.setText(headerHolder.mStartDateLabel.getText());
					headerHolder.mEndDateValue.setText(headerHolder.mStartDateValue.getText());
				}
			}
			// Resets the background on every bind because holders are reused; only the completed
			// branch changes it.
			headerHolder.mChallengeSummary.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background));
			// While loading, the header shows a loading message and an empty bar with no
			// animation.
			if (calcs == null) {
				(headerHolder.mChallengeStatus).setText(mActivity.getString(R.string.loading_message));
				AppUtils.drawProgressBar(mActivity, headerHolder.mChallengeProgress, headerHolder.mChallengeProgressBar, headerHolder.mChallengeProgressTime, densityMultiplier, 0.0f, false, true, 0.0f, null, null);
			} else {
				// Status priority: completed first, then not started yet, then ended, then the
				// running text for each type.
				if (calcs.progressPercentage >= 100.0f) {
					headerHolder.mChallengeStatus.setText(R.string.challenge_completed_excl);
					headerHolder.mChallengeSummary.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorBackground));
				} else if (calcs.daysUntilStart > 0) {
					headerHolder.mChallengeStatus.setText(String.format(mActivity.getString(((calcs.daysUntilStart == 1) ? R.string.challenge_detail_status_1_day_until_format : R.string.challenge_detail_status_n_days_until_format)), calcs.totalPlayCount, calcs.progressPercDisplay, calcs.daysUntilStart, calcs.playsRemaining));
				} else {
					if (todayYmd > endYmd) {
						headerHolder.mChallengeStatus.setText(String.format(mActivity.getString(R.string.challenge_detail_status_ended_format), calcs.totalPlayCount, calcs.progressPercDisplay));
					} else {
						if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
							String plays = (calcs.playsRemaining != 1 ? mActivity.getString(R.string.n_plays_left) : mActivity.getString(R.string.n_play_left));
							plays = String.format(plays, calcs.playsRemaining);
							// For h-index challenges, the plays done so far toward this index are
							// toPlayForThisHIndex minus playsRemaining.
							headerHolder.mChallengeStatus.setText(String.format(mActivity.getString(R.string.challenge_detail_status_format), calcs.toPlayForThisHIndex - calcs.playsRemaining, calcs.progressPercDisplay, plays));
						} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) {
							if (calcs.challengeFailed) {
								headerHolder.mChallengeStatus.setText(String.format(mActivity.getString(R.string.challenge_detail_status_format), calcs.totalPlayCount, calcs.progressPercDisplay, (mActivity.getString(R.string.challenge_status_failed))));
							} else {
								String plays = (calcs.playsRemaining != 1 ? mActivity.getString(R.string.n_plays_left) : mActivity.getString(R.string.n_play_left));
								plays = String.format(plays, calcs.playsRemaining);
								headerHolder.mChallengeStatus.setText(String.format(mActivity.getString(R.string.challenge_detail_status_format), calcs.totalPlayCount, calcs.progressPercDisplay, (plays)));
							}
						} else {
							String remainingText = "";
							// Running standard challenges show only plays left when the end is
							// open, otherwise plays and days left, with singular or plural text
							// chosen for each.
							if (unlimitedEnd) {
								remainingText = String.format(mActivity.getString(calcs.playsRemaining != 1 ? R.string.n_plays_left : R.string.n_play_left), calcs.playsRemaining);
							} else if (calcs.playsRemaining == 1) {
								remainingText = String.format(mActivity.getString(calcs.daysRemaining == 1 ? R.string.m_play_in_n_day_left : R.string.m_play_in_n_days_left), calcs.playsRemaining, calcs.daysRemaining);
							} else {
								remainingText = String.format(mActivity.getString(calcs.daysRemaining == 1 ? R.string.m_plays_in_n_day_left : R.string.m_plays_in_n_days_left), calcs.playsRemaining, calcs.daysRemaining);
							}

							headerHolder.mChallengeStatus.setText(String.format(mActivity.getString(R.string.challenge_detail_status_format), calcs.totalPlayCount, calcs.progressPercDisplay, (remainingText)));
						}
					}
				}

				// The time bar shows the elapsed share of the challenge days. It is drawn only
				// while the challenge is running and unfinished, has both dates, and is not an
				// h-index or cost-per-play challenge. For example, 30 days with 12 remaining gives
				// (30 - 12) * 100 / 30 = 60.00.
				float timeBarPercentage = 0;
				if ((calcs.daysUntilStart <= 0) && (calcs.daysRemaining >= 0) && !(calcs.progressPercentage >= 100.0f) && (mChallenge.getType() != Challenge.CHALLENGE_TYPE_HINDEX) && (mChallenge.getType() != Challenge.CHALLENGE_TYPE_COSTPERPLAY) && !unlimitedEnd && !unlimitedStart) {
					timeBarPercentage = ((new BigDecimal((calcs.challengeDays - calcs.daysRemaining)).multiply(new BigDecimal(100))).divide(new BigDecimal(calcs.challengeDays), 2, BigDecimal.ROUND_HALF_UP)).floatValue();
				}
				// Animates only on the first draw and never while sharing; the flag set next stops
				// later binds from animating.
				AppUtils.drawProgressBar(mActivity, headerHolder.mChallengeProgress, headerHolder.mChallengeProgressBar, headerHolder.mChallengeProgressTime, densityMultiplier, calcs.progressPercentage, (!isSharing && !renderedChallengeBar), (calcs.daysRemaining >= 0), timeBarPercentage, null, null);
				renderedChallengeBar = true;
			}

			// Builds "header A, B or C": middle names are joined with commas, and the last one is
			// added with the or word only when there are two or more. A single suggestion appears
			// alone.
			if (!isSharing && (suggestions != null) && (suggestions.size() > 0)) {
				headerHolder.mSuggestions.setVisibility(View.VISIBLE);
				StringBuilder builder = new StringBuilder();
				builder.append(mActivity.getString(R.string.suggested_to_play_next_header));
				builder.append(" ");
				builder.append(suggestions.get(0).getName());
				for (int i = 1; i < suggestions.size() - 1; i++) {
					builder.append(", ");
					builder.append(suggestions.get(i).getName());
				}
				if (suggestions.size() > 1) {
					builder.append(" ");
					builder.append(mActivity.getString(R.string.or));
					builder.append(" ");
					builder.append(suggestions.get(suggestions.size() - 1).getName());
				}
				headerHolder.mSuggestions.setText(builder.toString());
			} else {
				headerHolder.mSuggestions.setVisibility(View.GONE);
			}


			// Header above the game list, which describes how many games are selected or counted.
			String header = "";
			if ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) && calcs != null) {
				// Alphabet challenges show the number of letter groups when no games were picked
				// by hand, otherwise the picked count.
				header = ((calcs.includedCount == 0) ? String.format(mActivity.getString(R.string.label_count_game_plural), letterGroups.length).toUpperCase() : String.format(mActivity.getString((calcs.includedCount != 1 ? R.string.n_selected_games_header : R.string.n_selected_game_header)), calcs.includedCount).toUpperCase());
			} else {
				// The plain games header is used while loading or when the listed count matches
				// the target.
				if ((sortedGames.size() == gamesCount) || (calcs == null)) {
					header = mActivity.getString(R.string.games_header);
				} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) {
					if (calcs.includedCount == 0) {
						header = String.format(mActivity.getString(R.string.n_games_played_header), sortedGames.size()).toUpperCase();
					} else {
						header = String.format(mActivity.getString((calcs.includedCount != 1 ? R.string.n_selected_games_header : R.string.n_selected_game_header)), calcs.includedCount).toUpperCase();
					}
				} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
					if (calcs.includedCount == 0) {
						header = mActivity.getString(R.string.no_games_added_yet).toUpperCase();
					} else {
						header = String.format(mActivity.getString((calcs.includedCount != 1 ? R.string.n_selected_games_header : R.string.n_selected_game_header)), calcs.includedCount).toUpperCase();
					}
				} else {
					// More games listed than counted gives the m-selected-n-counted text. Autofill
					// shows the selected and autofilled counts. Otherwise the header reads m of n
					// selected.
					if (sortedGames.size() > gamesCount) {
						header = String.format(mActivity.getString(R.string.m_games_selected_n_counted_header), sortedGames.size(), gamesCount).toUpperCase();
					} else if (mChallenge.getAutofill()) {
						header = String.format(mActivity.getString((calcs.includedCount != 1 ? R.string.n_selected_games_header : R.string.n_selected_game_header)), calcs.includedCount).toUpperCase() + " – " + String.format(mActivity.getString(R.string.challenge_n_autofilled_header), calcs.autoFilledCount).toUpperCase();
					} else {
						header = String.format(mActivity.getString(R.string.games_m_of_n_selected_header), sortedGames.size(), gamesCount).toUpperCase();
					}
				}
			}
			headerHolder.mGameListHeader.setText(header);

			// Alphabet lists follow fixed letter order, so the sort controls are hidden.
			if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
				headerHolder.mSortButton.setVisibility(View.GONE);
				headerHolder.mSortDropdownButton.setVisibility(View.GONE);
			} else {
				String sortCaption = mActivity.getString(R.string.sort_method_label_name);
				if (gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_ASC) {
					sortCaption = mActivity.getString(R.string.sort_method_label_least);
				} else if (((gamesSortMethod == SORT_CHALLENGE_GAMES_PLAYS_DESC) || ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) && gamesSortMethod == SORT_CHALLENGE_GAMES_COMPLETION))) {
					sortCaption = mActivity.getString(R.string.sort_method_label_most);
				} else if (gamesSortMethod == SORT_CHALLENGE_GAMES_RECENT_PLAY) {
					sortCaption = mActivity.getString(R.string.sort_method_label_recent);
				} else if (gamesSortMethod == SORT_CHALLENGE_GAMES_COMPLETION) {
					sortCaption = mActivity.getString(R.string.sort_method_label_completion);
				}
				headerHolder.mSortButton.setText(sortCaption);

				// One listener is shared by the sort button and the dropdown arrow. It builds a
				// fresh popup on every click, so the checked state always reflects the current
				// method.
				View.OnClickListener openSortMenu = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupMenu popupMenu = new PopupMenu(mActivity, headerHolder.mSortButton);
						popupMenu.getMenuInflater().inflate(R.menu.challenge_games_sort, popupMenu.getMenu());
						// Group 0 is made exclusively checkable, so at most one item shows a
						// check.
						popupMenu.getMenu().setGroupCheckable(0, true, true);
						for (int i = 0; i < popupMenu.getMenu().size(); i++) {
							MenuItem item = popupMenu.getMenu().getItem(i);
							if (item.getItemId() == R.id.sort_name) {
								if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_NAME) {
									item.setChecked(true);
								}
							} else if (item.getItemId() == R.id.sort_least) {
								if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_PLAYS_ASC) {
									item.setChecked(true);
								}
								// For cost-per-play challenges, least and most are relabelled as
								// progress to match the progress-based comparator.
								if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
									item.setTitle(mActivity.getString(R.string.sort_least_progress));
								}
							} else if (item.getItemId() == R.id.sort_most) {
								if ((gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_PLAYS_DESC) || ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) && gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_COMPLETION)) {
									item.setChecked(true);
								}
								if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
									item.setTitle(mActivity.getString(R.string.sort_most_progress));
								}
							} else if (item.getItemId() == R.id.sort_recent) {
								if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_RECENT_PLAY) {
									item.setChecked(true);
								}
							} else if (item.getItemId() == R.id.sort_completion) {
								// For types 2 and 4 the completion item is never checked, since
								// that method shows as "most" there.
								if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_COMPLETION) {
									if (mChallenge.getType() != Challenge.CHALLENGE_TYPE_PLAYS && mChallenge.getType() != Challenge.CHALLENGE_TYPE_PERIOD) {
										item.setChecked(true);
									}
								}
							}

							// The completion item is hidden for plays, period and cost-per-play
							// challenges, and shown for every other type.
							if (item.getItemId() == R.id.sort_completion) {
								if ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD || mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY)) {
									item.setVisible(false);
								} else {
									item.setVisible(true);
								}
							}
						}
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Stores the choice both globally and in this challenge's
								// metadata, so it becomes the default for other challenges and
								// stays with this one.
								if (item.getItemId() == R.id.sort_name) {
									gamesSortMethod = MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_NAME;
								} else if (item.getItemId() == R.id.sort_least) {
									gamesSortMethod = MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_PLAYS_ASC;
								} else if (item.getItemId() == R.id.sort_most) {
									gamesSortMethod = MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_PLAYS_DESC;
								} else if (item.getItemId() == R.id.sort_recent) {
									gamesSortMethod = MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_RECENT_PLAY;
								} else if (item.getItemId() == R.id.sort_completion) {
									gamesSortMethod = MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_COMPLETION;
								}
								AppUtils.setSharedPreferenceInt(mActivity, CHALLENGE_GAMES_SORT_METHOD_PREF, gamesSortMethod);
								String sortKey = null;
								if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_NAME) {
									sortKey = "name";
								} else if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_PLAYS_ASC) {
									sortKey = "playCountAsc";
								} else if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_PLAYS_DESC) {
									sortKey = "playCountDesc";
								} else if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_RECENT_PLAY) {
									sortKey = "recentPlay";
								} else if (gamesSortMethod == MyChallengeOverviewRecyclerViewAdapter.SORT_CHALLENGE_GAMES_COMPLETION) {
									sortKey = "completionDate";
								}
								if (sortKey != null) {
									mChallenge.setMetaData(AppUtils.setValueForKeyInMetaData("sortKey", sortKey, mChallenge.getMetaData()));
								}
								// Saved locally first, then pushed to the cloud only when sync is
								// enabled.
								mChallenge.saveToDatabase(mActivity);
								if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
									AppUtils.getCloudSyncer(mActivity).saveChallengeToCloud(mChallenge, false);
								}
								// Re-sorts before the full rebind so rows and the header caption
								// read the new order and method together.
								sortGames();
								MyChallengeOverviewRecyclerViewAdapter.this.notifyDataSetChanged();
								return true;
							}
						});
						popupMenu.show();
					}
				};

				headerHolder.mSortButton.setOnClickListener(openSortMenu);
				headerHolder.mSortDropdownButton.setOnClickListener(openSortMenu);
			}

			// The filter bar appears when any player, location or player-count filter list is
			// non-empty, or when the tag rules count above zero.
			if (((filteredPlayerCounts != null) && (filteredPlayerCounts.size() > 0)) || ((filteredLocationUuids != null) && (filteredLocationUuids.size() > 0)) || ((filteredPlayerUuids != null) && (filteredPlayerUuids.size() > 0)) || ((tagRulesAnd != null) && (FilterRuleTag.countForTagFilter(tagRulesAnd, true) > 0))) {
				headerHolder.filterSeparator.setVisibility(View.VISIBLE);
				headerHolder.filterBar.setVisibility(View.VISIBLE);
				headerHolder.filterBar.setBackgroundColor(0);
				headerHolder.filterBar.findViewById(R.id.topLine).setVisibility(View.GONE);
				LinearLayout filterContainer = headerHolder.filterBar.findViewById(R.id.filterBarContainer);
				// Clears earlier chips because a reused header would otherwise collect duplicates
				// on each bind.
				filterContainer.removeAllViews();
				// Uuids are resolved to local ids. When none resolve, the chip is still added,
				// with its boolean argument false, and tapping it reports that no player filter is
				// set.
				ArrayList<Long> selectedPlayerIds = Challenge.playerIdsFromPlayerUuids(mActivity, filteredPlayerUuids);
				ArrayList<Long> selectedLocationIds = Challenge.locationIdsFromLocationUuids(mActivity, filteredLocationUuids);
				boolean isDarkMode = AppUtils.inDarkMode(mActivity);
				if ((filteredPlayerUuids != null) && (filteredPlayerUuids.size() > 0)) {
					int iconId = (isDarkMode ? R.drawable.small_players : R.drawable.small_players_black);
					// Icon choice: and with exact gives the exact icon, and alone gives the all
					// icon, exact alone gives the only icon, and neither gives the plain players
					// icon. Dark mode swaps in the light variants.
					if ((selectedPlayerIds != null) && (selectedPlayerIds.size() > 0)) {
						if (playerAndFilter) {
							if (playerExactFilter) {
								iconId = isDarkMode ? R.drawable.small_players_exact : R.drawable.small_players_exact_black;
							} else {
								iconId = (isDarkMode ? R.drawable.small_players_all : R.drawable.small_players_all_black);
							}
						} else {
							if (playerExactFilter) {
								iconId = isDarkMode ? R.drawable.small_players_only : R.drawable.small_players_only_black;
							} else {
								iconId = (isDarkMode ? R.drawable.small_players : R.drawable.small_players_black);
							}
						}
					}
					View filterTag = AppUtils.addFilterToBar(mActivity, filterContainer, iconId, AppUtils.filterName(mActivity, selectedPlayerIds, R.string.anybody, R.string.n_players, Player.class), true, ((selectedPlayerIds != null) && (selectedPlayerIds.size() > 0)), true, true);
					filterTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String msg;
							if ((selectedPlayerIds == null) || (selectedPlayerIds.size() == 0)) {
								msg = mActivity.getString(R.string.no_player_filter_set);
							} else {
								StringBuilder explanation = new StringBuilder();
								// Exact is tested before and, so an exact filter always shows the
								// exactly heading. Players that cannot be loaded are left out of
								// the name list.
								if (playerExactFilter) {
									explanation.append(mActivity.getString(R.string.player_filter_header_exactly));
								} else if (playerAndFilter) {
									explanation.append(mActivity.getString(R.string.player_filter_header_at_least));
								} else {
									explanation.append(mActivity.getString(R.string.any_of_those_players));
								}
								for (int i = 0; i < filteredPlayerUuids.size(); i++) {
									String uuid = filteredPlayerUuids.get(i);
									Player player = Player.getInstance(mActivity, uuid);
									if (player != null) {
										if (i > 0) {
											explanation.append(", ");
										}
										explanation.append(player.getName());
									}
								}
								msg = explanation.toString();
							}
							new AlertDialog.Builder(mActivity)
								.setTitle(R.string.filtered_players_title)
								.setMessage(msg)
								.setPositiveButton(R.string.alert_OK, null)
								.create()
								.show();
						}
					});
				}
				if ((filteredPlayerCounts != null) && (filteredPlayerCounts.size() > 0)) {
					// The chip label joins the counts and adds p, so counts 2 and 4 give "2, 4p".
					// The click listener reuses the same builder text.
					String countLabel = mActivity.getString(R.string.any);
					StringBuilder explanation = new StringBuilder();
					if ((filteredPlayerCounts != null) && (filteredPlayerCounts.size() > 0)) {
						for (int i = 0; i < filteredPlayerCounts.size(); i++) {
							if (i > 0) {
								explanation.append(", ");
							}
							explanation.append(filteredPlayerCounts.get(i));
						}
						explanation.append("p");
						countLabel = explanation.toString();
					}
					int iconId = (isDarkMode ? R.drawable.small_playercount : R.drawable.small_playercount_black);
					View filterTag = AppUtils.addFilterToBar(mActivity, filterContainer, iconId, countLabel, true, ((filteredPlayerCounts != null) && (filteredPlayerCounts.size() > 0)), true, true);
					filterTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String msg = "";
							if (((filteredPlayerCounts == null) || (filteredPlayerCounts.size() == 0))) {
								msg = mActivity.getString(R.string.no_player_count_filter_set);
							} else {
								msg = mActivity.getString(R.string.any_of_those_player_counts) + explanation.toString();
							}
							new AlertDialog.Builder(mActivity)
								.setTitle(R.string.filtered_player_counts_title)
								.setMessage(msg)
								.setPositiveButton(R.string.alert_OK, null)
								.create()
								.show();
						}
					});
				}
				// Location chip, built like the player chip, with unresolved uuids leading to the
				// no-location-filter message.
				if ((filteredLocationUuids != null) && (filteredLocationUuids.size() > 0)) {
					int iconId = (isDarkMode ? R.drawable.small_locations : R.drawable.small_locations_black);
					View filterTag = AppUtils.addFilterToBar(mActivity, filterContainer, iconId, AppUtils.filterName(mActivity, selectedLocationIds, R.string.anywhere, R.string.n_locations, Location.class), true, ((selectedLocationIds != null) && (selectedLocationIds.size() > 0)), true, true);
					filterTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String msg = "";
							if ((selectedLocationIds == null) || (selectedLocationIds.size() == 0)) {
								msg = mActivity.getString(R.string.no_location_filter_set);
							} else {
								StringBuilder explanation = new StringBuilder(mActivity.getString(R.string.any_of_those_locations));
								for (int i = 0; i < filteredLocationUuids.size(); i++) {
									String uuid = filteredLocationUuids.get(i);
									Location location = Location.getInstance(mActivity, uuid);
									if (location != null) {
										if (i > 0) {
											explanation.append(", ");
										}
										explanation.append(location.getName());
									}
								}
								msg = explanation.toString();
							}
							new AlertDialog.Builder(mActivity)
								.setTitle(R.string.filtered_locations_title)
								.setMessage(msg)
								.setPositiveButton(R.string.alert_OK, null)
								.create()
								.show();
						}
					});

				}
				// The tag chip additionally requires tagging to be available in the app.
				if ((tagRulesAnd != null) && (FilterRuleTag.countForTagFilter(tagRulesAnd, true) > 0) && AppUtils.hasTagging(mActivity)) {
					int tagCount = FilterRuleTag.countForTagFilter(tagRulesAnd, true);
					// More than one rule makes the chip use the all-of icon and wording.
					boolean isAndFilter = ((tagCount == 0) || (tagRulesAnd.size() > 1));
					// Negative wording is decided only from the first rule's negative tags.
					boolean isNegative = ((tagRulesAnd.size() > 0) && (tagRulesAnd.get(0).getNegativeTags() != null) && (tagRulesAnd.get(0).getNegativeTags().size() > 0));
					// Falls back to the generic tag label when no label can be built from the
					// rules.
					String tagLabel = FilterRuleTag.labelForRules(mActivity, FilterRuleTag.createInstances(mActivity, FilterRuleTag.getPositiveNegativeTagIdList(tagRulesAnd)), null, true);
					tagLabel = (tagLabel == null ? mActivity.getString(R.string.filter_tag) : tagLabel);
					int iconId = (isAndFilter ? R.drawable.small_tags_and_black : R.drawable.small_tag_black);
					View filterTag = AppUtils.addFilterToBar(mActivity, filterContainer, iconId, tagLabel, true, tagCount > 0, true, true);
					filterTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Heading is none, all or any of these tags. Then the positive and
							// then the negative tag names of every rule are listed,
							// comma-separated; this local counter only controls the separators.
							StringBuilder tagList = new StringBuilder(mActivity.getString((isNegative ? R.string.none_of_these_tags : (isAndFilter ? R.string.all_of_these_tags : R.string.any_of_these_tags))));
							int tagCount = 0;
							for (FilterRuleTag filterRule : tagRulesAnd) {
								for (Tag tag : filterRule.getPositiveTags()) {
									if (tagCount > 0) {
										tagList.append(", ");
									}
									tagCount++;
									tagList.append(tag.getDisplayName());
								}
								for (Tag tag : filterRule.getNegativeTags()) {
									if (tagCount > 0) {
										tagList.append(", ");
									}
									tagCount++;
									tagList.append(tag.getDisplayName());
								}
							}
							new AlertDialog.Builder(mActivity)
								.setTitle(R.string.filtered_tags_title)
								.setMessage(tagList.toString())
								.setPositiveButton(R.string.alert_OK, null)
								.create()
								.show();
						}
					});
				}
			} else {
				headerHolder.filterSeparator.setVisibility(View.GONE);
				headerHolder.filterBar.setVisibility(View.GONE);
			}

			// The collection chip shows only for autofill challenges whose group is not the
			// all-games name. The stored name may be the custom filter placeholder, a tag: name, a
			// tagId: id, or a group name.
			String collectionName = mChallenge.getSelectedGroupName();
			if (mChallenge.getAutofill() && (collectionName != null) && !collectionName.equals("All Games")) {
				headerHolder.collectionSeparator.setVisibility(View.VISIBLE);
				headerHolder.collectionFilter.setVisibility(View.VISIBLE);
				// Custom filter: the localized label loses a trailing ellipsis. If the filter has
				// active rules, the chip shows the summary instead, and tapping it opens a dialog
				// titled with that label.
				if (collectionName.equals("Custom Filter…")) {
					collectionName = mActivity.getString(R.string.default_filter_custom_filter);
					if (collectionName.endsWith("…")) {
						collectionName = collectionName.substring(0, collectionName.length() - 1);
					}
					FilterDefinition filter = mChallenge.getSelectedFilterDefinition(mActivity);
					int filterCount = (filter == null ? 0 : filter.activeFilterCount());
					if (filterCount > 0) {
						final String customFilterTitle = collectionName;
						final FilterDefinition definition = filter;
						String filterSummary = filter.filterSummary(mActivity);
						collectionName = filterSummary;
						headerHolder.collectionFilter.setOnClickListener(v -> showCustomFilterSummary(customFilterTitle, definition, v));
					}
				} else if (collectionName.startsWith("tag:") && (collectionName.length() > 4)) {
					// "tag:" plus a name becomes the tag emoji and the name; the length check
					// keeps an empty name out.
					collectionName = "🏷 " + collectionName.substring(4);
				} else if (collectionName.startsWith("tagId:") && (collectionName.length() > 6)) {
					// The id after "tagId:" is looked up; if no tag is found, the raw stored text
					// stays.
					String tagId = collectionName.substring(6);
					Tag tag = Tag.getInstance(mActivity, tagId);
					if (tag != null) {
						collectionName = "🏷 " + tag.getName();
					}
				} else {
					DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
					// Group lookup tries the kinds Collection, Basis, GameFilter and SavedFilter
					// in that order; the first hit supplies the name, otherwise the stored name is
					// shown.
					Group group = dataLoader.getGroup(collectionName, "Collection");
					if (group == null) {
						group = dataLoader.getGroup(collectionName, "Basis");
					}
					if (group == null) {
						group = dataLoader.getGroup(collectionName, "GameFilter");
					}
					if (group == null) {
						group = dataLoader.getGroup(collectionName, "SavedFilter");
					}
					if (group != null) {
						collectionName = group.getName();
					}
				}
				int gameType = mChallenge.getSelectedGameType();
				// A selected game type of 1 appends the base-games-only suffix.
				if (gameType == 1) {
					collectionName += " – " + mFragment.getString(R.string.base_games_only);
				}
				headerHolder.collectionFilterText.setText(collectionName);
			} else {
				headerHolder.collectionSeparator.setVisibility(View.GONE);
				headerHolder.collectionFilter.setVisibility(View.GONE);
			}

		} else if (holder instanceof ChallengeGameSmallViewHolder) {
			ChallengeGameSmallViewHolder smallGameHolder = (ChallengeGameSmallViewHolder)holder;
			// Null for an alphabet letter with no game; the rest of the branch handles that before
			// touching the game.
			Game game = getItemAtIndex(position);
			if (holder instanceof ChallengeGameAlphabetViewHolder) {
				ChallengeGameAlphabetViewHolder alphabetHolder = (ChallengeGameAlphabetViewHolder)holder;
				alphabetHolder.mAlphabetLetter.setText(getLetterAtIndex(position));
				// INVISIBLE rather than GONE keeps the row layout aligned. The button is hidden
				// while sharing, for an empty letter, or when games were picked by hand.
				alphabetHolder.mExcludeButton.setVisibility((isSharing || game == null || calcs.includedCount > 0 ? View.INVISIBLE : View.VISIBLE));
				alphabetHolder.mExcludeButton.setOnClickListener(v -> confirmExcludeGame(game, v));
			}

			smallGameHolder.mGameName.setText(game == null ? "…" : game.getName());
			// Clears the image left by the previous bind of this reused holder before the new one
			// is shown.
			smallGameHolder.mGameImage.setImageBitmap(null);
			boolean isFocusedGame = (((game != null) && (mFocusGameIds != null) && mFocusGameIds.contains(game.getId())));
			if (isFocusedGame) {
				smallGameHolder.itemView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.challengeSelectedGameBackground));
			} else {
				smallGameHolder.itemView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background));
			}
			// Placeholder row. In hardcore alphabet challenges, a letter is dimmed when its index
			// is greater than totalPlayCount. With 3 plays counted, index 3 (the fourth letter)
			// stays normal and index 4 is dimmed, so the next letter is always open.
			if (game == null) {
				smallGameHolder.mPlayCount.setText((calcs.includedCount > 0 ? mActivity.getString(R.string.no_game_selected) : mActivity.getString(R.string.not_played_yet)));
				smallGameHolder.mLastPLay.setText("");
				smallGameHolder.mView.setOnClickListener(null);
				if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET && mChallenge.getHardcore() && position - 1 > calcs.totalPlayCount) {
					if (calcs.includedCount == 0) {
						smallGameHolder.mPlayCount.setText(mActivity.getString(R.string.not_yet_available));
					}
					smallGameHolder.gameRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.ignoredGame));
					smallGameHolder.gameRow.setAlpha(0.4f);
				} else {
					smallGameHolder.gameRow.setBackground(null);
					smallGameHolder.gameRow.setAlpha(1.0f);
				}
		
				// Returns early because everything below needs a game.
				return;
			}

			game.displayImage(mActivity, smallGameHolder.mGameImage, 60);
		
			Date lastPlay = calcs.lastPlayPerGame.get(game.getId());
			// Assumes calcs has a play count entry for every listed game.
			int playCount = calcs.playCountPerGame.get(game.getId()).getValue();
			// Resets to normal first, because an italic style may remain from an earlier bind of
			// this holder.
			smallGameHolder.mLastPLay.setTypeface(Typeface.create(smallGameHolder.mLastPLay.getTypeface(), Typeface.NORMAL));
			if ((mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) || (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD)) {
				smallGameHolder.mPlayCount.setText(String.format(mActivity.getString((playCount == 1 ? R.string.n_play : R.string.n_plays)), playCount));
				if (lastPlay == null) {
					smallGameHolder.mLastPLay.setText(R.string.not_played_yet);
				} else {
					smallGameHolder.mLastPLay.setText(String.format(mActivity.getString(R.string.last_play_label_date), dateFormatter.format(lastPlay)));
				}
			} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
				if (lastPlay == null) {
					smallGameHolder.mPlayCount.setText(mActivity.getString(R.string.not_played_yet));
				} else {
					// An extreme last-play date means played without a known date, shown as played
					// instead of a date.
					smallGameHolder.mPlayCount.setText((Challenge.isExtremeDate(lastPlay) ? mActivity.getString(R.string.played) : dateFormatter.format(lastPlay)));
				}
				smallGameHolder.mLastPLay.setText("");
			} else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
				// Cost per play: without a required count the row shows the cost string, or a
				// single space. With one, it shows plays capped at the required count, and the
				// cost goes in the second line.
				String costString = calcs.costPerStatusPerGame.get(game.getId());
				Integer requiredCount = calcs.requiredPlayCountPerGame.get(game.getId());
				if (requiredCount == null) {
					smallGameHolder.mPlayCount.setText(costString != null ? costString : " ");
				} else {
					smallGameHolder.mPlayCount.setText(String.format(mActivity.getString(R.string.played_m_of_n), Math.min(playCount, requiredCount), requiredCount));
				}
				smallGameHolder.mLastPLay.setText((requiredCount != null && costString != null ? costString : ""));
			} else {
				// A game marked played with no dated play, in a one-play challenge with a count of
				// 1, shows played instead of "1 of 1".
				if (((lastPlay == null || Challenge.isExtremeDate(lastPlay)) && game.markedPlayed()) && (playCount == 1) && (mChallenge.getValue2() == 1)) {
					smallGameHolder.mPlayCount.setText(R.string.played);
				} else {
					smallGameHolder.mPlayCount.setText(String.format(mActivity.getString(R.string.played_m_of_n), playCount, mChallenge.getValue2()));
				}
				// The autofilled label takes priority over the last-play text.
				if (calcs.autoFilledGameIds.contains(game.getId())) {
					smallGameHolder.mLastPLay.setTypeface(smallGameHolder.mLastPLay.getTypeface(), Typeface.ITALIC);
					smallGameHolder.mLastPLay.setText(R.string.autofilled);
				} else if ((lastPlay == null) && (game.markedPlayed())) {
					smallGameHolder.mLastPLay.setText("");
				} else if (lastPlay == null) {
					smallGameHolder.mLastPLay.setText(R.string.not_played_yet);
				} else {
					smallGameHolder.mLastPLay.setText(String.format(mActivity.getString(R.string.last_play_label_date), dateFormatter.format(lastPlay)));
				}
			}
			// Reserve games override the second line and are dimmed. The else branch undoes this
			// because holders are reused.
			if (calcs.ignoredGameIds.contains(game.getId())) {
				smallGameHolder.mLastPLay.setTypeface(smallGameHolder.mLastPLay.getTypeface(), Typeface.ITALIC);
				smallGameHolder.gameRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.ignoredGame));
				smallGameHolder.mLastPLay.setText(R.string.reserve);
				smallGameHolder.gameRow.setAlpha(0.4f);
			} else {
				smallGameHolder.gameRow.setBackground(null);
				smallGameHolder.gameRow.setAlpha(1.0f);
			}
			if (holder instanceof ChallengeGameViewHolder) {
				// Cost per play uses progress capped at 100, and 100 for a required count of 0;
				// the bar is hidden without a required count. Other types use integer playCount *
				// 100 / value2, for example 2 of 3 gives 66, and this is not capped above 100.
				int progressPercentage = 0;
				boolean visible = true;
				if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
					Integer requiredCount = calcs.requiredPlayCountPerGame.get(game.getId());
					if (requiredCount == null) {
						progressPercentage = 0;
					} else if (requiredCount == 0) {
						progressPercentage = 100;
					} else {
						progressPercentage = (Math.min(playCount, requiredCount) * 100) / requiredCount;
					}
					visible = (requiredCount != null);
				} else {
					progressPercentage = (playCount * 100 / mChallenge.getValue2());
				}
				ChallengeGameViewHolder gameHolder = (ChallengeGameViewHolder)smallGameHolder;
				gameHolder.gameId = game.getId();
				// Animates only the first time each game is drawn and never while sharing; the id
				// is recorded right after.
				AppUtils.drawProgressBar(mActivity, gameHolder.mGameProgress, gameHolder.mGameProgressBar, null, densityMultiplier, progressPercentage, (!isSharing && !renderedGameIds.contains(game.getId())), visible, 0.0f, game.getId(), gameHolder);
				renderedGameIds.add(game.getId());
			}

			// Tapping a row hands the game, challenge and calcs to the fragment's listener when
			// one is set.
			smallGameHolder.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != mListener) {
						mListener.onChallengeFragmentInteraction(game, mChallenge, calcs);
					}
				}
			});
			// Applies the same hardcore alphabet lock to rows that have a game. It replaces the
			// play text, keeps the focus highlight colour when focused, but still dims the row.
			if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET && mChallenge.getHardcore() && position - 1 > calcs.totalPlayCount) {
				smallGameHolder.mPlayCount.setText(mActivity.getString(R.string.not_yet_available));
				if (!isFocusedGame) {
					smallGameHolder.gameRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.ignoredGame));
				}
				smallGameHolder.gameRow.setAlpha(0.4f);
			}

		} else if (holder instanceof ChallengeFooterViewHolder) {
			// Empty footer while calcs are loading.
			ChallengeFooterViewHolder footerHolder = (ChallengeFooterViewHolder)holder;
			if (calcs == null) {
				footerHolder.mFooterLabel.setText("");
				return;
			}
			StringBuilder footerText = new StringBuilder();
			// Same condition as getItemCount, so the limit message appears exactly when rows were
			// cut to 25.
			if (isSharing && (sortedGames.size() > 25 && (mChallenge.getType() != Challenge.CHALLENGE_TYPE_ALPHABET))) {
				footerText.append(mActivity.getString(R.string.display_limited_to_first_25_games));
			}
			// The excluded-games line appears only outside sharing, for autofill, plays and period
			// challenges.
			if (!isSharing && (mChallenge.getAutofill() || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD)) {
				if (footerText.length() > 0) {
					footerText.append("\n");
				}
				if (calcs.excludedCount == 0) {
					footerText.append(mActivity.getString(R.string.you_havent_excluded_any_games));
				} else {
					footerText.append(String.format(mActivity.getString(((calcs.excludedCount == 1) ? R.string.you_have_excluded_n_game : R.string.you_have_excluded_n_games)), calcs.excludedCount));
				}
			}
			if (!isSharing) {
				// Counts the plays excluded through the challenge's filter, shown only outside
				// sharing.
				List<String> ignoredPlayUuids = Challenge.getFilteredExcludedPlayUuids(mChallenge);
				if ((ignoredPlayUuids != null) && (ignoredPlayUuids.size() > 0)) {
					if (footerText.length() > 0) {
						footerText.append("\n");
					}
					footerText.append(String.format(mActivity.getString(((ignoredPlayUuids.size() == 1) ? R.string.you_have_excluded_n_play : R.string.you_have_excluded_n_plays)), ignoredPlayUuids.size()));
				}
			}

			footerHolder.mFooterLabel.setText(footerText.toString());
		}
	}

	/**
	 * Inflates one layout per view type; any other type throws.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_CHALLENGE_HEADER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_challenge_overview_main, parent, false);
			return new ChallengeHeaderViewHolder(view);
		} else if (viewType == TYPE_CHALLENGE_GAME) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_challenge_overview_game, parent, false);
			return new ChallengeGameViewHolder(view);
		} else if (viewType == TYPE_CHALLENGE_GAME_SMALL) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_challenge_overview_game_small, parent, false);
			return new ChallengeGameSmallViewHolder(view);
		} else if (viewType == TYPE_CHALLENGE_GAME_ALPHABET) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_challenge_overview_game_alphabet, parent, false);
			return new ChallengeGameAlphabetViewHolder(view);
		} else if (viewType == TYPE_CHALLENGE_FOOTER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_challenge_overview_footer, parent, false);
			return new ChallengeFooterViewHolder(view);
		}

		throw new RuntimeException("there is not type that matches the type " + viewType);
	}

	/**
	 * Replaces the challenge and calcs, refreshes the filter copies and suggestions, re-sorts and
	 * rebinds. The sort method, focus ids and the sets of already-animated bars are kept, so those
	 * bars do not animate again.
	 */
	public void setData(Challenge newChallenge, Challenge.ChallengeCalculations newCalcs) {
		mChallenge = newChallenge;
		calcs = newCalcs;
		filteredPlayerUuids = Challenge.getFilteredPlayerUuids(mChallenge);
		filteredLocationUuids = Challenge.getFilteredLocationUuids(mChallenge);
		filteredPlayerCounts = Challenge.getFilteredPlayerCounts(mChallenge);
		playerAndFilter = Challenge.getFilteredPlayerAndFilter(mChallenge);
		playerExactFilter = Challenge.getFilteredPlayerExactFilter(mChallenge);
		tagRulesAnd = Challenge.getPlayTagFilter(mChallenge);
		suggestions = mChallenge.suggestedNextGames();
		sortGames();
		notifyDataSetChanged();
	}

	/**
	 * Changing sharing can change getItemCount and the content of every row, so everything is
	 * rebound.
	 */
	public void setSharing(boolean newSharing) {
		isSharing = newSharing;
		notifyDataSetChanged();
	}
}
