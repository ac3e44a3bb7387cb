package nl.pelnotia.boardgamestats.main;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyInsightsRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.OverviewFragment;
import org.json.JSONObject;

// Utilities that can be reached from any activity
@SuppressWarnings("SameParameterValue")
public final class AppUtils {

    // MARK: - Public interface

    public interface AnimateColorCallback { void newColor(int color); }
    public interface AnimateVisibilityCallback { void onEnd(); }
    public interface DeleteDialogResult {
        void objectDeleted();
        void dialogCancelled();
        void deletionCancelled();
    }
    private interface DeleteOnePlayHandler {
        void completion(boolean deleted, boolean deletedFromBgg);
    }
    public interface StatusListener {
        void statusUpdated(String status);
    }
    public interface MoveActionsListener {
        boolean moveWithLongPressAllowed();
        void move(int fromPosition, int toPosition);
        void moveStarted(RecyclerView.ViewHolder viewHolder);
        void moveDone(RecyclerView.ViewHolder viewHolder);
    }
    public interface SwipeActionListener {
        boolean swipeAllowed(RecyclerView.ViewHolder viewHolder);
        void swipedLeft(int position);
        void swipedRight(int position);
    }

    // MARK: - Static var

    private static ImageLoader imageLoader = null;
    private static DataLoader dataLoader = null;
    private static DatabaseHelper dbHelper = null;
    private static MainActivity mainActivity = null;
    private static BaseActivity topActivity = null;

    public static OverviewFragment lastOverviewFragment = null;
    private static MyInsightsRecyclerViewAdapter insightsRecyclerViewAdapter = null;

    // MARK: - Private static var

    private static ArrayList<StatusListener> statusListeners = new ArrayList<>();
    private static boolean settingStatus = false;

    private static Timer statusUpdateTimer = null;
    private static Timer hideStatusTimer = null;

    private static BGSImagesHandler bgsImagesHandler;
    private static BGStatsAppComSyncer cloudSyncer;
    private static boolean drawerIsLocked;
    private static String userAgent = System.getProperty("http.agent");
    private static NumberFormat thousandsFormatter = new DecimalFormat();
    private static NumberFormat decimalFormatter = new DecimalFormat();
    private static Date lastDataUpdate = null;

    // MARK: - Public static functions

