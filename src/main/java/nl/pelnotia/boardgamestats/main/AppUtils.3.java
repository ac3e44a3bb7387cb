package nl.pelnotia.boardgamestats.main;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyChallengeOverviewRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;

public final class AppUtils {
    private static BGStatsAppComSyncer cloudSyncer;

    public static void displayRating(Context c, View view, BigDecimal myRating, boolean mine, boolean showEmpty, Integer ratingOption, boolean showAddRating, boolean showArrow) {
        View viewBackground = view.findViewById(R.id.background);
        View viewPersonalRatingBack = view.findViewById(R.id.personalRatingBack);
        // Reset on every call because the hyphen case raises this alpha to 0.5, and the same view
        // may be rendered again.
        viewPersonalRatingBack.setAlpha(0.15f);
        View viewPersonalRatingFront = view.findViewById(R.id.personalRatingFront);
        ImageView viewArrow = (ImageView) view.findViewById(R.id.dropdownArrow);

        View viewToApplyBackgroundTo = (viewBackground != null ? viewBackground : view);

        TextView ratingHex = (TextView) view.findViewById(R.id.ratingHex);

        View bggHex = view.findViewById(R.id.ratingHexBgg);

        if (viewArrow != null) {
            viewArrow.setVisibility(View.GONE);
        }

        // A null or zero rating is treated as no rating.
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
            // A rating between 0 and 1, such as 0.5, shows no number but still gets the colored
            // hex of its rating.
            if (myRating.intValue() == 0) {
                n = "";
            }
            else if (myRating.floatValue() >= 9.95f) {
                n = "10";
            }
            else {
                if (myRating.floatValue() % 1 == 0) {
                    nf.setMaximumFractionDigits(0);
                }
                else {
                    nf.setMaximumFractionDigits(1);
                }
                n = nf.format(myRating);
            }
            ratingHex.setText(n);

            // colorRes stays 0 when the rating is not mine. It is read only on paths where mine is
            // true.
            int colorRes = (mine ? AppUtils.colorResForRating(myRating, mine, ratingOption) : 0);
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

    private static String displayedStatus = null;
    private static String currentStatus = null;
    private static String doneString = "Done";
    private static Timer statusUpdateTimer = null;
    private static ArrayList<StatusListener> statusListeners = new ArrayList<>();
    private static boolean settingStatus = false;

    /**
     * newStatus is null once the status has been cleared.
     */
    public interface StatusListener {
        void statusUpdated(String newStatus);
    }

    private static void displayStatus() {
        // Listeners are called only on a change. Two nulls or two equal strings count as no
        // change.
        if (!((displayedStatus == null && currentStatus == null) || (displayedStatus != null && displayedStatus.equals(currentStatus)))) { // different
            // Set only while listeners are being notified.
            settingStatus = true;
            // When the status is cleared, "Done" is shown first and the timer clears it after 500
            // ms. No second timer is scheduled while one is pending. If "Done" is already
            // displayed, the else branch clears it to null immediately.
            if (currentStatus == null && !doneString.equals(displayedStatus)) { // set it to done
                displayedStatus = doneString;
                if (statusUpdateTimer == null) {
                    scheduleStatusUpdateTimer(500); // after a delay, we will set it to null
                }
            }
            else { // display immediately
                // Listeners receive a new String object, not the currentStatus instance.
                displayedStatus = (currentStatus == null ? null : new String(currentStatus));
            }

            for (StatusListener sl : statusListeners) {
                sl.statusUpdated(displayedStatus);
            }
            settingStatus = false;
        }
    }

    public interface DeleteDialogResult {
        void dialogCancelled();
        void objectDeleted();
        void deletionCancelled();
    }

    public interface DeletePlaysHandler {
        // send true if completely finished
        // send false for incremental updates on the way
        boolean update(boolean done, int playsLeft, boolean bggError);
    }

    private interface DeleteOnePlayHandler {
        // bggError when true means the play could not be deleted because it could not be synced with BGG
        void completion(boolean deleteSuccess, boolean bggError);
    }

    private static void doDeleteOnePlay(final Context c, final Play play, boolean deleteFromBGG, final DeleteOnePlayHandler handler) {
        Integer bggId = play.getBggId();
        // The play is deleted locally when BGG deletion is not requested or the play has no
        // positive BGG id. Local image files are removed before the database row.
        if (!deleteFromBGG || bggId == null || bggId <= 0) {
            // play is not on BGG, so delete immediately from DB
            // check if there are photos
            for (String localUrl : play.getPlayImages()) {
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
                    AppUtils.doDeleteOnePlay(c, play, false, handler);
                }
                else {
                    handler.completion(false, true);
                }
            }
        });

