/*
 * Gathers static helpers used across the app's screens. These cover preference access with an
 * encrypted variant, lazily created shared helpers such as the data loader, database helper, image
 * loader and sync clients, and view helpers for filter bars, ratings, progress bars, dialogs and
 * row swipes. They also make network calls that fetch app messages, load or request score sheets
 * and send JSON. Sync status flows through setSyncStatus, displayStatus and two Timers: it is
 * shown at once, later changes are batched into 500 ms windows for the registered StatusListeners,
 * and a shown status clears after a minute. Play deletion runs from askAndDeletePlays through
 * deletePlays into doDeletePlays, one play at a time. setMainActivity should run early, because it
 * localizes the status words and builds the user agent.
 */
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
import androidx.fragment.app.FragmentActivity;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ProgressBar;
import androidx.viewpager.widget.ViewPager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;
import nl.pelnotia.boardgamestats.database.Group;
import org.json.JSONArray;
import org.json.JSONException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import nl.pelnotia.boardgamestats.adapters.MyChallengeOverviewRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import javax.net.ssl.HttpsURLConnection;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.Collator;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Menu;
import androidx.annotation.Nullable;
import java.text.Normalizer;
import java.util.Comparator;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.TimerTask;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.FrameLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.navigation.NavigationView;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import nl.pelnotia.boardgamestats.statistics.Avatar;

// Utilities that can be reached from any activity
/**
 * Process-wide holder for lazily created helpers and shared formatters. Every field is static, so
 * state lives as long as the process and is shared by all activities.
 *
 * Static helpers and shared UI state. The status fields and the main activity are process-wide,
 * not per screen.
 */
@SuppressWarnings("SameParameterValue")
public final class AppUtils {

    // MARK: - Public interface

    public interface AnimateColorCallback { void newColor(int color); }
    /**
     * Called once when animateVisibility's animation ends, after the final visibility and layout
     * params have been applied.
     */
    public interface AnimateVisibilityCallback { void onEnd(); }
    /**
     * Outcome of a delete flow. objectDeleted means the deletion finished. dialogCancelled means
     * the confirmation dialog was left with back or an outside tap. deletionCancelled covers the
     * Cancel button, a missing BGG login, a stop during deletion, and a run in which some plays
     * failed on BGG.
     */
    public interface DeleteDialogResult {
        void objectDeleted();
        void dialogCancelled();
        void deletionCancelled();
    }
    /**
     * Reported per play by doDeleteOnePlay. doDeletePlays collects the plays that come back with
     * bggError into its error list.
     */
    private interface DeleteOnePlayHandler {
        // bggError when true means the play could not be deleted because it could not be synced with BGG
        void completion(boolean deleteSuccess, boolean bggError);
    }
    /**
     * Receives the status text to show, or null when the status should disappear. Notifications
     * come from displayStatus, plus one immediate call from addStatusListener.
     */
    public interface StatusListener {
        void statusUpdated(String status);
    }
    /**
     * Drag-to-reorder hooks for addSwipeListenerToRecyclerView. Passing null turns off both
     * up/down dragging and long-press dragging.
     */
    public interface MoveActionsListener {
        boolean moveWithLongPressAllowed();
        /**
         * Called for every drag step with the adapter positions of the dragged row and the row it
         * crosses. The callback always accepts the move, so the listener has to reorder its data
         * and notify the adapter here.
         */
        void move(int fromPosition, int toPosition);
        /**
         * Called when a row is picked up for dragging, before the default selection handling.
         */
        void moveStarted(RecyclerView.ViewHolder viewHolder);
        /**
         * Called from clearView when the interaction on a row ends. This also happens after a
         * swipe, not only after a drag.
         */
        void moveDone(RecyclerView.ViewHolder viewHolder);
    }
    /**
     * Swipe hooks. swipeAllowed is asked for each row, and the swiped methods get the adapter
     * position once the row has left the screen.
     */
    public interface SwipeActionListener {
        boolean swipeAllowed(RecyclerView.ViewHolder viewHolder);
        void swipedLeft(int position);
        void swipedRight(int position);
    }

    // MARK: - Static var

    private static ImageLoader imageLoader = null;
    /**
     * Created on first use by getDataLoader, from the given context or else the main activity.
     * notifyDataUpdated clears its caches.
     */
    private static DataLoader dataLoader = null;
    /**
     * Set by the first getDatabaseHelper call; the contexts passed in later calls are ignored.
     */
    private static DatabaseHelper dbHelper = null;
    /**
     * Set by setMainActivity. Several helpers use it as a fallback context and skip their work
     * while it is null.
     */
    private static MainActivity mainActivity = null;
    /**
     * Set by updateTopActivity and handed out by getTopActivity; nothing else here reads it.
     */
    private static BaseActivity topActivity = null;

    /**
     * checkMessages asks this fragment to refresh its status text after storing a new server
     * message.
     */
    public static OverviewFragment lastOverviewFragment = null;
    /**
     * Held for the insights screen. setInsightsRecyclerViewAdapter clears the browser callback of
     * each new adapter before storing it.
     */
    private static MyInsightsRecyclerViewAdapter insightsRecyclerViewAdapter = null;

    // MARK: - Private static var

    private static ArrayList<StatusListener> statusListeners = new ArrayList<>();
    /**
     * True while displayStatus is notifying listeners. In that state setSyncStatus skips its
     * immediate display and statusUpdateTimerFired retries after 100 ms, so a listener that sets a
     * status does not re-enter displayStatus.
     */
    private static boolean settingStatus = false;

    /**
     * Non-null while a delayed display is pending. setSyncStatus only displays directly when this
     * is null, which merges updates that arrive within 500 ms into one display.
     */
    private static Timer statusUpdateTimer = null;
    /**
     * Clears the status one minute after the last non-null display. Each time
     * statusUpdateTimerFired shows a status, it cancels and replaces this timer.
     */
    private static Timer hideStatusTimer = null;

    /**
     * Created on first use with the first context passed to getBgsImagesHandler.
     */
    private static BGSImagesHandler bgsImagesHandler;
    /**
     * One shared syncer. getCloudSyncer swaps its context on each call.
     */
    private static BGStatsAppComSyncer cloudSyncer;

    /**
     * When true, getDetailScreenWidth subtracts the drawer margin, and a tap on the navigation
     * header leaves the drawer open.
     */
    private static boolean drawerIsLocked = false;
    /**
     * Starts as the system http.agent value. setMainActivity prefixes the app name and version
     * code.
     */
    private static String userAgent = System.getProperty("http.agent");
    /**
     * Shared formatter. getThousandsFormatter sets its options again on every call, and
     * resetFormatters replaces the instance.
     */
    private static NumberFormat thousandsFormatter = new DecimalFormat();
    /**
     * Shared formatter. getDecimalFormatter sets its fraction digits again on every call, and
     * resetFormatters replaces the instance.
     */
    private static NumberFormat decimalFormatter = new DecimalFormat();
    /**
     * Time of the last notifyDataUpdated call. dataUpdatedAfter compares against it, and null
     * means no update has happened yet.
     */
    private static Date lastDataUpdate = null;

    // MARK: - Public static functions

    public static void addStatusListener(StatusListener listener) {
        // The list allows duplicates, so a listener added twice is notified twice.
        // removeStatusListener removes one entry at a time.
        statusListeners.add(listener);
        // A new listener gets the displayed text right away only while a cloud sync status is set.
        // Otherwise it waits for the next displayStatus call.
        if (AppUtils.currentCloudSyncStatus != null) {
            listener.statusUpdated(AppUtils.displayedStatus);
        }
    }

    /**
     * Shown briefly when a status clears. setMainActivity replaces this English default with the
     * localized string.
     */
    private static String doneString = "Done";
    /**
     * The status that should be shown next. displayStatus compares it with displayedStatus to
     * decide whether listeners need a call.
     */
    private static String currentStatus = null;

    /**
     * Text most recently sent to listeners, null when the status is hidden.
     */
    private static String displayedStatus = null;
    /**
     * Prefixed text of the running cloud sync, or null. setSyncStatus falls back to it when
     * another process clears its status.
     */
    private static String currentCloudSyncStatus = null;
    /**
     * Prefixed text of the running BGG collection sync, or null; used as the second fallback.
     */
    private static String currentCollectionSyncStatus;
    /**
     * Last status set by a process other than the two syncs. displayCloudSyncStatus shows no
     * spinner for this text.
     */
    private static String currentOtherStatus;
    /**
     * Prefix for cloud sync texts; setMainActivity replaces it with a localized prefix plus a
     * space.
     */
    private static String CLOUD_SYNC_PREFIX = "Cloud: ";
    /**
     * Prefix for collection sync texts; setMainActivity replaces it with a localized prefix plus a
     * space.
     */
    private static String COLLECTION_SYNC_PREFIX = "BGG: ";
    /**
     * Localized word for "other", set by setMainActivity.
     */
    private static String otherString = "Other";


    /**
     * Same as the full variant with removeBold false.
     */
    public static View addFilterToBar(Activity activity, ViewGroup filterBar, int iconRes, String text, boolean darker, boolean currentFilter, boolean enabled) {
        return addFilterToBar(activity, filterBar, iconRes, text, darker, currentFilter, enabled, false);
    }
    /**
     * Inflates filter_bar_item into filterBar and sets up the new item. The item is returned so
     * the caller can attach its click handling.
     */
    public static View addFilterToBar(Activity activity, ViewGroup filterBar, int iconRes, String text, boolean darker, boolean currentFilter, boolean enabled, boolean removeBold) {
        // Inflating with a root attaches the item and returns the root, which is why the item is
        // read back as the last child.
        activity.getLayoutInflater().inflate(R.layout.filter_bar_item, filterBar);
        View v = filterBar.getChildAt(filterBar.getChildCount()-1);
        ImageView icon = v.findViewById(R.id.filter_bar_item_icon);
        // An icon resource of 0 clears the icon instead of leaving an old one in place.
        if (iconRes != 0)
            icon.setImageResource(iconRes);
        else
            icon.setImageBitmap(null);
        // Disabled items are dimmed to 60% opacity, both icon and label.
        icon.setAlpha(enabled ? 1f : 0.6f);
        TextView label = v.findViewById(R.id.filter_bar_item_label);
        if (darker)
            label.setTextColor(ContextCompat.getColor(activity,R.color.textColorBlack));
        label.setText(text);
        label.setAlpha(enabled ? 1f : 0.6f);
        // The current filter is bold, or normal when removeBold is set. Any other item is italic,
        // whatever removeBold says.
        label.setTypeface(label.getTypeface(), currentFilter ? (removeBold ? Typeface.NORMAL : Typeface.BOLD) : Typeface.ITALIC);
        ImageView arrow = v.findViewById(R.id.filter_bar_item_arrow);
        // The dropdown arrow only shows for enabled items and is also hidden when removeBold is
        // set.
        arrow.setVisibility(enabled && !removeBold ? View.VISIBLE : View.GONE);
        // A black arrow goes with the darker label and a white arrow with the default label
        // colour.
        arrow.setImageResource(darker ? R.drawable.dropdown_arrow_image_black_auto : R.drawable.dropdown_arrow_image_white);
        v.setEnabled(enabled);
        return v;
    }

