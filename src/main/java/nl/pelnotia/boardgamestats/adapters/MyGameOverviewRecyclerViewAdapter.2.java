package nl.pelnotia.boardgamestats.adapters;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.ImageViewerActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSPlaysGraph;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.playData.PlayDataBase;

/**
 * Adapter for the game overview. It draws the weekly plays graph, the game image or group collage,
 * and the history bar chart.
 */
public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Game mGame;
    private final GameOverviewActivity mActivity;
    private BGSGameStats gameStatsPlayers;
    private GameGroup mGameGroup;
    /**
     * Default span of the unfiltered plays graph in weeks.
     */
    private int graphWeekCount = 26;
    private ArrayList<Integer> playMinutesPerWeek;
    TextView titleView;
    BGSPlaysGraph graphView;

    private boolean isPlayStatsOverview;

    private void createPlaysGraph(DataLoader dataLoader) {
        // Nothing is drawn unless a game or group, the loader, the stats, both views and, for the
        // play stats overview, loaded sub-selection stats are all present.
        if ((mGame != null || mGameGroup != null) && dataLoader != null && mActivity.getGameStats() != null && graphView != null && titleView != null && (!isPlayStatsOverview || (mActivity.getGameStatsSubSelection() != null && mActivity.getGameStatsSubSelection().statsLoaded()))) {
            graphView.setWeekGraph(true);
            graphView.setInDarkMode(AppUtils.inDarkMode(mActivity));

            final int graphViewMode = AppUtils.getSharedPreferenceInt(mActivity, "GameOverviewGraphViewMode", 0);

            // A date filter only counts when it is active and has both ends. The play stats
            // overview always uses the sub-selection's first and last play dates.
            boolean filterIsSet = (isPlayStatsOverview || (mActivity.getFilterSettings().isFilterActive() && mActivity.getFilterSettings().getFilterFromDate() != null && mActivity.getFilterSettings().getFilterToDate() != null));

            graphView.setDrawPlayTime(graphViewMode > 0);
            graphView.setHidePlayCount(graphViewMode == 1);

            setTitleForGraph(titleView, graphViewMode, filterIsSet);

            final boolean isFilteredPeriod = filterIsSet;
            graphView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cycle to the next graph view mode
                    int mode = AppUtils.getSharedPreferenceInt(mActivity, "GameOverviewGraphViewMode", 0) + 1;

                    // Modes cycle 0, 1, 2. 0 draws counts only, 1 draws play time with counts
                    // hidden, 2 draws both.
                    if (mode > 2) {
                        mode = 0;
                    }

                    AppUtils.setSharedPreferenceInt(mActivity, "GameOverviewGraphViewMode", mode);
                    graphView.setDrawPlayTime(mode > 0);
                    graphView.setHidePlayCount(mode == 1);
                    setTitleForGraph(titleView, mode, isFilteredPeriod);

                    graphView.invalidate();
                }
            });

            SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

            // determine the min and max dates
            Calendar fromDate;
            Calendar toDate;
            if (filterIsSet) {
                fromDate = Calendar.getInstance();
                fromDate.setTime((isPlayStatsOverview ? mActivity.getGameStatsSubSelection().getFirstPlayDate() : mActivity.getFilterSettings().getFilterFromDate()));
                // Both ends are widened to whole weeks: the start back to Monday, the end forward
                // to Sunday.
                while (fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    fromDate.add(Calendar.DATE, -1);
                }
                toDate = Calendar.getInstance();
                toDate.setTime((isPlayStatsOverview ? mActivity.getGameStatsSubSelection().getLastPlayDate() : mActivity.getFilterSettings().getFilterToDate()));
                while (toDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    toDate.add(Calendar.DATE, 1);
                }
                // Integer division drops any partial week, and at least 3 bars are always drawn.
                // If daysBetween gives 13, 13 / 7 = 1, which is raised to 3.
                graphWeekCount = Math.max(3, AppUtils.daysBetween(fromDate.getTime(), toDate.getTime()) / 7);
            } else {
                graphWeekCount = 26;

                toDate = Calendar.getInstance();
                toDate.set(Calendar.HOUR_OF_DAY, 10);
                toDate.set(Calendar.MINUTE, 0);
                toDate.set(Calendar.SECOND, 0);
                toDate.set(Calendar.MILLISECOND, 0);
                fromDate = (Calendar) toDate.clone();
                while (fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    fromDate.add(Calendar.DATE, -1);
                }
                // Goes back (graphWeekCount - 1) more weeks from this week's Monday, so the
                // current week is the last bar. For 26 weeks that is 25 * 7 = 175 days.
                fromDate.add(Calendar.DATE, ((graphWeekCount -1) * - 7));
            }

            HashMap<String, Integer> playCountPerDate = mActivity.getGameStatsSubSelection().getPlayCountPerDate(fromDate.getTime(), toDate.getTime());

            ArrayList<Integer> playCountTotalPerDate = null;
            HashMap<String, Integer> playCountTotalForDate = null;

            // Totals over all plays are only loaded when a player count, board, expansion or base
            // game sub-filter is active. Otherwise playCountTotalPerDate stays null and the graph
            // gets no totals.
            if (mActivity.getSelectedPlayerCount() != -1 || (mActivity.getSelectedBoards() != null && mActivity.getSelectedBoards().isFilterActive()) || (mActivity.getSelectedExpansions() != null && mActivity.getSelectedExpansions().isFilterActive()) ||
                    (mActivity.getSelectedBaseGames() != null && mActivity.getSelectedBaseGames().isFilterActive())) {
                playCountTotalForDate = mActivity.getGameStats().getPlayCountPerDate(fromDate.getTime(), toDate.getTime());
                playCountTotalPerDate = new ArrayList<>();
            }

            Calendar startDate = (Calendar) fromDate.clone();

            ArrayList<Integer> playCountPerDateList = new ArrayList<>();
            ArrayList<Calendar> playDates = new ArrayList<>();

            playDates.add((Calendar) startDate.clone());

            int playCount = 0;
            int playCountTotal = 0;

            // Buckets days into weeks. fromDate is always a Monday, so every 7 days form one
            // Monday-to-Sunday bar; a week's total is added when the next week starts, and the
            // last one after the loop. With 26 weeks, 182 days give 26 bars.
            for (int day = 0; day < 7 * graphWeekCount; day++) {
                if (day > 0 && (day % 7) == 0) {
                    // add counters to lists
                    playCountPerDateList.add(playCount);
                    if (playCountTotalPerDate != null) playCountTotalPerDate.add(playCountTotal);

                    // add next week date to list of dates
                    playDates.add((Calendar) startDate.clone());

                    // reset counters
                    playCount = 0;
                    playCountTotal = 0;
                }

                // Keys are yyyyMMdd strings with Locale.US so the digits match the keys of the
                // count maps. Days with no entry count as 0.
                Integer countForDate = playCountPerDate.get(ymdFormat.format(startDate.getTime()));

                playCount += (countForDate == null ? 0 : countForDate);

                if (playCountTotalForDate != null) {
                    countForDate = playCountTotalForDate.get(ymdFormat.format(startDate.getTime()));

                    playCountTotal += (countForDate == null ? 0 : countForDate);
                }

                startDate.add(Calendar.DATE, 1);
            }

            // add counters to lists
            playCountPerDateList.add(playCount);
            if (playCountTotalPerDate != null) playCountTotalPerDate.add(playCountTotal);

            graphView.setNumberOfBars(playCountPerDateList.size());
            graphView.setPlayDates(playDates);
            graphView.setPlayCounts(playCountPerDateList);
            graphView.setPlayCountsTotal(playCountTotalPerDate);

            if (playMinutesPerWeek == null) playMinutesPerWeek = new ArrayList<>();

            HashMap<Long, BGSGameStats> gameStatsHashMap = new HashMap<>();
            // Durations are keyed by the first game of a group, or by mGame when there is no
            // group.
            Game g = (mGameGroup != null && mGameGroup.getGames(mActivity).size() > 0 ? mGameGroup.getGames(mActivity).get(0) : mGame);
            gameStatsHashMap.put(g.getId(), mActivity.getGameStatsSubSelection());
            // The callback repeats the weekly bucketing above with the same fromDate, format and
            // week count, so minutes and counts line up bar for bar.
            dataLoader.getPlayDurationPerDate(gameStatsHashMap, g, null, fromDate, toDate, new DataLoader.PlayDurationCalculatorCallback() {
                @Override
                public void playDurationPerDate(HashMap<String, Integer> dateToDurationHashMap) {
                    // The list is reused across calls and is the same instance handed to the
                    // graph, so it is emptied before it is refilled.
                    playMinutesPerWeek.clear();

                    Calendar startDate = (Calendar) fromDate.clone();

                    int playCountPerDate = 0;
                    for (int day = 0; day < 7 * graphWeekCount; day++) {
                        if (day > 0 && (day % 7) == 0) {
                            // add counters to lists
                            playMinutesPerWeek.add(playCountPerDate);

                            // reset counters
                            playCountPerDate = 0;
                        }

                        Integer countForDate = dateToDurationHashMap.get(ymdFormat.format(startDate.getTime()));

                        playCountPerDate += (countForDate == null ? 0 : countForDate);

                        startDate.add(Calendar.DATE, 1);
                    }

                    // add counters to lists
                    playMinutesPerWeek.add(playCountPerDate);

                    graphView.setPlayMinutes(playMinutesPerWeek);
                    // postInvalidate is used because, unlike invalidate, it may be called from a
                    // thread other than the UI thread.
                    graphView.postInvalidate();
                }
            });

            graphView.invalidate();
        }
    }

    private void displayGameImage(View view) {
        ImageView iv = view.findViewById(R.id.gameImage);
        ImageView headerIv = mActivity.findViewById(R.id.headerImageView);

        if (mGameGroup != null && mGameGroup.getGames(mActivity).size() > 1) {
            // show a collage with up to 9 games
            FlexboxLayout imagesLayout = view.findViewById(R.id.gameGroupImages);
            imagesLayout.removeAllViews();
            imagesLayout.setVisibility(View.VISIBLE);

            iv.setVisibility(View.GONE);

            imagesLayout.setClipToOutline(true);

            int nrOfImageColumns;
            int nrOfGames = mGameGroup.getGames(mActivity).size();
            if (nrOfGames == 1) {
                nrOfImageColumns = 1;
            } else if (nrOfGames < 9) {
                nrOfImageColumns = 2;
            } else {
                nrOfImageColumns = 3;
            }

            // The square image area is split into equal tiles, one row per column count.
            int imageHeight = (int)(mActivity.getResources().getDimension(R.dimen.gameOverviewGameImageSize) / nrOfImageColumns);

            FlexboxLayout headerImagesLayout = mActivity.findViewById(R.id.gameGroupHeaderImages);
            headerImagesLayout.removeAllViews();
            headerImagesLayout.setVisibility((isPlayStatsOverview ? View.GONE : View.VISIBLE));

            int nrOfHeaderLines;
            int nrOfHeaderImages;

            if (nrOfGames > 3) {
                nrOfHeaderLines = 2;
            } else {
                nrOfHeaderLines = 1;
            }
            if (nrOfGames == 1) {
                nrOfHeaderImages = 1;
            } else if (nrOfGames == 2 || nrOfGames == 4 || nrOfGames == 5) {
                nrOfHeaderImages = 2;
            } else {
                nrOfHeaderImages = 3;
            }

            float headerWidth = (AppUtils.getDetailScreenWidth(mActivity, true));
            float headerHeight = mActivity.getResources().getDimension(R.dimen.app_bar_height);

            // Header tiles split the header width by images per line and the height by the number
            // of lines.
            int headerImageWidth = (int)(headerWidth / nrOfHeaderImages);
            int headerImageHeight = (int)(headerHeight / nrOfHeaderLines);

            int placeHolderColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);

            // At most columns squared tiles are shown: 2 columns hold 4 games and 3 columns hold
            // 9. Five games show 4.
            for (int i = 0; i < Math.min(mGameGroup.getGames(mActivity).size(), nrOfImageColumns * nrOfImageColumns); i++) {
                ImageView imageView = new ImageView(mActivity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int widthPx = imageHeight;
                int heightPx = imageHeight;

                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setHeight(heightPx);
                layoutParams.setWidth(widthPx);
                imagesLayout.addView(imageView, layoutParams);

                ImageView headerImageView = null;

                // Only the first nrOfHeaderImages * nrOfImageColumns games also get a header tile.
                // The others pass a null header view.
                if (!isPlayStatsOverview && i < (nrOfHeaderImages * nrOfImageColumns)) {
                    headerImageView = new ImageView(mActivity);
                    headerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    headerImageView.setBackgroundColor(placeHolderColor);

                    FlexboxLayout.LayoutParams layoutParams2 = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams2.setHeight(headerImageHeight);
                    layoutParams2.setWidth(headerImageWidth);
                    headerImagesLayout.addView(headerImageView, layoutParams2);
                }

                Game g = (mGameGroup.getGames(mActivity).get(i));
                g.displayImage(mActivity, imageView, headerImageView, 250, true);
            }
        } else {
            final Game gameToDisplay = (mGameGroup != null && mGameGroup.getGames(mActivity).size() == 1 ? mGameGroup.getGames(mActivity).get(0) : mGame);

            gameToDisplay.displayImage(mActivity, iv, headerIv, 500, true);

            // set listener to full screen imageview when image is clicked
            view.findViewById(R.id.imageWrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gameToDisplay != null) {
                        BGSImagesHandler imagesHandler = new BGSImagesHandler(mActivity);
                        int imageSettingToUse = imagesHandler.getPreferredImageSetting(gameToDisplay);
                        // Setting 1 opens no full-screen view. Only setting 2 uses the local file
                        // name, and only when it is not empty.
                        if (imageSettingToUse != 1) {
                            String uri = (imageSettingToUse == 2 && gameToDisplay.getLocalImageFileName() != null && gameToDisplay.getLocalImageFileName().length() > 0 ? gameToDisplay.getLocalImageFileName() : null);
                            String url = imagesHandler.getImageUrlForGame(imageSettingToUse, gameToDisplay);

                            // The viewer opens only when there is a local image or a URL, and each
                            // extra is put only when it is present.
                            if (uri != null || url != null) {
                                // open the image full screen
                                Intent intent = new Intent(mActivity, ImageViewerActivity.class);
                                Bundle imgBundle = new Bundle();
                                if (uri != null) imgBundle.putString("imageUri", uri);
                                if (url != null) imgBundle.putString("imageUrl", url);
                                imgBundle.putString("title", gameToDisplay.getName());
                                intent.putExtras(imgBundle);
                                mActivity.startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
    }

    private void drawBarChart(View root) {
        if (this.gameStatsPlayers != null && this.gameStatsPlayers.statsLoaded()) {
            List<Integer> playCounts = new ArrayList<>();

            List<Integer> xLabels = new ArrayList<>();

            Calendar fromDate = Calendar.getInstance();
            fromDate.setTime(this.gameStatsPlayers.getFirstPlayDate());
            Calendar toDate = Calendar.getInstance();
            toDate.setTime(this.gameStatsPlayers.getLastPlayDate());

            PlayDataBase playDataBase = this.gameStatsPlayers.getPlayDataBase();

            // fill play counts per year, month or day
            boolean perYear = fromDate.get(Calendar.YEAR) != toDate.get(Calendar.YEAR);
            boolean perMonth = !perYear && (fromDate.get(Calendar.MONTH) != toDate.get(Calendar.MONTH));
            if (perYear){
                // get count per year
                for (int yearToSearch = fromDate.get(Calendar.YEAR); yearToSearch <= toDate.get(Calendar.YEAR); yearToSearch++) {
                    int playCount = playDataBase.getPlayCountForY("" + yearToSearch);

                    playCounts.add(playCount);

                    xLabels.add(yearToSearch);
                }
            } else if (perMonth){
                // Always all 12 months of fromDate's year, even when plays cover only some of
                // them.
                for (int monthToSearch = 1; monthToSearch <= 12; monthToSearch++) {
                    String monthS = (monthToSearch + "");
                    // Months are zero-padded for the yyyyMM key, so 3 becomes "03".
                    if (monthS.length() == 1) monthS = "0" + monthS;
                    int playCount = playDataBase.getPlayCountForYm(fromDate.get(Calendar.YEAR) + monthS);

                    playCounts.add(playCount);
                }
            } else {
                // get count per day in month
                fromDate.set(Calendar.DAY_OF_MONTH, 1);
                Date fromDateToSearch = fromDate.getTime();
                toDate.set(Calendar.DAY_OF_MONTH, 1);
                toDate.add(Calendar.MONTH, 1);
                toDate.add(Calendar.DATE, -1);
                Date toDateToSearch = toDate.getTime();

                SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

                while (!fromDateToSearch.after(toDateToSearch)) {
                    int playCount = playDataBase.getPlayCountForYmd(ymdFormat.format(fromDateToSearch));

                    playCounts.add(playCount);

                    xLabels.add(fromDate.get(Calendar.DAY_OF_MONTH));

                    fromDate.add(Calendar.DATE, 1);
                    fromDateToSearch = fromDate.getTime();
                }
            }

            // the first 12 labels are for months: JAN - DEC

            LinearLayout barChartLayout = root.findViewById(R.id.historyBarContainer);
            LinearLayout barChartLabelLayout = root.findViewById(R.id.historyLabelContainer);

            // The layout fixes the number of bars; data points beyond it are not shown. Bar
            // wrappers sit at even child indices and the spacer before bar i at i * 2 - 1.
            int nrOfBars = barChartLabelLayout.getChildCount();
            String[] months = new DateFormatSymbols().getShortMonths();

            int highestPlayCount = 0;
            for (Integer c : playCounts) {
                if (c > highestPlayCount) highestPlayCount = c;
            }

            int nrOfDataPoints = playCounts.size();
            boolean useXlabelsArray = (xLabels.size() == nrOfDataPoints);
            // With more than 15 labels only every other one is shown, left-aligned.
            boolean addEveryOtherOne = (xLabels.size() > 15);

            // Month bars take their labels from the month names, since xLabels stays empty for
            // them.
            barChartLabelLayout.setVisibility((useXlabelsArray || perMonth ? View.VISIBLE : View.GONE));

            for (int i = 0; i < nrOfBars; i++) {
                View middleView = null;

                LinearLayout barWrapperLayout = (LinearLayout)barChartLayout.getChildAt(i * 2);

                if (i > 0) {
                    middleView = barChartLayout.getChildAt((i * 2) - 1);
                }

                View barLayout = barWrapperLayout.getChildAt(0);
                TextView labelTextView = (TextView)barChartLabelLayout.getChildAt(i);

                if (i >= nrOfDataPoints) {
                    // hide less data bars and labels
                    if (middleView != null) middleView.setVisibility(View.GONE);
                    barWrapperLayout.setVisibility(View.GONE);

                    labelTextView.setVisibility(View.GONE);

                    // With alternating labels, the first unused slot at an odd index keeps its
                    // space as INVISIBLE instead of GONE.
                    if (addEveryOtherOne && i == nrOfDataPoints && (i % 2) == 1) {
                        barWrapperLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    barWrapperLayout.setVisibility(View.VISIBLE);
                    if (middleView != null) middleView.setVisibility(View.VISIBLE);

                    // set new play count weight of bar
                    int playCount = playCounts.get(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)barLayout.getLayoutParams();
                    // The weight scales from 1 to 101, so a zero bar still shows a sliver. 3 plays
                    // against a highest of 6 give 51.
                    float weight = (((float)playCount / highestPlayCount) * 100) + 1;
                    params.weight = weight;
                    barLayout.setLayoutParams(params);
                    // Alpha runs from 0.2 to 1.0. 3 of 6 gives 0.5 * 0.8 + 0.2 = 0.6.
                    barLayout.setAlpha((float)playCount / ((float)highestPlayCount / 0.8f) + 0.2f);

                    if ((!addEveryOtherOne || (i % 2) == 0) && ((perMonth && i < 12) || (useXlabelsArray && xLabels.size() > i))) {
                        String label;

                        if (perMonth) {
                            // One letter per month from the locale's short month names.
                            label = months[i].substring(0, 1);
                        } else {
                            label = xLabels.get(i).toString();
                        }

                        labelTextView.setVisibility(View.VISIBLE);
                        labelTextView.setText(label);

                        if (addEveryOtherOne) {
                            labelTextView.setGravity(Gravity.LEFT);
                        }
                    } else {
                        labelTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

}
