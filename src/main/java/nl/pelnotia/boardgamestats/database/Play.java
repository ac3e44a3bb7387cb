/*
 * Holds one recorded play of a board game (dates, location, game, comments, images, timer state
 * and an integer scoring setting) together with its PlayerScore and ExpansionPlay rows, and
 * derives winners and ranks from the typed scores. When the scoring setting is null or NOT_SET,
 * the is... queries fall back to the played game's own flags, and
 * copyScoringSettingFromGameIfNeeded turns those flags into a fixed code. Score strings become
 * numbers through calculateScore, which either splits on plus and minus signs or runs a small
 * recursive-descent evaluator; setWinFromScores and assignRanks then work from those numbers.
 * Linked game, location, players and expansion games are kept as ids plus lazily loaded objects,
 * and the score and expansion lists are filled through the data loader whenever they are null.
 * saveInstanceState and restoreInstanceState carry the editable state through an Android Bundle,
 * and expansions known only by BGG id are fetched again asynchronously on restore.
 */
package nl.pelnotia.boardgamestats.database;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.bgg.BGGThing;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Id, uuid, metadata, tags and the context (getId, getUuid, getMeta, setMetaData, getTags,
 * getContext, mContext) are not declared here and so come from the TaggableDataClass chain. The
 * inner PlayerScore and ExpansionPlay classes use the enclosing Play's getContext for their own
 * lazy lookups.
 */
public class Play extends TaggableDataClass {
    private String board;
    private String comments;
    private String imageUrl;
    /**
     * Both null and 0 mean "no location"; getPlayLocationId normalises 0 to null.
     */
    private Long playLocationId;
    private Date entryDateTime;
    private Date playDateTime;
    private Date importDateTime;
    private Date lastBggSync;
    private Integer importPlayId;
    private Integer duration;
    private Integer rating;
    private Integer rounds;
    /**
     * Opaque scoresheet text that is only stored, read and carried through the instance-state
     * Bundle here.
     */
    private String scoresheet;
    private Long playedGameId;
    /**
     * Holds one of the SCORING_SETTING_ codes below. Null or NOT_SET means the play has no code of
     * its own, and the scoring queries then ask the played game instead.
     */
    private Integer scoringSetting;
    private Integer bggId;

    /**
     * Cache for the game behind playedGameId. The setters keep the two in step by dropping the
     * cache whenever the ids differ.
     */
    private Game lazyPlayedGame;
    private Location lazyPlayLocation;

    /**
     * A null list means "not loaded yet". getScores and getExpansionPlays fill a null list through
     * the data loader, while a non-null list, even an empty one, is used as it is.
     */
    protected ArrayList<PlayerScore> scores;
    protected ArrayList<ExpansionPlay> expansionPlays;
    private Boolean usesTeams;
    private Integer playerCount;
    /**
     * Only cleared here, at the start of assignRanks; the class itself never sets it to true.
     */
    private boolean rankShouldBeUpdated;
    private Boolean ignoreStats;
    /**
     * When true, setWinFromScores leaves the win flags alone and only rechecks whether a manual
     * choice is still needed.
     */
    private Boolean manualWinner;

    /**
     * The codes combine three choices: competitive or cooperative, highest, lowest or no scores,
     * and whether the play has a win/lose outcome at all. Codes 7 and 8 carry no
     * competitive/cooperative choice, and codes 7, 8 and the NO_SCORES ones carry no
     * highest/lowest choice. For those codes isCooperative and isHighestScoreWins answer from the
     * game.
     */
    public static final int SCORING_SETTING_NOT_SET = 0;
    public static final int SCORING_SETTING_COMPETITIVE_HIGHEST_WINS = 1;
    public static final int SCORING_SETTING_COMPETITIVE_LOWEST_WINS = 2;
    public static final int SCORING_SETTING_COMPETITIVE_NO_SCORES = 3;
    public static final int SCORING_SETTING_COOPERATIVE_HIGHEST_WINS = 4;
    public static final int SCORING_SETTING_COOPERATIVE_LOWEST_WINS = 5;
    public static final int SCORING_SETTING_COOPERATIVE_NO_SCORES = 6;
    public static final int SCORING_SETTING_NO_WIN_LOSE = 7;
    public static final int SCORING_SETTING_NO_WIN_LOSE_NO_SCORES = 8;
    public static final int SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS = 9;
    public static final int SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS = 10;
    public static final int SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES = 11;
    public static final int SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS = 12;
    public static final int SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS = 13;
    public static final int SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES = 14;

    /**
     * Static and public, so it is shared by every play. When true, score strings containing
     * multiplication, division or brackets go through eval. When false they take the plus/minus
     * path, where a character such as x makes BigDecimal throw and the score becomes null.
     */
    public static boolean fancyCalculations = true;
    private Integer nemestatsId;
    /**
     * Cached Calendar weekday and 1-based month of playDateTime. setPlayDateTime resets both to
     * null so they are computed again from the new date.
     */
    private Integer playWeekday;
    private Integer playMonth;
    private boolean shouldUpdatePlayTimer;
    private boolean hasPlayTimer;
    private boolean playTimerPaused;
    private boolean playTimeSetManually;
    private boolean editPlayTimer;
    /**
     * Seconds shown on the play timer. updatePlayTimeCounter keeps it equal to playTimeBase plus
     * the time since lastTimerAction.
     */
    private int playTimeCounter;
    /**
     * Seconds already counted before the latest start or resume. toggleTimer folds the running
     * counter into it on each resume.
     */
    private int playTimeBase;
    private Date lastTimerAction;
    private boolean isDirty;
    private boolean gameHasChanged;
    private BGSGameStats gameStats;
    /**
     * Holds null, a single PlayerScore, or an ArrayList of PlayerScores; restoreInstanceState
     * builds this shape and saveInstanceState flattens it back into a list.
     */
    private Object editScoreObject;
    private boolean winnerSetAtLeastOnce;
    private boolean startedWithNoWinLose;
    private boolean isBlankPlay;

    /**
     * Values read from the play's "playUsedGameCopy" meta entry by playedVersionString; a missing
     * entry counts as NONE.
     */
    public static final int PLAY_USED_GAME_COPY_NONE = 0;
    public static final int PLAY_USED_GAME_COPY_MINE = 1;
    public static final int PLAY_USED_GAME_COPY_OTHER = 2;

    /**
     * Modes accepted by sortScores; any other value leaves the list unsorted and returns false.
     */
    public static final int PLAY_SORT_MODE_PLAYER = 0;
    public static final int PLAY_SORT_MODE_SCORE = 1;
    public static final int PLAY_SORT_MODE_RANK = 2;
    public static final int PLAY_SORT_MODE_SEAT = 3;


    /**
     * Creates a new play dated now, with zero duration and rounds and no scoring code. The score
     * and expansion lists start empty rather than null, so a fresh play never asks the data loader
     * for stored rows.
     */
    public Play() {
        duration = 0;
        entryDateTime = new Date();
        ignoreStats = false;
        manualWinner = false;
        playDateTime = new Date();
        rounds = 0;
        usesTeams = false;
        scoringSetting = SCORING_SETTING_NOT_SET;
        playWeekday = null;
        playMonth = null;
        shouldUpdatePlayTimer = false;
        hasPlayTimer = false;
        playTimerPaused = false;
        playTimeSetManually = false;
        editPlayTimer = false;
        playTimeCounter = 0;
        playTimeBase = 0;
        lastTimerAction = null;
        isDirty = false;
        gameHasChanged = false;
        editScoreObject = null;
        gameStats = null;
        winnerSetAtLeastOnce = false;
        startedWithNoWinLose = false;
        isBlankPlay = false;

        scores = new ArrayList<>();
        expansionPlays = new ArrayList<>();
    }

    /**
     * Same defaults as the no-argument constructor, but it also keeps the context. getScoresForce
     * and getExpansionPlaysForce fall back to that context when no static data loader is present.
     */
    public Play(Context context) {
        duration = 0;
        entryDateTime = new Date();
        ignoreStats = false;
        manualWinner = false;
        playDateTime = new Date();
        rounds = 0;
        usesTeams = false;
        scoringSetting = SCORING_SETTING_NOT_SET;
        playWeekday = null;
        playMonth = null;
        shouldUpdatePlayTimer = false;
        hasPlayTimer = false;
        playTimerPaused = false;
        playTimeSetManually = false;
        editPlayTimer = false;
        playTimeCounter = 0;
        playTimeBase = 0;
        lastTimerAction = null;
        isDirty = false;
        gameHasChanged = false;
        editScoreObject = null;
        gameStats = null;
        winnerSetAtLeastOnce = false;
        startedWithNoWinLose = false;
        isBlankPlay = false;

        scores = new ArrayList<>();
        expansionPlays = new ArrayList<>();

        mContext = context;
    }

