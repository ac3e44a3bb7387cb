package nl.pelnotia.boardgamestats.main;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Play;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {
    /**
     * Stays null until an update is recorded, and dataUpdatedAfter treats that as "never updated".
     */
    private static Date lastDataUpdate = null;
    private static String currentCloudSyncStatus = null;
    private static MainActivity mainActivity = null;

    private enum JsonHttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    public static void checkSyncStatus(Activity activity, BGStatsAppComSyncer.SyncCompletionHandler handler) {
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(activity);
        if (syncer.shouldDoSync()) {
            long lastMissingGamesCheck = getSharedPreferenceLong(activity, "CloudLastMissingGamesCheck", 0);
            // The missing-games check runs at most once every three days: 1000*60*60*24*3 =
            // 259,200,000 ms, which still fits in an int. The timestamp is stored only after a
            // successful check, so a failed check is retried on the next call.
            if (lastMissingGamesCheck == 0 || ((new Date()).getTime() - lastMissingGamesCheck) > 1000 * 60 * 60 * 24 * 3)
                syncer.checkForMissingGamesInCloud(new BGStatsAppComSyncer.SyncNecessaryCallback() {
                    @Override
                    public void result(boolean success, boolean syncNecessary) {
                        if (success) {
                            AppUtils.setSharedPreferenceLong(activity, "CloudLastMissingGamesCheck", (new Date()).getTime());
                            if (syncNecessary)
                                (new AlertDialog.Builder(activity))
                                        .setTitle(R.string.alert_cloud_sync_check_necessary_title)
                                        .setMessage(R.string.alert_cloud_sync_check_necessary_text)
                                        .setPositiveButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                syncer.startFullResync();
                                            }
                                        }).setNegativeButton(R.string.alert_cancel_button, null).create().show();
                        }
                    }
                });

            if (!syncer.stopForKeyRotation()) {
                long lastCheck = getSharedPreferenceLong(activity, "CloudLastCheck", 0);
                // The sync-necessity check is throttled to once per minute. It is skipped entirely
                // while stopForKeyRotation() is true.
                if (lastCheck == 0 || ((new Date()).getTime() - lastCheck) > 60 * 1000)
                    syncer.checkIfSyncNecessary(new BGStatsAppComSyncer.SyncNecessaryCallback() {
                        @Override
                        public void result(boolean success, boolean syncNecessary) {
                            if (success) {
                                AppUtils.setSharedPreferenceLong(activity, "CloudLastCheck", (new Date()).getTime());
                            }
                            // This branch depends only on syncNecessary, not on success. The
                            // caller's handler is called only when a library sync actually runs.
                            // Default play tags are created and tags are synced in both branches,
                            // and after a library sync they wait until it completes.
                            if (syncNecessary) {
                                syncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                    @Override
                                    public void syncCompleted(int syncResult) {
                                        handler.syncCompleted(syncResult);
                                        Group.createDefaultPlayTags(activity);
                                        syncer.syncTagsWithCloud(null);
                                    }
                                });
                            } else {
                                Group.createDefaultPlayTags(activity);
                                syncer.syncTagsWithCloud(null);
                            }
                        }
                    });

            }
        }
    }

    /**
     * Keeps the calendar day but pins the time to 10:00:00.000 local time, so two dates on the
     * same day compare equal.
     */
    public static Date cleanDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String cloudSyncStatusMessage(Activity activity) {
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(activity);
        if (!syncer.isSyncEnabled()) {
            return null;
        } else if (!syncer.isAuthorized()) {
            return activity.getString(R.string.cloud_sync_status_not_authorized);
        } else if (syncer.hasSubscription() == 0) {
            return activity.getString(R.string.cloud_sync_status_no_subscription);
        }

        if (AppUtils.currentCloudSyncStatus != null)
            return AppUtils.currentCloudSyncStatus == null
                    ? String.format(activity.getString(R.string.cloud_sync_status_currently_syncing))
                    : String.format(activity.getString(R.string.cloud_sync_status_currently_syncing_with_status), AppUtils.currentCloudSyncStatus);

        SharedPreferences prefs = activity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
        long lastSyncTime = prefs.getLong("CloudLastSuccessfulSync", 0);
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String timeString = lastSyncTime == 0 ? activity.getString(R.string.never) : dateFormat.format(new Date(lastSyncTime));
        String lastErrorStatus = AppUtils.getCloudSyncer(activity).getLastErrorStatus();

        return lastErrorStatus == null
                ? String.format(activity.getString(R.string.cloud_sync_status_not_syncing_no_errors), timeString)
                : String.format(activity.getString(R.string.cloud_sync_status_had_error), lastErrorStatus, timeString);
    }

    public static int colorResForRating(BigDecimal undecRating, boolean exactRating, Integer numRatings) {
        float rating = undecRating.floatValue();
        // A zero rating, or a non-exact rating backed by fewer than 30 ratings, gets the neutral
        // colour. Otherwise each band ends just below the next whole number, so 7.5 maps to
        // rating7 and 1.995 maps to rating2.
        if (rating == 0 || (!exactRating && numRatings != null && numRatings < 30))
            return R.color.rating0;
        else if (rating < 1.99)
            return R.color.rating1;
        else if (rating < 2.99)
            return R.color.rating2;
        else if (rating < 3.99)
            return R.color.rating3;
        else if (rating < 4.99)
            return R.color.rating4;
        else if (rating < 5.99)
            return R.color.rating5;
        else if (rating < 6.99)
            return R.color.rating6;
        else if (rating < 7.99)
            return R.color.rating7;
        else if (rating < 8.99)
            return R.color.rating8;
        else if (rating < 9.99)
            return R.color.rating9;
        else
            return R.color.rating10;
    }

    public static String coloredItemsHtml(List<String> items, HashMap<String, Integer> seenItems) {
        StringBuilder out = new StringBuilder();
        int baseCol = Color.argb(255, 145, 175, 101);
        float[] hsv = new float[3];
        Color.colorToHSV(baseCol, hsv);
        float startingHue = hsv[0];
        int alpha = Color.alpha(baseCol);
        BigDecimal increaseBy = new BigDecimal(76);
        for (String item : items) {
            Integer intCol = seenItems.get(item);
            if (intCol == null) {
                // Each new item's hue moves 76 degrees past the previous one, wrapping at 360. The
                // base colour has a hue of about 84.3, so the first three new items get about
                // 84.3, 160.3 and 236.3. The hue step depends on the map size, so the same map
                // must be passed across calls to keep colours stable.
                hsv[0] = (startingHue + (increaseBy.floatValue() * seenItems.size())) % 360;
                intCol = Color.HSVToColor(alpha, hsv);
                seenItems.put(item, intCol);
            }
            // Alpha is always 255, so the hex string is eight characters starting with "ff".
            // Dropping the first two leaves RRGGBB for the font tag.
            String col = Integer.toHexString(intCol).substring(2);
            if (out.length() > 0)
                out.append(", ");
            out.append("<font color=\"#");
            out.append(col);
            out.append("\">");
            out.append(item);
            out.append("</font>");
        }
        return out.toString();
    }

    public static byte[] compressString(String string) {
        byte[] stringBytes = string.getBytes(StandardCharsets.UTF_8);
        // The second argument (nowrap = true) makes this raw deflate with no zlib header or
        // checksum. Whatever reads these bytes must inflate with nowrap as well.
        Deflater deflater = new Deflater(5, true);
        deflater.setInput(stringBytes);
        deflater.finish();
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            bytesOut.write(buffer, 0, count);
        }
        deflater.end();
        return bytesOut.toByteArray();
    }

    /**
     * Recursively turns JSONArray into ArrayList and JSONObject into HashMap. Any other value,
     * including JSONObject.NULL, is returned unchanged.
     */
    public static Object convertFromJsonObject(Object o) throws JSONException {
        if (o instanceof JSONArray) {
            ArrayList<Object> objs = new ArrayList<>();
            JSONArray jsonArray = (JSONArray) o;
            for (int i = 0; i < jsonArray.length(); i++)
                objs.add(AppUtils.convertFromJsonObject(jsonArray.get(i)));
            return objs;
        } else if (o instanceof JSONObject) {
            JSONObject jsonDict = (JSONObject) o;
            Iterator<String> keys = jsonDict.keys();
            Map<String, Object> dict = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                dict.put(key, AppUtils.convertFromJsonObject(jsonDict.get(key)));
            }
            return dict;
        }

        return o;
    }

    /**
     * Inverse of convertFromJsonObject. Lists and Sets both become JSONArray, and Set order is
     * whatever the set iterates in.
     */
    public static Object convertToJsonObject(Object o) throws JSONException {
        if (o instanceof List) {
            JSONArray jsonArray = new JSONArray();
            for (Object obj: (List<Object>)o)
                jsonArray.put(AppUtils.convertToJsonObject(obj));
            return jsonArray;
        }  else if (o instanceof Set) {
            JSONArray jsonArray = new JSONArray();
            for (Object obj: (Set<Object>)o)
                jsonArray.put(AppUtils.convertToJsonObject(obj));
            return jsonArray;
        } else if (o instanceof Map) {
            JSONObject jsonDict = new JSONObject();
            Map<Object, Object> map = (Map<Object, Object>)o;
            // Only String and Long keys are kept, and Long keys become their decimal text. Entries
            // with any other key type are silently dropped.
            for (Object key: map.keySet()) {
                if (key instanceof String)
                    jsonDict.put((String)key, AppUtils.convertToJsonObject(map.get(key)));
                else if (key instanceof Long)
                    jsonDict.put(key.toString(), AppUtils.convertToJsonObject(map.get(key)));
            }

            return jsonDict;
        }

        return o;
    }

    public static ArrayList<ImageView> createPagerDots(final Context context, LinearLayout dotLayout, int numDots, final ViewPager pager) {
        final ArrayList<ImageView> list = new ArrayList<>();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Existing dots are cleared first, so calling this again after the page count changes does
        // not duplicate them.
        dotLayout.removeAllViews();
        params.setMargins(10, 0, 10, 0);
        for (int i = 0; i < numDots; ++i) {
            final int page = i;
            ImageView img = new ImageView(context);
            img.setImageDrawable(ContextCompat.getDrawable(context, i == 0 ? R.drawable.pager_dot_selected : R.drawable.pager_dot_not_selected));
            dotLayout.addView(img, params);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(page, true);
                }
            });
            list.add(img);
            // A single dot is made fully transparent rather than removed, so it still takes its
            // layout space.
            if (numDots == 1)
                img.setAlpha(0f);
        }
        return list;
    }

    /**
     * A null date means nothing was loaded yet, so it always counts as stale. With no recorded
     * update, nothing is stale. Otherwise it is stale only when strictly before the last update.
     */
    public static boolean dataUpdatedAfter(Date date) {
        if (date == null)
            return true;
        if (AppUtils.lastDataUpdate == null)
            return false;
        return date.before(AppUtils.lastDataUpdate);
    }

    public static int daysBetween(Date first, Date second) {
        // Truncates toward zero: 36 hours gives 1, and a second date earlier than the first gives
        // a negative result.
        return (int)((second.getTime() - first.getTime()) / (1000 * 60 * 60 * 24));
    }

    public static int deleteJsonDataAtUrl(String url, String postData, boolean catchExceptions) {
        return AppUtils.getOrPostJsonUrl(url, postData, null, null, JsonHttpMethod.DELETE, null, catchExceptions);
    }

    private static void deletePlays(final Context context, final List<Play> plays, final boolean bggDelete, final DeleteDialogResult dialogResult) {
        boolean hasBggInfo = false;
        for (Play play: plays)
            if (play.getBggId() != null && play.getBggId() > 0) {
                hasBggInfo = true;
                break;
            }
        // BGG deletion needs a logged-in user only if at least one play has a positive BGG id.
        // Once a user id is resolved, the method calls itself again to continue. If no id is
        // resolved, the caller is told deletion was cancelled and is offered the BGG settings
        // screen.
        if ((bggDelete && hasBggInfo) && AppUtils.getBggAuthorizer().getLoggedInUser() == null) {
            AppUtils.getBggAuthorizer().getLoggedInUserId(context, new BGGAuthorizer.BGGLoginUserIdResultHandler() {
                @Override
                public void handleResult(String userId, String username, BGGAuthorizer.BGGAuthorizationStatus status) {
                    if (userId == null) {
                        dialogResult.deletionCancelled();
                        (new AlertDialog.Builder(context))
                                .setTitle(R.string.alert_authorize_with_bgg_title)
                                .setMessage(R.string.alert_authorize_with_bgg_text)
                                .setPositiveButton(R.string.bgg_settings_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MainActivity activity = AppUtils.getMainActivity();
                                        Intent intent = new Intent(context, SettingsActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("argShowBgg", true);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.alert_cancel_button, null).create().show();
                    } else {
                        deletePlays(context, plays, bggDelete, dialogResult);
                    }
                }
            });
        } else {
            final boolean[] stopDeleting = new boolean[]{false};
            final AlertDialog dialog = (new AlertDialog.Builder(context))
                    .setTitle(R.string.alert_deleting_plays_title)
                    .setMessage(String.format(context.getString(R.string.alert_deleting_plays_progress_text), plays.size(), 0))
                    .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int value) {
                            stopDeleting[0] = true;
                        }
                    }).create();
            dialog.show();

            final int numPlays = plays.size();
            // A copy of the list is passed, so the caller's list is not altered through this call.
            AppUtils.doDeletePlays(context, new ArrayList<>(plays), bggDelete, new ArrayList<Play>(), new DeletePlaysHandler() {
                @Override
                public boolean update(boolean finished, int remaining, boolean cancelled) {
                    // Percentage of plays already deleted
                    int progress = numPlays == 0 ? 100 : ((numPlays - remaining) * 100 / numPlays);
                    if (finished) {
                        dialog.dismiss();
                        if (dialogResult != null) {
                            if (cancelled)
                                dialogResult.deletionCancelled();
                            else
                                dialogResult.objectDeleted();
                        }
                    } else {
                        dialog.setMessage(String.format(context.getString(R.string.alert_deleting_plays_progress_text), numPlays, progress));
                    }

                    if (stopDeleting[0] && dialogResult != null)
                        dialogResult.deletionCancelled();
                    // Returning true asks the deletion loop to stop. The flag is set by the
                    // dialog's cancel button.
                    return stopDeleting[0];
                }
            });
        }
    }

    public interface DeletePlaysHandler {
        /**
         * Return true to stop deleting. remaining counts plays not yet processed.
         */
        boolean update(boolean finished, int remaining, boolean cancelled);
    }

    public static String deobfuscate(String input) {
        if (input == null)
            return null;

        // Remove the first character, which is no part of the base64 string
        String withoutVersion = input.length() > 0 ? input.substring(1) : input;
        byte[] data = Base64.decode(withoutVersion, Base64.DEFAULT);
        String obfuscated = new String(data, StandardCharsets.UTF_8);
        String withoutUnicodes = obfuscated
                // Unicode characters
                .replace("\u0153", "\"")
                .replace("\u00ba", ",")
                .replace("\u00e6", ":")
                .replace("\u2211", "]")
                .replace("\u00ae", "[")
                .replace("\u2021", "}")
                .replace("\u2020", "{");
        List<String> words = AppUtils.obfuscateKeys();
        String deobfuscated = withoutUnicodes;
        // Tokens are 1-based indexes into the key list, and they are replaced from the highest
        // index down to 1.
        for (int i = words.size(); i >= 1; --i)
            deobfuscated = deobfuscated.replace("\u03c0" + i + "\u00f8", words.get(i - 1));

        return deobfuscated.trim();
    }

    public static AlertDialog displayAlert(final Context context, String title, String message, String buttonTitle, final DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog output = null;
        try {
            output = (new AlertDialog.Builder(context))
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonTitle, null).create();
            // Without a button title the dialog cannot be dismissed by back or an outside touch,
            // so only code can close it.
            if (buttonTitle == null) {
                output.setCancelable(false);
                output.setCanceledOnTouchOutside(false);
            }
            if (onDismissListener != null)
                output.setOnDismissListener(onDismissListener);

            output.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    public static void displayCloudSyncStatus(Activity activity, final ProgressBar progressBar, final TextView statusLabel, final String newStatus) {
        try {
            // Posted to the main looper so this can be called from any thread, since views may
            // only be touched there.
            Handler handler = new Handler(activity.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (statusLabel != null) {
                        if (newStatus == null) {
                            if (statusLabel.getAlpha() > 0f)
                                statusLabel.animate().alpha(0f).setDuration(200);
                        } else {
                            statusLabel.setText(newStatus);
                            if (statusLabel.getAlpha() == 0f)
                                statusLabel.animate().alpha(1f).setDuration(200);
                        }
                    }

                    if (progressBar != null)
                        progressBar.setVisibility(newStatus != null && !newStatus.equals(currentOtherStatus) ? View.VISIBLE : View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AlertDialog displayMultiButtonAlert(final Activity activity, final String title, String message, final String[] buttonTitles, final View.OnClickListener[] clickListeners, final boolean showCancelButton, final String cancelButtonTitle, DialogInterface.OnDismissListener onDismissListener) {
        // Returns null without showing anything when the activity is gone or finishing.
        if (activity == null || activity.isFinishing())
            return null;

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_multi_button, null);
        View titleView = inflater.inflate(R.layout.dialog_multi_button_title, null);
        ((TextView)titleView.findViewById(R.id.titleText)).setText(title);

        Button btns[] = new Button[]{
                (Button)layout.findViewById(R.id.button1),
                (Button)layout.findViewById(R.id.button2),
                (Button)layout.findViewById(R.id.button3),
                (Button)layout.findViewById(R.id.button4),
                (Button)layout.findViewById(R.id.button5),
                (Button)layout.findViewById(R.id.button6),
                (Button)layout.findViewById(R.id.button7),
                (Button)layout.findViewById(R.id.button8),
                (Button)layout.findViewById(R.id.button9),
                (Button)layout.findViewById(R.id.button10),
                (Button)layout.findViewById(R.id.button11),
                (Button)layout.findViewById(R.id.button12),
                (Button)layout.findViewById(R.id.button13),
                (Button)layout.findViewById(R.id.button14),
                (Button)layout.findViewById(R.id.button15),
                (Button)layout.findViewById(R.id.button16),
                (Button)layout.findViewById(R.id.button17),
                (Button)layout.findViewById(R.id.button18),
                (Button)layout.findViewById(R.id.button19),
                (Button)layout.findViewById(R.id.button20),
                (Button)layout.findViewById(R.id.button21),
                (Button)layout.findViewById(R.id.button22),
                (Button)layout.findViewById(R.id.button23),
                (Button)layout.findViewById(R.id.button24),
                (Button)layout.findViewById(R.id.button25)
        };
        final AlertDialog.Builder builder = (new AlertDialog.Builder(activity))
                .setTitle(title).setCustomTitle(titleView).setView(layout).setMessage(message);

        // The cancel button sits in the positive slot. Back and outside touches close the dialog
        // only when this button is shown.
        if (showCancelButton)
            builder.setPositiveButton(cancelButtonTitle == null ? activity.getString(R.string.alert_cancel_button) : cancelButtonTitle, null);

        final AlertDialog alertDialog = builder.create();

        // At most 25 buttons exist. Only indexes covered by both arrays are shown, and any surplus
        // in the longer array is ignored.
        for (int i = 0; i < 25; ++i) {
            if (buttonTitles.length >= i + 1 && clickListeners.length >= i + 1) {
                btns[i].setVisibility(View.VISIBLE);
                btns[i].setText(buttonTitles[i]);
                final int index = i;
                btns[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListeners[index] != null)
                            clickListeners[index].onClick(view);
                        // Every button dismisses the dialog after its listener runs, even when the
                        // listener is null.
                        alertDialog.dismiss();
                    }
                });
            } else {
                btns[i].setVisibility(View.GONE);
            }
        }

        alertDialog.setCancelable(showCancelButton);
        alertDialog.setOnDismissListener(onDismissListener);
        alertDialog.show();
        return alertDialog;
    }

    public interface DeleteDialogResult {
        void deletionCancelled();
        void objectDeleted();
        void dialogCancelled();
    }

    public static void displayQR(ImageView imageView, String roomCode, Integer desiredSize) {
        // Needs either an explicit size or an already laid-out view, because a width of 0 would
        // give an empty bitmap.
        if (roomCode != null && imageView != null && (desiredSize != null || imageView.getWidth() != 0)) {
            int dim = desiredSize == null ? imageView.getWidth() : desiredSize;
            String text = "https://app.tracker.example/qr/" + roomCode;
            HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // Zero quiet-zone margin lets the code fill the whole square.
            hints.put(EncodeHintType.MARGIN, 0);
            try {
                com.google.zxing.Writer writer = new QRCodeWriter();
                BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, dim, dim, hints);
                Bitmap output = Bitmap.createBitmap(dim, dim, Bitmap.Config.RGB_565);
                // The bitmap and the matrix are indexed the same way (x, y), so the image is not
                // transposed.
                for (int i = 0; i < dim; ++i)
                    for (int j = 0; j < dim; ++j)
                        output.setPixel(i, j, matrix.get(i,j) ? Color.BLACK : Color.WHITE);
                imageView.setImageBitmap(output);
            } catch (Exception e) {
                // Encoding errors are logged and the view is left unchanged.
                Log.d("AppUtils", "DisplayQR: " + e.getLocalizedMessage());
            }
        }
    }
}
