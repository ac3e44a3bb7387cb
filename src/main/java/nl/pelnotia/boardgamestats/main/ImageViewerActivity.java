/*
 * Shows one image full-screen in one of three modes taken from the intent extras: an avatar drawn
 * from JSON, an image file or content URI, or a remote URL in a WebView. If none of these is
 * given, the activity closes. onCreate copies the extras into fields and calls displayImage.
 * displayImage runs again after layout, after a storage permission is granted, after a rotation
 * and, once the avatar has been edited, on resume. The menu depends on how the viewer was opened:
 * for a play's image, identified by play id and index, it offers rotate and delete, and for a
 * player's avatar it offers edit choices. Sharing works whenever the ImageView holds a bitmap.
 */
package nl.pelnotia.boardgamestats.main;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.statistics.Avatar;

public class ImageViewerActivity extends BaseActivity {
    /**
     * Intent extra keys, read once in onCreate. displayImage checks the avatar, URI and URL keys
     * in that order, and the first one present decides the display mode.
     */
    public static final java.lang.String ARG_TITLE = "title";
    public static final java.lang.String ARG_IMAGE_URI = "imageUri";
    public static final java.lang.String ARG_IMAGE_URL = "imageUrl";
    public static final java.lang.String ARG_PLAY_ID = "playId";
    public static final java.lang.String ARG_IMAGE_INDEX = "imageIndex";
    public static final java.lang.String ARG_AVATAR_JSON = "avatarJson"; //will parse to avatar
    public static final java.lang.String ARG_PLAYER_ID = "playerId";

    /**
     * Request code matched in onActivityResult; a successful result with this code redraws the
     * image.
     */
    private static final int DOC_INTENT_CODE = 1001;
    private java.lang.String imageUri;
    private java.lang.String imageUrl;
    /**
     * Play id and image index together pick the entry in the play's image list that the rotate and
     * delete actions act on. Their defaults, 0 and -1, mean there is no play image.
     */
    private java.lang.Long playId;
    private int imageIndex;
    private java.lang.String avatarJson;
    private java.lang.Long playerId;
    /**
     * Set when the avatar editor is opened, so that onResume rebuilds avatarJson from the saved
     * player and redraws; it is cleared on first use.
     */
    private boolean isReloadOnResume;

