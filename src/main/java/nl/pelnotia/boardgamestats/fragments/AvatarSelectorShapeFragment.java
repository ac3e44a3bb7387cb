/*
 * Lets the user pick an avatar shape from a grid of 7 rows by 4 columns, with each cell drawn in
 * the currently chosen background color and a marker fading in on the selected cell. collectViews
 * fills the row-and-column view lists in onCreateView, and updateShapeViews then uses them to
 * style every cell, so it must not run before that. It runs again on each global layout, each
 * shape click and each color change pushed in through colorSelected. A click stores the shape,
 * redraws, then reports it to the ShapeSelectorHandler. After the system recreates the fragment,
 * the handler, shape and color are read back from the parent fragment.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.AvatarShape;

/**
 * Also acts as a color selector handler, so a background color picker can feed its color here and
 * read the current one back.
 */
public class AvatarSelectorShapeFragment extends NavFragment implements AvatarSelectorBackgroundFragment.ColorSelectorHandler {

    public interface ShapeSelectorHandler {
        AvatarShape getSelectedShape();
        void shapeSelected(AvatarShape shape);

        void setShapeSelectorFragment(AvatarSelectorShapeFragment fragment);
    }

    /**
     * The outer index is the row and the inner index is the column, in the order collectRowViews
     * is called, so a cell's position matches its index in Avatar.avatarShapes.
     */
    private List<List<ShapeableImageView>> allShapeViews;
    private List<List<View>> allMarkerViews;

    private int selectedColor = Color.TRANSPARENT;
    /**
     * Default shape index 3, used only until createInstance or the restore path in onCreateView
     * sets the real one.
     */
    private AvatarShape selectedShape = Avatar.avatarShapes[3];
    private ShapeSelectorHandler shapeSelectorHandler;
    /**
     * Kept in a field so the same listener object that was added can later be removed in
     * onDestroyView.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateShapeViews;

    private void collectRowViews(View rowView) {
        ArrayList<ShapeableImageView> shapeViews = new ArrayList<>();
        ArrayList<View> markerViews = new ArrayList<>();

        // The empty lists are added first and filled afterwards; the outer lists hold the same
        // objects, so the filled contents are what they see.
        allShapeViews.add(shapeViews);
        allMarkerViews.add(markerViews);

        shapeViews.add(rowView.findViewById(R.id.shape_0_shape));
        markerViews.add(rowView.findViewById(R.id.shape_0_marker));

        shapeViews.add(rowView.findViewById(R.id.shape_1_shape));
        markerViews.add(rowView.findViewById(R.id.shape_1_marker));

        shapeViews.add(rowView.findViewById(R.id.shape_2_shape));
        markerViews.add(rowView.findViewById(R.id.shape_2_marker));

        shapeViews.add(rowView.findViewById(R.id.shape_3_shape));
        markerViews.add(rowView.findViewById(R.id.shape_3_marker));
    }

    private void collectViews(View rootView) {
        allShapeViews = new ArrayList<>();
        allMarkerViews = new ArrayList<>();

        collectRowViews(rootView.findViewById(R.id.shape_row_0));
        collectRowViews(rootView.findViewById(R.id.shape_row_1));
        collectRowViews(rootView.findViewById(R.id.shape_row_2));
        collectRowViews(rootView.findViewById(R.id.shape_row_3));
        collectRowViews(rootView.findViewById(R.id.shape_row_4));
        collectRowViews(rootView.findViewById(R.id.shape_row_5));
        collectRowViews(rootView.findViewById(R.id.shape_row_6));
    }

    /**
     * The handler, shape and color live only in fields, not in the arguments bundle, so a
     * system-recreated instance starts with the defaults until onCreateView restores them from the
     * parent fragment.
     */
    public static AvatarSelectorShapeFragment createInstance(ShapeSelectorHandler handler, AvatarShape selectedShape, int selectedColor) {
        AvatarSelectorShapeFragment fragment = new AvatarSelectorShapeFragment();
        fragment.selectedShape = selectedShape;
        fragment.shapeSelectorHandler = handler;
        fragment.selectedColor = selectedColor;
        return fragment;
    }

    /**
     * The stored shape and the markers are updated before the handler is told, so the handler may
     * read a consistent state back.
     */
    private void setSelectedShape(AvatarShape newShape) {
        selectedShape = newShape;
        updateShapeViews();
        if (shapeSelectorHandler != null)
            shapeSelectorHandler.shapeSelected(newShape);
    }

