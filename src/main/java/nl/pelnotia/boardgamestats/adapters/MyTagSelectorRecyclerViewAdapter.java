/*
 * Backs a RecyclerView that lists the tags of one type, either for picking them or for managing
 * them, narrowed by a search string and usually followed by one extra row. In picking mode a tap
 * moves a tag into or out of the shared selectedTags list, with occurringTags marked by their own
 * icon. In editing mode a tap opens a dialog to add, rename, merge or delete a tag, and a star
 * button toggles a favorite flag in the tag's metadata. The allTags list passed in is changed in
 * place, and filteredTags is either that same list or a subset rebuilt by filterItems. After a
 * change the hosting fragment is told to recount, and when the cloud syncer says a sync is due the
 * matching data is pushed to the cloud.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.database.TagLink;
import nl.pelnotia.boardgamestats.database.TaggableDataClass;
import nl.pelnotia.boardgamestats.fragments.TagSelectorFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

public class MyTagSelectorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Master list from the caller; adding, removing and sorting act on this object itself, so the
     * caller's list changes too.
     */
    private List<Tag> allTags;
    /**
     * Rows currently shown. While no filter is set this is the same list object as allTags;
     * otherwise it is a new subset built by filterItems.
     */
    private List<Tag> filteredTags;
    /**
     * Normalized form of the search string, used only for substring matching in filterItems.
     */
    private String filterText;
    /**
     * Shared selection list: taps add and remove tags here, and the fragment is asked to recount
     * after each change.
     */
    private List<Tag> selectedTags;
    private DataLoader dataLoader;
    /**
     * Tags drawn with the occurring icon; may be null, so every use checks for null first.
     */
    private List<Tag> occurringTags;
    private TagSelectorFragment fragment;
    private Activity mActivity;
    private String tagType;
    /**
     * When true, a plain tap replaces the whole selection with the tapped tag instead of adding to
     * it.
     */
    private boolean isSingleTagSelector = false;
    /**
     * Switches rows between picking (checkmark, tap selects) and managing (edit icon, tap opens
     * the edit dialog, favorite star).
     */
    private boolean isEditing = false;
    /**
     * Raw search string as typed. It labels the add row, names tags created from that row, and is
     * compared ignoring case in getItemCount.
     */
    private String filterQuery;
    /**
     * View types returned by getItemViewType; onCreateViewHolder throws for any other value.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ADD_TAG = 2;
    private static final int TYPE_FOOTER = 3;

    private final HashMap<String, Integer> colorMap = new HashMap<>();

    /**
     * filteredTags starts as the very same list as allTags, so an unfiltered list needs no copy;
     * isEditing keeps its false default unless true is passed.
     */
    public MyTagSelectorRecyclerViewAdapter(Activity activity, TagSelectorFragment fragment, List<Tag> allTags,
                                            List<Tag> selectedTags, List<Tag> occurringTags, String tagType,
                                            boolean isEditing, boolean isSingleTagSelector) {
        mActivity = activity;
        this.fragment = fragment;
        this.allTags = allTags;
        this.selectedTags = selectedTags;
        this.occurringTags = occurringTags;
        this.filteredTags = allTags;
        this.dataLoader = AppUtils.getDataLoader(activity);
        this.tagType = tagType;
        this.isSingleTagSelector = isSingleTagSelector;

        if(isEditing) this.isEditing = true;
    }

    /**
     * The star is offered only while editing and only for Personal, Player or Location tags;
     * Player is matched ignoring case, the other two must match exactly.
     */
    private boolean canFavorite() {
        return isEditing && ("Personal".equals(tagType) || "Player".equalsIgnoreCase(tagType) || "Location".equals(tagType));
    }

    /**
     * Holds the views of one tag row, looked up once here and reused on every bind of a recycled
     * row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView itemName;
        public final TextView playCount;
        public final TextView playTime;
        public final TextView dateLabel;
        public final ImageView checkMark;
        public final ImageButton favoriteButton;

        public ItemViewHolder (final View view) {
            super(view);
            this.mView = view;
            this.itemName = view.findViewById(R.id.itemName);
            this.playCount = view.findViewById(R.id.playCount);
            this.playTime = view.findViewById(R.id.playTime);
            this.checkMark = view.findViewById(R.id.checkmark);
            this.dateLabel = view.findViewById(R.id.dateLabel);
            this.favoriteButton = view.findViewById(R.id.favoriteButton);
        }
    }

    /**
     * Holds the row that offers to create a tag from the current search text.
     */
    public class AddItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView addTagLabel;

        public AddItemViewHolder (final View view) {
            super(view);
            this.mView = view;
            this.addTagLabel = view.findViewById(R.id.addTagLabel);
        }
    }

    /**
     * Confirmation is asked only while the tag is still in use: a use count of 3 shows the warning
     * dialog, a count of 0 deletes at once. Cancel redraws the list so the row is shown again as
     * it was.
     */
    private void deleteItem(final Tag tag) {
        final int useCount = dataLoader.getUseCount(tag);
        if(useCount > 0) {
            new AlertDialog.Builder(mActivity).setTitle(R.string.alert_delete_tag_title)
                    .setMessage(String.format(mActivity.getString(R.string.alert_delete_tag_text),
                            tag.getDisplayName(), useCount, tag.getDisplayName()))
                    .setPositiveButton(AppUtils.warningText(mActivity.getString(R.string.alert_delete_button)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // This branch only runs when useCount is above zero, so the
                                    // deletion is always passed as in use here.
                                    doDeleteItem(tag, (useCount > 0));
                                }
                            })
                    .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            notifyDataSetChanged();
                        }
                    }).create().show();
        } else {
            doDeleteItem(tag, (useCount > 0));
        }
    }

    /**
     * Builds a tag of the adapter's type, keeps allTags sorted, and in picking mode selects it
     * straight away.
     */
    private void doAddTag(String tagName) {
        Tag newTag = Tag.createTag(mActivity, tagName, tagType, "Default", false, false, false);

        allTags.add(newTag);
        // Collator orders the display names by the default locale's rules rather than by raw
        // character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(allTags, new Comparator<Tag>() {
            @Override
            public int compare(Tag tag1, Tag tag2) {
                return collator.compare(tag1.getDisplayName(), tag2.getDisplayName());
            }
        });
        // Editing mode leaves the selection alone; picking mode treats a newly created tag as
        // chosen.
        if (!isEditing) selectedTags.add(newTag);
        // Rebuilds filteredTags so the new tag appears only if it matches the current filter.
        filterItems();
        fragment.updateSelectedCount();
        notifyDataSetChanged();
        // Only the tag list is pushed, since no other object refers to a brand-new tag yet.
        if(AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
            AppUtils.getCloudSyncer(mActivity).syncTagsWithCloud(null);
        }
    }
    /**
     * Removes the tag from every list, deletes it, then picks what to sync from whether it was
     * still in use.
     */
    private void doDeleteItem(Tag tag, boolean isInUse) {
        allTags.remove(tag);
        selectedTags.remove(tag);
        // While no filter is set filteredTags is the same list as allTags, so this second removal
        // finds nothing.
        filteredTags.remove(tag);
        tag.deleteFromDatabase(mActivity, null);
        fragment.updateSelectedCount();
        filterItems();
        notifyDataSetChanged();
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(mActivity);
        // An in-use tag was attached to games, players, locations or plays, so the owning objects
        // of that type are synced; an unused tag needs only a tag sync. An in-use tag of any other
        // type syncs nothing.
        if(syncer.shouldDoSync()) {
            if(isInUse) {
                if(tagType.equals("Personal")) {
                    syncer.syncGamesWithCloud(null);
                } else if(tagType.equals("Player")) {
                    syncer.syncPlayersWithCloud(null);
                } else if(tagType.equals("Location")) {
                    syncer.syncLocationsWithCloud(null);
                } else if(tagType.equals("Play")) {
                    syncer.syncPlaysWithCloud(null);
                }
            } else {
                syncer.syncTagsWithCloud(null);
            }
        }
    }

    /**
     * Keeps tags whose normalized display name contains the normalized filter. A null or empty
     * filter makes filteredTags the same list as allTags, so later changes to allTags show up
     * without refiltering.
     */
    private void filterItems() {
        if ((filterText == null) || (filterText.length() == 0)) {
            filteredTags = allTags;
            return;
        }
        filteredTags = new ArrayList<>();
        for(Tag tag : allTags) {
            String normalizedName = AppUtils.normalizedString(tag.getDisplayName());
            if(normalizedName.contains(filterText)) {
                filteredTags.add(tag);
            }
        }
    }

    /**
     * Runs the syncs one after another: each next step starts only from the completion handler of
     * the step before, so the order is fixed. Nothing runs when the syncer reports no sync is due.
     */
    private void updateChangesToCloud() {
        if(AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
            if("Personal".equals(tagType)) {
                // Personal tags: games first, then deleted objects.
                AppUtils.getCloudSyncer(mActivity).syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                    @Override
                    public void syncCompleted(int numberOfObjectsDownloaded) {
                        AppUtils.getCloudSyncer(mActivity).syncDeletedObjectsWithCloud(null);
                    }
                });
            } else {
                // Every other type syncs tags first. Player then syncs players, locations and
                // deleted objects; Location syncs locations and deleted objects; Play syncs plays
                // and deleted objects. Any other type stops after the tag sync.
                AppUtils.getCloudSyncer(mActivity).syncTagsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                    @Override
                    public void syncCompleted(int numberOfObjectsDownloaded) {
                        if("Player".equals(tagType)) {
                            AppUtils.getCloudSyncer(mActivity).syncPlayersWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                @Override
                                public void syncCompleted(int numberOfObjectsDownloaded) {
                                    AppUtils.getCloudSyncer(mActivity).syncLocationsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                        @Override
                                        public void syncCompleted(int numberOfObjectsDownloaded) {
                                            AppUtils.getCloudSyncer(mActivity).syncDeletedObjectsWithCloud(null);
                                        }
                                    });
                                }
                            });
                        } else if("Location".equals(tagType)) {
                            AppUtils.getCloudSyncer(mActivity).syncLocationsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                @Override
                                public void syncCompleted(int numberOfObjectsDownloaded) {
                                    AppUtils.getCloudSyncer(mActivity).syncDeletedObjectsWithCloud(null);
                                }
                            });
                        } else if("Play".equals(tagType)) {
                            AppUtils.getCloudSyncer(mActivity).syncPlaysWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                @Override
                                public void syncCompleted(int numberOfObjectsDownloaded) {
                                    AppUtils.getCloudSyncer(mActivity).syncDeletedObjectsWithCloud(null);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Inflates the layout that matches the view type chosen by getItemViewType.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_set_selector_item, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_ADD_TAG) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_tag_selector_add_item, parent, false);
            return new AddItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_empty_footer, parent, false);
            return new FooterViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    /**
     * Wraps the empty footer layout; it binds no data.
     */
    public final class FooterViewHolder extends RecyclerView.ViewHolder{
        public FooterViewHolder(View v){
            super(v);
        }
    }

    /**
     * Item rows are bound in one of two ways depending on isEditing. The add row shows the raw
     * query and creates the tag when tapped; the footer needs no binding.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final Tag tag = getItem(position);
            itemHolder.itemName.setText(tag.getDisplayName());
            // The number shown is the tag's use count from the data loader.
            int plays = dataLoader.getUseCount(tag);
            itemHolder.playCount.setText(String.format("%1$d", plays));
            // Optional views are hidden first because holders are recycled and an earlier bind may
            // have shown them.
            itemHolder.playTime.setVisibility(View.GONE);
            itemHolder.dateLabel.setVisibility(View.GONE);
            itemHolder.favoriteButton.setVisibility(View.GONE);
            // check if it is a taggable object and show date of tag if it is
            TaggableDataClass dataObject = fragment.editingObject();
            // A tag date is shown only while picking, only for non-Play types, and only when the
            // object being edited returns a date for this tag.
            if (dataObject != null) {
                if (!isEditing && !tagType.equals("Play")) {
                    Date date = dataObject.dateForTag(tag);
                    if (date != null) {
                        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        String dateLabel = df.format(date);
                        itemHolder.dateLabel.setVisibility(View.VISIBLE);
                        itemHolder.dateLabel.setText(dateLabel);
                    }
                }
            }
            // Reset because the default_play_tag_digital row turns clicking off and its holder may
            // be reused for another tag.
            itemHolder.mView.setClickable(true);
            if (!isEditing) {
                // Occurring tags get their own icon; every other tag uses the plain checkmark,
                // which is shown only if the tag is selected.
                if(occurringTags !=  null && occurringTags.contains(tag)) {
                    itemHolder.checkMark.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.occurring));
                } else {
                    itemHolder.checkMark.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.checkmark));
                }
                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Cases are checked in order. A selected tag is deselected. An occurring
                        // tag moves from occurringTags to selectedTags, without clearing in single
                        // mode. In single mode any other tag replaces the selection; otherwise it
                        // is added.
                        if (selectedTags.contains(tag)) selectedTags.remove(tag);
                        else if(occurringTags != null && occurringTags.contains(tag)) {
                            occurringTags.remove(tag);
                            selectedTags.add(tag);
                        } else if (isSingleTagSelector) {
                            selectedTags.clear();
                            selectedTags.add(tag);
                        } else selectedTags.add(tag);
                        fragment.updateSelectedCount();
                        // After each pick the fragment clears its filter, so the full list is
                        // shown again.
                        fragment.clearFilter();
                        notifyDataSetChanged();
                    }
                });
                // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether
                // or not a row is marked.
                itemHolder.checkMark.setVisibility((selectedTags.contains(tag) || (occurringTags != null && occurringTags.contains(tag))) ? View.VISIBLE : View.INVISIBLE);
            } else {
                // The tag named default_play_tag_digital gets no edit icon; every other tag shows
                // one.
                itemHolder.checkMark.setImageDrawable("default_play_tag_digital".equals(tag.getName()) ? null
                        : ContextCompat.getDrawable(mActivity, R.drawable.ic_edit_xml));
                itemHolder.checkMark.setVisibility(View.VISIBLE);
                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        addOrEditItem(tag);
                    }
                });
                itemHolder.favoriteButton.setVisibility(canFavorite() ? View.VISIBLE : View.GONE);
                // Only an Integer value of 1 counts as favorite; any other number, a non-Integer
                // or a missing value shows the empty star.
                Object favoriteMetaValue = AppUtils.valueForKeyInMetaData("favorite", tag.getMetaData());
                if ((favoriteMetaValue instanceof Integer)) {
                    int code = (Integer)favoriteMetaValue;
                    if(code == 1) {
                        itemHolder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_star_on));
                    } else {
                        itemHolder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_star_off));
                    }
                } else {
                    itemHolder.favoriteButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.small_star_off));
                }
                itemHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Object value = AppUtils.valueForKeyInMetaData("favorite", tag.getMetaData());
                        boolean favoriteValue = false;
                        if ((value instanceof Integer)) {
                            int code = (Integer)value;
                            if(code == 1) {
                                favoriteValue = true;
                            }
                        }
                        // Flips the stored flag: 1 becomes 0, and anything else (0, missing,
                        // another type) becomes 1. It is then saved and the tag list synced.
                        tag.setMetaData(AppUtils.setValueForKeyInMetaData("favorite", (favoriteValue?0:1), tag.getMetaData()));
                        tag.saveToDatabase(mActivity);
                        notifyDataSetChanged();
                        if(AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
                            AppUtils.getCloudSyncer(mActivity).syncTagsWithCloud(null);
                        }
                    }
                });
                // The default_play_tag_digital row cannot be tapped for editing; addOrEditItem
                // also returns early for it.
                if ("default_play_tag_digital".equals(tag.getName())) {
                    itemHolder.mView.setClickable(false);
                }
            }
        } else if (holder instanceof AddItemViewHolder) {
            final AddItemViewHolder typedHolder = (AddItemViewHolder) holder;
            // The label uses the raw query as typed, not the normalized filterText.
            typedHolder.addTagLabel.setText(String.format(mActivity.getString(R.string.add_quoted_x), filterQuery));
            typedHolder.mView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag is named from the raw query, and the filter is then cleared so the
                    // full list returns.
                    doAddTag(filterQuery);
                    fragment.clearFilter();
                }
            });
        }
    }

    /**
     * Besides returning the count, this tells the fragment whether the query is a new tag name. In
     * editor mode with a query such as "chess" and an existing tag "Chess", there is no add row
     * and the count is filteredTags.size(); otherwise one extra row is counted.
     */
    @Override
    public int getItemCount() {
        if(fragment.isEditor() && filterText != null && filterText.trim().length() > 0) {
            for(Tag aTag : allTags) {
                if(aTag.getDisplayName().equalsIgnoreCase(filterQuery)) {
                    // An exact match ignoring case means there is nothing new to add, so the add
                    // row is left out.
                    fragment.setSearchContainsNewTagName(false);
                    return filteredTags.size();
                }
            }
            fragment.setSearchContainsNewTagName(true);
            return filteredTags.size() + 1;
        } else if(fragment.isEditor()) {
            fragment.setSearchContainsNewTagName(false);
        }
        // Outside editor mode, or with a blank query, the extra row is the empty footer.
        return filteredTags.size() + 1;
    }

    /**
     * Every position past the filtered tags uses the same editor-and-query test as getItemCount to
     * choose between the add row and the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if(position >= filteredTags.size()) {
            if(fragment.isEditor() && filterText != null && filterText.trim().length() > 0) {
                return TYPE_ADD_TAG;
            }
            return TYPE_FOOTER;
        }
        else return TYPE_ITEM;
    }

    /**
     * The extra row (null), the default_play_tag_digital tag and any tag in a single-tag selector
     * cannot be deleted.
     */
    public boolean itemCanBeDeletedAtIndex(int index) {
        Tag tag = getItem(index);
        return !(tag == null || "default_play_tag_digital".equals(tag.getName()) || isSingleTagSelector);
    }

    public void deleteItemAtIndex(int index) {
        deleteItem(getItem(index));
    }

    /**
     * Returns null for the add row or footer position instead of throwing.
     */
    public Tag getItem(int index) {
        if (index >= filteredTags.size()) return null;
        return filteredTags.get(index);
    }

    /**
     * Rebinds every row so icons, click handlers and the star switch to the new mode.
     */
    public void setEditing(boolean aBool) {
        isEditing = aBool;
        notifyDataSetChanged();
    }

    /**
     * A null tag means add: the field is filled from the normalized filter text. A non-null tag
     * means edit: it is filled with the display name, and a delete button is added.
     */
    public void addOrEditItem(final Tag tag) {
        if ((tag != null) && "default_play_tag_digital".equals(tag.getName())) return;

        LinearLayout layout = new LinearLayout(mActivity);
        final EditText input = new EditText(mActivity);
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins are converted from density-independent units to pixels and truncated: density
        // 2.0 gives 40 px at the sides and 6 px above and below; density 1.5 gives 30 and 4.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        int leftMargin = (int) (20 * scale);
        int topMargin = (int) (scale * 3);
        layoutParameters.setMargins(leftMargin, topMargin, leftMargin, topMargin);
        input.setLayoutParams(layoutParameters);
        layout.addView(input);

        input.setVerticalScrollBarEnabled(true);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText((tag == null) ? filterText : tag.getDisplayName());
        input.setHint(mActivity.getString(R.string.tag));

        // Save sits in the negative slot and Cancel in the positive slot; the neutral slot holds
        // delete for existing tags.
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString((tag == null) ? R.string.alert_add_tag_title : R.string.alert_edit_tag_title))
                .setMessage(mActivity.getString((tag == null) ? R.string.alert_add_tag_text : R.string.alert_edit_tag_text))
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.alert_save_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        final String prevName = (tag == null) ? "" : tag.getDisplayName();
                        // An empty name, or one identical to the current name, closes the dialog
                        // without any change.
                        if ((name.length() == 0) || name.equals(prevName)) return;
                        // True for a case-only change of the tag's own name, e.g. "chess" to
                        // "Chess". That goes straight to a plain rename even if another tag
                        // matches.
                        boolean isEditingName = name.equalsIgnoreCase(prevName);
                        // check if name already exists
                        Tag existingTag = null;
                        boolean nameExists = false;
                        // Compares against every tag except the one being edited; if several
                        // match, the last match is kept as existingTag.
                        for(Tag tagLoop : allTags) {
                            if ((tagLoop != tag) && tagLoop.getDisplayName().equalsIgnoreCase(name)) {
                                nameExists = true;
                                existingTag = tagLoop;
                            }
                        }
                        // A new tag whose name is already taken only gets an error dialog; no tag
                        // is created.
                        if(tag == null) {
                            if(nameExists) {
                                new AlertDialog.Builder(mActivity).setTitle(R.string.alert_add_tag_title)
                                        .setMessage(R.string.alert_name_already_exists_text)
                                        .setPositiveButton(R.string.alert_cancel_button, null).create().show();
                            } else doAddTag(name);
                        } else {
                            // Renaming onto another tag's name becomes a merge after confirmation;
                            // otherwise the tag is simply renamed in place.
                            if(nameExists && !isEditingName) {
                                final Tag finalExistingTag = existingTag;
                                final String oldName = prevName;
                                new AlertDialog.Builder(mActivity).setTitle(R.string.alert_merge_tag_title)
                                        .setMessage(String.format(mActivity.getString(R.string.alert_merging_tag_text), name, prevName, name))
                                        .setNegativeButton(R.string.alert_merge_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // relink all tags from original to existing tag
                                                List<TaggableDataClass> taggedObjects = dataLoader.getObjectsForTag(mActivity, tag);
                                                for (TaggableDataClass taggedObject : taggedObjects) {
                                                    taggedObject.removeTag(tag);
                                                    taggedObject.addTag(finalExistingTag);
                                                    taggedObject.saveToDatabase(mActivity);
                                                }
                                                allTags.remove(tag);
                                                selectedTags.remove(tag);
                                                filteredTags.remove(tag);
                                                tag.deleteFromDatabase(mActivity, null);
                                                fragment.updateSelectedCount();
                                                // Locations whose linkedPlayerTag metadata held the
                                                // old name, compared ignoring case, are pointed at
                                                // the kept tag's name.
                                                List<Location> locations = dataLoader.getAllLocations(AppUtils.SortOption.ALPHABETICAL, false);
                                                for (Location loc : locations) {
                                                    String linkedPlayer = (String)AppUtils.valueForKeyInMetaData("linkedPlayerTag", loc.getMetaData());
                                                    if(oldName.equalsIgnoreCase(linkedPlayer)) {
                                                        loc.setMetaData(AppUtils.setValueForKeyInMetaData("linkedPlayerTag", finalExistingTag.getName(), loc.getMetaData()));
                                                        loc.saveToDatabase(mActivity);
                                                    }
                                                }
                                                filterItems();
                                                notifyDataSetChanged();
                                                // Pushes the changed objects and the deletion by the
                                                // sync chain for this tag type.
                                                updateChangesToCloud();
                                            }
                                        })
                                        .setPositiveButton(R.string.alert_cancel_button, null).create().show();
                            } else {
                                // The tag keeps its identity and links; only its name changes.
                                tag.setName(name);
                                tag.saveToDatabase(mActivity);
                                for (TagLink tagLink : tag.getTagLinks(mActivity)) {
                                    // Each link's BGG pin id is cleared, and the linked game,
                                    // player, location or play is saved again.
                                    tagLink.setBggPinId(null);
                                    tagLink.update(mActivity);
                                    if (tagLink.getGame() != null)
                                        tagLink.getGame().saveToDatabase(mActivity);
                                    if (tagLink.getPlayer() != null)
                                        tagLink.getPlayer().saveToDatabase(mActivity);
                                    if (tagLink.getLocation() != null)
                                        tagLink.getLocation().saveToDatabase(mActivity);
                                    if (tagLink.getPlay() != null)
                                        tagLink.getPlay().saveToDatabase(mActivity);
                                }
                                fragment.updateSelectedCount();
                                // Locations linked to the old name, compared ignoring case, are
                                // moved to the new name so the link survives the rename.
                                List<Location> locations = dataLoader.getAllLocations(AppUtils.SortOption.ALPHABETICAL, false);
                                for (Location loc : locations) {
                                    String linkedPlayer = (String) AppUtils.valueForKeyInMetaData("linkedPlayerTag", loc.getMetaData());
                                    if (prevName.equalsIgnoreCase(linkedPlayer)) {
                                        loc.setMetaData(AppUtils.setValueForKeyInMetaData("linkedPlayerTag", name, loc.getMetaData()));
                                        loc.saveToDatabase(mActivity);
                                    }
                                }
                                filterItems();
                                notifyDataSetChanged();
                                updateChangesToCloud();
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.alert_cancel_button, null);
                // The delete label depends on whether the tag is unused; deleteItem still asks
                // again when the tag is in use.
                if(tag != null) {
                    dialog = dialog.setNeutralButton((dataLoader.getUseCount(tag) == 0) ? R.string.alert_delete_button : R.string.alert_delete_ellipsis_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteItem(tag);
                                }
                            });
                }
                dialog.create().show();
                // Puts the cursor after the existing name once the dialog is shown, so typing
                // extends it.
                if(tag != null) {
                    input.setSelection(tag.getDisplayName().length());
                }
    }

    /**
     * Creates a tag from the raw query but, unlike addTag, leaves the fragment's filter in place.
     */
    public void addQueriedTag() {
        doAddTag(filterQuery);
    }

    public void addTag(String tagName) {
        doAddTag(tagName);
        fragment.clearFilter();
    }

    /**
     * Keeps the raw text for naming and labels and the normalized text for matching, then
     * refilters and redraws.
     */
    public void setFilterText(String filterText) {
        this.filterQuery = filterText;
        this.filterText = AppUtils.normalizedString(filterText);
        filterItems();
        notifyDataSetChanged();
    }
}
