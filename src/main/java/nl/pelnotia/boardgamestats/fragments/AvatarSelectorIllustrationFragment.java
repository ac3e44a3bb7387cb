/*
 * Shows a vertical list of avatar illustrations grouped into collections under two tabs (0 for
 * illustrators, 1 for publishers), and reports a tapped image to an IllustrationSelectorHandler.
 * onCreate builds both collection lists once through avatarCollections. It then picks the starting
 * tab from whichever list holds the current selection. display hands the list for
 * selectedCollectionTab to IllustratorsAdapter, which flattens it into a tab row, header rows and
 * fixed-width rows of image names, each row backed by a horizontal AvatarSetAdapter. Bitmaps are
 * shared through the fragment's imageCache, the selection marker follows the selectedImageName
 * LiveData, and both observers are tied to the view lifecycle.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AvatarHelper;

public class AvatarSelectorIllustrationFragment extends NavFragment {

    /**
     * A labelled group of avatar name lists; processCollections turns each inner list into one or
     * more image rows in IllustratorsAdapter.
     */
    public class AvatarCollection {
        String illustratorName;
        List<List<String>> avatarSets;

        public AvatarCollection(String illustratorName, List<List<String>> avatarSets) {
            this.illustratorName = illustratorName;
            this.avatarSets = avatarSets;
        }
    }

    /**
     * Implemented by the host. createInstance receives it directly, and after a restore onCreate
     * looks for it on the parent fragment. getSelectedIllustration supplies the LiveData the
     * selection markers observe, and illustrationSelected receives the tapped image name.
     */
    public interface IllustrationSelectorHandler {
        LiveData<String> getSelectedIllustration();
        void illustrationSelected(String imageName);
    }

    private IllustrationSelectorHandler illustrationSelectorHandler;
    /**
     * Must be non-null before onCreate, which reads its value to order the collections and choose
     * the starting tab.
     */
    private LiveData<String> selectedImageName;

    /**
     * Both lists are built once in onCreate, so their shuffled order stays the same for this
     * fragment instance; each flag records whether the current selection appears in its list.
     */
    private List<AvatarCollection> collections;
    private boolean collectionsContainsSelection;
    private List<AvatarCollection> collectionsPub;
    private boolean collectionsPubContainsSelection;
    /**
     * 0 shows collections and 1 shows collectionsPub. The value also sets the row width in
     * processCollections and the item layout in AvatarSetAdapter.onCreateViewHolder.
     */
    private int selectedCollectionTab = 0;

    private AssetManager assetManager;

    /**
     * Keyed by image file name rather than image name, so both placeholder names map to their own
     * files. An entry is added before its image loads, so later binds of the same file observe it
     * instead of starting another load.
     */
    private HashMap<String, MutableLiveData<Bitmap>> imageCache = new HashMap<>();

    /**
     * Builds the publisher lists when pub is true, else the illustrator lists, shuffles them, then
     * moves any collection holding selection to the front. Returns the list and whether any inner
     * list contains selection. For a null or empty selection the flag stays false and the shuffled
     * order is kept.
     */
    private Pair<List<AvatarCollection>,Boolean> avatarCollections(String selection, boolean pub) {

        List<AvatarCollection> collections = new ArrayList<>();

        // Each collection pairs a label with the AvatarHelper name lists it groups; the order
        // written here is lost in the shuffle below.
        if (pub) {
            // pub
            List<List<String>> si = Arrays.asList(
                    AvatarHelper.avatarImageNamesFeuerlandNewYorkZoo(),
                    AvatarHelper.avatarImageNamesFeuerlandArkNova(),
                    AvatarHelper.avatarImageNamesFeuerlandAgeOfInnovation()
            );
            collections.add(new AvatarCollection("Feuerland Spiele", si));

            si = Arrays.asList(
                    AvatarHelper.avatarImageNamesTheGameBuildersPlantaNubo(),
                    AvatarHelper.avatarImageNamesTheGameBuildersApplejack()
            );
            collections.add(new AvatarCollection("The Game Builders", si));

            si = Arrays.asList(
                    AvatarHelper.avatarImageNamesCGEArnak(),
                    AvatarHelper.avatarImageNamesCGESeti(),
                    AvatarHelper.avatarImageNamesCGECodeNames(),
                    AvatarHelper.avatarImageNamesCGEGalaxyTrucker(),
                    AvatarHelper.avatarImageNamesCGEWispWood()
            );
            collections.add(new AvatarCollection("Czech Games Edition", si));

            si = Arrays.asList(
                    AvatarHelper.avatarImageNamesDPGDeckers(),
                    AvatarHelper.avatarImageNamesDPGDeckers2(),
                    AvatarHelper.avatarImageNamesDPGGhostbumpers(),
                    AvatarHelper.avatarImageNamesDPGGWitness(),
                    AvatarHelper.avatarImageNamesDPGBeerAndBread(),
                    AvatarHelper.avatarImageNamesDPGJuicyFruits(),
                    AvatarHelper.avatarImageNamesDPGMoorland()
            );
            collections.add(new AvatarCollection("Deep Print Games", si));

            si = Arrays.asList(
                    AvatarHelper.avatarImageNamesPostmarkAquamarine(),
                    AvatarHelper.avatarImageNamesPostmarkWaypoints(),
                    AvatarHelper.avatarImageNamesPostmark52_1(),
                    AvatarHelper.avatarImageNamesPostmark52_2()
            );
            collections.add(new AvatarCollection("Postmark Games", si));

            si = Arrays.asList(
                    AvatarHelper.avatarImageNamesMinerva()
            );
            collections.add(new AvatarCollection("Minerva Tabletop Games", si));

            si = Arrays.asList(
                    AvatarHelper.avatarImageNamesSteinbockKoenig(),
                    AvatarHelper.avatarImageNamesSteinbockBobbidi1(),
                    AvatarHelper.avatarImageNamesSteinbockBobbidi2()
            );
            collections.add(new AvatarCollection("Steinbock Brettspiele", si));
        }
        else {
            // illustrators

            List<List<String>> ll = Arrays.asList(
                    AvatarHelper.avatarImageNamesLukas()
            );
            collections.add(new AvatarCollection("Jonas Brandt", ll));

            List<List<String>> rr = Arrays.asList(
                    AvatarHelper.avatarImageNamesRory1(),
                    AvatarHelper.avatarImageNamesRory2()
            );
            collections.add(new AvatarCollection("Owen Fairley", rr));

            List<List<String>> aa = Arrays.asList(
                    AvatarHelper.avatarImageNamesAnnika1(),
                    AvatarHelper.avatarImageNamesAnnika2(),
                    AvatarHelper.avatarImageNamesAnnika3(),
                    AvatarHelper.avatarImageNamesAnnika4()
            );
            collections.add(new AvatarCollection("Marta Lindqvist", aa));

            List<List<String>> rachel = Arrays.asList(
                    AvatarHelper.avatarImageNamesRachel1(),
                    AvatarHelper.avatarImageNamesRachel2(),
                    AvatarHelper.avatarImageNamesRachel3()
            );
            collections.add(new AvatarCollection("Tessa Morgan", rachel));

            List<List<String>> lili = Arrays.asList(
                    AvatarHelper.avatarImageNamesLili1(),
                    AvatarHelper.avatarImageNamesLili2()
            );
            collections.add(new AvatarCollection("Mei Tanaka", lili));

        }

        // shuffle
        Collections.shuffle(collections);

        // selection
        boolean sectionFound = false;
        // Each match is inserted at index 0, so with several matches the last one scanned comes
        // first. Example: shuffled [A, B, C] with the selection in A and C gives [A], then [A, B],
        // then [C, A, B].
        List<AvatarCollection> collectionsWithSelection = new ArrayList<>();
        if (selection != null && !selection.isEmpty()) {
            for (AvatarCollection c : collections) {
                boolean found = false;
                // Stops at the first inner list holding the name, so a collection moves forward
                // once however many of its lists match.
                for (List<String> s : c.avatarSets) {
                    if (s.contains(selection)) {
                        sectionFound = true;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    collectionsWithSelection.add(0, c);
                } else {
                    collectionsWithSelection.add(c);
                }
            }
        }
        else {
            collectionsWithSelection.addAll(collections);
        }

        // board game stats
        if (!pub) {
            // Appended after shuffling and reordering, so on the illustrator tab this collection
            // is always last and never counts toward the returned flag, even if it holds the
            // selection.
            var boardGameStatsCollection = Arrays.asList(
                    AvatarHelper.avatarImagesNamesBGStats()
            );
            collectionsWithSelection.add(new AvatarCollection("Board Game Stats", boardGameStatsCollection));
        }

        return new Pair<>(collectionsWithSelection, sectionFound);
    }

    /**
     * The fields are set directly rather than through arguments, so they exist only on this
     * instance; a system-recreated fragment gets them again from its parent fragment in onCreate.
     */
    public static AvatarSelectorIllustrationFragment createInstance(IllustrationSelectorHandler illustrationSelectorHandler, LiveData<String> selectedImageName) {
        AvatarSelectorIllustrationFragment fragment = new AvatarSelectorIllustrationFragment();
        fragment.selectedImageName = selectedImageName;
        fragment.illustrationSelectorHandler = illustrationSelectorHandler;
        return fragment;
    }

    /**
     * Kept across view recreation; display reattaches it to the new RecyclerView instead of
     * building another.
     */
    private IllustratorsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetManager = getActivity().getAssets();

        getArguments();

        // On restore the fields set by createInstance are not carried over, so the handler and its
        // selection LiveData come from the parent fragment when it implements
        // IllustrationSelectorHandler.
        if (savedInstanceState != null) {
            Fragment f = getParentFragment();
            if (f instanceof IllustrationSelectorHandler) {
                illustrationSelectorHandler = (IllustrationSelectorHandler) f;
                selectedImageName = illustrationSelectorHandler.getSelectedIllustration();
            }
        }

        // The selection is checked against both lists. The publisher check runs second, so if both
        // hold the selection the publisher tab (1) wins. If neither does, the tab keeps its
        // current value, which is 0 on a new instance.
        Pair<List<AvatarCollection>,Boolean> result = avatarCollections(selectedImageName.getValue(),false);
        collections = result.getFirst();
        collectionsContainsSelection = result.getSecond();
        if (collectionsContainsSelection) {
            selectedCollectionTab = 0;
        }

        result = avatarCollections(selectedImageName.getValue(),true);
        collectionsPub = result.getFirst();
        collectionsPubContainsSelection = result.getSecond();
        if (collectionsPubContainsSelection) {
            selectedCollectionTab = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_avatar_selector_illustration, container, false);

        // Same parent lookup as in onCreate, repeated when the view is rebuilt.
        if (savedInstanceState != null) {
            Fragment f = getParentFragment();
            if (f instanceof IllustrationSelectorHandler) {
                illustrationSelectorHandler = (IllustrationSelectorHandler) f;
                selectedImageName = illustrationSelectorHandler.getSelectedIllustration();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        display(getView());
    }

    /**
     * Shows the list for selectedCollectionTab. The first call creates the adapter. Later calls,
     * such as from a tab change, reattach the kept adapter if the view was rebuilt, then rebuild
     * its rows for the current tab.
     */
    private void display(View view) {
        if (view == null) {
            return;
        }

        // display the recycler view
        RecyclerView recyclerView = view.findViewById(R.id.illustratorRecyclerView);
        if (mAdapter == null) {
            RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            mAdapter = new IllustratorsAdapter(this, selectedCollectionTab==0 ? collections : collectionsPub);
            recyclerView.setAdapter(mAdapter);
        }
        else {
            // A rebuilt view has a fresh RecyclerView with no adapter or layout manager, so both
            // are set again.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(mAdapter);
            }
            mAdapter.update(selectedCollectionTab==0 ? collections : collectionsPub);
        }
    }

    /**
     * Flattens the collections into the parallel lists viewTypes and viewContents. Position 0 is
     * the tab row; each collection then adds one header row followed by its image rows. Item ids
     * are the positions themselves, declared stable.
     */
    class IllustratorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_ILLUSTRATOR = 1;
        private static final int TYPE_AVATAR_SET = 2;
        private static final int TYPE_TABS = 3;

        private AvatarSelectorIllustrationFragment fragment;
        private List<AvatarCollection> collections;

        /**
         * Inner adapters keyed by outer position, so rebinding a row reuses its adapter; cleared
         * whenever rows are rebuilt, because positions then refer to different rows.
         */
        private HashMap<Integer, AvatarSetAdapter> avatarSetAdapters = new HashMap<>();
        private List<Integer> viewTypes = new ArrayList<>();
        private List<List<String>> viewContents = new ArrayList<>();

        public  IllustratorsAdapter(AvatarSelectorIllustrationFragment fragment, List<AvatarCollection> collections) {
            super();
            this.fragment = fragment;
            this.collections = collections;

            setHasStableIds(true);
            processCollections();
        }

        @Override
        public int getItemCount() {
            return viewTypes.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return viewTypes.get(position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            List<String> viewContent = viewContents.get(position);

            if (holder instanceof AvatarIllustratorTabsItemViewHolder) {
                AvatarIllustratorTabsItemViewHolder tabsItemViewHolder = (AvatarIllustratorTabsItemViewHolder) holder;

                // Listeners are removed before the programmatic select so that restoring the tab
                // does not fire onTabSelected and call display again during binding; the listener
                // is added back afterwards.
                tabsItemViewHolder.tabLayout.clearOnTabSelectedListeners();

                if (tabsItemViewHolder.tabLayout.getSelectedTabPosition() != selectedCollectionTab) {
                    tabsItemViewHolder.tabLayout.getTabAt(selectedCollectionTab).select();
                }

                tabsItemViewHolder.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Positions other than 0 and 1 leave the tab unchanged but still
                        // redisplay. The field must change before display, because update reads it
                        // while rebuilding rows.
                        if (tab.getPosition() == 0) {
                            // illustrators
                            selectedCollectionTab = 0;
                        }
                        if (tab.getPosition() == 1) {
                            // publishers
                            selectedCollectionTab = 1;
                        }
                        display(getView());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });

                return;
            }

            if (holder instanceof IllustratorItemViewHolder) {
                IllustratorItemViewHolder illustratorItemViewHolder = (IllustratorItemViewHolder) holder;

                illustratorItemViewHolder.mNameLabel.setText(viewContent.get(0));
                // INVISIBLE rather than GONE keeps the header's layout space. The button is hidden
                // only for the label of the collection that avatarCollections appends last.
                illustratorItemViewHolder.mAboutButton.setVisibility(viewContent.get(0).equals("Board Game Stats") ? View.INVISIBLE : View.VISIBLE);

                illustratorItemViewHolder.mAboutButton.setOnClickListener(v -> {
                    // The header label is the only data passed to the about page.
                    AvatarArtistAboutFragment avatarArtistAboutFragment = AvatarArtistAboutFragment.newInstance(viewContent.get(0));
                    pushViewController(avatarArtistAboutFragment, true, true, false, null, false);
                });

                return;
            }

            if (holder instanceof AvatarSetItemViewHolder) {
                AvatarSetItemViewHolder avatarSetItemViewHolder = (AvatarSetItemViewHolder) holder;

                // viewContent here is one row slice produced by processCollections.
                AvatarSetAdapter names = avatarSetAdapters.get(position);
                if (names == null) {
                    names = new AvatarSetAdapter(fragment, viewContent);
                    avatarSetAdapters.put(position, names);
                }

                // A fresh horizontal layout manager is set on every bind because the holder may be
                // recycled from another row.
                RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(avatarSetItemViewHolder.mRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                avatarSetItemViewHolder.mRecyclerView.setLayoutManager(linearLayoutManager);
                avatarSetItemViewHolder.mRecyclerView.setAdapter(names);

                return;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

            if (viewType == TYPE_ILLUSTRATOR) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_avatar_illustrator, viewGroup, false);
                return new IllustratorItemViewHolder(view);
            }

            if (viewType == TYPE_AVATAR_SET) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_avatar_set, viewGroup, false);
                return new AvatarSetItemViewHolder(view);
            }

            if (viewType == TYPE_TABS) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_avatar_illustrator_tabs, viewGroup, false);
                return new AvatarIllustratorTabsItemViewHolder(view);
            }

            // Reached only for a view type other than the three constants, which
            // processCollections never adds.
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }

        /**
         * Replaces the collections and rebuilds every row. notifyDataSetChanged rebinds them all.
         * avatarSetAdapters was emptied, so inner adapters, and with them their item layouts, are
         * created afresh for the new tab.
         */
        public void update(List<AvatarCollection> collections) {
            this.collections = collections;
            processCollections();
            notifyDataSetChanged();
        }

        private void processCollections() {
            viewTypes.clear();
            viewContents.clear();
            avatarSetAdapters.clear();

            viewTypes.add(TYPE_TABS);
            viewContents.add(Collections.singletonList("Tabs"));

            // Publisher rows hold 7 images and illustrator rows 5, read from the tab at rebuild
            // time.
            int MAX_ITEMS_PER_ROW = selectedCollectionTab == 1 ? 7 : 5;

            for (AvatarCollection collection : collections) {
                viewTypes.add(TYPE_ILLUSTRATOR);
                viewContents.add(Collections.singletonList(collection.illustratorName));

                for (List<String> item : collection.avatarSets){
                    // Ceiling division. Example: 12 names at 5 per row give (12-1)/5+1 = 3 rows,
                    // slices [0,5), [5,10) and [10,12). An empty list gives -1/5+1 = 1 row with an
                    // empty slice, since Java division truncates toward zero.
                    int numberOfRows = (item.size() - 1) / MAX_ITEMS_PER_ROW + 1;
                    for (int row=0; row < numberOfRows; row++) {
                        int start = MAX_ITEMS_PER_ROW * row;
                        int end = Math.min(item.size(), MAX_ITEMS_PER_ROW * (row + 1));
                        viewTypes.add(TYPE_AVATAR_SET);
                        viewContents.add(item.subList(start, end));
                    }
                }
            }
        }

        public static class IllustratorItemViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mNameLabel;
            public final Button mAboutButton;

            public IllustratorItemViewHolder(View view) {
                super(view);
                mView = view;
                mNameLabel = view.findViewById(R.id.nameLabel);
                mAboutButton = view.findViewById(R.id.aboutButton);
            }
        }

        public static class AvatarSetItemViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final RecyclerView mRecyclerView;

            public AvatarSetItemViewHolder(View view) {
                super(view);
                mView = view;
                mRecyclerView = view.findViewById(R.id.recyclerView);
            }
        }

        public static class AvatarIllustratorTabsItemViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TabLayout tabLayout;

            public AvatarIllustratorTabsItemViewHolder(View view) {
                super(view);
                mView = view;
                tabLayout = view.findViewById(R.id.illustrationTabLayout);
            }
        }
    }

    /**
     * Horizontal list of one row's image names. Each bind loads the bitmap through the shared
     * imageCache, keeps the selection marker in step with selectedImageName, and reports taps to
     * the fragment's handler.
     */
    class AvatarSetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_ILLUSTRATION = 1;

        private List<String> imageNames;
        private AvatarSelectorIllustrationFragment fragment;

        public AvatarSetAdapter(AvatarSelectorIllustrationFragment fragment, List<String> viewContent) {
            super();
            this.fragment = fragment;
            this.imageNames = viewContent;
        }

        @Override
        public int getItemCount() {
            return imageNames.size();
        }

        @Override
        public long getItemId(int position) {
            return imageNames.get(position).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_ILLUSTRATION;
        }

        /**
         * Does nothing when no handler is set, such as after a restore where the parent fragment
         * does not implement the interface.
         */
        private void setSelectedIllustration(String imageName) {
            if (fragment.illustrationSelectorHandler != null) {
                fragment.illustrationSelectorHandler.illustrationSelected(imageName);
            }
        }

        /**
         * The marker's alpha holds the state, with 1 meaning shown, and changes only when the
         * wanted state differs. An alpha mid-animation counts as not shown, so a selection
         * arriving during a fade-out starts a fade-in. A null selectedName never matches.
         */
        private void updateSelectionMarker(IllustrationItemViewHolder illustrationItemViewHolder, String imageName, String selectedName, boolean animated) {
            boolean isSelected = imageName.equals(selectedName);
            if (isSelected != (illustrationItemViewHolder.mMarker.getAlpha() == 1.0f)) {
                if (animated) {
                    illustrationItemViewHolder.mMarker.animate()
                            .alpha(isSelected ? 1.0f : 0.0f)
                            .setDuration(300);
                }
                else {
                    illustrationItemViewHolder.mMarker.setAlpha(isSelected ? 1.0f : 0.0f);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof IllustrationItemViewHolder) {
                IllustrationItemViewHolder illustrationItemViewHolder = (IllustrationItemViewHolder) holder;

                // The leading margin appears only before the first image of each row.
                illustrationItemViewHolder.mFirstMargin.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

                String imageName = imageNames.get(position);
                illustrationItemViewHolder.imageName = imageName;

                String imageFileName;
                // Each placeholder name maps to its own file: "empty.webp" (which also shows the
                // none label) and an empty name.
                if (imageName.equals("empty.webp")) {
                    imageFileName = "empty_avatar.webp";
                }
                else if (imageName.isEmpty()) {
                    imageFileName = "no_avatar.webp";
                }
                else {
                    imageFileName = imageName;
                }

                illustrationItemViewHolder.mNoneLabel.setVisibility(imageName.equals("empty.webp") ? View.VISIBLE : View.GONE);

                // load from cache, otherwise load the image
                LiveData<Bitmap> imageLiveData = fragment.imageCache.get(imageFileName);
                // A recycled holder still observes its previous image, so that observer is removed
                // first. observedImage is always set together with imageObserver, which keeps this
                // removal valid.
                if (illustrationItemViewHolder.imageObserver != null) {
                    illustrationItemViewHolder.observedImage.removeObserver(illustrationItemViewHolder.imageObserver);
                    illustrationItemViewHolder.imageObserver = null;
                }
                if (imageLiveData != null) {
                    illustrationItemViewHolder.observedImage = imageLiveData;
                    // Compares against the holder's current name, so a late value does not
                    // overwrite an image bound to this holder afterwards.
                    illustrationItemViewHolder.imageObserver = bitmap -> {
                        if (illustrationItemViewHolder.imageName.equals(imageName)) {
                            illustrationItemViewHolder.mImageView.setImageBitmap(bitmap);
                        }
                    };
                    // Tied to the view lifecycle, so the observer is dropped when the fragment's
                    // view is destroyed.
                    imageLiveData.observe(fragment.getViewLifecycleOwner(), illustrationItemViewHolder.imageObserver);
                }

                Bitmap image = imageLiveData == null ? null : imageLiveData.getValue();
                // Shows the cached bitmap at once, or clears the image while a load is still
                // pending.
                illustrationItemViewHolder.mImageView.setImageBitmap(image);
                if (imageLiveData == null) {
                    // Registered before the load starts, so binds of the same file that follow
                    // wait on this entry instead of loading again.
                    MutableLiveData<Bitmap> mutableLiveData = new MutableLiveData<>();
                    fragment.imageCache.put(imageFileName, mutableLiveData);
                    AvatarHelper.getAvatarImage(fragment.getActivity(), imageFileName, 160, bitmap -> {
                        // Only a non-null bitmap is posted to the cache entry; postValue may be
                        // called from any thread.
                        if (bitmap == null) {
                            illustrationItemViewHolder.mImageView.setImageResource(R.drawable.no_avatar);
                        } else {
                            illustrationItemViewHolder.mImageView.setImageBitmap(bitmap);
                            mutableLiveData.postValue(bitmap);
                        }
                    });
                }

                // highlight if a selected avatar
                updateSelectionMarker(illustrationItemViewHolder, imageName, fragment.selectedImageName.getValue(), false);
                // The first marker update is immediate. On observe, the new observer receives the
                // current value and makes no change because the marker already matches, so only
                // later selection changes animate.
                if (illustrationItemViewHolder.selectionObserver != null) {
                    fragment.selectedImageName.removeObserver(illustrationItemViewHolder.selectionObserver);
                }
                illustrationItemViewHolder.selectionObserver = s -> {
                    updateSelectionMarker(illustrationItemViewHolder, imageName, s, true);
                };
                fragment.selectedImageName.observe(fragment.getViewLifecycleOwner(), illustrationItemViewHolder.selectionObserver);

                // click selection
                illustrationItemViewHolder.mView.setOnClickListener( v -> {
                    // A tap only reports the name; the marker moves when selectedImageName changes
                    // and the selection observers fire.
                    setSelectedIllustration(imageName);
                });

                return;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

            // The layout follows the tab at holder creation. update drops the inner adapters, so a
            // tab change gets new holders with the matching layout.
            if (viewType == TYPE_ILLUSTRATION) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(selectedCollectionTab == 0 ? R.layout.list_item_avatar_illustration : R.layout.list_item_avatar_illustration_small, viewGroup, false);
                return new IllustrationItemViewHolder(view);
            }

            throw new RuntimeException("there is not type that matches the type " + viewType);
        }

        /**
         * imageName starts empty so the image observer's comparison works before the first bind;
         * the observer fields let each bind detach what the previous bind attached.
         */
        public static class IllustrationItemViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final View mFirstMargin;
            public final ImageView mImageView;
            public final View mMarker;
            public final TextView mNoneLabel;

            public String imageName = "";
            public LiveData<Bitmap> observedImage;
            public Observer<Bitmap> imageObserver;
            public Observer<String> selectionObserver;

            public IllustrationItemViewHolder(View view) {
                super(view);
                mView = view;
                mFirstMargin = view.findViewById(R.id.firstMargin);
                mImageView = view.findViewById(R.id.imageView);
                mMarker = view.findViewById(R.id.marker);
                mNoneLabel = view.findViewById(R.id.noneLabel);
            }
        }
    }

}
