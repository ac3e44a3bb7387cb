/*
 * Builds a new challenge, copies an existing one, or loads a saved one, then lets the user edit it
 * and saves it to the database and the cloud. The editable parts are the type-specific target
 * values, the date range, the player, location and tag filters, the hardcore and autofill flags,
 * and two game lists. onCreate picks the source and splits the challenge's games into
 * includedGames and excludedGames, which stay separate from mChallenge until a save. onResume
 * rebuilds the whole form from mChallenge, and date, filter and dropdown handlers call it again to
 * refresh the form. Text watchers and switch listeners write each edit straight back into
 * mChallenge and mark the fragment dirty. saveChanges checks the hardcore game count, tidies the
 * values on a background thread, writes the two lists back into the challenge, saves it, syncs it
 * and closes the screen.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyChallengeGameRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DeletedObject;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

/**
 * Use the {@link ChallengeEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChallengeEditFragment extends EditFragment {
    /**
     * Bundle key for the id of the challenge to edit. When newInstance gets a null id the key is
     * left out, so onCreate reads 0 and builds a new challenge instead.
     */
    private static final String ARG_CHALLENGE = "challengeId";
    private static final String PREF_WARNING_NEW_CHALLENGE_TYPES_SHOWN = "warnedForNewChallengeType";
    /**
     * Bundle key. When true, onCreate turns hardcore off on the loaded challenge before any view
     * shows it, so the form opens with hardcore already off.
     */
    private static final String ARG_REMOVE_HARDCORE = "removeHardcore";

    /**
     * Keys read only when a new challenge is built. newInstance always writes both values, so the
     * -1 default in onCreate only matters when a caller passes -1, which keeps the per-type
     * default for that value.
     */
    public static final String ARG_SET_VALUE_1 = "setValue1";
    public static final String ARG_SET_VALUE_2 = "setValue2";
    public static final String ARG_CHALLENGE_TYPE = "challengeType";
    /**
     * When true, a fresh challenge starts at Challenge.earliestDate() instead of today, which the
     * form shows as starting from the first play.
     */
    public static final String ARG_NO_START_DATE = "noStartDate";
    /**
     * A value of 0 leaves the challenge's game type unchanged. Any other value is passed to
     * setSelectedGameType.
     */
    public static final String ARG_GAME_TYPE = "gameType";
    /**
     * A non-zero id makes onCreate copy that challenge's settings and games into the new one
     * instead of applying the per-type defaults.
     */
    public static final String ARG_SOURCE_CHALLENGE_ID = "sourceChallengeId";

    /**
     * The working challenge that every watcher, listener and result handler writes into.
     * saveChanges persists it as it stands.
     */
    private Challenge mChallenge;
    /**
     * Holds 0 for a new challenge and the database id when editing a saved one.
     */
    private Long mChallengeId;
    private boolean removeHardcore;
    /**
     * Editing copies of the challenge's games, split by their dontInclude flag. The recycler
     * adapters are built over these same list objects, so changes to them must be followed by an
     * adapter notify call. updateIncludedExcludedGames is the only place that copies them back
     * into mChallenge.
     */
    private ArrayList<Game> includedGames = new ArrayList<Game>();
    private ArrayList<Game> excludedGames = new ArrayList<Game>();
    /**
     * True for both copied and freshly built challenges. After a save it makes the activity return
     * the new id under "createdObjectId".
     */
    private boolean isNewChallenge;
    /**
     * Set by the play-tag filter button or by setFilterHandler. onActivityResult uses it to turn
     * the selected items from ACTIVITY_RESULT_FILTER_ANYTHING into a filter definition, and
     * ignores that result while it is null.
     */
    private GamesFragment.FilterHandler filterHandler;
    /**
     * Records which list the game picker was opened for, because onResume reads it only later,
     * when the picker returns its selection.
     */
    private boolean addingIncludedGames;
    /**
     * Non-cancelable progress dialog shown while a large challenge is saved. onPostExecute
     * dismisses it once the save is done.
     */
    private AlertDialog modalAlert = null;
    /**
     * The current watchers are kept so onResume can detach the previous ones before adding new
     * ones. The same EditText views survive repeated onResume calls, and stacked watchers would
     * each rewrite the challenge.
     */
    private TextWatcher challengeNameWatcher = null;
    private TextWatcher value1Watcher = null;
    private TextWatcher value2Watcher = null;

    /**
     * The h-index last reported by the calculation callback. It stays 0 until the callback runs,
     * and while it is 0 the h-index label is hidden. updateValueFields disables the second value
     * field when value1 equals this plus one.
     */
    private int currentReachedHIndex = 0;

    /**
     * Recreated on every onResume over includedGames and excludedGames. The swipe handlers call
     * notifyItemRemoved on them after removing a game from the list.
     */
    MyChallengeGameRecyclerViewAdapter includedGamesRecylerViewAdapater;
    MyChallengeGameRecyclerViewAdapter excludedGamesRecylerViewAdapater;
    /**
     * Captured in onCreateOptionsMenu. validateDateSelection turns it on or off depending on
     * whether the date range is valid.
     */
    MenuItem saveItem;

    // challenge types: 2 = n plays, 3 = next h-index, 4 = every day, 5 = alphabet, 6 = cost per play
    private String defaultNameForChallenge() {
        // Builds the name used when the user leaves the name empty. Handlers also compare the
        // current name to this before changing a value, and regenerate the name afterwards only
        // when it matched. Branches are checked in order: the fixed types first, then a custom
        // filter with a definition, then value1 == 0, and finally the general "value1 games,
        // value2 times each" form.
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
            return String.format(getString(R.string.my_n_plays_challenge), mChallenge.getValue2());
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
            return getString(R.string.my_next_hindex_challenge);
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) {
            return getString(R.string.challenge_template_every_day_title);
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
            return getString(R.string.my_alphabet_challenge);
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
            // For cost per play, value2 is stored in cents. For example, 500 is divided by 100 to
            // two places with HALF_UP rounding, giving 5.00, which is then formatted in the device
            // locale with exactly two decimals.
            BigDecimal value = new BigDecimal(mChallenge.getValue2()).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);

            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);

            return getString(R.string.challenge_bring_cost_down_to_amount_per_play_prefix) + " " + nf.format(value) + " " + getString(R.string.challenge_bring_cost_down_to_amount_per_play_postfix);
        } else if ("Custom Filter…".equals(mChallenge.getSelectedGroupName()) && mChallenge.getSelectedFilterDefinition(getActivity()) != null) {
            return String.format(getString(R.string.challenge_template_properties_format_string), mChallenge.getSelectedFilterDefinition(getActivity()).filterSummary(getActivity()));
        } else if (mChallenge.getValue1() == 0) {
            return String.format(getString(R.string.play_games_n_times_each_challenge), mChallenge.getValue2());
        } else {
            return String.format(getString(R.string.my_mxn_challenge), mChallenge.getValue1(), mChallenge.getValue2());
        }
    }

    /**
     * Gives the base edit class access to mChallenge, the record being edited.
     */
    @Override
    DataClass getDataClass() {
        return mChallenge;
    }

    /**
     * Packs the creation options into the fragment's arguments. Only a null challengeId is left
     * out, which onCreate reads as 0 and treats as a new challenge. A sourceChallengeId of 0 means
     * there is nothing to copy.
     */
    public static ChallengeEditFragment newInstance(Long challengeId, boolean removeHardcore, int challengeType, int setValue1, int setValue2, boolean noStartDate, int gameType, long sourceChallengeId) {
        ChallengeEditFragment fragment = new ChallengeEditFragment();
        Bundle args = new Bundle();
        if (challengeId != null) {
            args.putLong(ARG_CHALLENGE, challengeId);
        }
        args.putBoolean(ARG_REMOVE_HARDCORE, removeHardcore);
        args.putInt(ARG_CHALLENGE_TYPE, challengeType);
        args.putInt(ARG_SET_VALUE_1, setValue1);
        args.putInt(ARG_SET_VALUE_2, setValue2);
        args.putBoolean(ARG_NO_START_DATE, noStartDate);
        args.putInt(ARG_GAME_TYPE, gameType);
        args.putLong(ARG_SOURCE_CHALLENGE_ID, sourceChallengeId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the game picker for one of the two lists, passing the ids already in that list. The
     * picker's result comes back through mItemSelector.popSelectedGames in onResume, which
     * replaces that list and removes the picked games from the other one.
     */
    private void setAddGamesOnClickListener(Button addGamesButton, boolean forIncludedGames) {
        addGamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Long> addGameList = new ArrayList<Long>();

                List<Game> gamesToSkip = forIncludedGames ? includedGames : excludedGames;

                for (Game game: gamesToSkip) {
                    addGameList.add(game.getId());
                }

                // Must be set before the picker is pushed, because the only place that reads it is
                // onResume when this fragment comes back.
                addingIncludedGames = forIncludedGames;
                GamesFragment chosenGamesController = GamesFragment.newInstance(new GamesFragment(), addGameList, true, new Bundle());
                pushViewController(chosenGamesController, true, true, false, mChallenge, false);
            }
        });
    }

    ////////////////////// Override parent class Methods /////////////////////

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_could_not_save_text;
    }

    /**
     * Deletes the challenge through its own database method. It returns false when there is no
     * challenge or when deleteFromDatabase returns null. After a successful delete with cloud sync
     * enabled, it pushes the recorded deleted objects to the cloud before returning true.
     */
    @Override
    boolean deleteSelf() {
        if (mChallenge != null) {
            DeletedObject deletedInstance = mChallenge.deleteFromDatabase(getActivity(), null);
            if (deletedInstance != null) {
                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                    AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when there is no challenge. Both the rejected hardcore case and the
     * background save return false. The background task closes the screen itself once saving
     * finishes. For example, a hardcore challenge with value1 5 accepts 5 or 6 included games and
     * rejects 4 or 7. Alphabet challenges skip this count check.
     */
    @Override
    boolean saveChanges() {
        if (mChallenge != null) {
            if (mChallenge.getHardcore() && includedGames.size() != mChallenge.getValue1() && includedGames.size() != mChallenge.getValue1() + 1 && mChallenge.getType() != Challenge.CHALLENGE_TYPE_ALPHABET) {
                // a hardcore challenge needs exactly value1 or value1 + 1 selected games
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_invalid_challenge_title))
                        .setMessage(String.format(getString(R.string.alert_invalid_challenge_text), mChallenge.getValue1(), mChallenge.getValue1() + 1))
                        .setPositiveButton(getString(R.string.alert_OK), null)
                        .create();
                alertDialog.show();
                return false;
            } else {
                // The blocking dialog is shown only when the two lists hold more than 10 games
                // together, for example 8 included plus 3 excluded.
                if (includedGames.size() + excludedGames.size() > 10) {
                    modalAlert = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_saving_title)
                            .setMessage(R.string.alert_saving_challenge_text)
                            .create();
                    modalAlert.setCancelable(false);
                    modalAlert.setCanceledOnTouchOutside(false);
                    modalAlert.show();
                }

                // Every save clears the completed flag before writing.
                mChallenge.setCompleted(false);
                AsyncTask<String, Float, String> task = new AsyncTask<String, Float, String> () {
                    @Override
                    protected String doInBackground(String... params) {
                        // The values are tidied on the worker thread before saving. A negative
                        // value1 becomes 1, while 0 is kept because it selects the "each game"
                        // mode. A value2 below 1, including 0, becomes 1. An empty or null name
                        // gets the default name.
                        if (mChallenge.getValue1() < 0) {
                            mChallenge.setValue1(1);
                        }
                        if (mChallenge.getValue2() < 1) {
                            mChallenge.setValue2(1);
                        }
                        if (mChallenge.getName() == null || mChallenge.getName().length() == 0) {
                            mChallenge.setName(defaultNameForChallenge());
                        }

                        // The game list is rebuilt from the two editing lists before
                        // saveToDatabase, so the stored games match what the form shows.
                        updateIncludedExcludedGames();
                        mChallenge.saveToDatabase(getActivity());
                        
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Runs on the main thread after the save. It pushes the challenge to the
                        // cloud when sync is on, then closes the progress dialog.
                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).saveChallengeToCloud(mChallenge, true);
                        }

                        if (modalAlert != null) {
                            modalAlert.dismiss();
                        }

                        // The id read here is the one the challenge holds after saveToDatabase,
                        // and the activity returns it as "createdObjectId".
                        if (isNewChallenge) {
                            Intent resultData = new Intent();
                            resultData.putExtra("createdObjectId", mChallenge.getId());
                            if (getActivity() != null) {
                                getActivity().setResult(AppCompatActivity.RESULT_OK, resultData);
                            }
                        }

                        // The dirty flag is cleared before the screen is left, so it no longer
                        // reports unsaved edits.
                        setDirty(false);
                        if (getActivity() != null) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            // If the top back-stack entry is named "activity", the whole activity
                            // finishes. An empty stack or any other name leads to a back press,
                            // which pops one level.
                            int stackSize = fm.getBackStackEntryCount();

                            String currentName;
                            FragmentManager.BackStackEntry bse = stackSize == 0 ? null : getActivity().getSupportFragmentManager().getBackStackEntryAt(stackSize - 1);

                            if (bse != null) {
                                currentName = bse.getName();
                            } else {
                                currentName = null;
                            }

                            if ("activity".equals(currentName)) {
                                getActivity().finish();
                            } else {
                                getActivity().onBackPressed();
                            }
                        }
                    }
                };
                // Runs on the shared thread pool instead of AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the hardcore flag. For a hardcore challenge that is not an alphabet challenge, it
     * turns autofill off and moves the start forward to today if it is earlier, then moves the end
     * up to the start if the end is before it. For example, a start in January with today in March
     * becomes today, and an end in February becomes today too. The autofill switch stays disabled
     * while hardcore is on.
     */
    private void setHardcore(View rootView, Switch autoFillSwitch, Switch newToMeSwitch, TextView startDateValue, TextView endDateValue, DateFormat dateFormat, Date today, boolean on) {
        mChallenge.setHardcore(on);
        if (mChallenge.getHardcore() && mChallenge.getType() != Challenge.CHALLENGE_TYPE_ALPHABET) {
            mChallenge.setAutofill(false);
            // Setting the switch here fires the autofill listener, if onResume attached one, which
            // refreshes the controls that depend on autofill.
            autoFillSwitch.setChecked(false);

            if (mChallenge.getStartDate().before(today)) {
                mChallenge.setStartDate(today);
                startDateValue.setText(dateFormat.format(mChallenge.getStartDate()));
            }
            if (mChallenge.getEndDate().before(mChallenge.getStartDate())) {
                mChallenge.setEndDate(mChallenge.getStartDate());
                endDateValue.setText(dateFormat.format(mChallenge.getEndDate()));
            }
        }
        autoFillSwitch.setEnabled(!mChallenge.getHardcore());
        newToMeSwitch.setEnabled(mChallenge.getAutofill());

        // update explanation for adding games
        updateAddGamesExplanationAndGamesHeader(rootView);

        setDirty(true);
    }

    ///////////////////KEEP the BELOW OVERRIDES /////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Picks one of three sources: a copy of the challenge given by sourceChallengeId, a fresh
        // challenge filled with per-type defaults and argument overrides, or the saved challenge
        // with mChallengeId. Views are not touched here; onResume reads everything from
        // mChallenge.
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mChallengeId = getArguments().getLong(ARG_CHALLENGE, 0);
            removeHardcore = getArguments().getBoolean(ARG_REMOVE_HARDCORE, false);
        }

        // An id of 0 means the challenge is not stored yet, either because it is a copy or because
        // it is brand new.
        if (mChallengeId == 0) {
            mChallenge = new Challenge();
            int setType = getArguments().getInt(ARG_CHALLENGE_TYPE);

            int setValue1 = getArguments().getInt(ARG_SET_VALUE_1, -1);
            int setValue2 = getArguments().getInt(ARG_SET_VALUE_2, -1);

            boolean noStartDate = getArguments().getBoolean(ARG_NO_START_DATE);
            int gameType = getArguments().getInt(ARG_GAME_TYPE);

            long duplicateId = getArguments().getLong(ARG_SOURCE_CHALLENGE_ID);

            // A copy does not take its dates from the source. It starts today and ends on 31
            // December of the current year. It takes the type, both values, the autofill and
            // hardcore flags, the players and the metadata, and adds a copy suffix to the name.
            if (duplicateId != 0) {
                Challenge duplicate = Challenge.getInstance(getActivity(), duplicateId);

                // set up defaults for a new challenge
                Calendar cal = Calendar.getInstance();

                // The time of day is fixed at 10:00:00.000, the same time the date pickers and the
                // hardcore check use, so dates compare consistently.
                cal.set(Calendar.HOUR_OF_DAY, 10);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                mChallenge.setStartDate(cal.getTime());
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
                cal.set(Calendar.DATE, 31);
                mChallenge.setEndDate(cal.getTime());

                // populate from duplicate
                mChallenge.setType(duplicate.getType());
                mChallenge.setValue1(duplicate.getValue1());
                mChallenge.setValue2(duplicate.getValue2());
                mChallenge.setAutofill(duplicate.getAutofill());
                mChallenge.setHardcore(duplicate.getHardcore());
                mChallenge.setName(duplicate.getName() + " " + getString(R.string.copy));
                mChallenge.setPlayerUuids(duplicate.getPlayerUuids());
                mChallenge.setMetaData(duplicate.getMetaData());

                // Copy the games. This is a bit different because we need to split the list in two
                for (Challenge.ChallengeGame chGame : duplicate.getGames()) {
                    if (chGame.getDontInclude()) {
                        excludedGames.add(chGame.getGame());
                    } else {
                        includedGames.add(chGame.getGame());
                    }
                }
            } else {
                mChallenge.setType(setType);

                // set up defaults for a new challenge
                Calendar cal = Calendar.getInstance();

                cal.set(Calendar.HOUR_OF_DAY, 10);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // A fresh challenge created in December targets the following year, starting on 1
                // January and, after the later month change, ending on 31 December of that year.
                // In other months it starts today.
                if (cal.get(Calendar.MONTH) >= Calendar.DECEMBER) {
                    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                    cal.set(Calendar.DATE, 1);
                }
                // Types measured over the whole play history, and callers that ask for no start
                // date, use the earliest date. The form shows this as starting from the first
                // play.
                if (setType == Challenge.CHALLENGE_TYPE_HINDEX || setType == Challenge.CHALLENGE_TYPE_COSTPERPLAY || noStartDate) {
                    mChallenge.setStartDate(Challenge.earliestDate());
                } else {
                    mChallenge.setStartDate(cal.getTime());
                }
                // An h-index challenge gets the latest date as its end, which the form shows as
                // never.
                if (setType == Challenge.CHALLENGE_TYPE_HINDEX) {
                    mChallenge.setEndDate(Challenge.latestDate()); // no end date
                } else {
                    cal.set(Calendar.MONTH, Calendar.DECEMBER);
                    cal.set(Calendar.DATE, 31);
                    mChallenge.setEndDate(cal.getTime());
                }

                // Both values stay 0 until the h-index callback sets them to the current index
                // plus one. For example, a current h-index of 7 gives a target of 8 for both
                // values.
                if (setType == Challenge.CHALLENGE_TYPE_HINDEX) {
                    mChallenge.setAutofill(true);
                    mChallenge.setValue1(0);
                    mChallenge.setValue2(0);

                    // The callback may run before the view exists. updateValueFields handles that
                    // by returning when getView() is null.
                    mChallenge.currentHIndexForThisChallenge(getActivity(),new Challenge.ChallengeCalculateCurHIndexCallback() {
                        @Override
                        public void calculationsDone(int currentReachedHIndex) {
                            mChallenge.setValue1(currentReachedHIndex+1);
                            mChallenge.setValue2(currentReachedHIndex+1);
                            ChallengeEditFragment.this.currentReachedHIndex = currentReachedHIndex;

                            updateValueFields();
                        }
                    });

                } else if (setType == Challenge.CHALLENGE_TYPE_ALPHABET) {
                    // Alphabet defaults: value1 26 and value2 1, with autofill on. The metadata
                    // sorts by name, takes the letter groups from a resource string and stores 0
                    // for the include-numbers option.
                    mChallenge.setValue1(26);
                    mChallenge.setValue2(1);
                    mChallenge.setAutofill(true);
                    mChallenge.setMetaData(AppUtils.setValueForKeyInMetaData("sortKey", "name", mChallenge.getMetaData()));
                    mChallenge.setMetaData(AppUtils.setValueForKeyInMetaData("challengeAlphabet", getActivity().getString(R.string.alphabet_challenge_letter_groups), mChallenge.getMetaData()));
                    mChallenge.setMetaData(AppUtils.setValueForKeyInMetaData("addNumberToAlphabet", 0, mChallenge.getMetaData()));
                } else if (setType == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                    // Cost-per-play defaults: a target of 500 cents, shown as 5.00, over the
                    // "Owned Games" group with autofill on.
                    mChallenge.setValue1(0);
                    mChallenge.setValue2(500);
                    mChallenge.setAutofill(true);
                    mChallenge.setSelectedGroupName("Owned Games");
                } else {
                    // A plays challenge starts at 1 and 10. Every other type, apart from those
                    // handled above, starts at 10 games played 10 times each.
                    if (setType == Challenge.CHALLENGE_TYPE_PLAYS) {
                        mChallenge.setValue1(1);
                    } else {
                        mChallenge.setValue1(10);
                    }
                    mChallenge.setValue2(10);
                    mChallenge.setAutofill(false);
                }

                // Values from the arguments replace the per-type defaults, unless they are -1.
                if (setValue1 != -1) {
                    mChallenge.setValue1(setValue1);
                }

                if (setValue2 != -1) {
                    mChallenge.setValue2(setValue2);
                }

                if (gameType != 0) {
                    mChallenge.setSelectedGameType(gameType);
                }

                // The name is built after all overrides, so it reflects the final values and game
                // type.
                mChallenge.setName(defaultNameForChallenge());
            }
            // Every new challenge, copied or fresh, starts with play-based rules limited.
            mChallenge.setLimitPlayBasedRules(true);
            isNewChallenge = true;
        } else {
            // A saved challenge is loaded, has hardcore optionally removed, is checked against the
            // cloud copy, and then has its games split and sorted.
            mChallenge = Challenge.getInstance(getActivity(), mChallengeId);
            if (removeHardcore) {
                mChallenge.setHardcore(false);
            }
            checkUpdateInCloud(mChallenge, R.string.alert_cloud_challenge_deleted_text, R.string.alert_cloud_challenge_update_available_text);
            for (Challenge.ChallengeGame chGame : mChallenge.getGames()) {
                if (chGame.getDontInclude()) {
                    excludedGames.add(chGame.getGame());
                } else {
                    includedGames.add(chGame.getGame());
                }
            }

            // Both lists are sorted with the locale's collator on sortable names, which take the
            // app's article list into account. A pair where either game or either name is null
            // counts as equal and keeps its order.
            final String[] articles = AppUtils.articlesForSorting(getActivity());
            final Collator collator = Collator.getInstance();
            Collections.sort(includedGames, new Comparator<Game>() {
                @Override
                public int compare(Game lhs, Game rhs) {
                    if (lhs != null && rhs != null) {
                        String nameLhs = lhs.getSortableName(articles);
                        String nameRhs = rhs.getSortableName(articles);
                        if (nameLhs != null && nameRhs != null) {
                            return collator.compare(nameLhs, nameRhs);
                        }
                    }
                    return 0;
                }
            });
            Collections.sort(excludedGames, new Comparator<Game>() {
                @Override
                public int compare(Game lhs, Game rhs) {
                    if (lhs != null && rhs != null) {
                        String nameLhs = lhs.getSortableName(articles);
                        String nameRhs = rhs.getSortableName(articles);
                        if (nameLhs != null && nameRhs != null) {
                            return collator.compare(nameLhs, nameRhs);
                        }
                    }
                    return 0;
                }
            });

            // For a saved h-index challenge only the current index is recorded. Unlike the new
            // case, the stored target values are left as they are.
            if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
                mChallenge.currentHIndexForThisChallenge(getActivity(), new Challenge.ChallengeCalculateCurHIndexCallback() {
                    @Override
                    public void calculationsDone(int currentReachedHIndex) {
                        ChallengeEditFragment.this.currentReachedHIndex = currentReachedHIndex;
                        updateValueFields();
                    }
                });
            }
        }
    }

    /**
     * An unsaved challenge, one with a null id, gets an accept title on the save item and has its
     * delete item hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        saveItem = menu.findItem(R.id.menu_save);
        if (saveItem != null) {
            if (mChallenge.getId() == null) {
                saveItem.setTitle(R.string.menu_accept);
            }
        }

        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        if (deleteItem != null) {
            if (mChallenge.getId() == null) {
                deleteItem.setVisible(false);
            }
        }
    }

    /**
     * Only inflates the layout and hides the activity's floating button. All fields are filled in
     * onResume, because that method also refreshes the form later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_challenge_edit, container, false);

        FloatingActionButton fab = (FloatingActionButton)getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * mItemSelector, which this class inherits, must already be set when the fragment attaches, or
     * a RuntimeException is thrown. onDetach clears it, which is why onResume checks it for null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mItemSelector == null) {
            throw new RuntimeException(context.toString()
                    + " must implement GameSelector");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mItemSelector = null;
    }

    /**
     * Replaces the challenge's game list with the included games first, marked as included.
     * Excluded games are only written when autofill is on or the type is plays or period.
     * Otherwise they are dropped from the saved challenge, even though they stay in excludedGames.
     */
    private void updateIncludedExcludedGames() {
        // rebuild the challenge's game list from scratch
        mChallenge.getGames().clear();

        // add the currently included games to the challenge
        for (Game game: includedGames) {
            Challenge.ChallengeGame chg = mChallenge.addGameInstance();
            chg.setGame(game);
            chg.setDontInclude(false);
        }

        // add all the currently excluded games to the challenge.
        if (mChallenge.getAutofill() || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) {
            for (Game game: excludedGames) {
                Challenge.ChallengeGame chg = mChallenge.addGameInstance();
                chg.setGame(game);
                chg.setDontInclude(true);
            }
        }
    }

    /**
     * Rebuilds the entire form from mChallenge. Date, filter and dropdown handlers call it again
     * directly to refresh the form. Any games returned by the picker are taken in first, and the
     * dirty flag is restored at the end so a plain refresh does not count as an edit.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mItemSelector != null) {
            ArrayList games = mItemSelector.popSelectedGames();
            if (games != null) {
                // The picked set replaces the target list completely. Each picked game is also
                // removed from the other list, using equals, so a game ends up in only one of the
                // two lists.
                ArrayList<Game> gamesToAdd = addingIncludedGames ? includedGames : excludedGames;
                ArrayList<Game> gamesToRemove = addingIncludedGames ? excludedGames : includedGames;
                
                gamesToAdd.clear();

                for (Object gameObject : games) {
                    Game game = (Game) gameObject;

                    gamesToAdd.add(game);
                    gamesToRemove.remove(game);
                }

                setDirty();
                // updateValueSuggestion only does something for h-index challenges, where changing
                // the games changes the suggested target.
                updateValueSuggestion();
            }
        }

        // Filling fields below fires watchers from earlier onResume calls, which call
        // setDirty(true). The saved flag is put back at the end to undo that.
        boolean wasDirty = isDirty();
        View rootView = getView();

        final EditText challengeName = (EditText) rootView.findViewById(R.id.challengeName);
        challengeName.setText(mChallenge.getName());
        challengeName.setHint(defaultNameForChallenge());
        // The watcher from the last onResume is removed before a new one is attached, so only one
        // listener updates the name.
        if (challengeNameWatcher != null) {
            challengeName.removeTextChangedListener(challengeNameWatcher);
        }
        challengeNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mChallenge.setName(s.toString());
                setDirty(true);
            }
        };
        challengeName.addTextChangedListener(challengeNameWatcher);

        EditText value1Field = (EditText) rootView.findViewById(R.id.value1field);
        final EditText value2Field = (EditText) rootView.findViewById(R.id.value2field);

        // Cost per play takes a decimal amount and gets a fixed width of 100dp, converted to
        // pixels with the screen density. For example, a density of 2.0 gives 200 pixels.
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
            value2Field.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);

            int width = (int)(100f * getContext().getResources().getDisplayMetrics().density);
            value2Field.getLayoutParams().width = width;
        }

        // The fields are filled from mChallenge while the older value watchers may still be
        // attached. The dirty flag restored at the end of onResume covers any edits they record.
        updateValueFields();

        final TextView preValuesLabel = (TextView) rootView.findViewById(R.id.preValuesLabel);
        final TextView value1Label = (TextView) rootView.findViewById(R.id.value1Label);
        final TextView value2Label = (TextView) rootView.findViewById(R.id.value2Label);

        if (value1Watcher != null) {
            value1Field.removeTextChangedListener(value1Watcher);
        }
        value1Watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The default-name check must run before value1 changes, because the default name
                // depends on the values. The name is regenerated afterwards only if it matched.
                boolean defaultName = defaultNameForChallenge().equals(mChallenge.getName());

                String text = s.toString();
                // An empty or unparsable entry is stored as 1.
                if (text.length() == 0) {
                    mChallenge.setValue1(1);
                } else {
                    try {
                        mChallenge.setValue1(Integer.parseInt(text));
                    } catch (Exception ex) {
                        mChallenge.setValue1(1);
                    }
                }

                // The label uses the singular form only when value1 is exactly 1.
                value1Label.setText(getString(mChallenge.getValue1() == 1 ? R.string.game_lc: R.string.games_lc));

                if (defaultName) {
                    mChallenge.setName(defaultNameForChallenge());
                }
                // Writing the name back into its field fires the name watcher, which stores the
                // same text and marks the fragment dirty.
                challengeName.setText(mChallenge.getName());

                setDirty(true);
            }
        };
        value1Field.addTextChangedListener(value1Watcher);

        if (value2Watcher != null) {
            value2Field.removeTextChangedListener(value2Watcher);
        }
        value2Watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean defaultName = defaultNameForChallenge().equals(mChallenge.getName());

                String text = s.toString();
                // An empty field, or the "…" placeholder that updateValueFields shows for a value2
                // of 0, becomes 10.
                if (text.length() == 0 || text.equals("…")) {
                    mChallenge.setValue2(10);
                } else {
                    // Cost per play is not read as a whole number here. Its decimal amount is
                    // parsed further down.
                    if (mChallenge.getType() != Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                        try {
                            mChallenge.setValue2(Integer.parseInt(text));
                        } catch (Exception ex) {
                            mChallenge.setValue2(10);
                        }
                    }
                }

                if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
                    preValuesLabel.setText(R.string.record_label);
                    value2Label.setText(R.string.plays_inline);
                } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
                    preValuesLabel.setText(R.string.reach_label);
                    value2Label.setText(getString(R.string.games_played_as_many_times_label));
                    // For h-index challenges value1 follows value2, so both hold the same target.
                    mChallenge.setValue1(mChallenge.getValue2());
                } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                    preValuesLabel.setText(getString(R.string.challenge_bring_cost_down_to_amount_per_play_prefix));
                    value2Label.setText(getString(R.string.challenge_bring_cost_down_to_amount_per_play_postfix));

                    try {
                        // Accepts a comma or a dot as the decimal separator and stores cents. For
                        // example, "4,50" becomes 4.50 × 100 = 450, and "4.555" becomes 455
                        // because intValue drops the fraction. Text that does not parse leaves
                        // value2 as set above, so an empty field ends up as 10 cents.
                        BigDecimal asBigDecimal = new BigDecimal(text.trim().replace(",", "."));
                        asBigDecimal = asBigDecimal.multiply(new BigDecimal(100));
                        mChallenge.setValue2(asBigDecimal.intValue());
                    } catch (Exception ignored) {
                        // ignored
                    }
                } else {
                    // In value1 == 0 mode the text before the numbers changes to "play the
                    // selected games". Both branches pick the singular "time each" label only when
                    // value2 is 1.
                    if (mChallenge.getValue1() == 0) {
                        preValuesLabel.setText(R.string.play_selected_games_label);
                        value2Label.setText(getString(mChallenge.getValue2() == 1 ? R.string.time_each : R.string.times_each));
                    } else {
                        preValuesLabel.setText(R.string.play_label);
                        value2Label.setText(getString(mChallenge.getValue2() == 1 ? R.string.time_each : R.string.times_each));
                    }
                }

                if (defaultName) {
                    mChallenge.setName(defaultNameForChallenge());
                }
                challengeName.setText(mChallenge.getName());

                setDirty(true);
            }
        };
        value2Field.addTextChangedListener(value2Watcher);

        // updateValueFields disables this field whenever value1 equals currentReachedHIndex + 1.
        // For a plays challenge with value1 1 and no h-index, that would lock the field, so it is
        // re-enabled here and only the h-index branch applies the check again.
        value2Field.setEnabled(true);
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
            value1Field.setVisibility(View.GONE);
            value1Label.setVisibility(View.GONE);
            preValuesLabel.setText(R.string.record_label);
            value2Label.setText(R.string.plays_inline);
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
            value1Field.setVisibility(View.GONE);
            value1Label.setVisibility(View.GONE);
            preValuesLabel.setText(R.string.reach_label);
            value2Label.setText(getString(R.string.games_played_as_many_times_label));
            // The target is editable only when it differs from the suggested next index. For
            // example, with a current index of 7 and a target of 8, the field is disabled.
            value2Field.setEnabled(mChallenge.getValue1() != currentReachedHIndex+1);
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
            value1Field.setVisibility(View.GONE);
            value1Label.setVisibility(View.GONE);
            preValuesLabel.setText(getString(R.string.challenge_bring_cost_down_to_amount_per_play_prefix));
            value2Label.setText(getString(R.string.challenge_bring_cost_down_to_amount_per_play_postfix));
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD || mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
            value1Field.setVisibility(View.GONE);
            value2Field.setVisibility(View.GONE);
            preValuesLabel.setVisibility(View.GONE);
            value1Label.setVisibility(View.GONE);
            value2Label.setVisibility(View.GONE);
        } else {
            // In value1 == 0 mode the game-count field is hidden and the text reads as "play
            // selected games N times each".
            if (mChallenge.getValue1() == 0) {
                value1Field.setVisibility(View.GONE);
                value1Label.setVisibility(View.GONE);
                preValuesLabel.setText(getString(R.string.play_selected_games_label));
                value2Label.setText(getString(R.string.times_each));
            }
        }

        final TextView startDateValue = (TextView) rootView.findViewById(R.id.startDateValue);
        final TextView endDateValue = (TextView) rootView.findViewById(R.id.endDateValue);
        final ImageView startDateClearButton = (ImageView) rootView.findViewById(R.id.startDateClearButton);
        final ImageView endDateClearButton = (ImageView) rootView.findViewById(R.id.endDateClearButton);
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        // Extreme dates show as "first play" and "never" instead of a formatted date. A null date
        // shows as "-".
        boolean earliestSet = Challenge.isExtremeDate(mChallenge.getStartDate());
        boolean latestSet = Challenge.isExtremeDate(mChallenge.getEndDate());

        startDateValue.setText(mChallenge.getStartDate() == null ? "-" : earliestSet ? getString(R.string.challenge_start_date_first_play) : dateFormat.format(mChallenge.getStartDate()));
        endDateValue.setText(mChallenge.getEndDate() == null ? "-" : latestSet ? getString(R.string.never) : dateFormat.format(mChallenge.getEndDate()));

        final View startDateRow = rootView.findViewById(R.id.startDateRow);
        final View endDateRow = rootView.findViewById(R.id.endDateRow);

        // Start dates are hidden for h-index and cost per play, which are set to the earliest date
        // when created. The end date is hidden only for h-index.
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX || mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
            startDateRow.setVisibility(View.GONE);
        }
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
            endDateRow.setVisibility(View.GONE);
        }

        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
            TextView endDateLabel = (TextView) rootView.findViewById(R.id.endDateLabel);
            endDateLabel.setText(getString(R.string.date_on_or_before));
        }

        // The clear buttons reset the dates to the extreme values. Clearing the start also calls
        // onResume, because the ignore-plays row depends on whether the start date is extreme.
        startDateClearButton.setOnClickListener((View v) -> clearStartDate(startDateValue, endDateValue, v));
        endDateClearButton.setOnClickListener((View v) -> clearEndDate(endDateValue, startDateValue, v));

        startDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored start date, or on today when the start is the
                // earliest date.
                Calendar currentDate = Calendar.getInstance();
                currentDate.setTime(Challenge.isExtremeDate(mChallenge.getStartDate()) ? new Date() : mChallenge.getStartDate());

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DATE, dayOfMonth);
                        cal.set(Calendar.HOUR_OF_DAY, 10);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        // The chosen day is stored at 10:00. onResume then runs again because rows
                        // such as the ignore-plays option depend on the start date.
                        mChallenge.setStartDate(cal.getTime());
                        startDateValue.setText(dateFormat.format(mChallenge.getStartDate()));
                        validateDateSelection(startDateValue, endDateValue);
                        setDirty(true);
                        onResume();
                    }
                }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

                // For non-alphabet hardcore challenges, days before now cannot be picked, which
                // keeps the start date that setHardcore enforces.
                if (mChallenge.getHardcore() && mChallenge.getType() != Challenge.CHALLENGE_TYPE_ALPHABET) {
                    datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
                }
                datePickerDialog.show();
            }
        });

        endDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar currentDate = Calendar.getInstance();
                // The end picker reuses this calendar for the chosen date. Unlike the start
                // picker, it does not call onResume afterwards.
                currentDate.setTime(Challenge.isExtremeDate(mChallenge.getEndDate()) ? new Date() : mChallenge.getEndDate());

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        currentDate.set(Calendar.YEAR, year);
                        currentDate.set(Calendar.MONTH, month);
                        currentDate.set(Calendar.DATE, dayOfMonth);
                        currentDate.set(Calendar.HOUR_OF_DAY, 10);
                        currentDate.set(Calendar.MINUTE, 0);
                        currentDate.set(Calendar.SECOND, 0);
                        currentDate.set(Calendar.MILLISECOND, 0);

                        mChallenge.setEndDate(currentDate.getTime());
                        endDateValue.setText(dateFormat.format(mChallenge.getEndDate()));
                        validateDateSelection(startDateValue, endDateValue);
                        setDirty(true);
                    }
                }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

                if (mChallenge.getHardcore() && mChallenge.getType() != Challenge.CHALLENGE_TYPE_ALPHABET) {
                    datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
                }
                datePickerDialog.show();
            }
        });

        // the player, player count, location and tag filters

        final View filterBarChallengeEdit = rootView.findViewById(R.id.filterBarChallengeEdit);
        // The filter bar is hidden for cost-per-play challenges with a positive value1. Otherwise
        // its buttons are rebuilt from scratch on every onResume, and removeAllViews stops them
        // from piling up.
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY && mChallenge.getValue1() > 0) {
            filterBarChallengeEdit.setVisibility(View.GONE);
        } else {
            filterBarChallengeEdit.setVisibility(View.VISIBLE);

            filterBarChallengeEdit.setBackgroundColor(Color.TRANSPARENT);
            filterBarChallengeEdit.findViewById(R.id.topLine).setVisibility(View.GONE);

            LinearLayout filterBarContainer = filterBarChallengeEdit.findViewById(R.id.filterBarContainer);

            filterBarContainer.removeAllViews();

            // The filters are read from the challenge. Player and location UUIDs are turned into
            // database ids so they can go into one FilterSettings object, which every selector
            // button shares.
            List<String> playerUuids = Challenge.getFilteredPlayerUuids(mChallenge);
            List<String> locationUuids = Challenge.getFilteredLocationUuids(mChallenge);
            List<Integer> playerCounts = Challenge.getFilteredPlayerCounts(mChallenge);
            boolean andPlayerFilter	= Challenge.getFilteredPlayerAndFilter(mChallenge);
            boolean exactPlayerFilter = Challenge.getFilteredPlayerExactFilter(mChallenge);

            final ArrayList<Long> selectedPlayerIds = Challenge.playerIdsFromPlayerUuids(getActivity(), playerUuids);
            final ArrayList<Long> selectedLocationIds = Challenge.locationIdsFromLocationUuids(getActivity(), locationUuids);
            final ArrayList selectedPlayerCounts = new ArrayList();
            if (playerCounts != null) {
                selectedPlayerCounts.addAll(playerCounts);
            }

            List<FilterRuleTag> playTags = Challenge.getPlayTagFilter(mChallenge);

            final FilterSettings filterSettings = new FilterSettings();
            filterSettings.setFilterActive(true);
            filterSettings.setFilteredPlayerIds(selectedPlayerIds);
            filterSettings.setAndPlayerFilter(andPlayerFilter);
            filterSettings.setExactPlayerFilter(exactPlayerFilter);
            filterSettings.setFilteredLocationIds(selectedLocationIds);
            filterSettings.setFilteredPlayerCounts(selectedPlayerCounts);
            filterSettings.setPositiveNegativeTagIdsList(FilterRuleTag.getPositiveNegativeTagIdList(playTags));

            // The player icon is only varied when players are selected. "and" with "exact" gives
            // the exact icon, "and" alone gives the all icon, "exact" alone gives the only icon,
            // and otherwise the plain icon stays.
            int iconResourceId = R.drawable.small_players_black;
            if (selectedPlayerIds != null && selectedPlayerIds.size() > 0) {
                if (andPlayerFilter) {
                    iconResourceId = exactPlayerFilter ? R.drawable.small_players_exact_black : R.drawable.small_players_all_black;
                } else if (exactPlayerFilter) {
                    iconResourceId = R.drawable.small_players_only_black;
                }
            }
            View playerButton = AppUtils.addFilterToBar(getActivity(), filterBarContainer, iconResourceId, AppUtils.filterName(getActivity(), selectedPlayerIds, R.string.anybody, R.string.n_players, Player.class), true, selectedPlayerIds != null && selectedPlayerIds.size() > 0, true);

            playerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showSelector(getActivity(), ChallengeEditFragment.this, AppUtils.SelectorType.PLAYERS, null, null, selectedPlayerIds, filterSettings, true, true, false);
                }
            });

            // The player-count label lists the counts followed by "p". For example, [2, 4] gives
            // "2, 4p". No counts gives the "any" string.
            String playerCountLabel = getActivity().getString(R.string.any);
            if (playerCounts != null && playerCounts.size() > 0) {
                StringBuilder scratch = new StringBuilder();
                for (int i = 0; i < playerCounts.size(); i++) {
                    if (i > 0) {
                        scratch.append(", ");
                    }
                    scratch.append(playerCounts.get(i));
                }
                scratch.append("p");
                playerCountLabel = scratch.toString();
            }

            View playerCountButton = AppUtils.addFilterToBar(getActivity(), filterBarContainer, R.drawable.small_playercount_black, playerCountLabel, true, playerCounts != null && playerCounts.size() > 0, true);

            playerCountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Integer> playerCountObjects = new ArrayList<Integer>();
                    // The player-count selector offers the counts 1 through 20.
                    for (int i = 1; i <= 20; i++) {
                        playerCountObjects.add(i);
                    }

                    AppUtils.showSelector(getActivity(), ChallengeEditFragment.this, AppUtils.SelectorType.PLAYER_COUNTS, null, playerCountObjects, null, filterSettings, true, true, false);
                }
            });

            View locationButton = AppUtils.addFilterToBar(getActivity(), filterBarContainer, R.drawable.small_locations_black, AppUtils.filterName(getActivity(), selectedLocationIds, R.string.anywhere, R.string.n_locations, Location.class), true, selectedLocationIds != null && selectedLocationIds.size() > 0, true);

            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showSelector(getActivity(), ChallengeEditFragment.this, AppUtils.SelectorType.LOCATIONS, null, null, selectedLocationIds, filterSettings, true, true, false);
                }
            });

            // The tag button is only added when tagging is available. It shows the "and" icon when
            // countForTagFilter returns 0 or when there is more than one tag rule.
            if (AppUtils.hasTagging(getActivity())) {
                int playMatchCount = FilterRuleTag.countForTagFilter(playTags, true);
                boolean playTagAnd = (playMatchCount == 0 || playTags.size() > 1);

                String playTagLabel = FilterRuleTag.labelForRules(getActivity(), FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()), null, true);
                if (playTagLabel == null) {
                    playTagLabel = getString(R.string.filter_tag);
                }

                View playTagButton = AppUtils.addFilterToBar(getActivity(), filterBarContainer, playTagAnd ? R.drawable.small_tags_and_black : R.drawable.small_tag_black, playTagLabel, true, playMatchCount > 0, true);
                playTagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FilterDefinition filterDefinition = new FilterDefinition();
                        filterDefinition.setTagRulesAnd(FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()));
                        // The handler returned here is kept in filterHandler, so that
                        // onActivityResult can build a filter definition from the items selected
                        // there.
                        ChallengeEditFragment.this.filterHandler = GamesFragment.displayTagFilter(getActivity(), null, filterDefinition, "Play");
                    }
                });
            }
        }

        // games & advanced rules
        Button addIncludedGamesButton = (Button) rootView.findViewById(R.id.selectIncludedGamesButton);
        Button addExcludedGamesButton = (Button) rootView.findViewById(R.id.selectExcludedGamesButton);

        // The same listener builder serves both buttons. The flag decides which list the picker's
        // result will fill.
        setAddGamesOnClickListener(addIncludedGamesButton, true);
        setAddGamesOnClickListener(addExcludedGamesButton, false);

        View hardcoreRow = rootView.findViewById(R.id.hardcoreRow);
        View autoFillRow = rootView.findViewById(R.id.autoFillRow);
        View newToMeRow = rootView.findViewById(R.id.newToMeRow);
        View newToMeSeparator = rootView.findViewById(R.id.newToMeSeparator);
        View collectionRow = rootView.findViewById(R.id.collectionRow);
        View newPlaysToMeRow = rootView.findViewById(R.id.newPlaysToMeRow);
        View collectionRow2 = rootView.findViewById(R.id.collectionRow2);
        View includeNumbersEntryRow = rootView.findViewById(R.id.includeNumbersEntryRow);
        View collectionSeparator = rootView.findViewById(R.id.collectionSeparator);
        View collectionSeparator2 = rootView.findViewById(R.id.collectionSeparator2);
        View gameTypeSeparator = rootView.findViewById(R.id.gameTypeSeparator);
        View gameTypeRow = rootView.findViewById(R.id.gameTypeRow);
        View onlyMyCopyRow = rootView.findViewById(R.id.onlyMyCopyRow);
        View onlyMyCopySeparator = rootView.findViewById(R.id.onlyMyCopySeparator);

        final Switch autoFillSwitch = (Switch) rootView.findViewById(R.id.autoFillSwitch);
        final Switch newToMeSwitch = (Switch) rootView.findViewById(R.id.newToMeSwitch);
        final Switch baseGamesOnlySwitch = (Switch) rootView.findViewById(R.id.baseGamesOnlySwitch);
        Switch onlyMyCopySwitch = (Switch) rootView.findViewById(R.id.onlyMyCopySwitch);

        // The include-numbers row starts hidden. Only the alphabet branch below shows it.
        includeNumbersEntryRow.setVisibility(View.GONE);

        View excludedGamesHeaderAndList = getView().findViewById(R.id.excludedGames);
        gameTypeSeparator.setVisibility(View.GONE);
        gameTypeRow.setVisibility(View.GONE);
        ImageView gamesFilterArrow;
        // Types from PLAYS upward, except cost per play, use the second collection row. Types
        // below PLAYS and cost per play use the first row, with the autofill, new-to-me, game-type
        // and only-my-copy controls.
        if (mChallenge.getType() >= Challenge.CHALLENGE_TYPE_PLAYS && mChallenge.getType() != Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
            View autoFillSeparator = rootView.findViewById(R.id.autoFillSeparator);
            hardcoreRow.setVisibility(View.GONE);
            autoFillRow.setVisibility(View.GONE);
            collectionRow.setVisibility(View.GONE);
            collectionSeparator.setVisibility(View.GONE);
            collectionRow2.setVisibility(View.VISIBLE);

            newToMeRow.setVisibility(View.GONE);
            newToMeSeparator.setVisibility(View.GONE);
            autoFillSeparator.setVisibility(View.GONE);
            onlyMyCopyRow.setVisibility(View.GONE);
            onlyMyCopySeparator.setVisibility(View.GONE);

            // For plays and alphabet challenges, the included-games list and its explanation are
            // hidden once a group other than "All Games" is selected. They are shown when no group
            // is selected.
            if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
                View includedGamesView = getView().findViewById(R.id.includedGames);
                TextView addGamesExplanation = (TextView) rootView.findViewById(R.id.addGamesExplanation);

                if (mChallenge.getSelectedGroupName() != null && !mChallenge.getSelectedGroupName().equals("All Games")) {
                    includedGamesView.setVisibility(View.GONE);
                    addGamesExplanation.setVisibility(View.GONE);
                } else {
                    includedGamesView.setVisibility(View.VISIBLE);
                    addGamesExplanation.setVisibility(View.VISIBLE);
                }
            }

            if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
                final Switch newPlaysToMeSwitch = (Switch) rootView.findViewById(R.id.newPlaysToMeSwitch);
                // The new-plays-to-me switch writes straight into the challenge. When it is turned
                // on and no player is marked as "me", an informational alert is shown, but the
                // setting stays on.
                newPlaysToMeSwitch.setChecked(mChallenge.getNewToMeOnly());
                newPlaysToMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mChallenge.setNewToMeOnly(buttonView.isChecked());
                        setDirty(true);

                        if (mChallenge.getNewToMeOnly()) {
                            Player me = Player.getMeInstance(getActivity());
                            if (me == null) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.alert_title_new_to_me))
                                        .setMessage(getString(R.string.alert_text_set_a_player_to_me_challenge))
                                        .setPositiveButton(R.string.alert_OK, null)
                                        .create()
                                        .show();
                            }
                        }
                    }
                });

                newPlaysToMeRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the row only toggles the switch while autofill is on.
                        if (mChallenge.getAutofill()) {
                            newPlaysToMeSwitch.setChecked(!newPlaysToMeSwitch.isChecked());
                        }
                    }
                });
            } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
                View includedGamesHeaderAndList = getView().findViewById(R.id.includedGames);
                includedGamesHeaderAndList.setVisibility(View.GONE);
                newPlaysToMeRow.setVisibility(View.GONE);
            } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                newPlaysToMeRow.setVisibility(View.GONE);
                collectionRow2.setVisibility(View.GONE);

                View header = rootView.findViewById(R.id.editChallengeFilterHeader);
                header.setVisibility(View.GONE);
                excludedGamesHeaderAndList.setVisibility(View.GONE);
            } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
                newPlaysToMeRow.setVisibility(View.GONE);
                includeNumbersEntryRow.setVisibility(View.VISIBLE);
                newToMeSeparator.setVisibility(View.VISIBLE);

                final Switch includeNumbersEntrySwitch = (Switch) rootView.findViewById(R.id.includeNumbersEntrySwitch);
                // The include-numbers setting counts as on when it is stored as the Integer 1 or
                // the Boolean true. New alphabet challenges store 0, and the switch handler writes
                // 1 or 0.
                Object addNumberSetting = AppUtils.valueForKeyInMetaData("addNumberToAlphabet", mChallenge.getMetaData());
                boolean includeNumbersEntry = (addNumberSetting instanceof Integer && ((Integer) addNumberSetting) == 1) ||
                        (addNumberSetting instanceof Boolean && ((Boolean) addNumberSetting));
                includeNumbersEntrySwitch.setChecked(includeNumbersEntry);
                includeNumbersEntrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onAddNumberToAlphabetChanged(buttonView, isChecked);
                    }
                });
            }

            // Shows the collection filter label and disables the dropdown while included games are
            // chosen by hand.
            updateCollectionDropdown2(rootView);

            View collectionButton = rootView.findViewById(R.id.gamesFilterButton2);
            TextView collectionText = rootView.findViewById(R.id.gamesFilterLabel2);
            View allFiltersButton = rootView.findViewById(R.id.filterAllButtonFrame2);
            TextView allFiltersSummary = (TextView) rootView.findViewById(R.id.gameFilterSummary2);

            collectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGameFilter(collectionText);
                }
            });

            allFiltersButton.setOnClickListener((View view) -> {
                onAllFiltersClicked(view);
            });

            LinearLayout ignorePlaysAfterStartRow = (LinearLayout) rootView.findViewById(R.id.ignorePlaysAfterStartRow2);
            CheckBox ignorePlaysAfterStartCheckbox = (CheckBox) rootView.findViewById(R.id.ignorePlaysAfterStartCheckbox2);
            final TextView ignorePlaysAfterStartLabel = (TextView) rootView.findViewById(R.id.ignorePlaysAfterStartLabel2);

            // The ignore-plays row appears only when the collection filter has play rules and the
            // start date is a real date. The listener is removed before setChecked, so restoring
            // the stored value does not count as a user change.
            FilterDefinition filterDefinition = mChallenge.getDefinitionFromCollectionFilter();
            if (filterDefinition != null && filterDefinition.getPlayRulesAnd() != null && !filterDefinition.getPlayRulesAnd().isEmpty() && !Challenge.isExtremeDate(mChallenge.getStartDate())) {
                ignorePlaysAfterStartRow.setVisibility(View.VISIBLE);
                ignorePlaysAfterStartCheckbox.setOnCheckedChangeListener(null);
                ignorePlaysAfterStartCheckbox.setChecked(mChallenge.getLimitPlayBasedRules());
                ignorePlaysAfterStartCheckbox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                    onLimitPlayRulesChecked(buttonView, isChecked);
                });
                ignorePlaysAfterStartLabel.setOnClickListener((View v) -> {
                    toggleCheckBox(ignorePlaysAfterStartCheckbox, v);
                });

            } else {
                ignorePlaysAfterStartRow.setVisibility(View.GONE);
            }
        } else {
            newPlaysToMeRow.setVisibility(View.GONE);
            collectionRow2.setVisibility(View.GONE);
            collectionSeparator2.setVisibility(View.GONE);
            collectionRow.setVisibility(View.VISIBLE);
            View collectionButton = rootView.findViewById(R.id.gamesFilterButton);
            View allFiltersButton = rootView.findViewById(R.id.filterAllButtonFrame3);
            TextView allFiltersText = (TextView) rootView.findViewById(R.id.filterAllLabel3);
            TextView allFiltersSelectedLabel = (TextView) rootView.findViewById(R.id.gameFilterSummary3);

            gamesFilterArrow = (ImageView) rootView.findViewById(R.id.gamesFilterArrow);
            TextView newToMeText = (TextView) rootView.findViewById(R.id.newToMeText);
            TextView collectionText = (TextView) rootView.findViewById(R.id.collectionText);
            TextView gameTypeLabel = (TextView) rootView.findViewById(R.id.gameTypeText);

            // The autofill state sets which controls are enabled and their opacity: 1.0 when
            // enabled and 0.6 when dimmed. The listener below keeps these in step when autofill
            // changes.
            autoFillSwitch.setChecked(mChallenge.getAutofill());
            autoFillSwitch.setEnabled(!mChallenge.getHardcore());
            boolean newToMeOnly = mChallenge.getNewToMeOnly();
            newToMeSwitch.setChecked(newToMeOnly);
            newToMeSwitch.setEnabled(mChallenge.getAutofill());
            newToMeText.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);
            collectionText.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);
            collectionButton.setEnabled(mChallenge.getAutofill());
            collectionButton.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);

            gameTypeLabel.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);
            baseGamesOnlySwitch.setEnabled(mChallenge.getAutofill());

            gamesFilterArrow.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);

            LinearLayout ignorePlaysAfterStartRow = (LinearLayout) rootView.findViewById(R.id.ignorePlaysAfterStartRow3);
            CheckBox ignorePlaysAfterStartCheckbox = (CheckBox) rootView.findViewById(R.id.ignorePlaysAfterStartCheckbox3);
            TextView ignorePlaysAfterStartLabel = (TextView) rootView.findViewById(R.id.ignorePlaysAfterStartLabel3);

            FilterDefinition filterDefinition = mChallenge.getDefinitionFromCollectionFilter();
            if (filterDefinition != null && filterDefinition.getPlayRulesAnd() != null && !filterDefinition.getPlayRulesAnd().isEmpty() && !Challenge.isExtremeDate(mChallenge.getStartDate())) {
                ignorePlaysAfterStartRow.setVisibility(View.VISIBLE);
                ignorePlaysAfterStartCheckbox.setOnCheckedChangeListener(null);
                ignorePlaysAfterStartCheckbox.setChecked(mChallenge.getLimitPlayBasedRules());
                ignorePlaysAfterStartCheckbox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                    onLimitPlayRulesToggled(buttonView, isChecked);
                });
                ignorePlaysAfterStartLabel.setOnClickListener((View v) -> {
                    toggleCheckBoxOnClick(ignorePlaysAfterStartCheckbox, v);
                });
            } else {
                ignorePlaysAfterStartRow.setVisibility(View.GONE);
            }

            // The excluded-games list only matters with autofill on, so it is hidden otherwise.
            excludedGamesHeaderAndList.setVisibility(mChallenge.getAutofill() ? View.VISIBLE : View.GONE);

            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mChallenge.setAutofill(buttonView.isChecked());
                    newToMeSwitch.setEnabled(mChallenge.getAutofill());
                    newToMeText.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);
                    collectionText.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);
                    collectionButton.setEnabled(mChallenge.getAutofill());
                    collectionButton.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);
                    // Turning autofill off also clears new-to-me, both on the switch and on the
                    // challenge.
                    if (!mChallenge.getAutofill()) {
                        newToMeSwitch.setChecked(false);
                        mChallenge.setNewToMeOnly(false);
                    }
                    baseGamesOnlySwitch.setEnabled(mChallenge.getAutofill());
                    gameTypeLabel.setAlpha(mChallenge.getAutofill() ? 1.0f : 0.6f);

                    updateAddGamesExplanationAndGamesHeader(rootView);         // update explanation for adding games
                    TextView gamesFilterLabel = (TextView) rootView.findViewById(R.id.gamesFilterLabel);
                    updateGamesFilterLabel(gamesFilterLabel, allFiltersButton, allFiltersText, allFiltersSelectedLabel);

                    excludedGamesHeaderAndList.setVisibility(mChallenge.getAutofill() ? View.VISIBLE : View.GONE);
                    setDirty(true);
                }
            };

            autoFillSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
            autoFillRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps are ignored under hardcore, to match the disabled autofill switch.
                    if (!mChallenge.getHardcore()) {
                        autoFillSwitch.setChecked(!autoFillSwitch.isChecked());
                    }
                }
            });

            newToMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mChallenge.setNewToMeOnly(buttonView.isChecked());
                    setDirty(true);

                    if (mChallenge.getNewToMeOnly()) {
                        Player me = Player.getMeInstance(getActivity());
                        if (me == null) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.alert_title_new_to_me))
                                    .setMessage(getString(R.string.alert_text_set_a_player_to_me_challenge))
                                    .setPositiveButton(R.string.alert_OK, null)
                                    .create()
                                    .show();
                        }
                    }
                }
            });

            // The new-to-me row is hidden in value1 == 0 mode and for cost per play.
            newToMeRow.setVisibility(mChallenge.getValue1() == 0 || mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY ? View.GONE : View.VISIBLE);
            newToMeSeparator.setVisibility(mChallenge.getValue1() == 0 || mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY ? View.GONE : View.VISIBLE);
            newToMeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChallenge.getAutofill()) {
                        newToMeSwitch.setChecked(!newToMeSwitch.isChecked());
                    }
                }
            });

            // The game-type row is shown in value1 == 0 mode and for cost per play. The switch
            // maps on to base games only and off to any game type.
            if (mChallenge.getValue1() == 0 || mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                gameTypeSeparator.setVisibility(View.VISIBLE);
                gameTypeRow.setVisibility(View.VISIBLE);

                baseGamesOnlySwitch.setChecked(mChallenge.getSelectedGameType() == FilterDefinition.GAME_TYPE_BASE);
                baseGamesOnlySwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                    onGameTypeChanged(buttonView, isChecked);
                });
            }

            TextView gamesFilterLabel = (TextView) rootView.findViewById(R.id.gamesFilterLabel);
            updateGamesFilterLabel(gamesFilterLabel, allFiltersButton, allFiltersText, allFiltersSelectedLabel);

            collectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGameFilter(gamesFilterLabel);
                }
            });

            allFiltersButton.setOnClickListener((View view) -> {
                onAllFiltersPopupClicked(view);
            });

            // A cost-per-play challenge with value1 0 has no hardcore option. The hardcore block
            // below does not cover cost per play, so nothing shows it again.
            if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY && mChallenge.getValue1() == 0) {
                hardcoreRow.setVisibility(View.GONE);
            }

            onlyMyCopyRow.setVisibility(View.VISIBLE);
            onlyMyCopySeparator.setVisibility(View.VISIBLE);

            onlyMyCopySwitch.setChecked(mChallenge.getIgnoreOtherCopy());
            onlyMyCopyRow.setOnClickListener((View v) -> {
                toggleSwitch(onlyMyCopySwitch, v);
            });

            onlyMyCopySwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                onIgnoreOtherCopyChanged(buttonView, isChecked);
            });
        }

        // Hardcore is offered for types below PLAYS and for alphabet challenges. Turning it on for
        // a non-alphabet challenge that starts before today asks first. The change-dates button
        // applies setHardcore, which moves the dates. Cancel unchecks the switch, which calls this
        // listener again with false.
        if (mChallenge.getType() < Challenge.CHALLENGE_TYPE_PLAYS || mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {

            final Switch hardcoreSwitch = (Switch) rootView.findViewById(R.id.hardcoreSwitch);
            TextView hardcoreExplanation = (TextView) rootView.findViewById(R.id.hardcoreExplanation);
            hardcoreRow.setVisibility(View.VISIBLE);
            hardcoreSwitch.setChecked(mChallenge.getHardcore());

            if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
                hardcoreExplanation.setText(getString(R.string.games_must_be_played_in_alphabetical_order));
            }

            hardcoreSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Today at 10:00 matches the stored time of start dates, so a challenge that
                    // starts today does not count as starting earlier.
                    Calendar theDate = Calendar.getInstance();

                    theDate.set(Calendar.HOUR_OF_DAY, 10);
                    theDate.set(Calendar.MINUTE, 0);
                    theDate.set(Calendar.SECOND, 0);
                    theDate.set(Calendar.MILLISECOND, 0);

                    final Date today = theDate.getTime();
                    if (isChecked && !mChallenge.getHardcore() && mChallenge.getStartDate().before(today) && mChallenge.getType() != Challenge.CHALLENGE_TYPE_ALPHABET) {

                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.alert_making_hardcore_title))
                                .setMessage(getString(R.string.alert_making_hardcore_text))
                                .setNegativeButton(getString(R.string.alert_change_dates_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setHardcore(rootView, autoFillSwitch, newToMeSwitch, startDateValue, endDateValue, dateFormat, today, hardcoreSwitch.isChecked());
                                    }
                                })
                                .setPositiveButton(getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hardcoreSwitch.setChecked(false);
                                    }
                                })
                                .create();
                        dialog.show();
                    } else {
                        setHardcore(rootView, autoFillSwitch, newToMeSwitch, startDateValue, endDateValue, dateFormat, today, isChecked);
                    }
                }
            });

            hardcoreRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hardcoreSwitch.setChecked(!hardcoreSwitch.isChecked());
                }
            });
        }

        // Runs after all flags and types are applied, because the text depends on hardcore,
        // autofill, value1 and the number of included games.
        updateAddGamesExplanationAndGamesHeader(rootView);         // update explanation for adding games

        // configure recycler views
        RecyclerView includedGamesList = (RecyclerView) rootView.findViewById(R.id.includedGamesList);
        includedGamesList.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(includedGamesList.getContext(), LinearLayoutManager.VERTICAL, false);
        includedGamesList.setLayoutManager(layoutManager);
        includedGamesRecylerViewAdapater = new MyChallengeGameRecyclerViewAdapter(getActivity(), includedGames);
        includedGamesList.setAdapter(includedGamesRecylerViewAdapater);

        // Swiping left removes the game at that position and notifies the adapter of the removal.
        // The second dropdown is then refreshed, because whether it is enabled depends on the
        // included count. Swipes to the right do nothing.
        AppUtils.addSwipeListenerToRecyclerView(getActivity(), includedGamesList, 0f, R.color.swipe_delete_background, R.drawable.ic_delete_white, 0, 0, new AppUtils.SwipeActionListener() {
            @Override
            public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                return true;
            }

            @Override
            public void swipedLeft(int position) {
                setDirty();
                includedGames.remove(position);
                includedGamesRecylerViewAdapater.notifyItemRemoved(position);
                updateCollectionDropdown2(getView());
            }

            @Override
            public void swipedRight(int position) {
            }
        }, null);


        RecyclerView excludedGamesList = (RecyclerView) rootView.findViewById(R.id.excludedGamesList);
        excludedGamesList.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(excludedGamesList.getContext(), LinearLayoutManager.VERTICAL, false);
        excludedGamesList.setLayoutManager(layoutManager2);
        excludedGamesRecylerViewAdapater = new MyChallengeGameRecyclerViewAdapter(getActivity(), excludedGames);
        excludedGamesList.setAdapter(excludedGamesRecylerViewAdapater);

        // Removing an excluded game changes the games counted for an h-index, so the suggested
        // target is recalculated.
        AppUtils.addSwipeListenerToRecyclerView(getActivity(), excludedGamesList, 0f, R.color.swipe_delete_background, R.drawable.ic_delete_white, 0, 0, new AppUtils.SwipeActionListener() {
            @Override
            public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                return true;
            }

            @Override
            public void swipedLeft(int position) {
                setDirty();
                excludedGames.remove(position);
                excludedGamesRecylerViewAdapater.notifyItemRemoved(position);
                updateValueSuggestion();
            }

            @Override
            public void swipedRight(int position) {
            }
        }, null);

        // The title reflects whether the challenge has been stored yet.
        if (mChallenge.getId() == null) {
            getActivity().setTitle(getString(R.string.title_new_challenge));
        } else {
            getActivity().setTitle(getText(R.string.title_edit_challenge));
        }

        // automatically close the keyboard when we come back to this screen
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard each time the screen is rebuilt, including when returning from
        // the picker.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // Puts back the dirty state from before the refresh, dropping any marks made while the
        // fields were filled.
        setDirty(wasDirty);
    }

    /**
     * The first matching condition picks the explanation. For example, a challenge without
     * hardcore, without autofill and with value1 0 gets empty text, and a hardcore one gets the
     * hardcore hint. The header follows the same idea: plays, period and alphabet show "none" or
     * "selected", and the last two branches show the included count against value1, for example 3
     * of 10. All headers except cost per play are uppercased.
     */
    private void updateAddGamesExplanationAndGamesHeader(View rootView) {
        TextView addGamesExplanation = (TextView) rootView.findViewById(R.id.addGamesExplanation);
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS ||
                mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD ||
                mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
            addGamesExplanation.setText(R.string.challenge_type_plays_add_games_explanation);
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) {
            addGamesExplanation.setText(R.string.challenge_hindex_explanation_add_games);
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY && mChallenge.getValue1() > 0) {
            addGamesExplanation.setText("");
        } else if (!mChallenge.getHardcore() && !mChallenge.getAutofill() && mChallenge.getValue1() == 0) {
            addGamesExplanation.setText("");
        } else if (mChallenge.getHardcore()) {
            addGamesExplanation.setText(R.string.challenge_hardcore_add_games_explanation);
        } else if (mChallenge.getAutofill()) {
            addGamesExplanation.setText(R.string.challenge_auto_fill_explanation_add_games);
        } else if (includedGames.size() == 0) {
            addGamesExplanation.setText(R.string.come_back_later_to_add_games);
        } else {
            addGamesExplanation.setText(R.string.come_back_later_to_add_more_games);
        }

        // same for the header
        TextView includedGamesHeader = (TextView) rootView.findViewById(R.id.includedGamesHeader);
        if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS ||
                mChallenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD ||
                mChallenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
            if (includedGames.size() == 0) {
                includedGamesHeader.setText(getString(R.string.challenge_included_games_header_none).toUpperCase());
            } else {
                includedGamesHeader.setText(getString(R.string.challenge_included_games_header_selected).toUpperCase());
            }
        } else if (mChallenge.getValue1() == 0) {
            if (mChallenge.getAutofill()) {
                includedGamesHeader.setText(getString(R.string.challenge_always_included_games_header).toUpperCase());
            } else {
                includedGamesHeader.setText(String.format(getString(R.string.n_selected_games_header), includedGames.size()).toUpperCase());
            }
        } else if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
            includedGamesHeader.setText(getString(R.string.challenge_included_games_header));
        } else if (mChallenge.getAutofill()) {
            includedGamesHeader.setText(String.format(getString(R.string.challenge_included_games_header_auto_fill_on), includedGames.size(), mChallenge.getValue1()).toUpperCase());
        } else {
            includedGamesHeader.setText(String.format(getString(R.string.challenge_included_games_header_auto_fill_off), includedGames.size(), mChallenge.getValue1()).toUpperCase());
        }
    }

    /**
     * Opens the collection dropdown just below the given label. The top margin adds the label's
     * window y in density units to its pixel height. For example, y 480px at density 2 gives 240,
     * plus a height of 40 gives 280. Any earlier "dialog" fragment is removed, and pending
     * transactions run at once so the dropdown appears immediately.
     */
    private void showGameFilter(TextView collectionTextView) {
        String filterText = mChallenge.getSelectedGroupName();

        int[] location = new int[2];
        collectionTextView.getLocationInWindow(location);

        final float scale = getActivity().getResources().getDisplayMetrics().density;
        Integer topMargin = (int)((location[1] / scale) + collectionTextView.getHeight());

        CollectionDropdownContainer fragment = CollectionDropdownContainer.newInstance(filterText, null, topMargin, 5, true, true);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment previous = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            transaction.remove(previous);
        }

        transaction.addToBackStack("dialog");

        fragment.show(transaction, "dialog");

        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Receives the choice from the collection dropdown. A tag is stored as "tagId:" plus its UUID,
     * a group by its data name and anything else by its name. A null item or null id clears the
     * selection. The default name is then regenerated, the form refreshed, and the all-filters
     * popup opened for a custom filter. The back stack is popped even when there is no challenge,
     * which closes the dropdown.
     */
    public void tagSelected(CollectionDropdownFragment.CollectionDropDownItem taged) {
        if (mChallenge != null) {
            boolean defaultName = defaultNameForChallenge().equals(mChallenge.getName());

            if (taged != null && taged.getId() != null) {
                String dropDownName = taged instanceof Group ? ((Group)taged).getDataName() : taged.getName();
                String targetValue = (taged instanceof Tag) ? "tagId:" + ((Tag) taged).getUuid() : dropDownName;
                mChallenge.setSelectedGroupName(targetValue);
            } else {
                mChallenge.setSelectedGroupName(null);
            }

            if (defaultName) {
                mChallenge.setName(defaultNameForChallenge());
            }

            setDirty();
            updateValueSuggestion();
            onResume();

            if ("Custom Filter…".equals(mChallenge.getSelectedGroupName())) {
                showAllFiltersPopup();
            }
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Chooses the collection label by priority. Hand-picked games without autofill show "selected
     * games". No group or "All Games" shows "all games", in red when value1 is 0, autofill is on
     * and the type is not h-index. Otherwise the stored name is resolved to a readable one. The
     * all-filters button and summary appear only for "Custom Filter…".
     */
    private void updateGamesFilterLabel(TextView gamesFilterLabel, View allFiltersButton, TextView allFiltersText, TextView allFiltersSelectedLabel) {
        Group selected = null;
        String currentGamesFilter = mChallenge.getSelectedGroupName();

        gamesFilterLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorBlack));
        allFiltersText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        if (!mChallenge.getAutofill() && includedGames.size() > 0) {
            gamesFilterLabel.setText(getString(R.string.selected_games));
        } else if (currentGamesFilter == null || currentGamesFilter.equals("All Games")) {
            gamesFilterLabel.setText(getString(R.string.all_games));
            if (mChallenge.getValue1() == 0 && mChallenge.getAutofill() && mChallenge.getType() != Challenge.CHALLENGE_TYPE_HINDEX) {
                gamesFilterLabel.setTextColor(Color.RED);
            }
        } else {
            DataLoader dataLoader;

            String filterName = currentGamesFilter;
            // A "tag:" value shows a tag symbol in front of the rest of the name. That rewritten
            // name then goes through the group lookup below and stays as it is if no group
            // matches.
            if (filterName.startsWith("tag:") && filterName.length() > 4) {
                filterName = "🏷 " + filterName.substring(4);
            }
            if (filterName.startsWith("tagId:") && filterName.length() > 6) {
                Tag tag = Tag.getInstance(getActivity(), filterName.substring(6));
                if (tag != null) {
                    filterName = "🏷 " + tag.getName();
                }
            } else {
                dataLoader = AppUtils.getDataLoader(getActivity());

                // Groups are looked up by type in this order: Collection, Basis, GameFilter,
                // SavedFilter. The first match supplies the display name.
                selected = dataLoader.getGroup(filterName, "Collection");
                if (selected == null) {
                    selected = dataLoader.getGroup(filterName, "Basis");
                }
                if (selected == null) {
                    selected = dataLoader.getGroup(filterName, "GameFilter");
                }
                if (selected == null) {
                    selected = dataLoader.getGroup(filterName, "SavedFilter");
                }
                if (selected != null) {
                    filterName = selected.getName();
                }
            }

            // A trailing ellipsis is dropped from the label, so "Custom Filter…" shows as "Custom
            // Filter".
            if (filterName.endsWith("…")) {
                gamesFilterLabel.setText(filterName.substring(0, filterName.length() - 1));
            } else {
                gamesFilterLabel.setText(filterName);
            }
        }

        if ("Custom Filter…".equals(currentGamesFilter)) {
            allFiltersButton.setVisibility(View.VISIBLE);
            allFiltersSelectedLabel.setVisibility(View.VISIBLE);

            FilterDefinition filterDefiniton = mChallenge.getSelectedFilterDefinition(getActivity());
            // With no definition the active count is 0. A zero count gives the plain button with
            // the select text, while a positive count gives the active style and "n selected".
            int activeFilterCount = filterDefiniton == null ? 0 : filterDefiniton.activeFilterCount();
            allFiltersSelectedLabel.setText(filterDefiniton == null ? "" : filterDefiniton.filterSummary(getActivity()));
            if (activeFilterCount == 0 && mChallenge.getValue1() == 0 && mChallenge.getAutofill() && mChallenge.getType() != Challenge.CHALLENGE_TYPE_HINDEX) {
                allFiltersText.setTextColor(Color.RED);
            }

            if (activeFilterCount == 0) {
                allFiltersButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.filter_all_dark_button_background_selector));
                allFiltersText.setText(getString(R.string.select_button));
            } else {
                allFiltersButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.filter_all_button_active_dark_background_selector));
                allFiltersText.setText(String.format(getString(R.string.n_selected), activeFilterCount));
            }
        } else {
            allFiltersButton.setVisibility(View.GONE);
            allFiltersSelectedLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Recalculates the suggested target only for h-index challenges. The game lists are first
     * copied into mChallenge so the calculation sees the current selection. The callback then sets
     * both values to the current index plus one, for example 8 for a current index of 7.
     */
    private void updateValueSuggestion() {
        if (mChallenge.getType() != Challenge.CHALLENGE_TYPE_HINDEX) {
            return;
        }
        updateIncludedExcludedGames();


        mChallenge.currentHIndexForThisChallenge(getActivity(), new Challenge.ChallengeCalculateCurHIndexCallback() {
            @Override
            public void calculationsDone(int currentReachedHIndex) {
                mChallenge.setValue1(currentReachedHIndex+1);
                mChallenge.setValue2(currentReachedHIndex+1);
                ChallengeEditFragment.this.currentReachedHIndex = currentReachedHIndex;

                updateValueFields();
            }
        });
    }

    /**
     * Handles four kinds of results. Player filters change only when the returned settings are
     * marked updated, while locations and player counts are copied on every result. Selected items
     * need a stored filterHandler. BGG filter results update the game filter definition. Personal
     * tags, the default when no tag type is given, update the game filter definition, and any
     * other tag type becomes the play-tag filter. Each accepted result marks the fragment dirty
     * and refreshes the h-index suggestion.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER) {
            if (data != null) {
                FilterSettings filterSettings = (FilterSettings) data.getSerializableExtra("filterSettings");

                if (filterSettings != null && filterSettings.isUpdated()) {
                    if (filterSettings.getFilteredPlayerIds() == null) {
                        mChallenge.setFilteredPlayers(getActivity(), null);
                    } else {
                        mChallenge.setFilteredPlayers(getActivity(), filterSettings.getFilteredPlayerIds());
                        mChallenge.setFilteredPlayerAndFilter(filterSettings.isAndPlayerFilter());
                        mChallenge.setFilteredPlayerExactFilter(filterSettings.isExactPlayerFilter());
                    }
                }

                mChallenge.setFilteredLocationIds(getActivity(), filterSettings.getFilteredLocationIds());
                mChallenge.setFilteredPlayerCounts(filterSettings.getFilteredPlayerCounts());
                setDirty();
                updateValueSuggestion();
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING) {
            if (data != null) {
                ArrayList<String> selectedItemIds = data.getStringArrayListExtra("selectedItems");

                if (selectedItemIds != null) {
                    String completeUpdateGroupId = data.getStringExtra("filterTitle");
                    if (filterHandler != null) {
                        boolean defaultName = defaultNameForChallenge().equals(mChallenge.getName());

                        mChallenge.setSelectedFilterDefinition(filterHandler.handle(completeUpdateGroupId, selectedItemIds,null));

                        if (defaultName) {
                            mChallenge.setName(defaultNameForChallenge());
                        }

                        setDirty();
                        updateValueSuggestion();
                    }
                }
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_BGG_FILTER) {
            if (data != null) {
                boolean defaultName = defaultNameForChallenge().equals(mChallenge.getName());

                mChallenge.setSelectedFilterDefinition(GamesFragment.processBggFilterActivityResult(mChallenge.getSelectedFilterDefinition(getActivity()), data));

                if (defaultName) {
                    mChallenge.setName(defaultNameForChallenge());
                }
                setDirty();
                updateValueSuggestion();
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_SELECTOR) {
            if (data != null) {
                String tagType = data.getStringExtra("tagType");
                if (tagType == null) {
                    tagType = "Personal";
                }

                if ("Personal".equals(tagType)) {
                    boolean defaultName = defaultNameForChallenge().equals(mChallenge.getName());

                    mChallenge.setSelectedFilterDefinition(GamesFragment.processTagSelectorActivityResult(getActivity(), mChallenge.getSelectedFilterDefinition(getActivity()), data));

                    if (defaultName) {
                        mChallenge.setName(defaultNameForChallenge());
                    }
                } else {
                    FilterDefinition filter = GamesFragment.processTagSelectorActivityResult(getActivity(), null, data);
                    // The included and excluded tag id lists from the tag rules are turned into
                    // the play-tag filter instances stored on the challenge.
                    Pair<List<List<Long>>, List<List<Long>>> includedExcluded = FilterRuleTag.getPositiveNegativeTagIdList(filter.getTagRulesAnd());
                    mChallenge.setPlayTagFilter(FilterRuleTag.createInstances(getActivity(), includedExcluded));
                }
                setDirty();
                updateValueSuggestion();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores a filter definition chosen elsewhere, regenerating the name only if it was the
     * default, then refreshes the h-index suggestion and the form. It does nothing when no
     * challenge exists.
     */
    public void setActiveFilter(FilterDefinition activeFilter) {
        if (mChallenge != null) {
            boolean defaultName = defaultNameForChallenge().equals(mChallenge.getName());
            mChallenge.setSelectedFilterDefinition(activeFilter);
            if (defaultName) {
                mChallenge.setName(defaultNameForChallenge());
            }
            setDirty();
            updateValueSuggestion();
            onResume();
        }
    }

    /**
     * Stores the handler that onActivityResult uses to build a filter from selected items.
     */
    public void setFilterHandler(GamesFragment.FilterHandler filterHandler) {
        this.filterHandler = filterHandler;
    }

    public void displayAdvancedFilter() {

    }

    /**
     * Returns the challenge's current filter definition, resolved through the activity.
     */
    public FilterDefinition getActiveFilter() {
        return mChallenge.getSelectedFilterDefinition(getActivity());
    }

    /**
     * Shortcut that marks the fragment dirty. Handlers and the picker result path use it.
     */
    public void setDirty() {
        setDirty(true);
    }

    /**
     * Returns at once when the view is gone, for example when called from a swipe through
     * getView(). The label is updated first, so the hiding below overrides the all-filters
     * visibility set there. While any included games exist, the dropdown is dimmed and disabled
     * and its arrow and all-filters controls are hidden.
     */
    private void updateCollectionDropdown2(View rootView) {
        if (rootView == null) {
            return;
        }

        View collectionButton2 = rootView.findViewById(R.id.gamesFilterButton2);
        View allFiltersButtonFrame2 = rootView.findViewById(R.id.filterAllButtonFrame2);
        TextView allFiltersText2 = rootView.findViewById(R.id.filterAllLabel2);
        TextView allFiltersSummary2 = rootView.findViewById(R.id.gameFilterSummary2);
        View collectionText2 = rootView.findViewById(R.id.collectionText2);
        TextView gamesFilterLabel = (TextView) rootView.findViewById(R.id.gamesFilterLabel2);
        ImageView gamesFilterArrow2 = (ImageView) rootView.findViewById(R.id.gamesFilterArrow2);

        updateGamesFilterLabel(gamesFilterLabel, allFiltersButtonFrame2, allFiltersText2, allFiltersSummary2);

        if (includedGames.size() > 0) {
            collectionText2.setAlpha(0.6f);
            collectionButton2.setEnabled(false);
            collectionButton2.setAlpha(0.6f);
            gamesFilterArrow2.setVisibility(View.GONE);

            allFiltersButtonFrame2.setVisibility(View.GONE);
            allFiltersSummary2.setVisibility(View.GONE);
        } else {
            collectionText2.setAlpha(1.0f);
            collectionButton2.setEnabled(true);
            collectionButton2.setAlpha(1.0f);
            gamesFilterArrow2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An end before the start turns both dates red and disables saving. Equal dates are allowed.
     * saveItem must already be set by onCreateOptionsMenu.
     */
    private void validateDateSelection(TextView startDateValue, TextView endDateValue) {
        if (mChallenge.getEndDate().before(mChallenge.getStartDate())) {
            startDateValue.setTextColor(Color.RED);
            endDateValue.setTextColor(Color.RED);
            saveItem.setEnabled(false);
        } else {
            startDateValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDarkGrey));
            endDateValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDarkGrey));
            saveItem.setEnabled(true);
        }
    }

    /**
     * Sets the start to the earliest date, shown as "first play". onResume then runs again because
     * the ignore-plays row is hidden for an extreme start date.
     */
    private void clearStartDate(TextView startDateValue, TextView endDateValue, View v) {
        mChallenge.setStartDate(Challenge.earliestDate());
        startDateValue.setText(getString(R.string.challenge_start_date_first_play));
        validateDateSelection(startDateValue, endDateValue);
        setDirty(true);
        onResume();
    }

    /**
     * Sets the end to the latest date, shown as "never", and checks the range again without
     * rebuilding the form.
     */
    private void clearEndDate(TextView endDateValue, TextView startDateValue, View v) {
        mChallenge.setEndDate(Challenge.latestDate());
        endDateValue.setText(getString(R.string.never));
        validateDateSelection(startDateValue, endDateValue);
        setDirty(true);
    }

    /**
     * Flips the switch. setChecked fires its change listener, so the challenge is updated through
     * that listener.
     */
    static void toggleSwitch(Switch toggled, View v) {
        toggled.setChecked(!toggled.isChecked());
    }

    /**
     * Stores whether other copies of a game are ignored, taking the value from the button's
     * checked state.
     */
    private void onIgnoreOtherCopyChanged(CompoundButton buttonView, boolean isChecked) {
        setDirty(true);
        mChallenge.setIgnoreOtherCopy(buttonView.isChecked());
    }
    /**
     * Stores the option as 1 or 0 in the metadata, matching the Integer check in onResume.
     */
    private void onAddNumberToAlphabetChanged(CompoundButton buttonView, boolean isChecked) {
        mChallenge.setMetaData(AppUtils.setValueForKeyInMetaData("addNumberToAlphabet", isChecked ? 1 : 0, mChallenge.getMetaData()));
        setDirty(true);
    }

    private void onAllFiltersClicked(View view) {
        showAllFiltersPopup();
    }

    /**
     * The ignore-plays checkbox in the second collection row writes limitPlayBasedRules directly.
     * The first row's checkbox uses the twin handler below.
     */
    private void onLimitPlayRulesChecked(CompoundButton buttonView, boolean isChecked) {
        mChallenge.setLimitPlayBasedRules(isChecked);
    }

    static void toggleCheckBox(CheckBox toggled, View v) {
        toggled.setChecked(!toggled.isChecked());
    }

    private void onLimitPlayRulesToggled(CompoundButton buttonView, boolean isChecked) {
        mChallenge.setLimitPlayBasedRules(isChecked);
    }

    static void toggleCheckBoxOnClick(CheckBox toggled, View v) {
        toggled.setChecked(!toggled.isChecked());
    }

    /**
     * On means base games only, off means any game type.
     */
    private void onGameTypeChanged(CompoundButton buttonView, boolean isChecked) {
        setDirty(true);
        mChallenge.setSelectedGameType(isChecked ? FilterDefinition.GAME_TYPE_BASE : FilterDefinition.GAME_TYPE_ANY);
    }

    private void onAllFiltersPopupClicked(View view) {
        showAllFiltersPopup();
    }

    /**
     * Opens the filter popup with the challenge's current definition, using the parent fragment
     * manager and the "dialog" tag.
     */
    private void showAllFiltersPopup() {
        BggFilterDropdownFragment dialogFragment = BggFilterDropdownFragment.newInstance(mChallenge.getSelectedFilterDefinition(getActivity()));
        dialogFragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Can run from the h-index callback before or after the view exists, so it returns when
     * getView() is null. A value2 of 0 shows "…", which the value2 watcher turns back into 10.
     * Cost per play shows cents as a two-decimal amount, for example 450 as 4.50. The h-index
     * label is hidden while the current index is 0.
     */
    private void updateValueFields() {
        View rootView = getView();

        if (rootView != null) {
            EditText value1Field = (EditText) rootView.findViewById(R.id.value1field);
            EditText value2Field = (EditText) rootView.findViewById(R.id.value2field);

            value1Field.setText("" + mChallenge.getValue1());
            if (mChallenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                BigDecimal asBigDecimal = new BigDecimal(mChallenge.getValue2()).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);
                value2Field.setText(nf.format(asBigDecimal));
            } else {
                value2Field.setText(mChallenge.getValue2() == 0 ? "…" : ("" + mChallenge.getValue2()));
            }
            value2Field.setEnabled(mChallenge.getValue1() != currentReachedHIndex+1);

            TextView currentHIndexLabel = (TextView) getView().findViewById(R.id.currentHIndexLabel);

            if (currentReachedHIndex == 0) {
                currentHIndexLabel.setVisibility(View.GONE);
            } else {
                currentHIndexLabel.setVisibility(View.VISIBLE);
                currentHIndexLabel.setText(String.format(getString(R.string.current_hindex_x_label), currentReachedHIndex));
            }
        }
    }

    /**
     * Static forwarders that call the matching instance handlers on the given fragment with the
     * same arguments.
     */
    static void clearStartDate(ChallengeEditFragment fragment, TextView startDateValue, TextView endDateValue, View v) {
        fragment.clearStartDate(startDateValue, endDateValue, v);
    }

    static void clearEndDate(ChallengeEditFragment fragment, TextView endDateValue, TextView startDateValue, View v) {
        fragment.clearEndDate(endDateValue, startDateValue, v);
    }

    static void onIgnoreOtherCopyChanged(ChallengeEditFragment fragment, CompoundButton buttonView, boolean isChecked) {
        fragment.onIgnoreOtherCopyChanged(buttonView, isChecked);
    }

    static void onAddNumberToAlphabetChanged(ChallengeEditFragment fragment, CompoundButton buttonView, boolean isChecked) {
        fragment.onAddNumberToAlphabetChanged(buttonView, isChecked);
    }

    static void onLimitPlayRulesChecked(ChallengeEditFragment fragment, CompoundButton buttonView, boolean isChecked) {
        fragment.onLimitPlayRulesChecked(buttonView, isChecked);
    }

    static void onLimitPlayRulesToggled(ChallengeEditFragment fragment, CompoundButton buttonView, boolean isChecked) {
        fragment.onLimitPlayRulesToggled(buttonView, isChecked);
    }

    static void onGameTypeChanged(ChallengeEditFragment fragment, CompoundButton buttonView, boolean isChecked) {
        fragment.onGameTypeChanged(buttonView, isChecked);
    }

    static void onAllFiltersClicked(ChallengeEditFragment fragment, View view) {
        fragment.onAllFiltersClicked(view);
    }

    static void onAllFiltersPopupClicked(ChallengeEditFragment fragment, View view) {
        fragment.onAllFiltersPopupClicked(view);
    }

    /**
     * Static forwarders to the shared toggle helpers. Each one flips its control, which fires that
     * control's change listener.
     */
    static void onOnlyMyCopyRowClicked(Switch toggled, View v) {
        toggleSwitch(toggled, v);
    }

    static void onIgnorePlaysAfterStartLabel2Clicked(CheckBox toggled, View v) {
        toggleCheckBox(toggled, v);
    }

    static void onIgnorePlaysAfterStartLabel3Clicked(CheckBox toggled, View v) {
        toggleCheckBoxOnClick(toggled, v);
    }
}
