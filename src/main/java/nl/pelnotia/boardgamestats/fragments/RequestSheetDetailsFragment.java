/*
 * Collects a score-sheet request for one game and posts it: whether a sheet is in the box, an
 * optional image, a rules link, other information and an email address. The arguments written by
 * newInstance are read back in onCreateView, and a missing id or name closes the activity. The
 * radio buttons and the rules-link field call updateSubmitButton, which uses them together with
 * isPosting to decide whether submitting is allowed. Adding an image goes through addImage, then a
 * permission check or the launcher registered in onCreate, then selectImage, which hands the
 * chosen bitmap to updateSelectedImage. Submitting calls AppUtils.postScoreSheetSuggestion, and on
 * success the thank-you fragment is pushed.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;

public class RequestSheetDetailsFragment extends NavFragment {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreateView, which reads
     * them back.
     */
    public static final String ARG_BGG_ID = "bggId";
    public static final String ARG_GAME_NAME = "gameName";
    public static final String ARG_EXPANSIONS = "expansions";
    public static final String ARG_PLAYER_COUNT = "playerCount";
    public static final String ARG_TOTAL_PLAYER_COUNT = "totalPlayerCount";

    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * fragment is started; addImage launches it only when storage or media permission is missing.
     */
    private ActivityResultLauncher<String> permissionRequester;

    private int bggId;
    private String gameName;
    private String expansions;
    private int playerCount;
    private int totalPlayerCount;

    /**
     * Stays null until an image has loaded in selectImage, and is passed to the post call exactly
     * as it is.
     */
    private Bitmap selectedImage;
    /**
     * Remembered here because the permission callback later calls selectImage without arguments;
     * it picks mode 2 over 1 in openImageIntent.
     */
    private boolean takePictureTapped;
    /**
     * True from a submit tap until the post callback returns; while it is set, updateSubmitButton
     * keeps the button disabled and the progress bar shown.
     */
    private boolean isPosting = false;

    public RequestSheetDetailsFragment() {
        // Required empty public constructor
    }

    public static RequestSheetDetailsFragment newInstance(int bggId, String gameName, String expansions, int playerCount, int totalPlayerCount) {
        RequestSheetDetailsFragment fragment = new RequestSheetDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BGG_ID, bggId);
        args.putString(ARG_GAME_NAME, gameName);
        // Expansions are stored only when non-null, so in onCreateView getString with a null
        // default yields null for them.
        if (expansions != null) {
          args.putString(ARG_EXPANSIONS, expansions);
        }
        args.putInt(ARG_PLAYER_COUNT, playerCount);
        args.putInt(ARG_TOTAL_PLAYER_COUNT, totalPlayerCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register request permissions result listener
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
          @Override
          public void onActivityResult(Boolean isGranted) {
              // The result of a permission request started in addImage; when granted, image
              // selection continues right away.
              if (isGranted) {
                  RequestSheetDetailsFragment.this.selectImage();
              } else {
                  // show user an alert that the image cannot be added
                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RequestSheetDetailsFragment.this.getActivity());
                  alertDialogBuilder.setTitle(RequestSheetDetailsFragment.this.getActivity().getString(R.string.alert_title_not_enough_permissions));
                  alertDialogBuilder.setMessage(RequestSheetDetailsFragment.this.getActivity().getString(R.string.alert_text_not_enough_permissions_add_image));
                  alertDialogBuilder.setPositiveButton(R.string.alert_cancel_button, null);
                  alertDialogBuilder.create().show();
              }
          }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_request_sheet_details, container, false);

        // Hide the Nav Fragment Floating Action Button
        FloatingActionButton fab = null;
        // Hides the host activity's shared floating action button while this form is shown.
        if (getActivity() != null) {
          fab = getActivity().findViewById(R.id.fab);
        }
        if (fab != null) {
          fab.hide();
        }

        // Get text view references
        TextView bggIdTextView = view.findViewById(R.id.bggIdLabel);
        TextView gameNameTextView = view.findViewById(R.id.gameNameLabel);

        // Get details from arguments
        if (getArguments() != null) {
            this.bggId = getArguments().getInt(ARG_BGG_ID);
            this.gameName = getArguments().getString(ARG_GAME_NAME);
            this.expansions = getArguments().getString(ARG_EXPANSIONS, null);
            this.playerCount = getArguments().getInt(ARG_PLAYER_COUNT);
            this.totalPlayerCount = getArguments().getInt(ARG_TOTAL_PLAYER_COUNT);
        }

        // Validate data
        if (this.bggId == 0 || this.gameName == null) {
            if (getActivity() != null) {
              getActivity().finish();
            }
            return view;
        }

        // Parse model into controls
        bggIdTextView.setText("" + this.bggId);
        gameNameTextView.setText(this.gameName);

        // Get control references
        RadioButton yesRadio = view.findViewById(R.id.scoreSheetInBoxRadioYes);
        RadioButton noRadio = view.findViewById(R.id.scoreSheetInBoxRadioNo);
        RadioButton unknownRadio = view.findViewById(R.id.scoreSheetInBoxRadioUnknown);
        final LinearLayout imageSelectionContainer = view.findViewById(R.id.imageSelectionContainer);
        Button selectImageButton = view.findViewById(R.id.selectImageButton);
        Button takePictureButton = view.findViewById(R.id.takePictureButton);
        ImageView imageSelectionPreview = view.findViewById(R.id.imagePreview);
        TextView linkToRulesLabel = view.findViewById(R.id.officialRulesLabel);
        EditText linkToRulesField = view.findViewById(R.id.linkToRulesField);
        final TextView invalidUrlLabel = view.findViewById(R.id.invalidUrlLabel);
        final TextView expiringUrlLabel = view.findViewById(R.id.expiringUrlLabel);
        TextView otherInfoLabel = view.findViewById(R.id.otherInfoLabel);
        EditText otherInfoTextArea = view.findViewById(R.id.otherInfoField);
        TextView emailAddressLabel = view.findViewById(R.id.emailLabel);
        EditText emailAddressField = view.findViewById(R.id.emailAddressField);
        Button submitButton = view.findViewById(R.id.submitButton);
        final ProgressBar submittingTemplateProgressView = view.findViewById(R.id.submittingTemplateProgressView);
        final TextView submittingTemplateFailedLabel = view.findViewById(R.id.errorLabel);

        // Apply localized strings to labels
        linkToRulesLabel.setText(getString(R.string.request_sheet_link_to_official_rules_pdf) + " " + getString(R.string.request_sheet_optional_lc));
        otherInfoLabel.setText(getString(R.string.request_sheet_other_information) + " " + getString(R.string.request_sheet_optional_lc));
        emailAddressLabel.setText(getString(R.string.request_sheet_email_address) + " " + getString(R.string.request_sheet_optional_lc));

        // Add event listener to radio buttons
        yesRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the Yes answer shows the image picker; unchecking Yes hides it again, but any
            // image already chosen stays in selectedImage.
            AppUtils.animateVisibility(imageSelectionContainer, isChecked, 46);
            updateSubmitButton();
        });
        noRadio.setOnCheckedChangeListener((buttonView, isChecked) -> updateSubmitButton());
        unknownRadio.setOnCheckedChangeListener((buttonView, isChecked) -> updateSubmitButton());

        // Add event listener to buttons
        selectImageButton.setOnClickListener(v -> RequestSheetDetailsFragment.this.addImage(false));
        takePictureButton.setOnClickListener(v -> RequestSheetDetailsFragment.this.addImage(true));
        // Tapping the preview always opens the gallery path, never the camera.
        imageSelectionPreview.setOnClickListener(v -> RequestSheetDetailsFragment.this.addImage(false));
        linkToRulesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
              // Both warnings and the submit state are checked again after every edit, so an
              // invalid or download link disables submitting as soon as it is typed.
              invalidUrlLabel.setVisibility(RequestSheetDetailsFragment.this.isInvalidUrl(s.toString()) ? View.VISIBLE : View.GONE);
              expiringUrlLabel.setVisibility(RequestSheetDetailsFragment.this.isBggDownloadLink(s.toString()) ? View.VISIBLE : View.GONE);
              updateSubmitButton();
            }
        });

        // initialize submit button state
        updateSubmitButton();

        // add event handler to submit buttons
        submitButton.setOnClickListener(v -> {
          // isPosting is set before updateSubmitButton so the button is disabled and the progress
          // bar shows at once, which blocks a second tap while the request is in flight.
          RequestSheetDetailsFragment.this.isPosting = true;
          RequestSheetDetailsFragment.this.updateSubmitButton(); // Set submit button disabled
          // Maps the answer to a code, for example No gives 1; -1 is reached only if no radio is
          // checked.
          int inBox = yesRadio.isChecked() ? 0 : (noRadio.isChecked() ? 1 : (unknownRadio.isChecked() ? 2 : -1));
          AppUtils.postScoreSheetSuggestion(getActivity(), bggId, gameName, expansions, playerCount, totalPlayerCount, inBox, selectedImage, linkToRulesField.getText().toString(), otherInfoTextArea.getText().toString(), emailAddressField.getText().toString(), (success, error, jsonArray) -> {
            // The result can arrive off the main thread, so all view changes are posted to the UI
            // thread. A user who left the screen meanwhile gets no result.
            if (getActivity() == null) return;
            // The button is re-enabled here directly, without checking the form again, so a failed
            // post can be retried straight away.
            getActivity().runOnUiThread(() -> {
              RequestSheetDetailsFragment.this.isPosting = false;
              submittingTemplateProgressView.setVisibility(View.GONE);
              submitButton.setEnabled(true);
              submitButton.setAlpha(1f);
              if (success) {
                // change view to thank you
                pushViewController(RequestSheetThankyouFragment.newInstance(bggId, gameName, jsonArray), true, true, false, null, false);
              } else {
                // A null error falls back to the generic localized message.
                String errorMessage = error == null ? getString(R.string.an_error_occurred) : error;
                submittingTemplateFailedLabel.setText(errorMessage);
                submittingTemplateFailedLabel.setVisibility(View.VISIBLE);
              }
            });
          });
        });

        // We have an options menu
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
          getActivity().setTitle(getString(R.string.title_request_score_sheet));
        }
    }

    /**
     * Hides any earlier image error, picks the read permission that fits the OS level, and either
     * continues to selectImage or asks for permission, whose answer arrives in the callback set up
     * in onCreate.
     */
    private void addImage(boolean isCameraTap) {
      takePictureTapped = isCameraTap;
      final TextView imageErrorLabel = getView() == null ? null : getView().findViewById(R.id.imageError);
      imageErrorLabel.setVisibility(View.GONE);

      String permission;
      // From API 33 image access is granted through READ_MEDIA_IMAGES; older versions use
      // READ_EXTERNAL_STORAGE.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permission = Manifest.permission.READ_MEDIA_IMAGES;
      } else {
        permission = Manifest.permission.READ_EXTERNAL_STORAGE;
      }

      // check for read permissions
      if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
        // on Android 14 and up, partial access to selected media is also sufficient
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
          // On API 34 and up, a grant of only the media the user selected is enough, so the full
          // permission is not requested.
          selectImage();
        } else {
          // request storage permission and exit
          this.permissionRequester.launch(permission);
        }
      } else {
        selectImage();
      }
    }

    /**
     * A plain substring match anywhere in the text; for example, any link containing
     * boardgamegeek.com/file/download_redirect returns true, which shows the expiring-link warning
     * and blocks submitting.
     */
    private boolean isBggDownloadLink(String urlString) {
        return urlString.contains("boardgamegeek.com/file/download_redirect") || urlString.contains("amazonaws.com/geekdo-files.com");
    }

    /**
     * A blank field counts as valid because the link is optional. Otherwise the result depends
     * only on whether java.net.URL construction throws.
     */
    private boolean isInvalidUrl(String urlString) {
        if (urlString.isBlank()) {
            return false;
        }

        String trimmedUrlString = urlString.trim();
        if (!trimmedUrlString.startsWith("https")) {
            trimmedUrlString = "https://" + trimmedUrlString;
        }

        try {
            URL url = new URL(trimmedUrlString);
            return false;
        } catch (MalformedURLException e) {
            return true;
        }
    }

    /**
     * Two states: while posting, the button is disabled and the progress bar shows. Otherwise the
     * progress bar is hidden and the button is enabled only when an answer is chosen and the link
     * is blank or valid and not a download link. Example: with Yes checked and an empty link, both
     * URL checks return false, so the button is enabled at full opacity.
     */
    private void updateSubmitButton() {
        // Listeners and the post callback can run when no view exists, and then there is nothing
        // to update.
        if (getView() == null) {
          return;
        }

        View view = getView();
        Button submitButton = view.findViewById(R.id.submitButton);
        ProgressBar submittingTemplateProgressView = view.findViewById(R.id.submittingTemplateProgressView);
        if (isPosting) {
            submittingTemplateProgressView.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
            submitButton.setAlpha(0.5f);
        } else {
            submittingTemplateProgressView.setVisibility(View.GONE);

            // Get control references
            RadioButton yesRadio = view.findViewById(R.id.scoreSheetInBoxRadioYes);
            RadioButton noRadio = view.findViewById(R.id.scoreSheetInBoxRadioNo);
            RadioButton unknownRadio = view.findViewById(R.id.scoreSheetInBoxRadioUnknown);
            EditText linkToRulesField = view.findViewById(R.id.linkToRulesField);

            boolean enabled = yesRadio.isChecked() || noRadio.isChecked() || unknownRadio.isChecked();
                enabled = enabled && !isInvalidUrl(linkToRulesField.getText().toString());
                enabled = enabled && !(isBggDownloadLink(linkToRulesField.getText().toString()));

            submitButton.setEnabled(enabled);
            // A disabled button is dimmed to half opacity, so its state can be seen.
            submitButton.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    /**
     * Shows the chosen bitmap with small padding, or the placeholder icon with larger padding when
     * no image is set.
     */
    private void updateSelectedImage() {
        View view = getView();
        if (view == null) {
          return;
        }

        ImageView imageSelectionPreview = view.findViewById(R.id.imagePreview);
        if (this.selectedImage != null) {
            imageSelectionPreview.setImageBitmap(this.selectedImage);
            imageSelectionPreview.setPadding(8, 8, 8, 8);
        } else {
            imageSelectionPreview.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fa_image));
            imageSelectionPreview.setPadding(16, 16, 16, 16);
        }
    }

    /**
     * Does something only when the host is MainActivity, which runs the picker or camera intent
     * and reports back through the callback below; the last argument is 2 after a camera tap and 1
     * otherwise.
     */
    public void selectImage() {
      if (getActivity() instanceof MainActivity) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.openImageIntent(new MainActivity.ImageIntentCallback() {

          // Back at the fragment, we now have the selected image URI
          @Override
          public void imageSelectionCompleted(Uri selectedImage, boolean isCamera) {
              // load the image through the contentResolver on the UI thread
              Handler uiHandler = new Handler(getActivity().getMainLooper());
              // Posted to the main looper, so decoding, storing the bitmap and updating the
              // preview all happen on the UI thread.
              uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                      try {
                          // The image error label is shown before decoding and hidden only after a
                          // bitmap has been stored, so it stays visible if loading returns null or
                          // throws.
                          final TextView view = RequestSheetDetailsFragment.this.getView() == null ? null : RequestSheetDetailsFragment.this.getView().findViewById(R.id.imageError);
                          if (view != null) {
                              view.setVisibility(View.VISIBLE);
                          }
                          // Decodes the full image at the returned URI through the content
                          // resolver.
                          Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                          if (bitmap == null) {
                              return;
                          }
                          Bitmap rotatedBitmap = ImageLoader.rotateImageIfRequired(RequestSheetDetailsFragment.this.getActivity(), bitmap, selectedImage);
                          // A null result from either step returns early and keeps the previous
                          // selectedImage.
                          if (rotatedBitmap == null) {
                              return;
                          }
                          // The stored bitmap is the one sent on submit; updateSelectedImage then
                          // shows it in the preview.
                          RequestSheetDetailsFragment.this.selectedImage = rotatedBitmap;
                          RequestSheetDetailsFragment.this.updateSelectedImage();
                          if (view != null) {
                              view.setVisibility(View.GONE);
                          }
                      } catch (Exception e) {
                          // fail silently
                      }
                  }
              });
          }

          @Override
          public void imagesSelectionCompleted(List<Uri> selectedImage) {}

          @Override
          public void errorOccurred(String error) {
              // The error text from MainActivity is formatted into the localized message.
              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RequestSheetDetailsFragment.this.getActivity());
              alertDialogBuilder.setTitle(RequestSheetDetailsFragment.this.getActivity().getString(R.string.alert_title_error_adding_image));
              alertDialogBuilder.setMessage(String.format(RequestSheetDetailsFragment.this.getActivity().getString(R.string.alert_text_error_adding_image_message), error));
              alertDialogBuilder.setPositiveButton(R.string.alert_cancel_button, null);
              alertDialogBuilder.create().show();
          }

          @Override
          public void missingPermissions() {
              // Shows the same alert as a denied request in onCreate.
              new AlertDialog.Builder(RequestSheetDetailsFragment.this.getActivity())
                      .setTitle(RequestSheetDetailsFragment.this.getActivity().getString(R.string.alert_title_not_enough_permissions))
                      .setMessage(RequestSheetDetailsFragment.this.getActivity().getString(R.string.alert_text_not_enough_permissions_add_image))
                      .setPositiveButton(R.string.alert_cancel_button, null)
                      .create()
                      .show();
          }

          // Called after MainActivity obtains permission; selectImage runs again so the picker
          // opens without another tap.
          @Override
          public void permissionGranted() {
              // user has given us read permissions.  Now call select image again
              selectImage();
          }
        }, true, false, true, takePictureTapped ? 2 : 1);
      }
    }
}
