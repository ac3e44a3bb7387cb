/*
 * Base class for the app's navigation screens, giving them a host controller, a shared
 * multi-select editing mode and bulk tag editing. onAttach binds the hosting activity as the
 * controller that pushes new screens and is told when a fragment resumes. Editing mode is switched
 * by setIsEditing, which puts a back-stack entry named "MultipleSelect" on the stack, shows the
 * bottom selection toolbar and greys the bars, so the Up button and handleBackPressed can end
 * editing before leaving the screen. editTags counts the tags of the chosen items and opens a
 * popup; onActivityResult works out which tags to add and remove, saves every item and may push
 * them to cloud sync. onResume resets the drawer titles and checked item, the floating button and
 * the bar colours each time the screen comes back.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.database.TaggableDataClass;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

public abstract class NavFragment extends Fragment {
    /**
     * Contract the hosting activity must implement; onAttach throws if it does not, so every
     * NavFragment can rely on it being set after attach.
     */
    public interface FragmentControllerPusher {
        void pushViewController(NavFragment fragment, boolean addToBackStack, boolean pushToRefSource, boolean clearStack, boolean modal);
        void fragmentResumed(NavFragment fragment);
        void setRefObject(Object object);
        Object getObjectRef();
    }
    protected FragmentControllerPusher fragmentControllerPusher;
    /**
     * Contract for list adapters that support multi-select; the base class only calls it through
     * getAdapter, which subclasses override.
     */
    public interface MultipleSelectableAdapter {
        void setEditing(boolean editing);
        boolean isEditing();
        void selectAll();
        void selectNone();
        void update();
        ArrayList<DataClass> getEditingItems();
    }
    /**
     * Selection toolbar buttons, bound in onViewCreated only when supportsEditing is true, so they
     * stay null otherwise.
     */
    protected Button noneButton;
    protected Button allButton;
    protected Button action1Button;
    protected Button action2Button;
    protected ImageButton undoButton;
    protected ImageButton deleteButton;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentControllerPusher) {
            fragmentControllerPusher = (FragmentControllerPusher) context;
        } else {
            // Failing fast here means later calls on fragmentControllerPusher never meet an
            // uninitialised controller.
            throw new RuntimeException(context.toString() + " must implement " + FragmentControllerPusher.class.getSimpleName());
        }
    }

    public void pushViewController(NavFragment fragment, boolean addToBackStack, boolean pushToRefSource, boolean clearStack, Object objectRef, boolean modal) {
        // The reference object is handed to the host first and the push comes second, so the host
        // already holds the object when it handles the new fragment.
        fragmentControllerPusher.setRefObject(objectRef);
        fragmentControllerPusher.pushViewController(fragment, addToBackStack, pushToRefSource, clearStack, modal);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the select action can be added for
        // editing-capable screens.
        setHasOptionsMenu(true);
    }

    /**
     * Id of the drawer item to check in onResume; the default 0 matches no generated resource id,
     * so every drawer item ends up unchecked unless a subclass overrides this.
     */
    public int getNavDrawerItemId() { return 0; }

    protected EditFragment.ItemSelector mItemSelector;
    /**
     * Subclasses set this before onViewCreated and onCreateOptionsMenu run; it decides whether the
     * select menu and the toolbar buttons are wired up at all.
     */
    protected boolean supportsEditing = false;
    protected boolean isEditing = false;
    /**
     * Null by default; every caller in this class checks for null, so screens without a selectable
     * adapter just skip the adapter steps.
     */
    protected MultipleSelectableAdapter getAdapter() {
        return null;
    }
    public boolean isEditing() {
        return isEditing;
    }
    /**
     * Kept so setIsEditing can swap the icon between select and stop-select; it stays null when
     * the menu was never inflated here.
     */
    private MenuItem selectMenuItem = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // only inflate if menu has not yet been inflated
        if (supportsEditing && menu.findItem(R.id.action_select) == null && menu.findItem(R.id.action_reorder) == null) {
            inflater.inflate(R.menu.menu_mutliple_select, menu);
            selectMenuItem = menu.findItem(R.id.action_select);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            // Toggles editing; the work is done in setIsEditing, which also keeps the back stack
            // and toolbar in step.
            setIsEditing(!isEditing);
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            boolean wasEditing = false;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            // Name of the top back-stack entry, or null when the stack is empty; editing mode is
            // marked by an entry called "MultipleSelect".
            String name = count == 0 ? null : fragmentManager.getBackStackEntryAt(count - 1).getName();
            if ("MultipleSelect".equals(name)) {
                // Only when the marker entry is on top does Up end editing. If the marker is on
                // top but isEditing is already false, wasEditing stays false and Up navigates
                // back.
                wasEditing = isEditing;
                setIsEditing(false);
            }
            if (wasEditing) {
                // do not go back yet, but only stop the editing setting
                return true;
            } else {
                // go back
                getActivity().onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Items the tag popup was opened for; onActivityResult reads this list, so it must survive
     * until the popup returns.
     */
    private ArrayList<DataClass> editingItems = new ArrayList<>();
    public void editSelectionChanged(List<DataClass> selectedItems) {
        if (!isEditing) {
            // Any selection change turns editing on first, so the toolbar is shown before its
            // buttons are changed below.
            setIsEditing(true);
        }
        // Buttons are only active when at least one item is selected; null and empty lists count
        // as no selection. The delete button stays visible but dimmed to half opacity and
        // unclickable. These buttons are bound only when supportsEditing is true.
        boolean isSelectAction = selectedItems != null && !selectedItems.isEmpty();
        action1Button.setEnabled(isSelectAction);
        action2Button.setEnabled(isSelectAction);
        deleteButton.setClickable(isSelectAction);
        deleteButton.setAlpha(isSelectAction ? 1f : 0.5f);
    }
    public ArrayList<DataClass> getEditingItems() {
        return editingItems;
    }


    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The layout must contain all six toolbar ids when supportsEditing is true, since the
        // listeners are set without null checks.
        if (supportsEditing) {
            noneButton = v.findViewById(R.id.selectNoneToolbarButton);
            allButton = v.findViewById(R.id.selectAllToolbarButton);
            action1Button = v.findViewById(R.id.action1ToolbarButton);
            action2Button = v.findViewById(R.id.action2ToolbarButton);
            undoButton = v.findViewById(R.id.undoToolbarImageButton);
            deleteButton = v.findViewById(R.id.deleteToolbarImageButton);

            noneButton.setOnClickListener(this::noneButtonAction);
            allButton.setOnClickListener(this::allButtonAction);
            action1Button.setOnClickListener(this::action1ButtonAction);
            action2Button.setOnClickListener(this::action2ButtonAction);
            undoButton.setOnClickListener(this::undoButtonAction);
            deleteButton.setOnClickListener(this::deleteButtonAction);

            // Hook for subclasses to adjust labels or visibility of the now-bound buttons.
            setupToolbar();
        }
    }

    protected void setupToolbar() { }
    protected void noneButtonAction(View v) {
        MultipleSelectableAdapter adapter = getAdapter();
        // Select all and select none do nothing outside editing mode or without an adapter.
        if (isEditing && adapter != null) {
            adapter.selectNone();
        }
    }
    protected void allButtonAction(View v) {
        MultipleSelectableAdapter adapter = getAdapter();
        if (isEditing && adapter != null) {
            adapter.selectAll();
        }
    }
    /**
     * The action, undo and delete handlers are empty here; subclasses supply the behaviour.
     */
    protected void action1ButtonAction(View v) { }
    protected void action2ButtonAction(View v) { }
    protected void undoButtonAction(View v) { }
    protected void deleteButtonAction(View v) { }
    protected void editTags(ArrayList<DataClass> items) {
        // Set before the empty check, so even an empty call marks a toolbar action as started;
        // onResume clears it again.
        toolbarActionActive = true;


        if (items.isEmpty()) return;
        // all items are the same
        final Class clazz = items.get(0).getClass();

        // A copy is stored so later changes to the caller's list do not change what
        // onActivityResult applies tags to.
        editingItems = new ArrayList<>(items);
        // Counts how many of the items carry each tag id; items that are not taggable or have no
        // tag list are skipped.
        HashMap<Long, Integer> tagsIdCount = new HashMap<>();
        for(DataClass item : items) {
            List<Tag> tags = null;
            if (item instanceof TaggableDataClass) {
                tags = ((TaggableDataClass)item).getTags();
            }
            if (tags == null) continue;

            for(Tag tag : tags) {
                Integer count = tagsIdCount.get(tag.getId());
                if (count == null) count = 0;
                count++;
                tagsIdCount.put(tag.getId(), count);
            }
        }
        ArrayList<Long > preselectedTags = new ArrayList<>();
        ArrayList<Long > preoccuringTags = new ArrayList<>();
        // A tag on every item is preselected; a tag on only some items is "preoccurring". Example:
        // items A{1,2} and B{1} give counts {1:2, 2:1}, so tag 1 is preselected and tag 2
        // preoccurring.
        for(Long tagId : tagsIdCount.keySet()) {
            int count = tagsIdCount.get(tagId);
            if (count == items.size()) {
                preselectedTags.add(tagId);
            } else {
                preoccuringTags.add(tagId);
            }
        }
        long[] preselectedTagsArray = new long[preselectedTags.size()];
        for(int i = 0; i < preselectedTags.size(); i++) preselectedTagsArray[i] = preselectedTags.get(i);
        long[] preoccuringTagsArray = new long[preoccuringTags.size()];
        for(int i = 0; i < preoccuringTags.size(); i++) preoccuringTagsArray[i] = preoccuringTags.get(i);

        Intent intent = new Intent(getActivity(), PopupActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
        extras.putBoolean("isEditor", true);
        extras.putBoolean("isFilterAnd", false);
        extras.putBoolean("isAdvanced", false);
        extras.putBoolean("isNegative", false);
        extras.putLongArray("preselectedTagIds", preselectedTagsArray);
        extras.putLongArray("preoccuringTagIds", preoccuringTagsArray);
        // The class of the first item chooses the tag type; any class other than Player, Location
        // or Play, such as Game, uses "Personal".
        String tagType = "Personal";
        if (clazz == Player.class) {
            tagType = "Player";
        } else if (clazz == Location.class) {
            tagType = "Location";
        } else if (clazz == Play.class) {
            tagType = "Play";
        }
        extras.putString("tagType", tagType);
        // Extras describe an editor, not a filter, so the popup opens in tag-editing mode with
        // plain settings.
        extras.putBoolean("isFilterPopup", false);

        intent.putExtras(extras);
        // Request code ACTIVITY_RESULT_TAG_EDITOR ties this popup to the branch in onActivityResult.
        startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_TAG_EDITOR);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_EDITOR) {
            // A null intent means the popup closed without returning a selection; nothing is
            // changed. The result code is not checked.
            if (intent == null) return; // back button pressed
            List<DataClass> items = editingItems;
            // editingItems holds the items passed to editTags; without them there is nothing to
            // update.
            if (items == null || items.isEmpty()) return;

            // all items are the same
            final Class clazz = items.get(0).getClass();

            // calculate all items again
            ArrayList<DataClass> allItems = new ArrayList<>();
            // Recounts tags on the current items with the same rule as editTags, so the diff below
            // starts from the same preselected and preoccurring split the popup was shown.
            HashMap<Long, Integer> tagsIdCount = new HashMap<>();
            for(DataClass item : items) {
                allItems.add(item);
                List<Tag> tags = null;
                if (item instanceof TaggableDataClass) {
                    tags = ((TaggableDataClass) item).getTags();
                }
                if (tags == null) continue;

                for(Tag tag : tags) {
                    Integer count = tagsIdCount.get(tag.getId());
                    if (count == null) count = 0;
                    count++;
                    tagsIdCount.put(tag.getId(), count);
                }
            }


            ArrayList<Long > preselectedTags = new ArrayList<>();
            ArrayList<Long > preoccuringTags = new ArrayList<>();
            int n = items.size();
            for(Long tagId : tagsIdCount.keySet()) {
                int count = tagsIdCount.get(tagId);
                if (count == n) {
                    preselectedTags.add(tagId);
                } else {
                    preoccuringTags.add(tagId);
                }
            }

            // selectedTags are tags the user wants on every item; occurringTags are partial tags
            // the user left as partial. A missing occurringTags list counts as empty, which
            // removes every partial tag not picked in full.
            List<Long> selectedTags = (List<Long>) intent.getSerializableExtra("selectedTags");
            List<Long> arrList = (List<Long>) intent.getSerializableExtra("occurringTags");
            if (arrList == null) {
                arrList = new ArrayList<>();
            }
            final List<Long> occurringTags = arrList;

            List<Long> removeTags = new ArrayList<>();
            List<Long> addTags = new ArrayList<>();
            // Newly selected tags are added to all items, and preselected tags the user cleared
            // are removed from all. Example: preselected [1], preoccurring [2], selected [1,3],
            // occurring [2] gives add [3] and remove none, so tag 2 stays only on A.
            for(Long tagId : selectedTags) {
                if (!preselectedTags.contains(tagId)) {
                    addTags.add(tagId);
                }
            }
            for(Long tagId : preselectedTags) {
                if (!selectedTags.contains(tagId)) {
                    removeTags.add(tagId);
                }
            }
            // A partial tag that is neither kept as partial nor selected in full is removed from
            // every item; with occurring [] in the example above, tag 2 is removed from A.
            for(Long tagId : preoccuringTags) {
                if (!occurringTags.contains(tagId)) {
                    if (!selectedTags.contains(tagId)) {
                        // not selected, not occurring
                        removeTags.add(tagId);
                    }
                }
            }

            for(DataClass item : allItems) {
                TaggableDataClass tItem = null;
                if (item instanceof TaggableDataClass) {
                    tItem = (TaggableDataClass)item;
                }
                if (tItem == null) continue;

                for(Long id : addTags) {
                    // Tags are loaded by id for each item; an id that yields no tag is skipped
                    // rather than failing the whole update.
                    Tag newTag = Tag.getInstance(getActivity(), id);
                    if (newTag != null) {
                        tItem.addTag(newTag);
                    }
                }
                for(Long id : removeTags) {
                    Tag newTag = Tag.getInstance(getActivity(), id);
                    if (newTag != null) {
                        tItem.removeTag(newTag);
                    }
                }


                // a play that was in sync with BGG stays marked as synced when only its tags changed
                boolean preventModified = false;
                if (tItem instanceof Play) {
                    Play play = (Play)tItem;
                    // Only a play that has no changes since its last BGG sync is checked after the
                    // save below.
                    if (!play.isModifiedSinceLastBggSync()) {
                        preventModified = true;
                    }
                }
                // Each item is saved one by one. For such a play, when the preference to add tags
                // to comments is off, the last sync time is then set to its modification time and
                // written again, so the tag change alone does not leave the play marked as
                // changed.
                tItem.saveToDatabase(getActivity());
                if (preventModified && !AppUtils.getSharedPreferenceBool(getActivity(), "BggAddPlayTagsToComments", false)) {
                    Play play = (Play)tItem;
                    play.setLastBggSync(play.getModificationDateTime());
                    AppUtils.getDatabaseHelper(getActivity()).update(tItem);
                }
            }


            // refresh the data and possibly do the cloud sync of all items
            if (getAdapter() != null) {
                // Refreshes the list so the new tags show before the cloud work starts.
                getAdapter().update();
            }
            BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
            if (cloudSyncer.shouldDoSync()) {
                // The item class chooses the cloud call; each item is cast to that class, which
                // relies on all items sharing the class of the first. Classes other than these
                // four are not synced.
                if (clazz == Game.class) {
                    ArrayList<Game> games = new ArrayList<>();
                    allItems.forEach(item -> games.add((Game)item));
                    cloudSyncer.saveGamesToCloud(games, false, null);
                } else if (clazz == Location.class) {
                    ArrayList<Location> locations = new ArrayList<>();
                    allItems.forEach(item -> locations.add((Location)item));
                    cloudSyncer.saveLocationsToCloud(locations, false);
                } else if (clazz == Player.class) {
                    ArrayList<Player> playersN = new ArrayList<>();
                    allItems.forEach(item -> playersN.add((Player)item));
                    cloudSyncer.savePlayersToCloud(playersN, false);
                } else if (clazz == Play.class) {
                    ArrayList<Play> plays = new ArrayList<>();
                    allItems.forEach(item -> plays.add((Play)item));
                    cloudSyncer.savePlaysToCloud(plays, false);
                }
            }

        } else  {
            // Other request codes go to the default handling so subclasses and the base Fragment
            // still see them.
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }



    /**
     * Set when editTags opens the tag popup and reset on the next onResume.
     */
    protected boolean toolbarActionActive;
    @Override
    public void onResume() {
        super.onResume();
        if (toolbarActionActive) {
            toolbarActionActive = false;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The filter bar is hidden on every resume; screens that use it have to show it again
            // themselves.
            View filterBar = activity.findViewById(R.id.filterBar);
            if (filterBar != null) {
                filterBar.setVisibility(View.GONE);
            }

            NavigationView navigationView = activity.findViewById(R.id.nav_view);
            if (navigationView != null) {
                // Every drawer title is set again from resources on each resume, and only the item
                // whose id equals getNavDrawerItemId is left checked.
                int count = navigationView.getMenu().size();
                int selectedIndex = getNavDrawerItemId();
                for (int i = 0; i < count; i++) {
                    MenuItem menuItem = navigationView.getMenu().getItem(i);
                    if (menuItem.getItemId() == R.id.nav_overview) {
                        menuItem.setTitle(getString(R.string.menu_overview));
                    } else if (menuItem.getItemId() == R.id.nav_insights) {
                        menuItem.setTitle(getString(R.string.menu_insights));
                    } else if (menuItem.getItemId() == R.id.nav_challenges) {
                        menuItem.setTitle(getString(R.string.menu_challenges));
                    } else if (menuItem.getItemId() == R.id.nav_plays) {
                        menuItem.setTitle(getString(R.string.menu_all_plays));
                    } else if (menuItem.getItemId() == R.id.nav_games) {
                        menuItem.setTitle(getString(R.string.menu_games));
                    } else if (menuItem.getItemId() == R.id.nav_players) {
                        menuItem.setTitle(getString(R.string.menu_players));
                    } else if (menuItem.getItemId() == R.id.nav_locations) {
                        menuItem.setTitle(getString(R.string.menu_locations));
                    } else if (menuItem.getItemId() == R.id.nav_settings) {
                        menuItem.setTitle(getString(R.string.menu_settings));
                    }
                    if (menuItem.getItemId() == selectedIndex) {
                        menuItem.setChecked(true);
                    } else if (menuItem.isChecked()) {
                        // uncheck
                        menuItem.setChecked(false);
                    }
                }
            }

            FloatingActionButton fab = activity.findViewById(R.id.fab);
            // Only a shown or showing button is cycled, so a button hidden by editing mode stays
            // hidden.
            if (fab != null && fab.isOrWillBeShown()) {
                // hide and show again to refresh the visible fab
                fab.hide();
                fab.show();
            }

            // Colours follow the current isEditing value, so a screen resumed while editing keeps
            // its grey bars.
            setActionBarColors();
            if (fragmentControllerPusher != null) {
                // Lets the host react to the fragment that is now in front, for example to update
                // its title or controls.
                fragmentControllerPusher.fragmentResumed(this);
            }

            if (activity.findViewById(R.id.filterHeader) != null) {
                // hide filter highlighted if necessary
                activity.findViewById(R.id.filterHeader).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Clearing focus here lets focused text fields lose focus before the fragment stops.
        if (getView() != null) {
            // clear focus from edittext fields
            getView().clearFocus();
        }

        // Inside EditActivity the activity is told that this fragment stopped.
        if (getActivity() instanceof EditActivity) {
            ((EditActivity) getActivity()).callOnStopOnRootFragment(this);
        }
        super.onStop();
    }

    /**
     * Returns true when the back press was used to end editing, so the caller must not also
     * navigate back.
     */
    public boolean handleBackPressed() {
        if (isEditing) {
            setIsEditing(false);
            return true;
        }

        return false;
    }


    protected void setActionBarColors() {
        FragmentActivity a = getActivity();
        ActionBar actionBar = null;
        if (a instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity)a).getSupportActionBar();
        }
        if (a != null) {
            // Editing mode shows a grey action bar and a dark grey status bar; otherwise the
            // action bar background is cleared and the status bar made transparent.
            if (isEditing) {
                if (actionBar != null) {
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(a, R.color.colorGrey));
                    actionBar.setBackgroundDrawable(colorDrawable);
                }
                a.getWindow().setStatusBarColor(ContextCompat.getColor(a, R.color.colorDarkGrey));
            } else {
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(null);
                }
                a.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }


    /**
     * Null by default; when set, it gets bottom padding while the selection toolbar is visible.
     */
    protected RecyclerView getRecyclerView() {
        return null;
    }
    protected void setIsEditing(boolean isEditing) {
        boolean hasFab = true;
        // List screens opened as a filter, mapping or picker have no floating button, so leaving
        // editing must not show one.
        if (this instanceof SelectableListFragment) {
            SelectableListFragment f = (SelectableListFragment)this;
            if (f.isFilter || f.isMapping || f.isSelecting) {
                hasFab = false;
            }
        }
        setIsEditing(isEditing, selectMenuItem, false, getRecyclerView(), hasFab);

        FragmentActivity activity = getActivity();
        ActionBar actionBar = null;
        if (activity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        }
        if (actionBar != null) {
            if (isEditing) {
                // Editing always starts with a count of 0 in the subtitle; leaving editing removes
                // the subtitle.
                actionBar.setSubtitle(String.format(getString(R.string.n_selected), 0));
            } else {
                actionBar.setSubtitle(null);
            }
        }
        if (getAdapter() != null) {
            // Runs after the toolbar and back-stack work, so the adapter switches mode only once
            // the UI state is set.
            getAdapter().setEditing(isEditing);
        }
    }

    protected void setIsEditing(final boolean isEditing, MenuItem menuItem, boolean reorderable, final RecyclerView recyclerView, boolean hasFab) {
        // State and menu icon are updated first; if the view or activity is gone, the method
        // returns after this with nothing else changed.
        this.isEditing = isEditing;
        if (menuItem != null) {
            if (isEditing) {
                menuItem.setIcon(R.drawable.icon_stop_select);
            } else {
                if (reorderable) {
                    menuItem.setIcon(R.drawable.icon_reorder);
                } else {
                    menuItem.setIcon(R.drawable.icon_select);
                }
            }
        }

        FragmentActivity activity = getActivity();
        // No UI work is possible without a live activity and a view.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || getView() == null) return;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        String name = count == 0 ? null : fragmentManager.getBackStackEntryAt(count - 1).getName();

        // The layout must contain the selection toolbar and its inner toolbar view; neither is
        // null-checked.
        final LinearLayout deleteBar = getView().findViewById(R.id.playsListToolbar);
        final View toolbar = deleteBar.findViewById(R.id.toolbar);
        boolean hasTagging = AppUtils.hasTagging(activity);

        // Uses the isEditing value just stored, so the bar colours already match the new mode.
        setActionBarColors();


        if (isEditing) {
            // An empty transaction named "MultipleSelect" is pushed once, so system back and Up
            // first pop this marker to end editing instead of leaving the screen.
            if (!"MultipleSelect".equals(name)) {
                // not yet added to backstack, so add
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack("MultipleSelect");
                transaction.commit();
            }

            // set filter bar background to grey colors
            View filterBar = activity.findViewById(R.id.filterBar);
            if (filterBar != null) {
                filterBar.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorGrey)));
            }

            // Bottom padding equal to the toolbar height is applied only when the show animation
            // ends, when the toolbar height is known, so the last rows stay reachable above it.
            AppUtils.animateVisibility(deleteBar, true, 45, null, null,
                    new AppUtils.AnimateVisibilityCallback() {
                        @Override
                        public void onEnd() {
                            if (recyclerView != null) {
                                recyclerView.setPadding(0,0,0, toolbar.getHeight());
                            }
                        }
                    });
        } else {
            if ("MultipleSelect".equals(name)) {
                // Removes the marker added on entering editing; without it the next back press
                // would only pop the empty entry.
                fragmentManager.popBackStack();
            }

            // revert filter bar background
            View filterBar = activity.findViewById(R.id.filterBar);
            if (filterBar != null) {
                // With tagging on, the filter bar gets its gradient back; otherwise a plain
                // primary colour.
                if (hasTagging) {
                    filterBar.setBackground(ContextCompat.getDrawable(activity, R.drawable.filter_gradient));
                } else {
                    filterBar.setBackground(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorPrimary)));
                }
            }


            AppUtils.animateVisibility(deleteBar, false, 45);
            if (recyclerView != null) {
                recyclerView.setPadding(0, 0, 0, 0);
            }
        }


        FloatingActionButton fab = activity.findViewById(R.id.fab);
        if (isEditing) {
            // The floating button is hidden while editing and only shown again when hasFab allows
            // it. The layout must contain the button, as it is not null-checked here.
            fab.hide();
        } else if (hasFab) {
            fab.show();
        }
    }
}
