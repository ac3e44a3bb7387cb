/*
 * Shows a bottom-anchored dialog for picking a colour from a grid of 12 hue rows plus one grey
 * row, each with 10 saturation columns, and four cards that choose a brightness correction. Each
 * cell's brightness is 1 minus its saturation divided by the chosen correction, and the grey row
 * divides by the correction's square root, so switching cards redraws the whole grid. The
 * selection is held in the selected colour, hue, saturation, brightness, column and light index
 * fields. Clicks route through setSelectedLightIndex or setSelectedColor, which repaint via
 * updateColorViews and report to the ColorSelectorHandler. On creation updateLightIndex infers the
 * light index from the stored brightness, and collectViews must run before updateColorViews
 * paints; the static colorsForLightCorrections builds the same palette without any views.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Triple;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class ColorSelectorFragment extends DialogFragment {
    /**
     * Callback target: colorSelected receives every committed selection, and getColorInfo supplies
     * the current selection when the dialog is rebuilt from saved state.
     */
    public interface ColorSelectorHandler {
        void colorSelected(ColorSelectorInfo colorSelectorInfo);
        ColorSelectorInfo getColorInfo();
    }

    /**
     * Snapshot of a selection: the packed colour plus hue as a fraction of a full turn (0 to 1,
     * multiplied by 360 before conversion), saturation (0 for the grey row) and brightness.
     */
    public static class ColorSelectorInfo {
        int color;
        double hue;
        double saturation;
        double brightness;

        public ColorSelectorInfo(int color, double hue, double saturation, double brightness) {
            this.color = color;

            this.hue = hue;
            this.saturation = saturation;
            this.brightness = brightness;
        }
    }

    /**
     * Bundle key for selectedColumn, the only selection value written to saved state.
     */
    private static final String STATE_SELECTED_COLUMN = "selectedColumn";

    /**
     * Brightness divisors ordered from brightest to darkest: with saturation 0.3, 1 - 0.3/c gives
     * about 0.9992, 0.97, 0.9 and 0.8 for 365, 10, 3 and 1.5.
     */
    private final BigDecimal[] lightCorrections = new BigDecimal[] {
            new BigDecimal(365),
            new BigDecimal(10),
            new BigDecimal(3),
            BigDecimal.valueOf(1.5)
    };

    /**
     * Twelve hue rows 30 degrees apart; row index 12 is the extra grey row, so the grid has 13
     * rows.
     */
    private final int hueSteps = 12;
    /**
     * Ten saturation columns; column j has saturation (j + 1) / 10, so 0.1 to 1.0 and never 0 for
     * colour rows.
     */
    private final int satSteps = 10;

    private List<List<View>> allColorViews;
    private List<List<View>> allMarkerViews;

    private CardView lightIndex0;
    private CardView lightIndex1;
    private CardView lightIndex2;
    private CardView lightIndex3;

    private View lightIndexMarker0;
    private View lightIndexMarker1;
    private View lightIndexMarker2;
    private View lightIndexMarker3;

    /**
     * Last colour painted on each light-index card; 0 means not painted yet, which cannot clash
     * with a real value because HSVToColor yields fully opaque colours.
     */
    private final int[] lastLightIndexColors = new int[] {0,0,0,0};

    private ColorSelectorHandler colorSelectorHandler;

    /**
     * Default selection is hue 5/12 (150 degrees), saturation 0.1 and brightness 1 - 0.1/3 ≈
     * 0.9667, which is column 0 under the default light index of 3.
     */
    private double selectedHue = 0.4166666666666667;
    private double selectedSat = 0.1;
    private double selectedBri = 0.966666666666667;
    private int selectedColor = Color.HSVToColor(new float[] {new BigDecimal(360).multiply(BigDecimal.valueOf(selectedHue)).floatValue(), (float) selectedSat, (float) selectedBri});

    /**
     * Saturation column of the last clicked cell; grey needs it because selectedSat is 0 there and
     * only the column fixes brightness.
     */
    private int selectedColumn = 0;

    /**
     * Currently chosen divisor; it is always one of the lightCorrections instances, which lets
     * updateColorViews match it with equals.
     */
    private BigDecimal lightIndex = lightCorrections[2];

    /**
     * No-argument constructor the framework uses when recreating the fragment; the handler is then
     * re-fetched in onCreateView.
     */
    public ColorSelectorFragment(){}

    /**
     * Full palette for all four corrections and all ten columns including the grey row: 4 × 13 ×
     * 10 = 520 entries, ordered by correction, then hue row, then column.
     */
    public static List<Pair<Integer, Triple<Double, Double, Double>>> allColors() {
        return ColorSelectorFragment.colorsForLightCorrections(new BigDecimal[] {
                new BigDecimal(365),
                new BigDecimal(10),
                new BigDecimal(3),
                BigDecimal.valueOf(1.5)
        }, Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), false);
    }

    /**
     * Adds one row's 10 cell views and 10 marker views; the lists are appended before being
     * filled, so a row's position in allColorViews is its call order.
     */
    private void collectRowViews(View root) {
        List<View> colorViews = new ArrayList<>();
        List<View> markerViews = new ArrayList<>();

        allColorViews.add(colorViews);
        allMarkerViews.add(markerViews);

        colorViews.add(root.findViewById(R.id.color_0_color));
        markerViews.add(root.findViewById(R.id.color_0_marker));
        colorViews.add(root.findViewById(R.id.color_1_color));
        markerViews.add(root.findViewById(R.id.color_1_marker));
        colorViews.add(root.findViewById(R.id.color_2_color));
        markerViews.add(root.findViewById(R.id.color_2_marker));
        colorViews.add(root.findViewById(R.id.color_3_color));
        markerViews.add(root.findViewById(R.id.color_3_marker));
        colorViews.add(root.findViewById(R.id.color_4_color));
        markerViews.add(root.findViewById(R.id.color_4_marker));
        colorViews.add(root.findViewById(R.id.color_5_color));
        markerViews.add(root.findViewById(R.id.color_5_marker));
        colorViews.add(root.findViewById(R.id.color_6_color));
        markerViews.add(root.findViewById(R.id.color_6_marker));
        colorViews.add(root.findViewById(R.id.color_7_color));
        markerViews.add(root.findViewById(R.id.color_7_marker));
        colorViews.add(root.findViewById(R.id.color_8_color));
        markerViews.add(root.findViewById(R.id.color_8_marker));
        colorViews.add(root.findViewById(R.id.color_9_color));
        markerViews.add(root.findViewById(R.id.color_9_marker));
    }

    /**
     * Looks up the four light-index cards and their markers, then the 13 grid rows in order so
     * list index equals hue row and index 12 is grey.
     */
    private void collectViews(View root) {
        lightIndex0 = root.findViewById(R.id.lightIndex0);
        lightIndex1 = root.findViewById(R.id.lightIndex1);
        lightIndex2 = root.findViewById(R.id.lightIndex2);
        lightIndex3 = root.findViewById(R.id.lightIndex3);

        lightIndexMarker0 = root.findViewById(R.id.lightIndex0marker);
        lightIndexMarker1 = root.findViewById(R.id.lightIndex1marker);
        lightIndexMarker2 = root.findViewById(R.id.lightIndex2marker);
        lightIndexMarker3 = root.findViewById(R.id.lightIndex3marker);

        allColorViews = new ArrayList<>();
        allMarkerViews = new ArrayList<>();

        collectRowViews(root.findViewById(R.id.color_row_0));
        collectRowViews(root.findViewById(R.id.color_row_1));
        collectRowViews(root.findViewById(R.id.color_row_2));
        collectRowViews(root.findViewById(R.id.color_row_3));
        collectRowViews(root.findViewById(R.id.color_row_4));
        collectRowViews(root.findViewById(R.id.color_row_5));
        collectRowViews(root.findViewById(R.id.color_row_6));
        collectRowViews(root.findViewById(R.id.color_row_7));
        collectRowViews(root.findViewById(R.id.color_row_8));
        collectRowViews(root.findViewById(R.id.color_row_9));
        collectRowViews(root.findViewById(R.id.color_row_10));
        collectRowViews(root.findViewById(R.id.color_row_11));
        collectRowViews(root.findViewById(R.id.color_row_12));
    }

    /**
     * Builds (colour, (hue fraction, saturation, brightness)) pairs with the grid's formula; when
     * greyAsLastRow is true the grey row is left out. Example: correction 3, hue row 2, index 4
     * gives hue 1/6 (60 degrees), saturation 0.5 and brightness 1 - 0.5/3 ≈ 0.833.
     */
    public static List<Pair<Integer, Triple<Double, Double, Double>>> colorsForLightCorrections(BigDecimal[] lightCorrections, List<Integer> satIndices, boolean greyAsLastRow) {
        List<Pair<Integer, Triple<Double, Double, Double>>> result = new ArrayList<>();

        int hueSteps = 12;
        // totalHueSteps - 1 equals hueSteps, so the comparisons against it below also select the
        // grey row.
        int totalHueSteps = hueSteps + 1;
        int satSteps = 10;

        for (int i = 0; i < lightCorrections.length; i++) {
            BigDecimal lightIndex = lightCorrections[i];
            for (int h = 0; h <= hueSteps; h++) {
                if (greyAsLastRow && h == hueSteps) {
                    continue;
                }
                // 1/12 is rounded to 16 decimals before multiplying, so stored hues can differ
                // from the exact fraction in the last digits.
                BigDecimal hue = h == hueSteps ? new BigDecimal(0) : new BigDecimal(1).divide(new BigDecimal(hueSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(h));
                double actualHue = new BigDecimal(360).multiply(hue).doubleValue();

                for (int s : satIndices) {
                    double sat = new BigDecimal(1).divide(new BigDecimal(satSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(s + 1)).doubleValue();
                    // Grey divides by the square root, e.g. 1 - 0.3/√3 ≈ 0.827 instead of 0.9 for
                    // correction 3, and is stored with saturation 0 and hue 0.
                    double b = new BigDecimal(1).subtract(BigDecimal.valueOf(sat).divide(h == totalHueSteps - 1 ? BigDecimal.valueOf(Math.sqrt(lightIndex.doubleValue())) : lightIndex, 16, RoundingMode.HALF_UP)).doubleValue();

                    int color = Color.HSVToColor(new float[]{(float) actualHue, h == hueSteps ? 0F : (float) sat, (float) b});
                    result.add(new Pair<>(color, new Triple<>(hue.doubleValue(), h == totalHueSteps - 1 ? 0 : sat, b)));
                }
            }
        }

        return result;
    }

    /**
     * Passing Color.TRANSPARENT as selectedColor keeps the built-in default selection; any other
     * value replaces all four selection fields. The handler lives only in a field, so recreation
     * loses it.
     */
    public static ColorSelectorFragment createInstance(ColorSelectorHandler colorSelectorHandler, int selectedColor, double selectedHue, double selectedSat, double selectedBri) {
        ColorSelectorFragment fragment = new ColorSelectorFragment();
        fragment.colorSelectorHandler = colorSelectorHandler;
        if (selectedColor != Color.TRANSPARENT) {
            fragment.selectedColor = selectedColor;
            fragment.selectedHue = selectedHue;
            fragment.selectedSat = selectedSat;
            fragment.selectedBri = selectedBri;
        }

        return fragment;
    }

    /**
     * Commits a selection: stores it, repaints cards and grid, then notifies the handler if one is
     * set.
     */
    private void setSelectedColor(int color, double hue, double sat, double bri) {
        selectedColor = color;
        selectedHue = hue;
        selectedSat = sat;
        selectedBri = bri;

        updateColorViews();

        if (colorSelectorHandler != null) {
            colorSelectorHandler.colorSelected(new ColorSelectorInfo(selectedColor, selectedHue, selectedSat, selectedBri));
        }
    }

    /**
     * Recomputes brightness for the current hue and saturation under the new correction and
     * commits it; e.g. saturation 0.3 moving to correction 1.5 gives 1 - 0.3/1.5 = 0.8.
     */
    private void setSelectedLightIndex(BigDecimal index) {
        lightIndex = index;

        double brightness;
        if (selectedSat == 0) {
            // Grey has selectedSat 0, so the column's step (selectedColumn + 1) / 10 over the
            // square root gives the brightness instead.
            brightness = new BigDecimal(1).subtract((new BigDecimal(1).divide(new BigDecimal(satSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(selectedColumn + 1)).divide(BigDecimal.valueOf(Math.sqrt(lightIndex.doubleValue())), 16, RoundingMode.HALF_UP))).doubleValue();
        } else {
            brightness = new BigDecimal(1).subtract(BigDecimal.valueOf(selectedSat).divide(lightIndex, 16, RoundingMode.HALF_UP)).doubleValue();
        }

        setSelectedColor(Color.HSVToColor(new float[] {(float) (new BigDecimal(360).multiply(BigDecimal.valueOf(selectedHue)).doubleValue()), (float) selectedSat, (float) brightness}), selectedHue, selectedSat, brightness);
    }

    /**
     * Repaints the four cards with the selected hue and saturation under each correction, then all
     * 130 grid cells under lightIndex, marking each cell whose colour equals selectedColor.
     * Listeners are replaced on every pass so they capture freshly computed values.
     */
    private void updateColorViews() {
        Log.d("AvatarSelector", "Hue: " + selectedHue + ", Sat: " + selectedSat + ", Bri: " + selectedBri);

        for (int i = 0; i < lightCorrections.length; i++) {
            BigDecimal lightCorrection = lightCorrections[i];

            double brightness;
            if (selectedSat == 0) {
                brightness = new BigDecimal(1).subtract((new BigDecimal(1).divide(new BigDecimal(satSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(selectedColumn + 1)).divide(BigDecimal.valueOf(Math.sqrt(lightCorrection.doubleValue())), 16, RoundingMode.HALF_UP))).doubleValue();
            } else {
                brightness = new BigDecimal(1).subtract(BigDecimal.valueOf(selectedSat).divide(lightCorrection, 16, RoundingMode.HALF_UP)).doubleValue();
            }

            int color = Color.HSVToColor(new float[] {(float) (new BigDecimal(360).multiply(BigDecimal.valueOf(selectedHue)).doubleValue()), (float) selectedSat, (float) brightness});
            // Index 0 falls through to the first card and marker.
            CardView cardView = i == 1 ? lightIndex1 : i == 2 ? lightIndex2 : i == 3 ? lightIndex3 : lightIndex0;
            View markerView = i == 1 ? lightIndexMarker1 : i == 2 ? lightIndexMarker2 : i == 3 ? lightIndexMarker3 : lightIndexMarker0;
            int lastColor = lastLightIndexColors[i];
            // The first paint sets the card colour directly; later paints animate from the
            // previous colour.
            if (lastColor == 0) {
                cardView.setCardBackgroundColor(color);
            } else {
                AppUtils.animateColor(lastColor, color, (newColor) -> cardView.setCardBackgroundColor(newColor));
            }

            lastLightIndexColors[i] = color;

            boolean isSelected = lightCorrection.equals(lightIndex);
            // A fade starts only when the marker's shown state differs from the wanted one, so
            // repeated repaints do not restart it.
            if (isSelected != (markerView.getAlpha() == 1)) {
                markerView.animate().alpha(isSelected ? 1F : 0F).setDuration(200);
            }

            cardView.setOnClickListener((v) -> {
                setSelectedLightIndex(lightCorrection);
            });

            markerView.setOnClickListener((v) -> {
                setSelectedLightIndex(lightCorrection);
            });
        }

        // Row 12 (i == hueSteps) is grey: saturation 0 and the square-root divisor.
        for (int i = 0; i <= hueSteps; i++) {
            BigDecimal hue = i == hueSteps ? new BigDecimal(0) : new BigDecimal(1).divide(new BigDecimal(hueSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(i));
            int j = 0;
            double actualHue = new BigDecimal(360).multiply(hue).doubleValue();
            for (; j < satSteps; j++) {
                double sat = new BigDecimal(1).divide(new BigDecimal(satSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(j + 1)).doubleValue();
                double brightness = new BigDecimal(1).subtract(BigDecimal.valueOf(sat).divide(i == hueSteps ? BigDecimal.valueOf(Math.sqrt(lightIndex.doubleValue())) : lightIndex, 16, RoundingMode.HALF_UP)).doubleValue();
                int color = Color.HSVToColor(new float[] {(float) actualHue, i == hueSteps ? 0F : (float) sat, (float) brightness});

                List<View> colorViews = allColorViews.get(i);
                List<View> markerViews = allMarkerViews.get(i);

                View colorView = colorViews.get(j);
                View markerView = markerViews.get(j);
                colorView.setBackgroundColor(color);

                // Selection is matched by packed colour rather than indices, so a colour passed in
                // from outside marks the cell that renders the same value.
                boolean isSelected = color == selectedColor;
                if (isSelected != (markerView.getAlpha() == 1)) {
                    markerView.animate().alpha(isSelected ? 1F : 0F).setDuration(200);
                }

                final int column = j;
                final int row = i;
                colorView.setOnClickListener((v) -> {
                    // The column is stored before committing so a later light-index change can
                    // recompute grey brightness.
                    selectedColumn = column;
                    setSelectedColor(color, hue.doubleValue(), row == hueSteps ? 0 : sat, brightness);
                });

                markerView.setOnClickListener((v) -> {
                    selectedColumn = column;
                    setSelectedColor(color, hue.doubleValue(), row == hueSteps ? 0 : sat, brightness);
                });
            }
        }
    }

    /**
     * Infers lightIndex, and for grey also selectedColumn, from the stored brightness. A colour
     * takes the first correction whose computed brightness is at most selectedBri + 1e-8; grey
     * needs a column within 1e-8, since every brighter correction has a column that is darker.
     * If none passes, lightIndex keeps its previous value.
     */
    private void updateLightIndex() {
        for (int i = 0; i < lightCorrections.length; i++) {
            BigDecimal lightCorrection = lightCorrections[i];

            // For colour this is the candidate; for grey it starts at 1 and the loop replaces it,
            // ending at the matching column's value or at column 9's.
            double brightness = new BigDecimal(1).subtract(BigDecimal.valueOf(selectedSat).divide(lightCorrection, 16, RoundingMode.HALF_UP)).doubleValue();
            if (selectedSat == 0) {
                for (int j = 0; j < satSteps; j++) {
                    double sat = new BigDecimal(1).divide(BigDecimal.valueOf(satSteps), 16, RoundingMode.HALF_UP).multiply(new BigDecimal(j + 1)).doubleValue();
                    brightness = new BigDecimal(1).subtract(BigDecimal.valueOf(sat).divide(BigDecimal.valueOf(Math.sqrt(lightCorrection.doubleValue())), 16, RoundingMode.HALF_UP)).doubleValue();

                    if (Math.abs(brightness - selectedBri) < 0.00000001) {
                        selectedColumn = j;
                        break;
                    }
                }
            }
            // Example: saturation 0.3, brightness 0.9 fails at 365 (0.9992) and 10 (0.97) and
            // passes at 3, so lightIndex becomes 3.
            if ((selectedSat == 0 ? Math.abs(brightness - selectedBri) : brightness - selectedBri) < 0.00000001) {
                lightIndex = lightCorrection;
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Only the column is restored here; colour values come back from the handler in
        // onCreateView.
        if (savedInstanceState != null) {
            selectedColumn = savedInstanceState.getInt(STATE_SELECTED_COLUMN, selectedColumn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_avatar_selector_background, container, false);

        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Any touch that reaches the decor view's listener dismisses the dialog, and is reported
        // as consumed only when a dialog exists.
        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Dialog dialog = getDialog();
                if(dialog != null) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        ((TextView) root.findViewById(R.id.nameLabel)).setText(getString(R.string.select_color));

        // After recreation the handler field is null, so it is taken from the parent fragment and
        // the selection read back from it; if the parent is not a handler, defaults remain and no
        // callbacks fire.
        if (savedInstanceState != null) {
            Fragment pf = getParentFragment();
            if (pf instanceof ColorSelectorHandler) {
                colorSelectorHandler = (ColorSelectorHandler) pf;
                ColorSelectorInfo colorSelectorInfo = colorSelectorHandler.getColorInfo();
                selectedColor = colorSelectorInfo.color;
                selectedHue = colorSelectorInfo.hue;
                selectedSat = colorSelectorInfo.saturation;
                selectedBri = colorSelectorInfo.brightness;
            }
        }

        // updateLightIndex must run first to set lightIndex and, for grey, selectedColumn;
        // collectViews must precede updateColorViews, which uses the collected views.
        updateLightIndex();
        collectViews(root);
        updateColorViews();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When getDetailScreenWidth exceeds 440 the width becomes 440 dp in pixels (880 at density
        // 2); otherwise it matches the parent. Height wraps content.
        int width = AppUtils.getDetailScreenWidth(getActivity(), false);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width > 440 ? (int) (440F * Resources.getSystem().getDisplayMetrics().density) : ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the column is saved; hue, saturation and brightness are re-read through the handler
        // on recreation.
        outState.putInt(STATE_SELECTED_COLUMN, selectedColumn);
        super.onSaveInstanceState(outState);
    }
}
