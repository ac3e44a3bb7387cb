/*
 * Chooses and shows the image for a game, a game copy or a play in an ImageView, and can mirror it
 * into a header view. A game's numeric image setting picks the source: 1 means no image, 2 a local
 * file decoded here, 3 a URL kept in the game's metadata, and 4 the game's own image or thumbnail
 * URL; any other value is matched against the BGG version ids of its copies, and 0 means unset and
 * is derived by getPreferredImageSetting. URL sources end in displayImageUrlForGameInView. It tags
 * the view with the game's unique id under R.id.bgg_game_id and hands the URL to the ImageLoader,
 * and each loader result is applied only while that tag still matches. A game with no URL but a
 * BGG id can be queued for a BGG update and redrawn when the update is done.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImageLoader;

public class BGSImagesHandler {

    /**
     * Reports progress of a display request. finished=false means nothing was drawn yet, either
     * because a BGG reload is pending or because the game or view was null. finished=true with
     * isBadImage=true means a fallback or placeholder drawable was shown instead of the requested
     * image.
     */
    public interface ImagesHandlerCallbackHandler {
        void callback(boolean finished, boolean isBadImage);
    }

    /**
     * Used to read games and copies from the database and to open local image URIs through the
     * content resolver.
     */
    private Context mContext;

    /**
     * Created in the constructor; every URL load and cache removal of this handler goes through
     * it.
     */
    private ImageLoader imageLoader;

    public BGSImagesHandler(Context context) {
        this.mContext = context;
        this.imageLoader = new ImageLoader(context);
    }

    /**
     * Rounds a downscale ratio down to a power of two for BitmapFactory.inSampleSize. A ratio of
     * 3.33 floors to 3 and highestOneBit gives 2, and 5.9 gives 4. Any ratio below 1 floors to 0,
     * which is mapped to 1, meaning no downscaling.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio){
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * Used when a game has no image URL. It tags the views with the game's unique id, queues the
     * game's BGG id for an update, shows the loading image and reports an unfinished result right
     * away. When the update is done, the game is read again by id and its image or thumbnail URL
     * is shown with that id as requiredTag, so the result is dropped if the view has since been
     * bound to another game. The retry calls displayImageUrlForGameInView directly, so a URL that
     * is still null does not queue another reload.
     */
    private void reloadGameAndRetryDisplayingImageInView(final Game game,
            final ImageView imageView,
            final ImageView headerImageView,
            final int size,
            final ImagesHandlerCallbackHandler handler,
            final boolean noLoadingImage,
            final int loadingImageResource) {
        final Object requiredTag = game.getUniqueId();
        imageView.setTag(R.id.bgg_game_id, requiredTag);
        if (headerImageView != null) {
            headerImageView.setTag(R.id.bgg_game_id, game.getUniqueId());
        }
        // The done callback runs once the queued update finishes; the steps after this call run
        // immediately.
        AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(Collections.singletonList(game.getBggId()), new BGGXmlQueuer.GamesUpdatedHandler() {
            @Override
            public void done() {
                // The game is read again by id so the retry uses the stored values rather than the
                // fields of the captured object.
                Game reloadedGame = Game.getInstance(mContext, game.getId());
                String imageUrl = reloadedGame.getImageUrl();
                if (imageUrl == null)
                    imageUrl = reloadedGame.getThumbnailUrl();
                Log.d(this.getClass().getName(), "reloadGameAndRetryDisplayingImageInView: reloadedGame: " + reloadedGame.getName() + ": displaying: " + imageUrl);
                displayImageUrlForGameInView(imageUrl, reloadedGame, imageView, headerImageView, size, requiredTag, handler, noLoadingImage, loadingImageResource);
            }
        });
        Log.d(this.getClass().getName(), "reloadGameAndRetryDisplayingImageInView: " + game.getName() + " (imageView.tag=" + imageView.getTag());
        if (!noLoadingImage) {
            imageView.setImageResource(loadingImageResource);
        }
        // finished=false tells the caller the image is still pending.
        if (handler != null) {
            handler.callback(false, false);
        }
    }

    /**
     * Picks the BGG version id whose copy image should represent the game, or returns 0 if none
     * fits. The list from getCopies is sorted in place: copies without a version (null or 0) come
     * first, ordered by uuid, then versioned copies by descending id. The first owned copy with an
     * image or thumbnail URL wins and stops the scan; until one is found, the first versioned copy
     * with an image is kept. Example: versions [500 owned with image, 900 with image, 700] sort to
     * [900, 700, 500]; 900 is kept, then 500 replaces it and the loop breaks, giving 500.
     */
    public int bestVersion(final Game game) {

        List<GameCopy> copies = game.getCopies();

        Collections.sort(copies, new Comparator<GameCopy>() {
            @Override
            public int compare(GameCopy copy1, GameCopy copy2) {
                boolean copy1HasNoVersion = (copy1.getBggVersionId() == null || copy1.getBggVersionId() == 0);
                boolean copy2HasNoVersion = (copy2.getBggVersionId() == null || copy2.getBggVersionId() == 0);
                if (copy1HasNoVersion && !copy2HasNoVersion)
                    return -1;
                if (copy2HasNoVersion && !copy1HasNoVersion)
                    return 1;
                if (copy1HasNoVersion && copy2HasNoVersion) {
                    if (copy1.getUuid() != null && copy2.getUuid() != null) {
                        return copy1.getUuid().compareTo(copy2.getUuid());
                    } else
                        return 0;
                }

                // Both copies have a version, so the higher id sorts first.
                return copy2.getBggVersionId().compareTo(copy1.getBggVersionId());
            }
        });

        int bestVersion = 0;

        for (GameCopy copy : copies) {
            if (copy.getCollectionStatus().hasStatusOwned() && (!AppUtils.isEmpty(copy.getImageUrl()) || !AppUtils.isEmpty(copy.getThumbUrl()))) {
                // An owned copy without a version id leaves any earlier pick in place but still
                // ends the scan.
                if (copy.getBggVersionId() != null)
                    bestVersion = copy.getBggVersionId();
                break;
            } else if (bestVersion == 0) {
                if ((!AppUtils.isEmpty(copy.getImageUrl()) || !AppUtils.isEmpty(copy.getThumbUrl())) && copy.getBggVersionId() != null)
                    bestVersion = copy.getBggVersionId();
            }
        }

        return bestVersion;
    }

    /**
     * Shorthand with no header view and no callback, using the default loading drawable.
     */
    public void displayImageForGame(Game game, ImageView imageView, int size) {
        this.displayImageForGame(game, imageView, null, size, null, false, R.drawable.gamebox_loading);
    }

    /**
     * Resolves the game's image setting and routes it to the matching display path. Setting 1
     * shows a null URL. Setting 2 decodes the local file and copies it into the header view at
     * size 1200 once that succeeds. Any other setting is turned into a URL by getImageUrlForGame.
     * With a null game or view, the handler gets finished=false and nothing is drawn.
     */
    public void displayImageForGame(final Game game,
            final ImageView imageView,
            final ImageView headerImageView,
            final int size,
            final ImagesHandlerCallbackHandler handler,
            final boolean noLoadingImage,
            final int loadingImageResource) {

        if (game == null || imageView == null) {
            if (handler != null)
                handler.callback(false, false);
            return;
        }

        final int preferredImageSetting = this.getPreferredImageSetting(game);

        // No image and local images

        if (preferredImageSetting == 1) {
            // The header view is not passed on this path, and noLoadingImage is always false here.
            displayImageUrlForGameInView(null, game, imageView, null, size, null, handler, false, loadingImageResource);
            return;
        } else if (preferredImageSetting == 2) {
            this.displayLocalImageInView(game, imageView, size, new ImagesHandlerCallbackHandler() {
                @Override
                public void callback(boolean finished, boolean isBadImage) {
                    if (handler != null)
                        handler.callback(finished, isBadImage);
                    // The header is filled only after the main view decoded the local image
                    // without error.
                    if (!finished || isBadImage)
                        return;
                    if (headerImageView != null)
                        displayLocalImageInView(game, headerImageView, 1200, null);
                }
            });
            return;
        }

        // Everything else

        String imageUrl = getImageUrlForGame(preferredImageSetting, game);
        // A reload happens only for setting 4 with no image or thumbnail URL, when the base game
        // or expansion is still null, and when the view's plain unkeyed tag is unset. That plain
        // tag is separate from the R.id.bgg_game_id tag used elsewhere in this class.
        if (imageUrl == null && preferredImageSetting == 4 && (game.getBaseGame() == null || game.getExpansion() == null) && imageView.getTag() == null) {
            Log.d(this.getClass().getName(), "displayImageForGame: reloadGame " + game.getName() + ": b/c imageUrl==null && isBaseGame==null && imageView.tag==null");
            reloadGameAndRetryDisplayingImageInView(game, imageView, headerImageView, size, handler, noLoadingImage, loadingImageResource);
            return;
        }

        displayImageUrlForGameInView(imageUrl, game, imageView, headerImageView, size, null, handler, noLoadingImage, loadingImageResource);
    }

    /**
     * Uses the copy's image URL, falling back to its thumbnail when the image URL is empty; the
     * copy's game supplies the tag id.
     */
    public void displayImageForGameCopy(GameCopy gameCopy, ImageView imageView, int size, ImagesHandlerCallbackHandler handler) {
        displayImageUrlForGameInView(AppUtils.isEmpty(gameCopy.getImageUrl()) ? gameCopy.getThumbUrl() : gameCopy.getImageUrl(), gameCopy.getGame(), imageView, null, size, null, handler, false, R.drawable.gamebox_loading);
    }

    /**
     * Chooses a play's image in a fixed order. First, the game image is used when the game's
     * metadata has AlwaysUseGameImage set to true. Next, the play's playUsedGameCopy metadata
     * decides: value 1 uses the copy named by playGameCopyUuid and value 2 the BGG version stored
     * under playGameBggVersion, each only when it has an image or thumbnail URL. Otherwise the
     * game's own setting is used through displayImageForGame.
     */
    public void displayImageForPlay(Play play, final ImageView imageView, int size, ImagesHandlerCallbackHandler handler) {

        if (imageView == null) return;

        if (play == null || play.getPlayedGameId() == null) {
            // With no played game the tag id falls back to the URL, which is null here, so no load
            // is started and the handler is not called.
            displayImageUrlForGameInView(null, null, imageView, null, size, null, handler, false, R.drawable.gamebox_loading);
            return;
        }

        Object alwaysUseGameImage = AppUtils.valueForKeyInMetaData("AlwaysUseGameImage", play.getPlayedGame().getMetaData());
        // Only a Boolean true counts; a missing key or a value of any other type falls through.
        if (alwaysUseGameImage instanceof Boolean && (Boolean) alwaysUseGameImage) {
            displayImageForGame(play.getPlayedGame(), imageView, null, size, handler, false, R.drawable.gamebox_loading);
            return;
        }

        Integer preferredImage = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", play.getMetaData());
        if (preferredImage != null && preferredImage == 1) {
            String copyUuid = (String) AppUtils.valueForKeyInMetaData("playGameCopyUuid", play.getMetaData());
            if (copyUuid != null) {
                GameCopy copy = GameCopy.getInstance(mContext, copyUuid);
                if (copy != null && (!AppUtils.isEmpty(copy.getImageUrl()) || !AppUtils.isEmpty(copy.getThumbUrl()))) {
                    displayImageUrlForGameInView(AppUtils.isEmpty(copy.getImageUrl()) ? copy.getThumbUrl() : copy.getImageUrl(), play.getPlayedGame(), imageView, null, size, null, handler, false, R.drawable.gamebox_loading);
                    return;
                }
            }

        } else if (preferredImage != null && preferredImage == 2) {
            BGGBoardGameVersion version = BGGBoardGameVersion.createInstance(AppUtils.valueForKeyInMetaData("playGameBggVersion", play.getMetaData()));
            if (version != null && (!AppUtils.isEmpty(version.getImageUrl()) || !AppUtils.isEmpty(version.getThumbUrl()))) {
                displayImageUrlForGameInView(AppUtils.isEmpty(version.getImageUrl()) ? version.getThumbUrl() : version.getImageUrl(), play.getPlayedGame(), imageView, null, size, null, handler, false, R.drawable.gamebox_loading);
                return;
            }
        }

        displayImageForGame(play.getPlayedGame(), imageView, null, size, handler, false, R.drawable.gamebox_loading);
    }

    /**
     * @param headerImageView if set, it gets the same tag and also receives the loaded image
     * @param requiredTag if set, the image is only displayed when the view's tag matches it
     * @param noLoadingImage if true, no loading image is shown while the image is not cached
     */
    public void displayImageUrlForGameInView(final String imageUrl,
            final Game game,
            final ImageView imageView,
            final ImageView headerImageView,
            final int size,
            final Object requiredTag,
            final ImagesHandlerCallbackHandler handler,
            final boolean noLoadingImage,
            final int loadingImageResource) {

        // This id is what the views are tagged with; without a game, two requests for the same URL
        // share an id.
        final Object uniqueId;
        if (game != null) {
            uniqueId = game.getUniqueId();
        } else {
            // Since we do not know if it has a unique ID, we just take the imageUrl
            uniqueId = imageUrl;
        }

        // A delayed result is drawn only while the view is still tagged for it. A view re-bound
        // to another game, whose tag is that game's or null once its image is done, rejects it.
        if (requiredTag != null) {
            if (!requiredTag.equals(imageView.getTag(R.id.bgg_game_id))) {
                Log.d(this.getClass().getName(), "displayImageUrlForGameInView: " + (game == null ? "null" : game.getName()) + ": not displaying in view with tag " + imageView.getTag() + ", required tag = " + requiredTag);
                return;
            }
        }

        // Tagging both views before the load lets each callback below check that its view still
        // belongs to this request.
        imageView.setTag(R.id.bgg_game_id, uniqueId);
        if (headerImageView != null) {
            headerImageView.setTag(R.id.bgg_game_id, uniqueId);
        }

        // Each callback first checks that the view's tag still equals this request's id. A result
        // that arrives after the view was re-bound to another game, or after this request already
        // finished and cleared the tag, is ignored.
        ImageLoader.DisplayImageResultHandler resultHandler = new ImageLoader.DisplayImageResultHandler() {
            @Override
            public void imageNotCached(ImageView view) {
                if (uniqueId.equals(imageView.getTag(R.id.bgg_game_id))) {
                    // The loading drawable is set only on an empty view, so an image already shown
                    // is not replaced while loading.
                    if (!noLoadingImage && imageView.getDrawable() == null) {
                        imageView.setImageResource(loadingImageResource);
                    }
                }
            }

            @Override
            public void imageLoaded(String imageUrl, ImageView view, Bitmap bitmap) {
                if (uniqueId.equals(imageView.getTag(R.id.bgg_game_id))) {

                    // The bitmap's byte count, the requested size and the game name are stored as
                    // Crashlytics custom keys, so they accompany any later crash report.
                    int bitmapSize = bitmap.getByteCount();
                    FirebaseCrashlytics.getInstance().setCustomKey("" + "BitmapSize", bitmapSize);
                    FirebaseCrashlytics.getInstance().setCustomKey("" + "ScaleSize", size);
                    if (game != null)
                        FirebaseCrashlytics.getInstance().setCustomKey("" + "Game", game.getName());

                    imageView.setImageBitmap(bitmap);
                    // Clearing the tag marks the load as done, so a delayed call with a
                    // requiredTag no longer draws over this image.
                    imageView.setTag(R.id.bgg_game_id, null);
                    if (headerImageView != null) {
                        headerImageView.setTag(R.id.bgg_game_id, null);
                        headerImageView.setImageBitmap(bitmap);
                    }

                    if (handler != null) {
                        handler.callback(true, false);
                    }
                }
            }

            @Override
            public void imageLoadError(String imageUrl, ImageView view, Bitmap loadingImage) {
                if (uniqueId.equals(imageView.getTag(R.id.bgg_game_id))) {
                    // The loader's loading bitmap is preferred, and the gamebox drawable is the
                    // fallback. Unlike imageLoaded, the header view keeps its image and only loses
                    // its tag.
                    if (loadingImage != null)
                        imageView.setImageBitmap(loadingImage);
                    else
                        imageView.setImageResource(R.drawable.gamebox);
                    imageView.setTag(R.id.bgg_game_id, null);
                    if (headerImageView != null) {
                        headerImageView.setTag(R.id.bgg_game_id, null);
                    }
                    if (handler != null) {
                        handler.callback(true, true);
                    }
                }
            }

            @Override
            public void imageNotAllowed(int drawableId) {
                if (uniqueId.equals(imageView.getTag(R.id.bgg_game_id))) {
                    // The loader's drawable is shown, and the request is reported as finished with
                    // a bad image.
                    imageView.setImageResource(drawableId);
                    imageView.setTag(R.id.bgg_game_id, null);
                    if (headerImageView != null) {
                        headerImageView.setTag(R.id.bgg_game_id, null);
                    }
                    if (handler != null) {
                        handler.callback(true, true);
                    }
                }
            }

            @Override
            public void imageNotFound(int drawableId) {
                if (uniqueId.equals(imageView.getTag(R.id.bgg_game_id))) {
                    imageView.setImageResource(drawableId);
                    imageView.setTag(R.id.bgg_game_id, null);
                    if (headerImageView != null) {
                        headerImageView.setTag(R.id.bgg_game_id, null);
                    }
                    if (handler != null) {
                        handler.callback(true, true);
                    }
                }
            }
        };

        // The check is made on the header view when there is one. Both views were just tagged with
        // uniqueId, so it only fails when uniqueId is null, that is, when there is no game and no
        // URL.
        ImageView correctView = headerImageView != null ? headerImageView : imageView;

        Object correctTag = correctView.getTag(R.id.bgg_game_id);
        if (correctTag != null && correctTag.equals(uniqueId)) {
            // No view is passed to the loader, so results reach the views only through
            // resultHandler.
            imageLoader.displayImage(imageUrl, null, size, resultHandler);
        }
    }

    /**
     * Decodes a game's local image URI synchronously in two passes. The first pass reads only the
     * bounds; the second decodes with a power-of-two inSampleSize, so an image larger than size
     * ends with its longer side between size and twice size. The result is then rotated by
     * ImageLoader.rotateImageIfRequired. A missing file name or any exception shows the gamebox
     * drawable and reports a bad image.
     */
    public void displayLocalImageInView(final Game game, final ImageView view, final int size, final ImagesHandlerCallbackHandler handler) {
        if (view == null || game == null)
            return;

        if (AppUtils.isEmpty(game.getLocalImageFileName())) {
            view.setImageResource(R.drawable.gamebox);
            if (handler != null) {
                handler.callback(true, true);
            }
        } else {

            Uri uriPhoto = Uri.parse(game.getLocalImageFileName());
            // The view is cleared first so it shows no old image while decoding; it stays blank if
            // the bounds cannot be read.
            view.setImageDrawable(null);
            InputStream mInputStream = null;
            try {
                mInputStream = mContext.getContentResolver().openInputStream(uriPhoto);

                BitmapFactory.Options bfo = new BitmapFactory.Options();
                bfo.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
                bfo.inDither = true;
                BitmapFactory.decodeStream(mInputStream, null, bfo);

                // The bounds pass reads from this stream, so it is closed here and a new stream is
                // opened for the full decode.
                if (mInputStream != null)
                    mInputStream.close();

                // BitmapFactory reports -1 dimensions when it could not decode; the method then
                // returns without drawing anything or calling the handler.
                if (bfo.outWidth == -1 || bfo.outHeight == -1) {
                    // The image could not be decoded
                    return;
                }

                // Example: a 4000x3000 photo at size 1200 gives a ratio of 3.33, a sample size of
                // 2 and a 2000x1500 bitmap; an image no larger than size keeps a ratio of 1.0.
                int originalImageSize = Math.max(bfo.outHeight, bfo.outWidth);

                double sampleSize = 1.0;
                if (originalImageSize > size) {
                    sampleSize = (1.0 * originalImageSize) / (size);
                }

                bfo = new BitmapFactory.Options();
                bfo.inSampleSize = getPowerOfTwoForSampleRatio(sampleSize);
                bfo.inDither = true;
                bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mInputStream = mContext.getContentResolver().openInputStream(uriPhoto);

                Bitmap scaledBitmap = BitmapFactory.decodeStream(mInputStream, null, bfo);

                Bitmap rotateScaledBitmap = ImageLoader.rotateImageIfRequired(mContext, scaledBitmap, uriPhoto);


                if (mInputStream != null)
                    mInputStream.close();

                view.setImageBitmap(rotateScaledBitmap);
                if (handler != null) {
                    handler.callback(true, false);
                }
            } catch (Exception e) {
                // Any failure while opening, decoding or rotating lands here, and the stream is
                // closed quietly before the fallback is shown.
                if (mInputStream != null) {
                    try {
                        mInputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                view.setImageResource(R.drawable.gamebox);
                if (handler != null) {
                    handler.callback(true, true);
                }
            }
        }
    }

    /**
     * Turns an image setting into a URL. Setting 3 returns the GameOriginalUrl metadata; if that
     * is missing, the setting is reset to 0 on the game and recomputed with
     * getPreferredImageSetting. Setting 4 takes the image URL, else the thumbnail. Any other value
     * is matched against the version ids of the copies of gameForCopies(), taking that copy's
     * image or thumbnail. An empty result falls back to the game's image or thumbnail and may
     * still be null.
     */
    public String getImageUrlForGame(int preferredImage, Game game) {
        String imageUrl = null;

        if (preferredImage == 3) {
            Object originalImageUrl = AppUtils.valueForKeyInMetaData("GameOriginalUrl", game.getMetaData());
            if (originalImageUrl == null) {
                removeOriginalImageFromGame(game);
                Log.d(this.getClass().getName(), "displayImageForGame: retry displayGame: " + game.getName());
                return getImageUrlForGame(getPreferredImageSetting(game), game);
            }
            return (String) originalImageUrl;
        } else if (preferredImage == 4) {
            imageUrl = game.getImageUrl();
            if (imageUrl == null)
                imageUrl = game.getThumbnailUrl();
        } else {
            for (GameCopy copy : game.gameForCopies().getCopies()) {
                if (copy.getBggVersionId() != null && copy.getBggVersionId().equals(preferredImage)) {
                    imageUrl = AppUtils.isEmpty(copy.getImageUrl()) ? copy.getThumbUrl() : copy.getImageUrl();
                    break;
                }
            }
        }

        // When we didn't find an imageUrl, just chose the game's default
        if (AppUtils.isEmpty(imageUrl)) {
            imageUrl = game.getImageUrl();
            if (imageUrl == null)
                imageUrl = game.getThumbnailUrl();
        }

        return imageUrl;
    }

    /**
     * Returns the stored setting when it is nonzero; otherwise derives one without saving it. A
     * local image file gives 2; otherwise, with copies, the setting is the version id from
     * bestVersion. If that still leaves 0, the setting is 4 when the game has an image or
     * thumbnail URL or a nonzero BGG id, and 1 otherwise. For a game with a BGG id but no URL,
     * setting 4 leads displayImageForGame to queue a reload.
     */
    public int getPreferredImageSetting(Game game) {
        int preferredImage = game.getPreferredImage() == null ? 0 : game.getPreferredImage();
        if (preferredImage == 0) {
            if (!AppUtils.isEmpty(game.getLocalImageFileName())) {
                preferredImage = 2;
            } else if (game.getCopies().size() > 0) {
                int bestCopyVersion = this.bestVersion(game);
                if (bestCopyVersion != 0)
                    preferredImage = bestCopyVersion; // if we managed to look up the gameCopy, use that
            }
            if (preferredImage == 0) {
                if (!AppUtils.isEmpty(game.getImageUrl()) || !AppUtils.isEmpty(game.getThumbnailUrl())) {
                    preferredImage = 4;
                } else if (game.getBggId() != null && game.getBggId() != 0) {
                    preferredImage = 4; // calling getImageForGame on this value will trigger a reload for this game
                } else {
                    preferredImage = 1;
                }
            }
        }
        return preferredImage;
    }

    public void removeCacheForUrl(String imageUrl) {
        imageLoader.removeCacheForUrl(imageUrl);
    }

    /**
     * Resets the setting to 0 and drops GameOriginalUrl, both on the given object and on a fresh
     * database instance. Only the fresh instance is saved, so the given object is updated in
     * memory without being saved itself.
     */
    public void removeOriginalImageFromGame(Game game) {
        Log.d(this.getClass().getName(), "removeOriginalImageFromGame: " + game.getName());
        game.setPreferredImage(0);
        game.setMetaData(AppUtils.setValueForKeyInMetaData("GameOriginalUrl", null, game.getMetaData()));
        Game currentGame = Game.getInstance(mContext, game.getId());
        if (currentGame != null) {
            currentGame.setPreferredImage(0);
            currentGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameOriginalUrl", null, currentGame.getMetaData()));
            currentGame.saveToDatabase(mContext);
        }
    }
}
