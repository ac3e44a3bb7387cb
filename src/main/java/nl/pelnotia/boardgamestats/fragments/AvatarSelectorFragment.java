package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.math.BigDecimal;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.ImageViewerActivity;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.AvatarShape;

import static android.app.Activity.RESULT_OK;

public class AvatarSelectorFragment extends EditFragment implements AvatarSelectorIllustrationFragment.IllustrationSelectorHandler, AvatarSelectorBackgroundFragment.ColorSelectorHandler, AvatarSelectorShapeFragment.ShapeSelectorHandler
{
    /**
     * Also used as the extra key in the result intent and for the image viewer.
     */
    public static final String ARG_AVATAR_JSON = "avatarJson";
    /**
     * Also used as the key for the player id in saved state.
     */
    public static final String ARG_PLAYER_ID = "playerId";
    public static final String ARG_IS_DIRECT_EDIT    = "isDirectEdit";
    public static final String ARG_ONLY_TAB = "onlyTab";

    // Imagedata
    private MutableLiveData<String> selectedImageName = new MutableLiveData<>("");
    private MutableLiveData<Bitmap> selectedImage = new MutableLiveData<>();

    // Color/Hue data
    private double selectedHue = 0.41666666666666666667d;
    private double selectedSat = 0.1d;
    private double selectedBri = 0.966666666666667d;
    /**
     * Hue is stored as a fraction of the colour wheel and HSVToColor wants degrees. For example,
     * 0.41666… × 360 = 150°.
     */
    private @ColorInt int selectedColor = Color.HSVToColor(new float[]{new BigDecimal(360).multiply(BigDecimal.valueOf(selectedHue)).floatValue(), (float) selectedSat, (float) selectedBri});
    /**
     * Starts equal to selectedColor, so the first display sets the colour without animating.
     */
    private @ColorInt int lastColor = selectedColor;
    private @ColorInt int lastBorderColor = selectedColor;

    // Shape data
    private AvatarShape selectedShape = Avatar.avatarShapes[3];

    // UI elements
    private ShapeableImageView avatarView;
    private ShapeableImageView avatarBorderView;
    private ViewPager2 mPager;
    private PagerAdapter mPagerAdapter;

    // Activity settings
    private Player player;
    private boolean isDirectEdit;
    /**
     * -1 shows all three tabs. 0 shows only the illustration tab, 1 only the background tab, and
     * any other value only the shape tab (see PagerAdapter.createFragment).
     */
    private int onlyTab = -1;

    @Override
    protected int cannotDeleteReasonString()
    {
        return 0;
    }

    private final float density = Resources.getSystem().getDisplayMetrics().density;

