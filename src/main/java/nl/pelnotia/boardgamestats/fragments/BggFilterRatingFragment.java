/*
 * Edits a game filter rule for overall rating, personal rating, minimum votes, rank and rank game
 * type, and writes each user change straight into the inherited editFilterRule. onViewCreated
 * builds the screen in a fixed order: the rating sliders (the rating summary also shows or hides
 * the votes area), then the rank slider, then the rank type button. Each slider follows the same
 * pattern: read bounds from the rule with defaults, show a summary text, set a label formatter,
 * set the thumbs, replace the listeners, and wire a reset button that writes the full range to the
 * rule and animates both thumbs back. onCreate creates the number formatters and onCreateView
 * reads the EnableRatings preference, so both are ready before onViewCreated uses them.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggType;

/**
 * The type parameter ties the inherited editFilterRule and createFilterRule to
 * FilterRuleBggRating.
 */
public class BggFilterRatingFragment extends BggFilterFragment<FilterRuleBggRating> {

    /**
     * Read from the EnableRatings shared preference in onCreateView; when false, the personal
     * rating section is set to GONE and none of its listeners are attached.
     */
    private boolean enableRatings;
    /**
     * Always shows exactly one fraction digit in the default locale, so a rating of 7 is shown as
     * "7.0", with the locale's decimal separator.
     */
    private NumberFormat ratingNumberFormatter;
    /**
     * Shows whole numbers with the default locale's grouping, so a rank of 1000 is shown as
     * "1,000" in an English locale.
     */
    private NumberFormat rankNumberFormatter;
    /**
     * Null until updateDisplayForVotes first runs. While null, the votes area's visibility is set
     * directly without animation; after that it is animated only when the wanted visibility
     * differs from this stored value.
     */
    private Boolean lastVotesVisibility;


    /**
     * Rounds a slider value to the nearest multiple of 10, half up. For example, 1234.6 becomes
     * 123.46, then 123, then 1230, and 15 becomes 20. Any value below 5 rounds to 0 and is mapped
     * to 1, so the lowest rank stays 1.
     */
    private int roundedRank(float rank) {
        BigDecimal rankBd = new BigDecimal(rank);
        rankBd = rankBd.divide(new BigDecimal(10), 0, RoundingMode.HALF_UP);
        rankBd = rankBd.multiply(new BigDecimal(10));
        if (rankBd.intValue() == 0) {
            return 1;
        }
        return rankBd.intValue();
    }

    /**
     * Rounds to one decimal, half up. new BigDecimal(float) takes the float's exact binary value,
     * so 9.99 becomes 10.0. A float that prints as ending in 5 may sit just below or above the
     * halfway point in binary and so round either way.
     */
    private float roundedRating(float rating) {
        BigDecimal ratingBd = new BigDecimal(rating);
        ratingBd = ratingBd.setScale(1, RoundingMode.HALF_UP);
        return ratingBd.floatValue();
    }

