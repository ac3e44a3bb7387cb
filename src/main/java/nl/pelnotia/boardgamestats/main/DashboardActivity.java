/*
 * An Android screen that turns play statistics passed in through Intent extras into a shareable
 * infographic: a large main game image, a grid of up to eight smaller game images, a column of
 * numeric stats, and two configurable blocks that show either a bar chart or ranked lists.
 * onCreate unpacks and sorts the data, then viewCreated wires the controls and, after a short
 * delay, sizes the layout and calls updateStatsDisplays. Each refresh renders twice: a quick pass
 * without loading images (processYearStats → continueProcessYearStats), then a delayed second pass
 * that loads images asynchronously. The choice fields (badge, sort, background, block choices,
 * filter toggles) are shared state read by every render. Sharing or saving draws the framed view
 * into a JPEG stored through MediaStore.
 */
package nl.pelnotia.boardgamestats.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.statistics.DashboardEntries;
import nl.pelnotia.boardgamestats.statistics.DashboardEntry;

public class DashboardActivity extends BaseActivity {

    public static final String ARG_DASHBOARD_ENTRIES = "dashboardEntries";
    public static final String ARG_DASHBOARD_DESIGNERS = "dashboardDesigners";
    public static final String ARG_DASHBOARD_ARTISTS = "dashboardArtists";
    public static final String ARG_DASHBOARD_CATEGORIES = "dashboardCategories";
    public static final String ARG_DASHBOARD_MECHANICS = "dashboardMechanics";
    public static final String ARG_DASHBOARD_STATS = "dashboardStats";
    public static final String ARG_DASHBOARD_BAR_VALUES = "dashboardBarValues";
    public static final String ARG_DASHBOARD_BAR_LABELS = "dashboardBarLabels";
    public static final String ARG_DASHBOARD_BAR_IS_MONTHS = "dashboardBarIsMonths";
    public static final String ARG_DASHBOARD_SORT = "dashboardSort";
    public static final String ARG_DASHBOARD_PERIOD = "dashboardPeriod";
    public static final String ARG_IS_YEAR_STATS = "isYearStats";
    /**
     * Which badge every game image carries: 0 shows the play count on a round badge, 1 shows the
     * hours played on a rounded badge, 2 hides badges.
     */
    private int badgeChoice = 0;
    private int sortChoice = 0;
    /**
     * 0 uses each entry's own colors for the backdrop gradient, 1 uses a fixed drawable; year
     * stats force 1 in viewCreated.
     */
    private int bgChoice = 0;
    /**
     * Block choices: 0 is the bar chart (allowed only in block 1), 1 to 4 pick the designers,
     * artists, categories or mechanics list; when both are equal a single combined list replaces
     * the two blocks.
     */
    private int block1Choice = 0;
    private int block2Choice = 1;
    /**
     * Set by hiding the hours and days items; they are shown only while deepstatsActive is true
     * and this is false.
     */
    private boolean timeStatsHidden;
    private boolean deepstatsActive;
    private boolean shareChoice;
    private ActivityResultLauncher<String> permissionRequester;
    private BGSImagesHandler imagesHandler;
    /**
     * Switches the players stat between stats[4] and stats[8].
     */
    private boolean namedPlayersOnly;
    /**
     * When true, listForBlock drops list entries whose key starts with "(".
     */
    private boolean namedDesignersOnly;
    /**
     * Taken from the system display metrics and used to convert between pixels and the sp or dp
     * values of badge sizes.
     */
    float density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Derived from the grid cell height in setLayoutParams, so they are zero until that has run.
     */
    int badgeTextSize, badgeHorPadding;
    /**
     * The first entry feeds the main image and entries 1 to 8 feed the grid; hiding one removes it
     * from this list, so the later ones move up a slot.
     */
    private List<DashboardEntry> entries = new ArrayList<>();
    /**
     * Ranked by count descending, ties by name, in onCreate; values are divided by stats[2] to
     * show percentages.
     */
    List<Map.Entry<String, Integer>> sortedDesigners = new ArrayList<>();
    List<Map.Entry<String, Integer>> sortedArtists = new ArrayList<>();
    List<Map.Entry<String, Integer>> sortedCategories = new ArrayList<>();
    List<Map.Entry<String, Integer>> sortedMechanics = new ArrayList<>();
    /**
     * Read by index: 0 plays, 1 h-index, 2 games, 3 new games, 4 players, 5 locations, 6 hours, 7
     * days, 8 players counted the other way; fewer than nine values stops continueProcessYearStats
     * before the stats are drawn.
     */
    private Integer[] stats = new Integer[0];
    /**
     * One bar per value for the history chart; barLabels holds optional numeric captions, used
     * only when barIsMonths is false.
     */
    private Integer[] barValues = new Integer[0];
    private Integer[] barLabels = new Integer[0];
    private boolean barIsMonths = true;
    private String sort = "";
    private String period = "";
    /**
     * Selects the special background drawables and decides the automatic block choices in
     * viewCreated.
     */
    private boolean isYearStats = false;

