/*
 * Shows a small floating dialog for picking a rating from 0 to 10, placed next to the screen point
 * passed through the arguments built by newInstance. onCreate reads those arguments, the step-size
 * preference and the eleven rating colours; onCreateView wires a slider, step buttons, tappable
 * labels and marks, a text-entry dialog and a popup menu. Slider changes go through ratingChanged,
 * which snaps the value and stores it in currentRating; menu and text entry assign currentRating
 * directly while skipSliderListeners is set. displayRating then redraws and reports live values to
 * the host with fullMenuClose false, and onPause sends a final report with true when the rating
 * has changed.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.annotation.SuppressLint;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.Slider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class RatingDropdownFragment extends DialogFragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_CURRENT_RATING = "currentRating";
    private static final String ARG_X_POS = "windowX";
    private static final String ARG_Y_POS = "windowY";
    private static final String ARG_SHOW_ON_LEFT = "showOnLeft";
    private static final String ARG_RECENT_RATINGS = "recentRatings";

    // elements
    private Slider slider;
    private TextView ratingText, ratingDescription;
    private ImageButton minButton, plusButton, menuButton;

    private boolean showOnLeft;
    private float xPos, yPos;

    private DecimalFormat ratingFormatter, detailRatingFormatter;
    private BigDecimal origRating, currentRating;
    /**
     * Raw inner lists: index 1 holds a rating stored as Integer or Double, and the menu code reads
     * index 0 when choosing a label.
     */
    private ArrayList<ArrayList> recentRatings;

    private OnRatingDropdownFragmentInteractionListener mListener;
    /**
     * Starts from the "ratingGranularity" preference and is changed only through setGranularity,
     * which the menu calls with 10, 2 or 1; 10 gives steps of 0.1 and 2 gives steps of 0.5.
     */
    private int granularity; // granularity < 1 => no granularity, else number of steps between points

    @ColorInt private int colorRating0, colorRating1, colorRating2, colorRating3, colorRating4, colorRating5, colorRating6, colorRating7, colorRating8, colorRating9, colorRating10;

    /**
     * Set while code writes the slider itself, so the slider callbacks skip ratingChanged;
     * otherwise a restored or typed value such as 7.12346 would be re-snapped to the step size and
     * one decimal.
     */
    private boolean skipSliderListeners = false;

    public RatingDropdownFragment() {
        // Required empty public constructor
    }

    /**
     * Thresholds sit at x.95 so the colour matches the value shown after one-decimal rounding:
     * 1.94 displays as 1.9 and gets colorRating1, while 1.95 displays as 2.0 and gets
     * colorRating2. Only an exact 0 gets colorRating0.
     */
    @ColorInt
    private int colorForRating() {
        float rating = currentRating.floatValue();
        if (rating == 0) {
            return colorRating0;
        } else if (rating < 1.95) {
            return colorRating1;
        } else if (rating < 2.95) {
            return colorRating2;
        } else if (rating < 3.95) {
            return colorRating3;
        } else if (rating < 4.95) {
            return colorRating4;
        } else if (rating < 5.95) {
            return colorRating5;
        } else if (rating < 6.95) {
            return colorRating6;
        } else if (rating < 7.95) {
            return colorRating7;
        } else if (rating < 8.95) {
            return colorRating8;
        } else if (rating < 9.95) {
            return colorRating9;
        } else {
            return colorRating10;
        }
    }

    /**
     * Maps every listed state to the same colour, so the thumb and active track keep the rating
     * colour whether enabled, pressed or not.
     */
    private ColorStateList colorStateList(@ColorInt int color) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[] {
                color,
                color,
                color,
                color
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Below 1.0 the rating counts as unset and the text reads "unrated". The host is told of every
     * redraw with fullMenuClose false, receiving null for an unset rating.
     */
    private void displayRating(View rootView) {
        if (currentRating.floatValue() < 1.0f) {
            ratingText.setText(getString(R.string.unrated));
        } else {
            ratingText.setText(ratingFormatter.format(currentRating));
        }
        ratingDescription.setText(textForRating(currentRating));
        @ColorInt int color = colorForRating();
        ratingText.setTextColor(color);
        ColorStateList colorStateList = colorStateList(color);
        slider.setThumbTintList(colorStateList);
        slider.setTrackActiveTintList(colorStateList);
        minButton.setVisibility(View.VISIBLE);
        plusButton.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onSetRating(currentRating.floatValue() < 1.0f ? null : currentRating, false);
        }
    }

    /**
     * Rounds to the nearest 1/granularity step and returns the result with one decimal. With
     * granularity 2, 7.3 becomes 14.6, then 15, then 7.5; with granularity 10, 7.34 becomes 73.4,
     * then 73, then 7.3.
     */
    private BigDecimal granulateRating(float rating) {
        return new BigDecimal(rating).multiply(new BigDecimal(granularity)).setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(granularity), 1, RoundingMode.HALF_UP);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context makes attaching fail
        // with an exception.
        if (context instanceof OnRatingDropdownFragmentInteractionListener) {
            mListener = (OnRatingDropdownFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRatingDropdownFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.xPos = getArguments().getFloat(ARG_X_POS, 0f);
            this.yPos = getArguments().getFloat(ARG_Y_POS, 0f);
            this.showOnLeft = getArguments().getBoolean(ARG_SHOW_ON_LEFT, false);
            // newInstance stores 0 for a missing rating, so 0 here means unset. origRating keeps
            // this starting value for the reset and recent-rating menu entries and for the change
            // test in onPause.
            float currentRating = getArguments().getFloat(ARG_CURRENT_RATING, 0f);
            this.recentRatings = (ArrayList<ArrayList>) getArguments().getSerializable(ARG_RECENT_RATINGS);
            this.origRating = new BigDecimal(currentRating);
            this.currentRating = new BigDecimal(currentRating);
        }

        // Must run in onCreate, before the dialog is built, for the style to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RatingDropdownDialog);

        Context context = getContext();
        if (context != null) {
            // With no stored preference the default of 10 gives tenth steps.
            granularity = AppUtils.getSharedPreferenceInt(context, "ratingGranularity", 10);
            colorRating0 = ContextCompat.getColor(context, R.color.rating0);
            colorRating1 = ContextCompat.getColor(context, R.color.rating1);
            colorRating2 = ContextCompat.getColor(context, R.color.rating2);
            colorRating3 = ContextCompat.getColor(context, R.color.rating3);
            colorRating4 = ContextCompat.getColor(context, R.color.rating4);
            colorRating5 = ContextCompat.getColor(context, R.color.rating5);
            colorRating6 = ContextCompat.getColor(context, R.color.rating6);
            colorRating7 = ContextCompat.getColor(context, R.color.rating7);
            colorRating8 = ContextCompat.getColor(context, R.color.rating8);
            colorRating9 = ContextCompat.getColor(context, R.color.rating9);
            colorRating10 = ContextCompat.getColor(context, R.color.rating10);
        }

        // Always exactly one decimal, so 7 shows as "7.0".
        this.ratingFormatter = new DecimalFormat("#.#");
        this.ratingFormatter.setMinimumFractionDigits(1);
        this.ratingFormatter.setMaximumFractionDigits(1);

        // Drops trailing zeros and keeps up to five decimals, so 7.25 shows as "7.25";
        // textForRating uses it for typed values that are finer than one decimal.
        this.detailRatingFormatter = new DecimalFormat("#.#");
        this.detailRatingFormatter.setMinimumFractionDigits(0);
        this.detailRatingFormatter.setMaximumFractionDigits(5);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_rating_dropdown, container, false);

        Window window = getDialog().getWindow();
        // Top-start gravity makes the x and y set in onResume offsets from the top-left corner.
        // Touches that reach the decor view without being handled by the content dismiss the
        // dialog.
        window.setGravity(Gravity.TOP | Gravity.START);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        slider = rootView.findViewById(R.id.slider);
        // The starting value is set before any listener is added, and the old listeners are
        // cleared first, so this initial set never runs ratingChanged.
        slider.setValue(currentRating.floatValue());
        slider.clearOnSliderTouchListeners();
        slider.clearOnChangeListeners();
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {}

            @Override
            public void onStopTrackingTouch(@NonNull Slider s) {
                if (!skipSliderListeners) {
                    ratingChanged(slider.getValue());
                }
            }
        });
        // Fires for drags and also for each animation frame written by setRating, so every frame
        // passes through ratingChanged and is snapped.
        slider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider s, float value, boolean fromUser) {
                if (!skipSliderListeners) {
                    ratingChanged(slider.getValue());
                }
            }
        });
        ratingText = rootView.findViewById(R.id.currentRatingText);
        ratingDescription = rootView.findViewById(R.id.currentRatingDescription);
        minButton = rootView.findViewById(R.id.minButton);
        plusButton = rootView.findViewById(R.id.plusButton);
        menuButton = rootView.findViewById(R.id.menuButton);

        minButton.setOnClickListener(v -> {
            // The step is 1/granularity rounded to two decimals: 0.10, 0.50 or 1.00. A result
            // under 1 becomes 0, so 1.0 minus 0.1 gives unset. setRating then animates the slider,
            // and ratingChanged snaps the result.
            BigDecimal newRating = currentRating.subtract(new BigDecimal(1).divide(new BigDecimal(granularity), 2, RoundingMode.HALF_UP));
            setRating((newRating.floatValue() < 1.0f ? new BigDecimal(0) : newRating).floatValue());
        });
        plusButton.setOnClickListener(v -> {
            BigDecimal newRating = currentRating.add(new BigDecimal(1).divide(new BigDecimal(granularity), 2, RoundingMode.HALF_UP));
            // Raising an unset 0 by 0.1 lands below 1 and is lifted to 1; results are capped at
            // 10.
            newRating = (newRating.floatValue() < 1.0f ? new BigDecimal(1) : newRating);
            setRating((newRating.floatValue() > 10.0f ? new BigDecimal(10) : newRating).floatValue());
        });
        menuButton.setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            // Group 1 holds the radio-style step-size choices; group 0 holds the reset heading and
            // the recent ratings, and the group divider separates the two.
            PopupMenu popup = new PopupMenu(getActivity(), v);

            // options
            popup.getMenu().add(1, 1, 101, getString(R.string.game_rating_step_by_tenth)).setChecked(granularity >= 10);
            popup.getMenu().add(1, 2, 102, getString(R.string.game_rating_step_by_half)).setChecked(granularity == 2);
            popup.getMenu().add(1, 3, 103, getString(R.string.game_rating_step_by_whole)).setChecked(granularity == 1);

            // revert
            popup.getMenu().add(0, 4, 4, getString(R.string.game_rating_reset_to)).setEnabled(false);

            // last 2 ratings
            Object lastValue = recentRatings.isEmpty() ? null : recentRatings.get(recentRatings.size() - 1).get(1);
            // The stored rating may be an Integer or a Double; both are turned into a Double for
            // the comparison below.
            Double lastRating = null;
            if (lastValue instanceof Integer) {
                lastRating = ((Integer) lastValue).doubleValue();
            } else if (lastValue instanceof Double) {
                lastRating = (Double) lastValue;
            }
            // Appends the original rating when it is not already the newest entry. Because this
            // writes into recentRatings, opening the menu again finds it as the newest entry and
            // does not add it twice.
            if (lastRating == null || lastRating != origRating.doubleValue()) {
                recentRatings.add(new ArrayList<>(Arrays.asList(0d, origRating == null ? 0d : origRating.doubleValue())));
            }
            // Item ids start at 5, and entries go into ratingList in the same order, so the click
            // handler finds a rating at index id − 5.
            int optionId = 5;
            List<Double> ratingList = new ArrayList();
            // Walks at most the last two entries, newest first. With three entries, i=2 gets the
            // "current" label and id 5, and i=1 gets "previous" and id 6.
            for (int i=recentRatings.size()-1; i >= Math.max(0, recentRatings.size()-2); i--) {
                String name = i == recentRatings.size()-1 ? getString(R.string.game_rating_current_lc) : (i == recentRatings.size()-2 ? getString(R.string.game_rating_previous_lc) : (recentRatings.get(i).get(0) instanceof BigDecimal && ((BigDecimal) recentRatings.get(i).get(0)).intValue() != 0 ? "older" : "original"));
                // Reads the rating at index 1, using 0 if it is neither Integer nor Double.
                Double rating = recentRatings.get(i).get(1) instanceof Integer ? ((Integer) recentRatings.get(i).get(1)).doubleValue() : (recentRatings.get(i).get(1) instanceof Double ? (Double) recentRatings.get(i).get(1) : 0d);
                // The order 10+i puts the older of the two entries above the newer one in the
                // menu.
                popup.getMenu().add(0, optionId, 10+i, ratingFormatter.format(rating) + " (" + name + ")");
                ratingList.add(rating);
                optionId++;
            }

            MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
            // Exclusive checking in group 1 makes the three step sizes act as radio buttons.
            popup.getMenu().setGroupCheckable(1, true, true);
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) {
                    setGranularity(10);
                } else if (item.getItemId() == 2) {
                    setGranularity(2);
                } else if (item.getItemId() == 3) {
                    setGranularity(1);
                } else if (item.getItemId() == 4) {
                    // The guard keeps the slider callbacks from re-snapping the restored value;
                    // displayRating then redraws it and reports it.
                    skipSliderListeners = true;
                    currentRating = origRating;
                    slider.setValue(currentRating.floatValue());
                    displayRating(rootView);
                    skipSliderListeners = false;
                } else if (item.getItemId() > 4) {
                    // Same guarded path as the reset, using the rating captured for this item id.
                    BigDecimal rating = new BigDecimal(ratingList.get(item.getItemId()-5));
                    skipSliderListeners = true;
                    currentRating = rating;
                    slider.setValue(currentRating.floatValue());
                    displayRating(rootView);
                    skipSliderListeners = false;
                }
                return true;
            });
            popup.show();
        });

        // Every typed value is accepted and then clamped: null or below 1 becomes 0, above 10
        // becomes 10. The result is kept to five decimals, so 7.123456 is stored as 7.12346. The
        // guard keeps that precision from being snapped by the slider callbacks.
        ratingText.setOnClickListener(v -> AppUtils.setValueAlert(getActivity(),  "Set Rating",null, null, currentRating,new AppUtils.SetValueCallback() {
            @Override
            public boolean isValidValue(Integer type, String value, BigDecimal newRating) { return true; }
            @Override
            public void setValue(Integer type, String value, BigDecimal newRating) {
                skipSliderListeners = true;
                currentRating = (newRating == null || newRating.floatValue() < 1.0f ? new BigDecimal(0) : (newRating.floatValue() > 10.0f ? new BigDecimal(10) : newRating)).setScale(5, RoundingMode.HALF_UP);
                slider.setValue(currentRating.floatValue());
                displayRating(rootView);
                skipSliderListeners = false;
            }
        }, "", null));
        ratingDescription.setOnClickListener(v -> ratingText.performClick());

        // The first draw also reports the starting value to the host.
        displayRating(rootView);

        // The eleven labels run from 10 at the top down to 0, each coloured like its rating;
        // tapping one animates the slider to that whole number.
        LinearLayout labelsContainer = rootView.findViewById(R.id.labelsContainer);
        ((TextView) labelsContainer.getChildAt(0)).setTextColor(colorRating10);
        ((TextView) labelsContainer.getChildAt(1)).setTextColor(colorRating9);
        ((TextView) labelsContainer.getChildAt(2)).setTextColor(colorRating8);
        ((TextView) labelsContainer.getChildAt(3)).setTextColor(colorRating7);
        ((TextView) labelsContainer.getChildAt(4)).setTextColor(colorRating6);
        ((TextView) labelsContainer.getChildAt(5)).setTextColor(colorRating5);
        ((TextView) labelsContainer.getChildAt(6)).setTextColor(colorRating4);
        ((TextView) labelsContainer.getChildAt(7)).setTextColor(colorRating3);
        ((TextView) labelsContainer.getChildAt(8)).setTextColor(colorRating2);
        ((TextView) labelsContainer.getChildAt(9)).setTextColor(colorRating1);
        ((TextView) labelsContainer.getChildAt(10)).setTextColor(colorRating0);
        labelsContainer.getChildAt(0).setOnClickListener(v -> setRating(10));
        labelsContainer.getChildAt(1).setOnClickListener(v -> setRating(9));
        labelsContainer.getChildAt(2).setOnClickListener(v -> setRating(8));
        labelsContainer.getChildAt(3).setOnClickListener(v -> setRating(7));
        labelsContainer.getChildAt(4).setOnClickListener(v -> setRating(6));
        labelsContainer.getChildAt(5).setOnClickListener(v -> setRating(5));
        labelsContainer.getChildAt(6).setOnClickListener(v -> setRating(4));
        labelsContainer.getChildAt(7).setOnClickListener(v -> setRating(3));
        labelsContainer.getChildAt(8).setOnClickListener(v -> setRating(2));
        labelsContainer.getChildAt(9).setOnClickListener(v -> setRating(1));
        labelsContainer.getChildAt(10).setOnClickListener(v -> setRating(0));

        // Nineteen marks, two per whole number from 10 down to 2 and one for 1; each tap animates
        // the slider to its value.
        LinearLayout marksContainer = rootView.findViewById(R.id.marksContainer);
        marksContainer.getChildAt(0).setOnClickListener(v -> setRating(10));
        marksContainer.getChildAt(1).setOnClickListener(v -> setRating(10));
        marksContainer.getChildAt(2).setOnClickListener(v -> setRating(9));
        marksContainer.getChildAt(3).setOnClickListener(v -> setRating(9));
        marksContainer.getChildAt(4).setOnClickListener(v -> setRating(8));
        marksContainer.getChildAt(5).setOnClickListener(v -> setRating(8));
        marksContainer.getChildAt(6).setOnClickListener(v -> setRating(7));
        marksContainer.getChildAt(7).setOnClickListener(v -> setRating(7));
        marksContainer.getChildAt(8).setOnClickListener(v -> setRating(6));
        marksContainer.getChildAt(9).setOnClickListener(v -> setRating(6));
        marksContainer.getChildAt(10).setOnClickListener(v -> setRating(5));
        marksContainer.getChildAt(11).setOnClickListener(v -> setRating(5));
        marksContainer.getChildAt(12).setOnClickListener(v -> setRating(4));
        marksContainer.getChildAt(13).setOnClickListener(v -> setRating(4));
        marksContainer.getChildAt(14).setOnClickListener(v -> setRating(3));
        marksContainer.getChildAt(15).setOnClickListener(v -> setRating(3));
        marksContainer.getChildAt(16).setOnClickListener(v -> setRating(2));
        marksContainer.getChildAt(17).setOnClickListener(v -> setRating(2));
        marksContainer.getChildAt(18).setOnClickListener(v -> setRating(1));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later displayRating or onPause calls do not report to a detached host.
        mListener = null;
    }

    @Override
    public void onPause() {
        // Reports only a real change: with no original rating, a positive current one is needed,
        // and otherwise the two must differ by compareTo, which ignores scale (7.0 equals 7.00).
        // fullMenuClose is true here, unlike the live reports.
        if (mListener != null && (origRating != null || currentRating.floatValue() > 0) && (origRating == null || currentRating.compareTo(origRating) != 0)) {
            mListener.onSetRating(currentRating.floatValue() < 1.0f ? null : currentRating, true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Window w = getDialog().getWindow();
        WindowManager.LayoutParams wl = w.getAttributes();

        // The window is 132×345 dp. On the default right side, x = xPos − 51 dp and y = yPos − 17
        // dp; when showOnLeft is set, x = xPos − 142 dp and y = yPos − 196 dp. At density 2 with
        // the button at (500, 300), the right side gives (398, 266).
        float density = Resources.getSystem().getDisplayMetrics().density;
        wl.width = (int) (132 * density);
        wl.height = (int) (345 * density);
        wl.x = (int) (xPos - (showOnLeft ? 142 : 69) * density + (showOnLeft ? 0 : 18) * density);
        wl.y = (int) ((showOnLeft ? yPos - 179*density : yPos) - 17 * density);

        w.setAttributes(wl);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param currentRating     The current rating
     * @param xPos              The X position of the button
     * @param yPos              The Y position of the button
     * @param showOnLeft        Whether the dropdown should be shown on the left
     *
     * @return A new instance of fragment RatingDropdownFragment.
     */
    public static RatingDropdownFragment newInstance(BigDecimal currentRating, float xPos, float yPos, boolean showOnLeft, ArrayList<ArrayList> recentRatings) {
        // A null rating is stored as 0. recentRatings goes in as a Serializable, so its inner
        // lists and their values must be serializable too.
        RatingDropdownFragment fragment = new RatingDropdownFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_CURRENT_RATING, currentRating == null ? 0f : currentRating.floatValue());
        args.putFloat(ARG_X_POS, xPos);
        args.putFloat(ARG_Y_POS, yPos);
        args.putBoolean(ARG_SHOW_ON_LEFT, showOnLeft);
        args.putSerializable(ARG_RECENT_RATINGS, recentRatings);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Values under 0.3 snap to 0 (unset), and values from 0.3 to 1 are raised to 1. The value is
     * then stepped and rounded to one decimal. With granularity 2, 6.8 gives 13.6, then 14, then
     * 7.0. Haptic feedback fires only when the stored value changes, and writing the slider back
     * moves the thumb onto the snapped value.
     */
    private void ratingChanged(float value) {
        float newRating = (value < 0.3f ? 0f : Math.max(value, 1f));
        if (granularity > 0) {
            newRating = granulateRating(newRating).floatValue();
        }
        BigDecimal roundedRating = new BigDecimal(newRating).setScale(1, RoundingMode.HALF_UP);
        View view = getView();
        boolean isEqual = (currentRating.floatValue() == roundedRating.floatValue());
        if (!isEqual && view != null) {
            AppUtils.provideHapticFeedback(view, false);
        }
        currentRating = roundedRating;
        if (view != null) {
            displayRating(view);
            slider.setValue(currentRating.floatValue());
        }
    }

    /**
     * The choice is saved as the preference for later dialogs, and the current rating is
     * re-snapped at once; a five-decimal typed value becomes a stepped one.
     */
    private void setGranularity(int granularity) {
        this.granularity = granularity;
        AppUtils.setSharedPreferenceInt(getActivity(), "ratingGranularity", this.granularity);
        ratingChanged(currentRating.floatValue());
    }

    /**
     * Moves the slider from the current value to the target over 100 ms. Each frame fires
     * onValueChange, so currentRating follows the animation and feedback can fire at each step
     * passed, for example on the way from 3 to 7.
     */
    private void setRating(float desiredRating) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentRating.floatValue(), desiredRating);
        valueAnimator.addUpdateListener(animation -> slider.setValue((float) animation.getAnimatedValue()));
        valueAnimator.setDuration(100);
        valueAnimator.start();
    }

    /**
     * Below 1 there is no description. A value finer than one decimal is shown as its digits (7.25
     * gives "7.25"); otherwise the label of its whole number is used, so 7.3 gets label 7.
     */
    private String textForRating(BigDecimal rating) {
        if (rating == null || rating.floatValue() < 1.0f) {
            return "";
        }
        BigDecimal ratingScaled = rating.setScale(1, RoundingMode.HALF_UP);

        float ratingFloat = rating.floatValue();
        if (ratingScaled.floatValue() != ratingFloat) {
            return detailRatingFormatter.format(ratingFloat);
        } else if (ratingFloat < 2.0f) {
            return getString(R.string.rating_default_short_label_1);
        } else if (ratingFloat < 3.0f) {
            return getString(R.string.rating_default_short_label_2);
        } else if (ratingFloat < 4.0f) {
            return getString(R.string.rating_default_short_label_3);
        } else if (ratingFloat < 5.0f) {
            return getString(R.string.rating_default_short_label_4);
        } else if (ratingFloat < 6.0f) {
            return getString(R.string.rating_default_short_label_5);
        } else if (ratingFloat < 7.0f) {
            return getString(R.string.rating_default_short_label_6);
        } else if (ratingFloat < 8.0f) {
            return getString(R.string.rating_default_short_label_7);
        } else if (ratingFloat < 9.0f) {
            return getString(R.string.rating_default_short_label_8);
        } else if (ratingFloat < 10.0f) {
            return getString(R.string.rating_default_short_label_9);
        } else {
            return getString(R.string.rating_default_short_label_10);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnRatingDropdownFragmentInteractionListener {
        /**
         * rating is null when the value is unset (below 1); fullMenuClose is false for live
         * updates and true for the final report from onPause.
         */
        void onSetRating(BigDecimal rating, boolean fullMenuClose);
    }
}
