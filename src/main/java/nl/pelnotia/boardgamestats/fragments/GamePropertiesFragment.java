/*
 * Shows the BoardGameGeek properties stored for one game as a scrolling list and lets the user
 * fetch them again. The fragment reads a game ID from its arguments and reloads the Game on every
 * resume. If no game is found it pops the back stack; otherwise it passes the game to the inner
 * adapter. The adapter flattens the game into a list of typed rows (top header, section headers,
 * dividers and label/value lines), and RecyclerView maps each row type to its own layout and view
 * holder. A reload from the options menu queues the game's BGG ID with a BGGXmlQueuer and shows a
 * progress bar in the top header. When the queue calls back, the fragment re-reads the game and
 * rebuilds every row.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.database.BggEntity;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * All board game names and properties as is from Boardgamegeek.com.
 */
public class GamePropertiesFragment extends NavFragment {

    /**
     * Bundle key that newInstance writes and onCreate reads back to get the game to show.
     */
    public static final String ARG_PARAM_GAME_ID = "paramGameId";

    // reference to the adapter that will show our properties
    private MyGamePropertiesRecyclerViewAdapter mAdapter;

    // the game we're displaying and the game property reader
    private Game mGame;
    /**
     * Set only from the arguments in onCreate; onResume and the reload callback both re-read the
     * game from storage with this ID.
     */
    private Long mGameId;
    /**
     * Created on the first reload request and reused for later reloads.
     */
    private BGGXmlQueuer propertyReader;
    /**
     * True from the moment a reload is queued until its callback runs; while set, further reload
     * taps are swallowed so only one fetch is in flight.
     */
    private boolean propertiesLoading = false;

    public GamePropertiesFragment() {
    }

    /**
     * Attaches the adapter to the list on first use, and on later calls rebinds it and pushes the
     * freshly loaded mGame into it; a null view, as before the view exists, is ignored.
     */
    private void display(View view) {

        if (view == null) {
            return;
        }

        // the list showing the properties
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.item_list);

