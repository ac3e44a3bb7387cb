package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.GameHelper;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Filter rule to require games to have a minimum and/or maximum average BGG rating,
 * a minimum and/or maximum BGG rank and/or a minimum and/or maximum own rating.
 */
public class FilterRuleBggRating extends BggFilterRule<FilterRuleBggRating> {
    // Keys used as parameter map keys
    public static final String MIN_RATING = "minRating";
    public static final String MAX_RATING = "maxRating";
    public static final String MIN_RANK = "minRank";
    public static final String MAX_RANK = "maxRank";
    public static final String RANK_GAME_TYPE = "rankGameType";
    public static final String MIN_MY_RATING = "minMyRating";
    public static final String MAX_MY_RATING = "maxMyRating";
    public static final String MIN_VOTES = "minVotes";
    public static final String MY_RATING_TYPE = "myRatingType";

    /**
     * Rebuilt on every filterWhereClause call and returned as-is by filterWhereArgs. Build the
     * clause before reading the arguments, or the arguments will not match the "?" placeholders.
     */
    private List<String> currentWhereArgs = new ArrayList<>();

    // myRatingType values
    public static final int MY_RATING_TYPE_ANY  = 0;
    public static final int MY_RATING_TYPE_RATED_RATED = 1; // Rated
    public static final int MY_RATING_TYPE_RATED_UNRATED = 2; // Unrated

    /**
     * Builds an AND-joined WHERE fragment from the rating, vote and rank bounds, or null if no
     * bound applies. Arguments are appended in the same order as their "?" placeholders.
     */
    @Override
    public String filterWhereClause(boolean noGroupBy) {
        // No change if not enabled
        if ( !isEnabled() ) return null;

        List<String> whereClauses = new ArrayList<>();

        // Drop arguments from the previous call, because placeholders are numbered from the start
        // of this clause.
        currentWhereArgs.clear();

        // The getters fall back to 1 and 10, never null. The defaults give 100000 and 1000000
        // below, which add no clause.
        final Float minR = this.getMinRating();
        final Float maxR = this.getMaxRating();
        // Multiply by 100000, round to nearest integer
        BigDecimal bigMinR = BigDecimal.valueOf(minR == null? 0 : minR); // 0 for no clause
        BigDecimal bigMaxR = BigDecimal.valueOf(maxR == null? 0 : maxR); // 0 for no clause
        // The Float is widened to a double, e.g. 6.3f becomes 6.300000190734863. Rounding to one
        // digit first makes that 6.3, which becomes 630000 after scaling, not a value just off it.
        bigMinR = bigMinR.setScale(1, RoundingMode.HALF_UP); // Set to 1 fraction digit
        bigMaxR = bigMaxR.setScale(1, RoundingMode.HALF_UP); // Set to 1 fraction digit
        bigMinR = bigMinR.multiply(new BigDecimal(100_000)); // Multiply by 100000
        bigMaxR = bigMaxR.multiply(new BigDecimal(100_000)); // Multiply by 100000

        final int minRating = bigMinR.intValue();
        final int maxRating = bigMaxR.intValue();

        // A rank of 0 means that bound is unset.
        final int minRank = this.getMinRank() == null? 0 : this.getMinRank();
        final int maxRank = this.getMaxRank() == null? 0 : this.getMaxRank();

        final String gameType = this.getRankGameType();

        final int minVotes = this.getMinimumVotes() == null? 0 : this.getMinimumVotes();

        final String ratingCol = GameHelper.filterRatingColumnName();

        // Min and max rating
        if (minRating > 100_000) {
            whereClauses.add(" " + ratingCol + " != 0 AND " + ratingCol + " >= ? ");
            this.currentWhereArgs.add("" + minRating);
        }
        // Only a maximum below 10.0 (1000000 scaled) narrows anything.
        if (maxRating < 1_000_000) {
            whereClauses.add(" " + ratingCol + " != 0 AND " + ratingCol + " <= ? ");
            this.currentWhereArgs.add("" + maxRating);
        }

        // Minimum votes
        // Only added when a rating range has been set
        if (minVotes > 0 && (minRating > 100_000 || maxRating < 1_000_000)) {
            whereClauses.add(GameHelper.filterWhereClauseForRatingVotes());
            this.currentWhereArgs.add("" + minVotes);
        }

        // Minimum and maximum rank
        if (minRank > 0 || maxRank > 0) {
            // The rank column depends on the selected game type, which may be null.
            String col = GameHelper.filterRankColumnName(gameType);

            if (minRank > 0) {
                whereClauses.add(" " + col + " != 0 AND " + col + " >= ? ");
                this.currentWhereArgs.add("" + minRank);
            }
            if (maxRank > 0) {
                whereClauses.add(" " + col + " != 0 AND " + col + " <= ? ");
                this.currentWhereArgs.add("" + maxRank);
            }
        }
        // Any clauses are joined with AND, and a single clause is returned unchanged.
        if (whereClauses.isEmpty()) {
            return null;
        } else if (whereClauses.size() == 1) {
            return whereClauses.get(0);
        } else {
            StringBuilder clause = new StringBuilder(whereClauses.get(0));
            for(int i = 1; i < whereClauses.size(); i++) {
                clause.append(" AND ").append(whereClauses.get(i));
            }
            return clause.toString();
        }
    }

