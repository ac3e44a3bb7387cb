/*
 * Shows the first step of asking for a score sheet for one game: reads the BGG id, name,
 * expansions and two player counts from the fragment arguments, fills the labels and explanation
 * texts, and offers two paths. "Add details" pushes RequestSheetDetailsFragment with the same five
 * values. "Submit without details" posts a suggestion through AppUtils.postScoreSheetSuggestion
 * and, on success, pushes RequestSheetThankyouFragment with the returned request id, or else shows
 * an error. The fields are filled in onCreateView and read later by the click listeners, and a
 * missing id or name finishes the host activity instead.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class RequestSheetFragment extends NavFragment {

    /**
     * Argument keys callers must use when building this fragment's bundle; the id and the name are
     * required by the check in onCreateView.
     */
    public static final String ARG_BGG_ID = "bggId";
    public static final String ARG_GAME_NAME = "gameName";
    public static final String ARG_EXPANSIONS = "expansions";
    public static final String ARG_PLAYER_COUNT = "playerCount";
    public static final String ARG_TOTAL_PLAYER_COUNT = "totalPlayerCount";

    /**
     * Filled from the arguments; a missing int argument leaves it at 0, which the check in
     * onCreateView treats as unusable.
     */
    private int bggId;
    private String gameName;
    private String expansions;
    private int playerCount;
    private int totalPlayerCount;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment
     * (e.g. upon screen orientation changes).
     */
    public RequestSheetFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_request_sheet, container, false);

        // The floating action button belongs to the host activity, not to this layout, so it is
        // looked up there; a missing activity or button is simply skipped.
        FloatingActionButton fab = getActivity() == null ? null : (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null) fab.hide();

        if (getArguments() != null) {
            bggId = getArguments().getInt(ARG_BGG_ID);
            gameName = getArguments().getString(ARG_GAME_NAME);
            // The explicit null default keeps expansions null when absent, and it is passed on
            // unchanged to both the details screen and the submission.
            expansions = getArguments().getString(ARG_EXPANSIONS, null);
            playerCount = getArguments().getInt(ARG_PLAYER_COUNT);
            totalPlayerCount = getArguments().getInt(ARG_TOTAL_PLAYER_COUNT);
        }

        // Runs after the arguments are read, so an absent id (read as 0) and an id of 0 take the
        // same branch; the inflated view is still returned while the activity finishes.
        if(bggId == 0 || gameName == null) {
            // if we do not know the BGG ID or game Name, then we cannot possibly do anything in this screen, so finish the activity.
            if(getActivity() != null) getActivity().finish();
            return view;
        }

        TextView bggIdLabel = (TextView) view.findViewById(R.id.bggIdLabel);
        TextView gameNameLabel = (TextView) view.findViewById(R.id.gameNameLabel);
        TextView requestTemplateText1 = (TextView) view.findViewById(R.id.requestTemplateText1);
        TextView requestTemplateText2 = (TextView) view.findViewById(R.id.requestTemplateText2);
        TextView requestTemplateText3 = (TextView) view.findViewById(R.id.requestTemplateText3);

        bggIdLabel.setText("" + bggId);
        gameNameLabel.setText(gameName);

        // The explanation strings are format templates; the button's own label is wrapped in bold
        // tags and substituted in, and Html.fromHtml turns those tags into bold text.
        requestTemplateText1.setText(Html.fromHtml(String.format(getString(R.string.request_sheet_tap_submit_without_details_explanation), "<b>" + getString(R.string.request_sheet_submit_without_details_button) + "</b>")));
        requestTemplateText2.setText(Html.fromHtml(String.format(getString(R.string.request_sheet_tap_add_details_explanation), "<b>" + getString(R.string.request_sheet_add_details_button) + "</b>")));
        requestTemplateText3.setText(Html.fromHtml("<b>" + getString(R.string.request_sheet_please_note_label) + "</b> " + getString(R.string.request_sheet_plase_note_text)));

        Button addDetailsButton = (Button) view.findViewById(R.id.addDetailsButton);
        final Button submitWithoutDetailsButton = (Button) view.findViewById(R.id.submitWithoutDetailsButton);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.submittingTemplateProgressView);
        final TextView errorLabel = (TextView) view.findViewById(R.id.errorLabel);

        // This path submits nothing; it hands all five values to the details screen, pushed on top
        // of this one.
        addDetailsButton.setOnClickListener(v -> pushViewController(RequestSheetDetailsFragment.newInstance(bggId, gameName, expansions, playerCount, totalPlayerCount), true, true, false, null, false));

        // Before the request starts, any old error is hidden, the spinner shown, and both buttons
        // disabled and dimmed to half opacity, so a second tap cannot start a duplicate submission
        // until the callback restores them.
        submitWithoutDetailsButton.setOnClickListener(v -> {
            errorLabel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            submitWithoutDetailsButton.setEnabled(false);

            addDetailsButton.setEnabled(false);

            submitWithoutDetailsButton.setAlpha(0.5f);
            addDetailsButton.setAlpha(0.5f);

            // The parameters after totalPlayerCount are fixed to -1 and null on this path.
            AppUtils.postScoreSheetSuggestion(getActivity(), bggId, gameName, expansions, playerCount, totalPlayerCount, -1, null, null, null, null, (success, error, requestId) -> {
                // The callback touches views, so its work is posted to the UI thread. A user who
                // left the screen meanwhile gets no result.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // The spinner is hidden and the buttons re-enabled at full opacity before
                    // branching, so both outcomes leave the form usable.
                    progressBar.setVisibility(View.GONE);

                    addDetailsButton.setEnabled(true);

                    submitWithoutDetailsButton.setEnabled(true);

                    addDetailsButton.setAlpha(1f);
                    submitWithoutDetailsButton.setAlpha(1f);

                    if(success) {
                        // requestId from the callback is passed on as is; the thank-you screen
                        // leaves it out of its bundle when it is null.
                        pushViewController(RequestSheetThankyouFragment.newInstance(bggId, gameName, requestId), true, true, false, null, false);
                    }
                    else {
                        // Falls back to a generic message when the callback gives no error text.
                        errorLabel.setText(error == null ? getString(R.string.an_error_occurred) : error);
                        errorLabel.setVisibility(View.VISIBLE);
                    }
                });
            });
        });

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back when this screen is shown again after a
        // pushed screen.
        if(getActivity() != null) getActivity().setTitle(getString(R.string.title_request_score_sheet));
    }

}
