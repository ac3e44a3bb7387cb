/*
 * Shows one page of a bar graph of plays, with each bar carrying a play count and a number of
 * minutes. newInstance packs the header, start date, per-bar lists and graph type into the
 * fragment arguments. onCreate unpacks them into fields, and onCreateView pushes them into the
 * BGSPlaysGraph view; update later replaces the fields and redraws if a view exists. Bar dates are
 * derived by stepping from the first date by one day or seven days, and a stored preference picks
 * how play time and counts are drawn.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.BGSPlaysGraph;

public class OverviewGraphPageFragment extends Fragment {
    // Fragment arguments.
    private static final String ARG_HEADER = "headerParam";
    private static final String ARG_WEEK_GRAPH = "weekGraphParam";
    private static final String ARG_FIRST_DATE = "firstDateParam";
    private static final String ARG_COUNTS_PER_BAR = "countsPerBarParam";
    private static final String ARG_MINUTES_PER_BAR = "minutesPerBarParam";

    public enum GraphType {
        DAILY_GRAPH,
        WEEKLY_GRAPH,
    }

    private String header;
    private boolean weekGraph;
    private Calendar firstDate;
    private ArrayList<Integer> countsPerBar;
    private ArrayList<Integer> minutesPerBar;

    public OverviewGraphPageFragment() {}

    public static OverviewGraphPageFragment newInstance(
        String header,
        Calendar firstDate,
        ArrayList<Integer> countsPerBar,
        ArrayList<Integer> minutesPerBar,
        GraphType graphType
    ) {
        OverviewGraphPageFragment fragment = new OverviewGraphPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HEADER, header);
        // Only a boolean is kept, so any graph type other than WEEKLY_GRAPH is handled as a daily
        // graph.
        args.putBoolean(ARG_WEEK_GRAPH, graphType == GraphType.WEEKLY_GRAPH);
        args.putSerializable(ARG_FIRST_DATE, firstDate);
        args.putIntegerArrayList(ARG_COUNTS_PER_BAR, countsPerBar);
        args.putIntegerArrayList(ARG_MINUTES_PER_BAR, minutesPerBar);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateGraphs(View view) {
        // Before onCreateView, getView() is null, so update only stores the fields and the
        // inflated view picks them up later.
        if (view == null || firstDate == null) {
            return;
        }
        TextView graphHeaderTextView = view.findViewById(R.id.graphHeader);
        if (header != null) {
            graphHeaderTextView.setText(header);
        }
        BGSPlaysGraph graphView = view.findViewById(R.id.graphView);
        FragmentActivity activity = getActivity();
        // Separate keys let the daily and weekly graphs each remember their own view mode.
        String preferenceKey =
            weekGraph
                ? "OverviewWeeklyGraphViewMode"
                : "OverviewDailyGraphViewMode";
        // Mode 0, the default when unset, draws play time and shows counts; mode 2 draws play time
        // and hides counts; 1 and any other value draws no play time and shows counts.
        int viewMode = AppUtils.getSharedPreferenceInt(activity, preferenceKey, 0);
        graphView.setDrawPlayTime(viewMode == 0 || viewMode == 2);
        graphView.setHidePlayCount(viewMode == 2);
        graphView.setWeekGraph(weekGraph);
        graphView.setInDarkMode(AppUtils.inDarkMode(getActivity()));
        // Stepping works on a clone so the stored firstDate stays unchanged for later redraws, and
        // each added date is cloned again because tmp keeps moving.
        Calendar tmp = (Calendar)firstDate.clone();
        ArrayList<Calendar> playDates = new ArrayList<>();
        // The bar count comes from countsPerBar alone; for three weekly bars starting on day d,
        // the dates are d, d+7 and d+14.
        int numberOfBars = countsPerBar.size();
        for (int i = 0; i < numberOfBars; ++i) {
            playDates.add((Calendar)tmp.clone());
            tmp.add(Calendar.DAY_OF_MONTH, weekGraph ? 7 : 1);
        }
        graphView.setNumberOfBars(numberOfBars);
        graphView.setPlayDates(playDates);
        graphView.setPlayCounts(countsPerBar);
        graphView.setPlayMinutes(minutesPerBar);
        // postInvalidate queues a redraw rather than drawing at once and may be called from any
        // thread.
        graphView.postInvalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            header = getArguments().getString(ARG_HEADER);
            weekGraph = getArguments().getBoolean(ARG_WEEK_GRAPH);
            firstDate = (Calendar)getArguments().getSerializable(ARG_FIRST_DATE);
            countsPerBar =
                getArguments().getIntegerArrayList(ARG_COUNTS_PER_BAR);
            minutesPerBar =
                getArguments().getIntegerArrayList(ARG_MINUTES_PER_BAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview_graph, container, false);
        updateGraphs(view);
        return view;
    }


    /**
     * The lists are stored by reference and the arguments are not rewritten, so a recreated
     * fragment starts again from the values given to newInstance.
     */
    public void update(
        String header,
        Calendar firstDate,
        ArrayList<Integer> countsPerBar,
        ArrayList<Integer> minutesPerBar,
        GraphType graphType
    ) {
        this.header = header;
        this.firstDate = firstDate;
        this.countsPerBar = countsPerBar;
        this.minutesPerBar = minutesPerBar;
        this.weekGraph = graphType == GraphType.WEEKLY_GRAPH;
        updateGraphs(getView());
    }
}
