package nl.pelnotia.boardgamestats.main;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyInsightsRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import org.json.JSONObject;

/**
 * Static helpers and shared UI state. The status fields and the main activity are process-wide,
 * not per screen.
 */
public final class AppUtils {
    private static MainActivity mainActivity;
    private static NumberFormat thousandsFormatter = new DecimalFormat();
    private static NumberFormat decimalFormatter = new DecimalFormat();

    /**
     * setSyncStatus only displays a status immediately while this is null.
     */
    private static Timer statusUpdateTimer = null;
    private static boolean settingStatus = false;
    private static boolean drawerIsLocked = false;

    private static String currentStatus;
    private static String displayedStatus;
    private static String currentCloudSyncStatus;
    private static String currentCollectionSyncStatus;
    private static String currentOtherStatus;
    /**
     * Defaults until setMainActivity loads the localised versions.
     */
    private static String CLOUD_SYNC_PREFIX = "Cloud: ";
    private static String COLLECTION_SYNC_PREFIX = "BGG: ";
    private static String doneString = "Done";
    private static String otherString = "Other";

    private static MyInsightsRecyclerViewAdapter insightsRecyclerViewAdapter;

    private static String userAgent = System.getProperty("http.agent");

    public enum SelectorType {
        PLAYERS,
        LOCATIONS,
        PERIODS,
        PLAYER_COUNTS,
        GAMES,
        GAME_COPIES,
        VERSIONS,
    }

    public enum StatusProcess {
        /**
         * None marks a status that belongs to neither sync process.
         */
        None,
        CloudSync,
        CollectionSync,
    }

    public interface StatusListener {
        void statusUpdated(String status);
    }

    private static ArrayList<StatusListener> statusListeners = new ArrayList<AppUtils.StatusListener>();

