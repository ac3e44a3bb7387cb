/*
 * Shows a play's images as thumbnails in a RecyclerView, one item for each entry of
 * mPlay.getPlayImages(). Binding asks the app's image loader to draw each URI, shows a
 * missing-image icon when loading fails, and counts URIs the loader rejects. A tap opens
 * ImageViewerActivity, or, when the delete-instead-of-zoom flag is set, the same dialog a long
 * press opens. That dialog removes or copies an image. It then edits the play's image list, marks
 * the play dirty, writes to the database unless the flag is set, refreshes the adapter and
 * notifies the handler or callback.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.ImageViewerActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;

public class MyImageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final Activity mActivity;
  private Play mPlay;
  /**
   * When true, a tap opens the context dialog instead of the viewer. Delete and copy then also
   * skip deleting the local file and updating the database, so the changes stay only on the
   * in-memory play.
   */
  private boolean tempDeleteInsteadOfZoom;
  /**
   * The delete action calls mReplacementHandler when it is set and falls back to this callback
   * otherwise.
   */
  private PlayImageRecyclerViewCallback mCallback;
  private ImageReplacementHandler mReplacementHandler;
  private static final int TYPE_IMAGE_ITEM = 0;

  /**
   * The first imageNotAllowed report for a URI puts it here and the second puts it in
   * notAllowedImageUrisTwice.
   */
  private HashSet<String> notAllowedImageUrisOnce = new HashSet<>();
  /**
   * URIs in this set skip the loader entirely and are bound straight to notAllowedStubId.
   */
  private HashSet<String> notAllowedImageUrisTwice = new HashSet<>();
  /**
   * Holds the stub id from the latest imageNotAllowed report and is shared by every twice-rejected
   * URI.
   */
  private int notAllowedStubId = 0;

  /**
   * Does not call any notify method, so the list is only redrawn once the adapter is notified.
   */
  public void setPlay(Play play) {
    mPlay = play;
  }
  public interface PlayImageRecyclerViewCallback
  //////////////////////////////////////////////
  {
    void imagesUpdated();
  }

  /**
   * Told when the user asks to replace or delete an image; the adapter has already removed a
   * deleted image from the play when deleteImageAsked is called.
   */
  public interface ImageReplacementHandler {
    void replaceImageAsked(Uri imageUri, String imageText, boolean isNewImage);
    void deleteImageAsked(Uri imageUri, String imageText);
  }

  public class ImageItemViewHolder extends RecyclerView.ViewHolder
  ////////////////////////////////////////////////////////////////
  {
    public final View mView;
    public final ImageView mImageView;

    public Play.PlayerScore mScore;

    public ImageItemViewHolder(View view) {
      super(view);
      mView = view;
      mImageView = (ImageView) view.findViewById(R.id.imageView);
    }
  }

  /**
   * Indexes the play's list directly, so adapter positions and list order are the same.
   */
  private String getImageUri(int position) {
    return mPlay.getPlayImages().get(position);
  }

  public MyImageRecyclerAdapter(Activity activity,
                                PlayImageRecyclerViewCallback callback,
                                Play play,
                                boolean tempDeleteSteadOfZoomImage)
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  {
    mActivity = activity;
    mPlay = play;
    mCallback = callback;
    tempDeleteInsteadOfZoom = tempDeleteSteadOfZoomImage;
  }

  /**
   * The cast is needed because null alone would match both four-argument constructors.
   */
  public MyImageRecyclerAdapter(Activity activity, ImageReplacementHandler replacementHandler, Play play, boolean tempDeleteSteadOfZoomImage) {
    this(activity, (PlayImageRecyclerViewCallback) null, play, tempDeleteSteadOfZoomImage);
    mReplacementHandler = replacementHandler;
  }

  /**
   * Uses the light bubble drawable as the text view's background and centres the text
   * horizontally.
   */
  private void makeBubbleBackground(TextView bubbleText) {
    Drawable bg = ContextCompat.getDrawable(mActivity, R.drawable.bubble_background_light);
    bubbleText.setBackground(bg);
    bubbleText.setGravity(Gravity.CENTER_HORIZONTAL);
  }

  private void showImageContextMenu(View itemView, final int position) {

    // The dialog wording and button labels depend on whether the image is stored in the app or is
    // only a link.
    final String imageUri = mPlay.getPlayImages().get(position);
    final boolean isLocalImage = Play.isLocalImage(mActivity, imageUri);
    String message = mActivity.getString(isLocalImage ? R.string.this_image_is_stored_in_app : R.string.this_image_is_only_a_link);

    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity)
        .setTitle(mActivity.getString(R.string.title_play_image))
        .setMessage(message)
        .setNeutralButton(isLocalImage ? AppUtils.warningText(mActivity.getString(R.string.alert_delete_button)) : mActivity.getString(R.string.alert_remove_link_button), (dialog, which) -> {
          // Only local images lose their file, and only when the flag is false. A failed delete is
          // just logged and the entry is still removed from the list.
          if (isLocalImage && ! tempDeleteInsteadOfZoom && ! AppUtils.getImageLoader(mActivity).deleteLocalImage(imageUri)) {
            Log.d(this.getClass().getName(), "Could not delete image");
          }
          ArrayList<String> playImages = mPlay.getPlayImages();
          // The guard skips removal if the list no longer reaches this position, so a stale
          // position cannot throw here.
          if (playImages.size() > position) {
            playImages.remove(position);
          }
          mPlay.setDirty(true);
          mPlay.setPlayImages(playImages);
          if (! tempDeleteInsteadOfZoom) {
            AppUtils.getDatabaseHelper(mActivity).update(mPlay);
          }
          notifyDataSetChanged();
          if (mReplacementHandler != null) {
            // The image text is always passed as null from this path.
            mReplacementHandler.deleteImageAsked(Uri.parse(imageUri), null);
          } else {
            mCallback.imagesUpdated();
          }
        })
        .setNegativeButton(mActivity.getString(isLocalImage ? R.string.save_copy_button : R.string.alert_copy_into_app_button), (dialog, which) -> {
          // When the activity is not MainActivity, the copy button closes the dialog without doing
          // anything.
          if (! (mActivity instanceof MainActivity)) {
            // Only MainActivity knows how to copy uri's into files.
            return;
          }
          MainActivity mainActivity = (MainActivity) mActivity;
          try {
            Uri uri = Uri.parse(imageUri);
            if (isLocalImage) {
              // The US locale keeps the timestamp digits ASCII, and the toast below reports the
              // file as this prefix plus ".jpg".
              SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
              String copyImageFileNamePrefix = mActivity.getString(R.string.title_play_image) + " " + sdf.format(new Date());

              // A null result from saveImageToLocalStorage means the copy failed, so an alert is
              // shown and nothing else changes.
              if (mainActivity.saveImageToLocalStorage(uri, true, copyImageFileNamePrefix) == null) {
                AppUtils.displayAlert(mActivity, mActivity.getString(R.string.title_play_image), mActivity.getString(R.string.an_error_occurred), mActivity.getString(R.string.alert_cancel_button), null);
                return;
              }
              String savedCopyMessage = mActivity.getString(R.string.copy_of_image_saved_in_gallery) + "\n\"" + copyImageFileNamePrefix + ".jpg\"";
              Toast.makeText(mActivity, savedCopyMessage, Toast.LENGTH_SHORT).show();
            } else {
              // For a link, the bitmap is read through the content resolver, rotated as needed and
              // saved into the app. A null at either step shows the error alert.
              Bitmap bm = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), uri);
              Bitmap rotated = ImageLoader.rotateImageIfRequired(mActivity, bm, uri);
              Uri resultUri = (rotated == null) ? null : mPlay.savePlayImage(rotated);
              if (resultUri == null) {
                AppUtils.displayAlert(mActivity, mActivity.getString(R.string.title_play_image), mActivity.getString(R.string.an_error_occurred), mActivity.getString(R.string.alert_cancel_button), null);
                return;
              }
              ArrayList<String> playImages = mPlay.getPlayImages();
              // Matching is by URI rather than position, and the loop stops at the first match.
              // With duplicate entries, only the earliest one is replaced by the new app URI.
              for (int i = 0; i < playImages.size(); i++) {
                String item = playImages.get(i);
                if (item.equals(imageUri)) {
                  playImages.set(i, resultUri.toString());
                  break;
                }
              }
              mPlay.setPlayImages(playImages);
              mPlay.setDirty(true);
              if (!tempDeleteInsteadOfZoom) {
                AppUtils.getDatabaseHelper(mActivity).update(mPlay);
              }
              notifyDataSetChanged();
              Toast.makeText(mActivity, R.string.image_copied_into_the_app, Toast.LENGTH_SHORT).show();
            }
          } catch (Exception e) {
            AppUtils.displayAlert(mActivity, mActivity.getString(R.string.title_play_image), mActivity.getString(R.string.an_error_occurred), mActivity.getString(R.string.alert_cancel_button), null);
          }
        })
        .setPositiveButton(R.string.alert_OK, null);
    alertBuilder.create().show();
  }

  // ---------------- RecyclerView stuff ----------------

  @Override
  public int getItemCount() {
    return mPlay.getPlayImages().size();
  }

  @Override
  public int getItemViewType(int position) {
    // The adapter has only one view type, so onCreateViewHolder always takes the image branch.
    return TYPE_IMAGE_ITEM;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    ImageItemViewHolder imageItemViewHolder = (ImageItemViewHolder)holder;

    // Clearing first stops a recycled holder from showing the previous item's thumbnail while the
    // new one loads.
    imageItemViewHolder.mImageView.setImageDrawable(null);
    if (holder == null) { return; }

    final String imageUri = getImageUri(position);
    if (imageUri != null) {
      // After a URI has been rejected twice, the loader is no longer asked for it.
      if (notAllowedImageUrisTwice.contains(imageUri)) {
        imageItemViewHolder.mImageView.setImageResource(notAllowedStubId);
      } else {
        // The value 48 is passed to the loader together with the target ImageView.
        AppUtils.getImageLoader(mActivity).displayImage(imageUri, imageItemViewHolder.mImageView, 48, new ImageLoader.DisplayImageResultHandler() {
          @Override
          public void imageNotFound(int stubId) {
            // Both not-found and load-error replace the thumbnail with the missing-image icon.
            // Not-cached and loaded leave the view as the loader set it.
            imageItemViewHolder.mImageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_image_missing));
          }

          @Override
          public void imageNotCached(ImageView imageView) {
          }

          @Override
          public void imageLoadError(String imageUri, ImageView imageView, Bitmap loadedImage) {
            imageItemViewHolder.mImageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_image_missing));
          }

          @Override
          public void imageLoaded(String imageUri, ImageView imageView, Bitmap loadedImage) {
          }

          @Override
          public void imageNotAllowed(int stubId) {
            // The rejection is counted per URI, so a URI rejected on two binds gets the stub from
            // then on.
            notAllowedStubId = stubId;
            if (notAllowedImageUrisOnce.contains(imageUri)) {
              notAllowedImageUrisTwice.add(imageUri);
            }
            else {
              notAllowedImageUrisOnce.add(imageUri);
            }
          }
        });
      }
    }
    // The position is captured at bind time, so the click acts on the index this holder was last
    // bound to.
    imageItemViewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (tempDeleteInsteadOfZoom) {
          showImageContextMenu(v, position);
        } else {
          Intent intent = new Intent(mActivity, ImageViewerActivity.class);
          Bundle navigationBundle = new Bundle();

          // The viewer receives the URI, a title, the play id and the image index under these
          // keys.
          navigationBundle.putString("imageUri", imageUri);
          navigationBundle.putString("title", mActivity.getString(R.string.title_play_image));
          navigationBundle.putLong("playId", mPlay.getId());
          navigationBundle.putInt("imageIndex", position);
          intent.putExtras(navigationBundle);
          mActivity.startActivity(intent);
        }
      }
    });

    imageItemViewHolder.mImageView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showImageContextMenu(v, position);
        // Returning true consumes the long press, so the click listener does not also run.
        return true;
      }
    });
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case TYPE_IMAGE_ITEM:
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_play_overview_image, parent, false);
        return new ImageItemViewHolder(view);
      default:
        // Any view type other than TYPE_IMAGE_ITEM throws here.
        throw new RuntimeException("there is not type that matches the type " + viewType);
    }
  }
}
