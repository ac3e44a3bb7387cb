/*
 * Fills the game overview's properties page with player count range, play time range, minimum age,
 * publication year, designer line and game type, taken from either a single game or a game group
 * held in a BGSGameStats. The stats come from the hosting GameOverviewActivity when the view is
 * created, or are pushed in later through update, which also sets the wide screen flag. Both paths
 * lead to updateLabels, which does nothing until a view exists and the stats hold a game or a
 * group. Tapping the data source note asks the activity to show the game properties, and tapping
 * the designer line repeats its text in a dialog.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.GameGroup;

public class GameOverviewInfoPropsPageFragment extends Fragment {

    private BGSGameStats gameStats;
    private int selectedPlayerCount;
    /**
     * Set only through update; when true the game type icon and label are made INVISIBLE, so they
     * keep their space. A view built by onCreateView before any update sees false and shows them.
     */
    private boolean isWideScreen;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the page layout.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_game_info_props_page, container, false);

        // Stats are pulled only from a GameOverviewActivity host; under any other host the page
        // stays empty until update is called.
        if (getActivity() instanceof GameOverviewActivity) {
            GameOverviewActivity activity = (GameOverviewActivity) getActivity();
            gameStats = activity.getGameStats();
            if (gameStats != null) {
                updateLabels(rootView);
            }
        }

        return rootView;
    }

    public void update(BGSGameStats gameStats, boolean isWideScreen) {

        this.gameStats = gameStats;
        this.isWideScreen = isWideScreen;

        // While detached, the new values are only stored, because updateLabels needs the activity
        // for strings and for the game and group lookups.
        if (getActivity() == null) {
            return;
        }

        updateLabels(getView());

    }

    private void updateLabels(View rootView) {

        if (rootView == null || gameStats == null) {
            return;
        }

        // One of game or group must exist. From here on, whenever game is null the code relies on
        // gameGroup being non-null.
        if (gameStats.getGame(getActivity()) == null && gameStats.getGameGroup() == null) {
            return;
        }

        final Game game = gameStats.getGame(getActivity());
        final GameGroup gameGroup = gameStats.getGameGroup();

        final TextView designerLabel = (TextView) rootView.findViewById(R.id.labelDesigner);
        TextView playerLabel = (TextView) rootView.findViewById(R.id.valuePlayerCount);
        TextView minutesLabel = (TextView) rootView.findViewById(R.id.valueMinutes);
        TextView minAgeLabel = (TextView) rootView.findViewById(R.id.valueMinAge);
        TextView publishedLabel = (TextView) rootView.findViewById(R.id.valuePublished);
        final TextView propertyDataLabel = (TextView) rootView.findViewById(R.id.labelPropertyData);

        boolean hasProps = false;
        if (game != null) {
            // True when any of play time, player count or age is set to a positive value. For
            // example, only a max player count of 4 is enough.
            hasProps = (game.getMinPlayTime() != null && game.getMinPlayTime() > 0)
                    || (game.getMaxPlayTime() != null && game.getMaxPlayTime() > 0)
                    || (game.getMinPlayerCount() != null && game.getMinPlayerCount() > 0)
                    || (game.getMaxPlayerCount() != null && game.getMaxPlayerCount() > 0)
                    || (game.getMinAge() != null && game.getMinAge() > 0);
        }
        boolean manualProps = true;
        if (game != null) {
            // The manual flag counts only as the integer 1 or the boolean true; a missing key or
            // any other value means not manual. Without a game, manualProps stays true, but
            // hasProps is then false anyway.
            Object manualProperties = AppUtils.valueForKeyInMetaData("GameHasManualProperties", game.getMetaData());
            manualProps = manualProperties instanceof Integer && (int) manualProperties == 1 ||
                    manualProperties instanceof Boolean && (boolean) manualProperties;
        }

        // The source note appears only for a game that has properties, has a positive BGG id and
        // is not marked manual. For example, a BGG id of 0 hides it.
        if (hasProps && game.getBggId() != null && game.getBggId() > 0 && !manualProps) {
            propertyDataLabel.setVisibility(View.VISIBLE);
            // Zero-width spaces between the words let the long name wrap over several lines.
            propertyDataLabel.setText(getString(R.string.property_data_from_boardgamegeek).replace("BoardGameGeek", "Board\u200bGame\u200bGeek"));
        } else {
            propertyDataLabel.setVisibility(View.GONE);
        }
        // The listener is attached even while the note is hidden. The host type is checked again
        // at click time, because the fragment may no longer be attached to a GameOverviewActivity
        // by then.
        propertyDataLabel.setOnClickListener(view -> {
            if (!(getActivity() instanceof GameOverviewActivity)) {
                return;
            }
            GameOverviewActivity activity = (GameOverviewActivity) getActivity();
            activity.showGameProperties();
        });

        String any = getString(R.string.any_inline);
        // A single game's own values take priority. For a group, the group aggregates are used;
        // age takes the group's getMaxMinAge.
        Integer minPlayerCount = game != null ? game.getMinPlayerCount() : gameGroup.getMinPlayerCount(getActivity());
        Integer maxPlayerCount = game != null ? game.getMaxPlayerCount() : gameGroup.getMaxPlayerCount(getActivity());
        Integer minPlayTime = game != null ? game.getMinPlayTime() : gameGroup.getMinPlayTime(getActivity());
        Integer maxPlayTime = game != null ? game.getMaxPlayTime() : gameGroup.getMaxPlayTime(getActivity());
        Integer minAge = game != null ? game.getMinAge() : gameGroup.getMaxMinAge(getActivity());

        // Null and 0 both become the any_inline text. For example, min 2 with max null gives "2 -
        // " followed by that text.
        String minPlayerStr = minPlayerCount != null && minPlayerCount != 0 ? "" + minPlayerCount : any;
        String maxPlayerStr = maxPlayerCount != null && maxPlayerCount != 0 ? "" + maxPlayerCount : any;
        String minPlayTimeStr = minPlayTime != null && minPlayTime != 0 ? "" + minPlayTime : any;
        String maxPlayTimeStr = maxPlayTime != null && maxPlayTime != 0 ? "" + maxPlayTime : any;
        String minAgeStr = minAge != null && minAge != 0 ? "" + minAge : any;

        playerLabel.setText(String.format("%1$s - %2$s", minPlayerStr, maxPlayerStr));
        minutesLabel.setText(String.format("%1$s - %2$s", minPlayTimeStr, maxPlayTimeStr));
        minAgeLabel.setText(minAgeStr);

        if (game != null) {
            // A year that is null or 0 shows "-".
            publishedLabel.setText(game.getBggYear() != null && game.getBggYear() != 0 ? "" + game.getBggYear() : "-");
        } else {
            // A group shows its year range as "min-max", and each missing end becomes "-". For
            // example, only a min of 1995 gives "1995--".
            publishedLabel.setText(String.format("%1$s-%2$s",
                    gameGroup.getMinYear(getActivity()) != null ? "" + gameGroup.getMinYear(getActivity()) : "-",
                    gameGroup.getMaxYear(getActivity()) != null ? "" + gameGroup.getMaxYear(getActivity()) : "-"));
        }

        // Any non-zero id counts here, while the check for the data source note requires a
        // positive id.
        boolean isBgg = game != null && game.getBggId() != null && game.getBggId() != 0;

        // The group is checked first, so when both a group and a game are present, the group's
        // designers are shown.
        if (gameGroup != null)
        {
            designerLabel.setText(String.format(getString(R.string.by_designers), gameGroup.designers(getActivity())));
            designerLabel.setMaxLines(2);
        } else if (isBgg) {
            // BGG id used for unpublished prototypes
            if (game.getBggId() == 18291) {
                designerLabel.setText(R.string.unpublished_prototype);
            } else {
                // A null or empty designer string shows the unknown designer text instead of an
                // empty "by" line.
                if (game.getDesigners() == null || game.getDesigners().equals("")) {
                    designerLabel.setText(getString(R.string.unknown_designer));
                } else {
                    designerLabel.setText(String.format(getString(R.string.by_designers), game.getDesigners()));
                }
            }
        } else {
            designerLabel.setText(getString(R.string.not_linked_to_bgg));
        }
        // The dialog shows the label's current text in full, which matters when a group's list is
        // cut to two lines.
        designerLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog alertDialog = new AlertDialog.Builder(
                        GameOverviewInfoPropsPageFragment.this.getActivity()).setTitle(R.string.designers).
                        setMessage(designerLabel.getText()).
                        setPositiveButton(R.string.alert_OK, null).create();
                alertDialog.show();
            }
        });

        ImageView gameTypeIcon = (ImageView) rootView.findViewById(R.id.gameTypeIcon);
        TextView gameTypeLabel = (TextView) rootView.findViewById(R.id.gameTypeLabel);
        // Fills the type icon and label, whose visibility is then set from the wide screen flag.
        GameOverviewActivity.displayGameTypeInfo(getActivity(), game, gameGroup, gameTypeIcon, gameTypeLabel);

        if (this.isWideScreen) {
            gameTypeIcon.setVisibility(View.INVISIBLE);
            gameTypeLabel.setVisibility(View.INVISIBLE);
        } else {
            gameTypeIcon.setVisibility(View.VISIBLE);
            gameTypeLabel.setVisibility(View.VISIBLE);
        }
    }

}
