/*
 * Shows one chart full screen, built entirely from intent extras whose keys are the ARG_
 * constants. ARG_BAR_CHART picks a horizontal bar chart drawn into a layout, where a tap closes
 * the screen, or a pie chart configured from labels, values, colors, base color and hue range.
 * With no extras, or when any step throws, the activity finishes at once. The toolbar's up arrow
 * acts as back.
 */
package nl.pelnotia.boardgamestats.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.statistics.BGSPieGraph;
import nl.pelnotia.boardgamestats.statistics.HorizontalBarChart;

public class ChartViewerActivity extends BaseActivity {
    /*
    EXTRAS <--> ARGUMENTS FOR THIS ACTIVITY INTENT
     */

    /* the title of the chart */
    public static final String ARG_CHART_TITLE = "chartTitle";
    /* whether to display a bar chart instead of a pie chart */
    public static final String ARG_BAR_CHART = "barChart";
    /* data for the chart */
    public static final String ARG_LABELS = "labels";
    /**
     * Read with getSerializable and cast to a raw ArrayList, so the sender must store a
     * serializable ArrayList under this key.
     */
    public static final String ARG_VALUES = "values";
    public static final String ARG_COLORS = "colors";
    /* base color and hue range for coloring the pie chart */
    public static final String ARG_BASE_COLOR = "baseColor";
    public static final String ARG_HUE_RANGE = "hueRange";
    /**
     * Passed to the pie chart's setSortBySize; the bar chart does not read it, and a missing key
     * reads as false.
     */
    public static final String ARG_SORT_BY_SIZE = "sortBySize";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_viewer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Any exception, such as a wrong extra type failing a cast, is printed and ends the
        // activity instead of showing a broken chart.
        try {
            final Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // Without a title extra the title becomes an empty string.
                setTitle(extras.getString(ARG_CHART_TITLE, ""));

                /* create chart viewer */
                final boolean isBarChart = extras.getBoolean(ARG_BAR_CHART);
                BGSPieGraph pieChartView = findViewById(R.id.pieChart);
                final LinearLayout barChartLayout = findViewById(R.id.barChart);

                if (isBarChart) {
                    /* hide pie chart, create new bar chart and close activity on click */
                    pieChartView.setVisibility(View.GONE);
                    // The whole bar chart area closes the screen on tap.
                    barChartLayout.setClickable(true);
                    barChartLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    // The bar chart is built on a global layout pass, when barChartLayout has
                    // already been laid out, instead of in onCreate.
                    barChartLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            HorizontalBarChart.createBarChart(ChartViewerActivity.this, barChartLayout, extras.getStringArrayList(ARG_LABELS), (ArrayList) extras.getSerializable(ARG_VALUES), null, 0, true, extras.getString(ARG_CHART_TITLE, ""));
                            // Removing the listener makes the chart build once; otherwise every
                            // later layout pass would run createBarChart again.
                            barChartLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                } else {
                    /* hide bar chart, configure and draw pie chart and show popup */
                    barChartLayout.setVisibility(View.GONE);
                    pieChartView.setLabels(extras.getStringArrayList(ARG_LABELS));
                    pieChartView.setValues((ArrayList) extras.getSerializable(ARG_VALUES));
                    pieChartView.setColors(extras.getIntegerArrayList(ARG_COLORS));
                    pieChartView.setBaseColor(extras.getInt(ARG_BASE_COLOR));
                    // setValues must run first, because the default hue range reads the value
                    // count: 12 per value, so 5 values give 60.
                    pieChartView.setHueRange(extras.getInt(ARG_HUE_RANGE, pieChartView.getValues().size() * 12));
                    pieChartView.setSortBySize(extras.getBoolean(ARG_SORT_BY_SIZE));
                    pieChartView.setDrawPercentages(true);
                    pieChartView.setDrawLegendInPie(true);
                    pieChartView.setPopup(true);
                }
            } else {
                // Nothing to draw without extras, so the screen closes.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
