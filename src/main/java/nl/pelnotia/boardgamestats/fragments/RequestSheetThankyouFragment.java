/*
 * Confirms a submitted score sheet request by showing the game's id and name, the request number
 * from newInstance and a note, with a close button that finishes the host activity. While it is
 * built it hides the activity's floating button and the action bar's up arrow, and calls
 * setPreventBackPressed(true) when the host is a PopupActivity. A missing id or name finishes the
 * activity at once.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.PopupActivity;

public class RequestSheetThankyouFragment extends NavFragment {

    public static final String ARG_BGG_ID = "bggId";
    public static final String ARG_GAME_NAME = "gameName";
    public static final String ARG_REQUEST_ID = "requestId";

    private int bggId;
    private String gameName;
    /**
     * Stays 0 when no request id was put in the arguments.
     */
    private int requestId;


    /**
     * requestId is boxed so it can be null; in that case its key is left out and onCreateView
     * reads getInt's default of 0, shown as "Request #0".
     */
    public static RequestSheetThankyouFragment newInstance(int bggId, String gameName, Integer requestId) {
        RequestSheetThankyouFragment fragment = new RequestSheetThankyouFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BGG_ID, bggId);
        args.putString(ARG_GAME_NAME, gameName);
        if(requestId != null) args.putInt(ARG_REQUEST_ID, requestId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment
     * (e.g. upon screen orientation changes).
     */
    public RequestSheetThankyouFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_request_sheet_thankyou, container, false);

        FloatingActionButton fab = getActivity() == null ? null : (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null) fab.hide();

        // The cast assumes any non-null host is an AppCompatActivity; only the up arrow is turned
        // off here.
        ActionBar actionBar = getActivity() == null ? null : ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);

        if(getActivity() instanceof PopupActivity) ((PopupActivity) getActivity()).setPreventBackPressed(true);


        if (getArguments() != null) {
            bggId = getArguments().getInt(ARG_BGG_ID);
            gameName = getArguments().getString(ARG_GAME_NAME);
            // getInt returns 0 when newInstance left this key out.
            requestId = getArguments().getInt(ARG_REQUEST_ID);
        }

        // Same rule as the request screen: an id of 0 or a null name finishes the host activity,
        // and the inflated view is still returned.
        if(bggId == 0 || gameName == null) {
            // if we do not know the BGG ID or game Name, then we cannot possibly do anything in this screen, so finish the activity.
            if(getActivity() != null) getActivity().finish();
            return view;
        }

        TextView bggIdLabel = (TextView) view.findViewById(R.id.bggIdLabel);
        TextView gameNameLabel = (TextView) view.findViewById(R.id.gameNameLabel);
        TextView requestNumberLabel = (TextView) view.findViewById(R.id.requestNumberLabel);
        Button closeButton = (Button) view.findViewById(R.id.closeButton);
        TextView requestTemplateText3 = (TextView) view.findViewById(R.id.requestTemplateText3);

        bggIdLabel.setText("" + bggId);
        gameNameLabel.setText(gameName);
        // The label is built in code rather than from a string resource, so id 42 shows "Request
        // #42".
        requestNumberLabel.setText("Request #" + requestId);
        requestTemplateText3.setText(Html.fromHtml("<b>" + getString(R.string.request_sheet_please_note_label) + "</b> " + getString(R.string.request_sheet_plase_note_text)));

        // Closing finishes the whole host activity instead of popping back to the form.
        closeButton.setOnClickListener(v -> {
            if(getActivity() != null) getActivity().finish();
        });

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) getActivity().setTitle(getString(R.string.title_request_score_sheet));
    }

}
