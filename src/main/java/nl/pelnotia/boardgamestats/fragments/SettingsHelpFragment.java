/*
 * Builds the settings help-and-about screen. It inflates a layout and links each help row to an
 * HTML viewer, passing pages that are put together here from string resources. It also wires the
 * version, contact, tip-reset and maintenance rows. Every help page joins a shared head (with an
 * optional dark body style), localized paragraphs and a shared closing. The maintenance actions
 * read sorted lists from the data loader and group runs of consecutive matching games or plays;
 * only after a confirmation dialog do they save renamed games and delete the surplus. Shared
 * preferences hold the hidden-tip and banner flags that one row reads and clears together.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * All help pages are built eagerly in onCreateView, before any row is tapped, so each page's text
 * is fixed when the view is created.
 */
public class SettingsHelpFragment extends NavFragment  {
    /**
     * Returns everything up to and including the opening body tag; every page builder starts with
     * this and must end with helpHtmlTemplateEnd so the tags balance. With withDarkMode true, the
     * body rule gets a near-black background and white text; otherwise the body rule holds only
     * the 16px margin.
     */
    private static String helpHtmlTemplateStart(boolean withDarkMode) {
        String darkStyle;
        if (withDarkMode) {
            darkStyle = "background-color: #121212; color: white; ";
        } else {
            darkStyle = "";
        }
        // The p2 and p4 rules carry a min-height, so the empty spacer paragraphs the builders
        // insert still take up a line. p1 styles the title and p3 the body text.
        return "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n"+
                "<html>\n"+
                "    <head>\n"+
                "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"+
                "            <meta http-equiv=\"Content-Style-Type\" content=\"text/css\">\n"+
                "                <title></title>\n"+
                "                <style type=\"text/css\">\n"+
                "                    body {" + darkStyle + "margin: 16px; }\n"+
                "                    p.p1 {margin: 0.0px 0.0px 0.0px 0.0px; font: 16.0px Arial}\n"+
                "                    p.p2 {margin: 0.0px 0.0px 0.0px 0.0px; font: 12.0px Helvetica; min-height: 14.0px}\n"+
                "                    p.p3 {margin: 0.0px 0.0px 0.0px 0.0px; font: 14.0px Helvetica}\n"+
                "                    p.p4 {margin: 0.0px 0.0px 0.0px 0.0px; font: 14.0px Helvetica; min-height: 17.0px}\n"+
                "                    </style>\n"+
                "    </head>\n"+
                "    <body>";
    }

    /**
     * Closes the body and html elements opened by helpHtmlTemplateStart.
     */
    private static String helpHtmlTemplateEnd() {
        return "    </body>\n"+
                "</html>";
    }

    /**
     * Builds a 20px-wide inline icon tag whose file name is small_ plus the name, with _black
     * appended only in light mode. For example, name "plays" gives small_plays.png in dark mode
     * and small_plays_black.png otherwise, so both image files must exist for every name used. The
     * name goes into the markup unescaped, so it must be a plain file-name fragment.
     */
    public static String inlineSmallImg(String name, boolean withDarkMode) {
        String darkStyle;
        if (withDarkMode) {
            darkStyle = "";
        } else {
            darkStyle = "_black";
        }
        return "<img src=\"small_"+name + darkStyle + ".png\" width=\"20\" valign=\"middle\">";
    }

