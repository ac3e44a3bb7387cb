/*
 * Edits one participant of a play, either a single player or a whole team, covering score, win
 * flag, role or team name, and manual rank. onCreateView takes the Play from the EditActivity's
 * edit object; the Play's edit score object is either one PlayerScore or a list of team members.
 * In the list case the first member is the one edited, and every change is copied to the rest.
 * onResume first applies any result popped from the item selector (a chosen player or role set),
 * then binds all rows and listeners. Browsing and role selection both store state on the Play,
 * then push or replace fragments; a fresh instance rereads that state when its view is created.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyPlayPlayerDetailRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.OnSwipeTouchListener;
import nl.pelnotia.boardgamestats.sheet.ScoreSheet;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * Implements the score-keyboard handler so the PlayEditScoreHelper can read the score field and
 * call back when its next, previous or done keys are pressed.
 */
public class PlayEditPlayerFragment extends NavFragment implements PlayEditScoreHelper.ScoreEditHandler {
    /**
     * Bundle key written by newInstance and read in onCreate.
     */
    public static final String ARG_HIDE_SCORES_AND_WIN = "hideScoresAndWin";

    /**
     * Created with this fragment as its handler; it shows and hides the custom score keyboard view
     * for the single score field.
     */
    private PlayEditScoreHelper scoreHelper = new PlayEditScoreHelper(this);

    Drawable winIconOn;
    Drawable winIconOff;
    private EditText scoreField;
    private TextWatcher scoreFieldTextWatcher;
    /**
     * The score being edited; in team mode this is the first team member, and the one whose values
     * are copied to every entry of mScores.
     */
    private Play.PlayerScore mPlayerScore;
    /**
     * Null in single-player mode; in team mode it holds the team members taken from the Play's
     * edit score object, and each of them mirrors every edit.
     */
    private ArrayList<Play.PlayerScore> mScores;
    private Play mPlay;

    /**
     * Starts from the fragment argument, but onCreateView also forces it to true when the play's
     * score sheet already holds scores.
     */
    private boolean hideScoresAndWin;

    private NumberFormat decimalFormatter;
    private NumberFormat thousandsFormatter;
    /**
     * True only when a score sheet exists for the played game and reports scores for this play;
     * recomputed on every view creation.
     */
    private boolean playHasScoreSheetScores;

    /**
     * Built in onCreate and attached to the score field only when Play.fancyCalculations is off.
     */
    InputFilter scoreInputFilter;

    /**
     * Set only when the hosting activity implements ItemSelector; without it, onResume skips
     * applying selection results.
     */
    protected EditFragment.ItemSelector mItemSelector;
    /**
     * Guards showRoleSelector against opening the role screen twice while game stats are still
     * loading; cleared in onResume when the screen returns.
     */
    private boolean openingRoleSelectionScreen;
    /**
     * Distinct team values of all the play's scores, in order of first appearance; only built in
     * team mode, and its indexes drive team browsing and the "browse" back-stack names.
     */
    private ArrayList<String> teams;
    /**
     * Scroll offset captured just before the role selector opens and reapplied at the end of
     * onResume, so returning keeps the user's place.
     */
    private int savedScrollPosition;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param hideScoresAndWin Whether the score and win rows are hidden.
     * @return A new instance of fragment PlayEditPlayerFragment.
     */
    public static PlayEditPlayerFragment newInstance(boolean hideScoresAndWin) {
        // Only the flag goes into the arguments; the play and score come from the activity's edit
        // object when the view is created.
        PlayEditPlayerFragment fragment = new PlayEditPlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HIDE_SCORES_AND_WIN, hideScoresAndWin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // Hosts that are not an ItemSelector leave mItemSelector null, which turns off the result
        // handling in onResume.
        if (context instanceof EditFragment.ItemSelector) {
            this.mItemSelector = (EditFragment.ItemSelector) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, such as the bare instances created by browseToPlayer, the flag keeps
        // its default of false.
        if (getArguments() != null) {
            hideScoresAndWin = getArguments().getBoolean(ARG_HIDE_SCORES_AND_WIN);
        }

        // Both win icons are loaded once and swapped on the win button whenever the win flag
        // changes.
        winIconOn = ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner);
        winIconOff = ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_off);


