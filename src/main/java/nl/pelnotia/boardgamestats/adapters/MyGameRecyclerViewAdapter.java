/*
 * Binds a list of board games to a RecyclerView in three display modes: a compact row, an expanded
 * row whose extra lines are switched on by keys in a JSON settings object, and a grid row of three
 * or five cover cells. Items arrive through setValues, which splits expansions from other games
 * and passes only the non-expansions to the base adapter unless expansions are shown. A background
 * load of the fragment's wider game set feeds an extra "more results" row while a name filter
 * hides matches. The header row reports counts and loading progress and hosts the sort, randomize
 * and view-settings controls, whose handlers persist display flags in shared preferences keyed by
 * the selected group name. The label helpers turn stored game fields into the text that the row
 * and grid binding methods place beside each cover.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.BggEntity;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.GameViewOptionsFragment;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.fragments.GamesSortDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.LegendFragment;
import nl.pelnotia.boardgamestats.fragments.NavFragment;
import nl.pelnotia.boardgamestats.fragments.RatingDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.fragments.ShareNineFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;
import nl.pelnotia.boardgamestats.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every item handed to this adapter is cast to Game in binding, filtering and sharing code, so
 * only Game instances may be passed in.
 */
public class MyGameRecyclerViewAdapter extends MultipleSelectableRecyclerViewAdapter implements NavFragment.MultipleSelectableAdapter {

    /**
     * Checked together with the selection flags: while selecting in mapping or multiple-select
     * mode, the randomize button is hidden and the empty-state text speaks of criteria instead of
     * adding games.
     */
    private boolean mIsMapping;
    /**
     * Refreshed from AppUtils.hasTagging in updateViewSettings and setValues; when false, rows get
     * an empty tag list and show no tag count or tag chips.
     */
    private boolean taggingActive;

    /**
     * The owning games fragment, resolved in updateViewSettings when the list fragment is a
     * GamesFragment and left null otherwise. Header, empty-state and label code call it directly,
     * so those paths expect a GamesFragment owner.
     */
    private GamesFragment mCallingFragment;
    /**
     * When true, the constructor shows expansions whatever the stored per-group preference says,
     * without saving that choice.
     */
    private boolean turnOnExpansions;
    /**
     * Whether expansions are passed on to the base adapter; persisted per group under the
     * gamesListShowExpansions key and flipped by toggleExpansions.
     */
    private boolean showExpansions;
    /**
     * Global preference; the personal rating hexagon in expanded rows appears only when this and
     * the myRating view setting are both true.
     */
    private boolean enableRatings;

    /**
     * Wider game set supplied by the fragment and loaded off the main thread. It stays null until
     * loaded or after resetAllRelevantGames; an empty list means the user has no games at all,
     * which getEmptyTitle and getEmptyText treat differently from null.
     */
    private List<Game> allRelevantGames;
    private DataLoader dataLoader;
    /**
     * Guards loadAllRelevantGames so that at most one background load is in flight; cleared when
     * the result is delivered.
     */
    boolean loadingAllRelevantGames;

    /**
     * View type of the extra row that reports matches outside the current list or hidden
     * expansions.
     */
    private static final int TYPE_MORE_RESULTS = 10;
    /**
     * Recomputed on every getItemCount call, so getItem and getItemViewType read the value left by
     * the most recent count.
     */
    private boolean hasMoreResultsItem = false;
    /**
     * Number of games in allRelevantGames that match the current name filter; 0 when that set has
     * not been loaded.
     */
    private int filteredAllRelevantGamesCount = 0;
    /**
     * Expansions matching the name filter, or all expansions without a filter. Written by
     * getGameCountString and read when the more-results row is bound, to tell whether the extra
     * matches are just hidden expansions.
     */
    private int visibleExpansionsCount = 0;

    /**
     * Captured from the header in setHeaderViewDetails so setProgressBarVisibility can show or
     * hide it later; null until a header has been bound.
     */
    private ProgressBar gameLoadProgressBar;
    /**
     * Global preference that picks the scaling variants of the compact and large row layouts in
     * onCreateItemViewHolder.
     */
    private boolean smartTextScaling;
    /**
     * Grid-only display flags, persisted per group and edited through the view options dialog or
     * handleUpdateViewSettings.
     */
    private boolean gridHideGameName;
    private boolean gridHidePlayCount;
    private boolean gridHideContextualInfo;
    private boolean gridShowCollectionStatus;

    /**
     * Compact-row flags: type icon and collection status visibility, persisted per group; expanded
     * rows read the matching keys of viewSettings instead.
     */
    private boolean hideGameType;
    private boolean hideCollectionStatus;
    /**
     * useLargeCells and useFlexibleCells are set to the same value by updateViewSettings,
     * handleUpdateViewSettings and the compact and expanded menu items; the large-images menu
     * toggle changes only useLargeCells.
     */
    private boolean useLargeCells;
    private boolean useFlexibleCells;
    /**
     * When true, each adapter row holds itemGroupSize games and is bound through
     * GamesGridViewHolder instead of a single-game row.
     */
    private boolean useGridView;
    /**
     * Expanded-row settings as boolean keys such as tags, rating, designers or
     * combineStatusAndTags. optBoolean returns false for an absent key, so each optional line
     * appears only when its key is explicitly true.
     */
    private JSONObject viewSettings;
    /**
     * Orientation that was requested before the share-nine screen opened; updateItems restores it
     * on Android O and clears it.
     */
    private Integer savedOrientation;
    /**
     * Last bound header, kept so updateHeader can refresh counts and progress when BGG details
     * arrive without a full rebind.
     */
    private SelectableRecyclerViewAdapter.HeaderViewHolder headerViewHolder;

    /**
     * Parses collection modification dates stored as eight digits, year then month then day;
     * Locale.US keeps digit parsing independent of the device locale.
     */
    final SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Configured in the constructor to print exactly one fractional digit for BGG and personal
     * ratings.
     */
    private DecimalFormat ratingFormatter;
    /**
     * Detail-pane width refreshed on view-settings and item updates; list rows narrower than 380
     * drop the first/last play wording and show only the relative date.
     */
    private int screenWidth;
    /**
     * Display density used to turn dp sizes into pixels for views built in code, e.g. 16dp at
     * density 3 gives 48 px.
     */
    private float densityMultiplier;

    /**
     * Unfiltered items from the last setValues call, kept so toggleExpansions can re-split them
     * without asking the fragment again.
     */
    private ArrayList<DataClass> currentGames;
    /**
     * Expansions found in the last setValues call; kept even while hidden so the header can report
     * how many are hidden and hiddenExpansions can return their count.
     */
    private ArrayList<DataClass> expansions;
    /**
     * Subset of expansions matching the current name filter, rebuilt by applyNameFilter.
     */
    private ArrayList<DataClass> expansionsFilteredOnName;
    private SelectableListFragment fragment;
    /**
     * Whether the alphabetic side index is visible; grid rows then show a spacer so their cells do
     * not sit under it.
     */
    private boolean sideIndexVisible;
    /**
     * Placeholder background shown behind a grid cover until the image callback replaces it with a
     * colour derived from the cover or the game.
     */
    private int groupBackgroundColor;

    /**
     * Hexagon view and game of the open rating dropdown. showRatingDropdown sets both; onSetRating
     * clears them once a value is stored, after which further calls are ignored.
     */
    private View currentRatingHex;
    private Game currentRatedGame;

    /**
     * Stores the flags, reads the rating and expansion preferences and the screen density, and
     * ends with updateViewSettings, which resolves mCallingFragment and loads the per-group
     * display flags before any row is created.
     */
    public MyGameRecyclerViewAdapter(Activity activity, ArrayList<? extends DataClass> mValues, SelectableListFragment.OnSelectableListFragmentInteractionListener mListener, SelectableListFragment fragment, boolean useAsHeightDependency, ArrayList<Long> otherSelectedIds, boolean isMultipleSelect, boolean mIsMapping, boolean showSimpleBackButtonIfSelecting, boolean turnOnExpansions) {
        super(activity, mValues, Game.class, mListener, fragment, useAsHeightDependency, otherSelectedIds, isMultipleSelect, showSimpleBackButtonIfSelecting);

        this.fragment = fragment;
        this.mIsMapping = mIsMapping;
        this.taggingActive = AppUtils.hasTagging(activity);
        this.turnOnExpansions = turnOnExpansions;
        dataLoader = AppUtils.getDataLoader(this.activity);

        this.enableRatings = AppUtils.getSharedPreferenceBool(activity, "EnableRatings", false);
        // The pattern alone would print 7 as 7; the fixed fraction digits make it 7.0 and keep one
        // decimal for every rating.
        this.ratingFormatter = new DecimalFormat("#.#");
        ratingFormatter.setMinimumFractionDigits(1);
        ratingFormatter.setMaximumFractionDigits(1);

        String groupName = mCallingFragment == null ? "" :
                mCallingFragment.getSelectedGameCollectionGroupName();
        this.showExpansions = AppUtils.getSharedPreferenceBool(this.activity, "gamesListShowExpansions-" + groupName, true);
        // An explicit request to show expansions wins over the stored preference for this adapter
        // only; nothing is written back.
        if (turnOnExpansions) {
            this.showExpansions = true;
        }

        // Density drives the hand-built icon sizes and margins in addExtraLine and the indent
        // passed to setIndentWithAnimation.
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityMultiplier = metrics.density;

        groupBackgroundColor = ContextCompat.getColor(activity, R.color.groupBackground);

        updateViewSettings();
    }

    /**
     * Appends one icon-and-text line to a column of an expanded row. Null text adds nothing and
     * returns false; any other text returns true, and callers count those results to decide when
     * further lines move to the wide column. A drawable of 0 gives a text-only line.
     */
    private boolean addExtraLine(LinearLayout infoColumn, String text, int drawable) {
        if (text == null) {
            return false;
        }
        LinearLayout rowLayout = new LinearLayout(activity);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        if (drawable != 0) {
            // The icon shares a RelativeLayout with an invisible one-letter text in the subtitle
            // style, so the box takes the height of one text line and the icon is centred on it
            // whatever the font scale.
            RelativeLayout imageWithInvisibleTextBox = new RelativeLayout((activity));

            // 1: add a text box with the fixed height to the relative layout, to set the height
            TextView invisibleTextView = new TextView(activity);
            invisibleTextView.setTextAppearance(activity, R.style.ListItemSubTitle); // this style changes the height
            invisibleTextView.setText("B");
            invisibleTextView.setVisibility(View.INVISIBLE);
            imageWithInvisibleTextBox.addView(invisibleTextView);

            RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams)invisibleTextView.getLayoutParams();
            textViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            invisibleTextView.setLayoutParams(textViewParams);

            // 2: Add image
            ImageView icon = new ImageView(activity);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Drawable mDrawable = ContextCompat.getDrawable(activity, drawable);
            icon.setImageDrawable(mDrawable);
            imageWithInvisibleTextBox.addView(icon);

            rowLayout.addView(imageWithInvisibleTextBox);

            RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams)icon.getLayoutParams();
            // Fixed 16dp icon: at density 2.5 that is (int)40.0, 40 px. The top margin of 2dp
            // nudges it down and the 6dp end margin separates it from the text.
            imageLayoutParams.width = (int)(16 * densityMultiplier);
            imageLayoutParams.height = (int)(16 * densityMultiplier);
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageLayoutParams.setMargins(0, (int)(2 * densityMultiplier), (int)(6 * densityMultiplier), 0);

