/*
 * Fills a page of six score bars for one game (top score, highest losing, average winning,
 * average, lowest winning, lowest), plus the scoring type, a play-count button and the average
 * play time. The hosting GameOverviewActivity supplies the statistics, the selected player count
 * and the deepstats flag, both when the view is created and later through update. updateLabels
 * stores the score range in shared fields, then calls updateLabel once per row, which animates the
 * bar's width using relativeWidth against that range. With deepstats on, tapping a row that has a
 * player label opens the plays list filtered by that row's score.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;

public class GameOverviewScoresPageFragment extends Fragment {

    private BGSGameStats gameStats;

    /**
     * Score range of the current selection, written by updateLabels before any bar is animated and
     * read by relativeWidth; updateLabels keeps highestScore at or above lowestScore.
     */
    BigDecimal highestScore;
    BigDecimal lowestScore;
    /**
     * Player-count filter passed to every statistics query; stays -1 until read from the activity.
     */
    private int selectedPlayerCount = -1;
    /**
     * When true, row taps open the filtered plays and player labels get a trailing chevron.
     */
    private boolean deepstatsActive = false;

    public GameOverviewScoresPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retrieve contents view
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_game_scores_page, container, false);

        // Values are only read when the host is GameOverviewActivity; otherwise nothing is filled
        // in here.
        if (getActivity() instanceof GameOverviewActivity) {
            deepstatsActive = ((GameOverviewActivity) getActivity()).isDeepstatsActive();
            gameStats = ((GameOverviewActivity) getActivity()).getGameStatsSubSelection();
            selectedPlayerCount = ((GameOverviewActivity) getActivity()).getSelectedPlayerCount();
            if (gameStats != null) {
                // Bar sizes use getLeft and getWidth of laid-out views, which are zero before
                // layout, so the first fill waits for the first global layout. The listener then
                // removes itself so later layouts don't restart the animations.
                ViewTreeObserver vto = rootView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateLabels(rootView);
                        ViewTreeObserver obs = rootView.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }

        final Button showAllPlaysButton = (Button) rootView.findViewById(R.id.showXpPlays);
        if (showAllPlaysButton != null) {
            // Opens the plays list with no score passed.
            showAllPlaysButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GameOverviewActivity) getActivity()).showPlays(true, null, null, null);
                }
            });
        }

        return rootView;
    }

    /**
     * Called when the selection changes: stores the statistics, returns early if detached,
     * otherwise refreshes the player count and redraws. getView may be null here, which
     * updateLabels ignores.
     */
    public void update(BGSGameStats gameStats) {
        this.gameStats = gameStats;
        if (getActivity() == null) {
            return;
        }
        selectedPlayerCount = ((GameOverviewActivity) getActivity()).getSelectedPlayerCount();
        updateLabels(getView());
    }

    /**
     * Shows the six row captions in one dialog, one per line, with an OK button that only closes
     * it.
     */
    private void displayScoresLabels() {

        String scoreText = getString(R.string.top_score) + "\n" +
                getString(R.string.highest_losing) + "\n" +
                getString(R.string.average_winning) + "\n" +
                getString(R.string.average_score) + "\n" +
                getString(R.string.lowest_winning) + "\n" +
                getString(R.string.lowest_score);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(scoreText)
                .setPositiveButton(R.string.alert_OK, null)
                .create();
        dialog.show();
    }

    /**
     * Does nothing unless deepstats is on; otherwise opens the plays list with this row's score
     * passed as the last argument.
     */
    private void handleTapOnRowWithScore(BGSScore s) {
        if (!deepstatsActive) {
            return;
        }
        ((GameOverviewActivity) getActivity()).showPlays(true, null, null, s);
    }

    /**
     * Maps a score to extra bar width by its position in the range: width * (x - lowest) /
     * (highest - lowest), with the fraction rounded to two decimals. Example: lowest 10, highest
     * 50, x 30, width 600 gives 20/40 = 0.50, so 300.
     */
    private float relativeWidth(BigDecimal x, BigDecimal width) {
        // Equal bounds, including both defaulting to zero, would make BigDecimal divide by zero,
        // so every bar gets no extra width instead.
        if (highestScore.compareTo(lowestScore) == 0) {
            return 0;
        } else {
            return width.multiply(x.subtract(lowestScore).divide(highestScore.subtract(lowestScore), 2, 4)).floatValue();
        }
    }

    /**
     * Animates one bar from its current width toward baseWidth plus its relative width over 800
     * ms, then shows the score text and fades in the optional player label.
     */
    private void updateLabel(final TextView bar, final BGSScore s, float baseWidth, BigDecimal width, float density, final TextView label,
                             final TextView infoLabel) {

        // Prepare width transition, specify the targets parameters
        float currentWidth = bar.getWidth();
        float targetWidth;
        // With no score the target is chosen so the width change below works out to zero and the
        // bar keeps its size.
        if (s == null || s.isNull()) {
            targetWidth = currentWidth * density;
        } else {
            targetWidth = baseWidth + relativeWidth(s.getScore(), width);
        }
        // Width change to apply, from the target divided by density minus the current width.
        // Example: density 2, current width 100, target 400 gives 400/2 - 100 = 100, so the bar
        // grows from 100 to 200.
        final int targetWidthDIP = (int) ((targetWidth / density) - currentWidth);
        // Prepare tween
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams params = bar.getLayoutParams();
                // Each frame sets the width to the start width plus the interpolated share of the
                // change, so the bar resizes through its layout params rather than by scaling.
                int newWidth = (int) (currentWidth + (targetWidthDIP * interpolatedTime));
                params.width = newWidth;
                bar.setLayoutParams(params);
                // On the final frame the label fades in over 400 ms and the score text appears, so
                // both show only once the bar has reached its final width.
                if (interpolatedTime == 1f) {
                    if (label != null) {
                        ObjectAnimator oa = ObjectAnimator.ofFloat(label, "alpha", 0, 1);
                        oa.setDuration(400);
                        oa.start();
                    }
                    bar.setText((s == null || s.isNull()) ? "" : s.getScoreString());
                }
            }
        };

        // Cleared first so no old score shows on a bar while it resizes; the label is likewise
        // hidden until the animation ends.
        bar.setText("");
        if (label != null) {
            label.setText(AppUtils.getPlayerLabel(getActivity(), s.getAllPlayers()) + (deepstatsActive ? "  ❯" : ""));
            label.setAlpha(0);
        }

        a.setDuration(800);
        bar.startAnimation(a);

        // Only rows with a player label become tappable; the two average rows pass null and get no
        // listeners.
        if (label != null) {
            bar.setOnClickListener(v -> handleTapOnRowWithScore(s));
            label.setOnClickListener(v -> handleTapOnRowWithScore(s));
            infoLabel.setOnClickListener(v -> handleTapOnRowWithScore(s));
        }
    }

    private void updateLabels(View rootView) {

        // Covers calls from update after the view is gone or the fragment is detached.
        if (rootView == null || getActivity() == null) {
            return;
        }

        if (gameStats == null) {
            return;
        }

        final TextView scoringTypeLabel = (TextView) rootView.findViewById(R.id.scoringTypeLabel);
        scoringTypeLabel.setText(AppUtils.getScoringStringForGame(getActivity(), gameStats));


        // Get highest and lowest score to set as base values
        BGSScore highestScoreWrapper = gameStats.getBestScoreForPlayerCount(selectedPlayerCount);
        BGSScore lowestScoreWrapper = gameStats.getWorstScoreForPlayerCount(selectedPlayerCount);
        // A missing or null score counts as zero, so a selection without scores gives a 0..0 range
        // and zero extra width.
        highestScore = (highestScoreWrapper == null || highestScoreWrapper.isNull()) ? new BigDecimal(0) : highestScoreWrapper.getScore();
        lowestScore = (lowestScoreWrapper == null || lowestScoreWrapper.isNull()) ? new BigDecimal(0) : lowestScoreWrapper.getScore();
        // The best score can be numerically lower than the worst one, as in lowest-wins games;
        // swapping keeps the range ascending. Example: best 12, worst 40 becomes lowest 12,
        // highest 40.
        if (highestScore.compareTo(lowestScore) < 0) {
            BigDecimal temp = lowestScore;
            lowestScore = highestScore;
            highestScore = temp;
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
        final Button showXpPlaysButton = (Button) rootView.findViewById(R.id.showXpPlays);

        final TextView topScoreLabel = (TextView) rootView.findViewById(R.id.topScoreLabel);
        final TextView highestLosingLabel = (TextView) rootView.findViewById(R.id.highestLosingLabel);
        final TextView averageWinningLabel = (TextView) rootView.findViewById(R.id.averageWinningLabel);
        final TextView averageScoreLabel = (TextView) rootView.findViewById(R.id.averageScoreLabel);
        final TextView lowestWinningLabel = (TextView) rootView.findViewById(R.id.lowestWinningLabel);
        final TextView lowestScoreLabel = (TextView) rootView.findViewById(R.id.lowestScoreLabel);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final float density = metrics.density;
        int left = topScoreBar.getLeft();
        float width = metrics.widthPixels;
        rootView.getWidth();
        // Base and label widths are capped by screen width. Example: 1080 px wide at density 2.5
        // gives baseWidth min(120, 90) * 2.5 = 225 and labelsWidth min(400, 360) * 2.5 = 900.
        final float baseWidth = Math.min(120.0F, width / 12.0F) * density;
        final float labelsWidth = Math.min(400.0F, width / 3.0F) * density;

        // A locked-open drawer takes screen space, so its width is removed before the bar space is
        // computed.
        if (AppUtils.isDrawerIsLocked()) {
            width = width - getResources().getDimension(R.dimen.drawerWidth);
        }
        // Space left for the scaled part of the bars. Continuing the example with left 0 and no
        // drawer: 2700 - 0 - 900 - 20 = 1780.
        final BigDecimal finalWidth = new BigDecimal((width * density) - (left * density) - labelsWidth - 20.0F);

        // These locals shadow the BigDecimal fields; relativeWidth still reads the fields set
        // above.
        BGSScore highestScore = gameStats.getBestScoreForPlayerCount(selectedPlayerCount);
        BGSScore highestLosing = gameStats.getBestLosingScoreForPlayerCount(selectedPlayerCount);
        BGSScore averageWinning = gameStats.getAverageWinningScoreForPlayerCount(selectedPlayerCount);
        BGSScore averageScore = gameStats.getAverageScoreForPlayerCount(selectedPlayerCount);
        BGSScore lowestWinning = gameStats.getWorstWinningScoreForPlayerCount(selectedPlayerCount);
        BGSScore lowestScore = gameStats.getWorstScoreForPlayerCount(selectedPlayerCount);

        updateLabel(topScoreBar, highestScore, baseWidth, finalWidth, density, topScorePlayer, topScoreLabel);
        updateLabel(highestLosingBar, highestLosing, baseWidth, finalWidth, density, highestLosingPlayer, highestLosingLabel);
        updateLabel(averageWinningBar, averageWinning, baseWidth, finalWidth, density, null, averageWinningLabel);
        updateLabel(averageScoreBar, averageScore, baseWidth, finalWidth, density, null, averageScoreLabel);
        updateLabel(lowestWinningBar, lowestWinning, baseWidth, finalWidth, density, lowestWinningPlayer, lowestWinningLabel);
        updateLabel(lowestScoreBar, lowestScore, baseWidth, finalWidth, density, lowestScorePlayer, lowestScoreLabel);

        // Captions follow the game's scoring direction: when lower scores win, the extremes are
        // named the other way round.
        if (gameStats.getGame(getActivity()) != null && gameStats.getGame(getActivity()).getHighestScoreWins()) {
            highestLosingLabel.setText(getString(R.string.highest_losing));
            lowestWinningLabel.setText(getString(R.string.lowest_winning));
            lowestScoreLabel.setText(getString(R.string.lowest_score));
        } else {
            highestLosingLabel.setText(getString(R.string.lowest_losing));
            lowestWinningLabel.setText(getString(R.string.highest_winning));
            lowestScoreLabel.setText(getString(R.string.highest_score));
        }

        int games = gameStats.getPlayCountForPlayerCount(selectedPlayerCount);
        // Uses the singular format only when exactly one play matches, and appends a forward
        // marker.
        showXpPlaysButton.setText(String.format(getString(games == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), games) + " >");

        // Set-up average time
        averageTimeValue.setText(Html.fromHtml("<img src=\"icon_clock\"> " + AppUtils.formatTimeInterval(Integer.valueOf(gameStats.getAverageDurationMinForPlayerCount(selectedPlayerCount))), new AppUtils.ImageGetter(getContext(), 14), null));
    }
}