    /**
     * Second half of a render: fills the eight grid cells, the stat column and the two blocks,
     * then either schedules the image-loading pass or hides the progress bar. It runs
     * synchronously in the quick pass and from the image callback in the full pass.
     */
    private void continueProcessYearStats(View view, boolean noImageLoading) {
        View gridRow1 = view.findViewById(R.id.gridContainer).findViewById(R.id.gridLayoutRow1);
        View gridRow2 = view.findViewById(R.id.gridContainer).findViewById(R.id.gridLayoutRow2);
        View gridRow3 = view.findViewById(R.id.gridContainer).findViewById(R.id.gridLayoutRow3);
        View gridRow4 = view.findViewById(R.id.gridContainer).findViewById(R.id.gridLayoutRow4);
        // Grid slots are numbered 1 to 8 because slot 0 of entries is the main image; each row
        // holds two cells that share the same child ids.
        updateGridImage(gridRow1,   1, R.id.gridImage1, R.id.gridShadow1, noImageLoading);
        updateGridImage(gridRow1,   2, R.id.gridImage2, R.id.gridShadow2, noImageLoading);
        updateGridImage(gridRow2,   3, R.id.gridImage1, R.id.gridShadow1, noImageLoading);
        updateGridImage(gridRow2,   4, R.id.gridImage2, R.id.gridShadow2, noImageLoading);
        updateGridImage(gridRow3,   5, R.id.gridImage1, R.id.gridShadow1, noImageLoading);
        updateGridImage(gridRow3,   6, R.id.gridImage2, R.id.gridShadow2, noImageLoading);
        updateGridImage(gridRow4,   7, R.id.gridImage1, R.id.gridShadow1, noImageLoading);
        updateGridImage(gridRow4,   8, R.id.gridImage2, R.id.gridShadow2, noImageLoading);

        // Grid images can still be drawn without stats, but every line below indexes up to
        // stats[8].
        if (stats.length < 9) return;

        updateStatItem(view.findViewById(R.id.statItem1), stats[0], getString(R.string.short_label_plays));
        updateStatItem(view.findViewById(R.id.statItem2), stats[1], getString(R.string.short_label_h_index));
        updateStatItem(view.findViewById(R.id.statItem3), stats[2], getString(R.string.short_label_games));
        updateStatItem(view.findViewById(R.id.statItem4), stats[3], getString(R.string.short_label_new_games));
        // Tapping the players item flips the same flag the settings menu flips, so both stay in
        // step.
        updateStatItem(view.findViewById(R.id.statItem5), namedPlayersOnly ? stats[8] : stats[4], getString(R.string.short_label_players));
        view.findViewById(R.id.statItem5).setOnClickListener(v -> {
            namedPlayersOnly = !namedPlayersOnly;
            updateStatItem(view.findViewById(R.id.statItem5), namedPlayersOnly ? stats[8] : stats[4], getString(R.string.short_label_players));
        });
        updateStatItem(view.findViewById(R.id.statItem6), stats[5], getString(R.string.short_label_locations));
        View deepStatItemsDivider = view.findViewById(R.id.deepStatItemsDivider);
        View deepStatItems = view.findViewById(R.id.deepStatItems);
        View nonDeepStatItems = view.findViewById(R.id.nonDeepStatItems);
        // Time stats need both the deep-stats feature and the user not having hidden them;
        // otherwise the alternative non-deep item row is shown.
        if (deepstatsActive && !timeStatsHidden) {
            deepStatItems.setVisibility(View.VISIBLE);
            deepStatItemsDivider.setVisibility(View.VISIBLE);
            nonDeepStatItems.setVisibility(View.GONE);
            updateStatItem(view.findViewById(R.id.statItem7), stats[6], getString(R.string.short_label_hours));
            updateStatItem(view.findViewById(R.id.statItem8), stats[7], getString(R.string.short_label_days));
            // A long list of options is not offered here: the popup only hides the time items, and
            // the settings menu is the way to show them again.
            deepStatItems.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(this, v);
                popup.getMenu().add(0, 0, 0, getString(R.string.hide_menu_button));
                popup.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == 0) {
                        timeStatsHidden = true;
                        deepStatItems.setVisibility(View.GONE);
                        deepStatItemsDivider.setVisibility(View.GONE);
                        nonDeepStatItems.setVisibility(View.VISIBLE);
                    }
                    return true;
                });
                popup.show();
            });
        } else {
            deepStatItems.setVisibility(View.GONE);
            deepStatItemsDivider.setVisibility(View.GONE);
            nonDeepStatItems.setVisibility(View.VISIBLE);
        }

        View dashboardHistoryRow = view.findViewById(R.id.dashboardHistoryRow);
        View designersBlock = view.findViewById(R.id.designersBlock);
        View combinedBlock = view.findViewById(R.id.combinedBlock);
        View divider7 = view.findViewById(R.id.divider7);
        View block1Container = view.findViewById(R.id.block1Container);
        View block2Container = view.findViewById(R.id.block2Container);
        View combinedBlockContainer = view.findViewById(R.id.combinedBlockContainer);
        // The history row holds block 1; tapping it toggles the name filter only while it shows a
        // list, since the bar chart has nothing to filter.
        dashboardHistoryRow.setOnClickListener(v -> {
            if (block1Choice > 0) toggleNamedDesigners();
        });
        designersBlock.setOnClickListener(v -> {
            toggleNamedDesigners();
        });
        combinedBlock.setOnClickListener(v -> {
            toggleNamedDesigners();
        });

        // Equal choices collapse both blocks into one combined list that displayList sizes to
        // twelve lines.
        if (block1Choice == block2Choice) {
            dashboardHistoryRow.setVisibility(View.GONE);
            divider7.setVisibility(View.GONE);
            designersBlock.setVisibility(View.GONE);
            combinedBlock.setVisibility(View.VISIBLE);
            displayList(combinedBlockContainer, 1);
        } else {
            dashboardHistoryRow.setVisibility(View.VISIBLE);
            divider7.setVisibility(View.VISIBLE);
            designersBlock.setVisibility(View.VISIBLE);
            combinedBlock.setVisibility(View.GONE);
            // Block 2 is always a list, so it is filled before deciding what block 1 shows.
            displayList(block2Container, 2);

            View dashboardHistoryContainer = view.findViewById(R.id.dashboardHistoryContainer);
            // Any choice above 0 is a list; 0 means the bar chart, which uses the history
            // container instead of block1Container.
            if (block1Choice > 0) {
                block1Container.setVisibility(View.VISIBLE);
                dashboardHistoryContainer.setVisibility(View.GONE);
                displayList(block1Container, 1);
            } else {
                block1Container.setVisibility(View.GONE);
                dashboardHistoryContainer.setVisibility(View.VISIBLE);
                // With no bar values the row becomes INVISIBLE rather than GONE, so it keeps its
                // space in the layout.
                int barCount = barValues.length;
                if (barCount > 0) {
                    dashboardHistoryRow.setVisibility(View.VISIBLE);
                    LinearLayout historyBarContainer = view.findViewById(R.id.historyBarContainer);
                    LinearLayout historyLabelContainer = view.findViewById(R.id.historyLabelContainer);
                    int children = historyLabelContainer.getChildCount();
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    String[] monthStrings = dfs.getShortMonths();
                    // Starting the maximum at 1 keeps the weight and alpha divisions defined when
                    // every value is zero; all bars then get weight 1 and alpha 0.2.
                    int maxBarValue = 1;
                    for (Integer value : barValues) {
                        if (value > maxBarValue) maxBarValue = value;
                    }
                    // Custom labels are used only when there is exactly one per bar and no more
                    // than twelve, because the label row has a limited number of slots; month
                    // labels ignore this test.
                    boolean shouldShowLabels = barLabels.length == barCount && barLabels.length <= 12;
                    historyLabelContainer.setVisibility((shouldShowLabels || barIsMonths) ? View.VISIBLE : View.GONE);
                    // bars sit at even child positions, with spacer views in between
                    for (int i = 0; i < children; i++) {
                        // The loop runs over the label slots, so bars beyond the number of label
                        // children are never shown. For i = 3 the bar group is child 6 and the
                        // spacer before it is child 5; slot 0 has no spacer.
                        int spacerViewIndex = i * 2, spacerView = i * 2 - 1;
                        View barContainer = (i == 0) ? null : historyBarContainer.getChildAt(spacerView);
                        LinearLayout barAndSpace = (LinearLayout) historyBarContainer.getChildAt(spacerViewIndex);
                        View bar = barAndSpace.getChildAt(0);
                        TextView label = (TextView) historyLabelContainer.getChildAt(i);
                        // Slots past the data are collapsed together with their spacer and label
                        // so the visible bars spread over the full width.
                        if (i >= barCount) {
                            if (barContainer != null) barContainer.setVisibility(View.GONE);
                            barAndSpace.setVisibility(View.GONE);
                            label.setVisibility(View.GONE);
                        } else {
                            barAndSpace.setVisibility(View.VISIBLE);
                            if (barContainer != null) barContainer.setVisibility(View.VISIBLE);
                            int value = barValues[i];
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
                            // Weight grows with the value relative to the largest bar: with max
                            // 20, a value of 5 gives 1 + 100·5/20 = 26 and the maximum gives 101,
                            // so even a zero keeps a sliver.
                            layoutParams.weight = 1f + (100f * (float) value) / maxBarValue;
                            bar.setLayoutParams(layoutParams);
                            // Alpha runs from 0.2 for zero up to 1.0 for the maximum; with max 20
                            // a value of 5 gives 0.2 + 5/25 = 0.4.
                            bar.setAlpha(0.2f + (float) value / (maxBarValue / 0.8f));
                            // Month charts label only the first twelve bars; otherwise labels
                            // appear only when shouldShowLabels holds and a label exists for this
                            // index.
                            boolean showLabel = (barIsMonths && i < 12) || (shouldShowLabels && barLabels.length > i);
                            String labelStr = null;
                            if (showLabel) {
                                // Only the first letter of the locale's short month name fits
                                // under a bar.
                                if (barIsMonths) labelStr = monthStrings[i].substring(0, 1);
                                else labelStr = "" + barLabels[i];
                            }
                            if (labelStr == null) {
                                label.setVisibility(View.GONE);
                            } else {
                                label.setVisibility(View.VISIBLE);
                                label.setText(labelStr);
                            }
                        }
                    }
                } else {
                    dashboardHistoryRow.setVisibility(View.INVISIBLE);
                }
            }
        }

        // setLayoutParams hides innerView until the layout is sized; it is revealed here once
        // content is in place.
        View innerView = view.findViewById(R.id.innerView);
        View progressBar = findViewById(R.id.dashboardProgressBar);
        innerView.setVisibility(View.VISIBLE);
        // After the quick pass, the same framed view is rendered again after 100 ms with image
        // loading on; that second pass reaches the else branch and hides the progress bar.
        if (noImageLoading) {
            View portraitYearStats = findViewById(R.id.dashboardFramed);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processYearStats(portraitYearStats, false);
                }
            }, 100);
        } else {
            // Reached only in the image pass; when the main image loads asynchronously, this runs
            // from its callback, so the spinner stays up until that image arrives.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * blockNr is the screen position (1 or 2), not the list kind; the list kind comes from that
     * position's choice.
     */
    private void displayList(View container, int blockNr) {
        int choice = (blockNr == 1) ? block1Choice : block2Choice;
        List<Map.Entry<String, Integer>> list = listForBlock(choice);
        // Line counts: combined mode shows 12 lines in block 1 and hides block 2 (0 lines);
        // separate mode shows 4 in block 1 and 5 in block 2.
        int maxItems = (blockNr == 1) ? ((this.block1Choice == block2Choice) ? 12 : 4) : ((this.block1Choice == block2Choice) ? 0 : 5);
        updateList(container, list, maxItems, labelForBlock(choice, list.size()));
    }

    /**
     * The 100 ms delay gives the view time to finish drawing before it is captured as a bitmap.
     */
    private void doShareImage(boolean save) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                continueShareImage(save);
            }
        }, 100);
    }

    /**
     * Measures how uneven the first limit values are: (max − min) divided by the larger of max and
     * defaultDenominator. For [10, 4, 2] with default 0 this gives 8/10 = 0.8; for bars [1, 3]
     * with default 5 it gives 2/5 = 0.4. An empty array leaves min at Integer.MAX_VALUE and max at
     * 0, giving about −2.1e9, so empty lists rank last.
     */
    private float dynamicFor(Integer[] values, int defaultDenominator, int limit) {
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int i = 0; i < Math.min(values.length, limit); i++) {
            if (values[i] < min) min = values[i];
            if (values[i] > max) max = values[i];
        }
        return (float) (max - min) / (max == 0 ? 1 : Math.max(defaultDenominator, max));
    }

    private boolean isDarkColor(int color) {
        // converting the color to grayscale and checking if the grayscale is darker than the setpoint (0.6)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the usual luma weights; pure red gives 0.299, which counts as dark. Below
            // Android O every color counts as light.
            return ((0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255 < 0.6);
        }
        return false;
    }

    /**
     * The first parameter receives a choice value (1 to 4), not a screen position; any other value
     * returns an empty string without formatting.
     */
    private String labelForBlock(int blockNr, int numberItems) {
        String format = "";
        if (blockNr == 1) {
            format = this.getString(R.string.n_designers);
        } else if (blockNr == 2) {
            format = this.getString(R.string.n_artists);
        } else if (blockNr == 3) {
            format = this.getString(R.string.n_categories);
        } else if (blockNr == 4) {
            format = this.getString(R.string.n_mechanics);
        }
        // The count shown is the size of the list after any name filter, because callers pass
        // list.size() from listForBlock.
        return format.isEmpty() ? format : String.format(format, numberItems);
    }

    /**
     * Gives the dropdown caption for a choice; unknown values give an empty caption.
     */
    private String labelForChoice(int block1Choice) {
        if (block1Choice == 0) {
            return getString(R.string.choice_bar_chart);
        } else if (block1Choice == 1) {
            return getString(R.string.view_option_designers);
        } else if (block1Choice == 2) {
            return getString(R.string.view_option_artists);
        } else if (block1Choice == 3) {
            return getString(R.string.view_option_categories);
        } else if (block1Choice == 4) {
            return getString(R.string.view_option_mechanics);
        } else {
            return "";
        }
    }

    /**
     * The parameter is a choice value; choice 0 (bar chart) and unknown values fall through to an
     * empty list.
     */
    private List<Map.Entry<String, Integer>> listForBlock(int blockNr) {
        List<Map.Entry<String, Integer>> sourceList = null;
        if (blockNr == 1) {
            sourceList = sortedDesigners;
        } else if (blockNr == 2) {
            sourceList = sortedArtists;
        } else if (blockNr == 3) {
            sourceList = sortedCategories;
        } else if (blockNr == 4) {
            sourceList = sortedMechanics;
        }
        // Filtering builds a new list, so the sorted source lists are never modified and the
        // filter can be toggled back.
        if (sourceList != null && this.namedDesignersOnly) {
            sourceList = sourceList.stream().filter(pair -> !pair.getKey().startsWith("(")).collect(Collectors.toList());
        }
        return sourceList != null ? sourceList : Collections.emptyList();
    }

    /**
     * First half of a render: sets the title, configures the main badge and the main image of
     * entries[0], then continues to the grid and stats. With noImageLoading it skips the image
     * entirely; otherwise it uses a cached bitmap, starts an async load, or stops the spinner when
     * there is no game.
     */
    private void processYearStats(View framedView, boolean noImageLoading) {
        int framedWidth = framedView.getWidth();
        TextView dashboardTitle = framedView.findViewById(R.id.dashboardTitle);
        TextView dashboardTitleLeft = framedView.findViewById(R.id.dashboardTitleLeft);
        TextView dashboardTitleRight = framedView.findViewById(R.id.dashboardTitleRight);
        ImageView dashboardTitleImage = framedView.findViewById(R.id.dashboardTitleImage);
        // A gradient color of 0 forces light-mode title colors until the main image's colors are
        // known.
        setDashboardTitle(dashboardTitle, dashboardTitleLeft, dashboardTitleRight, dashboardTitleImage, 0);
        ImageView mainImageView = framedView.findViewById(R.id.mainImageView);
        TextView mainBadgeView = framedView.findViewById(R.id.mainBadgeView);
        // An empty entries list leaves the main slot without a badge or image.
        DashboardEntry entry = !entries.isEmpty() ? entries.get(0) : null;
        View gradientLeft   = framedView.findViewById(R.id.gradientLeft);
        View gradientRight  = framedView.findViewById(R.id.gradientRight);
        View gradientTop    = framedView.findViewById(R.id.gradientTop);
        View gradientBottom = framedView.findViewById(R.id.gradientBottom);
        View backgroundGradient = framedView.findViewById(R.id.backgroundGradient);
        TextView gameNameView = framedView.findViewById(R.id.gameName);
        gameNameView.setText("");
        // Badge size and margins come from badgeTextSize and badgeHorPadding, so setLayoutParams
        // must have run first. Example: text size 9 and padding 4 at density 2 give a minimum
        // width of 2·(9·0.25 + 8) = 20 px.
        if (badgeChoice == 2 || entry == null) {
            mainBadgeView.setVisibility(View.GONE);
        } else {
            mainBadgeView.setVisibility(View.VISIBLE);
            mainBadgeView.setTextSize(badgeTextSize);
            mainBadgeView.setMinWidth((int) (density * (badgeTextSize * 0.25 + badgeHorPadding * 2)));
            ConstraintLayout.LayoutParams properties = (ConstraintLayout.LayoutParams) mainBadgeView.getLayoutParams();
            properties.setMargins(badgeHorPadding * 2, 0, 0, badgeHorPadding * 2);
            mainBadgeView.setLayoutParams(properties);
            mainBadgeView.setText(yearStatFor(entry));
            mainBadgeView.setBackgroundResource(badgeChoice == 0 ?
                    R.drawable.share_nine_badge_bg_round_thin : R.drawable.share_nine_badge_bg_rounded_thin);
        }
        // The game is looked up lazily once and cached on the entry, so later renders reuse it.
        if (entry != null && entry.getGame() == null) {
            entry.setGame(Game.getInstance(this, entry.gameId));
        }
        Game game = entry == null ? null : entry.getGame();
        // The main image can be hidden only while another entry exists to take its place.
        mainImageView.setOnClickListener(v -> { if (entries.size() > 1) showRemovePopup(v, 0); });
        if (noImageLoading) {
            continueProcessYearStats(framedView, noImageLoading);
        } else if (entry != null && (entry.getImage() != null || entry.hasNoImage)) {
            mainImageView.setImageBitmap(entry.getImage());
            setDashboardTitle(dashboardTitle, dashboardTitleLeft, dashboardTitleRight, dashboardTitleImage, entry.gradientColors[1]);
            updateGradients(entry, mainImageView, gradientLeft, gradientRight, gradientTop, gradientBottom, backgroundGradient);
            if (entry.hasNoImage) gameNameView.setText(entry.name);
            continueProcessYearStats(framedView, noImageLoading);
        } else if (game != null) {
            // When the image view has not been laid out yet, its width reads 0, so the framed
            // view's width serves as the target size for the download.
            imagesHandler.displayImageForGame(game, mainImageView, null, (mainImageView.getWidth() != 0) ? mainImageView.getWidth() : framedWidth, new BGSImagesHandler.ImagesHandlerCallbackHandler() {
                @Override
                public void callback(boolean displaying, boolean noImage) {
                    if (displaying && entry != null) {
                        if (noImage) {
                            entry.hasNoImage = true;
                            mainImageView.setImageDrawable(null);
                            entry.setRandomColors();
                            gameNameView.setText(entry.name);
                        } else {
                            // The handler has just put the loaded image into the view; it is taken
                            // back out as a bitmap and cached on the entry so later renders skip
                            // the download and the gradient colors can be computed from it.
                            Bitmap bitmap = ((BitmapDrawable) mainImageView.getDrawable()).getBitmap();
                            entry.setImage(bitmap);
                            entry.updateGradients();
                        }
                        // The title color is recomputed from the image's colors, so a dark image
                        // switches the title to light text.
                        setDashboardTitle(dashboardTitle, dashboardTitleLeft, dashboardTitleRight, dashboardTitleImage, entry.gradientColors[1]);
                        updateGradients(entry, mainImageView, gradientLeft, gradientRight, gradientTop, gradientBottom, backgroundGradient);
                        continueProcessYearStats(framedView, noImageLoading);
                    }
                }
            }, true, R.drawable.gamebox_loading);
        } else {
            // Without an entry or a game there is nothing to load, so the render stops here and
            // only the spinner is removed.
            findViewById(R.id.dashboardProgressBar).setVisibility(View.GONE);
        }
    }

    /**
     * The title is either one combined line or a left and right pair; the pair is used when the
     * period spans several lines or for the special year view, where the right side becomes an
     * image.
     */
    private void setDashboardTitle(TextView dashboardTitle, TextView dashboardTitleLeft, TextView dashboardTitleRight, ImageView dashboardTitleImage, int gradientColor) {
        // Light mode means dark text; it applies whenever the backdrop is the standard drawable or
        // the gradient color is not dark.
        boolean lightMode = gradientColor == 0 || bgChoice != 0 || !isDarkColor(gradientColor);
        // Reads the field before the null fallback below; equals on a null field simply gives
        // false.
        boolean isSpecialYearStats = isYearStats && "2025".equals(period);
        // This local shadows the field so the HTML below never contains "null".
        String period = this.period == null ? "" : this.period;
        String colorLight = lightMode ? "#025128" : "#CEF4E0";
        String colorDark = lightMode ? "#000000" : "#FFFFFF";
        // Multi-line periods cannot sit in one line next to the tag, so they move to the
        // right-hand view with line breaks turned into HTML breaks.
        if (period.contains("\n") || isSpecialYearStats) {
            dashboardTitle.setVisibility(View.INVISIBLE);
            dashboardTitleLeft.setVisibility(View.VISIBLE);
            String textLeft = "<font face=\"sans-serif-light\" color=\"" + colorLight + "\">#bgstats </font>";
            dashboardTitleLeft.setText(Html.fromHtml(textLeft));
            if (isSpecialYearStats) {
                dashboardTitleRight.setVisibility(View.INVISIBLE);
                dashboardTitleImage.setVisibility(View.VISIBLE);
            } else {
                dashboardTitleImage.setVisibility(View.INVISIBLE);
                String textRight = "<font face=\"sans-serif-black\" color=\"" + colorDark + "\"><b> " + period.replace("\n", "<br>") + "</b></font>";
                dashboardTitleRight.setText(Html.fromHtml(textRight));
            }
        } else {
            dashboardTitle.setVisibility(View.VISIBLE);
            dashboardTitleLeft.setVisibility(View.INVISIBLE);
            dashboardTitleRight.setVisibility(View.INVISIBLE);
            String text = "<font face=\"sans-serif-light\" color=\"" + colorLight + "\">#bgstats </font>" +
                    "<font face=\"sans-serif-black\" color=\"" + colorDark + "\"><b> " + period + "</b></font>";
            dashboardTitle.setText(Html.fromHtml(text));
        }
    }

    /**
     * Sizes every part from the content width, so it must run after the activity has been laid
     * out; viewCreated and onConfigurationChanged call it from delayed posts for that reason.
     */
    private void setLayoutParams() {
        View innerView = findViewById(R.id.innerView);
        // Kept invisible until continueProcessYearStats shows it, so the resizing is not seen.
        innerView.setVisibility(View.INVISIBLE);
        // Example at 1080 px: horizontal margin 49, vertical margin 54 and inner width 982.
        float pageWidth = findViewById(android.R.id.content).getWidth();
        View dashboardContent = findViewById(R.id.dashboardContent);
        int horMargin = (int) (pageWidth / 22);
        int verMargin = (int) (pageWidth / 20);
        int width = (int) (pageWidth - 2 * horMargin);
        ImageView dashboardBackground = findViewById(R.id.dashboardBackground);
        View backgroundGradient = findViewById(R.id.backgroundGradient);

        RelativeLayout.LayoutParams dimensions = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dimensions.setMargins(horMargin, verMargin, horMargin, verMargin);
        innerView.setLayoutParams(dimensions);
        // Negative margins equal to the inner margins stretch the background and gradient out to
        // the page edge, behind the margin band.
        RelativeLayout.LayoutParams backgroundDimensions = (RelativeLayout.LayoutParams) dashboardBackground.getLayoutParams();
        backgroundDimensions.setMargins(-horMargin,-verMargin,-horMargin,-verMargin);
        backgroundDimensions.setMarginStart(-horMargin);
        backgroundDimensions.setMarginEnd(-horMargin);
        dashboardBackground.setLayoutParams(backgroundDimensions);
        backgroundGradient.setLayoutParams(backgroundDimensions);
        if (isYearStats) {
            dashboardBackground.setImageResource(R.drawable.year_stats_background_special);
        }
        // the photo grid takes half of the content width
        int cellWidth = width / 2;  int cellHeight = cellWidth*128/65 / 128;

        View row1 = findViewById(R.id.gridLayoutRow1);
        View row2 = findViewById(R.id.gridLayoutRow2);
        View row3 = findViewById(R.id.gridLayoutRow3);
        View row4 = findViewById(R.id.gridLayoutRow4);
        LinearLayout.LayoutParams rowDimensions = (LinearLayout.LayoutParams) row1.getLayoutParams();
        // cellHeight is a unit of about 1/65 of a cell's width in integer steps: with width 982,
        // cellWidth = 491 and 491·128/65 = 966, then /128 = 7. Each row is 27 units tall with 3
        // units of top margin, so the four rows take 120 units.
        rowDimensions.height = cellHeight * 27;
        rowDimensions.setMargins(0, cellHeight * 3, 0, 0);
        row1.setLayoutParams(rowDimensions);
        row2.setLayoutParams(rowDimensions);
        row3.setLayoutParams(rowDimensions);
        row4.setLayoutParams(rowDimensions);

        // The stats column gets what is left beside the grid: 982 − 491 − 49 = 442 px in the 1080
        // example.
        View dashboardStatsContent = findViewById(R.id.dashboardStatsContent);
        int middleMargin = width/20;
        int statsWidth = width - cellWidth - middleMargin;
        dashboardStatsContent.setPadding(middleMargin, 0, 0, 0);

        // Badge sizes scale with the unit in dp: cellHeight 7 at density 2 gives text size 9 and
        // padding 4.
        badgeTextSize = (int) (cellHeight / density) + 6;
        badgeHorPadding = (int) (cellHeight / density) + 1;
        View dashboardHistoryContainer = findViewById(R.id.dashboardHistoryContainer);
        RelativeLayout.LayoutParams historyDimensions = (RelativeLayout.LayoutParams) dashboardHistoryContainer.getLayoutParams();
        // Block margins scale with the stats column: 442 / 15 = 29 px horizontally and
        // 442·7.5/14.5/16 ≈ 14 px vertically; the two list blocks use the same margins as the
        // chart.
        int historyHorMargin = statsWidth/15;
        int historyVerMargin = (int) (statsWidth*7.5/14.5/16);
        historyDimensions.setMargins(historyHorMargin, historyVerMargin, historyHorMargin, historyVerMargin);
        dashboardHistoryContainer.setLayoutParams(historyDimensions);

        View block1Container = findViewById(R.id.block1Container);
        RelativeLayout.LayoutParams block1Dimensions = (RelativeLayout.LayoutParams) block1Container.getLayoutParams();
        block1Dimensions.setMargins(historyHorMargin, historyVerMargin, historyHorMargin, historyVerMargin);
        block1Container.setLayoutParams(block1Dimensions);

        View block2Container = findViewById(R.id.block2Container);
        RelativeLayout.LayoutParams block2Dimensions = (RelativeLayout.LayoutParams) block2Container.getLayoutParams();
        block2Dimensions.setMargins(historyHorMargin, historyVerMargin, historyHorMargin, historyVerMargin);
        block2Container.setLayoutParams(block2Dimensions);
    }

    /**
     * Pans an image inside a square view by a signed number of steps. A 300×200 image in a 400 px
     * view has ratio 1.5 and zoom 0.667, so one step is (600 − 400)/2 = 100 px along x. Tall
     * images move along y.
     */
    private void setScroll(ImageView imageView, boolean fitCenter, Integer scrollPosition) {
        // Any of these conditions resets the scroll, so a fit-to-center image is never offset.
        if (imageView.getDrawable() == null || fitCenter || scrollPosition == null || scrollPosition == 0) {
            imageView.setScrollX(0);
            imageView.setScrollY(0);
            return;
        }

        Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        float imageRatio = (float) image.getWidth() / image.getHeight();
        float imageSize = imageView.getWidth();
        // Images within 2 px of square count as square and get no shift.
        imageRatio = Math.abs(image.getWidth()-image.getHeight()) < 3 ? 1 : imageRatio;
        float zoom = imageRatio > 1 ? 1 / imageRatio : imageRatio;
        int shift = (int) ((imageSize/zoom-imageSize)/2);
        if (imageRatio > 1) {
            imageView.setScrollX(scrollPosition * shift);
        } else if (imageRatio < 1) {
            imageView.setScrollY(scrollPosition * shift);
        }
    }

    /**
     * Block 1 offers the bar chart as well as the four lists, block 2 only the lists. The chosen
     * id is stored straight into the block choice, so menu ids must match the choice numbers.
     */
    private void showBlockDropdown(View v, int blockNr, TextView viewLabel) {
        PopupMenu popup = new PopupMenu(this, v);
        if (blockNr == 1) {
            popup.getMenu().add(0, 0, 0, getString(R.string.choice_bar_chart)).setChecked(block1Choice == 0);
        }
        popup.getMenu().add(0, 1, 1, getString(R.string.view_option_designers)).setChecked((blockNr == 1 && block1Choice == 1) || (blockNr == 2 && block2Choice == 1));
        popup.getMenu().add(0, 2, 2, getString(R.string.view_option_artists)).setChecked((blockNr == 1 && block1Choice == 2) || (blockNr == 2 && block2Choice == 2));
        popup.getMenu().add(0, 3, 3, getString(R.string.view_option_categories)).setChecked((blockNr == 1 && block1Choice == 3) || (blockNr == 2 && block2Choice == 3));
        popup.getMenu().add(0, 4, 4, getString(R.string.view_option_mechanics)).setChecked((blockNr == 1 && block1Choice == 4) || (blockNr == 2 && block2Choice == 4));
        // Exclusive checkable group, so the menu shows the current choice like radio buttons.
        popup.getMenu().setGroupCheckable(0, true, true);
        popup.setOnMenuItemClickListener(menuItem -> {
            if (blockNr == 1) block1Choice = menuItem.getItemId();
            else if (blockNr == 2) block2Choice = menuItem.getItemId();
            viewLabel.setText(labelForChoice(menuItem.getItemId()));
            // A full re-render is needed because the choice can switch between combined and
            // separate block layouts.
            updateStatsDisplays(false);
            return true;
        });
        popup.show();
    }

    /**
     * Index is a position in entries, so the removal shifts every later game one slot forward on
     * the next render.
     */
    private void showRemovePopup(View v, final int index) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(0, 0, 0, getString(R.string.hide_menu_button));
        popup.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == 0){
                // Hiding changes only this screen's list, and the copied text follows it because
                // it also reads entries.
                entries.remove(index);
                updateStatsDisplays(false);
            }
            return true;
        });
        popup.show();
    }

    /**
     * shareChoice is stored before any permission request, because the result callback repeats
     * this call with it.
     */
    private void startShareImage(boolean save) {
        shareChoice = save;
        // Android 13 and later use the media-images read permission; earlier versions need
        // external-storage write access.
        String neededPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED) {
            doShareImage(save);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==  PackageManager.PERMISSION_GRANTED) {
            doShareImage(save);
        } else {
            // The outcome arrives in the callback registered in onCreate.
            permissionRequester.launch(neededPermission);
        }
    }

    /**
     * Refreshes only the list blocks, not the images, so toggling the filter does not reload
     * pictures.
     */
    private void toggleNamedDesigners() {
        View block1Container = findViewById(R.id.block1Container);
        View block2Container = findViewById(R.id.block2Container);
        View combinedBlockContainer = findViewById(R.id.combinedBlockContainer);
        namedDesignersOnly = !namedDesignersOnly;
        // Follows the same combined or separate rule as continueProcessYearStats; block 1 is
        // skipped while it shows the bar chart.
        if (block1Choice == block2Choice) {
            displayList(combinedBlockContainer, 1);
        } else {
            if (block1Choice > 0) displayList(block1Container, 1);
            displayList(block2Container, 2);
        }
    }

    /**
     * Fills the letterbox around a fitted image with gradients in the image's colors.
     * gradientColors is read as corners: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private void updateGradients(DashboardEntry entry, ImageView imageView, View gradientLeft, View gradientRight, View gradientTop, View gradientBottom, View backgroundGradient) {
        Bitmap img = entry.getImage();
        // Without gradient views or without a bitmap, a flat average color fills the image view;
        // the page backdrop still updates when the entry is known to have no picture.
        if (gradientLeft == null || img == null) {
            imageView.setBackgroundColor(entry.averageColor);
            if (entry.hasNoImage && backgroundGradient != null) {
                if (bgChoice == 1) {
                    if (isYearStats) {
                        backgroundGradient.setBackgroundResource(R.drawable.dashboard_special_gradient);
                    } else {
                        backgroundGradient.setBackgroundResource(R.drawable.dashboard_standard_gradient);
                    }
                } else {
                    backgroundGradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{entry.gradientColors[1], entry.gradientColors[2]}));
                }
            }
            return;
        }
        // Heights of zero are replaced by 1 so the ratio stays finite before the views are laid
        // out.
        float imageRatio = (float) img.getWidth() / (img.getHeight() == 0 ? 1 : img.getHeight());
        float containerRatio = (float) imageView.getWidth() / (imageView.getHeight() == 0 ? 1 : imageView.getHeight());
        // An image wider than its container leaves empty bands above and below, so top and bottom
        // strips are used; otherwise the bands are at the sides.
        boolean horizontalGradient = imageRatio > 1 && imageRatio > containerRatio;
        imageView.setBackground(null);
        if (horizontalGradient) {
            gradientLeft.setVisibility(View.INVISIBLE);
            gradientRight.setVisibility(View.INVISIBLE);
            gradientTop.setVisibility(View.VISIBLE);
            gradientBottom.setVisibility(View.VISIBLE);
            GradientDrawable gradientTopGd = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, new int[]{entry.gradientColors[0], entry.gradientColors[1]});
            GradientDrawable gradientBottomGd = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, new int[]{entry.gradientColors[2], entry.gradientColors[3]});
            gradientTop.setBackground(gradientTopGd);
            gradientBottom.setBackground(gradientBottomGd);
        } else {
            gradientTop.setVisibility(View.INVISIBLE);
            gradientBottom.setVisibility(View.INVISIBLE);
            gradientLeft.setVisibility(View.VISIBLE);
            gradientRight.setVisibility(View.VISIBLE);
            GradientDrawable gradientLeftGd = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[]{entry.gradientColors[0], entry.gradientColors[2]});
            GradientDrawable gradientRightGd = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[]{entry.gradientColors[1], entry.gradientColors[3]});
            gradientLeft.setBackground(gradientLeftGd);
            gradientRight.setBackground(gradientRightGd);
        }
        // With bgChoice 1 the backdrop is a fixed drawable chosen by isYearStats; otherwise it is
        // a diagonal from the top-right corner color to the bottom-left one.
        if (backgroundGradient != null) {
            if (bgChoice == 1) {
                if (isYearStats) {
                    backgroundGradient.setBackgroundResource(R.drawable.dashboard_special_gradient);
                } else {
                    backgroundGradient.setBackgroundResource(R.drawable.dashboard_standard_gradient);
                }
            } else {
                backgroundGradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{entry.gradientColors[1], entry.gradientColors[2]}));
            }
        }
    }

    /**
     * Fills grid slot num (1 to 8) from entries[num], or hides the cell when there are not that
     * many entries. With reduceResolution true the badge is drawn but no image is set or loaded,
     * which keeps the quick pass fast.
     */
    private void updateGridImage(View row, final int num, int imageId, int shadowId, boolean reduceResolution) {
        View container = row.findViewById(imageId);
        View shadow = row.findViewById(shadowId);
        // Example: with 5 entries, slots 1 to 4 are shown and slots 5 to 8 are hidden.
        if (entries.size() <= num) {
            container.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
            return;
        } else {
            container.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
        }
        ImageView imageView = container.findViewById(R.id.imageView);
        TextView badgeView = container.findViewById(R.id.badgeView);
        View gradientLeft   = container.findViewById(R.id.gradientLeft);
        View gradientRight  = container.findViewById(R.id.gradientRight);
        View gradientTop    = container.findViewById(R.id.gradientTop);
        View gradientBottom = container.findViewById(R.id.gradientBottom);
        TextView gameNameView = container.findViewById(R.id.gameName);
        gameNameView.setText("");
        DashboardEntry entry = entries.get(num);
        // Same sizing rules as the main badge, so all badges match.
        if (badgeChoice == 2) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setTextSize(badgeTextSize);
            badgeView.setMinWidth((int) (density * (badgeTextSize * 0.25 + badgeHorPadding * 2)));
            ConstraintLayout.LayoutParams properties = (ConstraintLayout.LayoutParams) badgeView.getLayoutParams();
            properties.setMargins(badgeHorPadding * 2, 0, 0, badgeHorPadding * 2);
            badgeView.setLayoutParams(properties);
            badgeView.setText(yearStatFor(entry));
            badgeView.setBackgroundResource(badgeChoice == 0 ?
                    R.drawable.share_nine_badge_bg_round_thin : R.drawable.share_nine_badge_bg_rounded_thin);
        }
        // Same lazy game lookup as for the main image.
        if (entry.getGame() == null) {
            entry.setGame(Game.getInstance(this, entry.gameId));
        }
        Game game = entry.getGame();
        Boolean fitCenter;
        Integer scrollPosition;
        if (!reduceResolution) {
            // Per-game display hints are read from the game's metadata; both stay null without a
            // game.
            fitCenter = game == null ? null : (Boolean) AppUtils.valueForKeyInMetaData("shareScaleToFit", game.getMetaData());
            scrollPosition = game == null ? null : (Integer) AppUtils.valueForKeyInMetaData("shareScrollPosition", game.getMetaData());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap image = entry.getImage();
            if (image != null || entry.hasNoImage) {
                 imageView.setImageBitmap(entry.getImage());
                 // fitCenter is passed as true, so the image is shown whole and any stored scroll
                 // position resets to zero.
                 setScroll(imageView, true, scrollPosition);
                 imageView.setBackgroundColor(entry.averageColor);
                 container.setBackgroundColor(entry.averageColor);
                 if (entry.hasNoImage) gameNameView.setText(entry.name);
            } else {
                // The download is sized to the image view, or to the row width when the view has
                // not been measured yet.
                imagesHandler.displayImageForGame(entry.getGame(), imageView, null, (imageView.getWidth() != 0) ? imageView.getWidth() : row.getWidth(), new BGSImagesHandler.ImagesHandlerCallbackHandler() {
                    @Override
                    public void callback(boolean displaying, boolean noImage) {
                        if (displaying) {
                            if (noImage) {
                                entry.hasNoImage = true;
                                imageView.setImageDrawable(null);
                                entry.setRandomColors();
                                gameNameView.setText(entry.name);
                            } else {
                                // The loaded bitmap is cached on the entry so later renders take
                                // the fast branch above.
                                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                setScroll(imageView, true, scrollPosition);
                                entry.setImage(bitmap);
                                entry.updateGradients();
                            }
                            imageView.setBackgroundColor(entry.averageColor);
                            container.setBackgroundColor(entry.averageColor);
                        }
                    }
                }, true, R.drawable.gamebox_loading);
            }
        }

        // The size check runs at tap time, because hiding other games can leave this slot beyond
        // the end of the list.
        imageView.setOnClickListener(v -> { if (entries.size() > num) showRemovePopup(v, num); });
    }

    /**
     * Shows up to maxItems of the twelve line views; maxItems 0 hides the whole block. Lines
     * without data are blanked rather than hidden, so blocks keep their height.
     */
    private void updateList(View container, List<Map.Entry<String, Integer>> sourceList, int maxItems, String label) {
        if (maxItems == 0) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        ((TextView) container.findViewById(R.id.designersTitle)).setText(label);
        List<View> lineContainers = new ArrayList<>(Arrays.asList(
                container.findViewById(R.id.designerLine1),
                container.findViewById(R.id.designerLine2),
                container.findViewById(R.id.designerLine3),
                container.findViewById(R.id.designerLine4),
                container.findViewById(R.id.designerLine5),
                container.findViewById(R.id.designerLine6),
                container.findViewById(R.id.designerLine7),
                container.findViewById(R.id.designerLine8),
                container.findViewById(R.id.designerLine9),
                container.findViewById(R.id.designerLine10),
                container.findViewById(R.id.designerLine11),
                container.findViewById(R.id.designerLine12)));
        // maxItems must be at most 12, the number of line views.
        for (int i = 0; i < maxItems; i++) {
            View lineContainer = lineContainers.get(i);
            lineContainer.setVisibility(View.VISIBLE);
            updateListItem(lineContainer, sourceList, i);
        }
        for (int i = maxItems; i < 12; i++) {
            lineContainers.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Percent of distinct games, using integer division: 3 of 20 games shows "15%".
     */
    private void updateListItem(View container, List<Map.Entry<String, Integer>> sourceList, int i) {
        TextView label = container.findViewById(R.id.label);
        TextView value = container.findViewById(R.id.value);
        if (sourceList.size() > i) {
            Map.Entry<String, Integer> element = sourceList.get(i);
            label.setText(element.getKey());
            value.setText(element.getValue() * 100 / stats[2] + "%");
        } else {
            label.setText("");
            value.setText("");
        }
    }

    /**
     * Writes the value as plain text; a null value would appear as "null".
     */
    private void updateStatItem(View container, Integer statValue, String labelText) {
        TextView value = container.findViewById(R.id.value);
        TextView label = container.findViewById(R.id.label);
        value.setText("" + statValue);
        label.setText(labelText);
    }

    /**
     * Entry point for every refresh after a setting changes; the 100 ms post lets visibility
     * changes apply before rendering.
     */
    private void updateStatsDisplays(boolean reduceResolution) {
        final View framedView = findViewById(R.id.dashboardFramed);
        // Shown at the start of each refresh and hidden only at the end of the image pass.
        findViewById(R.id.dashboardProgressBar).setVisibility(View.VISIBLE);
        View sortChoiceLayout = findViewById(R.id.updateSortButtonLayout);
        Button sortButton = findViewById(R.id.updateSortButton);
        // The re-sort button appears only when the badge shows a different measure from the
        // current order, offering to sort by the badge's measure.
        if (badgeChoice == 2 || badgeChoice == sortChoice) {
            sortChoiceLayout.setVisibility(View.GONE);
        } else {
            sortChoiceLayout.setVisibility(View.VISIBLE);
            sortButton.setText(badgeChoice == 0 ? R.string.button_sort_by_play_count : R.string.button_sort_by_time_played);
            sortButton.setOnClickListener(view -> {
                sortChoice = badgeChoice;
                // Play count first with minutes as tie-breaker, or minutes alone; both sort
                // descending and reorder entries in place.
                if (sortChoice == 0) Collections.sort(this.entries, (o1, o2) -> {
                    int cmp = o2.playCount.compareTo(o1.playCount);
                    return cmp == 0 ? o2.playMinutes.compareTo(o1.playMinutes) : cmp;
                });
                else Collections.sort(this.entries, (o1, o2) -> o2.playMinutes.compareTo(o1.playMinutes));
                updateStatsDisplays(false);
            });
        }
        // reduceResolution true means the quick pass runs first and chains into the image pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                processYearStats(framedView, reduceResolution);
            }
        }, 100);
    }

    /**
     * Wires every control once, derives initial choices from the passed sort and stats, and
     * schedules the first layout and render after 100 ms, when the content width is known.
     */
    private void viewCreated() {
        imagesHandler = AppUtils.getBgsImagesHandler(this);
        Button shareButton = findViewById(R.id.shareButton);
        Button saveButton = findViewById(R.id.saveButton);
        Button moreInfoButton = findViewById(R.id.moreInfoButton);
        Button copyDescriptionButton = findViewById(R.id.copyDescriptionButton);
        RadioButton badgeChoicePlays = findViewById(R.id.badgeChoicePlays);
        RadioButton badgeChoiceTime = findViewById(R.id.badgeChoiceTime);
        RadioButton badgeChoiceNone = findViewById(R.id.badgeChoiceNone);
        if (deepstatsActive) badgeChoiceTime.setVisibility(View.VISIBLE);
        else                 badgeChoiceTime.setVisibility(View.GONE);
        // The time badge is allowed only with deep stats; any other sort value, including empty,
        // shows no badge.
        if      (sort.equals("plays"))                     { badgeChoicePlays.setChecked(true); badgeChoice = 0; }
        else if (sort.equals("playTime") && deepstatsActive) { badgeChoiceTime.setChecked(true); badgeChoice = 1; }
        else                                             { badgeChoiceNone.setChecked(true); badgeChoice = 2; }
        // Marks the current order as matching the badge, so the re-sort button starts hidden.
        sortChoice = badgeChoice;

        if (isYearStats) {
            bgChoice = 1;
        }

        // For year stats the two blocks are picked automatically: the two most uneven datasets by
        // dynamicFor win.
        if (isYearStats) {
            // Only the top five counts of each list are compared; the bar chart considers up to 31
            // values with a floor of 5 on the denominator.
            float designersMax = dynamicFor(sortedDesigners.stream().map(Map.Entry::getValue).toArray(Integer[]::new), 0,  5);
            float artistsMax   = dynamicFor(sortedArtists.stream().map(Map.Entry::getValue).toArray(Integer[]::new),   0,  5);
            float categoryMax  = dynamicFor(sortedCategories.stream().map(Map.Entry::getValue).toArray(Integer[]::new), 0,  5);
            float mechanicMax  = dynamicFor(sortedMechanics.stream().map(Map.Entry::getValue).toArray(Integer[]::new),  0,  5);
            float barMax       = dynamicFor(barValues, 5, 31);
            List<Map.Entry<Integer,Float>> imbalances = List.of(Map.entry(0, barMax), Map.entry(1, designersMax), Map.entry(2, artistsMax), Map.entry(3, categoryMax), Map.entry(4, mechanicMax));
            List<Map.Entry<Integer,Float>> sortedImbalances = new ArrayList<>(imbalances);
            // The sort is stable, so ties keep the order of the list above, with the bar chart
            // first. Example: bar 0.4, designers 0.8, artists 0.5 gives block 1 designers and
            // block 2 artists.
            Collections.sort(sortedImbalances, (o1, o2) -> o2.getValue().compareTo(o1.getValue()));
            block1Choice = sortedImbalances.get(0).getKey();
            block2Choice = sortedImbalances.get(1).getKey();
            // the bar chart can only be shown in the first block
            if (block2Choice == 0) {
                // Swapping keeps the same two winners but moves the chart into block 1, the only
                // block that can draw it.
                block2Choice = block1Choice;
                block1Choice = sortedImbalances.get(1).getKey();
            }
        }

        // Listeners are attached after the initial setChecked calls, so setting up the defaults
        // does not trigger extra renders.
        badgeChoicePlays.setOnCheckedChangeListener((radioButton, isChecked) -> { if (isChecked) { badgeChoice = 0; updateStatsDisplays(false); } });
        badgeChoiceTime .setOnCheckedChangeListener((radioButton, isChecked) -> { if (isChecked) { badgeChoice = 1; updateStatsDisplays(false); } });
        badgeChoiceNone .setOnCheckedChangeListener((radioButton, isChecked) -> { if (isChecked) { badgeChoice = 2; updateStatsDisplays(false); } });

        RadioButton backgroundGameButton = findViewById(R.id.backgroundChoiceGame);
        RadioButton backgroundStandardButton = findViewById(R.id.backgroundChoiceStandard);
        // The standard backdrop radio is checked before its listener exists, matching bgChoice set
        // above without a re-render.
        if (isYearStats) {
            backgroundGameButton.setChecked(false);
            backgroundStandardButton.setChecked(true);
        }
        backgroundGameButton    .setOnCheckedChangeListener((radioButton, isChecked) -> { if (isChecked) { bgChoice = 0; updateStatsDisplays(false); } });
        backgroundStandardButton.setOnCheckedChangeListener((radioButton, isChecked) -> { if (isChecked) { bgChoice = 1; updateStatsDisplays(false); } });

        TextView block1ChoiceLabel = findViewById(R.id.block1ChoiceLabel);
        block1ChoiceLabel.setText(labelForChoice(block1Choice));
        TextView block2ChoiceLabel = findViewById(R.id.block2ChoiceLabel);
        block2ChoiceLabel.setText(labelForChoice(block2Choice));
        View block1ChoiceDropdown = findViewById(R.id.block1ChoiceDropdown);
        View block2ChoiceDropdown = findViewById(R.id.block2ChoiceDropdown);
        ImageButton settingsButton = findViewById(R.id.settingsButton);
        block1ChoiceDropdown.setOnClickListener(v -> showBlockDropdown(v, 1, block1ChoiceLabel));
        block2ChoiceDropdown.setOnClickListener(v -> showBlockDropdown(v, 2, block2ChoiceLabel));

        shareButton.setOnClickListener(v -> startShareImage(false));
        saveButton.setOnClickListener(v -> startShareImage(true));

        // The three options act as independent toggles; the time option appears only with deep
        // stats.
        settingsButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenu().add(0, 0, 0, getString(R.string.option_include_anonymous_players))
                    .setChecked(!namedPlayersOnly);
            if (deepstatsActive) popup.getMenu().add(0, 1, 1, getString(R.string.option_show_time_stats))
                    .setChecked(!timeStatsHidden);
            popup.getMenu().add(0, 2, 2, getString(R.string.option_include_uncredited))
                    .setChecked(!namedDesignersOnly);
            // Non-exclusive checkable group, so each item shows its own check mark.
            popup.getMenu().setGroupCheckable(0, true, false);
            popup.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == 0) {
                    namedPlayersOnly = !namedPlayersOnly;
                    updateStatItem(findViewById(R.id.statItem5), namedPlayersOnly ? stats[8] : stats[4], getString(R.string.short_label_players));
                } else if (menuItem.getItemId() == 1) {
                    View deepStatItemsDivider = findViewById(R.id.deepStatItemsDivider);
                    View deepStatItems = findViewById(R.id.deepStatItems);
                    View nonDeepStatItems = findViewById(R.id.nonDeepStatItems);
                    timeStatsHidden = !timeStatsHidden;
                    deepStatItems.setVisibility(timeStatsHidden ? View.GONE : View.VISIBLE);
                    deepStatItemsDivider.setVisibility(timeStatsHidden ? View.GONE : View.VISIBLE );
                    nonDeepStatItems.setVisibility(timeStatsHidden ? View.VISIBLE : View.GONE);
                } else if (menuItem.getItemId() == 2) {
                    toggleNamedDesigners();
                }
                return true;
            });
            popup.show();
        });

        // Opens a help page in a browser, with a different page for year stats; a missing browser
        // yields a snackbar instead of a crash.
        moreInfoButton.setOnClickListener(view -> {
            try {
                String url = isYearStats ? "https://www.tabletop-tracker.example/index.php?page_id=89531" : "https://www.tabletop-tracker.example/index.php?page_id=71999";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Snackbar.make(findViewById(android.R.id.content), "No application can handle this request.\nPlease install a web browser.", Snackbar.LENGTH_LONG).show();
            }
        });

        copyDescriptionButton.setOnClickListener(v -> {
            // Builds a plain-text version of the infographic with the same stats, games and block
            // contents the image shows.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null ) {
                StringBuilder text = new StringBuilder("BG Stats " + period.replace("\n", " - ") + "\n\n")
                    .append(getString(R.string.short_label_plays)).append(": ").append(stats[0]).append("\n")
                    .append(getString(R.string.short_label_h_index)).append(": ").append(stats[1]).append("\n")
                    .append(getString(R.string.short_label_games)).append(": ").append(stats[2]).append("\n")
                    .append(getString(R.string.short_label_new_games)).append(": ").append(stats[3]).append("\n")
                    .append(getString(R.string.short_label_players)).append(": ").append(namedPlayersOnly ? stats[8] : stats[4]).append("\n")
                    .append(getString(R.string.short_label_locations)).append(": ").append(stats[5]).append("\n");
                if (deepstatsActive) text.append(getString(R.string.short_label_hours)).append(": ").append(stats[6]).append("\n")
                        .append(getString(R.string.short_label_days)).append(": ").append(stats[7]).append("\n");

                text.append("\n");
                // At most nine games, matching the main image plus eight grid slots.
                for (int i = 0; i < Math.min(entries.size(), 9); i ++) {
                    DashboardEntry item = entries.get(i);
                    text.append(AppUtils.removeEmojisFromString(item.name));
                    if (badgeChoice != 2) {
                        text.append(": ").append(yearStatFor(item));
                    }
                    text.append("\n");
                }

                text.append("\n");
                // Block 1 is included only when it shows a list; its length follows displayList's
                // 12 or 4.
                if (block1Choice > 0) {
                    int blockItems = (block1Choice == block2Choice) ? 12 : 4;
                    List<Map.Entry<String, Integer>> sourceList = listForBlock(block1Choice);
                    text.append(labelForBlock(block1Choice, sourceList.size())).append(":");
                    for (int i = 0; i < Math.min(sourceList.size(), blockItems); i ++) {
                        Map.Entry<String, Integer> element = sourceList.get(i);
                        // Percentages use the same formula as updateListItem so the text matches
                        // the image.
                        text.append("\n").append(element.getKey()).append(": ").append(element.getValue() * 100 / stats[2]).append("%");
                    }
                    text.append(".");
                }

                // Block 2 appears only when it is a separate block, with five items as on screen.
                if (block1Choice != block2Choice) {
                    if (block1Choice > 0) {
                        text.append("\n\n");
                    }
                    int blockItems = 5;
                    List<Map.Entry<String, Integer>> sourceList = listForBlock(block2Choice);
                    text.append(labelForBlock(block2Choice, sourceList.size())).append(":");
                    for (int i = 0; i < Math.min(sourceList.size(), blockItems); i ++) {
                        Map.Entry<String, Integer> element = sourceList.get(i);
                        text.append("\n").append(element.getKey()).append(": ").append(element.getValue() * 100 / stats[2]).append("%");
                    }
                    text.append(".");
                }

                // The clip label uses the period on one line.
                ClipData clip = ClipData.newPlainText("#bgstats " + period.replace("\n", " - "), text.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });

        setTitle("Stats-o-graphic");

        // Waits for the first layout so setLayoutParams can read a real content width, then starts
        // the quick render pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.innerView).setVisibility(View.INVISIBLE);
                setLayoutParams();
                updateStatsDisplays(true);
            }
        }, 100);
    }

    /**
     * Badge text: plain play count for choice 0, hours for choice 1. Under 6000 minutes (100
     * hours) one decimal is kept, so 90 minutes gives "1.5" and 600 gives "10.0"; from 6000
     * minutes on, no decimals, so 7260 gives "121". The decimal separator follows the default
     * locale.
     */
    private String yearStatFor(DashboardEntry item) {
        if (item != null && badgeChoice != 2) {
            if (badgeChoice == 0) {
                return "" + item.playCount;
            }
            float value = (float) item.playMinutes;
            DecimalFormat f = new DecimalFormat(value >= 100 ? "#" : "#.#");
            f.setMaximumFractionDigits(value >= 100*60 ? 0 : 1);
            f.setMinimumFractionDigits(value >= 100*60 ? 0 : 1);
            return f.format(value / 60) + getString(R.string.time_hours_char);
        }
        return "";
    }

    /**
     * The activity handles configuration changes itself, so sizes are recomputed here instead of
     * by recreation.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The 200 ms delay lets the new configuration's layout settle before its width is read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setLayoutParams();
                updateStatsDisplays(false);
            }
        }, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All data arrives through Intent extras; without them the activity finishes.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            DashboardEntries dashboardEntries = (DashboardEntries) args.getSerializable(ARG_DASHBOARD_ENTRIES);
            entries = dashboardEntries == null ? new ArrayList<>() : dashboardEntries.entries;
            Map<String, Integer> map = (Map<String, Integer>) args.getSerializable(ARG_DASHBOARD_DESIGNERS);
            if (map != null) sortedDesigners = new ArrayList<>(map.entrySet());
            // Each list is ranked by count descending, then alphabetically by name, so ties stay
            // stable between renders.
            Collections.sort(sortedDesigners, (o1, o2) -> {
                int cmp = o2.getValue().compareTo(o1.getValue());
                return cmp == 0 ? o1.getKey().compareTo(o2.getKey()) : cmp; });
            map = (Map<String, Integer>) args.getSerializable(ARG_DASHBOARD_ARTISTS);
            if (map != null) sortedArtists = new ArrayList<>(map.entrySet());
            Collections.sort(sortedArtists, (o1, o2) -> {
                int cmp = o2.getValue().compareTo(o1.getValue());
                return cmp == 0 ? o1.getKey().compareTo(o2.getKey()) : cmp; });
            map = (Map<String, Integer>) args.getSerializable(ARG_DASHBOARD_CATEGORIES);
            if (map != null) sortedCategories = new ArrayList<>(map.entrySet());
            Collections.sort(sortedCategories, (o1, o2) -> {
                int cmp = o2.getValue().compareTo(o1.getValue());
                return cmp == 0 ? o1.getKey().compareTo(o2.getKey()) : cmp; });
            map = (Map<String, Integer>) args.getSerializable(ARG_DASHBOARD_MECHANICS);
            if (map != null) sortedMechanics = new ArrayList<>(map.entrySet());
            Collections.sort(sortedMechanics, (o1, o2) -> {
                int cmp = o2.getValue().compareTo(o1.getValue());
                return cmp == 0 ? o1.getKey().compareTo(o2.getKey()) : cmp; });
            // The stats and bar arrays replace the empty defaults with the passed values.
            stats = (Integer[]) args.getSerializable(ARG_DASHBOARD_STATS);
            barValues = (Integer[]) args.getSerializable(ARG_DASHBOARD_BAR_VALUES);
            barLabels = (Integer[]) args.getSerializable(ARG_DASHBOARD_BAR_LABELS);
            barIsMonths = args.getBoolean(ARG_DASHBOARD_BAR_IS_MONTHS);
            sort = args.getString(ARG_DASHBOARD_SORT);
            period = args.getString(ARG_DASHBOARD_PERIOD);
            isYearStats = args.getBoolean(ARG_IS_YEAR_STATS, false);
        } else finish();

        // Controls the time badge, the hours and days stats, and the time option in the settings
        // menu.
        deepstatsActive = AppUtils.hasDeepStats(this);
        // Activity-result launchers must be registered during onCreate, before the activity
        // starts.
        permissionRequester = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            // A granted request repeats the share flow with the choice saved
                            // before the request.
                            startShareImage(shareChoice);
                        } else {
                            new AlertDialog.Builder(DashboardActivity.this)
                                    .setTitle(getString(R.string.alert_title_not_enough_permissions))
                                    .setMessage(getString(R.string.alert_text_not_enough_permissions_add_image))
                                    .setPositiveButton(R.string.alert_cancel_button, null)
                                    .create().show();
                        }
                    }
                });

        // Runs last because it reads the values unpacked above.
        viewCreated();
    }

    /**
     * Adds the share and save actions to the toolbar; they use the same paths as the share and
     * save buttons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_statsographic, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            startShareImage(false);
            return true;
        } else if (item.getItemId() == R.id.action_save) {
            startShareImage(true);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Captures the framed view at its on-screen size, stores it as a JPEG at quality 90 in shared
     * images, then either confirms the save or opens the system share sheet with the new image.
     */
    private void continueShareImage(boolean save) {
        final View framedView = findViewById(R.id.dashboardFramed);
        // The view must already be laid out, since its width and height set the bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(framedView.getWidth(), framedView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        framedView.draw(canvas);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The new media row is created before any data is written; when the insert yields no URI,
        // nothing else happens.
        Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (imageUri != null) {
            try {
                final OutputStream imageOut = getContentResolver().openOutputStream(imageUri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
                if (imageOut != null) imageOut.close();
                bitmap.recycle();
            } catch (Exception e) {
                System.err.println(e.toString());
                // The failed row is removed so no empty image is left in the gallery.
                getContentResolver().delete(imageUri, null, null);
                return;
            }
            // Saving offers an action to open the image; the read grant lets the viewer app access
            // the content URI.
            if (save) {
                View contentView = findViewById(android.R.id.content);
                if (contentView != null) {
                    Snackbar.make(contentView, getString(R.string.image_saved_confirmation), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.button_open_image), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, imageUri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try {
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException e) {
                                        Toast.makeText(DashboardActivity.this, getString(R.string.alert_title_could_not_open_file), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
                } else {
                    Toast.makeText(DashboardActivity.this, getString(R.string.image_saved_confirmation), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Sharing passes the same stored image URI to the chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                startActivity(Intent.createChooser(share, ""));
            }
        }
    }
}