    /*
    Display the avatar
     */
    private void displayAvatar(@Nullable Avatar avatar)
    {
        // Don't do anything if only a single tab is shown
        if (onlyTab != -1) return;

        if (avatar == null)
            avatar = new Avatar(selectedImageName.getValue(), selectedShape, selectedHue, selectedSat, selectedBri); // Make an avatar on the fly

        // Get the size of the avatar in pixels
        float borderWidth = 150 * density;
        // The ratio is always 150/70 ≈ 2.14, so the ring is about 3.2dp wide on each side. At
        // density 2: border 300px, avatar 300 − 6 × 2.14 ≈ 287.1px. Math.max keeps the ring at
        // least 1.5dp per side.
        float borderMultiplier = Math.max(1, borderWidth / (density * 70));
        float viewWidth = borderWidth - density * 3 * borderMultiplier; // 3 for 1.5 on either side

        // Set size of avatar image
        FrameLayout.LayoutParams avatarLayoutParams = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
        // Truncated to whole pixels. The corner radii below still use the unrounded float width.
        avatarLayoutParams.width = (int) viewWidth;
        avatarLayoutParams.height = avatarLayoutParams.width;
        avatarLayoutParams.gravity = Gravity.CENTER;

        // Set size of border frame
        FrameLayout.LayoutParams avatarBorderLayoutParams = (FrameLayout.LayoutParams) avatarBorderView.getLayoutParams();
        avatarBorderLayoutParams.width = (int) borderWidth;
        avatarBorderLayoutParams.height = avatarBorderLayoutParams.width;
        avatarBorderLayoutParams.gravity = Gravity.CENTER;

        // Set image
        avatarView.setImageBitmap(selectedImage.getValue());

        // Set corner sizes for avatar and border
        float cornerRadius = AvatarHelper.shapeCornerFactor;
        // A radius percentage above 0.9 means a full circle. It becomes 0.48 of the width, just
        // under half, so opposite corners never meet. Other values are scaled by
        // shapeCornerFactor. All four values are fractions that get multiplied by the width below.
        float topLeftCorner     = selectedShape.topLeftRadiusPercentage     > 0.9f ? 0.48f : (float)selectedShape.topLeftRadiusPercentage     * cornerRadius; // *0.96/2 if automatically a circle;
        float topRightCorner    = selectedShape.topRightRadiusPercentage    > 0.9f ? 0.48f : (float)selectedShape.topRightRadiusPercentage    * cornerRadius;
        float bottomLeftCorner  = selectedShape.bottomLeftRadiusPercentage  > 0.9f ? 0.48f : (float)selectedShape.bottomLeftRadiusPercentage  * cornerRadius;
        float bottomRightCorner = selectedShape.bottomRightRadiusPercentage > 0.9f ? 0.48f : (float)selectedShape.bottomRightRadiusPercentage * cornerRadius;
        avatarView.setShapeAppearanceModel(avatarView.getShapeAppearanceModel().toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, viewWidth * topLeftCorner)
                .setTopRightCorner(CornerFamily.ROUNDED, viewWidth * topRightCorner)
                .setBottomLeftCorner(CornerFamily.ROUNDED, viewWidth * bottomLeftCorner)
                .setBottomRightCorner(CornerFamily.ROUNDED, viewWidth * bottomRightCorner)
                .build());
        // Built from the avatar's model that was just set, with the corners recomputed against
        // borderWidth. This keeps the border the same shape as the avatar, only larger.
        avatarBorderView.setShapeAppearanceModel(avatarView.getShapeAppearanceModel().toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, borderWidth * topLeftCorner)
                .setTopRightCorner(CornerFamily.ROUNDED, borderWidth * topRightCorner)
                .setBottomLeftCorner(CornerFamily.ROUNDED, borderWidth * bottomLeftCorner)
                .setBottomRightCorner(CornerFamily.ROUNDED, borderWidth * bottomRightCorner)
                .build());

        // Set background to selected color (animate if needed)
        int borderColor = avatar.getBorderColor();
        // displayAvatar runs on every global layout pass, so the colour is animated only once per
        // change. lastColor and lastBorderColor are moved forward straight away so later layout
        // passes take the else branch and just set the colours.
        if (lastColor != selectedColor)
        {
            AppUtils.animateColor(lastColor, selectedColor, c -> avatarView.setBackgroundColor(c)); // animate change in colour
            AppUtils.animateColor(lastBorderColor, borderColor, c -> avatarBorderView.setBackgroundColor(c)); // animate change in colour
            lastColor = selectedColor;
            lastBorderColor = borderColor;
        }
        else
        {
            avatarView.setBackgroundColor(selectedColor);
            avatarBorderView.setBackgroundColor(borderColor);
        }
    }

    /*
    Get the name for the tab corresponding to the index
     */
    private String nameForTab(int page)
    {
        // Must stay in the same order as the pages in PagerAdapter.createFragment.
        if (page == 0)
            return getString(R.string.avatar_illustration);
        else if (page == 1)
            return getString(R.string.avatar_background);
        else if (page == 2)
            return getString(R.string.avatar_shape);
        return "Extra Tab";
    }

    /*
    Process the args, and fill local vars.
     */
    private void processAvatarArg(Avatar avatar)
    {
        selectedImageName.setValue(avatar.imageName);
        selectedShape = avatar.shape;
        selectedHue = avatar.hue;
        selectedSat = avatar.saturation;
        selectedBri = avatar.brightness;
        // lastColor is kept equal to the loaded colour so the first display does not animate from
        // the default.
        lastColor = selectedColor = avatar.getColor();
    }

    /*
    Save the avatar to the player, and update the display
     */
    private void updateAvatar(String imageName)
    {
        // Update preview
        Avatar avatar = new Avatar(imageName, this.selectedShape, this.selectedHue, this.selectedSat, this.selectedBri);

        // Save avatar into player metadata, if one set
        if (player != null)
            player.setMetaData(AppUtils.setValueForKeyInMetaData("playerAvatar", avatar.jsonValue(), player.getMetaData()));

        // Display
        displayAvatar(avatar);
    }

    /*
    Update the image preview
     */
    private void updateImage(String newIllustration)
    {
        // Get avatar in pixel size of ImageView, to be viewable on high-density screens
        AvatarHelper.getAvatarImage(getActivity(), newIllustration, 300, (image) ->
        {
            // Update avatarImage
            if (image != null)
                selectedImage.postValue(image);
        });
    }

    /*
    Save preferences
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Values to be saved
        savedInstanceState.putInt(STATE_COLOR, selectedColor);
        savedInstanceState.putDouble(STATE_HUE, selectedHue);
        savedInstanceState.putDouble(STATE_SAT, selectedSat);
        savedInstanceState.putDouble(STATE_BRI, selectedBri);
        savedInstanceState.putSerializable(STATE_SHAPE, selectedShape);
        savedInstanceState.putString(STATE_IMAGE_NAME, selectedImageName.getValue());
        // A player without an id is not saved here. After a restore it can only come back through
        // EditActivity's edit object.
        if (player != null && player.getId() != null)
            savedInstanceState.putLong(ARG_PLAYER_ID, player.getId());
        savedInstanceState.putBoolean(ARG_IS_DIRECT_EDIT, isDirectEdit);

        // Pass up the chain
        super.onSaveInstanceState(savedInstanceState);
    }

    /*
    Set the data to be used on initialising
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get persisted selected color and/or info if needed
        String illuName = "no_avatar.webp"; // Init with standard image
        // Saved state wins over the arguments. On a restore, the avatar from the player or from
        // the JSON argument is not loaded again, so the user's edits are kept.
        if (savedInstanceState != null)
        {
            selectedColor = savedInstanceState.getInt(STATE_COLOR, selectedColor);
            selectedHue = savedInstanceState.getDouble(STATE_HUE, selectedHue);
            selectedSat = savedInstanceState.getDouble(STATE_SAT, selectedSat);
            selectedBri = savedInstanceState.getDouble(STATE_BRI, selectedBri);
            selectedShape = (AvatarShape) savedInstanceState.getSerializable(STATE_SHAPE);
            illuName = savedInstanceState.getString(STATE_IMAGE_NAME, illuName);
            selectedImageName.setValue(illuName);
            long playerId = savedInstanceState.getLong(ARG_PLAYER_ID);
            // getLong returns 0 when no id was saved, which means there is no player.
            if (playerId > 0) player = Player.getInstance(getActivity(), playerId); // Get player when in direct-edit mode
            isDirectEdit = savedInstanceState.getBoolean(ARG_IS_DIRECT_EDIT);
            if (getArguments() != null) onlyTab = getArguments().getInt(ARG_ONLY_TAB, -1);
        }

        // Else get our params from Bundle args
        else if (getArguments() != null)
        {
            // Player if there
            long playerId = getArguments().getLong(ARG_PLAYER_ID, 0);
            if (playerId != 0) player = Player.getInstance(getActivity(), playerId); // Get player when in direct-edit mode
            isDirectEdit = getArguments().getBoolean(ARG_IS_DIRECT_EDIT);

            // Only tab, if there
            onlyTab = getArguments().getInt(ARG_ONLY_TAB, -1);
        }

        // Get player from holding activity if not set yet
        if (player == null)
        {
            // Fallback for when this fragment is embedded in a player's editor: the player comes
            // from the activity's edit object.
            FragmentActivity activity = getActivity();
            if (activity instanceof EditActivity)
            {
                Object holder = ((EditActivity)activity).getEditObject();
                if (holder instanceof Player)
                    player = (Player) holder;
            }
        }

        // If we have a player (we are an instance linked to a Player) set it's avatar
        if (player != null)
        {
            // Only update args if first time instantiating
            if (savedInstanceState == null)
            {
                // Process avatar
                Avatar avatar = Avatar.forPlayer(player, false, player.isNpc());
                // Replaces the default illustration so updateImage loads the player's image.
                illuName = avatar.imageName;
                processAvatarArg(avatar);
            }

        }

        // Or get it from arg if passed in
        else if (getArguments() != null)
        {
            // The JSON argument is only used when there is no player. A player's own avatar takes
            // precedence.
            String avatarJson = getArguments().getString(ARG_AVATAR_JSON);
            if (avatarJson != null)
            {
                Avatar avatar = Avatar.fromJson(avatarJson);
                if (avatar != null)
                {
                    illuName = avatar.imageName;
                    processAvatarArg(avatar);
                }

            }
        }

        // Observe image to respond to read command
        selectedImage.observe(this, (image)-> {
            // The image can arrive before onCreateView has set avatarView, so a null view is
            // skipped. onCreateView is followed by a layout pass that sets the image through
            // displayAvatar.
            if (avatarView != null) avatarView.setImageBitmap(image);
        });

        // Get image
        updateImage(illuName);
    }

    /*
    Create the ViewPager
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the view
        View rootView = inflater.inflate(R.layout.fragment_avatar_selector, container, false);

        // Fix wrong title
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) fab.hide();
        getActivity().setTitle(R.string.title_avatar);

        // Setup ViewPager
        mPager = rootView.findViewById(R.id.viewPager);
        mPager.setUserInputEnabled(false); // Disable ability to swipe between rows
        // A limit of 2 keeps all three pages created. That way the shape page exists, and
        // shapeFragment is set, before colorSelected tries to forward a new colour to it.
        mPager.setOffscreenPageLimit(2);
        mPagerAdapter = new PagerAdapter(this, onlyTab);
        mPager.setAdapter(mPagerAdapter);

        // Allow scrolling when in color row
        if (onlyTab == -1)
        {
            mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
            {
                @Override
                public void onPageSelected(int position)
                {
                    super.onPageSelected(position);
                    // Swiping stays disabled on the illustration page (position 0) and is allowed
                    // on the background and shape pages.
                    mPager.setUserInputEnabled(position > 0);
                }
            });
        }

        // Get avatarview for display
        avatarView = rootView.findViewById(R.id.avatarView);
        avatarBorderView = rootView.findViewById(R.id.avatarBorder);

        // Set up to know size and display the avatar
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> displayAvatar(null));

        // Listen to clicks of the avatarView
        avatarView.setOnClickListener(view -> {
            // Make current Avatar
            Avatar avatar = new Avatar(selectedImageName.getValue(), selectedShape, selectedHue, selectedSat, selectedBri);

            // Start activityviewer
            Intent showImage = new Intent(getActivity(), ImageViewerActivity.class);
            Bundle newBundle = new Bundle();
            newBundle.putString(ARG_AVATAR_JSON, avatar.jsonValue().toString());
            newBundle.putString("title", getString(R.string.title_avatar_preview));
            showImage.putExtras(newBundle);
            //noinspection ConstantConditions
            getActivity().startActivity(showImage);
        });

        return rootView;
    }

    /*
    If saved during onResume, it is surely saved now
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Outside direct edit, saving is left to the surrounding editor, so this fragment does not
        // count as dirty when resumed.
        if (!isDirectEdit) setDirty(false);
    }

    /*
    Attach the tabLayout to the ViewPager
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Get view to change visibility of frame
        View frame = view.findViewById(R.id.avatarFrame);


        // Get tabLayout
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        if (onlyTab != -1)
        {
            // Hide frame & tabs if we have an only tab (color selector)
            frame.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
        else
            // Attach mediator if we have no only tab (avatar selector)
            new TabLayoutMediator(tabLayout, mPager, (tab, position) -> tab.setText(nameForTab(position))).attach();
    }

    /*
    Don't show the save icon
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Let other subfragments manage save directly unless we are instantiated directly
        MenuItem saveIcon = menu.findItem(R.id.menu_save);
        // The save icon is shown only in direct edit, where saveChanges does the saving itself.
        if (saveIcon != null && !isDirectEdit) saveIcon.setVisible(false);
    }

    /*
    Pass the newly selected image to the preview section
     */
    public void illustrationSelected(String illustrationName)
    {
        // Update the image
        selectedImageName.postValue(illustrationName);
        // postValue applies the name later on the main thread, so selectedImageName may still hold
        // the old name here. The rest of this method therefore passes illustrationName directly.
        updateImage(illustrationName);

        // Update avatar
        updateAvatar(illustrationName);

        // Signal activity is dirty
        FragmentActivity activity = getActivity();
        // Both the hosting editor and, in direct edit, this fragment are marked dirty, so either
        // save path sees the change.
        if (activity instanceof EditActivity) ((EditActivity)activity).setDirty();
        if (isDirectEdit) setDirty(true);
    }

    /*
    Update the color to reflect new selected color
     */
    public void colorSelected(AvatarSelectorBackgroundFragment.ColorSelectorInfo colorSelectorInfo)
    {
        // We can directly grab the info
        lastColor = selectedColor;
        // The previous colour is kept in lastColor so displayAvatar animates from it to the new
        // one.
        selectedColor = colorSelectorInfo.color;
        selectedHue = colorSelectorInfo.hue;
        selectedSat = colorSelectorInfo.saturation;
        selectedBri = colorSelectorInfo.brightness;

        // Update avatar preview
        updateAvatar(selectedImageName.getValue());

        // Update color preview
        if (shapeFragment != null) shapeFragment.colorSelected(colorSelectorInfo);

        // Signal activity is dirty
        FragmentActivity activity = getActivity();
        if (activity instanceof EditActivity) ((EditActivity)activity).setDirty();
        if (isDirectEdit) setDirty(true);
    }

    @Override
    public void shapeSelected(AvatarShape shape)
    {
        // Update current shape
        selectedShape = shape;

        // Update avatar, but might be unnecessary
        updateAvatar(selectedImageName.getValue());

        // Signal activity is dirty
        FragmentActivity activity = getActivity();
        if (activity instanceof EditActivity) ((EditActivity)activity).setDirty();
        if (isDirectEdit) setDirty(true);
    }

    @Override
    public void setShapeSelectorFragment(AvatarSelectorShapeFragment shapeSelectorFragment)
    {
        shapeFragment = shapeSelectorFragment;
    }

    AvatarSelectorShapeFragment shapeFragment;

    @Override
    public LiveData<String> getSelectedIllustration()
    {
        return selectedImageName;
    }

    @Override
    public AvatarShape getSelectedShape()
    {
        return selectedShape;
    }

    @Override
    public AvatarSelectorBackgroundFragment.ColorSelectorInfo getColorInfo()
    {
        return new AvatarSelectorBackgroundFragment.ColorSelectorInfo(selectedColor, selectedHue, selectedSat, selectedBri);
    }

    @Override
    DataClass getDataClass()
    {
        // There is no DataClass. Persistence is handled in saveChanges.
        return null;
    }

    @Override
    boolean saveChanges()
    {
        // Outside direct edit nothing is written here. updateAvatar has already put the avatar
        // into the player's metadata.
        if (isDirectEdit)
        {
            if (player != null)
                player.saveToDatabase(getActivity());
            else
            {
                // Build up avatar
                Avatar avatar = new Avatar(selectedImageName.getValue(), selectedShape, selectedHue, selectedSat, selectedBri);

                // Build up return intent
                Intent result = new Intent();
                result.putExtra(ARG_AVATAR_JSON, avatar.jsonValue().toString());
                // Lets the caller tell which single tab produced the result.
                result.putExtra(ARG_ONLY_TAB, onlyTab);
                if (getActivity() != null)
                    getActivity().setResult(RESULT_OK, result);
            }
        }
        return true;
    }

    @Override
    boolean deleteSelf()
    {
        return false;
    }

    /**
     * Adapter to display the rows according to the available rows passed
     * Passes the correct tab for a certain position
     */
    private static class PagerAdapter extends FragmentStateAdapter
    {
        AvatarSelectorFragment parentFragment;
        int onlyTab;

        public PagerAdapter(@NonNull AvatarSelectorFragment fragment, int onlyTab)
        {
            super(fragment);
            this.parentFragment = fragment;
            this.onlyTab = onlyTab;
        }

        public Fragment createFragment(int position)
        {
            // Create concrete class
            Fragment createdFragment;

            // With a single tab, only position 0 exists and it maps to the tab picked by onlyTab.
            // With all tabs, positions 0, 1 and 2 map to illustration, background and shape.
            if ( (position == 0 && onlyTab == -1) || (position == 0 && onlyTab == 0) )
                createdFragment = AvatarSelectorIllustrationFragment.createInstance(parentFragment, parentFragment.selectedImageName);

            else if ((position == 0 && onlyTab == 1) || position == 1)
                createdFragment = AvatarSelectorBackgroundFragment.createInstance(parentFragment, parentFragment.selectedColor, parentFragment.selectedHue, parentFragment.selectedSat, parentFragment.selectedBri);

            else
            {
                // Stored on the parent so colorSelected can push colour changes into the shape
                // previews.
                parentFragment.shapeFragment= AvatarSelectorShapeFragment.createInstance(parentFragment, parentFragment.selectedShape, parentFragment.selectedColor);
                createdFragment = parentFragment.shapeFragment;
            }

            // Set arguments
            createdFragment.setArguments(new Bundle());

            return createdFragment;
        }

        @Override
        public int getItemCount()
        {
            // One page in single-tab mode, otherwise illustration, background and shape.
            return onlyTab == -1 ? 3 : 1;
        }
    }

    /** Saved state keys **/
    private static final String STATE_COLOR = "selectedColor";
    private static final String STATE_HUE = "stateHue";
    private static final String STATE_SAT = "stateSat";
    private static final String STATE_BRI = "stateBri";
    private static final String STATE_SHAPE = "stateShape";
    private static final String STATE_IMAGE_NAME = "imageName";
}