    /**
     * A game minPointsToWin of exactly -1 selects the NO_WIN_LOSE_COOP/COMP family; any other
     * value, including null, goes through copyScoringSettingFromGameIgnoringNoWinLose. Within each
     * family the noPoints flag takes precedence over highestScoreWins, so a cooperative no-points
     * game gets ..._COOP_NO_SCORES whatever its highest flag. If no game can be loaded, the code
     * stays unset.
     */
    public void copyScoringSettingFromGameIfNeeded() {
        // only copy the game's scoring settings when the play has none of its own yet
        if (getScoringSetting() == null || getScoringSetting() == Play.SCORING_SETTING_NOT_SET) {
            // getPlayedGame also clears playedGameId when the stored id no longer resolves to a
            // game.
            Game playedGame = getPlayedGame();
            if (playedGame != null) {
                if (playedGame.getMinPointsToWin() != null && playedGame.getMinPointsToWin() == -1) {
                    if (playedGame.getCooperative()) {
                        if (playedGame.getNoPoints()) {
                            setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES);
                        } else if (playedGame.getHighestScoreWins()) {
                            setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS);
                        } else {
                            setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS);
                        }
                    } else {
                        if (playedGame.getNoPoints()) {
                            setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES);
                        } else if (playedGame.getHighestScoreWins()) {
                            setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS);
                        } else {
                            setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS);
                        }
                    }
                } else {
                    copyScoringSettingFromGameIgnoringNoWinLose();
                }
            }
        }
    }

    /**
     * Unlike the method above, this overwrites any existing code. It uses the same precedence of
     * noPoints over highestScoreWins. Example: a cooperative game with points and lowest-wins
     * yields COOPERATIVE_LOWEST_WINS (5). Without a game the code is left as it was.
     */
    public void copyScoringSettingFromGameIgnoringNoWinLose() {
        Game playedGame = getPlayedGame();
        if (playedGame != null) {
            if (playedGame.getCooperative()) {
                if (playedGame.getNoPoints()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_NO_SCORES);
                } else if (playedGame.getHighestScoreWins()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_LOWEST_WINS);
                }
            } else {
                if (playedGame.getNoPoints()) {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_NO_SCORES);
                } else if (playedGame.getHighestScoreWins()) {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_HIGHEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_LOWEST_WINS);
                }
            }
        }
    }

    /**
     * With a code set, the answer is true exactly for codes 7 to 14. Without a code, the game
     * decides through minPointsToWin == -1, and a missing game gives false. Example: code 3
     * (COMPETITIVE_NO_SCORES) gives false even if the game has minPointsToWin -1.
     */
    public boolean isNoWinLose() {
        if (getScoringSetting() != null && getScoringSetting() != Play.SCORING_SETTING_NOT_SET) {
            return getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES
            ;

        } else {
            Game playedGame = getPlayedGame();
            return playedGame != null
                    && playedGame.getMinPointsToWin() != null
                    && playedGame.getMinPointsToWin() == -1;
        }
    }

    /**
     * With a code set, the answer is true for codes 3, 6, 8, 11 and 14. Otherwise the game's
     * noPoints flag decides, and without a game the answer is false.
     */
    public boolean isNoScores() {
        if (getScoringSetting() != null && getScoringSetting() != Play.SCORING_SETTING_NOT_SET) {
            return getScoringSetting() == Play.SCORING_SETTING_COOPERATIVE_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_COMPETITIVE_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES
            ;

        } else {
            Game playedGame = getPlayedGame();
            return playedGame != null && playedGame.getNoPoints();
        }
    }

    /**
     * Codes 7 and 8 say nothing about cooperation, so like NOT_SET they are answered from the
     * game. Without a game the answer is false. Example: code 12 gives true; code 7 with a
     * cooperative game also gives true.
     */
    public boolean isCooperative() {
        if (getScoringSetting() != null && getScoringSetting() != Play.SCORING_SETTING_NOT_SET && getScoringSetting() != Play.SCORING_SETTING_NO_WIN_LOSE && getScoringSetting() != Play.SCORING_SETTING_NO_WIN_LOSE_NO_SCORES) {
            return getScoringSetting() == Play.SCORING_SETTING_COOPERATIVE_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_COOPERATIVE_LOWEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS
            ;

        } else {
            Game playedGame = getPlayedGame();
            return playedGame != null && playedGame.getCooperative();
        }
    }

    /**
     * Only codes that name highest or lowest decide here. Every NO_SCORES code and codes 0, 7 and
     * 8 fall back to the game, and without a game the answer is true. Example: code 2 gives false,
     * while code 3 returns the game's highestScoreWins flag.
     */
    public boolean isHighestScoreWins() {
        if (getScoringSetting() != null && getScoringSetting() != Play.SCORING_SETTING_NOT_SET && getScoringSetting() != Play.SCORING_SETTING_NO_WIN_LOSE && getScoringSetting() != Play.SCORING_SETTING_NO_WIN_LOSE_NO_SCORES && getScoringSetting() != Play.SCORING_SETTING_COMPETITIVE_NO_SCORES && getScoringSetting() != Play.SCORING_SETTING_COOPERATIVE_NO_SCORES && getScoringSetting() != Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES && getScoringSetting() != Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES) {
            return getScoringSetting() == Play.SCORING_SETTING_COMPETITIVE_HIGHEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS
                    || getScoringSetting() == Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS
            ;

        } else {
            Game playedGame = getPlayedGame();
            return playedGame == null || playedGame.getHighestScoreWins();
        }
    }

    public Boolean getIgnoreStats() {
        return ignoreStats;
    }

    public void setIgnoreStats(Boolean ignoreStats) {
        this.ignoreStats = ignoreStats;
    }

    public Boolean getManualWinner() {
        return manualWinner;
    }

    public void setManualWinner(Boolean manualWinner) {
        this.manualWinner = manualWinner;
    }

    /**
     * PlayerScore is a non-static inner class, so each instance is bound to this Play. Its
     * unqualified getContext calls reach this play.
     */
    public Play.PlayerScore createScoreInstance() {
        return new Play.PlayerScore();
    }

    /**
     * Links the new row back through setPlay and appends it. If the list was still null (not
     * loaded), it becomes a fresh list holding only this row, and a later getScores then no longer
     * loads the stored scores.
     */
    public Play.PlayerScore addScoreInstance() {
        Play.PlayerScore score = createScoreInstance();

        score.setPlay(this);
        if (scores == null) scores = new ArrayList<>();
        scores.add(score);

        return score;
    }

    /**
     * Goes through getScores, so this call may trigger loading from the data loader.
     */
    public Integer getScoresCount() {
        return getScores().size();
    }

    public boolean isWinnerSetAtLeastOnce() {
        return winnerSetAtLeastOnce;
    }

    public void setWinnerSetAtLeastOnce(boolean winnerSetAtLeastOnce) {
        this.winnerSetAtLeastOnce = winnerSetAtLeastOnce;
    }

    public boolean isStartedWithNoWinLose() {
        return startedWithNoWinLose;
    }

    public void setStartedWithNoWinLose(boolean startedWithNoWinLose) {
        this.startedWithNoWinLose = startedWithNoWinLose;
    }


    /**
     * Treats 0 like null, so callers only ever see a real id or null.
     */
    public Long getPlayedGameId() {
        if (playedGameId == null || playedGameId == 0) {
            return null;
        }

        return playedGameId;
    }

    /**
     * A cached game whose id differs from the new one is dropped. Passing null also drops it,
     * because the cached id never equals null.
     */
    public void setPlayedGameId(Long playedGameId) {
        this.playedGameId = playedGameId;
        if (lazyPlayedGame != null && !lazyPlayedGame.getId().equals(playedGameId)) {
            lazyPlayedGame = null;
        }
    }

    /**
     * Loads the game once through Game.getInstance with the play's context. If that lookup returns
     * null, the id is cleared, so later calls return null at once instead of looking it up again.
     */
    public Game getPlayedGame() {
        if (lazyPlayedGame == null) {
            if (playedGameId == null || playedGameId == 0) {
                return null;
            }
            lazyPlayedGame = Game.getInstance(getContext(), playedGameId);
            if (lazyPlayedGame == null) {
                setPlayedGameId(null);
            }
        }
        return lazyPlayedGame;
    }

    /**
     * Sets the cache and the id together, which keeps the invariant checked in setPlayedGameId.
     */
    public void setPlayedGame(Game game) {
        lazyPlayedGame = game;
        playedGameId = game == null ? null : game.getId();
    }

    /**
     * Accepts only a game whose id matches playedGameId. A game with another id is ignored without
     * notice, so the cache can never point at a different game than the id.
     */
    public void setLazyPlayedGame(Game lazyPlayedGame) {
        if (lazyPlayedGame.getId().equals(playedGameId)) {
            this.lazyPlayedGame = lazyPlayedGame;
        }
    }

    public Long getPlayLocationId() {
        if (playLocationId == null || playLocationId == 0) {
            return null;
        }

        return playLocationId;
    }

    /**
     * Same id/cache rule as setPlayedGameId: a cached location with another id is discarded.
     */
    public void setPlayLocationId(Long playLocationId) {
        this.playLocationId = playLocationId;
        if (lazyPlayLocation != null && !lazyPlayLocation.getId().equals(playLocationId)) {
            lazyPlayLocation = null;
        }
    }

    /**
     * Unlike getPlayedGame, a failed lookup keeps the id, so every call repeats the
     * Location.getInstance lookup while it keeps returning null.
     */
    public Location getPlayLocation() {
        if (lazyPlayLocation == null) {
            if (playLocationId == null || playLocationId == 0) {
                return null;
            }
            lazyPlayLocation = Location.getInstance(getContext(), playLocationId);
        }
        return lazyPlayLocation;
    }

    /**
     * Sets location and id together, so getPlayLocation needs no lookup afterwards.
     */
    public void setPlayLocation(Location location) {
        lazyPlayLocation = location;
        playLocationId = location == null ? null : location.getId();
    }

    /**
     * Passes no context, so loading relies on the static data loader or on the context given at
     * construction.
     */
    public ArrayList<Play.PlayerScore> getScores() {
        return getScores(null);
    }

    /**
     * Loads only while the list is null. On failure the exception is logged and an empty list is
     * stored, and because that list is not null, no later call retries the load.
     */
    public ArrayList<Play.PlayerScore> getScores(Context context) {
        if (scores == null) {
            try {
                scores = getScoresForce(context);
            } catch (Exception ignored) {
                Log.w(Play.this.getClass().getName(), "Exception loading scores, probably dataLoader not loaded in AppUtils before calling getScores() on a Play");
                scores = new ArrayList<>();
            }
        }
        return scores;
    }

    /**
     * Uses the static loader first and otherwise builds one from the given context or mContext.
     * fillScores works on this play, and the method returns the scores field as it stands
     * afterwards. With no loader it throws a plain Exception, which getScores catches.
     */
    public ArrayList<Play.PlayerScore> getScoresForce(Context context) throws Exception {
        DataLoader dataLoader = AppUtils.getDataLoader();
        if (context == null) context = mContext;
        if (dataLoader == null && context != null) dataLoader = AppUtils.getDataLoader(context);
        if (dataLoader != null) {
            dataLoader.getPlayHelper().fillScores(this);
        } else {
            throw new Exception();
        }
        return scores;
    }

    public void setScores(ArrayList<Play.PlayerScore> playerScores) {
        this.scores = playerScores;
    }

    protected boolean scoresLoaded() {
        return this.scores != null;
    }

    /**
     * Same lazy rule as getScores, but it always passes a null context, so it depends on the
     * static loader or mContext. A failure leaves an empty list that is never reloaded.
     */
    public ArrayList<Play.ExpansionPlay> getExpansionPlays() {
        if (expansionPlays == null) {
            try {
                expansionPlays = getExpansionPlaysForce(null);
            } catch (Exception ignored) {
                Log.w(Play.this.getClass().getName(), "Exception loading expansionPlays, probably dataLoader not loaded in AppUtils before calling getExpansionPlays() on a Play");
                expansionPlays = new ArrayList<>();
            }
        }
        return expansionPlays;
    }

    public ArrayList<Play.ExpansionPlay> getExpansionPlaysForce(Context context) throws Exception {
        DataLoader dataLoader = AppUtils.getDataLoader();
        if (context == null) context = mContext;
        if (dataLoader == null && context != null) dataLoader = AppUtils.getDataLoader(context);
        if (dataLoader != null) {
            // fillExpansionPlays works on this play; the field is read after it returns.
            dataLoader.getPlayHelper().fillExpansionPlays(this);
        } else {
            throw new Exception();
        }
        return expansionPlays;
    }

    public void setExpansionPlays(ArrayList<Play.ExpansionPlay> expansionPlays) {
        this.expansionPlays = expansionPlays;
    }

    /**
     * Reports whether the expansion list has been loaded or assigned, which is what
     * getExpansionPlays checks before going to the data loader.
     */
    protected boolean expansionPlaysLoaded() {
        return this.expansionPlays != null;
    }

    public void setEntryDateTime(Date entryDateTime) {
        this.entryDateTime = entryDateTime;
    }

    public Date getEntryDateTime() {
        return entryDateTime;
    }

    public Date getPlayDateTime() {
        return playDateTime;
    }

    /**
     * The cached weekday and month are cleared before the date changes, so getPlayWeekday and
     * getPlayMonth recompute from the new date.
     */
    public void setPlayDateTime(Date playDateTime) {
        playWeekday = null;
        playMonth = null;
        this.playDateTime = playDateTime;
    }

    public Date getImportDateTime() {
        return importDateTime;
    }

    public void setImportDateTime(Date importDateTime) {
        this.importDateTime = importDateTime;
    }

    public Date getLastBggSync() {
        return lastBggSync;
    }

    /**
     * Starts from "changed" and clears it only when a sync exists and is not older than the play's
     * modification time. A location or any player whose lastBggChange is after the sync marks it
     * changed again. With no sync date the answer is always true. Example: synced at 10:00, play
     * modified at 9:00, one player changed at 11:00 gives true.
     */
    public boolean isModifiedSinceLastBggSync() {
        boolean hasChange = true;
        if (getLastBggSync() != null && !getLastBggSync().before(getModificationDateTime())) {
            hasChange = false;
        }
        if (!hasChange && getLastBggSync() != null && getPlayLocation() != null) {
            hasChange = getPlayLocation().getLastBggChange() != null && getLastBggSync().before(getPlayLocation().getLastBggChange());
        }
        if (!hasChange && getLastBggSync() != null) {
            // Goes through getScores, so the player rows may be loaded here. Rows without a player
            // are skipped.
            for (PlayerScore s : getScores()) {
                if (s.getPlayer() != null) {
                    hasChange = hasChange || (s.getPlayer().getLastBggChange() != null && getLastBggSync().before(s.getPlayer().getLastBggChange()));
                }
            }
        }
        return hasChange;
    }

    public void setLastBggSync(Date lastBggSync) {
        this.lastBggSync = lastBggSync;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public Integer getRounds() {
        return rounds;
    }

    public void setRounds(Integer rounds) {
        this.rounds = rounds;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    /**
     * Builds text of the form "played label, a space, description", or an empty string when there
     * is no copy information. For MINE it appends the my-copy text, plus ": " and the copy's
     * version name when one is found. For OTHER it appends the owner's copy text, or the generic
     * other-copy text when no owner is found, then " - " and the shortened BGG version name if
     * version meta exists.
     */
    public String playedVersionString(Context context) {
        StringBuilder sb = new StringBuilder();
        // Reads the copy choice from the play's meta; a missing value counts as NONE, and NONE
        // yields an empty string.
        Integer usedVersion = (Integer) getMeta("playUsedGameCopy");
        if (usedVersion == null) {
            usedVersion = PLAY_USED_GAME_COPY_NONE;
        }
        if (usedVersion == PLAY_USED_GAME_COPY_MINE) {
            sb.append(context.getString(R.string.my_copy));
            String versionUuid = (String) getMeta("playGameCopyUuid");
            if (versionUuid != null) {
                GameCopy gameCopy = GameCopy.getInstance(context, versionUuid);
                if (gameCopy != null && gameCopy.getGame() != null) {
                    String name = gameCopy.playedVersionNameForGameName(gameCopy.getGame().getName());
                    if (!AppUtils.isEmpty(name)) {
                        sb.append(": ");
                        sb.append(name);
                    }
                }
            }
        } else if (usedVersion == PLAY_USED_GAME_COPY_OTHER) {
            String ownerUuid = (String) getMeta("playGameOwnerUuid");
            if (ownerUuid != null) {
                Player owner = Player.getInstance(context, ownerUuid);
                if (owner != null) {
                    String ownerName = owner.getName();
                    String altSuffix = context.getString(R.string.alternate_name_suffix_trigger);
                    // An empty suffix trigger turns off the alternate format. Otherwise an owner
                    // name ending in that suffix uses player_x_s_copy_alt instead of
                    // player_x_s_copy.
                    if (altSuffix.length() > 0 && ownerName.endsWith(altSuffix)) {
                        sb.append(String.format(context.getString(R.string.player_x_s_copy_alt), ownerName));
                    } else {
                        sb.append(String.format(context.getString(R.string.player_x_s_copy), ownerName));
                    }
                }
            }
            // The fallback text applies only when no owner text was added, whether because the
            // uuid or the player was missing.
            if (sb.length() == 0) {
                sb.append(context.getString(R.string.other_copy));
            }
            Object versionMeta = getMeta("playGameBggVersion");
            if (versionMeta != null) {
                BGGBoardGameVersion version = BGGBoardGameVersion.createInstance(versionMeta);
                if (version != null) {
                    sb.append(" - ");
                    sb.append(Game.getShortenedName(version.getName(), getPlayedGame(), null));
                }
            }
        }
        // The label is inserted in front only when something was described, so "no copy" gives an
        // empty string, not a bare label.
        if (sb.length() > 0) {
            sb.insert(0, " ");
            sb.insert(0, context.getString(R.string.played_label));
        }
        return sb.toString();
    }

    public String getScoresheet() {
        return scoresheet;
    }


    public void setScoresheet(String scoresheet) {
        this.scoresheet = scoresheet;
    }

    public Integer getScoringSetting() {
        return scoringSetting;
    }

    public void setScoringSetting(Integer scoringSetting) {
        this.scoringSetting = scoringSetting;
    }

    public Boolean getUsesTeams() {
        return usesTeams;
    }

    public void setUsesTeams(Boolean usesTeams) {
        this.usesTeams = usesTeams;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * imageUrl holds a JSON array of objects, each with a "url" key. Adding parses that array,
     * appends, and writes it back, so the same url can appear twice.
     */
    public void addImageUrl(String imageUrl) {
        ArrayList<String> newImageList = getPlayImages();
        newImageList.add(imageUrl);
        this.imageUrl = stringArrayToJsonArrayString(newImageList);
    }

    /**
     * List.remove drops only the first equal url; an absent url leaves the list as it was, though
     * it is still written back as JSON.
     */
    public void removeImageUrl(String imageUrl) {
        ArrayList<String> newImageList = getPlayImages();
        newImageList.remove(imageUrl);
        this.imageUrl = stringArrayToJsonArrayString(newImageList);
    }

    /**
     * Parses imageUrl into plain urls. Null or empty gives an empty list. On malformed JSON the
     * stack trace is printed and the urls read before the error are returned. Example:
     * [{"url":"a"},{"url":"b"}] gives [a, b].
     */
    public ArrayList<String> getPlayImages() {
        String jsonArrayForImageUrl = imageUrl;
        ArrayList<String> playImageArray = new ArrayList<>();
        if (jsonArrayForImageUrl != null && jsonArrayForImageUrl.length() != 0) {
            try {
                JSONArray jsonArray = new JSONArray(imageUrl);
                for (int i = 0; i < jsonArray.length(); i++) {
                    playImageArray.add(jsonArray.getJSONObject(i).getString("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return playImageArray;
    }

    public void setPlayImages(ArrayList<String> imageUrls) {
        this.imageUrl = stringArrayToJsonArrayString(imageUrls);
    }

    /**
     * Inverse of getPlayImages: each url is wrapped as {"url": value} inside one JSON array. An
     * empty list gives "[]".
     */
    private String stringArrayToJsonArrayString(ArrayList<String> imageUrls) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (String url : imageUrls) {
                JSONObject urlJson = new JSONObject();
                urlJson.put("url", url);
                jsonArray.put(urlJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    public static boolean isLocalImage(Context context, String url) {
        return url.startsWith("file://" + new File(context.getFilesDir(), "PlayImages").getAbsolutePath());
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into PlayImages/<play uuid>/ and returns the file
     * Uri, or null on any exception. A uuid is created first when the play has none, because the
     * folder is named after it. The stream is closed in finally on both paths.
     */
    public Uri savePlayImage(Bitmap bitmap) {
        if (getUuid() == null) {
            setUuid(UUID.randomUUID().toString());
        }
        FileOutputStream out = null;
        try {
            File imagesDir = new File(getContext().getFilesDir(), "PlayImages");
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }
            File playDir = new File(imagesDir, getUuid());
            if (!playDir.exists()) {
                playDir.mkdirs();
            }
            // find the first free numbered file name
            int index = playDir.list().length;
            // Starts at the current number of entries and moves up past names that already exist.
            // Example: after 0.jpg is deleted from 0, 1 and 2, the count is 2, 2.jpg exists, so
            // 3.jpg is written.
            File imageFile = new File(playDir, index + ".jpg");
            while (imageFile.exists()) {
                index++;
                imageFile = new File(playDir, index + ".jpg");
            }
            out = new FileOutputStream(imageFile);
            Log.d("BGStats", "Writing play image to " + imageFile.toString());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public Integer getNemestatsId() {
        return nemestatsId;
    }

    public void setNemestatsId(Integer nemestatsId) {
        this.nemestatsId = nemestatsId;
    }

    public Integer getImportPlayId() {
        return importPlayId;
    }

    public void setImportPlayId(Integer importPlayId) {
        this.importPlayId = importPlayId;
    }

    /*
        CLASSES
     */

    public class PlayerScore implements Serializable {
        /**
         * Each PlayerScore is one player's row in the play. Its unqualified getContext and getId
         * calls resolve to the enclosing Play, while the separate play field is set by
         * addScoreInstance. Both null and 0 in playerId mean "no player".
         */
        private Long playerId;
        private String score;
        private Boolean win;
        private String role;
        private Boolean isStartPlayer;
        private Boolean isNewPlayer;
        private Integer rank;
        private Player lazyPlayer;
        private Play play;
        private String anonymousName;
        private String team;
        private String teamRole;
        private String startPosition;
        private String metaData;
        private Integer seatOrder;
        private String name;
        private HashMap<String, Object> meta;
        private Boolean playerIsMe;
        private Boolean playerIsNpc;
        private Boolean playerIsAnonymous;
        /**
         * Cached result of calculateScore for the current score string. setScore resets it to
         * null.
         */
        private BigDecimal calculatedScore = null;

        /**
         * Only win, start player and new player start as false; the other Boolean flags start
         * null.
         */
        public PlayerScore() {
            isNewPlayer = false;
            win = false;
            isStartPlayer = false;
        }

        /**
         * Null score gives null. A successful result is cached until setScore. An unreadable
         * string also yields null, and because null is never cached, it is parsed again on every
         * call.
         */
        public BigDecimal getCalculatedScoreAsNumber() {
            if (score == null) {
                return null;
            }
            if (calculatedScore != null) {
                return calculatedScore;
            }

            calculatedScore = calculateScore(score);

            return calculatedScore;
        }

        /**
         * An empty or missing score becomes a BGSScore built without a value and with a score
         * count of 1. Anything else wraps getCalculatedScoreAsNumber, which may be null for an
         * unreadable string. Both carry a reference back to this row.
         */
        public BGSScore getCalculatedBGSScore() {
            if (score == null || score.length() == 0) {
                BGSScore bggScore = new BGSScore();
                bggScore.setPlayScoreRef(this);
                bggScore.setScoreCount(1);

                return bggScore;
            } else {
                BGSScore bggScore = new BGSScore(getCalculatedScoreAsNumber());
                bggScore.setPlayScoreRef(this);

                return bggScore;
            }
        }

        /**
         * Formats the number with a default DecimalFormat, so the output follows the default
         * locale's number pattern. Empty or unreadable scores give null rather than an empty
         * string.
         */
        public String getCalculatedScore() {
            if (score == null || score.equals("")) {
                return null;
            } else {
                BigDecimal calcScore = getCalculatedScoreAsNumber();
                if (calcScore == null) {
                    return null;
                }
                DecimalFormat df = new DecimalFormat();

                return df.format(calcScore);
            }
        }

        public Long getPlayerId() {
            if (playerId == null || playerId == 0) {
                return null;
            }

            return playerId;
        }

        /**
         * Package-private: outside the package the player is set through setPlayer, which also
         * fills the cache.
         */
        void setPlayerId(Long playerId) {
            this.playerId = playerId;
            if (lazyPlayer != null && !lazyPlayer.getId().equals(playerId)) {
                lazyPlayer = null;
            }
        }

        /**
         * Loads the player once through the enclosing play's context. A failed lookup is not
         * remembered, so it is tried again on the next call.
         */
        public Player getPlayer() {
            if (lazyPlayer == null) {
                if (playerId == null || playerId == 0) {
                    return null;
                }
                lazyPlayer = Player.getInstance(getContext(), playerId);
            }
            return lazyPlayer;
        }

        /**
         * Sets cache and id together; null clears both.
         */
        public void setPlayer(Player player) {
            lazyPlayer = player;
            playerId = player == null ? null : player.getId();
        }

        /**
         * Like setLazyPlayedGame, only a player whose id matches playerId is cached.
         */
        public void setLazyPlayer(Player lazyPlayer) {
            if (lazyPlayer.getId().equals(playerId)) {
                this.lazyPlayer = lazyPlayer;
            }
        }

        public String getScore() {
            return score;
        }

        /**
         * The cached number is cleared before the text changes, so getCalculatedScoreAsNumber
         * recomputes from the new text.
         */
        public void setScore(String score) {
            calculatedScore = null;
            this.score = score;
        }

        public Boolean getWin() {
            return win;
        }

        public void setWin(Boolean win) {
            this.win = win;
        }

        /**
         * Empty counts as valid. Otherwise every character must be a digit, a sign, a dot or
         * comma, one of the operators * x × / : ÷, or a bracket. Only the characters are checked,
         * not the structure, so "12a" is invalid but "1++(" passes and later fails in
         * calculateScore.
         */
        public boolean isInvalidScore() {
            if (score == null || score.length() == 0) {
                return false;
            }
            return !score.matches("^[0-9\\-+.,\\*x×\\/:÷\\(\\)]+$");
        }

        public void setRole(String role) {
            this.role = role;
        }

        public Play getPlay() {
            return play;
        }

        public void setPlay(Play play) {
            this.play = play;
        }

        public String getAnonymousName() {
            return anonymousName;
        }

        public void setAnonymousName(String anonymousName) {
            this.anonymousName = anonymousName;
        }

        /**
         * Score text, a win, a rank above 0 or the start-player flag always count as data. The
         * remaining fields are considered only past the id check below. roleIsNotData excludes the
         * role, and a team role counts only when it differs from the role.
         */
        public boolean hasData(boolean roleIsNotData) {
            if (getScore() != null && getScore().length() > 0) {
                return true;
            }
            if (getWin() != null && getWin()) {
                return true;
            }
            if (getRank() != null && getRank() > 0) {
                return true;
            }
            if (getStartPlayer() != null && getStartPlayer()) {
                return true;
            }
            // PlayerScore declares no getId, so this is the enclosing Play's id: the later fields
            // count only for a play that already has an id.
            if (getId() == null) {
                return false; // rest of fields don't count for non persisted entities
            }

            if (getNewPlayer() != null && getNewPlayer()) {
                return true;
            }
            if (!roleIsNotData && getRole() != null && getRole().length() > 0) {
                return true;
            }
            if (getTeamRole() != null && getTeamRole().length() > 0 && !getTeamRole().equals(getRole())) {
                return true;
            }
            if (getStartPosition() != null && getStartPosition().length() > 0) {
                return true;
            }
            if (getSeatOrder() != null && getSeatOrder() > 0) {
                return true;
            }
            if (getAnonymousName() != null && getAnonymousName().length() > 0) {
                return true;
            }
            return false;
        }

        public String getRole() {
            return role;
        }

        public Boolean getStartPlayer() {
            return isStartPlayer;
        }

        public void setStartPlayer(Boolean isStartPlayer) {
            this.isStartPlayer = isStartPlayer;
        }

        public Boolean getNewPlayer() {
            return isNewPlayer;
        }

        public void setNewPlayer(Boolean isNewPlayer) {
            this.isNewPlayer = isNewPlayer;
        }

        public Integer getRank() {
            return rank;
        }

        public void setRank(Integer rank) {
            this.rank = rank;
        }

        public String getTeam() {
            return team;
        }

        /**
         * Parses the team as a number. Null, empty or non-numeric text gives -1. Example: "2"
         * gives 2, "A" gives -1.
         */
        public int getTeamInt() {
            if (team == null || "".equals(team)) {
                return -1;
            }

            try {
                return Integer.parseInt(team);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        public void setTeam(String team) {
            this.team = team;
        }

        public String getTeamRole() {
            return teamRole;
        }

        public void setTeamRole(String teamRole) {
            this.teamRole = teamRole;
        }

        public String getStartPosition() {
            return startPosition;
        }

        public void setStartPosition(String startPosition) {
            this.startPosition = startPosition;
        }

        public Integer getSeatOrder() {
            return seatOrder;
        }

        public void setSeatOrder(Integer seatOrder) {
            this.seatOrder = seatOrder;
        }

        public String getMetaData() {
            return metaData;
        }

        /**
         * The parsed meta map is reset so getMeta parses the new text on its next call.
         */
        public void setMetaData(String metaData) {
            this.metaData = metaData;
            meta = null;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Parses metaData once through AppUtils.metaValuesForMetaData and reuses the map until
         * setMetaData. With no metaData every key gives null.
         */
        public Object getMeta(String key) {
            if (metaData == null) {
                return null;
            }
            if (meta == null) {
                meta = AppUtils.metaValuesForMetaData(metaData);
            }
            return meta.get(key);
        }

        /**
         * Reads the "scoreUuid" meta entry; a missing one gives an empty string, never null.
         */
        public String getUuid() {
            String uuid = (String) getMeta("scoreUuid");
            if (uuid == null) {
                uuid = "";
            }
            return uuid;
        }

        public Boolean getPlayerIsMe() {
            return playerIsMe;
        }

        /**
         * The is-me, NPC and anonymous flags have package-private setters, so only code in this
         * package fills them.
         */
        void setPlayerIsMe(Boolean playerIsMe) {
            this.playerIsMe = playerIsMe;
        }

        public Boolean getPlayerIsNpc() {
            return playerIsNpc;
        }

        void setPlayerIsNpc(Boolean playerIsNpc) {
            this.playerIsNpc = playerIsNpc;
        }

        public Boolean getPlayerIsAnonymous() {
            return playerIsAnonymous;
        }

        void setPlayerIsAnonymous(Boolean playerIsAnonymous) {
            this.playerIsAnonymous = playerIsAnonymous;
        }
    }

    /**
     * Each ExpansionPlay is one expansion used in the play, bound to the enclosing Play like
     * PlayerScore. Both null and 0 in expansionGameId mean "no game".
     */
    public class ExpansionPlay {
        private Long id;
        private Long expansionGameId;
        private Play play;
        private String metaData;
        private Integer bggId;

        private Game lazyExpansionGame;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getExpansionGameId() {
            if (expansionGameId == null || expansionGameId == 0) {
                return null;
            }

            return expansionGameId;
        }

        /**
         * Drops the cached game when the id changes, using the same rule as setPlayedGameId.
         */
        void setExpansionGameId(Long expansionGameId) {
            this.expansionGameId = expansionGameId;
            if (lazyExpansionGame != null && !lazyExpansionGame.getId().equals(expansionGameId)) {
                lazyExpansionGame = null;
            }
        }

        /**
         * Loads the expansion game once through the enclosing play's context. A failed lookup is
         * tried again on each call.
         */
        public Game getExpansionGame() {
            if (lazyExpansionGame == null) {
                if (expansionGameId == null || expansionGameId == 0) {
                    return null;
                }
                lazyExpansionGame = Game.getInstance(getContext(), expansionGameId);
            }
            return lazyExpansionGame;
        }

        /**
         * Sets cache and id together. Expansion games built from BGG data in restoreInstanceState
         * are attached this way.
         */
        public void setExpansionGame(Game game) {
            lazyExpansionGame = game;
            expansionGameId = game == null ? null : game.getId();
        }

        public Play getPlay() {
            return play;
        }

        public void setPlay(Play play) {
            this.play = play;
        }

        public String getMetaData() {
            return metaData;
        }

        public void setMetaData(String metaData) {
            this.metaData = metaData;
        }

        public Integer getBggId() {
            return bggId;
        }

        public void setBggId(Integer bggId) {
            this.bggId = bggId;
        }

        /**
         * Uses the play field rather than the enclosing Play, so setPlay must have run first;
         * addExpansionPlayInstance and restoreInstanceState both do this. Without an expansion
         * game the result is an empty string.
         */
        public String getShortenedExpansionName() {
            Game expansion = getExpansionGame();
            if (expansion != null) {
                return expansion.getShortenedName(play.getPlayedGame());
            } else {
                return "";
            }
        }
    }

    public Play.ExpansionPlay createExpansionPlayInstance() {
        return new Play.ExpansionPlay();
    }

    /**
     * Like addScoreInstance: a null list becomes a fresh list holding only this row, so stored
     * expansion plays are no longer loaded afterwards.
     */
    public Play.ExpansionPlay addExpansionPlayInstance() {
        Play.ExpansionPlay expPlay = createExpansionPlayInstance();

        expPlay.setPlay(this);
        if (expansionPlays == null) expansionPlays = new ArrayList<>();
        expansionPlays.add(expPlay);

        return expPlay;
    }

    /**
     * Recounts from the current scores using actualPlayerCountFor, which leaves out rows without a
     * player and NPC rows.
     */
    public void setPlayerCount() {
        this.playerCount = Play.actualPlayerCountFor(this);
    }

    public void setPlayerCount(Integer playerCount) {
        this.playerCount = playerCount;
    }

    /**
     * Computed on first use and then cached. Later changes to the scores do not change the value
     * until setPlayerCount() or setPlayerCount(Integer) is called again.
     */
    public Integer getPlayerCount() {
        if (playerCount == null) {
            setPlayerCount();
            return getPlayerCount();
        } else {
            return playerCount;
        }
    }

    public boolean isRankShouldBeUpdated() {
        return rankShouldBeUpdated;
    }

    public void setRankShouldBeUpdated(boolean rankShouldBeUpdated) {
        this.rankShouldBeUpdated = rankShouldBeUpdated;
    }

    public Integer getBggId() {
        return bggId;
    }

    public void setBggId(Integer bggId) {
        this.bggId = bggId;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in the default time zone. A null
     * play date uses the current date, and that result is cached too.
     */
    public Integer getPlayWeekday() {
        if (playWeekday == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(playDateTime == null ? new Date() : playDateTime);
            playWeekday = cal.get(Calendar.DAY_OF_WEEK);
        }
        return playWeekday;
    }

    public void setPlayWeekday(Integer playWeekday) {
        this.playWeekday = playWeekday;
    }

    /**
     * Calendar months start at 0, so the stored value runs from 1 for January to 12 for December.
     */
    public Integer getPlayMonth() {
        if (playMonth == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(playDateTime == null ? new Date() : playDateTime);
            playMonth = cal.get(Calendar.MONTH) + 1; // Calendar.JANUARY = 0;
        }
        return playMonth;
    }

    public void setPlayMonth(Integer playMonth) {
        this.playMonth = playMonth;
    }

    public boolean isShouldUpdatePlayTimer() {
        return shouldUpdatePlayTimer;
    }

    public void setShouldUpdatePlayTimer(boolean shouldUpdatePlayTimer) {
        this.shouldUpdatePlayTimer = shouldUpdatePlayTimer;
    }

    public boolean isHasPlayTimer() {
        return hasPlayTimer;
    }

    public void setHasPlayTimer(boolean hasPlayTimer) {
        this.hasPlayTimer = hasPlayTimer;
    }

    public boolean isPlayTimerPaused() {
        return playTimerPaused;
    }

    public void setPlayTimerPaused(boolean playTimerPaused) {
        this.playTimerPaused = playTimerPaused;
    }

    public boolean isPlayTimeSetManually() {
        return playTimeSetManually;
    }

    public void setPlayTimeSetManually(boolean playTimeSetManually) {
        this.playTimeSetManually = playTimeSetManually;
    }

    public boolean isEditPlayTimer() {
        return editPlayTimer;
    }

    public void setEditPlayTimer(boolean editPlayTimer) {
        this.editPlayTimer = editPlayTimer;
    }

    public int getPlayTimeCounter() {
        return playTimeCounter;
    }

    public void setPlayTimeCounter(int playTimeCounter) {
        this.playTimeCounter = playTimeCounter;
    }

    /**
     * Seconds counted before the latest start or resume. A new timer seeds it from duration × 60.
     */
    public int getPlayTimeBase() {
        return playTimeBase;
    }

    public void setPlayTimeBase(int playTimeBase) {
        this.playTimeBase = playTimeBase;
    }

    /**
     * The moment the timer was last started or resumed; updatePlayTimeCounter measures from it and
     * does nothing while it is null.
     */
    public Date getLastTimerAction() {
        return lastTimerAction;
    }

    public void setLastTimerAction(Date lastTimerAction) {
        this.lastTimerAction = lastTimerAction;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    /**
     * Rebuilds the editable play from keys written by saveInstanceState, so both methods must use
     * the same key names. The uuid is taken only when the play has none. Scores, expansions and
     * tags replace the current lists. Expansions known only by BGG id are fetched asynchronously,
     * and the callback fires only on that path: when every expansion resolves locally, it is never
     * called.
     */
    @SuppressWarnings("unchecked")
    public void restoreInstanceState(Context context, Bundle savedInstanceState, final CreateGamesForExpansionsCallback callback) {
        if (getUuid() == null && savedInstanceState.containsKey("uuid")) {
            setUuid(savedInstanceState.getString("uuid"));
        }
        // Missing keys read as 0, null or false. Zero ids and null strings skip their setters, so
        // the current game, location, comments, board and images stay.
        long selectedGameId = savedInstanceState.getLong("savedGameId");
        long savedLocationId = savedInstanceState.getLong("savedLocationId");
        String savedComments = savedInstanceState.getString("savedComments");
        String savedBoard = savedInstanceState.getString("savedBoard");
        String savedImageUrls = savedInstanceState.getString("savedImageUrls");
        Date savedPlayDate = (Date) savedInstanceState.getSerializable("savedPlayDate");
        Date savedEntryDate = (Date) savedInstanceState.getSerializable("savedEntryDate");
        int savedRounds = savedInstanceState.getInt("savedRounds");
        boolean savedIgnoreStats = savedInstanceState.getBoolean("savedIgnoreStats");
        boolean savedUsesTeams = savedInstanceState.getBoolean("savedUsesTeams");

        if (selectedGameId > 0) setPlayedGameId(selectedGameId);
        if (savedLocationId > 0) setPlayLocationId(savedLocationId);
        if (savedComments != null) setComments(savedComments);
        if (savedBoard != null) setBoard(savedBoard);
        if (savedImageUrls != null) setImageUrl(savedImageUrls);
        // The dates, rounds, ignore-stats and teams values are set without a presence check, so a
        // bundle without them leaves null dates, 0 rounds and false flags.
        setPlayDateTime(savedPlayDate);
        setEntryDateTime(savedEntryDate);
        setRounds(savedRounds);
        setIgnoreStats(savedIgnoreStats);
        setUsesTeams(savedUsesTeams);
        if (savedInstanceState.containsKey("scoringSetting")) {
            setScoringSetting(savedInstanceState.getInt("scoringSetting"));
        }

        // Each map holds one score's fields, keyed as in saveInstanceState. The cast is unchecked,
        // hence the suppressed warning.
        ArrayList<HashMap> scores = (ArrayList<HashMap>) savedInstanceState.get("playerScores");
        ArrayList<PlayerScore> editScores = new ArrayList<>();
        // Replacing the list first lets addScoreInstance append to an empty list, so the restored
        // rows fully replace any loaded ones.
        setScores(new ArrayList<>());
        if (scores != null) {
            for (HashMap<String, Object> score : scores) {
                PlayerScore addScore = addScoreInstance();
                Player player = null;
                Long playerId = (Long) score.get("playerId");
                if (playerId != null) {
                    player = Player.getInstance(context, playerId);
                }
                // A missing id or an id that no longer resolves falls back to the anonymous
                // player, so every restored row has a player.
                if (player == null) {
                    player = Player.getAnonymousPlayer(context);
                }
                addScore.setPlayer(player);
                addScore.setScore((String) score.get("scoreString"));
                addScore.setWin((Boolean) score.get("win"));
                addScore.setStartPlayer((Boolean) score.get("startPlayer"));
                addScore.setNewPlayer((Boolean) score.get("newPlayer"));
                addScore.setRank((Integer) score.get("rank"));
                addScore.setRole((String) score.get("role"));
                addScore.setTeamRole((String) score.get("teamRole"));
                addScore.setTeam((String) score.get("team"));
                addScore.setStartPosition((String) score.get("startPosition"));
                addScore.setMetaData((String) score.get("metaData"));
                // Rows flagged as edit objects are collected so that editScoreObject can point at
                // the same new PlayerScore instances.
                Boolean isEditScore = (Boolean) score.get("isEditObject");
                if (isEditScore != null && isEditScore) {
                    editScores.add(addScore);
                }
            }
        }
        // Restores editScoreObject's shape: null for none, the row itself for one, the list for
        // several.
        if (editScores.size() == 0) {
            editScoreObject = null;
        } else if (editScores.size() == 1) {
            editScoreObject = editScores.get(0);
        } else {
            editScoreObject = editScores;
        }
        // Each map holds a local gameId and/or the game's BGG id plus the expansion play's own
        // bggId and metadata.
        ArrayList<HashMap> expansions = (ArrayList<HashMap>) savedInstanceState.get("expansions");
        setExpansionPlays(new ArrayList<>());
        final List<Integer> gameBggIds = new ArrayList<>();
        final List<ExpansionPlay> expPlays = new ArrayList<>();
        if (expansions != null) {
            for (HashMap<String, Object> expansion : expansions) {
                Long gameId = (Long) expansion.get("gameId");
                Game expGame = null;
                if (gameId != null) {
                    expGame = Game.getInstance(context, gameId);
                }
                Integer gameBggId = (Integer) expansion.get("gameBggId");
                // An entry with neither a local game nor a positive BGG id cannot be rebuilt and
                // is dropped.
                if (expGame == null && (gameBggId == null || gameBggId <= 0)) {
                    continue;
                }
                ExpansionPlay addExp = createExpansionPlayInstance();
                addExp.setBggId((Integer) expansion.get("bggId"));
                addExp.setMetaData((String) expansion.get("metaData"));
                // A local game is attached at once. These rows are built with
                // createExpansionPlayInstance, so the play link and the list append are done by
                // hand.
                if (expGame != null) {
                    addExp.setExpansionGame(expGame);
                    addExp.setPlay(this);
                    expansionPlays.add(addExp);
                } else {
                    gameBggIds.add(gameBggId);
                    expPlays.add(addExp);
                }
            }
        }
        // Tags are restored as ids into the temporary tag list; ids that no longer resolve are
        // dropped.
        ArrayList<Long> tags = (ArrayList<Long>) savedInstanceState.get("tags");
        setTempTags(new ArrayList<>());
        if (tags != null) {
            for (Long tagId : tags) {
                Tag tag = Tag.getInstance(context, tagId);
                if (tag != null) {
                    this.addTempTag(tag);
                }
            }
        }

        // Only expansions without a local game are fetched. The Game objects built from the reply
        // are set on the rows in the completion, which may run after this method returns.
        if (gameBggIds.size() > 0) {
            BGGThingXmlReader thingReader = new BGGThingXmlReader();
            thingReader.readDetailsForGameIds(gameBggIds, new BGGThingXmlReader.ReadCollectionReturnHandler() {
                @Override
                public void completion(List<BGGThing> things, boolean success, String errorMessage) {
                    // A failed fetch delivers no list; the expansions waiting for it are left out.
                    for (BGGThing thing : things != null ? things : new ArrayList<BGGThing>()) {
                        // A new Game is filled from the BGG thing. The same helper is called with
                        // true in createNewGames; here the flag is false.
                        Game expGame = new Game();
                        expGame.setBggId(thing.getBggId());
                        BGGXmlQueuer.putXmlThingIntoGame(thing, expGame, false, context);
                        // Matches the first pending index with that BGG id. If two rows wait for
                        // the same id, one returned thing fills only the first of them.
                        for (int i = 0; i < gameBggIds.size(); i++) {
                            if (gameBggIds.get(i).equals(expGame.getBggId())) {
                                ExpansionPlay addExp = expPlays.get(i);
                                addExp.setExpansionGame(expGame);
                                // Play.this is needed because a bare this inside the handler means
                                // the anonymous handler object.
                                addExp.setPlay(Play.this);
                                Play.this.expansionPlays.add(addExp);
                                break;
                            }
                        }
                    }
                    if (callback != null) {
                        callback.gamesCreated();
                    }
                }
            });
        }


        // The restore can only set the dirty flag, never clear it, so a play already marked dirty
        // stays dirty.
        if (savedInstanceState.getBoolean("isDirty")) {
            setDirty(true);
        }
        gameHasChanged = savedInstanceState.getBoolean("gameHasChanged");
        playTimerPaused = savedInstanceState.getBoolean("playTimerPaused");
        playTimeCounter = savedInstanceState.getInt("playTimeCounter");
        playTimeBase = savedInstanceState.getInt("playTimeBase");
        lastTimerAction = (Date) savedInstanceState.getSerializable("lastTimerAction");
        hasPlayTimer = savedInstanceState.getBoolean("hasPlayTimer");
        // The play's whole metadata text is replaced; a missing key sets it to null.
        setMetaData(savedInstanceState.getString("playMetaData"));
        scoresheet = savedInstanceState.getString("playScoreSheet");
        winnerSetAtLeastOnce = savedInstanceState.getBoolean("winnerSetAtLeastOnce");
        startedWithNoWinLose = savedInstanceState.getBoolean("startedWithNoWinLose");
        isBlankPlay = savedInstanceState.getBoolean("isBlankPlay");
    }

    /**
     * Writes everything restoreInstanceState reads. Optional fields that are null are left out, so
     * the restore keeps the current values for ids and text and uses 0 for rounds. getScores and
     * getExpansionPlays may trigger loading here.
     */
    public void saveInstanceState(Bundle bundle) {
        if (getUuid() != null) {
            bundle.putString("uuid", getUuid());
        }
        if (getPlayedGameId() != null) {
            bundle.putLong("savedGameId", getPlayedGameId());
        }
        if (getPlayLocationId() != null) {
            bundle.putLong("savedLocationId", getPlayLocationId());
        }
        if (getComments() != null) {
            bundle.putString("savedComments", getComments());
        }
        if (getBoard() != null) {
            bundle.putString("savedBoard", getBoard());
        }
        if (getImageUrl() != null) {
            bundle.putString("savedImageUrls", getImageUrl());
        }
        bundle.putSerializable("savedPlayDate", getPlayDateTime());
        bundle.putSerializable("savedEntryDate", getEntryDateTime());
        if (getRounds() != null) {
            bundle.putInt("savedRounds", getRounds());
        }
        bundle.putBoolean("savedIgnoreStats", getIgnoreStats());
        bundle.putBoolean("savedUsesTeams", getUsesTeams());
        if (getScoringSetting() != null) {
            bundle.putInt("scoringSetting", getScoringSetting());
        }
        ArrayList<HashMap> scores = new ArrayList<>();
        ArrayList<Play.PlayerScore> editScores = new ArrayList<>();
        // editScoreObject is flattened into a list. contains then uses Object identity, since
        // PlayerScore does not override equals.
        if (editScoreObject != null && editScoreObject instanceof PlayerScore) {
            editScores.add((PlayerScore) editScoreObject);
        } else if (editScoreObject != null && editScoreObject instanceof ArrayList) {
            editScores.addAll(((ArrayList<Play.PlayerScore>) editScoreObject));
        }
        for (PlayerScore score : getScores()) {
            HashMap<String, Object> scoreMap = new HashMap<>();
            scoreMap.put("playerId", score.getPlayerId());
            scoreMap.put("scoreString", score.getScore());
            scoreMap.put("win", score.getWin());
            scoreMap.put("startPlayer", score.getStartPlayer());
            scoreMap.put("newPlayer", score.getNewPlayer());
            if (score.getRank() != null) {
                scoreMap.put("rank", score.getRank());
            }
            if (score.getRole() != null) {
                scoreMap.put("role", score.getRole());
            }
            if (score.getTeamRole() != null) {
                scoreMap.put("teamRole", score.getTeamRole());
            }
            if (score.getTeam() != null) {
                scoreMap.put("team", score.getTeam());
            }
            if (score.getStartPosition() != null) {
                scoreMap.put("startPosition", score.getStartPosition());
            }
            if (score.getMetaData() != null) {
                scoreMap.put("metaData", score.getMetaData());
            }
            if (editScores.contains(score)) {
                scoreMap.put("isEditObject", true);
            }
            scores.add(scoreMap);
        }
        // A list of HashMaps goes in as a Serializable, so every value stored in the maps must be
        // serializable as well.
        bundle.putSerializable("playerScores", scores);
        ArrayList<HashMap> expansions = new ArrayList<>();
        for (ExpansionPlay expansionPlay : getExpansionPlays()) {
            HashMap<String, Object> expMap = new HashMap<>();
            if (expansionPlay.getExpansionGameId() != null) {
                expMap.put("gameId", expansionPlay.getExpansionGameId());
            }
            if (expansionPlay.getBggId() != null) {
                expMap.put("bggId", expansionPlay.getBggId());
            }
            if (expansionPlay.getMetaData() != null) {
                expMap.put("metaData", expansionPlay.getMetaData());
            }
            // The game's BGG id is kept as well, so the restore can fetch the game again when the
            // local id no longer resolves.
            if (expansionPlay.getExpansionGame() != null && expansionPlay.getExpansionGame().getBggId() != null) {
                expMap.put("gameBggId", expansionPlay.getExpansionGame().getBggId());
            }
            expansions.add(expMap);
        }
        bundle.putSerializable("expansions", expansions);
        // Only tag ids are written; restoreInstanceState looks each one up again.
        ArrayList<Long> taggies = new ArrayList<>();
        for (Tag tag : getTags()) {
            taggies.add(tag.getId());
        }
        bundle.putSerializable("tags", taggies);
        bundle.putBoolean("isDirty", isDirty);
        bundle.putBoolean("hasPlayTimer", hasPlayTimer);
        bundle.putBoolean("gameHasChanged", gameHasChanged);
        bundle.putBoolean("playTimerPaused", playTimerPaused);
        bundle.putInt("playTimeCounter", playTimeCounter);
        bundle.putInt("playTimeBase", playTimeBase);
        // Left out when null, and the restore then reads null for it.
        if (lastTimerAction != null) {
            bundle.putSerializable("lastTimerAction", lastTimerAction);
        }
        bundle.putString("playMetaData", getMetaData());
        bundle.putString("playScoreSheet", scoresheet);
        bundle.putBoolean("winnerSetAtLeastOnce", winnerSetAtLeastOnce);
        bundle.putBoolean("startedWithNoWinLose", startedWithNoWinLose);
        bundle.putBoolean("isBlankPlay", isBlankPlay);
    }

    public static Play getDeletedInstance(Context context, String uuid) {
        // Looks the play up by uuid through the TaggableDataClass lookup, passing a new Play, and
        // casts the result.
        return (Play) TaggableDataClass.getInstance(context, new Play(), uuid);
    }

    public static Play getInstance(Context context, Long id) {
        // Looks the play up by numeric id through DataClass.getInstance, passing a new Play.
        return (Play) DataClass.getInstance(context, new Play(), id);
    }

    public static Play getInstance(Context context, String uuid) {
        return (Play) TaggableDataClass.getInstance(context, new Play(), uuid);
    }

    /**
     * Does nothing unless the "BggAutoPostPlays" preference is on (default off). Only plays with a
     * positive BGG play id are posted. A parallel list flags each one as belonging to another
     * game: false when no gameBggId is given or when the played game's BGG id equals it. The
     * adapter is refreshed once when the sync reports finished.
     */
    public static void autoPostToBgg(Activity activity, ArrayList<Play> plays, Integer gameBggId, final RecyclerView.Adapter<RecyclerView.ViewHolder> adapterToRefresh) {
        if (AppUtils.getSharedPreferenceBool(activity, "BggAutoPostPlays", false)) {
            ArrayList<Play> playsToPost = new ArrayList<>();
            ArrayList<Boolean> otherGameFlags = new ArrayList<>();
            for (Play play : plays) {
                if (play.getBggId() != null && play.getBggId() > 0) {
                    playsToPost.add(play);
                    if (gameBggId == null || gameBggId.equals(play.getPlayedGame().getBggId())) {
                        otherGameFlags.add(false);
                    } else {
                        otherGameFlags.add(true);
                    }
                }
            }
            BGGPlaySyncActor syncActor = new BGGPlaySyncActor();
            syncActor.setAutoSync(true);
            syncActor.syncAllPlaysToBgg(activity, playsToPost, otherGameFlags, new BGGPlaySyncActor.BggSyncMultipleCompletionHandler() {
                @Override
                public void bggSyncStatusUpdate(ArrayList<Play> syncedPlays, float progress, boolean finished, boolean failed, int failCount) {
                    if (finished) {
                        if (adapterToRefresh != null) {
                            adapterToRefresh.notifyDataSetChanged();
                        }
                        return;
                    }
                    // Progress is a fraction, logged as a whole percent: 0.5 is logged as 50%.
                    Log.d(getClass().getName(), "Posting plays to BGG at " + (int) (progress * 100.0F) + "%");
                }

                @Override
                public boolean shouldStop() {
                    return false;
                }
            });
        }
    }

    /**
     * Compares the selection with the play's expansion plays. Items without refId are created from
     * BGG and added in the completion, which alone calls the callback. Unselected known games are
     * added at once, except partly selected ones. Current rows are kept only when selected.
     * Example: play has A and B, selection holds A, C and new D: A stays, B goes, C is added, D
     * follows later.
     */
    public static void updatePlayWithExpansions(Activity activity, final Play play, SelectableSet scoreExpansions, final CreateGamesForExpansionsCallback callback) {
        ArrayList<Long> playExpGameIds = new ArrayList<>();
        for (Play.ExpansionPlay play_exp : play.getExpansionPlays()) {
            playExpGameIds.add(play_exp.getExpansionGameId());
        }
        final ArrayList<SelectableItem> newGames = new ArrayList<>();
        ArrayList<SelectableItem> existingGames = new ArrayList<>();
        ArrayList<Long> addedExpIds = new ArrayList<>();
        for (SelectableItem item : scoreExpansions.getSingleItems()) {
            // The "*NONE SELECTED*" placeholder item is skipped by name, ignoring case.
            if (item.getName().equalsIgnoreCase("*NONE SELECTED*")) continue;
            if (item.getRefId() == null) {
                newGames.add(item);
            } else if (!playExpGameIds.contains(item.getRefId())) {
                if (!item.isPartlySelected()) {
                    existingGames.add(item);
                }
            } else {
                addedExpIds.add(item.getRefId());
            }
        }
        if (newGames.size() > 0) {
            createNewGames(activity, newGames, new CreateGamesForExpansionsCallback() {
                @Override
                public void gamesCreated() {
                    addExpansionPlays(activity, play, newGames);
                    if (callback != null) {
                        callback.gamesCreated();
                    }
                }
            });
        }
        // remove expPlays
        for (ExpansionPlay expPlay : new ArrayList<>(play.getExpansionPlays())) {
            if (!addedExpIds.contains(expPlay.getExpansionGameId())) {
                if (expPlay.getBggId() != null && expPlay.getBggId() > 0) {
                    // Removed rows with a positive BGG id are gathered in the play meta
                    // "playExpBggIdsToDelete". The HashSet merges the old list with the new id
                    // without duplicates.
                    Object metaExpBggIds = play.getMeta("playExpBggIdsToDelete");
                    HashSet<Integer> newExpBggIds = new HashSet<>();
                    if (metaExpBggIds instanceof List) {
                        newExpBggIds.addAll((List<Integer>) metaExpBggIds);
                    }
                    newExpBggIds.add(expPlay.getBggId());
                    String newMetaData = AppUtils.setValueForKeyInMetaData("playExpBggIdsToDelete", new ArrayList<>(newExpBggIds), play.getMetaData());
                    play.setMetaData(newMetaData);
                }
                play.getExpansionPlays().remove(expPlay);
            }
        }
        // add playexps for existing games
        addExpansionPlays(activity, play, existingGames);
    }

    /**
     * Creates games only for items without refId. With nothing to create, the callback runs at
     * once; otherwise it runs after the BGG fetch.
     */
    public static void createNewGamesForExpansions(Activity activity, SelectableSet expansionSelection, final CreateGamesForExpansionsCallback callback) {
        final ArrayList<SelectableItem> newGames = new ArrayList<>();
        for (SelectableItem item : expansionSelection.getSingleItems()) {
            if (item.getName().equalsIgnoreCase("*NONE SELECTED*")) continue;
            if (item.getRefId() == null) newGames.add(item);
        }
        if (newGames.size() > 0) {
            createNewGames(activity, newGames, callback);
        } else {
            callback.gamesCreated();
        }
    }

    /**
     * Adds rows only for items whose refId is not already the game of an existing expansion play.
     * The labelled continue jumps straight to the next selected item once a match is found.
     */
    public static void addExpansions(Activity activity, final Play play, List<SelectableItem> expansionsSelection) {
        ArrayList<SelectableItem> filteredList = new ArrayList<>();
        nextItem:
        for (SelectableItem item : expansionsSelection) {
            for (ExpansionPlay existingExpPlay : play.getExpansionPlays()) {
                if (existingExpPlay.getExpansionGameId().equals(item.getRefId())) {
                    // already in play
                    continue nextItem;
                }
            }
            filteredList.add(item);
        }

        addExpansionPlays(activity, play, filteredList);
    }

    /**
     * Treats each item's external id as a BGG id and fetches them in one request. Each returned
     * thing becomes a new Game filled with flag true, and the first item with that BGG id takes
     * the game's id as its refId. The callback runs only when the reader delivers a list.
     */
    private static void createNewGames(final Activity activity, final List<SelectableItem> newGames, final CreateGamesForExpansionsCallback callback) {
        List<Integer> gameBggIds = new ArrayList<>();
        for (SelectableItem newGame : newGames) {
            gameBggIds.add(newGame.getExternalId());
        }
        BGGThingXmlReader thingReader = new BGGThingXmlReader();
        thingReader.readDetailsForGameIds(gameBggIds, new BGGThingXmlReader.ReadCollectionReturnHandler() {
            @Override
            public void completion(List<BGGThing> things, boolean success, String errorMessage) {
                if (things != null) {
                    for (BGGThing thing : things) {
                        Game newGame = new Game();
                        newGame.setBggId(thing.getBggId());
                        BGGXmlQueuer.putXmlThingIntoGame(thing, newGame, true, activity);
                        for (SelectableItem item : newGames) {
                            if (thing.getBggId().equals(item.getExternalId())) {
                                // The id is read after putXmlThingIntoGame, and addExpansionPlays
                                // later loads the game by this refId.
                                item.setRefId(newGame.getId());
                                break;
                            }
                        }
                    }
                    callback.gamesCreated();
                }
            }
        });
    }

    /**
     * Items without refId and ids that no longer load are skipped. Rows go through
     * addExpansionPlayInstance, so each is linked to the play.
     */
    private static void addExpansionPlays(Activity activity, Play play, List<SelectableItem> expansionsToAdd) {
        for (SelectableItem item : expansionsToAdd) {
            if (item.getRefId() == null) continue;
            Game expGame = Game.getInstance(activity, item.getRefId());
            if (expGame != null) {
                Play.ExpansionPlay expPlay = play.addExpansionPlayInstance();
                expPlay.setExpansionGame(expGame);
            }
        }
    }

    /**
     * The separator is the fullwidth solidus, not an ASCII slash, so ordinary slashes inside an
     * option stay intact. String.split drops trailing empty parts: "A／B" gives [A, B], "A／" gives
     * [A], and null or empty gives an empty list.
     */
    public static List<String> listFromOptionsString(String optionsString) {
        if (optionsString == null || optionsString.length() == 0) {
            return new ArrayList<>();
        } else {
            String[] a = optionsString.split("／");
            return new ArrayList<>(Arrays.asList(a));
        }
    }

    /**
     * Inverse of listFromOptionsString: an empty list gives "", and [A, B] gives "A／B".
     */
    public static String optionStringFromList(List<String> options) {
        StringBuilder options_string = new StringBuilder();
        for (String option : options) {
            if (options_string.length() > 0) {
                options_string.append("／");
            }
            options_string.append(option);
        }
        return options_string.toString();
    }

    /**
     * Same split, rejoined with " / " for display: "A／B" gives "A / B".
     */
    public static String displayStringFromOptionString(String optionsString) {
        List<String> options_list = listFromOptionsString(optionsString);
        StringBuilder ret = new StringBuilder();
        for (String opt : options_list) {
            if (ret.length() > 0) ret.append(" / ");
            ret.append(opt);
        }
        return ret.toString();
    }

    /**
     * Counts rows that have a player and are not NPCs. A row counts as an NPC when either the
     * player's meta or the row's meta holds isNpc as the Integer 1. Example: four rows, one
     * without a player and one with row isNpc 1, gives 2.
     */
    public static int actualPlayerCountFor(Play play) {
        int ret = 0;
        for (PlayerScore ps : play.getScores()) {
            Player thisPlayer = ps.getPlayer();
            if (thisPlayer == null) {
                continue;
            }
            Object thisIsNpcVal = thisPlayer.getMeta("isNpc");
            boolean thisIsNpc = (thisIsNpcVal instanceof Integer) && (Integer) thisIsNpcVal == 1;
            Object thisScoreIsNpcVal = ps.getMeta("isNpc");
            boolean thisScoreIsNpc = (thisScoreIsNpcVal instanceof Integer) && (Integer) thisScoreIsNpcVal == 1;
            if (thisIsNpc || thisScoreIsNpc) {
                continue;
            }
            ret++;
        }
        return ret;
    }

    /**
     * Unlike actualPlayerCountFor, only the row's own isNpc meta excludes it, so a player flagged
     * as NPC only on the Player still counts here.
     */
    public static int winChancePlayerCountFor(Play play) {
        int ret = 0;
        for (PlayerScore ps : play.getScores()) {
            Player thisPlayer = ps.getPlayer();
            if (thisPlayer == null) {
                continue;
            } else {
                Object thisIsNpcVal = ps.getMeta("isNpc");
                if ((thisIsNpcVal instanceof Integer) && (Integer) thisIsNpcVal == 1) {
                    continue;
                }
            }
            ret++;
        }
        return ret;
    }

    /**
     * Evaluates an arithmetic string by recursive descent over the grammar below and returns a
     * double. Any syntax error throws RuntimeException, which calculateScore turns into null.
     * Example: "2*(3+4)" gives 14.
     */
    private static double eval(final String str) {
        return new Object() {
            // Parser state: pos is the index of the current character ch, and ch is -1 past the
            // end of the input.
            int pos = -1, ch;

            void nextChar() {
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            // Skips spaces, then consumes the character only when it matches, which lets the
            // callers try operators in turn.
            boolean eat(int charToEat) {
                while (ch == ' ') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                // Input left over after a full expression is an error. Example: "2 3" parses 2,
                // stops at the 3, and throws "Unexpected: 3".
                if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }

            // Grammar:
            // expression = term | expression `+` term | expression `-` term
            // term = factor | term `*` factor | term `/` factor
            // factor = `+` factor | `-` factor | `(` expression `)`
            //        | number | functionName factor | factor `^` factor

            double parseExpression() {
                // The loop makes + and - left-associative: "8-2-1" gives (8-2)-1 = 5.
                double x = parseTerm();
                for (; ; ) {
                    if (eat('+')) x += parseTerm(); // addition
                    else if (eat('-')) x -= parseTerm(); // subtraction
                    else return x;
                }
            }

            // Same loop for * and /, one level below + and -, so "2+3*4" gives 14.
            double parseTerm() {
                double x = parseFactor();
                for (; ; ) {
                    if (eat('*')) x *= parseFactor(); // multiplication
                    else if (eat('/')) x /= parseFactor(); // division
                    else return x;
                }
            }

            double parseFactor() {
                // Signs apply to the whole following factor, recursively, so "--3" gives 3 and
                // "-2^2" gives -4.
                if (eat('+')) return parseFactor(); // unary plus
                if (eat('-')) return -parseFactor(); // unary minus

                double x;
                // Marks where a number or function name starts, after eat has already skipped any
                // leading spaces.
                int startPos = this.pos;
                if (eat('(')) { // parentheses
                    x = parseExpression();
                    if (!eat(')')) throw new RuntimeException("Missing ')'");
                } else if ((ch >= '0' && ch <= '9') || ch == '.') { // numbers
                    while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                    // Digits and dots are gathered freely, so "1.2.3" reaches parseDouble and
                    // throws NumberFormatException.
                    x = Double.parseDouble(str.substring(startPos, this.pos));
                } else if (ch >= 'a' && ch <= 'z') { // functions
                    while (ch >= 'a' && ch <= 'z') nextChar();
                    // A name is a run of lowercase letters. Its argument is either bracketed or a
                    // bare factor, so "sqrt 16" and "sqrt(16)" both give 4.
                    String func = str.substring(startPos, this.pos);
                    if (eat('(')) {
                        x = parseExpression();
                        if (!eat(')')) throw new RuntimeException("Missing ')' after argument to " + func);
                    } else {
                        x = parseFactor();
                    }
                    // Only sqrt, sin, cos and tan are known, and the trig functions take degrees:
                    // "sin(90)" gives 1. Any other name throws.
                    if (func.equals("sqrt")) x = Math.sqrt(x);
                    else if (func.equals("sin")) x = Math.sin(Math.toRadians(x));
                    else if (func.equals("cos")) x = Math.cos(Math.toRadians(x));
                    else if (func.equals("tan")) x = Math.tan(Math.toRadians(x));
                    else throw new RuntimeException("Unknown function: " + func);
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                // The exponent is parsed with parseFactor, which checks for ^ again, so powers
                // group to the right: "2^3^2" gives 2^9 = 512.
                if (eat('^')) x = Math.pow(x, parseFactor()); // exponentiation

                return x;
            }
        }.parse();
    }

    /**
     * Commas become dots first, so "1,5" is 1.5 and "1,000" is 1.000. Scores with *, x, ×, /, :, ÷
     * or brackets use eval when fancyCalculations is on; the others use the plus/minus path. Any
     * exception, including null input, gives null.
     */
    public static BigDecimal calculateScore(String score) {
        try {
            score = score.replace(',', '.');
            if (fancyCalculations && score.matches(".*[\\*x×\\/:÷\\(\\)].*")) {
                // x, × become * and :, ÷ become / so that eval only sees its own operators. The
                // replacement happens after the trigger check.
                score = score.replace("x", "*").replace("×", "*").replace(":", "/").replace("÷", "/");

                // eval's double is converted exactly, so 1/3 carries many digits until rounded
                // below. A division by zero yields Infinity, which BigDecimal rejects, so "5/0"
                // gives null.
                BigDecimal calcScore = new BigDecimal(eval(score));
                // More than two decimals are rounded half up: "10/3" gives 3.33, while "10/4"
                // keeps 2.5.
                if (calcScore.scale() > 2) {
                    calcScore = calcScore.setScale(2, RoundingMode.HALF_UP);
                }
                return calcScore;
            } else {
                BigDecimal ret = new BigDecimal(0);
                // Plus-separated parts are summed, and each part subtracts its minus-separated
                // pieces from its first piece. Example: "10+5-2" gives 10 + (5 - 2) = 13, and "-3"
                // gives 0 - 3.
                String[] parts = score.split("\\+");
                for (int i = 0; i < parts.length; i++) {
                    String pluspart = parts[i];
                    // Empty parts from a leading or doubled + are skipped, so "+5" gives 5.
                    if (pluspart.equals("")) {
                        continue;
                    }
                    String[] subparts = pluspart.split("-");
                    // A plain number with no sign returns directly, skipping the rounding at the
                    // end, so "1.234" stays 1.234.
                    if (parts.length == 1 && subparts.length == 1) {
                        return new BigDecimal(pluspart);
                    }
                    BigDecimal partial;
                    if (subparts[0].equals("")) {
                        partial = new BigDecimal(0);
                    } else {
                        partial = new BigDecimal(subparts[0]);
                    }
                    if (subparts.length > 1) {
                        for (int j = 1; j < subparts.length; j++) {
                            String subpart = subparts[j];
                            // Empty pieces from doubled minus signs are skipped, so "5--2" gives 5
                            // - 2 = 3.
                            if (subpart.equals("")) {
                                continue;
                            }
                            partial = partial.subtract(new BigDecimal(subpart));
                        }
                    }
                    ret = ret.add(partial);
                }
                // Sums with more than two decimals are rounded half up: "1.005+0" gives 1.01.
                if (ret.scale() > 2) {
                    ret = ret.setScale(2, RoundingMode.HALF_UP);
                }
                return ret;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void checkManualWinnerSettings() {
        checkManualWinnerSettings(getWinningScoresProposal());
    }

    /**
     * A win flag that differs from the calculated winners anywhere marks the play as a
     * manual-winner play; if all agree, the flag is cleared. Example: calculated winners [A], but
     * B is also marked as winning, gives true.
     */
    private void checkManualWinnerSettings(ArrayList<PlayerScore> calcWinners) {
        // a manual winner is needed when any set win differs from the calculated winners
        boolean manualWinnerNeeded = false;
        for (PlayerScore score : getScores()) {
            if (score.getWin() != calcWinners.contains(score)) {
                manualWinnerNeeded = true;
                break;
            }
        }
        setManualWinner(manualWinnerNeeded);
    }

    /**
     * Without a game nothing happens. A missing scoring code is copied from the game first.
     * No-win/lose plays keep their flags. In manual mode only the manual flag is rechecked, so the
     * flags stay until all of them match the calculation again. Otherwise each row's win flag is
     * set to whether it is among the calculated winners.
     */
    public void setWinFromScores() {
        if (getPlayedGame() == null) {
            return;
        }
        copyScoringSettingFromGameIfNeeded();
        if (isNoWinLose()) {
            return;
        }
        ArrayList<PlayerScore> calcWinners = getWinningScoresProposal();
        if (getManualWinner()) {
            checkManualWinnerSettings(calcWinners);
        } else {
            for (PlayerScore score : getScores()) {
                boolean isWinner = calcWinners.contains(score);
                score.setWin(isWinner);
                if (isWinner) {
                    setWinnerSetAtLeastOnce(true);
                }
            }
        }
    }

    /**
     * Returns the scores that win by calculation. Entries without a player or with an empty or
     * unreadable score are skipped, and the first counted entry starts the list. An equal value
     * joins the list, and a strictly better value replaces it. With highest winning, 10, 12, 12
     * gives the two 12s.
     */
    private ArrayList<PlayerScore> getWinningScoresProposal() {
        BigDecimal winScore = null;
        ArrayList<PlayerScore> calcWinners = new ArrayList<>();
        boolean isHighestWinning = isHighestScoreWins();

        for (PlayerScore score : getScores()) {
            // Rows without a player or with an empty score neither win nor block others.
            if (score.getPlayer() == null || score.getScore() == null || score.getScore().equals("")) continue;
            BigDecimal calcScore = score.getCalculatedScoreAsNumber();
            if (winScore == null && calcScore != null) { // first valid score
                calcWinners.add(score);
            } else if (calcScore == null) {
                continue; // invalid score, no win
            } else if (winScore.equals(calcScore)) {
                calcWinners.add(score); // winners!
            } else if ((isHighestWinning && winScore.compareTo(calcScore) < 0) || (!isHighestWinning && winScore.compareTo(calcScore) > 0)) {
                calcWinners.clear();
                calcWinners.add(score);
            } else {
                continue; // no new winners
            }
            // Reached only after a first score, a tie or a better score; rows that are not better
            // skip this via continue.
            winScore = calcScore; // set this score to winscore
        }

        return calcWinners;
    }

    /**
     * Without scores, ranks come from flags: winners 1, rows with scoreLost meta 1 get 3, others
     * 2. With scores, a sorted copy gets competition ranks in which ties share a rank. NPC rows
     * are skipped in the flag branch; in the scored branch only NPC rows without a score are
     * skipped. A skipped row keeps its old rank.
     */
    @SuppressWarnings("unchecked")
    public void assignRanks() {
        setRankShouldBeUpdated(false);
        // Mirrors the flag ranks above. For a competitive play where nobody won, the re-ranking
        // below gives non-losers 1 and losers 2.
        if (isNoScores()) {
            boolean hasWinner = false;
            for (PlayerScore score : getScores()) {
                Object isNpcVal = score.getMeta("isNpc");
                if (isNpcVal instanceof Integer && (Integer) isNpcVal == 1) {
                    continue;
                }
                if (score.getWin()) {
                    score.setRank(1);
                    hasWinner = true;
                    continue;
                }
                Object scoreLostVal = score.getMeta("scoreLost");
                if (scoreLostVal instanceof Integer && (Integer) scoreLostVal == 1) {
                    score.setRank(3);
                    continue;
                }
                score.setRank(2);
            }
            // without winners everyone who didn't lose shares the first place
            if (!hasWinner && !isCooperative()) {
                for (PlayerScore score : getScores()) {
                    Object isNpcVal = score.getMeta("isNpc");
                    if (isNpcVal instanceof Integer && (Integer) isNpcVal == 1) {
                        continue;
                    }
                    Object scoreLostVal = score.getMeta("scoreLost");
                    if (scoreLostVal instanceof Integer && (Integer) scoreLostVal == 1) {
                        score.setRank(2);
                        continue;
                    }
                    score.setRank(1);
                }
            }
        } else {
            // A shallow copy is sorted, so the play's own row order stays as it is.
            ArrayList<PlayerScore> sortedScores = (ArrayList<PlayerScore>) getScores().clone();
            final boolean highestScoreWins = isHighestScoreWins();
            // Orders winners first and scoreLost rows last, then calculated scores in the winning
            // direction, with missing values last. A tie between teams is broken by team name.
            // When either score text is empty, only the win flags are compared, so empty rows tie
            // with all but winners.
            Comparator<PlayerScore> rankComparator = new Comparator<PlayerScore>() {
                @Override
                public int compare(PlayerScore lhs, PlayerScore rhs) {
                    boolean lEmpty = lhs.getScore() == null || lhs.getScore().equals("");
                    boolean rEmpty = rhs.getScore() == null || rhs.getScore().equals("");
                    boolean lWin = lhs.getWin();
                    boolean rWin = rhs.getWin();
                    if (lEmpty || rEmpty) {
                        if (lWin == rWin) {
                            return 0;
                        }
                        if (lWin) {
                            return -1;
                        }
                        if (rWin) {
                            return 1;
                        }
                    }
                    if (lWin && !rWin) {
                        return -1;
                    }
                    if (rWin && !lWin) {
                        return 1;
                    }
                    Object lLostVal = lhs.getMeta("scoreLost");
                    Object rLostVal = rhs.getMeta("scoreLost");
                    boolean lLost = lLostVal instanceof Integer && (Integer) lLostVal == 1;
                    boolean rLost = rLostVal instanceof Integer && (Integer) rLostVal == 1;
                    if (lLost && !rLost) {
                        return 1;
                    }
                    if (rLost && !lLost) {
                        return -1;
                    }
                    BGSScore l_score = lhs.getCalculatedBGSScore();
                    BGSScore r_score = rhs.getCalculatedBGSScore();
                    if (l_score.isNull() && r_score.isNull()) {
                        return 0;
                    }
                    if (l_score.isNull()) {
                        return 1;
                    }
                    if (r_score.isNull()) {
                        return -1;
                    }
                    int compare;
                    if (highestScoreWins) {
                        compare = r_score.getScore().compareTo(l_score.getScore());
                    } else {
                        compare = l_score.getScore().compareTo(r_score.getScore());
                    }
                    // Equal scores are ordered by team name, which keeps members of one team next
                    // to each other for the rank loop below.
                    if (compare == 0 && usesTeams && lhs.getTeam() != null && rhs.getTeam() != null) {
                        return lhs.getTeam().compareTo(rhs.getTeam());
                    }
                    return compare;
                }
            };
            // Ranks follow the sorted order. Example with highest winning and no teams: 10 (won),
            // 8, 8, 5 gives ranks 1, 2, 2, 4.
            Collections.sort(sortedScores, rankComparator);
            String lastTeam = null;
            PlayerScore lastScore = null;
            int rank = 0;
            int position = 0;
            for (PlayerScore score : sortedScores) {
                Object isNpcVal = score.getMeta("isNpc");
                if (isNpcVal instanceof Integer && (Integer) isNpcVal == 1
                        && (score.getScore() == null || score.getScore().isEmpty())) {
                    continue;
                }
                // team members share the rank of their team
                if (usesTeams && score.getTeam() != null && score.getTeam().equals(lastTeam)) {
                    // Later members of the same team take the team's rank without moving position.
                    // Example: A 12, A 12, B 10, B 10 gives 1, 1, 2, 2.
                    score.setRank(rank);
                    continue;
                }
                int nextPosition = position + 1;
                // in cooperative plays without winners the first place stays free
                if (rank == 0 && !score.getWin() && isCooperative()) {
                    // For a cooperative play whose first row did not win, rank becomes 1 and
                    // position 2 here, and the rank++ below makes the first rank 2. The next
                    // distinct score then gets position 3.
                    rank++;
                    position += 2;
                } else {
                    position = nextPosition;
                }
                // The first counted row takes rank 1. Later rows move to their position only when
                // the comparator puts them strictly after the previous row, so ties keep the
                // shared rank.
                if (lastScore == null) {
                    rank++;
                } else if (rankComparator.compare(lastScore, score) < 0) {
                    rank = position;
                }
                lastTeam = score.getTeam();
                score.setRank(rank);
                lastScore = score;
            }
        }
    }

    /**
     * Called once the games needed for expansions exist locally or have been fetched.
     */
    public interface CreateGamesForExpansionsCallback {
        void gamesCreated();
    }

    /**
     * Splits a score into signed pieces for display: "10+5-2" gives [10, 5, -2]. Empty plus parts
     * and empty minus pieces are skipped. Any exception, such as a null input, gives the pieces
     * collected so far.
     */
    public static List<String> splitScore(String reportedScore) {
        List<String> score = new ArrayList<>();
        try {
            String[] plus = reportedScore.split("\\+");
            for (String pluspart : plus) {
                if (pluspart.equals("")) {
                    continue;
                }
                String[] subparts = pluspart.split("-");
                score.add(subparts[0]);
                for (int j = 1; j < subparts.length; j++) {
                    String subpart = subparts[j];
                    if (subpart.equals("")) {
                        continue;
                    }
                    score.add("-" + subpart);
                }
            }
        } catch (Exception ignored) {
        }
        return score;
    }

    /**
     * With no Timer object, the timer starts and the method returns true. It resumes from the
     * counter when that is above 0; otherwise it is new and seeded from duration minutes, so 45
     * gives 2700 seconds. A paused timer resumes with base set to the counter. A running one
     * pauses, folding elapsed time into the counter. Resume and pause return false.
     */
    public boolean toggleTimer(Timer timer) {
        if (timer == null || isPlayTimerPaused()) {
            setPlayTimeSetManually(false);
            if (timer == null) {
                if (getPlayTimeCounter() > 0) {
                    setPlayTimeBase(getPlayTimeCounter());
                } else {
                    // new timer
                    setPlayTimeBase(getDuration() == null ? 0 : getDuration() * 60);
                    setPlayTimeCounter(getPlayTimeBase());
                }
                setLastTimerAction(new Date());
                setPlayTimerPaused(false);
                setHasPlayTimer(true);
                return true;
            } else {
                setPlayTimerPaused(false);
                setLastTimerAction(new Date());
                setPlayTimeBase(getPlayTimeCounter());
            }
        } else {
            setPlayTimerPaused(true);
            // Pausing records the time run so far into the counter. On resume that value becomes
            // the new base, so time spent paused is not counted.
            updatePlayTimeCounter();
        }

        return false;
    }

    /**
     * Without a start time the counter is left as it is. Otherwise it becomes the base plus
     * AppUtils.secondsBetween of now and the last start, recomputed from scratch on every call
     * rather than added to.
     */
    public void updatePlayTimeCounter() {
        if (getLastTimerAction() == null) {
            return;
        }
        int secs = AppUtils.secondsBetween(new Date(), getLastTimerAction());
        setPlayTimeCounter(getPlayTimeBase() + secs);
    }

    public boolean isBlankPlay() {
        return isBlankPlay;
    }

    public void setBlankPlay(boolean blankPlay) {
        isBlankPlay = blankPlay;
    }

    public boolean isGameHasChanged() {
        return gameHasChanged;
    }

    public void setGameHasChanged(boolean gameHasChanged) {
        this.gameHasChanged = gameHasChanged;
    }

    public Object getEditScoreObject() {
        return editScoreObject;
    }

    public void setEditScoreObject(Object editScoreObject) {
        this.editScoreObject = editScoreObject;
    }

    public BGSGameStats getGameStats() {
        return gameStats;
    }

    public void setGameStats(BGSGameStats gameStats) {
        this.gameStats = gameStats;
    }

    /**
     * Keeps the no-win/lose and cooperative choices and sets only highest or lowest. Any no-scores
     * choice is dropped on the way. Example: code 11 (NO_WIN_LOSE_COMP_NO_SCORES) with highestWins
     * true becomes 9. For codes 0, 7 and 8 the cooperative choice is read from the game.
     */
    public void setHighestWins(boolean highestWins) {
        if (isNoWinLose()) {
            if (highestWins) {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS);
                }
            } else {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS);
                }
            }
        } else {
            if (highestWins) {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_HIGHEST_WINS);
                }
            } else {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_LOWEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_LOWEST_WINS);
                }
            }
        }
    }

    /**
     * Like setHighestWins, but the direction comes from isHighestScoreWins. For a no-scores code
     * that reads the game's flag, and without a game it defaults to highest. Example: code 6 with
     * a lowest-wins game becomes 5.
     */
    public void removeNoScores() {
        if (isNoWinLose()) {
            if (isHighestScoreWins()) {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS);
                }
            } else {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS);
                }
            }
        } else {
            if (isHighestScoreWins()) {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_HIGHEST_WINS);
                }
            } else {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_LOWEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_LOWEST_WINS);
                }
            }
        }
    }

    /**
     * Drops the no-win/lose choice and keeps no-scores, direction and cooperation. Examples: 13
     * becomes 5, and 11 becomes 3.
     */
    public void removeNoWinLose() {
        if (isNoScores()) {
            if (isCooperative()) {
                setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_NO_SCORES);
            } else {
                setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_NO_SCORES);
            }
        } else {
            if (isHighestScoreWins()) {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_HIGHEST_WINS);
                }
            } else {
                if (isCooperative()) {
                    setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_LOWEST_WINS);
                } else {
                    setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_LOWEST_WINS);
                }
            }
        }
    }

    /**
     * Sorts the play's own list in place; getScores comes first so the list is loaded. The scoring
     * direction comes from the caller, not from the play. The result is true only in seat mode
     * when some compared row has a nonzero seat order; lists of one row are never compared and
     * give false.
     */
    public boolean sortScores(int sortMode, final boolean highestScoreWins) {
        scores = getScores();
        if (sortMode == Play.PLAY_SORT_MODE_PLAYER) {
            // Rows without a player come first, then players by name with case-sensitive
            // String.compareTo.
            Collections.sort(scores, new Comparator<PlayerScore>() {
                @Override
                public int compare(PlayerScore lhs, PlayerScore rhs) {
                    Player lPlayer = lhs.getPlayer();
                    Player rPlayer = rhs.getPlayer();
                    if (lPlayer == null && rPlayer == null) {
                        return 0;
                    }
                    if (lPlayer == null) {
                        return -1;
                    }
                    if (rPlayer == null) {
                        return 1;
                    }
                    return lPlayer.getName().compareTo(rPlayer.getName());
                }
            });
        } else if (sortMode == Play.PLAY_SORT_MODE_SCORE) {
            // Missing calculated scores sort last. The others follow the given direction, with
            // equal scores between teams ordered by team name.
            Collections.sort(scores, new Comparator<PlayerScore>() {
                @Override
                public int compare(PlayerScore lhs, PlayerScore rhs) {
                    BGSScore l_score = lhs.getCalculatedBGSScore();
                    BGSScore r_score = rhs.getCalculatedBGSScore();
                    int compare;
                    if (l_score.isNull() && r_score.isNull()) {
                        return 0;
                    } else if (l_score.isNull()) {
                        return 1;
                    } else if (r_score.isNull()) {
                        return -1;
                    } else if (highestScoreWins) {
                        compare = r_score.getScore().compareTo(l_score.getScore());
                    } else {
                        compare = l_score.getScore().compareTo(r_score.getScore());
                    }
                    if (compare == 0 && usesTeams && lhs.getTeam() != null && rhs.getTeam() != null) {
                        return lhs.getTeam().compareTo(rhs.getTeam());
                    }

                    return compare;
                }
            });
        } else if (sortMode == Play.PLAY_SORT_MODE_RANK) {
            // When both rows have a nonzero rank, the rank decides. Otherwise winners come first,
            // then ranked rows before unranked ones, then team name when teams are used, then
            // player name. If a player is missing, the pair counts as equal.
            Collections.sort(scores, new Comparator<PlayerScore>() {
                @Override
                public int compare(PlayerScore lhs, PlayerScore rhs) {
                    if (lhs.getRank() != null && lhs.getRank() != 0 && rhs.getRank() != null && rhs.getRank() != 0) {
                        return lhs.getRank().compareTo(rhs.getRank());
                    }
                    if (lhs.getWin() && !rhs.getWin()) {
                        return -1;
                    } else if (rhs.getWin() && !lhs.getWin()) {
                        return 1;
                    } else if (lhs.getRank() != null && lhs.getRank() != 0 && (rhs.getRank() == null || rhs.getRank() == 0)) {
                        return -1;
                    } else if (rhs.getRank() != null && rhs.getRank() != 0 && (lhs.getRank() == null || lhs.getRank() == 0)) {
                        return 1;
                    } else if (usesTeams && lhs.getTeam() != null && rhs.getTeam() != null) {
                        return lhs.getTeam().compareTo(rhs.getTeam());
                    } else if (lhs.getPlayer() != null && rhs.getPlayer() != null) {
                        return lhs.getPlayer().getName().compareTo(rhs.getPlayer().getName());
                    } else {
                        return 0;
                    }
                }
            });
        } else if (sortMode == Play.PLAY_SORT_MODE_SEAT) {
            // A one-element array serves as a mutable flag the anonymous comparator can set, since
            // captured locals must be effectively final.
            final boolean[] hasSeats = new boolean[]{false};
            Collections.sort(scores, new Comparator<PlayerScore>() {
                @Override
                public int compare(PlayerScore lhs, PlayerScore rhs) {
                    // Null counts as seat 0, meaning no seat. Seated rows precede unseated ones,
                    // lower seats come first, and equal seats or two unseated rows fall through to
                    // the player-name order.
                    int lSeatOrder = lhs.getSeatOrder() == null ? 0 : lhs.getSeatOrder();
                    int rSeatOrder = rhs.getSeatOrder() == null ? 0 : rhs.getSeatOrder();
                    if (lSeatOrder != 0 || rSeatOrder != 0) {
                        hasSeats[0] = true;
                    }
                    if (lSeatOrder != 0 && rSeatOrder == 0) {
                        return -1;
                    } else if (rSeatOrder != 0 && lSeatOrder == 0) {
                        return 1;
                    } else if (lSeatOrder != 0 && rSeatOrder != 0) {
                        int comp = Integer.compare(lSeatOrder, rSeatOrder);
                        if (comp != 0) {
                            return comp;
                        } // else fallback to just player name sort
                    }
                    Player lPlayer = lhs.getPlayer();
                    Player rPlayer = rhs.getPlayer();
                    if (lPlayer == null && rPlayer == null) {
                        return 0;
                    }
                    if (lPlayer == null) {
                        return -1;
                    }
                    if (rPlayer == null) {
                        return 1;
                    }
                    return lPlayer.getName().compareTo(rPlayer.getName());
                }
            });
            return hasSeats[0];
        }
        return false;
    }
}
