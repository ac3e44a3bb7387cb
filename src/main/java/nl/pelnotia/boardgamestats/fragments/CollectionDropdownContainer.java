/*
 * Shows a dropdown list as a small dialog placed near an anchor point, hosting either a tag list
 * or a collection-group list as a child fragment. The factory methods pack their parameters into
 * the arguments bundle. onCreate unpacks them and uses the vertical position to pick a top-margin
 * theme. onCreateView adds the chosen child fragment, then sets the window's gravity and
 * horizontal offset and turns off dimming. A touch on the window's decor view dismisses the
 * dialog.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Tag;

public class CollectionDropdownContainer extends DialogFragment {

    public static final String ARG_USED_AS_FILTER = "argUsedAsFilter";
    public static final String ARG_ADD_CUSTOM_AT_TOP = "argAddCustomAtTop";

    private static final String ARG_SELECTED_GROUP_NAME = "argSelectedGroupName";
    private static final String ARG_SELECTED_TAG_NAME = "argSelectedTagName";
    /**
     * Position and gravity keys are written only when a value is given, so onCreate can tell "not
     * given" apart from zero by using containsKey.
     */
    private static final String ARG_X_POSITION = "xPosition";
    private static final String ARG_Y_POSITION = "yPosition";
    private static final String ARG_HORIZONTAL_GRAVITY = "horGravity";
    private static final String ARG_TAG_TYPE = "argTagType";
    private static final String ARG_SPECIAL_ROW_LABEL = "specialRowLabel";
    private static final String ARG_SPECIAL_ROW_SELECTED = "specialRowSelected";
    private static final String ARG_ALL_ITEMS_LABEL = "allItemsLabel";
    private static final String ARG_TAGS_ONLY = "argTagsOnly";

    private String selectedGroupName;
    private String selectedTagName;
    private Integer xPosition;
    private Integer yPosition;
    private Integer horGravity;
    private String tagType;
    private String specialRowLabel;
    private String allItemsLabel;
    private boolean specialRowSelected;
    private boolean usedAsFilter;
    private boolean addCustomAtTop;
    private boolean tagsOnly;

    /**
     * Opens a group list with no anchor position, so the window is centred horizontally, and with
     * the filter and custom-at-top flags both off.
     */
    public static CollectionDropdownContainer newInstance(String selectedGroupName) {
        return newInstance(selectedGroupName, null, null, null, false, false);
    }

    /**
     * A null position or gravity leaves its key out of the bundle, so the matching field stays
     * null after onCreate.
     */
    public static CollectionDropdownContainer newInstance(String groupName, Integer xPosition, Integer yPosition, Integer horGravity, boolean usedAsFilter, boolean addCustomAtTop) {
        CollectionDropdownContainer fragment = new CollectionDropdownContainer();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_GROUP_NAME, groupName);
        if (xPosition != null) {
            args.putInt(ARG_X_POSITION, xPosition);
        }
        if (yPosition != null) {
            args.putInt(ARG_Y_POSITION, yPosition);
        }
        if (horGravity != null) {
            args.putInt(ARG_HORIZONTAL_GRAVITY, horGravity);
        }
        args.putBoolean(ARG_USED_AS_FILTER, usedAsFilter);
        args.putBoolean(ARG_ADD_CUSTOM_AT_TOP, addCustomAtTop);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The selected tag's UUID, not its display name, is stored under the selected-tag key. This
     * factory also sets the tags-only flag, which makes onCreateView build the tag list instead of
     * the group list.
     */
    public static CollectionDropdownContainer newInstance(Tag selectedTag, String tagType, String specialRowLabel, Boolean specialRowSelected, String allItemsLabel) {
        CollectionDropdownContainer fragment = new CollectionDropdownContainer();
        Bundle args = new Bundle();
        if (selectedTag != null) {
            args.putString(ARG_SELECTED_TAG_NAME, selectedTag.getUuid());
        }
        args.putString(ARG_TAG_TYPE, tagType);
        args.putBoolean(ARG_TAGS_ONLY, true);
        // A null specialRowSelected leaves its key out of the bundle, so onCreate reads it back as
        // false.
        if (specialRowSelected != null) {
            args.putBoolean(ARG_SPECIAL_ROW_SELECTED, specialRowSelected);
        }
        if (specialRowLabel != null) {
            args.putString(ARG_SPECIAL_ROW_LABEL, specialRowLabel);
        }
        if (allItemsLabel != null) {
            args.putString(ARG_ALL_ITEMS_LABEL, allItemsLabel);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedGroupName = getArguments().getString(ARG_SELECTED_GROUP_NAME);
            selectedTagName = getArguments().getString(ARG_SELECTED_TAG_NAME);
            tagType = getArguments().getString(ARG_TAG_TYPE);
            // Bundle.getInt returns 0 for a missing key. Checking containsKey first keeps the
            // field null instead, which matters most for horGravity: null means centred, while 0
            // would add no horizontal gravity at all.
            if (getArguments().containsKey(ARG_X_POSITION)) {
                xPosition = getArguments().getInt(ARG_X_POSITION);
            }
            if (getArguments().containsKey(ARG_Y_POSITION)) {
                yPosition = getArguments().getInt(ARG_Y_POSITION);
            }
            if (getArguments().containsKey(ARG_HORIZONTAL_GRAVITY)) {
                horGravity = getArguments().getInt(ARG_HORIZONTAL_GRAVITY);
            }
            usedAsFilter = getArguments().getBoolean(ARG_USED_AS_FILTER);
            addCustomAtTop = getArguments().getBoolean(ARG_ADD_CUSTOM_AT_TOP);
            tagsOnly = getArguments().getBoolean(ARG_TAGS_ONLY);
            specialRowLabel = getArguments().getString(ARG_SPECIAL_ROW_LABEL);
            specialRowSelected = getArguments().getBoolean(ARG_SPECIAL_ROW_SELECTED, false);
            allItemsLabel = getArguments().getString(ARG_ALL_ITEMS_LABEL);
        }

        // Larger top margin the further down the anchor sits
        int theme = R.style.DropdownDialogTopMargin;
        // For example, yPosition 350 selects the extra-large margin, 120 selects the large margin,
        // and null or 0 keeps the default theme.
        if (yPosition != null && yPosition != 0) {
            if (yPosition > 200) {
                theme = R.style.DropdownDialogTopMarginExtraLarge;
            } else {
                theme = R.style.DropdownDialogTopMarginLarge;
            }
        }
        // The style must be set in onCreate, before the dialog is created, for the theme to take
        // effect.
        setStyle(STYLE_NO_TITLE, theme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collection_dropdown_container, container, false);

        DialogFragment myFrag;
        // tagsOnly is true only when the tag factory was used, because the group factory never
        // writes that key.
        if (tagsOnly) {
            myFrag = CollectionTagDropdownFragment.newInstance(selectedTagName, tagType, specialRowLabel, specialRowSelected, allItemsLabel);
        } else {
            myFrag = CollectionDropdownFragment.newInstance(selectedGroupName, usedAsFilter, addCustomAtTop);
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace swaps out whatever child is already in the container, and the child's class name
        // is used as its fragment tag.
        ft.replace(R.id.collectionContainer, myFrag, myFrag.getClass().getName());
        ft.addToBackStack("dialog");
        ft.commit();

        final Window window = getDialog().getWindow();
        // For example, a horGravity of Gravity.START gives TOP|START, so the x offset below is
        // measured from the left edge instead of from the centre.
        window.setGravity(Gravity.TOP | ((horGravity == null) ? Gravity.CENTER_HORIZONTAL : horGravity));

        WindowManager.LayoutParams params = window.getAttributes();
        // The y offset is forced to 0, so yPosition affects vertical placement only through the
        // theme chosen in onCreate.
        params.x = (xPosition == null) ? 0 : xPosition;
        params.y = 0;
        window.setAttributes(params);
        // Clears the dim flag so the screen behind the dropdown is not darkened.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Touches reaching the decor view fall outside the content, so close the dropdown
        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getDialog can be null once the dialog is gone. In that case the listener returns
                // false and leaves the event unhandled.
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        return root;
    }
}
