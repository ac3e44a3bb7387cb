/*
 * Settings screen that shows how many tags exist for each of four tag types (Personal, Player,
 * Location and Play) and opens an editor for each type. Every onResume reads the counts again
 * through the DataLoader and rebinds the click handlers, so the numbers are current whenever the
 * screen comes back into view, including after the editor popup closes. A click on any row passes
 * its type string unchanged to editTagsOfType, which starts PopupActivity.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

public class SettingsEditTagsFragment extends NavFragment {

    public SettingsEditTagsFragment() {    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_edit_tags, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run while the fragment has no activity or its view is not yet built, and
        // every step below needs both, so it stops early.
        if (getActivity() == null || getView() == null) {
            return;
        }
        getActivity().setTitle(getString(R.string.title_edit_tags));

        // The counts are read here, not in onCreateView, so they are taken again on each resume.
        // The game-tag row counts and edits the "Personal" type.
        DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
        ((TextView)getView().findViewById(R.id.gameTagCountLabel)).setText("" + dataLoader.getAllTags("Personal").size());
        getView().findViewById(R.id.settingsEditGameTags).setOnClickListener(v -> editTagsOfType("Personal"));
        ((TextView)getView().findViewById(R.id.playerTagCountLabel)).setText("" + dataLoader.getAllTags("Player").size());
        getView().findViewById(R.id.settingsEditPlayerTags).setOnClickListener(v -> editTagsOfType("Player"));
        ((TextView)getView().findViewById(R.id.locationTagCountLabel)).setText("" + dataLoader.getAllTags("Location").size());
        getView().findViewById(R.id.settingsEditLocationTags).setOnClickListener(v -> editTagsOfType("Location"));

        ((TextView) getView().findViewById(R.id.playTagCountLabel)).setText("" + dataLoader.getAllTags("Play").size());
        // This row's visibility is forced to VISIBLE on every resume, whatever the layout
        // declares.
        View editPlayTagButton = getView().findViewById(R.id.settingsEditPlayTags);
        editPlayTagButton.setVisibility(View.VISIBLE);
        editPlayTagButton.setOnClickListener(v -> editTagsOfType("Play"));
    }

    /**
     * Starts PopupActivity with the tag selector to edit the tags of the given type.
     * @param tagType   the tag type (Personal, Player, Location, Play).
     */
    private void editTagsOfType(String tagType) {
        // The extras select the TAG_SELECTOR fragment as a serializable enum, switch editor mode
        // on and filter-popup mode off, and carry the tag type string as given.
        Intent intent = new Intent(getActivity(), PopupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
        bundle.putBoolean("isEditor", true);
        bundle.putBoolean("isFilterPopup", false);
        bundle.putString("tagType", tagType);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