        // Accepts an insertion only if every inserted character is a digit, '-', '+' or '.'; a
        // single other character drops the whole chunk. For example, pasting "12a" inserts
        // nothing, while typing "+3" goes through because returning null keeps the source as is.
        scoreInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        if (source.charAt(i) != '-' && source.charAt(i) != '+' && source.charAt(i) != '.') {
                            return "";
                        }
                    }
                }
                return null;
            }
        };

        decimalFormatter = DecimalFormat.getNumberInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        thousandsFormatter = DecimalFormat.getNumberInstance();
        thousandsFormatter.setMaximumFractionDigits(2);
        thousandsFormatter.setGroupingUsed(true);


        // Needed so onCreateOptionsMenu runs and the previous/next player menu items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_play_edit_player, container, false);

        // Reloads only when the fields are empty, which holds for every new instance, including
        // the ones created by browseToPlayer.
        if (mPlay == null || mPlayerScore == null) {
            if (getActivity() instanceof EditActivity) {
                Object temp = ((EditActivity) getActivity()).getEditObject();
                if (temp != null && temp instanceof Play) {
                    mPlay = (Play) temp;
                    // After recreation the Play is restored from the bundle written in
                    // onSaveInstanceState; lost game stats are rebuilt with a no-op callback, so
                    // showRoleSelector can later wait on them through getGameStats.
                    if (savedInstanceState != null) {
                        mPlay.restoreInstanceState(getActivity(), savedInstanceState, null);
                        if (mPlay.getPlayedGameId() != null && mPlay.getGameStats() == null) {
                            BGSGameStats gameStats = new BGSGameStats(
                                    mPlay.getPlayedGame(),
                                    new BGSGameStats.GameStatsCallback() {
                                        @Override
                                        public void gameStatsLoaded(BGSGameStats gameStats) {
                                            // do nothing here
                                        }
                                    });
                            mPlay.setGameStats(gameStats);
                        }
                    }

                    // A single PlayerScore means player mode; a list means team mode. The
                    // assignment inside the condition sets mScores even for an empty list, and
                    // then mPlayerScore stays null.
                    temp = mPlay.getEditScoreObject();
                    if (temp != null && temp instanceof Play.PlayerScore) {
                        mPlayerScore = (Play.PlayerScore) temp;
                    } else if (temp != null && temp instanceof ArrayList
                            && (mScores = (ArrayList<Play.PlayerScore>) temp).size() > 0) {
                        mPlayerScore = mScores.get(0);
                        // Teams are collected from all scores of the play, not just the edited
                        // team, so the index of each team is stable for browsing.
                        teams = new ArrayList<>();
                        for (Play.PlayerScore p : mPlay.getScores()) {
                            if (!teams.contains(p.getTeam())) {
                                teams.add(p.getTeam());
                            }
                        }
                    }
                }
            }
        }



        if (mPlayerScore != null) {
            // create the adapter with player data
            if (rootView != null) {
                // The root takes focus in touch mode so that backKeyListener receives the hardware
                // back key.
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                rootView.setOnKeyListener(backKeyListener);
                // Swiping left goes to the next entry and swiping right to the previous one, both
                // wrapping around at the ends.
                rootView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                    public void onSwipeLeft() {
                        browseToPlayer(false);
                    }

                    public void onSwipeRight() {
                        browseToPlayer(true);
                    }
                });
            }
            RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.playerDetailsList);

            // Let the enclosing scroll view handle the scrolling
            rv.setNestedScrollingEnabled(false);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                    getContext(),
                    RecyclerView.VERTICAL,
                    false
            );
            rv.setLayoutManager(linearLayoutManager);

            // The adapter always gets a list: the team members in team mode, or a one-element list
            // holding the edited score otherwise.
            ArrayList<Play.PlayerScore> tempScores = mScores;
            if (tempScores == null) {
                tempScores = new ArrayList<>();
                tempScores.add(mPlayerScore);
            }

            final MyPlayPlayerDetailRecyclerViewAdapter adapter = new MyPlayPlayerDetailRecyclerViewAdapter(
                    getActivity(), mPlay, tempScores, this);
            rv.setAdapter(adapter);


            playHasScoreSheetScores = false;
            // The score sheet is only consulted when the rows are not already hidden; a sheet with
            // scores for this play hides the manual score and win rows for the rest of this
            // instance's life.
            if (!hideScoresAndWin) {
                if (mPlay.getScoresheet() != null &&
                        mPlay.getScoresheet().length() > 0 &&
                        mPlay.getPlayedGame() != null) {
                    ScoreSheet scoreSheet =
                            ScoreSheet.getInstance(mPlay,
                                    mPlay.getScoresheet(),
                                    mPlay.getPlayedGame().getHighestScoreWins());
                    playHasScoreSheetScores = (scoreSheet != null && scoreSheet.hasScores(mPlay));
                }
                // hide score and win if there are scores on the score sheet
                if (playHasScoreSheetScores) {
                    hideScoresAndWin = true;
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference here pairs with the assignment in onAttach.
        this.mItemSelector = null;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Returning here means any role screen has closed, so the double-open guard is released.
        openingRoleSelectionScreen = false;
        if (getActivity() instanceof EditActivity) {
            ((EditActivity)getActivity()).setNavFragment(this);
        }



        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        // The pusher's object reference identifies which PlayerScore a player picker was opened
        // for; only a selection of exactly one player is applied to it.
        if (mItemSelector != null) {
            Object objectRef = null;
            if (fragmentControllerPusher != null) {
                objectRef = fragmentControllerPusher.getObjectRef();
            }

            ArrayList<Player> players = mItemSelector.popSelectedPlayers();
            if (objectRef instanceof Play.PlayerScore && players != null && players.size() == 1) {
                Player player = players.get(0);
                ((Play.PlayerScore)objectRef).setPlayer(player);
            }

            // The pop reference is the position that showRoleSelector handed to the selector: 0
            // means mPlayerScore, and other values index mScores; positions past the end of
            // mScores are ignored.
            SelectableSet sSet = mItemSelector.popSelectedSet();
            if (sSet != null) {
                int pos = mItemSelector.getPopReference();
                if (pos == 0 || (mScores != null && mScores.size() > pos)) {
                    Play.PlayerScore ps = null;
                    if (pos == 0) {
                        ps = mPlayerScore;
                    } else {
                        ps = mScores.get(pos);
                    }
                    if (ps == null && mScores != null && mScores.size() > pos) {
                        ps = mScores.get(pos);
                    }

                    ArrayList<String> targetList = new ArrayList<>();
                    // The placeholder entry is skipped, so choosing only it stores an empty option
                    // list; the names are joined with Play.optionStringFromList and written to the
                    // team role in team mode, and to the role otherwise.
                    for (SelectableItem item: sSet.getSingleItems()) {
                        if (item.getName().equalsIgnoreCase("*NONE SELECTED*")) {
                            continue;
                        }
                        targetList.add(item.getName());
                    }
                    String items = Play.optionStringFromList(targetList);
                    if (mPlay.getUsesTeams()) {
                        ps.setTeamRole(items);
                    } else {
                        ps.setRole(items);
                    }
                }
            }
        }

        // In team mode the title is the team's role (its name) or, when that is empty, the
        // numbered team label, so team int 0 shows as team 1.
        if (mPlayerScore != null) {
            if (mPlay.getUsesTeams()) {
                if (mPlayerScore.getRole() != null && !mPlayerScore.getRole().equals("")) {
                    getActivity().setTitle(Play.displayStringFromOptionString(mPlayerScore.getRole()));
                }
                else {
                    getActivity().setTitle(String.format(getText(R.string.team_no).toString(),
                            mPlayerScore.getTeamInt() + 1));
                }

            } else {
                Player player = mPlayerScore.getPlayer();
                // A player whose metadata has isNpc equal to 1 gets a marker suffix in the title,
                // unless the name already ends with the other marker string.
                Object isNpc = AppUtils.valueForKeyInMetaData("isNpc", mPlayerScore.getMetaData());
                boolean npcPlayer = (isNpc instanceof Integer && (Integer)isNpc == 1);
                getActivity().setTitle((player.getAnonymous() ? getText(R.string.anonymous) :
                        player.getName()) + (npcPlayer && !player.getName().endsWith(" \uD83E\uDD16") ?
                        " \uD83D\uDCD6" : ""));
            }
        }


        // onResume runs after onCreateView, so the view exists here.
        final View view = getView();

        final View scoreAndWinGroup = view.findViewById(R.id.scoreAndWinGroup);

        // The whole group is hidden when the flag is set, when the play tracks neither scores nor
        // win/lose, or when no score was loaded.
        if (hideScoresAndWin || (mPlay.isNoScores() && mPlay.isNoWinLose())
                || mPlayerScore == null) {
            scoreAndWinGroup.setVisibility(View.GONE);
        } else {
            scoreAndWinGroup.setVisibility(View.VISIBLE);
            final View scoreRow = view.findViewById(R.id.scoreRow);
            final View line1 = view.findViewById(R.id.line1);
            final View calculatedScoreRow = view.findViewById(R.id.calculatedScoreRow);
            final View line2 = view.findViewById(R.id.line2);
            final View winnerRow = view.findViewById(R.id.winnerRow);
            final ImageView winIcon = (ImageView)view.findViewById(R.id.winButton);

            // line2 is also hidden further down when scores are off, so it only shows when both
            // rows are visible.
            if (mPlay.isNoWinLose()) {
                line2.setVisibility(View.GONE);
                winnerRow.setVisibility(View.GONE);
            } else {
                line2.setVisibility(View.VISIBLE);
                winnerRow.setVisibility(View.VISIBLE);
                winIcon.setImageDrawable(mPlayerScore.getWin() ? winIconOn : winIconOff);
                // Toggles the win, flags the rank for recomputation, updates the icon, lets the
                // Play check its manual winner settings, then copies the new win flag to every
                // team member.
                winIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);
                        mPlayerScore.setWin(!mPlayerScore.getWin());
                        mPlay.setRankShouldBeUpdated(true);
                        winIcon.setImageDrawable(mPlayerScore.getWin() ? winIconOn : winIconOff);
                        mPlay.checkManualWinnerSettings();
                        if (mScores != null) {
                            for (Play.PlayerScore p : mScores) {
                                p.setWin(mPlayerScore.getWin());
                            }
                        }
                    }
                });
                // Tapping anywhere on the row behaves like tapping the icon.
                winnerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        winIcon.callOnClick();
                    }
                });
            }

            if (mPlay.isNoScores()) {
                scoreRow.setVisibility(View.GONE);
                line1.setVisibility(View.GONE);
                calculatedScoreRow.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
            } else {
                scoreRow.setVisibility(View.VISIBLE);
                line1.setVisibility(View.VISIBLE);
                calculatedScoreRow.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);

                scoreField = (EditText) view.findViewById(R.id.scoreField);
                final TextView scoreText = (TextView) view.findViewById(R.id.calculatedScoreText);
                // The text is filled before the watcher is added at the end of this block, so
                // loading the stored score does not count as an edit or recompute winners.
                scoreField.setText(mPlayerScore.getScore());
                scoreText.setText(mPlayerScore.getCalculatedScore());

                if (!Play.fancyCalculations) {
                    scoreField.setFilters(new InputFilter[]{scoreInputFilter});
                }
                scoreFieldTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Every change stores the raw text, copies it to the other team members,
                    // refreshes the calculated score and recomputes winners from all scores. The
                    // win is then copied to the other team members.
                    @Override
                    public void afterTextChanged(Editable s) {
                        mPlayerScore.setScore(s.toString());
                        if (mScores != null) {
                            for (Play.PlayerScore p : mScores) {
                                p.setScore(mPlayerScore.getScore());
                            }
                        }
                        // Score edits flag the rank for recomputation, while the rank buttons
                        // below set this flag back to false after a manual choice.
                        mPlay.setRankShouldBeUpdated(true);
                        scoreText.setText(mPlayerScore.getCalculatedScore());
                        mPlay.setWinFromScores();
                        winIcon.setImageDrawable(mPlayerScore.getWin() ? winIconOn : winIconOff);
                        if (mScores != null) {
                            for (Play.PlayerScore p : mScores) {
                                p.setWin(mPlayerScore.getWin());
                            }
                        }
                    }
                };
                scoreField.addTextChangedListener(scoreFieldTextWatcher);
                // The system keyboard is suppressed because scoreHelper shows its own score
                // keyboard view when the field gains focus.
                scoreField.setShowSoftInputOnFocus(false);
                scoreField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // On focus gain the system input method is hidden again, the cursor moves to the
                // end after a 1 ms post, and the custom keyboard opens with the game's UUID or
                // null when no game is attached.
                scoreField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        View scoreKeyboardView = getView().findViewById(R.id.scoreKeyboard);
                        if (hasFocus) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                            final EditText field = (EditText) v;
                            field.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    field.setSelection(field.getText().length());
                                }
                            }, 1);


                            scoreHelper.showScoreKeyboard(scoreKeyboardView, mPlay.getPlayedGame() == null ? null : mPlay.getPlayedGame().getUuid());

                            ImageButton scorePrevButton = (ImageButton) getView().findViewById(R.id.button_prev);
                            // There is only one score field here, so previous stays disabled and
                            // next is shown as a done key; both just close the keyboard in the
                            // handler methods at the end of the class.
                            scorePrevButton.setEnabled(false);
                            scorePrevButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.keyboard_prev_disabled));

                            ImageButton scoreNextButton = (ImageButton) getView().findViewById(R.id.button_next);
                            scoreNextButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.keyboard_done));
                        } else {
                            // Losing focus closes the custom keyboard again.
                            scoreHelper.hideScoreKeyboard(getActivity(), scoreKeyboardView);
                        }
                    }
                });

            }
        }


        // team name
        final View teamNameRow = view.findViewById(R.id.teamNameRow);
        // In team mode the role field stores the team name and is edited as free text; in player
        // mode the role is picked from a list instead.
        final View roleRow = view.findViewById(R.id.roleRow);
        if (mPlay.getUsesTeams()) {
            roleRow.setVisibility(View.GONE);
            teamNameRow.setVisibility(View.VISIBLE);

            EditText teamNameField = (EditText) view.findViewById(R.id.teamNameField);
            teamNameField.setText(Play.displayStringFromOptionString(mPlayerScore.getRole()));
            teamNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The typed name is saved only when focus leaves the field, but the copy to
                    // team members runs on every focus change.
                    if (!hasFocus) {
                        mPlayerScore.setRole(teamNameField.getText().toString());
                    }
                    if (mScores != null) {
                        for (Play.PlayerScore p : mScores) {
                            p.setRole(mPlayerScore.getRole());
                        }
                    }
                }
            });
        } else {
            teamNameRow.setVisibility(View.GONE);

            roleRow.setVisibility(View.VISIBLE);
            roleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps always target position 0, which openRolesSelectionScreen resolves
                    // to mPlayerScore.
                    showRoleSelector(0, false, false);
                }
            });
            final TextView roleValue = (TextView) view.findViewById(R.id.roleValue);
            roleValue.setText(mPlayerScore == null ||
                    AppUtils.isEmpty(mPlayerScore.getRole()) ? getString(R.string.no_role) :
                    Play.displayStringFromOptionString(mPlayerScore.getRole()));
        }


        // ranking
        final TextView rankView = (TextView) view.findViewById(R.id.rankText);
        updateRankText(rankView);

        final Button addAnonymousButton = (Button)view.findViewById(R.id.add_anonymous_button);
        final Button subtractRankButton = (Button)view.findViewById(R.id.subtract_rank_button);
        // Steps the rank up: null becomes 1, the highest value wraps to 0 (shown as not set),
        // anything else adds one. The highest value is the score count, plus one for cooperative
        // plays, so with 4 scores rank 4 wraps to 0, but in a cooperative play it goes to 5 first.
        addAnonymousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer rank = mPlayerScore.getRank();
                if (rank == null) {
                    mPlayerScore.setRank(1);
                } else {
                    int scoreCount = mPlay.getScores().size();
                    if (mPlay.isCooperative()) {
                        scoreCount++;
                    }
                    if (rank == scoreCount) {
                        mPlayerScore.setRank(0);
                    } else {
                        mPlayerScore.setRank(rank + 1);
                    }
                }
                // Clears the recompute flag that score and win edits set, since the rank is now
                // chosen by hand; the new rank is then copied to all team members.
                mPlay.setRankShouldBeUpdated(false);
                updateRankText(rankView);
                if (mScores != null) {
                    for (Play.PlayerScore p : mScores) {
                        p.setRank(mPlayerScore.getRank());
                    }
                }
            }
        });

        // Steps the rank down: null and 0 both jump to the highest value, anything else subtracts
        // one. With 4 non-cooperative scores, 1 goes to 0 (not set) and 0 goes to 4.
        subtractRankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer rank = mPlayerScore.getRank();
                int scoreCount = mPlay.getScores().size();
                if (mPlay.isCooperative()) {
                    scoreCount++;
                }
                if (rank == null) {
                    mPlayerScore.setRank(scoreCount);
                } else {
                    if (rank == 0) {
                        mPlayerScore.setRank(scoreCount);
                    } else {
                        mPlayerScore.setRank(rank - 1);
                    }
                }
                mPlay.setRankShouldBeUpdated(false);
                updateRankText(rankView);
                if (mScores != null) {
                    for (Play.PlayerScore p : mScores) {
                        p.setRank(mPlayerScore.getRank());
                    }
                }
            }
        });

        // Restores the offset saved in showRoleSelector; it stays 0 when the role selector was
        // never opened.
        NestedScrollView scrollView = (NestedScrollView)getView().findViewById(R.id.scrollView);
        if (scrollView != null) {
            scrollView.scrollTo(0, savedScrollPosition);
        }
    }

    private void updateRankText(TextView rankView) {
        // Null and 0 both mean no rank, matching the wrap to 0 in the rank buttons.
        if (mPlayerScore.getRank() == null || mPlayerScore.getRank() == 0) {
            rankView.setText(getString(R.string.not_set));
        } else {
            rankView.setText(AppUtils.ordinalForNumber(getActivity(), mPlayerScore.getRank()));
        }
    }

    @Override
    public void onPause() {
        // The system input method is closed before the fragment goes away.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // The watcher is removed and dropped because onResume builds and adds a new one; without
        // this, each resume would stack another watcher on the same field.
        if (scoreFieldTextWatcher != null && scoreField != null) {
            scoreField.removeTextChangedListener(scoreFieldTextWatcher);
            scoreFieldTextWatcher = null;
        }

        if (getActivity() instanceof EditActivity) {
            ((EditActivity)getActivity()).setNavFragment(null);
        }

        super.onPause();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Both player menu items browse, going backwards only for the previous item.
        if (menuItem.getItemId() == R.id.menu_previous_player ||
                menuItem.getItemId() == R.id.menu_next_player) {
            browseToPlayer(menuItem.getItemId() == R.id.menu_previous_player);
            return true;
        }
        // Home searches the back stack from the top for the nearest entry named "subnav" and pops
        // up to and including it, leaving the whole player sub-navigation at once.
        if (menuItem.getItemId() == android.R.id.home) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
                FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(i);
                if (bse.getName().equals("subnav")) {
                    fm.popBackStackImmediate(bse.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
            }

            fm.popBackStackImmediate("subnav", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.edit_play_player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Saves the scroll offset and hands the Play back to the activity so it survives the trip,
     * then opens the role screen once game stats are ready. Nothing opens when the play has no
     * played game, and a second call while loading returns early.
     */
    public void showRoleSelector(final int position, boolean fromLongClick, boolean hasChildren) {
        final View view = getView();
        if (view == null) {
            return;
        }


        savedScrollPosition = 0;
        NestedScrollView scrollView = (NestedScrollView)view.findViewById(R.id.scrollView);
        if (scrollView != null) {
            savedScrollPosition = scrollView.getScrollY();
        }

        if (getActivity() instanceof EditActivity) {
            ((EditActivity)getActivity()).setEditObject(mPlay);
        }

        if (mPlay != null && mPlay.getPlayedGame() != null) {
            if (openingRoleSelectionScreen) {
                return;
            }

            openingRoleSelectionScreen = true;

            BGSGameStats gameStats = mPlay.getGameStats();

            if (gameStats != null) {
                // Stats already on the play are reused; when loaded, their added roles are
                // included before the screen opens.
                gameStats.getStatsWhenLoaded(statsWhenLoadedHandler -> {
                    gameStats.addAddedRoles(true);
                    openRolesSelectionScreen(statsWhenLoadedHandler, position);
                });
            } else {
                // Without stats a new object is built for the game, and its load callback opens
                // the screen; this object is not stored on the play.
                new BGSGameStats(
                        Game.getInstance(getActivity(),
                        mPlay.getPlayedGame().getId()),
                        new BGSGameStats.GameStatsCallback() {
                            @Override
                            public void gameStatsLoaded(BGSGameStats gameStats) {
                                openRolesSelectionScreen(gameStats, position);
                            }
                        });
            }
        }
    }

    private void openRolesSelectionScreen(BGSGameStats gameStats, final int position) {
        // The stats callback can arrive after the fragment was detached, in which case nothing is
        // opened.
        if (getContext() == null) {
            return;
        }

        // Same position rule as in onResume: 0 is mPlayerScore, and any other value indexes
        // mScores.
        Play.PlayerScore player;
        if (position == 0) {
            player = mPlayerScore;
        } else {
            player = mScores.get(position);
        }

        // In team mode no player id is passed, so the options are not tied to one player.
        SelectableSet selectableSet = gameStats.getPlayDataBase().getSelectableOptions(
                Variable.PlayVariableType.Role,
                Variable.PlayVariableType.RoleSet,
                Variable.PlayVariableType.Player,
                mPlay.getUsesTeams() ? null : player.getPlayerId(),
                0);

        // The current selection is read from the team role in team mode and from the player role
        // otherwise, matching where onResume writes it.
        List<String> currentSelection = Play.listFromOptionsString(
                mPlay.getUsesTeams() ? player.getTeamRole() : player.getRole());
        SelectableSet currentlySelected = new SelectableSet();
        for (String role : currentSelection) {
            currentlySelected.getSingleItems().add(new SelectableItem(role, 0, 0, 0));
        }

        // add information about which roles and players have already been added
        for (Play.PlayerScore ps : mPlay.getScores()) {
            if (player == ps) {
                continue;
            }
            for (String role : Play.listFromOptionsString(mPlay.getUsesTeams() ? ps.getTeamRole() : ps.getRole())) {
                for (SelectableItem item : selectableSet.getSingleItems()) {
                    if (item.getName().equals(role)) {
                        if (item.getSubtitle() == null) {
                            item.setSubtitle(ps.getPlayer().getName());
                        } else {
                            item.setSubtitle(item.getSubtitle() + ", " + ps.getPlayer().getName());
                        }
                        break;
                    }
                }
            }
        }

        // The selector gets the team members in team mode, all scores of the play in player mode,
        // and null in team mode without a member list.
        ArrayList<Play.PlayerScore> whoAddedThisRole = mScores;
        if (!mPlay.getUsesTeams() || mScores == null) {
            if (!mPlay.getUsesTeams()) {
                whoAddedThisRole = mPlay == null ? null : mPlay.getScores();
            } else {
                whoAddedThisRole = null;
            }
        }

        // The activity may be finishing by the time stats load, so the push is skipped then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }


        // The position given here comes back through getPopReference in onResume, which uses it to
        // find the score that receives the chosen roles.
        SetSelectorFragment fragment = SetSelectorFragment.newInstance(selectableSet, currentlySelected,
                getString(R.string.roles), getString(R.string.role), getString(R.string.no_role), getString(R.string.new_role_hint),
                mPlay.getPlayedGame().getId(), null, false, true, false,
                false, true, true, position, player.getPlayer().getName(),
                whoAddedThisRole, player);

        pushViewController(fragment, true, true, false, null, false);
    }

    /**
     * Finds the current team or player index, moves one step with wrap-around, and stores the next
     * entry as the Play's edit score object. A bare new instance then replaces this one and reads
     * that object in onCreateView; the back-stack name records the index left.
     */
    private void browseToPlayer(boolean back) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        int currentItem = 0;
        int nextItem = 0;
        ArrayList<Play.PlayerScore> scores = mPlay.getScores();
        // Team mode walks the teams list, so with 3 teams going back from index 0 lands on 2 and
        // going forward from 2 lands on 0; all of the play's scores with that team become the new
        // member list.
        if (mPlay.getUsesTeams()) {
            for (int i = 0; i < teams.size(); i++) {
                if (teams.get(i).equals(mPlayerScore.getTeam())) {
                    currentItem = i;
                    break;
                }
            }
            nextItem = back ? currentItem - 1 : currentItem + 1;
            if (nextItem < 0) {
                nextItem = teams.size() - 1;
            }
            if (nextItem >= teams.size()) {
                nextItem = 0;
            }
            ArrayList<Play.PlayerScore> teamMembers = new ArrayList<>();
            String team = teams.get(nextItem);
            for (Play.PlayerScore p : mPlay.getScores()) {
                if (p.getTeam().equals(team)) {
                    teamMembers.add(p);
                }
            }
            mPlay.setEditScoreObject(teamMembers);
            if (getActivity() instanceof EditActivity) {
                ((EditActivity) getActivity()).setEditObject(mPlay);
            }
        } else {
            // Player mode finds the current score by identity, so with 4 scores forward from index
            // 3 gives 0; if it is not found, the edit object is left unchanged and the same entry
            // is reloaded.
            for (int i = 0; i < scores.size(); i++) {
                Play.PlayerScore score = scores.get(i);
                if (score == mPlayerScore) {
                    currentItem = i;
                    nextItem = back ? currentItem - 1 : currentItem + 1;
                    if (currentItem == 0 && back) {
                        nextItem = scores.size() - 1;
                    } else if (currentItem == scores.size() - 1 && !back) {
                        nextItem = 0;
                    }

                    Play.PlayerScore newScore = scores.get(nextItem);

                    mPlay.setEditScoreObject(newScore);
                    if (getActivity() instanceof EditActivity) {
                        ((EditActivity) getActivity()).setEditObject(mPlay);
                    }
                    break;
                }
            }
        }

        // Going back slides the other way than going forward, and the pop animations are the
        // reverse pair.
        if (back) {
            ft.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit,
                    R.anim.slide_left_enter, R.anim.slide_left_exit);
        } else {
            ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit,
                    R.anim.slide_right_enter, R.anim.slide_right_exit);
        }

        PlayEditPlayerFragment playPlayerEditFragment = new PlayEditPlayerFragment();
        ft.replace(R.id.container, playPlayerEditFragment, "PlayEditPlayerFragment");
        // The name holds the index being left, so backKeyListener can point the edit object back
        // at it.
        ft.addToBackStack("browse" + currentItem);
        ft.commit();
    }

    @Override
    public boolean handleBackPressed() {
        View keyboardView = getActivity().findViewById(R.id.scoreKeyboard);
        if (keyboardView != null && keyboardView.getVisibility() == View.VISIBLE) {
            scoreHelper.hideScoreKeyboard(getActivity(), keyboardView);
            return true;
        }
        return false;
    }


    /**
     * Acts on the back key's release only, but returns true for both press and release, so both
     * are consumed.
     */
    View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_UP) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                    // A top entry from browsing points the edit object back at the recorded team
                    // or player index before popping; any other top entry pops one step when it is
                    // "subnav", or up to and including "subnav" otherwise.
                    if (getActivity() instanceof EditActivity &&
                            bse.getName().startsWith("browse")) {
                        // The first 6 characters are the "browse" prefix, so "browse2" yields
                        // index 2.
                        String temp = bse.getName().substring(6);
                        int player = Integer.parseInt(temp);
                        if (mPlay.getUsesTeams()) {
                            ArrayList<Play.PlayerScore> scores = new ArrayList<>();
                            String team = teams.get(player);
                            for (Play.PlayerScore s : mPlay.getScores()) {
                                if (s.getTeam().equals(team)) {
                                    scores.add(s);
                                }
                            }
                            mPlay.setEditScoreObject(scores);
                            if (getActivity() instanceof EditActivity) {
                                ((EditActivity) getActivity()).setEditObject(mPlay);
                            }
                        } else {
                            Play.PlayerScore score = mPlay.getScores().get(player);
                            mPlay.setEditScoreObject(score);
                            if (getActivity() instanceof EditActivity) {
                                ((EditActivity) getActivity()).setEditObject(mPlay);
                            }
                        }
                        fm.popBackStackImmediate();
                    } else {
                        if (bse.getName().equals("subnav")) {
                            fm.popBackStackImmediate();
                        } else {
                            fm.popBackStackImmediate("subnav", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                }
                return true;
            }
            return false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPlay != null) {
            mPlay.saveInstanceState(outState);
        }
    }

    @Override
    public EditText getFocusedScoreField() {
        return scoreField;
    }

    @Override
    public Context getKeyboardContext() {
        return getActivity();
    }

    @Override
    public void goToNextField(View keyboardView) {
        scoreHelper.hideScoreKeyboard(getActivity(), getView().findViewById(R.id.scoreKeyboard));
    }

    @Override
    public void goToPrevField(View keyboardView) {
        // Nothing to do here
    }

    @Override
    public void doneButton() {
        scoreHelper.hideScoreKeyboard(getActivity(), getView().findViewById(R.id.scoreKeyboard));
    }
}
