/*
 * Builds the RecyclerView list for the sync-changes screen: row 0 is a header with an explanation
 * text and change-type tabs, and each later row shows one CollectionSyncDiff as a BGG side and an
 * app side. The owning fragment supplies the header text, the tab labels and each row's change
 * label, and it receives tab selections. Binding fills each side from the diff's BGGCollectionItem
 * or GameCopy, or blanks it when that side is absent. It then picks the arrow and highlight from
 * the diff status. Tapping a side opens an alert listing that side's full field values, and
 * setData swaps in a new diff list and rebinds every row.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.fragments.SyncChangesListFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

public class MySyncChangesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder: 0 is the
     * header at position 0, and 1 is every diff row after it.
     */
    private static int TYPE_ITEM = 1;
    private static int TYPE_HEADER = 0;

    private final SyncChangesListFragment syncChangesListFragment;
    /**
     * Diffs shown below the header, held by reference and replaced whole by setData. Adapter
     * position p maps to index p - 1.
     */
    private List<CollectionSyncDiff> diffs;
    private BGGCollectionSyncer collectionSyncer;
    /**
     * Time of the last check for collection changes on BGG, read once in the constructor. It stays
     * null when the preference is missing or not positive, and then rows with a BGG collection id
     * but no BGG item get an empty date text.
     */
    private Date lastCollectionCheckChangesOnBggDate;
    /**
     * Parses the lastModified string of collection items without XML thing properties. The fixed
     * US locale keeps parsing independent of the device language.
     */
    private DateFormat collectionItemDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Both short formats use the device's default locale. Dates read through the syncer and app
     * modification times show date and time, while parsed lastModified strings show the date only.
     */
    private DateFormat shortDateTimeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
    private DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
    private final Activity mActivity;

    /**
     * Captures the activity for resources and alerts, the fragment that owns tab and label logic,
     * and the initial diff list. The items list is kept as given and not copied, so the caller
     * should replace it through setData rather than mutate it.
     */
    public MySyncChangesListAdapter(Activity activity, SyncChangesListFragment fragment, List<CollectionSyncDiff> items) {
        mActivity = activity;
        diffs = items;
        syncChangesListFragment = fragment;
        collectionSyncer = AppUtils.getBggCollectionSyncer();
        // A default of 0 means the preference was never set. Only a positive value becomes a Date,
        // so 0 leaves the field null.
        long millis = AppUtils.getSharedPreferenceLong(mActivity, "LastCollectionCheckChangesOnBggDate", 0L);
        if (millis > 0) {
            lastCollectionCheckChangesOnBggDate = new Date(millis);
        }
    }

    /**
     * Converts an adapter position to a list index, so position 1 returns diffs.get(0). Position 0
     * is the header and must not be passed, because it would ask for index -1.
     */
    public CollectionSyncDiff getItemAtIndex(int position) {
        return diffs.get(position - 1); // - 1 because of header at position 0
    }

    /**
     * Holds the header's explanation text and the tab strip the user picks a change type from. A
     * header holder is only created for view type TYPE_HEADER.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mListExplanation;
        public final TabLayout mUpdateTypeTabLayout;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mListExplanation = view.findViewById(R.id.listExplanation);
            mUpdateTypeTabLayout = view.findViewById(R.id.updateTypeTabLayout);
        }

        @Override
        public String toString() {
            return super.toString() + " 'HeaderViewHolder'";
        }
    }

    /**
     * Caches every view of one diff row. The app block and the BGG block each have their own date,
     * change, version, status and collection-id views, so binding can fill or blank the two sides
     * separately.
     */
    public class DiffViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mChangeType;
        public final TextView mGameBggId;
        public final TextView mGameName;
        public final ImageView mDirectionImage;
        public final View mAppBlock;
        public final TextView mAppDateLabel;
        public final TextView mAppChangedLabel;
        public final TextView mAppVersionLabel;
        public final TextView mAppCollectionStatusLabel;
        public final BGSCollectionStatusView mAppCollectionStatusView;
        public final TextView mAppCollectionId;
        public final View mBggBlock;
        public final TextView mBggDateLabel;
        public final TextView mBggChangedLabel;
        public final TextView mBggVersionLabel;
        public final TextView mBggCollectionStatusLabel;
        public final BGSCollectionStatusView mBggCollectionStatusView;
        public final TextView mBggCollectionId;

        public DiffViewHolder(View view) {
            super(view);
            mView = view;
            mChangeType = view.findViewById(R.id.changeTypeView);
            mGameBggId = view.findViewById(R.id.gameBggID);
            mGameName = view.findViewById(R.id.gameName);
            mDirectionImage = view.findViewById(R.id.directionImage);
            mAppBlock = view.findViewById(R.id.appBlock);
            mAppDateLabel = view.findViewById(R.id.appDateLabel);
            mAppChangedLabel = view.findViewById(R.id.appChangedLabel);
            mAppVersionLabel = view.findViewById(R.id.appVersionLabel);
            mAppCollectionStatusLabel = view.findViewById(R.id.appCollectionStatusLabel);
            mAppCollectionStatusView = view.findViewById(R.id.appCollectionStatusView);
            mAppCollectionId = view.findViewById(R.id.appCollectionID);
            mBggBlock = view.findViewById(R.id.bggBlock);
            mBggDateLabel = view.findViewById(R.id.bggDateLabel);
            mBggChangedLabel = view.findViewById(R.id.bggChangedLabel);
            mBggVersionLabel = view.findViewById(R.id.bggVersionLabel);
            mBggCollectionStatusLabel = view.findViewById(R.id.bggCollectionStatusLabel);
            mBggCollectionStatusView = view.findViewById(R.id.bggCollectionStatusView);
            mBggCollectionId = view.findViewById(R.id.bggCollectionID);
        }

        @Override
        public String toString() {
            return super.toString() + " 'DiffViewHolder'";
        }
    }

    /**
     * Inflates the header layout for type 0 and the item layout for type 1, with attachToRoot
     * false so the RecyclerView attaches the view itself. Any other type code fails fast.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_sync_changes_header, parent, false);
            return new HeaderViewHolder(view);
        }
        // Only getItemViewType produces view types, and it returns 0 or 1, so this exception marks
        // a code mismatch rather than a data problem.
        if (viewType != TYPE_ITEM) {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sync_changes_item, parent, false);
        return new DiffViewHolder(view);
    }

    /**
     * Only position 0 is the header. With an empty diff list the adapter still has one row, and
     * that row is the header.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * The extra one is the header row, so three diffs give a count of four and an empty list gives
     * one.
     */
    @Override
    public int getItemCount() {
        return diffs.size() + 1;
    }

    /**
     * Header holders get the fragment's explanation and, once, the change-type tabs. Diff holders
     * are refilled from scratch on every bind, because holders are reused across positions: each
     * side either shows values or is blanked, and the direction image is reset before it is set
     * again.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Asked on every header bind, so after setData triggers a full rebind the header text
            // follows whatever the fragment now reports.
            int explanationResId =  syncChangesListFragment.getExplanationResId();
            headerViewHolder.mListExplanation.setText(explanationResId);
            // Tabs and the selection listener are added only while the strip holds a single tab.
            // After the fragment's change types have been appended the count is above one, so
            // rebinding the same header does not duplicate tabs or listeners.
            if (headerViewHolder.mUpdateTypeTabLayout.getTabCount() == 1) {
                for (String changeType : syncChangesListFragment.getChangeTypes()) {
                    TabLayout.Tab tab = headerViewHolder.mUpdateTypeTabLayout.newTab();
                    tab.setText(changeType);
                    headerViewHolder.mUpdateTypeTabLayout.addTab(tab);
                }
                headerViewHolder.mUpdateTypeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Passes the tab's label text back to the fragment, so the labels added
                        // above must be the exact strings selectChangeType expects.
                        syncChangesListFragment.selectChangeType(tab.getText().toString());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
            }
        } else if (holder instanceof  DiffViewHolder) {
            final DiffViewHolder diffViewHolder = (DiffViewHolder) holder;

            // The position is already known to be at least 1 here, because holders of this type
            // are only created for positions other than 0.
            final CollectionSyncDiff diff = getItemAtIndex(position);
            // A null entry in the list leaves the row with whatever the reused holder showed
            // before.
            if (diff == null) {
                return;
            }

            diffViewHolder.mChangeType.setText(syncChangesListFragment.changeLabelForDiff(diff));

            final BGGCollectionItem collectionItem = diff.getCollectionItem();
            final GameCopy gameCopy = diff.getGameCopy();
            // True for the three statuses where the app's copy is the side that changed. It tells
            // the diff which side to compare from when it computes the kind of difference.
            boolean gameCopyIsNewer = diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer ||
                    diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy ||
                    diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted;
            // One difference value is computed per row and shared by both sides. Each side then
            // renders it with its own source for comments and ratings, via the flag passed to
            // differenceStringForDiff.
            CollectionSyncDiff.Difference difference = diff.gameCopyAndCollectionItemDifference(gameCopyIsNewer);

            // Listeners are set on every bind and capture this row's diff, so a reused holder
            // opens the alert for the diff it currently shows.
            diffViewHolder.mBggBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemTapped(diff, "bgg");
                }
            });
            diffViewHolder.mAppBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemTapped(diff, "app");
                }
            });

            // BGG side first. When a GameCopy exists, the app side below overwrites the game name,
            // so the app's name wins over the BGG item's name.
            if (collectionItem != null) {
                // fill out BGG
                diffViewHolder.mGameName.setText(collectionItem.getName());
                diffViewHolder.mGameBggId.setText("#" + collectionItem.getBggId());
                // Version label choice: if the game copy's game has the same name as the BGG item,
                // the normal version name is shown. Otherwise a null version name falls back to
                // the item's own name, for example showing the game name when BGG lists no
                // version. Any other case shows the normal version name.
                if (gameCopy != null && collectionItem.getName().equals(gameCopy.getGame().getName())) {
                    diffViewHolder.mBggVersionLabel.setText(collectionItem.getNormalVersionName());
                } else if (collectionItem.getVersionName() == null) {
                    diffViewHolder.mBggVersionLabel.setText(collectionItem.getName());
                } else {
                    diffViewHolder.mBggVersionLabel.setText(collectionItem.getNormalVersionName());
                }
                // An empty result, from any branch, becomes the no-specific-version text in dark
                // grey. The colour is set in both branches so a reused holder does not keep the
                // grey from an earlier row.
                if (diffViewHolder.mBggVersionLabel.getText().length() == 0) {
                    diffViewHolder.mBggVersionLabel.setText(R.string.no_specific_version);
                    diffViewHolder.mBggVersionLabel.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGrey));
                } else {
                    diffViewHolder.mBggVersionLabel.setTextColor(ContextCompat.getColor(mActivity, R.color.textColorBlack));
                }
                String collectionStatusString = collectionItem.getCollectionStatus().fullStatusString(mActivity);
                // An empty status string becomes "-" so the label never appears blank when the
                // item exists.
                if (collectionStatusString.length() == 0) {
                    collectionStatusString = "-";
                }
                diffViewHolder.mBggCollectionStatusLabel.setText(collectionStatusString);
                // The date source depends on whether the item carries XML thing properties; see
                // modDateStringForCollectionItem.
                String dateText = modDateStringForCollectionItem(collectionItem);
                diffViewHolder.mBggDateLabel.setText(dateText);
                diffViewHolder.mBggCollectionId.setText("" + collectionItem.getCollectionId());
                displayCollectionStatus(collectionItem.getCollectionStatus(), diffViewHolder.mBggCollectionStatusView);
                // False selects the BGG item as the source for comment and rating values in the
                // change text.
                String changedText = differenceStringForDiff(mActivity, diff, difference, false);
                diffViewHolder.mBggChangedLabel.setText(changedText);
            } else {
                // no BGG
                diffViewHolder.mGameName.setText(gameCopy.getGame().getName());
                // This branch reads the game copy, so each diff is expected to have at least one
                // of the two sides. A missing BGG id shows as "#?".
                Integer bggId = gameCopy.getGame().getBggId();
                diffViewHolder.mGameBggId.setText("#" + (bggId == null ? "?" : "" + bggId));
                diffViewHolder.mBggVersionLabel.setText("");
                diffViewHolder.mBggCollectionStatusLabel.setText("-");
                // A null or zero collection id means the copy was never linked to a BGG collection
                // entry, so no date is shown.
                if (gameCopy.getBggCollectionId() == null || gameCopy.getBggCollectionId() == 0) {
                    diffViewHolder.mBggDateLabel.setText(""); // not synced
                } else {
                    // The copy is linked but BGG no longer returns it, so the label shows the
                    // not-available text with the short date of the last BGG check. It is left
                    // empty if no check time was stored.
                    String dateText = lastCollectionCheckChangesOnBggDate == null ? "" : String.format(mActivity.getString(R.string.n_a_since_x), shortDateFormat.format(lastCollectionCheckChangesOnBggDate));
                    diffViewHolder.mBggDateLabel.setText(dateText);
                }
                diffViewHolder.mBggCollectionId.setText("");
                displayCollectionStatus(null, diffViewHolder.mBggCollectionStatusView);
                diffViewHolder.mBggChangedLabel.setText("");
            }

            if (gameCopy != null) {
                // fill out app
                diffViewHolder.mGameName.setText(gameCopy.getGame().getName());
                // App side. Uses the normal version name, then the same empty-to-grey fallback and
                // colour reset as the BGG label.
                diffViewHolder.mAppVersionLabel.setText(gameCopy.getNormalVersionName());
                if (diffViewHolder.mAppVersionLabel.getText().length() == 0) {
                    diffViewHolder.mAppVersionLabel.setText(R.string.no_specific_version);
                    diffViewHolder.mAppVersionLabel.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGrey));
                } else {
                    diffViewHolder.mAppVersionLabel.setTextColor(ContextCompat.getColor(mActivity, R.color.textColorBlack));
                }
                String collectionStatusString = gameCopy.getCollectionStatus().fullStatusString(mActivity);
                if (collectionStatusString.length() == 0) {
                    collectionStatusString = "-";
                }
                diffViewHolder.mAppCollectionStatusLabel.setText(collectionStatusString);
                // App modification times always show date and time, unlike BGG lastModified
                // strings, which show the date only.
                String dateText = shortDateTimeFormat.format(gameCopy.getModificationDateTime());
                diffViewHolder.mAppDateLabel.setText(dateText);
                // Same unlinked rule as the BGG side: a null or zero collection id shows "-" here.
                if (gameCopy.getBggCollectionId() == null || gameCopy.getBggCollectionId() == 0) {
                    diffViewHolder.mAppCollectionId.setText("-"); // not synced
                } else {
                    diffViewHolder.mAppCollectionId.setText("" + gameCopy.getBggCollectionId());
                }
                displayCollectionStatus(gameCopy.getCollectionStatus(), diffViewHolder.mAppCollectionStatusView);
                String changedText = differenceStringForDiff(mActivity, diff, difference, true);
                diffViewHolder.mAppChangedLabel.setText(changedText);
            } else {
                // no GameCopy
                diffViewHolder.mAppVersionLabel.setText("");
                // With no GameCopy every app field is blanked, and the game name and BGG id keep
                // the values written by the BGG branch.
                diffViewHolder.mAppCollectionStatusLabel.setText("");
                diffViewHolder.mAppDateLabel.setText("");
                diffViewHolder.mAppCollectionId.setText("");
                displayCollectionStatus(null, diffViewHolder.mAppCollectionStatusView);
                diffViewHolder.mAppChangedLabel.setText("");
            }

            // Direction and highlighting
            diffViewHolder.mDirectionImage.setImageDrawable(null);
            // Statuses where BGG changed point the arrow left and highlight the BGG block;
            // app-side statuses point right and highlight the app block. The other block gets the
            // old-change colour.
            if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer ||
                    diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem ||
                    diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted) {
                diffViewHolder.mDirectionImage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_sync_left));
                diffViewHolder.mBggBlock.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.sync_change_new_bg));
                diffViewHolder.mAppBlock.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.syncChangeOld));
            } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy ||
                    diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer ||
                    diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted) {
                diffViewHolder.mDirectionImage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_sync_right));
                diffViewHolder.mBggBlock.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.syncChangeOld));
                diffViewHolder.mAppBlock.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.sync_change_new_bg));
            } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                // No arrow is shown for NoDifference because the image was cleared above, and both
                // blocks get the neutral colour.
                diffViewHolder.mBggBlock.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.syncChangeNoChange));
                diffViewHolder.mAppBlock.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.syncChangeNoChange));
            }
        }
    }

    /**
     * Keeps every status view in this adapter drawn with the same fixed display arguments. A null
     * status is passed when that side is absent.
     */
    private void displayCollectionStatus(CollectionStatus collectionStatus, BGSCollectionStatusView collectionStatusView) {
        CollectionStatus.displayCollectionStatus(collectionStatus, collectionStatusView, false, false, null, 0, 0, 18, 3, false, false);
    }

    /**
     * Maps the difference kind to a label. The flag only matters for Comments and Rating: true
     * reads the app copy's metadata under "PublicComment" or "Rating", and false reads the BGG
     * item. Any value not matched here yields an empty string.
     */
    private String differenceStringForDiff(Activity activity, CollectionSyncDiff diff, CollectionSyncDiff.Difference difference, boolean gameCopyIsNewer) {
        String changedString = "";
        if (difference == CollectionSyncDiff.Difference.None) {
            changedString = activity.getString(R.string.diff_no_difference);
        } else if (difference == CollectionSyncDiff.Difference.Possible) {
            changedString = activity.getString(R.string.diff_uncertain_difference);
        } else if (difference == CollectionSyncDiff.Difference.NewItem) {
            changedString = activity.getString(R.string.diff_new_item);
        } else if (difference == CollectionSyncDiff.Difference.Status) {
            changedString = activity.getString(R.string.diff_collection_status_differs);
        } else if (difference == CollectionSyncDiff.Difference.Version) {
            changedString = activity.getString(R.string.diff_version_differs);
        } else if (difference == CollectionSyncDiff.Difference.PrivateInfo) {
            changedString = activity.getString(R.string.diff_private_info_differs);
        } else if (difference == CollectionSyncDiff.Difference.Comments) {
            // The metadata value is cast to String, so these keys are expected to hold strings in
            // the copy's metadata.
            if (gameCopyIsNewer) {
                changedString = (String) AppUtils.valueForKeyInMetaData("PublicComment", diff.getGameCopy().getMetaData());
            } else {
                changedString = diff.getCollectionItem().getComment();
            }
            // A missing value still produces the label, for example the rating label followed by a
            // single space when no rating is set.
            if (changedString == null) changedString = "";
            changedString = activity.getString(R.string.comments_label) + " " + changedString;
        } else if (difference == CollectionSyncDiff.Difference.Rating) {
            if (gameCopyIsNewer) {
                changedString = (String) AppUtils.valueForKeyInMetaData("Rating", diff.getGameCopy().getMetaData());
            } else {
                changedString = diff.getCollectionItem().getRating();
            }
            if (changedString == null) changedString = "";
            changedString = activity.getString(R.string.rating_label) + " " + changedString;
        } else if (difference == CollectionSyncDiff.Difference.Other) {
            // Other is one shared message covering parts, wishlist and barcode differences,
            // without showing which one changed.
            changedString = activity.getString(R.string.diff_parts_wishlist_or_barcode_differ);
        }
        return changedString;
    }

    /**
     * Replaces the list reference and rebinds every row, header included, since
     * notifyDataSetChanged reports no finer changes.
     */
    public void setData(List<CollectionSyncDiff> updatedDiffs) {
        diffs = updatedDiffs;
        notifyDataSetChanged();
    }

    /**
     * Builds the alert for one side of a row. The type is the literal "bgg" or "app" passed by the
     * block click listeners. When the tapped side is absent, the title uses the other side's name
     * and the message says it does not exist yet.
     */
    private void itemTapped(CollectionSyncDiff diff, String type) {
        String title = null;
        StringBuilder messageString = new StringBuilder();
        // The BGG message always starts with the modified, version and status lines. It always
        // ends with the BGG id, collection id and version id line, whether or not private details
        // follow.
        if ("bgg".equals(type)) {
            if (diff.getCollectionItem() == null) {
                title = String.format(mActivity.getString(R.string.title_bgg_info_for_x), diff.getGameCopy().getGame().getName());
                messageString.append(mActivity.getString(R.string.does_not_exist_yet));
            } else {
                title = String.format(mActivity.getString(R.string.title_bgg_info_for_x), diff.getCollectionItem().getName());
                messageString
                        .append(mActivity.getString(R.string.modified_label)).append(" ")
                        .append(modDateStringForCollectionItem(diff.getCollectionItem()))
                        .append("\n")
                        .append(mActivity.getString(R.string.version_label)).append(" ")
                        .append(notNull(diff.getCollectionItem().getVersionName()))
                        .append("\n")
                        .append(mActivity.getString(R.string.statuses_label)).append(" ")
                        .append(diff.getCollectionItem().getCollectionStatus().fullStatusString(mActivity))
                        .append("\n");
                // Scraped items have no private fields loaded, so an explanation replaces the
                // price, acquisition, inventory, comment and parts lines.
                if (diff.getCollectionItem().isScrapedCollectionItem()) {
                    messageString.append(mActivity.getString(R.string.private_details_are_not_loaded_explanation))
                            .append("\n");
                } else {
                            messageString
                            .append(mActivity.getString(R.string.price_paid_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getPricePaidCurrency())).append(" ")
                                    .append(notNull(diff.getCollectionItem().getPricePaid())).append("\n")
                            .append(mActivity.getString(R.string.current_value_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getCurrentPriceCurrency())).append(" ")
                                    .append(notNull(diff.getCollectionItem().getCurrentPrice())).append("\n")
                            .append(mActivity.getString(R.string.acquired_from_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getAcquiredFrom())).append("\n")
                            .append(mActivity.getString(R.string.acquisition_date_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getAcquisitionDate())).append("\n")
                            .append(mActivity.getString(R.string.inventory_location_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getInventoryLocation())).append("\n")
                            .append(mActivity.getString(R.string.barcode_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getBarcode())).append("\n")
                            .append(mActivity.getString(R.string.quantity_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getQuantity())).append("\n")
                            .append(mActivity.getString(R.string.rating_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getRating())).append("\n")
                            .append(mActivity.getString(R.string.public_comment_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getComment())).append("\n")
                            .append(mActivity.getString(R.string.wishlist_comment_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getWishlistComment())).append("\n")
                            .append(mActivity.getString(R.string.private_comment_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getPrivateComment())).append("\n")
                            .append(mActivity.getString(R.string.have_parts_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getHasPartsList())).append("\n")
                            .append(mActivity.getString(R.string.want_parts_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getWantPartsList())).append("\n")
                            .append(mActivity.getString(R.string.trade_condition_label)).append(" ")
                                    .append(notNull(diff.getCollectionItem().getTradeCondition())).append("\n");
                }
                // Each id passes through notNull, so an unknown id prints as empty text between
                // the " / " separators.
                messageString
                        .append(mActivity.getString(R.string.bgg_collection_version_ids_label)).append(" ")
                        .append(notNull(diff.getCollectionItem().getBggId())).append(" / ")
                        .append(notNull(diff.getCollectionItem().getCollectionId())).append(" / ")
                        .append(notNull(diff.getCollectionItem().getVersionId())).append("\n");
            }
        } else if ("app".equals(type)) {
            // The app message has the same shape as the BGG one, but reads most fields from the
            // copy's metadata by key. It adds an inventory date line and is never shortened.
            if (diff.getGameCopy() == null) {
                title = String.format(mActivity.getString(R.string.title_app_info_for_x), diff.getCollectionItem().getName());
                messageString.append(mActivity.getString(R.string.does_not_exist_yet));
            } else {
                title = String.format(mActivity.getString(R.string.title_app_info_for_x), diff.getGameCopy().getGame().getName());
                // Every metadata lookup goes through gameCopyValue, so absent keys print as empty
                // text rather than "null".
                messageString
                        .append(mActivity.getString(R.string.modified_label)).append(" ")
                                .append(shortDateTimeFormat.format(diff.getGameCopy().getModificationDateTime())).append("\n")
                        .append(mActivity.getString(R.string.version_label)).append(" ")
                                .append(notNull(diff.getGameCopy().getVersionName())).append("\n")
                        .append(mActivity.getString(R.string.statuses_label)).append(" ")
                                .append(diff.getGameCopy().getCollectionStatus().fullStatusString(mActivity)).append("\n")
                        .append(mActivity.getString(R.string.price_paid_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "PricePaidCurrency")).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "PricePaid")).append("\n")
                        .append(mActivity.getString(R.string.current_value_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "CurrentPriceCurrency")).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "CurrentPrice")).append("\n")
                        .append(mActivity.getString(R.string.acquired_from_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "AcquiredFrom")).append("\n")
                        .append(mActivity.getString(R.string.acquisition_date_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "AcquisitionDate")).append("\n")
                        .append(mActivity.getString(R.string.inventory_date_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "InventoryDate")).append("\n")
                        .append(mActivity.getString(R.string.inventory_location_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "InventoryLocation")).append("\n")
                        .append(mActivity.getString(R.string.barcode_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "Barcode")).append("\n")
                        .append(mActivity.getString(R.string.quantity_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "Quantity")).append("\n")
                        .append(mActivity.getString(R.string.rating_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "Rating")).append("\n")
                        .append(mActivity.getString(R.string.public_comment_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "PublicComment")).append("\n")
                        .append(mActivity.getString(R.string.wishlist_comment_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "WishlistComment")).append("\n")
                        .append(mActivity.getString(R.string.private_comment_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "PrivateComment")).append("\n")
                        .append(mActivity.getString(R.string.have_parts_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "HaveParts")).append("\n")
                        .append(mActivity.getString(R.string.want_parts_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "WantParts")).append("\n")
                        .append(mActivity.getString(R.string.trade_condition_label)).append(" ")
                                .append(gameCopyValue(diff.getGameCopy(), "TradeCondition")).append("\n")
                        .append(mActivity.getString(R.string.bgg_collection_version_ids_label)).append(" ")
                                .append(notNull(diff.getGameCopy().getGame().getBggId())).append(" / ")
                                .append(notNull(diff.getGameCopy().getBggCollectionId())).append(" / ")
                                .append(notNull(diff.getGameCopy().getBggVersionId())).append("\n");
            }
        }
        // A title is set in both branches because the listeners only pass "bgg" or "app".
        AppUtils.displayAlert(mActivity, title, messageString.toString(), mActivity.getString(R.string.alert_OK), null);
    }

    /**
     * Returns "-" when no date can be found or parsed. Otherwise it returns a date and time from
     * the syncer's UTC date for items with XML thing properties, or a date only from the parsed
     * lastModified string.
     */
    private String modDateStringForCollectionItem(BGGCollectionItem collection) {
        String dateText = "-";
        // Items carrying XML thing properties get their date from the syncer, and the stored
        // lastModified string is not read for them.
        if (collection.isHasXmlThingProperties()) {
            Date collectionUtcModDate = collectionSyncer.utcModDateForCollectionItem(collection);
            if (collectionUtcModDate == null) {
                return dateText;
            }
            dateText = shortDateTimeFormat.format(collectionUtcModDate);
        } else {
            // A missing lastModified string short-cuts to "-" before parsing.
            if (collection.getLastModifiedDateTime() == null) {
                return dateText;
            }
            Date date;
            try {
                // The string must match "yyyy-MM-dd HH:mm:ss". A ParseException is caught and
                // shows "-" instead of failing the bind or the alert.
                date = collectionItemDateFormat.parse(collection.getLastModifiedDateTime());
            } catch (ParseException e) {
                return dateText;
            }
            if (date == null) {
                return dateText;
            }
            // Only the date part is shown even though the parsed string includes a time.
            dateText = shortDateFormat.format(date);
        }
        return dateText;
    }

    /**
     * Looks up one metadata key on the copy and returns it as text: null becomes "", a String is
     * returned as is, and any other object goes through string concatenation, so an Integer 3
     * becomes "3".
     */
    private String gameCopyValue(GameCopy gameCopy, String key) {
        Object value = AppUtils.valueForKeyInMetaData(key, gameCopy.getMetaData());
        String valueString = "";
        if (value == null) {
            return valueString;
        }
        if (value instanceof String) {
            valueString = (String) value;
        } else {
            valueString = "" + value;
        }
        return valueString;
    }

    /**
     * Turns null into "" and returns any other object unchanged, so StringBuilder.append prints
     * its string form and never the word null.
     */
    private Object notNull(Object object) {
        return object == null ? "" : object;
    }

}
