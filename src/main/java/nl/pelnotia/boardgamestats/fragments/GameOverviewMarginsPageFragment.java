/*
 * Shows a game's win and loss margins for the selected player count as six horizontal bars, plus a
 * play count and an average duration. onCreateView reads the stats, the player count and the
 * deep-stats flag from the hosting GameOverviewActivity, then waits for the first layout pass
 * before calling updateLabels. updateLabels sets the shared highestScore/lowestScore range and
 * then calls updateLabel once per bar. updateLabel scales each bar against that range through
 * relativeWidth and animates it to the new width. update re-runs the same path when the activity
 * supplies new stats.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;

public class GameOverviewMarginsPageFragment extends Fragment {
    private BGSGameStats gameStats;

    /**
     * Stays -1 until it is read from the activity in onCreateView or update.
     */
    private int selectedPlayerCount = -1;
    private boolean deepstatsActive = false;

    /**
     * Both bounds are set by updateLabels before any updateLabel call, because relativeWidth reads
     * them.
     */
    BigDecimal highestScore;
    BigDecimal lowestScore;

    /**
     * Taps do nothing unless deep stats are active; otherwise the activity lists the plays that
     * match this row's score.
     */
    private void handleTapOnRowWithScore(BGSScore score) {
        if (!deepstatsActive)
            return;

        ((GameOverviewActivity)getActivity()).showPlays(true, null, null, score);
    }

    /**
     * Returns the score's fraction of the range, rounded half-up to two decimals, times newWidth.
     * For example, lowest 2, highest 10 and score 6 give 4/8 = 0.50, so a newWidth of 2140 yields
     * 1070.
     */
    private float relativeWidth(BigDecimal score, BigDecimal newWidth) {
        // Guards the division below. Only an empty range puts every bar at the base width.
        if (highestScore.subtract(lowestScore).signum() == 0)
            return 0f;

        BigDecimal div = (score.subtract(lowestScore)).divide((highestScore.subtract(lowestScore)), 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal rv = newWidth.multiply(div);

        return rv.floatValue();
    }

    private void updateLabel(final TextView label,
                             final BGSScore score,
                             float baseWidth,
                             BigDecimal scalableWidth,
                             float factor,
                             final TextView playerLabel,
                             final TextView titleLabel) {
        float startWidth = label.getWidth();
        // The target is (baseWidth + scaled part) / density, and the animation only needs its
        // difference from the current width. A null or empty score makes the difference 0, so the
        // bar keeps its width.
        final int newWidthDiff = (int) (((score != null && ! score.isNull())
                ? (baseWidth + relativeWidth(score.getScore(), scalableWidth))/factor
                : startWidth) - startWidth);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams params = label.getLayoutParams();
                params.width = (int)(startWidth + newWidthDiff * interpolatedTime);
                label.setLayoutParams(params);

                // The final frame fades in the player label and writes the score text; this stays
                // empty while the bar grows.
                if (interpolatedTime == 1.0f) {
                    if (playerLabel != null) {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(playerLabel, "alpha", 0.0f, 1.0f);
                        objectAnimator.setDuration(400);
                        objectAnimator.start();
                    }
                    label.setText(score != null && ! score.isNull() ? score.getScoreString() : "");
                }
            }
        };

        // Cleared before the animation starts, so the old value never shows at the new width.
        label.setText("");
        if (playerLabel != null) {
            // Whenever playerLabel is passed, score is expected to be non-null, since its players
            // are read here.
            String playerLabelStr = AppUtils.getPlayerLabel(getActivity(), score.getAllPlayers());
            playerLabel.setText(deepstatsActive
                                        ? playerLabelStr + "  \u276F"
                                        : playerLabelStr
            );
            playerLabel.setAlpha(0.0f);
        }
        a.setDuration(800);
        label.startAnimation(a);


        // Only rows that have a player label become tappable; the bar, the player label and the
        // title all lead to the same handler.
        if (playerLabel != null) {
            label.setOnClickListener(v -> handleTapOnRowWithScore(score));
            playerLabel.setOnClickListener(v -> handleTapOnRowWithScore(score));
            titleLabel.setOnClickListener(v -> handleTapOnRowWithScore(score));
        }
    }

    private void updateLabels(View rootView) {
        if (rootView ==  null || getActivity() == null || gameStats == null)
            return;

        TextView scoringTypeLabel = (TextView) rootView.findViewById(R.id.scoringTypeLabel);
        scoringTypeLabel.setText(AppUtils.getScoringStringForGame(getActivity(), gameStats));

        BGSScore highestWinInterval = gameStats.getHighestWinMarginForPlayerCount(selectedPlayerCount);
        BGSScore averageWinInterval = gameStats.getAverageWinMarginForPlayerCount(selectedPlayerCount);
        BGSScore lowestWinInterval = gameStats.getLowestWinMarginForPlayerCount(selectedPlayerCount);
        BGSScore highestLossInterval = gameStats.getHighestLossMarginForPlayerCount(selectedPlayerCount);
        BGSScore averageLossInterval = gameStats.getAverageLossMarginForPlayerCount(selectedPlayerCount);
        BGSScore lowestLossInterval = gameStats.getLowestLossMarginForPlayerCount(selectedPlayerCount);

        // The true/false flag passed to bestOfScores chooses between the win and loss candidates
        // for each end of the range; a missing result falls back to 0 below.
        BGSScore highestMargin = BGSScore.bestOfScores(highestWinInterval, highestLossInterval, true);
        BGSScore lowestMargin = BGSScore.bestOfScores(lowestWinInterval, lowestLossInterval, false);

        highestScore = highestMargin != null && ! highestMargin.isNull()
                ? highestMargin.getScore() : new BigDecimal(0);
        lowestScore = lowestMargin != null && ! lowestMargin.isNull()
                ? lowestMargin.getScore() : new BigDecimal(0);

        // Swapping keeps highest minus lowest non-negative, so the fraction computed in
        // relativeWidth stays between 0 and 1.
        if (highestScore.compareTo(lowestScore) < 0) {
            BigDecimal tmp = lowestScore;
            lowestScore = highestScore;
            highestScore = tmp;
        }

        final TextView topScoreBar = (TextView) rootView.findViewById(R.id.topScoreBar);
        final TextView highestLosingBar = (TextView) rootView.findViewById(R.id.highestLosingBar);
        final TextView averageWinningBar = (TextView) rootView.findViewById(R.id.averageWinningBar);
        final TextView averageScoreBar = (TextView) rootView.findViewById(R.id.averageScoreBar);
        final TextView lowestWinningBar = (TextView) rootView.findViewById(R.id.lowestWinningBar);
        final TextView lowestScoreBar = (TextView) rootView.findViewById(R.id.lowestScoreBar);
        final TextView topScorePlayer = (TextView) rootView.findViewById(R.id.topScorePlayer);
        final TextView highestLosingPlayer = (TextView) rootView.findViewById(R.id.highestLosingPlayer);
        final TextView lowestWinningPlayer = (TextView) rootView.findViewById(R.id.lowestWinningPlayer);
        final TextView lowestScorePlayer = (TextView) rootView.findViewById(R.id.lowestScorePlayer);
        final TextView averageTimeValue = (TextView) rootView.findViewById(R.id.averageTimeValue);
        final Button show_xp_plays_btn = (Button) rootView.findViewById(R.id.showXpPlays);

        TextView topScoreLabel = (TextView) rootView.findViewById(R.id.topScoreLabel);
        TextView highestLosingLabel = (TextView) rootView.findViewById(R.id.highestLosingLabel);
        TextView averageWinningLabel = (TextView) rootView.findViewById(R.id.averageWinningLabel);
        TextView averageScoreLabel = (TextView) rootView.findViewById(R.id.averageScoreLabel);
        TextView lowestWinningLabel = (TextView) rootView.findViewById(R.id.lowestWinningLabel);
        TextView lowestScoreLabel = (TextView) rootView.findViewById(R.id.lowestScoreLabel);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float factor = metrics.density;

        // Read after layout, which is why this method runs from the global layout listener; before
        // layout this would be 0.
        int offset = topScoreBar.getLeft();

        // minimum width
        float baseWidth = Math.min(120, metrics.widthPixels/12f)*factor;

        // max width of main label
        float maxMainLabel = Math.min(400, metrics.widthPixels/3f) * factor;

        float screenWidth = metrics.widthPixels;
        // With a locked drawer, its width is taken off the room available to the bars.
        if (AppUtils.isDrawerIsLocked()) {
            float drawerWidth = getResources().getDimension(R.dimen.drawerWidth);
            screenWidth -= drawerWidth;
        }

        // add a little bit extra to make sure we have some room left at the end
        BigDecimal scalableWidth = new BigDecimal(
                (screenWidth)*factor - offset*factor - maxMainLabel - 20
        );

        // Each bar is paired with the margin passed here, not with the one its view id suggests.
        // Rows given null as playerLabel get no player text and no tap handler.
        updateLabel(topScoreBar, highestWinInterval, baseWidth, scalableWidth, factor, topScorePlayer, topScoreLabel);
        updateLabel(highestLosingBar, averageWinInterval, baseWidth, scalableWidth, factor, null, highestLosingLabel);
        updateLabel(averageWinningBar, lowestWinInterval, baseWidth, scalableWidth, factor, highestLosingPlayer, averageWinningLabel);
        updateLabel(averageScoreBar, lowestLossInterval, baseWidth, scalableWidth, factor, lowestWinningPlayer, averageScoreLabel);
        updateLabel(lowestWinningBar, averageLossInterval, baseWidth, scalableWidth, factor, null, lowestWinningLabel);
        updateLabel(lowestScoreBar, highestLossInterval, baseWidth, scalableWidth, factor, lowestScorePlayer, lowestScoreLabel);

        int playCount = gameStats.getPlayCountForPlayerCount(selectedPlayerCount);
        // The singular or plural format string is chosen by the count, and " >" marks the button
        // as a link.
        show_xp_plays_btn.setText(String.format(
                getString(playCount == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural),
                playCount
        ) + " >");

        // The clock image in the HTML is resolved by AppUtils.ImageGetter, which is built with the
        // context and a size of 14.
        averageTimeValue.setText(Html.fromHtml("<img src=\"icon_clock\"> " + AppUtils.formatTimeInterval(gameStats.getAverageDurationMinForPlayerCount(selectedPlayerCount)),
                new AppUtils.ImageGetter(getContext(), 14), null
        ));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_game_margins_page, container, false);

        // Outside a GameOverviewActivity, gameStats stays null, so no listener is added and the
        // bars are never filled.
        if (getActivity() instanceof GameOverviewActivity) {
            deepstatsActive = ((GameOverviewActivity)getActivity()).isDeepstatsActive();
            gameStats = ((GameOverviewActivity)getActivity()).getGameStatsSubSelection();
            selectedPlayerCount = ((GameOverviewActivity)getActivity()).getSelectedPlayerCount();

            if (gameStats != null) {
                // Deferring to the first global layout lets getLeft and getWidth return real
                // sizes. Removing the listener afterwards makes it run only once, not on every
                // later layout.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                updateLabels(rootView);
                                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                        }
                );
            }
        }

        // A null score here asks the activity for all plays, with no margin filter.
        Button show_xp_plays_btn = (Button) rootView.findViewById(R.id.showXpPlays);
        if (show_xp_plays_btn != null)
            show_xp_plays_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GameOverviewActivity) getActivity()).showPlays(true, null, null, null);
                }
            });

        return rootView;
    }

    /**
     * The new stats are kept even while the fragment is detached, so a later onCreateView can
     * still fall back on them. Before onCreateView, getView is null and updateLabels returns at
     * once.
     */
    public void update(BGSGameStats gameStats) {
        this.gameStats = gameStats;

        if (getActivity() == null)
            return;

        selectedPlayerCount = ((GameOverviewActivity)getActivity()).getSelectedPlayerCount();
        updateLabels(getView());
    }
}