    /**
     * Static, so it can be built from any Activity, not only this fragment. onCreateView repeats
     * the same dark test when it picks the insights asset name, so the two should be changed
     * together.
     */
    public static String helpHtmlInsights(Activity activity) {
        // The dark variant is only used from API level 30 on
        boolean withDarkMode = AppUtils.inDarkMode(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        // Uses withDarkMode rather than the plain dark-mode test, so below API 30 the page stays
        // light and the icons use their _black variant even when the device is dark.
        String body = helpHtmlTemplateStart(withDarkMode);

        // TITLE:
        body += "        <p class=\"p1\"><b>" + activity.getString(R.string.help_text_insights_title) + "</b></p>\n";
        // Empty spacer paragraph under the title; its class min-height keeps a visible gap.
        body += "        <p class=\"p2\"></br></p>\n";

        body += "        <p class=\"p3\">" + activity.getString(R.string.help_text_insights_01) + "</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";

        // The first two icons are fixed files with no dark variant. From here on each row pairs an
        // inlineSmallImg icon with its explanation. Resource numbers do not follow display order:
        // 22 comes right after 02, and 23 to 25 come after 10.
        body += "        <p class=\"p3\"><img src=\"icon_star.png\" width=\"20\" valign=\"middle\"> " + activity.getString(R.string.help_text_insights_02) + "</p>\n";
        body += "        <p class=\"p3\"><img src=\"icon_star_player.png\" width=\"20\" valign=\"middle\"> " + activity.getString(R.string.help_text_insights_22) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("plays", withDarkMode)+" " + activity.getString(R.string.help_text_insights_03) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("games", withDarkMode)+" " + activity.getString(R.string.help_text_insights_04) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("locations", withDarkMode)+" " + activity.getString(R.string.help_text_insights_05) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("players", withDarkMode)+" " + activity.getString(R.string.help_text_insights_06) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("time", withDarkMode)+" " + activity.getString(R.string.help_text_insights_07) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("win", withDarkMode)+" " + activity.getString(R.string.help_text_insights_08) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("win_perc", withDarkMode)+" " + activity.getString(R.string.help_text_insights_09) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("win_chance", withDarkMode)+" " + activity.getString(R.string.help_text_insights_10) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("date", withDarkMode)+" " + activity.getString(R.string.help_text_insights_23) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("cost", withDarkMode)+" " + activity.getString(R.string.help_text_insights_24) + "</p>\n";
        body += "        <p class=\"p3\">"+inlineSmallImg("rating", withDarkMode)+" " + activity.getString(R.string.help_text_insights_25) + "</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";

        // Each block from here is a bold italic heading string followed by one or more body
        // paragraphs.
        body += "        <p class=\"p5\"><b><i>" + activity.getString(R.string.help_text_insights_11) + "</i></b></p>\n";
        body += "        <p class=\"p3\">" + activity.getString(R.string.help_text_insights_12) + "</p>\n";
        body += "        <p class=\"p3\">" + activity.getString(R.string.help_text_insights_13) + "</p>\n";

        body += "        <p class=\"p5\"><b><i>" + activity.getString(R.string.help_text_insights_14) + "</i></b></p>\n";
        body += "        <p class=\"p3\">" + activity.getString(R.string.help_text_insights_15) + "</p>\n";

        body += "        <p class=\"p5\"><b><i>" + activity.getString(R.string.help_text_insights_16) + "</i></b></p>\n";
        body += "        <p class=\"p3\">" + activity.getString(R.string.help_text_insights_17) + "</p>\n";

        body += "        <p class=\"p5\"><b><i>" + activity.getString(R.string.help_text_insights_18) + "</i></b></p>\n";
        body += "        <p class=\"p3\">" + activity.getString(R.string.help_text_insights_19) + "</p>\n";

        body += "        <p class=\"p5\"><b><i>" + activity.getString(R.string.help_text_insights_20) + "</i></b></p>\n";
        body += "        <p class=\"p3\">" + String.format(activity.getString(R.string.help_text_insights_21)) + "</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";

        // The closing must be appended last; anything added after it would fall outside the html
        // element.
        body += helpHtmlTemplateEnd();
        return body;
    }

    /**
     * Instance method: getString and getActivity need the fragment to be attached, which holds
     * when onCreateView calls it. Unlike the insights page, it applies the dark style from the
     * dark-mode test alone, with no API level check.
     */
    private String helpHtmlAddPlay() {
        String body = helpHtmlTemplateStart(AppUtils.inDarkMode(getActivity()));

        // TITLE:
        body += "        <p class=\"p1\"><b>" + getString(R.string.help_text_addplay_title) + "</b></p>\n";
        body += "        <p class=\"p2\"></br></p>\n";

        // Here the icon follows the text and is 16px wide, unlike the insights page, where 20px
        // icons come before the text.
        body += "        <p class=\"p3\">"+getString(R.string.help_text_addplay_01)+" <img src=\"icon-compose.png\" width=\"16\" valign=\"middle\"></p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_addplay_02)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p5\"><b><i>"+getString(R.string.help_text_addplay_03)+"</i></b></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_addplay_04)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_addplay_05)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        // The winner icon has no valign, so it sits on the text baseline rather than centred like
        // the other icons.
        body += "        <p class=\"p3\"><img src=\"icon-winner.png\" width=\"16\"> "+getString(R.string.help_text_addplay_06)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_addplay_07)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p5\"><b><i>"+getString(R.string.help_text_addplay_08)+"</i></b></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_addplay_09)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_addplay_10)+"</p>\n";

        body += helpHtmlTemplateEnd();
        return body;
    }