    public static void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
        // A new listener receives the displayed status at once, but only after a cloud sync status
        // has been set.
        if (AppUtils.currentCloudSyncStatus != null) {
            listener.statusUpdated(AppUtils.displayedStatus);
        }
    }

    private static String doneString = "Done";
    private static String currentStatus;
    private static String displayedStatus;
    private static String currentCloudSyncStatus;
    private static String currentCollectionSyncStatus;
    private static String currentOtherStatus;
    private static String CLOUD_SYNC_PREFIX = "Cloud: ";
    private static String COLLECTION_SYNC_PREFIX = "BGG: ";
    private static String otherString = "Other";


    public static View addFilterToBar(Activity activity, ViewGroup filterBar, int iconRes, String text, boolean darker, boolean currentFilter, boolean enabled) {
        return addFilterToBar(activity, filterBar, iconRes, text, darker, currentFilter, enabled, false);
    }
    public static View addFilterToBar(Activity activity, ViewGroup filterBar, int iconRes, String text, boolean darker, boolean currentFilter, boolean enabled, boolean removeBold) {
        activity.getLayoutInflater().inflate(R.layout.filter_bar_item, filterBar);
        // Inflating with a root attaches the item and returns the root, so the new item is read
        // back as the last child.
        View v = filterBar.getChildAt(filterBar.getChildCount()-1);
        ImageView icon = v.findViewById(R.id.filter_bar_item_icon);
        // An iconRes of 0 clears the icon.
        if (iconRes != 0)
            icon.setImageResource(iconRes);
        else
            icon.setImageBitmap(null);
        // Disabled items are dimmed to 60%.
        icon.setAlpha(enabled ? 1f : 0.6f);
        TextView label = v.findViewById(R.id.filter_bar_item_label);
        if (darker)
            label.setTextColor(ContextCompat.getColor(activity,R.color.textColorBlack));
        label.setText(text);
        label.setAlpha(enabled ? 1f : 0.6f);
        // The current filter is bold, or normal when removeBold is set. Other filters are italic.
        label.setTypeface(label.getTypeface(), currentFilter ? (removeBold ? Typeface.NORMAL : Typeface.BOLD) : Typeface.ITALIC);
        ImageView arrow = v.findViewById(R.id.filter_bar_item_arrow);
        // The dropdown arrow shows only when enabled and removeBold is not set.
        arrow.setVisibility(enabled && !removeBold ? View.VISIBLE : View.GONE);
        arrow.setImageResource(darker ? R.drawable.dropdown_arrow_image_black_auto : R.drawable.dropdown_arrow_image_white);
        v.setEnabled(enabled);
        return v;
    }

    public static ItemTouchHelper addSwipeListenerToRecyclerView(Activity activity, RecyclerView recyclerView, float maxScale, int leftSwipeIconRes, int leftSwipeColor, int rightSwipeIconRes, int rightSwipeColor, SwipeActionListener swipeActionListener, MoveActionsListener moveActionsListener) {
        Paint p = new Paint();

        // Only sides that have an icon can be swiped. Both icons 0 disables swiping.
        int validSwipeDirs = (leftSwipeIconRes!=0 ? ItemTouchHelper.LEFT : 0) | (rightSwipeIconRes!=0 ? ItemTouchHelper.RIGHT : 0);
        // Dragging is enabled only when a move listener exists. With the flags at 0 and long-press
        // off, moveActionsListener is never reached while null in onMove or onSelectedChanged.
        int validMoveDirs = moveActionsListener!=null ? ItemTouchHelper.DOWN | ItemTouchHelper.UP : 0;

        ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.SimpleCallback(validMoveDirs, validSwipeDirs) {

            // This holds the direction the current gesture is latched to. null means not latched.
            Integer currentSwipeDirection = null;

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Swipe can be refused per row, while drag directions stay fixed.
                // swipeActionListener is asked for every row, so it must not be null.
                boolean swipeAllowed = swipeActionListener.swipeAllowed(viewHolder);
                return makeMovementFlags(validMoveDirs, swipeAllowed ? validSwipeDirs : 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // This always returns true, so each hover over another row reports a move with
                // both binding adapter positions.
                moveActionsListener.move(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getBindingAdapterPosition();
                // The latch is cleared once a swipe completes, so the next gesture starts
                // unlatched.
                currentSwipeDirection = null;
                if (direction == ItemTouchHelper.LEFT)
                    swipeActionListener.swipedLeft(position);
                else
                    swipeActionListener.swipedRight(position);
            }

            @Override
            public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
                int outOfBoundsAbs = Math.abs(viewSizeOutOfBounds);
                // When the drag is less than 10 px past the edge for over 500 ms, or past the edge
                // for over 5 s, the scroll step is multiplied by the whole half-seconds elapsed.
                // For example, 7 px out at 1200 ms gives 7 * 2 = 14 px. && binds tighter than ||,
                // so the 5 s case applies at any distance.
                if (outOfBoundsAbs < 10 && msSinceStartScroll > 500 || msSinceStartScroll > 5000)
                    return viewSizeOutOfBounds * (int)(msSinceStartScroll/500);
                return viewSizeOutOfBounds;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    moveActionsListener.moveStarted(viewHolder);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return moveActionsListener != null && moveActionsListener.moveWithLongPressAllowed();
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // This runs after every finished interaction, swipes included, so moveDone is also
                // called after a swipe.
                if (moveActionsListener != null)
                    moveActionsListener.moveDone(viewHolder);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) return;
                Bitmap icon;

                // A dX of exactly 0 counts as a right swipe.
                int direction = dX>=0 ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
                if (currentSwipeDirection == null)
                    currentSwipeDirection = direction;

                int swipeColor = direction == ItemTouchHelper.LEFT ? leftSwipeColor : rightSwipeColor;
                // While the released row settles in a direction other than the latched one, the
                // background is drawn transparent, so the other side's colour does not show.
                if (!isCurrentlyActive && !currentSwipeDirection.equals(direction))
                    swipeColor = Color.TRANSPARENT;
                p.setColor(swipeColor);
                View itemView = viewHolder.itemView;
                int viewWidth = itemView.getWidth();
                int viewHeight = itemView.getHeight();
                int iconHeight = Misc.dpToPixel(24);
                c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                if (direction == ItemTouchHelper.LEFT) {
                    icon = BitmapFactory.decodeResource(activity.getResources(), leftSwipeIconRes);
                } else {
                    icon = BitmapFactory.decodeResource(activity.getResources(), rightSwipeIconRes);
                }

                // The icon is drawn while the finger is down, or while settling in a direction
                // other than the latched one. currentSwipeDirection is non-null here, so the
                // comparison unboxes it to an int.
                if (icon != null && (isCurrentlyActive || currentSwipeDirection != direction))
                    c.drawBitmap(icon, viewWidth/10f, (viewHeight/2f)-(iconHeight/2f), p);

                // Once the row passes maxScale of its width, the swipe is latched to this
                // direction, and releasing there gives a haptic tick. For example, maxScale 0.3 on
                // a 1000 px row latches past 300 px. Below that, a released row clears the latch.
                if (Math.abs(dX) > viewWidth*maxScale) {
                    if (!isCurrentlyActive)
                        viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    currentSwipeDirection = direction;
                } else if (!isCurrentlyActive) {
                    currentSwipeDirection = null;
                }

                if (isCurrentlyActive) {
                    // While the finger is down, the row offset is capped at 90% of the width, so a
                    // 1000 px row moves at most 900 px. Once released, the raw dX is passed so the
                    // settle animation runs unchanged.
                    float maxWidth = viewWidth * 0.9f;
                    float restrictedWidth = Math.min(Math.abs(dX), maxWidth);
                    getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.itemView, dX>=0 ? restrictedWidth : -restrictedWidth, dY, actionState, true);
                } else
                    getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, false);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        return itemTouchHelper;
    }

    public static void animateColor(int startColor, int endColor, AnimateColorCallback callback) {
        int r1 = Color.red(startColor);
        int g1 = Color.green(startColor);
        int b1 = Color.blue(startColor);

        int r2 = Color.red(endColor);
        int g2 = Color.green(endColor);
        int b2 = Color.blue(endColor);

        // Each RGB channel is interpolated linearly over 200 ms. Alpha is always 255, so any alpha
        // in the inputs is dropped.
        ValueAnimator colorAn = ValueAnimator.ofFloat( 0, 1);
        colorAn.setInterpolator(new DecelerateInterpolator());
        colorAn.addUpdateListener(animation -> callback.newColor(Color.argb(255,
            (int)(r1 + (r2 - r1)*animation.getAnimatedFraction()),
            (int)(g1 + (g2 - g1)*animation.getAnimatedFraction()),
            (int)(b1 + (b2 - b1)*animation.getAnimatedFraction()))
        ));

        colorAn.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationEnd(Animator animation) {
                // The end colour is sent exactly, because the int casts truncate. For example,
                // 0→255 at fraction 0.999 gives 254.
                callback.newColor(endColor);
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });

        colorAn.setDuration(200);
        colorAn.start();
    }
    public static void animateVisibility(LinearLayout layout, boolean toVisible, int targetHeightPx) {
        // targetHeightPx is passed on as the dp value the full overload expects.
        animateVisibility(layout, toVisible, targetHeightPx, null, null, null);
    }
    public static void animateVisibility(LinearLayout layout, boolean toVisible, int expectedHeight, ScrollView scrollToBottomIfVisible, View targetView, AnimateVisibilityCallback callback) {

        float pixelsInDp = layout.getResources().getDisplayMetrics().density;

        // Only when hiding, a gap of more than 1 dp between the expected and measured height is
        // logged.
        if (!toVisible && (Math.abs(expectedHeight - (layout.getMeasuredHeight()/pixelsInDp)) > 1))
            Log.d("AnimateVisibility", "Expected height "+expectedHeight+" differs from layout height: "+layout.getMeasuredHeight()/pixelsInDp);

        boolean isVisible = layout.getVisibility() == View.VISIBLE;
        // The animation starts from the measured height if the layout is visible, otherwise from
        // 0. The target is expectedHeight in dp converted to px, so 100 dp at density 2.75 gives
        // 275 px.
        ValueAnimator va = ValueAnimator.ofInt(isVisible ? layout.getMeasuredHeight() : 0, toVisible ? (int)(expectedHeight * pixelsInDp) : 0);
        int originalWidth = layout.getLayoutParams().width;
        int prevTargetBottom = scrollToBottomIfVisible == null ? 0 : scrollToBottomIfVisible.getScrollY();
        // A hidden layout is set to height 0 before being made visible, so it does not appear at
        // full height before the first frame.
        if (!isVisible) {
            ViewGroup.LayoutParams currentParams = layout.getLayoutParams(); //to expand view
            currentParams.height = 0;
            layout.setLayoutParams(currentParams);
            layout.setVisibility(View.VISIBLE);
        }
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation)    {
                ViewGroup.LayoutParams currentParams = layout.getLayoutParams(); //to expand view
                currentParams.height = (Integer) animation.getAnimatedValue();
                layout.setLayoutParams(currentParams);

                // The scroll view follows the growing height from its starting scroll position. It
                // stops following once targetView's top is within 30 px of the scroll position.
                if (scrollToBottomIfVisible != null && toVisible && (targetView == null || targetView.getTop() > scrollToBottomIfVisible.getScrollY() + 30))
                    scrollToBottomIfVisible.setScrollY(prevTargetBottom + (Integer) animation.getAnimatedValue());
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationEnd(Animator animation) {
                // At the end, a shown layout gets WRAP_CONTENT with its original width, so later
                // content changes resize it. Parents other than LinearLayout or RelativeLayout
                // keep the last animated fixed height.
                if (toVisible) {
                    layout.setVisibility(View.VISIBLE);
                    if (layout.getParent() instanceof LinearLayout)
                        layout.setLayoutParams(new LinearLayout.LayoutParams(originalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (layout.getParent() instanceof RelativeLayout)
                        layout.setLayoutParams(new RelativeLayout.LayoutParams(originalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    layout.setVisibility(View.GONE);
                }
                if (callback != null)
                    callback.onEnd();
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        va.setDuration(300);
        va.start();
    }

    // Article syntax for sorting names:
    public static String[] articlesForSorting(Context context) {
        // A null context gives an empty array.
        if (context == null)
            return new String[]{};
        String articlesJoined = AppUtils.getSharedPreferenceString(context, "ArticlesForSorting", "the,a,an,het,een,de,das,ein,der,le,la,il,el,l'");
        articlesJoined = articlesJoined.replace(" ", "");
        articlesJoined = articlesJoined.replace("’", "'");
        // Spaces are removed and curly apostrophes straightened before splitting. Each article
        // gets a trailing space, so "the" only matches as the whole first word ("the "). An empty
        // stored value gives one entry holding a single space.
        String[] result = articlesJoined.split(",");
        for (int n = 0; n < result.length; n++)
            result[n] = result[n] + " ";
        return result;
    }

    public static void askAndDeletePlay(Context context, Play play, DeleteDialogResult onDeletionCompleted) {
        askAndDeletePlays(context, Collections.singletonList(play), false, onDeletionCompleted);
    }
    public static void askAndDeletePlays(Context context, List<Play> plays, boolean deleteWithoutDialogIfPossible, DeleteDialogResult onDeletionCompleted) {
        int syncedPlays = 0;
        int playsWithImages = 0;
        int imagesInPlays = 0;
        for (Play play : plays) {
            // Only plays with a positive BGG id count as synced.
            if (play.getBggId() != null && play.getBggId() > 0)
                syncedPlays++;
            int localImagesThisPlay = 0;
            for (String imageName : play.getPlayImages())
                if (Play.isLocalImage(context, imageName))
                    localImagesThisPlay++;
            if (localImagesThisPlay > 0) {
                playsWithImages++;
                imagesInPlays += localImagesThisPlay;
            }
        }

        boolean deleteFromBggInSync = AppUtils.getSharedPreferenceBool(context, "BggDeletePlaysInSync", false);
        StringBuilder message = new StringBuilder();
        // An empty list takes the plural texts, and the title then shows 0 plays.
        if (plays.size() == 1)
            message.append(context.getString(R.string.are_you_sure_you_want_to_permanently_delete_this_play));
        else
            message.append(context.getString(R.string.are_you_sure_you_want_to_permanently_delete_these_plays));
        message.append(" ").append(context.getString(R.string.this_cannot_be_undone));
        boolean mayDeleteWithoutDialog = true;
        if (imagesInPlays > 0) {
            message.append("\n\n").append(String.format(context.getString(R.string.n_of_these_plays_have_m_locally_stored_images_will_be_deleted), playsWithImages, imagesInPlays));
            mayDeleteWithoutDialog = false;
        }
        if (syncedPlays > 0) {
            message.append("\n\n");
            if (deleteFromBggInSync)
                message.append(String.format(context.getString(R.string.n_synced_plays_will_be_deleted_from_bgg_as_well), syncedPlays));
            else {
                mayDeleteWithoutDialog = false;
                if (syncedPlays == 1 && plays.size() == 1)
                    message.append(context.getString(R.string.this_play_is_synced_to_bgg_do_you_want_to_delete_it_from_bgg_as_well));
                else
                    message.append(String.format(context.getString(R.string.n_of_these_are_synced_to_bgg_do_you_want_to_delete_those_plays_from_bgg_as_well), syncedPlays));
            }
        }

        // Deletion skips the dialog only when the caller allows it and nothing needs confirming:
        // no local images, and no synced plays unless BGG deletion is already on.
        if (deleteWithoutDialogIfPossible && mayDeleteWithoutDialog) {
            deletePlays(context, plays, deleteFromBggInSync, onDeletionCompleted);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(plays.size() == 1 ? context.getString(R.string.alert_deleting_play_title) : String.format(context.getString(R.string.alert_deleting_n_plays_title), plays.size()))
                .setMessage(message)
                .setNeutralButton(R.string.alert_cancel_button, (dialog, id) -> onDeletionCompleted.deletionCancelled())
                .setOnCancelListener (dialog -> onDeletionCompleted.dialogCancelled());
        CheckBox checkbox = new CheckBox(context);
        if (!deleteFromBggInSync && syncedPlays > 0) {
            checkbox.setText(R.string.alert_always_delete_from_bgg_in_sync_checkbox);
            builder.setView(checkbox, 55, 20, 30, 0);
            builder.setPositiveButton(AppUtils.warningText(context.getString(R.string.alert_delete_from_bgg_too_button)), (dialogInterface, i) -> {
                // Also delete from BGG is default
                if (checkbox.isChecked()) {
                    // The preference is stored before deleting. The confirmation dialog opens
                    // alongside the deletion.
                    AppUtils.setSharedPreferenceBool(context, "BggDeletePlaysInSync", true);
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.alert_delete_from_bgg_in_sync_title)
                            .setMessage(R.string.alert_delete_from_bgg_in_sync_message)
                            .setPositiveButton(R.string.alert_OK, null)
                            .create()
                            .show();
                }
                AppUtils.deletePlays(context, plays, true, onDeletionCompleted);
            });
            // This replaces the neutral cancel button set above. In this branch, cancelling is
            // only possible by dismissing the dialog, which calls dialogCancelled.
            builder.setNeutralButton(AppUtils.warningText(context.getString(R.string.alert_delete_keep_on_bgg_button)), (dialogInterface, i) -> {
                // Don't delete from BGG
                AppUtils.deletePlays(context, plays, false, onDeletionCompleted);
            });
        } else {
            // This branch is reached only when there are no synced plays or BGG deletion is
            // already on, so passing true is consistent with that setting.
            builder.setPositiveButton(AppUtils.warningText(context.getString(R.string.alert_delete_button)), (dialogInterface, i) -> {
                AppUtils.deletePlays(context, plays, true, onDeletionCompleted);
            });
        }
        builder.create().show();
    }


    public static List<String> bggCurrencies() {
        return Arrays.asList("USD", "EUR", "GBP", "CAD", "AUD", "JPY", "YEN");
    }


    public static void checkMessages(Activity activity, boolean force, boolean useBackup) {

        final long lastNetworkCheck = AppUtils.getSharedPreferenceLong(activity, "LatestVersionCheck", 0);
        // Checks are limited to one per hour (1000*60*60 = 3,600,000 ms) unless forced or never
        // done before.
        if (!force && lastNetworkCheck != 0) {
            final long timeSinceLastCheck = new Date().getTime() - lastNetworkCheck;
            if (timeSinceLastCheck <= 1000 * 60 * 60)
                return;
        }

        JSONObject apiInput = new JSONObject();

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int verCode = pInfo.versionCode;
            String versionString = pInfo.versionName;

            // The device id is generated once and then reused from preferences.
            String uuid = AppUtils.getSharedPreferenceString(activity, "localDeviceIdentifier", null);
            if (uuid == null) {
                UUID id = UUID.randomUUID();
                uuid = id.toString();
                AppUtils.setSharedPreferenceString(activity, "localDeviceIdentifier", uuid);
            }
            apiInput.put("deviceId", uuid);
            apiInput.put("platform", "Android");
            apiInput.put("osVersion", Build.VERSION.RELEASE);
            apiInput.put("appVersion", versionString);
            apiInput.put("appBuild", verCode);
            apiInput.put("langCode", Locale.getDefault().getLanguage());
            apiInput.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            float pixelsInDp = metrics.density;
            // The width is sent in dp. For example, 1080 px at density 2.625 gives 411.
            apiInput.put("screenWidth", (int) (size.x / pixelsInDp));
        } catch (Exception e) {
            Log.d("AppUtils", "checkMessages: "+e);
            return;
        }

        final String baseURL = useBackup ? "https://backup-host.example/API/" : "https://api-host.example/API/";
        BGStatsAppComSyncer.postJsonDataToUrl(baseURL+"index3.php?cmd=checkForUpdates", apiInput.toString(), false, new BGStatsAppComSyncer.PostResponseHandler() {

            @Override
            public void result(int statusCode, String reason, String body, JSONObject sendData) {
                // A status of 0 or a missing body counts as no response. It is recorded in
                // Crashlytics, then retried once on the backup host. useBackup=true stops any
                // further retry.
                if (statusCode == 0 || body == null) {
                    Log.d("AppUtils", "checkMessage: empty body");
                    FirebaseCrashlytics.getInstance().setCustomKey("appStatusError", reason);
                    FirebaseCrashlytics.getInstance().setCustomKey("appStatusCode", statusCode);
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("CheckAppStatus error"));
                    if (!useBackup)
                        checkMessages(activity, force, true);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(body);
                    String latestVersion = json.getString("latestVersionName");
                    int latestAPK = json.getInt("latestBuild");
                    String title = json.getString("messageTitle");
                    String text = json.getString("messageText");
                    String hashedBGGAPIToken = null;
                    if(json.has("token")) {
                        hashedBGGAPIToken = json.optString("token");
                    }

                    if(json.has("result")) {
                        JSONObject resultJSON = json.getJSONObject("result");
                        if(resultJSON.has("error")) {
                            String errorMsg = resultJSON.getString("error");
                            Log.d("AppUtils", "checkMessages: query error: "+errorMsg);
                            // This retries on the backup host but does not return, so the values
                            // below are still stored from this response.
                            if (!useBackup)
                                checkMessages(activity, force, true);
                        }
                    }

                    // An absent "token" leaves the stored key untouched. An empty one clears it.
                    if(hashedBGGAPIToken!=null) {
                        if(hashedBGGAPIToken.isEmpty())
                            AppUtils.setSharedPreferenceStringSecure(activity, "bggApiKey", "");
                        else
                            AppUtils.setSharedPreferenceStringSecure(activity, "bggApiKey", AppUtils.unHashToken(hashedBGGAPIToken));
                    }

                    AppUtils.setSharedPreferenceString(activity, "LatestVersion", latestVersion);
                    AppUtils.setSharedPreferenceInt(activity, "LatestApkVersion", latestAPK);
                    AppUtils.setSharedPreferenceString(activity, "MessageTitle", title);
                    AppUtils.setSharedPreferenceString(activity, "MessageText", text);
                    // The timestamp is written only after every field parsed, so a failed check
                    // leaves the hourly throttle open.
                    AppUtils.setSharedPreferenceLong(activity, "LatestVersionCheck", new Date().getTime());
                    if (AppUtils.lastOverviewFragment != null)
                        AppUtils.lastOverviewFragment.updateStatusText();
                } catch (Exception e) {
                    Log.d("AppUtils", "checkMessages: exception: "+e);
                    if (!useBackup)
                        checkMessages(activity, force, true);
                }
            }
        });
    }

    // Challenge stuff
    public static void addChallengeCalculations(Long challengeId, Challenge.ChallengeCalculations calculations) {
        // The memory cache is updated first, so the result is available even if persisting fails
        // or no main activity exists.
        challengeCalculationsCache.put(challengeId, calculations);

        try {
            JSONObject calcJson = calculations.toJson();
            String cachedCalculations = calcJson == null ? null : calcJson.toString();
            MainActivity activity = AppUtils.getMainActivity();
            if (cachedCalculations != null && activity != null) {
                // This is stored as JSON under "ChallengeCalcs-" plus the id. A null JSON is not
                // stored.
                AppUtils.setSharedPreferenceString(activity, "ChallengeCalcs-" + challengeId, cachedCalculations);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static HashMap<Long, Challenge.ChallengeCalculations> challengeCalculationsCache = new HashMap<>();
    private static final char[] PREF_BASE = "PREF_BASE_PLACEHOLDER".toCharArray();
    public static String debugLastQuery = "";
}