    /**
     * Attaches an ItemTouchHelper that adds coloured swipe actions and optional drag-to-reorder to
     * recyclerView, and returns it. maxScale is the fraction of the row width past which a
     * released swipe gives haptic feedback and keeps its background colour.
     */
    public static ItemTouchHelper addSwipeListenerToRecyclerView(Activity activity, RecyclerView recyclerView, float maxScale, int leftSwipeColorRes, int leftSwipeIconRes, int rightSwipeColorRes, int rightSwipeIconRes, SwipeActionListener swipeActionListener, MoveActionsListener moveActionsListener) {
        // One Paint is reused for every frame this helper draws.
        Paint p = new Paint();

        // Only sides that have a colour can be swiped. Both colours 0 disables swiping.
        int validSwipeDirs = (leftSwipeColorRes!=0 ? ItemTouchHelper.LEFT : 0) | (rightSwipeColorRes!=0 ? ItemTouchHelper.RIGHT : 0);
        // Up and down dragging only exists when a move listener is given.
        int validMoveDirs = moveActionsListener!=null ? ItemTouchHelper.DOWN | ItemTouchHelper.UP : 0;

        // SimpleCallback takes the drag directions first and the swipe directions second.
        ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.SimpleCallback(validMoveDirs, validSwipeDirs) {

            // Direction of the current swipe, kept while the row settles so the background is
            // coloured only on that side. It is reset after onSwiped and when a row is released
            // below the threshold.
            Integer currentSwipeDirection = null;

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Swipe can be refused per row, while drag directions stay fixed. Without a
                // swipe listener no row can be swiped.
                boolean swipeAllowed = swipeActionListener != null && swipeActionListener.swipeAllowed(viewHolder);
                // Drag directions are fixed for all rows. Swiping can be refused per row, and
                // without a swipe listener no row can be swiped.
                return makeMovementFlags(validMoveDirs, swipeAllowed ? validSwipeDirs : 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Always returns true, so ItemTouchHelper treats the move as done. The listener
                // must swap the items in its adapter.
                moveActionsListener.move(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getBindingAdapterPosition();
                // Cleared so the next swipe handled by this callback starts without a remembered
                // direction.
                currentSwipeDirection = null;
                // Any direction other than LEFT is reported as a right swipe, which is the only
                // other swipe flag these rows can have.
                if (direction == ItemTouchHelper.LEFT)
                    swipeActionListener.swipedLeft(position);
                else
                    swipeActionListener.swipedRight(position);
            }

            @Override
            public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
                int outOfBoundsAbs = Math.abs(viewSizeOutOfBounds);
                // Speeds up auto-scroll while a row is dragged past the list edge. After half a
                // second with the row under 10 px beyond the edge, or after five seconds at any
                // depth, the scroll step is multiplied by the number of elapsed half seconds.
                // Example: 6 px out for 1200 ms gives 6 × 2 = 12 px, and 40 px out for 6000 ms
                // gives 40 × 12 = 480 px.
                if (outOfBoundsAbs < 10 && msSinceStartScroll > 500 || msSinceStartScroll > 5000)
                    return viewSizeOutOfBounds * (int)(msSinceStartScroll/500);
                return viewSizeOutOfBounds;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Only the start of a drag is forwarded. Swipe and idle states go straight to the
                // default handling.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    moveActionsListener.moveStarted(viewHolder);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Asked each time a long press could start a drag, so the listener can allow it
                // for some moments and not others.
                return moveActionsListener != null && moveActionsListener.moveWithLongPressAllowed();
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // The default cleanup runs first. moveDone is then reported for every finished
                // interaction, swipes included, whenever a move listener exists.
                super.clearView(recyclerView, viewHolder);
                if (moveActionsListener != null)
                    moveActionsListener.moveDone(viewHolder);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipe frames get the coloured background and icon; other action states draw
                // nothing here.
                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) return;
                Bitmap icon;

                // dX of 0 or more means the row moves right, so a row at rest counts as a right
                // swipe.
                int direction = dX>=0 ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
                if (currentSwipeDirection == null)
                    currentSwipeDirection = direction;

                int swipeColorRes = direction == ItemTouchHelper.LEFT ? leftSwipeColorRes : rightSwipeColorRes;
                int swipeColor = swipeColorRes != 0 ? ContextCompat.getColor(activity, swipeColorRes) : Color.TRANSPARENT;
                // After release, a frame whose direction differs from the remembered one gets no
                // colour. This happens when the row animates back across its starting point.
                if (!isCurrentlyActive && !currentSwipeDirection.equals(direction))
                    swipeColor = Color.TRANSPARENT;
                p.setColor(swipeColor);
                View itemView = viewHolder.itemView;
                int viewWidth = itemView.getWidth();
                int viewHeight = itemView.getHeight();
                // The icon is assumed to be 24 dp tall for vertical centring; it is drawn unscaled
                // from that offset.
                int iconHeight = Misc.dpToPixel(24);
                // The colour fills the whole row area, not just the part the moving row has
                // uncovered.
                c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                if (direction == ItemTouchHelper.LEFT) {
                    // The icon is decoded from resources on every frame. A resource that does not
                    // decode to a bitmap gives null, and then no icon is drawn.
                    icon = BitmapFactory.decodeResource(activity.getResources(), leftSwipeIconRes);
                } else {
                    icon = BitmapFactory.decodeResource(activity.getResources(), rightSwipeIconRes);
                }

                // The icon is drawn while the finger is down, or while settling in a direction
                // other than the remembered one. It sits a tenth of the row width from the left
                // edge on both sides.
                if (icon != null && (isCurrentlyActive || currentSwipeDirection != direction))
                    c.drawBitmap(icon, viewWidth/10f, itemView.getTop()+(viewHeight/2f)-(iconHeight/2f), p);

                // Past maxScale × width, for example 0.4 × 1000 px = 400 px, a released row
                // vibrates and its direction is remembered. A release below that point forgets the
                // direction.
                if (Math.abs(dX) > viewWidth*maxScale) {
                    if (!isCurrentlyActive)
                        viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    currentSwipeDirection = direction;
                } else if (!isCurrentlyActive) {
                    currentSwipeDirection = null;
                }

                if (isCurrentlyActive) {
                    // While the finger is down the row moves at most 90% of its width, so part of
                    // it stays visible. After release the full dX is used so the default animation
                    // can finish.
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

    /**
     * Animates from startColor to endColor over 200 ms on a decelerating curve, sending one opaque
     * RGB colour per frame. The alpha of the input colours is ignored during the animation.
     */
    public static void animateColor(int startColor, int endColor, AnimateColorCallback callback) {
        int r1 = Color.red(startColor);
        int g1 = Color.green(startColor);
        int b1 = Color.blue(startColor);

        int r2 = Color.red(endColor);
        int g2 = Color.green(endColor);
        int b2 = Color.blue(endColor);

        ValueAnimator colorAn = ValueAnimator.ofFloat( 0, 1);
        colorAn.setInterpolator(new DecelerateInterpolator());
        // Channels are truncated to int, so a frame near the end can be one short. For example,
        // red 0 → 255 at fraction 0.999 gives 254, which is why the end listener sends endColor
        // itself.
        colorAn.addUpdateListener(animation -> callback.newColor(Color.argb(255,
            (int)(r1 + (r2 - r1)*animation.getAnimatedFraction()),
            (int)(g1 + (g2 - g1)*animation.getAnimatedFraction()),
            (int)(b1 + (b2 - b1)*animation.getAnimatedFraction()))
        ));

        colorAn.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationEnd(Animator animation) {
                // The last call passes endColor unchanged, including its own alpha.
                callback.newColor(endColor);
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });

        colorAn.setDuration(200);
        colorAn.start();
    }
    /**
     * The height argument is multiplied by the display density in the full variant, so it is read
     * as dp.
     */
    public static void animateVisibility(LinearLayout layout, boolean toVisible, int targetHeightPx) {
        animateVisibility(layout, toVisible, targetHeightPx, null, null, null);
    }
    /**
     * Expands or collapses layout by animating its height over 300 ms. It can also scroll a
     * ScrollView along while expanding, and calls callback once at the end.
     */
    public static void animateVisibility(LinearLayout layout, boolean toVisible, int expectedHeight, ScrollView scrollToBottomIfVisible, View targetView, AnimateVisibilityCallback callback) {

        float pixelsInDp = layout.getResources().getDisplayMetrics().density;

        // Only writes a debug log when collapsing and the measured height differs from
        // expectedHeight by more than 1 dp. The animation still starts from the measured height.
        if (!toVisible && (Math.abs(expectedHeight - (layout.getMeasuredHeight()/pixelsInDp)) > 1))
            Log.d("AnimateVisibility", "Expected height "+expectedHeight+" differs from layout height: "+layout.getMeasuredHeight()/pixelsInDp);

        boolean isVisible = layout.getVisibility() == View.VISIBLE;
        // Example at density 3: a hidden layout with expectedHeight 100 animates from 0 to 300 px.
        // A visible layout measuring 240 px that collapses animates from 240 to 0.
        ValueAnimator va = ValueAnimator.ofInt(isVisible ? layout.getMeasuredHeight() : 0, toVisible ? (int)(expectedHeight * pixelsInDp) : 0);
        // Kept so the final WRAP_CONTENT params keep the caller's width.
        int originalWidth = layout.getLayoutParams().width;
        // Scroll offset at the start. Each frame scrolls to this offset plus the current animated
        // height.
        int prevTargetBottom = scrollToBottomIfVisible == null ? 0 : scrollToBottomIfVisible.getScrollY();
        // A hidden layout is set to height 0 before it becomes VISIBLE, so it never shows at full
        // size for one frame.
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

                // Scrolling follows the growth only while expanding. When targetView is given, it
                // also requires that view's top to be more than 30 px below the current scroll
                // position.
                if (scrollToBottomIfVisible != null && toVisible && (targetView == null || targetView.getTop() > scrollToBottomIfVisible.getScrollY() + 30))
                    scrollToBottomIfVisible.setScrollY(prevTargetBottom + (Integer) animation.getAnimatedValue());
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationEnd(Animator animation) {
                // Switching back to WRAP_CONTENT lets the expanded content change size later. The
                // params class must match the parent, so a layout under any other parent type
                // keeps its last animated height.
                if (toVisible) {
                    layout.setVisibility(View.VISIBLE);
                    if (layout.getParent() instanceof LinearLayout)
                        layout.setLayoutParams(new LinearLayout.LayoutParams(originalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (layout.getParent() instanceof RelativeLayout)
                        layout.setLayoutParams(new RelativeLayout.LayoutParams(originalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    // When collapsed the layout is GONE and keeps its animated height of 0.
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
        // A null context gives no articles, so sortableName then strips nothing.
        if (context == null)
            return new String[]{};
        // A comma-separated list from preferences, with a built-in default of common articles in
        // several languages.
        String articlesJoined = AppUtils.getSharedPreferenceString(context, "ArticlesForSorting", "the,a,an,het,een,de,das,ein,der,le,la,il,el,l'");
        // Spaces are removed and typographic apostrophes become plain ones. sortableName makes the
        // same change to names, so an article such as l' still matches.
        articlesJoined = articlesJoined.replace(" ", "");
        articlesJoined = articlesJoined.replace("’", "'");
        String[] result = articlesJoined.split(",");
        // Each article gets a trailing space so only whole words match. With "the ", "The Castle"
        // loses its article but "Theatre" keeps its start.
        for (int n = 0; n < result.length; n++)
            result[n] = result[n] + " ";
        return result;
    }

    /**
     * A single play always goes through the dialog, because deleteWithoutDialogIfPossible is
     * false.
     */
    public static void askAndDeletePlay(Context context, Play play, DeleteDialogResult onDeletionCompleted) {
        askAndDeletePlays(context, Collections.singletonList(play), false, onDeletionCompleted);
    }
    /**
     * Confirms and deletes plays. It counts plays synced to BGG and images stored on the device to
     * build the message. It deletes without asking only when deleteWithoutDialogIfPossible is set
     * and no local images or BGG decision are involved; otherwise it shows a dialog.
     */
    public static void askAndDeletePlays(Context context, List<Play> plays, boolean deleteWithoutDialogIfPossible, DeleteDialogResult onDeletionCompleted) {
        int syncedPlays = 0;
        int playsWithImages = 0;
        int imagesInPlays = 0;
        for (Play play : plays) {
            // A positive BGG id marks a play as synced to BGG.
            if (play.getBggId() != null && play.getBggId() > 0)
                syncedPlays++;
            int localImagesThisPlay = 0;
            // Only images stored on the device count toward the message and the dialog
            // requirement.
            for (String imageName : play.getPlayImages())
                if (Play.isLocalImage(context, imageName))
                    localImagesThisPlay++;
            if (localImagesThisPlay > 0) {
                playsWithImages++;
                imagesInPlays += localImagesThisPlay;
            }
        }

        // The user's standing choice to delete synced plays from BGG without asking.
        boolean deleteFromBggInSync = AppUtils.getSharedPreferenceBool(context, "BggDeletePlaysInSync", false);
        StringBuilder message = new StringBuilder();
        if (plays.size() == 1)
            message.append(context.getString(R.string.are_you_sure_you_want_to_permanently_delete_this_play));
        else
            message.append(context.getString(R.string.are_you_sure_you_want_to_permanently_delete_these_plays));
        message.append(" ").append(context.getString(R.string.this_cannot_be_undone));
        boolean mayDeleteWithoutDialog = true;
        if (imagesInPlays > 0) {
            message.append("\n\n").append(String.format(context.getString(R.string.n_of_these_plays_have_m_locally_stored_images_will_be_deleted), playsWithImages, imagesInPlays));
            // Local images always force the dialog, so this path never deletes photos without one.
            mayDeleteWithoutDialog = false;
        }
        if (syncedPlays > 0) {
            message.append("\n\n");
            if (deleteFromBggInSync)
                message.append(String.format(context.getString(R.string.n_synced_plays_will_be_deleted_from_bgg_as_well), syncedPlays));
            else {
                // Without the standing BGG choice the user has to decide, so the dialog is needed.
                mayDeleteWithoutDialog = false;
                if (syncedPlays == 1 && plays.size() == 1)
                    message.append(context.getString(R.string.this_play_is_synced_to_bgg_do_you_want_to_delete_it_from_bgg_as_well));
                else
                    message.append(String.format(context.getString(R.string.n_of_these_are_synced_to_bgg_do_you_want_to_delete_those_plays_from_bgg_as_well), syncedPlays));
            }
        }

        // Skips the dialog only when the caller allows it and nothing above required confirmation.
        if (deleteWithoutDialogIfPossible && mayDeleteWithoutDialog) {
            deletePlays(context, plays, deleteFromBggInSync, onDeletionCompleted);
            return;
        }

        // Back or an outside tap calls dialogCancelled, and the Cancel button calls
        // deletionCancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(plays.size() == 1 ? context.getString(R.string.alert_deleting_play_title) : String.format(context.getString(R.string.alert_deleting_n_plays_title), plays.size()))
                .setMessage(message)
                .setNeutralButton(R.string.alert_cancel_button, (dialog, id) -> onDeletionCompleted.deletionCancelled())
                .setOnCancelListener (dialog -> onDeletionCompleted.dialogCancelled());
        // Only added to the dialog in the branch below; otherwise the checkbox is never shown.
        CheckBox checkbox = new CheckBox(context);
        if (!deleteFromBggInSync && syncedPlays > 0) {
            checkbox.setText(R.string.alert_always_delete_from_bgg_in_sync_checkbox);
            // Padding around the checkbox is given in px.
            builder.setView(checkbox, 55, 20, 30, 0);
            // Ticking the box stores the standing BGG choice and shows a short explanation before
            // the deletion starts.
            builder.setPositiveButton(AppUtils.warningText(context.getString(R.string.alert_delete_from_bgg_too_button)), (dialogInterface, i) -> {
                // Also delete from BGG is default
                if (checkbox.isChecked()) {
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
            // This replaces the Cancel neutral button set above. With synced plays and no standing
            // choice, the dialog therefore offers only the two delete buttons, and back.
            builder.setNeutralButton(AppUtils.warningText(context.getString(R.string.alert_delete_keep_on_bgg_button)), (dialogInterface, i) -> {
                // Don't delete from BGG
                AppUtils.deletePlays(context, plays, false, onDeletionCompleted);
            });
        } else {
            // bggDelete is true here. deletePlays only contacts BGG for plays with a BGG id, so
            // with no synced plays nothing goes to BGG.
            builder.setPositiveButton(AppUtils.warningText(context.getString(R.string.alert_delete_button)), (dialogInterface, i) -> {
                AppUtils.deletePlays(context, plays, true, onDeletionCompleted);
            });
        }
        builder.create().show();
    }


    /**
     * Currency codes offered where BGG is involved. Arrays.asList gives a fixed-size list on every
     * call.
     */
    public static List<String> bggCurrencies() {
        return Arrays.asList("USD", "EUR", "GBP", "CAD", "AUD", "JPY", "YEN");
    }


    /**
     * Asks the app's server for the latest version, a message text and optionally a BGG API token,
     * and stores the answers in preferences. It runs at most once an hour unless forced. A failure
     * on the main host retries once on the backup host.
     */
    public static void checkMessages(Activity activity, boolean force, boolean useBackup) {

        // The check time is stored only after a successful reply, so a failed check is repeated on
        // the next call.
        final long lastNetworkCheck = AppUtils.getSharedPreferenceLong(activity, "LatestVersionCheck", 0);
        if (!force && lastNetworkCheck != 0) {
            final long timeSinceLastCheck = new Date().getTime() - lastNetworkCheck;
            // One hour in ms: 3,600,000.
            if (timeSinceLastCheck <= 1000 * 60 * 60)
                return;
        }

        JSONObject apiInput = new JSONObject();

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int verCode = pInfo.versionCode;
            String versionString = pInfo.versionName;

            // A random UUID is created once per install and kept in preferences as this device's
            // id.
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
            // Short display name of the default time zone in its standard (non-daylight) form.
            apiInput.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            float pixelsInDp = metrics.density;
            // Screen width in dp, for example 1080 px at density 3 gives 360.
            apiInput.put("screenWidth", (int) (size.x / pixelsInDp));
        } catch (Exception e) {
            // If building the payload fails, the check is skipped without storing a time.
            Log.d("AppUtils", "checkMessages: "+e);
            return;
        }

        // useBackup chooses between the main and backup API hosts.
        final String baseURL = useBackup ? "https://backup-host.example/API/" : "https://api-host.example/API/";
        BGStatsAppComSyncer.postJsonDataToUrl(baseURL+"index3.php?cmd=checkForUpdates", apiInput.toString(), false, new BGStatsAppComSyncer.PostResponseHandler() {

            @Override
            public void result(int statusCode, String reason, String body, JSONObject sendData) {
                // A status of 0 or an empty body means the request did not get through. The
                // failure is recorded in Crashlytics and retried once on the backup host.
                if (statusCode == 0 || body == null) {
                    Log.d("AppUtils", "checkMessage: empty body");
                    FirebaseCrashlytics.getInstance().setCustomKey("appStatusError", reason);
                    FirebaseCrashlytics.getInstance().setCustomKey("appStatusCode", statusCode);
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("CheckAppStatus error"));
                    // useBackup true stops any further retry, so one call makes at most two
                    // requests.
                    if (!useBackup)
                        checkMessages(activity, force, true);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(body);
                    // All four fields are required; a missing one throws and ends in the catch
                    // below.
                    String latestVersion = json.getString("latestVersionName");
                    int latestAPK = json.getInt("latestBuild");
                    String title = json.getString("messageTitle");
                    String text = json.getString("messageText");
                    String hashedBGGAPIToken = null;
                    // The token is optional. Its presence, even as an empty string, decides
                    // whether the stored key changes.
                    if(json.has("token")) {
                        hashedBGGAPIToken = json.optString("token");
                    }

                    // A server-side error entry also starts a backup-host attempt. The fields
                    // already read are still stored afterwards.
                    if(json.has("result")) {
                        JSONObject resultJSON = json.getJSONObject("result");
                        if(resultJSON.has("error")) {
                            String errorMsg = resultJSON.getString("error");
                            Log.d("AppUtils", "checkMessages: query error: "+errorMsg);
                            if (!useBackup)
                                checkMessages(activity, force, true);
                        }
                    }

                    // An empty token clears the stored key. A non-empty token is rearranged by
                    // unHashToken and stored through the encrypted preference setter.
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
                    // Stored last, so the hourly throttle only starts once everything else has
                    // been saved.
                    AppUtils.setSharedPreferenceLong(activity, "LatestVersionCheck", new Date().getTime());
                    // Lets the overview screen show the new message or version hint right away.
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
        // Kept in memory first. The JSON copy in preferences lets getChallengeCalculations restore
        // it after the process restarts.
        challengeCalculationsCache.put(challengeId, calculations);

        try {
            JSONObject calcJson = calculations.toJson();
            // Calculations that produce no JSON are only kept in memory.
            String cachedCalculations = calcJson == null ? null : calcJson.toString();
            MainActivity activity = AppUtils.getMainActivity();
            // Without a main activity nothing is written to preferences; the memory entry is still
            // kept.
            if (cachedCalculations != null && activity != null) {
                AppUtils.setSharedPreferenceString(activity, "ChallengeCalcs-" + challengeId, cachedCalculations);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keyed by challenge id. Entries are added or replaced here but never removed.
     */
    private static HashMap<Long, Challenge.ChallengeCalculations> challengeCalculationsCache = new HashMap<>();
    /**
     * Password characters for the PBE key used by verberg and toon. Changing them makes previously
     * stored encrypted preferences unreadable, and toon then returns an empty string.
     */
    private static final char[] PREF_BASE = "PREF_BASE_PLACEHOLDER".toCharArray();
    public static String debugLastQuery = "";

    /**
     * The name() of each constant is used directly as the HTTP request method.
     */
    private enum JsonHttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Runs background cloud checks when the syncer says sync is due. A missing-games check runs at
     * most every three days and a change check at most every minute. handler only hears about
     * library syncs that were actually started.
     */
    public static void checkSyncStatus(Activity activity, BGStatsAppComSyncer.SyncCompletionHandler handler) {
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(activity);
        if (syncer.shouldDoSync()) {
            long lastMissingGamesCheck = getSharedPreferenceLong(activity, "CloudLastMissingGamesCheck", 0);
            // Three days in ms is 259,200,000, which still fits in an int.
            if (lastMissingGamesCheck == 0 || ((new Date()).getTime() - lastMissingGamesCheck) > 1000 * 60 * 60 * 24 * 3)
                syncer.checkForMissingGamesInCloud(new BGStatsAppComSyncer.SyncNecessaryCallback() {
                    @Override
                    public void result(boolean success, boolean syncNecessary) {
                        if (success) {
                            AppUtils.setSharedPreferenceLong(activity, "CloudLastMissingGamesCheck", (new Date()).getTime());
                            // Only a positive result asks the user; accepting starts a full
                            // resync.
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

            // The change check is skipped entirely while the syncer is stopped for key rotation.
            if (!syncer.stopForKeyRotation()) {
                long lastCheck = getSharedPreferenceLong(activity, "CloudLastCheck", 0);
                // 60-second throttle. The time is stored only on success, so a failed check runs
                // again on the next call.
                if (lastCheck == 0 || ((new Date()).getTime() - lastCheck) > 60 * 1000)
                    syncer.checkIfSyncNecessary(new BGStatsAppComSyncer.SyncNecessaryCallback() {
                        @Override
                        public void result(boolean success, boolean syncNecessary) {
                            if (success) {
                                AppUtils.setSharedPreferenceLong(activity, "CloudLastCheck", (new Date()).getTime());
                            }
                            // Default play tags are created and tags synced after a needed library
                            // sync finishes. Otherwise this happens straight away, even when the
                            // check itself failed.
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
     * Keeps the calendar day in the default time zone and fixes the time to 10:00:00.000. Two
     * dates on the same day become equal, so formatRelativeDate's day count ignores the time of
     * day.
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

    /**
     * Status line for cloud sync: null when sync is off, fixed texts for a missing authorization
     * or subscription, the running sync's text, or the time of the last successful sync plus the
     * last error if any.
     */
    public static String cloudSyncStatusMessage(Activity activity) {
        BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(activity);
        if (!syncer.isSyncEnabled()) {
            return null;
        } else if (!syncer.isAuthorized()) {
            return activity.getString(R.string.cloud_sync_status_not_authorized);
        } else if (syncer.hasSubscription() == 0) {
            // hasSubscription returns an int, and 0 is treated as no subscription.
            return activity.getString(R.string.cloud_sync_status_no_subscription);
        }

        // A running sync takes precedence over history. Its text already carries the cloud prefix
        // added by setSyncStatus.
        if (AppUtils.currentCloudSyncStatus != null)
            return AppUtils.currentCloudSyncStatus == null
                    ? String.format(activity.getString(R.string.cloud_sync_status_currently_syncing))
                    : String.format(activity.getString(R.string.cloud_sync_status_currently_syncing_with_status), AppUtils.currentCloudSyncStatus);

        // Same preferences file that getSharedPreferences uses.
        SharedPreferences prefs = activity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
        long lastSyncTime = prefs.getLong("CloudLastSuccessfulSync", 0);
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // A stored 0 means no sync has ever succeeded.
        String timeString = lastSyncTime == 0 ? activity.getString(R.string.never) : dateFormat.format(new Date(lastSyncTime));
        String lastErrorStatus = AppUtils.getCloudSyncer(activity).getLastErrorStatus();

        return lastErrorStatus == null
                ? String.format(activity.getString(R.string.cloud_sync_status_not_syncing_no_errors), timeString)
                : String.format(activity.getString(R.string.cloud_sync_status_had_error), lastErrorStatus, timeString);
    }

    /**
     * Maps a rating to one of eleven colour resources by bands of about one point. Example: 7.5
     * gives rating7, and 1.995 gives rating2 because it is not below 1.99. 9.99 and above give
     * rating10. A zero rating, or fewer than 30 ratings when exactRating is false, gives rating0.
     */
    public static int colorResForRating(BigDecimal undecRating, boolean exactRating, Integer numRatings) {
        // Compared as a float, so BigDecimal values are rounded to float precision first.
        float rating = undecRating.floatValue();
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

    /**
     * Joins items into comma-separated HTML font tags. Each distinct item gets a colour stored in
     * seenItems, so calls that share the map give the same name the same colour.
     */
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
                // The hue moves 76° per new item from the base hue, mod 360. With base hue h, the
                // second item gets h + 76, the fifth h + 304, and the sixth h + 380 − 360 = h +
                // 20.
                hsv[0] = (startingHue + (increaseBy.floatValue() * seenItems.size())) % 360;
                intCol = Color.HSVToColor(alpha, hsv);
                seenItems.put(item, intCol);
            }
            // An opaque ARGB int prints as eight hex digits; dropping the first two leaves RRGGBB.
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

    /**
     * Raw DEFLATE at level 5 with no zlib header or checksum (nowrap true). uncompressString must
     * use the same setting to read it back.
     */
    public static byte[] compressString(String string) {
        byte[] stringBytes = string.getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater(5, true);
        deflater.setInput(stringBytes);
        deflater.finish();
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Each deflate call fills up to 1 KB of the buffer, until all input marked by finish() has
        // been written out.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            bytesOut.write(buffer, 0, count);
        }
        // end() frees the native zlib memory straight away instead of waiting for garbage
        // collection.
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
     * Reverse of convertFromJsonObject: lists and sets become JSONArray and maps become
     * JSONObject. Other values pass through unchanged for JSONObject.put to accept or reject.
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
            for (Object key: map.keySet()) {
                // Only String and Long keys survive. Long keys become their decimal text, and keys
                // of any other type are silently dropped.
                if (key instanceof String)
                    jsonDict.put((String)key, AppUtils.convertToJsonObject(map.get(key)));
                else if (key instanceof Long)
                    jsonDict.put(key.toString(), AppUtils.convertToJsonObject(map.get(key)));
            }

            return jsonDict;
        }

        return o;
    }

    /**
     * Rebuilds the dot row for a ViewPager: one ImageView per page, the first one marked selected,
     * each jumping to its page when tapped. Keeping the selection in step with swipes is left to
     * the caller, who gets the list back.
     */
    public static ArrayList<ImageView> createPagerDots(final Context context, LinearLayout dotLayout, int numDots, final ViewPager pager) {
        final ArrayList<ImageView> list = new ArrayList<>();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dotLayout.removeAllViews();
        // Margins are in px, not dp.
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
            // A single page keeps its dot for layout but makes it fully transparent.
            if (numDots == 1)
                img.setAlpha(0f);
        }
        return list;
    }

    /**
     * True when notifyDataUpdated ran after date, meaning something built at that time is out of
     * date. A null date always counts as out of date, and before any update nothing does.
     */
    public static boolean dataUpdatedAfter(Date date) {
        if (date == null)
            return true;
        if (AppUtils.lastDataUpdate == null)
            return false;
        return date.before(AppUtils.lastDataUpdate);
    }

    public static int daysBetween(Date first, Date second) {
        // Counts whole 24-hour periods from first to second, truncated toward zero. 47 hours gives
        // 1, and a second date before the first gives a negative count.
        return (int)((second.getTime() - first.getTime()) / (1000 * 60 * 60 * 24));
    }

    public static int deleteJsonDataAtUrl(String url, String postData, boolean catchExceptions) {
        // Sends a DELETE through getOrPostJsonUrl and returns its status code, 0 when no response
        // arrived; the reply body is not kept.
        return AppUtils.getOrPostJsonUrl(url, postData, null, null, JsonHttpMethod.DELETE, null, catchExceptions);
    }

    /**
     * Deletes plays behind a progress dialog. When BGG deletion is wanted for at least one synced
     * play and no BGG user is known, it first looks the user up. It then either runs again or
     * cancels and offers to open the BGG settings.
     */
    private static void deletePlays(final Context context, final List<Play> plays, final boolean bggDelete, final DeleteDialogResult dialogResult) {
        boolean hasBggInfo = false;
        for (Play play: plays)
            if (play.getBggId() != null && play.getBggId() > 0) {
                hasBggInfo = true;
                break;
            }
        // The login lookup is needed only when BGG deletion is requested and some play actually
        // has a BGG id.
        if ((bggDelete && hasBggInfo) && AppUtils.getBggAuthorizer().getLoggedInUser() == null) {
            AppUtils.getBggAuthorizer().getLoggedInUserId(context, new BGGAuthorizer.BGGLoginUserIdResultHandler() {
                @Override
                public void handleResult(String userId, String username, BGGAuthorizer.BGGAuthorizationStatus status) {
                    // With no BGG account, the deletion is reported cancelled before the prompt
                    // appears.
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
                                        // Opens settings at the BGG section through the argShowBgg
                                        // flag. The activity is started from the main activity,
                                        // not from the dialog's context.
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.alert_cancel_button, null).create().show();
                    } else {
                        // With a user id found, the same call runs again with unchanged arguments.
                        deletePlays(context, plays, bggDelete, dialogResult);
                    }
                }
            });
        } else {
            // A one-element array lets the dialog's click handler set a flag that the progress
            // handler reads.
            final boolean[] stopDeleting = new boolean[]{false};
            final AlertDialog dialog = (new AlertDialog.Builder(context))
                    .setTitle(R.string.alert_deleting_plays_title)
                    .setMessage(String.format(context.getString(R.string.alert_deleting_plays_progress_text), plays.size(), 0))
                    .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int value) {
                            // Only sets the flag. The button's default dismiss closes the dialog,
                            // and deletion stops at the next progress update.
                            stopDeleting[0] = true;
                        }
                    }).create();
            dialog.show();

            final int numPlays = plays.size();
            // A copy is passed because doDeletePlays removes items from the list it receives.
            AppUtils.doDeletePlays(context, new ArrayList<>(plays), bggDelete, new ArrayList<Play>(), new DeletePlaysHandler() {
                @Override
                public boolean update(boolean finished, int remaining, boolean cancelled) {
                    // Percentage of plays already deleted
                    int progress = numPlays == 0 ? 100 : ((numPlays - remaining) * 100 / numPlays);
                    if (finished) {
                        dialog.dismiss();
                        if (dialogResult != null) {
                            // The third update argument is true when some plays failed on BGG. It
                            // is read here as cancellation, so such a run ends with
                            // deletionCancelled.
                            if (cancelled)
                                dialogResult.deletionCancelled();
                            else
                                dialogResult.objectDeleted();
                        }
                    } else {
                        dialog.setMessage(String.format(context.getString(R.string.alert_deleting_plays_progress_text), numPlays, progress));
                    }

                    // A stop request is reported on the update that returns true; doDeletePlays
                    // then stops without a final update.
                    if (stopDeleting[0] && !finished && dialogResult != null)
                        dialogResult.deletionCancelled();
                    return stopDeleting[0];
                }
            });
        }
    }

    /**
     * The third argument is true on the final update when some plays could not be deleted because
     * of BGG.
     */
    public interface DeletePlaysHandler {
        /**
         * Return true to stop deleting. remaining counts plays not yet processed.
         */
        // send true if completely finished
        // send false for incremental updates on the way
        boolean update(boolean done, int playsLeft, boolean bggError);
    }

    public static String deobfuscate(String input) {
        if (input == null)
            return null;

        // Remove the first character, which is no part of the base64 string
        String withoutVersion = input.length() > 0 ? input.substring(1) : input;
        byte[] data = Base64.decode(withoutVersion, Base64.DEFAULT);
        String obfuscated = new String(data, StandardCharsets.UTF_8);
        // Punctuation is restored before the tokens. A token for one of these substitute
        // characters therefore comes back as that character and is not turned into punctuation.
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
        // Tokens look like π12ø. The closing ø keeps π1ø from matching inside π12ø.
        for (int i = words.size(); i >= 1; --i)
            deobfuscated = deobfuscated.replace("\u03c0" + i + "\u00f8", words.get(i - 1));

        return deobfuscated.trim();
    }

    /**
     * Shows a one-button alert and returns it. With a null buttonTitle there is no button and the
     * dialog cannot be cancelled by back or an outside tap, so the caller must dismiss the
     * returned dialog. Any exception, such as from a finishing activity, is printed, and a null or
     * unshown dialog is returned.
     */
    public static AlertDialog displayAlert(final Context context, String title, String message, String buttonTitle, final DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog output = null;
        try {
            output = (new AlertDialog.Builder(context))
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonTitle, null).create();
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

    /**
     * Shows a status in a label and spinner on the activity's main thread. null fades the label
     * out; a text is set and fades in from hidden. The spinner shows for any non-null status
     * except the plain "other" status, which shows text only.
     */
    public static void displayCloudSyncStatus(Activity activity, final ProgressBar progressBar, final TextView statusLabel, final String newStatus) {
        try {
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
                            // Fades in only from fully transparent; a label that is partly visible
                            // keeps its current alpha.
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

    /**
     * Shows a dialog with up to 25 buttons from a fixed layout, stacked as that layout places
     * them. Button i is used only when both arrays have an entry i; the rest are hidden. Returns
     * null without showing anything when the activity is null or finishing.
     */
    public static AlertDialog displayMultiButtonAlert(final Activity activity, final String title, String message, final String[] buttonTitles, final View.OnClickListener[] clickListeners, final boolean showCancelButton, final String cancelButtonTitle, DialogInterface.OnDismissListener onDismissListener) {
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
        // setCustomTitle replaces the plain title set just before it.
        final AlertDialog.Builder builder = (new AlertDialog.Builder(activity))
                .setTitle(title).setCustomTitle(titleView).setView(layout).setMessage(message);

        // The cancel button is a positive button with no action. The dialog is cancelable by back
        // only when this button is shown.
        if (showCancelButton)
            builder.setPositiveButton(cancelButtonTitle == null ? activity.getString(R.string.alert_cancel_button) : cancelButtonTitle, null);

        final AlertDialog alertDialog = builder.create();

        for (int i = 0; i < 25; ++i) {
            // Example: 3 titles and 2 listeners show buttons 1 and 2. Entries beyond 25 are
            // ignored.
            if (buttonTitles.length >= i + 1 && clickListeners.length >= i + 1) {
                btns[i].setVisibility(View.VISIBLE);
                btns[i].setText(buttonTitles[i]);
                final int index = i;
                btns[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A button with a null listener still closes the dialog.
                        if (clickListeners[index] != null)
                            clickListeners[index].onClick(view);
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

    /**
     * Draws a QR code for the room code's link into imageView at desiredSize px, or at the view's
     * current width when no size is given. Nothing happens while the view has no width and no size
     * is passed.
     */
    public static void displayQR(ImageView imageView, String roomCode, Integer desiredSize) {
        if (roomCode != null && imageView != null && (desiredSize != null || imageView.getWidth() != 0)) {
            int dim = desiredSize == null ? imageView.getWidth() : desiredSize;
            String text = "https://app.tracker.example/qr/" + roomCode;
            HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // No quiet-zone margin around the code.
            hints.put(EncodeHintType.MARGIN, 0);
            try {
                com.google.zxing.Writer writer = new QRCodeWriter();
                BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, dim, dim, hints);
                // RGB_565 has no alpha. Every pixel is set one by one, which is dim × dim setPixel
                // calls.
                Bitmap output = Bitmap.createBitmap(dim, dim, Bitmap.Config.RGB_565);
                for (int i = 0; i < dim; ++i)
                    for (int j = 0; j < dim; ++j)
                        output.setPixel(i, j, matrix.get(i,j) ? Color.BLACK : Color.WHITE);
                imageView.setImageBitmap(output);
            } catch (Exception e) {
                Log.d("AppUtils", "DisplayQR: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Fills a rating hexagon view. A null or zero rating hides the view unless showEmpty is set,
     * in which case it shows a plus (showAddRating) or a dash. Other ratings show their rounded
     * number on the band's hexagon. For the user's own rating (mine) it adds the personal overlay,
     * coloured text and optionally a tinted arrow; other ratings get white text and the BGG badge.
     */
    public static void displayRating(Context c, View view, BigDecimal myRating, boolean mine, boolean showEmpty, Integer ratingOption, boolean showAddRating, boolean showArrow) {
        View viewBackground = view.findViewById(R.id.background);
        View viewPersonalRatingBack = view.findViewById(R.id.personalRatingBack);
        // Reset on each call because a recycled view may have been set to 0.5 further down.
        viewPersonalRatingBack.setAlpha(0.15f);
        View viewPersonalRatingFront = view.findViewById(R.id.personalRatingFront);
        ImageView viewArrow = (ImageView) view.findViewById(R.id.dropdownArrow);

        // The hexagon goes on the child with id background when the layout has one, otherwise on
        // the view itself.
        View viewToApplyBackgroundTo = (viewBackground != null ? viewBackground : view);

        TextView ratingHex = (TextView) view.findViewById(R.id.ratingHex);

        View bggHex = view.findViewById(R.id.ratingHexBgg);

        if (viewArrow != null) {
            viewArrow.setVisibility(View.GONE);
        }

        if (myRating == null || myRating.floatValue() == 0F) {
            if (!showEmpty) {
                view.setVisibility(View.GONE);
                return;
            }
            else {
                viewPersonalRatingBack.setVisibility(View.GONE);
                viewPersonalRatingFront.setVisibility(View.GONE);
                bggHex.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                if (showAddRating) {
                    // show plus
                    viewToApplyBackgroundTo.setBackgroundResource(R.drawable.rating_hex_plus);
                    ratingHex.setVisibility(View.GONE);
                }
                else {
                    // show hyphen
                    viewPersonalRatingBack.setVisibility(mine ? View.VISIBLE : View.INVISIBLE);
                    viewPersonalRatingFront.setVisibility(mine ? View.VISIBLE : View.INVISIBLE);
                    ratingHex.setVisibility(View.VISIBLE);
                    ratingHex.setText("–");
                    ratingHex.setTextColor(mine ? ContextCompat.getColor(c, R.color.rating0) : Color.WHITE);

                    int resId = mine ? R.drawable.rating_hex_0_mine : R.drawable.rating_hex_0;

                    viewToApplyBackgroundTo.setBackgroundResource(resId);
                    viewPersonalRatingBack.setBackgroundResource(resId);
                    if (mine) {
                        viewPersonalRatingBack.setAlpha(0.5f);
                    }
                }
            }
        }
        else {
            view.setVisibility(View.VISIBLE);
            ratingHex.setVisibility(View.VISIBLE);
            bggHex.setVisibility(mine ? View.GONE : View.VISIBLE);

            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setRoundingMode(RoundingMode.HALF_UP);
            String n;
            // A rating between 0 and 1, such as 0.5, has intValue 0 and shows no number.
            if (myRating.intValue() == 0) {
                n = "";
            }
            else if (myRating.floatValue() >= 9.95f) {
                // Example: 9.96 shows "10" instead of a rounded decimal.
                n = "10";
            }
            else {
                // Whole ratings drop the decimal, so 8.0 shows "8". Others keep one digit rounded
                // HALF_UP in the default locale, so 7.25 shows "7.3" or "7,3".
                if (myRating.floatValue() % 1 == 0) {
                    nf.setMaximumFractionDigits(0);
                }
                else {
                    nf.setMaximumFractionDigits(1);
                }
                n = nf.format(myRating);
            }
            ratingHex.setText(n);

            // Text colour applies only to the user's own rating. mine doubles as exactRating,
            // which skips the rating-count check for own ratings.
            int colorRes = (mine ? AppUtils.colorResForRating(myRating, mine, ratingOption) : 0);
            // mine is passed as the ignore flag. Other ratings with fewer than 30 votes
            // (ratingOption) therefore get the neutral hexagon.
            int resId = AppUtils.hexResForRating(myRating, mine, ratingOption);

            viewToApplyBackgroundTo.setBackgroundResource(resId);

            if (viewPersonalRatingBack != null) {
                viewPersonalRatingBack.setBackgroundResource(resId);
                viewPersonalRatingBack.setVisibility(View.VISIBLE);
            }

            if (viewPersonalRatingFront != null) {
                viewPersonalRatingFront.setVisibility(mine ? View.VISIBLE : View.INVISIBLE);
            }

            ratingHex.setTextColor(mine ? ContextCompat.getColor(c, colorRes) : Color.WHITE);

            if (viewArrow != null) {
                if (mine && showArrow) {
                    viewArrow.setVisibility(View.VISIBLE);
                    Drawable arrow = ContextCompat.getDrawable(c, R.drawable.dropdown_arrow_image_white);
                    arrow.setTint(ContextCompat.getColor(c, colorRes));
                    viewArrow.setImageDrawable(arrow);
                }
                else {
                    viewArrow.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Sends currentStatus to all listeners when it differs from displayedStatus. When the status
     * becomes null, the done text is shown first and the timer is started; on a later call, with
     * the done text showing, the status clears to null.
     */
    private static void displayStatus() {
        if (!((displayedStatus == null && currentStatus == null) || (displayedStatus != null && displayedStatus.equals(currentStatus)))) { // different
            // Set during notification so that a listener calling setSyncStatus does not start a
            // nested display.
            settingStatus = true;
            if (currentStatus == null && !doneString.equals(displayedStatus)) { // set it to done
                displayedStatus = doneString;
                if (statusUpdateTimer == null) {
                    scheduleStatusUpdateTimer(500); // after a delay, we will set it to null
                }
            }
            else { // display immediately
                displayedStatus = (currentStatus == null ? null : new String(currentStatus));
            }

            for (StatusListener sl : statusListeners) {
                sl.statusUpdated(displayedStatus);
            }
            settingStatus = false;
        }
    }

    /**
     * Deletes one play for doDeletePlays. A local delete reports (true, false). A BGG play is
     * deleted on BGG first; then its BGG id is cleared and saved, and the method calls itself to
     * delete locally. A BGG failure reports (false, true) and leaves the play in place.
     */
    private static void doDeleteOnePlay(final Context c, final Play play, boolean deleteFromBGG, final DeleteOnePlayHandler handler) {
        Integer bggId = play.getBggId();
        if (!deleteFromBGG || bggId == null || bggId <= 0) {
            // play is not on BGG, so delete immediately from DB
            // check if there are photos
            for (String localUrl : play.getPlayImages()) {
                // Photos stored on the device are removed through the shared ImageLoader before
                // the database row.
                if (Play.isLocalImage(c, localUrl)) {
                    ImageLoader loader = AppUtils.getImageLoader(c);
                    loader.deleteLocalImage(localUrl);
                }
            }

            play.deleteFromDatabase(c, null);
            handler.completion(true, false);
            return;
        }

        BGGPlaySyncActor syncer = new BGGPlaySyncActor();

        boolean syncingToBGG = syncer.deletePlayFromBgg(c, play, new BGGPlaySyncActor.BggSyncCompletionHandler() {
            @Override
            public void bggSyncStatusUpdate(Play syncedPlay, boolean started, boolean success) {
                if (success) {
                    // successful delete from website
                    play.setBggId(0); // play is not saved online anymore as we successfully deleted it
                    play.saveToDatabase(c); // need to save here to remove the bggId
                    // deleteFromBGG is false on this call, so it takes the local branch above.
                    AppUtils.doDeleteOnePlay(c, play, false, handler);
                }
                else {
                    handler.completion(false, true);
                }
            }
        });

        // false means the BGG request could not be started, which is reported as a BGG error.
        if (!syncingToBGG) {
            handler.completion(false, true);
        }
    }

    /**
     * Single-play variant that reports to a DeleteDialogResult and shows its own alerts. A local
     * delete also pushes deletions to the cloud when sync is due. A BGG failure, or a BGG request
     * that cannot start, shows a failure alert and reports deletionCancelled.
     */
    private static void doDeletePlay(final Context c, final Play play, boolean deleteFromBGG, final DeleteDialogResult dialogResult) {
        Integer bggId = play.getBggId();
        if (!deleteFromBGG || bggId == null || bggId <= 0) {
            // play is not on BGG, so delete immediately from DB
            boolean savedSuccessfully = play.deleteFromDatabase(c, null) != null;
            if (savedSuccessfully) {
                if (AppUtils.getCloudSyncer(c).shouldDoSync()) {
                    AppUtils.getCloudSyncer(c).syncDeletedObjectsWithCloud(null);
                }
                dialogResult.objectDeleted();
            }
            else {
                new AlertDialog.Builder(c)
                        .setTitle(R.string.alert_delete_title)
                        .setMessage(R.string.alert_could_not_save_text)
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create().show();
                dialogResult.deletionCancelled();
            }
            return;
        }
        BGGPlaySyncActor syncer = new BGGPlaySyncActor();
        boolean syncSucceeded = syncer.deletePlayFromBgg(c, bggId.intValue(), new BGGPlaySyncActor.BggSyncCompletionHandler() {
            @Override
            public void bggSyncStatusUpdate(Play syncedPlay, boolean started, boolean success) {
                if (success) {
                    // successful delete from website
                    play.setBggId(0); // play is not saved online anymore as we successfully deleted it
                    // need to save here to remove the bggId
                    play.saveToDatabase(c);
                    // delete now that we deleted it from bgg
                    AppUtils.doDeletePlay(c, play, false, dialogResult);
                }
                else {
                    new AlertDialog.Builder(c)
                            .setTitle(R.string.alert_delete_bgg_failed_title)
                            .setMessage(R.string.alert_delete_bgg_failed_text)
                            .setPositiveButton(R.string.alert_cancel_button, null)
                            .create().show();
                    dialogResult.deletionCancelled();
                }
            }
        });

        if (!syncSucceeded) {
            new AlertDialog.Builder(c)
                    .setTitle(R.string.alert_delete_bgg_failed_title)
                    .setMessage(R.string.alert_delete_bgg_failed_credentials_text)
                    .setPositiveButton(R.string.alert_cancel_button, null)
                    .create().show();
            dialogResult.deletionCancelled();
        }
        // else asynchronously deleted from the website and updated it in the db
    }

    /**
     * Deletes plays one at a time from the front of plays, emptying the list, and continues from
     * each completion callback. After each play except the last it calls update(false, remaining,
     * false) and stops if that returns true. After the last it calls update(true, 0,
     * anyBggErrors), pushes deletions to the cloud when due, and reports BGG failures in an alert.
     */
    public static void doDeletePlays(final Context c, final ArrayList<Play> plays, final boolean deleteFromBGG, final List<Play> playsWithBGGError, final DeletePlaysHandler handler) {
        // An empty list reports completion at once, without a cloud sync or alert.
        if (plays.size() == 0) {
            // done
            handler.update(true, 0, false);
            return;
        }

        final Play playToDelete = plays.remove(0);
        doDeleteOnePlay(c, playToDelete, deleteFromBGG, new DeleteOnePlayHandler() {
            @Override
            public void completion(boolean deleteSuccess, boolean bggError) {
                if (bggError) {
                    // Plays that failed on BGG remain in the database.
                    playsWithBGGError.add(playToDelete); // add to the list that failed to sync with BGG for later
                }

                if (plays.size() == 0) {
                    // done
                    handler.update(true, 0, playsWithBGGError.size() > 0);
                    BGStatsAppComSyncer syncer = getCloudSyncer(c);
                    if (syncer.shouldDoSync()) {
                        syncer.syncDeletedObjectsWithCloud(null);
                    }

                    if (playsWithBGGError.size() > 0) {
                        displayAlert(c, c.getString(R.string.alert_not_all_plays_deleted_title), String.format(c.getString(R.string.alert_not_all_plays_deleted_because_of_bgg_text), playsWithBGGError.size()),
                                c.getString(R.string.alert_OK), null);
                    }
                    return;
                }

                // Example: with 5 plays, the first completion calls update(false, 4, false). A
                // true answer stops here and leaves the other 4 in the list.
                if (handler.update(false, plays.size(), false))
                    return;

                doDeletePlays(c, plays, deleteFromBGG, playsWithBGGError, handler);
            }
        });
    }

    /*
     * Draws the correct progressbar for this challenge.
     */
    public static void drawProgressBar(final Context c, final View progress, final View progressBar, final View timeMarker, final float multiplierForDpToPx, final float percentage, final boolean animate, final boolean enabled, final float timePercentage, final Long gameId, final MyChallengeOverviewRecyclerViewAdapter.ChallengeGameViewHolder holderCheck) {
        int maxWidth = progress.getWidth();
        int padding;

        // when 0, it cannot be retrieved yet, so make a listener for when it is rendered in layout
        if (maxWidth == 0) {
            ViewTreeObserver vto = progress.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // check if the viewholder is still displaying the intended data
                    ViewTreeObserver obs = progress.getViewTreeObserver();
                    // Removed first so this retry runs only once.
                    obs.removeOnGlobalLayoutListener(this);

                    if (holderCheck != null && gameId != null) {
                        if (!gameId.equals(holderCheck.gameId)) {
                            return;
                        }
                    }

                    // The retry passes null for gameId and holderCheck, so its animation no longer
                    // checks the holder.
                    drawProgressBar(c, progress, progressBar, timeMarker, multiplierForDpToPx, percentage, animate, enabled, timePercentage, null, null);
                }
            });
            return;
        }

        // maxWidth is corresponding to 100%
        // we assume the progress bar and fill each have 7 dp padding at the left and right
        // get 7 dp as padding
        padding = (int) (7F * 2F * multiplierForDpToPx);

        // correct for the paddings
        maxWidth -= padding;

        // Example: a 300 px track at density 2 loses (int)(7 × 2 × 2) = 28 px of padding, so 272
        // px is 100%, and 50% gives a fill width of 136 px.
        final int width;
        // 100% or more fills the whole view including both paddings and switches to the filled
        // drawable.
        if (percentage >= 100F) {
            progressBar.setBackgroundResource(R.drawable.progress_bar_filled);
            // full width of the view, without correcting for the paddings
            width = maxWidth + padding;
        }
        else {
            width = (int) (maxWidth * percentage / 100F);
            progressBar.setBackgroundResource(R.drawable.progress_bar_fill);
        }
        if (enabled) {
            progress.setBackgroundResource(R.drawable.progress_bar_empty);
        }
        else {
            progress.setBackgroundResource(R.drawable.progress_bar_inactive);
        }

        // When the target width equals the bar's current width, nothing is redrawn and the time
        // marker is not moved either.
        if (width == progressBar.getWidth()) { // no changes, don't update
            return;
        }

        if (timeMarker != null) {
            if (timePercentage > 0F) {
                timeMarker.setVisibility(View.VISIBLE);

                // Marker x = left padding + its share of the inner width, moved back 1 dp. At
                // density 2, with 272 px inner width and 25%, that is 14 + 68 − 2 = 80 px.
                float exactMargin = (7F * multiplierForDpToPx) + (maxWidth * timePercentage / 100F);
                float margin = (int) exactMargin - (1F * multiplierForDpToPx);

                timeMarker.setX(margin);
                // The marker turns red when the time share is ahead of the progress share.
                int color = timePercentage > percentage ? R.color.progresstimeRed : R.color.progresstime;
                timeMarker.setBackgroundColor(ContextCompat.getColor(c, color));
            }
            else {
                timeMarker.setVisibility(View.GONE);
            }
        }

        if (!animate) {
            ViewGroup.LayoutParams params = progressBar.getLayoutParams();
            // The fill width includes the 7 dp left padding plus the computed width.
            params.width = (int) (7F * multiplierForDpToPx + width);
            progressBar.setLayoutParams(params);
            return;
        }

        // Each frame grows the fill from 7 dp to its target by interpolatedTime. Frames for a
        // holder that now shows another game are skipped.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // check if the viewholder is still displaying the intended data
                if (holderCheck != null && gameId != null) {
                    if (!gameId.equals(holderCheck.gameId)) {
                        return;
                    }
                }

                ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                params.width = (int) (7F * multiplierForDpToPx + width * interpolatedTime);
                progressBar.setLayoutParams(params);
            }
        };

        a.setDuration(800);
        progressBar.startAnimation(a);
    }

    /**
     * Adds a small view per tag to toView, with leftMargin before the first tag and 3 dp between
     * the rest. With more than one tag, just before the next draw it removes the tags that reach
     * the right edge and adds an italic "n more" label.
     */
    public static void drawTagsInView(Activity activity, List<Tag> tags, int leftMargin, LinearLayout toView, float multiplierForDpToPx) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final List<View> tagViews = new ArrayList<View>();

        for (int i = 0; i < tags.size(); i++) {
            int margin = (i == 0 ? leftMargin : 3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and multiplied by multiplierForDpToPx; the 1.5 dp top margin
            // is truncated to whole px.
            params.setMargins((int) (margin * multiplierForDpToPx), (int) (multiplierForDpToPx * 1.5), 0, 0);

            Tag tag = tags.get(i);
            inflater.inflate(R.layout.tag_view_small, toView);
            View v = toView.getChildAt(toView.getChildCount() - 1);
            tagViews.add(v);
            v.setLayoutParams(params);
            TextView label = (TextView) v.findViewById(R.id.filterBarItemLabel);
            label.setText(tag.getDisplayName());
        }

        if (tags.size() > 1) {
            final LinearLayout view = toView;
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int i;
                    View v;
                    HashSet<View> removeViews = new HashSet<>();
                    for (i = 0; i < tagViews.size(); i++) {
                        v = tagViews.get(i);
                        // A tag whose right edge reaches the row's width is removed. If less than
                        // 30 dp of it would show, the tag before it is removed too, making room
                        // for the "more" label.
                        if (v.getRight() >= view.getWidth()) {
                            removeViews.add(v);

                            // if less than 30dp is showing, we want to also remove the previous tag
                            if (view.getWidth() - v.getLeft() < multiplierForDpToPx * 30F && i > 0) {
                                removeViews.add(tagViews.get(i - 1));
                            }
                        }
                    }

                    // Removed before the children change so this check runs only once.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);

                    // The number of removed tags is the number shown: 3 removed tags show the
                    // n_more text formatted with 3.
                    int moreTagsCount = removeViews.size();
                    for (View toRemove : removeViews) {
                        view.removeView(toRemove);
                    }

                    if (moreTagsCount > 0) {
                        TextView more = new TextView(activity);
                        more.setText(String.format(activity.getString(R.string.n_more), moreTagsCount));

                        more.setTextSize(10F);
                        more.setTypeface(null, Typeface.ITALIC);
                        more.setSingleLine();
                        more.setEllipsize(TextUtils.TruncateAt.END);
                        more.setTextColor(activity.getResources().getColor(R.color.tagText));
                        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        moreParams.setMargins((int) (6F * multiplierForDpToPx), (int) (2F * multiplierForDpToPx), 0, 0);
                        view.addView(more, moreParams);
                    }

                    // Returning true lets the current draw go ahead with the trimmed row.
                    return true;
                }
            });
        }
    }

    /**
     * Count texts use the generic n_selected string.
     */
    public static String filterName(Context c, ArrayList<Long> filterIds, int noFilterTextRes, Class model) {
        return filterName(c, filterIds, noFilterTextRes, 0, model);
    }

    /**
     * Label for a filter on ids. No ids give the no-filter text. A single Game, Player or Location
     * id that loads gives the object's name. Otherwise a count is shown: 3 ids give n_selected, or
     * morePropertiesTextRes, formatted with 3.
     */
    public static String filterName(Context c, ArrayList<Long> filterIds, int noFilterTextRes, int morePropertiesTextRes, Class model) {
        if (filterIds == null || filterIds.size() == 0) {
            return c.getString(noFilterTextRes);
        }
        else if (filterIds.size() == 1) {
            // single item on filter, so we retrieve it to get the name
            DataClass object = null;
            if (model == Game.class) {
                object = Game.getInstance(c, filterIds.get(0));
            }
            else if (model == Player.class) {
                object = Player.getInstance(c, filterIds.get(0));
            }
            else if (model == Location.class) {
                object = Location.getInstance(c, filterIds.get(0));
            }

            // A single id whose object does not load, or whose class is not one of the three,
            // falls through to the count text with 1.
            if (object != null) {
                return object.getName();
            }
        }

        if (morePropertiesTextRes == 0) {
            return String.format(c.getString(R.string.n_selected), filterIds.size());
        }
        return String.format(c.getString(morePropertiesTextRes), filterIds.size());
    }

    /**
     * Same as filterName but with uuids, except that the count text always comes from
     * morePropertiesTextRes.
     */
    public static String filterNameByUuid(Context c, List<String> filterUuids, int noFilterTextRes, int morePropertiesTextRes, Class model) {
        if (filterUuids == null || filterUuids.size() == 0) {
            return c.getString(noFilterTextRes);
        }
        else if (filterUuids.size() == 1) {
            // single item on filter, so we retrieve it to get the name
            DataClass object = null;
            if (model == Game.class) {
                object = Game.getInstance(c, filterUuids.get(0));
            }
            else if (model == Player.class) {
                object = Player.getInstance(c, filterUuids.get(0));
            }
            else if (model == Location.class) {
                object = Location.getInstance(c, filterUuids.get(0));
            }

            if (object != null) {
                return object.getName();
            }
        }

        return String.format(c.getString(morePropertiesTextRes), filterUuids.size());
    }

    /**
     * doUpdate false means the thumbnail itself could not be reached. true with a null url means
     * no bigger image was found.
     */
    public interface findImageResult {
        void foundBetterImage(boolean doUpdate, String imageUrl);
    }

    /**
     * Region averaged by getAverageColor: a quadrant, a patch one eighth of the size inset from a
     * corner, or the whole image.
     */
    public enum AverageColorPart {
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

    // executes the async task to find a better image url based on the thumbnail url
    public static void findBetterImageForBGGThumb(String thumbnailUrl, final findImageResult handler) {
        // The last four characters are taken as the extension, such as ".jpg"; shorter URLs are
        // rejected at once.
        if (thumbnailUrl.length() < 4) {
            // unable to parse
            handler.foundBetterImage(false, null);
            return;
        }

        String[] urls = new String[3];
        urls[0] = thumbnailUrl; // used to check if the thumbnail exists
        // Example: a URL ending in pic123_t.jpg gives extension ".jpg" and a base ending in
        // pic123_t.
        urls[1] = thumbnailUrl.substring(thumbnailUrl.length() - 4); // extension
        urls[2] = thumbnailUrl.substring(0, thumbnailUrl.length() - 4); // base without extension

        AsyncTask<String, Float, String> task = new AsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... param) {
                String fullUrl = param[0];
                String urlExtension = param[1];
                String urlBase = param[2];

                // HEAD requests run on AsyncTask's background thread.
                boolean exists = httpFileExists(fullUrl);

                // now we try to find a bigger image
                String imageUrl = null;

                if (!exists) {
                    // This marks the task as cancelled but does not leave the method. The checks
                    // below still run, and AsyncTask then calls onCancelled instead of
                    // onPostExecute.
                    this.cancel(true);
                }

                // Only a base ending in _t is treated as a thumbnail. _t is first swapped for _md,
                // then dropped entirely; the first URL that answers 200 is returned.
                if (urlBase.endsWith("_t")) {
                    imageUrl = urlBase.substring(0, urlBase.length() - 2) + "_md" + urlExtension;
                    exists = httpFileExists(imageUrl);
                    if (exists) {
                        Log.d("BGStats", "Setting imageUrl to Medium based on thumbnailUrl");
                        return imageUrl;
                    }

                    // try if original exists
                    imageUrl = urlBase.substring(0, urlBase.length() - 2) + urlExtension;
                    exists = httpFileExists(imageUrl);
                    if (exists) {
                        Log.d("BGStats", "Setting imageUrl to Original based on thumbnailUrl");
                        return imageUrl;
                    }

                    Log.d("BGStats", "Checked for bigger image than thumbnailUrl url but nothing found.");
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                // thumbnail doesn't exist
                handler.foundBetterImage(false, null);
            }

            @Override
            protected void onPostExecute(String result) {
                // Also called with null, and doUpdate true, when no bigger image was found.
                handler.foundBetterImage(true, result);
            }
        };

        // Runs on AsyncTask's default serial executor, so these tasks run one after another.
        task.execute(urls);
    }

    /**
     * Date text relative to today by calendar day. Future dates say "soon"; today, yesterday, and
     * 2 or 3 days ago get words, with an optional short weekday such as "today (Mon)". Older dates
     * use format without the weekday, and null gives "never".
     */
    public static String formatRelativeDate(Context c, Date date, DateFormat format, boolean showDayOfWeek) {
        if (date == null) {
            return c.getString(R.string.never);
        }
        Date today = new Date();
        int daysBetween = daysBetween(AppUtils.cleanDate(date), AppUtils.cleanDate(today));
        String txt;
        // The count compares the two dates as cleaned by cleanDate, so the time of day does not
        // matter.
        if (daysBetween < 0) {
            txt = c.getString(R.string.date_string_soon);
        }
        else if (daysBetween == 0) {
            txt = c.getString(R.string.date_string_today);
        }
        else if (daysBetween == 1) {
            txt = c.getString(R.string.date_string_yesterday);
        }
        else if (daysBetween == 2) {
            txt = c.getString(R.string.date_string_2_days_ago);
        }
        else if (daysBetween == 3) {
            txt = c.getString(R.string.date_string_3_days_ago);
        }
        else {
            return format.format(date);
        }

        if (showDayOfWeek) {

            SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());

            txt += String.format(" (%s)", sdf.format(date));
        }

        return txt;
    }

    public static String formatRelativeDate(Context c, Date date, boolean showDayOfWeek) {
        return formatRelativeDate(c, date, DateFormat.getDateInstance(DateFormat.MEDIUM), showDayOfWeek);
    }

    /**
     * Minutes as h:mm: 125 gives "2:05" and 59 gives "0:59". null or 0 gives a dash placeholder.
     */
    public static String formatTimeInterval(Integer interval) {
        if (interval == null || interval == 0) {
            return "–:––";
        }

        int hours;
        int minutes;
        hours = interval / 60;
        minutes = interval % 60;

        String time = hours + ":";

        String minutesString = minutes < 10 ? "0" : "";
        minutesString += minutes;

        time += minutesString;

        return time;
    }

    /**
     * Minutes as a short duration with localized unit letters, prefixed with ≈ when approximate.
     * Without intelligentCutoffs, 150 gives hours 2 and minutes 30. With them, 60–74 min show as
     * 1h, 75–104 min as 1.5h with the locale's decimal separator, and longer times round to whole
     * hours, 30 min or more rounding up, so 150 gives 3h. Under an hour always shows minutes.
     */
    public static String formatTotalTime(Context c, Integer minutes, boolean isApproximate, boolean intelligentCutoffs) {
        if (minutes == null || minutes == 0) {
            return "–";
        }

        int hours;
        hours = minutes / 60;
        minutes %= 60;

        String timeLabel = "";
        String hoursAbbreviation = c.getString(R.string.time_hours_char);
        String minutesAbbreviation = c.getString(R.string.time_minutes_char);
        if (hours == 0) {
            timeLabel = (isApproximate ? "\u2248" : "");
            timeLabel += minutes + minutesAbbreviation;
        }
        else {
            if (hours == 1 && intelligentCutoffs && minutes < 15) {
                // display 1 hour if we're close to just having hour 1 (so e.g 1.05)
                timeLabel = (isApproximate ? "\u2248" : "") + "1" + hoursAbbreviation;
            }
            else if (hours == 1 && intelligentCutoffs && minutes < 45) {
                // if we're just around 1.50, just display as 1.5
                timeLabel = (isApproximate ? "\u2248" : "") + "1" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "5" + hoursAbbreviation;
            }
            else if (intelligentCutoffs) {
                if (minutes >= 30) {
                    // display rounded, rounding up
                    hours++;
                }
                timeLabel = (isApproximate ? "\u2248" : "") + hours + hoursAbbreviation;
            }
            else {
                // Without cutoffs the minutes part is always included: 120 gives hours 2 and
                // minutes 0.
                timeLabel = (isApproximate ? "\u2248" : "") + hours + hoursAbbreviation + " " + minutes + minutesAbbreviation;
            }
        }

        return timeLabel;
    }

    public static int getAverageColor(Bitmap bitmap, int sampleSize, int regionSize) {
        return getAverageColor(bitmap, sampleSize, AverageColorPart.all, regionSize);
    }
  /**
   * Created on first use by their getters and kept for the life of the process.
   */
  private static BGGAuthorizer bggAuthorizer;
  private static BGGCollectionSyncer bggCollectionSyncer;
  private static BGGXmlQueuer bggXmlQueuer;

  /**
   * Averages the RGB channels over one region of the bitmap after scaling it to 40 px wide, and
   * returns them with the given alpha. defaultColor comes back for a null bitmap or when scaling
   * runs out of memory.
   */
  public static int getAverageColor(Bitmap bmp, int defaultColor, AverageColorPart colorPart, int alpha) {

    // Scale the bitmap so the color does not depend on the image size
    if(bmp != null) {
      // Scaling first keeps the pixel loop small and makes the result independent of the source
      // size.
      bmp = scaleToMax(bmp, 40);
    }

    if(bmp == null) {
      return defaultColor;
    } else {

      int bmp_w = bmp.getWidth();
      int bmp_h = bmp.getHeight();

      boolean isMid = false;
      boolean isLeft = false;
      boolean isTop = false;

      if(colorPart == AverageColorPart.midTopLeft || colorPart == AverageColorPart.midBottomLeft || colorPart == AverageColorPart.midTopRight || colorPart == AverageColorPart.midBottomRight) {
        isMid = true;
      }
      if(colorPart == AverageColorPart.topLeft || colorPart == AverageColorPart.bottomLeft || colorPart == AverageColorPart.midTopLeft || colorPart == AverageColorPart.midBottomLeft) {
        isLeft = true;
      }
      if(colorPart == AverageColorPart.topLeft || colorPart == AverageColorPart.topRight || colorPart == AverageColorPart.midTopLeft || colorPart == AverageColorPart.midTopRight) {
        isTop = true;
      }

      // Example for a 40 × 40 bitmap: topRight covers x 20–40 and y 0–20; midTopLeft covers x 5–10
      // and y 5–10; midBottomRight covers x 30–35 and y 30–35; all covers the whole image. End
      // bounds are exclusive.
      int startX;
      int endX;
      int startY;
      int endY;
      // x coords
      if(colorPart == AverageColorPart.all || isLeft) {
        startX = isMid ? bmp_w / 8 : 0;
      } else {
        startX = isMid ? bmp_w / 8 * 6 : bmp_w / 2;
      }
      if(isLeft) {
        endX = isMid ? bmp_w / 8 * 2 : bmp_w / 2;
      } else {
        endX = isMid ? bmp_w / 8 * 7 : bmp_w;
      }
      // y coords
      if(colorPart == AverageColorPart.all || isTop) {
        startY = isMid ? bmp_h / 8 : 0;
      } else {
        startY = isMid ? bmp_h / 8 * 6 : bmp_h / 2;
      }
      if(isTop) {
        endY = isMid ? bmp_h / 8 * 2 : bmp_h / 2;
      } else {
        endY = isMid ? bmp_h / 8 * 7 : bmp_h;
      }

      // Channel sums are kept as long, and each average is an integer division by the pixel count.
      long redBucket = 0;
      long greenBucket = 0;
      long blueBucket = 0;
      long pixelCount = 0;

      for(int y = startY; y < endY; ++y)
      {
        for(int x = startX; x < endX; ++x)
        {
          int c = bmp.getPixel(x, y);

          pixelCount++;
          redBucket += Color.red(c);
          greenBucket += Color.green(c);
          blueBucket += Color.blue(c);
        }
      }

      int averageColor = Color.argb(alpha, (int) (redBucket / pixelCount), (int) (greenBucket / pixelCount), (int) (blueBucket / pixelCount));

      return averageColor;

    }
  }

  /**
   * One shared authorizer for the process, created on first use.
   */
  public static BGGAuthorizer getBggAuthorizer() {
    if (AppUtils.bggAuthorizer == null) {
      AppUtils.bggAuthorizer = new BGGAuthorizer();
    }
    return AppUtils.bggAuthorizer;
  }

  /**
   * Created on first use with the main activity as its context.
   */
  public static BGGCollectionSyncer getBggCollectionSyncer() {
    if (bggCollectionSyncer == null) {
      bggCollectionSyncer = new BGGCollectionSyncer(getMainActivity());
    }
    return bggCollectionSyncer;
  }

  /**
   * The play syncer belongs to the authorizer; this only forwards to it.
   */
  public static BGGPlaySyncer getBggPlaySyncer() {
    return getBggAuthorizer().getBggPlaySyncer();
  }

  public static BGGXmlQueuer getBggXmlQueuer() {
    // Without a main activity a new queuer without context is returned each time and not cached,
    // so a cached one is created once the activity is set.
    if (bggXmlQueuer == null) {
      if (AppUtils.getMainActivity() == null) {
        return new BGGXmlQueuer(null);
      }
      bggXmlQueuer = new BGGXmlQueuer(AppUtils.getMainActivity());
    }
    return bggXmlQueuer;
  }

  public static BGSImagesHandler getBgsImagesHandler(Context context) {
    // The first context passed is kept; contexts passed later are ignored.
    if (bgsImagesHandler == null) {
      bgsImagesHandler = new BGSImagesHandler(context);
    }
    return bgsImagesHandler;
  }

  /**
   * Looks in memory first, then in the JSON saved by addChallengeCalculations, and caches what it
   * parses. Returns null when neither has an entry or no main activity exists.
   */
  public static Challenge.ChallengeCalculations getChallengeCalculations(Long challengeId) {
    Challenge.ChallengeCalculations calculations = challengeCalculationsCache.get(challengeId);
    if (calculations == null) {
      MainActivity mainActivity = getMainActivity();
      if (mainActivity != null) {
        String jsonString = AppUtils.getSharedPreferenceString(mainActivity, "ChallengeCalcs-" + challengeId, null);
        if (jsonString != null) {
          try {
            JSONObject json = new JSONObject(jsonString);
            calculations = Challenge.ChallengeCalculations.fromJson(AppUtils.getMainActivity(), json);

            if (calculations != null) {
              challengeCalculationsCache.put(challengeId, calculations);
              Log.d(AppUtils.class.getSimpleName(), "Loaded ChallengeCalculations " + challengeId + " from json cache");
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return calculations;
  }

  /**
   * One shared syncer. Each call gives it the caller's context, so it always holds the context of
   * the most recent caller.
   */
  public static BGStatsAppComSyncer getCloudSyncer(Context context) {
    if (AppUtils.cloudSyncer == null) {
      AppUtils.cloudSyncer = new BGStatsAppComSyncer(context);
    } else {
      AppUtils.cloudSyncer.setContext(context);
    }
    return AppUtils.cloudSyncer;
  }

  /**
   * Display name of a content URI from its provider. The last path segment is used when the
   * resolver returns no cursor, and null when the provider has no display-name column.
   */
  public static String getContentName(ContentResolver resolver, Uri uri) {
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      if (cursor == null) {
        return uri.getLastPathSegment();
      } else {
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
          String name = cursor.getString(nameIndex);
          cursor.close();
          return name;
        }
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Shows the restore icon when a minimized play is waiting, otherwise the add icon. Any failure
   * falls back to the add icon, and to null if even that fails.
   */
  public static Drawable getCreateOrRestorePlayIcon(Activity activity) {

    Drawable drawable;

    try {

      boolean hasMinimizedPlay = getSharedPreferenceBool(activity, "HasMinimizedPlay", false);

      if (hasMinimizedPlay) {
        drawable = ContextCompat.getDrawable(activity, R.drawable.fab_restore_play);
      } else {
        drawable = ContextCompat.getDrawable(activity, R.drawable.fab_add_play);
      }

    } catch (Throwable t) {
      try {
        drawable = ContextCompat.getDrawable(activity, R.drawable.fab_add_play);
      } catch (Throwable t2) {
        drawable = null;
      }
    }
    return drawable;
  }

  public static DataLoader getDataLoader() {
    // Uses the cached loader, or creates it from the main activity.
    return dataLoader == null ? getDataLoader(getMainActivity()) : dataLoader;
  }

  /**
   * The context only matters on the first call; a null context falls back to the main activity.
   */
  public static DataLoader getDataLoader(Context context) {
    if (dataLoader == null) {
      dataLoader = new DataLoader(context == null ? getMainActivity() : context);
    }
    return dataLoader;
  }

  public static DatabaseHelper getDatabaseHelper(Context context) {
    // The first context wins; later calls return the same helper whatever they pass.
    if (dbHelper == null) {
      dbHelper = DatabaseHelper.getInstance(context);
    }
    return dbHelper;
  }

  /**
   * Shared formatter with up to 2 fraction digits, in the default locale it was created with, so
   * 3.14159 formats as "3.14". All callers share the instance, so changes one caller makes are
   * seen by the others.
   */
  public static NumberFormat getDecimalFormatter() {
    decimalFormatter.setMaximumFractionDigits(2);
    return decimalFormatter;
  }

  /**
   * Content width next to a locked drawer, in px or dp. Example: a 1080 px screen at density 3
   * with the drawer unlocked gives 360 dp; with a locked drawer margin of 300 px it gives (1080 −
   * 300) / 3 = 260 dp.
   */
  public static int getDetailScreenWidth(Activity a, boolean asPixels) {
    Display display = a.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    float density  = displayMetrics.density;
    float width = size.x - (AppUtils.isDrawerIsLocked() ? a.getResources().getDimension(R.dimen.drawerMargin) : 0);
    if (asPixels) {
      return (int) (width);
    }
    return (int) (width / density);
  }

  /**
   * Value for the Basic authorization header used by runPostScoreSheetSuggestion, Base64 without
   * padding or line breaks.
   */
  private static String getFreshDeskCredentials() {
    return Base64.encodeToString("FRESHDESK_API_KEY:X".getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
  }

  public static ImageLoader getImageLoader(Context context) {
    // The first context passed creates the loader, and later contexts are ignored.
    if (imageLoader == null) {
      imageLoader = new ImageLoader(context);
    }
    return imageLoader;
  }

  public static MyInsightsRecyclerViewAdapter getInsightsRecyclerViewAdapter() {
    return insightsRecyclerViewAdapter;
  }

  /**
   * Plain number formatter for the context's first locale: no grouping and up to eight decimals,
   * so 1234.5 formats as "1234,5" in a locale with a decimal comma. Falls back to the main
   * activity, then to a default DecimalFormat.
   */
  public static DecimalFormat getLocaleFormatter(Context context) {
    if (context == null) {
      context = getMainActivity();
    }
    if (context == null) {
      return new DecimalFormat();
    }
    Locale locale;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      locale = context.getResources().getConfiguration().getLocales().get(0);
    } else {
      //noinspection deprecation
      locale = context.getResources().getConfiguration().locale;
    }
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
    return new DecimalFormat("##.########", symbols);
  }

  public static MainActivity getMainActivity() {
    return mainActivity;
  }

  /**
   * Empty until a DataLoader exists.
   */
  public static String getNoneString() {
    return dataLoader != null ? dataLoader.getNoneString() : "";
  }

  /**
   * Makes one blocking HTTPS JSON request and returns the HTTP status, or 0 when no status
   * arrived. Exceptions are printed and swallowed. The reply is appended to oOutput line by line
   * without separators, and Set-Cookie headers are added to oReceiveCookies.
   */
  private static int getOrPostJsonUrl(String iiPath, String iiCookie, String iiPostData, StringBuilder oOutput, JsonHttpMethod iiHttpMethod, List<String> oReceiveCookies, boolean includeAuth) {
    int result = 0;
    HttpsURLConnection urlConnection = null;

    try {

      URL url = new URL(iiPath);
      // The cast needs an https URL; any other scheme throws ClassCastException, which the catch
      // turns into a result of 0.
      urlConnection = (HttpsURLConnection) url.openConnection();

      // Application timeouts
      urlConnection.setConnectTimeout(10000);
      // 10 seconds each for connecting and for reading.
      urlConnection.setReadTimeout(10000);

      urlConnection.setRequestMethod(iiHttpMethod.name());
      urlConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
      // The GeekAuth header is added only when requested and when a token exists.
      if(includeAuth) {
        String authToken = AppUtils.getBggAuthorizer().getAuthToken();
        if(authToken != null) {
          // Add a pre-authenticated authorization header in the request
          urlConnection.setRequestProperty("authorization", "GeekAuth " + authToken);
        }
      }

      // Set the headers for the kind of request
      switch (iiHttpMethod) {
        case POST:
        case PUT:
          // POST/PUTs send gzipped Json
          urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          urlConnection.setRequestProperty("Content-Encoding", "gzip");
          break;
        default:
          urlConnection.setRequestProperty("Accept", "application/json");
      }

      // Asks for gzip replies; the reading code below unpacks them when the reply says so.
      urlConnection.setRequestProperty("Accept-encoding", "gzip");
      if (iiCookie != null && iiCookie.length() > 0) {
        urlConnection.setRequestProperty("Cookie", iiCookie);
      }

      // Send the data if necessary
      if (iiPostData != null && (iiHttpMethod == JsonHttpMethod.POST || iiHttpMethod == JsonHttpMethod.PUT)) {
        // A body is written only for POST and PUT. getBytes uses the platform default charset,
        // which is UTF-8 on Android.
        urlConnection.setDoOutput(true);
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.write(iiPostData.getBytes());
        out.close();
      }

      // Get the response
      result = urlConnection.getResponseCode();

      // Check for received cookie(s)
      if (oReceiveCookies != null) {
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        List<String> setCookies = headerFields.get("Set-Cookie");
        if (setCookies != null) {
          oReceiveCookies.addAll(setCookies);
        }
      }

      // Get the data if contained
      InputStream in;
      // Error replies (400–599) are read from the error stream, which can be null; then nothing is
      // read.
      if (result >= 400 && result <= 599) {
        in = urlConnection.getErrorStream();
      } else {
        in = urlConnection.getInputStream();
      }

      // Check if this is a gzip input stream.
      if (in != null) {
        // Only a Content-Encoding header that mentions gzip turns on unpacking.
        String contentEncoding = urlConnection.getHeaderField("Content-Encoding");

        try {
          if (contentEncoding != null && contentEncoding.contains("gzip")) {
            in = new BufferedInputStream(in);
            // The mark lets reset return to the start if the GZIP header check fails, so a body
            // labelled gzip that is not compressed is still read as plain text.
            in.mark(10);
            in = new GZIPInputStream(in);
          }
        } catch (ZipException ignored) {
          in.reset();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        String line;
        while ((line = reader.readLine()) != null) {
          if (oOutput != null) {
            oOutput.append(line);
          }
        }
        reader.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return result;
  }

  public static String getOtherString() {
    return otherString;
  }

  /**
   * "(Name)" for one player; otherwise a count such as "(3 players)" from
   * label_count_player_plural, also for an empty list. null gives an empty string.
   */
  public static String getPlayerLabel(Context context, ArrayList<Player> players) {
    if (players == null) {
      return "";
    }

    if (players.size() == 1) {
      return "(" + players.get(0).getName() + ")";
    } else {
      return String.format("(" + context.getString(R.string.label_count_player_plural) + ")", players.size());
    }
  }

  public static SQLiteDatabase getReadDatabase(Context context) {
    // The readable database comes from the shared DatabaseHelper.
    return getDatabaseHelper(context).getReadableDatabase();
  }

  /**
   * Builds a sentence about how the game is scored: no points; no winners or losers plus which
   * scores are better; or highest or lowest score wins, plus notes for cooperative and team play.
   * "(a/b)" is added when only a of the b scored plays use the same score setting, for example
   * "(8/10)".
   */
  public static String getScoringStringForGame(Context context, BGSGameStats gameStats) {

    Game game = gameStats.getGame(context);
    if (game == null) {
      return "";
    }

    StringBuilder freeTextBuilder = new StringBuilder();

    if (game.getNoPoints()) {
      freeTextBuilder.append(context.getString(R.string.no_points_awarded));
    } else if (game.getMinPointsToWin() != null && game.getMinPointsToWin() == -1) {
      // A minimum of -1 points to win marks a game without winners or losers.
      freeTextBuilder.append(context.getString(R.string.no_winners_slash_losers));
      freeTextBuilder.append(". ");
      // Use the winning function of the game
      if (game.getHighestScoreWins()) {
        freeTextBuilder.append(context.getString(R.string.score_text_higher_scores_better));
      } else {
        freeTextBuilder.append(context.getString(R.string.score_text_lower_scores_better));
      }
      if (gameStats.getPlaysWithScoresCount() != gameStats.getPlaysWithSameScoreSettingCount()) {
        freeTextBuilder.append(" (");
        freeTextBuilder.append(gameStats.getPlaysWithSameScoreSettingCount());
        freeTextBuilder.append("/");
        freeTextBuilder.append(gameStats.getPlaysWithScoresCount());
        freeTextBuilder.append(")");
      }
    } else {
      if (game.getHighestScoreWins()) {
        freeTextBuilder.append(context.getString(R.string.highest_score_wins));
      } else {
        freeTextBuilder.append(context.getString(R.string.lowest_score_wins));
      }
      if (gameStats.getPlaysWithScoresCount() != gameStats.getPlaysWithSameScoreSettingCount()) {
        freeTextBuilder.append(" (");
        freeTextBuilder.append(gameStats.getPlaysWithSameScoreSettingCount());
        freeTextBuilder.append("/");
        freeTextBuilder.append(gameStats.getPlaysWithScoresCount());
        freeTextBuilder.append(")");
      }
      if (game.getCooperative()) {
        freeTextBuilder.append(". ");
        freeTextBuilder.append(context.getString(R.string.cooperative));
      }
    }

    if (game.getUsesTeams()) {
      freeTextBuilder.append(". ");
      freeTextBuilder.append(context.getString(R.string.played_in_teams));
    }

    return freeTextBuilder.toString();

  }

  /**
   * All preference helpers use the BGStatsApp file and return defaultValue when the context is
   * null.
   */
  public static boolean getSharedPreferenceBool(Context context, String key, boolean defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getBoolean(key, defaultValue);
  }

  public static int getSharedPreferenceInt(Context context, String key, int defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getInt(key, defaultValue);
  }

  public static long getSharedPreferenceLong(Context context, String key, long defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getLong(key, defaultValue);
  }

  public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getString(key, defaultValue);
  }

  /**
   * Reads a value written by setSharedPreferenceStringSecure. A missing key gives defaultValue,
   * and a value that cannot be decrypted gives an empty string.
   */
  public static String getSharedPreferenceStringSecure(Context context, String key, String defaultValue) {
    String encryptedValue = getSharedPreferenceString(context, key, null);
    if (encryptedValue == null) {
      return defaultValue;
    }
    return toon(context, encryptedValue);
  }

  /**
   * The set returned by SharedPreferences should not be modified; copy it before changing it.
   */
  public static Set<String> getSharedPreferenceStringSet(Context context, String key, Set<String> defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getStringSet(key, defaultValue);
  }

  public static SharedPreferences getSharedPreferences(Context context) {
    if (context == null) {
      return null;
    }
    return context.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
  }

  /**
   * Shared formatter with grouping and up to 2 decimals, so 12345.678 formats as "12,345.68" in an
   * English locale.
   */
  public static NumberFormat getThousandsFormatter() {
    thousandsFormatter.setMaximumFractionDigits(2);
    thousandsFormatter.setGroupingUsed(true);
    return thousandsFormatter;
  }

  public static BaseActivity getTopActivity() {
    return topActivity;
  }

  public static String getUserAgent() {
    return userAgent;
  }

  public static boolean hasDeepStats(Context context) {
    // Deep stats depend on Power
    return AppUtils.hasPower(context);
  }

  /**
   * ManualPower "on" or "off" overrides everything. Otherwise power is on when any one of the
   * three purchase flags is set.
   */
  public static boolean hasPower(Context context) {
    boolean iapDeepStatsActive = getSharedPreferenceBool(context, "iapDeepStatsActive", false);
    boolean taggingActive = AppUtils.getSharedPreferenceBool(context, "taggingActive", false);
    boolean powerActive = AppUtils.getSharedPreferenceBool(context, "powerActive", false);
    String manualPower = AppUtils.getSharedPreferenceString(context, "ManualPower", "");
    boolean hasPower = true;
    if (manualPower != null && manualPower.equals("on")) {
      hasPower = true;
    } else if (manualPower != null && manualPower.equals("off")) {
      hasPower = false;
    } else {
      hasPower = powerActive || taggingActive || iapDeepStatsActive;
    }
    return hasPower;
  }

  // Check the server for a score sheet with this BGG ID
  public static void hasScoreSheet(Context context, int bggId, HasScoreSheetResult hasScoreSheetResult) {

    // Make a call
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // The result is delivered on the main thread through this handler.
    final Handler handler = new Handler(Looper.getMainLooper());
    String url = "https://scoresheets.example/API/scoresheet.php?cmd=hasScoreSheet";
    JSONObject postData = new JSONObject();
    try {
      postData.put("bggId", bggId);
      postData.put("allowDevelop", false);
    } catch (JSONException e) {
      // If the JSON cannot be built, the check is skipped without calling the callback.
      return;
    }
    executor.execute(new HasScoreSheetRequestRunnable(url, postData, handler, hasScoreSheetResult));
    // shutdown lets the queued request finish and then lets the thread end.
    executor.shutdown();
  }

  public static boolean hasTagging(Context context) {
    // Tagging depends on Power
    return AppUtils.hasPower(context);
  }

  /**
   * Removes characters that break hashtags and spells out "&": "Ticket to Ride: Europe" becomes
   * "TickettoRideEurope" and "Salt & Pepper" becomes "SaltAndPepper". Letter case is kept.
   */
  public static String hashTagCompatibleName(String string) {
    String strippedString = string.replace(" ", "")
        .replace(":", "")
        .replace("&", "And")
        .replace(",", "")
        .replace("[", "")
        .replace("]", "")
        .replace(".", "")
        .replace("'", "")
            .replace("-", "");
    return strippedString;
  }

  /**
   * Same bands and 30-vote rule as colorResForRating, but returns hexagon drawables.
   */
  public static int hexResForRating(BigDecimal rating, boolean ignoreNumAuthorized, Integer numRated) {
    float avgRating = rating.floatValue();
    if (avgRating == 0 || !ignoreNumAuthorized && numRated != null && numRated < 30) {
      return R.drawable.rating_hex_0;
    } else if (avgRating < 1.99) {
      return R.drawable.rating_hex_1;
    } else if (avgRating < 2.99) {
      return R.drawable.rating_hex_2;
    } else if (avgRating < 3.99) {
      return R.drawable.rating_hex_3;
    } else if (avgRating < 4.99) {
      return R.drawable.rating_hex_4;
    } else if (avgRating < 5.99) {
      return R.drawable.rating_hex_5;
    } else if (avgRating < 6.99) {
      return R.drawable.rating_hex_6;
    } else if (avgRating < 7.99) {
      return R.drawable.rating_hex_7;
    } else if (avgRating < 8.99) {
      return R.drawable.rating_hex_8;
    } else if (avgRating < 9.99) {
      return R.drawable.rating_hex_9;
    } else {
      return R.drawable.rating_hex_10;
    }
  }

  public interface HasScoreSheetResult {
    void hasScoreSheet(boolean hasScoreSheet);
  }

    /**
     * Exactly one of i, s and d carries the value, depending on which kind of value setValueAlert
     * edits. All null means empty or unparsable input.
     */
    public interface SetValueCallback {
        void setValue(Integer i, String s, BigDecimal d);

        boolean isValidValue(Integer i, String s, BigDecimal d);
    }

    /**
     * loadFinished receives the sheet's JSON text.
     */
    public interface ScoreSheetResult {
        void loadFailed();

        void loadFinished(String d);
    }

    /**
     * On success the message is null and ticketId holds the new ticket or record id, when one was
     * returned.
     */
    public interface PostScoreSheetSuggestionCallback {
        void result(boolean success, String message, Integer ticketId);
    }

    private static boolean httpFileExists(String url) {
        // setFollowRedirects is a static switch, so this turns off redirects for every
        // HttpURLConnection in the process. A redirect here counts as missing, since only a 200
        // reply counts as existing.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static boolean inDarkMode(Activity activity) {
        // True only when the activity's current configuration is in night mode; a null activity
        // gives false.
        return activity != null && (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDrawerIsLocked() {
        return drawerIsLocked;
    }

    public static boolean isEmpty(String s) {
        // Only null and "" count as empty; whitespace does not.
        return s == null || s.equals("");
    }

    /**
     * Per-frame colour for an animator whose animated value is a float fraction. Each channel is
     * from + diff × fraction, truncated; for example, red from 200 with diff −100 at 0.5 gives
     * 150.
     */
    static void animateColorStep(int rFrom, float rDiff, int gFrom, float gDiff, int bFrom, float bDiff, AnimateColorCallback callback, ValueAnimator animation) {
        double animationFraction = (float) animation.getAnimatedValue();
        callback.newColor(Color.rgb(
                (int) (rFrom + rDiff * animationFraction),
                (int) (gFrom + gDiff * animationFraction),
                (int) (bFrom + bDiff * animationFraction)
        ));
    }

    /**
     * Blocking POST of the JSON to url. Only a 204 reply means a sheet exists. Results are posted
     * to handler so they run on its thread.
     */
    static void runHasScoreSheetRequest(String url, JSONObject object, Handler handler, HasScoreSheetResult callback) {
        String LOG_TAG = "AppUtils";
        HttpsURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpsURLConnection) u.openConnection();
            // The TLS connection goes through the app's NoSSLv3SocketFactory.
            urlConnection.setSSLSocketFactory(new NoSSLv3SocketFactory());
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
            urlConnection.setDoOutput(true);
            OutputStream outStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outStream.write(object.toString().getBytes());
            outStream.close();

            int status = urlConnection.getResponseCode();
            // Any other status and any exception both end up reporting no sheet, through different
            // runnables.
            if (status == 204) {
                handler.post(new HasScoreSheetFoundRunnable(callback));
            } else {
                handler.post(new HasScoreSheetMissingRunnable(callback));
                Log.d(LOG_TAG, "hasScoreSheet: status " + status);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "hasScoreSheet: exception " + e.getLocalizedMessage());
            handler.post(new HasScoreSheetFailedRunnable(callback));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Blocking download of a score sheet, with the local copy as fallback. A 200 reply is decoded
     * when it starts with the ƒ marker, saved when it is a JSON object without an error key, and
     * otherwise replaced by the local file. Other statuses and exceptions read the local file. The
     * result goes to callback on handler's thread.
     */
    static void runLoadScoreSheetRequest(String url, JSONObject object, Context context, int bggId, Handler handler, ScoreSheetResult callback) {
        StringBuilder result = new StringBuilder();
        String LOG_TAG = "AppUtils";
        HttpsURLConnection urlConnection = null;
        String scoreSheet;
        try {
            URL u = new URL(url);
            urlConnection = (HttpsURLConnection) u.openConnection();
            urlConnection.setSSLSocketFactory(new NoSSLv3SocketFactory());
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
            urlConnection.setDoOutput(true);
            OutputStream outStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outStream.write(object.toString().getBytes());
            outStream.close();

            int status = urlConnection.getResponseCode();
            if (status == 200) {
                String responseLine;
                InputStream stream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                while ((responseLine = reader.readLine()) != null) {
                    result.append(responseLine);
                }
                reader.close();
                stream.close();

                scoreSheet = "";
                // An empty 200 reply leaves the sheet empty without trying the local file, which
                // ends in loadFailed.
                if (result.length() > 0) {
                    try {
                        scoreSheet = result.toString();
                        if (scoreSheet.startsWith("\u0192")) {
                            scoreSheet = deobfuscate(scoreSheet);
                        }

                        // When online scoresheet was available, save locally
                        if (scoreSheet != null && scoreSheet.startsWith("{") && !scoreSheet.startsWith("{\"error\":")) {
                            // Sheets/<bggId>.bgssheet in app storage is overwritten by each good
                            // download.
                            File directory = new File(context.getFilesDir(), "Sheets");
                            if (!directory.exists())
                                directory.mkdir();
                            File path = new File(directory, bggId + ".bgssheet");
                            if (path.exists())
                                path.delete();
                            FileOutputStream fileOutput = new FileOutputStream(path);
                            try (OutputStreamWriter writer = new OutputStreamWriter(fileOutput, StandardCharsets.UTF_8)) {
                                writer.write(scoreSheet);
                            }
                            Log.d(LOG_TAG, "loadScoreSheet: wrote local bgssheet file");
                        } else {
                            Log.d(LOG_TAG, "loadScoreSheet: could not decode scoresheet template");
                            // Error JSON or text that did not decode falls back to the saved copy.
                            scoreSheet = readLocalScoreSheet(context, bggId);
                        }
                    } catch (Exception e) {
                        // If writing fails, this call still uses the downloaded sheet.
                        Log.d(LOG_TAG, "loadScoreSheet: could not write local file: " + e);
                    }
                }
            } else {
                Log.d(LOG_TAG, "loadScoreSheet: status " + status + ": no online scoresheet found");
                scoreSheet = readLocalScoreSheet(context, bggId);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "loadScoreSheet: exception " + e.getLocalizedMessage() + ": no online scoresheet found");
            scoreSheet = readLocalScoreSheet(context, bggId);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        final String finalScoreSheet = scoreSheet;
        handler.post(() -> {
            // An empty sheet is reported through loadFailed.
            if (finalScoreSheet == null || finalScoreSheet.length() == 0) {
                callback.loadFailed();
            } else {
                callback.loadFinished(finalScoreSheet);
            }
        });
    }

    /**
     * Creates a helpdesk ticket for a template request as a multipart form, with an optional JPEG
     * attachment streamed between the text parts, and calls callback on the calling thread. On a
     * 201 reply the BGG id is added to the requestedScoreSheetTemplates list in preferences.
     */
    static void runPostScoreSheetSuggestion(String email, int bggId, String gameName, int scoreSheetInBox, Bitmap image, String rulesLink, String otherInfo, String expansions, int players, int maxPlayers, Context context, PostScoreSheetSuggestionCallback callback) {
        StringBuilder dataBuilder = new StringBuilder();
        StringBuilder dataEndBuilder = new StringBuilder();

        String LINE_FEED = "\r\n";
        // Every part starts with this line. The boundary in the header is the same text without
        // the two leading dashes, and the closing line adds "--".
        String multipartBoundary = "-----------------------------fw3fsdv33q3sdvsk32k2jkdvsq3jg";

        // Without an email the ticket uses a fixed sender address.
        String dataEmail = email == null || email.isEmpty() ? "templates@support.example" : email;
        // " [details]" is added when any optional detail or an email was given.
        String dataSubject = String.format("Scoresheet Template request %1$d %2$s%3$s", bggId, gameName, scoreSheetInBox != -1 || image != null || rulesLink != null || otherInfo != null || email != null ? " [details]" : "");
        StringBuilder info = new StringBuilder();
        info.append("BGG ID: ").append(bggId).append("<br>Game: ").append(gameName);
        if (expansions != null && !expansions.isEmpty())
            info.append("<br>Expansions: ").append(expansions);
        if (players != 0) {
            // Example: 3 players with maxPlayers 4 gives "Player count: 3 (1 bots)".
            info.append("<br>Player count: ").append(players).append(" (").append(maxPlayers - players).append(" bots)");
        }
        List<String> languages = new ArrayList<>();
        Configuration sysConfig = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = sysConfig.getLocales();
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                languages.add(locale.getLanguage());
            }
        } else {
            languages.add(sysConfig.locale.getLanguage());
        }
        // A CustomLanguage preference wins. Otherwise the first system locale's code becomes an
        // English language name, or stays a code when it is not in the map.
        String customLanguage = getSharedPreferenceString(context, "CustomLanguage", null);
        if (customLanguage == null && !languages.isEmpty()) {
            customLanguage = languageMapEn().get(languages.get(0));
            if (customLanguage == null)
                customLanguage = languages.get(0);
        }
        if (customLanguage != null)
            info.append("<br>App language: ").append(customLanguage);
        info.append("<br>Platform: Android");
        // 0 means yes, 1 means no, and any other value except -1 means unknown.
        if (scoreSheetInBox != -1) {
            info.append("<br>Scoresheet in box: ").append(scoreSheetInBox == 0 ? "Yes" : (scoreSheetInBox == 1 ? "No" : "I don't know")).append(image != null ? " (image included)" : "");
        }
        if (rulesLink != null && !rulesLink.isEmpty())
            info.append("<br>Rules link: ").append(rulesLink);
        if (otherInfo != null && !otherInfo.isEmpty())
            info.append("<br><br>Other information:<br>").append(otherInfo.replace("\n", "<br>"));
        // Spaces in the game name become dashes in the attachment's file name.
        String fileName = bggId + "-" + gameName.replace(" ", "-") + ".jpg";

        // Build data
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"email\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append(dataEmail).append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"name\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("Scoresheet Template requester").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"subject\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append(dataSubject).append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"priority\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("2").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"status\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("2").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"type\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("Suggestion").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"tags[]\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("TemplateRequest").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"description\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append(info).append(LINE_FEED);
        // Without an image the form ends at this boundary and only "--" and a line break follow,
        // which closes it.
        dataBuilder.append(multipartBoundary);
        if (image != null) {
            dataBuilder.append(LINE_FEED);
            dataBuilder.append("Content-Disposition: form-data; name=\"attachments[]\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
            dataBuilder.append("Content-Type: application/octet-stream").append(LINE_FEED).append(LINE_FEED);
            dataEndBuilder.append(LINE_FEED);
            dataEndBuilder.append(multipartBoundary);
        }
        dataEndBuilder.append("--").append(LINE_FEED);

        int statusCode;
        String result = null;
        String errorMessage = null;
        try {
            URL url = new URL("https://helpdesk.example/api/v2/tickets");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The header boundary lacks the two leading dashes used in the body
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------fw3fsdv33q3sdvsk32k2jkdvsq3jg");
            connection.setRequestProperty("Accept", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept-encoding", "*");
            connection.setRequestProperty("Authorization", "Basic " + getFreshDeskCredentials());
            connection.setDoOutput(true);
            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(dataBuilder.toString().getBytes(StandardCharsets.UTF_8));
            if (image != null) {
                // The JPEG bytes go straight into the request stream at quality 90.
                image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }
            outputStream.write(dataEndBuilder.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.close();

            statusCode = connection.getResponseCode();
            connection.getResponseMessage();
            // HttpURLConnection.getInputStream throws for error statuses, which the catch below
            // reports with the exception's message.
            InputStream is = connection.getInputStream();
            if (is != null) {
                String encoding = connection.getHeaderField("Content-Encoding");
                try {
                    if (encoding != null && encoding.contains("gzip")) {
                        is = new BufferedInputStream(is);
                        is.mark(10);
                        is = new GZIPInputStream(is);
                    }
                } catch (ZipException ignored) {
                    is.reset();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                String line;
                StringBuilder responseOutput = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    responseOutput.append(line);
                }
                is.close();
                result = responseOutput.toString();
            }
        } catch (Exception e) {
            callback.result(false, e.getLocalizedMessage(), null);
            return;
        }

        if (result == null) {
            callback.result(false, "Empty response", null);
            return;
        }

        try {
            JSONObject resultJson = new JSONObject(result);
            if (statusCode != 201) {
                errorMessage = resultJson.optString("message");
                errorMessage = (errorMessage.isEmpty() ? "Unknown" : errorMessage);
                callback.result(false, errorMessage, null);
            } else {
                String id = resultJson.optString("id");
                Object requested = getSharedPreferenceString(context, "requestedScoreSheetTemplates", null);
                JSONArray requestedArray = null;
                // A stored list that cannot be parsed is replaced by a new one holding only this
                // id.
                if (requested instanceof String) {
                    try {
                        requestedArray = new JSONArray((String) requested);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (requestedArray == null)
                    requestedArray = new JSONArray();
                requestedArray.put(bggId);
                setSharedPreferenceString(context, "requestedScoreSheetTemplates", requestedArray.toString());
                callback.result(true, null, Integer.valueOf(id));
            }
        } catch (JSONException e) {
            callback.result(false, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Reads the edit text and reports it as setValueAlert's Set button does. A comma is read as a
     * decimal point, and text that fails to parse gives all nulls.
     */
    static void setValueAlertOk(String puretext, SetValueCallback callback, EditText valueEdit, BigDecimal decimal, DialogInterface dialogInterface, int i) {
        if (puretext != null) {
            callback.setValue(null, valueEdit.getText().toString(), null);
        } else if (decimal != null) {
            try {
                callback.setValue(null, null, new BigDecimal(valueEdit.getText().toString().replace(",", ".")));
            } catch (Exception e) {
                callback.setValue(null, null, null);
            }
        } else {
            try {
                String text = valueEdit.getText().toString();
                if (text.isEmpty()) {
                    callback.setValue(null, null, null);
                } else {
                    callback.setValue(Integer.parseInt(text), null, null);
                }
            } catch (Exception e) {
                callback.setValue(null, null, null);
            }
        }
    }

    /**
     * Enter or the IME Done action clicks the positive button. false is always returned, so the
     * editor's default handling still runs.
     */
    static boolean setValueAlertKey(AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.callOnClick();
        }
        return false;
    }

    static void setValueAlertFocus(EditText valueEdit) {
        valueEdit.requestFocus();
    }

    /**
     * Plain collator comparison of sortable names, reversed for desc. Numbers compare as text
     * here, so "10" sorts before "9", unlike in naturalOrderingCompare.
     */
    static int compareGamesNaturally(boolean desc, Collator collator, String[] ignoredPrefixes, Game g1, Game g2) {
        return desc ? collator.compare(g2.getSortableName(ignoredPrefixes), g1.getSortableName(ignoredPrefixes)) : collator.compare(g1.getSortableName(ignoredPrefixes), g2.getSortableName(ignoredPrefixes));
    }

    /**
     * Language codes mapped to each language's own name; a new map is built on every call.
     */
    public static Map<String, String> languageMap() {
        Map<String, String> map = new HashMap<>();
        map.put("en", "English (US)");
        map.put("nl", "Nederlands");
        map.put("fr", "Français");
        map.put("de", "Deutsch");
        map.put("pt", "Português");
        map.put("es", "Español");
        map.put("fi", "Suomi");
        map.put("it", "Italiano");
        map.put("uk", "Українська");
        map.put("sv", "Svenska");
        map.put("bg", "Български");
        map.put("zh", "中文");
        map.put("el", "Ελληνική");
        map.put("pl", "Polski");
        map.put("is", "Íslenska");
        map.put("cs", "Čeština");
        map.put("ko", "한국어");
        map.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
        map.put("tr", "Türkçe");
        map.put("hu", "Magyar");
        map.put("ca", "Català");
        return map;
    }

    /**
     * Rates how well the user's data is backed up and returns the facts along with a status text.
     * The first match wins: recent, non-expiring cloud sync is good; an export within 7 days is
     * good; otherwise active cloud sync is a warning; an export within 30 days is a warning; BGG
     * collection sync with auto-posting, no anonymizing and under 20 unposted plays is a warning;
     * anything else is bad.
     */
    public static BackupCheckResult loadBackupCheckData(Context context, Date cloudSubscriptionEndDate) {
        BackupCheckResult result = new BackupCheckResult();
        Date sampleDate;

        result.cloudSubscriptionEndDate = cloudSubscriptionEndDate;

        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(context);
        result.cloudSyncActive = cloudSyncer.isSyncEnabled() && cloudSyncer.isAuthorized() && cloudSyncer.hasSubscription() == 1;
        result.cloudSyncExpiring = false;
        result.cloudSyncTooLongAgo = false;
        result.lastSuccessfulCloudSync = null;

        if (result.cloudSyncActive) {
            sampleDate = new Date(AppUtils.getSharedPreferenceLong(context, "CloudLastSuccessfulSync", 0));;
            result.lastSuccessfulCloudSync = sampleDate.getTime() == 0 ? null : sampleDate;
            // Cloud sync counts as stale after a day without a successful sync, or when it never
            // synced.
            if (result.lastSuccessfulCloudSync == null || (new Date().getTime() - result.lastSuccessfulCloudSync.getTime()) > (1000 * 60 * 60 * 24 * 1)) {
                result.cloudSyncTooLongAgo = true;
            }
            // Expiring means the subscription ends within 8 days (691,200,000 ms).
            if (cloudSubscriptionEndDate != null && (cloudSubscriptionEndDate.getTime() - new Date().getTime()) < (1000 * 60 * 60 * 24 * 8)) {
                result.cloudSyncExpiring = true;
            }
        }

        sampleDate = new Date(AppUtils.getSharedPreferenceLong(context, "LastSuccessfulExport", 0));
        result.lastExport = sampleDate.getTime() == 0 ? null : sampleDate;
        if (result.lastExport == null) {
            result.neverExported = true;
        } else if ((new Date().getTime() - result.lastExport.getTime()) < (1000L * 60 * 60 * 24 * 30)) {
            // The 30-day span does not fit in an int, hence the long literal above; the 7-day span
            // does fit.
            result.exportedLessThanMonthAgo = true;
            if ((new Date().getTime() - result.lastExport.getTime()) < (1000 * 60 * 60 * 24 * 7)) {
                result.exportedLessThanWeekAgo = true;
            }
        }

        result.autoPostToBgg = AppUtils.getSharedPreferenceBool(context, "BggAutoPostPlays", false);
        result.anonymizeEnabled = AppUtils.getSharedPreferenceBool(context, "BggAnonymizePlayerNames", false) || AppUtils.getSharedPreferenceBool(context, "BggAnonymizeLocationNames", false);

        sampleDate = new Date(AppUtils.getSharedPreferenceLong(context, "LastCollectionCheckChangesOnBggDate", 0));
        result.lastCollectionSyncDate = sampleDate.getTime() != 0 ? sampleDate : null;
        if (AppUtils.getBggAuthorizer().getLoggedInUser() != null) {
          result.bggAuthorized = true;
          result.collectionSyncActive = AppUtils.getBggCollectionSyncer().isSyncEnabled();
          // Collection sync counts as stale after 3 days, or when it never ran.
          if (result.collectionSyncActive && (result.lastCollectionSyncDate == null || new Date().getTime() - result.lastCollectionSyncDate.getTime() > (1000L * 60 * 60 * 24 * 3))) {
            result.collectionSyncTooLongAgo = true;
          }
        }

        result.unpostedPlayCount= AppUtils.getDataLoader(context).getCountOfPlaysWithoutABggId();

        result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_BAD;
        result.statusString = "";
        if (result.cloudSyncActive && !result.cloudSyncExpiring && !result.cloudSyncTooLongAgo) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_GOOD;
            result.statusString = context.getString(R.string.status_cloud_sync_backup_is_active);
        } else if (!result.neverExported && result.exportedLessThanWeekAgo) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_GOOD;
            result.statusString = context.getString(R.string.status_recently_created_manual_export);
        } else if (result.cloudSyncActive) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_WARNING;
            // When the sync is both stale and expiring, only the stale text is used.
            if (result.cloudSyncTooLongAgo) {
                result.statusString = context.getString(R.string.status_cloud_sync_is_active_but_last_sync_some_time_ago);
            } else if (result.cloudSyncExpiring) {
                result.statusString = context.getString(R.string.status_cloud_sync_is_active_but_expiring_soon);
            }
        } else if (!result.neverExported && result.exportedLessThanMonthAgo) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_WARNING;
            result.statusString = context.getString(R.string.status_manual_export_created_a_while_ago);
        } else if (result.bggAuthorized && result.collectionSyncActive && result.autoPostToBgg && !result.anonymizeEnabled && result.unpostedPlayCount < 20) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_WARNING;
            result.statusString = context.getString(R.string.status_data_posted_to_bgg_but_not_all);
        } else {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_BAD;
            result.statusString = context.getString(R.string.status_no_recent_backup_risk_of_data_loss);
        }

        return result;
    }

    /**
     * Fetches the sheet for bggId on a single background thread and reports on the main thread.
     * The server may send development sheets only when the score_sheet_dev feature was enabled
     * through cloud sync.
     */
    public static void loadScoreSheet(Context context, int bggId, @NonNull ScoreSheetResult callback, boolean saveInCache) {
        String enabledFeatures = AppUtils.getSharedPreferenceString(context, "enabledFeatureViaCloudSync", "");
        boolean allowDevelop = enabledFeatures != null && enabledFeatures.contains("score_sheet_dev");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        JSONObject postData = new JSONObject();
        try {
            postData.put("bggId", bggId);
            postData.put("allowDevelop", allowDevelop);
        } catch (JSONException ex) {
            // Should never happen
            callback.loadFailed();
            return;
        }

        // The request keeps the sheet it gets in Sheets/<bggId>.bgssheet and falls back to it when the server fails.
        executor.execute(new LoadScoreSheetRequestRunnable("https://api.scoresheets.example/API/scoresheet.php?cmd=getScoreSheet", postData, context, bggId, handler, callback));
        executor.shutdown();
    }

    /**
     * Blocking. The arguments map in order onto getOrPostJsonUrl's path, cookie, body, output,
     * method, received-cookies and includeAuth parameters, so the third argument is the request
     * body.
     */
    public static int postJsonDataToUrl(@NonNull String url, @NonNull String postData, @Nullable String excludeTokenForHash, @NonNull StringBuilder result, @Nullable List<String> addHeaders, boolean returnError) {
        return getOrPostJsonUrl(url, postData, excludeTokenForHash, result, JsonHttpMethod.POST, addHeaders, returnError);
    }
    /**
     * GET. The second argument fills the cookie parameter, returnError fills includeAuth, and no
     * cookies are collected.
     */
    public static int loadJsonUrl(@NonNull String url, @Nullable String excludeTokenForHash, @NonNull StringBuilder result, boolean returnError) {
        return AppUtils.getOrPostJsonUrl(url, null, excludeTokenForHash, result, JsonHttpMethod.GET, null, returnError);
    }
    /**
     * Same mapping as postJsonDataToUrl, but with PUT and without collecting cookies.
     */
    public static int putJsonDataToUrl(@NonNull String url, @NonNull String putData, @Nullable String excludeTokenForHash, @NonNull StringBuilder result, boolean returnError) {
        return getOrPostJsonUrl(url, putData, excludeTokenForHash, result, JsonHttpMethod.PUT, null, returnError);
    }

    /**
     * A template request (RequestSheetFragment, RequestSheetDetailsFragment) becomes a helpdesk
     * ticket through runPostScoreSheetSuggestion, off the main thread; without details
     * scoreSheetInBox is -1 and the rest null. Sheet feedback goes through postScoreSheetFeedback,
     * whose parameters have the same types.
     */
    public static void postScoreSheetSuggestion(Context context, int bggId, String gameName, String expansions, int players, int maxPlayers, int scoreSheetInBox, Bitmap image, String rulesLink, String otherInfo, String email, PostScoreSheetSuggestionCallback callback) {
        // AsyncTask.execute runs the runnable on AsyncTask's serial background executor.
        AsyncTask.execute(new PostScoreSheetSuggestionRunnable(email, bggId, gameName, scoreSheetInBox, image, rulesLink, otherInfo, expansions, players, maxPlayers, context, callback));
    }

    /**
     * Posts sheet feedback as JSON on a background thread and reports on the main thread. Success
     * needs a status below 300 and a reply with a message key; its text and optional numeric id
     * are passed on. 401 and 429 get their own texts; anything else gets a generic failure.
     */
    public static void postScoreSheetFeedback(Context context, int bggId, @NonNull String gamename, @NonNull String templateDraft, int playerCount, int dataVersion, int pdfSize, Bitmap pdfThumbNail, @NonNull String bugReport, @Nullable String scoresheetId, @Nullable String savedOnCloudDate, @NonNull PostScoreSheetSuggestionCallback callback) {
        AsyncTask.execute(() -> {
            boolean success = true;
            StringBuilder responseMessage = new StringBuilder("");
            // If building the JSON throws, no request is sent. success stays true with an empty
            // reply, which then fails to parse and gives the generic error.
            int responseCode = 404;

            try {
                JSONObject postData = new JSONObject();
                postData.put("bggId", bggId);
                postData.put("type", "scoreSheetSuggestion");
                postData.put("gamename", gamename);
                postData.put("templateDraft", templateDraft);
                postData.put("playerCount", playerCount);
                postData.put("dataVersion", dataVersion);
                postData.put("pdfSize", pdfSize);
                if (pdfThumbNail != null) {
                    ByteArrayOutputStream thumbNailStream = new ByteArrayOutputStream();
                    pdfThumbNail.compress(Bitmap.CompressFormat.JPEG, 70, thumbNailStream);
                    // The thumbnail travels inside the JSON as Base64 JPEG at quality 70.
                    postData.put("pdfThumbNail", Base64.encodeToString(thumbNailStream.toByteArray(), Base64.DEFAULT));
                }
                postData.put("report", bugReport);
                if (scoresheetId != null) {
                    postData.put("scoresheetId", scoresheetId);
                }
                if (savedOnCloudDate != null) {
                    postData.put("savedOnCloudDate", savedOnCloudDate);
                }

                // The JSON is the third argument, which getOrPostJsonUrl sends as the body. The
                // null second argument means no cookie is sent, and includeAuth is true.
                responseCode = postJsonDataToUrl("https://api.scoresheets.example/API/feedback.php?action=post", null, postData.toString(), responseMessage, null, true);
                success = responseCode < 300;
            } catch (JSONException ignored) {}

            boolean finalSuccess = success;
            StringBuilder finalResponseMessage = responseMessage;
            int finalResponseCode = responseCode;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalSuccess) {
                    try {
                        JSONObject jsonObject = new JSONObject(finalResponseMessage.toString());
                        // get throws for a missing key, so a reply without a message ends in the
                        // JSONException branch.
                        if (jsonObject.get("message") != null) {
                            Integer id = jsonObject.has("id") ? Integer.valueOf(jsonObject.getInt("id")) : null;
                            callback.result(true, jsonObject.optString("message"), id);
                        } else {
                            callback.result(false, context.getString(R.string.toast_something_went_wrong_saving_data), null);
                        }
                    } catch (JSONException e) {
                        callback.result(false, context.getString(R.string.toast_something_went_wrong_saving_data), null);
                    }
                } else {
                    if (finalResponseCode == 401) {
                        callback.result(false, context.getString(R.string.problem_with_authentication), null);
                    } else if (finalResponseCode == 429) {
                        callback.result(false, context.getString(R.string.too_many_requests), null);
                    } else {
                        callback.result(false, context.getString(R.string.toast_something_went_wrong_saving_data), null);
                    }
                }
            });
        });
    }

    /**
     * Whole minutes from date until now, truncated, so 150 seconds ago gives 2. A null date gives
     * 0.
     */
    public static int minutesSince(Date date) {
        return date == null ? 0 : (int)((new Date().getTime() - date.getTime()) / (1000 * 60));
    }

    /**
     * Wraps naturalOrderingCompare over each game's sortable name.
     */
    public static Comparator<Game> naturalOrderingComparator(Collator collator, String[] ignoredWordsInTitle, boolean desc) {
        return new Comparator<Game>() {
            @Override
            public int compare(Game g1, Game g2) {
                return naturalOrderingCompare(g1.getSortableName(ignoredWordsInTitle), g2.getSortableName(ignoredWordsInTitle), collator, desc);
            }
        };
    }

    /**
     * Compares word by word, splitting on single spaces. Two all-digit words compare as numbers,
     * so "Catan 2" sorts before "Catan 10". Words that mix letters and digits compare text and
     * number: if both start with a letter, text comes first ("v2" < "v10"); if both start with a
     * digit, the number comes first ("2b" < "10a"). Other pairs use the collator. If all shared
     * words tie, the string with fewer words comes first, then the collator decides.
     */
    public static int naturalOrderingCompare(String str1, String str2, Collator collator, boolean desc) {
        // Compares word by word, treating the numeric parts of words as numbers
        String[] words1 = str1.split(" ");
        String[] words2 = str2.split(" ");
        for(int i = 0; i < Math.min(words1.length, words2.length); i++) {
            String st1 = words1[i];
            String st2 = words2[i];
            String nst1 = st1.replaceAll("\\D", "");
            String nst2 = st2.replaceAll("\\D", "");
            // If either word has no digits, the two are compared as text.
            if (nst1.isEmpty() || nst2.isEmpty()) {
                int res = desc ? collator.compare(st2, st1) : collator.compare(st1, st2);
                if (res == 0) {
                    continue;
                }
                return res;
            } else {
                boolean st1in = nst1.length() == st1.length();
                boolean st2in = nst2.length() == st2.length();
                if (st1in && st2in) {
                    // Digit runs too long for an int make parseInt throw; sortGamesNaturally
                    // catches this and falls back to plain sorting.
                    int nr1 = Integer.parseInt(nst1);
                    int nr2 = Integer.parseInt(nst2);
                    int res = desc ? Integer.compare(nr2, nr1) : Integer.compare(nr1, nr2);
                    if (res == 0) {
                        continue;
                    }
                    return res;
                } else {
                    // Digits are pulled from the whole word, so "a1b2" counts as 12. A failed
                    // parse leaves 0.
                    int nr1 = 0;
                    try {
                        nr1 = Integer.parseInt(nst1);
                    } catch (Exception e) {} // Ignored

                    int nr2 = 0;
                    try {
                        nr2 = Integer.parseInt(nst2);
                    } catch (Exception e) {} // Ignored
                    int txtpos1 = 0;
                    int txtpos2 = 0;
                    String txt1 = st1.replaceAll("\\d", "");
                    String txt2 = st2.replaceAll("\\d", "");
                    // txtpos 1 means the word starts with a letter, because its first non-digit
                    // character is also its first character.
                    if (txt1.length() > 0 && st1.startsWith(txt1.substring(0,1))) {
                        txtpos1 = 1;
                    }
                    if (txt2.length() > 0 && st2.startsWith(txt2.substring(0,1))) {
                        txtpos2 = 1;
                    }
                    // One word starts with a letter and the other with a digit, so plain collator
                    // order decides.
                    if (txtpos1 != txtpos2) {
                        int res = desc ? collator.compare(st2, st1) : collator.compare(st1, st2);
                        if (res == 0) {
                            continue;
                        }
                        return res;
                    } else {
                        int res = 0;
                        if (txtpos1 != 0) {
                            res = desc ? collator.compare(txt2, txt1) : collator.compare(txt1, txt2);
                        }
                        if (res == 0) {
                            res = desc ? Integer.compare(nr2, nr1) : Integer.compare(nr1, nr2);
                        }
                        if (res == 0) {
                            if (txtpos1 == 0) {
                                res = desc ? collator.compare(txt2, txt1) : collator.compare(txt1, txt2);
                            }
                            if (res == 0) {
                                continue;
                            }
                            return res;
                        } else {
                            return res;
                        }
                    }
                }
            }
        }

        // Example: "Catan" and "Catan Seafarers" share one equal word, so the shorter one sorts
        // first.
        int res = desc ? Integer.compare(words2.length, words1.length) : Integer.compare(words1.length, words2.length);
        if (res == 0) {
            res = desc ? collator.compare(str2, str1) : collator.compare(str1, str2);
        }
        return res;
    }

    /**
     * Sorts with sortedPlayerScores first: winners only when sortByScoreWinOrPosition is set, and
     * ranked when secondarySort is set.
     */
    public static String playerListHtml(@NonNull Context ctx, @NonNull ArrayList<Play.PlayerScore> playerScores, boolean sortByScoreWinOrPosition, boolean secondarySort, boolean highlightWinners, boolean showPlayerIcons, boolean showAnonymous, float maxWidth, String prefix, boolean emptyIsGame, boolean gameLost) {
        ArrayList<Play.PlayerScore> sortedPlayerScores = AppUtils.sortedPlayerScores(playerScores, sortByScoreWinOrPosition, secondarySort);
        return AppUtils.playerListHtml(ctx, sortedPlayerScores, highlightWinners, showPlayerIcons, showAnonymous, maxWidth, prefix, emptyIsGame, gameLost);
    }

    /**
     * Renders players as HTML: winners in bold green when highlighted, or italic when the play is
     * excluded from stats, with optional star and flag images resolved by ImageGetter. Hidden
     * anonymous players are counted and added as "N other(s)". With maxWidth above 0, the list
     * stops with "N others" once the next name would not fit.
     */
    @NonNull
    public static String playerListHtml(@NonNull Context ctx, @NonNull ArrayList<Play.PlayerScore> sortedPlayerScores, boolean highlightWinners, boolean showPlayerIcons, boolean showAnonymous, float maxWidth, String prefix, boolean emptyIsGame, boolean gameLost) {
        int size = sortedPlayerScores.size();
        int anonymousCount = 0;
        StringBuilder result = new StringBuilder(prefix != null ? prefix : "");
        // An empty list names the game itself, says nobody won or lost, or says nobody, depending
        // on emptyIsGame and gameLost.
        if (sortedPlayerScores.size() == 0) {
            if (emptyIsGame && !gameLost) {
                result.append("<em>" + ctx.getString(R.string.the_game) + "</em>");
            } else if (gameLost) {
                result.append("<em>" + ctx.getString(R.string.nobody_won_slash_lost) + "</em>");
            } else {
                result.append(ctx.getString(R.string.nobody));
            }
        } else {
            TextPaint paint = new TextPaint();
            float scale = ctx.getResources().getDisplayMetrics().density;
            // Running copy without images, used only to measure width.
            StringBuilder emptyHtmlResult = new StringBuilder(result);
            for (int i = 0; i < size; ++i) {
                StringBuilder itemHtmlResult = new StringBuilder();
                Play.PlayerScore ps = sortedPlayerScores.get(i);
                Player player = ps.getPlayer();
                if (player != null) {
                    Object isNpcMeta = ps.getMeta("isNpc");
                    // The isNpc meta value counts only when it is the Integer 1.
                    int isNpc = isNpcMeta instanceof Integer && ((Integer) isNpcMeta).intValue() == 1 ? 1 : 0;
                    Play play = ps.getPlay();
                    if (!player.getAnonymous() || showAnonymous)
                    {
                        if (ps.getWin() && highlightWinners) {
                            if (play != null && play.getIgnoreStats()) {
                                itemHtmlResult.append("<em>"); // Italic
                            } else {
                                itemHtmlResult.append("<b><font color=\"#1f8447\">"); // Green color
                            }
                        }
                        // Names are HTML-escaped. An NPC gets a marker suffix unless its name
                        // already ends with a specific marker.
                        itemHtmlResult.append(TextUtils.htmlEncode((player.getAnonymous() ? ctx.getString(R.string.anonymous) : player.getName()) + (isNpc != 0 && !player.getName().endsWith(" \uD83E\uDD16") ? " \uD83D\uDCD6" : "")));

                        if (ps.getWin() && highlightWinners) {
                            if (play != null && play.getIgnoreStats()) {
                                itemHtmlResult.append("</em>");
                            } else {
                                itemHtmlResult.append("</font></b>");
                            }
                        }

                        StringBuilder itemHtmlMeasuredResult = new StringBuilder(itemHtmlResult);
                        int anchorResult = 0;
                        if (showPlayerIcons && ps.getNewPlayer()) {
                            itemHtmlResult.append("<img src=\"icon_star\">");
                            // Each icon adds 15 to the measured width, in the same units as the
                            // text width before scaling.
                            anchorResult += 15;
                        }
                        if (showPlayerIcons && ps.getStartPlayer()) {
                            itemHtmlResult.append("<img src=\"icon_flag\">");
                            anchorResult += 15;
                        }
                        // A comma also follows the last visible name when anonymous players were
                        // skipped before it, since their count is appended afterwards.
                        if (i < size - 1 || anonymousCount > 0) {
                            itemHtmlResult.append(", ");
                            itemHtmlMeasuredResult.append(", ");
                        }
                        if (maxWidth > 0) {
                            int totalOthers = size - i - 1 + anonymousCount;
                            String othersString = totalOthers > 0 ? (totalOthers + " " + ctx.getString(totalOthers == 1 ? R.string.other : R.string.others)) : "";
                            // Measures everything so far, plus this name, plus the "N others" tail
                            // that would follow it.
                            Spanned measuredHtml = Html.fromHtml(emptyHtmlResult.toString() + itemHtmlMeasuredResult.toString() + othersString);
                            StaticLayout layout = new StaticLayout(measuredHtml, paint, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                            float width = layout.getLineWidth(0) + anchorResult;
                            // Example: with 5 players where the third does not fit, 5 − 2 + 0 = 3
                            // gives "3 others" in place of the last three names.
                            if (width * scale > maxWidth) {
                                int totalRemaining = size - i + anonymousCount;
                                return result.append(totalRemaining + " " + ctx.getString(totalRemaining == 1 ? R.string.other : R.string.others)).toString();
                            }
                        }
                        result.append(itemHtmlResult.toString());
                        emptyHtmlResult.append(itemHtmlMeasuredResult.toString());
                    } else {
                        ++anonymousCount;
                    }
                }
            }
        }
        if (anonymousCount > 0) {
            result.append(anonymousCount);
            result.append(" ");
            result.append(anonymousCount == 1 ? ctx.getString(R.string.other) : ctx.getString(R.string.others));
        }

        return result.toString();
    }

    /**
     * English names for language codes, including several that languageMap does not list;
     * runPostScoreSheetSuggestion uses it for the app-language line.
     */
    public static Map<String, String> languageMapEn() {
        HashMap<String, String> languageMap = new HashMap<>();

        languageMap.put("en", "English");
        languageMap.put("nl", "Dutch");
        languageMap.put("fr", "French");
        languageMap.put("de", "German");
        languageMap.put("pt", "Portuguese");
        languageMap.put("es", "Spanish");
        languageMap.put("fi", "Finnish");
        languageMap.put("it", "Italian");
        languageMap.put("uk", "Ukrainian");
        languageMap.put("sv", "Swedish");
        languageMap.put("bg", "Bulgarian");
        languageMap.put("zh", "Chinese");
        languageMap.put("el", "Greek");
        languageMap.put("pl", "Polish");
        languageMap.put("ko", "Korean");
        languageMap.put("ru", "Russian");
        languageMap.put("tr", "Turkish");
        languageMap.put("ca", "Catalan");
        languageMap.put("cs", "Czech");
        languageMap.put("da", "Danish");
        languageMap.put("et", "Estonian");
        languageMap.put("hu", "Hungarian");
        languageMap.put("ja", "Japanese");
        languageMap.put("lv", "Latvian");
        languageMap.put("lt", "Lithuanian");
        languageMap.put("ro", "Romanian");
        languageMap.put("sr", "Serbian");
        languageMap.put("sk", "Slovak");
        languageMap.put("th", "Thai");

        return languageMap;
    }

    /**
     * Records the update time for dataUpdatedAfter and drops the loader's caches so the next reads
     * see the new data.
     */
    public static void notifyDataUpdated() {
        AppUtils.lastDataUpdate = new Date();
        if (AppUtils.dataLoader != null) {
            AppUtils.dataLoader.clearCaches();
        }
    }

    /**
     * Loads a Player, Game, Location or Play by key from its class name; any other name gives
     * null.
     */
    @Nullable
    public static DataClass loadObjectOfClass(Context ctx, String classString, String pk) {
        DataClass dataObject = null;
        if (classString.equals("Player")) {
            dataObject = Player.getInstance(ctx, pk);
        } else if (classString.equals("Game")) {
            dataObject = Game.getInstance(ctx, pk);
        } else if (classString.equals("Location")) {
            dataObject = Location.getInstance(ctx, pk);
        } else if (classString.equals("Play")) {
            dataObject = Play.getInstance(ctx, pk);
        }
        return dataObject;
    }

    /**
     * Metadata JSON as a map of plain Java values. null, empty or unreadable text gives an empty
     * map.
     */
    @NonNull
    public static HashMap<String, Object> metaValuesForMetaData(String metaData) {
        if (metaData != null && !metaData.isEmpty()) {
            try {
                return (HashMap<String, Object>) AppUtils.convertFromJsonObject(new JSONObject(metaData));
            } catch (Exception ex) {
                // Unreadable meta data yields an empty map
            }
        }
        return new HashMap<>();
    }

    public static void makeMenuIconsWhite(Context ctx, Menu menu) {
        for (int i = 0; i < menu.size(); ++i) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this icon its own state, so the white filter does not carry over to
                // other uses of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(ctx, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private static List<String> obfuscateKeys() {
        return Arrays.asList(
            "langCode",
            "bggId",
            "scoreType",
            "groups",
            "templateId",
            "repetition",
            "isExtra",
            "hideSingleGroupLabel",
            "showWithExpansions",
            "hideWithExpansions",
            "hasSubTotal",
            "bestTotalWins",
            "minPlayerCount",
            "maxPlayerCount",
            "minRealPlayerCont",
            "maxRealPlayerCount",
            "defaultLanguage",
            "bestSingleRoundWins",
            "mostBestRoundsWins",
            "worstSingleRoundWins",
            "bestScore",
            "canWinWhenLost",
            "variants",
            "groupIds",
            "includedGroupId",
            "minRepeat",
            "maxRepeat",
            "headerColor",
            "footerColor",
            "headerTextColor",
            "footerTextColor",
            "radioOverall",
            "ignoredForTotal",
            "radio",
            "checkbox",
            "subtotal",
            "include",
            "value",
            "win",
            "lose",
            "textColor",
            "color",
            "total",
            "version",
            "name",
            "id",
            "type",
            "rounds",
            "false",
            "true",
            "label",
            "rows",
            "scores",
            "negative",
            "repeatable",
            "highest",
            "lowest",
            "†",
            "‡",
            "æ",
            "º",
            "œ",
            "®",
            "∑"
        );
    }

    // Replaces known keys by numbered tokens and JSON punctuation by other characters, then Base64-encodes
    public static String obfuscate(String s) {
        if (s == null) {
            return null;
        }
        List<String> keyList = AppUtils.obfuscateKeys();
        // Example: the word at position 2 becomes π2ø. Words are replaced in list order, so a
        // longer word is tokenized before a shorter word inside it can split it.
        for (int i = 1; i <= keyList.size(); i++) {
            s = s.replace(keyList.get(i-1), "π" + i + "ø");
        }
        return "ƒ" + Base64.encodeToString(
                s
                .replace("{", "†")
                .replace("}", "‡")
                .replace("[", "®")
                .replace("]", "∑")
                .replace(":", "æ")
                .replace(",", "º")
                .replace("\"", "œ")
                .getBytes(StandardCharsets.UTF_8)
        , 0);
    }

    /**
     * Vibrates on view unless the view is null or the DisableHapticFeedback preference is set.
     * FLAG_IGNORE_GLOBAL_SETTING plays it even when system touch feedback is off, and CONFIRM is
     * used on API 30+ when mightWantLowFeedback is set.
     */
    public static void provideHapticFeedback(@Nullable View view, boolean mightWantLowFeedback) {
        if (view == null) return;

        if (AppUtils.getMainActivity() != null && AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "DisableHapticFeedback", false)) return;

        view.setHapticFeedbackEnabled(true);

        int feedBackLevel = HapticFeedbackConstants.CONTEXT_CLICK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mightWantLowFeedback) {
            feedBackLevel = HapticFeedbackConstants.CONFIRM;
        }
        view.performHapticFeedback(feedBackLevel, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * Number with its localized ordinal suffix. A last digit of 1, 2 or 3 picks its own suffix,
     * and a tens digit of 1 above 10 switches to the teens suffix: 21 gets the 1 suffix, while 12
     * and 113 get the teens suffix. 4 gets the default.
     */
    public static String ordinalForNumber(Context ctx, int number) {
        String ordinal= ctx.getString(R.string.ordinal_default_suffix);
        String str = "" + number;
        switch (str.charAt(str.length() - 1)) {
            case '1':
                ordinal = ctx.getString(R.string.ordinal_1_suffix);
                break;
            case '2':
                ordinal = ctx.getString(R.string.ordinal_2_suffix);
                break;
            case '3':
                ordinal = ctx.getString(R.string.ordinal_3_suffix);
                break;
        }
        // Numbers whose tens digit is 1 use their own suffix
        if (number > 10 && str.charAt(str.length() - 2) == '1') {
            ordinal = ctx.getString(R.string.ordinal_1x_suffix);
        }
        return str + ordinal;
    }

    /**
     * Lower-case text without accents, for matching: "Café" becomes "cafe". NFD splits letters
     * from their combining marks, which are then removed.
     */
    public static String normalizedString(@NonNull String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }

    /**
     * Chooses which screen showSelector opens.
     */
    public enum SelectorType {
        PLAYERS,
        LOCATIONS,
        PERIODS,
        PLAYER_COUNTS,
        GAMES,
        GAME_COPIES,
        VERSIONS,
    }

    /**
     * Which process a setSyncStatus call speaks for; each process keeps its own last text.
     */
    public enum StatusProcess {
        None,
        CloudSync,
        CollectionSync,
    }

    /**
     * Contents of Sheets/<id>.bgssheet joined without line breaks, or an empty string when the
     * file is missing or unreadable.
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

    public static String removeEmojisFromString(String text) {
        // Keeps letters, marks, digits, punctuation, separators, format and surrogate characters,
        // currency signs, "+" and whitespace; other symbols are removed and the result trimmed.
        // "Dice ± Cards" becomes "Dice  Cards".
        return text.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\p{Sc}+\\s]", "").trim();
    }

    public static void removeStatusListener(StatusListener listener) {
        // Removes one matching entry; a listener added twice stays registered once.
        statusListeners.remove(listener);
    }

    /**
     * New instances pick up the current default locale, and the getters set their options again on
     * the next call.
     */
    public static void resetFormatters() {
        thousandsFormatter = new DecimalFormat();
        decimalFormatter = new DecimalFormat();
    }

    /**
     * Scales so the width becomes maxDimension, with the height following the aspect ratio, but
     * only when the bitmap is larger than that target; otherwise it is returned as is. Example:
     * 400 × 200 with 40 gives 40 × 20, and 100 × 400 gives 40 × 160. Running out of memory gives
     * null.
     */
    public static Bitmap scaleToMax(Bitmap bitmap, int maxDimension) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int resizedWidth = maxDimension;
        int resizedHeight = (int) (resizedWidth / ((float) originalWidth / originalHeight));
        if (originalWidth > resizedWidth || originalHeight > resizedHeight) {
            try {
                return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
            } catch (OutOfMemoryError e) {
                return null;
            }
        } else {
            return bitmap;
        }
    }

    /**
     * The target width is the screen width, but at least 1024 px.
     */
    public static Bitmap scaleToScreen(Activity activity, Bitmap bitmap) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return scaleToMax(bitmap, Math.max(1024, size.x));
    }

    /**
     * Creates a new Timer thread for each schedule. It moves to the main looper before touching
     * the status, and does nothing if there is no main activity.
     */
    private static void scheduleStatusUpdateTimer(long delay) {
        statusUpdateTimer = new Timer();
        statusUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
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

    /**
     * Absolute whole seconds between two dates, in either order; dates 90.9 s apart give 90.
     */
    public static int secondsBetween(Date date1, Date date2) {
        long delta = date2.getTime() - date1.getTime();
        return Math.abs((int) (delta / 1000));
    }

    public static void setDrawerIsLocked(boolean locked) {
        drawerIsLocked = locked;
    }

    /**
     * Updates an existing filter bar item: bold label when active, italic otherwise. An icon id of
     * 0 keeps the current icon.
     */
    public static void setFilterStatus(View mainView, String status, boolean active, int iconId) {
        TextView filterBarItemLabel = mainView.findViewById(R.id.filter_bar_item_label);
        filterBarItemLabel.setText(status);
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
            // Finds the popup helper in the private mPopup field by reflection and calls its
            // setForceShowIcon(true). Any failure is only printed, and icons stay hidden.
            Field[] fields = menu.getClass().getDeclaredFields();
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
        // Only the new adapter's browser callback is cleared; the previous adapter is simply
        // replaced.
        if (adapter != null) {
            adapter.setInsightsBrowserCallback(null);
        }
        insightsRecyclerViewAdapter = adapter;
    }

    /**
     * Call at startup. Stores the activity, replaces the English defaults for the status words and
     * prefixes with localized strings, and builds the user agent with the app's version code.
     */
    public static void setMainActivity(MainActivity activity) {
        doneString = activity.getString(R.string.status_done);
        otherString = activity.getString(R.string.other);
        CLOUD_SYNC_PREFIX = activity.getString(R.string.status_cloud_sync_prefix) + " ";
        COLLECTION_SYNC_PREFIX = activity.getString(R.string.status_collection_sync_prefix) + " ";

        mainActivity = activity;

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The app name is written with %20 in place of spaces.
            userAgent = "Board%20Game%20Stats/" + pInfo.versionCode + " " + System.getProperty("http.agent");
        } catch (PackageManager.NameNotFoundException e) {
            userAgent = System.getProperty("http.agent");
        }
    }

    /**
     * apply writes to disk in the background; reads in this process see the new value immediately.
     */
    public static void setSharedPreferenceBool(Context context, String key, boolean value) {
        SharedPreferences preferences = getSharedPreferences(context);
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

    /**
     * Encrypts with verberg before storing; if encryption fails, an empty string is stored.
     */
    public static void setSharedPreferenceStringSecure(Context context, String key, String value) {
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
     * Records a status for one process and shows it. A null status clears that process and falls
     * back to another process that is still running: cloud first, then collection, then other.
     * Clearing with None clears the display directly. Display happens at once when no timer is
     * pending, otherwise when the 500 ms timer fires.
     */
    public static void setSyncStatus(String status, StatusProcess process) {
        if (status == null) {
            // Example: collection sync clears while cloud sync still shows its text, so
            // currentStatus becomes the cloud text.
            if (process == StatusProcess.CloudSync || currentCloudSyncStatus == null) {
                if (process == StatusProcess.CollectionSync || currentCollectionSyncStatus == null) {
                    // Clearing with None sets displayedStatus to the done text. displayStatus then
                    // moves straight to null instead of showing "Done" first.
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
            // Any process other than the two syncs, None included, sets the "other" status.
            currentOtherStatus = status;
            currentStatus = status;
        }

        // While a timer is pending only the fields change; statusUpdateTimerFired shows the latest
        // value.
        if (statusUpdateTimer == null) {
            if (!settingStatus) {
                displayStatus();
            }
            // Opens the 500 ms window in which further calls are merged.
            scheduleStatusUpdateTimer(500);
        }
    }

    /**
     * Single-field edit dialog: text when stringValue is given, decimal when decimalValue is
     * given, integer otherwise. Validation with callback.isValidValue starts on the first edit and
     * enables or disables the Set button. IME Done presses Set.
     */
    public static void setValueAlert(Activity context, String displayTitle, Integer value, String stringValue, BigDecimal decimalValue, SetValueCallback callback, String hintText, String setButtonTitle) {
        final LinearLayout layout = new LinearLayout(context);
        final EditText input = new EditText(context);

        // define size and position
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // 20 dp side margins and 3 dp top and bottom margins, using the system density.
        editLayoutParams.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density),
                                     (int)  (3 * Resources.getSystem().getDisplayMetrics().density),
                                     (int) (20 * Resources.getSystem().getDisplayMetrics().density),
                                     (int)  (3 * Resources.getSystem().getDisplayMetrics().density));

        // add view at layout
        input.setLayoutParams(editLayoutParams);
        layout.addView(input);

        // Number keyboard for integer and decimal input; plain text only when stringValue is
        // given.
        input.setRawInputType((stringValue == null) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        input.setHint((hintText == null) ? context.getString(R.string.any_inline) : hintText);

        DecimalFormat f = new DecimalFormat("#.#");
        f.setMinimumFractionDigits(0);
        f.setMaximumFractionDigits(5);
        String setValue = "";
        // An integer value of 0 shows an empty field. Decimals show up to five places, so 2.5
        // appears as "2.5".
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
                                // A comma is read as a decimal point, so "2,5" becomes 2.5.
                                // Unparsable text reports null.
                                newDecimalValue = new BigDecimal(input.getText().toString().replace(",", "."));
                            } catch (Exception e) { }
                            callback.setValue(null, null, newDecimalValue);
                        } else {
                            Integer newIntValue = null;

                            if (!input.getText().toString().isEmpty()) {
                                newIntValue = Integer.parseInt(input.getText().toString());
                            }
                            callback.setValue(newIntValue, null, null);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_cancel_button), null)
                .create();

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

        // Selects the text after 100 ms, once the dialog has taken focus. Handler() uses the
        // calling thread's looper.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                input.selectAll();
            }

        }, 100);
    }

    /**
     * Returns metadata JSON with key set to value converted by convertToJsonObject, or removed
     * when value is null. Text cut off inside a lone sourceId string is repaired by closing it;
     * other cut-off text is discarded and rebuilt from just this key. Other parse errors return
     * the original text.
     */
    public static String setValueForKeyInMetaData(String key, Object value, String originalMetaData) {
        String metaData = originalMetaData;
        try {
            JSONObject newData = (metaData == null || metaData.length() == 0) ? new JSONObject() : new JSONObject(metaData);
            if (value == null) {
                newData.remove(key);
            } else {
                newData.put(key, convertToJsonObject(value));
            }
            metaData = newData.toString();
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Unterminated string at character")) {
                // Example: {"sourceId":"abc becomes {"sourceId":"abc"} and is parsed again.
                if (metaData != null && metaData.startsWith("{\"sourceId\":\"") && !metaData.endsWith("\"}")) {
                    metaData += "\"}";
                    Log.d("setValueInMetaData", "Metadata invalid, trying to fix");
                    return setValueForKeyInMetaData(key, value, metaData);
                } else {
                    Log.d("setValueInMetaData", "Metadata invalid, resetting and setting key");
                    return setValueForKeyInMetaData(key, value, null);
                }
            } else {
                e.printStackTrace();
            }
        }
        return metaData;
    }

    /**
     * Opens the BGG filter popup with the rule as JSON. The rule is enabled first, which changes
     * the object the caller passed in.
     */
    public static void showBggFilter(Activity activity, Fragment fragment, FilterRule.FilterType filterType, BggFilterRule filterRule, Bundle inBundle, boolean isAdvancedFilter) {
        Intent intent = new Intent(activity, PopupActivity.class);
        Bundle bundle = new Bundle();
        if (inBundle != null) {
            bundle.putAll(inBundle);
        }
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.BGG_FILTER);
        bundle.putInt(BggFilterRule.ARG_FILTER_TYPE, filterType.ordinal());
        if (filterRule != null) {
            filterRule.setEnabled(true);
            try {
                bundle.putString(BggFilterRule.ARG_FILTER_RULE, filterRule.jsonObject().toString());
            } catch (Exception e) { }
        }
        bundle.putBoolean("isFilterPopup", true);
        bundle.putBoolean("isAdvancedFilter", isAdvancedFilter);
        intent.putExtras(bundle);
        // With a fragment, the result (request code ACTIVITY_RESULT_BGG_FILTER) goes to that fragment's onActivityResult
        // instead of the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_BGG_FILTER);
        } else {
            activity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_BGG_FILTER);
        }
    }

    /**
     * Opens the generic choice popup. Null arguments are left out of the bundle, and isSelector is
     * sent as isContinuousSelect.
     */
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
        bundle.putBoolean("isContinuousSelect", isSelector);
        bundle.putInt("selectionFromItem", selectionFromItem);
        bundle.putBoolean("isFilterPopup", true);
        bundle.putBoolean("showFilterButton", showFilterButton);
        bundle.putBoolean("isAdvancedFilter", isAdvancedFilter);

        intent.putExtras(bundle);
        if (fragment != null) {
            // Request code ACTIVITY_RESULT_FILTER_ANYTHING marks results from this filter popup.
            fragment.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING);
        } else {
            activity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING);
        }
    }

    /**
     * Same popup without sub-items.
     */
    public static void showFilter(Activity activity, Fragment fragment, String filterTitle, ArrayList<String> possibleItems, ArrayList<Integer> possibleItemIds, ArrayList<String> selectedItems, String emptySelectionText, boolean isMultipleSelect, boolean isSelector, int selectionFromItem, boolean showFilterButton, boolean isAdvancedFilter) {
        showFilter(activity, fragment, filterTitle, possibleItems, possibleItemIds, null, null, null, selectedItems, emptySelectionText, isMultipleSelect, isSelector, selectionFromItem, showFilterButton, isAdvancedFilter);
    }

    /**
     * Opens a selector or filter popup for selectorType. Selection keys are sent only when
     * selectedIds is given. Period and player-count popups always get the filter button, and
     * filters and multi-select player pickers get it too.
     */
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

        // Without selectedIds the popup is not in selecting mode, and isFilter and
        // isMultipleSelect are not sent.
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
            // Request code ACTIVITY_RESULT_FILTER marks results from this selector popup.
            fragment.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_FILTER);
        } else {
            activity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_FILTER);
        }
    }

    /**
     * Ascending by value, returned as a LinkedHashMap in sorted order. Collections.sort is stable,
     * so equal values keep the map's iteration order.
     */
    public static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(Map<K, V> map) {
        return sortByValue(map, 0, null);
    }

    /**
     * direction 0 sorts ascending and any other value descending; a custom comparator overrides
     * the direction.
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

    /**
     * Resolves the img names used in the app's HTML to drawables scaled to maxHeight dp, keeping
     * their aspect ratio. At density 2 with maxHeight 16, a 48 × 24 drawable gets bounds of 64 ×
     * 32 px.
     */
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
                // Unknown names are logged as a warning and give null.
                Log.w("BGStats", "Image source " + source + " not mapped to ResourceId in AppUtils.ImageGetter.getDrawable()");
                return null;
            }
            Drawable d = ContextCompat.getDrawable(mContext, resource);

            int width = d.getIntrinsicWidth() * mMaxHeight / d.getIntrinsicHeight();
            d.setBounds(0, 0, width, mMaxHeight);
            return d;
        }
    }

    /**
     * Filled by loadBackupCheckData. Flags not set there stay false, and unpostedPlayCount stays
     * -1 until it is counted.
     */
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
            // One symbol each for bad and good; the warning symbol covers anything else, including
            // a null status.
            return backupStatus == BackupStatus.BACKUP_STATUS_BAD ? "🛑" : backupStatus == BackupStatus.BACKUP_STATUS_GOOD ? "✅" : "⚠️";
        }
    }

    /**
     * Sorts in place with naturalOrderingCompare. If that throws, the error goes to Crashlytics
     * and the list is sorted again by plain collator order of sortableName.
     */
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

                // The sign flips the collator result for descending order.
                return (descending ? -1 : 1) * collator.compare(name1, name2);
            });
        }
    }

    /**
     * Lower-cased sort key: dots removed, apostrophes followed by a space, ": " turned into two
     * spaces, and one leading article removed. With the article "the ", "The Lord of the Rings"
     * becomes "lord of the rings". null gives an empty string.
     */
    public static String sortableName(String name, String[] ignoredArticles) {
        if (name == null) {
            return "";
        }

        String sortableName = name.replace(".", ""). // this is for edge case: E.T. - The Extra-Terrestrial, better sorted as ETThe Extra-Terrestrial
                replace("'", "' ").replace("’", "' "). // Gritter 7 Guns, vs Gritters 7 Guns
                        replace("  ", " "). // if replacing ' with ' creates two spaces, it is annoying
                        replace(": ", "  ").toLowerCase(); // 7 Wonders 7 Wonders: Leaders sorts as 7 Wonders 7 Wonders  Leaders

        // Only the first matching article is removed, in the order articlesForSorting returns
        // them.
        for (String ignoredArticle : ignoredArticles) {
            if (sortableName.startsWith(ignoredArticle)) {
                return sortableName.substring(ignoredArticle.length());
            }
        }

        return sortableName;
    }

    /**
     * Copy of the input, keeping only winners when winnersOnly is set and sorted when withRank is
     * set. Winners come first, then rank ascending with missing ranks last, then name; a score
     * without a player sorts under "ZZZZZZZ".
     */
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
                            // Integer.compare(1, 2) is -1, so the winner sorts first.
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

    /**
     * Ends the 500 ms window. It retries after 100 ms while listeners are being notified;
     * otherwise it shows the latest status and, when a status is set, restarts a one-minute timer
     * that clears it.
     */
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
                                // Clearing through None skips the "Done" step and hides the
                                // status.
                                AppUtils.setSyncStatus(null, StatusProcess.None);
                            }
                        });
                    }
                }, 60000); // ms, 1 minute
            }
        }
    }

    /**
     * Currency codes offered for purchase prices; a fixed-size list on every call.
     */
    public static List<String> supportedCurrencies() {
        return Arrays.asList("USD", "EUR", "GBP", "CAD", "AUD", "JPY", "AED", "BGN", "BRL", "CHF", "CLP", "CNY", "COP", "CZK", "DKK", "HKD", "HUF", "IDR", "ILS", "INR", "ISK", "KRW", "KZT", "MXN", "MYR", "NOK", "NZD", "PHP", "PLN", "RON", "RUB", "SAR", "SEK", "SGD", "THB", "TRY", "TWD", "UAH", "YEN", "ZAR");
    }

    /**
     * Integers are widened and Longs kept; anything else, null entries included, is dropped. A
     * null list gives an empty one.
     */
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

    /**
     * Decrypts a Base64 value written by verberg, using a PBE cipher keyed by PREF_BASE, salted
     * with this device's ANDROID_ID and run for 20 iterations. A value from another device or from
     * before an ANDROID_ID change fails and gives an empty string.
     */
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

    /**
     * Reorders the token and cuts it into parts. Characters are read column by column from 5 rows
     * of 10, at positions 0, 10, 20, 30, 40, 1, 11 and so on; positions past the end are skipped.
     * The first two digits give the part count n, the next n two-digit numbers give the part
     * lengths, and the parts follow, joined with "-".
     */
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
        // Example: count 02 with lengths 03 and 04 starts at index (2 + 1) × 2 = 6. The first part
        // is characters 6–8 and the second is characters 9–12.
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

    /**
     * Inflates raw DEFLATE data from compressString into UTF-8 text. Truncated or corrupt input
     * gives null.
     */
    public static String uncompressString(byte[] input) {
        try {
            Inflater decompresser = new Inflater(true);
            decompresser.setInput(input);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buffer);
                // No output while more input or a dictionary is needed means the data ended early;
                // without this check the loop would never finish.
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                    throw new DataFormatException("Incomplete compressed data");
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

    /**
     * Fills the drawer header with the version text and the "me" player's name, BGG name and
     * picture, and makes a tap open that player's overview. Without a "me" player it shows setup
     * hints and a default image.
     */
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
                // If the package info is missing, the update ends before the header is filled.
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

                // With no stored picture, or when the player has an avatar, the avatar is drawn
                // into the frame instead of the image view.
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
                // On the "me" overview itself no tap handler is set, so the header does not open
                // the same screen again.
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
                            // A locked drawer stays open after the tap.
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

    public static void updateTopActivity(BaseActivity activity) {
        topActivity = activity;
    }

    /**
     * Reads one key from metadata JSON as plain Java values. Returns null for a missing key or for
     * empty or unreadable text, after the same sourceId repair that setValueForKeyInMetaData uses.
     */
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

    /**
     * Encrypts UTF-8 text with the same PBE setup as toon and returns Base64 without line breaks.
     * A null input encrypts empty bytes, and any failure gives an empty string.
     */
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
        // The whole text is red; askAndDeletePlays uses it for its delete buttons.
        Spannable spanRed = new SpannableString(warningString);
        spanRed.setSpan(new ForegroundColorSpan(Color.RED), 0, spanRed.length(), 0);
        return spanRed;
    }

    /**
     * Sort orders for lists. sortGamesNaturally records the name of ALPHABETICAL with a sort
     * failure.
     */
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

    /**
     * Passed as the reference of MainActivity.openImageIntent: the chosen image is kept at its
     * full width instead of being scaled down.
     */
    public static final int IMAGE_FLAG_NO_IMAGE_WIDTH_LIMIT = 1;

    /**
     * Receives the images picked through imageHandler, or why none could be picked.
     */
    public interface ImageHandlerCallback {
        void errorOccurred(String errorText);
        void imageSelectionCompleted(List<Uri> imageUris);
    }

    /**
     * Receives an image address typed in by the user instead of a picked image.
     */
    public interface ImageInputCallback {
        void errorOccurred(String errorText);
        void imageSelectionCompleted(String enteredImageUrl);
    }

    /**
     * Lets the user pick an image through the main activity's image intent and hands the result on
     * as a list; a host that cannot pick images reports an error.
     */
    public static void imageHandler(final ImageHandlerCallback callback, FragmentActivity activity, ImageInputCallback inputCallback) {
        // Only MainActivity can open the image picker; other hosts get an error immediately.
        if (!(activity instanceof MainActivity)) {
            callback.errorOccurred(activity.getString(R.string.an_error_occurred));
            return;
        }
        ((MainActivity) activity).openImageIntent(new MainActivity.ImageIntentCallback() {
            @Override
            public void imageSelectionCompleted(Uri imageUri, boolean isImportedImage) {
                // A single picked image arrives as a one-item list.
                callback.imageSelectionCompleted(Collections.singletonList(imageUri));
            }

            @Override
            public void imagesSelectionCompleted(List<Uri> imageUris) {
                callback.imageSelectionCompleted(imageUris);
            }

            @Override
            public void errorOccurred(String message) {
                callback.errorOccurred(message);
            }

            @Override
            public void permissionGranted() {
            }

            @Override
            public void missingPermissions() {
                callback.errorOccurred(activity.getString(R.string.alert_text_not_enough_permissions_add_image));
            }
        }, true, true, false, IMAGE_FLAG_NO_IMAGE_WIDTH_LIMIT);
    }

    static void reportScoreSheetFound(HasScoreSheetResult callback) {
        callback.hasScoreSheet(true);
    }

    static void reportNoScoreSheet(HasScoreSheetResult callback) {
        callback.hasScoreSheet(false);
    }

    /**
     * A failed check reports false, just like a missing sheet, so callers cannot tell the two
     * apart.
     */
    static void reportScoreSheetCheckFailed(HasScoreSheetResult callback) {
        callback.hasScoreSheet(false);
    }

    static void requestHasScoreSheet(String url, JSONObject object, Handler handler, HasScoreSheetResult callback) {
        runHasScoreSheetRequest(url, object, handler, callback);
    }

    /**
     * Only null counts as a failure here; an empty string is delivered as a loaded sheet.
     */
    static void deliverLoadedScoreSheet(String resultJson, ScoreSheetResult callback) {
        if (resultJson != null) {
            callback.loadFinished(resultJson);
        } else {
            callback.loadFailed();
        }
    }

    /**
     * Forwards unchanged to runLoadScoreSheetRequest, which blocks and must run off the main
     * thread.
     */
    static void requestScoreSheet(String url, JSONObject object, Context context, int bggId, Handler handler, ScoreSheetResult callback) {
        runLoadScoreSheetRequest(url, object, context, bggId, handler, callback);
    }

    /**
     * Forwards unchanged to animateColorStep.
     */
    static void updateAnimatedColor(int rFrom, float rDiff, int gFrom, float gDiff, int bFrom, float bDiff, AnimateColorCallback callback, ValueAnimator animation) {
        animateColorStep(rFrom, rDiff, gFrom, gDiff, bFrom, bDiff, callback, animation);
    }

    /**
     * Forwards unchanged to runPostScoreSheetSuggestion, which blocks on network I/O.
     */
    static void sendScoreSheetSuggestion(String email, int bggId, String gameName, int scoreSheetInBox, Bitmap image, String rulesLink, String otherInfo, String expansions, int players, int maxPlayers, Context context, PostScoreSheetSuggestionCallback callback) {
        runPostScoreSheetSuggestion(email, bggId, gameName, scoreSheetInBox, image, rulesLink, otherInfo, expansions, players, maxPlayers, context, callback);
    }

    /**
     * Forwards unchanged to setValueAlertOk.
     */
    static void onSetValueAlertOk(String puretext, SetValueCallback callback, EditText valueEdit, BigDecimal decimal, DialogInterface dialogInterface, int i) {
        setValueAlertOk(puretext, callback, valueEdit, decimal, dialogInterface, i);
    }

    /**
     * Forwards to setValueAlertKey, which always returns false.
     */
    static boolean onSetValueAlertEditorAction(AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        return setValueAlertKey(dialog, v, actionId, event);
    }

    static void onSetValueAlertFocus(EditText valueEdit) {
        setValueAlertFocus(valueEdit);
    }

    /**
     * Forwards to compareGamesNaturally: plain collator order, without number-aware comparison.
     */
    static int compareGamesForNaturalSort(boolean desc, Collator collator, String[] ignoredPrefixes, Game g1, Game g2) {
        return compareGamesNaturally(desc, collator, ignoredPrefixes, g1, g2);
    }
}
