/*
 * Settings screen for play images: it shows how many images are stored in the app with their total
 * size and how many are only linked by URL, and lets the user copy the linked ones into the app.
 * calculateCountsAndSizes counts on a background task and stores the linked count in a field that
 * the copy row's click handler needs before it offers a copy. A copy run starts in
 * startCopyImages, which gathers every non-local image and hands them to copyNextImage one at a
 * time. Each loader callback starts the next image, and the last image or a cancel ends in
 * copyImagesDone. The progress dialog's cancel button sets a flag that the chain checks before
 * each image.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;

public class SettingsPlayImagesFragment extends NavFragment {
    /**
     * Null until the first background count finishes; the copy row ignores taps until then.
     */
    private Integer linkedImagesCount;
    /**
     * Set by the progress dialog's cancel button and reset each time that dialog opens; it is read
     * only before an image starts, so an image already loading still finishes.
     */
    private boolean modalAlertCancelPressed = false;


    /**
     * Shows placeholders, then counts on a background task and fills both text views when it is
     * done; with no view it does nothing.
     */
    private void calculateCountsAndSizes(View view) {
        if (view == null) {
            return;
        }
        final TextView savedImagesInfo = view.findViewById(R.id.imageStorageSizeText);
        final TextView linkedImagesInfo = view.findViewById(R.id.linkedImagesInfo);
        savedImagesInfo.setText("…");
        linkedImagesInfo.setText("…");
        new AsyncTask<String, Float, Integer[]>() {
            @Override
            protected Integer[] doInBackground(String... strings) {
                // Slots: 0 is images saved in the app, 1 their total size in KB, 2 linked images;
                // all stay zero if the fragment has no context.
                final Integer[] result = new Integer[3];
                result[0] = 0;
                result[1] = 0;
                result[2] = 0;
                final Context context = getContext();
                if (context == null) {
                    return result;
                }
                final List<Play> plays = AppUtils.getDataLoader(context).getPlaysWithImages();
                int savedImagesCount = 0;
                int totalSizeInKB = 0;
                int linkedImagesCount = 0;
                for (final Play play : plays) {
                    final ArrayList<String> images = play.getPlayImages();
                    for (String imageUrl : images) {
                        if (Play.isLocalImage(context, imageUrl)) {
                            savedImagesCount++;
                            // Local images may be stored as file URIs, so the scheme is stripped
                            // to give File a plain path.
                            if (imageUrl.startsWith("file://")) {
                                imageUrl = imageUrl.substring("file://".length());
                            }
                            File image = new File(imageUrl);
                            if (image.exists()) {
                                // Each file is truncated to whole KB before summing, so a file
                                // under 1024 bytes adds nothing.
                                totalSizeInKB += Integer.parseInt(String.valueOf(image.length() / 1024));
                            }
                        } else {
                            linkedImagesCount++;
                        }
                    }
                }
                result[0] = savedImagesCount;
                result[1] = totalSizeInKB;
                result[2] = linkedImagesCount;
                return result;
            }

            @Override
            protected void onPostExecute(Integer[] result) {
                // Stored for the copy row even if the view is gone by now.
                SettingsPlayImagesFragment.this.linkedImagesCount = result[2];
                final int totalSizeInKB = result[1];
                final NumberFormat numberFormat = DecimalFormat.getInstance();
                numberFormat.setMaximumFractionDigits(1);
                // KB to MB with one decimal, rounded half up: 2560 KB gives 2.5 and 1000 KB gives
                // 1.0 (0.977 rounded).
                final String totalSizeMB = numberFormat.format(new BigDecimal(totalSizeInKB).divide(new BigDecimal(1024), 1, RoundingMode.HALF_UP));
                // The fragment may have lost its view while the task ran.
                if (getView() != null) {
                    final TextView savedImagesInfo = getView().findViewById(R.id.imageStorageSizeText);
                    final TextView linkedImagesInfo = getView().findViewById(R.id.linkedImagesInfo);
                    savedImagesInfo.setText(String.format(getString(R.string.n_images_saved_in_app_x_mb), result[0], totalSizeMB));
                    linkedImagesInfo.setText(String.format(getString(R.string.n_linked_images), result[2]));
                }
            }
        }.execute();
    }

    /**
     * Copies allImages[index] and continues from the loader callback, so images are fetched
     * strictly one after another; badImages collects each pair that could not be loaded or saved.
     */
    private void copyNextImage(final AlertDialog alert, final ImageLoader loader,
                               final List<Pair<Play, String>> allImages, final int index, final List<Pair<Play, String>> badImages) {
        if (modalAlertCancelPressed) {
            // On cancel only the first index images were attempted, so the summary counts against
            // that prefix.
            copyImagesDone(alert, false, false, allImages.subList(0, index), badImages);
            return;
        }
        Log.d(this.getClass().getName(), "Saving image index " + index);
        final Pair<Play, String> imageInfo = allImages.get(index);
        final Play play = imageInfo.first;
        final String imageUrl = imageInfo.second;
        final int nextIndex = index + 1;
        // Protocol-relative URLs such as //host/x.jpg get an https: scheme.
        final String url = (imageUrl.startsWith("//") ? "https:" : "") + imageUrl;
        if (alert != null) {
            // Shows how many images finished before this one, e.g. 0 of 5 for the first.
            alert.setMessage(getString(R.string.alert_copying_images_to_app_wait_text) + "\n\n" +
                    String.format(getString(R.string.processed_m_of_n_images), index, allImages.size()));
        }
        loader.displayImage(url, null, null, new ImageLoader.DisplayImageResultHandler() {

            // Continues with the next index, or reports completion after the last one.
            private void goToNext() {
                if (nextIndex < allImages.size()) {
                    copyNextImage(alert, loader, allImages, nextIndex, badImages);
                } else {
                    copyImagesDone(alert, true, false, allImages, badImages);
                }
            }

            @Override
            public void imageLoadError(final String s, final ImageView imageView, final Bitmap bitmap) {
                Log.d(getClass().getName(), "Could not load image url " + s);
                badImages.add(imageInfo);
                goToNext();
            }

            @Override
            public void imageLoaded(final String s, final ImageView imageView, final Bitmap bitmap) {
                // All pairs of one play share the same Play object, so URLs replaced here stay on
                // it for that play's later pairs.
                final Uri imageFile = play.savePlayImage(bitmap);
                if (imageFile != null) {
                    final ArrayList<String> playImages = play.getPlayImages();
                    // Only the first matching entry is replaced; if a play lists one URL twice,
                    // its second pair finds the other entry because the first was already swapped
                    // for the file URI.
                    for (int i = 0; i < playImages.size(); i++) {
                        if (playImages.get(i).equals(imageUrl)) {
                            playImages.set(i, imageFile.toString());
                            break;
                        }
                    }
                    play.setPlayImages(playImages);
                    // Persists the new image list at once, so images copied before a cancel are
                    // kept.
                    AppUtils.getDatabaseHelper(getActivity()).update(play);
                } else {
                    Log.d(getClass().getName(), "Could not save image from url " + s);
                    badImages.add(imageInfo);
                }
                goToNext();
            }

            @Override
            public void imageNotAllowed(int i) {
                badImages.add(imageInfo);
                Log.d(getClass().getName(), "Image not allowed: url:  " + url);
                goToNext();
            }

            @Override
            public void imageNotCached(ImageView imageView) {
            }

            @Override
            public void imageNotFound(int i) {
                badImages.add(imageInfo);
                Log.d(getClass().getName(), "Image not found: url: " + url);
                goToNext();
            }

        });
    }


    @Override
    public
    @IdRes
    int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_settings_play_images, container, false);
        calculateCountsAndSizes(result);
        return result;
    }


    /**
     * Opens MainActivity on the plays list, filtered by the restriction value the clicked row
     * passes.
     */
    private void showPlaysWithImages(int imageRestriction) {
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
        bundle.putInt("onlyWithImagesType", imageRestriction);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Refreshes the counts, closes the progress dialog and shows a summary; the saved count is
     * allImages minus badImages, e.g. 7 attempted with 2 bad reports 5 saved, and the copied line
     * appears only when completed is true.
     */
    private void copyImagesDone(AlertDialog alert, boolean completed, boolean userCancel, List<Pair<Play,String>> allImages, List<Pair<Play,String>> badImages) {
        calculateCountsAndSizes(getView());
        if (alert != null) {
            alert.dismiss();
        }
        String msg = "";
        if (completed) {
            msg = getString(R.string.your_images_are_copied_into_the_app) + "\n";
        }
        msg += String.format(getString(R.string.alert_text_x_images_are_saved), allImages.size() - badImages.size());
        if (badImages.size() > 0) {
            msg += "\n" + String.format(getString(R.string.alert_text_x_images_could_not_be_saved), badImages.size());
        }
        AppUtils.displayAlert(getActivity(),
                getString(R.string.alert_copying_images_to_app_title),
                msg,
                getString(R.string.alert_OK), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getView() != null) {
            getActivity().setTitle(getString(R.string.settings_title_image_handling_settings));

            // Binds each switch to its shared preference key, with the default its readers use.
            SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.copyImagesIntoAppSwitch, "SaveCopyOfPlayImagesInApp", true,
                    R.id.copyImagesIntoAppRow, false, null);
            SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.saveCopyOfNewPhotoToGallerySwitch, "SaveCopyOfNewPhotosToGallery", false,
                    R.id.saveCopyOfNewPhotoToGalleryRow, false, null);

            // The three rows pass 1, 2 and 3 as the restriction for the plays list.
            getView().findViewById(R.id.showPlaysWithImagesRow).setOnClickListener(v -> {
                showPlaysWithImages(1);
            });
            getView().findViewById(R.id.showPlaysWithLocalImagesRow).setOnClickListener(v -> {
                showPlaysWithImages(2);
            });
            getView().findViewById(R.id.showPlaysWithLinkedImagesRow).setOnClickListener(v -> {
                showPlaysWithImages(3);
            });

            getView().findViewById(R.id.copyLinkedImagesIntoAppRow).setOnClickListener(v -> {
                // Counts are still being computed.
                if (linkedImagesCount == null) {
                    return;
                }
                // Rough estimate of 3.5 seconds per image
                final int estimateTimeMinutes = (int) (linkedImagesCount * 3.5 / 60);
                // Minutes are rounded down: 40 images give 140 seconds, so 2, while fewer than 18
                // images show 0.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_copying_images_to_app_title)
                        .setMessage(String.format(getString(R.string.alert_copying_images_to_app_text),
                                linkedImagesCount, estimateTimeMinutes))
                        .setPositiveButton(R.string.button_copy_images, (dialogInterface, i) -> startCopyImages())
                        .setNegativeButton(getString(R.string.alert_cancel_button), null)
                        .create()
                        .show();
            });
        }
    }


    /**
     * Opens a progress dialog that back presses and outside taps cannot close; its button only
     * sets the flag, and the running copy stops before its next image.
     */
    private AlertDialog displayModalAlert(final String title, final String message, @StringRes final int cancelId) {
        modalAlertCancelPressed = false;
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        modalAlertCancelPressed = true;
                    }
                })
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        return alert;
    }


    /**
     * Collects one pair per non-local image URL across all plays with images and starts the chain
     * at index 0; with none, it goes straight to the summary.
     */
    private void startCopyImages() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final AlertDialog alert = displayModalAlert(
                getString(R.string.alert_copying_images_to_app_title),
                getString(R.string.alert_copying_images_to_app_wait_text),
                R.string.alert_cancel_button);

        final List<Play> plays = AppUtils.getDataLoader(getContext()).getPlaysWithImages();
        final List<Pair<Play, String>> allImages = new ArrayList<>();

        for (final Play play : plays) {
            for (final String imageUrl : play.getPlayImages()) {
                if (!Play.isLocalImage(activity, imageUrl)) {
                    allImages.add(new Pair<>(play, imageUrl));
                }
            }
        }

        final ImageLoader imageLoader = AppUtils.getImageLoader(activity);
        if (allImages.size() == 0) {
            copyImagesDone(alert, true, false, allImages, new ArrayList<>());
            return;
        }
        copyNextImage(alert, imageLoader, allImages, 0, new ArrayList<>());
    }
}
