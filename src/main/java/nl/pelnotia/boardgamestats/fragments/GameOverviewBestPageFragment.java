/*
 * Draws a vertical bar chart of best and average scores, with one bar pair for all plays and one
 * per player count, for the stats selection the GameOverviewActivity supplies. onCreateView reads
 * the deepstats flag and the stats from the activity and defers drawing to the first layout pass,
 * and update redraws with new stats. With deepstats off, updateLabels shows placeholder images
 * that open an info popup. Otherwise it collects the scores, stores their range in highestScore
 * and lowestScore for relativeHeight, writes six axis labels and inflates one animated bar
 * template per label.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;

public class GameOverviewBestPageFragment extends Fragment
{
    private int selectedPlayerCount = -1;
    private BGSGameStats gameStats;

    private boolean deepstatsActive = false;

    /**
     * Range covering the overall best score and each player count's best and average; updateLabels
     * sets it before any updateLabel call, and relativeHeight reads it.
     */
    BigDecimal highestScore;
    BigDecimal lowestScore;

    /**
     * Maps a score linearly into 0..maxHeight pixels, with the ratio rounded to two decimals.
     * Example: with a range of 10..50, a score of 30 and maxHeight 240, the ratio is 20/40 = 0.50,
     * giving 120. It returns 0 when all scores are equal.
     */
    private float relativeHeight(BigDecimal sortableScore, BigDecimal maxHeight)
    {
        BigDecimal totalDiff = highestScore.subtract(lowestScore);

        if (totalDiff.floatValue() == 0)
            return 0;

        BigDecimal diff = sortableScore.subtract(lowestScore);

        BigDecimal ratio;
        try
        {
            ratio = diff.divide(totalDiff, 2, RoundingMode.HALF_UP);
        }
        catch (java.lang.ArithmeticException e)
        {
            // Falls back to the bottom of the range if the division throws.
            ratio = new BigDecimal(0);
        }

        float res = (maxHeight.multiply(ratio).floatValue());

        return res;
    }

    /**
     * Animates the view's height over 800 ms from its current height to minHeight plus the
     * relative height, by rewriting its layout params on each frame; a null or empty score keeps
     * the current height.
     */
    private void updateLabel(final View container, BGSScore score, float minHeight, final BigDecimal maxHeightDP, float displayDPI)
    {
        // Read when called; because updateLabels runs after layout, this is the laid-out height.
        final float startHeight = container.getHeight();
        final float newHeight = (score != null && !score.isNull()) ? (minHeight + relativeHeight(score.getScore(), maxHeightDP)) : startHeight;
        final int newHeightDiff = (int) (newHeight - startHeight);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams con_params = container.getLayoutParams();
                con_params.height = (int) (startHeight + (newHeightDiff * interpolatedTime));
                container.setLayoutParams(con_params);
            }
        };
        animation.setDuration(200 * 4);
        container.startAnimation(animation);
    }

    private void updateLabels(View fragmentView)
    {
        // Called from both the layout callback and update, possibly before the view exists or
        // after the fragment has detached.
        if (fragmentView == null || this.getActivity() == null || gameStats == null)
            return;

        TextView scoreTypeLabel = fragmentView.findViewById(R.id.scoringTypeLabel);
        scoreTypeLabel.setText(AppUtils.getScoringStringForGame(getActivity(), gameStats));

        ImageView exampleLabel = fragmentView.findViewById(R.id.exampleLabel);
        ImageView exampleData = fragmentView.findViewById(R.id.exampleData);
        View bestScoresContainer = fragmentView.findViewById(R.id.bestScoresContainer);

        if (!deepstatsActive)
        {
            exampleLabel.setVisibility(View.VISIBLE);
            exampleData.setVisibility(View.VISIBLE);
            bestScoresContainer.setVisibility(View.GONE);

            // Both placeholders cast the host to GameOverviewActivity to open the deepstats info
            // popup.
            exampleLabel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    GameOverviewActivity activity = (GameOverviewActivity) getActivity();
                    activity.popupDeepstatsInfo();
                }
            });

            exampleData.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    GameOverviewActivity activity = (GameOverviewActivity) getActivity();
                    activity.popupDeepstatsInfo();
                }
            });
        }
        else
        {
            exampleLabel.setVisibility(View.GONE);
            exampleData.setVisibility(View.GONE);
            bestScoresContainer.setVisibility(View.VISIBLE);

            List<String> labels = new ArrayList<>();
            List<BGSScore> scores = new ArrayList<>();
            List<BGSScore> averages = new ArrayList<>();

            BGSScore bestScore;

            // The first bar is "all", using the overall best and average scores.
            labels.add(getString(R.string.all));
            bestScore = gameStats.getBestScore();
            scores.add(bestScore);
            averages.add(gameStats.getAverageScore());

            // Copied and sorted in ascending order, so the bars run from fewest to most players.
            List<Integer> playerCounts = new ArrayList<>(gameStats.getPlayerCountsWithScores());
            Collections.sort(playerCounts);

            // The range starts from the overall best score; the null checks below cover a null
            // seed.
            lowestScore = bestScore.getScore();
            highestScore = bestScore.getScore();

            for (Integer c : playerCounts)
            {
                labels.add(String.format(getString(R.string.n_p_playercount), c));

                bestScore = gameStats.getBestScoreForPlayerCount(c);
                scores.add(bestScore);

                if (highestScore == null || highestScore.compareTo(bestScore.getScore()) < 0)
                    highestScore = bestScore.getScore();
                if (lowestScore == null || lowestScore.compareTo(bestScore.getScore()) > 0)
                    lowestScore = bestScore.getScore();

                BGSScore avg = gameStats.getAverageScoreForPlayerCount(c);
                averages.add(avg);
                if (highestScore == null || highestScore.compareTo(avg.getScore()) < 0)
                    highestScore = avg.getScore();
                if (lowestScore == null || lowestScore.compareTo(avg.getScore()) > 0)
                    lowestScore = avg.getScore();
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float desktopDPI = metrics.density;
            float displayDPI = metrics.density;

            // Every bar is at least 12 dp high, so the lowest score still shows, and it rises by
            // at most 120 dp above that.
            final float floorDP = 12f * desktopDPI;
            final BigDecimal maxHeightDP = new BigDecimal(120f * displayDPI);
            // The top of the axis labels, or 0 when there are no scores.
            final BigDecimal highestScoreSortable = highestScore != null ? highestScore : new BigDecimal(0);

            BigDecimal tmpScoreDiff = null;
            if (highestScore != null && lowestScore != null)
                tmpScoreDiff = highestScore.subtract(lowestScore);

            BigDecimal minValue;

            if (tmpScoreDiff == null || tmpScoreDiff.floatValue() == 0f)
                minValue = new BigDecimal(0);
            else
            {
                try
                {
                    // Score at the bottom of the graph, taking the floor height below the lowest bar into account
                    BigDecimal maxMinDiff = maxHeightDP.divide(tmpScoreDiff, MathContext.DECIMAL64);
                    // Example at density 2 with range 10..50: 240 / 40 = 6 px per point, and
                    // (240 + 24) / 6 = 44, so minValue = 50 - 44 = 6.
                    minValue = highestScore.subtract(maxHeightDP.add(new BigDecimal(floorDP)).divide(maxMinDiff, 2, RoundingMode.HALF_UP));
                }
                catch (java.lang.ArithmeticException e)
                {
                    minValue = new BigDecimal(0);
                }
            }

            List<String> legendLabels = new ArrayList<>();
            // Sentinel value so that the first label is always written.
            int prevLabel = -1000000;

            // Six labels evenly spaced from minValue to the top, truncated to int. Example: 6..50
            // gives 6, 14, 23, 32, 41, 50. Repeated values are blanked, so 0..2 gives "0", "", "",
            // "1", "", "2".
            for (int i = 0; i < 6; i++)
            {
                int score = (int) (minValue.floatValue() + (highestScoreSortable.floatValue() - minValue.floatValue()) * i / 5);
                if (score == prevLabel)
                    legendLabels.add("");
                else
                    legendLabels.add("" + score);
                prevLabel = score;
            }

            ((TextView) fragmentView.findViewById(R.id.legendLabel1)).setText(legendLabels.get(0));
            ((TextView) fragmentView.findViewById(R.id.legendLabel2)).setText(legendLabels.get(1));
            ((TextView) fragmentView.findViewById(R.id.legendLabel3)).setText(legendLabels.get(2));
            ((TextView) fragmentView.findViewById(R.id.legendLabel4)).setText(legendLabels.get(3));
            ((TextView) fragmentView.findViewById(R.id.legendLabel5)).setText(legendLabels.get(4));
            ((TextView) fragmentView.findViewById(R.id.legendLabel6)).setText(legendLabels.get(5));

            LinearLayout container = fragmentView.findViewById(R.id.barsContainer);
            // Cleared first so that redraws from update do not add to the old bars.
            container.removeAllViews();
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Bar backgrounds repeat every seven bars, by index modulo the array length.
            int[] bars = new int[]{R.drawable.graph_bar_back_ver_1, R.drawable.graph_bar_back_ver_2, R.drawable.graph_bar_back_ver_3, R.drawable.graph_bar_back_ver_4, R.drawable.graph_bar_back_ver_5, R.drawable.graph_bar_back_ver_6, R.drawable.graph_bar_back_ver_7};

            for (int i = 0; i < labels.size(); i++)
            {
                // Inflating with the container as root appends the template, so the new bar is the
                // container's last child.
                inflater.inflate(R.layout.fragment_game_best_bar, container);

                View template = container.getChildAt(container.getChildCount() - 1);

                TextView labelView = template.findViewById(R.id.playerCountLabel);
                TextView scoreView = template.findViewById(R.id.scoreBar);
                View averageView = template.findViewById(R.id.averageContainer);

                labelView.setText(labels.get(i));
                scoreView.setBackground(ContextCompat.getDrawable(getActivity(), bars[i % bars.length]));

                // The score bar and the average marker each animate from their inflated heights.
                updateLabel(scoreView, scores.get(i), floorDP, maxHeightDP, displayDPI);
                updateLabel(averageView, averages.get(i), floorDP, maxHeightDP, displayDPI);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_game_best_page, container, false);

        if (getActivity() instanceof GameOverviewActivity)
        {
            deepstatsActive = ((GameOverviewActivity) getActivity()).isDeepstatsActive();
            gameStats = ((GameOverviewActivity) getActivity()).getGameStatsSubSelection();
            selectedPlayerCount = ((GameOverviewActivity) getActivity()).getSelectedPlayerCount();

            if (gameStats != null)
            {
                // Waits until fragmentView has been measured, then removes itself so this view is
                // drawn only once.
                fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            updateLabels(fragmentView);
                            fragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
            }
        }

        return fragmentView;
    }

    /**
     * Stores the stats, then returns early when detached; otherwise it casts the host to
     * GameOverviewActivity and redraws, and updateLabels itself skips the work when getView() is
     * null.
     */
    public void update(BGSGameStats gameStats)
    {
        this.gameStats = gameStats;

        if (getActivity() == null)
            return;

        selectedPlayerCount = ((GameOverviewActivity) getActivity()).getSelectedPlayerCount();

        updateLabels(getView());
    }
}
