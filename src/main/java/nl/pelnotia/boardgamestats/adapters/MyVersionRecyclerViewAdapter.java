/*
 * Lists the versions of a board game, narrows them by typed text, and reports the tapped version
 * through VersionSelector. It keeps two lists: allVersions as last supplied, and mVersions, which
 * filter derives from it each time the data or the filter text changes. While allVersions is null
 * or empty, the adapter shows one placeholder row instead. That row shows aMessage if it is set;
 * otherwise it shows a search spinner while the list is null, or a "no results" text when it is
 * empty. The row whose object id equals bggVersionId gets a checkmark, and the first tap on a row
 * shows its progress bar and locks out any further taps.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class MyVersionRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private List<BGGBoardGameVersion> mVersions;
    /**
     * The constructor stores the same list in both fields; with filterText still null, that means
     * nothing is filtered out.
     */
    private List<BGGBoardGameVersion> allVersions;
    private String filterText;
    /**
     * Read only by the placeholder row, where it takes priority over both the spinner and the "no
     * results" text.
     */
    private String aMessage;
    private VersionSelector versionSelector;
    private Integer bggVersionId;
    /**
     * Set by the first row tap and never cleared in this class, so every later tap is ignored for
     * the life of this adapter, even after updateData.
     */
    private boolean versionSelected = false;

    private static final int TYPE_ITEM = 0;

    public MyVersionRecyclerViewAdapter(Activity activity, VersionSelector versionSelector, List<BGGBoardGameVersion> items, Integer bggVersionId, String aMessage) {
        this.activity = activity;
        this.mVersions = items;
        this.allVersions = items;
        this.aMessage = aMessage;
        this.bggVersionId = bggVersionId;
        this.versionSelector = versionSelector;
    }


    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    private BGGBoardGameVersion getVersion(int position) {
        return mVersions.get(position);
    }

    @Override
    public int getItemCount() {
        // When allVersions has items but the filter matches none, mVersions is empty and this
        // returns 0. For example, 5 loaded versions and a filter matching none give an empty list,
        // not the "no results" row.
        if (allVersions == null || allVersions.size() == 0) return 1;
        return mVersions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        if (allVersions == null || allVersions.size() == 0) {
            // The holder may be recycled from a real version row, so its click listener and
            // content views must be cleared or hidden here.
            itemHolder.mView.setOnClickListener(null);
            itemHolder.mVersionImage.setVisibility(View.INVISIBLE);
            itemHolder.mVersionName.setVisibility(View.INVISIBLE);
            itemHolder.mVersionIdentifier.setVisibility(View.INVISIBLE);
            itemHolder.publishers.setVisibility(View.INVISIBLE);
            itemHolder.languages.setVisibility(View.INVISIBLE);
            itemHolder.mDetailProgress.setVisibility(View.INVISIBLE);
            itemHolder.mCheckmarkView.setVisibility(View.INVISIBLE);
            if (aMessage != null) {
                itemHolder.mErrorLabel.setText(aMessage);
                itemHolder.mErrorLabel.setVisibility(View.VISIBLE);
                itemHolder.mSearchProgress.setVisibility(View.INVISIBLE);
                return;
            } else {
                // Null means no result has arrived yet, so a spinner shows; an empty list means
                // the search found nothing, so the text shows instead.
                if (allVersions == null) {
                    itemHolder.mErrorLabel.setVisibility(View.INVISIBLE);
                    itemHolder.mSearchProgress.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.mErrorLabel.setText(activity.getString(R.string.no_results_found));
                    itemHolder.mErrorLabel.setVisibility(View.VISIBLE);
                    itemHolder.mSearchProgress.setVisibility(View.INVISIBLE);
                }
                return;
            }
        }

        // These views are made visible again because this holder may have been used for the
        // placeholder row, which hid them.
        itemHolder.mVersionImage.setVisibility(View.VISIBLE);
        itemHolder.mVersionName.setVisibility(View.VISIBLE);
        itemHolder.mVersionIdentifier.setVisibility(View.VISIBLE);
        itemHolder.publishers.setVisibility(View.VISIBLE);
        itemHolder.languages.setVisibility(View.VISIBLE);
        itemHolder.mDetailProgress.setVisibility(View.INVISIBLE);
        itemHolder.mSearchProgress.setVisibility(View.INVISIBLE);
        itemHolder.mErrorLabel.setVisibility(View.INVISIBLE);

        final BGGBoardGameVersion version = getVersion(position);
        itemHolder.mVersionName.setText(version.getName());
        if (version.getYearPublished() == null) {
            itemHolder.mVersionIdentifier.setText(version.getVersionName());
        } else {
            // The year is added only when known, giving for example "First Edition (2015)".
            itemHolder.mVersionIdentifier.setText(version.getVersionName() + " (" + version.getYearPublished() + ")");
        }
        itemHolder.publishers.setText(version.getPublishers());
        itemHolder.languages.setText(version.getLanguages());

        // Clearing the image first keeps a recycled row from showing the previous version's
        // picture. The URL passed on falls back to the thumbnail URL when there is no image URL.
        itemHolder.mVersionImage.setImageBitmap(null);
        AppUtils.getImageLoader(activity).displayImage(version.getImageUrl() != null ? version.getImageUrl() : version.getThumbUrl(), itemHolder.mVersionImage, 50, null);

        // The object id is boxed and compared with equals, so a null bggVersionId puts a checkmark
        // on no row.
        if (Integer.valueOf(version.getObjectId()).equals(bggVersionId)) {
            itemHolder.mCheckmarkView.setVisibility(View.VISIBLE);
        } else {
            itemHolder.mCheckmarkView.setVisibility(View.INVISIBLE);
        }

        itemHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a second tap, on any row, from reporting another selection.
                if (versionSelected) return;
                versionSelected = true;
                itemHolder.mDetailProgress.setVisibility(View.VISIBLE);
                versionSelector.versionSelected(version);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_bgg_version, parent, false);
            return new ItemViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    public void setFilterText(String filterText) {
        // The filter goes through the same normalization as the search text built in filter, so
        // both sides compare in one form. If no data has arrived yet, the filter is only stored,
        // and updateData applies it later.
        this.filterText = AppUtils.normalizedString(filterText);
        if (allVersions != null) {
            mVersions = filter(allVersions);
            notifyDataSetChanged();
        }
    }

    private List<BGGBoardGameVersion> filter(List<BGGBoardGameVersion> versions) {
        // With no filter text, the caller gets the same list back rather than a copy.
        if (filterText == null) return versions;
        List<BGGBoardGameVersion> filteredVersions = new ArrayList<>();
        if (versions != null) {
            for (BGGBoardGameVersion version : versions) {
                // The four fields are joined with spaces and matched as one substring, so a filter
                // can match across field edges. A null year is formatted as the text "null".
                String anAttributeSearchField = String.format("%1$s %2$s %3$s %4$s", version.getName(), version.getLanguages(), version.getPublishers(), version.getYearPublished());
                anAttributeSearchField = AppUtils.normalizedString(anAttributeSearchField);
                if (anAttributeSearchField.contains(filterText)) {
                    filteredVersions.add(version);
                }
            }
        }
        return filteredVersions;
    }

    /**
     * Replaces the data, the message and the selected id together, refiltering with the current
     * filter text. It does not reset versionSelected.
     */
    public void updateData(List<BGGBoardGameVersion> newData, Integer bggVersionId, String aMessage) {
        this.allVersions = newData;
        this.mVersions = filter(newData);
        this.aMessage = aMessage;
        this.bggVersionId = bggVersionId;
        notifyDataSetChanged();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mVersionName;
        public final TextView mVersionIdentifier;
        public final TextView publishers;
        public final TextView languages;
        public final ProgressBar mDetailProgress;
        public final ProgressBar mSearchProgress;
        public final TextView mErrorLabel;
        public final ImageView mVersionImage;
        public final ImageView mCheckmarkView;
        public Play mItem;

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
            mVersionName = (TextView) view.findViewById(R.id.versionName);
            mVersionIdentifier = (TextView) view.findViewById(R.id.versionIdentifier);
            publishers = (TextView) view.findViewById(R.id.publishers);
            languages = (TextView) view.findViewById(R.id.languages);
            mDetailProgress = (ProgressBar) view.findViewById(R.id.detailProgress);
            mSearchProgress = (ProgressBar) view.findViewById(R.id.searchingProgress);
            mErrorLabel = (TextView) view.findViewById(R.id.errorLabel);
            mVersionImage = (ImageView) view.findViewById(R.id.gameImage);
            mCheckmarkView = (ImageView) view.findViewById(R.id.checkmarkView);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mVersionName.getText() + "'";
        }
    }

    /**
     * Receives the version tapped; with the versionSelected guard it is called at most once per
     * adapter instance.
     */
    public interface VersionSelector {
        void versionSelected(BGGBoardGameVersion version);
    }
}
