/*
 * Help screen about score sheets: it offers one button, labelled according to the device language,
 * that opens a web page about score sheets in an external app, and it reports the settings item as
 * its navigation drawer entry.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import nl.pelnotia.boardgamestats.R;

public class ScoreSheetInfoFragment extends NavFragment {

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_score_sheet_info, container, false);

        Button buttonAboutSheets = (Button) view.findViewById(R.id.buttonAboutSheets);

        String label = getString(R.string.help_text_score_sheet_link_info);
        String submittingLabel = getString(R.string.help_text_score_sheet_link_submitting);

        // Only the language prefix of the default locale is checked; for any non-English language
        // such as "nl", the English-only notice is appended to the button label.
        if(!Locale.getDefault().getLanguage().startsWith("en")) {
            label = label + " " + getString(R.string.help_text_score_sheet_english_only);
            submittingLabel = getString(R.string.help_text_score_sheet_english_only);
        }

        buttonAboutSheets.setText(label);

        buttonAboutSheets.setOnClickListener(v -> {
            try {
                // ACTION_VIEW on an https address goes to whatever app handles web links; if there
                // is none, startActivity throws ActivityNotFoundException, which is caught below.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scoresheet-app.example/score-sheets/"));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // The Snackbar is anchored to the tapped button's view.
                Snackbar.make(v, "No application can handle this request.\nPlease install a web browser.", Snackbar.LENGTH_LONG).show();
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume so the title is restored each time the screen is shown.
        getActivity().setTitle(getString(R.string.help_text_score_sheet_title));
    }

}
