/*
 * Shows a list of recorded plays in a RecyclerView, one row per play, with a date header above the
 * first play of each day and a placeholder row when there are no plays and no filter is active.
 * The play list mPlays drives getItemCount and getItemViewType, which pick the layout that
 * onCreateViewHolder inflates; onBindViewHolder then fills the row from the play and from
 * preferences. The selection list and the editing flag belong to the calling fragment and are
 * reached through getEditingItems and isEditing. During a drag, moveItem keeps a snapshot of the
 * old order in mPlaysBeforeMoving, so headers stay put until moveDone or setPlays clears it.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.NavFragment;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.RoundImage;
import nl.pelnotia.boardgamestats.statistics.Avatar;

public class MyPlayRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements NavFragment.MultipleSelectableAdapter {
    /**
     * Day-level header key: plays on the same calendar day give the same eight-digit string, so
     * only the first of them gets a header.
     */
    private SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Header key used when grouping by import time: it goes down to the minute, so plays imported
     * in the same minute share a header.
     */
    private SimpleDateFormat ymdhmFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
	/**
	 * Rows in display order; moveItem swaps entries here, and getReorderedPlays returns this list.
	 */
	private ArrayList<Play> mPlays;
	/**
	 * Order of the plays as it was before the current drag began; it is non-null only from the
	 * first moveItem until moveDone, setPlays or a new touch on a drag handle.
	 */
	private ArrayList<Play> mPlaysBeforeMoving;
	private final AvatarHelper.ImageCache imageCache;
	private final PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
	private final Activity activity;
	private final DataLoader mLoader;
	private final PlaysFragment mCallingFragment;
	/**
	 * When true, headers, the status line, the date slots and the empty text describe the import
	 * instead of the play itself.
	 */
	private boolean useImportDate;
	private boolean allowReordering;
	/**
	 * False for 300 ms after setEditing; while false, a bind animates the select-button indent and
	 * the drag-handle width instead of setting them directly.
	 */
	protected boolean indentAnimationsDone;
    private boolean enableAvatars;
    private boolean taggingActive;
    private boolean playTaggingActive;
    /**
     * 0 shows only the winners' avatars, 1 shows none, and any other value shows every player.
     */
    private int avatarDisplayMode;
    /**
     * Screen density, used to turn dp values such as the 29 dp avatar or the 50 dp handle into
     * pixels.
     */
    private float densityMultiplier;
    private DisplayMetrics metrics;
    /**
     * Set when the list belongs to a single game; it changes the expansion label when a play's
     * game is a different one.
     */
    private Long mSourceGameId;
    private String mSourceGameName;
    /**
     * Loaded in the constructor only when mSourceGameId is set; if it stays null, mSourceGameName
     * is used in its place.
     */
    private Game mSourceGame;
    /**
     * Passed to AppUtils.sortableName when expansion names are sorted.
     */
    private String[] articles;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ITEM_WITH_HEADER = 0;
    /**
     * Returned for position 0 only while mPlays is empty, which is when getItemCount can report a
     * single extra row.
     */
    private static final int TYPE_EMPTY = -1;


    /**
     * Holder for the placeholder row; onBindViewHolder fills both text views with either the
     * import or the no-plays message.
     */
    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final TextView mEmptyTitle;
        public final TextView mEmptyText;

        public EmptyViewHolder(View view) {
            super(view);
            mEmptyTitle = (TextView) view.findViewById(R.id.emptyTitle);
            mEmptyText = (TextView) view.findViewById(R.id.emptyText);
        }
    }


    /**
     * Holder for one play row; the views are looked up once here, and mItem is reset on every bind
     * so the click handler reports the play that is currently shown.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
	    public final TextView mNameView;
        public final TextView mLastPlayView;
        public final TextView mStatusView;
        public final View mBggStatus;
        public final ImageView mHasImages;
        public final ImageView mDragHandle;
        public final ImageView mGameImageView;
        public final TextView mDayOfWeek;
        public final TextView mDate;
        public final FrameLayout playerIconsView;
        public final View playBaseView;
        public final ImageView selectButton;
        public Play mItem;
        public final TextView expansionsLabel;
        public final ImageView expansionsImage;
        public final View expansionsWrapper;
        public final TextView boardsVariantsLabel;
        public final ImageView boardsVariantsImage;
        public final View boardsVariantsWrapper;
        public final FlexboxLayout tagsContainer;

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
            playBaseView = view.findViewById(R.id.playBaseView);
            mNameView = (TextView) view.findViewById(R.id.gameName);
            mLastPlayView = (TextView) view.findViewById(R.id.lastPlay);
            mStatusView = (TextView) view.findViewById(R.id.statusView);
            mBggStatus = view.findViewById(R.id.versionIdentifier);
            mHasImages = (ImageView) view.findViewById(R.id.hasImages);
            mDragHandle = (ImageView) view.findViewById(R.id.dragHandle);
            mGameImageView = (ImageView) view.findViewById(R.id.gameImage);
            mDayOfWeek = (TextView) view.findViewById(R.id.dayOfWeek);
            mDate =  (TextView) view.findViewById(R.id.date);
            selectButton = (ImageView) view.findViewById(R.id.selectButton);
            expansionsLabel = (TextView) view.findViewById(R.id.expansionsLabel);
            expansionsImage = (ImageView) view.findViewById(R.id.expansionsImage);
            expansionsWrapper = view.findViewById(R.id.expansionsWrapper);
            boardsVariantsLabel = (TextView) view.findViewById(R.id.boardsVariantsLabel);
            boardsVariantsImage = (ImageView) view.findViewById(R.id.boardsVariantsImage);
            boardsVariantsWrapper = view.findViewById(R.id.boardsVariantsWrapper);
            tagsContainer = (FlexboxLayout) view.findViewById(R.id.tagsContainer);
            playerIconsView = (FrameLayout) view.findViewById(R.id.playerIconsView);
        }

        @Override
        public String toString() {
            // Appends the bound game name to the default holder description.
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }

    /**
     * Row that also carries a date header; the layout with the header is inflated for
     * TYPE_ITEM_WITH_HEADER.
     */
    public class ItemWithHeaderViewHolder extends ItemViewHolder implements AppUtils.ViewHolderSwipeHeightProvider {
        public final View listHeader;

        public ItemWithHeaderViewHolder(View view) {
            super(view);
            listHeader = view.findViewById(R.id.listHeader);
        }

        public float getSwipeHeight() {
            // Leaves the header out of the swipe height: a row 120 px tall with a 40 px header
            // reports 80.
            return itemView.getBottom() - itemView.getTop() - (float) listHeader.getHeight();
        }
    }


	/**
	 * Stores the collaborators and caches settings that hold for the adapter's whole life;
	 * settings that update can change are re-read there, and the rest are read on every bind.
	 */
	public MyPlayRecyclerViewAdapter(Activity context, AvatarHelper.ImageCache imageCache, ArrayList<Play> items, DataLoader loader, PlayOverviewFragment.OnPlaysFragmentInteractionListener listener,
                                     PlaysFragment callingFragment, boolean useImportDate, boolean disallowReordering, Long sourceGameId, String sourceGameName) {
        this.useImportDate = false;
        this.allowReordering = true;
        indentAnimationsDone = true;
        this.metrics = new DisplayMetrics();

		this.activity = context;
        this.imageCache = imageCache;
		this.mPlays = items;
		this.mLoader = loader;
		this.mListener = listener;
        this.mCallingFragment = callingFragment;
        this.useImportDate = useImportDate;
        // The flag arrives inverted: passing disallowReordering true leaves reordering off.
        allowReordering = !disallowReordering;
        mSourceGameId = sourceGameId;
        mSourceGameName = sourceGameName;

        this.enableAvatars = true;
        this.taggingActive = AppUtils.hasTagging(context);
        this.playTaggingActive = true;
        this.avatarDisplayMode = AppUtils.getSharedPreferenceInt(context, "playsListAvatarDisplayMode", 0);
        // Fills metrics with the display size; widthPixels limits the width of the player line,
        // and density scales every dp value.
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.densityMultiplier = metrics.density;
        if (mSourceGameId != null) {
            mSourceGame = Game.getInstance(context, mSourceGameId);
        }
        this.articles = AppUtils.articlesForSorting(context);
	}

    /**
     * Returns null only for an empty list; otherwise i must be a valid index into mPlays.
     */
    private Play getItem(int i) {
        if (mPlays.size() == 0) {
            return null;
        }
        return mPlays.get(i);
    }

    /**
     * Uses the import time only when import mode is on and the play has one; otherwise the day of
     * play, so the two modes group rows differently.
     */
    private String headerDateString(Play play) {
        if (useImportDate && play.getImportDateTime() != null) {
            return ymdhmFormat.format(play.getImportDateTime());
        }
        return ymdFormat.format(play.getPlayDateTime());
    }

    /**
     * Decides whether a row starts a new day group by comparing its header key with that of the
     * row before it.
     */
    private boolean shouldHaveHeader(int pos) {
        // During a drag the play is looked up in the pre-drag snapshot and compared with the play
        // that came before it there. Headers therefore keep their old places while rows move, and
        // are recomputed once the snapshot is cleared. moveItem copies the snapshot into mPlays,
        // so indexOf finds each play.
        if (mPlaysBeforeMoving != null) {
            Play play = mPlays.get(pos);
            int beforeMovingIndex = mPlaysBeforeMoving.indexOf(play);
            if (beforeMovingIndex == 0) {
                return true;
            }
            Play beforePlay = mPlaysBeforeMoving.get(beforeMovingIndex);
            Play beforePrevPlay = mPlaysBeforeMoving.get(beforeMovingIndex - 1);
            return !headerDateString(beforePlay).equals(headerDateString(beforePrevPlay));
        }
        // The first row always gets a header.
        if (pos == 0) {
            return true;
        }

        // Example: if rows 4 and 5 are both on the same day their keys match, so row 5 gets no
        // header; a play on the next day at row 6 gets one.
        return !headerDateString(getItem(pos)).equals(headerDateString(getItem(pos - 1)));
    }

    @Override
    public ArrayList<DataClass> getEditingItems() {
        if (mCallingFragment == null) {
            return new ArrayList<>();
        }
        return mCallingFragment.getEditingItems();
    }

    @Override
	public int getItemCount() {
	    int n = mPlays.size();
		// An empty list reports one row, so the placeholder is shown; while the fragment is
		// filtering, an empty result shows no rows at all.
		return (n == 0 && !mCallingFragment.isFiltering()) ? n + 1 : n;
	}

	@Override
    public int getItemViewType(int position) {
		// The empty check comes first, because shouldHaveHeader would index into an empty list.
		if (mPlays.size() == 0) {
			return TYPE_EMPTY;
		} else if (shouldHaveHeader(position)) {
			return TYPE_ITEM_WITH_HEADER;
		} else {
			return TYPE_ITEM;
		}
	}

	/**
	 * Returns the live list, not a copy, so after drags it holds the new order.
	 */
	public ArrayList<Play> getReorderedPlays() {
		return mPlays;
	}

	@Override
	public boolean isEditing() {
        if (mCallingFragment == null) {
            return false;
        }
        return mCallingFragment.isEditing();
	}

	/**
	 * Ends a drag: clearing the snapshot lets headers follow the new order on the full rebind.
	 */
	public void moveDone() {
        mPlaysBeforeMoving = null;
        // notifyDataSetChanged throws IllegalStateException while the RecyclerView is computing a
        // layout or scrolling; in that case the exception is swallowed and the rebind is skipped.
        try { notifyDataSetChanged(); } catch (IllegalStateException e) { }
	}

	/**
	 * On the first move of a drag, the current list becomes the snapshot and mPlays is replaced by
	 * a copy, so the swaps below never change the snapshot.
	 */
	public void moveItem(int fromPosition, int toPosition) {
        if (mPlaysBeforeMoving == null) {
            mPlaysBeforeMoving = mPlays;
            mPlays = new ArrayList<>();
            mPlays.addAll(mPlaysBeforeMoving);
        }
		// Exchanges the two entries: with [A, B, C], moving 0 to 1 gives [B, A, C].
		Collections.swap(mPlays, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            final EmptyViewHolder h = (EmptyViewHolder) holder;
            if (useImportDate) {
                h.mEmptyTitle.setText(R.string.no_imported_plays);
                h.mEmptyText.setText(R.string.no_imported_plays_explanation);
            } else {
                h.mEmptyTitle.setText(activity.getString(R.string.no_plays_recorded_yet));
                // Fills the two format slots with an inline image tag and two line breaks; the
                // ImageGetter turns the tag into an icon at size 20.
                String countSpecificString = String.format(activity.getString(R.string.add_first_play_explanation), "<img src='add_play'>", "<br/><br/>");
                h.mEmptyText.setText(Html.fromHtml(countSpecificString, new AppUtils.ImageGetter(activity, 20), null));
            }
            return;
        }
        // Guard for any other holder type, which has no play views to fill.
        if (!(holder instanceof ItemViewHolder)) {
            return;
        }
        // The position maps straight into mPlays, because the placeholder row exists only when
        // mPlays is empty.
        final Play play = getItem(position);
        final ItemViewHolder h = (ItemViewHolder) holder;
        h.mItem = play;
        Game playedGame = play.getPlayedGame();
        String gameName = playedGame == null ? activity.getString(R.string.no_game) : playedGame.getName();
        Location playLocation = play.getPlayLocation();

        if (playedGame == null) {
            h.mNameView.setText(gameName);
        } else {
            h.mNameView.setText(playedGame.getName());
        }
        // Plays excluded from statistics show their name in grey.
        if (play.getIgnoreStats()) {
            h.mNameView.setTextColor(Color.GRAY);
        } else {
            h.mNameView.setTextColor(ContextCompat.getColor(activity, R.color.textColorBlack));
        }

        // The expansion line needs the preference, which defaults to on, and at least one
        // expansion.
        if (AppUtils.getSharedPreferenceBool(activity, "PlaysListDisplayExpansions", true) && play.getExpansionPlays().size() > 0) {
            h.expansionsLabel.setVisibility(View.VISIBLE);
            h.expansionsImage.setVisibility(View.VISIBLE);
            h.expansionsWrapper.setVisibility(View.VISIBLE);
            if (play.getExpansionPlays().size() == 1) {
                Play.ExpansionPlay expansion = play.getExpansionPlays().get(0);
                // With one expansion, its name is shortened relative to the played game, or the
                // no-game text is used when it has no game.
                h.expansionsLabel.setText(expansion.getExpansionGame() == null ? activity.getText(R.string.no_game) : expansion.getExpansionGame().getShortenedName(playedGame));
            } else { // More than one expansion:
                // When the list belongs to another game, that game leads the label and the other
                // expansions are only counted: 3 expansions give the source name followed by the
                // n_more text filled with 2.
                if (mSourceGameId != null && playedGame != null && !mSourceGameId.equals(playedGame.getId())) {
                    h.expansionsLabel.setText(String.format(
                            "%1$s, %2$s",
                            mSourceGame == null ? mSourceGameName : mSourceGame.getShortenedName(playedGame),
                            String.format(
                                    activity.getString(R.string.n_more),
                                    play.getExpansionPlays().size() - 1
                            )
                    ));
                } else {
                    // Otherwise the label is the count followed by every name in sorted order,
                    // e.g. 2 expansions give "2: " and then both names separated by a comma.
                    StringBuilder sb = new StringBuilder();
                    List<Play.ExpansionPlay> expansionPlays = play.getExpansionPlays();
                    sb.append(String.format("%1$d: ", expansionPlays.size()));
                    final Collator collator = Collator.getInstance();
                    // Sorts the list returned by getExpansionPlays in place, by sortable shortened
                    // names with the default locale's collator.
                    Collections.sort(expansionPlays, new Comparator<Play.ExpansionPlay>() {
                        @Override public int compare(Play.ExpansionPlay ep1, Play.ExpansionPlay ep2) {
                            String e1Name = ep1.getShortenedExpansionName();
                            String e2Name = ep2.getShortenedExpansionName();

                            e1Name = AppUtils.sortableName(e1Name, articles);
                            e2Name = AppUtils.sortableName(e2Name, articles);

                            return collator.compare(e1Name, e2Name);
                        }
                    });
                    for (int i = 0; i < expansionPlays.size(); i++) {
                        Play.ExpansionPlay ep = expansionPlays.get(i);
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(ep.getExpansionGame() == null ? activity.getText(R.string.no_game) : ep.getShortenedExpansionName());
                    }
                    h.expansionsLabel.setText(sb);
                }
            }
        } else {
            h.expansionsLabel.setVisibility(View.GONE);
            h.expansionsImage.setVisibility(View.GONE);
            h.expansionsWrapper.setVisibility(View.GONE);
        }

        // Boards and variants are off by default and are shown only when the play has a non-empty
        // board string.
        if (AppUtils.getSharedPreferenceBool(activity, "PlaysListDisplayBoardsVariants", false) && (play.getBoard() != null && !play.getBoard().isEmpty())) {
            h.boardsVariantsLabel.setVisibility(View.VISIBLE);
            h.boardsVariantsImage.setVisibility(View.VISIBLE);
            h.boardsVariantsWrapper.setVisibility(View.VISIBLE);
            h.boardsVariantsLabel.setText(Play.displayStringFromOptionString(play.getBoard()));
        } else {
            h.boardsVariantsLabel.setVisibility(View.GONE);
            h.boardsVariantsImage.setVisibility(View.GONE);
            h.boardsVariantsWrapper.setVisibility(View.GONE);
        }

        // Tags need tagging to be active and the display preference, which defaults to on.
        boolean displayTags = AppUtils.getSharedPreferenceBool(activity, "PlaysListDisplayTags", true);
        if (taggingActive && playTaggingActive && displayTags) {
            List<Tag> tags = play.getTags();
            if (tags.isEmpty()) {
                h.tagsContainer.setVisibility(View.GONE);
            } else {
                h.tagsContainer.setVisibility(View.VISIBLE);
                // Clears chips left over from the play this recycled row showed before.
                h.tagsContainer.removeAllViews();
                for (Tag t: tags) {
                    LayoutInflater inflater = mCallingFragment.getLayoutInflater();
                    // Inflating with a root attaches the new chip as that container's last child,
                    // which is why the next line reads the last child back.
                    inflater.inflate(R.layout.tag_view, h.tagsContainer);
                    TextView v = h.tagsContainer.getChildAt(h.tagsContainer.getChildCount() - 1).findViewById(R.id.filterBarItemLabel);
                    v.setText(t.getDisplayName());
                }
            }
        } else {
            h.tagsContainer.setVisibility(View.GONE);
        }

        // Game images are off by default; when on, the image handler loads the picture for this
        // play into the 96-size slot.
        boolean showPlayImages = AppUtils.getSharedPreferenceBool(activity, "PlaysListDisplayGameImages", false);
        final ImageView gameImageView = h.mGameImageView;
        if (showPlayImages) {
            gameImageView.setVisibility(View.VISIBLE);
            AppUtils.getBgsImagesHandler(activity).displayImageForPlay(play, gameImageView, 96, null);
        } else {
            gameImageView.setVisibility(View.GONE);
        }

        // Sorted once and used both for the player line and for the avatars below.
        ArrayList<Play.PlayerScore> playerScores = AppUtils.sortedPlayerScores(play.getScores(activity), false, true);
        if (useImportDate) {
            java.text.DateFormat displayDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
            // In import mode the text line shows the date of play, and the date slots show the
            // import.
            h.mLastPlayView.setText(String.format(activity.getString(R.string.played_on_date), displayDateFormat.format(play.getPlayDateTime())));
            
            String importSourceType = (String) AppUtils.valueForKeyInMetaData("MetaDataImportSourceType", play.getMetaData());
            String importSourceName = (String) AppUtils.valueForKeyInMetaData("MetaDataImportSourceName", play.getMetaData());
            String importStatus;
            // The status text depends on the source type stored in the play's metadata; a play
            // without a source type is shown as coming from BGG.
            if (importSourceType != null) {
                if (importSourceType.equals("bggPlay")) {
                    importStatus = activity.getString(R.string.import_source_from_bgg);
                } else if (importSourceType.equals("bgsPlay")) {
                    if (importSourceName == null) {
                        // A bgsPlay import without a stored source name falls back to the app's
                        // own name text.
                        importSourceName = activity.getString(R.string.import_source_bg_stats);
                    }
                    importStatus = String.format(activity.getString(R.string.import_source_from_string), importSourceName);
                } else if (importSourceType.equals("bgsJsonExport")) {
                    if (importSourceName == null) {
                        importStatus = activity.getString(R.string.import_source_from_file);
                    } else {
                        importStatus = String.format(activity.getString(R.string.import_source_from_file_string), importSourceName);
                    }
                } else {
                    importStatus = "unknown";
                }
            } else {
                importStatus = "from BGG";
            }
            h.mStatusView.setText(importStatus);
            Date importDate = play.getImportDateTime();
            h.mDayOfWeek.setText(R.string.imported_on);
            java.text.DateFormat importDateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.MEDIUM);
            // A play without an import time leaves the date slot empty.
            h.mDate.setText(importDate != null ? importDateFormat.format(importDate) : "");
        } else {
            // The location, or the no-location text, prefixes the player line and is followed by "
            // - ".
            String locationString = (playLocation == null ? activity.getString(R.string.no_location) : playLocation.getName()) + " - ";
            float horizontalMargin = activity.getResources().getDimension(R.dimen.plays_list_horizontal_margin);
            // Width left for the player line: with a 1080 px screen and a 16 px margin this is
            // 1080 - 32 = 1048 px.
            float available = metrics.widthPixels - horizontalMargin * 2.0f;
            boolean showPlaceholders = AppUtils.getSharedPreferences(activity).getBoolean("ShowNewAndStartInPlays", false);
            String s = AppUtils.playerListHtml(
                activity, playerScores, true, showPlaceholders, false, available, locationString, false, play.isNoWinLose()
            );
            // The player line is HTML with inline icons drawn at size 15.
            h.mLastPlayView.setText(Html.fromHtml(s, new AppUtils.ImageGetter(activity, 15), null));
            h.mStatusView.setText("");
            Date playDate = play.getPlayDateTime();
            java.text.DateFormat shortDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
            // Day abbreviation in the default locale, with the long date next to it.
            h.mDayOfWeek.setText(new SimpleDateFormat("EEE", Locale.getDefault()).format(playDate));
            h.mDate.setText(shortDateFormat.format(playDate));
        }

        if (enableAvatars) {
            // Removes the icons left from the previous play before new ones are added.
            h.playerIconsView.removeAllViews();

            if (avatarDisplayMode == 1) {
                // No avatars
            } else {
                // Show avatars
                boolean ignored = play.getIgnoreStats();
                // Mode 0 keeps only winners; any other mode except 1 shows every player.
                boolean onlyWinners = avatarDisplayMode == 0;
                h.playerIconsView.setAlpha(ignored ? 0.4f : 1.0f);
                float horizontalOffset = 0;
                // Avatars are 32 dp, and the step between them shrinks as the player count grows,
                // so more players overlap more: up to 3 players step 24 dp, up to 6 step about
                // 21.3 dp, more step 16 dp.
                float avatarSize = 32;
                float maxSize;
                if (playerScores.size() <= 3) {
                    maxSize = avatarSize / 4.0f * 3.0f;
                } else if (playerScores.size() <= 6) {
                    maxSize = avatarSize / 3.0f * 2.0f;
                } else {
                    maxSize = avatarSize / 2.0f;
                }
                boolean foundWinner = false;
                for (Play.PlayerScore score : playerScores) {
                    boolean hasWin = score.getWin();
                    if (!hasWin && onlyWinners) {
                        continue;
                    }
                    if (hasWin) {
                        foundWinner = true;
                    }
                    Player player = score.getPlayer();
                    // A player counts as anonymous when missing or when the anonymous flag is
                    // true; a null flag counts as not anonymous.
                    boolean anon = player == null || player.getAnonymous() != null && player.getAnonymous();
                    Object npcMetaData = player == null ? null : AppUtils.valueForKeyInMetaData("isNpc", player.getMetaData());
                    // Only an Integer value of 1 under isNpc marks a computer player.
                    boolean isNPC = npcMetaData instanceof Integer && (Integer) npcMetaData == 1;
                    Avatar avatar = Avatar.forPlayer(player, anon, isNPC);
                    // A player bitmap is fetched only when Avatar.hasAvatar is false; if none is
                    // found, the drawn avatar is used as well.
                    Bitmap avatarImage = Avatar.hasAvatar(player) ? null : imageCache.getPlayerImage(activity, player);
                    if (avatarImage == null) {
                        FrameLayout layout = (FrameLayout) LayoutInflater.from(h.playerIconsView.getContext())
                            .inflate(R.layout.fragment_avatar, h.playerIconsView, false);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
                        layoutParams.leftMargin = (int) horizontalOffset;
                        // Adding at index 0 puts each later icon under the earlier ones, so the
                        // first player in the sorted list stays on top.
                        h.playerIconsView.addView(layout, 0);
                        AvatarHelper.drawAvatar(
                            activity, imageCache, avatar, (int) avatarSize, layout, false, true, player == null ? null : player.getUuid()
                        );
                        horizontalOffset += maxSize * densityMultiplier;
                    } else {
                        ImageView imageView = new ImageView(h.playerIconsView.getContext());
                        h.playerIconsView.addView(imageView, 0);
                        // addView without parameters gives the child default FrameLayout
                        // parameters, so this cast holds, and the values set below take effect at
                        // the next layout.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.leftMargin = (int) horizontalOffset;
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        layoutParams.width = (int) (29 * densityMultiplier);
                        layoutParams.height = (int) (29 * densityMultiplier);
                        RoundImage rounded = new RoundImage(avatarImage);
                        rounded.setBorderColor(
                            ContextCompat.getColor(activity, R.color.colorPrimary)
                        );
                        rounded.setBorderWidth(1);
                        imageView.setImageDrawable(rounded);
                        // Bitmap avatars step 3 dp less than drawn ones: with up to 3 players, 21
                        // dp instead of 24 dp.
                        horizontalOffset += (maxSize - 3) * densityMultiplier;
                    }
                }
                // In winners-only mode, a play with no winner that is not a no-win play shows the
                // game image at the next offset instead of an avatar.
                if (!foundWinner && onlyWinners && !play.isNoWinLose()) {
                    ImageView imageView = new ImageView(h.playerIconsView.getContext());
                    h.playerIconsView.addView(imageView, 0);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.leftMargin = (int) horizontalOffset;
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    layoutParams.width = (int) (29 * densityMultiplier);
                    layoutParams.height = (int) (29 * densityMultiplier);
                    AppUtils.getBgsImagesHandler(activity).displayImageForPlay(play, imageView, 96, null);

                }
            }
        }

        // Resets the background first, because a reused row may still show the selected grey.
        h.playBaseView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.background)));
        final boolean isEditing = isEditing();
        // In editing mode the row shows its selection state, hides the image marker and the
        // avatars, and indents the select button.
        if (isEditing) {
            if (getEditingItems().contains(play)) {
                h.playBaseView.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorSelectionLightGrey)));
                h.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_on));
            } else {
                h.selectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.selection_off));
            }
            h.mHasImages.setVisibility(View.GONE);
            h.playerIconsView.setVisibility(View.GONE);
            MultipleSelectableRecyclerViewAdapter.setIndentWithAnimation(h.selectButton, true, densityMultiplier, indentAnimationsDone);
            // A touch down on the handle drops any stale snapshot and asks the fragment to start a
            // drag; returning false lets the touch reach other handlers.
            h.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = MotionEventCompat.getActionMasked(event);
                    if (action == MotionEvent.ACTION_DOWN) {
                        mPlaysBeforeMoving = null;
                        if (mCallingFragment != null) {
                            mCallingFragment.startReorderDrag(holder);
                        }
                    }
                    return false;
                }
            });
        } else {
            h.playerIconsView.setVisibility(View.VISIBLE);
            boolean showHasImagesBgStatsUI = AppUtils.getSharedPreferenceBool(activity, "BggMarkPlaysHavingImages", true);
            // The has-images marker appears only when avatars are not shown, the preference is on
            // and the play has images.
            h.mHasImages.setVisibility(
                    showHasImagesBgStatsUI && (!enableAvatars || avatarDisplayMode == 1) && !play.getPlayImages().isEmpty() ? View.VISIBLE : View.GONE
            );
            MultipleSelectableRecyclerViewAdapter.setIndentWithAnimation(h.selectButton, false, densityMultiplier, indentAnimationsDone);
        }
        boolean allowReorderHandle = isEditing && allowReordering;
        // Width greater than 0 means the handle is showing; the width is changed only when that
        // differs from whether it should show.
        if (allowReorderHandle != h.mDragHandle.getWidth() > 0) {
            // Adjust width of drag handle:
            if (indentAnimationsDone) {
                ViewGroup.LayoutParams params = h.mDragHandle.getLayoutParams();
                params.width = (int) ((isEditing ? 50 : 0) * densityMultiplier);
                h.mDragHandle.setLayoutParams(params);
            } else {
                // The width grows from 0 to 50 dp over 300 ms, matching the window set by
                // setEditing, or shrinks when editing is turning off.
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (!isEditing) {
                            interpolatedTime = 1.0f - interpolatedTime;
                        }
                        ViewGroup.LayoutParams params = h.mDragHandle.getLayoutParams();
                        params.width = (int) (densityMultiplier * 50 * interpolatedTime);
                        h.mDragHandle.setLayoutParams(params);
                    }
                };
                a.setDuration(300);
                h.mDragHandle.startAnimation(a);
            }
        }

        // The sync marker is off by default; when on, a play without a BGG id gets the unsynced
        // circle, one changed since the last sync gets the updated circle, and the rest stay
        // INVISIBLE so the space is kept.
        boolean showBgStatsUI = AppUtils.getSharedPreferenceBool(activity, "BggMarkUnsyncedInLists", false);
        if (showBgStatsUI) {
            h.mBggStatus.setVisibility(View.VISIBLE);
            if (play.getBggId() == null || play.getBggId() < 1) {
                h.mBggStatus.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_play_bgg_unsynced));
            } else if (play.isModifiedSinceLastBggSync()) {
                h.mBggStatus.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_play_bgg_updated));
            } else {
                h.mBggStatus.setVisibility(View.INVISIBLE);
            }
        } else {
            h.mBggStatus.setVisibility(View.INVISIBLE);
        }

        h.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens on click when no listener was given.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    if (isEditing()) {
                        // In editing mode a click toggles the play in the selection, reports the
                        // change to the fragment and rebinds every row.
                        if (getEditingItems().contains(play)) {
                            getEditingItems().remove(play);
                        } else {
                            getEditingItems().add(play);
                        }
                        if (mCallingFragment != null) {
                            mCallingFragment.editSelectionChanged(getEditingItems());
                        }
                        notifyDataSetChanged();
                    } else {
                        // Outside editing mode the click forwards the bound play and its current
                        // adapter position with the VIEW action.
                        mListener.onPlaysFragmentInteraction(h.mItem, false, AppUtils.NavigationAction.VIEW, mCallingFragment, h.getAdapterPosition());
                    }
                }
            }
        });
        if (isEditing) {
            // Clears the long-click handler a reused row may still carry from a bind outside
            // editing mode.
            h.mView.setOnLongClickListener(null);
        } else {
            // A long click outside editing mode switches editing on and toggles this play in the
            // selection. Returning true consumes the long click, so no click follows on release.
            h.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Haptic feedback confirms that the long press was taken.
                    AppUtils.provideHapticFeedback(v, false);

                    if (!isEditing()) {
                        setEditing(true);
                    }
                    if (getEditingItems().contains(play)) {
                        getEditingItems().remove(play);
                    } else {
                        getEditingItems().add(play);
                    }
                    if (mCallingFragment != null) {
                        mCallingFragment.editSelectionChanged(getEditingItems());
                    }
                    notifyDataSetChanged();
                    return true;
                }
            });
        }
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout for each of the three view types; any other type throws.
        if (viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_empty, parent, false);
            return new EmptyViewHolder(view);
        } else if (viewType == TYPE_ITEM_WITH_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_play_with_header, parent, false);
            return new ItemWithHeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_play, parent, false);
            return new ItemViewHolder(view);
        }
        throw new RuntimeException("there is not type that matches the type " + viewType);

    }

    @Override
    public void selectAll() {
        if (!isEditing()) {
            return;
        }
        getEditingItems().clear();
        getEditingItems().addAll(mPlays);
        if (mCallingFragment != null) {
            mCallingFragment.editSelectionChanged(getEditingItems());
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection with plays that are not yet posted or were changed since the last
     * sync, without checking editing mode. Plays whose game has no BGG id of at least 1 are
     * skipped, because they could not be posted.
     */
    public void selectAllUnpostedPlays() {
        getEditingItems().clear();
        ArrayList<Play> filteredPlays = new ArrayList<>();
        for (Play p: mPlays) {
            if (p.getPlayedGame() == null || p.getPlayedGame().getBggId() == null || p.getPlayedGame().getBggId() < 1) {
                continue;
            }
            // Example: a play with BGG id 0 is selected, as is one with id 5 that was changed
            // after its last sync; one with id 5 and no changes is not.
            if (p.getBggId() == null || p.getBggId() < 1 || p.isModifiedSinceLastBggSync()) {
                filteredPlays.add(p);
            }
        }
        getEditingItems().addAll(filteredPlays);
        if (mCallingFragment != null) {
            mCallingFragment.editSelectionChanged(getEditingItems());
        }
        notifyDataSetChanged();
    }

    @Override
    public void selectNone() {
        if (!isEditing()) {
            return;
        }
        getEditingItems().clear();
        if (mCallingFragment != null) {
            mCallingFragment.editSelectionChanged(getEditingItems());
        }
        notifyDataSetChanged();
    }

    @Override
	public void setEditing(boolean editing) {
	    if (!editing) {
            getEditingItems().clear();
	    }
        // Opens a 300 ms window in which binds animate indents and handles, then posts a task on
        // this thread's looper to close it; the full rebind below starts those animations.
        indentAnimationsDone = false;
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                indentAnimationsDone = true;
            }
        }, 300);
        notifyDataSetChanged();
	}

	/**
	 * Replaces the list; dropping the snapshot makes headers follow the new list at once.
	 */
	public void setPlays(ArrayList<Play> plays) {
		this.mPlays = plays;
        mPlaysBeforeMoving = null;
        notifyDataSetChanged();
	}

	public void update() { // Something might have changed in the settings
        // Re-reads the settings that are cached in fields; the other preferences are read on every
        // bind, and the rebind below applies both.
        this.avatarDisplayMode = AppUtils.getSharedPreferenceInt(activity, "playsListAvatarDisplayMode", 0);
        this.taggingActive = AppUtils.hasTagging(activity);
        this.playTaggingActive = true;
        notifyDataSetChanged();
    }
}