    @Override
    public String filterHavingClause(boolean isGroupBy) {
        return null;
    }

    @Override
    public List<String> filterWhereArgs(boolean noGroupBy) {
        return this.currentWhereArgs;
    }

    @Override
    public String getActiveFilterText(Context context) {
        if ( !this.isEnabled() ) return context.getString(R.string.any); // "Any"

        // Use the long form
        return getRatingAndRankLabel(context, true);
    }

    @Override
    public String getTitle(Context context) { return context.getString(R.string.filter_title_rating_and_rank); } // "Rating and rank"

    @Override
    public String getLabel(Context context, String defaultLabel) {
        if ( !this.isEnabled() ) return context.getString(R.string.any); // "Any"

        // Use the short form
        return getRatingAndRankLabel(context, false);
    }

    /**
     * @param context this represents the context.
     * @param longForm indicate whether to use the long or short form. The
     *                 short form is for a rule label, the long form is for
     *                 a filter status string.
     * @return The ratings and rank label.
     */
    private String getRatingAndRankLabel (Context context, boolean longForm) {
        // One fraction digit at most, so 7.0 prints as "7" and 7.5 as "7.5".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(0);
        StringBuilder sb = new StringBuilder();
        final Float minR = this.getMinRating();
        final Float maxR = this.getMaxRating();
        final Float myMinR = this.getMinMyRating();
        final Float myMaxR = this.getMaxMyRating();
        final Integer minR1 = this.getMinRank();
        final Integer maxR1 = this.getMaxRank();

        boolean anySettings = false; // have we detected any settings defined?
        boolean showAnyRater = false; // add the "any rater" sub-label i.e. votes>=n

        // A rated/unrated choice takes precedence over an own-rating range. Both are null when
        // ratings are disabled, so neither part is shown then.
        final Integer myType = this.getMyRatingType();
        if (myType != null && myType > 0) {
            anySettings = true;

            sb.append("\u2605"); // Black star
            if (longForm) sb.append(" ");
            if (myType == MY_RATING_TYPE_RATED_RATED) { // Rated
                sb.append(context.getString(R.string.rated));
            }
            if (myType == MY_RATING_TYPE_RATED_UNRATED) { // Unrated
                sb.append(context.getString(R.string.unrated));
            }
        } else if ((myMinR != null && myMinR > 1) || (myMaxR != null && myMaxR < 10)) {
            anySettings = true;

            // At least one of the thresholds has been set
            sb.append("\u2605"); // Black star
            if (longForm) sb.append(" ");

            final String minRatingString = nf.format(myMinR);
            final String maxRatingString = nf.format(myMaxR);
            // Equal bounds or a maximum of 10 collapse to one number. Min 6, max 10 gives "6+";
            // min 3, max 6 gives "3-6", or "3 - 6" in the long form.
            if (minRatingString.equals(maxRatingString) || (myMaxR!=null && myMaxR==10)) {
                sb.append(minRatingString);
                if (myMaxR!=null && myMaxR==10) {
                    sb.append("+");
                }
            } else {
                if (longForm) {
                    sb.append(minRatingString + " - " + maxRatingString); // "3 - 6"
                } else {
                    sb.append(minRatingString + "-" + maxRatingString); // "3-6"
                }
            }
        }
        if ((minR != null && minR > 1) || (maxR != null && maxR < 10)) {
            // At least one of the thresholds has been set
            anySettings = true;

            // Sections are separated by a larger dot in the long form and a small dot in the short
            // form.
            if (sb.length() > 0) sb.append((longForm)? " • " : " · "); // dot
            final String minRatingString = nf.format(minR);
            final String maxRatingString = nf.format(maxR);
            if (minRatingString.equals(maxRatingString) || (maxR!=null && maxR==10)) {
                // Rated A or higher (rated 6 or higher)
                if (longForm) {
                    sb.append(String.format(context.getString(R.string.filter_status_rated_x), minRatingString)); // "Rated 6"
                } else {
                    sb.append(minRatingString);
                }
                if (maxR!=null && maxR==10) {
                    sb.append("+");
                }
            } else {
                if (longForm) {
                    // "Rated 3 to 6"
                    sb.append(String.format(context.getString(R.string.filter_status_rated_x_to_y), minRatingString, maxRatingString));
                } else {
                    // "3-6"
                    sb.append(minRatingString + "-" + maxRatingString);
                }
            }
            showAnyRater = true;
        }

        if ((minR1 != null && minR1 != 0) || (maxR1 != null && maxR1 != 0)) {
            // At least one of the thresholds has been set
            anySettings = true;

            if (sb.length() > 0) {
                // dot
                sb.append((longForm)? " • " : " · ");
            }

            // Only a maximum gives "≤n", only a minimum gives "≥n", and both give a range.
            if (maxR1 != null && maxR1 != 0) {
                if (minR1 != null && minR1 != 0) {
                    if (longForm) {
                        // Ranked 3 to 6
                        sb.append(String.format(context.getString(R.string.filter_status_rank_x_to_y), minR1, maxR1));
                    } else {
                        // # 3-6
                        sb.append("# ").append(minR1).append("-").append(maxR1);
                    }
                } else {
                    if (longForm) {
                        // Ranked 6 or lower
                        sb.append(String.format(context.getString(R.string.filter_status_rank_less_equal_n), maxR1));
                    } else {
                        // # ≤6
                        sb.append("# ≤").append(maxR1);
                    }
                }
            } else {
                if (longForm) {
                    // Ranked 3 or higher
                    sb.append(String.format(context.getString(R.string.filter_status_rank_greater_equal_n), minR1));
                } else {
                    // # ≥3
                    sb.append("# ≥").append(minR1);
                }
            }
            // A type key not known to getGameTypeTransKey is labelled as overall.
            if ( getRankGameType() != null) {
                sb.append(" ").append(context.getString(FilterRuleBggType.getGameTypeTransKey(getRankGameType())));
            }
        }
        // The vote count is shown only with a rating range and only in the long form. This matches
        // the where clause, which ignores votes without a rating bound.
        if (showAnyRater && longForm) {
            Integer minimumVotes = this.getMinimumVotes();
            if (minimumVotes != null && minimumVotes > 0) {
                sb.append(". ");
                sb.append(String.format(context.getString(R.string.filter_status_n_plus_votes), minimumVotes)); // "20+ votes"
            }
        }

        if (!anySettings) {
            sb.append(context.getString(R.string.any)); // "Any"
        }
        return sb.toString();
    }

