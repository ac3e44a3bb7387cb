/*
 * Shows a log of collection sync changes as RecyclerView rows, one per log entry, each holding its
 * text fields, a before and an after status view, and version labels. onCreateViewHolder inflates
 * the single row layout, and the holder looks up every child view once. onBindViewHolder then
 * fills those views from the entry at that position. It shows dates in the device's short style,
 * gets the change summary from SyncChangesLogFragment, and rebuilds the old and new collection
 * status from each entry's stored status bitmap and wishlist value. setData replaces the backing
 * list and redraws every row.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.CollectionSyncLogEntry;
import nl.pelnotia.boardgamestats.fragments.SyncChangesLogFragment;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

public class MySyncChangesLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity mActivity;
    /**
     * Read directly by getItemCount and getItemAtIndex, so it must not be null by the time the
     * RecyclerView asks for a count, because size() would throw.
     */
    private List<CollectionSyncLogEntry> logEntries;

    private DateFormat collectionItemDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Built with the default locale current when the adapter is created, so sync dates follow the
     * user's short date-and-time style.
     */
    private DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public MySyncChangesLogAdapter(Activity activity, List<CollectionSyncLogEntry> logEntries) {
        mActivity = activity;
        this.logEntries = logEntries;
    }

    /**
     * The only row type; onCreateViewHolder rejects any other value, so a new row kind needs a
     * constant here and a branch there.
     */
    private static int TYPE_ITEM = 1;

    private void displayCollectionStatus(CollectionStatus status, BGSCollectionStatusView statusView) {
        // Both the old and the new status view go through this one call with the same fixed
        // arguments, so a change to any constant changes both sides of every row.
        CollectionStatus.displayCollectionStatus(status, statusView, false, false, null, 0, 0, 18, 3, false, false);
    }


    @Override
    public int getItemViewType(int position) {
            // Every row is a log entry, so the type does not depend on the position.
            return TYPE_ITEM;

    }

    public CollectionSyncLogEntry getItemAtIndex(int position) {
        return logEntries.get(position);
    }

    @Override
    public int getItemCount() {
        return logEntries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LogEntryViewHolder) {
            LogEntryViewHolder logEntryViewHolder = (LogEntryViewHolder) holder;
            CollectionSyncLogEntry logEntry = getItemAtIndex(position);
            // A null entry skips binding completely, so a recycled holder keeps the text of
            // whatever entry it showed before.
            if (logEntry != null) {
                logEntryViewHolder.mGameName.setText(logEntry.getGameName());
                // Both ids get a leading '#', so a game id of 123 shows as "#123".
                logEntryViewHolder.mGameBggId.setText("#" + logEntry.getBggGameId());
                logEntryViewHolder.mCollectionBggId.setText("#" + logEntry.getBggCollectionId());
                logEntryViewHolder.mSyncDateLabel.setText(shortDateTimeFormat.format(logEntry.getSyncDate()));

                // The change summary comes from SyncChangesLogFragment using the activity for
                // resources, which keeps this wording in one place for the fragment and the rows.
                logEntryViewHolder.mChangedLabel.setText(SyncChangesLogFragment.updateTextForEntry(mActivity, logEntry));

                logEntryViewHolder.mOldDateLabel.setText(shortDateTimeFormat.format(logEntry.getOldLastModificationDate()));
                // The "new" side uses the sync date as its timestamp, while the old side uses the
                // entry's previous last-modification date.
                logEntryViewHolder.mNewDateLabel.setText(shortDateTimeFormat.format(logEntry.getSyncDate()));

                // The status is rebuilt for each bind from the raw bitmap and wishlist values;
                // nothing is cached between rows.
                CollectionStatus oldStatus = CollectionStatus.instanceFromBitmapAndWishlist(logEntry.getOldStatus(), logEntry.getOldWishlistStatus());
                CollectionStatus newStatus = CollectionStatus.instanceFromBitmapAndWishlist(logEntry.getNewStatus(), logEntry.getNewWishlistStatus());

                displayCollectionStatus(oldStatus, logEntryViewHolder.mOldCollectionStatusView);
                displayCollectionStatus(newStatus, logEntryViewHolder.mNewCollectionStatusView);

                logEntryViewHolder.mOldVersionLabel.setText(logEntry.getOldVersionName());
                logEntryViewHolder.mNewVersionLabel.setText(logEntry.getNewVersionName());

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sync_changes_log_item, parent, false);
            return new LogEntryViewHolder(view);
        } else {
            // Fails fast on an unknown view type rather than returning a holder that
            // onBindViewHolder would silently ignore.
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    /**
     * Wipes the old data and inserts new data. Afterwards it will also refresh all views.
     *
     * @param newData the new data to set.
     */
    public void setData(List<CollectionSyncLogEntry> newData) {
        this.logEntries = newData;
        // There is no diffing, so every visible row is rebound from the new list.
        notifyDataSetChanged();
    }

    /**
     * Each child view is looked up once per inflated row, so rebinding a recycled row costs no
     * tree searches.
     */
    public class LogEntryViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mGameBggId;
        public final TextView mCollectionBggId;
        public final TextView mGameName;
        public final TextView mChangedLabel;
        public final TextView mSyncDateLabel;
        public final ImageView mDirectionImage;
        public final View mOldBlock;
        public final TextView mOldDateLabel;
        public final TextView mOldVersionLabel;
        public final BGSCollectionStatusView mOldCollectionStatusView;
        public final View mNewBlock;
        public final TextView mNewDateLabel;
        public final TextView mNewVersionLabel;
        public final BGSCollectionStatusView mNewCollectionStatusView;

        public LogEntryViewHolder(View view) {

            super(view);
            mView = view;
            mGameBggId = (TextView) mView.findViewById(R.id.gameBggID);
            mCollectionBggId = (TextView) mView.findViewById(R.id.collectionBggID);
            mGameName = (TextView) mView.findViewById(R.id.gameName);
            mChangedLabel = (TextView) mView.findViewById(R.id.changedLabel);
            mSyncDateLabel = (TextView) mView.findViewById(R.id.syncDateLabel);

            mDirectionImage = (ImageView) mView.findViewById(R.id.directionImage);

            // Old
            mOldBlock = mView.findViewById(R.id.oldBlock);
            mOldDateLabel = (TextView) mView.findViewById(R.id.oldDateLabel);
            mOldVersionLabel = (TextView) mView.findViewById(R.id.oldVersionLabel);
            mOldCollectionStatusView = (BGSCollectionStatusView) mView.findViewById(R.id.oldCollectionStatusView);

            // New
            mNewBlock = mView.findViewById(R.id.newBlock);
            mNewDateLabel = (TextView) mView.findViewById(R.id.newDateLabel);
            mNewVersionLabel = (TextView) mView.findViewById(R.id.newVersionLabel);
            mNewCollectionStatusView = (BGSCollectionStatusView) mView.findViewById(R.id.newCollectionStatusView);
        }

        @Override
        public String toString() {
            return super.toString() + " 'DiffViewHolder'";
        }
    }
}
