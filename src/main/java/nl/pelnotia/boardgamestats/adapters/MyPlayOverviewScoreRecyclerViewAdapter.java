/*
 * Shows each player's score from one play as a list row. Each row has the name with star and flag
 * markers, a role or team line, the score, an avatar, a win laurel with a rank, and an achievement
 * label measured against game statistics. Rows are read by position from the scores of the held
 * Play. There is one view type, inflated in onCreateViewHolder and filled in onBindViewHolder.
 * Statistics may arrive after the list is built: setGameStats stores them and rebinds every row,
 * so the "..." placeholders become achievement text. Tapping a named player's score area passes
 * that player to the listener.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.RoundImage;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSScore;

public class MyPlayOverviewScoreRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
    /**
     * The only row type. getItemViewType always returns it, and onCreateViewHolder throws for any
     * other value.
     */
    private static final int TYPE_PLAYER_ITEM = 0;
    Drawable winIconOn;
    Drawable winIconOff;
    /**
     * Set to true in the constructor and not reassigned in this class. When false, the no-win/lose
     * branch draws the player's image in the win icon slot instead of hiding it.
     */
    private boolean enableAvatars;
    /**
     * May be null or not yet loaded. Binding checks both and shows "..." until statistics are
     * available.
     */
    private BGSGameStats gameStats;

    /**
     * Resource id of the theme's selectableItemBackground, resolved once and put on clickable
     * score areas as touch feedback.
     */
    private final int selectableItemBackground;
    private final Context context;
    private Play mPlay;

    public MyPlayOverviewScoreRecyclerViewAdapter(Context context, Play play, PlayOverviewFragment.OnPlaysFragmentInteractionListener listener, BGSGameStats gameStats) {
        this.context  = context;
        mPlay = play;
        mListener = listener;
        // Stable ids come from getItemId, which hashes the PlayerScore at each position.
        setHasStableIds(true);

        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so resourceId holds the drawable itself and not an
        // attribute reference.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        selectableItemBackground = outValue.resourceId;

        enableAvatars = true;

        winIconOn = ContextCompat.getDrawable(context, R.drawable.laurel_on);
        // enableAvatars was set to true just above, so this picks laurel_off.
        winIconOff =  ContextCompat.getDrawable(context, !enableAvatars ? R.drawable.icon_price_winner_disabled : R.drawable.laurel_off);

        this.gameStats = gameStats;
    }

    /**
     * Position indexes straight into the play's score list, the same list whose size getItemCount
     * reports.
     */
    private Play.PlayerScore getPlayerScore(int position) {
        return mPlay.getScores().get(position);
    }

    public class PlayerItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mPlayerName;
        public final TextView mPlayerSubtext;
        public final TextView mScoreText;
        public final TextView mAchievement;
        public final ShapeableImageView mWinIcon;
        public final TextView mWinRank;
        public final ShapeableImageView mAvatarView;
        public final FrameLayout mAvatarFrame;
        public final RelativeLayout mWinIconWrapper;
        public Play.PlayerScore mScore;

        public PlayerItemViewHolder(View view) {
            super(view);
            mView = view;
            mPlayerName = view.findViewById(R.id.playerName);
            mPlayerSubtext = view.findViewById(R.id.playerSubtext);
            mScoreText = view.findViewById(R.id.scoreText);
            mAchievement = view.findViewById(R.id.achievement);
            mWinIcon = view.findViewById(R.id.winIcon);
            mWinRank = view.findViewById(R.id.winRank);
            mAvatarView = view.findViewById(R.id.avatarView);
            mAvatarFrame = view.findViewById(R.id.avatarFrame);
            mWinIconWrapper = view.findViewById(R.id.winIconWrapper);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlayerName.getText() + "'";
        }
    }

   /**
    * Styles an achievement as a bubble. The padding values are raw pixels. onBindViewHolder clears
    * the background first, so recycled rows lose the bubble unless their branch sets it again.
    */
   private void makeBubbleBackground(TextView view) {
        view.setBackground(ContextCompat.getDrawable(context, R.drawable.bubble_background_light));
        view.setPadding(12, 0, 12, 0);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
   }

    @Override
    public int getItemCount() {
        return mPlay.getScores().size();
    }


    @Override
    public long getItemId(int position) {
        // The int hash is widened to a long. Two scores with equal hashes would be taken as the
        // same item by RecyclerView.
        return getPlayerScore(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_PLAYER_ITEM; // All items the same
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever builds PlayerItemViewHolder, so this cast matches every
        // holder it receives.
        final PlayerItemViewHolder vh = (PlayerItemViewHolder) holder;

        if (vh != null) {
            final Play.PlayerScore score = getPlayerScore(position);
            vh.mScore = score;

            boolean npc = false;
            // Only an Integer equal to 1 marks an NPC. A missing key, another type or another
            // number leaves npc false.
            Object npcObj = AppUtils.valueForKeyInMetaData("isNpc", score.getMetaData());
            if (npcObj instanceof Integer && (Integer)npcObj == 1) {
                npc = true;
            }

            // Anonymous players show the localized anonymous text. NPCs get the book emoji unless
            // the stored name already ends with the robot emoji. The check reads getName even for
            // anonymous players.
            String name = (score.getPlayer().getAnonymous() ? context.getString(R.string.anonymous) : score.getPlayer().getName()) + ((npc && !score.getPlayer().getName().endsWith(" \uD83E\uDD16") ? " \uD83D\uDCD6" : "")); // robot && open_book emojis
            // Escaping here keeps markup characters in a player name from being read as HTML once
            // the icon tags are appended.
            name = TextUtils.htmlEncode(name);
            // The img tags are resolved by the ImageGetter passed to Html.fromHtml below; the
            // name is escaped above so it shows as plain text.
            if (score.getNewPlayer()) {
                name = name + " <img src=\"icon_star\">";
            }
            if (score.getStartPlayer()) {
                name = name + " <img src=\"icon_flag\">";
            }

            vh.mPlayerName.setText(Html.fromHtml(name, new AppUtils.ImageGetter(this.context, 15), null));


            // With teams in use and an empty or null role, the line shows the team number counted
            // from one, so team int 0 gives "Team 1". Otherwise the role goes through
            // displayStringFromOptionString.
            String subtext = Play.displayStringFromOptionString((mPlay.getUsesTeams() && (score.getRole() == null || "".equals(score.getRole()))) ? context.getString(R.string.team) + " " + (score.getTeamInt() + 1) : score.getRole());

            // Teamed plays append the team role after " - ", so a role and a team role show as
            // "Role - TeamRole".
            if (mPlay.getUsesTeams() && score.getTeamRole() != null && score.getTeamRole().length() > 0) {
                subtext = subtext + (" - " + Play.displayStringFromOptionString(score.getTeamRole()));
            }

            vh.mPlayerSubtext.setText(subtext);
            // An empty result removes the line so the name is not pushed off centre.
            vh.mPlayerSubtext.setVisibility(subtext.isEmpty() ? View.GONE : View.VISIBLE);

            // Plays without scores show nothing. Invalid scores show the raw entered text, and
            // valid ones the calculated score string.
            vh.mScoreText.setText(mPlay.isNoScores() ? "" : (score.isInvalidScore() ? score.getScore() : score.getCalculatedBGSScore().getScoreString()));
            // Alpha 0 hides the text but keeps its layout space. This also covers NPCs with no
            // entered score.
            vh.mScoreText.setAlpha((mPlay.isNoScores() || ((score.getScore() == null || score.getScore().isEmpty()) && npc)) ? 0 : 1);

            View s = vh.mView.findViewById(R.id.playerScore);
            // Only named players are clickable. The else branch clears the background and
            // listener, so a recycled row cannot keep the previous player's tap action.
            if (score.getPlayer() != null && !score.getPlayer().getAnonymous()) {
                s.setBackgroundResource(this.selectableItemBackground);
                s.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onPlaysFragmentInteraction(score.getPlayer(), AppUtils.NavigationAction.VIEW);
                    }
                });
            }
            else {
                s.setBackground(null);
                s.setOnClickListener(null);
            }

            // The avatar frame is hidden when avatars are off or when the shared preference is
            // set. The preference defaults to false.
            if (!enableAvatars || AppUtils.getSharedPreferenceBool(context, "avatarHideOnPlayOverviewScreen", false)) {
                vh.mAvatarFrame.setVisibility(View.GONE);
            }
            else {
                vh.mAvatarFrame.setVisibility(View.VISIBLE);
                AvatarHelper.drawPlayerImageOrAvatar(context, null, score.getPlayer(), vh.mAvatarFrame, vh.mAvatarView, 32, false, false);
            }

            // Reset on every bind because the no-win/lose branch can hide this wrapper on a row
            // that is later recycled.
            vh.mWinIconWrapper.setVisibility(View.VISIBLE);

            // With avatars enabled, plays without win or lose hide the whole wrapper. Otherwise
            // the icon slot shows the player's image with a round primary-colour border, or a
            // default image.
            if (mPlay.isNoWinLose()) {
                if (enableAvatars) {
                    vh.mWinIconWrapper.setVisibility(View.GONE);
                } else {
                    vh.mWinRank.setText("");
                    Bitmap img = score.getPlayer().getPlayerImage(context);
                    if (img != null) {
                        RoundImage avatar = new RoundImage(img);
                        avatar.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        avatar.setBorderWidth(1);
                        vh.mWinIcon.setImageDrawable(avatar);
                    } else {
                        vh.mWinIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_default_image));
                    }
                }
            }
            else {
                vh.mWinIcon.setImageDrawable(score.getWin() ? winIconOn : winIconOff);
                // With avatars on, non-winners' laurels are dimmed to 0.15 alpha and winners'
                // laurels stay opaque.
                vh.mWinIcon.setAlpha(score.getWin() || !enableAvatars ? 1 : 0.15f);
                // A rank of 0 or below shows no ordinal. For example, rank 2 shows its localized
                // ordinal.
                vh.mWinRank.setText(score.getRank() > 0 ? AppUtils.ordinalForNumber(context, score.getRank()) : "");
            }

            Player p = score.getPlayer();
            BGSScore bgsScore = score.getCalculatedBGSScore();

            // Cleared before the checks because only the top-score and best-score branches below
            // add a bubble.
            vh.mAchievement.setBackground(null);

            // Branches in priority order: anonymous text, then a win count for plays without
            // scores, then blank when no calculated score exists, then comparison with the best
            // scores.
            if (p.getAnonymous()) {
                vh.mAchievement.setText(context.getString(R.string.anonymous));
            }
            else if (mPlay.isNoScores()) {
                if (gameStats != null && gameStats.statsLoaded()) {
                    int wins = gameStats.getWinCountForPlayer(p);
                    vh.mAchievement.setText(String.format(context.getString(R.string.achievement_wins_count), wins));
                }
                else {
                    vh.mAchievement.setText("...");
                }

            }
            else if (bgsScore.getScore() == null) {
                vh.mAchievement.setText("");
            }
            else {
                int playerCount = mPlay.getPlayerCount();
                if (gameStats != null && gameStats.statsLoaded()) {
                    BGSScore personalBestScore = gameStats.getBestScoreForPlayer(p);
                    BGSScore personalBestPCScore = gameStats.getBestScoreForPlayerAndPlayerCount(p, playerCount);
                    BGSScore bestScore = gameStats.getBestScore();
                    BGSScore bestPCScore = gameStats.getBestScoreForPlayerCount(playerCount);

                    // The checks run from widest to narrowest and the first match wins. A score
                    // that is both the game best and the player's best shows only the top-score
                    // label. A score matching none shows the player's personal best for reference.
                    if (bestScore.equals(bgsScore)) {
                        vh.mAchievement.setText(context.getString(R.string.achievement_top_score));
                        makeBubbleBackground(vh.mAchievement);
                    }
                    else if (bestPCScore.equals(bgsScore)) {
                        vh.mAchievement.setText(String.format(context.getString(R.string.achievement_top_n_player_score), playerCount));
                        makeBubbleBackground(vh.mAchievement);
                    }
                    else if (personalBestScore.equals(bgsScore)) {
                        vh.mAchievement.setText(context.getString(R.string.achievement_personal_best));
                        makeBubbleBackground(vh.mAchievement);
                    }
                    else if (personalBestPCScore.equals(bgsScore)) {
                        vh.mAchievement.setText(String.format(context.getString(R.string.achievement_personal_n_player_best), playerCount));
                        makeBubbleBackground(vh.mAchievement);
                    }
                    else {
                        vh.mAchievement.setText(String.format(context.getString(R.string.achievement_personal_best_score), personalBestScore.getScoreString()));
                    }
                }
                else {
                    vh.mAchievement.setText("...");
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_PLAYER_ITEM: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_play_overview_player, parent, false);
                return new PlayerItemViewHolder(view);
            }
            default: {
                // Reached only if a new row type is returned by getItemViewType without a matching
                // case here.
                throw new RuntimeException("there is not type that matches the type " + viewType);
            }
        }
    }

    /**
     * Call this when statistics finish loading. Every row is rebound so that "..." placeholders
     * become wins or best-score labels.
     */
    public void setGameStats(BGSGameStats gameStats) {
        this.gameStats = gameStats;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row from mPlay after its scores or players have changed. It works the same as
     * a full data set change, so there are no item animations.
     */
    public void update() {
        notifyDataSetChanged();
    }
}
