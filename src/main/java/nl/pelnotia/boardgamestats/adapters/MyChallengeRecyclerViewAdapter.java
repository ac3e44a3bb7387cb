/*
 * Shows a list of board-game challenges, either the open ones or the ones that have already ended,
 * with extra rows for an empty message, a button leading to the ended challenges, and a footer.
 * The constructor and setChallenges split the given challenges by end date into two lists, and
 * getItemCount, getItemViewType and getItem map row positions onto the list picked by
 * listOldChallenges. Binding a challenge row fills in the name, description and period right away,
 * then queues a calculation. Calculations run one at a time; each result is routed by challenge id
 * to the newest callback for that id, which fills in the status, description and progress bar. A
 * completed h-index challenge is moved on to the next h-index, saved, and announced once in a
 * dialog.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.fragments.ChallengesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Challenge} and makes a call to the
 * specified {@link nl.pelnotia.boardgamestats.fragments.ChallengesFragment.OnChallengesListFragmentInteractionListener}.
 */
public class MyChallengeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder; open and ended
     * challenge rows both get the same ViewHolder and layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CHALLENGE = 1;
    private static final int TYPE_OLD_CHALLENGE = 2;
    private static final int TYPE_FOOTER = 3;
    private static final int TYPE_EMPTY = 4;
    private static final int TYPE_PREVIOUS = 5;
    /**
     * Challenges whose end date is today or later, in the order they were given; processChallenges
     * only appends, so callers must clear this first.
     */
    private final List<Challenge> mChallenges;
    /**
     * Challenges that ended before today, sorted newest first by processChallenges.
     */
    private final List<Challenge> mOldChallenges;
    private final ChallengesFragment.OnChallengesListFragmentInteractionListener mListener;
    private final Activity mActivity;
    private final ChallengesFragment fragment;
    private final float densityMultiplier;
    /**
     * yyyyMMdd digits read as an int compare in the same order as the calendar days they stand
     * for, so whole days can be compared as plain ints without any time of day.
     */
    private final SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Day captured when the adapter is built; it decides which challenges count as open or ended,
     * while onBindViewHolder works out its own current day for the period text.
     */
    private final int todayYmd;
    /**
     * True while a calculation from challengeCalculationQueue is in progress, so
     * getChallengeCalculation does not start a second chain alongside it.
     */
    private boolean calculationRunning = false;
    /**
     * Challenges whose h-index completion dialog has already been shown by this adapter, so a
     * rebind does not show it again.
     */
    private List<Challenge> alertedChallenges = new ArrayList<>();
    /**
     * When true, only ended challenges plus a footer are listed; otherwise open challenges, an
     * empty row if there are none, a previous-challenges row if any have ended, and a footer.
     */
    private boolean listOldChallenges = false;
    /**
     * Challenges waiting for their calculation, in FIFO order; the same challenge can appear more
     * than once if its row is bound again before its turn.
     */
    private ArrayList<Challenge> challengeCalculationQueue;
    /**
     * Latest callback per challenge id; registering again for the same id replaces the older
     * callback, so only the most recent binding gets the result.
     */
    private HashMap<Long, Challenge.ChallengeCalculationCallback> calculationCallbacks;

    /**
     * The queue and callback map must exist before processChallenges runs, because it clears them.
     * The screen density read here is passed later to AppUtils.drawProgressBar.
     */
    public MyChallengeRecyclerViewAdapter(Activity activity, ChallengesFragment fragment, ArrayList<Challenge> challenges, ChallengesFragment.OnChallengesListFragmentInteractionListener listener, boolean listOldChallenges) {
        mActivity = activity;
        this.fragment = fragment;
        mChallenges = new ArrayList<Challenge>();
        mOldChallenges = new ArrayList<Challenge>();
        this.todayYmd = Integer.parseInt(ymdFormat.format(new Date()));
        this.challengeCalculationQueue = new ArrayList<>();
        this.calculationCallbacks = new HashMap<>();

        // Fills mChallenges and mOldChallenges, which start out empty here.
        processChallenges(challenges);

        mListener = listener;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        densityMultiplier = displayMetrics.density;

        this.listOldChallenges = listOldChallenges;
    }

    /**
     * Takes the head of the queue and asks it for its calculations. The completion callback passes
     * the result to the callback registered for that id, then calls this method again, so the
     * queue is worked through one challenge at a time until it is empty and calculationRunning
     * drops back to false.
     */
    private void doNextChallengeCalculation() {
        calculationRunning = true;
        if (challengeCalculationQueue.size() == 0) {
            calculationRunning = false;
            return;
        }
        Challenge challenge = challengeCalculationQueue.remove(0);
        challenge.getCalculations(mActivity, new Challenge.ChallengeCalculationCallback() {
            @Override
            public void calculationsDone(Challenge challenge, Challenge.ChallengeCalculations calculations) {
                // Looked up by id when the result arrives rather than when it was queued, so a row
                // bound again in the meantime gets the result through its newer callback.
                Challenge.ChallengeCalculationCallback callback = calculationCallbacks.get(challenge.getId());
                if (callback != null) {
                    callback.calculationsDone(challenge, calculations);
                }
                doNextChallengeCalculation();
            }
        }, false);
    }

    /**
     * Records the callback, queues the challenge, and starts the chain only if it is idle;
     * otherwise the running chain reaches this challenge in turn.
     */
    private void getChallengeCalculation(final Challenge challenge, final Challenge.ChallengeCalculationCallback callback) {
        calculationCallbacks.put(challenge.getId(), callback);
        challengeCalculationQueue.add(challenge);
        if (!calculationRunning) {
            doNextChallengeCalculation();
        }
    }

    /**
     * Sorts each challenge into the open or ended list. A missing start or end date is filled with
     * the extreme earliest or latest date, so later code can format and compare dates without null
     * checks. Any pending queue and callbacks are dropped; a calculation already running still
     * completes and then carries on with whatever is queued by then.
     */
    private void processChallenges(ArrayList<Challenge> challenges) {
        challengeCalculationQueue.clear();
        calculationCallbacks.clear();

        for (Challenge challenge : challenges) {
            if (challenge.getStartDate() == null) {
                challenge.setStartDate(Challenge.earliestDate());
            }
            if (challenge.getEndDate() == null) {
                challenge.setEndDate(Challenge.latestDate());
            }
            // A challenge ending on the same day as todayYmd gives equal ints and stays in the
            // open list; it moves to the ended list only once its end day is before todayYmd.
            int endYmd = Integer.parseInt(ymdFormat.format(challenge.getEndDate()));
            if (todayYmd <= endYmd) {
                mChallenges.add(challenge);
            } else {
                mOldChallenges.add(challenge);
            }
            // Drops any cached calculations, so the next bind computes fresh figures for the new
            // list.
            challenge.clearCalculations();
        }

        // Ended challenges are ordered by start date newest first, then by end date newest first,
        // then by name A to Z; the open list keeps its incoming order.
        Collections.sort(mOldChallenges, new Comparator<Challenge>() {
            @Override
            public int compare(Challenge left, Challenge right) {
                int c = right.getStartDate().compareTo(left.getStartDate());
                if (c != 0) {
                    return c;
                }
                c = right.getEndDate().compareTo(left.getEndDate());
                if (c != 0) {
                    return c;
                }
                return left.getName().compareTo(right.getName());
            }
        });
    }

    /**
     * Position maps straight onto the active list, which works because challenge rows always come
     * first in both modes.
     */
    public Challenge getItem(int position) {
        if (listOldChallenges) {
            return mOldChallenges.get(position);
        }
        return mChallenges.get(position);
    }

    @Override
    public int getItemCount() {
        // Ended mode adds one row for the footer. With 4 ended challenges that is 5 rows:
        // positions 0 to 3 are challenges and 4 is the footer.
        if (listOldChallenges) {
            return mOldChallenges.size() + 1;
        }
        // Open mode: the challenge rows, or one empty row when there are none, plus one previous
        // row if any challenge has ended, plus one footer. With 3 open and 2 ended that is 5 rows;
        // with 0 open and 0 ended it is 2.
        int size = mChallenges.size();
        if (size == 0) {
            size++;
        }
        if (mOldChallenges.size() > 0) {
            size++;
        }
        size++;
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        if (listOldChallenges) {
            if (position < mOldChallenges.size()) {
                return TYPE_OLD_CHALLENGE;
            }
            return TYPE_FOOTER;
        }
        // With no open challenges, position 0 is the empty row and the last position is the
        // footer. Only when ended challenges exist is there a middle position, which is the
        // previous row; with 0 open and 2 ended, positions 0, 1 and 2 are empty, previous and
        // footer.
        if (mChallenges.size() == 0) {
            if (position == 0) {
                return TYPE_EMPTY;
            }
            if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return TYPE_PREVIOUS;
        }
        if (position < mChallenges.size()) {
            return TYPE_CHALLENGE;
        }
        // Checked before the previous row so that, with no ended challenges, the position right
        // after the last challenge is the footer; with 3 open and 0 ended, position 3 is the
        // footer.
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        if (position == mChallenges.size()) {
            return TYPE_PREVIOUS;
        }
        return TYPE_FOOTER;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Non-challenge rows are handled first and return early; anything that reaches the cast
        // below was created as a ViewHolder for a challenge row.
        if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            emptyViewHolder.mEmptyTitle.setText(mActivity.getString(R.string.no_open_challenges));
            emptyViewHolder.mEmptyText.setText(mActivity.getString(R.string.add_a_challenge_with_the_plus_button));
            return;
        }

        if (holder instanceof HeaderFooterViewHolder) {
            return;
        }

        if (holder instanceof PreviousViewHolder) {
            PreviousViewHolder previousViewHolder = (PreviousViewHolder) holder;
            // The listener is set on every bind, replacing any listener from an earlier bind. It
            // pushes a new ChallengesFragment built with newInstance(true) through the hosting
            // fragment.
            previousViewHolder.mPreviousChallengesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.pushViewController(ChallengesFragment.newInstance(true), true, true, false, null, false);
                }
            });
            return;
        }

        final ViewHolder itemHolder = (ViewHolder) holder;
        // Stored on the holder so the click listener reports the challenge this row currently
        // shows, even after recycling.
        itemHolder.mItem = getItem(position);

        final Challenge challenge = getItem(position);

        if (challenge.getStartDate() == null) {
            challenge.setStartDate(Challenge.earliestDate());
        }

        itemHolder.mNameView.setText(challenge.getName());

        // Make sure any future updates to the database and any future app versions won't crash the app
        if (challenge.getType() > Challenge.highestKnownChallengeType()) {
            // Rows of an unknown type show only a name and a fixed message, and the click listener
            // is cleared so a recycled holder keeps no handler from another challenge.
            itemHolder.mDescriptionView.setText(R.string.unknown_challenge_type_message);
            itemHolder.mPeriodView.setVisibility(View.GONE);
            itemHolder.mStatusView.setVisibility(View.GONE);
            itemHolder.mProgressView.setVisibility(View.GONE);
            itemHolder.mProgressBarView.setVisibility(View.GONE);
            itemHolder.mView.setOnClickListener(null);
            return;
        }
        // Holders are reused, so views hidden by an earlier unknown-type row must be made visible
        // again here.
        itemHolder.mPeriodView.setVisibility(View.VISIBLE);
        itemHolder.mStatusView.setVisibility(View.VISIBLE);
        itemHolder.mProgressView.setVisibility(View.VISIBLE);
        itemHolder.mProgressBarView.setVisibility(View.VISIBLE);

        // First description, shown before any calculations exist. CHALLENGE_TYPE_PERIOD has no
        // branch of its own here, so it falls into the value-based text until the calculation
        // callback replaces it.
        if (challenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
            String description = String.format(mActivity.getString(R.string.challenge_description_format_plays), challenge.getValue2());
            itemHolder.mDescriptionView.setText(description);
        } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) { // h-index challenge
            String description = String.format(mActivity.getString(R.string.next_hindex_challenge_reach_x), challenge.getValue2());
            itemHolder.mDescriptionView.setText(description);
        } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) { // alphabet challenge
            String description = mActivity.getString(R.string.challenge_type_alphabet_challenge);
            if (challenge.getHardcore()) {
                description += " – " + mActivity.getString(R.string.hardcore);
            }
            itemHolder.mDescriptionView.setText(description);
        } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) { // cost per play
            itemHolder.mDescriptionView.setText(mActivity.getString(R.string.challenge_type_cost_per_play_challenge));
        } else {
            // A value1 of 0 selects the per-game wording built from value2 alone; otherwise value1
            // and value2 both go into the text, with a separate format for hardcore.
            if (challenge.getValue1() == 0) {
                String description = String.format(mActivity.getString(R.string.challenge_description_format_plays_each), challenge.getValue2());

                if (challenge.getAutofill()) {
                    description += " – " + mActivity.getString(R.string.autofilled);
                }

                if (challenge.getHardcore()) {
                    description += " – " + mActivity.getString(R.string.hardcore);
                }

                itemHolder.mDescriptionView.setText(description);
            } else {
                int r = R.string.challenge_description_format;
                if (challenge.getHardcore()) {
                    r = R.string.challenge_description_hardcore_format;
                }
                String description = String.format(mActivity.getString(r), challenge.getValue1(), challenge.getValue2());

                if (challenge.getAutofill()) {
                    description += " – " + mActivity.getString(R.string.autofilled);
                }

                itemHolder.mDescriptionView.setText(description);
            }
        }

        // Dates filled in with the extreme earliest or latest date count as open ends. Both open
        // shows "ongoing". Only the start open shows the end date with ended or ending wording.
        // Only the end open shows the start date with started or starting wording. Neither open
        // shows the start–end range.
        boolean openStartDate = Challenge.isExtremeDate(challenge.getStartDate());
        boolean openEndDate = Challenge.isExtremeDate(challenge.getEndDate());

        int endYmd = Integer.parseInt(ymdFormat.format(challenge.getEndDate()));
        int startYmd = Integer.parseInt(ymdFormat.format(challenge.getStartDate()));
        int todayYmd = Integer.parseInt(ymdFormat.format(new Date()));
        String dateString = dateFormatter.format(challenge.getStartDate()) + " – " + dateFormatter.format(challenge.getEndDate());
        if (openStartDate) {
            if (openEndDate) {
                dateString = mActivity.getString(R.string.ongoing);
            } else {
                // The end day counts as not yet passed, so a challenge ending today still reads
                // "ending on".
                boolean passed = todayYmd > endYmd;
                dateString = mActivity.getString(passed ? R.string.ended_on : R.string.ending_on) + " " + dateFormatter.format(challenge.getEndDate());
            }
        } else {
            if (openEndDate) {
                boolean future = startYmd > todayYmd;
                dateString = mActivity.getString(future ? R.string.starting_on : R.string.started_on) + " " + dateFormatter.format(challenge.getStartDate());
            }
        }
        itemHolder.mPeriodView.setText(dateString);

        // Cleared so a recycled row does not show another challenge's status while this
        // calculation is pending.
        itemHolder.mStatusView.setText("");
        getChallengeCalculation(challenge, new Challenge.ChallengeCalculationCallback() {
            @Override
            public void calculationsDone(Challenge challengeForCallback, Challenge.ChallengeCalculations calculations) {
                // Results delivered for a different Challenge instance than the one this row was
                // bound to are ignored, for example an instance with the same id from a list that
                // setChallenges has since replaced.
                if (challengeForCallback != challenge) {
                    return;
                }

                // Second pass over the description, now adding counts from the calculations, such
                // as how many games a plays challenge draws from, or how many games are autofilled
                // or still to add.
                if (challenge.getType() == Challenge.CHALLENGE_TYPE_PLAYS) {
                    String description = String.format(mActivity.getString(R.string.challenge_description_format_plays), challenge.getValue2());
                    if (calculations.includedCount > 0) {
                        description += " – " + String.format(mActivity.getString(R.string.challenge_from_n_games), calculations.includedCount);
                    }

                    itemHolder.mDescriptionView.setText(description);
                }
                else if (challenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) { // h-index challenge
                    String description = String.format(mActivity.getString(R.string.next_hindex_challenge_reach_x), challenge.getValue2());
                    itemHolder.mDescriptionView.setText(description);
                } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) { // play every day
                    itemHolder.mDescriptionView.setText(mActivity.getString(R.string.challenge_type_play_every_day));
                } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) { // alphabet challenge
                    String description = mActivity.getString(R.string.challenge_type_alphabet_challenge);
                    if (challenge.getHardcore()) {
                        description += " – " + mActivity.getString(R.string.hardcore);
                    }
                    itemHolder.mDescriptionView.setText(description);
                } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) { // cost per play
                    itemHolder.mDescriptionView.setText(mActivity.getString(R.string.challenge_type_cost_per_play_challenge));
                } else {
                    if (challenge.getValue1() == 0) {
                        String description = String.format(mActivity.getString(R.string.challenge_description_format_plays_each), challenge.getValue2());

                        description += " – " + String.format(mActivity.getString(calculations.sortedGames.size() == 1 ? R.string.label_count_game_singular : R.string.label_count_game_plural), calculations.sortedGames.size());

                        if (challenge.getHardcore()) {
                            description += " – " + mActivity.getString(R.string.hardcore);
                        }

                        itemHolder.mDescriptionView.setText(description);
                    } else {
                        int r = R.string.challenge_description_format;
                        if (challenge.getHardcore()) {
                            r = R.string.challenge_description_hardcore_format;
                        }
                        String description = String.format(mActivity.getString(r), challenge.getValue1(), challenge.getValue2());

                        if (challenge.getAutofill()) {
                            description += " – " + String.format(mActivity.getString(R.string.challenge_n_autofilled), calculations.autoFilledCount);
                        } else {
                            // Games still to pick is value1 minus the games already chosen. With
                            // value1 = 10 and 7 sorted games, 3 remain and the plural "games to
                            // add" text is appended; with 10 or more chosen, nothing is added.
                            int remainingGamesToBePicked = challenge.getValue1() - calculations.sortedGames.size();
                            if (remainingGamesToBePicked > 0) {
                                description += " – " + String.format(mActivity.getString(remainingGamesToBePicked == 1 ? R.string.n_game_to_add : R.string.n_games_to_add), remainingGamesToBePicked);
                            }
                        }

                        itemHolder.mDescriptionView.setText(description);
                    }
                }

                // A negative days-remaining value means the end date has passed; this decides both
                // the ended status text and the two flags passed to drawProgressBar.
                boolean challengeExpired = calculations.daysRemaining < 0;

                // Reset first because holders are reused; only completed challenges switch to the
                // other background below.
                itemHolder.mView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background));
                if (calculations.progressPercentage >= 100) {
                    itemHolder.mStatusView.setText(R.string.challenge_completed_excl);
                    itemHolder.mView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorBackground));

                    if (challenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) { // h-index challenge
                        // newHIndex keeps the reached target, value2, before the async update
                        // below raises it, so the dialog names the h-index that was just reached.
                        if (!alertedChallenges.contains(challenge)) {
                            int newHIndex = challenge.getValue2();
                            alertedChallenges.add(challenge);

                            BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(mActivity);
                            BGStatsAppComSyncer updateSyncer = null;
                            // A second syncer is fetched only when syncing is due; a null
                            // finalSyncer makes the callback skip the cloud upload.
                            if (syncer.shouldDoSync()) {
                                updateSyncer = AppUtils.getCloudSyncer(mActivity);
                            }

                            // Move the challenge on to the next h-index and save it.
                            final BGStatsAppComSyncer finalSyncer = updateSyncer;
                            challenge.currentHIndexForThisChallenge(mActivity, new Challenge.ChallengeCalculateCurHIndexCallback() {
                                @Override
                                public void calculationsDone(int currentHIndex) {
                                    // The new target is one above the current h-index, stored in
                                    // both values; a current h-index of 7 gives 8 and 8. Clearing
                                    // calculations and notifying the adapter rebinds the row,
                                    // which queues a new calculation against the raised target.
                                    challenge.setValue1(currentHIndex + 1);
                                    challenge.setValue2(currentHIndex + 1);
                                    challenge.saveToDatabase(mActivity);

                                    if (finalSyncer != null) {
                                        ArrayList<Challenge> challengesToUpdate = new ArrayList<>();
                                        challengesToUpdate.add(challenge);
                                        finalSyncer.saveChallengesToCloud(challengesToUpdate, true);
                                    }
                                    challenge.clearCalculations();
                                    notifyDataSetChanged();
                                }
                            });

                            // Tell the user the good news
                            Challenge.ChallengeAlert alertChallenge = new Challenge.ChallengeAlert();
                            alertChallenge.title = mActivity.getString(R.string.alert_challenge_completed_title);
                            alertChallenge.message = String.format(mActivity.getString(R.string.alert_challenge_hindex_reached_text), challenge.getName(), newHIndex);
                            alertChallenge.button = mActivity.getString(R.string.alert_challenge_hindex_reached_button);
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(alertChallenge.title)
                                    .setMessage(alertChallenge.message)
                                    .setPositiveButton(alertChallenge.button, null)
                                    .create().show();

                        }

                    }
                } else if (calculations.daysUntilStart > 0) {
                    // Shown while the challenge has not started yet; the singular format is used
                    // only when exactly one day remains before the start.
                    String s = String.format(mActivity.getString(calculations.daysUntilStart == 1 ? R.string.challenge_detail_status_1_day_until_format : R.string.challenge_detail_status_n_days_until_format),
                            calculations.totalPlayCount, calculations.progressPercentage, calculations.daysUntilStart, calculations.playsRemaining);
                    itemHolder.mStatusView.setText(s);
                } else {
                    if (challengeExpired) {
                        String s = String.format(mActivity.getString(R.string.challenge_detail_status_ended_format), calculations.totalPlayCount, calculations.progressPercDisplay);
                        itemHolder.mStatusView.setText(s);
                    } else {
                        if (challenge.getType() == Challenge.CHALLENGE_TYPE_HINDEX) { // h-index challenge
                            String s = String.format(mActivity.getString(calculations.playsRemaining != 1 ? R.string.n_plays_left : R.string.n_play_left), calculations.playsRemaining);
                            // Plays already made toward this h-index are the plays it needs minus
                            // those still left; needing 10 with 3 left shows 7.
                            String status = String.format(mActivity.getString(R.string.challenge_detail_status_format), calculations.toPlayForThisHIndex - calculations.playsRemaining, calculations.progressPercDisplay, (Object) s);
                            itemHolder.mStatusView.setText(status);
                        } else if (challenge.getType() == Challenge.CHALLENGE_TYPE_PERIOD) { // play every day
                            if (calculations.challengeFailed) {
                                String s = String.format(mActivity.getString(R.string.challenge_detail_status_format), calculations.totalPlayCount, calculations.progressPercDisplay, (Object) mActivity.getString(R.string.challenge_status_failed));
                                itemHolder.mStatusView.setText(s);
                            } else {
                                String s = String.format(mActivity.getString(calculations.playsRemaining != 1 ? R.string.n_plays_left : R.string.n_play_left), calculations.playsRemaining);
                                s = String.format(mActivity.getString(R.string.challenge_detail_status_format), calculations.totalPlayCount, calculations.progressPercDisplay, (Object) s);
                                itemHolder.mStatusView.setText(s);
                            }
                        } else {
                            String s;
                            if (openEndDate) {
                                s = String.format(mActivity.getString(calculations.playsRemaining != 1 ? R.string.n_plays_left : R.string.n_play_left), calculations.playsRemaining);
                            } else {
                                // Picks one of four texts by whether plays and days are each
                                // exactly one. With 1 play and 5 days left, this gives
                                // m_play_in_n_days_left.
                                int textSetting = calculations.daysRemaining == 1 ? R.string.m_plays_in_n_day_left : R.string.m_plays_in_n_days_left;
                                if (calculations.playsRemaining == 1) {
                                    textSetting = calculations.daysRemaining == 1 ? R.string.m_play_in_n_day_left : R.string.m_play_in_n_days_left;
                                }
                                s = String.format(mActivity.getString(textSetting), calculations.playsRemaining, calculations.daysRemaining);
                            }
                            s = String.format(mActivity.getString(R.string.challenge_detail_status_format), calculations.totalPlayCount, calculations.progressPercDisplay, s);
                            itemHolder.mStatusView.setText(s);
                        }
                    }
                }

                float calculatedDaysPercentage = 0;
                // The time fraction is computed only for a running, not yet completed challenge
                // with both dates bounded, and not for h-index or cost-per-play challenges;
                // otherwise it stays 0.
                if (calculations.daysUntilStart <= 0 && calculations.daysRemaining >= 0 && !(calculations.progressPercentage >= 100) && challenge.getType() != Challenge.CHALLENGE_TYPE_HINDEX && challenge.getType() != Challenge.CHALLENGE_TYPE_COSTPERPLAY && !openStartDate && !openEndDate) {
                    // Elapsed days are total days minus remaining days, scaled to a percentage and
                    // rounded half-up to two decimals. With 30 challenge days and 12 remaining, 18
                    // elapsed gives 60.00.
                    BigDecimal daysBehind = new BigDecimal(calculations.challengeDays - calculations.daysRemaining);
                    calculatedDaysPercentage = daysBehind.multiply(new BigDecimal(100)).divide(new BigDecimal(calculations.challengeDays), 2, BigDecimal.ROUND_HALF_UP).floatValue();
                }
                AppUtils.drawProgressBar(mActivity, itemHolder.mProgressView, itemHolder.mProgressBarView, itemHolder.mProgressTimeView, densityMultiplier, calculations.progressPercentage, !challengeExpired, !challengeExpired, calculatedDaysPercentage, null, null);
            }
        });

        // Set on every bind, replacing any earlier listener. It reads mItem when the row is
        // tapped, so it reports the challenge the row shows at that moment.
        itemHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
                    mListener.onChallengesListFragmentInteraction(itemHolder.mItem);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_CHALLENGE and TYPE_OLD_CHALLENGE both fall through to the challenge layout at the
        // end.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_challenge_header, parent, false);
            return new HeaderFooterViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_challenges_list_footer, parent, false);
            return new HeaderFooterViewHolder(view);
        } else if (viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_empty, parent, false);
            return new EmptyViewHolder(view);
        } else if (viewType == TYPE_PREVIOUS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_challenge_previous, parent, false);
            return new PreviousViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_challenge, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Both lists are cleared first because processChallenges only appends. It also drops any
     * pending calculations, and the notify then rebinds every row, which queues new calculations.
     */
    public void setChallenges(ArrayList<Challenge> newChallenges) {
        mChallenges.clear();
        mOldChallenges.clear();
        processChallenges(newChallenges);
        notifyDataSetChanged();
    }

    /**
     * Shared holder for rows with nothing to bind; onBindViewHolder returns early for it.
     */
    public class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public HeaderFooterViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Row whose button opens the list of ended challenges; its click listener is set in
     * onBindViewHolder.
     */
    public class PreviousViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final Button mPreviousChallengesButton;

        public PreviousViewHolder(View view) {
            super(view);
            mView = view;
            mPreviousChallengesButton = view.findViewById(R.id.previousChallengesButton);
        }
    }

    /**
     * Row shown in place of challenges when there are no open ones; its texts are set on every
     * bind.
     */
    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final TextView mEmptyTitle;
        public final TextView mEmptyText;
        public EmptyViewHolder(View itemView) {
            super(itemView);
            mEmptyTitle = itemView.findViewById(R.id.emptyTitle);
            mEmptyText = itemView.findViewById(R.id.emptyText);
        }
    }

    /**
     * Holder for open and ended challenge rows. mItem is reassigned on each bind, while the views
     * are looked up once here and reused across rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mDescriptionView;
        public final TextView mPeriodView;
        public final TextView mStatusView;
        public final View mProgressView;
        public final View mProgressBarView;
        public final View mProgressTimeView;
        public Challenge mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.challengeName);
            mDescriptionView = view.findViewById(R.id.challengeDescription);
            mPeriodView = view.findViewById(R.id.challengePeriod);
            mStatusView = view.findViewById(R.id.challengeStatus);
            mProgressView = view.findViewById(R.id.challengeProgress);
            mProgressBarView = view.findViewById(R.id.challengeProgressBar);
            mProgressTimeView = view.findViewById(R.id.challengeProgressTime);
        }

        @Override
        public String toString() {
            // Adds the displayed name to the default description, which helps tell rows apart in
            // logs.
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