    /**
     * Three body paragraphs with spacers between them. It uses the same head and dark test as
     * helpHtmlAddPlay.
     */
    private String helpHtmlUsingTeams() {
        String body = helpHtmlTemplateStart(AppUtils.inDarkMode(getActivity()));

        // TITLE:
        body += "        <p class=\"p1\"><b>" + getString(R.string.help_text_usingteams_title) + "</b></p>\n";
        body += "        <p class=\"p2\"></br></p>\n";

        body += "        <p class=\"p3\">"+getString(R.string.help_text_usingteams_1)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_usingteams_2)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_usingteams_3)+"</p>\n";

        body += helpHtmlTemplateEnd();
        return body;
    }

    /**
     * Builds the about page. The translator credit line is included only when the translators
     * resource holds a real value.
     */
    private String helpHtmlAbout() {
        String body = helpHtmlTemplateStart(AppUtils.inDarkMode(getActivity()));

        // TITLE:
        body += "        <p class=\"p1\"><b>" + getString(R.string.help_text_about_title) + "</b></p>\n";

        body += "        <p class=\"p2\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_about_1)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_about_2)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        // Logo centred at 120px wide between the second and third paragraphs. The relative file
        // name resolves against the base location the viewer loads the HTML with.
        body += "        <center><img src=\"Apps-by-Jane-Doe-logo.png\" width=\"120\"></center>";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_about_3)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        // The credit is skipped when the resource is empty or still equals the placeholder text,
        // so a locale without translators shows no line and no extra spacer. Otherwise the line
        // reads the about_7 lead-in, a space, then the names.
        String translators = getString(R.string.help_text_about_translators);
        if ((translators.length() > 0) && (! translators.equals("(add your name here!)"))) {
            body += "        <p class=\"p3\">" + getString(R.string.help_text_about_7) + " " + translators + "</p>\n";
            body += "        <p class=\"p4\"></br></p>\n";
        }
        body += "        <p class=\"p3\">"+getString(R.string.help_text_about_4)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_about_5)+"</p>\n";
        // The signature lines use the p4 spacer class, so they get its 14px font and 17px minimum
        // height.
        body += "        <p class=\"p4\">-- "+getString(R.string.help_text_about_6)+"</p>\n";
        body += "        <p class=\"p4\">-- Apps by Jane Doe</p>\n";

        body += helpHtmlTemplateEnd();
        return body;
    }

    /**
     * Static like helpHtmlInsights, so an Activity outside this fragment can build it. It applies
     * the dark style whenever the device is in dark mode, with no API check.
     */
    public static String helpHtmlBgg(Activity activity) {
        String body = helpHtmlTemplateStart(AppUtils.inDarkMode(activity));

        // TITLE:
        body += "        <p class=\"p1\"><b>" + activity.getString(R.string.help_text_bgg_title) + "</b></p>\n";

        body += "        <p class=\"p2\"></br></p>\n";
        body += "        <p class=\"p3\">"+activity.getString(R.string.help_text_bgg_01)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        // The terms link is fixed in the markup while the sentences around it come from resources.
        // Translations of bgg_02 and bgg_03 must therefore read naturally with the link between
        // them.
        body += "        <p class=\"p3\">"+activity.getString(R.string.help_text_bgg_02)+" "+"<a href=\"http://www.boardgamegeek.com/terms\">http://boardgamegeek.com/terms</a>. "+activity.getString(R.string.help_text_bgg_03)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+activity.getString(R.string.help_text_bgg_04)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+activity.getString(R.string.help_text_bgg_05)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+activity.getString(R.string.help_text_bgg_06)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+activity.getString(R.string.help_text_bgg_07)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        // The final paragraph ends with a fixed link label and period after the localized lead-in.
        body += "        <p class=\"p3\">"+activity.getString(R.string.help_text_bgg_08)+" <a href=\"http://www.boardgamegeek.com\">BoardGameGeek.com</a>.</p>\n";

        body += helpHtmlTemplateEnd();
        return body;
    }

    /**
     * Setting-up page: six body strings in order, each separated by a spacer. It uses the same
     * head and dark test as the other instance builders.
     */
    private String helpHtmlBasics() {
        String body = helpHtmlTemplateStart(AppUtils.inDarkMode(getActivity()));

        // TITLE:
        body += "        <p class=\"p1\"><b>" + getString(R.string.help_text_basics_title) + "</b></p>\n";

        body += "        <p class=\"p2\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_basics_1)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_basics_2)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_basics_3)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_basics_4)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_basics_5)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_basics_6)+"</p>\n";

        body += helpHtmlTemplateEnd();
        return body;
    }

    /**
     * Expansions page: four intro paragraphs, then three heading-and-text pairs with no spacers
     * between them, then two closing paragraphs each followed by a spacer.
     */
    private String helpHtmlExpansions() {
        String body = helpHtmlTemplateStart(AppUtils.inDarkMode(getActivity()));

        // TITLE:
        body += "        <p class=\"p1\"><b>" + getString(R.string.help_text_expansions_title) + "</b></p>\n";

        body += "        <p class=\"p2\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_01)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_02)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_03)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_04)+"</p>\n";
        body += "        <p class=\"p5\"><b><i>"+getString(R.string.help_text_expansions_05)+"</i></b></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_06)+"</p>\n";
        body += "        <p class=\"p5\"><b><i>"+getString(R.string.help_text_expansions_07)+"</i></b></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_08)+"</p>\n";
        body += "        <p class=\"p5\"><b><i>"+getString(R.string.help_text_expansions_09)+"</i></b></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_10)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_11)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";
        body += "        <p class=\"p3\">"+getString(R.string.help_text_expansions_12)+"</p>\n";
        body += "        <p class=\"p4\"></br></p>\n";

        body += helpHtmlTemplateEnd();
        return body;
    }

    /**
     * Makes a row open the HTML viewer as a pushed screen. All arguments are captured when
     * onCreateView calls this, so the page content is fixed at that moment, not at tap time. A
     * null view is ignored, so a layout without that row still inflates and wires the rest.
     */
    private void addOnClickToHtmlViewer(View view, final String title, final String htmlAssetFile, final String html, final boolean forceDisableDarkMode) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When html is non-null, the asset name is swapped for null, so the viewer
                // receives exactly one source. Only a null html lets htmlAssetFile through.
                SettingsHtmlViewerFragment fragment = SettingsHtmlViewerFragment.newInstance(title, html!=null ? null : htmlAssetFile, html, forceDisableDarkMode);
                pushViewController(fragment, true, true, false, null, false);
            }
        });
    }

    /**
     * Two-step flow. A first confirmation starts the scan. A second dialog reports how many games
     * can go and how many groups must stay as they are. Only that dialog's positive button saves
     * renames and deletes; cancelling either dialog leads to no database call in this method.
     */
    private void removeDuplicateGames() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_remove_duplicate_games_title)
                .setMessage(R.string.alert_remove_duplicate_games_text)
                .setPositiveButton(R.string.alert_remove_duplicate_games_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Alphabetical order places games with equal names next to each other. The
                        // single pass below relies on this, because it groups only runs of
                        // consecutive entries.
                        List<Game> allGames = AppUtils.getDataLoader(getActivity()).getAllGames(AppUtils.SortOption.ALPHABETICAL);
                        List<List<Game>> gameDuplicates = new ArrayList<>();

                        List<Game> duplicates = null;
                        Game previousGame = null;
                        for (Game game: allGames) {
                            // A game joins the current run when its name and non-null BGG id both
                            // equal those of previousGame, which stays on the run's first member
                            // until the run ends. A game with a null id never joins a run; it
                            // becomes the new comparison point. For example, three games named A
                            // with the same id form one group of three.
                            if (previousGame != null && game.getName().equals(previousGame.getName()) && game.getBggId() != null && game.getBggId().equals(previousGame.getBggId())) {
                                // The group list is created on the first match and seeded with
                                // previousGame, so every recorded group has at least two games.
                                if (duplicates == null) {
                                    duplicates = new ArrayList<>();
                                    duplicates.add(previousGame);
                                }
                                duplicates.add(game);

                            } else {
                                // A non-matching game closes the current run; the size check means
                                // only runs of two or more are recorded.
                                if (duplicates != null && duplicates.size() > 1) {
                                    gameDuplicates.add(duplicates);
                                }
                                duplicates = null;
                                previousGame = game;
                            }
                        }

                        // Records a run that lasts to the end of the list, which the loop's else
                        // branch never reaches.
                        if (duplicates != null && duplicates.size() > 1) {
                            gameDuplicates.add(duplicates);
                        }

                        if (gameDuplicates.size() == 0) {
                            // No duplicates found:
                            AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_games_title), getString(R.string.alert_no_duplicates_found), getString(R.string.alert_OK), null);
                            return;
                        }

                        // Duplicates found, loop through and find the ones that can be removed:
                        List<Game> gamesToDelete = new ArrayList<>();
                        // Games that get a numeric name suffix; they are saved before the
                        // deletions run.
                        List<Game> gamesToSave = new ArrayList<>();
                        // Counts groups, not games: it rises by one for each group in which every
                        // member has plays, so nothing can be removed from it.
                        int countGamesWithDuplicatesAndPlays = 0;
                        // Within each group, only games with zero plays become removal candidates;
                        // games with plays always stay.
                        for (List<Game> duplicateGames: gameDuplicates) {

                            List<Game> gamesToRemove = new ArrayList<>();
                            for (Game game: duplicateGames) {
                                if (game.getPlays().size() == 0) {
                                    // Games without plays can be removed:
                                    if (game.gameForCopies() == game) {
                                        // Put the game used for copies first, so it is the one kept if all can be removed:
                                        gamesToRemove.add(0, game);
                                    } else {
                                        gamesToRemove.add(game);
                                    }
                                }
                            }

                            // Example: three games without plays give three candidates; dropping
                            // index 0 leaves two to delete and keeps one.
                            if (gamesToRemove.size() == duplicateGames.size()) {
                                // We must keep 1 if none of them have plays:
                                gamesToRemove.remove(0);
                            }

                            if (gamesToRemove.size() == 0) {
                                // NO GAMES CAN BE REMOVED FOR THIS GROUP OF DUPLICATES!
                                countGamesWithDuplicatesAndPlays ++;

                            } else {
                                // Games from this set of duplicates can be removed:
                                gamesToDelete.addAll(gamesToRemove);
                            }

                            // We must also check if we need to rename:
                            if (gamesToRemove.size() < duplicateGames.size() - 1) {
                                // We must rename 1 or more games:
                                int count = 0;
                                // More than one game survives only when at least two have plays.
                                // Survivors are numbered in list order and the first keeps its
                                // name. Example: in a group of three named X where only the middle
                                // one has no plays, index 0 stays X and index 2 becomes X (2) and
                                // is queued for saving.
                                for (int i = 0; i < duplicateGames.size(); i++) {
                                    Game game = duplicateGames.get(i);
                                    if (! gamesToRemove.contains(game)) {
                                        count ++;
                                        if (count != 1) {
                                            // The suffix is set on the Game object here; it is
                                            // written only through saveToDatabase in the final
                                            // confirmation handler.
                                            game.setName(game.getName() + " (" + count + ")");
                                            gamesToSave.add(game);
                                        }
                                    }
                                }
                            }

                        }

                        // Ask for deletion:
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert_remove_duplicate_games_title)
                                .setMessage(String.format(getString(R.string.there_are_x_duplicate_games_that_can_removed_y_have_duplicates_but_plays), gamesToDelete.size(), countGamesWithDuplicatesAndPlays))
                                .setPositiveButton(R.string.alert_remove_duplicate_games_button, new DialogInterface.OnClickListener() {
                                    // Runs every save first and then the deletion. Both lists were
                                    // complete when the scan finished; this handler only reads
                                    // them.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Save to database:
                                        for (Game game: gamesToSave) {
                                            game.saveToDatabase(getActivity());
                                        }

                                        // Delete the games:
                                        Game.deleteGames(getActivity(), gamesToDelete, new Game.DeleteGamesResultHandler() {
                                            // The total shown is gamesToDelete.size(), the planned
                                            // count, not a count reported back by the deletion.
                                            @Override
                                            public void done() {
                                                AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_games_title), String.format(getString(R.string.a_total_of_n_duplicate_games_were_removed), gamesToDelete.size()), getString(R.string.alert_OK), null);
                                            }

                                            @Override
                                            public boolean shouldStop() {
                                                // Always answers false, so this handler itself never
                                                // asks the deletion to stop.
                                                return false;
                                            }

                                            @Override
                                            public void stopped() {
                                                // On a stop, reports cancellation instead of the
                                                // count.
                                                AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_games_title), getString(R.string.the_process_was_cancelled), getString(R.string.alert_OK), null);
                                            }
                                        });


                                    }
                                })
                                .setNegativeButton(R.string.alert_cancel_button, null)
                                .create()
                                .show();


                    }
                })
                .setNegativeButton(R.string.alert_cancel_button, null)
                .create()
                .show();

    }

    /**
     * Finds plays that share a BGG id and keeps one per group, offering two choices. The positive
     * button keeps the earliest-modified play of each group and the neutral button keeps the
     * latest-modified one; the rest are deleted. Plays with a shared BGG id but a different game
     * or day are only counted and reported, never deleted.
     */
    private void removeDuplicatePlays() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_remove_duplicate_plays_title)
                .setMessage(R.string.alert_remove_duplicate_plays_text)
                .setPositiveButton(R.string.alert_remove_duplicate_plays_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dates are compared by day, formatted as year-month-day. Locale.US keeps
                        // the digits ASCII, and the formatter uses the default time zone, so two
                        // plays on the same local day match at any times.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                        // Grouping relies on plays with equal BGG ids being next to each other in
                        // this list; only consecutive matches are compared.
                        List<Play> playsWithABggId = AppUtils.getDataLoader(getActivity()).getPlaysWithABggId();
                        int countDuplicatesOfDifferentGames = 0;
                        Play previousPlay = null;
                        List<Play> duplicates = null;
                        List<List<Play>> listOfDuplicates = new ArrayList<>();
                        for (Play play: playsWithABggId) {
                            // previousPlay stays on the first play of the run, so each later play
                            // with the same BGG id is compared with that first play rather than
                            // with its direct neighbour.
                            if (previousPlay != null && previousPlay.getBggId().equals(play.getBggId())) {

                                // Duplicate found, but is it a duplicate of the same game and on the same date?
                                String playDate = sdf.format(play.getPlayDateTime());
                                String previousPlayDate = sdf.format(previousPlay.getPlayDateTime());

                                // All conditions must hold: both plays have a played game, that
                                // game's BGG id is non-null and equal for both, and both fall on
                                // the same formatted day. Example: two plays with the same BGG id
                                // on the same day, but linked to games with different BGG ids,
                                // fail the test.
                                boolean isDuplicateOfSameGame = play.getPlayedGame() != null && previousPlay.getPlayedGame() != null
                                        && play.getPlayedGame().getBggId() != null && play.getPlayedGame().getBggId().equals(previousPlay.getPlayedGame().getBggId())
                                        && playDate.equals(previousPlayDate);

                                if (isDuplicateOfSameGame) {
                                    if (duplicates == null) {
                                        duplicates = new ArrayList<>();
                                        duplicates.add(previousPlay);
                                    }
                                    duplicates.add(play);

                                } else {
                                    // A mismatch is only counted. It does not end the run and does
                                    // not become previousPlay, so later plays are still compared
                                    // with the run's first play.
                                    countDuplicatesOfDifferentGames ++;
                                }

                            } else {
                                // Same closing rule as the games scan: a run is recorded only when
                                // it holds two or more plays.
                                if (duplicates != null && duplicates.size() > 1) {
                                    listOfDuplicates.add(duplicates);
                                }
                                duplicates = null;
                                previousPlay = play;
                            }
                        }

                        // Records a run that reaches the end of the list.
                        if (duplicates != null && duplicates.size() > 1) {
                            listOfDuplicates.add(duplicates);
                        }

                        if (listOfDuplicates.size() == 0) {
                            // No duplicates of the same game found:
                            if (countDuplicatesOfDifferentGames > 0) {
                                // Other plays with the same BGG Id found, but not of the same game:
                                AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_plays_title), getString(R.string.alert_invalid_duplicates_found), getString(R.string.alert_OK), null);
                            } else {
                                // No duplicates at all found:
                                AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_plays_title), getString(R.string.alert_no_duplicates_found), getString(R.string.alert_OK), null);
                            }

                        } else {
                            // By default the older duplicates are deleted:
                            ArrayList<Play> playsToDelete = new ArrayList<>();
                            // A later candidate replaces the current pick only when it is strictly
                            // later, so on a tie the earlier list entry wins. Example:
                            // modification times 10:00, 12:00 and 11:00 keep the 12:00 play and
                            // mark the other two.
                            for (List<Play> duplicateList: listOfDuplicates) {
                                // Loop through each set of duplicates and find the modification date
                                Play oldestPlay = null;
                                for (Play play: duplicateList) {
                                    if (oldestPlay == null || oldestPlay.getModificationDateTime().before(play.getModificationDateTime())) {
                                        oldestPlay = play;
                                    }
                                }
                                // Keep the most recently modified play, the rest to mark for removal:
                                for (Play play: duplicateList) {
                                    // The comparison is by identity, so exactly one play per group
                                    // is kept and each group of n plays adds n minus one to the
                                    // list.
                                    if (play != oldestPlay) {
                                        playsToDelete.add(play);
                                    }
                                }
                            }

                            // A separate copy is needed because the counter is reassigned in the
                            // loop, and the handlers below can only capture effectively final
                            // locals.
                            int finalCountDuplicatesOfDifferentGames = countDuplicatesOfDifferentGames;
                            // The message shows the count computed above. The positive button
                            // rebuilds the list with the other pick, but each group still loses n
                            // minus one plays, so the count matches either way.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_remove_duplicate_plays_title)
                                    .setMessage(String.format(getString(R.string.there_are_x_duplicate_plays_that_can_removed), playsToDelete.size()))
                                    .setPositiveButton(R.string.alert_remove_newest_duplicate_plays_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Clears the shared list and refills it, keeping per
                                            // group the play with the earliest modification time.
                                            // A candidate replaces the pick only when strictly
                                            // earlier, so ties keep the first list entry. Example:
                                            // 10:00, 12:00 and 11:00 keep the 10:00 play.
                                            playsToDelete.clear();
                                            for (List<Play> duplicateList: listOfDuplicates) {
                                                // Loop through each set of duplicates and find the modification date
                                                Play newestPlay = null;
                                                for (Play play: duplicateList) {
                                                    if (newestPlay == null || newestPlay.getModificationDateTime().after(play.getModificationDateTime())) {
                                                        newestPlay = play;
                                                    }
                                                }
                                                // Keep the earliest modified play, the rest to mark for removal:
                                                for (Play play: duplicateList) {
                                                    if (play != newestPlay) {
                                                        playsToDelete.add(play);
                                                    }
                                                }
                                            }

                                            // The success alert is shown only once the handler
                                            // reports completed. update returns false on every
                                            // call.
                                            AppUtils.doDeletePlays(getActivity(), playsToDelete, false, new ArrayList<>(), new AppUtils.DeletePlaysHandler() {
                                                @Override
                                                public boolean update(final boolean completed, int countPlaysDeleted, boolean success) {
                                                    if (completed) {
                                                        AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_plays_title), getString(R.string.the_plays_were_removed), getString(R.string.alert_OK),
                                                                new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                // After the success alert is dismissed, a second
                                                                // alert appears if any plays shared a BGG id without
                                                                // sharing the game and day.
                                                                if (finalCountDuplicatesOfDifferentGames > 0) {
                                                                    // Other duplicates found:
                                                                    AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_plays_title), getString(R.string.alert_invalid_duplicates_found), getString(R.string.alert_OK), null);
                                                                }
                                                            }
                                                        });
                                                    }
                                                    return false;
                                                }
                                            });

                                        }
                                    })
                                    .setNeutralButton(R.string.alert_remove_oldest_duplicate_plays_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Deletes the list built before the dialog opened,
                                            // which keeps the latest-modified play of each group.
                                            // The alerts that follow match the positive button's.
                                            AppUtils.doDeletePlays(getActivity(), playsToDelete, false, new ArrayList<>(), new AppUtils.DeletePlaysHandler() {
                                                @Override
                                                public boolean update(final boolean completed, int countPlaysDeleted, boolean success) {
                                                    if (completed) {
                                                        AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_plays_title), getString(R.string.the_plays_were_removed), getString(R.string.alert_OK),
                                                                new DialogInterface.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss(DialogInterface dialog) {
                                                                        if (finalCountDuplicatesOfDifferentGames > 0) {
                                                                            // Other duplicates found:
                                                                            AppUtils.displayAlert(getActivity(), getString(R.string.alert_remove_duplicate_plays_title), getString(R.string.alert_invalid_duplicates_found), getString(R.string.alert_OK), null);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                    return false;
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_cancel_button, null)
                                    .create()
                                    .show();
                        }

                    }
                })
                .setNegativeButton(R.string.alert_cancel_button, null)
                .create()
                .show();
    }

    /**
     * After confirmation, clears the stored BGG properties through the data loader, then sets the
     * bggPropertiesReset preference to true and shows a done dialog. The preference is written
     * only after the delete call returns.
     */
    private void resetBggProperties() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_reset_bgg_properties_title)
                .setMessage(R.string.alert_reset_bgg_properties_text)
                .setPositiveButton(R.string.reset_button, (dialog, which) -> {

                    // Reset properties:
                    AppUtils.getDataLoader(getActivity()).deleteBggProperties();
                    AppUtils.setSharedPreferenceBool(getActivity(), "bggPropertiesReset", true);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_reset_bgg_properties_title)
                            .setMessage(R.string.alert_reset_bgg_properties_done)
                            .setPositiveButton(R.string.alert_OK, null)
                            .create()
                            .show();

                })
                .setNegativeButton(R.string.alert_cancel_button, null)
                .create()
                .show();
    }

    /**
     * Reports the settings entry as this screen's navigation drawer item.
     */
    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    /**
     * Inflates the layout and wires every row in one pass. This covers all help pages (their HTML
     * is generated here on each view creation), version info, the visibility of the banner-reset
     * row, contact links and the maintenance actions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings_help, container, false);

        // Each help row passes a title, an asset file name and freshly built HTML. Only the
        // insights row passes true for forceDisableDarkMode.
        addOnClickToHtmlViewer(rootView.findViewById(R.id.helpAbout), getString(R.string.help_about_board_game_stats), "help-about.html", helpHtmlAbout(), false);
        addOnClickToHtmlViewer(rootView.findViewById(R.id.helpBasics), getString(R.string.help_setting_up_the_basics), "help-basic.html", helpHtmlBasics(), false);
        addOnClickToHtmlViewer(rootView.findViewById(R.id.helpAdding), getString(R.string.help_adding_a_play), "help-addplay.html", helpHtmlAddPlay(), false);
        addOnClickToHtmlViewer(rootView.findViewById(R.id.helpTeams), getString(R.string.help_using_teams), "help-usingteams.html", helpHtmlUsingTeams(), false);
        // The dark asset name is chosen only when dark mode is on and the API level is 30 or
        // higher, the same test helpHtmlInsights applies to its own styling.
        addOnClickToHtmlViewer(rootView.findViewById(R.id.helpInsights), getString(R.string.help_insights), AppUtils.inDarkMode(getActivity()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? "help-insights-dark.html" : "help-insights.html", helpHtmlInsights(getActivity()), true);
        addOnClickToHtmlViewer(rootView.findViewById(R.id.helpExpansions), getString(R.string.help_expansion_logging), "help-expansions.html", helpHtmlExpansions(), false);

        // Opens the version history as a pushed screen.
        rootView.findViewById(R.id.versionHistory).setOnClickListener((v) -> {
            pushViewController(VersionHistoryFragment.newInstance(), true, true, false, null, false);
        });

        View resetDidYouKnowsSeparator = rootView.findViewById(R.id.resetDidYouKnowsSeparator);
        View resetDidYouKnows = rootView.findViewById(R.id.resetDidYouKnows);

        // A missing preference yields the empty default set, which counts as no tips hidden.
        Set<String> hiddenDidYouKnows = AppUtils.getSharedPreferences(getActivity()).getStringSet("DidYouKnowsHidden", new HashSet<String>());
        // Both dates default to 0; any value above 0 counts as something to reset.
        long hidePromotionBarDate = AppUtils.getSharedPreferenceLong(getActivity(), "hideTaggingPromotionBarDate", 0);
        long hideFilterPromotionBarDate = AppUtils.getSharedPreferenceLong(getActivity(), "hideTaggingFilterPromotionBarDate", 0);
        boolean hideNotificationsBanner = AppUtils.getSharedPreferenceBool(getActivity(), "hideEnableNotificationsBanner", false);
        // The same six year flags are read here and cleared in the click handler below. Adding a
        // year means changing both lists, or that year's flag would be ignored by one of them.
        boolean closedYearStatsBanner = AppUtils.getSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2024", false)
                || AppUtils.getSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2025", false)
                || AppUtils.getSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2026", false)
                || AppUtils.getSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2027", false)
                || AppUtils.getSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2028", false)
                || AppUtils.getSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2029", false);


        // The reset row is hidden only when every tracked preference is at its default: both dates
        // at or below 0, an empty set and all flags false. Any single non-default value shows it.
        if (hidePromotionBarDate <= 0 && hideFilterPromotionBarDate <= 0 && hiddenDidYouKnows.isEmpty() && hideNotificationsBanner != true && closedYearStatsBanner != true) {
            resetDidYouKnowsSeparator.setVisibility(View.GONE);
            resetDidYouKnows.setVisibility(View.GONE);
        } else {
            resetDidYouKnowsSeparator.setVisibility(View.VISIBLE);
            resetDidYouKnows.setVisibility(View.VISIBLE);
            resetDidYouKnows.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Writes a new empty set rather than removing the key. The row is hidden at
                    // once without rechecking the other preferences, because this same handler
                    // resets all of them.
                    AppUtils.getSharedPreferences(getActivity()).edit().putStringSet("DidYouKnowsHidden", new HashSet<String>()).apply();
                    resetDidYouKnowsSeparator.setVisibility(View.GONE);
                    resetDidYouKnows.setVisibility(View.GONE);

                    AppUtils.setSharedPreferenceLong(getActivity(), "hideTaggingPromotionBarDate", 0);
                    AppUtils.setSharedPreferenceLong(getActivity(), "hideTaggingFilterPromotionBarDate", 0);
                    AppUtils.setSharedPreferenceBool(getActivity(), "hideEnableNotificationsBanner", false);

                    AppUtils.setSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2024", false);
                    AppUtils.setSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2025", false);
                    AppUtils.setSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2026", false);
                    AppUtils.setSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2027", false);
                    AppUtils.setSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2028", false);
                    AppUtils.setSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor2029", false);
                }
            });

        }

        // Load version information:
        PackageInfo pInfo = null;
        // The casts assume these layout ids are a TextView and a Button.
        TextView versionInfoView = (TextView)rootView.findViewById(R.id.versionInfoView);
        Button copyVersionInfoButton = (Button)rootView.findViewById(R.id.copyVersionInfoButton);

        try {
            // Looks up this app's own package. On failure both version views are hidden and pInfo
            // stays null, which also leaves the version out of the email subject.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionInfoView.setVisibility(View.GONE);
            copyVersionInfoButton.setVisibility(View.GONE);
        }
        // Final copy so the listeners below can capture the possibly null value.
        final PackageInfo finalPInfo = pInfo;
        if (finalPInfo != null) {
            // The version appears as vN (vC), where N is the version name and C the version code,
            // placed into the localized label.
            versionInfoView.setText(String.format(getString(R.string.boards_game_stats_version_x), String.format("v%1$s (v%2$d)", finalPInfo.versionName, finalPInfo.versionCode)));
            copyVersionInfoButton.setOnClickListener((v) -> {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("version", String.format("v%1$s (v%2$d)", finalPInfo.versionName, finalPInfo.versionCode));
                clipboard.setPrimaryClip(clip);
                // The button label switches to the copied message and stays that way until the
                // view is rebuilt.
                copyVersionInfoButton.setText(getString(R.string.copied_to_clipboard));
            });
        }

        rootView.findViewById(R.id.contactEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The subject gets a space, then vN (C), without the second v used in the
                // on-screen text.
                String emailSubject = getString(R.string.contact_email_default_subject_android);
                if (finalPInfo != null) {
                    emailSubject += String.format(" v%1$s (%2$d)", finalPInfo.versionName, finalPInfo.versionCode);
                }

                // The subject goes both into the mailto query and into EXTRA_SUBJECT.
                // ACTION_SENDTO with a mailto URI offers only apps that handle mailto, wrapped in
                // a chooser with a localized title.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_email_address_address) + "?subject=" + emailSubject));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_email_chooser_title)));
            }
        });

        rootView.findViewById(R.id.contactTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try
                {
                    // getPackageInfo throws NameNotFoundException when the native app is absent,
                    // and the catch then picks the web address instead. startActivity sits after
                    // the try, so either intent is started by the same call.
                    getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=SampleProduct"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                catch (Exception e)
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/SampleProduct"));
                }
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.contactMastodon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the profile address in whatever app handles it, in a new task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mastodon.example/@sampleproduct"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.contactBluesky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same pattern as the previous row: a view intent on a fixed profile address,
                // started in a new task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bsky.app/profile/sampleproduct.example"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.contactFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the package probe and the app-link start are inside the try, so if either
                // throws, the web page is opened instead.
                try {
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleProduct"));
                    startActivity(intent);
                }
            }
        });

        rootView.findViewById(R.id.contactGuild).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // When no app can view the address, startActivity throws
                    // ActivityNotFoundException and a long Snackbar asks for a browser. The
                    // message is fixed English text, not a resource.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://boardgamegeek.com/guild/view/00000"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Snackbar.make(v, "No application can handle this request."
                            + "\nPlease install a web browser.",  Snackbar.LENGTH_LONG).show();
                }
            }
        });

        rootView.findViewById(R.id.contactWebsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same fallback as the previous row: a Snackbar when no app can handle the
                    // address.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/SampleChannel/"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Snackbar.make(v, "No application can handle this request."
                            + "\nPlease install a web browser.",  Snackbar.LENGTH_LONG).show();
                }
            }
        });

        rootView.findViewById(R.id.checkFaqText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the support page with the same Snackbar fallback when no app can view
                    // it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampleproduct.example/support"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Snackbar.make(v, "No application can handle this request."
                            + "\nPlease install a web browser.",  Snackbar.LENGTH_LONG).show();
                }
            }
        });

        rootView.findViewById(R.id.maintenanceRemoveDuplicatePlays).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens its own confirmation dialog first; nothing is deleted on this tap alone.
                removeDuplicatePlays();
            }
        });

        rootView.findViewById(R.id.maintenanceRemoveDuplicateGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Likewise starts with a confirmation before any scan runs.
                removeDuplicateGames();
            }
        });

        rootView.findViewById(R.id.maintenanceResetBggProperties).setOnClickListener((v) -> {
            // Also asks for confirmation before clearing anything.
            resetBggProperties();
        });

        rootView.findViewById(R.id.maintenanceLastPlaysQuery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the text held in AppUtils.debugLastQuery with a copy button. The listener
                // copies debugLastQuery when the alert is dismissed, reading the field again at
                // that moment.
                AppUtils.displayAlert(getActivity(), "Last Plays query", AppUtils.debugLastQuery, "Copy to clipboard", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Query", AppUtils.debugLastQuery);
                        clipboard.setPrimaryClip(clip);
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Sets the activity title each time the fragment resumes, not only when the view is
        // created.
        super.onResume();

        Activity activity = getActivity();
        activity.setTitle(getString(R.string.title_activity_settings_help_about));
    }

}
