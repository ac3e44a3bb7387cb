/*
 * Summarizes a set of games as one group: designers, average rating, ranges of year, play time,
 * player count and minimum age, and group-wide flags. The group starts from either game ids or
 * Game objects. getGames resolves ids through Game.getInstance and getGameIds derives ids from
 * games, each caching its list, and every aggregate reads games through getGames. A computed
 * aggregate is kept in its field; a result that comes out null is recomputed on the next call,
 * while designers and the flags stay cached even if computed from no games.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.database.Game;

public class GameGroup implements BGSGameStats.GameStatsArgument {

    /**
     * Cached aggregates; null means not computed yet, or that the last computation found nothing.
     */
    private BigDecimal averageBggRating;
    private String designers;
    private List<Game> gamesList = null;
    private ArrayList<Long> gameIdsList = null;
    private Boolean hasBase;
    private Boolean hasCooperative;
    private Boolean hasExpansion;
    private Boolean hasHighestWins;
    private Boolean isNoPoints;
    private Integer maxMinAge;
    private Integer maxPlayerCount;
    private Integer maxPlayTime;
    private Integer maxYear;
    private Integer minPlayerCount;
    private Integer minPlayTime;
    private Integer minYear;
    private String name;

    /**
     * Loads the games at once, so later aggregate calls work even when they pass a null context.
     */
    public GameGroup(Context context, GameGroupRef ref) {
        name = ref.getName();
        gameIdsList = new ArrayList<>(ref.getGameIds());
        getGames(context);
    }

    public GameGroup(String name, Collection<Long> gameIds) {
        this.name = name;
        gameIdsList = new ArrayList<>(gameIds);
    }

    public GameGroup(String name, List<Game> games) {
        this.name = name;
        gamesList = new ArrayList<>(games);
    }

    /**
     * Splits each game's designer text on ", ", drops empty parts and duplicates, then sorts and
     * joins. "A, B" and "B, C" give "A, B, C". An empty result is cached as well.
     */
    public String designers(Context context) {
        if (designers != null) {
            return designers;
        }
        HashSet<String> designersSet = new HashSet<>();
        for (Game game : getGames(context)) {
            String designerString = game.getDesigners();
            if (designerString != null && designerString.length() > 0) {
                for (String s : designerString.split(", ")) {
                    if (s.length() > 0) {
                        designersSet.add(s);
                    }
                }
            }
        }
        ArrayList<String> designersList = new ArrayList<>(designersSet);
        Collections.sort(designersList);
        StringBuilder builder = new StringBuilder();
        for (String s : designersList) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(s);
        }
        designers = builder.toString();
        return designers;
    }

    /**
     * Averages only the games that have a rating, to one decimal half-up: 7.25 and 8.0 give 7.625,
     * shown as 7.6. It returns null without caching when no game is rated.
     */
    public BigDecimal getAverageBggRating(Context context) {
        if (averageBggRating != null) {
            return averageBggRating;
        }
        int count = 0;
        BigDecimal decimal = new BigDecimal(0);
        for (Game game : getGames(context)) {
            BigDecimal rating = game.getBggRating();
            if (rating != null) {
                decimal = decimal.add(rating);
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        averageBggRating = decimal.divide(new BigDecimal(count), 1, RoundingMode.HALF_UP);
        return averageBggRating;
    }

    /**
     * The ref receives the list from getGameIds itself, so the ref and this group share one list
     * object.
     */
    public GameGroupRef getGameGroupRef() {
        GameGroupRef ref = new GameGroupRef();
        ref.setName(name);
        ref.setGameIds(getGameIds());
        return ref;
    }

    /**
     * Derives ids from the loaded games, skipping games without an id. With neither list set it
     * returns a fresh empty list and caches nothing.
     */
    public ArrayList<Long> getGameIds() {
        if (gameIdsList != null) {
            return gameIdsList;
        }
        if (gamesList == null) {
            return new ArrayList<>();
        }
        gameIdsList = new ArrayList<>();
        for (Game game : gamesList) {
            if (game.getId() != null) {
                gameIdsList.add(game.getId());
            }
        }
        return gameIdsList;
    }

    /**
     * Ids whose game cannot be loaded are skipped. A null context or missing id list yields an
     * uncached empty list, so a later call with a context can still load the games.
     */
    public List<Game> getGames(Context context) {
        if (gamesList != null) {
            return gamesList;
        }
        if (gameIdsList == null || context == null) {
            return new ArrayList<>();
        }
        gamesList = new ArrayList<>();
        for (Long gameId : gameIdsList) {
            Game game = Game.getInstance(context, gameId);
            if (game == null) {
                continue;
            }
            gamesList.add(game);
        }
        return gamesList;
    }

    /**
     * A null seed is replaced by the next game's value, and later nulls are skipped, so this
     * returns the largest non-null value, or null if there is none: 5, null, 3 gives 5; null, 4
     * gives 4.
     */
    public Integer getMaxMinAge(Context context) {
        if (maxMinAge != null) {
            return maxMinAge;
        }
        for (Game game : getGames(context)) {
            if (maxMinAge == null) {
                maxMinAge = game.getMinAge();
                continue;
            }
            if (game.getMinAge() != null && game.getMinAge() > maxMinAge) {
                maxMinAge = game.getMinAge();
            }
        }
        return maxMinAge;
    }

    public Integer getMaxPlayTime(Context context) {
        if (maxPlayTime != null) {
            return maxPlayTime;
        }
        for (Game game : getGames(context)) {
            if (maxPlayTime == null) {
                maxPlayTime = game.getMaxPlayTime();
                continue;
            }
            if (game.getMaxPlayTime() != null && game.getMaxPlayTime() > maxPlayTime) {
                maxPlayTime = game.getMaxPlayTime();
            }
        }
        return maxPlayTime;
    }

    public Integer getMaxPlayerCount(Context context) {
        if (maxPlayerCount != null) {
            return maxPlayerCount;
        }
        for (Game game : getGames(context)) {
            if (maxPlayerCount == null) {
                maxPlayerCount = game.getMaxPlayerCount();
                continue;
            }
            if (game.getMaxPlayerCount() != null && game.getMaxPlayerCount() > maxPlayerCount) {
                maxPlayerCount = game.getMaxPlayerCount();
            }
        }
        return maxPlayerCount;
    }

    /**
     * After the seed, years that are zero or below are ignored, so 0 followed by 1995 gives 1995.
     */
    public Integer getMaxYear(Context context) {
        if (maxYear != null) {
            return maxYear;
        }
        for (Game game : getGames(context)) {
            if (maxYear == null) {
                maxYear = game.getBggYear();
                continue;
            }
            if (game.getBggYear() != null && game.getBggYear() > 0 && game.getBggYear() > maxYear) {
                maxYear = game.getBggYear();
            }
        }
        return maxYear;
    }

    /**
     * Same seeding as the maximum getters, keeping the smallest non-null value instead.
     */
    public Integer getMinPlayTime(Context context) {
        if (minPlayTime != null) {
            return minPlayTime;
        }
        for (Game game : getGames(context)) {
            if (minPlayTime == null) {
                minPlayTime = game.getMinPlayTime();
                continue;
            }
            if (game.getMinPlayTime() != null && game.getMinPlayTime() < minPlayTime) {
                minPlayTime = game.getMinPlayTime();
            }
        }
        return minPlayTime;
    }

    public Integer getMinPlayerCount(Context context) {
        if (minPlayerCount != null) {
            return minPlayerCount;
        }
        for (Game game : getGames(context)) {
            if (minPlayerCount == null) {
                minPlayerCount = game.getMinPlayerCount();
                continue;
            }
            if (game.getMinPlayerCount() != null && game.getMinPlayerCount() < minPlayerCount) {
                minPlayerCount = game.getMinPlayerCount();
            }
        }
        return minPlayerCount;
    }

    /**
     * A seed of 0 is replaced by the next positive year, and after that only smaller positive
     * years win: 0, 2001, 1990 gives 1990.
     */
    public Integer getMinYear(Context context) {
        if (minYear != null) {
            return minYear;
        }
        for (Game game : getGames(context)) {
            if (minYear == null) {
                minYear = game.getBggYear();
                continue;
            }
            if (game.getBggYear() != null && game.getBggYear() > 0 && (minYear == 0 || game.getBggYear() < minYear)) {
                minYear = game.getBggYear();
            }
        }
        return minYear;
    }

    public String getName() {
        return name;
    }

    /**
     * True as soon as any game is marked as a base game; a null flag counts as false. False is
     * cached even for an empty group.
     */
    public boolean isBase(Context context) {
        if (hasBase != null) {
            return hasBase;
        }
        for (Game game : getGames(context)) {
            if (game.getBaseGame() != null && game.getBaseGame()) {
                hasBase = true;
                return hasBase;
            }
        }
        hasBase = false;
        return hasBase;
    }

    public boolean isCooperative(Context context) {
        if (hasCooperative != null) {
            return hasCooperative;
        }
        for (Game game : getGames(context)) {
            if (game.getCooperative()) {
                hasCooperative = true;
                return hasCooperative;
            }
        }
        hasCooperative = false;
        return hasCooperative;
    }

    public boolean isExpansion(Context context) {
        if (hasExpansion != null) {
            return hasExpansion;
        }
        for (Game game : getGames(context)) {
            if (game.getExpansion() != null && game.getExpansion()) {
                hasExpansion = true;
                return hasExpansion;
            }
        }
        hasExpansion = false;
        return hasExpansion;
    }

    public boolean isHighestWins(Context context) {
        if (hasHighestWins != null) {
            return hasHighestWins;
        }
        for (Game game : getGames(context)) {
            if (game.getHighestScoreWins()) {
                hasHighestWins = true;
                return hasHighestWins;
            }
        }
        hasHighestWins = false;
        return hasHighestWins;
    }

    /**
     * Unlike the other flags this needs every game: one game with points makes it false, and an
     * empty group counts as no points.
     */
    public boolean isNoPoints(Context context) {
        if (isNoPoints != null) {
            return isNoPoints;
        }
        for (Game game : getGames(context)) {
            if (!game.getNoPoints()) {
                isNoPoints = false;
                return isNoPoints;
            }
        }
        isNoPoints = true;
        return isNoPoints;
    }

    public void setName(String name) {
        this.name = name;
    }
}