        // set the adapter if it hasn't been set yet
        if (mAdapter == null) {

            // First call: the RecyclerView gets a vertical, non-reversed linear layout, and the
            // adapter is built from the current mGame, which fills its rows at once.
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                RecyclerView.VERTICAL, false));
            mAdapter =
                new MyGamePropertiesRecyclerViewAdapter(this.getActivity(), mGame);
            recyclerView.setAdapter(mAdapter);
        } else {

            // A recreated view holds a new RecyclerView with no adapter or layout manager even
            // though mAdapter survives, so both are attached again before the data refresh.
            if (recyclerView.getAdapter() == null) {
                if (recyclerView.getLayoutManager() == null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                        RecyclerView.VERTICAL, false));
                }
                recyclerView.setAdapter(mAdapter);
            }
            // Always refreshes the rows, because onResume re-reads the game and it may have
            // changed since the adapter last saw it.
            mAdapter.setData(mGame);
        }
    }

    /**
     * gameId must not be null, because Bundle.putLong takes a primitive long and the unboxing
     * would throw.
     */
    public static GamePropertiesFragment newInstance(Long gameId) {

        GamePropertiesFragment fragment = new GamePropertiesFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM_GAME_ID, gameId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // get the arguments to see what we've been given
        Bundle bundleArgs = this.getArguments();

        if (bundleArgs != null) {

            // Bundle.getLong gives a primitive, so the boxed field is non-null whenever arguments
            // exist.
            mGameId = bundleArgs.getLong(ARG_PARAM_GAME_ID);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates the menu; the item with id menu_reload is handled in onOptionsItemSelected, and
        // the helper recolours the icons before the super call.
        inflater.inflate(R.menu.game_properties_menu, menu);
        AppUtils.makeMenuIconsWhite(getActivity(), menu);

        // show the menu
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // hide the FAB, if there is any
        FloatingActionButton fab = null;
        // The floating action button belongs to the host activity, so it is looked up there and
        // hidden only if the activity and the button both exist.
        if (getActivity() != null) {
            fab = (FloatingActionButton)getActivity().findViewById(R.id.fab);
        }
        if (fab != null) {
            fab.hide();
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_game_properties, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Reload request: returns true in every branch, including when a load is already running
        // or the game has no positive BGG ID, so the event is always consumed.
        if(item.getItemId() == R.id.menu_reload) {

            if (propertiesLoading) {

                return true;
            }

            // do we have a valid BGG ID?
            if (mGame.getBggId() != null && mGame.getBggId() > 0) {

                if (propertyReader == null) {

                    // setAutoRun and setLoadPropertiesOnly are set once, when the reader is first
                    // created; later reloads reuse that configuration.
                    propertyReader = new BGGXmlQueuer(getActivity());
                    propertyReader.setAutoRun(true);
                    propertyReader.setLoadPropertiesOnly(true);
                }
                // Flag and progress display are set before the ID is queued so a second tap during
                // the fetch is ignored by the check above.
                propertiesLoading = true;

                // Swaps the last-update text for the progress bar; this needs the top header row
                // to have been bound at least once, as setLoading uses views captured in
                // onBindViewHolder.
                mAdapter.setLoading();
                // we've got one: let's fire the loader
                propertyReader.addGameIdsToUpdateQueue(Collections.singletonList(mGame.getBggId()),
                    () -> {

                        // The callback reads the game again by ID instead of reusing mGame, so the
                        // rows show what the queue stored. setData rebinds the top header, which
                        // hides the progress bar again.
                        mGame = Game.getInstance(getActivity(), mGameId);
                        propertiesLoading = false;
                        mAdapter.setData(mGame);
                    });
            }

            return true;

        } else {

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // load the game, if we have an ID
        if (mGameId != null) {

            // Read again on every resume so changes made on other screens while this one was in
            // the back stack appear in the list.
            mGame = Game.getInstance(this.getActivity(), mGameId);
        }

        // do we have a game to show?
        if (mGameId == null || mGame == null) {
            // With no ID or no stored game there is nothing to show, so the fragment removes
            // itself by popping the back stack.
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {

            // Set the adapter
            display(getView());
            if(getActivity() != null) {
                getActivity().setTitle(getText(R.string.title_bgg_properties));
            }
        }
    }

    /**
     * Turns one Game into a flat list of rows and shows each row type with its own layout. It is
     * an inner class, so updateProperties can use the fragment's getActivity for the data loader.
     */
    class MyGamePropertiesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The rows in display order; updateProperties rebuilds the whole list, and getItemCount,
         * getItemViewType and onBindViewHolder all index into it.
         */
        private List<GamePropertyRow> rowData = new ArrayList<>();
        private Game mGame;
        private Activity mActivity;
        /**
         * These two views are captured from the top header holder each time it is bound;
         * setLoading uses them to swap text for progress.
         */
        private TextView lastUpdateLabel;
        private ProgressBar loadingProgressBar;

        public MyGamePropertiesRecyclerViewAdapter(Activity activity, Game game) {

            mActivity = activity;
            mGame = game;

            // set the properties
            updateProperties();
        }

        /**
         * Shorthand for a plain label/value row; null texts become empty strings in the row
         * constructor.
         */
        private void addPropertyLine(String label, String value) {

            rowData.add(new GamePropertyRow(GamePropertyRowType.property, label, value));
        }

        /**
         * Turns a separator-joined list of numeric IDs into the names the data loader knows for
         * that entity type, one per line. Blank pieces are skipped; any other piece must be
         * numeric, since Integer.parseInt throws otherwise. IDs with no stored entity are dropped,
         * and IDs also found in boldEntityIds get the publisher_primary_lc text in parentheses.
         * For example "1/2" with only 1 known gives that one name, and if no name is found at all
         * the result is "-".
         */
        private String entityList(DataLoader dataLoader, String separator, String entityName,
            String entityIds, String boldEntityIds) {

            if (entityIds == null) {
                return "-";
            }

            // split into IDs
            String[] entityIdArray = entityIds.split(separator);
            // The bold IDs are compared as strings against each parsed ID's toString, so a piece
            // such as "07" would not match 7.
            List<String> boldIds = boldEntityIds == null ? null
                : Arrays.asList(boldEntityIds.split(separator));

            List<Integer> categories = new ArrayList<>();
            for (String categoryId : entityIdArray) {

                // is this ID populated?
                if (categoryId.isBlank()) {

                    continue;
                }
                categories.add(Integer.parseInt(categoryId));
            }

            // for each of the categories, see if we can find them
            List<String> categoryNames = new ArrayList<>();
            for (Integer category : categories) {

                // if we can find the category in the database, we'll use that name
                BggEntity bggEntity = dataLoader.getBggEntity(category, entityName);
                if (bggEntity != null) {
                    String entityName2 = bggEntity.getObjectName();
                    if (boldIds != null && boldIds.contains(category.toString())) {
                        entityName2 += " (" + getString(R.string.publisher_primary_lc) + ")";
                    }
                    categoryNames.add(entityName2);
                }
            }

            // concatenate the category names, if any
            return categoryNames.isEmpty() ? "-" : String.join("\n", categoryNames);
        }

        private String getString(int textId) {

            return mActivity.getString(textId);
        }

        /**
         * Turns null into "-" and anything else into its toString; nonNull(x, "0") is used where a
         * missing vote count should read as zero.
         */
        private String nonNull(Object object) {

            return nonNull(object, "-");
        }

        private String nonNull(Object object, String replaceNullWith) {

            return object == null ? replaceNullWith : object.toString();
        }

        /**
         * Turns a separator-joined list of player counts into a compact text: runs of consecutive
         * numbers become "a-b", other values are comma-separated, and "99" is shown as the
         * official maximum plus one followed by "+". Input is sorted first with natural ordering.
         * Trace for "1/2/3/5": "1" starts the text, "2" is adjacent and so is its next value, so
         * nothing is added, "3" closes the run with "-3", and "5" is not adjacent so ", 5" is
         * added, giving "1-3, 5". A null list gives null; an empty string gives "".
         */
        private String notRecommendedListvalue(String separator, String categoryToSplit) {

            if (categoryToSplit == null) {

                return null;
            }

            // consecutive numeric values are joined into a range with a dash, all others are
            // separated with a comma

            // first do a natural sorter because Java does not know the "99", and the "-" complicates
            // matters
            Collator collator = Collator.getInstance();

            List<String> splittedNumbers =
                Arrays.stream(categoryToSplit.split(separator))
                    .sorted((o1, o2) -> AppUtils.naturalOrderingCompare(o1, o2, collator, false))
                    .collect(Collectors.toList());

            if (!splittedNumbers.isEmpty()) {

                StringBuilder returnValue = new StringBuilder();
                // With no official maximum stored, 4 is used, so "99" then shows as "5+".
                int playersOfficialMax = mGame.getBgg_playersOfficialMax() == null ? 4
                    :mGame.getBgg_playersOfficialMax();

                // The first value is written as is, or as the plus form if it is "99"; the loop
                // below only adds separators and range ends after it.
                if (splittedNumbers.get(0).equals("99")) {

                    returnValue.append(playersOfficialMax + 1).append("+");
                } else {

                    returnValue.append(splittedNumbers.get(0));
                }

                for (int i=1; i<splittedNumbers.size(); ++i) {

                    if (splittedNumbers.get(i).equals("99")) {

                        returnValue.append(", ").append(playersOfficialMax + 1).append("+");
                    } else {

                        String currentValue = splittedNumbers.get(i);
                        String previousValue = splittedNumbers.get(i-1);
                        // The next value is null at the last index, so a run that reaches the end
                        // of the list is always closed there.
                        String nextValue = i == splittedNumbers.size() - 1 ? null
                            : splittedNumbers.get(i+1);

                        Integer currentValueInt = toIntOrNull(currentValue);
                        Integer previousValueInt = toIntOrNull(previousValue);
                        Integer nextValueInt = toIntOrNull(nextValue);

                        // if these are both numeric and adjacent, they belong to a range; the range
                        // is closed with a dash once the next value is not adjacent anymore
                        if (currentValueInt != null && previousValueInt != null
                            && currentValueInt == previousValueInt + 1) {

                            // Inside a run only the last member is written, after a dash; members
                            // in the middle add nothing.
                            if (nextValueInt == null || nextValueInt != currentValueInt + 1) {

                                returnValue.append("-").append(currentValue);
                            }
                        } else {

                            returnValue.append(", ").append(currentValue);
                        }
                    }
                }

                return returnValue.toString();
            }

            return null;
        }

        /**
         * Builds up to three lines, one per vote threshold (20, 30, 40). A lower threshold is
         * shown only if its text differs from each higher threshold's, so repeated lists are
         * listed once, at the highest threshold. Example: 20% "1-2", 30% "1-2", 40% "1" gives the
         * 30% and 40% lines only. Nulls and empty strings are skipped, and "-" is returned when
         * nothing is left.
         */
        private String notRecommendedValue(String separator) {

            // get the not recommended value for each vote threshold
            String notRec20 = notRecommendedListvalue(separator, mGame.getBgg_playersNotRec20());
            String notRec30 = notRecommendedListvalue(separator, mGame.getBgg_playersNotRec30());
            String notRec40 = notRecommendedListvalue(separator, mGame.getBgg_playersNotRec40());

            String returnValue = "";
            if (notRec20 != null && !notRec20.isEmpty() && !notRec20.equals(notRec30) &&
                !notRec20.equals(notRec40)) {

                returnValue = "> 20%: " + notRec20;
            }
            if (notRec30 != null && !notRec30.isEmpty() && !notRec30.equals(notRec40)) {

                if (!returnValue.isEmpty()) {
                    returnValue += "\n";
                }
                returnValue += "> 30%: " + notRec30;
            }
            if (notRec40 != null && !notRec40.isEmpty()) {

                if (!returnValue.isEmpty()) {
                    returnValue += "\n";
                }
                returnValue += "> 40%: " + notRec40;
            }

            return returnValue.isEmpty() ? "-" : returnValue;
        }

        /**
         * A count of 0 is treated like null. If both sides are missing the result is
         * replaceNullWith, or the "any" text when that is null. Equal counts give the singular or
         * plural single-count text. Otherwise the range text is used, with a missing side shown as
         * "any" and a maximum of 99 shown as the any_inline text; for example (2, 99) gives 2 with
         * the open-ended wording.
         */
        private String playerCountValue(Integer minCount, Integer maxCount, String replaceNullWith) {

            String any = getString(R.string.any);

            if ((minCount != null && minCount != 0) || (maxCount != null && maxCount != 0)) {

                if (minCount != null && minCount.equals(maxCount)) {

                    // report only one value
                    return String.format(getString(
                        minCount == 1 ? R.string.label_count_player_singular
                            : R.string.label_count_player_plural),
                        minCount);
                } else {

                    // report more values
                    return String.format(
                        getString(R.string.a_to_b_players), nonNull(minCount, any),
                        maxCount == null || maxCount != 99 ? nonNull(maxCount, any)
                            : getString(R.string.any_inline));
                }
            } else {

                return replaceNullWith == null ? any : replaceNullWith;
            }
        }

        /**
         * Scales the stored integer down by 100000 to one decimal, rounding half up; for example
         * 734567 becomes 7.34567 and shows as "7.3". Null or 0 shows "-".
         */
        private String ratingString(Integer number) {

            if (number == null || number == 0) {

                return "-";
            } else {

                return new BigDecimal(number).divide(
                    new BigDecimal(100000), 1, RoundingMode.HALF_UP).toString();
            }
        }

        /**
         * Parses a piece for the range logic in notRecommendedListvalue; null or non-numeric text
         * gives null, which that code treats as never adjacent.
         */
        private Integer toIntOrNull(String value) {

            if (value == null) {

                return null;
            } else {

                try {

                    return Integer.valueOf(value);
                } catch (NumberFormatException e) {

                    return null;
                }
            }
        }

        /**
         * Rebuilds rowData from mGame in display order. The top header always comes first. All
         * other rows are added only when a positive last-update time shows the full BGG data has
         * been loaded; otherwise the header carries the "not yet loaded" text and is the only row.
         */
        private void updateProperties() {

            // a convenience
            boolean complexLoaded =
                mGame.getBgg_lastUpdateDateTime() != null && mGame.getBgg_lastUpdateDateTime() > 0;

            // add the top headers
            rowData.clear();
            // The stored time is multiplied by 1000 because java.util.Date takes milliseconds, so
            // the value is held in seconds; the cast to long before multiplying avoids int
            // overflow.
            Date lastUpdate =
                complexLoaded ? new java.util.Date((long)mGame.getBgg_lastUpdateDateTime() * 1000)
                    : null;
            String lastUpdateString = lastUpdate == null ? null
                : java.text.DateFormat.getDateTimeInstance(
                    java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(lastUpdate);
            String labelString = lastUpdateString == null ? getString(R.string.properties_not_yet_loaded)
                : getString(R.string.last_update_header) + ": " + lastUpdateString;
            rowData.add(new GamePropertyRow(
                GamePropertyRowType.topHeader, getString(R.string.property_data_from_boardgamegeek),
                labelString));

            if (complexLoaded) {

                // Text shown in place of a missing player count or playing time.
                String nullValue = getString(R.string.any);
                DataLoader dataLoader = AppUtils.getDataLoader(getActivity());

                // the main, basic properties
                addPropertyLine(getString(R.string.game), mGame.getBggName());

                if (mGame.getBgg_alternateNames() != null && !mGame.getBgg_alternateNames().isEmpty()) {

                    // Alternate names are stored joined by the fullwidth slash and are shown one
                    // per line.
                    String valueString = String.join("\n", mGame.getBgg_alternateNames().split("／"));
                    addPropertyLine(getString(R.string.alternate_names_header), valueString);
                }

                // getBggId is not null-checked here, so a game with a positive last-update time is
                // expected to carry a BGG ID.
                addPropertyLine("BGG ID", mGame.getBggId().toString());
                rowData.add(new GamePropertyRow(GamePropertyRowType.divider, null, null));
                // Shows only the official year when no custom year exists or it matches; otherwise
                // it shows two labelled lines, official first and then the custom year.
                String value = mGame.getBggYear() == null
                        || mGame.getBggYear().equals(mGame.getBgg_yearOfficial()) ?
                    nonNull(mGame.getBgg_yearOfficial())
                    // separate two lines
                    : (getString(R.string.filter_type_official) + ": "
                        + nonNull(mGame.getBgg_yearOfficial())) + "\n"
                        + (getString(R.string.choice_custom) + ": " + mGame.getBggYear());

                addPropertyLine(getString(R.string.year_published), value);

                // The official minimum age is always listed. A custom age that differs, and a
                // community poll result with its vote count (0 when missing), are added as further
                // lines.
                value = getString(R.string.filter_type_official) + ": "
                    + nonNull(mGame.getBgg_minAgeOfficial());
                if (mGame.getMinAge() != null && !mGame.getMinAge().equals(mGame.getBgg_minAgeOfficial())) {

                    // a custom age has been set: show this as well
                    value += "\n" + (getString(R.string.choice_custom) + ": " + mGame.getMinAge());
                }

                if (mGame.getBgg_minAgePoll() != null) {

                    value += "\n" + (
                        getString(R.string.filter_type_community) + ": " + mGame.getBgg_minAgePoll())
                        + "\n" + getString(R.string.votes) + ": "
                        + (mGame.getBgg_minAgeVoteCount() == null ? "0" : mGame.getBgg_minAgeVoteCount());
                }
                addPropertyLine(getString(R.string.minimum_age_title), value);

                // Both times missing gives "-". If both sides match once a missing side becomes
                // "any", one x_mins value is shown, for example 30 and 30 gives 30. Otherwise a
                // range is shown, for example 45 to "any" when the maximum is missing.
                value = (mGame.getBgg_playTimeMin() == null && mGame.getBgg_playTimeMax() == null) ?
                    "-" :
                    (nonNull(mGame.getBgg_playTimeMin(), nullValue)
                        .equals(nonNull(mGame.getBgg_playTimeMax(), nullValue)) ?
                            String.format(getString(R.string.x_mins), mGame.getBgg_playTimeMin() == null
                                ? 0 : mGame.getBgg_playTimeMin())
                            : String.format(
                                getString(R.string.a_to_b_mins),
                                nonNull(mGame.getBgg_playTimeMin(), nullValue),
                                nonNull(mGame.getBgg_playTimeMax(), nullValue)));
                addPropertyLine(getString(R.string.playing_time_title), value);

                value = weightString();
                addPropertyLine(getString(R.string.filter_title_weight_complexity), value);

                // Poll values 1 to 4 map to the four dependence texts with a vote-count line
                // below; a null poll or any value outside 1 to 4 shows "-".
                value = mGame.getBgg_languagePoll() == null || mGame.getBgg_languagePoll() < 1
                    || mGame.getBgg_languagePoll() > 4 ? "-"
                    : ((mGame.getBgg_languagePoll() == 1 ? "" + getString(R.string.language_no_dependence)
                    : mGame.getBgg_languagePoll() == 2
                        ? "" + getString(R.string.language_low_dependence)
                        : mGame.getBgg_languagePoll() == 3
                            ? "" + getString(R.string.language_medium_dependence)
                            : mGame.getBgg_languagePoll() == 4
                                ? "" + getString(R.string.language_high_dependence) : "")
                         + "\n" + getString(R.string.votes) + ": " + nonNull(mGame.getBgg_languageVoteCount(), "0"));
                addPropertyLine(getString(R.string.language_dependence_header), value);

                // the player counts
                rowData.add(new GamePropertyRow(GamePropertyRowType.divider, null, null));
                rowData.add(new GamePropertyRow(GamePropertyRowType.sectionHeader, getString(R.string.player_counts), null));
                // Official counts fall back to the "any" text when missing, while the recommended
                // and best rows below fall back to "-".
                value = playerCountValue(mGame.getBgg_playersOfficialMin(), mGame.getBgg_playersOfficialMax(), nullValue);
                addPropertyLine(getString(R.string.filter_type_official), value);

                // include the custom player counts, if they differ from the official ones
                if ((mGame.getMinPlayerCount() != null && !mGame.getMinPlayerCount().equals(mGame.getBgg_playersOfficialMin()))
                    || (mGame.getMaxPlayerCount() != null && !mGame.getMaxPlayerCount().equals(mGame.getBgg_playersOfficialMax()))) {

                    value = playerCountValue(mGame.getMinPlayerCount(), mGame.getMaxPlayerCount(), nullValue);
                    addPropertyLine(getString(R.string.choice_custom), value);
                }

                value = playerCountValue(mGame.getBgg_playersRecMin(), mGame.getBgg_playersRecMax(), "-");
                addPropertyLine(getString(R.string.filter_type_recommended), value);

                value = playerCountValue(mGame.getBgg_playersBestMin(), mGame.getBgg_playersBestMax(), "-");
                addPropertyLine(getString(R.string.filter_type_best), value);

                addPropertyLine(getString(R.string.votes), nonNull(mGame.getBgg_playersVoteCount(), "0"));

                // The not-recommended lists use the same fullwidth-slash separator as the other
                // stored lists.
                value = notRecommendedValue("／");
                addPropertyLine(getString(R.string.not_recommended), value);

                rowData.add(new GamePropertyRow(GamePropertyRowType.divider, null, null));
                rowData.add(new GamePropertyRow(GamePropertyRowType.sectionHeader, getString(R.string.filter_title_rating_and_rank), null));
                value = ratingString(mGame.getBgg_ratingAverage());
                addPropertyLine(getString(R.string.filter_title_average_rating), value);
                addPropertyLine(getString(R.string.votes), nonNull(mGame.getBgg_ratingVoteCount(), "-"));
                addPropertyLine(getString(R.string.filter_title_rank), nonNull(mGame.getBgg_rank(), "-"));

                // insert the other category ranks
                int[] categoryNames = new int[] {
                    R.string.game_type_abstract, R.string.game_type_children,
                    R.string.game_type_customizable, R.string.game_type_family, R.string.game_type_party,
                    R.string.game_type_strategy, R.string.game_type_thematic, R.string.game_type_wargame};

                Integer[] categoryRanks = new Integer[] {
                    mGame.getBgg_rankAbstract(), mGame.getBgg_rankChildren(),
                    mGame.getBgg_rankCustomizable(), mGame.getBgg_rankFamily(), mGame.getBgg_rankParty(),
                    mGame.getBgg_rankStrategy(), mGame.getBgg_rankThematic(), mGame.getBgg_rankWargame()};

                for (int i=0; i<categoryNames.length; ++i) {

                    // have a rank for this category?
                    if (categoryRanks[i] != null && categoryRanks[i] > 0) {

                        addPropertyLine(getString(categoryNames[i]), categoryRanks[i].toString());
                    }
                }

                // the creators, and the other credits associated with the game
                rowData.add(new GamePropertyRow(GamePropertyRowType.divider, null, null));
                rowData.add(new GamePropertyRow(GamePropertyRowType.sectionHeader, getString(R.string.game_property_header_credits), null));

                // Each credit and classification list is stored as fullwidth-slash-separated IDs
                // and resolved to names through the data loader; only publishers pass a second
                // list, which marks the primary ones.
                value = entityList(dataLoader, "／", "designer",
                    mGame.getBgg_designers(), null);
                addPropertyLine(getString(R.string.designer), value);

                value = entityList(dataLoader, "／", "artist",
                    mGame.getBgg_artists(), null);
                addPropertyLine(getString(R.string.artist), value);

                value = entityList(dataLoader, "／", "publisher",
                    mGame.getBgg_publishers(), mGame.getBgg_publishersPrimary());
                addPropertyLine(getString(R.string.publisher), value);

                // the categories associated with the game
                rowData.add(new GamePropertyRow(GamePropertyRowType.divider, null, null));
                rowData.add(new GamePropertyRow(GamePropertyRowType.sectionHeader, getString(R.string.filter_title_classification), null));

                value = entityList(dataLoader, "／", "category",
                    mGame.getBgg_categories(), null);
                addPropertyLine(getString(R.string.category), value);

                value = entityList(dataLoader, "／", "mechanic",
                    mGame.getBgg_mechanics(), null);
                addPropertyLine(getString(R.string.mechanic), value);

                value = entityList(dataLoader, "／", "family",
                    mGame.getBgg_families(), null);
                addPropertyLine(getString(R.string.family), value);

                // add a filler
                value = "";
                addPropertyLine(value, value);
            }
        }

        /**
         * Scales the stored weight down by 10000 to two decimals, rounding half up, and names its
         * band: below 1.5 light, below 2.5 medium-light, below 3.5 medium, below 4.5 medium-heavy,
         * and heavy otherwise. Example: 25000 becomes 2.50, which is not below 2.5, so it is
         * labelled medium. A vote-count line follows, and null or 0 shows "-".
         */
        private String weightString() {

            // is a weight available?
            if (mGame.getBgg_weight() == null || mGame.getBgg_weight() == 0) {

                return "-";
            } else {

                BigDecimal weight = new BigDecimal(mGame.getBgg_weight()).divide(
                    new BigDecimal(10000), 2, RoundingMode.HALF_UP);
                String weightString = weight + " (";

                if (weight.floatValue() < 1.5) {

                    weightString += getString(R.string.game_complexity_light);
                } else if (weight.floatValue() < 2.5) {

                    weightString += getString(R.string.game_complexity_medium_light);
                } else if (weight.floatValue() < 3.5) {

                    weightString += getString(R.string.game_complexity_medium);
                } else if (weight.floatValue() < 4.5) {

                    weightString += getString(R.string.game_complexity_medium_heavy);
                } else {

                    weightString += getString(R.string.game_complexity_heavy);
                }
                weightString += ")";
                return weightString + "\n" + getString(R.string.votes) + ": "
                    + nonNull(mGame.getBgg_weightVoteCount(), "0");
            }
        }

        @Override
        public int getItemCount() {

            return rowData.size();
        }

        /**
         * The numbers returned here must match the branches in onCreateViewHolder, which picks a
         * layout for each; an unknown row type throws.
         */
        @Override
        public int getItemViewType(int position) {

            GamePropertyRow row = rowData.get(position);

            switch (row.rowType) {

                case property:

                    return 1;

                case topHeader:

                    return 2;

                case sectionHeader:

                    return 3;

                case divider:

                    return 4;

                default:

                    throw new IncompatibleClassChangeError();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            GamePropertyRow row = rowData.get(position);

            // Dividers have no text, so their holders fall through every branch and nothing is
            // bound.
            if (viewHolder instanceof GamePropertyViewHolder) {

                GamePropertyViewHolder holder = (GamePropertyViewHolder)viewHolder;
                holder.mLabel.setText(row.label);
                holder.mValue.setText(row.value);
            } else if (viewHolder instanceof GamePropertyTopHeaderViewHolder) {

                GamePropertyTopHeaderViewHolder holder = (GamePropertyTopHeaderViewHolder)viewHolder;
                holder.mLabel.setText(row.label);
                holder.mValue.setText(row.value);
                // The top header views are captured on every bind, and the label is shown and the
                // progress bar hidden. Any rebind after a reload therefore ends the loading state
                // that setLoading started.
                lastUpdateLabel = holder.mValue;
                loadingProgressBar = holder.mProgressBar;
                lastUpdateLabel.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);
            } else if (viewHolder instanceof GamePropertyHeaderViewHolder) {

                GamePropertyHeaderViewHolder holder = (GamePropertyHeaderViewHolder)viewHolder;
                holder.mLabel.setText("");
                // Section header rows carry only a label, and the row constructor turns the
                // missing value into "", so the label is shown in the value view.
                holder.mValue.setText(row.value.isBlank() ? row.label : row.value);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each view type gets its own layout; the holder class chosen here decides which
            // branch onBindViewHolder takes.
            if (viewType == 1) {

                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_game_property, parent, false);
                return new GamePropertyViewHolder(view);
            } else if (viewType == 2) {

                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_game_property_top_header, parent, false);
                return new GamePropertyTopHeaderViewHolder(view);
            } else if (viewType == 3) {

                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_game_property_header, parent, false);
                return new GamePropertyHeaderViewHolder(view);
            } else if (viewType == 4) {

                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_game_property_divider, parent, false);
                return new GamePropertyDividerViewHolder(view);
            } else {

                throw new RuntimeException("there is not type that matches the type " + viewType);
            }
        }

        /**
         * Swaps in the given game, rebuilds all rows and redraws the whole list.
         */
        public void setData(Game game) {

            mGame = game;
            updateProperties();
            notifyDataSetChanged();
        }

        /**
         * Needs lastUpdateLabel and loadingProgressBar to be set, which happens only once the top
         * header row has been bound.
         */
        public void setLoading() {

            lastUpdateLabel.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        public class GamePropertyDividerViewHolder extends RecyclerView.ViewHolder {

            public final View mView;

            public GamePropertyDividerViewHolder(View view) {

                super(view);
                mView = view;
            }
        }

        public class GamePropertyHeaderViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final TextView mLabel;
            public final TextView mValue;

            public GamePropertyHeaderViewHolder(View view) {

                super(view);
                mView = view;
                mLabel = view.findViewById(R.id.propertyLabel);
                mValue = view.findViewById(R.id.propertyValue);
            }
        }

        public class GamePropertyTopHeaderViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final TextView mLabel;
            public final TextView mValue;
            public final ProgressBar mProgressBar;

            public GamePropertyTopHeaderViewHolder(View view) {

                super(view);
                mView = view;
                mLabel = view.findViewById(R.id.propertyLabel);
                mValue = view.findViewById(R.id.propertyValue);
                // The progress bar exists only in the top header layout; setLoading shows it while
                // a reload runs.
                mProgressBar = (ProgressBar)view.findViewById(R.id.propertyLoadingProgressBar);
            }
        }

        public class GamePropertyViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final TextView mLabel;
            public final TextView mValue;

            public GamePropertyViewHolder(View view) {

                super(view);
                mView = view;
                mLabel = view.findViewById(R.id.propertyLabel);
                mValue = view.findViewById(R.id.propertyValue);
            }
        }

        /**
         * One entry in rowData; the row type decides its view type and how label and value are
         * bound.
         */
        private static class GamePropertyRow {

            public String label;
            public String value;
            public GamePropertyRowType rowType;

            public GamePropertyRow(GamePropertyRowType rowType, String label, String value) {

                this.rowType = rowType;
                // Null label and value are stored as "" so binding and the isBlank check never see
                // null.
                this.label = label == null ? "" : label;
                this.value = value == null ? "" : value;
            }
        }

        private enum GamePropertyRowType {

            topHeader,
            sectionHeader,
            property,
            divider
        }
    }
}
