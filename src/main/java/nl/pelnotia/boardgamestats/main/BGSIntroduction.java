/*
 * Decides on each launch what welcome or what's-new content to show. It splits the stored
 * previous-launch version code and the installed one into major, minor, patch and build parts and
 * compares them. The result opens a paged intro screen in PopupActivity, a dialog of release notes
 * built from the per-minor and per-patch note maps, or a one-time language notice. It also runs
 * the get-started flow: a new-or-returning-user dialog that leads to BGG login, cloud sync or
 * import settings. The static getStartedButtonShowsSettingsNamed is shared state: showUpdate35
 * sets it, and three methods change behaviour while it is set.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;

/**
 * Class to handle determining if to show introduction popups, and logic of those popups.
 */
public class BGSIntroduction {
    /**
     * Preference key holding the version code seen on the previous launch. doIntroduction reads it
     * and then at once overwrites it with the installed code, so each version is announced at most
     * once. An absent value reads as 0, which is treated as a first install.
     */
    private final static String PREF_LAST_APP_VERSION_CODE = "lastAppVersionCode";
    /**
     * Preference key for the version code of the first recorded launch, written only in the
     * first-install branch of doIntroduction. doGetStartedNew compares it against 3000001. Because
     * a missing value reads as 0, installs that never stored it fall on the "below" side of that
     * test.
     */
    public final static String PREF_FIRST_APP_VERSION_CODE = "firstAppVersionCode";
    /**
     * Preference key set to true only when a returning user who is unsure where their data is
     * picks the cloud sync or the BGG option in guideReturningUser's second dialog. Nothing in
     * this class reads it back.
     */
    public final static String PREF_LOOKING_FOR_MY_DATA = "lookingForMyData";
    /**
     * Shared static state, null until showUpdate35 sets it to "Tagging". Nothing in this class
     * resets it, so for the rest of the process closeButtonLabel returns the close label,
     * showGetStartedButton returns true, and doGetStarted opens the purchase screen instead of the
     * new-user dialog.
     */
    private static String getStartedButtonShowsSettingsNamed = null;

