/*
 * Binds each Play.PlayerScore in a list to one editable detail card and writes the user's edits
 * straight back into that score object. The constructor captures the play, the score list and the
 * owning PlayEditPlayerFragment. onCreateViewHolder inflates one layout for the single view type,
 * and onBindViewHolder fills it and attaches listeners. Those listeners change the bound score,
 * the play's player count or the activity title. Role selection and player replacement go to the
 * fragment, which gets the row position or the score. The non-player flag is read from two
 * metadata maps through AppUtils: the player's own and the score's.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.PlayEditPlayerFragment;
import nl.pelnotia.boardgamestats.fragments.PlayersFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class MyPlayPlayerDetailRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type this adapter produces: getItemViewType returns it for every position, and
     * onCreateViewHolder throws for any other.
     */
    private final static int TYPE_PLAYER_ITEM = 0;

    /**
     * Backing list for getItemCount and getPlayerScore; adapter positions index straight into it,
     * so changes to it must be followed by a notify call.
     */
    private ArrayList<Play.PlayerScore> mScores;
    private final PlayEditPlayerFragment editPlayPlayerFragment;
    private final Activity activity;
    private Play mPlay;
    /**
     * Read once in the constructor and used only for team-role row visibility; the name label and
     * the title branch re-read mPlay.getUsesTeams() on each bind or toggle.
     */
    private boolean usesTeams;

    public MyPlayPlayerDetailRecyclerViewAdapter(Activity activity, Play play, ArrayList<Play.PlayerScore> scores, PlayEditPlayerFragment listener) {
        this.activity = activity;
        mPlay = play;
        mScores = scores;
        editPlayPlayerFragment = listener;
        usesTeams = mPlay.getUsesTeams();
    }

    private Play.PlayerScore getPlayerScore(int position) {
        // Throws IndexOutOfBoundsException for a position outside mScores.
        return mScores.get(position);
    }

    /**
     * Scans the play's full score list rather than mScores, keeping entries whose team equals
     * teamName exactly; it returns an empty list when none match, and expects every score's team
     * to be non-null.
     */
    private ArrayList<Play.PlayerScore> getPlayersScoresInTeam(String teamName) {
        ArrayList<Play.PlayerScore> playersInTeam = new ArrayList<>();
        ArrayList<Play.PlayerScore> scores = mPlay.getScores();
        for(Play.PlayerScore score : scores) {
            if (score.getTeam().equals(teamName)) {
                playersInTeam.add(score);
            }
        }
        return playersInTeam;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_PLAYER_ITEM;
    }

    @Override
    public int getItemCount() {
        return mScores.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        PlayerItemViewHolder playerItemViewHolder = (PlayerItemViewHolder) holder;
        if (holder != null) {
            final Play.PlayerScore score = getPlayerScore(position);
            playerItemViewHolder.mScore = score;
            // isloggedInUser is true only when the player's own metadata holds the Integer 1 under
            // isNpc; any other value, including a non-Integer 1, gives false.
            Object isloggedInUserNpc = AppUtils.valueForKeyInMetaData("isNpc", playerItemViewHolder.mScore.getPlayer().getMetaData());
            final boolean isloggedInUser = (isloggedInUserNpc instanceof Integer && (int) isloggedInUserNpc == 1);
            // The score's own isNpc flag is reduced to 0 or 1 in the same way, then copied into a
            // final local so the listeners below can capture it.
            Object isNpcObject = AppUtils.valueForKeyInMetaData("isNpc", playerItemViewHolder.mScore.getMetaData());
            int isNpcInt = 0;
            if (isNpcObject instanceof Integer && (int) isNpcObject == 1) {
                isNpcInt = 1;
            }
            final int isNpc = isNpcInt;
            // The card's name label shows only in team plays; otherwise the name goes into the
            // activity title, as the non-player listener below does.
            playerItemViewHolder.playerNameLabel.setVisibility(mPlay.getUsesTeams() ? View.VISIBLE : View.GONE);
            // non-players get a book symbol, unless the name already ends with the robot symbol
            playerItemViewHolder.playerNameLabel.setText(score.getPlayer().getName().toUpperCase() + (isNpc == 1 && !score.getPlayer().getName().endsWith(" \ud83e\udd16") ? " \ud83d\udcd6" : ""));
            // The listener is cleared before setChecked so that restoring state on a recycled
            // holder doesn't fire the previous row's listener and write this value into another
            // score.
            playerItemViewHolder.startPlayerSwitch.setOnCheckedChangeListener(null);
            playerItemViewHolder.startPlayerSwitch.setChecked(score.getStartPlayer());
            playerItemViewHolder.startPlayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    score.setStartPlayer(playerItemViewHolder.startPlayerSwitch.isChecked());
                }
            });
            // The start position is kept as text and saved only when the field loses focus, so
            // text typed without the field losing focus leaves the score unchanged.
            playerItemViewHolder.startPositionField.setText(score.getStartPosition());
            playerItemViewHolder.startPositionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        score.setStartPosition(playerItemViewHolder.startPositionField.getText().toString());
                    }
                }
            });
            playerItemViewHolder.newPlayerSwitch.setOnCheckedChangeListener(null);
            playerItemViewHolder.newPlayerSwitch.setChecked(score.getNewPlayer());
            playerItemViewHolder.newPlayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    score.setNewPlayer(playerItemViewHolder.newPlayerSwitch.isChecked());
                }
            });
            // Tapping anywhere on the row toggles the switch, which fires the listener above and
            // updates the score.
            playerItemViewHolder.newPlayerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playerItemViewHolder.newPlayerSwitch.setChecked(!playerItemViewHolder.newPlayerSwitch.isChecked());
                }
            });
            playerItemViewHolder.nonPlayerSwitch.setOnCheckedChangeListener(null);
            // For isloggedInUser the switch is shown on and then disabled, so the score's isNpc
            // can't be toggled from this card.
            playerItemViewHolder.nonPlayerSwitch.setChecked(isloggedInUser || isNpc == 1);
            playerItemViewHolder.nonPlayerSwitch.setEnabled(!isloggedInUser);
            // Disabling the row also stops its click handler below from toggling the switch.
            playerItemViewHolder.nonPlayerRow.setEnabled(!isloggedInUser);
            playerItemViewHolder.nonPlayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores 1 or 0 under isNpc in the score's metadata, then asks the play to
                    // recompute its player count so the change takes effect at once.
                    playerItemViewHolder.mScore.setMetaData(AppUtils.setValueForKeyInMetaData("isNpc", isChecked ? 1 : 0, playerItemViewHolder.mScore.getMetaData()));
                    mPlay.setPlayerCount();
                    Player player = playerItemViewHolder.mScore.getPlayer();
                    // Team plays relabel the card, and other plays retitle the activity, using the
                    // anonymous string for anonymous players; e.g. Anna switched on shows ANNA
                    // plus the book suffix in a team play, or Anna plus the suffix as the title.
                    if (mPlay.getUsesTeams()) {
                        playerItemViewHolder.playerNameLabel.setText(player.getName().toUpperCase() + (isChecked && !player.getName().endsWith(" \ud83e\udd16") ? " \ud83d\udcd6" : ""));
                    } else {
                        activity.setTitle((player.getAnonymous() ? activity.getText(R.string.anonymous) : player.getName()) + (isChecked && !player.getName().endsWith(" \ud83e\udd16") ? " \ud83d\udcd6" : ""));
                    }
                }
            });
            playerItemViewHolder.nonPlayerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playerItemViewHolder.nonPlayerSwitch.setChecked(!playerItemViewHolder.nonPlayerSwitch.isChecked());
                }
            });

            playerItemViewHolder.startPlayerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playerItemViewHolder.startPlayerSwitch.setChecked(!playerItemViewHolder.startPlayerSwitch.isChecked());
                }
            });
            // The img tag is resolved by AppUtils.ImageGetter (given 20), placing the flag icon
            // after a non-breaking space at the format string's placeholder.
            playerItemViewHolder.startPlayerText.setText(Html.fromHtml(String.format(activity.getString(R.string.start_player_icon), "&nbsp;<img src=\"icon_flag\">"), new AppUtils.ImageGetter(activity, 20), null));
            playerItemViewHolder.newPlayerText.setText(Html.fromHtml(String.format(activity.getString(R.string.new_player_icon), "&nbsp;<img src=\"icon_star\">"), new AppUtils.ImageGetter(activity, 20), null));
            // isloggedInUser rows get the robot suffix and only the player-count note; other rows
            // get the book suffix and also the ignore-for-statistics line.
            playerItemViewHolder.nonPlayerText.setText(activity.getString(R.string.non_player) + (isloggedInUser ? " \ud83e\udd16" : " \ud83d\udcd6"));
            playerItemViewHolder.nonPlayerSubText.setText(isloggedInUser ? activity.getString(R.string.dont_count_for_player_count_in_plays) : activity.getString(R.string.dont_count_for_player_count_in_plays) + "\n" + activity.getString(R.string.ignore_for_statistics));

            if (usesTeams) {
                playerItemViewHolder.teamRoleLine.setVisibility(View.VISIBLE);
                playerItemViewHolder.teamRoleRow.setVisibility(View.VISIBLE);
                String roleOptionString = score.getTeamRole();
                // An empty role string shows the no-role text; otherwise the stored option string
                // is turned into display text by Play.
                String value = AppUtils.isEmpty(roleOptionString) ? editPlayPlayerFragment.getString(R.string.no_role) : Play.displayStringFromOptionString(roleOptionString);
                playerItemViewHolder.teamRoleValue.setText(value);
                playerItemViewHolder.teamRoleRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position captured at bind time is handed to the fragment's role
                        // selector.
                        editPlayPlayerFragment.showRoleSelector(position, false, false);
                    }
                });
            } else {
                playerItemViewHolder.teamRoleLine.setVisibility(View.GONE);
                playerItemViewHolder.teamRoleRow.setVisibility(View.GONE);
            }

            // A player that is already anonymous can't be made anonymous again.
            playerItemViewHolder.makeAnonymousButton.setEnabled(!score.getPlayer().getAnonymous());
            playerItemViewHolder.makeAnonymousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.alert_make_anonymous_title))
                            .setMessage(activity.getString(R.string.alert_make_anonymous_text))
                            .setNegativeButton(activity.getString(R.string.alert_make_anonymous_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // isNpc is read from the player before it is swapped out, so
                                    // an isloggedInUser player's status is carried over as isNpc 1
                                    // on the score once the anonymous player takes its place.
                                    Object isloggedInUserNpc = AppUtils.valueForKeyInMetaData("isNpc", score.getPlayer().getMetaData());
                                    final boolean isloggedInUser = (isloggedInUserNpc instanceof Integer && (int) isloggedInUserNpc == 1);
                                    score.setPlayer(Player.getAnonymousPlayer(activity));
                                    if (isloggedInUser) {
                                        score.setMetaData(AppUtils.setValueForKeyInMetaData("isNpc", 1, score.getMetaData()));
                                    }
                                    // A full rebind refreshes the name, switches and enabled
                                    // states for the new anonymous player.
                                    notifyDataSetChanged();
                                    if (!mPlay.getUsesTeams()) {
                                        activity.setTitle(activity.getText(R.string.anonymous));
                                    }
                                }
                            })
                            .setPositiveButton(activity.getString(R.string.alert_cancel_button), null)
                            .create()
                            .show();
                }
            });
            playerItemViewHolder.replacePlayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collects the ids of every non-anonymous player already in the play and hands
                    // them to PlayersFragment as its selected ids; anonymous entries add no id.
                    ArrayList<Long> selectedPlayerIds = new ArrayList<>();
                    for(Play.PlayerScore pScore : mPlay.getScores()) {
                        if (!pScore.getPlayer().getAnonymous()) {
                            selectedPlayerIds.add(pScore.getPlayerId());
                        }
                    }
                    Bundle args = new Bundle();
                    args.putBoolean("isReplacing", true);
                    // The pushed PlayersFragment gets args with isReplacing set to true, and the
                    // bound score is passed along with it.
                    editPlayPlayerFragment.pushViewController(PlayersFragment.newInstance(new PlayersFragment(), selectedPlayerIds, false, args), true, true, false, score, false);
                }
            });
        }
    }

    /**
     * Inflates the detail layout without attaching it to the parent, as RecyclerView expects; any
     * viewType other than TYPE_PLAYER_ITEM throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_PLAYER_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_play_edit_player_detail, parent, false);
                return new PlayerItemViewHolder(view);
            default:
                throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    /**
     * Looks up every view of the detail layout once per holder; mScore is the only mutable field
     * and is reassigned on each bind, so the non-player listener acts on the current score.
     */
    public class PlayerItemViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView playerNameLabel;
        public final Switch startPlayerSwitch;
        public final EditText startPositionField;
        public final Switch newPlayerSwitch;
        public final Switch nonPlayerSwitch;
        public final View newPlayerRow;
        public final View nonPlayerRow;
        public final View startPlayerRow;
        public final TextView startPlayerText;
        public final TextView newPlayerText;
        public final TextView nonPlayerText;
        public final TextView nonPlayerSubText;
        public final View teamRoleLine;
        public final View teamRoleRow;
        public final TextView teamRoleValue;
        public final Button replacePlayerButton;
        public final Button makeAnonymousButton;
        public Play.PlayerScore mScore;

        public PlayerItemViewHolder(View view) {
            super(view);
            mView = view;
            playerNameLabel = (TextView) view.findViewById(R.id.playerNameLabel);
            startPlayerSwitch = (Switch) view.findViewById(R.id.start_player_switch);
            startPositionField = (EditText) view.findViewById(R.id.startPositionField);
            newPlayerSwitch = (Switch) view.findViewById(R.id.newPlayerSwitch);
            nonPlayerSwitch = (Switch) view.findViewById(R.id.nonPlayerSwitch);
            newPlayerRow = view.findViewById(R.id.newPlayerRow);
            nonPlayerRow = view.findViewById(R.id.nonPlayerRow);
            startPlayerRow = view.findViewById(R.id.startPlayerRow);
            startPlayerText = (TextView) view.findViewById(R.id.startPlayerText);
            newPlayerText = (TextView) view.findViewById(R.id.newPlayerText);
            nonPlayerText = (TextView) view.findViewById(R.id.nonPlayerText);
            nonPlayerSubText = (TextView) view.findViewById(R.id.nonPlayerSubText);
            teamRoleLine = view.findViewById(R.id.teamRoleLine);
            teamRoleRow = view.findViewById(R.id.teamRoleRow);
            teamRoleValue = (TextView) view.findViewById(R.id.teamRoleValue);
            replacePlayerButton = (Button) view.findViewById(R.id.replacePlayerButton);
            makeAnonymousButton = (Button) view.findViewById(R.id.makeAnonymousButton);
        }
    }

}
