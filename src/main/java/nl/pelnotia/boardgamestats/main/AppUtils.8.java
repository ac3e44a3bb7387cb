package nl.pelnotia.boardgamestats.main;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class AppUtils {

    public static interface findImageResult {
        void foundBetterImage(boolean betterImageFound, String newImageURLString);
    }

    public static interface MoveActionsListener {
        boolean moveWithLongPressAllowed();
        void moveStarted(RecyclerView.ViewHolder viewHolder);
        void move(int fromPosition, int toPosition);
        void moveDone(RecyclerView.ViewHolder viewHolder);
    }

    public static interface SwipeActionListener {
        boolean swipeAllowed(RecyclerView.ViewHolder viewHolder);
        void swipedRight(int position);
        void swipedLeft(int position);
    }

    public static interface ViewHolderSwipeHeightProvider {
        float getSwipeHeight();
    }

    public static enum NavigationAction {
        CREATE,
        VIEW,
        EDIT,
        SELECTED,
        SELECTION_CHANGED,
        SELECTION_STARTED,
        VIEW_AND_CREATE_PLAY
    }

    public static class ImageGetter implements Html.ImageGetter {

        private Context mContext;
        private int mMaxHeight; // in px
        float densityMultiplier;

        public ImageGetter(Context c, int maxHeight) {
            mContext = c;
            densityMultiplier = mContext.getResources().getDisplayMetrics().density;
            mMaxHeight = (int) (maxHeight * densityMultiplier);
        }

        @Override
        public Drawable getDrawable(String source) {
            int resource = 0;
            if ("icon_star".equals(source)) {
                resource = R.drawable.icon_star;
            } else if ("icon_flag".equals(source)) {
                resource = R.drawable.icon_flag;
            } else if ("icon_clock_orig".equals(source)) {
                resource = R.drawable.icon_clock;
            } else if ("icon_clock".equals(source)) {
                resource = R.drawable.stopwatch_thin;
            } else if ("add_play".equals(source)) {
                resource = R.drawable.fab_add_play_colored;
            } else if ("status_owned".equals(source)) {
                resource = R.drawable.small_owned;
            } else if ("icon_star_player".equals(source)) {
                resource = R.drawable.icon_star_player;
            } else {
                Log.w("BGStats", "Image source " + source + " not mapped to ResourceId in AppUtils.ImageGetter.getDrawable()");
                return null;
            }
            Drawable d = ContextCompat.getDrawable(mContext, resource);

            int width = d.getIntrinsicWidth() * mMaxHeight / d.getIntrinsicHeight();
            d.setBounds(0, 0, (int) (width), mMaxHeight);
            return d;
        }
    }

    public interface StatusListener {
        void statusUpdated(String status);
    }

    public enum StatusProcess {
        None,
        CloudSync,
        CollectionSync
    }

    private static final char[] PREF_BASE = "PREF_BASE_PLACEHOLDER".toCharArray();

    private interface DeleteOnePlayHandler {
        void completion(boolean error, boolean undoable);
    }

    public interface DeletePlaysHandler {
        boolean update(boolean error, int numberLeft, boolean undoable);
    }

    private enum JsonHttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    public static class BackupCheckResult {
        public Date lastExport;
        public Date lastSuccessfulCloudSync;
        public boolean cloudSyncActive;
        public boolean cloudSyncExpiring;
        public Date cloudSubscriptionEndDate;
        public boolean autoPostToBgg;
        public boolean bggAuthorized;
        public boolean exportedLessThanWeekAgo;
        public boolean exportedLessThanMonthAgo;
        public boolean neverExported;
        public int unpostedPlayCount = -1;
        public String statusString;
        public BackupStatus backupStatus;
        public boolean collectionSyncTooLongAgo;
        public boolean cloudSyncTooLongAgo;
        public boolean anonymizeEnabled;
        public Date lastCollectionSyncDate;
        public boolean collectionSyncActive;

        public enum BackupStatus {
            BACKUP_STATUS_GOOD,
            BACKUP_STATUS_WARNING,
            BACKUP_STATUS_BAD,
        }

        public String statusIcon() {
            return backupStatus == BackupStatus.BACKUP_STATUS_BAD ? "🛑" : backupStatus == BackupStatus.BACKUP_STATUS_GOOD ? "✅" : "⚠️";
        }
    }

    public enum SelectorType {
        PLAYERS,
        LOCATIONS,
        PERIODS,
        PLAYER_COUNTS,
        GAMES,
        GAME_COPIES,
        VERSIONS
    }

    public static interface SetValueCallback {
        void setValue(@Nullable Integer sourceId, @Nullable String metaData, @Nullable BigDecimal value);
        boolean isValidValue(@Nullable Integer sourceId, @Nullable String metaData, @Nullable BigDecimal value);
    }

    public static interface DeleteDialogResult {
        void deletionCancelled();
        void objectDeleted();
        void dialogCancelled();
    }

    public static enum AverageColorPart {
        topLeft,
        topRight,
        bottomLeft,
        bottomRight,
        midTopLeft,
        midTopRight,
        midBottomLeft,
        midBottomRight,
        all
    }

    @SuppressWarnings("rawtypes")
    public static void sortGamesNaturally(ArrayList<Game> gameList, Collator collator, String[] ignoredArticles, boolean descending) {
        try {
            Collections.sort(gameList, AppUtils.naturalOrderingComparator(collator, ignoredArticles, descending));
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().setCustomKey("GameSortOrder", SortOption.ALPHABETICAL.name());
            FirebaseCrashlytics.getInstance().recordException(t);
            Collections.sort(gameList, (o1, o2) -> {
                // Fallback: plain collator comparison of the sortable names
                String name1 = sortableName(o1.getName(), ignoredArticles);
                String name2 = sortableName(o2.getName(), ignoredArticles);

                return (descending ? -1 : 1) * collator.compare(name1, name2);
            });
        }
    }

    public static String sortableName(String name, String[] ignoredArticles) {
        if (name == null) {
            return "";
        }

        String sortableName = name.replace(".", ""). // this is for edge case: E.T. - The Extra-Terrestrial, better sorted as ETThe Extra-Terrestrial
                replace("'", "' ").replace("’", "' "). // Gritter 7 Guns, vs Gritters 7 Guns
                        replace("  ", " "). // if replacing ' with ' creates two spaces, it is annoying
                        replace(": ", "  ").toLowerCase(); // 7 Wonders 7 Wonders: Leaders sorts as 7 Wonders 7 Wonders  Leaders

        for (String ignoredArticle : ignoredArticles) {
            if (sortableName.startsWith(ignoredArticle)) {
                return sortableName.substring(ignoredArticle.length());
            }
        }

        return sortableName;
    }

    public static ArrayList<Play.PlayerScore> sortedPlayerScores(ArrayList<Play.PlayerScore> input, boolean winnersOnly, boolean withRank) {
        ArrayList<Play.PlayerScore> result = new ArrayList<>(input);

        if (winnersOnly) {
            ArrayList<Play.PlayerScore> winners = new ArrayList<>();
            for (Play.PlayerScore playerScore : result) {
                if (playerScore.getWin()) {
                    winners.add(playerScore);
                }
            }
            result = winners;
        }

        if (withRank) {
            Collections.sort(result, new Comparator<Play.PlayerScore>() {
                @Override
                public int compare(Play.PlayerScore playerScore, Play.PlayerScore playerScore2) {
                    if (playerScore.getWin()) {
                        if (!playerScore2.getWin()) {
                            return Integer.compare(1, 2);
                        }
                    } else if (playerScore2.getWin()) {
                        return Integer.compare(2, 1);
                    }

                    Integer rank1 = playerScore.getRank();
                    Integer rank2 = playerScore2.getRank();
                    if (rank1 != null) {
                        if (rank2 != null) {
                            int result = rank1.compareTo(rank2);
                            if (result != 0) {
                                return result;
                            }

                            String playerName1 = playerScore.getPlayer() != null ? playerScore.getPlayer().getName() : "ZZZZZZZ";
                            String playerName2 = playerScore2.getPlayer() != null ? playerScore2.getPlayer().getName() : "ZZZZZZZ";

                            return playerName1.compareTo(playerName2);
                        } else {
                            return Integer.compare(1, 2);
                        }
                    } else {
                        return Integer.compare(2, 1);
                    }
                }
            });
        }

        return result;
    }

    private static String currentStatus;
    private static boolean settingStatus;
    private static Timer statusUpdateTimer = null;
    private static Timer hideStatusTimer = null;

    private static void statusUpdateTimerFired() {
        if (statusUpdateTimer != null) {
            statusUpdateTimer.cancel();
        }
        statusUpdateTimer = null;

        if (settingStatus) {
            scheduleStatusUpdateTimer(100);
        } else {
            AppUtils.displayStatus();

            if (currentStatus != null) {
                if (hideStatusTimer != null) {
                    hideStatusTimer.cancel();
                }
                hideStatusTimer = new Timer();
                hideStatusTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (AppUtils.getMainActivity() == null) {
                            return;
                        }
                        Handler handler = new Handler(AppUtils.getMainActivity().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.setSyncStatus(null, StatusProcess.None);
                            }
                        });
                    }
                }, 60000); // ms, 1 minute
            }
        }
    }

    public static List<String> supportedCurrencies() {
        return Arrays.asList("USD", "EUR", "GBP", "CAD", "AUD", "JPY", "AED", "BGN", "BRL", "CHF", "CLP", "CNY", "COP", "CZK", "DKK", "HKD", "HUF", "IDR", "ILS", "INR", "ISK", "KRW", "KZT", "MXN", "MYR", "NOK", "NZD", "PHP", "PLN", "RON", "RUB", "SAR", "SEK", "SGD", "THB", "TRY", "TWD", "UAH", "YEN", "ZAR");
    }

    public static ArrayList<Long> toLongList(List input) {
        ArrayList<Long> output = new ArrayList<>();

        if (input != null) {
            for (Object object : input) {
                if (object instanceof Integer) {
                    output.add(Long.valueOf((Integer) object));
                } else if (object instanceof Long) {
                    output.add((Long) object);
                }
            }
        }
        return output;
    }

    private static String toon(Context context, String toToon) {
        try {
            byte[] salt = new byte[0];
            if (toToon != null) {
                salt = Base64.decode(toToon, Base64.DEFAULT);
            }

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PREF_BASE));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
            return new String(pbeCipher.doFinal(salt), "utf-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String unHashToken(String hashed) {
        StringBuilder continuousString = new StringBuilder();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 5; y++) {
                int index = (y * 10) + x;
                int length = 1;
                if (hashed.length() >= index + length) {
                    continuousString.append(hashed, index, index + length); // startIndex, endIndex
                }
            }
        }

        // Split by parts
        int partCount = Integer.parseInt(continuousString.substring(0, 2));
        int index = (partCount + 1) * 2;

        StringBuilder retourNaam = new StringBuilder();
        for (int x = 1; x <= partCount; x++) {
            int partLength = Integer.parseInt(continuousString.substring(2 * x, 2 * x + 2));
            int length = index + partLength;
            retourNaam.append(continuousString.substring(index, length));
            if (x != partCount) {
                retourNaam.append("-");
            }
            index = index + partLength; // index wordt verschoven
        }

        return retourNaam.toString();
    }

    public static String uncompressString(byte[] input) {
        try {
            Inflater decompresser = new Inflater(true);
            decompresser.setInput(input);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buffer);
                outputStream.write(buffer, 0, count);
            }
            byte[] output = outputStream.toByteArray();
            decompresser.end();
            String outputString = new String(output, StandardCharsets.UTF_8);
            try {
                outputStream.close();
            } catch (Exception ignore) {
            }
            return outputString;
        } catch (DataFormatException dfe) {
            Log.d("AppUtils", "uncompressString: " + dfe.getLocalizedMessage());
            return null;
        }
    }

    public static void updateNavigationDrawer(Activity activity) {
        TextView versionView = activity.findViewById(R.id.versionInfoView);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);

        if (navigationView == null) {
            return;
        }

        View headerView = navigationView.getHeaderView(0);

        if (headerView == null) {
            return;
        }

        TextView userNameTextView = headerView.findViewById(R.id.userNameTextView);
        TextView bggNameTextView = headerView.findViewById(R.id.bggNameTextView);
        ShapeableImageView userImageView = headerView.findViewById(R.id.userImageView);
        FrameLayout userImageFrame = headerView.findViewById(R.id.userImageFrame);

        if (versionView != null) {
            PackageInfo pInfo;
            try {
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            versionView.setText(String.format("v%1$s (v%2$d)", pInfo.versionName, pInfo.versionCode));
            versionView.setTextColor(Color.LTGRAY);
        }

        if (userNameTextView != null && userImageView != null) {
            final Player me = Player.getMeInstance(activity);
            if (me != null) {
                userNameTextView.setText(me.getName());
                bggNameTextView.setText(me.getBggName() == null ? "" : me.getBggName());
                Bitmap avatarBitmap = null;
                // Always try first to use an avatar image on my name if supported
                if (!Avatar.hasAvatar(me)) {
                    // No avatar on player, was previously an image set as image?
                    avatarBitmap = me.getPlayerImage(activity);
                }

                if (avatarBitmap == null) {
                    AvatarHelper.drawAvatar(activity, null, Avatar.forPlayer(me, false, false), (int) (activity.getResources().getDimension(R.dimen.nav_header_image_size)), userImageFrame, true, false, me.getUuid());
                } else {
                    AvatarHelper.clearAvatar(userImageFrame);
                    if (avatarBitmap != null) {
                        RoundImage roundedImage = new RoundImage(avatarBitmap);
                        roundedImage.setBorderColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        roundedImage.setBorderWidth(1);
                        userImageView.setImageDrawable(roundedImage);
                    } else {
                        userImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.player_default_image));
                    }
                }
                if (activity instanceof PlayerOverviewActivity) {
                    if (((PlayerOverviewActivity) activity).viewingMe()) {
                        return;
                    }
                }
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PlayerOverviewActivity.class);
                        Bundle myItem = new Bundle();
                        myItem.putLong("playerId", me.getId()); // must be me
                        intent.putExtras(myItem);
                        activity.startActivity(intent);
                        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            if (!AppUtils.isDrawerIsLocked()) {
                                drawer.closeDrawer(GravityCompat.START);
                            }
                        }
                    }
                });
            } else {
                userNameTextView.setText(activity.getString(R.string.no_player_set_to_me));
                bggNameTextView.setText(activity.getString(R.string.you_can_set_me_on_the_players_edit_screen));
                userImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.player_default_image));
            }
        }
    }

    private static BaseActivity topActivity;

    public static void updateTopActivity(BaseActivity activity) {
        topActivity = activity;
    }

    public static Object valueForKeyInMetaData(String key, String metaData) {
        if (metaData == null || metaData.length() == 0) {
            return null;
        }

        try {
            return convertFromJsonObject(new JSONObject(metaData).opt(key));
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Unterminated string at character") && metaData.startsWith("{\"sourceId\":\"") && !metaData.endsWith("\"}")) {
                Log.d("setValueInMetaData", "Metadata invalid, trying to fix");
                return valueForKeyInMetaData(key, metaData + "\"}");
            } else {
                Log.d("valueForKeyInMetaData", "Can't get key " + key + " from metaData: " + metaData);
            }
            return null;
        }
    }

    private static String verberg(Context context, String toVerberg) {
        try {
            byte[] bytes = new byte[0];
            if (toVerberg != null) {
                bytes = toVerberg.getBytes("utf-8");
            }

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PREF_BASE));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
            return new String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Spannable warningText(String warningString) {
        Spannable spanRed = new SpannableString(warningString);
        spanRed.setSpan(new ForegroundColorSpan(Color.RED), 0, spanRed.length(), 0);
        return spanRed;
    }

    public interface PostScoreSheetSuggestionCallback {
        void result(boolean exists, String newUrl, @Nullable Integer port);
    }

    public interface HasScoreSheetResult {
        void hasScoreSheet(boolean exists);
    }

    public interface ScoreSheetResult {
        void loadFinished(String html);

        void loadFailed();
    }

    public interface AnimateVisibilityCallback {
        void onEnd();
    }

    public interface AnimateColorCallback {
        void newColor(int newColor);
    }

    public enum SortOption {
        ALPHABETICAL,
        RECENT_PLAY,
        MOST_PLAYS,
        BEST_SCORE,
        AVERAGE_SCORE,
        TOTAL_SCORE,
        WIN_COUNT,
        WIN_PERCENTAGE,
        LOSS_COUNT,
        MODIFICATION_DATE,
        PUBLICATION_YEAR,
        COLLECTION_STATUS,
        FIRST_PLAY,
        ACQUISITION_DATE,
        PURCHASE_PRICE,
        PLAYING_TIME,
        PLAYER_COUNT_OFFICIAL,
        PLAYER_COUNT_RECOMMENDED,
        PLAYER_COUNT_BEST,
        WEIGHT,
        RATING,
        RANK,
        MY_RATING
    }

}
