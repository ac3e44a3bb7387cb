/*
 * Fills the game-properties page of a game overview with player count, play time, minimum age,
 * publication year, designers, community and personal ratings, and game type, for either a single
 * game or a game group. The data comes from the BGSGameStats held by the hosting
 * GameOverviewActivity. onCreateView reads the EnableRatings preference and draws the page once if
 * stats are already there. update later swaps in new stats and the wide-screen flag and redraws
 * the existing view. updateLabels keeps the personal rating view in a field, so updateMyRating can
 * redraw just that hex without rebuilding the page.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSIntroduction;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.GameGroup;

public class GameOverviewInfoBggPropsPageFragment extends Fragment {

    private BGSGameStats gameStats;
    private int selectedPlayerCount;
    private boolean enableRatings;
    /**
     * Stays false until update is first called, so the first draw from onCreateView always shows
     * the game type icon and label.
     */
    private boolean isWideScreen;
    /**
     * Set by each run of updateLabels and read by updateMyRating and the rating click listener; it
     * stays null until the page has been drawn once.
     */
    private View myRatingHex;

    public GameOverviewInfoBggPropsPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_game_info_bgg_props_page, container, false);
        // Read only here, so a change to the preference takes effect when the view is next
        // created, not on a plain update.
        this.enableRatings = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);

        if(getActivity() instanceof GameOverviewActivity) {
            this.gameStats = ((GameOverviewActivity)getActivity()).getGameStats();
            if(gameStats != null) {
                updateLabels(fragmentView);
            }
        }
        return fragmentView;
    }

    private void updateLabels(final View view) {
        // Returns early when the view does not exist yet or when there is neither a game nor a
        // group. Later code relies on this: wherever gameGroup is null, it dereferences game
        // without a check.
        if(view == null || this.gameStats == null || (this.gameStats.getGame(getActivity()) == null && this.gameStats.getGameGroup() == null))
            return;

        final Game game = this.gameStats.getGame(getActivity());
        final GameGroup gameGroup = this.gameStats.getGameGroup();
        final TextView designerLabel = (TextView) view.findViewById(R.id.labelDesigner);
        TextView playerCountLabel = (TextView) view.findViewById(R.id.valuePlayerCount);
        TextView minutesLabel = (TextView) view.findViewById(R.id.valueMinutes);
        TextView minAgeLabel = (TextView) view.findViewById(R.id.valueMinAge);
        TextView publishedLabel = (TextView) view.findViewById(R.id.valuePublished);
        View myRatingHex = view.findViewById(R.id.hexRating);
        View myRatingHex2 = view.findViewById(R.id.hexRating2);
        Button viewAllButton = (Button) view.findViewById(R.id.viewAllButton);

        boolean manuallyEnteredProperties = false;
        if(game != null && ((game.getMinPlayTime() != null && game.getMinPlayTime() > 0) || (game.getMaxPlayTime() != null && game.getMaxPlayTime() > 0) ||
            (game.getMinPlayerCount() != null && game.getMinPlayerCount() > 0) || (game.getMaxPlayerCount() != null && game.getMaxPlayerCount() > 0) ||
            (game.getMinAge() != null && game.getMinAge() > 0))) {
            manuallyEnteredProperties = true;
        }
        boolean hasManualProperties = true;
        // With no game, the metadata lookup is skipped and true is used directly.
        Object hasManualPropertiesObj = game == null ? true : AppUtils.valueForKeyInMetaData("GameHasManualProperties", game.getMetaData());
        if(hasManualPropertiesObj instanceof Integer && (Integer)hasManualPropertiesObj == 1) {
            hasManualProperties = true;
        } else if(hasManualPropertiesObj instanceof Boolean) {
            hasManualProperties = (Boolean) hasManualPropertiesObj;
        }

        // The details button is hidden for groups, for games without a positive BGG id, and for
        // the single fixed id 18291.
        if(gameGroup != null || game == null || game.getBggId() == null || game.getBggId() <= 0 || game.getBggId() == 18291) {
            viewAllButton.setVisibility(View.GONE);
        } else {
            viewAllButton.setVisibility(View.VISIBLE);

            Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.menu_show_detail);
            // setCompoundDrawables draws with the bounds already set, so the icon is scaled here
            // to 15% of its intrinsic size; a 100×100 drawable becomes 15×15.
            d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * 0.15), (int)(d.getIntrinsicHeight() * 0.15));
            viewAllButton.setCompoundDrawables(null, null, d, null);
        }
        // The listener is attached even when the button is hidden, and it checks the activity type
        // again at click time.
        viewAllButton.setOnClickListener((View v) -> {
            if(GameOverviewInfoBggPropsPageFragment.this.getActivity() instanceof GameOverviewActivity) {
                ((GameOverviewActivity)GameOverviewInfoBggPropsPageFragment.this.getActivity()).showGameProperties();
            }
        });

        this.myRatingHex = myRatingHex;
        BigDecimal myRating;
        if(gameGroup != null) {
            myRating = null;
        } else {
            myRating = game.getMyRating();
        }
        BigDecimal bggRating;
        if(gameGroup != null) {
            bggRating = gameGroup.getAverageBggRating(getActivity());
        } else {
            bggRating = game.getBggRating();
        }
        // The community hex shows the group's average BGG rating for a group, and the game's own
        // rating with its vote count for a single game; groups pass no vote count.
        AppUtils.displayRating(getActivity(), myRatingHex2, bggRating, false, false, (gameGroup != null ? null : game.getBgg_ratingVoteCount()), false, false);
        if(gameGroup != null) {
            myRatingHex.setVisibility(View.GONE);
        } else {
            myRatingHex.setVisibility(View.VISIBLE);

            // Display user's rating
            AppUtils.displayRating(getActivity(), myRatingHex, enableRatings ? myRating : null, true, true, null, true, true);

            // The listener reads enableRatings and game.getMyRating() when clicked, so it uses the
            // current rating rather than the one drawn here.
            myRatingHex.setOnClickListener((View v) -> {
                if(!enableRatings) {
                    // Personal ratings are not enabled, so show the introduction to them
                    BGSIntroduction.showPersonalRatingsUpdate(getActivity());
                } else {
                    // The hex's window coordinates are handed to RatingDropdownFragment together
                    // with the current rating and the recent ratings.
                    int[] location = {0, 0};
                    this.myRatingHex.getLocationInWindow(location);
                    RatingDropdownFragment.newInstance(game.getMyRating(), location[0], location[1],
                            false, game.recentRatingsForCopy(null)).show(getParentFragmentManager(), "dialog");
                }
            });
        }

        final String noDataString = getString(R.string.any_inline);
        Integer minPlayers = game != null ? game.getMinPlayerCount() : gameGroup.getMinPlayerCount(getActivity());
        Integer maxPlayers = game != null ? game.getMaxPlayerCount() : gameGroup.getMaxPlayerCount(getActivity());
        Integer minPlayTime = game != null ? game.getMinPlayTime() : gameGroup.getMinPlayTime(getActivity());
        Integer maxPlayTime = game != null ? game.getMaxPlayTime() : gameGroup.getMaxPlayTime(getActivity());
        // For a group, the age shown is the group's largest minimum age.
        Integer minAge = game != null ? game.getMinAge() : gameGroup.getMaxMinAge(getActivity());
        // Zero is treated the same as missing, so a stored 0 shows the no-data text instead of
        // "0".
        minPlayers = minPlayers != null && minPlayers != 0 ? minPlayers : null;
        maxPlayers = maxPlayers != null && maxPlayers != 0 ? maxPlayers : null;
        minPlayTime = minPlayTime != null && minPlayTime != 0 ? minPlayTime : null;
        maxPlayTime = maxPlayTime != null && maxPlayTime != 0 ? maxPlayTime : null;
        minAge = minAge != null && minAge != 0 ? minAge : null;

        String minPlayersString = minPlayers != null ? "" + minPlayers : noDataString;
        String maxPlayersString = maxPlayers != null ? "" + maxPlayers : noDataString;
        String minPlayTimeString = minPlayTime != null ? "" + minPlayTime : noDataString;
        String maxPlayTimeString = maxPlayTime != null ? "" + maxPlayTime : noDataString;
        String minAgeString = minAge != null ? minAge + "+" : noDataString;

        // Equal strings collapse to one value: min 3 and max 3 show "3", min 2 and max 4 show "2 -
        // 4", and both missing show the no-data text once. Only one side missing gives, for
        // example, "<no-data> - 5".
        playerCountLabel.setText(minPlayersString.equals(maxPlayersString) ? minPlayersString : String.format("%1$s - %2$s", minPlayersString, maxPlayersString));
        // Uses the same collapsing as the player count, with the condition written the other way
        // round.
        minutesLabel.setText(!minPlayTimeString.equals(maxPlayTimeString) ? String.format("%1$s - %2$s", minPlayTimeString, maxPlayTimeString) : maxPlayTimeString);
        minAgeLabel.setText(minAgeString);

        String publishedString = "-";
        if(game != null) {
            publishedString = game.getBggYear() != null && game.getBggYear() != 0 ? "" + game.getBggYear() : "-";
        } else {
            // A group shows its year range as "min-max", such as "1995-2010". Either end becomes
            // "-" when null, so a group with no years shows "---".
            String minYear = gameGroup.getMinYear(getActivity()) == null ? "-" : "" + gameGroup.getMinYear(getActivity());
            String maxYear = gameGroup.getMaxYear(getActivity()) == null ? "-" : "" + gameGroup.getMaxYear(getActivity());
            publishedString = String.format("%1$s-%2$s", minYear, maxYear);
        }
        publishedLabel.setText(publishedString);

        if(gameGroup != null) {
            // Overview for a game group
            designerLabel.setText(gameGroup.designers(getActivity()));
            // The two-line limit is set only in the group branch, where the joined designer list
            // can be long. The full text stays reachable through the dialog below.
            designerLabel.setMaxLines(2);
        } else if(Integer.valueOf(18291).equals(game.getBggId()) && "(Uncredited)".equals(game.getDesigners())) {
            designerLabel.setText(R.string.unpublished_prototype);
        } else if(game.getDesigners() == null || game.getDesigners().equals("")) {
            designerLabel.setText(getString(R.string.unknown_designer));
        } else {
            designerLabel.setText(game.getDesigners());
        }

        designerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows whatever text the label currently holds, including the
                // placeholder strings and the full group list.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.designers)
                        .setMessage(designerLabel.getText())
                        .setPositiveButton(R.string.alert_OK, null)
                        .create()
                        .show();
            }
        });

        // Show the game type icon and label, hidden on wide screens
        ImageView gameTypeIcon = (ImageView) view.findViewById(R.id.gameTypeIcon);
        TextView gameTypeName = (TextView) view.findViewById(R.id.gameTypeLabel);

        GameOverviewActivity.displayGameTypeInfo(getActivity(), game, gameGroup, gameTypeIcon, gameTypeName);
        // INVISIBLE rather than GONE keeps the icon's space in the layout on wide screens.
        if(isWideScreen) {
            gameTypeIcon.setVisibility(View.INVISIBLE);
            gameTypeName.setVisibility(View.INVISIBLE);
        } else {
            gameTypeIcon.setVisibility(View.VISIBLE);
            gameTypeName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both fields are stored even when the fragment is detached. Without an activity no redraw
     * happens, and while the view is null updateLabels returns at once.
     */
    public void update(BGSGameStats gstats, boolean isWideScreen) {
        this.gameStats = gstats;
        this.isWideScreen = isWideScreen;
        if(getActivity() == null) return;

        updateLabels(getView());
    }

    /**
     * Does nothing until updateLabels has stored the hex. The rating given is drawn as is, without
     * checking enableRatings.
     */
    public void updateMyRating(final BigDecimal rating) {
        if(myRatingHex != null) {
            // Display user's rating
            AppUtils.displayRating(getActivity(), myRatingHex, rating, true, true, null, true, true);
        }
    }
}