    /**
     * Writes the personal rating summary onto the label of the "any" radio button. It shows "any"
     * for the full range 1 to 10, one number when both bounds are equal, and "min – max"
     * otherwise. A null view is ignored.
     */
    private void setMyRatingValuesText(final View view, int type, float ratingMin, float ratingMax) {
        if (view == null) {
            return;
        }
        final RadioButton myRatingTypeAnyRadio = view.findViewById(R.id.myRatingTypeAny);
        final ImageView resetButton = view.findViewById(R.id.resetMyRatingButton);
        // Rounding first lets slider drift such as 9.99 compare equal to 10.0 in the exact float
        // checks below.
        ratingMin = roundedRating(ratingMin);
        ratingMax = roundedRating(ratingMax);
        if (ratingMin == 1.0f && ratingMax == 10.0f) {
            myRatingTypeAnyRadio.setText(getString(R.string.any));
        } else if (ratingMin == ratingMax) {
            myRatingTypeAnyRadio.setText(ratingNumberFormatter.format(ratingMin));
        } else {
            myRatingTypeAnyRadio.setText(ratingNumberFormatter.format(ratingMin) + " – " + ratingNumberFormatter.format(ratingMax));
        }
        // The reset button is hidden only when the type is ANY and the range is the full 1 to 10.
        // INVISIBLE keeps its space, so the row layout does not shift.
        resetButton.setVisibility((type == FilterRuleBggRating.MY_RATING_TYPE_ANY && ratingMin == 1f && ratingMax == 10f) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the rank summary from raw slider floats, rounded to tens for the text. For example, 1
     * to 2000 shows "any", 20 to 2000 shows "20 – any", and 1000 to 1000 shows "1,000".
     */
    private void setRankValuesText(final View view, float rankMin, float rankMax) {
        if (view == null) {
            return;
        }
        final TextView rankValues = view.findViewById(R.id.rankValuesText);
        final ImageView resetButton = view.findViewById(R.id.resetRankButton);
        int rankMinInt = roundedRank(rankMin);
        int rankMaxInt = roundedRank(rankMax);
        if (rankMinInt == 1 && rankMaxInt == 2000) {
            rankValues.setText(getString(R.string.any));
        } else {
            String fromStr = rankNumberFormatter.format(rankMinInt);
            // The top of the slider, 2000, means no upper limit, so it is shown as the "any" text
            // and not as a number.
            String toStr = (rankMaxInt == 2000 ? getString(R.string.any) : rankNumberFormatter.format(rankMaxInt));
            // Only equal strings collapse to one number. With both thumbs at 2000, fromStr is the
            // formatted number and toStr is "any", so the text reads "2,000 – any".
            if (fromStr.equals(toStr)) {
                rankValues.setText(fromStr);
            } else {
                rankValues.setText(fromStr + " – " + toStr);
            }
        }
        // This check uses the unrounded values, so a thumb at 1.5 shows the button even though its
        // text reads as the full range.
        resetButton.setVisibility((rankMin == 1f && rankMax == 2000f) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Same summary rules as the personal rating. It then passes the rounded bounds to
     * updateDisplayForVotes, so every change to the overall rating range also decides whether the
     * votes filter is shown.
     */
    private void setRatingValuesText(final View view, float ratingMin, float ratingMax) {
        if (view == null) {
            return;
        }
        final TextView ratingValues = view.findViewById(R.id.ratingValuesText);
        final ImageView resetButton = view.findViewById(R.id.resetRatingButton);
        ratingMin = roundedRating(ratingMin);
        ratingMax = roundedRating(ratingMax);
        if (ratingMin == 1.0f && ratingMax == 10.0f) {
            ratingValues.setText(getString(R.string.any));
        } else if (ratingMin == ratingMax) {
            ratingValues.setText(ratingNumberFormatter.format(ratingMin));
        } else {
            ratingValues.setText(ratingNumberFormatter.format(ratingMin) + " – " + ratingNumberFormatter.format(ratingMax));
        }
        resetButton.setVisibility((ratingMin == 1f && ratingMax == 10f) ? View.INVISIBLE : View.VISIBLE);

        updateDisplayForVotes(view, ratingMin, ratingMax);
    }

    /**
     * Seeds the rank slider from the rule. A null or zero bound falls back to the slider ends 1
     * and 2000, because the rule stores a max rank of 0 to mean no upper limit.
     */
    private void updateDisplayForRankSliders(final View view) {
        if (view == null) {
            return;
        }
        float rankMin = (editFilterRule.getMinRank() == null ? 1 : editFilterRule.getMinRank());
        float rankMax = (editFilterRule.getMaxRank() == null ? 2000 : editFilterRule.getMaxRank());
        // A stored min rank of 0 would put the thumb below the lowest rank, so it is treated as 1,
        // the same as null.
        if (rankMin == 0) {
            rankMin = 1;
        }
        if (rankMax == 0) {
            rankMax = 2000;
        }
        final RangeSlider rankRangeSlider = view.findViewById(R.id.rankRangeSlider);
        final float lambdaRankMin = rankMin;
        final float lambdaRankMax = rankMax;
        setRankValuesText(view, rankMin, rankMax);
        // Thumb labels show the value rounded to tens, the same rounding used when the value is
        // committed.
        rankRangeSlider.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                int newValue = roundedRank(value);
                return rankNumberFormatter.format(newValue);
            }
        });
        // The thumbs are set before the listener lists are cleared. The listeners added below
        // never see this change; only listeners left from an earlier call could react to it.
        rankRangeSlider.setValues(lambdaRankMin, lambdaRankMax);
        // Clearing stops listeners from stacking up if this method runs again for the same view.
        rankRangeSlider.clearOnSliderTouchListeners();
        rankRangeSlider.clearOnChangeListeners();
        rankRangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull RangeSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                // The rule changes only when the finger lifts, not on every drag step, and each
                // bound is rounded to tens first.
                int newRankMin = roundedRank(slider.getValues().get(0));
                int newRankMax = roundedRank(slider.getValues().get(1));
                // A maximum rank of 0 means no upper limit
                if (newRankMax == 2000) {
                    newRankMax = 0;
                }
                editFilterRule.setMinRank(newRankMin);
                editFilterRule.setMaxRank(newRankMax);

                // The text gets the raw slider values, so setRankValuesText decides the reset
                // button's visibility from the exact thumb positions.
                setRankValuesText(view, slider.getValues().get(0), slider.getValues().get(1));
            }
        });
        // Updates the text live during drags and reset animations, without touching the rule.
        rankRangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                setRankValuesText(view, slider.getValues().get(0), slider.getValues().get(1));
            }
        });

        final ImageView resetButton = view.findViewById(R.id.resetRankButton);
        // Resetting writes 1 and 0 (no upper limit) to the rule at once. The animation that
        // follows only fires change events, so it updates the text and does not write the rule
        // again.
        resetButton.setOnClickListener(attachedView -> {
            editFilterRule.setMinRank(1);
            editFilterRule.setMaxRank(0);

            // Each animator reads the other thumb's current value on every frame, so the two
            // animators running at the same time do not undo each other's progress.
            ValueAnimator minValueAnimation = ValueAnimator.ofFloat(rankRangeSlider.getValues().get(0), 1);
            minValueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rankRangeSlider.setValues((float) animation.getAnimatedValue(), rankRangeSlider.getValues().get(1));
                }
            });
            minValueAnimation.setDuration(200);
            ValueAnimator maxValueAnimation = ValueAnimator.ofFloat(rankRangeSlider.getValues().get(1), 2000);
            maxValueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rankRangeSlider.setValues(rankRangeSlider.getValues().get(0), (float) animation.getAnimatedValue());
                }
            });
            maxValueAnimation.setDuration(200);
            // Both animations start back to back, so the thumbs move together over 200 ms.
            minValueAnimation.start();
            maxValueAnimation.start();
        });
    }

    /**
     * Sets up the personal rating block only when enableRatings is true, then always sets up the
     * overall rating slider.
     */
    private void updateDisplayForRatingSliders(final View view) {
        if (view == null) {
            return;
        }
        View myRatingFilter = view.findViewById(R.id.myRatingFilter);
        final View myRatingFilterDivider = view.findViewById(R.id.myRatingFilterDivider);
        if (enableRatings) {
            myRatingFilter.setVisibility(View.VISIBLE);
            myRatingFilterDivider.setVisibility(View.VISIBLE);
            final TextView myRatingHeader = view.findViewById(R.id.myRatingHeader);
            // The header text gets a star appended after the translated title.
            myRatingHeader.setText(getString(R.string.filter_title_my_rating) + " ★");

            // A null bound falls back to 1 and 5, and a null type falls back to ANY.
            float ratingMin = (editFilterRule.getMinMyRating() == null ? 1 : editFilterRule.getMinMyRating());
            float ratingMax = (editFilterRule.getMaxMyRating() == null ? 5 : editFilterRule.getMaxMyRating());
            int type = (editFilterRule.getMyRatingType() == null ? FilterRuleBggRating.MY_RATING_TYPE_ANY : editFilterRule.getMyRatingType());

            final RangeSlider myRatingSlider = view.findViewById(R.id.myRatingRangeSlider);
            final RadioButton myRatingTypeAnyRadio = view.findViewById(R.id.myRatingTypeAny);
            RadioButton myRatingTypeRatedRadio = view.findViewById(R.id.myRatingTypeRated);
            RadioButton myRatingTypeUnratedRadio = view.findViewById(R.id.myRatingTypeUnrated);

            // Any type other than ANY dims the slider to half opacity. The slider stays usable;
            // moving it switches the type back to ANY.
            myRatingSlider.setAlpha((type == FilterRuleBggRating.MY_RATING_TYPE_ANY ? 1f : 0.5f));
            // The radios are checked before their listeners are attached, so this first setup does
            // not write to the rule.
            myRatingTypeAnyRadio.setChecked(type == FilterRuleBggRating.MY_RATING_TYPE_ANY);
            myRatingTypeRatedRadio.setChecked(type == FilterRuleBggRating.MY_RATING_TYPE_RATED_RATED);
            myRatingTypeUnratedRadio.setChecked(type == FilterRuleBggRating.MY_RATING_TYPE_RATED_UNRATED);

            // Each radio, when checked, stores its type, sets the slider opacity and refreshes the
            // summary from the bounds already in the rule.
            myRatingTypeAnyRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMyRatingType(FilterRuleBggRating.MY_RATING_TYPE_ANY);
                    myRatingSlider.setAlpha(1f);
                    setMyRatingValuesText(view, FilterRuleBggRating.MY_RATING_TYPE_ANY, editFilterRule.getMinMyRating(), editFilterRule.getMaxMyRating());
                }
            });
            myRatingTypeRatedRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMyRatingType(FilterRuleBggRating.MY_RATING_TYPE_RATED_RATED);
                    myRatingSlider.setAlpha(0.5f);
                    setMyRatingValuesText(view, FilterRuleBggRating.MY_RATING_TYPE_RATED_RATED, editFilterRule.getMinMyRating(), editFilterRule.getMaxMyRating());
                }
            });
            myRatingTypeUnratedRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMyRatingType(FilterRuleBggRating.MY_RATING_TYPE_RATED_UNRATED);
                    myRatingSlider.setAlpha(0.5f);
                    setMyRatingValuesText(view, FilterRuleBggRating.MY_RATING_TYPE_RATED_UNRATED, editFilterRule.getMinMyRating(), editFilterRule.getMaxMyRating());
                }
            });

            final float lambdaRatingMin = ratingMin;
            final float lambdaRatingMax = ratingMax;
            setMyRatingValuesText(view, type, lambdaRatingMin, lambdaRatingMax);
            myRatingSlider.setLabelFormatter(new LabelFormatter() {
                @NonNull
                @Override
                public String getFormattedValue(float value) {
                    float newValue = roundedRating(value);
                    return ratingNumberFormatter.format(newValue);
                }
            });
            myRatingSlider.setValues(lambdaRatingMin, lambdaRatingMax);
            myRatingSlider.clearOnSliderTouchListeners();
            myRatingSlider.clearOnChangeListeners();
            // Releasing the slider commits the rounded bounds and forces the type back to ANY, so
            // choosing a range always applies to all games.
            myRatingSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull RangeSlider slider) {
                }

                @Override
                public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                    float newMinRating = roundedRating(slider.getValues().get(0));
                    float newMaxRating = roundedRating(slider.getValues().get(1));
                    editFilterRule.setMinMyRating(newMinRating);
                    editFilterRule.setMaxMyRating(newMaxRating);

                    // Checking the "any" radio fires its listener, which sets the same type and
                    // text again; the lines after it repeat these steps directly.
                    myRatingTypeAnyRadio.setChecked(true);
                    editFilterRule.setMyRatingType(FilterRuleBggRating.MY_RATING_TYPE_ANY);
                    slider.setAlpha(1f);
                    setMyRatingValuesText(view, FilterRuleBggRating.MY_RATING_TYPE_ANY, slider.getValues().get(0), slider.getValues().get(1));
                }
            });
            // During a drag the summary is always built as type ANY, matching the type that
            // onStopTrackingTouch will commit.
            myRatingSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                    setMyRatingValuesText(view, FilterRuleBggRating.MY_RATING_TYPE_ANY, slider.getValues().get(0), slider.getValues().get(1));
                }
            });

            final ImageView myRatingResetButton = view.findViewById(R.id.resetMyRatingButton);
            // The reset writes type ANY and the range 1 to 10 to the rule, checks the "any" radio,
            // and then animates both thumbs to the slider ends.
            myRatingResetButton.setOnClickListener(attachedView -> {
                editFilterRule.setMyRatingType(FilterRuleBggRating.MY_RATING_TYPE_ANY);
                editFilterRule.setMinMyRating(1f);
                editFilterRule.setMaxMyRating(10f);
                myRatingTypeAnyRadio.setChecked(true);

                ValueAnimator minValueAnimation = ValueAnimator.ofFloat(myRatingSlider.getValues().get(0), 1);
                minValueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        myRatingSlider.setValues((float) animation.getAnimatedValue(), myRatingSlider.getValues().get(1));
                    }
                });
                minValueAnimation.setDuration(200);
                ValueAnimator maxValueAnimation = ValueAnimator.ofFloat(myRatingSlider.getValues().get(1), 10);
                maxValueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        myRatingSlider.setValues(myRatingSlider.getValues().get(0), (float) animation.getAnimatedValue());
                    }
                });
                maxValueAnimation.setDuration(200);
                minValueAnimation.start();
                maxValueAnimation.start();
            });
        } else {
            // GONE removes the section and its divider from the layout, so they take no space.
            myRatingFilter.setVisibility(View.GONE);
            myRatingFilterDivider.setVisibility(View.GONE);
        }

        // The overall rating uses the same null fallbacks as the personal rating, 1 and 5.
        float ratingMin = (editFilterRule.getMinRating() == null ? 1 : editFilterRule.getMinRating());
        float ratingMax = (editFilterRule.getMaxRating() == null ? 5 : editFilterRule.getMaxRating());

        final RangeSlider ratingRangeSlider = view.findViewById(R.id.ratingRangeSlider);
        final float lambdaRatingMin = ratingMin;
        final float lambdaRatingMax = ratingMax;
        // Setting the summary here also gives the votes area its starting visibility, through
        // setRatingValuesText.
        setRatingValuesText(view, ratingMin, ratingMax);
        ratingRangeSlider.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                float newValue = roundedRating(value);
                return ratingNumberFormatter.format(newValue);
            }
        });
        ratingRangeSlider.setValues(lambdaRatingMin, lambdaRatingMax);
        ratingRangeSlider.clearOnSliderTouchListeners();
        ratingRangeSlider.clearOnChangeListeners();
        ratingRangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull RangeSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                // As with rank, the rule is written only on release, with each bound rounded to
                // one decimal.
                float newRatingMin = roundedRating(slider.getValues().get(0));
                float newRatingMax = roundedRating(slider.getValues().get(1));
                editFilterRule.setMinRating(newRatingMin);
                editFilterRule.setMaxRating(newRatingMax);

                setRatingValuesText(view, slider.getValues().get(0), slider.getValues().get(1));
            }
        });
        // The change listener refreshes the text live, so the votes area can appear or disappear
        // during a drag or reset animation.
        ratingRangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                setRatingValuesText(view, slider.getValues().get(0), slider.getValues().get(1));
            }
        });

        final ImageView resetButton = view.findViewById(R.id.resetRatingButton);
        // The reset writes 1 to 10, which hides the votes area once the animation reaches the
        // slider ends.
        resetButton.setOnClickListener(attachedView -> {
            editFilterRule.setMinRating(1f);
            editFilterRule.setMaxRating(10f);

            ValueAnimator minValueAnimation = ValueAnimator.ofFloat(ratingRangeSlider.getValues().get(0), 1);
            minValueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ratingRangeSlider.setValues((float) animation.getAnimatedValue(), ratingRangeSlider.getValues().get(1));
                }
            });
            minValueAnimation.setDuration(200);
            ValueAnimator maxValueAnimation = ValueAnimator.ofFloat(ratingRangeSlider.getValues().get(1), 10);
            maxValueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ratingRangeSlider.setValues(ratingRangeSlider.getValues().get(0), (float) animation.getAnimatedValue());
                }
            });
            maxValueAnimation.setDuration(200);
            minValueAnimation.start();
            maxValueAnimation.start();
        });
    }

    /**
     * Shows the minimum votes choices only when the rating range is narrowed. The full range 1 to
     * 10 hides them and returns early without touching the radios. It runs on every rating change,
     * so the radio state and listeners are set again each time the area is shown.
     */
    private void updateDisplayForVotes(final View view, float ratingMin, float ratingMax) {
        // The exact float comparison relies on callers passing values already rounded by
        // roundedRating.
        if (ratingMin == 1.0f && ratingMax == 10.0f) {
            final LinearLayout votesArea = view.findViewById(R.id.votesArea);
            if (lastVotesVisibility == null) {
                votesArea.setVisibility(View.GONE);
            } else if (lastVotesVisibility) {
                // The area is animated out only if it was last shown. The value 86 is passed to
                // AppUtils.animateVisibility as given.
                AppUtils.animateVisibility(votesArea, false, 86);
            }
            lastVotesVisibility = false;
            return;
        }
        final LinearLayout votesArea = view.findViewById(R.id.votesArea);
        if (lastVotesVisibility == null) {
            votesArea.setVisibility(View.VISIBLE);
        } else if (!lastVotesVisibility) {
            AppUtils.animateVisibility(votesArea, true, 86);
        }
        lastVotesVisibility = true;
        RadioButton radioVotesAny = view.findViewById(R.id.radioVotesAny);
        RadioButton radioVotes50 = view.findViewById(R.id.radioVotes50);
        RadioButton radioVotes100 = view.findViewById(R.id.radioVotes100);
        RadioButton radioVotes250 = view.findViewById(R.id.radioVotes250);
        RadioButton radioVotes500 = view.findViewById(R.id.radioVotes500);
        RadioButton radioVotes1000 = view.findViewById(R.id.radioVotes1000);
        RadioButton radioVotes5000 = view.findViewById(R.id.radioVotes5000);
        RadioButton radioVotes10000 = view.findViewById(R.id.radioVotes10000);

        // A null minimum counts as 0, which selects the "any" option.
        int currentVotes = (editFilterRule.getMinimumVotes() == null ? 0 : editFilterRule.getMinimumVotes());
        // Picks the highest option that does not exceed the stored value, except that any value
        // from 1 to 99 picks 50. For example, 300 selects 250 and 20 selects 50.
        if (currentVotes == 0)  {
            radioVotesAny.setChecked(true);
        } else if (currentVotes < 100) {
            radioVotes50.setChecked(true);
        } else if (currentVotes < 250) {
            radioVotes100.setChecked(true);
        } else if (currentVotes < 500) {
            radioVotes250.setChecked(true);
        } else if (currentVotes < 1000) {
            radioVotes500.setChecked(true);
        } else if (currentVotes < 5000) {
            radioVotes1000.setChecked(true);
        } else if (currentVotes < 10000) {
            radioVotes5000.setChecked(true);
        } else {
            radioVotes10000.setChecked(true);
        }

        // Each radio writes its fixed threshold to the rule when checked. Unchecking is ignored,
        // because the newly checked radio does the write.
        radioVotesAny.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(0);
            }
        });
        radioVotes50.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(50);
            }
        });
        radioVotes100.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(100);
            }
        });
        radioVotes250.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(250);
            }
        });
        radioVotes500.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(500);
            }
        });
        radioVotes1000.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(1000);
            }
        });
        radioVotes5000.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(5000);
            }
        });
        radioVotes10000.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                editFilterRule.setMinimumVotes(10000);
            }
        });
        // The labels are separate views. Tapping one checks its radio, which in turn runs that
        // radio's listener to update the rule.
        view.findViewById(R.id.labelVotesAny).setOnClickListener(attachedView -> radioVotesAny.setChecked(true));
        view.findViewById(R.id.labelVotes50).setOnClickListener(attachedView -> radioVotes50.setChecked(true));
        view.findViewById(R.id.labelVotes100).setOnClickListener(attachedView -> radioVotes100.setChecked(true));
        view.findViewById(R.id.labelVotes250).setOnClickListener(attachedView -> radioVotes250.setChecked(true));
        view.findViewById(R.id.labelVotes500).setOnClickListener(attachedView -> radioVotes500.setChecked(true));
        view.findViewById(R.id.labelVotes1000).setOnClickListener(attachedView -> radioVotes1000.setChecked(true));
        view.findViewById(R.id.labelVotes5000).setOnClickListener(attachedView -> radioVotes5000.setChecked(true));
        view.findViewById(R.id.labelVotes10000).setOnClickListener(attachedView -> radioVotes10000.setChecked(true));
    }
    
    /**
     * Shows the rank game type stored in the rule, where null means the overall rank. The button
     * opens a popup whose item id 0 is overall and whose ids 1 to n map to allTypeKeys at index id
     * minus 1.
     */
    private void updateRankType(final View view) {
        if (view == null) {
            return;
        }
        View rankTypeButton = view.findViewById(R.id.rankTypeButton);
        TextView rankTypeTextView = view.findViewById(R.id.rankTypeLabel);
        String rankType = editFilterRule.getRankGameType();

        if (rankType == null) {
            rankTypeTextView.setText(getString(R.string.rank_filter_overall));
        } else {
            rankTypeTextView.setText(getString(FilterRuleBggType.getGameTypeTransKey(rankType)));
        }
        rankTypeButton.setOnClickListener(attachedView -> {
            PopupMenu popup = new PopupMenu(getActivity(), rankTypeButton);
            // The check marks come from rankType as it was when this listener was built, which is
            // why a selection calls updateRankType again.
            popup.getMenu().add(0, 0, 0, getString(R.string.rank_filter_overall)).setChecked(rankType == null);
            final String[] gameTypesArray = FilterRuleBggType.allTypeKeys();
            // The loop starts at 1 so that id 0 stays free for the overall item; every id is
            // shifted by one from its array index.
            for (int i = 1; i <= gameTypesArray.length; i++) {
                String gameType = gameTypesArray[i - 1];
                popup.getMenu().add(0, i, i, getString(FilterRuleBggType.getGameTypeTransKey(gameType))).setChecked(gameType.equals(rankType));
            }
            // An exclusive checkable group shows the items as a single choice, so only one item is
            // marked.
            popup.getMenu().setGroupCheckable(0, true, true);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == 0) {
                        editFilterRule.setRankGameType(null);
                    } else {
                        editFilterRule.setRankGameType(gameTypesArray[item.getItemId() - 1]);
                    }
                    // Running again refreshes the label and replaces the click listener, so the
                    // next popup marks the new choice.
                    updateRankType(view);
                    return true;
                }
            });
            popup.show();
        });
    }

    @Override
    protected FilterRuleBggRating createFilterRule() {
        return new FilterRuleBggRating();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ratingNumberFormatter = NumberFormat.getNumberInstance();
        ratingNumberFormatter.setMaximumFractionDigits(1);
        ratingNumberFormatter.setMinimumFractionDigits(1);
        rankNumberFormatter = NumberFormat.getNumberInstance();
        rankNumberFormatter.setMaximumFractionDigits(0);
        rankNumberFormatter.setMinimumFractionDigits(0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bgg_filter_rating, container, false);
        // The preference is read each time the view is created and defaults to false, which hides
        // the personal rating section.
        enableRatings = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity title comes from the rule being edited.
        getActivity().setTitle(editFilterRule.getTitle(getActivity()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateDisplayForRatingSliders(view);
        updateDisplayForRankSliders(view);
        updateRankType(view);
    }
}