    /**
     * Shows a notice about language options at most once. It returns early when the flag is
     * already set, or when the active locale's language_name resource reads "English", and it
     * marks the flag only after the dialog is dismissed. It is reached from the update dialog's
     * positive button and from doIntroduction when no version part increased.
     */
    private static void displayLanguageMessage(final Activity activity) {
        if (AppUtils.getSharedPreferenceBool(activity, "explainedNewLanguageOptions", false)) return;
        // Compares a localized resource string, so the outcome depends only on which localized
        // resources are active, not on any stored preference.
        if ("English".equals(activity.getString(R.string.language_name))) return;

        // The two texts are joined into one message with an empty line between them.
        String message = activity.getString(R.string.alert_new_language_text1) + "\n\n";
        message += activity.getString(R.string.alert_new_language_text2);

        AppUtils.displayAlert(activity, activity.getString(R.string.alert_new_language_title), message,
                activity.getString(R.string.alert_OK), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The flag is written from the dismiss listener. If the process ends while
                        // the notice is still on screen, the flag stays false and the notice
                        // returns on a later launch that reaches this method.
                        AppUtils.setSharedPreferenceBool(activity, "explainedNewLanguageOptions", true);
                    }
                });
    }

    /**
     * Shows a popup with the given update notes.
     */
    private static void displayUpdateMessages(final Activity activity, List<String> lastShownUpdateVersions, String currentVersion, boolean showTipJarButton) {
        // An empty list shows nothing at all, and the language notice chained to the positive
        // button is then skipped as well. Items become dialog text by these rules: "" adds a blank
        // line, a leading "." drops the whole item, a leading "#" is stripped and the rest is
        // shown without the list marker, and anything else gets the marker. Each shown item starts
        // with its own newline. Example: "#Other updates:" followed by "Visual improvements."
        // renders as "\nOther updates:\n" plus the marker and "Visual improvements.".
        if (lastShownUpdateVersions.size() > 0) {
            // The header formats currentVersion into the version-updated string. For build-only
            // updates the caller passes the version name with the numeric code in parentheses, so
            // the code shows here too.
            StringBuilder alertMessage = new StringBuilder(String.format(activity.getString(R.string.board_game_stats_is_updated_to_version_x), currentVersion));
            alertMessage.append(". ").append(activity.getString(R.string.new_in_this_version_label)).append("\n");
            for (String updateMessage : lastShownUpdateVersions) {
                // An empty string becomes a line break only. A lone "#" ends up the same, because
                // stripping the "#" leaves an empty string after the newline.
                if (updateMessage.length() == 0) {
                    alertMessage.append("\n");
                } else if (updateMessage.startsWith(".")) {
                    // Skip
                } else if (updateMessage.startsWith("#")) {
                    // substring(1) removes only the first character. For example, "#Other
                    // updates:" shows as "Other updates:" with no marker, and "##x" would still
                    // show one "#".
                    alertMessage.append("\n").append(updateMessage.substring(1));
                } else {
                    // Any item that is neither empty nor starts with "." or "#" gets the marker,
                    // including items that begin with an escaped symbol.
                    alertMessage.append("\n").append("\u2022 ").append(updateMessage);
                }
            }
            // This closing hint is a fixed English literal, not a resource. It appears
            // untranslated in every locale, after one blank line.
            alertMessage.append("\n\nView the full version history in\nSettings > Help, About and Contact");

            // Only the positive button chains to the language notice. Leaving the dialog any other
            // way, including through the tip jar button, skips that notice for this launch.
            androidx.appcompat.app.AlertDialog.Builder updateDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle(R.string.app_updated_title)
                    .setMessage(alertMessage)
                    .setPositiveButton(R.string.alert_enjoy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The notice opens only after the notes are acknowledged, so the two
                            // dialogs do not stack.
                            displayLanguageMessage(activity);
                        }
                    });

            // Only the minor-update path of doIntroduction passes true. Patch and build updates
            // show the dialog without this button.
            if (showTipJarButton) {
                updateDialog.setNeutralButton(R.string.settings_title_tip_jar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The tip jar screen is started from the activity that owns the dialog.
                        // The dialog itself closes on the button press, as AlertDialog buttons do
                        // by default.
                        Intent intent = new Intent(activity, SettingsTipJarActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }

            updateDialog.create().show();
        }
    }

    /**
     * Picks the label resource for the intro screen's close button. While the "Tagging" marker is
     * set, it is always the close label. Otherwise it is the "later" label when
     * showGetStartedButton offers a get-started button, meaning no BGG user is logged in or
     * collection sync is off, and the close label when both are in place.
     */
    public static int closeButtonLabel(Activity activity) {
        if (getStartedButtonShowsSettingsNamed != null) {
            return R.string.intro_close_button;
        } else if (showGetStartedButton(activity)) {
            return R.string.intro_later_button;
        } else {
            return R.string.intro_close_button;
        }
    }

    /**
     * Handles the get-started action. With the "Tagging" marker set, it opens IAPActivity on the
     * POWER_EXPANSION fragment as a popup and finishes the current screen. Otherwise it asks
     * whether the user is new and routes to doGetStartedNew or guideReturningUser. The null check
     * comes first because equals is called on the field itself.
     */
    public static void doGetStarted(Activity activity) {
        if (getStartedButtonShowsSettingsNamed != null && getStartedButtonShowsSettingsNamed.equals("Tagging")) {
            // Show the Tagging in-app purchase window.
            Intent intent = new Intent(activity, IAPActivity.class);
            // These extras tell IAPActivity which fragment to show and that it runs as a popup.
            // The keys and the enum value must match what that screen reads.
            Bundle args = new Bundle();
            args.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
            args.putBoolean("isIapPopup", true);
            intent.putExtras(args);
            activity.startActivity(intent);

            // Finishing after startActivity takes the intro screen off the back stack, so backing
            // out of the purchase screen does not return to it.
            activity.finish();  // Close current screen.

            // Returning here keeps the new-user dialog from opening on a screen that is already
            // finishing.
            return;
        }

        // Both buttons only dispatch. Each next step builds its own dialogs on the same activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_welcome_to_board_game_stats)
                .setMessage(R.string.alert_are_you_new_to_bgstats_text)
                .setPositiveButton(R.string.alert_im_a_new_user_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doGetStartedNew(activity);
                    }
                })
                .setNegativeButton(R.string.intro_returning_user_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        guideReturningUser(activity);
                    }
                });
        builder.create().show();
    }

    /**
     * Continues the new-user path in two cases. If the first recorded version code is below
     * 3000001 (including 0 when it was never recorded), or a BGG user is already logged in, it
     * runs a login attempt and then offers to turn on collection sync. Everyone else is asked
     * whether to import from BGG. Each final button finishes the calling activity, after starting
     * any settings screen from the main activity.
     */
    private static void doGetStartedNew(final Activity activity) {
        // Example: a first version code of 3000000 passes because 3000000 < 3000001. A code of
        // 3000001 or higher takes this branch only when getLoggedInUser returns a user.
        if (AppUtils.getSharedPreferenceInt(activity, BGSIntroduction.PREF_FIRST_APP_VERSION_CODE, 0) < 3000001
                || AppUtils.getBggAuthorizer().getLoggedInUser() != null) {
            // First installed before 3.0.0.1, or already logged in to BGG.
            AppUtils.getBggAuthorizer().doLogin(activity, false, new BGGAuthorizer.BGGLoginResultHandler() {
                @Override
                public void handleResult(String loginName, BGGAuthorizer.BGGAuthorizationStatus status) {
                    // Any status other than LoggedIn, failure included, keeps the generic
                    // collection sync text. Only a confirmed login switches to the logged-in
                    // wording.
                    int collectionSyncText = R.string.alert_setup_collection_sync_text;
                    if (status == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                        collectionSyncText = R.string.alert_setup_collection_sync_logged_in_text;
                    }
                    // If the captured activity is null, the main activity from AppUtils is used
                    // instead. If neither is available, or the chosen one is finishing, no dialog
                    // is shown and the flow ends quietly.
                    Activity currentActivity = activity;
                    if (currentActivity == null) {
                        currentActivity = AppUtils.getMainActivity();
                    }
                    if (currentActivity == null || currentActivity.isFinishing()) return;
                    // A final copy is needed because currentActivity is reassigned above, and the
                    // anonymous listeners below can only capture effectively final locals.
                    final Activity lActivity = currentActivity;
                    new androidx.appcompat.app.AlertDialog.Builder(currentActivity)
                            .setTitle(R.string.alert_setup_collection_sync_title)
                            .setMessage(collectionSyncText)
                            .setPositiveButton(R.string.enable_collection_sync_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the BGG settings screen with login and collection
                                    // sync enabled on load, then finishes the original activity.
                                    // The null check is needed because lActivity may be the
                                    // main-activity fallback while activity is null.
                                    startBggLogin(lActivity, true);
                                    if (activity != null) activity.finish();
                                }
                            })
                            .setNegativeButton(R.string.alert_dont_setup_now_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining shows a follow-up that points to the settings.
                                    // Only its OK button finishes the original activity, so
                                    // dismissing it any other way leaves that screen open.
                                    new AlertDialog.Builder(lActivity)
                                            .setTitle(R.string.alert_setup_collection_sync_title)
                                            .setMessage(R.string.alert_collection_sync_not_setup_set_in_settings_text)
                                            .setNegativeButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (activity != null) activity.finish();
                                                }
                                            })
                                            .create().show();
                                }
                            })
                            .create().show();
                }
            });
        } else {
            // Reached for installs first recorded at 3000001 or later that have no BGG user logged
            // in. It asks a yes/no question about importing existing data from BGG.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_importing_data_title)
                    .setMessage(R.string.alert_importing_data_text)
                    .setPositiveButton(R.string.alert_yes_import_from_bgg_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts BGG login without enabling collection sync, then finishes
                            // this screen. startBggLogin launches the settings screen from the
                            // main activity rather than from this one.
                            startBggLogin(activity, false);
                            activity.finish();
                        }
                    })
                    .setNegativeButton(R.string.alert_no_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Saying no leads to a closing hint. Only its button finishes the
                            // activity.
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.alert_enjoy_the_app_title)
                                    .setMessage(R.string.if_you_want_to_find_out_more_later_see_settings)
                                    .setNegativeButton(R.string.alert_enjoy, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    })
                                    .create().show();
                        }
                    }).create().show();
        }
    }

    /**
     * Runs the launch-time version check. It reads and replaces the stored previous code, splits
     * both codes into parts, and walks an if/else chain in which the first match wins. The order
     * is: first install; major update (pages chosen by new major 6, 5 or 4, otherwise the 3.0
     * pages); arrivals at specific minors with their own pages; generic minor, patch and build
     * notes; else the language notice. A one-time preference migration runs afterwards, whichever
     * branch was taken.
     */
    static void doIntroduction(Activity activity) {
        PackageInfo pInfo;
        try {
            // If the package lookup fails, the method returns before any preference is read or
            // written. Nothing is shown and the stored previous code stays unchanged.
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The integer code carries the version parts as decimal fields. The name is used only for
        // display in the notes dialog header.
        final int appVersionCode = pInfo.versionCode;
        final String appVersionName = pInfo.versionName;

        // The read must come before the write. The old value drives every decision below, and the
        // new value is stored at once, before any popup appears, so a popup that is interrupted or
        // dismissed is not shown again on the next launch.
        int lastAppVersionCode = AppUtils.getSharedPreferenceInt(activity, PREF_LAST_APP_VERSION_CODE, 0);
        AppUtils.setSharedPreferenceInt(activity, PREF_LAST_APP_VERSION_CODE, appVersionCode);

        int lastUpdateMajorV = 0, lastUpdateMinorV = 0, lastUpdatePatchV = 0, lastUpdateBuildV = 0;
        // Any previous code below 3000000, including 0 for a first install, is treated as
        // 2.11.10.1. Coming from such a code, a new major of 3 or more always counts as a major
        // update; a first install is caught earlier by its own branch.
        if (lastAppVersionCode < 3000000) {
            lastUpdateMajorV = 2;
            lastUpdateMinorV = 11;
            lastUpdatePatchV = 10;
            lastUpdateBuildV = 1;
        } else {
            // 3.0.0.0 or later.
            lastUpdateMajorV = lastAppVersionCode / 1000000;
            // Codes are laid out as major*1000000 + minor*10000 + patch*100 + build, so minor,
            // patch and build must each stay below 100. Example: 3150100 gives major 3, remainder
            // 150100, minor 15, remainder 100, patch 1 and build 0, that is 3.15.1.0.
            int versionCode2 = lastAppVersionCode - lastUpdateMajorV * 1000000;
            lastUpdateMinorV = versionCode2 / 10000;
            int versionCode3 = versionCode2 - lastUpdateMinorV * 10000;
            lastUpdatePatchV = versionCode3 / 100;
            lastUpdateBuildV = versionCode3 - lastUpdatePatchV * 100;
        }

        int majorV, minorV, patchV, buildV;
        // The installed code is split the same way. For example, 6120200 gives 6, 12, 2 and 0.
        majorV = appVersionCode / 1000000;
        int versionCode2 = appVersionCode - majorV * 1000000;
        minorV = versionCode2 / 10000;
        int versionCode3 = versionCode2 - minorV * 10000;
        patchV = versionCode3 / 100;
        buildV = versionCode3 - patchV * 100;

        // Each flag compares one part only and ignores the higher parts, which is why the chain
        // tests them from major down. Example: going from 4.6.14 to 5.0.1 gives patchUpdate false
        // (1 is not above 14) but majorUpdate true, and the major branch is reached first. An
        // unchanged code leaves all four flags false.
        boolean lastAppVersionIsZero = (lastAppVersionCode == 0);
        boolean majorUpdate = (majorV > lastUpdateMajorV);
        boolean minorUpdate = (minorV > lastUpdateMinorV);
        boolean patchUpdate = (patchV > lastUpdatePatchV);
        boolean buildUpdate = (buildV > lastUpdateBuildV);

        // A stored code of 0 means no previous launch was recorded. This branch shows the welcome
        // pages instead of any notes, and since the new code is already saved, it runs only once
        // per install.
        if (lastAppVersionIsZero) {
            // Show introduction
            AppUtils.setSharedPreferenceInt(activity, PREF_FIRST_APP_VERSION_CODE, appVersionCode);
            // Presets one-time flags for a fresh install. In this class,
            // explainedNewLanguageOptions keeps displayLanguageMessage silent, and EnableRatings
            // adds the rating lines to the 5.4 and 5.3.4 notes; the other keys are read elsewhere.
            AppUtils.setSharedPreferenceBool(activity, "ToldDeepStatsNowReducedInPrice", true);
            AppUtils.setSharedPreferenceBool(activity, "explainedNewLanguageOptions", true);
            AppUtils.setSharedPreferenceBool(activity, "AskedForTipOnScoreSheetScreen", true);
            AppUtils.setSharedPreferenceBool(activity, "EnableRatings", true);
            AppUtils.setSharedPreferenceBool(activity, "ratingUpdateConfirmed", true);
            showAppIntroduction(activity);
        } else if (majorUpdate) {
            // Large/new features for user. Show features with carousel
            if (majorV == 6)
                showUpdate60(activity);
            else if (majorV == 5)
                showUpdate50(activity);
            else if (majorV == 4)
                showUpdate40(activity);
            else
                showUpdate30(activity);
        } else if (minorUpdate && majorV == 3 && minorV == 5) {
            // Arriving at 3.5 from a lower minor shows its own pages, and showUpdate35 also sets
            // the "Tagging" marker. If the major changed as well, the major branch above wins
            // instead.
            showUpdate35(activity);
        } else if (patchUpdate && majorV == 3 && minorV == 5 && patchV > 13) {
            // A patch step within 3.5 to a patch above 13, for example 3.5.13 to 3.5.14, shows the
            // 3.6 pages. A step such as 3.5.10 to 3.5.12 falls through to the patch notes.
            showUpdate36(activity);
        } else if (minorUpdate && majorV == 3 && minorV == 6) {
            // Any arrival at 3.6 from a lower minor shows the same 3.6 pages, including one from
            // 3.5.14. Later 3.6 patches use the patch notes.
            showUpdate36(activity);
        } else if (minorUpdate && majorV == 4 && minorV == 2) {
            // Like the cases around it, this needs minorUpdate, so it fires only on the step into
            // that minor. Later patches of the same minor go to the patch notes map.
            showUpdate42(activity);
        } else if (minorUpdate && majorV == 5 && minorV == 8) {
            // Arriving at 5.8 opens the personal ratings popup instead of intro pages, so the 5.8
            // minor notes are not shown for that arrival.
            showPersonalRatingsUpdate(activity);
        } else if (minorUpdate && majorV == 6 && minorV == 4) {
            // 6.4 and 6.5 each have a single-page screen. A jump over them, for example 6.3 to
            // 6.6, takes the generic minor path, which has no "6.4" or "6.5" notes, so neither
            // page nor notes appear for them then.
            showUpdate64(activity);
        } else if (minorUpdate && majorV == 6 && minorV == 5) {
            showUpdate65(activity);
        }
        // Small feature added for user.
        else if (minorUpdate) {
            // Generic minor update: gathers the notes for every minor above the previous one, up
            // to and including the current one, newest first.
            final HashMap<String, List<String>> allMinorUpdatesItems = minorUpdatesList(activity);
            List<String> lastShownUpdateItems = new ArrayList<>();
            // Counting down puts the current minor's notes first and without a prefix. Example:
            // 6.9 to 6.11 visits 11 then 10, giving the "6.11" lines followed by lines prefixed
            // "[6.10] ".
            for (int m = minorV; m >= lastUpdateMinorV + 1; m--) {
                // %d formatting yields keys like "3.10", distinct from "3.1", so map keys must be
                // written the same way, without zero padding.
                String mScreen = String.format("%1$d.%2$d", majorV, m);
                if (allMinorUpdatesItems.containsKey(mScreen)) {
                    // Only the first version that actually added lines goes without a prefix. A
                    // version with no key, or with an empty list, adds nothing, so the next one
                    // found still counts as first.
                    String prefix = lastShownUpdateItems.size() == 0 ? "" : String.format("[%1$s] ", mScreen);
                    for (String panel : allMinorUpdatesItems.get(mScreen)) {
                        lastShownUpdateItems.add(String.format("%1$s%2$s", prefix, panel));
                    }
                }
            }
            // Passing true adds the tip jar button; this is the only caller that does.
            displayUpdateMessages(activity, lastShownUpdateItems, appVersionName, true);
        }
        // Minor (bug)fix for user / Localization update.
        else if (patchUpdate) {
            // Patch path: gathers notes the same way as the minor path, keyed "major.minor.patch"
            // and limited to patches of the current minor above the previous patch.
            final HashMap<String, List<String>> allPatchUpdatesItems = patchUpdatesList(activity);
            List<String> lastShownUpdateItems = new ArrayList<>();
            // Example: 3.24.5 to 3.24.8 visits 8, 7 and 6, giving the "3.24.8" lines without a
            // prefix, then lines prefixed "[3.24.7] " and "[3.24.6] ".
            for (int p = patchV; p >= lastUpdatePatchV + 1; p--) {
                String mScreen = String.format("%1$d.%2$d.%3$d", majorV, minorV, p);
                if (allPatchUpdatesItems.containsKey(mScreen)) {
                    String prefix = lastShownUpdateItems.size() == 0 ? "" : String.format("[%1$s] ", mScreen);
                    for (String panel : allPatchUpdatesItems.get(mScreen)) {
                        lastShownUpdateItems.add(String.format("%1$s%2$s", prefix, panel));
                    }
                }
            }
            // Passing false means no tip jar button for patch notes.
            displayUpdateMessages(activity, lastShownUpdateItems, appVersionName, false);
        }
        // Only the build number increased.
        else if (buildUpdate) {
            // Build-only updates show this one fixed English line. Arrays.asList is enough here
            // because the list is only read.
            List<String> lastShownUpdateItems = Arrays.asList("Localization updates.");
            if (majorV == 3 && minorV == 0 && patchV == 0 && buildV == 23) {
                AppUtils.displayAlert(activity, "Beta has ended",
                        "Thank you so much for participating in the beta!\n" +
                        "\n" +
                        "The beta has now ended. Please install the latest version from the Play store. You don't need to delete this version first.", "OK", null);
            } else {
                // The header shows the version name followed by the numeric code in parentheses,
                // e.g. the name plus " (3000022)".
                displayUpdateMessages(activity, lastShownUpdateItems, appVersionName + " (" + appVersionCode + ")", false);
            }
        // No newer version.
        } else {
            // Reached when no part increased, for example on a relaunch of the same version. Only
            // the one-time language notice can appear.
            displayLanguageMessage(activity);
        }

        // One-time migration for a previous code below 3150100, that is before 3.15.1.0. After
        // this launch the stored code is newer, so the block does not run again for that install.
        if (lastAppVersionCode < 3150100) {
            // Remove "InsightsShareButton" from DidYouKnowsHidden so it is shown again.
            Set<String> hidden = AppUtils.getSharedPreferences(activity).getStringSet("DidYouKnowsHidden", null);
            if (hidden != null && hidden.contains("InsightsShareButton")) {
                hidden = new HashSet<>(hidden);
                hidden.remove("InsightsShareButton");
                // apply writes to disk asynchronously, but the in-memory preferences see the
                // change at once.
                AppUtils.getSharedPreferences(activity).edit().putStringSet("DidYouKnowsHidden", hidden).apply();
            }
        }
    }

    /**
     * Shows the returning-user choices. buttonLabels and buttonClickHandlers are matched by
     * position, so adding, removing or reordering an option must change both arrays together. Each
     * option ends by finishing the activity, directly, through startCloudLogin, or after a
     * follow-up dialog; the "don't know" option first offers a second choice.
     */
    public static void guideReturningUser(final Activity activity) {
        final String[] buttonLabels = {
                activity.getString(R.string.alert_i_use_cloud_sync_button),
                activity.getString(R.string.alert_i_have_an_export_file_button),
                activity.getString(R.string.alert_i_backup_on_bgg_button),
                activity.getString(R.string.alert_i_dont_know_button),
                activity.getString(R.string.alert_no_button)
        };
        // These are View click listeners, not DialogInterface ones, because
        // displayMultiButtonAlert takes handlers of this type.
        OnClickListener[] buttonClickHandlers = new OnClickListener[] {
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // startCloudLogin finishes the activity itself, so this handler does not.
                        startCloudLogin(activity);
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The import screen is started from the main activity, with flags to show
                        // the import section and to start importing on load. Then this screen is
                        // finished.
                        MainActivity mainActivity = AppUtils.getMainActivity();
                        Intent i = new Intent(activity, SettingsActivity.class);
                        Bundle args = new Bundle();
                        args.putBoolean("argShowImport", true);
                        args.putBoolean("importOnLoad", true);
                        i.putExtras(args);
                        mainActivity.startActivity(i);

                        activity.finish();
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing false means collection sync is not switched on for users
                        // restoring from a BGG backup.
                        startBggLogin(activity, false);

                        activity.finish();
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A second choice for users unsure where their data is. Both options first
                        // set PREF_LOOKING_FOR_MY_DATA, then go to cloud sync or to BGG login.
                        AppUtils.displayMultiButtonAlert(activity, activity.getString(R.string.alert_where_is_my_data_title),
                                activity.getString(R.string.alert_where_is_my_data_text), new String[] {
                                        activity.getString(R.string.alert_try_cloud_sync_button),
                                        activity.getString(R.string.alert_try_boardgamegeek_button)
                                }, new OnClickListener[] {
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The flag is written before cloud login starts, so
                                                // it is stored even if authorization is abandoned.
                                                AppUtils.setSharedPreferenceBool(activity, PREF_LOOKING_FOR_MY_DATA, true);
                                                startCloudLogin(activity);
                                            }
                                        },
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AppUtils.setSharedPreferenceBool(activity, PREF_LOOKING_FOR_MY_DATA, true);
                                                // BGG login without collection sync, as in the main
                                                // list, followed by finishing this screen.
                                                startBggLogin(activity, false);

                                                activity.finish();
                                            }
                                        }
                                }, true, null, null);
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining every import path explains where to import later. Only this
                        // dialog's button finishes the activity.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.alert_no_import_title)
                                .setMessage(R.string.alert_no_import_text)
                                .setPositiveButton(R.string.alert_enjoy, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .create().show();
                    }
                }
        };
        // Shows the five options. Dialogs opened by the handlers appear on the same activity.
        AppUtils.displayMultiButtonAlert(activity, activity.getString(R.string.alert_returning_user_title), activity.getString(R.string.alert_returning_user_text),
                buttonLabels, buttonClickHandlers, false, null, null);
    }

    /**
     * Update notes per minor version, keyed by "major.minor".
     */
    public static HashMap<String, List<String>> minorUpdatesList(Activity activity) {
        // Builds a new map of release notes per minor version on each call, reading preferences
        // and string resources through the activity, so the conditional entries reflect the
        // settings at call time. Lines follow displayUpdateMessages' conventions: "#" for unmarked
        // lines, "." for hidden lines and "" for spacing. Some minors with their own intro pages,
        // such as 3.5, 3.6 and 4.2, have no key here.
        HashMap<String, List<String>> res = new HashMap<>();

        // Lines without "#" get the list marker even when they start with an escaped symbol, so
        // the first line shows the marker, the symbol and then the text.
        res.put("3.1", Arrays.asList("\uD83C\uDF1F Insights can now be filtered on a Custom period.", "🌟Added owned games play stats to Insights.", "Added option to reload game types from BGG in multiple-select.", "Reloading BGG collection details now loads version names correctly.", "Fixed issue with adding new game sticking to search screen", "Crashes fixed."));
        // Every line here gets the marker. Two of them begin with the escaped symbol, and the rest
        // are plain.
        res.put("3.2", Arrays.asList("\uD83C\uDF1F It's now possible to select multiple roles for a player.", "\uD83C\uDF1F A board/variant can now be chosen from previous entries, multiple can be selected.", "Improved coloring of full screen pie charts.", "Prevents duplicate file creation when adding photos.", "Fixes reported crashes and issues."));
        // All seven lines are marked. The leading symbol lines come first, so when this entry is
        // shown inside a longer jump, each of them carries the "[3.3] " prefix before the symbol.
        res.put("3.3", Arrays.asList("\uD83C\uDF1F View and edit played boards and variants for a Game.", "\uD83C\uDF1F With Deep Stats: Filter Game statistics on boards/variants.", "\uD83C\uDF1F  Deep Stats: Player count filter on Game screen now filters all data.", "\uD83C\uDF1F  Deep Stats: Added Role Sets tab on Game screen listing played role combinations.", "Challenges for a Game are now summarized, can be expanded for details.", "Reworked the Role and Board/variant selector screens.", "Other small improvements."));
        // All lines are marked, with no headings or spacing.
        res.put("3.4", Arrays.asList("\uD83C\uDF1F Challenges expansion update: Create a challenge using one of the templates.", "\uD83C\uDF1F Templates include Games from a specific year, Shelf of shame, Replay old favorites, and many more.", "Sort order of games in a challenge is now saved per-challenge.", "It's now possible to duplicate a Challenge.", "Previous Challenges are now grouped in a sublist.", "Fixed an issue with the custom games filter results.", "Interface and performance improvements."));
        // The line breaks in the source are formatting only. Each string is still one dialog line.
        res.put("3.7", Arrays.asList("\uD83C\uDF1F Added History chart on Insights.",
                "\uD83C\uDF1F Added Heat map to history chart (Deep Stats only).",
                "Bug fixes and small improvements."));
        // The lines after the first continue its sentence as marked items. Then "" adds a blank
        // line, and "#Other updates:" becomes an unmarked heading above the last three marked
        // lines.
        res.put("3.8", Arrays.asList("\uD83C\uDF1F Added 3x3 image sharing option on Insights, Games list and Challenge overview:",
                "3x3 shows top games from the list you're currently viewing,",
                "You can also select other sizes, set scaling and border sizes,",
                "Tap a game to replace it, or insert any other game(s),",
                "Share to any of your active sharing (social) services.",
                "",
                "#Other updates:",
                "Swipe on Insights to browse through years and months, swipe on Heat map to browse through years.",
                "BGG images are reloaded when going to Change Image on the Edit Game screen.",
                "Visual improvements and crashes fixed."));
        // The four lines starting with "#" show without markers, with the symbol as their first
        // character. Only the final line is marked.
        res.put("3.9", Arrays.asList("#\uD83C\uDF1F New Challenge: play a game every single day of the year.",
                "#\uD83C\uDF1F Added Cost per play to the Game overview screen.",
                "#\uD83C\uDF1F With Deep stats: also shows Cost per hour, player, and more.",
                "#\uD83C\uDF1F With Deep stats: optionally show and sort Cost per... in the Insights list.",
                "Improves heat map colors in dark mode."));
        // The key "3.10" is separate from "3.1"; formatting minor 10 with "%1$d.%2$d" produces
        // exactly this string.
        res.put("3.10", Arrays.asList("#\uD83C\uDF1F Board Game Stats is now also available in Dutch, French, German, Portuguese and Spanish.",
                "Choose your language at the bottom of the Settings.",
                "Please note: support is available in English only.",
                "New features may be only available in English at first.",
                "Added pinch-to-zoom and double-tap to zoom to the image viewer.",
                "Fixes issue with Expansions played as Base filter.",
                "Fixes issue with 3x3 sometimes not fitting on the screen.",
                "Fixes loading of all plays filtered by board/variant, expansion or base game.",
                "Fixes only/exactly filter when viewing plays of a player.",
                "Price paid calculation takes copies with a zero purchase price into account."));
        // The first heading is built from a localized resource, while the other lines stay
        // English. A bare "#" renders as one empty line.
        res.put("3.11", Arrays.asList("#\uD83C\uDF1F " + activity.getString(R.string.title_backup_check),
                "#Check your backup status in the Settings.",
                "#",
                "Plays and time chart now always display legend.",
                "Switching languages updates screens better.",
                "A game copy with status was always added to new games.",
                "Visual improvements."));
        // A bare "#" gives a blank line before the localized bug-fix heading, which is also
        // unmarked.
        res.put("3.12", Arrays.asList("#\uD83C\uDF1F " + activity.getString(R.string.update_new_game_randomizer_text),
                "#",
                "#" + activity.getString(R.string.update_dialog_bugfixes_header),
                "Visual improvements",
                "Fixed reported crashes."));
        // Two unmarked symbol lines, then a blank line and a localized heading above three marked
        // lines.
        res.put("3.13", Arrays.asList("#\uD83C\uDF1F You can now edit the board/variant for multiple plays at once using multiple-select.",
                "#\uD83C\uDF1F Added a random Start player selector for new plays.",
                "#",
                "#" + activity.getString(R.string.update_dialog_bugfixes_header),
                "Corrected stats for The Game when viewing combined game stats.",
                "Adds empty line between comments and board/variant in BGG play comments.",
                "The rounds in a play can be reset by clearing the field."));
        // The first four "#" lines form an unmarked paragraph, followed by a blank line and the
        // "Other updates:" heading.
        res.put("3.14", Arrays.asList("#\uD83C\uDF1F Support for marking players as 'Non-player'.",
                "#A Non-player does not count for the number of players of a play.",
                "#It can be an automa, bot, AI, explainer, dungeon master, etc.",
                "#It can be set for a single play, or on a player itself for all plays.",
                "#",
                "#Other updates:",
                "Tap the image of a randomly selected game to view the game details.",
                "Start-player randomizer distributes chance evenly over teams.",
                "Corrections in play-counts on Heatmap and Insights for expansion plays.",
                "3x3 shows random color and name for games without image.",
                "Fixes issue with negative advanced collection filter."));
        // Every line down to the heading is unmarked, so the translation notice reads as a
        // paragraph.
        res.put("3.15", Arrays.asList("#\uD83C\uDF1F Board Game Stats is now also available in Finnish, Italian and Ukrainian.",
                "#Many thanks to the translators!",
                "#Choose your language at the bottom of the Settings.",
                "#",
                "#Other updates:",
                "Corrected total player count for games on Insights (now excludes non-players).",
                "Other small improvements.",
                "Fixed reported crashes."));
        // The beta remark is unmarked, directly under the symbol line.
        res.put("3.16", Arrays.asList("#\uD83C\uDF1F Import online plays from Yucata and Board Game Arena.",
                "#This feature is currently in BETA, please report any issues.",
                "#",
                "#Other updates:",
                "Corrected games counted for a challenge based on order of play.",
                "Fixed 'Replace player' always selecting a player, even when cancelled.",
                "Fixed selecting played copy in multiple-select for games with multiple entries.",
                "Enabled autocorrect for Play comments field.",
                "Fixed repeating dialog about collection sync needing update.",
                "Visual improvements and reported crashes fixed."));
        // The four marked lines list options that belong to the unmarked first line.
        res.put("3.17", Arrays.asList("#\uD83C\uDF1F New options in 3x3 Sharing:",
                "Display rank, play count or play time as badge.",
                "Set scaling and position of zoomed image per game.",
                "Browse through pages of games.",
                "Saves display settings per game for next time.",
                "#",
                "#Other updates:",
                "Hides percentage of base games played when sharing Insights.",
                "BGA import: removed duration import for now as it's too unreliable.",
                "Reduces warnings when changing players after copying a play.",
                "Visual improvements."));
        // Three unmarked symbol lines, a blank line, the heading, then three marked lines.
        res.put("3.18", Arrays.asList("#\uD83C\uDF1F Games can now be sorted on first play date, acquisition date and purchase price.",
                "#\uD83C\uDF1F Sort ordering for Games, Players and Locations can now be reversed.",
                "#\uD83C\uDF1F Added button to 3x3 screen to copy descriptive text of the list, can be used as alt text during sharing.",
                "#",
                "#Other updates:",
                "Sorting by collection modification now sorts on last collection status modification.",
                "Fixed issue with importing plays from an export file that were imported from BGA.",
                "Improved 3x3's scale to fill - top and bottom."));
        // This entry starts with marked lines and puts its unmarked heading block near the end,
        // after a blank line.
        res.put("3.19", Arrays.asList(
                "Saves and shows date when a Tag is set for a Game, Player or Location.",
                "Adds username fields for Yucata and Board Game Arena in Player details.",
                "Filtering on player names also looks for all their usernames.",
                "Prevents duplicate expansion plays on BGG when editing comments.",
                "Fixes changing the target for a Record x plays Challenge.",
                "Visual improvements and crashes fixed.",
                "#",
                "#BGA and Yucata import improvements:",
                "Added Select All button to quickly re-import everything (ignored plays are still skipped).",
                "Players are also matched by their username, the username is saved with the player.",
                "Added Make Anonymous button to unmatched players on import screen.",
                "Players with BGA or Yucata plays get a corresponding tag.",
                "Yucata: comma-separated variants are imported separately.",
                "BGA: Added explanation on our website how to work with a Facebook/Google login.",
                "Adjusted scoring for CuBirds (Yucata) and Burgle Bros. (BGA)."));
        // All five lines are marked, with no heading.
        res.put("3.20", Arrays.asList(
                "Added status bar and settings menu to list of plays.",
                "Can access import screens directly from the menu on the All Plays screen.",
                "When selecting a role for a player, shows player's own play count for each role, instead of the total play count.",
                "Improvement in dark mode setting when returning to the app.",
                "Visual issues fixed."));
        // Two unmarked symbol lines, then a blank line and four marked lines, with no heading.
        res.put("3.21", Arrays.asList(
                "#\uD83C\uDF1F You can now add your own images and text items to the 3x3 Image sharing.",
                "#\uD83C\uDF1F 3x3 Image sharing automatically removes unused rows.",
                "#",
                "Fixes play and game images sometimes appearing rotated.",
                "Fixes reported issue in importing plays from BoardGameGeek.",
                "When adding a duplicate game, shows the name of the existing entry.",
                "Visual improvements."));
        // The second unmarked line explains the first. A blank line separates them from the marked
        // items.
        res.put("3.22", Arrays.asList(
                "#\uD83C\uDF1F Alphabet challenge: play the alphabet!",
                "#You can find it in the challenge templates.",
                "#",
                "Rotates image from camera if necessary.",
                "Improved display of text on Insights for Android 8.",
                "Visual improvements."));
        // The heading "Updates:" follows a blank line and sits above four marked items.
        res.put("3.23", Arrays.asList(
                "#\uD83C\uDF1F New: 2022 Year Stats",
                "#Share the fun!",
                "#",
                "#Updates:",
                "Fixed duplicate letters in alphabetical sort index.",
                "Added separate entry for emojis in alphabetical sort index.",
                "Improved display of long game names in list of games.",
                "Reported crash fixed."));
        // Three unmarked lines, a blank line, the "Updates:" heading, then three marked items.
        res.put("3.24", Arrays.asList(
                "#\uD83C\uDF1F New to me Games filter on Insights (with Deep stats).",
                "#\uD83C\uDF1F Cost per play challenge: bring your cost per play down!",
                "#You can find it in the challenge templates.",
                "#",
                "#Updates:",
                "It's now possible to edit designers of a game.",
                "Refreshing game properties now also reloads designers.",
                "Year Stats are now localized."));
        // Three marked lines come first, then a blank line and a heading above two more.
        res.put("3.25", Arrays.asList(
                "The Role selector now shows which roles are taken by other players.",
                "You can now browse through players on the Role selector screen.",
                "Roles, Board/variants and Expansions can now be sorted, and alphabetical sort orders naturally.",
                "#",
                "#Other updates:",
                "New play created from empty plays list defaults to selected game.",
                "Crashes fixed and visual improvements."));
        // Appends beta lines only when scoreSheetBetaActive is on. The key must already be in the
        // map, or res.get returns null and the ArrayList copy fails. The copy is needed because
        // Arrays.asList lists are fixed-size and reject addAll; put then replaces the entry.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> oldItems = res.get("3.25");
            List<String> newItems = new ArrayList<>(oldItems);
            newItems.addAll(Arrays.asList(
                    "#",
                    "#Score Sheet beta updates:",
                    "Added stats sheet for Generic and Rounds sheets.",
                    "Radios can now be sheet-wide exclusive.",
                    "Several bug fixes."));
            res.put("3.25", newItems);
        }
        // Four unmarked symbol lines, then the heading above seven marked items. The beta block
        // below extends this key and must stay after this put.
        res.put("3.26", Arrays.asList(
                "#\uD83C\uDF1F Each play of a game can now have a different scoring setting.",
                "#\uD83C\uDF1F Scoring can now be set to 'No winners / losers', noting only scores.",
                "#\uD83C\uDF1F The scoring setting of plays can be changed via multiple-select.",
                "#\uD83C\uDF1F It's now possible to mark a play as 'Everybody lost' or 'Nobody won / lost'.",
                "#",
                "#Other updates:",
                "Fixed BGG Tag syncing with tags containing spaces and dashes.",
                "Play time custom filter on games takes exact matches into account.",
                "Fixed time progress bar on challenges drawing incorrectly the first time.",
                "Fixed issue with viewing versions of a game from BGG.",
                "Fixed day of week in plays list always displayed in English.",
                "Fixed Set played copy to mine for plays created via a deeplink.",
                "Visual improvements and crashes fixed."));
        // Extends "3.26" only when the beta preference is on. It reads the list just stored, so
        // this block must stay after that put.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> oldItems = res.get("3.26");
            List<String> newItems = new ArrayList<>(oldItems);
            newItems.addAll(Arrays.asList(
                    "#",
                    "#Score Sheet beta updates:",
                    "Sheet Language is selected automatically.",
                    "Used Variant is saved for next time.",
                    "Several bug fixes and visual improvements."));
            res.put("3.26", newItems);
        }
        // Only the first line is unmarked. The beta block below depends on this key being present.
        res.put("3.27", Arrays.asList(
                "#\uD83C\uDF1F Players can now be ordered in a play.",
                "Fixes issue in alphabet challenge calculation",
                "Dark mode issues fixed.",
                "Visual improvements and crashes fixed."));
        // Appends nine beta lines under a blank line and an unmarked heading, placed after the
        // four regular lines.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> oldItems = res.get("3.27");
            List<String> newItems = new ArrayList<>(oldItems);
            newItems.addAll(Arrays.asList(
                    "#",
                    "#Score Sheet beta updates:",
                    "Sheet follows Player order.",
                    "Improvements in sharing sheets.",
                    "Improvements in score sheet stats view.",
                    "Improvements in switching between variants.",
                    "Fixed round counter being set when not necessary.",
                    "Auto-assign ranks now ranks 'lost' status last.",
                    "New translations can be used in saved sheets."));
            res.put("3.27", newItems);
        }
        // All four regular lines are marked. The beta block below extends them.
        res.put("3.28", Arrays.asList(
                "Now available: Polish translation. Many thanks to our translators!",
                "Fixes empty Alphabet challenge rows linking to another game.",
                "Fixes merging boards/variants and roles leaving duplicates",
                "Visual and textual improvements."));
        // As above, it relies on the "3.28" entry just stored and replaces it with the longer
        // copy.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> oldItems = res.get("3.28");
            List<String> newItems = new ArrayList<>(oldItems);
            newItems.addAll(Arrays.asList(
                    "#",
                    "#Score Sheet beta updates:",
                    "New stats views comparing players and per player.",
                    "Improvements in display of radios and checkboxes in read-only view.",
                    "Added about screen with links to more explanations.",
                    "Can update existing score sheet to newer game template.",
                    "Saves if Generic or Rounds sheet was used last for a game.",
                    "Stats screen hides unused rows for specific player counts or expansions."));
            res.put("3.28", newItems);
        }
        // There is no "4.0" or "4.2" key. 4.0 comes through the major path and 4.2 through
        // showUpdate42, and a jump from 4.1 to 4.3 finds no "4.2" entry.
        res.put("4.1", Arrays.asList(
                "#\uD83C\uDF1F New: a random Role selector with several options.",
                "#",
                "Player selector in plays remembers last selected Tag.",
                "Visual improvements and reported crashed fixed.",
                "Over 750 score sheet templates now available!"));
        // Four unmarked symbol lines with no blank line between them and the marked items.
        res.put("4.3", Arrays.asList(
                "#\uD83C\uDF1F Add multiple photos at once to a play, on compatible devices.",
                "#\uD83C\uDF1F Added option to always use the game image instead of the played version image.",
                "#\uD83C\uDF1F Added Undo button for reordering in the list of plays.",
                "#\uD83C\uDF1F Search games in BG Stats by their BGG ID.",
                "BGA import improvements when someone conceded.",
                "Win chance calculation takes bot-non-players into account.",
                "Better reliability when encountering issues in BGG collection sync.",
                "Improvements in Cloud sync purchase process.",
                "Improves display in game and start player randomizer.",
                "Other small improvements and bug fixes."));
        // Three unmarked symbol lines, then four marked items, without a spacer.
        res.put("4.4", Arrays.asList(
                "#\uD83C\uDF1F View and Share your 2023 stats, compared to 2022!",
                "#\uD83C\uDF1F Challenges can generate forum code (BBCode) for BGG.",
                "#\uD83C\uDF1F Rotate play images left or right on the image viewer screen.",
                "Fixes locally cached Score sheet not loading when offline.",
                "Fixes display order of players in list of plays.",
                "Win chance calculation ignores teams with only non-players.",
                "Visual improvements and bug fixes."));
        // The escaped quotes inside the strings show as plain quote characters in the dialog.
        res.put("4.5", Arrays.asList(
                "#\uD83C\uDF1F New challenge type \"Play games x times each\".",
                "#\uD83C\uDF1F New challenge template: \"Bring owned games to 5 plays each\".",
                "#\uD83C\uDF1F New advanced games filter on Acquisition date (with Tagging).",
                "New \"Play every game in my collection\" and \"Bring Cost per play down\" challenges can now auto-update when your collection changes.",
                "Challenges can now be set without a start and/or end date.",
                "Extra options in Period filter: Yesterday, Last 365 days, This week, Last week.",
                "Visual improvements and bug fixes."));
        // A bare "#" separates the one unmarked symbol line from the marked items.
        res.put("4.6", Arrays.asList(
                "#\uD83C\uDF1F New option to 'Ignore plays with other copy' for some challenge types.",
                "#",
                "Challenge template 'Bring owned games to 5 plays' now defaults to ignoring other copies (Cost per play challenges already did).",
                "Fixes issue with editing Cost per play challenges and H-index challenge end date.",
                "Calculation of Total win percentage on Player overview now takes No win/lose plays into account.",
                "Visual improvements and bug fixes."));
        // Two unmarked symbol lines, a blank line, then two marked lines.
        res.put("5.1", Arrays.asList(
                "#\uD83C\uDF1F Show Play timer for current play in Notification center.",
                "#\uD83C\uDF1F Start and pause the Play timer from the lock screen.",
                "#",
                "Improves opening files in BG Stats.",
                "Improvement in calculating Best player count."));
        // Same layout as 5.1, with four marked lines after the spacer.
        res.put("5.2", Arrays.asList(
                "#\uD83C\uDF1F Mark games as Previously Played, for filters and game stats.",
                "#\uD83C\uDF1F Optionally set the number of plays to add to stats.",
                "#",
                "Added themeable app icon.",
                "Improvements in loading the games list.",
                "Updates in file associations.",
                "Visual improvements."));
        // Five unmarked symbol lines run straight into six marked items.
        res.put("5.3", Arrays.asList(
                "#\uD83C\uDF1F Set multiple default players for new plays.",
                "#\uD83C\uDF1F Set default players for a Location.",
                "#\uD83C\uDF1F Select a linked Player Tag for a Location.",
                "#\uD83C\uDF1F Improved New Play screen with larger buttons.",
                "#\uD83C\uDF1F Choose to use the score sheet from another game.",
                "Added Share and Copy as Alt Text buttons to score sheet viewer.",
                "Sharing a play file now also includes Comments and Played copy.",
                "Viewing combined Game Stats takes the name filter into account.",
                "Added Export List as Text… option to Games list.",
                "ScorePal import now reads comments, notes and sheets.",
                "Added ISK to currencies."));
        // Built as an ArrayList so that lines can be added depending on the ratings setting.
        List<String> items54 = new ArrayList<>();
        // items54 is an ArrayList from the start, so the ratings lines can be added with add. With
        // EnableRatings off the entry has five lines; with it on, seven.
        items54.add("#\uD83C\uDF1F New Challenge template: Custom Filter Challenge.");
        items54.add("#Create favorite designer, mechanic, and many other challenges!");
        items54.add("#");
        items54.add("Can now set a Custom filter when creating challenges.");
        items54.add("Fixes total win percentage on player screen with non-players.");
        if (AppUtils.getSharedPreferenceBool(activity, "EnableRatings", false)) {
            items54.add("Fixes setting a rating for games not in your collection.");
            items54.add("Visual improvements in My Rating sort and filter.");
        }
        // The finished list is stored as is. Callers reading "5.4" get either length, depending on
        // the preference at build time.
        res.put("5.4", items54);
        // One marked line comes first, then a blank line and two unmarked lines that continue one
        // sentence.
        res.put("5.5", Arrays.asList(
                "Year Stats now available!",
                "#",
                "#Tap the banner on the Overview screen,",
                "#or choose Year Stats from the Share menu on Insights."));
        // One unmarked symbol line and a blank line above five marked items.
        res.put("5.6", Arrays.asList(
                "#\uD83C\uDF1F Multiple-select now possible in the Players and Locations lists.",
                "#",
                "Fixes importing plays from Yucata.",
                "Improves display of score sheet stats with expansions.",
                "Corrects win percentage for plays with No winners/losers.",
                "Fixes editing score sheets in landscape.",
                "Fixes changing just-set acquisition date defaulting to today."));
        // One unmarked symbol line, a blank line and one marked line.
        res.put("5.7", Arrays.asList(
                "#\uD83C\uDF1F Share plays with a QR code or link, with any BG Stats user.",
                "#",
                "Reported bugs and visual issues fixed."));
        // Arriving at 5.8 opens the ratings popup instead, so this entry shows only inside a jump
        // that ends at a later 5.x minor.
        res.put("5.8", Arrays.asList(
                "#\uD83C\uDF1F Personal ratings",
                "#",
                "View unposted plays from Backup check.",
                "List of Plays with images corrected."));
        // Unmarked headings alternate with marked sub-items, and bare "#" lines act as spacers
        // between the groups.
        res.put("6.1", Arrays.asList(
                "#New Annika Heller avatars!",
                "#",
                "#Added Avatar Settings, optionally:",
                "show random colors for default avatars;",
                "display of avatars in: Plays list, Overview, Play overview and Edit play screens;",
                "set default import settings.",
                "#",
                "#Added multiple-select options for Avatars in Players list:",
                "set illustration;",
                "set background;",
                "set shape;",
                "delete avatar.",
                "#",
                "#Added BG Stats avatars at bottom of avatar illustration selection: player, non-player, anonymous, none."));
        // All eleven lines are marked, with no heading.
        res.put("6.2", Arrays.asList(
                "Add expansions directly from the score sheet screen.",
                "Improvement of marking plays as needing update to BGG.",
                "Improvement in posting lots of plays to BGG.",
                "Lists custom player counts and min age on games list.",
                "Score sheet improvements.",
                "Added Set Custom Image shortcut to player avatar viewer.",
                "Auto-ranking now ranks non-players (📖) with scores.",
                "Use natural sort order for role names on Game screen.",
                "Fixes changing plays from No scores via multiple-select.",
                "Fixes challenge based on Played or Owned filter.",
                "Visual improvements and crashes fixed."));
        // Four unmarked symbol lines, a blank line, then four marked items.
        res.put("6.3", Arrays.asList(
                "#\uD83C\uDF1F Option to display the game image in the list of plays.",
                "#\uD83C\uDF1F Tap a player and/or role on game screen to view related plays (with Deep Stats).",
                "#\uD83C\uDF1F Added randomizer to board/variant screen.",
                "#\uD83C\uDF1F Role / board/variant randomizer can select additional items.",
                "#",
                "Show number of players when logging a play.",
                "Show absolute numbers next to percentage in pie chart legends.",
                "Fixes score sheet resetting No winners/losers setting.",
                "Visual improvements and reported crashes fixed."));
        // The last four lines start with ".", so they are skipped entirely, ".#Other updates:"
        // included. Only the "#" lines before them appear, all unmarked.
        res.put("6.6", Arrays.asList(
                "#Publisher avatars",
                "#",
                "#You can choose avatars based on art from more than 15 games, provided by their publishers.",
                "#",
                "#Thank you CGE, Deep Print Games, Feuerland and The Game Builders!",
                ".#",
                ".#Other updates:",
                ".Fixes editing and merging roles and board/variants.",
                ".Visual improvements and crashes fixed."));
        // The trailing "." lines are hidden, as in 6.6. The three marked lines list the new
        // replacement options between unmarked paragraphs.
        res.put("6.7", Arrays.asList(
                "#The Year Stats are back!",
                "#",
                "#The Year Stats are available from the banner on the Overview page now!",
                "#",
                "#With a new option to replace the bar chart and/or designers with:",
                "Artists",
                "Mechanics",
                "Categories",
                "#",
                "#Tap the More Info… button on the Year Stats for more details.",
                "#",
                "#These new options will also be available on the Stats-o-graphic from now on!",
                ".#",
                ".#Other updates:",
                ".Sorting games on Most plays now includes previously played.",
                ".Visual improvements and reported crashes fixed."));
        // Consecutive "#" and "" lines each add one empty line, so two blank lines appear between
        // sections.
        res.put("6.8", Arrays.asList(
                "#NEW: Achievement level Editor",
                "#Create your own achievement levels on Insights, with custom colors.",
                "#",
                "#",
                "#Other new features on the Insights screen:",
                "",
                "#On the Players tab:",
                "Icon indicating new players.",
                "'P-index line': x players played at least x times / x games",
                "#",
                "#",
                "#Added for users of the Power expansion:",
                "#",
                "#On the Games tab:",
                "Option to display Days played and My rating.",
                "#",
                "#On the Players tab:",
                "Option to display Total time played and Days played."
        ));
        // Two "#" lines in a row give a double gap before the "Other new features:" heading.
        res.put("6.9", Arrays.asList(
                "#\uD83C\uDF1F More math options when entering scores.",
                "#",
                "#\uD83C\uDF1F New avatars from Minerva Tabletop Games and Steinbock Brettspiele.",
                "#",
                "#",
                "#Other new features:",
                "Request a score sheet template for games without one.",
                "Added option to hide the last column of the Players tab on Insights.",
                "Added option to hide the New player icon in the Players tab on Insights.",
                "#",
                "#Other updates:",
                "H-index challenge takes plays before 1970 into account.",
                "BGG Collection sync improvements.",
                "Visual improvements."));
        // Two unmarked headings split the marked items into general updates and bug-related items.
        res.put("6.10", Arrays.asList(
                "#NEW: QR scanner on the Overview screen, to scan shared Play QR-codes",
                "#",
                "#Other updates:",
                "Added option to ignore plays after start of a challenge for dynamic challenges.",
                "Switching between score sheets (generic, round, game) transfers entered scores.",
                "Changing location of a play no longer updates to default players once they have been edited in that play.",
                "Grouped Plays list View options in a submenu.",
                "Updated navigation drawer icons.",
                "Improved display of board/variants and roles in several locations.",
                "#",
                "#Bug fixes:",
                "Fixes issues with the date during imports.",
                "Fixes Android offering suggestions for score sheet fields.",
                "Fixes reported crashes."
        ));
        // One unmarked heading line, a blank line, and a short heading above two marked items.
        res.put("6.11", Arrays.asList(
                "#NEW: Grid view option for the Games screen.",
                "#",
                "#Other updates:",
                "Performance improvements.",
                "Reported crashes fixed."
        ));
        // Marked lines name the features, and the unmarked "#" lines under each describe them, so
        // each description sits under its feature without a marker.
        res.put("6.12", Arrays.asList(
                "#NEW on the Game Overview screen:",
                "#",
                "A bar chart of Score Margins.",
                "#See the highest, average and lowest win margin for a game.",
                "#",
                "Tap horizontal bar chart data to view the related play(s).",
                "#Available with the Power expansion.",
                "#",
                "A bar chart of best scores per player count.",
                "#Available with the Power expansion.",
                "#",
                "Dropdown menu to quickly jump to a specific stats section."
        ));
        // Each call returns a new map. Entries made with Arrays.asList stay fixed-size for whoever
        // reads them.
        return res;
    }

    /**
     * Update notes per patch version, keyed by "major.minor.patch".
     */
    public static HashMap<String, List<String>> patchUpdatesList(Activity activity) {
        // Builds a new map of notes per patch version, keyed "major.minor.patch", with the same
        // rendering conventions and the same scoreSheetBetaActive and EnableRatings conditions as
        // the minor map. Patch numbers with no key, such as 3.2.2 or 6.9.4, add nothing when a
        // jump crosses them.
        HashMap<String, List<String>> res = new HashMap<>();

        // Keys with patch 0 are never visited: the loop starts above the previous patch, which is
        // at least 0, and arriving at a new minor takes the minor path instead.
        res.put("3.0.1", Arrays.asList("You can now remove the My Original Games filter by swiping over it.", "Fixes Dark mode setting not working.", "Fixes importing play files.", "Fixes viewing full screen game image.", "Fixes reported crashes."));
        res.put("3.0.2", Arrays.asList(
                "Fixes viewing plays with a custom selected game version.",
                "Checks image access permissions for custom images.",
                "Fixes reported crashes."));
        res.put("3.0.3", Arrays.asList(
                "Fixes not all versions of a game loading when it has many.",
                "Fixes error message when opening a shared play file.",
                "Some visual improvements"));
        res.put("3.0.4", Arrays.asList(
                "Compatible with custom BGG images, you can reload collection data from the Settings if necessary.",
                "Fixes devices not always cloud syncing.",
                "Other small improvements."));
        res.put("3.1.1", Arrays.asList(
                "Displays popup with more details when tapping the Owned Base Games statistic on Insights.",
                "Fixes reported crashes and visual issues."));
        res.put("3.1.2", Arrays.asList(
                "Fixes calculation of Own Base Games played on Insights.",
                "Fixes Insights not showing correct time period data on first load.",
                "Visual and state preservation improvements on Game overview screen."));
        res.put("3.1.3", Arrays.asList(
                "Fixes alphabetical index in Gamest list.",
                "Recognizes sync issue due to an item having been moved on BGG.",
                "Fixes reported crashes."));
        res.put("3.1.4", Arrays.asList(
                "The games on a Player's overview can now be sorted on win percentage.",
                "Fixes challenge progress display at 99,9%",
                "Handles 'Only new to me' better for Challenges",
                "Doesn't reset Ignore for stats when editing a play",
                "Improved win icon for dark mode."));
        res.put("3.2.1", Arrays.asList(
                "Some export files could not be read.",
                "Renaming roles didn't rename roles for a player that had multiple selected.",
                "Fixed issues with the role selector not showing all roles."));
        // A jump from 3.2.1 to 3.2.3 shows this entry alone, since "3.2.2" has no key.
        res.put("3.2.3", Arrays.asList(
                "Fixed issues with adding new games not showing the result.",
                "Fixed issues with light/dark theme resetting."));
        res.put("3.3.1", Arrays.asList(
                "Corrected average play time for board/variant.",
                "Can select roles from play screen again for games without scores.",
                "Keeps order of selected roles and boards/variants.",
                "Fixes ghost result appearing when filtering games.",
                "Recognizes more system paths for adding images.",
                "Improved handling of deletions in Cloud sync."));
        res.put("3.3.2", Arrays.asList(
                "Added search fields to role and board/variant screen.",
                "Improvement in posting multiple plays to BGG.",
                "Updated Prev. owned icon for better legibility"));
        res.put("3.3.3", Arrays.asList(
                "Fixes crash when adding or merging roles or board/variants."));
        res.put("3.3.4", Arrays.asList("Added a Default Location setting for new plays.",
                "Performance improvements.",
                "Fixes some crashes."));
        res.put("3.3.5", Arrays.asList("Fixes incorrect Wishlist and Want to play counts on overview screen.",
                "Added tip for enabling dark mode on some devices in the settings.",
                "Fixes some crashes."));
        res.put("3.4.1", Arrays.asList("Fixes the Unplayed Owned Filter and Unplayed Challenge template listing games that have plays.",
                "Added a setting to disable Haptic Feedback.",
                "Improved reliability of display of Play images from Google Photos."));
        res.put("3.4.2", Arrays.asList("Day of week pie charts now display according to device calendar.",
                "Previous Challenges are now sorted newest first.",
                "Fixes duplicating a Challenge not duplicating included and excluded games.",
                "Fixed crash of Challenge Template browser due to too large images.",
                "Minor interface improvements."));
        res.put("3.4.3", Arrays.asList("Fixes issue with searching games on BoardGameGeek."));
        res.put("3.4.4", Arrays.asList("Supports updating to a changed BGG username.", "Fixes crashes."));
        // The "" and "#DEEP STATISTICS UPDATES" lines add a blank line and an unmarked heading
        // inside the list.
        res.put("3.4.5", Arrays.asList("Added most common currencies to price paid field.",
                "Player images can now be deleted.",
                "Creating a new Board/Variant or Role now uses the currently entered filter text.",
                "Added - button for rounds counter.",
                "Improved handling of images linked to Google Photos, and naming of local copies.",
                "",
                "#DEEP STATISTICS UPDATES",
                "Added separate 'Only' and 'Exact' options to Players filter, with explanations.",
                "View detailed total time played by tapping Time on Insights.",
                "Select All and None in Locations filter now works on currently filtered items."));
        // Shares most lines with 3.4.5. A jump from 3.4.4 to 3.4.6 shows both, so the older lines
        // repeat with the "[3.4.5] " prefix.
        res.put("3.4.6", Arrays.asList("Added most common currencies to price paid field.",
                "Player images can now be deleted.",
                "Creating a new Board/Variant or Role now uses the currently entered filter text.",
                "Added - button for rounds counter.",
                "Improved handling of images linked to Google Photos, and naming of local copies.",
                "Fixes crash.",
                "",
                "#DEEP STATISTICS UPDATES",
                "Added separate 'Only' and 'Exact' options to Players filter, with explanations.",
                "View detailed total time played by tapping Time on Insights.",
                "Select All and None in Locations filter now works on currently filtered items."));
        res.put("3.5.1", Arrays.asList("Small adjustments to BGG Tag sync.",
                "Fixes win count field cutting off text on Play overview.",
                "Fixes filter dropdown disappearing after browsing away when search field is active.",
                "Fixes viewing list of plays for a single Game.",
                "Fixes reported crashes."));
        res.put("3.5.3", Arrays.asList("Made Tag syncing with BGG more reliable, and adds logging.",
                "Adjusted Player bar chart text colors.",
                "Minor interface enhancements.",
                "Fixes other reported crashes."));
        res.put("3.5.4", Arrays.asList("Fixes Tag sync for games not linked to BGG.",
                "Fixes filtering collection on specific wishlist status",
                "Fixes changing the filter in the Select players screen resetting the players for a play.",
                "Interface improvements."));
        res.put("3.5.5", Arrays.asList("Fixes combined Game stats highest/lowest wins view.",
                "Fixes Game overview filter getting stuck on specific player-count",
                "Games can be deleted even if they are selected in a Challenge.",
                "Corrected auto-ranking for teams."));
        res.put("3.5.6", Arrays.asList("Updates play period for collection filters to current values (so last 30 days is always last 30 days from now).",
                "Fixes issue with Today period filter.",
                "Fixed issue with collection filter with both Without status and other collection status.",
                "Fixes issue with score input with switching apps during input.",
                "Interface improvements."));
        res.put("3.5.7", Arrays.asList("Fixes crash when creating Challenge from some templates.",
                "Fixed other reported crashes."));
        res.put("3.5.8", Arrays.asList("Fixes Board/Variant sets not displaying correctly.",
                "Layout improvements."));
        res.put("3.5.9", Arrays.asList("Fixes new Roles or Board/Variants not appearing in the list immediately."));
        // Arriving at 3.5.10 uses this list, because 10 is not above 13. The escaped symbol on the
        // first line still gets the marker.
        res.put("3.5.10", Arrays.asList("\uD83C\uDF1F Expansion logging: log which expansions you've played.",
                "Convert board/variant to expansions.",
                "Convert existing plays to expansion plays.",
                "Periods are ignored in game names for sorting.",
                "Can find games by their original BGG name.",
                "Prevents duplicates when two devices using Cloud sync both use collection sync.",
                "Prevent duplicates occurring in some cases when importing collection changes from BGG.",
                "Importing plays from someone no longer updates 'Me'.",
                "Added Inventory date to Game copy details (syncs with BGG)."));
        res.put("3.5.11", Arrays.asList("Bugfixes in Expansion logging. Thanks for reporting!",
                "Fixes Export and Import of json files."));
        res.put("3.5.12", Arrays.asList("Still in BETA. Thanks for reporting bugs!",
                "Corrected total time played on Insights.",
                "Copied games now copy expansions as well.",
                "Fixed Insights not showing games without players.",
                "Fixed not being able to delete a play with expansions.",
                "Fixes incorrect play counts in games list for games played as base and expansion.",
                "Added pull-to-refresh on Insights.",
                "Visual improvements",
                "Crashes fixed."));
        res.put("3.5.13", Arrays.asList("Fixes Insights presentation on tablets."));
        // Arriving at 3.5.14 opens the 3.6 pages instead, so this entry shows only inside a jump
        // that ends at a later 3.5 patch.
        res.put("3.5.14", Arrays.asList("Crashes fixed."));
        // 3.6.0 itself is announced by showUpdate36. Patches from 3.6.1 onward use these entries.
        res.put("3.6.1", Arrays.asList("Filter out emoji's when posting to BGG.",
                "Board/variants can be deleted if they have plays.",
                "Fixed sorting on win percentage on Player overview.",
                "Loads expansions from cloud if they weren't loaded yet."));
        res.put("3.6.2", Arrays.asList("Fixes the 'Expansions played as Base' games filter.",
                "Fixes issue with 'Not played' rule in custom filter.",
                "Fixes not able to delete a play without message.",
                "Fixes hidden filters being active on Insights."));
        res.put("3.6.3", Arrays.asList("Fixes issues with Play file sharing.",
                "Fixes all plays being displayed when browsing from game screen with a filter.",
                "Fixes plays list not updating when turning off filter.",
                "Adds warning when export was cancelled.",
                "Fixes crashes."));
        res.put("3.6.4", Arrays.asList("Fixes calculation of current win streak.",
                "Fixes challenge calculations for x-play challenges and expansions.",
                "Corrects last play date display and sort in challenges.",
                "Fixes play count in Insights for combined base and expansion plays.",
                "Fixes some characters not syncing to BGG.",
                "Fixes issues with inventory date sync.",
                "Fixes minimum-age filter in combination with other filters."));
        res.put("3.6.5", Arrays.asList("Fixes issues with BGG login."));
        res.put("3.6.6", Arrays.asList("Games no longer always show last play as never.",
                "Shows better explanation of failed BGG login.",
                "Selected roles and boards are now case insensitive."));
        res.put("3.6.7", Arrays.asList("Recognizes and completes unfinished Cloud sync purchases.",
                "Shows plays without games via Insights.",
                "Fixes crashes."));
        // The 3.7 and 3.8 minors have notes in the minor map, and this is the first patch entry
        // after them.
        res.put("3.8.1", Arrays.asList("Requests storage permission for sharing 3x3 if necessary.",
                "Removes extra right and bottom border in shared 3x3.",
                "Bug fixes and layout improvements."));
        res.put("3.9.2", Arrays.asList("Fixes crash on cost calculation if you've played only someone else's copy."));
        res.put("3.9.3", Arrays.asList("Fixes crash on cost calculation for some currencies.",
                "Fixes cost calculation for multiple entries of the same game.",
                "Corrects cost calculation per player hour."));
        res.put("3.9.4", Arrays.asList("Fixes excluded plays still being counted for challenges in some cases."));
        res.put("3.9.5", Arrays.asList("Fixes display of months in history bar chart on Insights."));
        res.put("3.9.6", Arrays.asList("Corrected display of played games in Play a game a day challenge.",
                "Fixes filter names conflicting with tag names in some cases.",
                "Fixes state restoration of expansions in a new play.",
                "Fixes play counts on Insights for games played with itself as expansion.",
                "Fixes stats on Game overview for cooperative games with ignored plays.",
                "Update display of cost per play immediately after sync with BGG.",
                "Doesn't change orientation when browsing to plays from heat map.",
                "Many other small fixes and improvements."));
        res.put("3.9.7", Arrays.asList("Fixes ability to send play file via Messages.",
                "Enables adding image from camera on Android 11+",
                "Improvements in play restore when app was in background.",
                "Role sets ignore ordering of roles.",
                "Added share button to play image viewer.",
                "Bug fixes and visual improvements."));
        res.put("3.9.8", Arrays.asList("Play overview results can now be sorted.",
                "Updates BGG login to prevent possible issue.",
                "Cloud sync improvements when deleting items."));
        res.put("3.9.9", Arrays.asList("Fixes win streak calculation in some cases.",
                "Fixes filtering locations filter on game overview screen by tag.",
                "Fixes display when selecting games for a challenge.",
                "Sorts players in advanced filter by name.",
                "Fixes display of collection status filter.",
                "Deleted plays are removed from challenge's ignored list.",
                "Improvements in creating cloud sync account.",
                "Displays error when auto-post of new play fails.",
                "Interface improvements."));
        // A single-step arrival at 3.9.10 shows these five lines. A jump from an earlier 3.9 patch
        // lists older entries under prefixes.
        res.put("3.9.10", Arrays.asList("BETA: You can now switch to Dutch, French, German, Portuguese or Spanish in the Settings.",
                "Fixes issues with BGG login expiring in some cases.",
                "Displays details when collection not syncing.",
                "Fixes game images inversion in dark mode.",
                "Adds currency UAH."));
        res.put("3.9.11", Arrays.asList("Fixes bug in sorting games on recent play.",
                "Can open Play store from 'Update available' message.",
                "BGG Tag sync ignores tags with < and emojis.",
                "BGG authorization for Play posting improvement.",
                "BGG sync improvement on deleting items.",
                "Visual improvements."));
        // No 3.10 or 3.11 patch keys exist, so patches of those minors add nothing to a dialog.
        res.put("3.12.1", Arrays.asList("Publication year of games can be edited and reloaded from BGG.",
                "Small improvements."));
        res.put("3.12.2", Arrays.asList("Fixes reported crashes."));
        res.put("3.13.1", Arrays.asList("Fixes not all tags showing on the game overview.",
                "Improves importing from files exported from localized version of the app.",
                "Displays reason if play could not be restored and offers option to try again."));
        res.put("3.14.1", Arrays.asList("Fixes player count for plays of players converted to non-player."));
        res.put("3.15.1", Arrays.asList(
                "Sharing from Insights, Challenge overview and 3x3 is now dark mode compatible.",
                "Corrected the play and win counts on the players tab on Insights.",
                "Fixes Custom game filters not showing when selecting a game for a challenge.",
                "Fixes selecting a played game copy for a game with multiple entries in the app.",
                "Corrected warning state for recent manual export in the Backup Check.",
                "Visual improvements, and crashes fixed."));
        res.put("3.16.1", Arrays.asList(
                "View detailed play properties at bottom of play overview screen.",
                "Improves restoring previous in-app purchases.",
                "Fixes crash when importing lots of BGA plays.",
                "Corrected Yucata import of Fields of Arle.",
                "Prevents BGA import from importing empty games.",
                "Fixed dark mode issue on Insights players tab.",
                "Improves image quality in games list.",
                "Fixes minimized play being discarded when editing an other play."));
        res.put("3.16.2", Arrays.asList(
                "Yucata/BGA import: added option to import unmatched players as anonymous.",
                "BGA import: now imports play duration, prevents no-name games.",
                "Cloud sync email address now updates when changed via support.",
                "Improvements in selecting players for a play and working with teams.",
                "Visual improvements and crashes fixed."));
        res.put("3.16.3", Arrays.asList(
                "Fixes crashes and other issues with filters."));
        res.put("3.16.4", Arrays.asList(
                "Prevents crash in Player-selector when adding or editing plays",
                "Fixes resetting of player selection when switching filters."));
        // Ten marked lines; this is the only patch entry for 3.18 before 3.18.2.
        res.put("3.18.1", Arrays.asList(
                "In the list of plays for a challenge you can now tap the game name in the filter to go to that game.",
                "Fixes issue with merging players adding Non-player status to plays.",
                "Added button to Edit Player screen to remove Non-player status from plays.",
                "Fixes issues with adding board/variant or roles to games and plays imported from Yucata or BGA.",
                "Yucata import: removed html from imported board/variant.",
                "Next H-index challenges' goal can no longer be changed to more than 1 higher.",
                "Fixes incorrect count for tags in tag selection dialog.",
                "Fixes emptied score posting as 0 to BGG.",
                "Fixes dark mode issue with certain game images.",
                "Visual improvements, and reported crashes fixed."));
        res.put("3.18.2", Arrays.asList("Fixes crash when restoring a play from a previous version."));
        res.put("3.19.1", Arrays.asList(
                "Fixes crash when importing a play file."));
        res.put("3.19.2", Arrays.asList(
                "Speed improvements when having lots of roles and players.",
                "Added year filter to Yucata/BGA import.",
                "Visual improvements.",
                "Fixed reported crashes."));
        res.put("3.19.3", Arrays.asList(
                "Fixes display of Game overview header image.",
                "Set minimum year for Yucata import to 2005.",
                "Fixes reported crashes."));
        res.put("3.19.4", Arrays.asList(
                "Fixes BGA import saving the username for new users as Yucata username.",
                "Fixes reported crashes."));
        res.put("3.19.5", Arrays.asList(
                "Fixes display of The Game on the overview screen of cooperative games."));
        res.put("3.19.6", Arrays.asList(
                "Updates game name when relinking game to BGG.",
                "Offers to update game name when selecting different version.",
                "Improved filtering and adding tags.",
                "Visual improvements."));
        res.put("3.19.7", Arrays.asList(
                "Fixes incorrect filter bar displayed on Insights."));
        res.put("3.19.8", Arrays.asList(
                "Enables multiple-select in Imported plays list.",
                "Fixes new roles not appearing in list while editing a play.",
                "Sets New flag correctly for BGA and Yucata imports on the player that is Me.",
                "Corrected Yucata import for Port Royal with required expeditions.",
                "Corrected win status of BGA import of solo games.",
                "Fixes reported crashes."));
        res.put("3.20.1", Arrays.asList(
                "Improves navigation around creating a new play from the game overview screen.",
                "Shows correct number of game copies when tapping the status text of the games list.",
                "Visual improvements."));
        res.put("3.22.1", Arrays.asList(
                "Adds translations for Alphabet challenge.",
                "It's now possible to add L' to the articles for sorting.",
                "Visual improvements."));
        res.put("3.23.1", Arrays.asList(
                "Fixed issues with text scaling in the games list.",
                "Made smart text scaling in games list an option in the settings.",
                "Challenge progress time bar is now red when you're behind.",
                "Fixed reported crashes."));
        res.put("3.24.1", Arrays.asList(
                "Fixes not being able to type decimal sign in value field of Cost per play challenge."));
        res.put("3.24.2", Arrays.asList(
                "Fixed issues with H-index and play counts on Insights when filtering on New to me.",
                "Corrected display of unplayed games in the Cost per play challenge.",
                "Improved sorting of expansions with a colon in the name.",
                "Fixes navigation to new play after saving, when added from the list of plays.",
                "Corrects linking of Me-player when receiving play files.",
                "Visual improvements."));
        res.put("3.24.3", Arrays.asList(
                "Play overview now also shows previous challenges that apply.",
                "Shows Cost per play challenge only for counted plays.",
                "Disable New to me filter when completely turning off filter on Insights."));
        res.put("3.24.4", Arrays.asList(
                "Alphabetical sort on games now sorts numbers correctly.",
                "Fixed issue with BGG not saving a price paid of 0.",
                "Improves syncing selected version to BGG.",
                "Fixes play on last day of challenge not listing that challenge.",
                "Added Copy version info button on Help screen.",
                "Corrected player count sorting on Insights.",
                "Visual improvements."));
        res.put("3.24.5", Arrays.asList(
                "Fixes Cost per play challenge calculation for expansions.",
                "Fixes sorting of expansions played as base game on Insights.",
                "You can now set the played copy for plays of multiple different games at once.",
                "Renamed sort options for Cost per play challenge.",
                "Removed 0p in game overview's player count pie chart.",
                "Visual improvements."));
        res.put("3.24.6", Arrays.asList(
                "Enabled Start player randomizer when editing plays.",
                "Reloading Insights also reloads selected games filter.",
                "Fixes issues with collection sync not updating private info.",
                "Fixes reported crashes."));
        res.put("3.24.7", Arrays.asList(
                "Improved legibility of expansion icon.",
                "Fixed New filter remaining active in All Time Insights when turning filter off.",
                "Fixes 'Select All' plays button showing duplicate plays.",
                "Fixes plays list showing no details when returning to the app.",
                "Fixes Cost per play challenge showing all games when none was selected.",
                "Fixes entering designer names for new games.",
                "Visual improvements."));
        // Same pattern as in the minor list: copy the fixed-size list before adding the Score
        // Sheet beta lines.
        List<String> items3248 = Arrays.asList(
                "Play overview screen and Edit Play details screen use shortened expansion names.",
                "Fixes issues with the Select All button in lists of plays.",
                "Fixes auto-fill Alphabet challenge not being listed on game overview.",
                "Fixes Alphabet challenge for an expansion not being listed on Play overview.",
                "Fixes game progress bars in a challenge not drawing completely while scrolling.");
        // The beta preference is read each time the map is built. The local variable is reassigned
        // before the put below, so the put must stay after this condition.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3248);
            newItems.add("Updates and fixes for the Score Sheet beta.");
            items3248 = newItems;
        }
        res.put("3.24.8", items3248);
        List<String> items3249 = Arrays.asList(
                "Expansion names are shortened where applicable.");
        // Same condition for 3.24.9; the single regular line gets the beta line appended when
        // enabled.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3249);
            newItems.add("Updates and fixes for the Score Sheet beta.");
            items3249 = newItems;
        }
        res.put("3.24.9", items3249);
        res.put("3.24.10", Arrays.asList(
                "Fixes crash when sorting games alphabetically."));
        res.put("3.25.1", Arrays.asList(
                "New: option to Select all Unposted plays in the plays view gear menu.",
                "Fixes play counts not updating when switching players in the role selector.",
                "Fixes imported plays sometimes not being posted to BGG automatically.",
                "Fixes deleting play in sync with BGG sometimes doing nothing on the first attempt.",
                "Visual improvements."));
        // The middle "#" gives a blank line between the translation notice and the next line.
        List<String> items3252 = Arrays.asList(
                "Now available: Swedish translation. Many thanks to our translators!",
                "#",
                "Improvement in restoring current play when returning from background.");
        // The beta line is appended after the last regular line, with no spacer.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3252);
            newItems.add("Updates and fixes for the Score Sheet beta.");
            items3252 = newItems;
        }
        res.put("3.25.2", items3252);
        // The last "#" adds a trailing blank line. With the beta on, the appended line comes after
        // that gap.
        List<String> items3253 = Arrays.asList(
                "New setting for new plays: Set played copy to Mine by default.",
                "#If you do own the game, of course.",
                "#");
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3253);
            newItems.add("Updates and fixes for the Score Sheet beta.");
            items3253 = newItems;
        }
        res.put("3.25.3", items3253);
        List<String> items3261 = Arrays.asList(
                "Improves moving plays by dragging in the list of plays.",
                "Fixes issue with default Highest/lowest score setting in plays without winners/losers.",
                "Fixes not being able to change the score setting for plays without winners/losers.",
                "Fixes reported crashes.");
        // Two beta lines are added here instead of one.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3261);
            newItems.add("Fixes player count dependencies in score sheets.");
            newItems.add("Fixes score sheets defaulting to Highest wins if the play was set to No scores.");
            items3261 = newItems;
        }
        res.put("3.26.1", items3261);
        List<String> items3262 = Arrays.asList(
                "Fixes issue with new plays copying scoring setting from previous play.");
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3262);
            newItems.add("Score sheet player count dependencies now count non-players as players.");
            items3262 = newItems;
        }
        res.put("3.26.2", items3262);
        List<String> items3263 = Arrays.asList(
                "Fixes issue with displaying images on Android 13.",
                "Fixes cooperative plays with no winners/losers showing The Game as winner.");
        // Three beta lines, appended in this order.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3263);
            newItems.add("Fixes score sheet player count dependencies.");
            newItems.add("Improves language selection of score sheet.");
            newItems.add("Added BG Stats label to bottom-left of score sheet.");
            items3263 = newItems;
        }
        res.put("3.26.3", items3263);
        res.put("3.26.4", Arrays.asList(
                "Fixes issue with sharing images on Android versions below 13.",
                "Fixes sorting of wins and win percentages on game overview screen."));
        List<String> items3265 = Arrays.asList(
                "Improves editing a play without scores and winners.",
                "Improved editing comments of a play from its overview screen.",
                "Fixes calculation of win chance on Insights.",
                "Improves message when login to BGG is necessary.",
                "Preserves text in score field imported from BGG.",
                "Other bug fixes and visual improvements.");
        // With the beta on, a blank line and an unmarked heading separate the seven beta lines
        // from the regular ones.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3265);
            newItems.add("#");
            newItems.add("#Score sheet beta:");
            newItems.add("Added 'All variants combined' statistics sheet.");
            newItems.add("Improves scrolling to current active field.");
            newItems.add("Resets other row markers for global radio buttons.");
            newItems.add("Total score remains empty if no scores are entered for a player.");
            newItems.add("No winners/losers setting on play trumps score sheet.");
            newItems.add("Number of rounds of play is set according to score sheet.");
            newItems.add("Improved conversion between sheet types.");
            items3265 = newItems;
        }
        res.put("3.26.5", items3265);
        res.put("3.26.6", Arrays.asList(
                "Fixes reported crashes."));
        res.put("3.26.7", Arrays.asList(
                "Fixed unnecessary requesting of BGG Authorization."));
        List<String> items3268 = Arrays.asList(
                "Performance improvements when using Challenges.",
                "Editing a blank play removes the No winners/losers status if applicable.",
                "Warns when app has no longer access to a linked image.",
                "Full dark mode implementation.",
                "Other improvements.");
        // With the beta on, the same spacer and heading come before a single beta line.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3268);
            newItems.add("#");
            newItems.add("#Score sheet beta:");
            newItems.add("Fixes No winners/losers always set in plays with a score sheet.");
            items3268 = newItems;
        }
        res.put("3.26.8", items3268);
        res.put("3.26.9", Arrays.asList(
                "Improves display of No winners/losers status on Play overview.",
                "Fixes recognition of game type of new games due to change on BGG.",
                "Some small dark mode fixes."));
        res.put("3.26.10", Arrays.asList(
                "Fixes issue with adding game from BGG."));
        res.put("3.27.1", Arrays.asList(
                "Can copy error message in BGA import by tapping it, for easier reporting.",
                "Visual improvements and crashes fixed."));
        List<String> items3272 = Arrays.asList(
                "Fixes issue with importing from BGA and remaining logged in.",
                "Reported crashes fixed.");
        // The beta line is appended without a heading.
        if (AppUtils.getSharedPreferenceBool(activity, "scoreSheetBetaActive", false)) {
            List<String> newItems = new ArrayList<>(items3272);
            newItems.add("Dark mode fixes for score sheets.");
            items3272 = newItems;
        }
        res.put("3.27.2", items3272);
        // 4.0.0 comes through the major path, so the 4.0 notes start with this patch.
        res.put("4.0.1", Arrays.asList(
                "Added option to delete a score sheet from a play.",
                "Fixes players not getting scores when all rounds were lost.",
                "Fixes issue with radio buttons in round-based sheets.",
                "Fixes not all labels being translated in read-only score sheets.",
                "Saves preferences of using basic sheets although game template exists.",
                "Crashes fixed and visual improvements."));
        res.put("4.0.2", Arrays.asList(
                "Show Add row button for rounds-based score sheet templates.",
                "Improved stats for rounds-based sheets.",
                "Fixed wrong row deleting in generic score sheet.",
                "Improved shortening of expansion names.",
                "Cloud sync issues with new expansions and deleted games fixed.",
                "Crashes fixed and visual improvements."));
        res.put("4.2.1", Arrays.asList("Fixes social sharing a play with an in-app stored image.",
                "Fixes reported crashes."));
        res.put("4.4.1", Arrays.asList(
                "Updates to the Year Stats.",
                "Improves image sharing to Instagram and WhatsApp.",
                "Fixes setting a date for a play sometimes moving that play to the next day.",
                "Fixes lowest score wins setting for generic and rounds score sheets.",
                "Imports BGG play ratings when importing plays so they are not deleted when posting the play to BGG later.",
                "Fixes reported crashes."));
        res.put("4.4.2", Arrays.asList("Fixes reported crashes."));
        res.put("4.4.3", Arrays.asList("Fixes a crash in the Year Stats."));
        res.put("4.5.1", Arrays.asList("Fixes sharing plays via WhatsApp."));
        res.put("4.5.2", Arrays.asList("Fixes plays being moved to end of date on each edit.",
                "Fixes currency resetting when using one unsupported by BGG.",
                "Fixes large pie chart colors.",
                "Fixes reported crashes."));
        res.put("4.6.1", Arrays.asList("Added Import Play file to gear menu of All plays screen.",
                "Fixed issue with updating BGG data when session was expired.",
                "Fixed selecting location for Images Backup on Android 10 and lower."));
        res.put("4.6.2", Arrays.asList(
                "There are now over 1000 score sheet templates available!",
                "Start player randomizer now ignores non-players.",
                "Start player randomizer uses larger font and stays on screen.",
                "Improves display of played copy for games with different names for versions.",
                "Fixes some challenges not being listed for plays and games where they should.",
                "Improved timing of alerts when completing (parts of) challenges.",
                "Improved compatibility with larger accessibility text sizes.",
                "Visual and other small improvements."));
        // Repeats all 4.6.2 lines plus one. A jump from 4.6.2 to 4.6.4 shows the 4.6.4 list, then
        // this list prefixed "[4.6.3] ", so the shared lines appear twice.
        res.put("4.6.3", Arrays.asList(
                "There are now over 1000 score sheet templates available!",
                "Start player randomizer now ignores non-players.",
                "Start player randomizer uses larger font and stays on screen.",
                "Improves display of played copy for games with different names for versions.",
                "Fixes some challenges not being listed for plays and games where they should.",
                "Improved timing of alerts when completing (parts of) challenges.",
                "Improved compatibility with larger accessibility text sizes.",
                "Visual and other small improvements.",
                "v4.6.3 fixes a crash when adding a new play."));
        // Repeats 4.6.3 and adds one line, so a single step from 4.6.3 shows the full cumulative
        // list again.
        res.put("4.6.4", Arrays.asList(
                "There are now over 1000 score sheet templates available!",
                "Start player randomizer now ignores non-players.",
                "Start player randomizer uses larger font and stays on screen.",
                "Improves display of played copy for games with different names for versions.",
                "Fixes some challenges not being listed for plays and games where they should.",
                "Improved timing of alerts when completing (parts of) challenges.",
                "Improved compatibility with larger accessibility text sizes.",
                "Visual and other small improvements.",
                "v4.6.3 fixes a crash when adding a new play.",
                "v4.6.4 fixes permissions for importing an image backup."));
        res.put("4.6.5", Arrays.asList("Fixes a crash on completing challenges.",
                "Fixes other reported crashes."));
        res.put("4.6.6", Arrays.asList(
                "Fixed Next H-index challenge resetting to a goal of 1.",
                "Next time this challenge reports a completion it will fix itself.",
                "Fixes other reported crashes."));
        res.put("4.6.7", Arrays.asList(
                "Optimisation of Challenge calculations, resulting in a faster app.",
                "Fixes history graph on Insights showing February 29 for all years.",
                "Fixes score sheet without winners saving as no 'winners/losers' instead of 'everybody lost'.",
                "Fixes reported crashes, visual improvements."));
        res.put("4.6.8", Arrays.asList("Improvements in handling BoardGameGeek login."));
        res.put("4.6.9", Arrays.asList(
                "Added option to view saved score sheets with a regular font.",
                "Fixed reported crashes and visual improvements."));
        res.put("4.6.10", Arrays.asList(
                "Places #BGStats on a new line in posts to BGG (when enabled).",
                "Fixes a crash in score sheets for games with a quote in the name.",
                "Can include RPG Item and Video Game plays when importing plays from BGG.",
                "Added detail arrows to players on Edit Play screen to show more details are available.",
                "Visual improvements and reported crashes fixed."));
        res.put("4.6.11", Arrays.asList(
                "There are now over 1250 score sheet templates available!",
                "Improved score sheet template loading and caching.",
                "Recalculate winners when changing scoring setting while editing a play.",
                "Fixed days left in challenge not updating until relaunch.",
                "Imported plays via a link can now have an empty location.",
                "Can re-link a game to BGG when it has been moved there.",
                "Can favorite tags from the Edit Tags screen.",
                "Corrected language names for Korean and Chinese.",
                "Visual and navigation improvements."));
        res.put("4.6.12", Arrays.asList(
                "Added 'Clear sync log' and 'Reset sync' buttons to Tag sync settings.",
                "Fixed issue where manual collection sync stopped.",
                "Improves handling of screen rotation for Heat map.",
                "Adds more details to Cloud sync purchase error messages.",
                "Reported crashed fixed, visual improvements."));
        res.put("4.6.13", Arrays.asList(
                "Fixes scaling down of play images saved in-app.",
                "Corrected Cooperative explanation label.",
                "Fixed highlighting of selected row in main lists.",
                "Fixed numbers not fitting on Insights screen for larger fonts.",
                "Optmization in loading player images from cloud sync.",
                "Visual improvements and reported crashes fixed."));
        res.put("4.6.14", Arrays.asList(
                "Fix win status for some imported solo plays from Board Game Arena.",
                "Improves efficiency of creating and authorizing a Cloud sync account.",
                "Fixes bulk Edit Board/Variants and Expansions dialogs back button.",
                "Supports new BGG API limits."));
        res.put("5.0.1", Arrays.asList(
                "Fixed collection status not showing in expanded view, in some cases.",
                "Fixed dark mode version of Games List View Options.",
                "Fixed localization typos.",
                "Fixed reported crashes."));
        res.put("5.0.2", Arrays.asList(
                "Visual and localization improvements."));
        res.put("5.0.3", Arrays.asList(
                "Saving a filter now saves selected view options as well.",
                "Added ability to import data from ScorePal.",
                "Fixes Range type in Player count filter resetting to All.",
                "Fixes New player labels and stats not updating when changing the game of a play.",
                "Fixes toolbar icons appearing late on games list.",
                "Visual and localization improvements."));
        res.put("5.0.4", Arrays.asList(
                "Improves opening BG Stats files from the launcher.",
                "Show Add Player button on import's player matching screen.",
                "Added KZT currency",
                "Fixes position of time progress bar for challenges.",
                "Improves game image used for social sharing plays.",
                "Stability and localization improvements."));
        res.put("5.1.1", Arrays.asList(
                "Prevents starting the play timer before a game is selected.",
                "Fixes changing the game of a play not updating the notification.",
                "Display play timer notification immediately after enabling permission."));
        res.put("5.2.1", Arrays.asList(
                "Added setting Previously Played to the multiple-select edit options.",
                "Fixes incorrect Previously Played games being added to challenges.",
                "Fixes a crash when viewing All time Insights.",
                "Fixes back button from Edit screen sometimes showing a blank screen."));
        res.put("5.2.2", Arrays.asList(
                "Fixes reported issues."));
        res.put("5.2.3", Arrays.asList(
                "Improves error reporting when an issue occurs during adding of a game."));
        res.put("5.2.4", Arrays.asList(
                "Fixes alert not showing for completing all games for a challenge.",
                "Improves definition of recommended player count.",
                "No longer sets starting player on ScorePal imports.",
                "Visual improvements."));
        // The last two lines put a blank line and an unmarked warning, led by an escaped symbol,
        // at the end of the notes.
        res.put("5.2.5", Arrays.asList(
                "Improves compatibility with foldable devices.",
                "Fixes export missing some specific play details.",
                "Fixes cost per play calculation for plays with Other copy.",
                "Fixes Next H-index challenge with previously played games.",
                "Visual improvements.",
                "#",
                "#\u26a0\uFE0F Please create a new export for backup purposes, your last one might miss some play details!"));
        res.put("5.2.6", Arrays.asList(
                "Fixes 3x3 sharing display on tablets.",
                "Creating a 3x3 from the games list takes the name filter into account.",
                "Improved error messaging on connection loss.",
                "Visual improvements."));
        res.put("5.2.7", Arrays.asList(
                "Added Text only and Image only Play sharing options."));
        res.put("5.3.1", Arrays.asList(
                "Fixed a crash when sharing a play file for some users.",
                "Visual improvements."));
        res.put("5.3.2", Arrays.asList(
                "Visual improvements.",
                "Improved switching player counts in score sheets.",
                "Reported crashes fixed."));
        res.put("5.3.3", Arrays.asList(
                "Fixes changing the scoring setting in a play marking the game as winner.",
                "Fixes issue with BGG Tag sync when setting tags for a game.",
                "Fixes number of plays for player-specific Score Sheet Stats."));
        // With EnableRatings off, this entry is present but empty, and the loop adds nothing for
        // it. On a jump from 5.3.2 to 5.3.4 the "5.3.3" lines come first without a prefix. A
        // single step from 5.3.3 to 5.3.4 shows no dialog at all.
        List<String> items534 = new ArrayList<>();
        if (AppUtils.getSharedPreferenceBool(activity, "EnableRatings", false)) {
            // The embedded "\n\n" breaks the item inside the dialog, so only its first line
            // carries the marker.
            items534.add("Ratings Beta: Fixes initial loading of ratings.\n" +
                         "\n" +
                         "Please Disable and then Enable the Ratings Beta again to load all your ratings correctly.");
        }
        res.put("5.3.4", items534);
        res.put("5.5.1", Arrays.asList(
                "Year Stats: tap Players and Designers to toggle between All or Named ones.",
                "Year Stats: can update sort after changing badge.",
                "Year Stats: can optionally hide Hours and Days row.",
                "Visual improvements."));
        res.put("5.5.2", Arrays.asList(
                "Improved loading of Year Stats."));
        res.put("5.5.3", Arrays.asList(
                "Improved loading of Year Stats."));
        res.put("5.5.4", Arrays.asList(
                "Non-players (🤖) no longer counted for players in Insights.",
                "Fixes percentage of games played with Previously Played games.",
                "Visual improvements in Games list, Year Stats and Year published filter.",
                "Fixes reported crashes."));
        res.put("5.5.5", Arrays.asList(
                "Board Game Arena login and import available again.",
                "Games sort uses natural ordering for all sub-sorts.",
                "Non-player flag is now copied when copying a play.",
                "Improvements to Images import.",
                "Play timer rounds to nearest minute instead of always up.",
                "ScorePal import rounds durations to nearest minute.",
                "Visual improvements for larger text sizes.",
                "Reported crashes fixed."));
        res.put("5.5.6", Arrays.asList(
                "Added Stats-o-graphic to the Insights sharing menu.",
                "Fixes default players for default location in new plays.",
                "Fixes displayed variant name for saved score sheets.",
                "Fixes player count filter's Match exactly remaining active.",
                "Visual improvements and reported crashes fixed."));
        res.put("5.6.1", Arrays.asList(
                "Now available: Korean translation. Many thanks to our translators!",
                "#",
                "Improved Game Collection screen showing all details.",
                "Long-press collection info on Game overview to view collection details.",
                "Rating beta: improvements in rating dialog, and new default game filters.",
                "Visual improvements and bug fixes."));
        res.put("5.7.1", Arrays.asList(
                "Image export checks if saving files succeeded.",
                "Improved caching of BGG data.",
                "Fixes reported crashes."));
        res.put("5.7.2", Arrays.asList(
                "Fixes Add Round button on score sheets not always showing.",
                "Improved filtering on max not-recommended percentage.",
                "Fixes Quick collection popup not syncing with BGG in some cases.",
                "Fixes Edit Collection not enabling Save button when deleting items.",
                "Improves memory management.",
                "Fixes setting up Ratings beta not continuing after restart."));
        res.put("5.7.3", Arrays.asList(
                "Fixes crashes on the Games list while loading more details."));
        res.put("5.8.1", Arrays.asList(
                "Fixes reported crashes and visual issues."));
        res.put("5.8.2", Arrays.asList("Fixes reported crashes."));
        res.put("5.8.3", Arrays.asList(
                "Fixes reported crashes."));
        res.put("5.8.4", Arrays.asList("Fixes reported crashes."));
        res.put("5.8.5", Arrays.asList("Fixes reported crashes."));
        // 6.0.0 is announced by showUpdate60 through the major path, and later 6.0 patches use
        // these entries. "6.0.4" has no key.
        res.put("6.0.1", Arrays.asList(
                "Fixes display of custom images for non-players (🤖).",
                "Layout improvements for Hungarian.",
                "Fixes reported crashes."
        ));
        res.put("6.0.2", Arrays.asList(
                "Corrected display of Winner-only avatars in plays list.",
                "Can edit and adjust non-player's avatars, keeping the robot.",
                "Fixed issue removing matches on import screen.",
                "Visual improvements and reported crashes fixed."
        ));
        res.put("6.0.3", Arrays.asList(
                "Don't auto-assign ranks to non-players 📖.",
                "Fixes game overview score stats displaying incorrect player count.",
                "Fixes score sheet stats labels for round-based templates.",
                "Fixes issue with sorting games on Player overview.",
                "Improves BGG collection sync for merged games.",
                "Player image and Avatar editing improvements.",
                "Visual improvements."
        ));
        res.put("6.0.5", Arrays.asList(
                "Updated Yucata import for their new website.",
                "Improves loading Player overview with lots of plays.",
                "Fixes Best/Worst Rounds score sheet for lowest score wins.",
                "Fixes reported crashes."
        ));
        res.put("6.1.1", Arrays.asList(
                "You can now set a subtotal in score sheets manually if no scores are entered in that group.",
                "#",
                "Restores Yucata import.",
                "Fixes Nobody won/lost influencing win percentage.",
                "Fixes official min age filter using community numbers."
        ));
        res.put("6.1.2", Arrays.asList(
                "Fixes issue reading score sheets from previous versions of the app."
        ));
        res.put("6.1.3", Arrays.asList(
                "Improved handling of renaming tags.",
                "Fixes in selecting players for a play.",
                "Visual improvements.",
                "Fixed reported crashes."
        ));
        res.put("6.1.4", Arrays.asList(
                "Fixed reported crashes."));
        res.put("6.2.1", Arrays.asList(
                "Improves display when plays need updating to BGG."));
        res.put("6.3.1", Arrays.asList(
                "Fixes filtering on roles when played in a team."
        ));
        res.put("6.3.2", Arrays.asList(
                "Added Edit Tags option in Settings (with Tagging expansion).",
                "Fixes being able to favorite Game Tags in the editor."
        ));
        res.put("6.3.3", Arrays.asList(
                "Fixes issue with importing plays from third party apps."
        ));
        res.put("6.3.4", Arrays.asList(
                "Fixes All Plays list sometimes stuck on an invisible filter.",
                "Fixes reported crashes."
        ));
        // The second line is an unmarked thank-you under the marked first line.
        res.put("6.4.1", Arrays.asList(
                "Board Game Stats is now also available in Catalan.",
                "#Many thanks to the translators!"
        ));
        res.put("6.5.1", Arrays.asList(
                "Fixed posting the Digital tag to BGG play comments.",
                "Fixed filtering plays by player count 0.",
                "Visual improvements and reported crashes fixed."
        ));
        res.put("6.7.1", Arrays.asList(
                "New avatars from publisher Postmark Games.",
                "Fixes adding new game no longer starting with previous search text.",
                "Fixes sorting Games list ascending on play count.",
                "Improved total time calculation on Insights for games played as expansion of itself.",
                "Reported crashes fixed."
        ));
        res.put("6.8.1", Arrays.asList(
                "Improves display of Achievement level Editor on tablets and in landscape."
        ));
        res.put("6.8.2", Arrays.asList(
                "Improved rounding and sorting of win percentages on Insights.",
                "When importing plays don't set New for games marked as Previously played.",
                "Fixes period display of Stats-o-graphic when selecting a custom period.",
                "Fixes crash on Insights gear menu for Android 8 and below.",
                "Improves display of player names on Insights for smaller screens."
        ));
        res.put("6.9.1", Arrays.asList(
                "Fixes games with Á not appearing in Alphabet challenge.",
                "Fixes issue with setting the Custom filter in Challenges.",
                "Score sheets refer to the base game when logging on an expansion.",
                "Improvements in editing and saving notes.",
                "Improves BGG collection sync of inventory date.",
                "Visual improvements."
        ));
        res.put("6.9.2", Arrays.asList(
                "Fixes issue with importing multiple players as Anonymous."
        ));
        res.put("6.9.3", Arrays.asList(
                "Fixes issues with BoardGameGeek search and full collection sync."));
        // The closing "#" line shows without a marker below the marked lines. A jump from 6.9.3
        // skips the absent "6.9.4".
        res.put("6.9.5", Arrays.asList("Fixes rounding of percentages in pie charts.",
                "Fixes reported crashes.",
                "#Issues connecting to BGG should be solved."));
        res.put("6.10.1", Arrays.asList("Fixes issue with password manager popping up on score sheets.",
                "Update ranks when editing a play and changing scoring setting."));
        res.put("6.11.1", Arrays.asList("Fixes crash in the new grid view."));
        res.put("6.11.2", Arrays.asList("Fixes header image on game overview."));
        res.put("6.11.3", Arrays.asList("Fixes display of game thumbnails on Android 10 and before."));
        res.put("6.11.4", Arrays.asList("Added ‘Everybody won’ button on the new play screen.",
                "Added ‘Try another’ button to start player randomizer.",
                "Merging players keeps user accounts where possible.",
                "Reported crashes fixed."));
        res.put("6.12.1", Arrays.asList("Fixes crash on Best scores Game stats section.",
                "Fixes Score margin Game stats for plays with non-players.",
                "Fixes Score margin Game stats for Lowest score wins.",
                "Visual improvements."));
        res.put("6.12.2", Arrays.asList("Improves side index alphabetical selection.",
                "Fixes a reported crash."));

        // Like the minor map, this is rebuilt on each call, so beta and ratings lines follow the
        // current preferences.
        return res;
    }

    /**
     * First-install welcome: five pages, shown in the order given.
     */
    public static void showAppIntroduction(Activity activity) {
        showIntroScreen(activity, activity.getString(R.string.title_welcome_to_board_game_stats), R.layout.fragment_intro_welcome_1, R.layout.fragment_intro_welcome_2, R.layout.fragment_intro_welcome_3, R.layout.fragment_intro_welcome_4, R.layout.fragment_intro_welcome_5);
    }

    /**
     * Decides whether the intro screen offers a get-started button. It always does while the
     * "Tagging" marker is set; otherwise it does when no BGG user is logged in, and when one is,
     * only if collection sync is off. closeButtonLabel relies on the same answer.
     */
    public static boolean showGetStartedButton(Activity activity) {
        if (getStartedButtonShowsSettingsNamed != null) {
            return true;
        } else if (AppUtils.getBggAuthorizer().getLoggedInUser() == null) {
            return true;
        } else {
            return !AppUtils.getBggCollectionSyncer().isSyncEnabled();
        }
    }

    /**
     * Starts PopupActivity on the SETTINGS_INTRO fragment, passing the title and the page layouts
     * as extras. Pages keep the order of the arguments.
     */
    private static void showIntroScreen(Activity activity, String title, Integer ... argLayouts) {
        Intent intent = new Intent(activity, PopupActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("fragmentToView", MainActivity.FragmentToView.SETTINGS_INTRO);
        // The varargs array is wrapped in a list, then copied again into the ArrayList that
        // putIntegerArrayList stores.
        ArrayList<Integer> layouts = new ArrayList<>(Arrays.asList(argLayouts));
        args.putString("introScreenTitle", title);
        args.putIntegerArrayList("introScreenList", new ArrayList<>(layouts));
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    /**
     * Unlike the intro pages, this popup gets only the fragment selector, with no title or layout
     * list.
     */
    public static void showPersonalRatingsUpdate(Activity activity) {
        Intent intent = new Intent(activity, PopupActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("fragmentToView", MainActivity.FragmentToView.PERSONAL_RATINGS_UPDATE);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    /**
     * Six-page 3.0 screen. doIntroduction also uses it for any major update whose new major is not
     * 4, 5 or 6.
     */
    public static void showUpdate30(Activity activity) {
        showIntroScreen(activity, activity.getString(R.string.title_new_in_bg_stats_3), R.layout.fragment_intro_update_30_1, R.layout.fragment_intro_update_30_2, R.layout.fragment_intro_update_30_3, R.layout.fragment_intro_update_30_4, R.layout.fragment_intro_update_30_5, R.layout.fragment_intro_update_30_6);
    }

    public static void showUpdate35(Activity activity) {
        // Set before the screen starts, so closeButtonLabel, showGetStartedButton and doGetStarted
        // already see "Tagging" when called afterwards. It is not cleared here.
        getStartedButtonShowsSettingsNamed = "Tagging";
        showIntroScreen(activity, activity.getString(R.string.new_in_this_version_label), R.layout.fragment_intro_update_35_1, R.layout.fragment_intro_update_35_2, R.layout.fragment_intro_update_35_3, R.layout.fragment_intro_update_35_4);
    }

    /**
     * Reached both on arriving at 3.6 and on a 3.5 patch step to a patch above 13.
     */
    public static void showUpdate36(Activity activity) {
        showIntroScreen(activity, activity.getString(R.string.new_in_this_version_label), R.layout.fragment_intro_update_36_1, R.layout.fragment_intro_update_36_2, R.layout.fragment_intro_update_36_3);
    }

    /**
     * The title formats "4.0" into the localized what's-new string; the three pages follow.
     */
    public static void showUpdate40(Activity activity) {
        showIntroScreen(activity, String.format(activity.getString(R.string.settings_whats_new_in_x), "4.0"), R.layout.fragment_intro_update_40_1, R.layout.fragment_intro_update_40_2, R.layout.fragment_intro_update_40_3);
    }

    /**
     * Single page, titled the same way with "4.2".
     */
    public static void showUpdate42(Activity activity) {
        showIntroScreen(activity, String.format(activity.getString(R.string.settings_whats_new_in_x), "4.2"), R.layout.fragment_intro_update_42_1);
    }

    /**
     * Three pages, with "5.0" in the what's-new title.
     */
    public static void showUpdate50(Activity activity) {
        showIntroScreen(activity, String.format(activity.getString(R.string.settings_whats_new_in_x), "5.0"), R.layout.fragment_intro_update_50_1, R.layout.fragment_intro_update_50_2, R.layout.fragment_intro_update_50_3);
    }

    /**
     * Three pages, with "6.0" in the what's-new title; this is the first check in the major
     * dispatch.
     */
    public static void showUpdate60(Activity activity) {
        showIntroScreen(activity, String.format(activity.getString(R.string.settings_whats_new_in_x), "6.0"), R.layout.fragment_intro_update_60_1, R.layout.fragment_intro_update_60_2, R.layout.fragment_intro_update_60_3);
    }

    /**
     * Titled with the power expansion settings string rather than the what's-new format, with one
     * page.
     */
    public static void showUpdate64(Activity activity) {
        showIntroScreen(activity, activity.getString(R.string.settings_title_power_expansion), R.layout.fragment_intro_update_64);
    }

    /**
     * Single page, with "6.5" in the what's-new title.
     */
    public static void showUpdate65(Activity activity) {
        showIntroScreen(activity, String.format(activity.getString(R.string.settings_whats_new_in_x), "6.5"), R.layout.fragment_intro_update_65);
    }

    /**
     * Opens the BGG section of SettingsActivity with login started on load, forwarding
     * enableCollectionSync as a flag. It is started from the main activity, with the calling
     * activity used only to build the intent. The caller is not finished, so callers do that
     * themselves.
     */
    public static void startBggLogin(Activity activity, boolean enableCollectionSync) {
        MainActivity mainActivity = AppUtils.getMainActivity();
        Intent i = new Intent(activity, SettingsActivity.class);
        Bundle args = new Bundle();
        args.putBoolean("argShowBgg", true);
        args.putBoolean("loginOnLoad", true);
        args.putBoolean("enableCollectionSyncOnLoad", enableCollectionSync);
        i.putExtras(args);
        mainActivity.startActivity(i);
    }

    /**
     * Switches cloud sync on before opening SettingsCloudSyncActivity with authorization
     * requested, started from the main activity. It then finishes the calling activity, which is
     * why its callers do not.
     */
    private static void startCloudLogin(Activity activity) {
        MainActivity mainActivity = AppUtils.getMainActivity();
        AppUtils.getCloudSyncer(activity).setSyncEnabled(true);
        Intent i = new Intent(activity, SettingsCloudSyncActivity.class);
        i.putExtra("startAuthorization", true);
        mainActivity.startActivity(i);

        activity.finish();
    }

    /**
     * Opens SettingsActivity on the image handling section, started from the main activity. Unlike
     * the login helpers it passes no other flags and does not finish the caller.
     */
    public static void startImageHandlingSettings(Activity activity) {
        MainActivity mainActivity = AppUtils.getMainActivity();
        Intent i = new Intent(activity, SettingsActivity.class);
        Bundle args = new Bundle();
        args.putBoolean("argShowImageHandlingSettings", true);
        i.putExtras(args);
        mainActivity.startActivity(i);
    }
}