    /**
     * Lines are joined without separators. A missing file or an error gives an empty string, or
     * whatever was read before the error.
     */
    private static String readLocalScoreSheet(Context context, int localScoreSheetId) {
        StringBuilder jsonBuilder = new StringBuilder();
        try {
            File sheetsDir = new File(context.getFilesDir(), "Sheets");
            File sourceFile = new File(sheetsDir, localScoreSheetId + ".bgssheet");

            if (sourceFile.exists()) {
                FileInputStream fis = new FileInputStream(sourceFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line);
                }

                reader.close();
                fis.close();

                Log.d("AppUtils", "loadScoreSheet: read local bgssheet file");
            } else {
                Log.d("AppUtils", "loadScoreSheet: no local bgssheet file");
            }
        } catch (Exception e) {
            Log.d("AppUtils", "loadScoreSheet: exception while loading local sheet: " + e.getLocalizedMessage());
        }
        return jsonBuilder.toString();
    }

    /**
     * Keeps letters, marks, digits, punctuation, separators, format and surrogate characters,
     * currency signs, '+' and whitespace. Other symbols are removed, so "Catan 🎲" gives "Catan",
     * and math signs such as '=' go too.
     */
    public static String removeEmojisFromString(String text) {
        return text.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\p{Sc}+\\s]", "").trim();
    }

    public static void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * new DecimalFormat() takes the default locale at creation, so calling this after a locale
     * change makes both formatters follow it.
     */
    public static void resetFormatters() {
        thousandsFormatter = new DecimalFormat();
        decimalFormatter = new DecimalFormat();
    }

    public static Bitmap scaleToMax(Bitmap bitmap, int maxDimension) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int resizedWidth = maxDimension;
        // Width is always set to maxDimension and height follows the aspect ratio: 2048x1536 with
        // a max of 1024 gives 1024x768. Only the width is bounded. A 500x4000 image gives a target
        // height of 8192, fails the check, and comes back unscaled.
        int resizedHeight = (int) (resizedWidth / ((float) originalWidth / originalHeight));
        if (originalWidth > resizedWidth || originalHeight > resizedHeight) {
            try {
                return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
            } catch (OutOfMemoryError e) {
                // Callers get null when memory runs out. When no scaling is needed they get the
                // same Bitmap instance back.
                return null;
            }
        } else {
            return bitmap;
        }
    }

    public static Bitmap scaleToScreen(Activity activity, Bitmap bitmap) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The bound is never below 1024, even on screens narrower than that.
        return scaleToMax(bitmap, Math.max(1024, size.x));
    }

    private static void scheduleStatusUpdateTimer(long delay) {
        statusUpdateTimer = new Timer();
        statusUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer runs on its own thread. The update is posted to the main looper because it
                // touches views. If no main activity is set, the tick is dropped.
                if (AppUtils.getMainActivity() == null) { return; }
                new Handler(AppUtils.getMainActivity().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        statusUpdateTimerFired();
                    }
                });
            }
        }, delay);
    }

    public static int secondsBetween(Date date1, Date date2) {
        long delta = date2.getTime() - date1.getTime();
        // The order of the dates does not matter, and partial seconds are dropped: 1500 ms gives
        // 1.
        return Math.abs((int) (delta / 1000));
    }

    public static void setDrawerIsLocked(boolean locked) {
        drawerIsLocked = locked;
    }

    public static void setFilterStatus(View mainView, String status, boolean active, int iconId) {
        TextView filterBarItemLabel = mainView.findViewById(R.id.filter_bar_item_label);
        filterBarItemLabel.setText(status);
        // Active filters are shown bold, inactive ones italic. An iconId of 0 keeps the current
        // icon.
        filterBarItemLabel.setTypeface(Typeface.create("android.graphics.Typeface", android.graphics.Typeface.NORMAL), active ? Typeface.BOLD : Typeface.ITALIC);
        if (iconId != 0) {
            ImageView filterBarItemIcon = mainView.findViewById(R.id.filter_bar_item_icon);
            filterBarItemIcon.setImageResource(iconId);
        }
    }

    /**
     * Forces the popup menu to show its icons
     * @param menu the menu with popup
     */
    public static void setForceShowIcon(PopupMenu menu) {
        try {
            Field[] fields = menu.getClass().getDeclaredFields();
            // getDeclaredFields only sees fields declared on the menu's own class. Any reflection
            // failure is only logged, and the menu then shows without icons.
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(menu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setInsightsRecyclerViewAdapter(MyInsightsRecyclerViewAdapter adapter) {
        if (adapter != null) {
            // The callback is cleared on the adapter being stored, not on the one it replaces.
            adapter.setInsightsBrowserCallback(null);
        }
        insightsRecyclerViewAdapter = adapter;
    }

    public static void setMainActivity(MainActivity activity) {
        // Localised texts replace the English defaults. Status text built before this call uses
        // the defaults. The prefixes get a trailing space so the status text follows them
        // directly.
        doneString = activity.getString(R.string.status_done);
        otherString = activity.getString(R.string.other);
        CLOUD_SYNC_PREFIX = activity.getString(R.string.status_cloud_sync_prefix) + " ";
        COLLECTION_SYNC_PREFIX = activity.getString(R.string.status_collection_sync_prefix) + " ";

        mainActivity = activity;

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Spaces in the app name are percent-encoded. If the package lookup fails, only the
            // system agent is used.
            userAgent = "Board%20Game%20Stats/" + pInfo.versionCode + " " + System.getProperty("http.agent");
        } catch (PackageManager.NameNotFoundException e) {
            userAgent = System.getProperty("http.agent");
        }
    }

    public static void setSharedPreferenceBool(Context context, String key, boolean value) {
        SharedPreferences preferences = getSharedPreferences(context);
        // With no preferences available the write is skipped silently. apply() writes
        // asynchronously, so a read straight afterwards sees the new value only through the same
        // SharedPreferences instance.
        if (preferences == null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences == null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceLong(Context context, String key, long value) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences == null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences == null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceStringSecure(Context context, String key, String value) {
        // The value is passed through verberg before it is stored.
        setSharedPreferenceString(context, key, verberg(context, value));
    }

    public static void setSharedPreferenceStringSet(Context context, String key, Set<String> value) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences == null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Picks what to show when a process reports null (finished). If another sync process still has
     * a status, that status becomes current again, cloud before collection. With process None and
     * no sync running, only displayedStatus is set to the "done" text. This check runs before the
     * clearing below, so it still sees the old values.
     */
    public static void setSyncStatus(String status, StatusProcess process) {
        if (status == null) {
            if (process == StatusProcess.CloudSync || currentCloudSyncStatus == null) {
                if (process == StatusProcess.CollectionSync || currentCollectionSyncStatus == null) {
                    if (process == StatusProcess.None) {
                        displayedStatus = doneString;
                    } else {
                        currentStatus = currentOtherStatus;
                    }
                } else {
                    currentStatus = currentCollectionSyncStatus;
                }
            } else {
                currentStatus = currentCloudSyncStatus;
            }
        }
        if (process == StatusProcess.CloudSync) {
            if (status == null) {
                currentCloudSyncStatus = null;
            } else {
                currentCloudSyncStatus = CLOUD_SYNC_PREFIX + status;
                currentStatus = currentCloudSyncStatus;
            }
        } else if (process == StatusProcess.CollectionSync) {
            if (status == null) {
                currentCollectionSyncStatus = null;
            } else {
                currentCollectionSyncStatus = COLLECTION_SYNC_PREFIX + status;
                currentStatus = currentCollectionSyncStatus;
            }
        } else {
            currentOtherStatus = status;
            currentStatus = status;
        }

        // Only the first call with no timer pending displays at once and starts a 500 ms timer.
        // While the timer is pending, later calls only record currentStatus and do not display it
        // themselves.
        if (statusUpdateTimer == null) {
            if (!settingStatus) {
                displayStatus();
            }
            scheduleStatusUpdateTimer(500);
        }
    }

    public interface SetValueCallback {
        public abstract boolean isValidValue(Integer value, String stringValue, BigDecimal decimalValue);
        public abstract void setValue(Integer value, String stringValue, BigDecimal decimalValue);
    }

    public static void setValueAlert(Activity context, String displayTitle, Integer value, String stringValue, BigDecimal decimalValue, SetValueCallback callback, String hintText, String setButtonTitle) {
        final LinearLayout layout = new LinearLayout(context);
        final EditText input = new EditText(context);

        // define size and position
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Margins are 20 dp left and right and 3 dp top and bottom, converted to pixels: at
        // density 2.0 that is 40 px and 6 px.
        editLayoutParams.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density),
                                     (int)  (3 * Resources.getSystem().getDisplayMetrics().density),
                                     (int) (20 * Resources.getSystem().getDisplayMetrics().density),
                                     (int)  (3 * Resources.getSystem().getDisplayMetrics().density));

        // add view at layout
        input.setLayoutParams(editLayoutParams);
        layout.addView(input);

        // The mode comes from which argument is non-null: text if stringValue is set, else decimal
        // if decimalValue is set, else integer. The same precedence is repeated in both listeners
        // below.
        input.setRawInputType((stringValue == null) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        input.setHint((hintText == null) ? context.getString(R.string.any_inline) : hintText);

        DecimalFormat f = new DecimalFormat("#.#");
        f.setMinimumFractionDigits(0);
        f.setMaximumFractionDigits(5);
        String setValue = "";
        // A value of 0 starts the field empty, so the hint is shown instead. Decimals use "#.#"
        // with up to 5 fraction digits: 2.50 shows as "2.5" and 3 as "3".
        if (value != null && value != 0) {
            setValue = "" + value;
        } else {
            if (stringValue == null) {
                if (decimalValue != null) {
                    setValue = f.format(decimalValue);
                }
            } else {
                setValue = stringValue;
            }
        }
        input.setText(setValue);
        input.setMaxLines(1);
        input.setSingleLine();
        input.setSelectAllOnFocus(true);

        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(displayTitle)
                .setView(layout)
                .setPositiveButton((setButtonTitle == null) ? context.getString(R.string.alert_set_button): setButtonTitle, (dialog, whichButton) -> {
                    if (stringValue != null) {
                        callback.setValue(null, input.getText().toString(), null);
                    } else {
                        if (decimalValue != null) {
                            BigDecimal newDecimalValue = null;
                            try {
                                // A comma is accepted as decimal separator, so "2,5" becomes 2.5.
                                // Unparseable text reaches the callback as a null decimal.
                                newDecimalValue = new BigDecimal(input.getText().toString().replace(",", "."));
                            } catch (Exception e) { }
                            callback.setValue(null, null, newDecimalValue);
                        } else {
                            Integer newIntValue = null;

                            // An empty field is passed to the callback as a null Integer.
                            if (!input.getText().toString().isEmpty()) {
                                newIntValue = Integer.parseInt(input.getText().toString());
                            }
                            callback.setValue(newIntValue, null, null);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_cancel_button), null)
                .create();

        // getButton only returns the button after show(), which has already run by the time the
        // user can press Done.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                return true;
            }
            return false;
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // A parse error leaves valid false and disables the button. This runs only after
                // an edit, so the button starts enabled whatever the initial text is.
                boolean valid = false;
                if (stringValue != null) {
                    valid = callback.isValidValue(null, input.getText().toString(), null);
                } else {
                    if (decimalValue != null) {
                        try {
                            valid = callback.isValidValue(
                                    null, null, new BigDecimal(input.getText().toString().replace(",", ".")));
                        } catch (Exception e) { }
                    } else {
                        try {
                            if (input.getText().toString().isEmpty()) {
                                valid = callback.isValidValue(null, null, null);
                            } else {
                                valid = callback.isValidValue(Integer.parseInt(input.getText().toString()), null, null);
                            }
                        } catch (Exception e) { }
                    }
                }
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
            }
        });

        alert.show();

        // new Handler() binds to the calling thread's looper, so this method must run on a thread
        // that has one. The delay makes the selection run after show().
        new Handler().postDelayed(new Runnable() {

            public void run() {
                input.selectAll();
            }

        }, 100);
    }

    public static String setValueForKeyInMetaData(String key, Object value, String originalMetaData) {
        String metaData = originalMetaData;
        try {
            // Null or empty metadata starts a new object, and a null value removes the key instead
            // of storing it.
            JSONObject newData = (metaData == null || metaData.length() == 0) ? new JSONObject() : new JSONObject(metaData);
            if (value == null) {
                newData.remove(key);
            } else {
                newData.put(key, convertToJsonObject(value));
            }
            metaData = newData.toString();
        } catch (Exception e) {
            // Repair for metadata cut off inside a string. For example {"sourceId":"abc becomes
            // {"sourceId":"abc"} and is parsed again. After that append the text ends with "}, so
            // a second failure takes the reset branch. The recursion therefore goes at most two
            // levels.
            if (e.getMessage() != null && e.getMessage().contains("Unterminated string at character")) {
                if (metaData != null && metaData.startsWith("{\"sourceId\":\"") && !metaData.endsWith("\"}")) {
                    metaData += "\"}";
                    Log.d("setValueInMetaData", "Metadata invalid, trying to fix");
                    return setValueForKeyInMetaData(key, value, metaData);
                } else {
                    Log.d("setValueInMetaData", "Metadata invalid, resetting and setting key");
                    // Parsing restarts from an empty object, so every other key in the broken
                    // metadata is dropped.
                    return setValueForKeyInMetaData(key, value, null);
                }
            } else {
                // metaData is only reassigned after a successful toString, so any other error
                // returns the input unchanged.
                e.printStackTrace();
            }
        }
        return metaData;
    }

    public static void showBggFilter(Activity activity, Fragment fragment, FilterRule.FilterType filterType, BggFilterRule filterRule, Bundle inBundle, boolean isAdvancedFilter) {
        Intent intent = new Intent(activity, PopupActivity.class);
        Bundle bundle = new Bundle();
        // inBundle is copied first, so the fixed keys set below override any entry with the same
        // name.
        if (inBundle != null) {
            bundle.putAll(inBundle);
        }
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.BGG_FILTER);
        // The filter type is passed by ordinal, so reordering FilterType changes what the receiver
        // reads.
        bundle.putInt(BggFilterRule.ARG_FILTER_TYPE, filterType.ordinal());
        if (filterRule != null) {
            // This changes the caller's rule object. If serialising it fails, the rule is left out
            // of the bundle.
            filterRule.setEnabled(true);
            try {
                bundle.putString(BggFilterRule.ARG_FILTER_RULE, filterRule.jsonObject().toString());
            } catch (Exception e) { }
        }
        bundle.putBoolean("isFilterPopup", true);
        bundle.putBoolean("isAdvancedFilter", isAdvancedFilter);
        intent.putExtras(bundle);
        // With a fragment, the result (request code 16) goes to that fragment's onActivityResult
        // instead of the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, 16);
        } else {
            activity.startActivityForResult(intent, 16);
        }
    }

    public static void showFilter(Activity activity, Fragment fragment, String filterTitle, ArrayList<String> possibleItems, ArrayList<Integer> possibleItemIds, String subItemsBaseItem, ArrayList<String> subItemNames, ArrayList<Integer> subItemImageIds, ArrayList<String> selectedItems, String emptySelectionText, boolean isMultipleSelect, boolean isSelector, int selectionFromItem, boolean showFilterButton, boolean isAdvancedFilter) {
        Intent intent = new Intent(activity, PopupActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.ANYTHING_FILTER);
        bundle.putString("filterTitle", filterTitle);
        if (possibleItems != null) {
            bundle.putStringArrayList("possibleItems", possibleItems);
        }
        if (possibleItemIds != null) {
            bundle.putIntegerArrayList("possibleItemIds", possibleItemIds);
        }
        if (subItemsBaseItem != null) {
            bundle.putString("subItemsBaseItem", subItemsBaseItem);
        }
        if (subItemNames != null) {
            bundle.putStringArrayList("subItemNames", subItemNames);
        }
        if (subItemImageIds != null) {
            bundle.putIntegerArrayList("subItemImageIds", subItemImageIds);
        }
        if (selectedItems != null) {
            bundle.putStringArrayList("selectedItems", selectedItems);
        }
        if (emptySelectionText != null) {
            bundle.putString("emptySelectionLabel", emptySelectionText);
        }
        bundle.putBoolean("isMultipleSelect", isMultipleSelect);
        // isSelector is stored under "isContinuousSelect" and emptySelectionText under
        // "emptySelectionLabel". Null lists are left out rather than stored as null.
        bundle.putBoolean("isContinuousSelect", isSelector);
        bundle.putInt("selectionFromItem", selectionFromItem);
        bundle.putBoolean("isFilterPopup", true);
        bundle.putBoolean("showFilterButton", showFilterButton);
        bundle.putBoolean("isAdvancedFilter", isAdvancedFilter);

        intent.putExtras(bundle);
        if (fragment != null) {
            // Request code 10 marks results from this filter popup.
            fragment.startActivityForResult(intent, 10);
        } else {
            activity.startActivityForResult(intent, 10);
        }
    }

    public static void showFilter(Activity activity, Fragment fragment, String filterTitle, ArrayList<String> possibleItems, ArrayList<Integer> possibleItemIds, ArrayList<String> selectedItems, String emptySelectionText, boolean isMultipleSelect, boolean isSelector, int selectionFromItem, boolean showFilterButton, boolean isAdvancedFilter) {
        showFilter(activity, fragment, filterTitle, possibleItems, possibleItemIds, null, null, null, selectedItems, emptySelectionText, isMultipleSelect, isSelector, selectionFromItem, showFilterButton, isAdvancedFilter);
    }

    public static void showSelector(Activity activity, Fragment fragment, SelectorType selectorType, Long refObjectId, ArrayList<Integer> filterChoices, ArrayList<Long> selectedIds, FilterSettings filterSettings, boolean isMultipleSelect, boolean isFilter, boolean isAdvancedFilter) {
        Intent intent = new Intent(activity, PopupActivity.class);

        Bundle bundle = new Bundle();
        MainActivity.FragmentToView fragmentToView = null;
        if (selectorType == SelectorType.PLAYERS) {
            fragmentToView = MainActivity.FragmentToView.PLAYERS;
        } else if (selectorType == SelectorType.LOCATIONS) {
            fragmentToView = MainActivity.FragmentToView.LOCATIONS;
        } else if (selectorType == SelectorType.PERIODS) {
            fragmentToView = MainActivity.FragmentToView.PERIOD_FILTER;
            // Period and player-count selectors always get the filter button, whether or not
            // selectedIds is given.
            if (filterSettings != null && filterSettings.isOnlyImported()) {
                bundle.putString("title", activity.getString(R.string.imported_on));
            }
            bundle.putBoolean("showFilterButton", true);
            bundle.putBoolean("isAdvancedFilter", isAdvancedFilter);
        } else if (selectorType == SelectorType.PLAYER_COUNTS) {
            fragmentToView = MainActivity.FragmentToView.PLAYER_COUNT_FILTER;
            bundle.putBoolean("showFilterButton", true);
            bundle.putBoolean("isAdvancedFilter", isAdvancedFilter);
        } else if (selectorType == SelectorType.GAMES) {
            fragmentToView = MainActivity.FragmentToView.GAMES;
        } else if (selectorType == SelectorType.GAME_COPIES) {
            fragmentToView = MainActivity.FragmentToView.GAME_COPIES;
        } else if (selectorType == SelectorType.VERSIONS) {
            fragmentToView = MainActivity.FragmentToView.VERSIONS;
        }
        bundle.putSerializable("fragmentToView", fragmentToView);

        if (refObjectId != null) {
            bundle.putLong("refObjectId", refObjectId);
        }
        if (filterChoices != null) {
            bundle.putIntegerArrayList("filterChoices", filterChoices);
        }

        // The selection flags are only sent when selectedIds is non-null. Without it the popup
        // gets no "isSelecting" key.
        if (selectedIds != null) {
            bundle.putSerializable("selectedIds", selectedIds);
            bundle.putBoolean("isFilter", isFilter);
            bundle.putBoolean("isSelecting", true);
            bundle.putBoolean("isMultipleSelect", isMultipleSelect);
            if (isFilter) {
                bundle.putBoolean("showFilterButton", true);
                bundle.putBoolean("isAdvancedFilter", isAdvancedFilter);
            } else if (isMultipleSelect && selectorType == SelectorType.PLAYERS) {
                bundle.putBoolean("showFilterButton", true);
            }
        }
        bundle.putSerializable("filterSettings", filterSettings);
        bundle.putBoolean("isFilterPopup", true);
        intent.putExtras(bundle);

        if (fragment != null) {
            // Request code 8 marks results from this selector popup.
            fragment.startActivityForResult(intent, 8);
        } else {
            activity.startActivityForResult(intent, 8);
        }
    }

    public static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(Map<K, V> map) {
        return sortByValue(map, 0, null);
    }

    /**
     * direction 0 sorts ascending and any other value descending. A custom comparator overrides
     * direction. Collections.sort is stable, so equal values keep the source map's iteration
     * order.
     */
    private static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(Map<K, V> map, final int direction, final Comparator<V> customComparator) {
        List<Map.Entry<K,V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2)
            {
                if (customComparator != null) {
                    return customComparator.compare(o1.getValue(), o2.getValue());
                } else {
                    if (direction == 0) {
                        return (o1.getValue()).compareTo(o2.getValue());
                    } else {
                        return (o2.getValue()).compareTo(o1.getValue());
                    }
                }
            }
        });

        // The LinkedHashMap keeps the sorted order. The source map is not modified.
        LinkedHashMap<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list)
        {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(Map<K, V> map, final Comparator<V> customComparator) {
        return sortByValue(map, 0, customComparator);
    }

    public static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValueDesc(Map<K, V> map) {
        return sortByValue(map, 1, null);
    }
}
