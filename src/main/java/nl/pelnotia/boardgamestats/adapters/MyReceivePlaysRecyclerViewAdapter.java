/*
 * Builds the review list for an import of received plays, where each incoming game, player and
 * location is shown beside the local record it is matched to. Five fixed rows (two info rows, an
 * instructions row, a settings row and the games header) are followed by the games, a players
 * header, the players, a locations header, the locations and a closing footer. getItemCount,
 * getItemViewType and getItem each derive positions from the three list sizes and must be kept in
 * step. Rows change BGSObjectMapper entries in place and send taps to ReceivePlaysFragment, which
 * opens pickers or changes the avatar setting; setData and displayForUpdatedAvatarSetting replace
 * state and redraw everything.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.BGSObjectMapper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.fragments.LocationsFragment;
import nl.pelnotia.boardgamestats.fragments.PlayersFragment;
import nl.pelnotia.boardgamestats.fragments.ReceivePlaysFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.statistics.Avatar;

/**
 * Renders every row through five view holder types. GameViewHolder and PlayerViewHolder both
 * extend LocationViewHolder, so binding reaches all match rows through one branch.
 */
public class MyReceivePlaysRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final ReceivePlaysFragment mReceivePlaysFragment;

    /**
     * The mapper lists are held by reference. The click handlers in this class change their
     * entries through setTargetObject, setTargetIsSuggestion and setUpdateAvatar.
     */
    private ArrayList<BGSObjectMapper> mGamesMapArray;
    private ArrayList<BGSObjectMapper> mPlayersMapArray;
    private ArrayList<BGSObjectMapper> mLocationsMapArray;
    private ArrayList<BGSObjectMapper> mPlaysMapArray;
	/**
	 * Sender of the plays, shown in the first info row. When null, that row shows the
	 * R.string.unknown label instead of a name.
	 */
	private Player mSender;
    /**
     * Selects the notice in the instructions row: 1 shows the singular "already exists" text,
     * above 1 the plural text, and 0 or less shows neither.
     */
    private int mExistingPlayCount;
    /**
     * Gates every avatar drawing path and the avatar setting dropdown. Together with
     * importHasAvatars it decides whether player rows show avatars.
     */
    private boolean enableAvatars;
    private boolean importHasAvatars;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. The same
     * type id must always map to the same layout, because RecyclerView recycles holders by type.
     */
    private static final int TYPE_INFO = 0;
    private static final int TYPE_GAME = 1;
    private static final int TYPE_PLAYER = 2;
    private static final int TYPE_LOCATION = 3;
    private static final int TYPE_HEADER_FOOTER = 4;
    private static final int TYPE_SETTING = 5;

    private final SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final int todayYmd;
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Avatar import mode. Values 0, 1 and 2 pick the only-where-missing, none and all-but-mine
	 * labels, and any other value shows the custom-selection label. Ticking a per-player checkbox
	 * requests mode 3.
	 */
	private int updatePlayerAvatarsSettings = 0;

	/**
	 * One cache is shared by every row, so avatars drawn for the sender, the source players and
	 * the target players can reuse loaded images.
	 */
	private final AvatarHelper.ImageCache imageCache = new AvatarHelper.ImageCache();

    /**
     * A null playsMapArray puts the adapter into a loading state with a single row. In that state
     * the other lists are not read, so they may be null until setData supplies them.
     */
    public MyReceivePlaysRecyclerViewAdapter(
            Activity activity,
            ReceivePlaysFragment receivePlaysFragment,
            ArrayList<BGSObjectMapper> gamesMapArray,
            ArrayList<BGSObjectMapper> playersMapArray,
            ArrayList<BGSObjectMapper> locationsMapArray,
	        ArrayList<BGSObjectMapper> playsMapArray,
	        Player sender,
	        int existingPlayCount,
			boolean importHasAvatars,
	        int updatePlayerAvatarsSettings) {
        mActivity = activity;
        todayYmd = Integer.parseInt(ymdFormat.format(new Date()));
        mReceivePlaysFragment = receivePlaysFragment;
        mGamesMapArray = gamesMapArray;
        mPlayersMapArray = playersMapArray;
        mLocationsMapArray = locationsMapArray;
        mPlaysMapArray = playsMapArray;
        mSender = sender;
        mExistingPlayCount = existingPlayCount;
	    enableAvatars = true;
        this.importHasAvatars = importHasAvatars;
		this.updatePlayerAvatarsSettings = updatePlayerAvatarsSettings;
    }

	/**
	 * Stores the new avatar mode and redraws every row, so the dropdown label and the menu's
	 * checked item follow it.
	 */
	public void displayForUpdatedAvatarSetting(int updatePlayerAvatarsSettings) {
		this.updatePlayerAvatarsSettings = updatePlayerAvatarsSettings;
		notifyDataSetChanged();
	}

    /**
     * Returns the mapper at a list position, or null for header, info, setting and footer rows.
     * Example with 2 games, 3 players and 1 location: positions 5 and 6 are games, 7 is the
     * players header, 8 to 10 are players, 11 is the locations header, 12 is the location and 13
     * is the footer.
     */
    public BGSObjectMapper getItem(int position) {
		if (position < 5) { // header and top rows
			return null;
		} else if (position < mGamesMapArray.size() + 5) { // games
			return mGamesMapArray.get(position - 5);
		} else if (position == mGamesMapArray.size() + 5) { // players header
			return null;
		} else if (position < mGamesMapArray.size() + 6 + mPlayersMapArray.size()) { // players
			return mPlayersMapArray.get(position - (mGamesMapArray.size() + 6));
		} else if (position == mGamesMapArray.size() + 6 + mPlayersMapArray.size()) { // locations header
			return null;
		} else if (position < mGamesMapArray.size() + 7 + mPlayersMapArray.size() + mLocationsMapArray.size()) { // locations
			return mLocationsMapArray.get(position - (mGamesMapArray.size() + 7 + mPlayersMapArray.size()));
		} else { // footer row
			return null;
		}
    }

    /**
     * Counts 5 leading rows, the three lists, two section headers and one footer: games + players
     * + locations + 8. With 2, 3 and 1 entries that gives 14. While plays are still loading, only
     * the first info row exists.
     */
    @Override
    public int getItemCount() {
	    if (mPlaysMapArray == null) {
		    return 1;
	    }
        return mGamesMapArray.size() + 8 + mPlayersMapArray.size() + mLocationsMapArray.size();
    }

    /**
     * Positions 0 and 1 return before any list is read, so position 0 still works in the loading
     * state. The boundaries below must match those in getItem and getItemCount.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 2) {
            return TYPE_INFO;
        } else if (position == 2) {
            return TYPE_HEADER_FOOTER;
        } else if (position == 3) {
            return TYPE_SETTING;
        } else if (position == 4) {
            return TYPE_HEADER_FOOTER;
        } else if (position < mGamesMapArray.size() + 5) {
            return TYPE_GAME;
        } else if (position == mGamesMapArray.size() + 5) {
            return TYPE_HEADER_FOOTER;
        } else if (position < mGamesMapArray.size() + 6 + mPlayersMapArray.size()) {
            return TYPE_PLAYER;
        } else if (position == mGamesMapArray.size() + 6 + mPlayersMapArray.size()) {
            return TYPE_HEADER_FOOTER;
        } else if (position < mGamesMapArray.size() + 7 + mPlayersMapArray.size() + mLocationsMapArray.size()) {
            return TYPE_LOCATION;
        } else {
            return TYPE_HEADER_FOOTER;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // All header and footer rows share one layout. Each binding sets the visibility of both
        // labels, because a recycled holder may still show the label used at its previous
        // position.
        if (holder instanceof HeaderFooterViewHolder) {
            HeaderFooterViewHolder headerFooterHolder = (HeaderFooterViewHolder)holder;

            int gamesSize = mGamesMapArray.size();
            int playersSize = mPlayersMapArray.size();
            int locationsSize = mLocationsMapArray.size();

            // Position 2 shows the instructions block as footer text under the info rows. Any
            // existing-plays notice comes first, separated from the rest by a blank line.
            if (position == 2) {
	             headerFooterHolder.mHeaderLabel.setVisibility(View.GONE);
	             headerFooterHolder.mFooterLabel.setVisibility(View.VISIBLE);

	             StringBuilder footerText = new StringBuilder();
                if (mExistingPlayCount == 1) {
                    footerText.append(mActivity.getString(R.string.play_already_exists_and_will_be_updated));
		            footerText.append("\n\n");
                } else if (mExistingPlayCount > 1) {
                    footerText.append(mActivity.getString(R.string.existing_plays_will_be_updated));
		            footerText.append("\n\n");
                }
                footerText.append(mActivity.getString(R.string.swipe_left_to_remove_matches))
                        .append("\n").append(mActivity.getString(R.string.unmatched_items_are_added_on_import));
	            headerFooterHolder.mFooterLabel.setText(footerText.toString());
            } else if (position == 4) {
            	// games header
                headerFooterHolder.mHeaderLabel.setVisibility(View.VISIBLE);
                headerFooterHolder.mFooterLabel.setVisibility(View.GONE);

				// The header wording follows the count: exactly one item uses the singular string,
				// and zero or many use the plural string.
				int headerStringRes = (gamesSize == 1) ? R.string.received_game_header : R.string.received_games_header;

                headerFooterHolder.mHeaderLabel.setText(mActivity.getString(headerStringRes));
                headerFooterHolder.mFooterLabel.setVisibility(View.GONE);
            } else if (position == gamesSize + 5) {
                int headerStringRes = (playersSize == 1) ? R.string.received_player_header : R.string.received_players_header;
				headerFooterHolder.mHeaderLabel.setText(mActivity.getString(headerStringRes));
				headerFooterHolder.mHeaderLabel.setVisibility(View.VISIBLE);
				headerFooterHolder.mFooterLabel.setVisibility(View.GONE);
            } else if (position == gamesSize + 6 + playersSize) {
                int headerStringRes = (locationsSize == 1) ? R.string.received_location_header : R.string.received_locations_header;
                headerFooterHolder.mHeaderLabel.setText(mActivity.getString(headerStringRes));
	            headerFooterHolder.mHeaderLabel.setVisibility(View.VISIBLE);
	            headerFooterHolder.mFooterLabel.setVisibility(View.GONE);
            } else {
                // The final footer keeps the header label visible but empty, so it still takes up
                // space after the last section.
                headerFooterHolder.mHeaderLabel.setVisibility(View.VISIBLE);
		        headerFooterHolder.mFooterLabel.setVisibility(View.GONE);
            	headerFooterHolder.mHeaderLabel.setText("");
            }
        } else if (holder instanceof InfoViewHolder) {
            InfoViewHolder infoHolder = (InfoViewHolder)holder;

            // The two info rows are drawn as one group: row 0 gets the top edge line, and row 1
            // gets the separator and the bottom edge line.
            if (position == 0) {
                infoHolder.mLine.setVisibility(View.GONE);
                infoHolder.mTopLine.setVisibility(View.VISIBLE);
                infoHolder.mBottomLine.setVisibility(View.GONE);
            } else {
                infoHolder.mLine.setVisibility(View.VISIBLE);
                infoHolder.mTopLine.setVisibility(View.GONE);
                infoHolder.mBottomLine.setVisibility(View.VISIBLE);
            }

            if (position == 0) {

	            // The avatar area is hidden first, so a recycled row never keeps a sender avatar
	            // unless the checks below show it again.
	            infoHolder.mAvatarLayout.setVisibility(View.GONE);

            	if (mPlaysMapArray == null) {
		            infoHolder.mLeftLabel.setText(R.string.import_status_one_moment_please);
		            infoHolder.mRightLabel.setText("");
	            } else {
                    // Two import platforms are labelled "import from", and any other source is
                    // labelled "received from".
                    if (mReceivePlaysFragment.getPlatform() == ReceivePlaysFragment.ImportSource.bga
                            || mReceivePlaysFragment.getPlatform() == ReceivePlaysFragment.ImportSource.yucata) {
                        infoHolder.mLeftLabel.setText(mActivity.getString(R.string.import_from));
                    } else {
                        infoHolder.mLeftLabel.setText(mActivity.getString(R.string.received_from));
                    }
                    infoHolder.mRightLabel.setText((mSender == null) ? mActivity.getString(R.string.unknown) : mSender.getName());

		            if (enableAvatars && mSender != null) {
			            // The sender avatar is drawn only when the sender's metadata holds a map
			            // under "playerAvatar". A missing value or any other type leaves the area
			            // hidden.
			            Object avatarMetaData = AppUtils.valueForKeyInMetaData("playerAvatar", mSender.getMetaData());
			            if (avatarMetaData instanceof Map) {
				            infoHolder.mAvatarLayout.setVisibility(View.VISIBLE);

				            Avatar avatar = Avatar.forPlayer(mSender, false, false);

				            AvatarHelper.drawAvatar(
				            		mActivity,
						            imageCache,
				            		avatar,
						            32,
						            infoHolder.mAvatarLayout,
						            false,
						            false,
						            null
				            );
			            }
		            }
	            }
            } else if (position == 1) {
                infoHolder.mAvatarLayout.setVisibility(View.GONE);
                // This row is bound only once plays exist. One play shows its date in the medium
                // date format, and several plays show the play count and the existing-play count.
                if (mPlaysMapArray.size() == 1) {
	                infoHolder.mLeftLabel.setText(mActivity.getString(R.string.played_on));
	                Play play = (Play)mPlaysMapArray.get(0).getSourceObject();
                    infoHolder.mRightLabel.setText(dateFormatter.format(play.getPlayDateTime()));
                } else {
                    infoHolder.mLeftLabel.setText(String.format(mActivity.getString(R.string.n_plays), mPlaysMapArray.size()));
                    infoHolder.mRightLabel.setText(String.format(mActivity.getString(R.string.n_existing), mExistingPlayCount));
                }
            }
        } else if (holder instanceof LocationViewHolder) {
            LocationViewHolder locationHolder = (LocationViewHolder)holder;

            // Neighbour types decide the edge lines. A match row is never first or last in the
            // list (a header always comes before it and the footer or a header after it), so
            // position - 1 and position + 1 are always valid.
            int topViewType = getItemViewType(position - 1);
            int bottomViewType = getItemViewType(position + 1);

            if (topViewType == TYPE_HEADER_FOOTER) {
                locationHolder.mLine.setVisibility(View.GONE);
                locationHolder.mTopLine.setVisibility(View.VISIBLE);
            } else {
                locationHolder.mLine.setVisibility(View.VISIBLE);
                locationHolder.mTopLine.setVisibility(View.GONE);
            }

            if (bottomViewType == TYPE_HEADER_FOOTER) {
                locationHolder.mBottomLine.setVisibility(View.VISIBLE);
            } else {
                locationHolder.mBottomLine.setVisibility(View.GONE);
            }

            // getItem never returns null here, because this branch is reached only for game,
            // player and location positions.
            BGSObjectMapper map = getItem(position);
            locationHolder.mLeftLabel.setText(map.getSourceObject().getName());

            // Three states, each with its own background colour: no target means unmatched, a
            // suggested target shows "match suggestion", and a confirmed target shows "matched
            // to".
            if (map.getTargetObject() == null) {
                locationHolder.mRightLabel.setText(mActivity.getString(R.string.tap_to_match));
                locationHolder.mMachStatus.setText(mActivity.getString(R.string.unmatched));
                locationHolder.mRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.matchUnmatched));
            } else {
                locationHolder.mRightLabel.setText(map.getTargetObject().getName());

                if (map.isTargetIsSuggestion()) {
                    locationHolder.mMachStatus.setText(mActivity.getString(R.string.match_suggestion));
                    locationHolder.mRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.matchSuggestion));
                } else {
                    locationHolder.mMachStatus.setText(mActivity.getString(R.string.matched_to));
                    locationHolder.mRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.matchMatched));
                }
            }

	        // Game rows need a check before player rows, because GameViewHolder is also a
	        // PlayerViewHolder. Testing PlayerViewHolder first would treat games as players.
	        if (holder instanceof GameViewHolder) {
		        GameViewHolder gameHolder = (GameViewHolder)holder;

		        final Game sourceGame = (Game)map.getSourceObject();
		        final Game targetGame = (Game)map.getTargetObject();

		        int sourceBggId = sourceGame.getBggId();

		        // A BggId of 0 or less means the source game is not linked. A linked game shows
		        // full details only if it has a year above 0 and a non-empty designers string;
		        // otherwise it shows only the id. For example, id 13 with no year shows "#13".
		        if (sourceBggId > 0) {
		        	boolean hasBggData = (sourceGame.getBggYear() != null && sourceGame.getBggYear() > 0) && (sourceGame.getDesigners() != null && sourceGame.getDesigners().length() > 0);

		        	if (hasBggData) {
				        gameHolder.mLeftDetailLabel.setText(
				        		String.format(
				        				mActivity.getString(R.string.game_bgg_link_details),
						                sourceGame.getBggId(),
						                (sourceGame.getBggYear() == null) ? 0 : sourceGame.getBggYear(),
						                (sourceGame.getDesigners() == null) ? mActivity.getString(R.string.unknown_designer) : sourceGame.getDesigners()
				                )
				        );
			        } else {
				        gameHolder.mLeftDetailLabel.setText(String.format("#%1$d", sourceGame.getBggId()));
			        }
		        } else {
			        gameHolder.mLeftDetailLabel.setText(mActivity.getString(R.string.not_linked_to_bgg));
		        }

		        // With no target, the right detail explains that the game will be added on import
		        // instead of being matched.
		        if (targetGame == null) {
			        gameHolder.mRightDetailLabel.setText(mActivity.getString(R.string.or_the_game_will_be_added));
		        } else {
			        if (targetGame.getBggId() > 0) {
				        gameHolder.mRightDetailLabel.setText(String.format(
				        		mActivity.getString(R.string.game_bgg_link_details),
						        targetGame.getBggId(), targetGame.getBggYear(),
						        (targetGame.getDesigners() == null) ? mActivity.getString(R.string.unknown_designer) : targetGame.getDesigners())
				        );
			        } else {
				        gameHolder.mRightDetailLabel.setText(mActivity.getString(R.string.not_linked_to_bgg));
			        }
		        }

	            // Tapping opens the games list in mapping mode with the current target
	            // preselected, if there is one. The mapper is passed along so the chosen game can
	            // be applied to this row.
	            locationHolder.mRow.setOnClickListener(
	                new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        ArrayList<Long> selectedItemIds = new ArrayList<Long>();
	                        if (targetGame != null) {
	                            selectedItemIds.add(targetGame.getId());
	                        }
	
	                        Bundle bundle = new Bundle();
	                        bundle.putBoolean("isMapping", true);
	                        mReceivePlaysFragment.pushViewController(GamesFragment.newInstance(new GamesFragment(), selectedItemIds, false, bundle), true, true, false, map, false);
	                    }
	                }
	            );
	        } else if (holder instanceof PlayerViewHolder) {
		        PlayerViewHolder playerHolder = (PlayerViewHolder)holder;

		        final Player sourcePlayer = (Player)map.getSourceObject();
		        String sourceBggName = sourcePlayer.getBggName();
		        // An empty or missing BggName becomes an empty string, so the detail label is
		        // cleared rather than keeping text from a recycled row.
		        if (sourceBggName == null || sourceBggName.length() == 0) {
			        sourceBggName = "";
		        }

		        playerHolder.mLeftDetailLabel.setText(sourceBggName);
		        // Defaults before the match checks: detail hidden, anonymise button shown, avatar
		        // checkbox hidden. The branches below only need to change what differs from this.
		        playerHolder.mLeftDetailLabel.setVisibility(View.INVISIBLE);
                playerHolder.mMakeAnonymousButton.setVisibility(View.VISIBLE);
				playerHolder.mUpdateAvatarCheckbox.setVisibility(View.INVISIBLE);

                // The anonymise button stays visible for unmatched players, and for suggested
                // matches while avatars are not shown. A confirmed target, or a suggestion with
                // avatars shown, shows the detail label instead.
                if (map.getTargetObject() != null && (!map.isTargetIsSuggestion() || (enableAvatars && importHasAvatars))) {
                    playerHolder.mMakeAnonymousButton.setVisibility(View.INVISIBLE);
                    playerHolder.mLeftDetailLabel.setVisibility(View.VISIBLE);
                }

                // Replaces the target with the anonymous player as a confirmed match, then redraws
                // only this row so it shows the new matched state.
                playerHolder.mMakeAnonymousButton.setOnClickListener(v -> {
                    map.setTargetObject(Player.getAnonymousPlayer(mActivity));
                    map.setTargetIsSuggestion(false);
                    notifyItemChanged(position);
                });

                // Both avatar areas are hidden first, so rows without avatar data never keep
                // images from a recycled holder.
                playerHolder.mSourceAvatarView.setVisibility(View.GONE);
				playerHolder.mTargetAvatarView.setVisibility(View.GONE);

		        if (enableAvatars && importHasAvatars) {
			        playerHolder.mSourceAvatarView.setVisibility(View.VISIBLE);

			        // The source player's "playerAvatar" metadata is read here. The check below
			        // needs it to decide whether an avatar can be imported for the matched local
			        // player.
			        Object avatarMetaData = AppUtils.valueForKeyInMetaData("playerAvatar", sourcePlayer.getMetaData());

					Avatar sourceAvatar = Avatar.forPlayer(sourcePlayer,
							sourcePlayer.getAnonymous() != null && sourcePlayer.getAnonymous(), sourcePlayer.isNpc());

			        AvatarHelper.drawAvatar(
					        mActivity,
					        imageCache,
					        sourceAvatar,
					        32,
					        playerHolder.mSourceAvatarView,
					        false,
					        false,
					        null
			        );

			        // The target area is cleared before drawing, because a recycled holder may
			        // still hold another player's image. The target avatar is drawn smaller than
			        // the source avatar (18 against 32).
			        if (map.getTargetObject() != null) {
				        AvatarHelper.clearAvatar(playerHolder.mTargetAvatarView);

				        playerHolder.mTargetAvatarView.setVisibility(View.VISIBLE);
						Player targetPlayer = (Player)map.getTargetObject();

						AvatarHelper.drawPlayerImageOrAvatar(
								mActivity,
								imageCache,
								targetPlayer,
								playerHolder.mTargetAvatarView,
								18,
								false,
								false
						);

						if (avatarMetaData instanceof Map) {
					        // Only a target that is neither an NPC nor anonymous can receive the
					        // imported avatar. Such targets get the checkbox in place of the
					        // detail label; others show a "not imported" status.
					        if (!targetPlayer.isNpc() && ((targetPlayer.getAnonymous() == null || !targetPlayer.getAnonymous()))) {
								playerHolder.mLeftDetailLabel.setVisibility(View.INVISIBLE);
								playerHolder.mUpdateAvatarCheckbox.setVisibility(View.VISIBLE);

								// The old listener is removed before setChecked. Otherwise a
								// recycled checkbox would fire its previous row's listener and
								// write this row's state into another mapper.
								playerHolder.mUpdateAvatarCheckbox.setOnCheckedChangeListener(null);
								playerHolder.mUpdateAvatarCheckbox.setChecked(map.isUpdateAvatar());
								playerHolder.mUpdateAvatarCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
									map.setUpdateAvatar(isChecked);

									// Any manual tick or untick switches the import mode to 3
									// (custom selection), unless it is already 3, so the dropdown
									// shows that a per-player choice is in effect.
									if (updatePlayerAvatarsSettings != 3) {
										mReceivePlaysFragment.changeImportAvatarsSettingTo(3);
									}
								});
							} else {
					            playerHolder.mLeftDetailLabel.setText(mReceivePlaysFragment.getString(R.string.avatar_import_status_not_imported));
							}
				        } else {
					        // The target is matched but the source has no avatar map, so the
					        // status says there is nothing to import.
					        playerHolder.mLeftDetailLabel.setText(mReceivePlaysFragment.getString(R.string.avatar_import_status_none_to_import));
						}
			        }
		        }

	            // Same picker flow as for games, but through the players list. The preselected id
	            // comes from the mapper at tap time, so a target set by the anonymise button is
	            // used.
	            locationHolder.mRow.setOnClickListener(
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            ArrayList<Long> selectedItemIds = new ArrayList<Long>();
	                            if (map.getTargetObject() != null) {
	                                selectedItemIds.add(map.getTargetObject().getId());
	                            }
	
	                            Bundle bundle = new Bundle();
	                            bundle.putBoolean("isMapping", true);
	                            mReceivePlaysFragment.pushViewController(PlayersFragment.newInstance(new PlayersFragment(), selectedItemIds, false, bundle), true, true, false, map, false);
	                        }
	                    }
	            );
		    } else { // LocationViewHolder
		        // Plain location rows only need the picker tap, opening the locations list in
		        // mapping mode.
		        locationHolder.mRow.setOnClickListener(
	                new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        ArrayList<Long> selectedItemIds = new ArrayList<Long>();
	                        if (map.getTargetObject() != null) {
	                            selectedItemIds.add(map.getTargetObject().getId());
	                        }
	
	                        Bundle bundle = new Bundle();
	                        bundle.putBoolean("isMapping", true);
	                        mReceivePlaysFragment.pushViewController(LocationsFragment.newInstance(new LocationsFragment(), selectedItemIds, false, bundle), true, true, false, map, false);
	                    }
	                }
		        );
		    }
        }

        // The settings row holds a switch for importing unmatched players as anonymous, a help
        // button and, when avatars are shown, the avatar import dropdown.
        if (holder instanceof SettingViewHolder) {
        	SettingViewHolder settingHolder = (SettingViewHolder)holder;

			// The switch state is read from shared preferences on each bind, not stored in the
			// adapter, so it reflects changes made elsewhere.
			boolean importPlayersAsAnonymous = AppUtils.getSharedPreferenceBool(mActivity, "ImportUnmatchedPlayersAsAnonymous", false);

			String moreInfo = mReceivePlaysFragment.getString(R.string.alert_more_info_button);
			// A trailing ellipsis character is removed from the shared "more info" text, because
			// here it labels a button that opens help in a browser.
			if (moreInfo.endsWith("…")) {
				moreInfo = moreInfo.substring(0, moreInfo.length() - 1);
			}

			settingHolder.moreInfoLabel.setText(moreInfo);
			settingHolder.moreInfoButton.setOnClickListener(v -> {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.app-help.example/explanations/import-plays-matching-screen/"));
					mReceivePlaysFragment.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Snackbar.make(v, "No application can handle this request.\nPlease install a web browser.", Snackbar.LENGTH_LONG).show();
				}
			});

			settingHolder.mSettingSwitch.setText(R.string.import_unmatched_players_as_anonymous);
			settingHolder.mSettingSwitch.setChecked(importPlayersAsAnonymous);

			// Each toggle is written straight to the same preference key. Nothing in the adapter
			// keeps its own copy of the value.
			settingHolder.mSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppUtils.setSharedPreferenceBool(mActivity, "ImportUnmatchedPlayersAsAnonymous", isChecked);
				}
			});

			// Without avatars, the dropdown row and its divider are hidden, leaving only the
			// switch and the help button.
			if (enableAvatars && importHasAvatars) {
				settingHolder.mMiddleLine.setVisibility(View.VISIBLE);
				settingHolder.mDropdownRow.setVisibility(View.VISIBLE);

				settingHolder.mDropdownLabel.setText(mReceivePlaysFragment.getString(R.string.setting_label_import_players_avatars));

				if (updatePlayerAvatarsSettings == 0) {
					settingHolder.mDropdownValue.setText(
							mReceivePlaysFragment.getString(R.string.avatar_import_setting_only_where_missing)
					);
				} else if (updatePlayerAvatarsSettings == 1) {
					settingHolder.mDropdownValue.setText(
							mReceivePlaysFragment.getString(R.string.avatar_import_setting_none)
					);
				} else if (updatePlayerAvatarsSettings == 2) {
					settingHolder.mDropdownValue.setText(
							mReceivePlaysFragment.getString(R.string.avatar_import_setting_all_but_mine)
					);
				} else {
					settingHolder.mDropdownValue.setText(
							mReceivePlaysFragment.getString(R.string.avatar_import_setting_custom_selection)
					);
				}

				// Menu item ids match the mode values 0 to 3, so the chosen item's id is passed
				// unchanged to the fragment.
				settingHolder.mDropdownButton.setOnClickListener(v -> {
					PopupMenu popupMenu = new PopupMenu(mActivity, v);

					popupMenu.getMenu().add(0, 0, 0, mReceivePlaysFragment.getString(R.string.avatar_import_setting_only_where_missing))
							.setChecked(updatePlayerAvatarsSettings == 0);
					popupMenu.getMenu().add(0, 1, 1, mReceivePlaysFragment.getString(R.string.avatar_import_setting_none))
							.setChecked(updatePlayerAvatarsSettings == 1);
					popupMenu.getMenu().add(0, 2, 2, mReceivePlaysFragment.getString(R.string.avatar_import_setting_all_but_mine))
							.setChecked(updatePlayerAvatarsSettings == 2);

					// The custom-selection entry appears only while mode 3 is active. It is
					// reached through the per-player checkboxes, not chosen from the menu.
					if (updatePlayerAvatarsSettings == 3) {
						popupMenu.getMenu().add(0, 3, 3, mReceivePlaysFragment.getString(R.string.avatar_import_setting_custom_selection))
								.setChecked(updatePlayerAvatarsSettings == 3);
					}

					// Marking group 0 as exclusive makes the items act as radio choices, so
					// exactly the item for the current mode shows as checked.
					popupMenu.getMenu().setGroupCheckable(0, true, true);

					// The menu only forwards the choice to the fragment. The fragment is expected
					// to pass the new mode back, for example through
					// displayForUpdatedAvatarSetting, and the label updates then.
					popupMenu.setOnMenuItemClickListener(item -> {
						mReceivePlaysFragment.changeImportAvatarsSettingTo(item.getItemId());
						return true;
					});
					popupMenu.show();
				});
			} else {
				settingHolder.mMiddleLine.setVisibility(View.GONE);
				settingHolder.mDropdownRow.setVisibility(View.GONE);
			}
        }
    }

    /**
     * Each view type has its own layout. An unknown type throws, so a new row type must be added
     * here as well as in getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_INFO) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_receive_play_info, parent, false);
            return new InfoViewHolder(view);
        } else if (viewType == TYPE_GAME) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_receive_play_game, parent, false);
            return new GameViewHolder(view);
        } else if (viewType == TYPE_PLAYER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_receive_play_player, parent, false);
            return new PlayerViewHolder(view);
        } else if (viewType == TYPE_LOCATION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_receive_play_location, parent, false);
            return new LocationViewHolder(view);
        } else if (viewType == TYPE_HEADER_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_receive_play_header_footer, parent, false);
            return new HeaderFooterViewHolder(view);
        } else if (viewType == TYPE_SETTING) {
        	View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_receive_play_setting, parent, false);
        	return new SettingViewHolder(view);
		}
        throw new RuntimeException("there is not type that matches the type " + viewType);
    }

    /**
     * Replaces all list data, the sender and the avatar state, then redraws the whole list. This
     * is how the adapter leaves the single-row loading state, once playsMapArray is not null.
     */
    public void setData(ArrayList<BGSObjectMapper> gamesMapArray,
                        ArrayList<BGSObjectMapper> playersMapArray,
                        ArrayList<BGSObjectMapper> locationsMapArray,
                        ArrayList<BGSObjectMapper> playsMapArray,
                        Player sender,
                        int existingPlayCount,
                        boolean importHasAvatars,
                        int updatePlayerAvatarsSettings) {
        mGamesMapArray = gamesMapArray;
        mPlayersMapArray = playersMapArray;
        mLocationsMapArray = locationsMapArray;
        mPlaysMapArray = playsMapArray;
        mSender = sender;
        mExistingPlayCount = existingPlayCount;
		this.importHasAvatars = importHasAvatars;
		this.updatePlayerAvatarsSettings = updatePlayerAvatarsSettings;
        notifyDataSetChanged();
    }

    /**
     * Header and footer rows share this layout. onBindViewHolder shows one of the two labels
     * depending on position.
     */
    public class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public final TextView mHeaderLabel;
        public final TextView mFooterLabel;
        public final View mView;

        public HeaderFooterViewHolder(View view) {
            super(view);

            mHeaderLabel = (TextView)view.findViewById(R.id.headerLabel);
            mFooterLabel = (TextView)view.findViewById(R.id.footerLabel);
            mView = view;
        }
    }

	/**
	 * The dropdown row and its divider are looked up here but shown only when avatars are
	 * available.
	 */
	public class SettingViewHolder extends RecyclerView.ViewHolder {
    	public final View mView;
    	public final View mTopLine;
    	public final View mBottomLine;
    	public final Switch mSettingSwitch;

    	public final View mMiddleLine;
    	public final View mDropdownRow;
    	public final View mDropdownButton;
    	public final TextView mDropdownLabel;
    	public final TextView mDropdownValue;

    	public final View moreInfoButton;
    	public final TextView moreInfoLabel;

		public SettingViewHolder(View view) {
			super(view);

			mView = view;
			mTopLine = view.findViewById(R.id.topLine);
			mBottomLine = view.findViewById(R.id.bottomLine);
			mSettingSwitch = (Switch)view.findViewById(R.id.settingSwitch);

			mMiddleLine = view.findViewById(R.id.middleLine);
			mDropdownRow = view.findViewById(R.id.dropdownRow);
			mDropdownButton = view.findViewById(R.id.dropdownButton);
			mDropdownLabel = (TextView)view.findViewById(R.id.dropdownLabel);
			mDropdownValue = (TextView)view.findViewById(R.id.dropdownValue);

			moreInfoButton = view.findViewById(R.id.moreInfoButton);
			moreInfoLabel = (TextView)view.findViewById(R.id.moreInfoLabel);
		}
	}

    /**
     * mAvatarLayout holds the sender avatar in the first info row and is hidden in the second.
     */
    public class InfoViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLeftLabel;
        public final TextView mRightLabel;
        public final View mLine;
        public final View mTopLine;
        public final View mBottomLine;
        public final FrameLayout mAvatarLayout;

        public InfoViewHolder(View view) {
            super(view);

            mView = view;
            mLeftLabel = (TextView)view.findViewById(R.id.leftLabel);
            mRightLabel = (TextView)view.findViewById(R.id.rightLabel);
            mLine = view.findViewById(R.id.line);
            mTopLine = view.findViewById(R.id.topLine);
            mBottomLine = view.findViewById(R.id.bottomLine);
	        mAvatarLayout = (FrameLayout)view.findViewById(R.id.avatarLayout);
        }
    }

    /**
     * Base holder for all match rows. mRow receives the match colour and the tap that opens the
     * picker.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLeftLabel;
        public final TextView mRightLabel;
        public final View mLine;
        public final View mTopLine;
        public final View mBottomLine;
        public final View mRow;
        public final TextView mMachStatus;

        public LocationViewHolder(View view) {
            super(view);

            mView = view;
            mLeftLabel = (TextView)view.findViewById(R.id.leftLabel);
            mRightLabel = (TextView)view.findViewById(R.id.rightLabel);
            mLine = view.findViewById(R.id.line);
            mTopLine = view.findViewById(R.id.topLine);
            mBottomLine = view.findViewById(R.id.bottomLine);
            mRow = view.findViewById(R.id.row);
            mMachStatus = (TextView)view.findViewById(R.id.matchStatus);
        }
    }

    /**
     * Adds the player-only widgets. The ids are looked up in whichever layout is inflated,
     * including the game layout.
     */
    public class PlayerViewHolder extends LocationViewHolder {
        public final TextView mLeftDetailLabel;
        public final Button mMakeAnonymousButton;
		public final CheckBox mUpdateAvatarCheckbox;
        public final FrameLayout mSourceAvatarView;
		public final FrameLayout mTargetAvatarView;

        public PlayerViewHolder(View view) {
            super(view);

            mLeftDetailLabel = (TextView)view.findViewById(R.id.leftDetailLabel);
            mMakeAnonymousButton = (Button)view.findViewById(R.id.makeAnonymousButton);
			mUpdateAvatarCheckbox = (CheckBox)view.findViewById(R.id.updateAvatarCheckbox);
            mSourceAvatarView = (FrameLayout)view.findViewById(R.id.avatarLayout);
            mTargetAvatarView = (FrameLayout)view.findViewById(R.id.targetAvatarLayout);
        }
    }

    /**
     * Inherits the player widgets and adds a detail label for the target game. The game branch
     * sets only the left and right detail labels and the row tap.
     */
    public class GameViewHolder extends PlayerViewHolder {
        public final TextView mRightDetailLabel;

        public GameViewHolder(View view) {
            super(view);

            mRightDetailLabel = (TextView)view.findViewById(R.id.rightDetailLabel);
        }
    }
}