    private void updateShapeViews() {
        for (int rowIndex = 0; rowIndex < 7; rowIndex++) {
            for (int colIndex = 0; colIndex < 4; colIndex++) {
                // Maps the cell to the flat shape list, for example row 2, column 1 gives 2 * 4 +
                // 1 = 9; the list needs at least 28 entries.
                int shapeId = rowIndex * 4 + colIndex;
                AvatarShape shape = Avatar.avatarShapes[shapeId];

                List<ShapeableImageView> shapeViews = allShapeViews.get(rowIndex);
                List<View> markerViews = allMarkerViews.get(rowIndex);

                ShapeableImageView shapeView = shapeViews.get(colIndex);
                View markerView = markerViews.get(colIndex);

                shapeView.setBackgroundColor(selectedColor);

                float viewWidth = shapeView.getWidth();
                // Before the first layout the width is 0, which would make every radius 0; 32 is
                // used as a placeholder until a later layout pass redraws the cell with the
                // measured width.
                if (viewWidth == 0f) viewWidth = 32f;

                // Percentages above 0.9 become 0.48 of the width, so a 100 px cell with percentage
                // 1.0 gets a 48 px radius, just under half the side; other percentages are scaled
                // by AvatarHelper.shapeCornerFactor.
                float topLeftCornerRadius = shape.topLeftRadiusPercentage > 0.9f ? 0.48f : (float) shape.topLeftRadiusPercentage * AvatarHelper.shapeCornerFactor;
                float topRightCornerRadius = shape.topRightRadiusPercentage > 0.9f ? 0.48f : (float) shape.topRightRadiusPercentage * AvatarHelper.shapeCornerFactor;
                float bottomLeftCornerRadius = shape.bottomLeftRadiusPercentage > 0.9f ? 0.48f : (float) shape.bottomLeftRadiusPercentage * AvatarHelper.shapeCornerFactor;
                float bottomRightCornerRadius = shape.bottomRightRadiusPercentage > 0.9f ? 0.48f : (float) shape.bottomRightRadiusPercentage * AvatarHelper.shapeCornerFactor;

                ShapeAppearanceModel shapeAppearanceModel = shapeView.getShapeAppearanceModel().toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, topLeftCornerRadius * viewWidth)
                        .setTopRightCorner(CornerFamily.ROUNDED, topRightCornerRadius * viewWidth)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftCornerRadius * viewWidth)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightCornerRadius * viewWidth)
                        .build();
                shapeView.setShapeAppearanceModel(shapeAppearanceModel);

                boolean shouldHaveMarker = selectedShape.equals(shape);

                // This runs on every layout pass, so the marker animates only when its current
                // state disagrees with the selection, and repeated passes do not restart the fade.
                if (shouldHaveMarker != (markerView.getAlpha() == 1f)) {
                    markerView.animate().alpha(shouldHaveMarker ? 1f : 0f).setDuration(200);
                }

                // Each pass replaces the click listener, which captures the shape of this exact
                // cell.
                shapeView.setOnClickListener(v -> setSelectedShape(shape));
            }
        }
    }

    @Override
    public void colorSelected(AvatarSelectorBackgroundFragment.ColorSelectorInfo colorInfo) {
        // Only the color is stored; the shape stays as it is and all cells are repainted with the
        // new background.
        this.selectedColor = colorInfo.color;
        updateShapeViews();
    }

    @Override
    public AvatarSelectorBackgroundFragment.ColorSelectorInfo getColorInfo() {
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        // Color.colorToHSV gives hue in degrees 0 to 360, so dividing by 360 brings it into 0 to 1
        // like saturation and value; pure red gives hue 0, saturation 1, value 1.
        return new AvatarSelectorBackgroundFragment.ColorSelectorInfo(selectedColor, hsv[0] / 360, hsv[1], hsv[2]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_avatar_selector_shape, container, false);

        // A non-null saved state means the system recreated this fragment, so the handler set by
        // createInstance is gone and must be found again.
        if (savedInstanceState != null) {
            Fragment parentFragment = getParentFragment();

            if (parentFragment instanceof ShapeSelectorHandler) {
                ShapeSelectorHandler shapeHandler = (ShapeSelectorHandler) parentFragment;
                this.shapeSelectorHandler = shapeHandler;
                selectedShape = shapeHandler.getSelectedShape();
                // Registers this new instance with the parent so the parent talks to the live
                // fragment rather than the destroyed one.
                shapeHandler.setShapeSelectorFragment(this);
                if (shapeHandler instanceof AvatarSelectorBackgroundFragment.ColorSelectorHandler) {
                    // The color is taken from the parent only when the parent can also supply
                    // color info; otherwise it stays transparent.
                    selectedColor = ((AvatarSelectorBackgroundFragment.ColorSelectorHandler) shapeHandler).getColorInfo().color;
                }
            }
        }

        // Must run before the layout listener is added, because the first layout pass calls
        // updateShapeViews, which reads these lists.
        collectViews(rootView);

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The listener stays until the view is destroyed, so the grid is redrawn on every layout,
        // including the first one that has measured widths.
        vto.addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The view may already be detached here, and then its own observer is not the window's.
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