    // handle result of permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           java.lang.String[] permission, int[] grantResults) {
        // Empty arrays mean the permission request was cancelled, so nothing is shown or changed.
        if (permission.length == 0) return;
        // Only the first result is read, because displayImage requests one permission at a time. A
        // denial closes the viewer once the dialog button is tapped.
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_title_not_enough_permissions))
                    .setMessage(getString(R.string.alert_text_not_enough_permissions_use_image))
                    .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create().show();
        } else if (requestCode == 6) {
            // Code 6 is the request displayImage makes for a URI image. On a grant the URI is set
            // straight on the view, and an empty drawable afterwards means it could not be read.
            ImageView imageView = findViewById(R.id.imageView);
            TextView alertTxt = findViewById(R.id.imageAlertText);
            imageView.setImageURI(android.net.Uri.parse(imageUri));
            if (imageView.getDrawable() == null) alertTxt.setVisibility(TextView.VISIBLE);
            else alertTxt.setVisibility(TextView.GONE);
        }
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        if (requestCode == DOC_INTENT_CODE) {
            if (resultCode == RESULT_OK) {
                displayImage(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Chooses the mode from the fields: avatar first, then URI, then URL, and it closes the
     * activity if all three are null. Each branch decides which of the three views is visible and
     * shows the alert text when loading fails.
     */
    private void displayImage(boolean isRetry) {
        ImageView imageView = findViewById(R.id.imageView);
        FrameLayout avatarView = findViewById(R.id.avatarView);
        WebView webView = findViewById(R.id.webView);
        TextView alertTxt = findViewById(R.id.imageAlertText);

        if (avatarJson != null) {
            imageView.setVisibility(android.widget.ImageView.GONE);
            webView.setVisibility(android.widget.ImageView.GONE);
            avatarView.setVisibility(FrameLayout.VISIBLE);
            // The avatar is drawn at the view's width, so it must wait until layout has run. The
            // listener removes itself on the first global layout pass that follows.
            if (avatarView.getWidth() == 0) {
                //layout not measured yet, try again once the layout is done
                ViewTreeObserver vto = avatarView.getRootView().getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        avatarView.getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        displayImage(isRetry);
                    }
                });
            } else {
                //read avatarJson
                Avatar avatar = Avatar.fromJson(avatarJson);
                // A null result from fromJson counts as unreadable avatar data and shows the alert
                // text instead of drawing.
                if (avatar == null) {
                    alertTxt.setVisibility(TextView.VISIBLE);
                } else {
                    alertTxt.setVisibility(TextView.GONE);
                    // The player's uuid is passed to the drawer only when a player id was given
                    // and that player still exists; otherwise it stays null.
                    String playerUuid = null;
                    if (playerId != null) {
                        Player player = Player.getInstance(this, playerId);
                        if (player != null) playerUuid = player.getUuid();
                    }
                    // Draws into avatarView at its measured width, which the zero-width check
                    // above guarantees is non-zero.
                    AvatarHelper.drawAvatar(this, null, avatar, avatarView.getWidth(), avatarView,
                            true, false, playerUuid);
                }
            }
        } else if (imageUri != null) {
            imageView.setVisibility(android.widget.ImageView.VISIBLE);
            webView.setVisibility(android.widget.ImageView.GONE);
            // A path under /data/user/ is read straight from the file system, with no storage
            // permission check. It is decoded at full size, then rotated as required before it is
            // shown.
            if (imageUri.startsWith("/data/user/")) {
                File imageFile = new File(imageUri);
                if (imageFile.exists()) {
                    FileInputStream input = null;
                    try {
                        input = new FileInputStream(imageFile);
                        Log.d("BGStats", "Reading player image from " + imageFile.toString());
                        Bitmap scaledImage = ImageLoader.rotateImageIfRequired(this,
                                BitmapFactory.decodeStream(input, null, null),
                                Uri.fromFile(imageFile));
                        if (scaledImage != null) {
                            imageView.setImageBitmap(scaledImage);
                            alertTxt.setVisibility(TextView.GONE);
                        } else {
                            alertTxt.setVisibility(TextView.VISIBLE);
                        }
                    } catch (Exception | OutOfMemoryError ignored) {
                        // Decode failures, including running out of memory on a large file, show
                        // the alert text instead of crashing.
                        alertTxt.setVisibility(TextView.VISIBLE);
                    } finally {
                        // Closed here so the stream is released on both success and failure; a
                        // failing close is ignored because the image result is already decided.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } else {
                String permissionNeeded;
                // From Android 13 the media-specific image permission takes the place of the
                // general storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    permissionNeeded = Manifest.permission.READ_MEDIA_IMAGES;
                else permissionNeeded = Manifest.permission.READ_EXTERNAL_STORAGE;
                // Asks only when the main permission is missing and, on Android 14 and later,
                // partial access to user-selected photos is missing too. For example, on Android
                // 14 with only selected-photo access granted, the image loads without asking.
                if (ContextCompat.checkSelfPermission(this, permissionNeeded) != PackageManager.PERMISSION_GRANTED
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED)
                ) {
                    // permission is not granted, ask for it
                    ActivityCompat.requestPermissions(this, new String[]{permissionNeeded}, 6);
                } else {
                    // The alert is hidden first and shown again by any failure callback or by a
                    // runtime exception thrown while starting the load.
                    try {
                        alertTxt.setVisibility(TextView.GONE);
                        AppUtils.getImageLoader(this).displayImage(imageUri, imageView, null,
                                new ImageLoader.DisplayImageResultHandler() {
                                    @Override
                                    public void imageNotFound(int failReason) {
                                        alertTxt.setVisibility(TextView.VISIBLE);
                                    }

                                    @Override
                                    public void imageLoaded(String uri, ImageView displayView, Bitmap bitmap) {
                                        alertTxt.setVisibility(TextView.GONE);
                                        // The bitmap, scaled to the screen, is set by hand only
                                        // when the loader left the view empty.
                                        if (displayView.getDrawable() == null)
                                            displayView.setImageBitmap(AppUtils.scaleToScreen(ImageViewerActivity.this, bitmap));
                                    }

                                    @Override
                                    public void imageNotAllowed(int failReason) {
                                        alertTxt.setVisibility(TextView.VISIBLE);
                                    }

                                    @Override
                                    public void imageNotCached(ImageView displayView) {
                                    }

                                    @Override
                                    public void imageLoadError(String uri, ImageView displayView, Bitmap bitmap) {
                                        alertTxt.setVisibility(TextView.VISIBLE);
                                    }
                                });
                    } catch (RuntimeException e) {
                        // Clearing the view keeps a stale image from staying behind the alert
                        // text.
                        imageView.setImageBitmap(null);
                        alertTxt.setVisibility(TextView.VISIBLE);
                        e.printStackTrace();
                    }
                }
            }
        } else if (imageUrl != null) {
            // Remote URLs go to the WebView instead of the ImageView. Zooming is enabled there but
            // the on-screen zoom buttons are hidden, leaving gestures only.
            imageView.setVisibility(android.widget.ImageView.GONE);
            webView.setVisibility(android.widget.ImageView.VISIBLE);
            alertTxt.setVisibility(TextView.GONE);
            webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setDisplayZoomControls(false);
            // The URL is HTML-escaped so quotes in it cannot end the src attribute early. The
            // whole page is then Base64-encoded and loaded with the base64 encoding flag, and the
            // image fills the page width on a green background.
            webView.loadData(
                    android.util.Base64.encodeToString(("<HTML>" +
                            "<BODY BGCOLOR=\"#196b3a\" style=\"margin:0;padding:0;width:100%\">" +
                            "<IMG SRC=\"" + TextUtils.htmlEncode(imageUrl) + "\" style=\"width:100%\"></BODY></HTML>").getBytes(), Base64.NO_PADDING),
                    "text/html", "base64");
        } else {
            // With no avatar, URI or URL there is nothing to show.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras all three sources stay null, so displayImage closes the activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageUrl = extras.getString(ARG_IMAGE_URL);
            imageUri = extras.getString(ARG_IMAGE_URI);
            String title = extras.getString(ARG_TITLE);
            if (title != null) setTitle(title);
            // The defaults 0 for the play id and -1 for the index keep the play-image menu off
            // when the viewer is opened for something else.
            playId = extras.getLong(ARG_PLAY_ID, 0);
            imageIndex = extras.getInt(ARG_IMAGE_INDEX, -1);
            avatarJson = extras.getString(ARG_AVATAR_JSON);
            // When extras exist, getLong yields 0 for a missing key, and the checks for a positive
            // id treat 0 as no player.
            playerId = extras.getLong(ARG_PLAYER_ID);
        }
        displayImage(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The play-image menu needs both a play id and an index; the avatar menu is used only when
        // an avatar is shown for a player with a positive id.
        if (playId > 0 && imageIndex > -1) {
            getMenuInflater().inflate(R.menu.menu_image_viewer, menu);
            Play play = Play.getInstance(this, playId);
            // An index past the end of the play's image list leaves the inflated menu as it is,
            // without adjusting the rotate items.
            if (play.getPlayImages().size() <= imageIndex) return true;
            // Rotation rewrites the stored image, so it is offered only for images kept by the
            // app.
            boolean isLocalImage = Play.isLocalImage(this, play.getPlayImages().get(imageIndex));
            MenuItem mnuRotLeft = menu.findItem(R.id.action_rotate_left);
            MenuItem mnuRotRight = menu.findItem(R.id.action_rotate_right);
            if (mnuRotLeft != null) mnuRotLeft.setVisible(isLocalImage);
            if (mnuRotRight != null) mnuRotRight.setVisible(isLocalImage);
        } else if (avatarJson != null && playerId != null && playerId > 0) {
            getMenuInflater().inflate(R.menu.menu_image_viewer_avatar, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle click event of action bar items
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_edit) {
            // The popup is anchored to the toolbar's edit button view. Its two items use ids 1 and
            // 2, which the listener below checks.
            ActionMenuItemView menuEdit = findViewById(R.id.menu_edit);
            PopupMenu popup = new PopupMenu(this, menuEdit);
            popup.getMenu().add(0, 1, 1, getString(R.string.edit_avatar_button));
            popup.getMenu().add(0, 2, 2, getString(R.string.button_set_custom_image));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == 1) {
                        // Item 1 opens the avatar editor directly and keeps this viewer open,
                        // setting the flag that makes onResume redraw with the edited avatar.
                        Intent editIntent = new Intent(ImageViewerActivity.this, EditActivity.class);
                        Bundle args = new Bundle();
                        args.putLong(ARG_PLAYER_ID, playerId);
                        args.putBoolean("isDirectEdit", true);
                        args.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_AVATAR);
                        editIntent.putExtras(args);
                        startActivity(editIntent);
                        isReloadOnResume = true;
                    } else if (menuItem.getItemId() == 2) {
                        // Item 2 closes the viewer before opening the player editor in
                        // custom-image mode.
                        Intent editIntent = new Intent(ImageViewerActivity.this, EditActivity.class);
                        Bundle args = new Bundle();
                        args.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_PLAYER);
                        args.putLong(ARG_PLAYER_ID, playerId);
                        args.putBoolean("setCustomImage", true);
                        editIntent.putExtras(args);
                        onBackPressed(); //close the image viewer
                        startActivity(editIntent);
                    }
                    return true;
                }
            });
            popup.show();
            return true;
        } else if (item.getItemId() == R.id.action_rotate_left || item.getItemId() == R.id.action_rotate_right) {
            // The play is read again so the index is checked against the current image list before
            // rotating.
            Play play = Play.getInstance(this, playId);
            if (play.getPlayImages().size() <= imageIndex) return true;
            String playImage = play.getPlayImages().get(imageIndex);
            AppUtils.getImageLoader(this).rotateLocalImage(playImage, item.getItemId() == R.id.action_rotate_left);
            ImageView imageView = findViewById(R.id.imageView);
            // Clearing the view first lets the imageLoaded callback, which only fills an empty
            // view, set the rotated bitmap.
            if (imageView != null) imageView.setImageDrawable(null);
            displayImage(false);
            return true;
        } else if (item.getItemId() == R.id.action_delete_image) {
            Play play = Play.getInstance(this, playId);
            if (play.getPlayImages().size() <= imageIndex) return true;
            String imageUrl = play.getPlayImages().get(imageIndex);
            boolean isLocalImage = Play.isLocalImage(this, imageUrl);
            // Images stored by the app are deleted from storage; images from the device library
            // only have their link removed from the play.
            String mainTxt = getString(isLocalImage ?
                    R.string.alert_image_resides_in_app_want_to_delete :
                    R.string.alert_image_resides_in_library_want_remove_link);
            Spannable deleteTxt = isLocalImage ?
                    AppUtils.warningText(getString(R.string.alert_delete_button)) :
                    new SpannableString(getString(R.string.alert_remove_link_button));
            // The delete action sits on the negative button and Cancel on the positive one. For
            // local images the delete label is styled as a warning.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_title_delete_image))
                    .setMessage(mainTxt)
                    .setNegativeButton(deleteTxt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The play is loaded again when the button is pressed. The entry is
                            // removed only if the same index still holds the same URL, so a
                            // changed list does not lose a different image.
                            Play play = Play.getInstance(ImageViewerActivity.this, playId);
                            if (play != null) {
                                if (isLocalImage)
                                    AppUtils.getImageLoader(ImageViewerActivity.this).deleteLocalImage(imageUrl);
                                ArrayList<String> playImages = play.getPlayImages();
                                if (playImages.size() > imageIndex &&
                                        playImages.get(imageIndex).equals(imageUrl)) {
                                    playImages.remove(imageIndex);
                                }
                                play.setPlayImages(playImages);
                                play.saveToDatabase(ImageViewerActivity.this);
                            }
                            // The viewer closes after the delete step whether or not the play was
                            // found.
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.alert_cancel_button, null)
                    .create().show();
            return true;
        } else if (item.getItemId() == R.id.action_share_image) {
            ImageView imageView = findViewById(R.id.imageView);
            // Only a bitmap in the ImageView can be shared, so the avatar and WebView modes do
            // nothing here.
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                Bitmap bitmap = drawable.getBitmap();

                Intent share = new Intent(Intent.ACTION_SEND);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // The bitmap is written to a new MediaStore image entry, so the receiving app
                // reads it through a content URI.
                Uri uri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return true;
                try {
                    OutputStream outstream;
                    outstream = getContentResolver().openOutputStream(uri);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outstream);
                    if (outstream != null) {
                        outstream.close();
                    }

                } catch (Exception e) {
                    System.err.println(e.toString());
                    // A failed write removes the partly written entry and cancels the share.
                    getContentResolver().delete(uri, null, null);
                    return true;
                }

                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, ""));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isReloadOnResume) {
            isReloadOnResume = false;
            if (avatarJson != null && playerId != null && playerId > 0) {
                Player player = Player.getInstance(this, playerId);
                if (player != null) {
                    // Rebuilds the avatar from the stored player, keeping its anonymous and NPC
                    // flags, so edits made in the editor appear here.
                    avatarJson = Avatar
                            .forPlayer(player, player.getAnonymous(), player.isNpc())
                            .jsonValue()
                            .toString();
                    displayImage(false);
                }
            }
        }
    }

}
