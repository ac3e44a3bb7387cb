/*
 * Shows a dropdown of collection filters (groups and tags) split into sections, marks the entry
 * whose key matches the selection, and sends each tap to a nested sub-dropdown, to the selection
 * listener, or to IAPActivity. The sections are flattened: the item count is the sum of the
 * section sizes, and each bind walks the sections to turn the flat position into an item, drawing
 * a separator under the last item of each section. Selection is compared as a string key: a
 * group's data name, "tagId:" plus a tag uuid, or the special row label. When tagging is off, a
 * trailing "*getTagging*" item becomes its own row type. When tagging is on, rows can show an
 * edit-menu button and favorite stars; toggling a star saves the item, syncs it with the cloud and
 * notifies favoritesListener.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment.CollectionDropDownItem;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment.OnCollectionGroupFragmentInteractionListener;
import nl.pelnotia.boardgamestats.fragments.CollectionSubDropdownFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CollectionDropDownItem} and makes a call to the
 * specified {@link OnCollectionGroupFragmentInteractionListener}.
 */
public class MyCollectionDropdownRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. viewTypeGetTagging is returned only for the final flat position, and only
     * while tagging is off.
     */
    private static final int viewTypeGroup = 0;
    private static final int viewTypeGetTagging = 1;
    /**
     * Compared against tags that have no id. When such a tag's name equals this label, the label
     * becomes that row's selection key.
     */
    private String specialRowLabel;
    private boolean specialRowSelected;
    private final FragmentActivity mActivity;
    private final Fragment mFragment;
    /**
     * Selection key that each row's filter name is compared against to show the checkmark. It is
     * set only in the constructor and is passed unchanged to nested sub-dropdowns.
     */
    private String selectedItemName;
    private final OnCollectionGroupFragmentInteractionListener mListener;
    /**
     * Sections of items shown one after another. When null, getItemCount reports no rows, so
     * nothing is bound.
     */
    private List<List<CollectionDropDownItem>> groupSections;
    private boolean showFavorites;
    private boolean usedAsFilter;
    private OnCollectionDropdownFavoritesChanged favoritesListener;
    /**
     * Read once from AppUtils in the constructor, so a later change in tagging state only takes
     * effect in a new adapter.
     */
    private boolean taggingActive;

    public MyCollectionDropdownRecyclerViewAdapter(FragmentActivity current, List<List<CollectionDropDownItem>> groupSections, OnCollectionGroupFragmentInteractionListener listener, Fragment fragment, String defaultSelectedGroupName, String defaultSelectedTagUuid, boolean showFavorites, boolean usedAsFilter, String specialRowLabelToCompare, boolean specialRowDefaultSelected, OnCollectionDropdownFavoritesChanged OnCollectionDropdownFavoritesChanged) {

        mActivity = current;
        mListener = listener;
        this.groupSections = groupSections;
        mFragment = fragment;
        selectedItemName = defaultSelectedGroupName;
        this.showFavorites = showFavorites;
        this.usedAsFilter = usedAsFilter;
        specialRowSelected = specialRowDefaultSelected;
        specialRowLabel = specialRowLabelToCompare;

        // With no group name given, the choice falls in this order: the special row label if that
        // row starts selected, otherwise "" when there is no tag uuid, otherwise "tagId:" plus the
        // uuid.
        if (selectedItemName == null) {
            if (specialRowLabelToCompare != null && specialRowDefaultSelected) {
                selectedItemName = specialRowLabelToCompare;
            } else if (defaultSelectedTagUuid == null) {
                selectedItemName = "";
            } else {
                // For example, uuid "abc" gives "tagId:abc". This is the same key that
                // onBindViewHolder builds for a tag with an id, so that tag's row starts checked.
                selectedItemName = "tagId:" + defaultSelectedTagUuid;
            }
        }

        favoritesListener = OnCollectionDropdownFavoritesChanged;
        taggingActive = AppUtils.hasTagging(current);
    }

    @Override
    public int getItemCount() {
        if (groupSections == null) {
            return 0;
        }

        // Sum of the section sizes. For example, sections of 3 and 2 items give 5 rows, and empty
        // sections add nothing.
        int sections_count = 0;
        for (List<CollectionDropDownItem> section: groupSections) {
            sections_count += section.size();
        }

        return sections_count;
    }

    @Override
    public int getItemViewType(int position) {

        // Only the final flat position can be the tagging row. With no rows, getItemCount() - 1 is
        // -1, which matches no real position.
        if (position == getItemCount() - 1 && !taggingActive) {
            if (groupSections.size() > 0) {
                List<CollectionDropDownItem> lastSection = groupSections.get(groupSections.size() - 1);
                // An empty last section means the final row belongs to an earlier section, so that
                // row stays an ordinary group row even if its item is "*getTagging*".
                if (lastSection.size() <= 0) return viewTypeGroup;

                    CollectionDropDownItem lastItem = lastSection.get(lastSection.size() - 1);
                    // The marker is matched by content on the last item of the last section.
                    // getName must not return null here.
                    if (lastItem.getName().equals("*getTagging*")) {
                        return viewTypeGetTagging;
                    }
            }
        }

        return viewTypeGroup;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CollectionGetTaggingViewHolder) {
            CollectionGetTaggingViewHolder getTaggingHolder = (CollectionGetTaggingViewHolder) holder;
            // Pops the top back-stack entry of the activity's fragment manager, then starts
            // IAPActivity with a bundle that asks for POWER_EXPANSION shown as a popup.
            getTaggingHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    mActivity.getSupportFragmentManager().popBackStack();
                    Intent intent = new Intent(mActivity, IAPActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
                    bundle.putBoolean("isIapPopup", true);
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });

            // Returning here keeps the group-row logic below from touching this holder type.
            return;
        }

        if (holder instanceof CollectionGroupButtonViewHolder) {
            CollectionGroupButtonViewHolder groupHolder = (CollectionGroupButtonViewHolder) holder;

            ImageView checkmarkView = groupHolder.checkmarkView;
            // Holders are recycled, so every optional view is first hidden. Each one is shown
            // again only when this item qualifies, so a star or button left over from a previous
            // item never lingers.
            checkmarkView.setVisibility(View.GONE);
            groupHolder.editMenuButton.setVisibility(View.GONE);
            groupHolder.favoriteButton.setVisibility(View.GONE);
            groupHolder.disclosureIcon.setVisibility(View.GONE);

            CollectionDropDownItem group = null;
            boolean isLast = false;
            int integerForPosition = position;

            // Map the flat position to an item in its section and note whether it ends that section
            section_label:
            for (int i = 0; i < groupSections.size(); i++) {

                List<CollectionDropDownItem> section = groupSections.get(i);

                // Skips whole sections until the position falls inside one. For example, with
                // sections of 3 and 2 items, position 4 becomes 1 after the first section; index 1
                // then fills the second section (2 == 1 + 1), so isLast is set.
                if (section.size() < integerForPosition + 1) {
                    integerForPosition -= section.size();
                    continue;
                }

                group = section.get(integerForPosition);

                if (section.size() == integerForPosition + 1) {
                    isLast = true;
                }

                break section_label;
            }

            // Null only when the position lies beyond the total of all sections. The row then
            // keeps its hidden extras and whatever text it last showed.
            if (group == null) return;

            groupHolder.mItem = group;

            // Tags show their display name, while the selection key uses getName. A count, when
            // present, is added only to the shown text, for example "Strategy (12)".
            String name = group instanceof Tag ? ((Tag) group).getDisplayName() : group.getName();
            String nameAndCount = group.getName();
            if (group.getCount() != null) {
                name += " (" + group.getCount() + ")";
            }

            Boolean isTag = group instanceof Tag;
            // A tag with an id gets a fixed prefix character in its label and is selected by
            // "tagId:" plus its uuid.
            if (isTag && group.getId() != null) {
                name = "\uD83C\uDFF7 " + name;
                nameAndCount = "tagId:" + ((Tag)group).getUuid();
            }
            // A tag without an id is selected by the special row label when its name equals that
            // label, and otherwise by "".
            if (isTag && group.getId() == null) {
                if (nameAndCount.equals(specialRowLabel)) {
                    nameAndCount = specialRowLabel;
                } else {
                    nameAndCount = "";
                }
            }

            Boolean isGroup = group instanceof Group;
            String filterName = nameAndCount;
            // Groups are selected by their data name instead, so a group's shown name and its
            // selection key can differ.
            if (isGroup) {
                filterName = ((Group)group).getDataName();
            }

            groupHolder.groupName.setText(name);
            groupHolder.checkmarkView.setVisibility(selectedItemName.equals(filterName) ? View.VISIBLE : View.GONE);
            // Non-last rows use INVISIBLE rather than GONE, so the separator keeps its space and
            // every row has the same height.
            groupHolder.separator.setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);

            // Items with a sublist open a nested dropdown instead of being selected. Leaf items
            // report the selection to mListener.
            if (group.getSublist() != null) {
                groupHolder.disclosureIcon.setVisibility(View.VISIBLE);
                final CollectionDropDownItem finalGroup = group;
                groupHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sublist is copied into a new ArrayList. The current selection key
                        // and the filter mode are passed along so the nested list compares against
                        // the same selection.
                        CollectionSubDropdownFragment nextFragment = CollectionSubDropdownFragment.newInstance(new ArrayList<>(finalGroup.getSublist()), finalGroup.getName(), selectedItemName, usedAsFilter);

                        FragmentTransaction transaction = mFragment.getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
                        // Replaces the contents of collectionContainer and records the change on
                        // the back stack, so Back returns to this list using the reverse slide
                        // animations.
                        transaction.replace(R.id.collectionContainer, nextFragment, "dialog");
                        transaction.addToBackStack("dialog");
                        transaction.commit();
                    }
                });
            } else {
                final CollectionDropDownItem selectedGroup = group;
                groupHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onCollectionGroupSelected(selectedGroup);
                    }
                });
            }

            // Without tagging, rows end here with no edit button and no favorite star.
            if (!taggingActive) {
                return;
            }

            String defaultGroupName = mFragment.getString(R.string.default_filter_all_games);
            // The edit button appears only on the very first row, only when that row is the "all
            // games" default entry, and only when the dropdown is not used as a filter.
            if (position == 0 && group.getName().equals(defaultGroupName) && !usedAsFilter) {
                groupHolder.editMenuButton.setVisibility(View.VISIBLE);
                groupHolder.editMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens PopupActivity on EDIT_FILTER_MENU after popping the top back-stack
                        // entry.
                        Intent intent = new Intent(mActivity, PopupActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_FILTER_MENU);
                        intent.putExtras(bundle);

                        mActivity.getSupportFragmentManager().popBackStack();
                        mActivity.startActivity(intent);
                    }
                });
            }

            // Stars need favorites enabled, an item with an id, and either a group of type
            // "SavedFilter" or a tag. Because && binds tighter than ||, the inner test reads as
            // (SavedFilter group) || tag.
            if (!showFavorites || group.getId() == null ||
                    !(isGroup && ((Group)group).getType().equals("SavedFilter") || isTag)) {
                return;
            }

            groupHolder.favoriteButton.setVisibility(View.VISIBLE);

            Object favorite_value = AppUtils.valueForKeyInMetaData("favorite", group.getMetaData());
            // Only an Integer value of 1 counts as a favorite. A missing key or any other value
            // shows the off star.
            if (favorite_value instanceof Integer && ((Integer)favorite_value).intValue() == 1) {
                groupHolder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_star_on));
            } else {
                groupHolder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_star_off));
            }

            final CollectionDropDownItem favoriteGroup = group;
            groupHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the metadata again at click time instead of using the value seen at
                    // bind, so the toggle starts from the currently stored state.
                    Object favorite_value = AppUtils.valueForKeyInMetaData("favorite", favoriteGroup.getMetaData());

                    boolean isFavorite = true;
                    if (favorite_value instanceof Integer && ((Integer)favorite_value).intValue() == 1) {
                        isFavorite = false;
                    }

                    // Flips the flag: a stored 1 becomes 0, and anything else becomes 1. The cast
                    // on the next line requires every starred item to be a DataClass.
                    favoriteGroup.setMetaData(AppUtils.setValueForKeyInMetaData("favorite", isFavorite ? 1 : 0, favoriteGroup.getMetaData()));

                    ((DataClass)favoriteGroup).saveToDatabase(mActivity);
                    // Rebinds all rows so the star image reflects the saved value.
                    notifyDataSetChanged();

                    // Syncs only the kind of item that changed, passing a null callback.
                    if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
                        if (favoriteGroup instanceof Tag) {
                            AppUtils.getCloudSyncer(mActivity).syncTagsWithCloud(null);
                        }
                        if (favoriteGroup instanceof Group) {
                            AppUtils.getCloudSyncer(mActivity).syncGroupsWithCloud(null);
                        }
                    }

                    // The listener is optional and is called after the save and any sync have
                    // started.
                    if (favoritesListener != null) {
                        favoritesListener.favoritesChanged();
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unlike the other adapters, any type code other than viewTypeGetTagging falls through to
        // the group row, so nothing here throws.
        if (viewType == viewTypeGetTagging) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_collection_get_tagging_row, parent, false);
            return new CollectionGetTaggingViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_collection_group_button, parent, false);
        return new CollectionGroupButtonViewHolder(view);
    }

    /**
     * Replaces the sections and rebinds every row; the selection key stays the same.
     */
    public void setGroupSections(List<List<CollectionDropDownItem>> groupSections) {
        this.groupSections = groupSections;
        notifyDataSetChanged();
    }

    public class CollectionGetTaggingViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView name;
        final View separator;
        final ImageView icon;
        CollectionDropDownItem mItem;

        public CollectionGetTaggingViewHolder(View view) {
            super(view);
            mView = view;
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            separator = view.findViewById(R.id.separator);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }

    /**
     * Holder for group and tag rows. mItem is set on each bind to the item the row currently
     * shows.
     */
    public class CollectionGroupButtonViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView checkmarkView;
        final ImageView disclosureIcon;
        final ImageButton favoriteButton;
        final Button editMenuButton;
        final TextView groupName;
        final View separator;
        CollectionDropDownItem mItem;

        public CollectionGroupButtonViewHolder(View view) {
            super(view);
            mView = view;
            checkmarkView = view.findViewById(R.id.checkmark);
            disclosureIcon = view.findViewById(R.id.disclosureIcon);
            favoriteButton = view.findViewById(R.id.favoriteButton);
            editMenuButton = view.findViewById(R.id.editMenuButton);
            groupName = view.findViewById(R.id.groupName);
            separator = view.findViewById(R.id.separator);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + groupName.getText() + "'";
        }
    }

    public class CollectionGroupViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView checkmarkView;
        final TextView groupName;
        final View separator;
        Group mItem;

        public CollectionGroupViewHolder(View view) {
            super(view);
            mView = view;
            checkmarkView = view.findViewById(R.id.checkmark);
            groupName = view.findViewById(R.id.groupName);
            separator = view.findViewById(R.id.separator);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + groupName.getText() + "'";
        }
    }

    /**
     * Called after a favorite toggle has been saved.
     */
    public interface OnCollectionDropdownFavoritesChanged {
        public void favoritesChanged();
    }
}
