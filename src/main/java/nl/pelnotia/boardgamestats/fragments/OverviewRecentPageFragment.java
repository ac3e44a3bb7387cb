/*
 * Shows a page of recent statistics as labelled values in eleven text views. newInstance stores a
 * string array in the arguments, onCreate reads it back, and updateLabels writes it into the
 * inflated view; update swaps the array and rewrites the labels. The array is read as a scoring
 * type followed by ten value and label pairs, and each pair is shown with its value bold and in
 * the black text colour.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import nl.pelnotia.boardgamestats.R;

public class OverviewRecentPageFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    /**
     * Index 0 is the scoring type, then value and label pairs sit at 1 and 2, 3 and 4, and so on
     * up to 19 and 20.
     */
    private String[] params;
    /**
     * Set in updateLabels before any valueText call, because valueText reads it for the colour
     * span.
     */
    private int blackTextColor;

    public OverviewRecentPageFragment() {}

    public static OverviewRecentPageFragment newInstance(String[] params) {
        OverviewRecentPageFragment fragment = new OverviewRecentPageFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM1, params);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateLabels(View view) {
        // The colour lookup needs a context, so a detached fragment or a missing view leaves the
        // labels untouched.
        if (view == null || getContext() == null) {
            return;
        }
        blackTextColor = ContextCompat.getColor(getContext(), R.color.textColorBlack);
        TextView scoringTypeLabel = view.findViewById(R.id.scoringTypeLabel);
        TextView topScoreLabel = view.findViewById(R.id.topScoreLabel);
        TextView highestLosingLabel = view.findViewById(R.id.highestLosingLabel);
        TextView left3 = view.findViewById(R.id.recentLeft3);
        TextView left4 = view.findViewById(R.id.recentLeft4);
        TextView left5 = view.findViewById(R.id.recentLeft5);
        TextView right1 = view.findViewById(R.id.recentRight1);
        TextView right2 = view.findViewById(R.id.recentRight2);
        TextView right3 = view.findViewById(R.id.recentRight3);
        TextView right4 = view.findViewById(R.id.recentRight4);
        TextView right5 = view.findViewById(R.id.recentRight5);

        // A null array or any length other than 21 skips every label, leaving the text as inflated
        // or as the previous update set it.
        if (params != null && params.length == 21) {
            scoringTypeLabel.setText(params[0]);
            // The top score and highest losing labels take the first two pairs, so the left
            // column's own pairs start at recentLeft3.
            topScoreLabel.setText(valueText(params[1], params[2]));
            highestLosingLabel.setText(valueText(params[3], params[4]));
            left3.setText(valueText(params[5], params[6]));
            left4.setText(valueText(params[7], params[8]));
            left5.setText(valueText(params[9], params[10]));
            right1.setText(valueText(params[11], params[12]));
            right2.setText(valueText(params[13], params[14]));
            right3.setText(valueText(params[15], params[16]));
            right4.setText(valueText(params[17], params[18]));
            right5.setText(valueText(params[19], params[20]));
        }
    }

    /**
     * Both spans cover only the value characters; value "42" with label "points" gives "42 points"
     * with characters 0 to 2 bold and coloured. An empty value gives zero-length spans, so only
     * the label text shows.
     */
    private Spanned valueText(String value, String label) {
        SpannableString valueText = new SpannableString(value + " " + label);
        valueText.setSpan(
            new StyleSpan(Typeface.BOLD),
            0,
            value.length(),
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        valueText.setSpan(
            new ForegroundColorSpan(blackTextColor),
            0,
            value.length(),
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return valueText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            params = getArguments().getStringArray(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview_stats, container, false);
        updateLabels(view);
        return view;
    }

    /**
     * When no view exists yet, the array is only stored and onCreateView applies it later.
     */
    public void update(String[] params) {
        this.params = params;
        updateLabels(getView());
    }
}