    /**
     * These literal keys must stay equal to the key constants used by the getters, or values set
     * here are never read back.
     */
    public void setMinRating(Float minRating) { this.setParameter("minRating", minRating); }

    public void setMaxRating(Float maxRating) {
        this.setParameter("maxRating", maxRating);
    }

    public void setMinRank (Integer minRank) { this.setParameter("minRank", minRank); }

    public void setMaxRank(Integer maxRank) {
        this.setParameter("maxRank", maxRank);
    }

    public void setRankGameType(String rankGameType) { this.setParameter("rankGameType", rankGameType); }

    public void setMinMyRating(Float minMyRating) { this.setParameter("minMyRating", minMyRating); }

    public void setMaxMyRating(Float maxMyRating) {
        this.setParameter("maxMyRating", maxMyRating);
    }

    public void setMinimumVotes(Integer minimumVotes) { this.setParameter("minVotes", minimumVotes); }

    public void setMyRatingType (Integer myRatingType) { this.setParameter("myRatingType", myRatingType); }

    /**
     * Integer, Float and Double values are accepted. Anything else, including null or a Long,
     * falls back to 1.0, which means no lower bound.
     */
    public Float getMinRating() {
        final Object value = this.getParameter(MIN_RATING);
        if (value instanceof Integer) {
            return Float.valueOf((Integer)value);
        } else if (value instanceof Float) {
            return (Float)value;
        } else if (value instanceof Double) {
            return ((Double) value).floatValue();
        } else {
            return 1.0f; // no/invalid value set
        }
    }

