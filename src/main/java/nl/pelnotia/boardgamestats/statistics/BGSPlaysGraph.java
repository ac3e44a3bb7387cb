/*
 * Draws a bar chart of plays per day or per week, with optional lighter total bars behind each
 * bar, an optional smoothed play-time curve, grid lines, date and month labels and axis labels.
 * Callers fill parallel lists through the setters, where index i of each list belongs to
 * playDates.get(i), and set the display flags. onSizeChanged records the view size, and onDraw
 * works out every scale from that size and the data on each pass. The setters only assign fields,
 * so a redraw must be requested separately.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;

public class BGSPlaysGraph extends View {
    /**
     * Listed in display order from left to right; when null at draw time, onDraw replaces it with
     * empty placeholder days.
     */
    private ArrayList<Calendar> playDates;
    /**
     * playCounts needs an entry for every date; playCountsTotal may be null, which means no
     * background bars; playMinutes may be shorter than the dates, and its missing entries plot as
     * zero minutes.
     */
    private ArrayList<Integer> playCounts, playCountsTotal, playMinutes;
    /**
     * Set only by onSizeChanged; while either is zero, onDraw draws nothing.
     */
    private int width, height;
    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();
    private Path path = new Path();
    /**
     * Display density, used to turn the dp sizes below into pixels.
     */
    private float densityMultiplier;
    /**
     * inDarkMode turns off the white halos drawn behind the curve and labels.
     */
    private boolean weekGraph = false, drawPlayTime = false, hidePlayCount = false, inDarkMode;
    /**
     * Also the number of placeholder days, and onDraw lowers it to the number of dates when there
     * are fewer dates than bars.
     */
    private int numberOfBars = 21;
    private int timeChartColor = Color.rgb(255,140,0);
    /**
     * weekGraphColor is replaced by a color resource in setColors; the total colors use about half
     * the alpha of the main colors so totals look paler.
     */
    private int weekGraphColor = Color.argb(102, 0, 0, 255), dayGraphColor = Color.argb(179, 31, 132, 71), weekGraphColorTotal = Color.argb(51, 0, 0, 255), dayGraphColorTotal = Color.argb(90, 31, 132, 71);

    public BGSPlaysGraph(Context context) {
        super(context);
        setColors(context);
        init();
    }

    public BGSPlaysGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColors(context);
        init();
    }

    public BGSPlaysGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setColors(context);
        init();
    }

    private void init() {
        densityMultiplier = getContext().getResources().getDisplayMetrics().density;
    }

    private void setColors(Context context) {
        //Use a different color for week graphs
        weekGraphColor = ContextCompat.getColor(context, R.color.playsGraphWeek);
    }

    public int getNumberOfBars() {
        return numberOfBars;
    }

    public ArrayList<Integer> getPlayCounts() {
        return playCounts;
    }

    public ArrayList<Integer> getPlayCountsTotal() {
        return playCountsTotal;
    }

    public ArrayList<Calendar> getPlayDates() {
        return playDates;
    }

    public ArrayList<Integer> getPlayMinutes() {
        return playMinutes;
    }

    public boolean isDrawPlayTime() {
        return drawPlayTime;
    }

    public boolean isHidePlayCount() {
        return hidePlayCount;
    }

    public boolean isWeekGraph() {
        return weekGraph;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(height == 0 || width == 0) return;

        // Locale.US keeps month names in English whatever the device language is.
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd", Locale.US);
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.US);
        SimpleDateFormat sdfMonthShort = new SimpleDateFormat("MMM", Locale.US);
        SimpleDateFormat sdfMonthYear = new SimpleDateFormat("MMM yyyy", Locale.US);
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy", Locale.US);

        //If no data is posted just show an empty graph
        if(playDates == null) {
            // The placeholder days end today at 10:00 and are inserted at index 0, so the oldest
            // day comes first. They are stored in the fields, so they stay until setPlayDates is
            // called.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 10);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            playDates = new ArrayList<>();
            playCounts = new ArrayList<>();

            for(int i = 0; i < numberOfBars; i++) {
                playDates.add(0, (Calendar) start.clone());
                playCounts.add(0, 0);
                start.add(Calendar.DATE, -1);
            }
        }

        //Get the maximum number of minutes played
        int maxMinutes = 0;
        if(playMinutes != null)
            for(Integer n : playMinutes)
                maxMinutes = Math.max(maxMinutes, n);

        //Calculate the width of each column
        float padding = densityMultiplier * 1;
        // Divides the width minus the gaps by the bar count, e.g. 300px wide at density 1 with 21
        // bars gives (300 - 20) / 21 ≈ 13.3px. The count used is the one before the shortening
        // below, so fewer dates leave empty space on the right.
        float columnWidth = (width - (numberOfBars-1)*padding)/numberOfBars;
        float dateTextPadding = densityMultiplier * 32, playCountTextPadding = densityMultiplier * 4;
        // Leaves a 32dp strip at the bottom for date labels and a 4dp margin at the top.
        float graphHeight = height - dateTextPadding - playCountTextPadding;

        //If there are more bars available than dates we need to shorten the graph
        if(numberOfBars > playDates.size())
            numberOfBars = playDates.size();
        //Calculate the maximum number of plays (for scaling)
        int maxPlayers = Collections.max(playCountsTotal == null ? playCounts : playCountsTotal);
        // At least one grid line per play, otherwise up to one line per 6px with a cap of 20, e.g.
        // graphHeight 200 and 3 plays give min(33, 20) = 20 lines.
        int maxLines = Math.max(maxPlayers, Math.min((int) (graphHeight/6), 20));
        // One play fills one line height; Math.max keeps a zero count from dividing by zero.
        float lineHeight = graphHeight/Math.max(maxPlayers, 1);
        //Height of a single play, used for the columns
        float playHeight = lineHeight;
        //Calculate the height per minute and line height if we should show play time
        float minuteHeight = 0, lineHeightMinutes = 0;
        if(drawPlayTime && maxMinutes > 0) {
            // Subtracting 10px keeps the peak of the curve below the top edge.
            minuteHeight = (graphHeight-10)/maxMinutes;
        }
        if(drawPlayTime) {
            if(hidePlayCount) {
                //Interval is 1/4 of the max minutes, rounded up to a multiple of 15
                int timeIntervalTmp = maxMinutes/4;
                if(timeIntervalTmp % 15 != 0)
                    timeIntervalTmp = timeIntervalTmp + 15 - (timeIntervalTmp % 15);
                // With play counts hidden, the grid shows the time scale instead: four lines of
                // one interval each.
                maxLines = 4;
                lineHeightMinutes = minuteHeight * timeIntervalTmp;
                lineHeight = lineHeightMinutes;
            } else {
                //Interval must be multiple of 15 so we can show hours and minutes later
                int timeIntervalTmp = maxMinutes/4;
                if(timeIntervalTmp % 15 != 0)
                    timeIntervalTmp = timeIntervalTmp + 15 - (timeIntervalTmp % 15);
                lineHeightMinutes = minuteHeight * timeIntervalTmp;
            }
        }
        //Align horizontal lines
        int timeChartMultiplier = 1;
        // Doubles the spacing until the lines are at least 20px apart, halving the line count and
        // doubling the value of each line. For example, 6px with 20 lines ends at 24px with 5
        // lines and a multiplier of 4. playHeight keeps the bars at one play per original line
        // height.
        while(lineHeight < 20 && lineHeight > 0) {
            lineHeight *= 2;
            maxLines /= 2;
            timeChartMultiplier *= 2;
        }
        
        //DRAW GRAPH BACK LINES
        paint.setStrokeWidth(densityMultiplier * 0.3f);
        paint.setColor(0xFFCCCCCC);
        paint.setAntiAlias(true);
        // The half and top lines are shortened by 25dp when play time is shown, leaving room for
        // the time labels at the right edge.
        ArrayList<Integer> lineExceptions = new ArrayList<>();
        lineExceptions.add(maxLines/2);
        lineExceptions.add(maxLines);
        for(int i = 1; i <= maxLines; i++) {
            float endX = width;
            if(drawPlayTime && lineExceptions.contains(i))
                endX = width - densityMultiplier * 25;
            // Every fifth line starts 11dp in, leaving room for its play count label at the left.
            float startX = hidePlayCount ? 0 : ((i % 5) == 0? densityMultiplier * 11 : 0);
            canvas.drawLine(startX, height - dateTextPadding - i * lineHeight, endX, height - dateTextPadding - i*lineHeight, paint);
        }
        
        //DRAW THE TIME GRAPH (draw before the play counts so it is in the back)
        if(drawPlayTime && maxMinutes > 0) {
            //Draw the Bezier path (smooth curve)
            path.reset();
            //Use 0 minutes where there is no data
            int s = playMinutes == null? 0 : playMinutes.size();
            // psX and psY hold the previous point, pX and pY the current one; x is the left edge
            // of the current column.
            float psX = 0, pX = 0, psY = 0, pY = 0, x = 0;
            for(int i = 0; i < playCounts.size(); i++) {
                // The loop runs over playCounts, and a missing or null minutes entry is plotted at
                // the baseline.
                Integer minutes = i < s ? playMinutes.get(i) : null;
                float mH = (minutes == null ? 0 : minutes) * minuteHeight;
                pX = x + columnWidth/2;
                pY = height - dateTextPadding - mH;
                if (i == 0) {
                    path.moveTo(pX, pY);
                } else {
                    // The control points sit half a column from each end at that end's height.
                    // This makes every point a flat turning point and keeps the curve from
                    // overshooting between columns.
                    path.cubicTo(psX + columnWidth/2, psY, pX - columnWidth/2, pY, pX, pY);
                }
                x += columnWidth + padding;
                psX = pX;
                psY = pY;
            }

            // A wider white stroke under the final red line acts as a halo in light mode.
            if(!inDarkMode) {
                paint.setColor(Color.WHITE);
                paint.setAlpha(204);
                paint.setStrokeWidth(densityMultiplier * 3);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }
            
            //Use the orange time chart color for the area
            paint.setColor(timeChartColor);

            //Draw the larger semi transparent background area
            Path areaPath = new Path(path);
            areaPath.lineTo(pX, height - dateTextPadding);
            areaPath.lineTo(columnWidth/2, height - dateTextPadding);
            paint.setAlpha(76);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(areaPath, paint);

            //Draw the actual line with higher opacity
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            paint.setAlpha(204);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(densityMultiplier * (inDarkMode ? 2 : 1));
            canvas.drawPath(path, paint);
        }

        //DRAW COLUMNS
        textPaint.setColor(0xFFCCCCCC);
        textPaint.setTextSize(densityMultiplier * 9);
        textPaint.setAntiAlias(true);
        boolean nextLineDrawColSep = true;
        int nextLineColSepIndex = 0;
        int lastMonth = -1;
        int lastYear = 0;
        // Sets how many columns apart the date labels are, so they stay about 20dp apart, e.g.
        // density 2 with 8px columns gives 40 / 8 = 5, labelling every fifth column.
        int textDrawInterval = Math.max(1, (int) ((densityMultiplier * 20)/columnWidth));
        paint.setStyle(Paint.Style.FILL);
        float cursorX = 0;
        for(int i = 0; i < playDates.size(); i++) {
            Integer playCount = playCounts.get(i), playCountTotal = playCountsTotal == null ? null : playCountsTotal.get(i);
            Calendar playDate = playDates.get(i);
            //Draw a slightly darker grey rectangle for weekend days
            if((!weekGraph && playDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || playDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                paint.setColor(0xFFCCCCCC);
                paint.setAlpha(60);
                canvas.drawRect(cursorX - densityMultiplier, densityMultiplier * 3, cursorX + columnWidth, height - dateTextPadding/2 - densityMultiplier * 2, paint);
            }
            if(!hidePlayCount) {
                if (playCountTotal != null) {
                    // The total bar is drawn first so the count bar covers its lower part; both
                    // rise from 0.5dp above the main line.
                    float pHT = playCountTotal * playHeight;
                    paint.setColor(weekGraph ? weekGraphColorTotal : dayGraphColorTotal);
                    canvas.drawRect(cursorX, height - densityMultiplier * 0.5f - dateTextPadding - pHT, cursorX + columnWidth, height - densityMultiplier * 0.5f - dateTextPadding, paint);
                }
                float pH = playCount * playHeight;
                paint.setColor(weekGraph ? weekGraphColor : dayGraphColor);
                canvas.drawRect(cursorX, height - densityMultiplier * 0.5f - dateTextPadding - pH, cursorX + columnWidth, height - densityMultiplier * 0.5f - dateTextPadding, paint);
            }
            
            //DATE LABELS
            String dateText = sdfDay.format(playDate.getTime());
            //Draw date text below
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Only columns whose index is a multiple of the interval get a day label, starting
            // with the first column.
            if((i % textDrawInterval) == 0) {
                canvas.drawText(dateText, cursorX + columnWidth/2, height - dateTextPadding + dateTextPadding/4 + densityMultiplier * 2, textPaint);
            }

            //DRAW MONTH COLUMN SEPARATION IF WEEK GRAPH
            if(weekGraph) {
                // Each month change flips nextLineDrawColSep, so months alternate between a shaded
                // and a plain date strip. Because it starts true and flips on the first column,
                // the first month is plain and the second is shaded.
                if (playDate.get(Calendar.MONTH) != lastMonth) {
                    //Draw the month label after the first month
                    if(nextLineColSepIndex > 0) {
                        String dateTextTop = "";
                        // lastYear starts at 0, so the first month label also shows the year. With
                        // sparse labels, the year alone replaces month plus year.
                        if(lastYear != playDate.get(Calendar.YEAR)) {
                            lastYear = playDate.get(Calendar.YEAR);
                            //Draw with year
                            dateTextTop = textDrawInterval > 1 ? sdfYear.format(playDate.getTime()) : sdfMonthYear.format(playDate.getTime());
                        } else {
                            dateTextTop = sdfMonthShort.format(playDate.getTime());
                        }
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(dateTextTop, cursorX + densityMultiplier, height - dateTextPadding/2 + densityMultiplier * 4, textPaint);
                    }
                    lastMonth = playDate.get(Calendar.MONTH);
                    nextLineColSepIndex++;
                    nextLineDrawColSep = !nextLineDrawColSep;
                }
                if(nextLineDrawColSep) {
                    paint.setColor(0xFFCCCCCC);
                    paint.setAlpha(60);
                    canvas.drawRect(cursorX - densityMultiplier, height - dateTextPadding, cursorX + columnWidth, height - dateTextPadding/4, paint);
                }
            } else {
                // Day graphs name the month at the first column when it is before the 26th, which
                // leaves room for the name. They also name it on each 1st of the month, except in
                // the last three columns.
                if((i == 0 && playDate.get(Calendar.DATE) < 26) || (playDate.get(Calendar.DATE) < 2 && i < numberOfBars - 3)) {
                    dateText = sdfMonth.format(playDate.getTime());
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(dateText, cursorX + densityMultiplier, height - dateTextPadding/2 + densityMultiplier * 4, textPaint);
                }
            }
            cursorX += columnWidth + padding;
        }
        // White fill for the halos behind the axis labels drawn next.
        paint.setColor(Color.WHITE);
        paint.setAlpha(204);
        paint.setStyle(Paint.Style.FILL);
        
        //DRAW TIME LABELS FROM GRAPH IF ARG SET
        if(drawPlayTime && maxMinutes > 0) {
            textPaint.setTextSize(densityMultiplier * 8);
            textPaint.setColor(timeChartColor);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            int[] s = {2, 4};
            for(int n : s) {
                // Labels the 2nd and 4th interval lines. With a 60-minute interval they read 120
                // and 240 minutes, shown as "2:00" and "4:00", with the minutes zero-padded to two
                // digits.
                int minutesMarquee = (int) (n * (lineHeightMinutes/minuteHeight));
                int cH = minutesMarquee/60, m = minutesMarquee % 60;
                if(!inDarkMode)
                    canvas.drawRect(width - densityMultiplier * 21, height - dateTextPadding - n * lineHeightMinutes - densityMultiplier * 6, width, height - dateTextPadding - n * lineHeightMinutes + densityMultiplier * 4, paint);
                canvas.drawText(String.format("%1$d:%2$s%3$d", cH, (m < 10 ? "0" : ""), m),
                        width, height - dateTextPadding - n * lineHeightMinutes + densityMultiplier * 2, textPaint);
            }
        }

        //DRAW PLAY COUNT LABELS FROM GRAPH
        if(!hidePlayCount) {
            textPaint.setTextSize(densityMultiplier * 7);
            textPaint.setColor(weekGraph ? weekGraphColor : dayGraphColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 1; i <= maxLines; i++) {
                //Draw every 5 lines
                if (((i % 5) == 0) || maxPlayers < 5) {
                    if(!inDarkMode)
                        canvas.drawRect(0, height - dateTextPadding - i * lineHeight - densityMultiplier * 3.5f, densityMultiplier * 9, height - dateTextPadding - i * lineHeight + densityMultiplier * 3.5f, paint);
                    // Multiplies by timeChartMultiplier so doubled line spacing still shows the
                    // true play count.
                    canvas.drawText(String.format("%1$d", i * timeChartMultiplier), densityMultiplier * 0.5f, height - dateTextPadding - i * lineHeight + densityMultiplier * 2.5f, textPaint);
                }
            }
        }
        
        //DRAW THE MAIN LINE
        paint.setStrokeWidth(densityMultiplier * 1);
        paint.setColor(0xFFCCCCCC);
        // The baseline is drawn last so it sits on top of the bars and the curve.
        canvas.drawLine(0, height - dateTextPadding, width, height - dateTextPadding, paint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the new size for onDraw, which skips drawing until both are non-zero.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDrawPlayTime(boolean drawPlayTime) {
        this.drawPlayTime = drawPlayTime;
    }

    public void setHidePlayCount(boolean hidePlayCount) {
        this.hidePlayCount = hidePlayCount;
    }

    public void setInDarkMode(boolean inDarkMode) {
        this.inDarkMode = inDarkMode;
    }

    public void setNumberOfBars(int numberOfBars) {
        // Also sets how many placeholder days are drawn when no dates are set.
        this.numberOfBars = numberOfBars;
    }

    public void setPlayCounts(ArrayList<Integer> playCounts) {
        // Stores a copy, so later changes to the caller's list do not reach the view;
        // setPlayCountsTotal stores the given list itself.
        this.playCounts = playCounts == null ? null : new ArrayList<>(playCounts);
    }

    public void setPlayCountsTotal(ArrayList<Integer> playCountsTotal) {
        this.playCountsTotal = playCountsTotal;
    }

    public void setPlayDates(ArrayList<Calendar> playDates) {
        this.playDates = playDates == null ? null : new ArrayList<>(playDates);
    }

    public void setPlayMinutes(ArrayList<Integer> playMinutes) {
        this.playMinutes = playMinutes == null ? null : new ArrayList<>(playMinutes);
    }

    public void setWeekGraph(boolean weekGraph) {
        this.weekGraph = weekGraph;
    }
}
