/*
 * Lets the user edit a board game weight filter rule: a range slider picks the lowest and highest
 * weight on a 1–5 scale, a reset button restores that full range, and radio buttons pick a minimum
 * vote count. onCreate builds the one-decimal formatter that every weight label uses, and
 * onViewCreated then wires the slider and vote controls to editFilterRule, the rule that
 * createFilterRule supplies. Slider positions reach the rule only when a drag ends or reset is
 * pressed, while the displayed text follows every value change.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;

import java.text.NumberFormat;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggWeight;

public class BggFilterWeightFragment extends BggFilterFragment<FilterRuleBggWeight> {
    /** Weight number formatter */
    private NumberFormat weightNumberFormatter;

    /**
     * Update the text that shows the currently selected weight range.
     * @param fragmentView Fragment view
     * @param minValue Minimum value
     * @param maxValue Maximum value
     */
    private void setWeightValuesText(View fragmentView, float minValue, float maxValue) {
        // Returns before any lookup or formatting, so a null view leaves the display unchanged.
        if (fragmentView == null) return;

        final TextView valuesText = fragmentView.findViewById(R.id.weightValuesText);
        final ImageView resetButton = fragmentView.findViewById(R.id.resetButton);

        // Both ends always show one decimal digit, so a range of 2 to 3.5 is shown as "2.0 – 3.5",
        // with the locale's decimal separator.
        valuesText.setText(
                weightNumberFormatter.format(minValue) + " – " + weightNumberFormatter.format(maxValue)
        );

        // The reset button shows only when the range differs from the full 1–5 default; INVISIBLE
        // keeps its layout space, so the text beside it does not shift.
        resetButton.setVisibility(minValue != 1.0f || maxValue != 5.0f ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Update user interface of slider-related elements
     * @param fragmentView Fragment view
     */
    private void updateDisplayForSliders(View fragmentView) {
        if (fragmentView == null) return;

        ((TextView)fragmentView.findViewById(R.id.weightLabelLight))
                .setText(getString(R.string.game_complexity_light) + " (1)");

        ((TextView)fragmentView.findViewById(R.id.weightLabelHeavy))
                .setText(getString(R.string.game_complexity_heavy) + " (5)");

        // Get the current minimum and maximum values
        final float sliderMinValue = editFilterRule.getAtLeast() != null ? editFilterRule.getAtLeast() : 1.0f;
        // A null bound means that side is unlimited, so the thumb is placed at that end of the 1–5
        // scale.
        final float sliderMaxValue = editFilterRule.getAtMost() != null ? editFilterRule.getAtMost() : 5.0f;

        // Get the range slider from the layout
        final RangeSlider slider = fragmentView.findViewById(R.id.weightRangeSlider);

        // The text is set from the rule's values before the slider is configured, so it is correct
        // even before any listener fires.
        setWeightValuesText(fragmentView, sliderMinValue, sliderMaxValue);

        // Configure slider labels to display values as defined in number formatter
        slider.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                // Thumb labels use the same formatter as the text view, so both show the same
                // one-decimal number.
                return weightNumberFormatter.format(value);
            }
        });

        // Set the slider's selected range
        slider.setValues(sliderMinValue, sliderMaxValue);

        // Make sure we don't add multiple listeners when this is updated
        slider.clearOnSliderTouchListeners();
        // Clearing first means calling this method again on the same view replaces the listeners
        // instead of stacking duplicates that would each fire per change.
        slider.clearOnChangeListeners();

        // Add listener to update minimum/maximum values when user stops dragging the slider
        slider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            public void onStartTrackingTouch(@NonNull RangeSlider slider) {}
            // The rule is written only when the drag ends, so intermediate positions are not
            // stored; index 0 is the lower thumb and index 1 the upper.
            public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                // Update edited filter rule
                editFilterRule.setAtLeast(slider.getValues().get(0));
                editFilterRule.setAtMost(slider.getValues().get(1));

                setWeightValuesText(fragmentView, slider.getValues().get(0), slider.getValues().get(1));
            }
        });

        // Add listener to update value text when slider value changes
        slider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                // This also fires on programmatic setValues calls, so during the reset animation
                // the text and the reset button's visibility follow each frame.
                setWeightValuesText(fragmentView, slider.getValues().get(0), slider.getValues().get(1));
            }
        });

        // Add listener to reset button
        final ImageView resetButton = fragmentView.findViewById(R.id.resetButton);
        // The rule gets the 1–5 defaults immediately; the animators below only move the thumbs and
        // do not touch the rule.
        resetButton.setOnClickListener(view -> {
            editFilterRule.setAtLeast(1.0f);
            editFilterRule.setAtMost(5.0f);

            ValueAnimator minValueAnimator = ValueAnimator.ofFloat(slider.getValues().get(0), 1.0f);
            minValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    // Each frame rereads the upper thumb's current value, so this animator does
                    // not overwrite what the parallel max animator has set.
                    slider.setValues((float) animation.getAnimatedValue(), slider.getValues().get(1));
                }
            });
            // Both animators use the same 200 ms duration, so the two thumbs arrive at the same
            // moment.
            minValueAnimator.setDuration(200);

            ValueAnimator maxValueAnimator = ValueAnimator.ofFloat(slider.getValues().get(1), 5.0f);
            maxValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    slider.setValues(slider.getValues().get(0), (float) animation.getAnimatedValue());
                }
            });
            maxValueAnimator.setDuration(200);

            // Started back to back, the two animators run in parallel rather than one after the
            // other.
            minValueAnimator.start();
            maxValueAnimator.start();
        });
    }

    /**
     * Update user interface of votes-related elements
     * @param fragmentView Fragment view
     */
    private void updateDisplayForVotes(@NonNull View fragmentView) {
        // Get radio buttons and associate listeners to them
        final RadioButton radioVotesAny = fragmentView.findViewById(R.id.radioVotesAny);
        final RadioButton radioVotes10 = fragmentView.findViewById(R.id.radioVotes10);
        final RadioButton radioVotes20 = fragmentView.findViewById(R.id.radioVotes20);
        final RadioButton radioVotes30 = fragmentView.findViewById(R.id.radioVotes30);
        final RadioButton radioVotes40 = fragmentView.findViewById(R.id.radioVotes40);
        final RadioButton radioVotes50 = fragmentView.findViewById(R.id.radioVotes50);
        final RadioButton radioVotes100 = fragmentView.findViewById(R.id.radioVotes100);
        final RadioButton radioVotes500 = fragmentView.findViewById(R.id.radioVotes500);

        // Set radio button to the currently selected value
        final int selectedMinimumVotes = editFilterRule.getMinimumVotes() != null ? editFilterRule.getMinimumVotes() : 0;
        // A stored value between two options selects the lower option, so 25 selects the 20 button
        // and 7 selects the 10 button; any nonzero value below 20 maps to 10. Buttons are checked
        // before listeners are attached, so this does not write back to the rule.
        if (selectedMinimumVotes == 0) radioVotesAny.setChecked(true);
        else if (selectedMinimumVotes < 20) radioVotes10.setChecked(true);
        else if (selectedMinimumVotes < 30) radioVotes20.setChecked(true);
        else if (selectedMinimumVotes < 40) radioVotes30.setChecked(true);
        else if (selectedMinimumVotes < 50) radioVotes40.setChecked(true);
        else if (selectedMinimumVotes < 100) radioVotes50.setChecked(true);
        else if (selectedMinimumVotes < 500) radioVotes100.setChecked(true);
        else radioVotes500.setChecked(true);

        // Only the newly checked button writes a value; an unchecked callback is ignored, so a
        // change writes the rule once.
        radioVotesAny.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(0);
        });

        radioVotes10.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(10);
        });

        radioVotes20.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(20);
        });

        radioVotes30.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(30);
        });

        radioVotes40.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(40);
        });

        radioVotes50.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(50);
        });

        radioVotes100.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(100);
        });

        radioVotes500.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) editFilterRule.setMinimumVotes(500);
        });

        // Listen to clicks on text labels for radio buttons
        fragmentView.findViewById(R.id.labelVotesAny).setOnClickListener(v -> {radioVotesAny.setChecked(true);});
        // Clicking a text label checks its radio button, which in turn triggers that button's
        // listener and updates the rule.
        fragmentView.findViewById(R.id.labelVotes10).setOnClickListener(v -> {radioVotes10.setChecked(true);});
        fragmentView.findViewById(R.id.labelVotes20).setOnClickListener(v -> {radioVotes20.setChecked(true);});
        fragmentView.findViewById(R.id.labelVotes30).setOnClickListener(v -> {radioVotes30.setChecked(true);});
        fragmentView.findViewById(R.id.labelVotes40).setOnClickListener(v -> {radioVotes40.setChecked(true);});
        fragmentView.findViewById(R.id.labelVotes50).setOnClickListener(v -> {radioVotes50.setChecked(true);});
        fragmentView.findViewById(R.id.labelVotes100).setOnClickListener(v -> {radioVotes100.setChecked(true);});
        fragmentView.findViewById(R.id.labelVotes500).setOnClickListener(v -> {radioVotes500.setChecked(true);});
    }

    @Override
    protected FilterRuleBggWeight createFilterRule() {
        // Gives the base fragment a fresh weight rule with nothing set, which the display code
        // treats as the full 1–5 range and zero minimum votes.
        return new FilterRuleBggWeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up weight number formatter
        weightNumberFormatter = NumberFormat.getNumberInstance();
        // Setting both the minimum and maximum fraction digits to 1 makes 3 format as "3.0" and
        // limits finer values to one decimal; this must run before onViewCreated, which formats
        // values at once.
        weightNumberFormatter.setMaximumFractionDigits(1);
        weightNumberFormatter.setMinimumFractionDigits(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bgg_filter_weight, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is taken from the edited rule each time the fragment resumes.
        getActivity().setTitle(editFilterRule.getTitle(getActivity()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sliders are set up before votes; each reads its initial state from editFilterRule, which
        // must already exist here.
        updateDisplayForSliders(view);
        updateDisplayForVotes(view);
    }
}