        // A false return means the BGG delete was not started. The play stays in the database and
        // is reported back as a BGG error.
        if (!syncingToBGG) {
            handler.completion(false, true);
        }
    }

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
        // This uses the id-based BGG delete, unlike doDeleteOnePlay, which passes the whole play.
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

    public static void doDeletePlays(final Context c, final ArrayList<Play> plays, final boolean deleteFromBGG, final List<Play> playsWithBGGError, final DeletePlaysHandler handler) {
        // An empty list finishes at once, without a cloud sync and without the not-all-deleted
        // alert. The error flag here ignores whatever playsWithBGGError already holds.
        if (plays.size() == 0) {
            // done
            handler.update(true, 0, false);
            return;
        }

        // Takes plays off the front of the caller's list, so the list is consumed and is empty
        // once the final update fires. Each deletion starts only from the previous one's
        // completion callback, so plays are deleted strictly one at a time, even when BGG replies
        // asynchronously.
        final Play playToDelete = plays.remove(0);
        doDeleteOnePlay(c, playToDelete, deleteFromBGG, new DeleteOnePlayHandler() {
            @Override
            public void completion(boolean deleteSuccess, boolean bggError) {
                if (bggError) {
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

                // Intermediate updates always report bggError as false. Only the final call
                // reports whether any play failed on BGG.
                handler.update(false, plays.size(), false);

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
                    obs.removeOnGlobalLayoutListener(this);

                    // The view holder may have been recycled for another game while waiting. In
                    // that case the deferred draw is dropped.
                    if (holderCheck != null && gameId != null) {
                        if (!gameId.equals(holderCheck.gameId)) {
                            return;
                        }
                    }

                    // Passing null for gameId and holderCheck skips the recycle check on the
                    // retry, since it was just done.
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

        final int width;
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

        if (width == progressBar.getWidth()) { // no changes, don't update
            return;
        }

        if (timeMarker != null) {
            if (timePercentage > 0F) {
                timeMarker.setVisibility(View.VISIBLE);

                // The marker sits 7 dp in plus the elapsed-time share of maxWidth. It is shifted
                // back 1 dp after truncation to whole pixels. It turns red when the time share is
                // ahead of the progress share.
                float exactMargin = (7F * multiplierForDpToPx) + (maxWidth * timePercentage / 100F);
                float margin = (int) exactMargin - (1F * multiplierForDpToPx);

                timeMarker.setX(margin);
                int color = timePercentage > percentage ? R.color.progresstimeRed : R.color.progresstime;
                timeMarker.setBackgroundColor(ContextCompat.getColor(c, color));
            }
            else {
                timeMarker.setVisibility(View.GONE);
            }
        }

        if (!animate) {
            ViewGroup.LayoutParams params = progressBar.getLayoutParams();
            params.width = (int) (7F * multiplierForDpToPx + width);
            progressBar.setLayoutParams(params);
            return;
        }

        // Grows the bar from 7 dp to its full width over 800 ms. Frames are skipped if the holder
        // has moved on to another game.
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

    public static void drawTagsInView(Activity activity, List<Tag> tags, int leftMargin, LinearLayout toView, float multiplierForDpToPx) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final List<View> tagViews = new ArrayList<View>();

        for (int i = 0; i < tags.size(); i++) {
            // Only the first tag gets the caller's left margin. The rest are spaced 3 dp apart.
            int margin = (i == 0 ? leftMargin : 3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (margin * multiplierForDpToPx), (int) (multiplierForDpToPx * 1.5), 0, 0);

            Tag tag = tags.get(i);
            // With a root given, inflate attaches the view and returns the root, so the new tag is
            // taken as the last child.
            inflater.inflate(R.layout.tag_view_small, toView);
            View v = toView.getChildAt(toView.getChildCount() - 1);
            tagViews.add(v);
            v.setLayoutParams(params);
            TextView label = (TextView) v.findViewById(R.id.filterBarItemLabel);
            label.setText(tag.getDisplayName());
        }

        // Overflow is checked once, just before the first draw, when positions are known. A single
        // tag is never removed.
        if (tags.size() > 1) {
            final LinearLayout view = toView;
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int i;
                    View v;
                    // A set is used because a tag can be marked both as overflowing and as the
                    // previous tag of one that barely shows. The set keeps the "n more" count from
                    // counting it twice.
                    HashSet<View> removeViews = new HashSet<>();
                    for (i = 0; i < tagViews.size(); i++) {
                        v = tagViews.get(i);
                        if (v.getRight() >= view.getWidth()) {
                            removeViews.add(v);

                            // if less than 30dp is showing, we want to also remove the previous tag
                            if (view.getWidth() - v.getLeft() < multiplierForDpToPx * 30F && i > 0) {
                                removeViews.add(tagViews.get(i - 1));
                            }
                        }
                    }

                    view.getViewTreeObserver().removeOnPreDrawListener(this);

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

                    // Returning true lets this draw pass continue.
                    return true;
                }
            });
        }
    }

    public static String filterName(Context c, ArrayList<Long> filterIds, int noFilterTextRes, Class model) {
        return filterName(c, filterIds, noFilterTextRes, 0, model);
    }

    public static String filterName(Context c, ArrayList<Long> filterIds, int noFilterTextRes, int morePropertiesTextRes, Class model) {
        if (filterIds == null || filterIds.size() == 0) {
            return c.getString(noFilterTextRes);
        }
        else if (filterIds.size() == 1) {
            // single item on filter, so we retrieve it to get the name
            DataClass object = null;
            // For a single id, the object's name is shown. An unknown model class or a missing
            // object falls through to the count text.
            if (model == Game.class) {
                object = Game.getInstance(c, filterIds.get(0));
            }
            else if (model == Player.class) {
                object = Player.getInstance(c, filterIds.get(0));
            }
            else if (model == Location.class) {
                object = Location.getInstance(c, filterIds.get(0));
            }

            if (object != null) {
                return object.getName();
            }
        }

        // A resource id of 0 falls back to the generic "n selected" text.
        if (morePropertiesTextRes == 0) {
            return String.format(c.getString(R.string.n_selected), filterIds.size());
        }
        return String.format(c.getString(morePropertiesTextRes), filterIds.size());
    }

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

        // Unlike filterName, there is no fallback for a resource id of 0, so callers must pass a
        // real resource here.
        return String.format(c.getString(morePropertiesTextRes), filterUuids.size());
    }

    public interface findImageResult {
        void foundBetterImage(boolean doUpdate, String imageUrl);
    }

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
        if (thumbnailUrl.length() < 4) {
            // unable to parse
            handler.foundBetterImage(false, null);
            return;
        }

        String[] urls = new String[3];
        urls[0] = thumbnailUrl; // used to check if the thumbnail exists
        // The extension is assumed to be the last 4 characters, such as ".jpg". Shorter URLs are
        // rejected above.
        urls[1] = thumbnailUrl.substring(thumbnailUrl.length() - 4); // extension
        urls[2] = thumbnailUrl.substring(0, thumbnailUrl.length() - 4); // base without extension

        AsyncTask<String, Float, String> task = new AsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... param) {
                String fullUrl = param[0];
                String urlExtension = param[1];
                String urlBase = param[2];

                boolean exists = httpFileExists(fullUrl);

                // now we try to find a bigger image
                String imageUrl = null;

                if (!exists) {
                    // cancel does not stop doInBackground. It only means onCancelled runs instead
                    // of onPostExecute, so the handler gets (false, null).
                    this.cancel(true);
                }

                // Only thumbnails ending in "_t" are tried. For example, "pic_t.jpg" is tried as
                // "pic_md.jpg", then as "pic.jpg".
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

                // When the thumbnail exists but no bigger image is found, the handler gets (true,
                // null).
                return null;
            }

            @Override
            protected void onCancelled() {
                // thumbnail doesn't exist
                handler.foundBetterImage(false, null);
            }

            @Override
            protected void onPostExecute(String result) {
                handler.foundBetterImage(true, result);
            }
        };

        task.execute(urls);
    }

    public static String formatRelativeDate(Context c, Date date, DateFormat format, boolean showDayOfWeek) {
        if (date == null) {
            return c.getString(R.string.never);
        }
        Date today = new Date();
        // daysBetween of a future date is negative, and any future date shows as "soon". After 3
        // days, the date is formatted in full, with no weekday added.
        int daysBetween = daysBetween(AppUtils.cleanDate(date), AppUtils.cleanDate(today));
        String txt;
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

            // Adds the short weekday name, for example "Today (Mon)".
            txt += String.format(" (%s)", sdf.format(date));
        }

        return txt;
    }

    public static String formatRelativeDate(Context c, Date date, boolean showDayOfWeek) {
        return formatRelativeDate(c, date, DateFormat.getDateInstance(DateFormat.MEDIUM), showDayOfWeek);
    }

    public static String formatTimeInterval(Integer interval) {
        if (interval == null || interval == 0) {
            return "–:––";
        }

        int hours;
        int minutes;
        // Example: 125 minutes gives "2:05". A null or 0 interval shows the placeholder.
        hours = interval / 60;
        minutes = interval % 60;

        String time = hours + ":";

        String minutesString = minutes < 10 ? "0" : "";
        minutesString += minutes;

        time += minutesString;

        return time;
    }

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
        // Under an hour, minutes are always shown exactly, for example "≈50m".
        if (hours == 0) {
            timeLabel = (isApproximate ? "\u2248" : "");
            timeLabel += minutes + minutesAbbreviation;
        }
        else {
            // Rounding examples with intelligentCutoffs: 65 min gives "1h" and 80 min gives
            // "1.5h". 105 min and 150 min fall through and round to "2h" and "3h". Without
            // intelligentCutoffs, 150 min gives "2h 30m". The unit letters come from resources.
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
                timeLabel = (isApproximate ? "\u2248" : "") + hours + hoursAbbreviation + " " + minutes + minutesAbbreviation;
            }
        }

        return timeLabel;
    }

    public static int getAverageColor(Bitmap bitmap, int sampleSize, int regionSize) {
        // Averages over the whole bitmap.
        return getAverageColor(bitmap, sampleSize, AverageColorPart.all, regionSize);
    }

}
