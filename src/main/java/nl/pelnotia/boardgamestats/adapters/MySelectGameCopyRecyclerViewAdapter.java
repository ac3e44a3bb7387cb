/*
 * Shows game copies in a selectable list, drawing each copy's name, version, collection status and
 * image. Selection, filtering and header handling come from SelectableRecyclerViewAdapter, which
 * calls back into the hooks overridden here: the empty-state texts, item view creation, header
 * details, the sort button and per-item binding. The header shows how many copies match against
 * the total. It also offers a button that opens the collection editor for the game of a hosting
 * SelectGameCopyFragment. Sorting controls are hidden.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.fragments.SelectGameCopyFragment;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

public class MySelectGameCopyRecyclerViewAdapter extends SelectableRecyclerViewAdapter {

    /**
     * Fixes the item class to GameCopy and forwards every other argument to the base class
     * unchanged.
     */
    public MySelectGameCopyRecyclerViewAdapter(Activity activity, ArrayList<? extends DataClass> items, SelectableListFragment.OnSelectableListFragmentInteractionListener listener, SelectableListFragment selectableListFragment, boolean isFilter, ArrayList<Long> selectedObjectIDs, boolean singularSelection, boolean includeSortingOptions) {
        super(activity, items, GameCopy.class, listener, selectableListFragment, isFilter, selectedObjectIDs, singularSelection, includeSortingOptions);
    }

    @Override
    protected String getEmptyTitle() {
        // In filter mode an empty list means nothing to choose from; otherwise no copies have been
        // added yet.
        return mIsFilter ? activity.getString(R.string.no_game_copies_to_select_from) : activity.getString(R.string.no_game_copies_added_yet);
    }

    @Override
    protected String getEmptyText() {
        return activity.getString(R.string.add_a_game_copy_with_the_plus_button);
    }

    @Override
    public int getItemCount() {
        // Adds nothing to the base class count.
        return super.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            // Only view type TYPE_ITEM is inflated here; any other type throws.
            case TYPE_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_copy, parent, false);
                return new CollectionItemViewHolder(view);
            default:
                throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    @Override
    void setHeaderViewDetails(HeaderViewHolder headerHolder) {
        // Total counts all copies, and current counts the name-filtered list only while nameFilter
        // is set; e.g. 2 of 7 matching picks the count-of-count plural string, while 1 copy with
        // no filter picks the singular plain count.
        int totalCount = mValues.size();
        int currentCount = (nameFilter == null ? mValues : mValuesFilteredOnName).size();
        if (totalCount == currentCount) {
            headerHolder.mItemCount.setText(String.format(activity.getString(totalCount == 1 ? R.string.label_count_game_copy_singular : R.string.label_count_game_copy_plural), totalCount));
        } else {
            headerHolder.mItemCount.setText(String.format(activity.getString(totalCount == 1 ? R.string.label_count_of_count_game_copy_singular : R.string.label_count_of_count_game_copy_plural), currentCount, totalCount));
        }
        // actionButton may be absent from the header layout, so it is checked before use.
        if (headerHolder.actionButton != null) {
            headerHolder.actionButton.setVisibility(View.VISIBLE);
            headerHolder.actionButton.setText(R.string.edit_collection_button);
            headerHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button acts only when the host is a SelectGameCopyFragment that has a
                    // game; otherwise the click does nothing.
                    if (mSelectableListFragment instanceof SelectGameCopyFragment) {
                        Game game = ((SelectGameCopyFragment) mSelectableListFragment).getGame();
                        if (game != null) {
                            // Starts EditActivity with extras naming the fragment to show, the
                            // collection editor, and the id of the game whose collection it edits.
                            Intent childIntent = new Intent(activity, EditActivity.class);
                            Bundle extras = new Bundle();
                            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_COLLECTION);
                            extras.putLong("gameId", game.getId());
                            childIntent.putExtras(extras);
                            activity.startActivity(childIntent);
                        }
                    }
                }
            });
        }
    }

    @Override
    void setSortButton(HeaderViewHolder headerViewHolder) {
        // INVISIBLE rather than GONE keeps the space of the sort controls, so the header layout
        // doesn't shift.
        if (headerViewHolder.sortButtonLayout != null) {
            headerViewHolder.sortButtonLayout.setVisibility(View.INVISIBLE);
        }
        if (headerViewHolder.sortDropwdownImage != null) {
            headerViewHolder.sortDropwdownImage.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    void setItemViewDetails(ItemViewHolder holder, DataClass dataClass, boolean selected) {
        CollectionItemViewHolder collectionItemViewHolder = (CollectionItemViewHolder) holder;
        GameCopy gameCopy = (GameCopy) collectionItemViewHolder.mItem;
        // A copy-specific game name wins; if it is empty, the linked game's name is shown.
        collectionItemViewHolder.mGameCopyName.setText(AppUtils.isEmpty(gameCopy.getGameName()) ? gameCopy.getGame().getName() : gameCopy.getGameName());
        if (AppUtils.isEmpty(gameCopy.getVersionName())) {
            collectionItemViewHolder.mVersionName.setText(activity.getString(R.string.no_specific_version_set));
            // Italic marks the placeholder text; the else branch needs Typeface.create with NORMAL
            // to clear it on a recycled holder, since setTypeface with an already italic typeface
            // and style NORMAL keeps the italics.
            collectionItemViewHolder.mVersionName.setTypeface(collectionItemViewHolder.mVersionName.getTypeface(), Typeface.ITALIC);
        } else {
            collectionItemViewHolder.mVersionName.setText(gameCopy.getVersionName());
            collectionItemViewHolder.mVersionName.setTypeface(Typeface.create(collectionItemViewHolder.mVersionName.getTypeface(), Typeface.NORMAL));
        }

        // Draws the copy's collection status into the row's status view, with the no-status string
        // as the fallback text.
        CollectionStatus.displayCollectionStatus(
                gameCopy.getCollectionStatus(),
                collectionItemViewHolder.collectionStatusView,
                true,
                true,
                activity.getString(R.string.no_status_set),
                0,
                0,
                18,
                3,
                false,
                false
        );
        // The copy's image is loaded through the app's shared images handler at size 120.
        AppUtils.getBgsImagesHandler(activity).displayImageForGameCopy(gameCopy, collectionItemViewHolder.mGameCopyImage, 120, null);
    }

    /**
     * Holds the row views looked up once at creation; the bound GameCopy comes from the base
     * holder's mItem.
     */
    public class CollectionItemViewHolder extends SelectableRecyclerViewAdapter.ItemViewHolder {

        public final View mView;
        public final ImageView mGameCopyImage;
        public final TextView mGameCopyName;
        public final TextView mVersionName;
        public final BGSCollectionStatusView collectionStatusView;

        public CollectionItemViewHolder(View view) {
            super(view);
            mView = view;
            mGameCopyImage = (ImageView) view.findViewById(R.id.gameCopyImage);
            mGameCopyName = (TextView) view.findViewById(R.id.gameCopyName);
            mVersionName = (TextView) view.findViewById(R.id.versionName);
            collectionStatusView = (BGSCollectionStatusView) view.findViewById(R.id.collectionStatusView);
        }

        @Override
        public String toString() {
            return super.toString() + " 'CollectionItemViewHolder'";
        }
    }
}
