/*
 * Shows each player score of a Play, or each team of scores, as a row on the play-edit screen.
 * Rows let the user type scores, toggle winners, open role selection and drag rows into a new
 * order. In team mode the constructor puts scores with no team into team "0" and builds a sorted
 * list of team ids. Each team row then stands for every score sharing that id, and edits are
 * copied to all of them. Two maps remember the holder last bound for each score and each position,
 * so later refreshes and field lookups can reach live rows; update() clears them.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.PlayEditFragment;
import nl.pelnotia.boardgamestats.fragments.PlayEditPlayerFragment;
import nl.pelnotia.boardgamestats.fragments.SetSelectorFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.RoundImage;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;
import nl.pelnotia.boardgamestats.statistics.playData.PlayDataBase;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * Edits the Play's score objects in place: scores, wins, teams and seat orders are written
 * straight onto the PlayerScore instances it was given.
 */
public class MyPlayScoreRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns the same type for every row: all rows are teams when the play uses
     * teams, otherwise all rows are players.
     */
    private static final int TYPE_PLAYER_ITEM = 0;
    private static final int TYPE_TEAM_ITEM = 1;

    private final Context context;
    private Play mPlay;
    /**
     * Built only in team mode and null otherwise, so getTeam and the team branches of moveItem and
     * moveDone are reached only when the play uses teams.
     */
    private ArrayList<String> teams;
    private final PlayEditFragment editPlayFragment;
    private boolean enableAvatars;

    /**
     * Loaded once in the constructor and shared by every row; the win icon's on and off states
     * swap between these two drawables.
     */
    Drawable winIconOn;
    Drawable winIconOff;

    /**
     * Restricts typed score text unless Play.fancyCalculations is set; it is attached in the focus
     * handler, not when the row is bound.
     */
    InputFilter scoreInputFilter;

    /**
     * Filled on each bind. An entry is overwritten only when another row binds to the same score
     * or position, and update() drops them all.
     */
    private HashMap<Play.PlayerScore, RecyclerView.ViewHolder> holderViewsForScores = new HashMap<>();
    private HashMap<Integer, RecyclerView.ViewHolder> holderViewsForPositions = new HashMap<>();
    /**
     * Toggled through setIsOrdering; onBindViewHolder reads it to animate the drag handle's width
     * and to attach the drag-start touch listener.
     */
    private boolean isOrdering;
    /**
     * Set on the first tap of a role button so further taps return early; only update() resets it.
     */
    private boolean openingRoleSelectionScreen;

    public MyPlayScoreRecyclerViewAdapter(Context context, Play play, PlayEditFragment editPlayFragment) {
        this.context = context;
        this.mPlay = play;
        this.editPlayFragment = editPlayFragment;
        enableAvatars = true;

        // Team setup runs once here, so teams added to the play later do not appear until a new
        // adapter is built.
        if (mPlay.getUsesTeams()) {
            teams = new ArrayList<>();
            final HashMap<String, Integer> orderPerTeam = new HashMap<>();
            for (Play.PlayerScore score : mPlay.getScores()) {
                String team = score.getTeam();
                // Scores with a null or empty team are moved into team "0". They are then grouped
                // together and, since "0" parses to 0, labelled with team number 1.
                if (team == null || team.equals("")) {
                    score.setTeam("0");
                }
                // Only positive seat orders count. When several members of one team have one, the
                // last one met in the scores list wins, because put overwrites.
                if (score.getSeatOrder() != null && score.getSeatOrder() > 0) {
                    orderPerTeam.put(score.getTeam(), score.getSeatOrder());
                }
                // Collects distinct team ids in order of first appearance; the sort below then
                // fixes the final row order.
                if (!teams.contains(score.getTeam())) {
                    teams.add(score.getTeam());
                }
            }
            // Teams with a positive seat order come first, in ascending order; the rest follow;
            // ties and unordered teams fall back to string order. Example: "2" with order 1, "0"
            // with none and "1" with order 1 sort as "1", "2", "0". String order puts "10" before
            // "9".
            Collections.sort(teams, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    int o1 = 0;
                    int o2 = 0;
                    if (orderPerTeam.containsKey(s1)) {
                        o1 = orderPerTeam.get(s1);
                    }
                    if (orderPerTeam.containsKey(s2)) {
                        o2 = orderPerTeam.get(s2);
                    }
                    if (o1 != 0 && o2 == 0) {
                        return -1;
                    }
                    if (o2 != 0 && o1 == 0) {
                        return 1;
                    }
                    if (o1 != 0 && o2 != 0) {
                        int result = Integer.compare(o1, o2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return s1.compareTo(s2);
                }
            });
        }

        winIconOn = ContextCompat.getDrawable(this.context, R.drawable.icon_price_winner);
        winIconOff = ContextCompat.getDrawable(this.context, R.drawable.icon_price_winner_off);

        //create a text filter for input
        scoreInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start,
                    int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = src.charAt(i);
                    if (!Character.isDigit(c) && c != '-' && c != '+' && c != '.') {
                        return "";
                    }
                }

                return null;
            }
        };
    }

    /**
     * Position indexes straight into the scores list, so this is valid only in player mode, where
     * rows map one-to-one to scores.
     */
    private Play.PlayerScore getPlayerScore(int position) {
        return mPlay.getScores().get(position);
    }

    // Get all players of the team with ID teamId
    private ArrayList<Play.PlayerScore> getPlayersScoresInTeam(String teamId) {
        // Members keep their order in the scores list and the result is empty when no score
        // matches. teamId must not be null, since equals is called on it.
        ArrayList<Play.PlayerScore> scores = new ArrayList<>();
        for (Play.PlayerScore score: mPlay.getScores()) {
            if (teamId.equals(score.getTeam())) {
                scores.add(score);
            }
        }
        return scores;
    }

    // Gets the name (or ID) of a team.
    private String getTeam(int position) {
        return teams.get(position);
    }

    /**
     * In team mode it offers all roles and reads each score's team role. In player mode it limits
     * options to this player and reads the individual role. The current score's roles become the
     * selected items, and other scores' roles are shown as subtitles.
     */
    private void openRolesSelectionScreen(BGSGameStats gameStats, final Play.PlayerScore playerScore, final int position) {
        final PlayDataBase db = gameStats.getPlayDataBase();
        SelectableSet allOptions = db.getSelectableOptions(Variable.PlayVariableType.Role, Variable.PlayVariableType.RoleSet, Variable.PlayVariableType.Player, (mPlay.getUsesTeams() ? null : playerScore.getPlayerId()), 0);
        SelectableSet selectedOptions = new SelectableSet();
        String selectedOptionsString = playerScore.getRole();
        if (mPlay.getUsesTeams()) {
            selectedOptionsString = playerScore.getTeamRole();
        }

        // Each name from the score's option string becomes a selected item. Only the name matters
        // here; the numeric arguments are passed as zeros.
        List<String> selectedOptionStrings = Play.listFromOptionsString(selectedOptionsString);
        for (String optionName : selectedOptionStrings) {
            SelectableItem selectedOptionItem = new SelectableItem(optionName, 0, 0, 0);
            selectedOptions.getSingleItems().add(selectedOptionItem);
        }
        // Now add the selected players as subtitle for their selected roles
        for (Play.PlayerScore otherScore : mPlay.getScores()) {
            if (playerScore == otherScore) {
                continue;
            }
            String optionsString = otherScore.getRole();
            if (mPlay.getUsesTeams()) {
                optionsString = otherScore.getTeamRole();
            }
            List<String> optionStrings = Play.listFromOptionsString(optionsString);
            for (String optionName : optionStrings) {
                for (SelectableItem option : allOptions.getSingleItems()) {
                    if (option.getName().equals(optionName)) {
                        if (option.getSubtitle() == null) {
                            option.setSubtitle(otherScore.getPlayer().getName());
                        } else {
                            option.setSubtitle(option.getSubtitle() + ", " + otherScore.getPlayer().getName());
                        }
                        // Stops at the first option whose name matches, so a duplicated option
                        // name gets the subtitle only once.
                        break;
                    }
                }
            }
        }

        // The score list goes to the selector only in player mode; team mode passes null.
        ArrayList<Play.PlayerScore> playerScores = null;
        if (!mPlay.getUsesTeams()) {
            playerScores = mPlay.getScores();
        }
        // Returns before any screen is pushed when there is no context. The subtitles written
        // above stay on the local option set, which is then discarded.
        if (context == null) {
            return;
        }

        String title = context.getString(R.string.roles);
        String newItemHint = context.getString(R.string.new_role_hint);
        String unassignedString = context.getString(R.string.no_role);
        String playerKeyName = context.getString(R.string.role);

        boolean includeNoneOption = true;

        SetSelectorFragment fragment = SetSelectorFragment.newInstance(allOptions, selectedOptions, title, playerKeyName, unassignedString, newItemHint, mPlay.getPlayedGame().getId(), null, false, includeNoneOption, false, false, true, true, position, playerScore.getPlayer().getName(), playerScores, playerScore);
        // Pushes the selector onto the edit fragment's stack, passing the row position and score
        // so the result can be tied back to this player.
        editPlayFragment.pushViewController(fragment, true, true, false, null, false);
    }

    /**
     * Writes the raw text into the row's score and every score in moreScores. In team mode score
     * is the first member of moreScores, so it gets the same value twice.
     */
    private void setScores(Play.PlayerScore score, ArrayList<Play.PlayerScore> moreScores, String value) {
        score.setScore(value);
        if (moreScores != null) {
            for (Play.PlayerScore sc : moreScores) {
                sc.setScore(value);
            }
        }
    }

    /**
     * Refreshes only rows recorded in holderViewsForScores; scores whose rows were never bound are
     * skipped. Win icons are touched only when player images are off, because otherwise that view
     * shows a picture. Team rows keep their member-list subtext.
     */
    private void updateWinIconsAndRoles() {
        for (Play.PlayerScore score : mPlay.getScores()) {
            RecyclerView.ViewHolder holder = holderViewsForScores.get(score);
            if (holder == null || !(holder instanceof PlayerItemViewHolder)) {
                continue;
            }
            PlayerItemViewHolder playerItemViewHolder = (PlayerItemViewHolder) holder;

            if (!editPlayFragment.displayPlayerImages()) {
                playerItemViewHolder.mWinIcon.setImageDrawable((score.getWin() ? winIconOn : winIconOff));
            }
            if (holder instanceof TeamItemViewHolder) {
                continue;
            }
            if (score.getRole() != null && score.getRole().length() > 0) {
                playerItemViewHolder.mPlayerSubtext.setText(Play.displayStringFromOptionString(score.getRole()));
                playerItemViewHolder.mPlayerSubtext.setVisibility(View.VISIBLE);
                playerItemViewHolder.mPlayerSubtextBubble.setVisibility(View.INVISIBLE);
            } else {
                playerItemViewHolder.mPlayerSubtext.setVisibility(View.INVISIBLE);
                playerItemViewHolder.mPlayerSubtextBubble.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType (int position) {
        // Depends only on the play's team flag, not on the position, so one adapter never mixes
        // row types.
        if (mPlay.getUsesTeams()) {
            return TYPE_TEAM_ITEM;
        } else {
            return TYPE_PLAYER_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // Team mode shows one row per distinct team id, player mode one row per score.
        if (mPlay.getUsesTeams()) {
            return teams.size();
        } else {
            return mPlay.getScores().size();
        }
    }

    /**
     * Turns the current row order into 1-based seat orders. Example: teams ["1", "0"] give every
     * member of team "1" seat 1 and every member of team "0" seat 2. The constructor's comparator
     * reads these values back when the adapter is next built.
     */
    public void moveDone() {
        if (mPlay.getUsesTeams()) {
            for (int i = 0; i < teams.size(); i++) {
                // Set seat order of all players in this team to i+1
                ArrayList<Play.PlayerScore> scores = getPlayersScoresInTeam(teams.get(i));
                for (Play.PlayerScore score : scores) {
                    score.setSeatOrder(i + 1);
                }
            }
        } else {
            for (int i = 0; i < mPlay.getScores().size(); i++) {
                Play.PlayerScore score = mPlay.getScores().get(i);
                score.setSeatOrder(i + 1);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The cast holds for both row types, because TeamItemViewHolder extends
        // PlayerItemViewHolder.
        PlayerItemViewHolder viewHolder = (PlayerItemViewHolder) holder;
        // Separators are looked up by id and may be missing from a layout. When present, the first
        // row shows the long one and every other row the short one.
        if (viewHolder.mShortSeparator != null && viewHolder.mLongSeparator != null) {
            if (position == 0) {
                viewHolder.mLongSeparator.setVisibility(View.VISIBLE);
                viewHolder.mShortSeparator.setVisibility(View.GONE);
            } else {
                viewHolder.mLongSeparator.setVisibility(View.GONE);
                viewHolder.mShortSeparator.setVisibility(View.VISIBLE);
            }
        }

        boolean noScores = mPlay.isNoScores();

        // Animate the drag handle
        final float scale = context.getResources().getDisplayMetrics().density;
        // Animates only when the handle's width disagrees with isOrdering, so rebinding a row that
        // is already open or closed starts nothing. Example at density 2: halfway through, the
        // width is 50*2*0.5 = 50 px whether it is opening or closing.
        if (isOrdering != (viewHolder.dragHandle.getWidth() > 0)) {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    float multiple = interpolatedTime;
                    if (!isOrdering) {
                        multiple = 1.0f - interpolatedTime;
                    }
                    ViewGroup.LayoutParams newLayout = viewHolder.dragHandle.getLayoutParams();
                    newLayout.width = (int)(50 * scale * multiple);
                    viewHolder.dragHandle.setLayoutParams(newLayout);
                }
            };
            a.setDuration(200);
            viewHolder.dragHandle.startAnimation(a);
        }
        if (isOrdering) {
            // Enable touch on the drag handle
            viewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = MotionEventCompat.getActionMasked(event);
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (editPlayFragment != null) {
                            editPlayFragment.startReorderDrag(holder);
                        }
                    }
                    return false;
                }
            });
        }

        // In team mode, moreScores holds all scores of the team
        final ArrayList<Play.PlayerScore> moreScores;
        final Play.PlayerScore score;
        // The mode is taken from the holder's class, which matches the play's team flag through
        // getItemViewType and onCreateViewHolder.
        boolean isTeam = holder instanceof TeamItemViewHolder;
        if (isTeam) {
            // Team mode
            String teamString = getTeam(position);
            TeamItemViewHolder teamItemViewHolder = (TeamItemViewHolder) holder;
            // The first member stands in for the whole team as the row's score: for the role name,
            // avatar, win state and map key. Each team id came from some score at construction, so
            // at that time every team has at least one member.
            moreScores = getPlayersScoresInTeam(teamString);
            teamItemViewHolder.mScores = moreScores;
            score = moreScores.get(0);
            viewHolder.mScore = score;
            // A team id that is not a number leaves teamNumber at 0, so such teams get label
            // number 1; id "2" gets number 3.
            int teamNumber = 0;
            try {
                teamNumber = Integer.parseInt(teamString);
            } catch (NumberFormatException ignored) {
            }
            // A team role on the first member, when set, replaces the numbered team label as the
            // row's name.
            if (score.getRole() != null && !("").equals(score.getRole())) {
                teamItemViewHolder.teamName = Play.displayStringFromOptionString(score.getRole());
            } else {
                teamItemViewHolder.teamName = context.getString(R.string.team) + " " + (teamNumber + 1);
            }
            viewHolder.mPlayerName.setText(teamItemViewHolder.teamName);
            String teamDescription = AppUtils.playerListHtml(context, teamItemViewHolder.mScores, false, false, false, true, true, 0f, null, false, mPlay.isNoWinLose());
            viewHolder.mPlayerSubtext.setText(Html.fromHtml(teamDescription, new AppUtils.ImageGetter(context, 15), null));
            viewHolder.mPlayerSubtextBubble.setVisibility(View.INVISIBLE);
            viewHolder.mPlayerSubtext.setVisibility(View.VISIBLE);

            // Tapping a team's score area hands the whole member list to the player-edit screen
            // and marks the selector as opened on the edit fragment.
            viewHolder.mView.findViewById(R.id.playerScore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPlayFragment.setDirty();
                    mPlay.setEditScoreObject(teamItemViewHolder.mScores);

                    if (editPlayFragment.getActivity() instanceof EditActivity) {
                        ((EditActivity) editPlayFragment.getActivity()).setEditObject(mPlay);
                    }
                    PlayEditPlayerFragment playEditPlayerFragment = new PlayEditPlayerFragment();
                    editPlayFragment.pushViewController(playEditPlayerFragment,true, true, false, null, false);
                    editPlayFragment.playerSelectorOrScoreSheetOpened = true;
                }
            });
        } else {
            // Single score mode
            score = getPlayerScore(position);
            moreScores = null;
            viewHolder.mScore = score;
            // The name is HTML-encoded because it goes through Html.fromHtml. The icon tags are
            // added after encoding so they stay real img tags for the ImageGetter to resolve.
            String playerName = TextUtils.htmlEncode(score.getPlayer().getName());
            if (score.getNewPlayer()) {
                playerName += " <img src=\"icon_star\">";
            }
            if (score.getStartPlayer()) {
                playerName += " <img src=\"icon_flag\">";
            }
            // Metadata counts as an NPC flag only when it is an Integer equal to 1; any other type
            // or value leaves isNpc false.
            Object uglyDatatype = AppUtils.valueForKeyInMetaData("isNpc", score.getMetaData());
            boolean isNpc = (uglyDatatype instanceof Integer && ((int) uglyDatatype == 1));
            // Appends one marker character unless the name already ends with a different marker.
            if (isNpc && !playerName.endsWith(" \ud83e\udd16")) {
                playerName += " \ud83d\udcd6";
            }

            viewHolder.mPlayerName.setText(Html.fromHtml(playerName, new AppUtils.ImageGetter(context, 20), null));
            if (score.getRole() != null && score.getRole().length() > 0) {
                viewHolder.mPlayerSubtext.setText(Play.displayStringFromOptionString(score.getRole()));
                viewHolder.mPlayerSubtextBubble.setVisibility(View.INVISIBLE);
                viewHolder.mPlayerSubtext.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mPlayerSubtextBubble.setVisibility(View.VISIBLE);
                viewHolder.mPlayerSubtext.setVisibility(View.INVISIBLE);
            }

            // Bubble text shows "..." while stats load, the win count when the play has no scores,
            // and the best score otherwise. It falls back to the no-score string when stats are
            // missing or nothing was found.
            BGSGameStats gameStats = editPlayFragment.getGameStats();
            String value = null;
            if (gameStats != null) {
                if (!gameStats.statsLoaded()) {
                    value = "...";
                } else if (noScores) {
                    value = String.format(context.getString(R.string.wins_count_label), gameStats.getWinCountForPlayer(score.getPlayer()));
                } else {
                    BGSScore bestScore = gameStats.getBestScoreForPlayer(score.getPlayer());
                    if (bestScore != null) {
                        value = String.format(context.getString(R.string.player_best_score_value), bestScore.getScoreString());
                    }
                }
            }
            if (value == null || value.equals("")) {
                value = context.getString(R.string.score_none);
            }
            viewHolder.mPlayerSubtextBubble.setText(value);

              viewHolder.mView.findViewById(R.id.playerScore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPlayFragment.setDirty();
                    // Reads mScore when tapped, not at bind time, so a holder recycled onto
                    // another score edits that newer score.
                    mPlay.setEditScoreObject(viewHolder.mScore);

                    if (editPlayFragment.getActivity() instanceof EditActivity) {
                        ((EditActivity) editPlayFragment.getActivity()).setEditObject(mPlay);
                    }
                    PlayEditPlayerFragment playEditPlayerFragment = new PlayEditPlayerFragment();
                    editPlayFragment.pushViewController(playEditPlayerFragment,true, true, false, null, false);
                }
            });

            // The role button exists only in some layouts, so its listener is attached only when
            // the view was found.
            if (viewHolder.mRoleButton != null) {
                viewHolder.mRoleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check if game is not null!
                        if (mPlay == null || mPlay.getPlayedGame() == null) {
                            return;
                        }

                        // Check if we are already opening
                        if (openingRoleSelectionScreen) {
                            return;
                        }
                        // The guard is set before any stats load starts, so a slow load cannot
                        // open the selector twice.
                        openingRoleSelectionScreen = true;

                        // Uses the play's own stats when present, waiting for them to load and
                        // adding added roles first. Otherwise it builds stats for the played game,
                        // and the constructor's callback opens the screen. Both callbacks use the
                        // score and position captured when the row was bound.
                        BGSGameStats gameStats = mPlay.getGameStats();
                        if (gameStats != null) {
                            gameStats.getStatsWhenLoaded(new BGSGameStats.GameStatsCallback() {
                                @Override
                                public void gameStatsLoaded(BGSGameStats gameStats) {
                                    gameStats.addAddedRoles(true);
                                    // Open a screen to assign roles.
                                    openRolesSelectionScreen(gameStats, score, position);
                                }
                            });
                        } else {
                            Game game = Game.getInstance(context, mPlay.getPlayedGame().getId());
                            new BGSGameStats(game, new BGSGameStats.GameStatsCallback() {
                                @Override
                                public void gameStatsLoaded(BGSGameStats gameStats) {
                                    // Open a screen to assign roles.
                                    openRolesSelectionScreen(gameStats, score, position);
                                }
                            });
                        }
                    }
                });
            }
        }

        // In player-image mode the win icon view shows the avatar or photo instead. It is disabled
        // so it cannot toggle winners, and the rank text is cleared.
        if (editPlayFragment.displayPlayerImages()) {

            // Show avatars or player images
            if (enableAvatars) {
                viewHolder.mWinIcon.setImageDrawable(null);
                viewHolder.mAvatarView.setVisibility(View.VISIBLE);
                AvatarHelper.drawPlayerImageOrAvatar(context, null, score.getPlayer(), viewHolder.mWinFrame, viewHolder.mWinIcon, 32, false, false);
            } else {
                // Show player images
                viewHolder.mWinIcon.setVisibility(View.VISIBLE);
                viewHolder.mAvatarView.setVisibility(View.GONE);
                Bitmap playerImage = null;
                // Team rows never load a photo, so they always fall through to the default player
                // image.
                if (!mPlay.getUsesTeams()) {
                    playerImage = score.getPlayer().getPlayerImage(context);
                }
                if (playerImage != null) {
                    RoundImage roundedImage = new RoundImage(playerImage);
                    roundedImage.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    roundedImage.setBorderWidth(1);
                    viewHolder.mWinIcon.setImageDrawable(roundedImage);
                } else {
                    viewHolder.mWinIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_default_image));
                }
            }

            viewHolder.mWinIcon.setEnabled(false);
            viewHolder.mWinRank.setText("");
        } else {
            // Show avatar
            if (!enableAvatars || AppUtils.getSharedPreferenceBool(context, "avatarHideOnEditPlayScreen", false)) {
                viewHolder.mAvatarLayout.setVisibility(View.GONE);
            } else {
                viewHolder.mAvatarLayout.setVisibility(View.VISIBLE);
                AvatarHelper.drawPlayerImageOrAvatar(context, null, score.getPlayer(), viewHolder.mAvatarLayout, 20, false, false);
            }

            viewHolder.mWinIcon.setImageDrawable(score.getWin() ? winIconOn : winIconOff);
            viewHolder.mWinIcon.setEnabled(true);

            viewHolder.mWinIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.provideHapticFeedback(v, false);
                    // When the play has no win/lose, setting a winner switches its scoring
                    // setting. No scores gives 6 if cooperative, else 3. Highest score wins gives
                    // 4 if cooperative, else 1. Otherwise it gives 5 if cooperative, else 2.
                    mPlay.copyScoringSettingFromGameIfNeeded();
                    mPlay.setWinnerSetAtLeastOnce(true);
                    if (mPlay.isNoWinLose()) {
                        if (mPlay.isNoScores()) {
                            if (mPlay.isCooperative()) {
                                mPlay.setScoringSetting(6);
                            } else {
                                mPlay.setScoringSetting(3);
                            }
                        } else {
                            if (mPlay.isHighestScoreWins()) {
                                if (mPlay.isCooperative()) {
                                    mPlay.setScoringSetting(4);
                                } else {
                                    mPlay.setScoringSetting(1);
                                }
                            } else {
                                if (mPlay.isCooperative()) {
                                    mPlay.setScoringSetting(5);
                                } else {
                                    mPlay.setScoringSetting(2);
                                }
                            }
                        }
                    }
                    // Flips the first score's win, then copies that value to every team member so
                    // a team wins or loses as one.
                    score.setWin(!score.getWin());
                    mPlay.setRankShouldBeUpdated(true);
                    if (moreScores != null) {
                        for (Play.PlayerScore sc : moreScores) {
                            sc.setWin(score.getWin());
                        }
                    }
                    ((ImageView) v).setImageDrawable((score.getWin() ? winIconOn : winIconOff));
                    mPlay.checkManualWinnerSettings();
                    editPlayFragment.displayScoreSetting();
                    editPlayFragment.setDirty();
                }
            });
            // Shows the rank as an ordinal only when it is set and positive; otherwise the rank
            // text is empty.
            viewHolder.mWinRank.setText((score.getRank() != null && score.getRank() > 0) ? AppUtils.ordinalForNumber(context, score.getRank()) : "");
        }

        // Recorded after every branch so updateWinIconsAndRoles and scoreFieldForPosition can find
        // this holder until update() clears the maps.
        holderViewsForScores.put(score, holder);
        holderViewsForPositions.put(position, holder);

        // Score field handling runs only when the play has scores. Team rows with no scores use
        // the team layout, and player rows use the layout without a field.
        if (!noScores) {
            // If a scoresheet is in use, disable the score field
            if (editPlayFragment.getPlayHasScoreSheetScores()) {
                viewHolder.mScoreField.setEnabled(false);
                viewHolder.mScoreFieldButton.setVisibility(View.VISIBLE);
                viewHolder.mScoreFieldButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editPlayFragment.showScoreSheet();
                    }
                });
            } else {
                viewHolder.mScoreField.setEnabled(true);
                viewHolder.mScoreFieldButton.setVisibility(View.GONE);
            }

            // While unfocused the field shows the calculated score; the focus handler swaps in the
            // raw stored text for editing.
            viewHolder.mScoreField.setText(score.getCalculatedScore());
            // The system keyboard is suppressed; the focus handler asks the fragment to show its
            // score keyboard instead.
            viewHolder.mScoreField.setShowSoftInputOnFocus(false);
            viewHolder.mScoreField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            viewHolder.mScoreField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done clears focus, which runs the focus-loss path that saves and
                    // recalculates, then hides the soft input.
                    if (actionId == EditorInfo.IME_ACTION_DONE){
                        v.clearFocus();
                        InputMethodManager impm = (InputMethodManager)editPlayFragment.getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        impm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            // Each edit writes the text through to the score or scores, marks the play dirty and
            // flags ranks for update. The watcher is attached only while the field has focus.
            final TextWatcher scoreFieldWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    setScores(score, moreScores, s.toString());
                    editPlayFragment.setDirty();
                    editPlayFragment.displayScoreSetting();
                    mPlay.setRankShouldBeUpdated(true);
                }
            };

            viewHolder.mScoreField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    final EditText field = (EditText) v;
                    if (hasFocus) {
                        editPlayFragment.setFocusedScoreField(field, position);
                        // Filters are cleared before loading the raw score so stored text with
                        // other characters is not cut. The watcher is added only after setText, so
                        // loading the value does not write it back.
                        field.setFilters(new InputFilter[0]);
                        field.setText(viewHolder.mScore.getScore());
                        if (!Play.fancyCalculations) {
                            field.setFilters(new InputFilter[] { scoreInputFilter });
                        }
                        field.addTextChangedListener(scoreFieldWatcher);
                        // Posted so the cursor is moved to the end after setText has been
                        // processed, not before.
                        field.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Move cursor to end of text
                                field.setSelection(field.getText().length());
                            }
                        }, 1);
                        editPlayFragment.setScoreKeyboardVisible(true);
                    } else {
                        // On focus loss the typed text is saved, and the watcher is removed before
                        // the calculated score replaces the text, so that display value is never
                        // written into the score. Wins are then recomputed and all bound rows
                        // refreshed.
                        String value = field.getText().toString();
                        setScores(score, moreScores, value);
                        editPlayFragment.setDirty();
                        field.removeTextChangedListener(scoreFieldWatcher);
                        field.setText(viewHolder.mScore.getCalculatedScore());
                        mPlay.setWinFromScores();
                        editPlayFragment.displayScoreSetting();
                        updateWinIconsAndRoles();
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean noScores = mPlay.isNoScores();
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_PLAYER_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate((noScores ? R.layout.fragment_play_edit_score_no_field : R.layout.fragment_play_edit_score), parent, false);
            viewHolder = new PlayerItemViewHolder(view);
        } else if (viewType == TYPE_TEAM_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate((noScores ? R.layout.fragment_play_edit_score_team : R.layout.fragment_play_edit_score), parent, false);
            viewHolder = new TeamItemViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
        return viewHolder;
    }

    /**
     * Looks up every child view by id once. Views missing from the chosen layout stay null, and
     * only the separators and role button are null-checked before use.
     */
    public class PlayerItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mPlayerName;
        public final TextView mPlayerSubtext;
        public final TextView mPlayerSubtextBubble;
        public final ImageView mWinIcon;
        public final EditText mScoreField;
        public final Button mScoreFieldButton;
        public final EditText mRoleField;
        public final ShapeableImageView mAvatarView;
        public final FrameLayout mAvatarLayout;
        public final FrameLayout mWinFrame;
        public final TextView mWinRank;
        public final Button mRoleButton;
        public final View mShortSeparator;
        public final View mLongSeparator;
        /**
         * Reassigned on every bind; the click and focus handlers read it when they fire, not when
         * they are attached.
         */
        public Play.PlayerScore mScore;
        public final ImageView dragHandle;

        public PlayerItemViewHolder(View view) {
            super(view);
            mView = view;
            mPlayerName = (TextView) view.findViewById(R.id.playerName);
            mPlayerSubtext = (TextView) view.findViewById(R.id.playerSubtext);
            mPlayerSubtextBubble = (TextView) view.findViewById(R.id.playerSubtextBubble);
            mWinIcon = (ImageView) view.findViewById(R.id.winIcon);
            mScoreField = (EditText) view.findViewById(R.id.scoreField);
            mScoreFieldButton = (Button) view.findViewById(R.id.scoreFieldButton);
            mRoleField = (EditText) view.findViewById(R.id.roleField);
            mAvatarView = (ShapeableImageView) view.findViewById(R.id.avatarView);
            mAvatarLayout = (FrameLayout) view.findViewById(R.id.avatarLayout);
            mWinFrame = (FrameLayout) view.findViewById(R.id.winFrame);
            mWinRank = (TextView) view.findViewById(R.id.winRank);
            mRoleButton = (Button) view.findViewById(R.id.editRoleButton);
            mShortSeparator = view.findViewById(R.id.shortSeparator);
            mLongSeparator = view.findViewById(R.id.longSeparator);
            dragHandle = (ImageView) view.findViewById(R.id.dragHandle);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlayerName.getText() + "'";
        }
    }

    public class TeamItemViewHolder extends PlayerItemViewHolder {
        public String teamName;
        /**
         * Set on each bind to the team's members in scores order; the first entry is also the
         * row's mScore.
         */
        public ArrayList<Play.PlayerScore> mScores;
        public TeamItemViewHolder(View view) {
            super(view);
        }
    }

    public EditText scoreFieldForPosition(int position) {
        // Returns the score field of the holder last recorded for this position, or null when no
        // row has been bound there since the last update().
        RecyclerView.ViewHolder holder = holderViewsForPositions.get(position);
        if (holder == null) {
            return null;
        }
        PlayerItemViewHolder item = (PlayerItemViewHolder) holder;
        return item.mScoreField;
    }

    // for reordering
    public void moveItem(int fromPosition, int toPosition) {
        // Swaps two entries per call, so a drag across several rows is a series of swaps. Seat
        // orders change only when moveDone runs.
        if (mPlay.getUsesTeams()) {
            Collections.swap(teams, fromPosition, toPosition);
        } else {
            Collections.swap(mPlay.getScores(), fromPosition, toPosition);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setIsOrdering(boolean ordering) {
        // A change rebinds every row, so each one animates its drag handle open or closed and gets
        // or keeps the drag listener.
        if (ordering != this.isOrdering) {
            this.isOrdering = ordering;
            notifyDataSetChanged();
        }
    }

    public void toggleIsOrdering() {
        setIsOrdering(!this.isOrdering);
    }

    public void update() {
        // Clears the role-selection guard and empties both maps before the full rebind, so they
        // hold only rows bound from now on.
        openingRoleSelectionScreen = false;
        holderViewsForScores.clear();
        holderViewsForPositions.clear();
        notifyDataSetChanged();
    }
}
