/*
 * Builds the image choices for one game in this row order: no image, custom local image, the
 * original image (only when the game's metadata holds a non-empty GameOriginalUrl), the
 * BoardGameGeek default image, one row per copy with a positive version id and an image or
 * thumbnail URL, and finally a switch row. Tapping a row writes the game's preferred image, marks
 * an EditActivity host dirty and redraws all rows. Checkmarks are derived at bind time from the
 * preferred image or, when none is set, from bestCopyVersion. hasOriginalUrl and copiesWithUrls
 * fix the row count and positions, so the constructor and setData recompute both. Picking a custom
 * image goes through a permission check and MainActivity's image intent.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;

public class MyGameImageRecylerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity mActivity;
    /**
     * Loads previews, picks the best version and clears cached URLs for this adapter.
     */
    private BGSImagesHandler imagesHandler = null;

    private boolean hasOriginalUrl = false;
    /**
     * -1 when the game has no positive BGG id. With no preference set, bind reads -1 as "no
     * image", 0 as the BGG default and any other value as a copy's version id.
     */
    private int bestCopyVersion = -1;

    private Game mGame;
    /**
     * Copy rows in list order; the row position minus 3, or minus 4 with an original URL, gives
     * the index into this list.
     */
    private List<GameCopy> copiesWithUrls;

    /**
     * Launched with the storage or media permission name when the custom-image chooser lacks
     * access.
     */
    ActivityResultLauncher<String> permissionRequester;

    public MyGameImageRecylerViewAdapter(Activity activity, Game game, ActivityResultLauncher<String> _permissionRequester) {
        mActivity = activity;
        mGame = game;
        permissionRequester = _permissionRequester;

        imagesHandler = AppUtils.getBgsImagesHandler(activity);

        // Needs imagesHandler set first, since it may call bestVersion on it, and must run before
        // the row count is read.
        loadCopiesWithUrls();

        // This is computed here and changes the row count and every position after row 1.
        // setData recomputes it.
        hasOriginalUrl = !AppUtils.isEmpty(
            (String) AppUtils.valueForKeyInMetaData("GameOriginalUrl", mGame.getMetaData())
        );
    }

    /**
     * Rebuilds copiesWithUrls from scratch, so calling it again for a new game leaves none of the
     * old game's copies.
     */
    private void loadCopiesWithUrls() {

        copiesWithUrls = new ArrayList<>();

        for (GameCopy copy : mGame.getCopies()) {

            // Null checks come first so the unboxing comparisons never see null; a copy needs at
            // least one non-empty image or thumbnail URL.
            if (copy.getBggVersionId() != null && copy.getBggVersionId() > 0 && (!AppUtils.isEmpty(copy.getImageUrl()) || !AppUtils.isEmpty(copy.getThumbUrl()))) {
                copiesWithUrls.add(copy);
            }
        }

        if (mGame.getBggId() != null && mGame.getBggId() > 0) {

            bestCopyVersion = imagesHandler.bestVersion(mGame);

        } else {
            bestCopyVersion = -1;
        }
    }

    private void setDirty() {
        // Only an EditActivity host tracks unsaved changes; with other hosts the change lives on
        // the game object alone.
        if (mActivity instanceof EditActivity) {
            EditActivity act = (EditActivity) mActivity;
            act.setDirty();
        }
    }

    @Override
    public int getItemCount() {
        int base = 1;// no image
              base += 1;// custom image
              base += 1;// BoardGameGeek default image
              base += hasOriginalUrl ? 1 : 0;
        int extras = copiesWithUrls.size();
        int settings = 1;

        // With an original URL and two qualifying copies: 4 + 2 + 1 = 7 rows, with the switch at
        // position 6.
        return base + extras + settings;
    }

    private static int TYPE_ITEM = 1;
    private static int TYPE_SETTING = 2;

    @Override
    public int getItemViewType(int position) {
        // The switch is always the last row; every other position is an image choice.
        if (position == getItemCount()-1) {
            return TYPE_SETTING;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof SettingViewHolder) {
            SettingViewHolder holder = (SettingViewHolder) viewHolder;

            Object useGameImageBoolean = AppUtils.valueForKeyInMetaData("AlwaysUseGameImage", mGame.getMetaData());

            boolean useGameImage = false;
            // A missing or non-Boolean metadata value counts as false.
            if(useGameImageBoolean instanceof Boolean) {
                useGameImage = (Boolean) useGameImageBoolean;
            } else {
                useGameImage = false;
            }

            holder.mSettingSwitch.setText(R.string.pref_always_use_game_image_instead_of_version_image);
            holder.mSettingSwitch.setChecked(useGameImage);
            holder.mSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // Stores the new switch state by replacing the game's metadata with the map
                    // returned from the setter.
                    mGame.setMetaData(AppUtils.setValueForKeyInMetaData("AlwaysUseGameImage", isChecked, mGame.getMetaData()));
                }
            });

        } else if (viewHolder instanceof GameImageViewHolder) {
            GameImageViewHolder holder = (GameImageViewHolder) viewHolder;
            // Rows are recycled, so the checkmark and button are hidden first and each branch
            // shows only what applies to it.
            holder.mCheckmark.setVisibility(View.INVISIBLE);
            holder.mChooseButton.setVisibility(View.INVISIBLE);

            // 0 = automatic, 1 = none, 2 = custom, 3 = original, 4 = BoardGameGeek, otherwise a version id
            int preferredImage = (mGame.getPreferredImage() == null) ? Game.GAME_PREFERRED_IMAGE_NOT_SET : mGame.getPreferredImage();

            if (position == 0) {

                holder.mImageName.setText(mActivity.getString(R.string.no_image));
                holder.mImageDetail.setText("");
                holder.mImagePreview.setImageResource(R.drawable.gamebox);

                // Checked when the user chose none, or when nothing is chosen and bestCopyVersion
                // is -1.
                if (preferredImage == Game.GAME_PREFERRED_IMAGE_NONE ||
                    (preferredImage == Game.GAME_PREFERRED_IMAGE_NOT_SET && bestCopyVersion == -1))
                {
                    holder.mCheckmark.setVisibility(View.VISIBLE);
                }

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        setDirty();
                        mGame.setPreferredImage(Game.GAME_PREFERRED_IMAGE_NONE);
                        MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
                    }
                });

            } else if (position == 1) {

                holder.mChooseButton.setVisibility(View.VISIBLE);

                holder.mChooseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String permissionType = "android.permission.READ_EXTERNAL_STORAGE";
                        // Android 13 and later use READ_MEDIA_IMAGES instead of
                        // READ_EXTERNAL_STORAGE for reading images.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionType = "android.permission.READ_MEDIA_IMAGES";
                        }
                        if (ContextCompat.checkSelfPermission(mActivity, permissionType)
                            != PackageManager.PERMISSION_GRANTED)
                        {
                            // From Android 14 a grant limited to user-selected media is accepted
                            // as enough to open the chooser.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                if (ContextCompat.checkSelfPermission(mActivity, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                                    == PackageManager.PERMISSION_GRANTED)
                                {
                                    selectImage();
                                } else {
                                    permissionRequester.launch(permissionType);
                                }
                            } else {
                                permissionRequester.launch(permissionType);
                            }
                        } else {
                            selectImage();
                        }
                    }
                });

                holder.mImageName.setText(R.string.custom_image);

                if (!AppUtils.isEmpty(mGame.getLocalImageFileName())) {
                    holder.mImageDetail.setText(R.string.stored_locally);
                    imagesHandler.displayLocalImageInView(mGame, holder.mImagePreview, 120, null);

                } else {
                    holder.mImageDetail.setText(R.string.none_set);
                    holder.mImagePreview.setImageResource(R.drawable.gamebox);
                }

                if (preferredImage == Game.GAME_PREFERRED_IMAGE_LOCAL) {
                    holder.mCheckmark.setVisibility(View.VISIBLE);
                }

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // With no stored local file, tapping the row opens the chooser just like
                        // the button; with one, the tap only selects it.
                        if (AppUtils.isEmpty(mGame.getLocalImageFileName())) {
                            holder.mChooseButton.callOnClick();
                        } else {
                            setDirty();
                            mGame.setPreferredImage(Game.GAME_PREFERRED_IMAGE_LOCAL);
                            MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
                        }
                    }
                });

            } else if (position == 2 && hasOriginalUrl) {

                holder.mImageName.setText(R.string.original_image);
                holder.mImageDetail.setText(R.string.from_previous_bg_stats_version);

                // Read again at bind time; when the key no longer holds a string, the original
                // image is removed from the game.
                final String imageUrl = (String) AppUtils.valueForKeyInMetaData("GameOriginalUrl", mGame.getMetaData());

                if(imageUrl == null)
                {
                    imagesHandler.removeOriginalImageFromGame(mGame);
                    // Removing this row changes the row count, so clearing hasOriginalUrl and
                    // redrawing is posted to run after this bind returns rather than during it.
                    new Handler(mActivity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hasOriginalUrl = false;
                            MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
                        }
                    });
                } else {
                    imagesHandler.displayImageUrlForGameInView(imageUrl, mGame, holder.mImagePreview, null, 120, null, null, false, R.drawable.gamebox_loading);

                    if (preferredImage == Game.GAME_PREFERRED_IMAGE_ORIGINAL_URL) {
                        holder.mCheckmark.setVisibility(View.VISIBLE);
                    }

                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            setDirty();
                            mGame.setPreferredImage(Game.GAME_PREFERRED_IMAGE_ORIGINAL_URL);
                            imagesHandler.removeCacheForUrl(imageUrl);
                            MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
                        }
                    });
                }

            } else if (position == 2 || (position == 3 && hasOriginalUrl)) {

                // Reached at position 2 without an original URL, or at position 3 with one; uses
                // the thumbnail URL when the full image URL is null.
                final String imageUrl = mGame.getImageUrl() == null ? mGame.getThumbnailUrl() : mGame.getImageUrl();

                imagesHandler.displayImageUrlForGameInView(imageUrl, mGame, holder.mImagePreview, null, 120, null, null, false, R.drawable.gamebox_loading);

                holder.mImageName.setText(R.string.board_game_geek);
                holder.mImageDetail.setText(R.string.default_image);

                // With no preference set, a bestCopyVersion of 0 makes the BGG default the checked
                // row.
                if (preferredImage == Game.GAME_PREFERRED_IMAGE_BGG_REP ||
                    (preferredImage == Game.GAME_PREFERRED_IMAGE_NOT_SET && bestCopyVersion == 0))
                {
                    holder.mCheckmark.setVisibility(View.VISIBLE);
                }

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        setDirty();
                        mGame.setPreferredImage(Game.GAME_PREFERRED_IMAGE_BGG_REP);
                        imagesHandler.removeCacheForUrl(imageUrl);
                        MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
                    }
                });

            } else {

                // Copy rows follow the fixed rows: with an original URL, position 4 is copy 0;
                // without it, position 3 is copy 0.
                int copiesIndex = hasOriginalUrl ? position - 4 : position - 3;
                final GameCopy copy = copiesWithUrls.get(copiesIndex);

                holder.mImageName.setText(R.string.copy_in_collection);
                holder.mImageDetail.setText(copy.getVersionName());

                imagesHandler.displayImageForGameCopy(copy, holder.mImagePreview, 120, null);

                // equals compares the boxed version id with the boxed preferredImage, so the check
                // shows only when the stored preference equals this copy's id.
                if (copy.getBggVersionId() != null && copy.getBggVersionId().equals(preferredImage)) {
                    holder.mCheckmark.setVisibility(View.VISIBLE);
                }

                // With no preference set, the copy whose id matches bestCopyVersion is checked
                // instead.
                if (preferredImage == Game.GAME_PREFERRED_IMAGE_NOT_SET) {

                    if (copy.getBggVersionId() != null && bestCopyVersion == copy.getBggVersionId()) {
                        holder.mCheckmark.setVisibility(View.VISIBLE);
                    }
                }

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        setDirty();
                        mGame.setPreferredImage(copy.getBggVersionId());

                        // Uses the full image URL unless it is empty, falling back to the
                        // thumbnail, then clears the handler's cache entry for that URL before the
                        // redraw.
                        String imageUrl = AppUtils.isEmpty(copy.getImageUrl()) ? copy.getThumbUrl() : copy.getImageUrl();
                        imagesHandler.removeCacheForUrl(imageUrl);
                        MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Only the last row gets TYPE_SETTING; every other row uses the image-row layout.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_image, parent, false);
            return new GameImageViewHolder(view);
        } else if (viewType == TYPE_SETTING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_image_setting, parent, false);
            return new SettingViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    public class SettingViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final View mTopLine;
        public final View mBottomLine;
        public final Switch mSettingSwitch;

        public SettingViewHolder(View view) {
            super(view);
            mView = view;
            mTopLine = mView.findViewById(R.id.topLine);
            mBottomLine = mView.findViewById(R.id.bottomLine);

            mSettingSwitch = (Switch) mView.findViewById(R.id.settingSwitch);
        }
    }

    public class GameImageViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mImageName;
        public final TextView mImageDetail;
        public final ImageView mImagePreview;
        public final Button mChooseButton;
        public final ImageView mCheckmark;

        public GameImageViewHolder(View view) {
            super(view);
            mView = view;
            mImageName = (TextView) view.findViewById(R.id.imageName);
            mImageDetail = (TextView) view.findViewById(R.id.imageDetail);
            mImagePreview = (ImageView) view.findViewById(R.id.imagePreview);
            mChooseButton = (Button) view.findViewById(R.id.chooseButton);
            mCheckmark = (ImageView) view.findViewById(R.id.checkmark);
        }

        @Override
        public String toString() {
            return super.toString() + " 'GameImageViewHolder'";
        }
    }

    /**
     * Does nothing unless the host is a MainActivity, so with other hosts the chooser is not
     * opened.
     */
    public void selectImage() {

        if (mActivity instanceof MainActivity) {
            MainActivity act = (MainActivity) mActivity;

            act.openImageIntent(new MainActivity.ImageIntentCallback() {
                @Override
                public void imageSelectionCompleted(Uri imageUri, boolean wasChanged) {

                    try {

                        // The result is applied in a task posted to the main looper, so the game
                        // update and the redraw run on the UI thread.
                        Handler mainHandler = new Handler(mActivity.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                setDirty();
                                // Stores the picked URI as the local file name and selects it, so
                                // the custom row shows the new preview checked.
                                mGame.setLocalImageFileName(imageUri.toString());
                                mGame.setPreferredImage(Game.GAME_PREFERRED_IMAGE_LOCAL);
                                MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
                            };
                        };

                        mainHandler.post(myRunnable);

                    } catch (Exception e) {
                        // Reports the failure through this callback's own errorOccurred dialog.
                        errorOccurred(e.getMessage());
                    }
                }

                @Override
                public void imagesSelectionCompleted(List<Uri> imageUris) {
                }

                @Override
                public void missingPermissions() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.alert_title_not_enough_permissions))
                        .setMessage(mActivity.getString(R.string.alert_text_not_enough_permissions_add_image))
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create().show();
                }

                @Override
                public void errorOccurred(String errorMessage) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.alert_title_error_adding_image))
                        .setMessage(String.format(
                                mActivity.getString(R.string.alert_text_error_adding_image_message), errorMessage)
                        )
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create().show();
                }

                @Override
                public void permissionGranted() { selectImage(); }

            }, true, false, true, 0);
        }
    }

    /**
     * Reloads the copy rows, bestCopyVersion and hasOriginalUrl for the new game.
     */
    public void setData(Game game) {
        // mGame must be set before loadCopiesWithUrls, which reads the copies, BGG id and best
        // version from it.
        mGame = game;
        loadCopiesWithUrls();
        hasOriginalUrl = !AppUtils.isEmpty(
            (String) AppUtils.valueForKeyInMetaData("GameOriginalUrl", mGame.getMetaData())
        );
        MyGameImageRecylerViewAdapter.this.notifyDataSetChanged();
    }
}
