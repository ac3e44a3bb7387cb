/*
 * Shows an avatar background colour picker: a 13 by 10 grid of cells (twelve hue rows plus one
 * grey row, ten saturation columns) and four light-index cards that set how fast brightness drops
 * across a row. Each cell's brightness is 1 - saturation / correction, and the grey row divides by
 * the square root of the correction instead, with the corrections 365, 10, 3 and 1.5. Cell and
 * card clicks go through setSelectedColor, which stores hue, saturation and brightness, redraws
 * every view through updateColorViews and reports the choice to the ColorSelectorHandler.
 * onCreateView restores the selection, derives the light index from it, collects the views and
 * then draws them. The static helpers build the same palette as a list without any views.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Triple;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class AvatarSelectorBackgroundFragment extends NavFragment {
    private View lightIndexMarker0, lightIndexMarker1, lightIndexMarker2, lightIndexMarker3;
    private final BigDecimal[] lightCorrections = {new BigDecimal(365), new BigDecimal(10), new BigDecimal(3), BigDecimal.valueOf(1.5)};
    /**
     * Hue is a fraction of a full turn, so 5/12 is 150 degrees. The brightness equals 1 - 0.1 / 3,
     * which is the cell in row 5, column 0 under correction 3.
     */
    private double selectedHue = 5d / 12d, selectedSat = 0.1d, selectedBri = 0.966666666666667d;
    /**
     * Field initializers run in declaration order, so this must stay below the defaults it reads.
     */
    private int selectedColor = Color.HSVToColor(new float[]{new BigDecimal(360).multiply(BigDecimal.valueOf(selectedHue)).floatValue(), (float) selectedSat, (float) selectedBri});

    private ColorSelectorHandler colorSelectorHandler;

    /**
     * Outer index is the grid row (hue step, where 12 is the grey row); inner index is the
     * saturation column 0..9.
     */
    private List<List<View>> allColorViews, allMarkerViews;
    private CardView lightIndex0, lightIndex1, lightIndex2, lightIndex3;

    private static final String STATE_SELECTED_COLUMN = "selectedColumn";
    private int selectedColumn = 0;

    private final int hueSteps = 12, satSteps = 10; // hue: the number of cells will be 1 more (indicating the color white)

    /**
     * Zero means the card has not been painted yet, so the first paint sets its colour without
     * animating.
     */
    private final int[] lastLightIndexColors = {0, 0, 0, 0};

    /**
     * Must be one of the lightCorrections instances: updateColorViews finds the active card with
     * BigDecimal.equals, which also compares scale.
     */
    private BigDecimal lightIndex = lightCorrections[2];

    /**
     * colorSelected runs after every selection. getColorInfo is read only when the fragment is
     * rebuilt from saved state and its parent fragment implements this interface.
     */
    public interface ColorSelectorHandler {
        public void colorSelected(ColorSelectorInfo colorInfo);
        public ColorSelectorInfo getColorInfo();
    }

    /**
     * Hue is stored as a fraction 0..1, not degrees; saturation and brightness are 0..1.
     * onCreateView reads the fields directly.
     */
    public static class ColorSelectorInfo {
        int color;
        double hue, saturation, brightness;

        public ColorSelectorInfo(int color, double hue, double saturation, double brightness) {
            this.color = color;
            this.hue = hue;
            this.saturation = saturation;
            this.brightness = brightness;
        }
    }

    /**
     * Returns all 4 × 13 × 10 = 520 entries, grey row included, ordered by correction, then row,
     * then column.
     */
    public static List<Pair<Integer, Triple<Double, Double, Double>>> allColors() {
        // Color.HSVToColor(hsv) = hue [0, 360], sat [0, 1], val [0, 1]
        BigDecimal[] lightIndexes = new BigDecimal[]{new BigDecimal(365), new BigDecimal(10), new BigDecimal(3), BigDecimal.valueOf(1.5)};
        // All ten saturation columns.
        List<Integer> indexes = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        return colorsForLightCorrections(lightIndexes, indexes, false);
    }

    /**
     * Appends one new list to each outer list, so a row's index is the order of its call. Each
     * list gets ten views by column.
     */
    private void collectRowViews(View row) {
        List<View> colorViews = new ArrayList<>(), markerViews = new ArrayList<>();
        allColorViews.add(colorViews);
        allMarkerViews.add(markerViews);

        colorViews.add(row.findViewById(R.id.color_0_color));
        markerViews.add(row.findViewById(R.id.color_0_marker));

        colorViews.add(row.findViewById(R.id.color_1_color));
        markerViews.add(row.findViewById(R.id.color_1_marker));

        colorViews.add(row.findViewById(R.id.color_2_color));
        markerViews.add(row.findViewById(R.id.color_2_marker));

        colorViews.add(row.findViewById(R.id.color_3_color));
        markerViews.add(row.findViewById(R.id.color_3_marker));

        colorViews.add(row.findViewById(R.id.color_4_color));
        markerViews.add(row.findViewById(R.id.color_4_marker));

        colorViews.add(row.findViewById(R.id.color_5_color));
        markerViews.add(row.findViewById(R.id.color_5_marker));

        colorViews.add(row.findViewById(R.id.color_6_color));
        markerViews.add(row.findViewById(R.id.color_6_marker));

        colorViews.add(row.findViewById(R.id.color_7_color));
        markerViews.add(row.findViewById(R.id.color_7_marker));

        colorViews.add(row.findViewById(R.id.color_8_color));
        markerViews.add(row.findViewById(R.id.color_8_marker));

        colorViews.add(row.findViewById(R.id.color_9_color));
        markerViews.add(row.findViewById(R.id.color_9_marker));
    }

    /**
     * Must run before updateColorViews, which indexes these lists. Rows 0..12 are added in order,
     * so list index h matches the grid row h.
     */
    private void collectViews(View view) {
        lightIndex0 = view.findViewById(R.id.lightIndex0);
        lightIndex1 = view.findViewById(R.id.lightIndex1);
        lightIndex2 = view.findViewById(R.id.lightIndex2);
        lightIndex3 = view.findViewById(R.id.lightIndex3);
        lightIndexMarker0 = view.findViewById(R.id.lightIndex0marker);
        lightIndexMarker1 = view.findViewById(R.id.lightIndex1marker);
        lightIndexMarker2 = view.findViewById(R.id.lightIndex2marker);
        lightIndexMarker3 = view.findViewById(R.id.lightIndex3marker);

        allColorViews = new ArrayList<>();
        allMarkerViews = new ArrayList<>();

        collectRowViews(view.findViewById(R.id.color_row_0));
        collectRowViews(view.findViewById(R.id.color_row_1));
        collectRowViews(view.findViewById(R.id.color_row_2));
        collectRowViews(view.findViewById(R.id.color_row_3));
        collectRowViews(view.findViewById(R.id.color_row_4));
        collectRowViews(view.findViewById(R.id.color_row_5));
        collectRowViews(view.findViewById(R.id.color_row_6));
        collectRowViews(view.findViewById(R.id.color_row_7));
        collectRowViews(view.findViewById(R.id.color_row_8));
        collectRowViews(view.findViewById(R.id.color_row_9));
        collectRowViews(view.findViewById(R.id.color_row_10));
        collectRowViews(view.findViewById(R.id.color_row_11));
        collectRowViews(view.findViewById(R.id.color_row_12));
    }

    /**
     * Builds palette entries the same way updateColorViews paints the grid. Each pair holds the
     * ARGB colour and the (hue fraction, saturation, brightness) triple. indexesToUse picks
     * saturation columns; excludeWhite drops row 12.
     */
    public static List<Pair<Integer, Triple<Double, Double, Double>>> colorsForLightCorrections(BigDecimal[] lightCorrections, List<Integer> indexesToUse, boolean excludeWhite) {
        List<Pair<Integer, Triple<Double, Double, Double>>> colors = new ArrayList<>();

        for (int i = 0; i < lightCorrections.length; i++) {
            BigDecimal lightCorrection = lightCorrections[i];
            for (int h = 0; h < 13; h++) { // hs: 12 + 1 (extra is for white color)
                if (excludeWhite && h == 12) { continue; }
                BigDecimal hDivider = new BigDecimal(12);
                // For h = 3, hs is 0.25, which is 90 degrees. The grey row uses hue 0.
                BigDecimal hs = h == 12 ? new BigDecimal(0) : new BigDecimal(1).divide(hDivider, 16, RoundingMode.HALF_UP).multiply(new BigDecimal(h));
                double hue = new BigDecimal(360).multiply((hs)).doubleValue();
                for (int s : indexesToUse) {
                    // Column s gives saturation (s + 1) / 10, so 0.1 up to 1.0.
                    double saturation = new BigDecimal(1).divide(new BigDecimal(10), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(s + 1)).doubleValue();
                    BigDecimal valueCorrection = BigDecimal.valueOf(Math.sqrt(lightCorrection.doubleValue()));
                    // Correction 10 at saturation 1.0 gives 0.9. The grey row at correction 1.5
                    // gives 1 - 1 / 1.2247 ≈ 0.18, so grey spans a wider range than the coloured
                    // rows.
                    double value = new BigDecimal(1).subtract(BigDecimal.valueOf(saturation).divide(h == 12 ? valueCorrection : lightCorrection, 16, RoundingMode.HALF_UP)).doubleValue();
                    int color = Color.HSVToColor(new float[]{(float) hue, h == 12 ? 0 : (float) saturation, (float) value});
                    // Stores the fraction, not degrees, which matches selectedHue.
                    Triple<Double, Double, Double> hsv = new Triple<>(hs.doubleValue(), h == 12 ? 0 : saturation, value);
                    colors.add(new Pair<>(color, hsv));
                }
            }
        }

        return colors;
    }

    /**
     * The handler is kept in a field, not in the arguments bundle, so it does not survive
     * recreation; onCreateView recovers it from the parent fragment. A colour of 0 keeps the
     * default selection.
     */
    public static AvatarSelectorBackgroundFragment createInstance(ColorSelectorHandler colorSelectorHandler, int color, double hue, double sat, double bri) {
        AvatarSelectorBackgroundFragment instance = new AvatarSelectorBackgroundFragment();
        instance.colorSelectorHandler = colorSelectorHandler;
        if (color != 0) {
            instance.selectedColor = color;
            instance.selectedHue = hue;
            instance.selectedSat = sat;
            instance.selectedBri = bri;
        }
        return instance;
    }

    /**
     * The grey row forces saturation 0, which updateLightIndex and setSelectedLightIndex use to
     * detect grey.
     */
    private void onColorCellClicked(int colorFor, int colorValue, BigDecimal hs, int h, double saturation, double value, View view) {
        selectedColumn = colorFor;

        setSelectedColor(colorValue, hs.doubleValue(), h == 12 ? 0 : saturation, value);
    }

    private void onColorMarkerClicked(int colorFor, int colorValue, BigDecimal hs, int h, double saturation, double value, View view) {
        selectedColumn = colorFor;

        setSelectedColor(colorValue, hs.doubleValue(), h == 12 ? 0 : saturation, value);
    }

    /**
     * Every selection path ends here: store the values, redraw the grid, cards and markers, then
     * notify the handler if there is one.
     */
    private void setSelectedColor(int color, double hue, double saturation, double value) {
        selectedColor = color;
        selectedHue = hue;
        selectedSat = saturation;
        selectedBri = value;

        updateColorViews();

        if (colorSelectorHandler != null) {
            colorSelectorHandler.colorSelected(new ColorSelectorInfo(selectedColor, selectedHue, selectedSat, selectedBri));
        }
    }

    /**
     * Keeps hue and saturation and recomputes brightness for the new correction. For example,
     * saturation 0.3 goes from 0.97 under correction 10 to 0.8 under 1.5.
     */
    private void setSelectedLightIndex(BigDecimal lightIndex) {
        this.lightIndex = lightIndex;

        double value;
        if (selectedSat == 0) {
            // Grey has no saturation of its own, so the column's step gives it. Column 4 under
            // correction 3 gives 1 - 0.5 / 1.732 ≈ 0.711.
            BigDecimal saturationBigDecimal = new BigDecimal(1).divide(BigDecimal.valueOf(satSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(selectedColumn + 1));
            BigDecimal resultBigDecimal = new BigDecimal(1).subtract(saturationBigDecimal.divide(BigDecimal.valueOf(Math.sqrt(this.lightIndex.doubleValue())), 16, RoundingMode.HALF_UP));
            value = resultBigDecimal.doubleValue();
        } else {
            value = new BigDecimal(1).subtract(BigDecimal.valueOf(selectedSat).divide(this.lightIndex, 16, RoundingMode.HALF_UP)).doubleValue();
        }

        // The hue fraction is scaled to degrees for HSVToColor.
        int color = Color.HSVToColor(new float[]{(float) new BigDecimal(360).multiply(BigDecimal.valueOf(selectedHue)).doubleValue(), (float) selectedSat, (float) value});

        setSelectedColor(color, selectedHue, selectedSat, value);
    }

    /**
     * Repaints the four cards with the selected hue and saturation at each correction, then the
     * whole grid at the current lightIndex. Markers show where a cell's colour equals
     * selectedColor exactly. Click listeners are set again on each pass.
     */
    private void updateColorViews() {
        Log.d("AvatarSelector", "Hue: " + selectedHue + ", Sat: " + selectedSat + ", Bri: " + selectedBri);

        for (int i = 0; i < lightCorrections.length; i++) {
            BigDecimal lightCorrection = lightCorrections[i];

            double value;

            if (selectedSat == 0) {
                BigDecimal saturationBigDecimal = new BigDecimal(1).divide(BigDecimal.valueOf(satSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(selectedColumn + 1));
                BigDecimal resultBigDecimal = new BigDecimal(1).subtract(saturationBigDecimal.divide(BigDecimal.valueOf(Math.sqrt(lightCorrection.doubleValue())), 16, RoundingMode.HALF_UP));
                value = resultBigDecimal.doubleValue();
            } else {
                value = new BigDecimal(1).subtract(BigDecimal.valueOf(selectedSat).divide(lightCorrection, 16, RoundingMode.HALF_UP)).doubleValue();
            }

            int color = Color.HSVToColor(new float[]{(float) new BigDecimal(360).multiply(BigDecimal.valueOf(selectedHue)).doubleValue(), (float) selectedSat, (float) value});

            CardView view;
            View marker;

            // Index 0 and any other value fall through to the first card.
            if (i == 1) {
                view = lightIndex1;
                marker = lightIndexMarker1;
            } else if (i == 2) {
                view = lightIndex2;
                marker = lightIndexMarker2;
            } else if (i == 3) {
                view = lightIndex3;
                marker = lightIndexMarker3;
            } else {
                view = lightIndex0;
                marker = lightIndexMarker0;
            }

            if (lastLightIndexColors[i] == 0) {
                view.setCardBackgroundColor(color);
            } else {
                AppUtils.animateColor(lastLightIndexColors[i], color, newColor -> view.setCardBackgroundColor(newColor));
            }

            lastLightIndexColors[i] = color;

            // Only changes the marker when its state differs, so repeated redraws do not restart
            // the 200 ms fade.
            boolean isActive = lightCorrection.equals(lightIndex);
            boolean shouldActive = marker.getAlpha() == 1;
            if (isActive != shouldActive) {
                marker.animate().alpha(isActive ? 1 : 0).setDuration(200);
            }

            // Captures this pass's correction, so each card selects its own light index.
            view.setOnClickListener(v -> setSelectedLightIndex(lightCorrection));
            marker.setOnClickListener(v -> setSelectedLightIndex(lightCorrection));
        }

        for (int h = 0; h < hueSteps + 1; h++) { // hueSteps + 1 (extra is for white color)
            BigDecimal hDivider = new BigDecimal(hueSteps);
            BigDecimal hs = h == hueSteps ? new BigDecimal(0) : new BigDecimal(1).divide(hDivider, 16, RoundingMode.HALF_UP).multiply(new BigDecimal(h));
            double hue = new BigDecimal(360).multiply((hs)).doubleValue();
            for (int s = 0; s < satSteps; s++) {
                double saturation = new BigDecimal(1).divide(new BigDecimal(10), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(s + 1)).doubleValue();
                BigDecimal valueCorrection = BigDecimal.valueOf(Math.sqrt(lightIndex.doubleValue()));
                // Same formula as colorsForLightCorrections, so a stored colour matches exactly
                // one grid cell.
                double value = new BigDecimal(1).subtract(BigDecimal.valueOf(saturation).divide(h == hueSteps ? valueCorrection : lightIndex, 16, RoundingMode.HALF_UP)).doubleValue();
                int color = Color.HSVToColor(new float[]{(float) hue, h == hueSteps ? 0 : (float) saturation, (float) value});
                // Relies on collectViews having filled the rows in order 0..12.
                List<View> redraintsRow = allColorViews.get(h);
                List<View> markersRow = allMarkerViews.get(h);
                View redraint = redraintsRow.get(s);
                View markerView = markersRow.get(s);
                redraint.setBackgroundColor(color);

                // Compares packed ARGB ints, so only an exact colour match lights the marker.
                boolean shouldActive = color == selectedColor, isActive = markerView.getAlpha() == 1;
                if (shouldActive != isActive) {
                    markerView.animate().alpha(shouldActive ? 1 : 0).setDuration(200);
                }

                // The loop variables are not effectively final, so these copies let the lambdas
                // capture them.
                int column = s, row = h;
                redraint.setOnClickListener(v -> onColorCellClicked(column, color, hs, row, saturation, value, v));
                markerView.setOnClickListener(v -> onColorMarkerClicked(column, color, hs, row, saturation, value, v));
            }
        }
    }

    /**
     * Derives lightIndex from the stored brightness and, for the white row, also derives
     * selectedColumn. Corrections are tried in the order 365, 10, 3, 1.5. The first whose computed
     * value is at most selectedBri + 1e-8 wins (for white, the column's value must be within 1e-8);
     * if none does, lightIndex stays unchanged. For the default, 0.99973 and 0.99 are too high,
     * and 3 gives 0.96667, which matches.
     */
    private void updateLightIndex() {
        for (BigDecimal lightCorrection : lightCorrections) {
            // Holds the coloured-row brightness, 1 - selectedSat / correction. The grey branch
            // below replaces it.
            double saturationAtBase = new BigDecimal(1).subtract(BigDecimal.valueOf(selectedSat).divide(lightCorrection, 16, RoundingMode.HALF_UP)).doubleValue();
            double resultant = saturationAtBase;
            // If no column matches, resultant keeps column 9's value, so the exact test below
            // fails and the next correction is tried.
            if (selectedSat == 0) {
                // Stops at the column whose grey value is selectedBri. A brighter correction also
                // has columns darker than it, so reaching it is not enough.
                for (int i = 0; i < satSteps; i++) {
                    double saturation = new BigDecimal(1).divide(BigDecimal.valueOf(satSteps), 16, RoundingMode.HALF_UP).
                            multiply(new BigDecimal(i + 1)).doubleValue();
                    resultant = new BigDecimal(1).subtract(BigDecimal.valueOf(saturation).divide(BigDecimal.valueOf(Math.sqrt(lightCorrection.doubleValue())), 16, RoundingMode.HALF_UP)).doubleValue();

                    if (Math.abs(resultant - selectedBri) < 0.00000001) { // account for rounding errors, else we won't find the light index
                        selectedColumn = i;
                        break;
                    }
                }
            }

            if ((selectedSat == 0 ? Math.abs(resultant - selectedBri) : resultant - selectedBri) < 0.00000001) { // account for rounding errors, else we won't find the light index
                lightIndex = lightCorrection;
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Its result is discarded; nothing here reads arguments.
        getArguments();

        if (savedInstanceState != null) {
            // Only the column is saved, because the colour itself comes back from the parent's
            // handler in onCreateView.
            selectedColumn = savedInstanceState.getInt(STATE_SELECTED_COLUMN, selectedColumn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_avatar_selector_background, container, false);

        // A rebuilt fragment loses what createInstance set, so the selection is reloaded from the
        // parent fragment, if it implements the handler.
        if (savedInstanceState != null) {
            Fragment parent = getParentFragment();
            if (parent instanceof ColorSelectorHandler) {
                colorSelectorHandler = (ColorSelectorHandler) parent;
                ColorSelectorInfo colorInfo = colorSelectorHandler.getColorInfo();
                selectedColor = colorInfo.color;
                selectedHue = colorInfo.hue;
                selectedSat = colorInfo.saturation;
                selectedBri = colorInfo.brightness;
            }
        }

        // Must run before updateColorViews, because the grid depends on lightIndex. For a grey
        // selection it may also replace the restored selectedColumn.
        updateLightIndex();
        collectViews(view);
        updateColorViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the grey column, which brightness alone cannot always recover when no correction
        // matches.
        outState.putInt(STATE_SELECTED_COLUMN, selectedColumn);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