            icon.setLayoutParams(imageLayoutParams);
        }

        TextView textView = new TextView(activity);
        textView.setTextAppearance(activity, R.style.ListItemSubTitle);
        textView.setText(text);
        rowLayout.addView(textView);

        infoColumn.addView(rowLayout);
        // Layout params are only present after addView, so the 2dp bottom spacing between lines is
        // applied once the row is attached to the column.
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(rowLayout.getLayoutParams());
        rowLayoutParams.setMargins(0,0,0,(int)(2 * densityMultiplier));
        rowLayout.setLayoutParams(rowLayoutParams);

        return true;
    }

    /**
     * Turns BGG entity ids joined by the full-width solidus into one line of entity names joined
     * by a non-breaking space and a bar. Blank ids and ids not found for the collection are
     * dropped; if none resolve, or the field is null or empty, nothing is added and false is
     * returned. Example: "12／／34" with only 12 found gives the name of 12 alone. A non-blank id
     * that is not an integer makes parseInt throw.
     */
    private boolean addExtraLineForList(LinearLayout infoColumn, Game game, String listFieldValue, String collectionName, int drawable) {
        if (listFieldValue != null && !listFieldValue.isEmpty()) {
            String[] ids = listFieldValue.split("／");

            List<BggEntity> bggs = new ArrayList<>();

            for (String id : ids) {
                if (id.isBlank()) {
                    continue;
                }
                BggEntity bgg = dataLoader.getBggEntity(Integer.parseInt(id), collectionName);
                if (bgg != null) {
                    bggs.add(bgg);
                }
            }

            StringBuilder builder = new StringBuilder();
            for (BggEntity bgg : bggs) {
                if (builder.length() > 0) {
                    builder.append("\u00a0| ");
                }
                builder.append(bgg.getObjectName());
            }

            if (builder.length() == 0) {
                return false;
            }

            return addExtraLine(infoColumn, builder.toString(), drawable);
        }
        return false;
    }

    /**
     * Builds the header count text as games, expansions in brackets, then the selection count and
     * a status suffix. Counts come from mValues, which already lacks expansions when they are
     * hidden. As side effects it dims and disables the randomize button when no games are shown
     * and stores visibleExpansionsCount, which the more-results row reads.
     */
    private String getGameCountString(boolean includeProgress, ImageButton randomizeButton, Float progress) {
        int gameCount = mValues.size();
        int expansionsCount = expansions.size();
        // Without a name filter every value is shown; with one, only the matches in
        // mValuesFilteredOnName count as shown.
        int shownGameCount = nameFilter == null ? mValues.size() : mValuesFilteredOnName.size();
        if (randomizeButton != null) {
            randomizeButton.setEnabled(shownGameCount > 0);
            randomizeButton.setAlpha(shownGameCount > 0 ? 1.0f : 0.5f);
        }
        visibleExpansionsCount = nameFilter == null ? expansionsCount : expansionsFilteredOnName.size();

        String statusString = "";

        if (includeProgress) {
            // Progress below 1 means BGG details are still loading; this message has priority over
            // the sync and queue messages.
            if (progress != null && progress < 1) {
                statusString = " – " + String.format(activity.getString(R.string.updating_details_for_n_games), mCallingFragment.getTotalToLoadCount());
            }

            if (statusString.isEmpty()) {
                // Changes found by the quick scan are mentioned only when sync is on but not
                // automatic, since automatic sync applies them itself.
                if (AppUtils.getBggCollectionSyncer().isSyncEnabled() && !AppUtils.getBggCollectionSyncer().shouldSyncChangesAutomatically() && AppUtils.getBggCollectionSyncer().quickScanFoundChanges()) {
                    statusString = " – " + activity.getString(R.string.label_changes_found_on_bgg);
                }
                // A queue of more than ten pending detail requests replaces the sync message; ten
                // or fewer is not reported.
                if (AppUtils.getBggXmlQueuer().queueSize() > 10) {
                    statusString = " – " + String.format(activity.getString(R.string.label_loading_x_details), AppUtils.getBggXmlQueuer().queueSize());
                }
            }
        }

        String expansionsString;
        if (showExpansions) {
            expansionsString = expansionsCount == 1 ? activity.getString(R.string.label_count_expansions_shown_singular) : String.format(activity.getString(R.string.label_count_expansions_shown_plural), expansionsCount);
        } else {
            expansionsString = expansionsCount == 1 ? activity.getString(R.string.label_count_expansions_hidden_singular) : String.format(activity.getString(R.string.label_count_expansions_hidden_plural), expansionsCount);
        }

        String gamesAndExpansionsStrings;
        // Plain totals when the name filter hides nothing; otherwise the "shown of total" forms
        // are used, e.g. 3 of 12 games and 1 of 4 expansions, or the number of matching expansions
        // that are hidden.
        if (gameCount == shownGameCount && expansionsCount == visibleExpansionsCount) {
            gamesAndExpansionsStrings = String.format(activity.getString(gameCount == 1 ? R.string.label_count_game_singular : R.string.label_count_game_plural), gameCount);
        } else {
            gamesAndExpansionsStrings = String.format(activity.getString(gameCount == 1 ? R.string.label_count_of_count_game_singular : R.string.label_count_of_count_game_plural), shownGameCount, gameCount);
            if (showExpansions) {
                expansionsString = expansionsCount == 1 ? String.format(activity.getString(R.string.label_n_of_1_expansion), visibleExpansionsCount) : String.format(activity.getString(R.string.label_m_of_n_expansions), visibleExpansionsCount, expansionsCount);
            } else {
                expansionsString = visibleExpansionsCount == 1 ? activity.getString(R.string.label_1_found_expansion_hidden) : String.format(activity.getString(R.string.label_n_found_expansions_hidden), visibleExpansionsCount);
            }
        }
        String selectionString = "";
        // The selection count is added only while editing and when the editing set exists.
        if (isEditing() && getEditingItems() != null) {
            selectionString = String.format(activity.getString(R.string.label_count_selected), getEditingItems().size());
        }
        // Positional placeholders keep the four parts in a fixed order; the status part is left
        // out when includeProgress is false, as in the header info dialog.
        return String.format("%1$s (%2$s)%3$s%4$s", gamesAndExpansionsStrings, expansionsString, selectionString, includeProgress ? statusString : "");
    }

    /**
     * Chooses a game's secondary texts. The left text follows the current sort (date, price,
     * player count, weight, rating, rank) and the right text carries the play count in list rows.
     * A sort value is skipped when an expanded row already shows it as its own line. Labels for
     * active filter rules that are not shown elsewhere may then replace the left text. Grid cells
     * use only the left text.
     */
    private Pair<String, String> getLeftRightLabel(Game game, boolean forGrid) {
        AppUtils.SortOption sortMode = mSelectableListFragment.currentSort();

        String leftText = "";
        String rightText = "";

        // The year goes right in list rows and left in grid cells; a missing or non-positive year
        // shows "-".
        if (sortMode == AppUtils.SortOption.PUBLICATION_YEAR && (!useFlexibleCells || !viewSettings.optBoolean("yearPublished"))) {
            rightText = labelForYear(game);
            if (rightText == null) {
                rightText = "-";
            }
            if (forGrid) {
                leftText = rightText;
            }
        } else {
            // List rows carry the play count on the right for every sort except the year sort; the
            // year sort still reaches the play-date branch below for its left text.
            if (!forGrid) {
                rightText = labelForPlayCount(game);
            }
        }
        if (sortMode == AppUtils.SortOption.MODIFICATION_DATE) {
            leftText = labelForLastCollectionChange(game);
        } else if (sortMode == AppUtils.SortOption.ACQUISITION_DATE) {
            leftText = labelForAcquisitionDate(game);
        } else if (sortMode == AppUtils.SortOption.PURCHASE_PRICE) {
            leftText = labelForPurchasePrice(game);
            if (leftText == null) {
                leftText = "-";
            }
        } else if (sortMode == AppUtils.SortOption.PLAYING_TIME && (!useFlexibleCells || !viewSettings.optBoolean("playingTime"))) {
            leftText = labelForPlayingTime(game);
        } else if ((sortMode == AppUtils.SortOption.PLAYER_COUNT_OFFICIAL && (!useFlexibleCells || !viewSettings.optBoolean("playerCountOfficial")))
                || (sortMode == AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED && (!useFlexibleCells || !viewSettings.optBoolean("playerCountRecommended")))
                || (sortMode == AppUtils.SortOption.PLAYER_COUNT_BEST && (!useFlexibleCells || !viewSettings.optBoolean("playerCountBest")))) {

            // Picks the min/max pair of the sorted player-count kind: the game's own official
            // values, BGG's recommended range or BGG's best range.
            Integer minCount = sortMode == AppUtils.SortOption.PLAYER_COUNT_OFFICIAL ? game.getMinPlayerCount() : (sortMode == AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED ? game.getBgg_playersRecMin() : game.getBgg_playersBestMin());
            Integer maxCount = sortMode == AppUtils.SortOption.PLAYER_COUNT_OFFICIAL ? game.getMaxPlayerCount() : (sortMode == AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED ? game.getBgg_playersRecMax() : game.getBgg_playersBestMax());
            // Official counts differing from BGG's official ones mean the user edited them, and
            // the kind is then labelled custom; e.g. a min of 2 against BGG's 1 gives custom.
            boolean userDefined = sortMode == AppUtils.SortOption.PLAYER_COUNT_OFFICIAL && (
                    (game.getMinPlayerCount() != null && !game.getMinPlayerCount().equals(game.getBgg_playersOfficialMin())) ||
                            (game.getMaxPlayerCount() != null && !game.getMaxPlayerCount().equals(game.getBgg_playersOfficialMax()))
            );
            String title = activity.getString(sortMode == AppUtils.SortOption.PLAYER_COUNT_OFFICIAL ? (userDefined ? R.string.choice_custom : R.string.filter_type_official) : (sortMode == AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED ? R.string.filter_type_recommended : R.string.filter_type_best)).toLowerCase();

            leftText = labelForPlayerCount(minCount, maxCount, title);
        } else if (sortMode == AppUtils.SortOption.WEIGHT && (!useFlexibleCells || !viewSettings.optBoolean("weight"))) {
            leftText = labelForWeight(game);
            if (leftText == null) {
                leftText = "-";
            }
        } else if (sortMode == AppUtils.SortOption.RATING && (!useFlexibleCells || !viewSettings.optBoolean("rating"))) {
            // The average is stored scaled by 100000: 745000 becomes 7.45 and is rounded half-up
            // to one place, 7.5. Null or 0 shows "-".
            if (game.getBgg_ratingAverage() != null && game.getBgg_ratingAverage() != 0) {
                BigDecimal ratingAverage = new BigDecimal(game.getBgg_ratingAverage()).divide(new BigDecimal(100000), 1, RoundingMode.HALF_UP);
                leftText = String.format("%1$s %2$s", activity.getString(R.string.rating_label), ratingFormatter.format(ratingAverage));
            } else {
                leftText = "-";
            }

        } else if (sortMode == AppUtils.SortOption.MY_RATING && (!useFlexibleCells || !viewSettings.optBoolean("myRating"))) {
            // My rating of null or zero shows "-"; otherwise a star and one decimal, e.g. ★ 8.0.
            BigDecimal myRating = game.gameForCopies().getMyRating();
            if (myRating != null && myRating.floatValue() != 0f) {
                leftText = String.format("%1$s %2$s", "★", ratingFormatter.format(myRating));
            } else {
                leftText = "-";
            }
        } else if (sortMode != AppUtils.SortOption.RANK || (useFlexibleCells && viewSettings.optBoolean("rank"))) {
            if (!forGrid) {
                if (game.getRealPlaysCount() > 0) {
                    Date playDate = sortMode == AppUtils.SortOption.FIRST_PLAY ? game.getFirstPlay() : game.getLastPlay();
                    // Narrow detail panes (below 380) get just the relative date, without the
                    // first or last play wording.
                    if (screenWidth < 380) {
                        leftText = AppUtils.formatRelativeDate(activity, playDate, false);
                    } else {
                        leftText = String.format(activity.getString(sortMode == AppUtils.SortOption.FIRST_PLAY ? R.string.first_play_label_date : R.string.label_last_play), AppUtils.formatRelativeDate(activity, playDate, false));
                    }
                } else if (game.markedPlayed()) {
                    leftText = fragment.getString(R.string.played);
                } else {
                    leftText = fragment.getString(R.string.no_plays);
                }
            } else {
                // The grid view only shows a play date when sorting on play dates
                if (forGrid && (sortMode == AppUtils.SortOption.FIRST_PLAY || sortMode == AppUtils.SortOption.RECENT_PLAY)) {
                    // Grid cells show a play date only for the two play-date sorts; a game without
                    // that date but marked played shows played, else the left text stays empty.
                    Date playDate = sortMode == AppUtils.SortOption.FIRST_PLAY ? game.getFirstPlay() : game.getLastPlay();
                    if (playDate != null) {
                        leftText = AppUtils.formatRelativeDate(activity, playDate, false);
                    } else if (game.markedPlayed()) {
                        leftText = fragment.getString(R.string.played);
                    }
                }
            }
        } else {
            // A missing or zero rank shows "-".
            leftText = labelForRank(game);
            if (leftText == null) {
                leftText = "-";
            }
        }

        // Create contextual filter labels

        FilterDefinition filter = mCallingFragment.getActiveFilter();

        // Each flag is true when the active filter has the matching rule and it currently
        // restricts results; together they decide which contextual labels may be built below.
        boolean playerCountRuleActive = filter != null && (filter.getPlayerCountRule() != null && filter.getPlayerCountRule().getSupportedPlayerCounts() != null && !filter.getPlayerCountRule().getSupportedPlayerCounts().isEmpty());
        playerCountRuleActive = playerCountRuleActive || (filter != null && (filter.getPublishedPlayerCountRule() != null && filter.getPublishedPlayerCountRule().isEnabled() && filter.getPublishedPlayerCountRule().isActive()));
        boolean recommendedPlayerCountRuleActive = filter != null && (filter.getRecommendedPlayerCountRule() != null && filter.getRecommendedPlayerCountRule().isEnabled() && filter.getRecommendedPlayerCountRule().isActive());
        boolean bestPlayerCountRuleActive = filter != null && (filter.getBestPlayerCountRule() != null && filter.getBestPlayerCountRule().isEnabled() && filter.getBestPlayerCountRule().isActive());
        boolean playTimeRuleActive = filter != null && (filter.getPlayTimeRule() != null);
        boolean minAgeOfficialRuleActive = filter != null && (filter.getAgeRule() != null);
        minAgeOfficialRuleActive = minAgeOfficialRuleActive || (filter != null && (filter.getBggMinAgeRule() != null && filter.getBggMinAgeRule().isActive() && filter.getBggMinAgeRule().getFilterType() == FilterRuleBggMinAge.MinAgeFilterType.official));
        boolean minAgeCommunityRuleActive = filter != null && (filter.getBggMinAgeRule() != null && filter.getBggMinAgeRule().isActive() && filter.getBggMinAgeRule().getFilterType() == FilterRuleBggMinAge.MinAgeFilterType.community);
        boolean ratingActive = filter != null && (filter.getBggRatingRule() != null && filter.getBggRatingRule().ratingFilterActive());
        boolean myRatingActive = filter != null && (filter.getBggRatingRule() != null && filter.getBggRatingRule().myRatingFilterActive());
        boolean rankActive = filter != null && (filter.getBggRatingRule() != null && filter.getBggRatingRule().rankFilterActive());


        // true when every active rule is already shown in its own flexible cell line
        boolean ruleMatch =
                (!playerCountRuleActive || (useFlexibleCells && viewSettings.optBoolean("playerCountOfficial")))
                        && (!recommendedPlayerCountRuleActive || (useFlexibleCells && viewSettings.optBoolean("playerCountRecommended")))
                        && (!bestPlayerCountRuleActive || (useFlexibleCells && viewSettings.optBoolean("playerCountBest")))
                        && (!playTimeRuleActive || (useFlexibleCells && viewSettings.optBoolean("playingTime")))
                        && (!minAgeOfficialRuleActive || (useFlexibleCells && viewSettings.optBoolean("minAgeOfficial")))
                        && (!minAgeCommunityRuleActive || (useFlexibleCells && viewSettings.optBoolean("minAgeCommunity")))

                        && (!ratingActive || (useFlexibleCells && viewSettings.optBoolean("rating")))
                        && (!myRatingActive || (useFlexibleCells && viewSettings.optBoolean("myRating")))
                        && (!rankActive || (useFlexibleCells && viewSettings.optBoolean("rank")))
        ;

        if (!ruleMatch) {
            activity.getString(R.string.any_inline);
            StringBuilder builder = new StringBuilder();

            // Labels are appended in a fixed order (playing time, official, recommended and best
            // player counts, ages, ratings, rank) and joined with ", ". A rule whose game value is
            // missing adds nothing.
            if (playTimeRuleActive && (!useFlexibleCells || !viewSettings.optBoolean("playingTime"))) {
                if (game.getMinPlayTime() != null && game.getMinPlayTime() != 0) {
                    builder.append(labelForPlayingTime(game));
                }
            }

            if (playerCountRuleActive && (!useFlexibleCells || !viewSettings.optBoolean("playerCountOfficial"))) {
                if (game.getMinPlayerCount() != null && game.getMinPlayerCount() != 0) {
                    // Same custom-versus-official test as for the player-count sort; the kind is
                    // named only in expanded rows, compact rows show the bare count.
                    boolean userDefined = (game.getMinPlayerCount() != null && !game.getMinPlayerCount().equals(game.getBgg_playersOfficialMin()))
                            || (game.getMaxPlayerCount() != null && !game.getMaxPlayerCount().equals(game.getBgg_playersOfficialMax()));
                    String type = useFlexibleCells ? activity.getString(userDefined ? R.string.choice_custom : R.string.filter_type_official).toLowerCase() : null;
                    String label = labelForPlayerCount(game.getMinPlayerCount(), game.getMaxPlayerCount(),type);
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(label);
                }
            }

            if (recommendedPlayerCountRuleActive && (!useFlexibleCells || !viewSettings.optBoolean("playerCountRecommended"))) {
                if (game.getBgg_playersRecMin() != null && game.getBgg_playersRecMin() != 0) {
                    String label = labelForPlayerCount(game.getBgg_playersRecMin(), game.getBgg_playersRecMax(), activity.getString(R.string.filter_type_recommended).toLowerCase());
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(label);
                }
            }

            if (bestPlayerCountRuleActive && (!useFlexibleCells || !viewSettings.optBoolean("playerCountBest"))) {
                if (game.getBgg_playersBestMin()!= null && game.getBgg_playersBestMin() != 0) {
                    String label = labelForPlayerCount(game.getBgg_playersBestMin(), game.getBgg_playersBestMax(), activity.getString(R.string.filter_type_best).toLowerCase());
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(label);
                }
            }

            if (minAgeOfficialRuleActive && (!useFlexibleCells || !viewSettings.optBoolean("minAgeOfficial"))) {
                // A missing or zero age reports any age rather than being left out.
                String label = game.getMinAge() == null || game.getMinAge() == 0 ? activity.getString(R.string.any_age_inline) : String.format(activity.getString(R.string.ages_n_plus_inline), game.getMinAge());
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(label);
            }

            if (minAgeCommunityRuleActive && (!useFlexibleCells || !viewSettings.optBoolean("minAgeCommunity"))) {
                String addendum = String.format(" (%1$s)", activity.getString(R.string.filter_type_community).toLowerCase());
                // The community poll age gets the community kind appended in brackets, so it can
                // be told apart from the official age when both rules are active.
                String label = game.getBgg_minAgePoll() == null || game.getBgg_minAgePoll() == 0 ? activity.getString(R.string.any_age_inline) + addendum : String.format(activity.getString(R.string.ages_n_plus_inline), game.getBgg_minAgePoll()) + addendum;
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(label);
            }

            if (ratingActive && (!useFlexibleCells || !viewSettings.optBoolean("rating"))) {
                if (game.getBgg_ratingAverage() != null && game.getBgg_ratingAverage() > 0) {
                    // Same scaling as the rating sort label, but a rating of zero or less is left
                    // out here instead of showing "-".
                    BigDecimal ratingAverage = new BigDecimal(game.getBgg_ratingAverage()).divide(new BigDecimal(100000), 1, RoundingMode.HALF_UP);
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(String.format("%1$s %2$s", activity.getString(R.string.rating_label), ratingFormatter.format(ratingAverage)));
                }
            }

            if (myRatingActive && (!useFlexibleCells || !viewSettings.optBoolean("myRating"))) {
                BigDecimal myRating = game.gameForCopies().getMyRating();
                if (myRating != null && myRating.floatValue() > 0f) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(String.format("%1$s %2$s", "★", ratingFormatter.format(myRating)));
                }
            }

            if (rankActive && (!useFlexibleCells || !viewSettings.optBoolean("rank"))) {
                String label = labelForRank(game);
                if (label != null) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(label == null ? "-" : label);
                }
            }

            // In grid cells the filter labels replace the left text only when there are any. In
            // list rows they replace it as well, and for the two play-date sorts the play date
            // moves to the right side in place of the play count.
            if (forGrid && builder.length() > 0) {
                leftText = builder.toString();
            } else {
                if (builder.length() > 0) {
                    if (sortMode == AppUtils.SortOption.RECENT_PLAY || sortMode == AppUtils.SortOption.FIRST_PLAY) {
                        rightText = leftText;
                    }
                    leftText = builder.toString();
                }
            }
        }

        // Grid cells drop a prefix that ends in ": " and keep only the second segment, e.g. "Rank:
        // 12" becomes "12".
        if (forGrid && leftText.contains(": ")) {
            String[] parts = leftText.split(": ");
            if (parts.length > 1) {
                leftText = parts[1];
            }
        }

        return new Pair<>(leftText, rightText);
    }

    /**
     * Treats the list as wide when its usable width exceeds 550dp; callers then use five grid
     * columns instead of three.
     */
    private boolean isLandscape()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A density of 0 is replaced by 1 so the division cannot fail.
        float dpWidth = metrics.widthPixels / (metrics.density == 0 ? 1 : metrics.density);

        // A locked drawer takes part of the screen, so its width is subtracted. Example: 1200 px
        // at density 2 is 600dp; minus a 150dp drawer gives 450dp, so not wide.
        if (AppUtils.isDrawerIsLocked()) {
            dpWidth -= activity.getResources().getDimension(R.dimen.drawerWidth) / (metrics.density == 0 ? 1 : metrics.density);
        }

        return dpWidth > 550;
    }

    /**
     * Uses the latest acquisition date across the game's copies; a missing date still yields the
     * acquired label, filled with the not-set text.
     */
    private String labelForAcquisitionDate(Game game) {
        Date date = game.gameForCopies().getLastAcquisitionDate();
        String unknownString = activity.getString(R.string.not_set);
        String dateString = date != null ? AppUtils.formatRelativeDate(activity, date,false) : unknownString;
        return String.format(activity.getString(R.string.label_acquired), dateString);
    }

    /**
     * Null or blank notes give null, so no notes line is added. One pass turns each pair of
     * newlines into one, e.g. four become two. Text longer than 1000 characters is cut there and
     * gets an ellipsis.
     */
    private String labelForGameNotes(Game game) {
        if (game.getNotes() == null || game.getNotes().trim().isEmpty()) {
            return null;
        } else {
            String returnValue = game.getNotes().replace("\n\n", "\n");
            if (returnValue.length() > 1000) {
                returnValue = returnValue.substring(0, 1000) + "…";
            }
            return returnValue;
        }
    }

    /**
     * Lists every BGG subdomain in which the game has a positive rank, in the order of the two
     * parallel arrays, joined with a non-breaking space and a bar. Returns null when no rank is
     * positive, so no classification line is added.
     */
    private String labelForGameTypes(Game game) {
        StringBuilder builder = new StringBuilder();
        int[] ids = new int[] {
                R.string.game_type_abstract,
                R.string.game_type_children,
                R.string.game_type_customizable,
                R.string.game_type_family,
                R.string.game_type_party,
                R.string.game_type_strategy,
                R.string.game_type_thematic,
                R.string.game_type_wargame
        };

        Integer[] ranks = new Integer[]{
                game.getBgg_rankAbstract(),
                game.getBgg_rankChildren(),
                game.getBgg_rankCustomizable(),
                game.getBgg_rankFamily(),
                game.getBgg_rankParty(),
                game.getBgg_rankStrategy(),
                game.getBgg_rankThematic(),
                game.getBgg_rankWargame()
        };

        // 8 is the length of both arrays; a new type needs an entry at the same index in each.
        for (int i = 0; i < 8; i++) {
            Integer rank = ranks[i];
            if (rank == null || rank <= 0) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append("\u00a0| ");
            }

            builder.append(activity.getString(ids[i]));
        }

        if (builder.length() == 0) {
            return null;
        }

        return builder.toString();
    }

    /**
     * Returns the last-modification label with a relative date. A null date or an unparseable
     * value both give the never text.
     */
    private String labelForLastCollectionChange(Game game) {
        String unknownString = activity.getString(R.string.never);

        if (game.getLastCollectionStatusModDate() != null) {
            try {
                Date modDate = ymdFormat.parse(game.gameForCopies().getLastCollectionStatusModDate());
                return String.format(activity.getString(R.string.label_last_modification), AppUtils.formatRelativeDate(activity, modDate, false));
            } catch (Exception e) {
                return unknownString;
            }
        } else {
            return unknownString;
        }
    }

    /**
     * Formats e.g. 12 with source Official as "12+ (official)"; null or 0 gives null so no line is
     * added.
     */
    private String labelForMinAgeWithSource(Integer minimumAge, String source) {
        if (minimumAge == null || minimumAge == 0) {
            return null;
        } else {
            return String.format("%1$d+ (%2$s)", minimumAge, source.toLowerCase());
        }
    }

    /**
     * Zero or null plays give the played text for games marked played and an empty string
     * otherwise; 1 and more use the singular or plural play label.
     */
    private String labelForPlayCount(Game game) {
        Integer playCount = game.getPlayCount();
        String playsString = "";
        if (playCount == null || playCount == 0) {
            if (game.markedPlayed()) {
                playsString = activity.getString(R.string.played);
            }
        } else {
            playsString = String.format(activity.getString(playCount == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), playCount);
        }
        return playsString;
    }

    /**
     * Both bounds null give any; equal bounds give a single count, with 0 meaning any player count
     * and 1 the singular form. Otherwise a range is built where null or 0 reads any, e.g. 2 and 4
     * give the 2-to-4 form, 2 and null give 2 to any. A non-null type is appended in brackets in
     * lower case.
     */
    private String labelForPlayerCount(Integer minimum, Integer maximum, String type) {
        String text;
        if (minimum == null && maximum == null) {
            text = activity.getString(R.string.any);
        } else {
            if (minimum != null && minimum.equals(maximum)) {
                if (minimum == 0) {
                    text = activity.getString(R.string.any_player_count);
                } else {
                    text = String.format(activity.getString(minimum == 1 ? R.string.label_count_player_singular : R.string.label_count_player_plural), minimum);
                }
            } else {
                text = String.format(activity.getString(R.string.a_to_b_players), minimum == null || minimum == 0 ? activity.getString(R.string.any) : ""+minimum, maximum == null || maximum == 0 ? activity.getString(R.string.any) : ""+maximum);
            }
        }
        return type == null ? text : String.format("%1$s (%2$s)", text, type.toLowerCase());
    }

    /**
     * Either bound missing or 0 is shown as any, e.g. 30 and 0 give the range 30 to any minutes.
     */
    private String labelForPlayingTime(Game game) {
        Integer minimumTimeInMinutes = game.getMinPlayTime();
        Integer maximumTimeInMinutes = game.getMaxPlayTime();

        return String.format(activity.getString(R.string.a_to_b_mins), minimumTimeInMinutes == null || minimumTimeInMinutes == 0 ? activity.getString(R.string.any) : ""+minimumTimeInMinutes, maximumTimeInMinutes == null || maximumTimeInMinutes == 0 ? activity.getString(R.string.any) : ""+maximumTimeInMinutes);
    }

    /**
     * Total price across copies with exactly two decimals, after the price-paid label. A currency
     * code is used only when it is not empty, not the "other" choice, not MIX and accepted by
     * Currency.getInstance; otherwise a plain number is printed. A null total or price gives null.
     */
    private String labelForPurchasePrice(Game game) {
        Game.PriceAndCurrency priceAndCurrency = game.gameForCopies().getTotalPurchasePrice();
        if (priceAndCurrency != null && priceAndCurrency.price != null) {
            Currency currency = null;
            if (!AppUtils.isEmpty(priceAndCurrency.currency) && !priceAndCurrency.currency.equalsIgnoreCase(activity.getString(R.string.other)) && !priceAndCurrency.currency.equalsIgnoreCase("MIX")) {
                try {
                    currency = Currency.getInstance(priceAndCurrency.currency);
                } catch (Exception ignored) {
                }
            }

            // Both formatters follow the default locale; e.g. 12.5 with a valid code prints in
            // that locale's currency layout, and without one as 12.50.
            NumberFormat nf =  currency == null ? NumberFormat.getNumberInstance() : NumberFormat.getCurrencyInstance();
            if (currency != null) {
                nf.setCurrency(currency);
            }

            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            String priceAndCurrencyString = nf.format(priceAndCurrency.price);

            return activity.getString(R.string.price_paid_label) + " " + priceAndCurrencyString;
        } else {
            return null;
        }
    }

    /**
     * A null or zero rank yields null so callers can skip the line or show "-".
     */
    private String labelForRank(Game game) {
        if (game.getBgg_rank() == null || game.getBgg_rank() == 0) {
            return null;
        } else {
            return String.format("%1$s %2$s", activity.getString(R.string.rank_label), game.getBgg_rank());
        }
    }

    /**
     * Always returns text, never null: the scoring rule first, then cooperative and team markers,
     * each joined with a non-breaking space and a bar. A minimum of -1 points to win marks a game
     * without winners or losers and is followed by which direction of scores is better.
     */
    private String labelForScoringType(Game game) {
        StringBuilder builder = new StringBuilder();

        if (game.getNoPoints()) {
            builder.append(activity.getString(R.string.no_points_awarded));
        } else if (game.getMinPointsToWin() != null && game.getMinPointsToWin() == -1) {
            builder.append(activity.getString(R.string.no_winners_slash_losers));
            builder.append("\u00a0| ");
            if (game.getHighestScoreWins()) {
                builder.append(activity.getString(R.string.score_text_higher_scores_better));
            } else {
                builder.append(activity.getString(R.string.score_text_lower_scores_better));
            }
        } else if (game.getHighestScoreWins()) {
            builder.append(activity.getString(R.string.highest_score_wins));
        } else {
            builder.append(activity.getString(R.string.lowest_score_wins));
        }
        if (game.getCooperative()) {
            builder.append("\u00a0| ");
            builder.append(activity.getString(R.string.cooperative));
        }
        if (game.getUsesTeams()) {
            builder.append("\u00a0| ");
            builder.append(activity.getString(R.string.played_in_teams));
        }

        return builder.toString();
    }

    /**
     * Weight is stored scaled by 10000 and rounded half-up to two places, then banded at 1.5, 2.5,
     * 3.5 and 4.5. Example: 25612 gives 2.56, which is at least 2.5 and below 3.5, so the medium
     * text follows. Null or 0 gives null.
     */
    private String labelForWeight(Game game) {
        if (game.getBgg_weight() == null || game.getBgg_weight() == 0) {
            return null;
        } else {
            BigDecimal average = new BigDecimal(game.getBgg_weight()).divide(new BigDecimal(10000), 2, RoundingMode.HALF_UP);
            return String.format("%1$s / 5  (%2$s)", average, average.floatValue() < 1.5 ? activity.getString(R.string.game_complexity_light) : (average.floatValue() < 2.5 ? activity.getString(R.string.game_complexity_medium_light) : (average.floatValue() < 3.5 ? activity.getString(R.string.game_complexity_medium) : (average.floatValue() < 4.5 ? activity.getString(R.string.game_complexity_medium_heavy) : activity.getString(R.string.game_complexity_heavy)))));
        }
    }

    /**
     * A null or non-positive year yields null, so no year line is added and the year sort shows
     * "-".
     */
    private String labelForYear(Game game) {
        if (game.getBggYear() == null || game.getBggYear() <= 0) {
            return null;
        } else {
            return "" + game.getBggYear();
        }
    }

    /**
     * Loads the fragment's wider game set on the thread-pool executor and stores it on the main
     * thread in onPostExecute. A second call while a load is running returns at once. A null
     * result leaves allRelevantGames null, so the next setValues starts another load.
     */
    private void loadAllRelevantGames() {
        if (loadingAllRelevantGames) { return; }
        loadingAllRelevantGames = true;
        AsyncTask<String, Float, List<Game>> task = new AsyncTask<String, Float, List<Game>>() {
            @Override
            protected List<Game> doInBackground(String... params) {
                if (mCallingFragment != null) {
                    return mCallingFragment.getAllRelevantGames(false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Game> result) {
                allRelevantGames = result;
                loadingAllRelevantGames = false;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Flips and saves the per-group expansion flag, then reruns setValues on the last unfiltered
     * items so the base adapter gets the new set, and reapplies the name filter so filtered lists
     * and counts match it.
     */
    private void toggleExpansions() {
        String groupName = mSelectableListFragment instanceof GamesFragment ? ((GamesFragment)mSelectableListFragment).getSelectedGameCollectionGroupName() : "";
        showExpansions = !showExpansions;
        AppUtils.setSharedPreferenceBool(activity, "gamesListShowExpansions-" + groupName, showExpansions);
        setValues(currentGames);
        setNameFilter(nameFilter);
    }

    /**
     * Does nothing until a header has been bound once.
     */
    private void updateHeader() {
        if (headerViewHolder == null) { return; }
        setHeaderViewDetails(headerViewHolder);
    }

    /**
     * Reloads every per-group display flag from shared preferences; the group name comes from the
     * games fragment, or is empty without one. It also sets the grid group size and, when missing,
     * the expanded-row settings.
     */
    private void updateViewSettings() {
        this.screenWidth = AppUtils.getDetailScreenWidth(activity, false);

        if (this.mCallingFragment == null) {
            this.mCallingFragment = mSelectableListFragment instanceof GamesFragment ? (GamesFragment)mSelectableListFragment : null;
        }
        this.taggingActive = AppUtils.hasTagging(activity);

        String groupName = mCallingFragment == null ? "" : mCallingFragment.getSelectedGameCollectionGroupName();
        useLargeCells = AppUtils.getSharedPreferenceBool(activity, "gamesListUseLargeCells-" + groupName, false);
        useGridView = AppUtils.getSharedPreferenceBool(activity, "gamesListUseGridView-" + groupName, false);
        // Grid rows hold 5 games when the list is wide and 3 otherwise; list rows hold one game.
        itemGroupSize = useGridView ? (isLandscape() ? 5 : 3) : 1;
        useFlexibleCells = useLargeCells;
        hideGameType = AppUtils.getSharedPreferenceBool(activity, "gamesListHideGameType-" + groupName, false);
        hideCollectionStatus = AppUtils.getSharedPreferenceBool(activity, "gamesListHideCollectionStatus-" + groupName, false);
        smartTextScaling = AppUtils.getSharedPreferenceBool(activity, "GamesListSmartTextScaling", true);
        gridHideGameName = AppUtils.getSharedPreferenceBool(activity, "gamesListGridHideName-" + groupName, false);
        gridHidePlayCount = AppUtils.getSharedPreferenceBool(activity, "gamesListGridHidePlayCount-" + groupName, false);
        gridHideContextualInfo = AppUtils.getSharedPreferenceBool(activity, "gamesListGridHideContextualInfo-" + groupName, false);
        gridShowCollectionStatus = AppUtils.getSharedPreferenceBool(activity, "gamesListGridCollectionStatus-" + groupName, false);

        // A missing, empty or invalid JSON string falls back to defaults that show collection
        // status and tags combined on one line, with type icons unless they are hidden.
        String viewSettingsString = AppUtils.getSharedPreferenceString(activity,"gamesFlexibleListViewSettings-" + groupName, null);
        viewSettings = null;
        try {
            viewSettings = viewSettingsString == null || viewSettingsString.isEmpty() ? null : new JSONObject(viewSettingsString);
        } catch (JSONException ignored) {
        }
        if (viewSettings == null) {
            try {
                viewSettings = new JSONObject();
                viewSettings.put("gameTypeIcons", !hideGameType);
                viewSettings.put("combineStatusAndTags", true);
                viewSettings.put("tags", true);
                viewSettings.put("collectionStatus", true);
            } catch (JSONException e) {
                viewSettings = new JSONObject();
            }
        }
    }

    /**
     * Lets a search match a game by its BGG id: the text must equal the id's decimal string
     * exactly, so "13" matches id 13 but not 130. Games without a positive id never match here.
     */
    @Override
    protected boolean applyExtraFilter(DataClass item, String text) {
        boolean returnValue = false;
        if (item instanceof Game) {
            Game game = (Game)item;

            Integer bggId = game.getBggId();

            if (bggId != null && bggId > 0) {
                returnValue = text.equals("" + bggId);
            }
        }
        return returnValue;
    }

    /**
     * Besides the base filtering, filters the expansions list and counts matching games in the
     * wider set; that count decides whether the more-results row appears.
     */
    @Override
    protected void applyNameFilter(String text) {
        super.applyNameFilter(text);
        expansionsFilteredOnName = filterList(expansions, text);

        if (allRelevantGames == null) {
            filteredAllRelevantGamesCount = 0;
            return;
        }
        filteredAllRelevantGamesCount = filterList(allRelevantGames, text).size();
    }

    /**
     * Sorts listed here run from large to small by default; setSortButton compares the fragment's
     * reversed flag with this to choose the arrow.
     */
    @Override
    public boolean defaultSortLargeToSmallForSortMode(AppUtils.SortOption sortOption) {
        return Arrays.asList(
                AppUtils.SortOption.RECENT_PLAY,
                AppUtils.SortOption.MOST_PLAYS,
                AppUtils.SortOption.MODIFICATION_DATE,
                AppUtils.SortOption.PUBLICATION_YEAR,
                AppUtils.SortOption.FIRST_PLAY,
                AppUtils.SortOption.ACQUISITION_DATE
        ).contains(sortOption);
    }

    /**
     * While the fragment loads, no explanation is shown. When selecting for mapping or multiple
     * choice, nothing fit the criteria. Otherwise the text depends on whether the wider set is
     * known to be empty, meaning no games exist at all.
     */
    @Override
    protected String getEmptyText() {
        if (mCallingFragment.isLoading()) {
            return "";
        }
        if (mIsSelecting && (mIsMultipleSelect || mIsMapping)) {
            return activity.getString(R.string.no_games_fit_your_criteria);
        } else {
            if (allRelevantGames != null && allRelevantGames.size() <= 0) {
                if (mIsSelecting) {
                    return activity.getString(R.string.add_your_first_game_with_the_plus_button);
                } else {
                    return activity.getString(R.string.add_your_first_game_explanation);
                }
            } else {
                return activity.getString(R.string.you_can_add_a_game_with_the_plus_button_or_choose_another_group);
            }
        }
    }

    /**
     * Titles follow the same cases as getEmptyText, except that the criteria title needs multiple
     * select; a null wider set counts as this list being empty, not as no games.
     */
    @Override
    protected String getEmptyTitle() {
        if (mCallingFragment.isLoading()) {
            return activity.getString(R.string.loading_ellipsis);
        }
        if (mIsSelecting && mIsMultipleSelect) {
            return activity.getString(R.string.no_games_found);
        } else {
            if (allRelevantGames != null && allRelevantGames.size() <= 0) {
                return activity.getString(R.string.no_games_added_yet);
            } else {
                return activity.getString(R.string.no_games_in_this_list);
            }
        }
    }

    /**
     * With the extra row present, the last position has no game and returns null.
     */
    @Override
    public DataClass getItem(int position) {
        if (hasMoreResultsItem && position == getItemCount() - 1) {
            return null;
        }
        return super.getItem(position);
    }

    /**
     * Adds one row when the wider set holds more filter matches than the list shows. The list's
     * game rows are taken as the base count minus 2, the same offset used for moreCount. Example:
     * base count 12 and 15 matches give 15 > 10, so 13 rows.
     */
    @Override
    public int getItemCount() {
        int superItemCount = super.getItemCount();

        hasMoreResultsItem = false;

        if (nameFilter != null && nameFilter.length() > 0) {
            if (filteredAllRelevantGamesCount > superItemCount - 2) {
                superItemCount++;
                hasMoreResultsItem = true;
            }
        }

        return superItemCount;
    }

    /**
     * The base type is computed first; with the extra row present, the second-to-last position is
     * bound as the more-results row.
     */
    @Override
    public int getItemViewType(int position) {
        int notOverriddenViewType = super.getItemViewType(position);
        if (hasMoreResultsItem && position == getItemCount() - 2) {
            return TYPE_MORE_RESULTS;
        } else {
            return notOverriddenViewType;
        }
    }

    /**
     * Maps each sort menu item to its sort option and asks the fragment to re-sort only when the
     * option changes. The toggle item reverses the direction and re-applies the current sort.
     */
    public void handleSetSort(MenuItem item) {
        AppUtils.SortOption currentSort = mSelectableListFragment.currentSort();

        switch (item.getItemId()) {
            case R.id.sort_acquired: {
                if (currentSort != AppUtils.SortOption.ACQUISITION_DATE) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.ACQUISITION_DATE);
                }
                break;
            }
            case R.id.sort_alpha:
                if (currentSort != AppUtils.SortOption.ALPHABETICAL) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.ALPHABETICAL);
                }
                break;
            case R.id.sort_first:
                if (currentSort != AppUtils.SortOption.FIRST_PLAY) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.FIRST_PLAY);
                }
                break;
            case R.id.sort_modification:
                if (currentSort != AppUtils.SortOption.MODIFICATION_DATE) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.MODIFICATION_DATE);
                }
                break;
            case R.id.sort_most:
                if (currentSort != AppUtils.SortOption.MOST_PLAYS) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.MOST_PLAYS);
                }
                break;
            case R.id.sort_my_rating:
                if (currentSort != AppUtils.SortOption.MY_RATING) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.MY_RATING);
                }
                break;
            case R.id.sort_player_count_best:
                if (currentSort != AppUtils.SortOption.PLAYER_COUNT_BEST) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.PLAYER_COUNT_BEST);
                }
                break;
            case R.id.sort_player_count_official:
                if (currentSort != AppUtils.SortOption.PLAYER_COUNT_OFFICIAL) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.PLAYER_COUNT_OFFICIAL);
                }
                break;
            case R.id.sort_player_count_recommended:
                if (currentSort != AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED);
                }
                break;
            case R.id.sort_playing_time:
                if (currentSort != AppUtils.SortOption.PLAYING_TIME) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.PLAYING_TIME);
                }
                break;
            case R.id.sort_price_paid: {
                if (currentSort != AppUtils.SortOption.PURCHASE_PRICE) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.PURCHASE_PRICE);
                }
                break;
            }
            case R.id.sort_rank:
                if (currentSort != AppUtils.SortOption.RANK) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.RANK);
                }
                break;
            case R.id.sort_rating:
                if (currentSort != AppUtils.SortOption.RATING) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.RATING);
                }
                break;
            case R.id.sort_recent:
                if (currentSort != AppUtils.SortOption.RECENT_PLAY) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.RECENT_PLAY);
                }
                break;
            case R.id.sort_status:
                if (currentSort != AppUtils.SortOption.COLLECTION_STATUS) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.COLLECTION_STATUS);
                }
                break;
            case R.id.sort_toggle:
                mSelectableListFragment.reverseSort();
                mSelectableListFragment.sortChanged(currentSort);
                break;
            case R.id.sort_weight:
                if (currentSort != AppUtils.SortOption.WEIGHT) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.WEIGHT);
                }
                break;
            case R.id.sort_year:
                if (currentSort != AppUtils.SortOption.PUBLICATION_YEAR) {
                    mSelectableListFragment.sortChanged(AppUtils.SortOption.PUBLICATION_YEAR);
                }
                break;
        }
    }

    /**
     * Applies the view options dialog. Layout flags are saved first; then only the settings of the
     * chosen mode are taken: four grid flags for the grid, two flags for compact rows, or the
     * whole JSON object for expanded rows. A change between compact and expanded, or forceSort,
     * requests a re-sort through the fragment; otherwise visible rows are only rebound.
     */
    public void handleUpdateViewSettings(boolean useLargeCells, boolean useGridView, JSONObject newViewSettings, boolean forceSort) {
        final String groupName = mSelectableListFragment instanceof GamesFragment ? ((GamesFragment)mSelectableListFragment).getSelectedGameCollectionGroupName() : "";
        boolean shouldResort = forceSort || (this.useLargeCells != useLargeCells);
        this.useLargeCells = useLargeCells;
        this.useFlexibleCells = useLargeCells;
        this.useGridView = useGridView;

        AppUtils.setSharedPreferenceBool(activity, "gamesListUseLargeCells-" + groupName, this.useLargeCells);
        AppUtils.setSharedPreferenceBool(activity, "gamesListUseGridView-" + groupName, this.useGridView);

        if (this.useGridView) {
            this.gridHideGameName = !newViewSettings.optBoolean("gameName");
            this.gridHidePlayCount = !newViewSettings.optBoolean("playCount");
            this.gridHideContextualInfo = !newViewSettings.optBoolean("contextData");
            this.gridShowCollectionStatus = newViewSettings.optBoolean("collectionStatus");

            AppUtils.setSharedPreferenceBool(activity, "gamesListGridHideName-" + groupName, gridHideGameName);
            AppUtils.setSharedPreferenceBool(activity, "gamesListGridHidePlayCount-" + groupName, gridHidePlayCount);
            AppUtils.setSharedPreferenceBool(activity, "gamesListGridHideContextualInfo-" + groupName, gridHideContextualInfo);
            AppUtils.setSharedPreferenceBool(activity, "gamesListGridCollectionStatus-" + groupName, gridShowCollectionStatus);
        } else if (!this.useLargeCells) {
            this.hideGameType = !newViewSettings.optBoolean("gameTypeIcons");
            AppUtils.setSharedPreferenceBool(activity, "gamesListHideGameType-" + groupName, hideGameType);

            this.hideCollectionStatus = !newViewSettings.optBoolean("collectionStatus");
            AppUtils.setSharedPreferenceBool(activity, "gamesListHideCollectionStatus-" + groupName, hideCollectionStatus);
        } else {
            this.viewSettings = newViewSettings;
            AppUtils.setSharedPreferenceString(activity, "gamesFlexibleListViewSettings-" + groupName, viewSettings.toString());
        }
        if (shouldResort) {
            mSelectableListFragment.sortChanged(mSelectableListFragment.currentSort());
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int headerLayoutResId() {
        return R.layout.fragment_list_header_games_alt2;
    }

    /**
     * Number of expansions kept out of the list; 0 while expansions are shown.
     */
    public int hiddenExpansions() {
        return showExpansions ? 0 : expansions.size();
    }

    /**
     * Only stores the flag; the grid spacer changes on the next bind.
     */
    public void notifySideIndexVisible(boolean sideIndexVisible) {
        if (this.sideIndexVisible != sideIndexVisible) {
            this.sideIndexVisible = sideIndexVisible;
        }
    }

    /**
     * Binds three kinds of rows: the more-results row, grid rows of up to five games, and anything
     * else through the base adapter, which calls setItemViewDetails for single game rows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ShowAllViewHolder) {
            ShowAllViewHolder realHolder = (ShowAllViewHolder)holder;

            // Matches outside the list: e.g. 15 filter matches with a base count of 12 gives 15 -
            // 10 = 5 more.
            int moreCount = filteredAllRelevantGamesCount - (super.getItemCount() - 2);

            // When expansions are hidden and exactly account for the extra matches, the row offers
            // to show expansions; otherwise it offers to switch to the All Games group.
            if (!showExpansions && moreCount == visibleExpansionsCount) {
                if (moreCount == 1) {
                    realHolder.mNotFoundText.setText(activity.getString(R.string.one_hidden_expansion));
                } else {
                    realHolder.mNotFoundText.setText(String.format(activity.getString(R.string.x_hidden_expansions), moreCount));
                }
                realHolder.mShowAllGamesButton.setText(R.string.show_expansions);
                realHolder.mShowAllGamesButton.setOnClickListener(v -> toggleExpansions());
            } else {
                if (moreCount == 1) {
                    realHolder.mNotFoundText.setText(activity.getString(R.string.one_more_game_found));
                } else {
                    realHolder.mNotFoundText.setText(String.format(activity.getString(R.string.x_more_games_found), moreCount));
                }
                realHolder.mShowAllGamesButton.setText(R.string.show_all_games_button);
                realHolder.mShowAllGamesButton.setOnClickListener(v -> {
                    Group allGamesGroup = dataLoader.getGroup("All Games", "Basis");
                    mCallingFragment.selectGroup(allGamesGroup);
                });
            }
        } else if (holder instanceof GamesGridViewHolder) {
            GamesGridViewHolder gamesHolder = (GamesGridViewHolder) holder;
            DataClass dataClass = null;
            gamesHolder.mView.findViewById(R.id.sideIndexSpacer).setVisibility(sideIndexVisible ? View.VISIBLE : View.GONE);
                // The grid container holds five cells; cells beyond the group size are removed
                // from layout, and a cell without a game is made invisible so a partly filled last
                // row keeps its column widths.
                for (int i = 0; i < 5; i++) {
                    View subView = gamesHolder.mGridContainer.getChildAt(i);
                    if (i >= itemGroupSize) {
                        subView.setVisibility(View.GONE);
                        continue;
                    } else {
                        subView.setVisibility(View.VISIBLE);
                    }

                    dataClass = getItemInGroup(position, i);

                    if (dataClass == null) {
                        subView.setVisibility(View.INVISIBLE);
                        continue;
                    }

                    // The holder's item is the first game of the group.
                    if (i == 0) { gamesHolder.mItem = dataClass; }

                    final DataClass subDataClass = dataClass;
                    // The highlight state is captured at bind time and handed to handleSelection
                    // on click; a later selection change needs a rebind to update it.
                    boolean highlight = mIsSelecting && mSelectedItems.contains(dataClass);
                    final boolean boundHighlight = highlight;
                    setSubItemViewDetails(subView, dataClass, highlight);
                    subView.setOnClickListener(view -> handleSelection(subDataClass, boundHighlight));
                }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * View type TYPE_ITEM is a game row. Any type other than TYPE_ITEM or the extra row throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // The grid layout wins over every list layout; then expanded, then large, then compact,
        // each large or compact choice in its scaling or fixed-text variant.
        if (viewType == TYPE_ITEM) {
            int layoutId = useGridView ? R.layout.fragment_games_grid : (useFlexibleCells ? R.layout.fragment_game_flexible : (useLargeCells ? (
                    smartTextScaling ? R.layout.fragment_game_large_scaling :
                            R.layout.fragment_game_large
            ) : (
                    smartTextScaling ? R.layout.fragment_game_scaling :
                            R.layout.fragment_game
            )));

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            if (useGridView) {
                return new GamesGridViewHolder(view);
            } else {
                return new ItemViewHolder(view);
            }
        } else if (viewType == TYPE_MORE_RESULTS) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_game_show_all, parent, false);

            return new ShowAllViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    /**
     * Called by the rating dropdown. It always redraws the hexagon with the new value. Only when
     * store is true is the rating written into the copy picked by gameCopyForRating, after which
     * the hexagon and game are cleared so later calls do nothing until the dropdown opens again.
     */
    public void onSetRating(BigDecimal newRating, boolean store) {
        if (currentRatingHex == null) {
            return;
        }
        AppUtils.displayRating(activity, currentRatingHex, newRating, true, true, null, true, true);
        if (store && currentRatedGame != null) {
            GameCopy gameCopy = currentRatedGame.gameForCopies().gameCopyForRating();
            Log.d("GameOverview", "Saving rating: " + newRating);
            currentRatedGame.putRatingIntoCopy(activity, newRating, gameCopy);

            currentRatingHex = null;
            currentRatedGame = null;
        }
    }

    /**
     * Removes the game from the wider set too, so the more-results count stays right; adapter
     * positions are one ahead of list indices here. With a name filter the matching count is
     * recomputed on the normalized filter text before the base removal runs.
     */
    @Override
    public void removeAnimated(int position) {
        if (allRelevantGames != null) {
            if (nameFilter == null) {
                allRelevantGames.remove(mValues.get(position-1));
            } else {
                allRelevantGames.remove(mValuesFilteredOnName.get(position-1));
                String normalizedFilter = AppUtils.normalizedString(nameFilter);
                filteredAllRelevantGamesCount = filterList(allRelevantGames, normalizedFilter).size();
            }
        }
        super.removeAnimated(position);
    }

    /**
     * Forces a fresh load of the wider set on the next setValues.
     */
    public void resetAllRelevantGames() {
        allRelevantGames = null;
    }

    /**
     * Search text is the display name, the sortable name and the BGG name joined with bars, so a
     * match on any of them finds the game.
     */
    @Override
    String searchableName(DataClass dataClass) {
        String extraString;
        String forSearch;

        Game game = (Game)dataClass;

        // Add BGG name
        extraString = game.getBggName();

        // Set name for searching
        forSearch = game.getName() + "|" + game.getSortableName() + "|";

        if (extraString != null) {
            forSearch += extraString;
        }

        return forSearch;
    }

    /**
     * Binds the header: progress bar, count text and its info dialog, the randomize button and the
     * settings menu. It also keeps the holder and its game-load progress bar for later refreshes.
     */
    @Override
    void setHeaderViewDetails(final SelectableRecyclerViewAdapter.HeaderViewHolder itemHolder) {
        this.headerViewHolder = itemHolder;
        this.gameLoadProgressBar = itemHolder.mGameLoadProgressBar;

        Float progress = null;
        int totalToLoadCount = mCallingFragment.getTotalToLoadCount();
        BGGXmlQueuer propertyReader = mCallingFragment.getPropertyReader();
        BGGXmlQueuer bggXmlQueuer = AppUtils.getBggXmlQueuer();
        // Progress is shown only while something is queued to load and a queue is auto-running.
        // Example: 40 games to load and 10 still queued give (40 - 10) / 40 = 0.75, drawn as 75.
        if (totalToLoadCount > 0 && (propertyReader != null && propertyReader.isAutoRun() || bggXmlQueuer.isAutoRun())) {
            int currentToLoadCount = (propertyReader == null ? 0 : propertyReader.queueSize()) + bggXmlQueuer.queueSize();
            progress = (float) (totalToLoadCount - currentToLoadCount) / totalToLoadCount;
            headerViewHolder.mProgressBar.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                headerViewHolder.mProgressBar.setProgress((int) (100 * progress), true);
            } else {
                headerViewHolder.mProgressBar.setProgress((int) (100 * progress));
            }
            // Finished loading fades the bar out; otherwise it is kept fully visible.
            if (progress >= 1) {
                headerViewHolder.mProgressBar.animate().alpha(0);
            } else {
                headerViewHolder.mProgressBar.setAlpha(1);
            }
        } else {
            headerViewHolder.mProgressBar.setAlpha(0);
        }

        headerViewHolder.mItemCount.setText(getGameCountString(true, itemHolder.randomizeButton, progress));
        // Tapping the count opens a dialog with the counts without status, the number of copies
        // across listed games, a sync note and the freshness of BGG details.
        headerViewHolder.mItemCount.setOnClickListener(view -> {
            StringBuilder infoMessage = new StringBuilder(getGameCountString(false, itemHolder.randomizeButton, null));

            int copyCount = 0;
            for (DataClass dc : mValues) {
                Game game = (Game)dc;
                List<GameCopy> copies = game.getCopies();

                copyCount += copies.size();
            }

            infoMessage.append("\n\n");
            infoMessage.append(String.format(activity.getString(R.string.total_game_copies_label), copyCount));

            if (AppUtils.getBggCollectionSyncer().isSyncEnabled() && !AppUtils.getBggCollectionSyncer().shouldSyncChangesAutomatically() && AppUtils.getBggCollectionSyncer().quickScanFoundChanges()) {
                infoMessage.append("\n\n");
                infoMessage.append(activity.getString(R.string.collection_sync_found_changes_on_bgg));
            }

            // Current time in seconds, matching the update timestamps compared below.
            long currentTime = new Date().getTime() / 1000;

            int loadedProperties = 0;
            int outdatedProperties = 0;
            int notLoadedProperties = 0;
            // Only games with a positive BGG id are counted; details older than 30 days (2,592,000
            // seconds) are outdated, a null or zero timestamp means never loaded.
            for (Game game : mCallingFragment.getAllRelevantGames(true)) {
                if (game.getBggId() == null || game.getBggId() <= 0) {
                    continue;
                }
                if (game.getBgg_lastUpdateDateTime() != null && game.getBgg_lastUpdateDateTime() != 0) {
                    if (currentTime - game.getBgg_lastUpdateDateTime() > 30L*24*60*60) {
                        outdatedProperties++;
                    } else {
                        loadedProperties++;
                    }
                } else {
                    notLoadedProperties++;
                }
            }
            infoMessage.append("\n\n");
            infoMessage.append(mCallingFragment.getString(R.string.title_bgg_properties));
            infoMessage.append(":\n");
            infoMessage.append(String.format(mCallingFragment.getString(R.string.properties_loaded_for_n_games), loadedProperties));
            infoMessage.append("\n");
            infoMessage.append(String.format(mCallingFragment.getString(R.string.properties_outdated_for_n_games), outdatedProperties));
            infoMessage.append("\n");
            infoMessage.append(String.format(mCallingFragment.getString(R.string.properties_not_yet_loaded_for_n_games), notLoadedProperties));
            infoMessage.append("\n");

            boolean showLoadPropertiesButton = false;
            // The load button appears only when nothing is loading (the fragment is not checking
            // games, the shared queue holds ten or fewer, the fragment's reader is empty) and some
            // games need details.
            if (!mCallingFragment.isCurrentlyCheckingGames() && AppUtils.getBggXmlQueuer().queueSize() <= 10 && (propertyReader == null || propertyReader.queueSize() <= 0)) {
                infoMessage.append(mCallingFragment.getString(R.string.properties_not_currently_loading));
                showLoadPropertiesButton = notLoadedProperties + outdatedProperties > 0;
            } else {
                infoMessage.append(mCallingFragment.getString(R.string.game_details_are_being_loaded_in_the_backgtround));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(activity.getTitle().toString())
                    .setMessage(infoMessage.toString())
                    .setPositiveButton(R.string.alert_OK, null);

            if (showLoadPropertiesButton) {
                builder.setNeutralButton(R.string.load_properties_button, (dialog, which) -> mCallingFragment.loadProperties());
            }

            AlertDialog alert = builder.create();
            alert.show();
        });

        if (headerViewHolder.randomizeButton != null) {
            headerViewHolder.randomizeButton.setVisibility(mIsSelecting && (mIsMultipleSelect || mIsMapping) ? View.INVISIBLE : View.VISIBLE);
            // Randomizes among the visible games; nothing happens when none are visible.
            headerViewHolder.randomizeButton.setOnClickListener(view -> {
                List<? extends DataClass> gamesVisible = getVisibleItems();
                List<Game> gamesToUse = new ArrayList<>();
                List<Game> games = new ArrayList<>();

                for (DataClass dataClass : gamesVisible) {
                    // A game counts as a base game when flagged base, or when flagged neither base
                    // nor expansion; games flagged both count as base games, matching the split in
                    // setValues.
                    Game game = (Game)dataClass;

                    games.add(game);

                    // Exclude expansions
                    if ((game.getBaseGame() != null && game.getBaseGame()) || (game.getBaseGame() == null || !game.getBaseGame()) && (game.getExpansion() == null || !game.getExpansion())) {
                        gamesToUse.add(game);
                    }
                }

                // If all the games are expansions, use all anyway:
                if (gamesToUse.size() == 0) {
                    gamesToUse = games;
                }

                // The visibility check uses the full visible list, so a list of only expansions
                // still randomizes among them.
                if (gamesVisible.size() > 0) {
                    GamesFragment parentFragment = mCallingFragment;
                    parentFragment.randomize(gamesToUse);
                }
            });
        }

        if (itemHolder.contextSettingsButton != null) {
            itemHolder.contextSettingsButton.setVisibility(View.VISIBLE);
            // Builds the settings popup each time, so item titles and checks reflect the current
            // flags.
            itemHolder.contextSettingsButton.setOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(activity, itemHolder.contextSettingsButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.context_games_list_settings_new, popup.getMenu());
                MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);

                // Toggle titles name the action that the next tap performs; the collection status
                // toggle is hidden in large rows, and exactly one of the three view modes is
                // checked.
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    MenuItem item = popup.getMenu().getItem(i);

                    if (item.getItemId() == R.id.menu_toggle_expansions) {
                        item.setTitle(activity.getString(showExpansions ? R.string.hide_expansions : R.string.show_expansions));
                    }
                    if (item.getItemId() == R.id.menu_toggle_game_type_icons) {
                        item.setTitle(activity.getString(hideGameType ? R.string.display_game_type_icons : R.string.hide_game_type_icons));
                    }
                    if (item.getItemId() == R.id.menu_toggle_collection_status) {
                        item.setTitle(activity.getString(hideCollectionStatus ? R.string.display_collection_status : R.string.hide_collection_status));
                        item.setVisible(!useLargeCells);
                    }
                    if (item.getItemId() == R.id.menu_toggle_large_images) {
                        item.setTitle(activity.getString(useLargeCells ? R.string.view_with_small_images : R.string.view_with_large_images));
                    }
                    if (item.getItemId() == R.id.menu_open_sync_settings) {
                        item.setVisible(AppUtils.getBggCollectionSyncer().isSyncEnabled());
                    }
                    if (item.getItemId() == R.id.menu_view_compact && !useGridView && !useLargeCells) {
                        item.setChecked(true);
                    }
                    if (item.getItemId() == R.id.menu_view_expanded && !useGridView && useLargeCells) {
                        item.setChecked(true);
                    }
                    if (item.getItemId() == R.id.menu_view_grid_view && useGridView) {
                        item.setChecked(true);
                    }
                    if (item.getItemId() == R.id.menu_view_settings) {
                        item.setTitle(activity.getString(R.string.view_option_list_view_settings));
                    }
                }

                // Handlers save flags under the selected group's keys and then re-sort, which
                // rebuilds rows for layout changes, or rebind when only content flags change.
                popup.setOnMenuItemClickListener(item -> {
                    String groupName = mSelectableListFragment instanceof GamesFragment ? ((GamesFragment)mSelectableListFragment).getSelectedGameCollectionGroupName() : "";
                    switch (item.getItemId()) {
                        case R.id.menu_toggle_expansions:
                            toggleExpansions();
                            break;
                        // Flips only useLargeCells, leaving useFlexibleCells as it was.
                        case R.id.menu_toggle_large_images:
                            useLargeCells = !useLargeCells;

                            AppUtils.setSharedPreferenceBool(activity, "gamesListUseLargeCells-" + groupName, useLargeCells);
                            mSelectableListFragment.sortChanged(mSelectableListFragment.currentSort());
                            break;
                        // Compact and expanded modes also clear the grid and reset the group size
                        // to one game per row.
                        case R.id.menu_view_compact:
                            useLargeCells = false;
                            useFlexibleCells = false;
                            useGridView = false;
                            itemGroupSize = 1;
                            AppUtils.setSharedPreferenceBool(activity, "gamesListUseLargeCells-" + groupName, useLargeCells);
                            AppUtils.setSharedPreferenceBool(activity, "gamesListUseGridView-" + groupName, useGridView);
                            mSelectableListFragment.sortChanged(mSelectableListFragment.currentSort());
                            break;
                        case R.id.menu_view_expanded:
                            useLargeCells = true;
                            useFlexibleCells = true;
                            useGridView = false;
                            itemGroupSize = 1;
                            AppUtils.setSharedPreferenceBool(activity, "gamesListUseLargeCells-" + groupName, useLargeCells);
                            AppUtils.setSharedPreferenceBool(activity, "gamesListUseGridView-" + groupName, useGridView);
                            mSelectableListFragment.sortChanged(mSelectableListFragment.currentSort());
                            break;
                        // Leaves useLargeCells unchanged; the grid layout has priority when rows
                        // are created.
                        case R.id.menu_view_grid_view:
                            useGridView = true;
                            itemGroupSize = isLandscape() ? 5 : 3;
                            AppUtils.setSharedPreferenceBool(activity, "gamesListUseGridView-" + groupName, useGridView);
                            mSelectableListFragment.sortChanged(mSelectableListFragment.currentSort());
                            break;
                        case R.id.menu_toggle_game_type_icons:
                            hideGameType = !hideGameType;
                            AppUtils.setSharedPreferenceBool(activity, "gamesListHideGameType-" + groupName, hideGameType);
                            notifyDataSetChanged();
                            break;
                        case R.id.menu_toggle_collection_status:
                            hideCollectionStatus = !hideCollectionStatus;
                            AppUtils.setSharedPreferenceBool(activity, "gamesListHideCollectionStatus-" + groupName, hideCollectionStatus);
                            notifyDataSetChanged();
                            break;
                        // Passes the current compact and grid flags as small JSON objects,
                        // together with the expanded settings, to the options dialog. Any fragment
                        // already tagged "dialog" is removed first, and pending transactions run
                        // at once so the dialog shows immediately.
                        case R.id.menu_view_settings: {
                            JSONObject smallViewSettings = new JSONObject();
                            JSONObject gridViewSettings = new JSONObject();

                            try {
                                smallViewSettings.put("gameTypeIcons", !hideGameType);
                                smallViewSettings.put("collectionStatus", !hideCollectionStatus);

                                gridViewSettings.put("gameName", !gridHideGameName);
                                gridViewSettings.put("playCount", !gridHidePlayCount);
                                gridViewSettings.put("contextData", !gridHideContextualInfo);
                                gridViewSettings.put("collectionStatus", gridShowCollectionStatus);
                            } catch (Exception ignored) { }

                            GameViewOptionsFragment fragment = GameViewOptionsFragment.newInstance(smallViewSettings, viewSettings, gridViewSettings, useLargeCells, useGridView);
                            FragmentTransaction transaction = mSelectableListFragment.getActivity().getSupportFragmentManager().beginTransaction();
                            Fragment prev = mSelectableListFragment.getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                transaction.remove(prev);
                            }
                            transaction.addToBackStack("dialog");

                            fragment.show(transaction, "dialog");
                            mSelectableListFragment.getActivity().getSupportFragmentManager().executePendingTransactions();
                            break;
                        }
                        // Opens the share-nine screen for the listed or filtered games. On Android
                        // O a non-portrait screen is first forced to portrait; the earlier request
                        // is kept in savedOrientation and passed on so it can be restored.
                        case R.id.share_nine: {
                            savedOrientation = activity.getRequestedOrientation();

                            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }

                            Intent shareIntent = new Intent(activity, PopupActivity.class);
                            Bundle args = new Bundle();
                            args.putSerializable("fragmentToView", MainActivity.FragmentToView.SHARE_NINE);
                            args.putInt(ShareNineFragment.ARG_ORIGINAL_ORIENTATION, savedOrientation);

                            List<? extends DataClass> currentGames;
                            if (nameFilter == null || nameFilter.isEmpty()) {
                                currentGames = mValues;
                            } else {
                                currentGames = mValuesFilteredOnName;
                            }

                            // The array size and the loop both stop at 1000 games, so gameIds and
                            // playCounts have the same length and index order.
                            long[] gameIds = new long[Math.min(currentGames.size(), 1000)];
                            ArrayList<Integer> playCounts = new ArrayList<>();
                            // At most the first 1000 games are passed, so gameIds and playCounts
                            // each hold at most 1000 entries.
                            for (int i = 0; i < Math.min(currentGames.size(), 1000); i++) {
                                Game game = (Game)currentGames.get(i);
                                gameIds[i] = game.getId();
                                playCounts.add(game.getPlayCount());
                            }

                            args.putLongArray(ShareNineFragment.ARG_GAME_IDS, gameIds);
                            args.putIntegerArrayList(ShareNineFragment.ARG_PLAY_COUNTS, playCounts);
                            args.putInt(ShareNineFragment.ARG_DEFAULT_BADGE, mSelectableListFragment.currentSort() == AppUtils.SortOption.MOST_PLAYS ? 2 : 0);
                            args.putInt(ShareNineFragment.ARG_INITIAL_ROWS_COLUMNS_COUNT, 3);
                            args.putBoolean(ShareNineFragment.ARG_CALCULATE_PLAY_COUNT_FOR_ADDED_GAMES, true);

                            shareIntent.putExtras(args);
                            activity.startActivity(shareIntent);
                            break;
                        }
                        // Shares one game name per line, both as clip data and as plain
                        // EXTRA_TEXT, through the system chooser; the filtered list is used when a
                        // name filter is set.
                        case R.id.share_list_as_text: {
                            List<? extends DataClass> forActive;
                            if (nameFilter == null || nameFilter.isEmpty()) {
                                forActive = mValues;
                            } else {
                                forActive = mValuesFilteredOnName;
                            }

                            StringBuilder textList = new StringBuilder();
                            for (DataClass dataClass : forActive) {
                                if (dataClass instanceof Game) {
                                    Game game = (Game) dataClass;
                                    textList.append(game.getName());
                                    textList.append("\n");
                                }
                            }

                            final Intent i = new Intent(Intent.ACTION_SEND);
                            ContentValues values = new ContentValues();

                            ClipData data = ClipData.newPlainText("Games", textList.toString());
                            i.setClipData(data);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, textList.toString());
                            activity.startActivity(Intent.createChooser(i, "Export"));
                            break;
                        }
                        // Copies the current display flags and expanded settings to the preference
                        // keys of All Games, Custom Filter… and every game filter and collection
                        // group, so each of them opens with this view.
                        case R.id.use_as_default: {
                            List<String> collectionNames = new ArrayList<>();
                            collectionNames.add("All Games");
                            collectionNames.add("Custom Filter\u2026");

                            for (Group group : dataLoader.getGroupsOfType("GameFilter")) {
                                collectionNames.add(group.getName());
                            }
                            for (Group group : dataLoader.getGroupsOfType("Collection")) {
                                collectionNames.add(group.getName());
                            }

                            for (String collectionName : collectionNames) {
                                AppUtils.setSharedPreferenceBool(activity, "gamesListShowExpansions-" + collectionName, showExpansions);
                                AppUtils.setSharedPreferenceBool(activity, "gamesListUseLargeCells-" + collectionName, useLargeCells);
                                AppUtils.setSharedPreferenceBool(activity, "gamesListUseGridView-" + collectionName, useGridView);
                                AppUtils.setSharedPreferenceBool(activity, "gamesListHideGameType-" + collectionName, hideGameType);
                                AppUtils.setSharedPreferenceBool(activity, "gamesListHideCollectionStatus-" + collectionName, hideCollectionStatus);

                                AppUtils.setSharedPreferenceBool(activity, "gamesListGridHideName-" + collectionName, gridHideGameName);
                                AppUtils.setSharedPreferenceBool(activity, "gamesListGridHidePlayCount-" + collectionName, gridHidePlayCount);
                                AppUtils.setSharedPreferenceBool(activity, "gamesListGridHideContextualInfo-" + collectionName, gridHideContextualInfo);
                                AppUtils.setSharedPreferenceBool(activity, "gamesListGridCollectionStatus-" + collectionName, gridShowCollectionStatus);

                                if (viewSettings != null) {
                                    AppUtils.setSharedPreferenceString(activity, "gamesFlexibleListViewSettings-" + collectionName, viewSettings.toString());
                                }
                            }
                            break;
                        }

                        case R.id.menu_open_sync_settings: {
                            Intent intent = new Intent(activity, SettingsActivity.class);
                            Bundle args = new Bundle();
                            args.putBoolean("argShowCollectionSync", true);
                            intent.putExtras(args);
                            activity.startActivity(intent);
                            break;
                        }

                        case R.id.show_legend: {
                            LegendFragment fragment = LegendFragment.newInstance();
                            FragmentTransaction transaction = mSelectableListFragment.getActivity().getSupportFragmentManager().beginTransaction();
                            Fragment prev = mSelectableListFragment.getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                transaction.remove(prev);
                            }
                            transaction.addToBackStack("dialog");

                            fragment.show(transaction, "dialog");
                            mSelectableListFragment.getActivity().getSupportFragmentManager().executePendingTransactions();
                            break;
                        }
                    }

                    // Every menu item is reported as handled, including ids without a case.
                    return true;
                });

                popup.show();
            });
        }
    }

    /**
     * Binds a single game row in compact, large or expanded form. It sets the name, selection
     * state and labels, loads the cover, shows tags and collection status according to the mode,
     * and for expanded rows fills rating hexagons and the optional extra lines, moving them to the
     * wide column once the middle one is full.
     */
    @Override
    void setItemViewDetails(SelectableRecyclerViewAdapter.ItemViewHolder itemHolder, final DataClass dataClass, final boolean selected) {
        ItemViewHolder holder = (ItemViewHolder)itemHolder;
        // The game comes from the holder's item, not from the dataClass argument.
        final Game game = (Game)holder.mItem;

        // Set checkmark, game name and last play / play count fields :

        holder.mCheckmark.setVisibility(View.INVISIBLE);
        // With the alphabetical sort the name-only line is shown and the line with labels is
        // hidden.
        holder.mNameView.setText(game.getName());

        boolean gameNameOnly = mCallingFragment.currentSort() == AppUtils.SortOption.ALPHABETICAL;
        if (gameNameOnly) {
            holder.lineAlpha.setVisibility(View.VISIBLE);
            holder.lineFull.setVisibility(View.GONE);
        } else {
            holder.lineAlpha.setVisibility(View.GONE);
            holder.lineFull.setVisibility(View.VISIBLE);
        }

        // Set row background
        if (isEditing()) {
            // While editing, row colour and the select icon show membership in the editing set,
            // the row is indented for the select button, and long press is switched off.
            if (getEditingItems().contains(game)) {
                holder.gameBaseView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorSelectionLightGrey)));
                holder.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_on));
            } else {
                holder.gameBaseView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background)));
                holder.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_off));
            }

            setIndentWithAnimation(holder.selectButton, true, densityMultiplier);
            holder.mView.setOnLongClickListener(null);
        } else {
            if (selected) {
                holder.gameBaseView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSelection));
            } else {
                holder.gameBaseView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background)));
            }
            setIndentWithAnimation(holder.selectButton, false, densityMultiplier);

            // Outside selection mode, a long press adds or removes the game from the editing set,
            // tells the fragment and rebinds all rows; returning false reports the long press as
            // not consumed.
            if (!mIsSelecting) {
                holder.mView.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                AppUtils.provideHapticFeedback(view, false);
                                if (getEditingItems().contains(game)) {
                                    getEditingItems().remove(game);
                                } else {
                                    getEditingItems().add(game);
                                }
                                if (mCallingFragment != null) {
                                    mCallingFragment.editSelectionChanged(getEditingItems());
                                }
                                notifyDataSetChanged();
                                return false;
                            }});
            }
        }

        // Set leftLabel and rightLabel text:
        Pair<String, String> leftRightLabelText = getLeftRightLabel(game, false);
        holder.leftLabel.setText(leftRightLabelText.first);
        holder.rightLabel.setText(leftRightLabelText.second);

        // Set the image view:

        holder.mImageView.setImageBitmap(null);
        holder.mImageView.setTag(R.id.bgg_game_id, null);

        // Large rows request a bigger image, 225 against 120.
        game.displayImage(activity, holder.mImageView, useLargeCells ? 225 : 120);

        // Set the tag count view:

        List<Tag> tags = taggingActive && (!useFlexibleCells || viewSettings.optBoolean("tags")) ? game.getTags() : new ArrayList<>();

        // The tag count badge exists only in compact rows; it is hidden when tagging is off or the
        // game has no tags.
        if (!useFlexibleCells && !useLargeCells && holder.tagCountImageView != null && holder.tagCountLabel != null) {
            if (taggingActive && !tags.isEmpty()) {
                holder.tagCountImageView.setVisibility(View.VISIBLE);
                holder.tagCountLabel.setVisibility(View.VISIBLE);

                holder.tagCountLabel.setText(String.format("%1$d", tags.size()));
            } else {
                holder.tagCountImageView.setVisibility(View.GONE);
                holder.tagCountLabel.setVisibility(View.GONE);
            }
        }

        // Set the collection status view information:

        CollectionStatus combinedStatus = game.getCombinedCollectionStatus();

        // Settings are reloaded if they were cleared, since the code below reads them without
        // further checks.
        if (viewSettings == null) {
            updateViewSettings();
        }

        // Number of lines already used, decides when extra lines go to the wide column
        int lineCount = 0;

        // Expanded rows may show status and tags on separate lines; each status line counts as one
        // line and the tag chips as two, which pushes later extra lines into the wide column
        // sooner.
        if (useFlexibleCells && holder.statusesOnlyView != null) {
            if (combinedStatus.statusCount() > 0 && viewSettings.optBoolean("collectionStatus") && !viewSettings.optBoolean("combineStatusAndTags")) {
                List<GameCopy> copies = game.gameForCopies().getCopies();
                // This block runs only for expanded rows, so the long status labels are always
                // used here.
                boolean longLabel = useFlexibleCells || (useLargeCells && tags.isEmpty());
                CollectionStatus.displayCollectionStatus(combinedStatus, holder.statusesOnlyView, longLabel, longLabel, "", copies.size(), 0, 18, 3, false, false);
                holder.statusesOnlyView.setVisibility(View.VISIBLE);
                lineCount = 1;
            } else {
                holder.statusesOnlyView.setVisibility(View.GONE);
            }

            holder.tagsView.setVisibility(View.GONE);
            if (taggingActive && !tags.isEmpty() && viewSettings.optBoolean("tags") && !viewSettings.optBoolean("combineStatusAndTags")) {
                holder.tagsContainer.removeAllViews();
                holder.tagsContainer.setVisibility(View.VISIBLE);

                // One small tag view is inflated per tag, and its label is set on the child just
                // added.
                for (Tag tag : tags) {
                    activity.getLayoutInflater().inflate(R.layout.tag_view_small, holder.tagsContainer);
                    View newTag = holder.tagsContainer.getChildAt(holder.tagsContainer.getChildCount() - 1);

                    TextView dataText = (TextView)newTag.findViewById(R.id.filterBarItemLabel);
                    dataText.setText(tag.getDisplayName());
                }
                lineCount += 2;
            } else {
                holder.tagsContainer.setVisibility(View.GONE);
            }
        }

        // Set the tag or collection status view information:
        if ((!useFlexibleCells && (useLargeCells || !hideCollectionStatus)) || (useFlexibleCells && viewSettings.optBoolean("combineStatusAndTags"))) {

            // Runs for compact rows unless status is hidden, for large rows, and for expanded rows
            // with status and tags combined on one line.
            List<GameCopy> copies = game.gameForCopies().getCopies();

            // Large rows without tags may use the full width and long status labels; their
            // placeholder text marks a game without any status.
            boolean useFullScreenWidth = useLargeCells && tags.isEmpty();
            boolean incl = useFullScreenWidth;
            String placeholder = useLargeCells && tags.isEmpty() && !useFlexibleCells ? activity.getString(R.string.no_collection_status) : "";

            holder.statusView.removeAllViews();
            boolean hasShownCollectionStatus = false;
            if (!useFlexibleCells || viewSettings.optBoolean("collectionStatus")) {
                CollectionStatus.displayCollectionStatus(combinedStatus, holder.statusView, incl, incl, placeholder, copies.size(), 0, 18, 3, false, false);

                lineCount++;
                // Visible content means a placeholder or at least one status; an empty result
                // hides the whole status view below.
                hasShownCollectionStatus = !placeholder.isEmpty() || combinedStatus.statusCount() > 0;
            }

            // Tags share the status view in large rows with tagging on, and in expanded rows with
            // tags enabled.
            boolean showTagsOnSeparateLine = (!useFlexibleCells && useLargeCells && taggingActive) || (useFlexibleCells && viewSettings.optBoolean("tags"));
            if (showTagsOnSeparateLine) {
                // The third argument is 0 when no collection status precedes the tags (hidden in
                // expanded settings or none present), otherwise 9.
                AppUtils.drawTagsInView(activity, tags, (useFlexibleCells && !viewSettings.optBoolean("collectionStatus")) || combinedStatus.statusCount() == 0 ? 0 : 9, holder.statusView, holder.statusView.densityMultiplier);
                if (!tags.isEmpty()) {
                    hasShownCollectionStatus = true;
                }
                lineCount++;
            }

            holder.statusView.setVisibility(hasShownCollectionStatus ? View.VISIBLE : View.GONE);
        } else {
            holder.statusView.setVisibility(View.GONE);
        }

        // The type icon is blank for a base game, the expansion icon for an expansion only and the
        // combined icon for a game flagged both base and expansion.
        if (useFlexibleCells ? !viewSettings.optBoolean("gameTypeIcons") : hideGameType) {
            holder.gameTypeIcon.setVisibility(View.GONE);
        } else {
            holder.gameTypeIcon.setVisibility(View.VISIBLE);

            if (game.getBaseGame() == null || game.getExpansion() == null || !game.getBaseGame() || !game.getExpansion()) {
                if (game.getExpansion() == null || !game.getExpansion()) {
                    holder.gameTypeIcon.setImageDrawable(null);
                } else {
                    holder.gameTypeIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.game_type_expansion));
                }
            } else {
                holder.gameTypeIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.game_type_both));
            }
        }

        // Expanded rows only. Both hexagons are hidden first and only the enabled ratings are made
        // visible again by displayRating.
        if (useFlexibleCells && holder.middleColumn != null) {

            holder.hexRating.setVisibility(View.GONE);
            holder.hexRating2.setVisibility(View.GONE);

            boolean showRating = viewSettings.optBoolean("rating");
            boolean showMyRating = viewSettings.optBoolean("myRating");
            View myRatingToUse;
            View bggRatingToUse;

            // When my rating is shown it takes the first hexagon, otherwise the BGG rating does
            if (enableRatings && showMyRating) {
                myRatingToUse = holder.hexRating;
                bggRatingToUse = holder.hexRating2;
            } else {
                myRatingToUse = null;
                bggRatingToUse = holder.hexRating;
            }

            // Only with allowChangingRating does tapping the hexagon open the rating dropdown;
            // otherwise a listener left by an earlier bind of this recycled row is removed.
            if (enableRatings && showMyRating && myRatingToUse != null) {
                BigDecimal myRating = game.getMyRating();
                boolean allowChanging = viewSettings.optBoolean("allowChangingRating");
                AppUtils.displayRating(activity, myRatingToUse, myRating, true, true, null, allowChanging, allowChanging);
                if (allowChanging) {
                    myRatingToUse.setOnClickListener(new GameRatingClickListener(this, myRatingToUse, game));
                } else {
                    myRatingToUse.setOnClickListener(null);
                }
            }

            // The BGG rating hexagon also shows the vote count.
            if (showRating) {
                BigDecimal bggRating = game.getBggRating();
                AppUtils.displayRating(activity, bggRatingToUse, bggRating, false, false, game.getBgg_ratingVoteCount(), false, false);
            }

            // Keeps the first five children of the middle column and removes extra lines added by
            // an earlier bind of this recycled row; the wide column is emptied entirely.
            holder.middleColumn.removeViews(5, holder.middleColumn.getChildCount() - 5);
            holder.wideColumn.removeAllViews();

            LinearLayout infoColumn = holder.middleColumn;

            // Extra lines go to the middle column until more than two lines are used. Starting
            // from 0, the first three lines land there and the rest in the wide column; after a
            // status line and tag chips (3) they all go wide.
            if (lineCount > 2) {
                infoColumn = holder.wideColumn;
            }

            // Each optional line follows the same pattern: add it if its key is true and it has
            // content, count it, then switch columns once the count exceeds two.
            if (viewSettings.optBoolean("designers")) {
                if (addExtraLineForList(infoColumn, game, game.getBgg_designers(),"designer", R.drawable.small_lightbulb_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("artists")) {
                if (addExtraLineForList(infoColumn, game, game.getBgg_artists(),"artist", R.drawable.small_artist_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("publishers")) {
                if (addExtraLineForList(infoColumn, game, game.getBgg_publishers(), "publisher", R.drawable.small_publisher_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }

            }

            if (viewSettings.optBoolean("categories")) {
                if (addExtraLineForList(infoColumn, game, game.getBgg_categories(),"category", R.drawable.small_category_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("mechanics")) {
                if (addExtraLineForList(infoColumn, game, game.getBgg_mechanics(), "mechanic", R.drawable.small_mechanic_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }

            }

            if (viewSettings.optBoolean("families")) {
                if (addExtraLineForList(infoColumn, game, game.getBgg_families(), "family", R.drawable.small_family_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("classification")) {
                if (addExtraLine(infoColumn, labelForGameTypes(game), R.drawable.small_classification_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("yearPublished")) {
                if (addExtraLine(infoColumn, labelForYear(game), R.drawable.small_publish_date_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("playingTime")) {
                if (addExtraLine(infoColumn, labelForPlayingTime(game), R.drawable.small_time_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("weight")) {
                if (addExtraLine(infoColumn, labelForWeight(game), R.drawable.small_weight_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("rank")) {
                if (addExtraLine(infoColumn, labelForRank(game), R.drawable.bgg_outline)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            // The age the user set wins and is labelled custom when it differs from BGG's official
            // age; otherwise BGG's official age is shown.
            if (viewSettings.optBoolean("minAgeOfficial")) {
                boolean userDefined = (game.getMinAge() != null && !game.getMinAge().equals(game.getBgg_minAgeOfficial()));
                String type = activity.getString(userDefined ? R.string.choice_custom : R.string.filter_type_official).toLowerCase();
                if (addExtraLine(infoColumn, labelForMinAgeWithSource(userDefined ? game.getMinAge() : game.getBgg_minAgeOfficial(), type), R.drawable.small_playerage_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            if (viewSettings.optBoolean("minAgeCommunity")) {
                String type = activity.getString(R.string.filter_type_community);
                if (addExtraLine(infoColumn, labelForMinAgeWithSource(game.getBgg_minAgePoll(), type), R.drawable.small_playerage_black)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            // Player counts use the user's values, labelled custom, when either bound differs from
            // BGG's official ones; a missing or zero minimum adds no line.
            if (viewSettings.optBoolean("playerCountOfficial")) {
                boolean userDefined = (game.getMinPlayerCount() != null && !game.getMinPlayerCount().equals(game.getBgg_playersOfficialMin())) || (game.getMaxPlayerCount() != null && !game.getMaxPlayerCount().equals(game.getBgg_playersOfficialMax()));
                String type = activity.getString(userDefined ? R.string.choice_custom : R.string.filter_type_official).toLowerCase();
                Integer minPlayerCount = userDefined ? game.getMinPlayerCount() : game.getBgg_playersOfficialMin();
                Integer maxPlayerCount = userDefined ? game.getMaxPlayerCount() : game.getBgg_playersOfficialMax();

                if (minPlayerCount != null && minPlayerCount != 0) {
                    if (addExtraLine(infoColumn, labelForPlayerCount(minPlayerCount, maxPlayerCount, type), R.drawable.small_playercount_black)) {
                        lineCount++;
                        if (lineCount > 2) {
                            infoColumn = holder.wideColumn;
                        }
                    }
                }
            }

            // Recommended and best ranges are shown only when BGG supplied a non-zero minimum.
            if (viewSettings.optBoolean("playerCountRecommended")) {
                if (game.getBgg_playersRecMin() != null && game.getBgg_playersRecMin() != 0) {
                    if (addExtraLine(infoColumn, labelForPlayerCount(game.getBgg_playersRecMin(), game.getBgg_playersRecMax(), activity.getString(R.string.filter_type_recommended)), R.drawable.small_playercount_black)) {
                        lineCount++;
                        if (lineCount > 2) {
                            infoColumn = holder.wideColumn;
                        }
                    }
                }
            }

            if (viewSettings.optBoolean("playerCountBest")) {
                if (game.getBgg_playersBestMin() != null && game.getBgg_playersBestMin() != 0) {
                    if (addExtraLine(infoColumn, labelForPlayerCount(game.getBgg_playersBestMin(), game.getBgg_playersBestMax(), activity.getString(R.string.filter_type_best)), R.drawable.small_playercount_black)) {
                        lineCount++;
                        if (lineCount > 2) {
                            infoColumn = holder.wideColumn;
                        }
                    }
                }
            }

            if (viewSettings.optBoolean("gameNotes")) {
                if (addExtraLine(infoColumn, labelForGameNotes(game), R.drawable.icon_notes)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }

            // Scoring text is never null, so this line is always added when the key is true, with
            // no icon.
            if (viewSettings.optBoolean("scoringType")) {
                if (addExtraLine(infoColumn, labelForScoringType(game), 0)) {
                    lineCount++;
                    if (lineCount > 2) {
                        infoColumn = holder.wideColumn;
                    }
                }
            }
        }
    }

    /**
     * Does nothing until a header has been bound.
     */
    public void setProgressBarVisibility(boolean visible) {
        if (gameLoadProgressBar != null) {
            gameLoadProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads games for the ids selected elsewhere so they stay selected; ids without a game are
     * skipped.
     */
    @Override
    protected void setSelectedItemsToKeep() {
        for (Long index : otherSelectedIds) {
            Game game = Game.getInstance(activity, index);
            if (game != null) {
                selectedItemsToKeep.add(game);
            }
        }
    }

    /**
     * Sets the sort button label, its direction arrow and the dialogs behind it; does nothing when
     * the header layout has no sort button.
     */
    @Override
    void setSortButton(final SelectableRecyclerViewAdapter.HeaderViewHolder itemHolder) {
        final AppUtils.SortOption currentSortOption = mSelectableListFragment.currentSort();

        if (itemHolder.sortButtonLayout == null) {
            return;
        }

        int nameResource =
                currentSortOption == AppUtils.SortOption.RECENT_PLAY ? R.string.sort_recent_play :
                currentSortOption == AppUtils.SortOption.MOST_PLAYS ? R.string.sort_most_plays :
                currentSortOption == AppUtils.SortOption.MODIFICATION_DATE ? R.string.sort_modified :
                currentSortOption == AppUtils.SortOption.PUBLICATION_YEAR ? R.string.sort_year :
                currentSortOption == AppUtils.SortOption.COLLECTION_STATUS ? R.string.sort_status :
                currentSortOption == AppUtils.SortOption.FIRST_PLAY ? R.string.sort_first_play :
                currentSortOption == AppUtils.SortOption.ACQUISITION_DATE ? R.string.sort_acquired :
                currentSortOption == AppUtils.SortOption.PURCHASE_PRICE ? R.string.price_paid :
                currentSortOption == AppUtils.SortOption.PLAYING_TIME ? R.string.playing_time_title :
                currentSortOption == AppUtils.SortOption.PLAYER_COUNT_OFFICIAL ? R.string.filter_title_official_player_count :
                currentSortOption == AppUtils.SortOption.PLAYER_COUNT_RECOMMENDED ? R.string.filter_title_recommended_player_count :
                currentSortOption == AppUtils.SortOption.PLAYER_COUNT_BEST ? R.string.filter_title_best_player_count :
                currentSortOption == AppUtils.SortOption.WEIGHT ? R.string.filter_weight :
                currentSortOption == AppUtils.SortOption.RATING ? R.string.filter_title_rating :
                currentSortOption == AppUtils.SortOption.RANK ? R.string.filter_title_rank :
                currentSortOption == AppUtils.SortOption.MY_RATING ? R.string.sort_my_rating :
                R.string.sort_alphabetical;

        String sortButtonString = activity.getString(nameResource);

        // A black-star glyph in the sort name is swapped for "★".
        if (sortButtonString.contains("⭑")) {
            sortButtonString = sortButtonString.replace("⭑", "★");
        }

        boolean defaultReverseForSortMode = defaultSortLargeToSmallForSortMode(currentSortOption);
        boolean currentReverse = mSelectableListFragment.currentSortReversed();

        // The arrow reflects whether the current direction differs from the sort's default.
        // Example: the recent-play sort defaults to large-to-small (true); a reversed flag of
        // false differs, so the down arrow is shown.
        boolean sortButtonState = currentReverse != defaultReverseForSortMode;

        itemHolder.sortButtonText.setText(sortButtonString);
        itemHolder.sortDropwdownImage.setImageDrawable(ContextCompat.getDrawable(activity, sortButtonState ? R.drawable.sort_down : R.drawable.sort_up));
        // Tapping the arrow reverses the direction and re-applies the same sort.
        itemHolder.sortDropwdownImage.setOnClickListener(view -> {
            mSelectableListFragment.reverseSort();
            mSelectableListFragment.sortChanged(currentSortOption);
        });

        // Tapping the label opens the sort choice dialog with the current sort preselected.
        View.OnClickListener dialogClickListener = v -> {
            GamesSortDropdownFragment.newInstance(mSelectableListFragment.currentSort())
                    .show(mCallingFragment.getParentFragmentManager(), "dialog");
        };

        itemHolder.sortButtonLayout.setOnClickListener(dialogClickListener);
    }

    /**
     * Binds one grid cell: selection mark, long press, name, context label, play count bubble,
     * optional collection status and cover.
     */
    void setSubItemViewDetails(View subView, DataClass dataClass, boolean selected) {

        // Set all ids
        View labelsWrapper = subView.findViewById(R.id.labelsWrapper);
        TextView mNameView = (TextView) subView.findViewById(R.id.gameName);
        TextView mExtraLabelOne = (TextView) subView.findViewById(R.id.contextLabel);
        TextView mTextOverlay = (TextView) subView.findViewById(R.id.textOverlay);
        TextView mLastPlay = (TextView) subView.findViewById(R.id.bubble);
        ImageView mImageView = (ImageView) subView.findViewById(R.id.gameImage);
        ImageView mCheckmark = (ImageView)subView.findViewById(R.id.checkmark);
        BGSCollectionStatusView mCollectionStatusView = subView.findViewById(R.id.collectionStatusView);

        final Game game = (Game)dataClass;

        // Selected or edited games get a checkmark and a cover at 75% opacity.
        boolean gameIsBeingEdited = isEditing() && getEditingItems().contains(game);

        // Alpha and Checkmark
        mCheckmark.setVisibility(selected || gameIsBeingEdited ? View.VISIBLE : View.GONE);
        mImageView.setAlpha(selected || gameIsBeingEdited ? 0.75f : 1.0f);

        // LongClick
        if (isEditing()) {
            // While editing, long press is off; when not selecting, it toggles the game in the
            // editing set as in list rows.
            subView.setOnLongClickListener(null);
        } else if (!mIsSelecting) {
            subView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            AppUtils.provideHapticFeedback(view, false);
                            if (getEditingItems().contains(game)) {
                                getEditingItems().remove(game);
                            } else {
                                getEditingItems().add(game);
                            }
                            if (mCallingFragment != null) {
                                mCallingFragment.editSelectionChanged(getEditingItems());
                            }
                            notifyDataSetChanged();
                            return false;
                        }
                    });
        }

        // Set title label
        mNameView.setVisibility(gridHideGameName ? View.GONE : View.VISIBLE);
        // The name is set even when hidden, so showing it again needs no extra lookup.
        mNameView.setText(game.getName());

        // Set context label
        if (gridHideContextualInfo) {
            mExtraLabelOne.setVisibility(View.GONE);
        } else {
            // Only the left text of the grid labels is used; an empty one hides the context label.
            Pair<String, String> gridLabelTexts = getLeftRightLabel(game, true);
            mExtraLabelOne.setText(gridLabelTexts.first);
            mExtraLabelOne.setVisibility(gridLabelTexts.first.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // The label area disappears only when both the name and the context label are hidden.
        labelsWrapper.setVisibility(gridHideGameName && mExtraLabelOne.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

        // Set play count
        if (gridHidePlayCount) {
            mLastPlay.setVisibility(View.GONE);
        } else {
            Integer playCount = game.getPlayCount();
            // The bubble shows the play count only when it is positive; zero or null hides it.
            if (playCount == null || playCount == 0) {
                mLastPlay.setVisibility(View.GONE);
            } else {
                mLastPlay.setVisibility(View.VISIBLE);
                mLastPlay.setText(String.format("%1$d", playCount));
            }
        }

        // Set collection status
        if (!gridShowCollectionStatus) {
            mCollectionStatusView.setVisibility(View.GONE);
        } else {
            CollectionStatus combinedStatus = game.getCombinedCollectionStatus();

            // Status is drawn only when the game has at least one status; otherwise the view is
            // hidden.
            if (combinedStatus.statusCount() > 0) {
                game.gameForCopies().getCopies();
                CollectionStatus.displayCollectionStatus(combinedStatus, mCollectionStatusView, false, false, "", 0, 2, 24, -7, false, true);
                mCollectionStatusView.setVisibility(View.VISIBLE);
            } else {
                mCollectionStatusView.setVisibility(View.GONE);
            }
        }

        // Set image
        mImageView.setImageDrawable(null);
        // Clearing the drawable and tag keeps a recycled cell from showing the previous game's
        // cover while the new one loads.
        mImageView.setTag(R.id.bgg_game_id, null);

        mImageView.setBackgroundColor(groupBackgroundColor);

        mTextOverlay.setText("");

        final int imageWidth = 320;
        BGSImagesHandler bgsImagesHandler = AppUtils.getBgsImagesHandler(activity);
        // Requests a 320-wide cover with a loading drawable; the callback sets the background from
        // the result.
        bgsImagesHandler.displayImageForGame(game, mImageView, null, imageWidth, new BGSImagesHandler.ImagesHandlerCallbackHandler() {
            @Override
            public void callback(boolean success, boolean isMonogram) {
                if (success) {
                    // A generated monogram gets the game's name as overlay text and a background
                    // in the game's colour at alpha 77 of 255.
                    if (isMonogram) {
                        mImageView.setImageBitmap(null);
                        mTextOverlay.setText(game.getName());

                        int colorForGame = Util.Companion.colorForName(game.getUuid());
                        float[] unsatHSV = new float[3];
                        Color.colorToHSV(colorForGame, unsatHSV);
                        mImageView.setBackgroundColor(Color.HSVToColor(77, unsatHSV));
                    } else {
                        // For a real cover, the background takes an average colour of the bitmap,
                        // with the group background as fallback.
                        Drawable drawable = mImageView.getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                            mImageView.setBackgroundColor(AppUtils.getAverageColor(bitmapDrawable.getBitmap(), groupBackgroundColor, 178));
                        }
                    }
                }
            }
        }, false, R.drawable.game_loading);
    }

    /**
     * Splits the items into expansions and other games, then passes either all items or only the
     * non-expansions to the base adapter, depending on showExpansions. It also starts loading the
     * wider set when missing and reloads the display flags first.
     */
    @Override
    protected void setValues(ArrayList<? extends DataClass> items) {
        this.taggingActive = AppUtils.hasTagging(activity);
        // The cast lets the same list be re-split later by toggleExpansions.
        this.currentGames = (ArrayList<DataClass>) items;
        if (mCallingFragment != null && allRelevantGames == null) {
            loadAllRelevantGames();
        }
        updateViewSettings();

        // The list is reused across calls so callers holding it see the refreshed content.
        if (this.expansions == null) {
            this.expansions = new ArrayList<>();
        } else {
            this.expansions.clear();
        }
        ArrayList<DataClass> nonExpansions = new ArrayList<>();
        for (DataClass dataClass : items) {
            Game game = (Game)dataClass;

            // Same base-game test as the randomize button: flagged base, or flagged neither base
            // nor expansion.
            if ((game.getBaseGame() != null && game.getBaseGame()) || (game.getBaseGame() == null || !game.getBaseGame()) && (game.getExpansion() == null || !game.getExpansion())) {
                nonExpansions.add(game);
            }

            // Expansions are games flagged expansion and not base; a game flagged both is listed
            // as a base game only.
            if (game.getExpansion() != null && game.getExpansion() && (game.getBaseGame() == null || !game.getBaseGame())) {
                this.expansions.add(game);
            }
        }

        if (showExpansions) {
            super.setValues(items);
        } else {
            super.setValues(nonExpansions);
        }
    }

    /**
     * Refreshes the width used for label wording and, on Android O, restores the orientation saved
     * before the share-nine screen, then hands the update to the base adapter.
     */
    @Override
    public void updateItems(ArrayList<? extends DataClass> newItems, boolean forceUpdate) {
        this.screenWidth = AppUtils.getDetailScreenWidth(activity, false);

        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) && (savedOrientation != null)) {
            activity.setRequestedOrientation(savedOrientation);
            savedOrientation = null;
        }
        super.updateItems(newItems, forceUpdate);
    }

    /**
     * Called when BGG details arrive for some ids: refreshes the header and marks each game row
     * whose BGG id is listed as changed, so only those rows rebind. Games without a BGG id are
     * skipped.
     */
    public void updateItemsWithBggIds(List<Integer> bggIds) {
        for (int i = 0; i < getItemCount(); i++) {
            int itemType = getItemViewType(i);
            if (itemType == TYPE_HEADER) {
                updateHeader();
            } else if (itemType == TYPE_ITEM) {
                DataClass dataClass = getItem(i);
                if (!(dataClass instanceof Game)) {
                    continue;
                }

                Game game = (Game)dataClass;
                if (game.getBggId() == null) {
                    continue;
                }
                if (bggIds.contains(game.getBggId())) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Grid row holder; onBindViewHolder fills the container's five child cells from the group's
     * games.
     */
    public class GamesGridViewHolder extends SelectableRecyclerViewAdapter.ItemViewHolder {

        public final LinearLayout mGridContainer;

        public GamesGridViewHolder(View view) {
            super(view);
            mGridContainer = (LinearLayout) view.findViewById(R.id.gridContainer);
        }
    }

    /**
     * Single-game row holder. Several views exist only in some row layouts: setItemViewDetails
     * checks tagCountImageView, tagCountLabel, statusesOnlyView and middleColumn for null before
     * using them.
     */
    public class ItemViewHolder extends SelectableRecyclerViewAdapter.ItemViewHolder {
        public final TextView mNameView;
        public final TextView leftLabel;
        public final TextView rightLabel;
        public final ImageView mImageView;
        public final ImageView mCheckmark;
        public final BGSCollectionStatusView statusView;
        public final BGSCollectionStatusView statusesOnlyView;
        public final LinearLayout tagsView;
        public final FlexboxLayout tagsContainer;
        public final ImageView gameTypeIcon;
        public final View gameBaseView;
        public final ImageView selectButton;
        public final ImageView tagCountImageView;
        public final TextView tagCountLabel;
        public final View hexRating;
        public final View hexRating2;
        public final View lineFull;
        public final View lineAlpha;
        public final LinearLayout middleColumn;
        public final LinearLayout wideColumn;
        public final LinearLayout rightColumn;

        public ItemViewHolder(View view) {
            super(view);
            this.mNameView = view.findViewById(R.id.gameName);
            // The left label is the lastPlay view and the right label the playCount view;
            // getLeftRightLabel decides what each holds.
            this.leftLabel = view.findViewById(R.id.lastPlay);
            this.rightLabel = view.findViewById(R.id.playCount);

            this.mImageView = view.findViewById(R.id.gameImage);
            this.mCheckmark = view.findViewById(R.id.checkmark);
            this.statusView = (BGSCollectionStatusView) view.findViewById(R.id.collectionStatusView);
            this.statusesOnlyView = (BGSCollectionStatusView) view.findViewById(R.id.statusesOnlyView);
            this.tagsView = view.findViewById(R.id.tagsView);
            this.tagsContainer = view.findViewById(R.id.tagsContainer);
            this.gameTypeIcon = view.findViewById(R.id.gameTypeIcon);
            this.gameBaseView = view.findViewById(R.id.gameBaseView);
            this.selectButton = view.findViewById(R.id.selectButton);
            tagCountImageView = view.findViewById(R.id.tagCountImageView);
            tagCountLabel = view.findViewById(R.id.tagCountLabel);

            hexRating = view.findViewById(R.id.hexRating);
            hexRating2 = view.findViewById(R.id.hexRating2);
            lineFull = view.findViewById(R.id.lineFull);
            lineAlpha = view.findViewById(R.id.lineAlpha);
            middleColumn = view.findViewById(R.id.middleColumn);
            wideColumn = view.findViewById(R.id.wideColumn);
            rightColumn = view.findViewById(R.id.rightColumn);
        }
    }

    /**
     * Holder of the more-results row with its explanation text and action button.
     */
    public class ShowAllViewHolder extends SelectableRecyclerViewAdapter.ItemViewHolder {

        public final TextView mNotFoundText;
        public final Button mShowAllGamesButton;

        public ShowAllViewHolder(View view) {
            super(view);
            this.mNotFoundText = view.findViewById(R.id.gameNotFoundText);
            this.mShowAllGamesButton = view.findViewById(R.id.showAllGamesButton);
        }
    }

    /**
     * Records the hexagon and game for onSetRating, then opens the rating dropdown at the
     * hexagon's window position with the current rating and recent ratings.
     */
    void showRatingDropdown(View myRatingToUse, Game game, View view) {
        int[] location = new int[] {0, 0};
        myRatingToUse.getLocationInWindow(location);
        currentRatingHex = myRatingToUse;
        currentRatedGame = game;
        RatingDropdownFragment.newInstance(game.getMyRating(), location[0], location[1], true, game.recentRatingsForCopy(null)).show(fragment.getParentFragmentManager(), "dialog");
    }
}