    public Float getMaxRating() {
        final Object value = this.getParameter(MAX_RATING);
        if (value instanceof Integer) {
            return Float.valueOf((Integer)value);
        } else if (value instanceof Float) {
            return (Float)value;
        } else if (value instanceof Double) {
            return ((Double) value).floatValue();
        } else {
            return 10.0f; // no/invalid value set
        }
    }

    public Float getMinMyRating() {
        // With the "EnableRatings" preference off (default false), the own-rating getters return
        // null, which disables own-rating filtering.
        if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false)) {
            return null;
        }
        final Object value = this.getParameter(MIN_MY_RATING);
        if (value instanceof Integer) {
            return Float.valueOf((Integer)value);
        } else if (value instanceof Float) {
            return (Float)value;
        } else if (value instanceof Double) {
            return ((Double) value).floatValue();
        } else {
            return 1.0f; // no/invalid value set
        }
    }

    public Float getMaxMyRating() {
        if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false)) {
            return null;
        }
        final Object value = this.getParameter(MAX_MY_RATING);
        if (value instanceof Integer) {
            return Float.valueOf((Integer)value);
        } else if (value instanceof Float) {
            return (Float)value;
        } else if (value instanceof Double) {
            return ((Double) value).floatValue();
        } else {
            return 10.0f; // no/invalid value set
        }
    }

    public Integer getMyRatingType () {
        if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false)) {
            return null;
        }
        final Object value = this.getParameter(MY_RATING_TYPE);
        if (value instanceof Integer) {
            return (Integer)value;
        } else {
            return null; // no/invalid value set
        }
    }

    public Integer getMinRank () {
        final Object value = this.getParameter(MIN_RANK);
        if (value instanceof Integer) {
            return (Integer)value;
        } else {
            return null; // no/invalid value set
        }
    }

    public Integer getMaxRank () {
        final Object value = this.getParameter(MAX_RANK);
        if (value instanceof Integer) {
            return (Integer)value;
        } else {
            return null; // no/invalid value set
        }
    }

    public String getRankGameType () {
        final Object value = this.getParameter(RANK_GAME_TYPE);
        if (value instanceof String) {
            return (String)value;
        } else {
            return null; // no/invalid value set
        }
    }

    public Integer getMinimumVotes () {
        final Object value = this.getParameter(MIN_VOTES);
        if (value instanceof Integer) {
            return (Integer)value;
        } else {
            return null; // no/invalid value set
        }
    }

    /**
     * True when any bound narrows the result. A minimum rank of 1 alone does not count, and
     * own-rating settings only count while ratings are enabled.
     */
    public boolean isActive () {
        final Float minR = this.getMinRating();
        final Float maxR = this.getMaxRating();
        final Float minMyR = this.getMinMyRating();
        final Float maxMyR = this.getMaxMyRating();
        final Integer myRatingType = this.getMyRatingType();
        final Integer minR1 = this.getMinRank();
        final Integer maxR1 = this.getMaxRank();
        // At least one of the thresholds has been set
        // Check each of them and return TRUE if we find one
        if ((minR != null && minR > 1) || (maxR != null && maxR < 10)) {
            return true;
        } else if ((minR1 != null && minR1 > 1) || (maxR1 != null && maxR1 > 0)) {
            return true;
        } else if (minMyR != null || maxMyR != null) {
            if (myRatingType != null && myRatingType != 0) return true;
            if ((minMyR != null && minMyR > 1) || (maxMyR != null && maxMyR < 10)) return true;
        }
        return false;
    }

    public boolean ratingFilterActive () {
        final Float minR = this.getMinRating();
        final Float maxR = this.getMaxRating();
        return (minR != null && minR > 1) || (maxR != null && maxR < 10); // At least one of the thresholds has been set
    }

    public boolean rankFilterActive () {
        final Integer minR = this.getMinRank();
        final Integer maxR = this.getMaxRank();
        // A minimum rank must exceed 1 to count, while any positive maximum counts.
        return (minR != null && minR > 1) || (maxR != null && maxR > 0); // At least one of the thresholds has been set
    }

    public boolean myRatingFilterActive () {
        final Float minR = this.getMinMyRating();
        final Float maxR = this.getMaxMyRating();
        final Integer myRatingType = this.getMyRatingType();
        if (myRatingType != null && myRatingType != 0) return true;
        return (minR != null && minR > 1) || (maxR != null && maxR < 10); // At least one of the thresholds has been set
    }

    /**
     * Chainable setter that also enables the rule.
     */
    public FilterRuleBggRating myRatingType (int myRatingType) {
        this.setEnabled(true);
        this.setMyRatingType(myRatingType);
        return this;
    }

    @Override
    public boolean postFilterMatchFunction(Game game) {
        if ( !this.isEnabled() ) return true;

        // If ratings are disabled, rating type will be 0 and minR/maxR
        // will be 0
        final Integer ratingType_ = this.getMyRatingType();
        // With ratings disabled, this yields type 0 and a range of 0 to 0, which passes below.
        final int ratingType = ratingType_ == null? 0 : ratingType_;
        final Float minR_ = this.getMinMyRating();
        final Float maxR_ = this.getMaxMyRating();
        final float minR = minR_ == null? 0 : minR_;
        final float maxR = maxR_ == null? 0 : maxR_;

        // The default range 1 to 10 with type "any" also passes without inspecting copies.
        if (ratingType == 0 && (minR <= 1 && (maxR == 0 || maxR >= 10))) {
            // If filter is set to any rating and no rating range is set, game passes
            return true;
        }

        for (GameCopy copy : game.getCopies()) {
            BigDecimal rating = copy.myRating();
            // A copy counts as rated only with a rating above 0. The game passes if any one copy
            // satisfies the rule. For example, copies rated 4 and 8 pass the range 6 to 10.
            if (rating != null && rating.floatValue() > 0) {
                // If we are checking if games are rated and one copy of a game is rated,
                // game passes
                boolean passed = ratingType == MY_RATING_TYPE_RATED_RATED;
                if (passed) return true;

                // If we are checking if games are unrated and one copy of a game is rated,
                // game fails
                passed = ratingType == MY_RATING_TYPE_RATED_UNRATED;
                if (passed) return false;

                // If the filter is checking a range and this game fits inside it,
                // return true
                passed = ratingType == MY_RATING_TYPE_ANY
                        && (rating.floatValue() >= minR && rating.floatValue() <= maxR);
                if (passed) return true;
            }
        }

        // If we are checking if games are unrated, and all copies are unrated, pass
        if (ratingType == MY_RATING_TYPE_RATED_UNRATED) return true;

        // If we are checking if games are rated, and all copies are unrated, don't pass
        // This also happens if we are checking a rating range, but no copies are rated
        return false;
    }
}
