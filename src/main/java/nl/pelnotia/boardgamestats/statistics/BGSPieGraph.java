/*
 * Draws a pie chart with an optional colour legend onto a View, from parallel lists of values and
 * labels. Setters store data or options and clear the prepared flag, so the next onDraw rebuilds
 * colours, sort order, the grouped "others" slice and per-slice percentages once, then reuses them
 * on later draws. Each draw then sizes the pie from the current view size, paints slices clockwise
 * from twelve o'clock, and lays out the legend to the right or below. A click either closes the
 * host activity, when shown as a popup, or opens ChartViewerActivity with copies of the data as
 * given.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.ChartViewerActivity;

public class BGSPieGraph extends View {

    /**
     * Working lists that onDraw sorts, trims and extends in place. After sorting, values points at
     * the reused newValues list rather than the caller's list.
     */
    private ArrayList<BigDecimal> values;
    private ArrayList<String> labels;
    private ArrayList<Integer> colors;

    /**
     * Clones taken in setValues and setLabels, which onDraw never changes, so the click handler
     * can send the data as first given.
     */
    private ArrayList<BigDecimal> givenValues;
    private ArrayList<String> givenLabels;

    /**
     * Current view size, taken from onSizeChanged; onDraw lowers these to maxWidth and maxHeight
     * when those are set.
     */
    private int height;
    private int width;
    int diameter;

    private Integer maxHeight;
    private Integer maxWidth;
    /**
     * Spread of hue, in degrees of the HSV wheel, shared out across the generated colours; onDraw
     * sets it to 380 when it is null.
     */
    private Integer hueRange;
    private Integer baseColor;
    private Integer maxLabels;
    private Integer maxLabelWidth;
    private boolean drawLegendInPie = false;
    private boolean drawPercentages = false;
    private boolean sortBySize = false;
    private boolean isPopup = false;
    private String title;

    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();

    private int centerX;
    private int centerY;
    private int radius;
    float densityMultiplier;
    /**
     * False after any data or option setter; onDraw then redoes the data preparation and sets it
     * back to true.
     */
    boolean prepared = false;
    boolean noValues;
    boolean hasOthersLabel;
    boolean showLegenda = true;
    int legendaPosition = 0; //0 = right, 1 = below

    /**
     * Parallel lists with one entry per drawn slice. Values whose integer part is zero are left
     * out, so an index here need not match an index in values.
     */
    ArrayList<BigDecimal> percentages = new ArrayList<>();
    ArrayList<BigDecimal> counts = new ArrayList<>();
    ArrayList<String> existingLabels = new ArrayList<>();
    ArrayList<BigDecimal> newValues = new ArrayList<>();
    ArrayList<String> newLabels = new ArrayList<>();
    BigDecimal total;
    BigDecimal hundred = new BigDecimal(100L);
    BigDecimal ninety = new BigDecimal(90L);
    BigDecimal threesixty = new BigDecimal(360L);
    BigDecimal twoseventy = new BigDecimal(270L);
    BigDecimal zero = new BigDecimal(0);
    BigDecimal two = new BigDecimal(2);

    Rect bounds = new Rect();

    public BGSPieGraph(Context context) {
        super(context);
        init();
    }

    public BGSPieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BGSPieGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds a closed wedge from the centre along the arc and back, with angles in degrees
     * clockwise from three o'clock as Android's addArc uses them. When start equals sweep, start
     * is moved back a full turn, which is the same point on the circle.
     */
    private Path getPathForPart(BigDecimal startAt, BigDecimal sweep) {
        Path returnPath = new Path();
        returnPath.moveTo(centerX, centerY); //Start in center!
        if (startAt.equals(sweep)) {
            //Start and sweep are equal: start a full turn earlier
            startAt = startAt.subtract(threesixty);
        }
        returnPath.addArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
                startAt.floatValue(), sweep.floatValue());
        returnPath.lineTo(centerX, centerY); //Return to center!
        returnPath.close();
        return returnPath;
    }

    private void init() {
        densityMultiplier = getContext().getResources().getDisplayMetrics().density;
        // A popup closes its activity on click. Otherwise the full chart opens, but only once both
        // setValues and setLabels have been called.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPopup()) {
                    if (getContext() instanceof Activity) {
                        Activity hostActivity = (Activity) getContext();
                        hostActivity.finish();
                    }
                } else {
                    if (givenValues != null && givenLabels != null) {
                        Intent chartViewerIntent = new Intent(getContext(), ChartViewerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("chartTitle", getTitle());
                        // Each list is capped at 1500 entries before it goes into the extras
                        // bundle.
                        bundle.putSerializable("values", maxLength(givenValues, 1500));
                        bundle.putStringArrayList("labels", maxLength(givenLabels, 1500));
                        bundle.putIntegerArrayList("colors", maxLength(getColors(), 1500));
                        bundle.putInt("baseColor", getBaseColor());
                        bundle.putInt("hueRange", getHueRange());
                        bundle.putBoolean("sortBySize", isSortBySize());
                        chartViewerIntent.putExtras(bundle);
                        getContext().startActivity(chartViewerIntent);
                    }
                }
            }
        });
    }

    /**
     * Returns a new list of the first size entries when the list is longer; otherwise it returns
     * the same list object.
     */
    private ArrayList maxLength(ArrayList listToMax, int size) {
        if (listToMax.size() > size) {
            return new ArrayList<>(listToMax.subList(0, size));
        } else {
            return listToMax;
        }
    }

    /**
     * Maps a percentage to degrees, rounded to two decimals; for example, 25 becomes 25 × 360 /
     * 100 = 90.00.
     */
    private BigDecimal percentToDegrees(BigDecimal percent) {
        return percent.multiply(threesixty).divide(hundred, 2, BigDecimal.ROUND_HALF_DOWN);
    }

    private double toRadians(double degrees) {
        return degrees * (Math.PI / 180d);
    }

    public Integer getBaseColor() {
        return baseColor;
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }

    public Integer getHueRange() {
        return hueRange;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public Integer getMaxLabelWidth() {
        return maxLabelWidth;
    }

    public Integer getMaxLabels() {
        return maxLabels;
    }

    public Integer getMaxWidth() {
        return maxWidth;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<BigDecimal> getValues() {
        return values;
    }

    public boolean isDrawLegendInPie() {
        return drawLegendInPie;
    }

    public boolean isDrawPercentages() {
        return drawPercentages;
    }

    public boolean isPopup() {
        return isPopup;
    }

    public boolean isSortBySize() {
        return sortBySize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing can be drawn until onSizeChanged has supplied a non-zero size.
        if (height == 0 || width == 0) {
           return;
        }
        if (!prepared) {
            // With no data, a single 100 value labelled "-" fills the pie in light grey. noValues
            // records this so that, once real values arrive, the grey colours are dropped and a
            // palette is generated.
            if (values == null || values.size() == 0){
                noValues = true;
                values = new ArrayList<>();
                values.add(new BigDecimal(100L));
                labels = new ArrayList<>();
                labels.add("-");
                colors = new ArrayList<>();
                colors.add(Color.LTGRAY);
                colors.add(Color.LTGRAY);
            } else if (noValues) {
                noValues = false;
                colors = null;
            }
            int actualMaxLabels;
            if (maxLabels == null) {
                actualMaxLabels = values.size();
            } else {
                actualMaxLabels = maxLabels;
            }
            if (hueRange == null) {
                hueRange = 380;
            }
            // Needs one more colour than the slices kept, the extra one covering the "others"
            // slice; a shorter list is replaced. For example, with 3 values and no maxLabels,
            // actualHues is 4, modifier is 380 / 6 = 63, and the cut-off is 320 / 63 = 5, so all
            // four colours step 63 degrees apart from the base hue.
            if (colors == null || colors.size() < Math.min(values.size(), actualMaxLabels) + 1) {
                colors = new ArrayList<>();
                if (baseColor == null) {
                    baseColor = Color.argb(255, 235, 245, 101); //Pretty nice yellow
                }
                float[] hsv = new float[3];
                Color.colorToHSV(baseColor, hsv);
                float actualHue = hsv[0];
                int alpha = Color.alpha(baseColor);
                int actualHues = Math.min(values.size(), actualMaxLabels) + 1;
                BigDecimal modifier = new BigDecimal(hueRange).divide(new BigDecimal(actualHues * 1.5), 0, BigDecimal.ROUND_HALF_UP);
                //Colors past the cut-off point get the base pie color
                int cutOffPoint = 320 / (modifier.intValue() == 0 ? 1 : modifier.intValue());
                for (int hueCount = 0; hueCount < actualHues; hueCount++) {
                    if (hueCount >= cutOffPoint) {
                        colors.add(ContextCompat.getColor(getContext(), R.color.pieBaseColor));
                    } else {
                        hsv[0] = (actualHue + modifier.floatValue() * hueCount) % 360;
                        colors.add(Color.HSVToColor(alpha, hsv));
                    }
                }
            }
            // Walks the ascending sort from largest to smallest. indexOf finds the first match,
            // and removing that entry from both lists makes equal values pick up their labels in
            // the original order. This empties the lists passed to the setters.
            if (sortBySize) {
                ArrayList<BigDecimal> sortedValues = (ArrayList<BigDecimal>) values.clone();
                Collections.sort(sortedValues);
                newValues.clear();
                newLabels.clear();
                for (int j = sortedValues.size() - 1; j >= 0; j--) {
                    BigDecimal work = sortedValues.get(j);
                    int origIndex = values.indexOf(work);
                    newValues.add(work);
                    newLabels.add(labels.get(origIndex));
                    values.remove(origIndex);
                    labels.remove(origIndex);
                }
                values = newValues;
                labels = newLabels;
            }

            hasOthersLabel = false;
            // Groups only when at least two labels would be hidden. For example, with maxLabels 5
            // and 8 labels, labels 6 to 8 become "3 others" and their values are summed into one
            // last value; with 6 labels nothing changes.
            if (actualMaxLabels != 0 && actualMaxLabels < labels.size() - 1) {
                int amountOfOthers = (labels.size() - actualMaxLabels);
                String othersLabel = String.format(getContext().getString(amountOfOthers == 1 ?
                        R.string.n_other : R.string.n_others), amountOfOthers);
                hasOthersLabel = true;
                while (labels.size() > actualMaxLabels) {
                    labels.remove(labels.size() - 1);
                }
                labels.add(othersLabel);
                //Sum the remaining values into one "others" value
                BigDecimal othersValue = zero; //Start with 0
                for (int k = actualMaxLabels; k < values.size(); k++) {
                    othersValue = othersValue.add(values.get(k));
                }
                while (values.size() > actualMaxLabels) {
                    values.remove(values.size() - 1);
                }
                values.add(othersValue);
            }
            total = zero;
            // Null values are skipped in the total and get no slice below.
            for (BigDecimal value : values) {
                if (value != null)
                    total = total.add(value);
            }

            percentages.clear();
            existingLabels.clear();
            counts.clear();
            BigDecimal dumpAll = new BigDecimal(0);
            // Every slice except the last gets a rounded percentage, and the last gets whatever
            // remains of 100, so the slices always sum to exactly 100. For example, values 1, 1
            // and 1 give 33.33, 33.33 and 33.34.
            for (int i = 0; i < values.size() - 1; i++) {
                BigDecimal currentValue = values.get(i);
                if (currentValue != null && currentValue.intValue() != 0) {
                    BigDecimal percentage = currentValue.multiply(hundred).divide(total, 2, BigDecimal.ROUND_HALF_DOWN);
                    percentages.add(percentage);
                    dumpAll = dumpAll.add(percentage);
                    existingLabels.add(labels.get(i));
                    counts.add(currentValue);
                }
            }
            BigDecimal missingPercentage = new BigDecimal(100).subtract(dumpAll);

            // The last slice is dropped when rounding left nothing for it.
            if (missingPercentage.floatValue() > 0) {
                percentages.add(missingPercentage);
                existingLabels.add(labels.get(values.size() - 1));
                counts.add(values.get(values.size() - 1));
            }
            prepared = true;

        }

        int wRatio = 0, hRatio = 0;
        float paddingTop = 0;
        float paddingLeft = 0;
        // The pie is centred within the excess space: padding is half the gap between the view
        // size and the cap, and the size used for layout shrinks to the cap.
        if (maxWidth != null) {
            wRatio = Math.abs(maxWidth - width);
            paddingLeft = wRatio / 2f;
            width = Math.min(width, maxWidth);
        }
        if (maxHeight != null) {
            hRatio = Math.abs(maxHeight - height);
            paddingTop = hRatio / 2f;
            height = Math.min(height, maxHeight);
        }

        // A wide view puts the legend to the right and a tall one puts it below. A square view
        // hides the legend, and nothing here sets showLegenda back to true.
        diameter = Math.min(width, height);
        if (width > height) {
            legendaPosition = 0;
        } else if (width < height) {
            legendaPosition = 1;
        }
        if (width == height) {
            showLegenda = false;
        }

        centerX = Math.round(diameter/2 + paddingLeft);
        centerY = Math.round(diameter/2 + paddingTop);
        radius = Math.round((diameter/2) - 2);
        BigDecimal lastEnd = zero;

        // Small pies label only larger slices: over 14% for percentages or over 5% for legend
        // names, against 3% for both when the diameter is 300 pixels or more.
        float percentageCutOffPoint = diameter < 300 ? 14f : 3f;
        float defCutOffPoint = diameter < 300 ? 5f : 3f;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        // Text is 7dp when the pie is narrower than 86dp, and 10dp otherwise.
        textPaint.setTextSize(diameter / densityMultiplier < 86 ? 7 * densityMultiplier : 10 * densityMultiplier);
        textPaint.setColor(Color.WHITE);
        paint.setStrokeWidth(0.5f * densityMultiplier);
        paint.setAntiAlias(true);
        int counter = 0;
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(0);
        // Slices are laid end to end. The start is the running percentage in degrees minus 90, so
        // the first slice begins at twelve o'clock.
        for (BigDecimal currentSlice : percentages) {
            BigDecimal start = percentToDegrees(lastEnd);
            start = start.subtract(ninety);
            BigDecimal sweep = percentToDegrees(currentSlice);
            int startEndSum = start.add(sweep).intValue();
            // Clamps the sweep so no slice runs past twelve o'clock, where the circle closes. A
            // single 100% slice starts at -90 with a sweep of 360, which already ends exactly
            // there.
            if (startEndSum >= 270) {
                sweep = twoseventy.subtract(start);
            }
            Path tmp = getPathForPart(start, sweep);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors.get(counter));
            canvas.drawPath(tmp, paint);
            // Skips the white outline when the sweep rounds to 0 or to 360 degrees, so a full
            // circle or an empty sliver gets no edge line.
            if (!sweep.setScale(0, 5).equals(zero) && !sweep.setScale(0, 4).equals(threesixty)) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(tmp, paint);
            }
            if ((drawPercentages && currentSlice.floatValue() > percentageCutOffPoint) ||
                    (drawLegendInPie && currentSlice.floatValue() > defCutOffPoint)) {

                // On tall views, a slice of 8% or more adds its label after the percentage. With
                // the legend in the pie, the label replaces the percentage, and the last slice's
                // grouped "others" label is left blank.
                String percentage = drawPercentages ? format.format(currentSlice) + "%" + ((height >= 600 && currentSlice.intValue() >= 8) ? "\n" + existingLabels.get(counter) : "") : "";
                if (drawLegendInPie) {
                    percentage = existingLabels.get(counter);
                }
                if (counter == percentages.size()-1 && drawLegendInPie && hasOthersLabel) {
                    percentage = "";
                }
                // Text is placed at the slice's middle angle, 70% of the way out from the centre.
                // The x offset uses the cosine and the y offset the sine, with a 2dp nudge down.
                BigDecimal half = start.add(sweep.divide(two, 0, BigDecimal.ROUND_HALF_UP));
                double calcX = Math.sin(toRadians(half.doubleValue()));
                double calcY = Math.cos(toRadians(half.doubleValue()));
                canvas.drawText(percentage, (float)(centerX+(calcY*radius*0.70d)),
                        (float)(centerY+(calcX*radius*0.70d)+(2*densityMultiplier)), textPaint);
            }
            lastEnd = lastEnd.add(currentSlice);
            counter++;
        }
        // Legend rows are stacked downward from the top, or from under the pie. When the next row
        // would pass the bottom, a new column starts to the right, offset by the widest label in
        // the column plus the swatch and three paddings.
        if (showLegenda) {
            int divider = (int) (4 * densityMultiplier);
            int startX = legendaPosition == 0 ? divider + diameter + divider : divider;
            int startY = legendaPosition == 0 ? divider : divider + diameter;
            int rectWidth = height < 600 ? (int) (10 * densityMultiplier) : (int) (14 * densityMultiplier);
            int rectHeight = rectWidth;
            int padX = divider;
            int padY = rectHeight + (int)(3.5 * densityMultiplier);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(10 * densityMultiplier);
            textPaint.setTextAlign(Paint.Align.LEFT);
            int legendCounter = startX;
            int maxRowWidth = 0;
            for (int i = 0; i < existingLabels.size(); i++) {
                paint.setColor(colors.get(i));
                canvas.drawRect(legendCounter, startY, legendCounter + rectWidth, startY + rectHeight, paint);
                String label = existingLabels.get(i);
                // On views taller than 600 pixels, each entry adds its count, plus its percentage
                // when that is at least 1.
                if (height > 600) {
                    if (percentages.get(i).intValue() > 0) {
                        label += " (" + counts.get(i).intValue() + " - " + format.format(percentages.get(i)) + "%)";
                    } else {
                        label += " (" + counts.get(i).intValue() + ")";
                    }
                }
                // Labels are cut with an ellipsis to fit the remaining view width, or
                // maxLabelWidth when that is smaller.
                int usefulWidth = width - (legendCounter + rectWidth + padX);
                if (maxLabelWidth != null) {
                    usefulWidth = Math.min(usefulWidth, maxLabelWidth);
                }
                label = TextUtils.ellipsize(label, textPaint, usefulWidth, TextUtils.TruncateAt.END).toString();
                canvas.drawText(label, legendCounter + rectWidth + padX, startY + (rectHeight / 2) + 2*densityMultiplier, textPaint);
                textPaint.getTextBounds(label, 0, label.length(), bounds);
                int labelWidth = bounds.width();
                int labelHeight = bounds.height();
                maxRowWidth = Math.max(labelWidth, maxRowWidth);
                padY = Math.max(padY, labelHeight);
                startY += padY;
                if (startY + padY > height) {
                    startY = legendaPosition == 0 ? divider : divider + diameter;
                    legendCounter += maxRowWidth + rectWidth + padX * 3;
                    maxRowWidth = 0;
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored for onDraw, which clamps it to maxWidth and maxHeight.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Each setter below clears prepared so the next draw rebuilds the derived lists, and most also
     * call invalidate to ask for that draw.
     */
    public void setBaseColor(Integer baseColor) {
        this.baseColor = baseColor;
        prepared = false;
        invalidate();
    }

    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
        prepared = false;
        invalidate();
    }

    public void setDrawLegendInPie(boolean drawLegendInPie) {
        this.drawLegendInPie = drawLegendInPie;
        prepared = false;
        invalidate();
    }

    public void setDrawPercentages(boolean drawPercentages) {
        this.drawPercentages = drawPercentages;
        prepared = false;
        invalidate();
    }

    public void setHueRange(Integer hueRange) {
        this.hueRange = hueRange;
        prepared = false;
        invalidate();
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
        // The clone keeps the labels as given, since onDraw changes the working list.
        this.givenLabels = (ArrayList<String>) labels.clone();
        prepared = false;
        invalidate();
    }

    public void setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
        prepared = false;
        invalidate();
    }

    public void setMaxLabelWidth(Integer maxLabelWidth) {
        this.maxLabelWidth = maxLabelWidth;
        prepared = false;
        invalidate();
    }

    /**
     * This setter does not call invalidate, so the new limit appears at the next draw triggered
     * elsewhere.
     */
    public void setMaxLabels(Integer maxLabels) {
        this.maxLabels = maxLabels;
        prepared = false;
    }

    public void setMaxWidth(Integer maxWidth) {
        this.maxWidth = maxWidth;
        prepared = false;
        invalidate();
    }

    /**
     * Only changes what a click does, so no redraw is needed.
     */
    public void setPopup(boolean popup) {
        isPopup = popup;
    }

    public void setSortBySize(boolean sortBySize) {
        this.sortBySize = sortBySize;
        prepared = false;
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValues(ArrayList<BigDecimal> values) {
        this.values = values;
        // The clone is what the click handler sends to the chart viewer.
        this.givenValues = (ArrayList<BigDecimal>) values.clone();
        prepared = false;
        invalidate();
    }
}
