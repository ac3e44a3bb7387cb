/*
 * Inflates the intro or update page layout whose resource id arrives in the fragment arguments,
 * then wires up whichever of a fixed set of optional buttons and text views that layout contains.
 * Every lookup is null-checked, so one fragment class serves many different pages. When the layout
 * has an avatars demo row, random avatars are drawn into its frames and a Timer redraws one random
 * frame every 600 ms, posting the work to the main thread. The frame list and image cache are
 * fields shared between onCreateView and that timer, and onDetach cancels the timer. Visibility
 * and texts of several views depend on power-expansion status and purchase flags held in shared
 * preferences.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGSIntroduction;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsTipJarActivity;
import nl.pelnotia.boardgamestats.statistics.Avatar;

public class SettingsIntroPageFragment extends NavFragment {
    /**
     * Layout resource id read from the "introScreenFragmentId" argument in onCreate and inflated
     * in onCreateView; it stays 0 when no arguments were supplied.
     */
    private int fragmentId;
    /**
     * Set on the first get-started tap and never reset here, so later taps on the same fragment
     * instance do nothing.
     */
    private boolean buttonClicked;
    /**
     * Frames found in the avatars demo row; filled in onCreateView and read by the timer's
     * runnable on the main thread.
     */
    private List<FrameLayout> avatarFrames = new ArrayList<FrameLayout>();
    /**
     * Replaced on each view creation and cancelled in onDetach.
     */
    private Timer avatarTimer;
    /**
     * Shared by every drawAvatar call for the current view, both the initial draws and the timer
     * redraws.
     */
    private AvatarHelper.ImageCache imageCache;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; page data
     * comes only through the arguments bundle.
     */
    public SettingsIntroPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fragmentId = getArguments().getInt("introScreenFragmentId");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout varies per page, so any findViewById below may return null and each view is
        // handled only if present.
        final View view = inflater.inflate(fragmentId, container, false);

        final Button returningUserButton = (Button) view.findViewById(R.id.returningUserButton);
        final Button getStartedButton = (Button) view.findViewById(R.id.getStartedButton);
        Button closeButton = (Button) view.findViewById(R.id.closeButton);
        Button visitTipJarButton = (Button) view.findViewById(R.id.visitTipJarButton);
        Button powerReadMoreButton = (Button) view.findViewById(R.id.powerReadMoreButton);
        Button externalUrlButton = (Button) view.findViewById(R.id.externalUrlButton);
        Button goToPlayImageHandlingSettingsButton = (Button) view.findViewById(R.id.goToPlayImageHandlingSettingsButton);
        TextView scoreSheetsFeature2 = (TextView) view.findViewById(R.id.scoreSheetsFeature2);
        TextView scoreSheetsFeature7 = (TextView) view.findViewById(R.id.scoreSheetsFeature7);
        TextView scoreSheetStats = (TextView) view.findViewById(R.id.scoreSheetStats);
        TextView starredRequirement = (TextView) view.findViewById(R.id.starredRequirement);
        TextView newFiltersOnAdvancedFilter = (TextView) view.findViewById(R.id.newFiltersOnAdvancedFilter);
        TextView powerInfoStatusText = (TextView) view.findViewById(R.id.powerInfoStatusText);
        TextView freeUpdatePowerMainline = (TextView) view.findViewById(R.id.freeUpdatePowerMainline);
        TextView freeUpdatePowerSubLine = (TextView) view.findViewById(R.id.freeUpdatePowerSubLine);

        // Emptied before refilling so frames from a previous view of this fragment are not redrawn
        // or picked by the timer.
        avatarFrames.clear();
        LinearLayout avatarsDemoLayout = (LinearLayout) view.findViewById(R.id.avatarsDemo);
        if (avatarsDemoLayout != null) {
            imageCache = new AvatarHelper.ImageCache();
            // Only FrameLayout children are collected; a row with five frames and two spacer views
            // yields five entries.
            for (int i = 0; i < avatarsDemoLayout.getChildCount(); i++) {
                View potentialFrame = avatarsDemoLayout.getChildAt(i);
                if (potentialFrame instanceof FrameLayout) {
                    FrameLayout frame = (FrameLayout) potentialFrame;
                    Avatar avatar = AvatarHelper.randomAvatar();
                    AvatarHelper.drawAvatar(getActivity(), imageCache, avatar, 50, frame,
                            false, false, null);
                    avatarFrames.add(frame);
                }
            }

            if (!avatarFrames.isEmpty()) {
                // Cancelling the old timer first keeps a single redraw timer running when the view
                // is created again.
                if (avatarTimer != null) {
                    avatarTimer.cancel();
                }
                avatarTimer = new Timer();
                // Delay and period are in milliseconds: the first redraw comes 600 ms after
                // scheduling, then one every 600 ms on the Timer's own thread.
                avatarTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // if the user navigates away, our Activity may not be available anymore
                        final Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // GUI update needs to happen on the main thread
                        Handler mainUIHandler = new Handler(activity.getMainLooper());
                        mainUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked on the main thread because onCreateView may have
                                // cleared the list between posting and running.
                                if (avatarFrames.isEmpty()) {
                                    return;
                                }

                                Random random = new Random();
                                // nextInt(size) yields 0 to size-1, so with four frames the index
                                // is 0 to 3; the same frame can be picked on consecutive ticks.
                                int randomIndex = random.nextInt(avatarFrames.size());
                                FrameLayout avatarFrame = avatarFrames.get(randomIndex);
                                if (avatarFrame == null) {
                                    return;
                                }

                                Avatar avatar = AvatarHelper.randomAvatar();
                                // Uses the activity captured when the tick started rather than
                                // calling getActivity again.
                                AvatarHelper.drawAvatar(activity, imageCache, avatar, 50, avatarFrame,
                                        false, false, null);
                            }
                        });
                    }
                }, 600, 600);
            }
        }

        if (returningUserButton != null) {
            returningUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BGSIntroduction.guideReturningUser(getActivity());
                }
            });
        }

        if (getStartedButton != null) {
            // The close button label is set in both branches, so it always matches whether
            // get-started is offered.
            if (BGSIntroduction.showGetStartedButton(getActivity())) {
                getStartedButton.setVisibility(View.VISIBLE);
                if (closeButton != null) {
                    int label = BGSIntroduction.closeButtonLabel(getActivity());
                    closeButton.setText(label);
                }

                getStartedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Guards against doGetStarted running twice from quick repeated taps.
                        if (!buttonClicked) {
                            buttonClicked = true;
                            BGSIntroduction.doGetStarted(getActivity());
                        }
                    }
                });
            } else {
                // INVISIBLE keeps the button's space, so the rest of the layout does not shift as
                // it would with GONE.
                getStartedButton.setVisibility(View.INVISIBLE);
                if (closeButton != null) {
                    closeButton.setText(R.string.intro_close_button);
                }
            }
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing behaves like the back key, leaving this page by the same path.
                    getActivity().onBackPressed();
                }
            });
        }

        if (visitTipJarButton != null) {
            visitTipJarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SettingsTipJarActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (powerReadMoreButton != null) {
            powerReadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), IAPActivity.class);
                    Bundle bundle = new Bundle();
                    // POWER_EXPANSION is passed under the "fragmentToView" key as a Serializable
                    // extra.
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // Exactly one of the two is shown here: the tip jar for users with power, read-more
        // otherwise. The powerInfoStatusText block further down can override the tip jar's
        // visibility again.
        if (visitTipJarButton != null && powerReadMoreButton != null) {
            if (AppUtils.hasPower(getActivity())) {
                powerReadMoreButton.setVisibility(View.GONE);
                visitTipJarButton.setVisibility(View.VISIBLE);
            } else {
                powerReadMoreButton.setVisibility(View.VISIBLE);
                visitTipJarButton.setVisibility(View.GONE);
            }
        }

        if (externalUrlButton != null) {
            // The URL comes from the button's tag in the layout; with no tag or a non-String tag,
            // no click listener is attached.
            Object externalUrlObj = externalUrlButton.getTag();
            if (externalUrlObj instanceof String) {
                final String url = (String) externalUrlObj;
                externalUrlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        try {
                            startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException ex) {
                            String error = "No application can handle this request."
                                    + "\nPlease install a web browser.";
                            // view here is the fragment's root view, not the clicked button, which
                            // is named clickedView.
                            Snackbar.make(view, error, Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }

        }

        if (freeUpdatePowerMainline != null && freeUpdatePowerSubLine != null) {
            // With power both lines are shown with the two-part text; without it the sub line is
            // removed and the main line says the feature needs the power expansion.
            if (AppUtils.hasPower(getActivity())) {
                freeUpdatePowerSubLine.setVisibility(View.VISIBLE);
                freeUpdatePowerMainline.setText(getString(R.string.update_free_update_with_power_part_1));
                freeUpdatePowerSubLine.setText(getString(R.string.update_free_update_with_power_part_2));
            } else {
                freeUpdatePowerSubLine.setVisibility(View.GONE);
                freeUpdatePowerMainline.setText(getString(R.string.available_with_power_expansion));
            }
        }

        if (goToPlayImageHandlingSettingsButton != null) {
            goToPlayImageHandlingSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BGSIntroduction.startImageHandlingSettings(getActivity());
                }
            });
        }

        if (scoreSheetsFeature2 != null) {
            // The format string receives the number 2500 as its argument.
            String text = String.format(getString(R.string.score_sheets_feature_2),
                    Integer.valueOf(2500));
            scoreSheetsFeature2.setText(text);
        }

        if (scoreSheetsFeature7 != null) {
            // The trailing asterisk ties this feature to the footnote shown by starredRequirement.
            String text = getString(R.string.score_sheets_feature_7) + "*";
            scoreSheetsFeature7.setText(text);
        }

        if (scoreSheetStats != null) {
            String text = getString(R.string.score_sheet_icon_stats) + "*";
            scoreSheetStats.setText(text);
        }

        if (starredRequirement != null) {
            // The prefix check keeps the marker from doubling if the text already starts with an
            // asterisk.
            String text = starredRequirement.getText().toString();
            if (!text.startsWith("*")) {
                starredRequirement.setText("* " + text);
            }
        }

        if (newFiltersOnAdvancedFilter != null) {
            String text = newFiltersOnAdvancedFilter.getText().toString();
            // Adds the asterisk only once, matching the check on the starred requirement above.
            if (!text.endsWith("*")) {
                newFiltersOnAdvancedFilter.setText(text + "*");
            }
        }

        if (powerInfoStatusText != null) {
            // Both flags default to false, so a missing preference counts as not active.
            boolean hasDeepStats =
                    AppUtils.getSharedPreferenceBool(getActivity(), "iapDeepStatsActive", false);
            boolean hasTagging =
                    AppUtils.getSharedPreferenceBool(getActivity(), "taggingActive", false);
            // Runs after the power check above, so when this text view exists the tip jar is
            // hidden only when neither flag is set and shown otherwise.
            if (!hasDeepStats && !hasTagging) {
                if (visitTipJarButton != null) visitTipJarButton.setVisibility(View.GONE);
                powerInfoStatusText.setText(getString(R.string.update_power_no_stats_no_tagging));
            } else {
                if (visitTipJarButton != null) visitTipJarButton.setVisibility(View.VISIBLE);
                // Four cases: both flags, stats only, tagging only, or neither handled above; the
                // final else-if covers the tagging-only case.
                if (hasDeepStats && hasTagging) {
                    powerInfoStatusText.setText(getString(R.string.update_power_has_both));
                } else if (hasDeepStats) {
                    powerInfoStatusText.setText(getString(R.string.update_power_has_stats));
                } else if (hasTagging) {
                    powerInfoStatusText.setText(getString(R.string.update_power_has_tagging));
                }
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        // Stops further ticks from posting redraws once the fragment leaves its activity; a tick
        // already running still checks the activity before drawing.
        super.onDetach();

        if (avatarTimer != null) {
            avatarTimer.cancel();
        }
    }

}
