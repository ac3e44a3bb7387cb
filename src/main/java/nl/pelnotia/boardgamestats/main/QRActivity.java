/*
 * Shows a shareable QR code for a set of plays. On first open it reads the plays file from the Uri
 * in the launching intent, compresses it, posts it through QRHelper, then stores the returned
 * code, manage code and expiration and redraws the screen through updateView. Buttons copy or
 * share a link built from the code, or render the share layout into a JPEG in the media store
 * after a permission check. After a code is created, a Timer polls QRHelper.getQRInfos once a
 * second and gives haptic feedback when the access count rises; onPause cancels it and onResume
 * starts a fresh one.
 */
package nl.pelnotia.boardgamestats.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import nl.pelnotia.boardgamestats.R;

import org.json.JSONObject;

public class QRActivity extends BaseActivity {

	/**
	 * Intent extra keys read in onCreate; the plays file Uri is only read when no qrCode extra is
	 * given.
	 */
	public static final String ARG_PLAY_COUNT = "playCount";
	public static final String ARG_LOCATION = "location";
	public static final String ARG_PLAYS_FILE_URL = "playsFileUrl";
	public static final String ARG_EXPIRATION = "expiration";
	public static final String ARG_QR_CODE = "qrCode";
	public static final String ARG_MANAGE_CODE = "manageCode";

	/**
	 * Bundle keys written by onSaveInstanceState; on recreation these values override the matching
	 * intent extras.
	 */
	public static final String STATE_EXPIRATION = "expiration";
	public static final String STATE_QR_CODE = "qrCode";
	public static final String STATE_MANAGE_CODE = "manageCode";
	public static final String STATE_ERROR_MESSAGE = "errorMessage";
	public static final String STATE_IS_SAVED_QR = "isSavedQR";
	
	private int playCount;

	private String location;
	private String playsFileUrl;
	/**
	 * Display string for the summary label, shown as "-" while null.
	 */
	private String expiration;
	private String qrCode;
	/**
	 * Code returned when a QR is created; deleting and access polling both do nothing while it is
	 * null.
	 */
	private String manageCode;
	/**
	 * Set when reading the plays file or posting fails; updateView shows it only while qrCode is
	 * null.
	 */
	private String errorMessage;
	private ImageView qrImageView;
	/**
	 * Registered at most once per activity so repeated updateView calls don't stack listeners; it
	 * redraws the QR on every global layout pass.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener qrLayoutListener;

	/**
	 * True when the screen was opened for an existing code rather than creating one; hides the
	 * second explanation label.
	 */
	private boolean isSavedQR;
	private ActivityResultLauncher<String> permissionRequester;

	private Timer accessTimer;
	/**
	 * Highest access count seen so far; only a strictly larger count from the server triggers
	 * feedback.
	 */
	private int lastAccessCount = 0;
	/**
	 * Timer ticks since the last access increase; reset to 0 on an increase, and the timer cancels
	 * itself once it passes 40.
	 */
	private int accessTimerCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras(); 
		// Without extras there is nothing to show or share, so the activity closes at once.
		if (extras == null) {
			finish();
			return;
		}
		playCount = extras.getInt(ARG_PLAY_COUNT);
		location = extras.getString(ARG_LOCATION);
		playsFileUrl = extras.getString(ARG_PLAYS_FILE_URL);
		expiration = extras.getString(ARG_EXPIRATION);
		qrCode = extras.getString(ARG_QR_CODE);
		manageCode = extras.getString(ARG_MANAGE_CODE);
		// An incoming code means an existing share is being shown, not a new one created.
		isSavedQR = qrCode != null;

		// Restored state wins over the extras so a code created before recreation is not posted
		// again; keys that were null when saved come back null.
		if (savedInstanceState != null) {
			qrCode = savedInstanceState.getString(STATE_QR_CODE);
			manageCode = savedInstanceState.getString(STATE_MANAGE_CODE);
			expiration = savedInstanceState.getString(STATE_EXPIRATION);
			errorMessage = savedInstanceState.getString(STATE_ERROR_MESSAGE);
			isSavedQR = savedInstanceState.getBoolean(STATE_IS_SAVED_QR);
		}

		// Registered in onCreate because the launcher must exist before the activity starts; a
		// grant retries the save, a denial only shows an alert.
		permissionRequester = registerForActivityResult(
				new ActivityResultContracts.RequestPermission(),
				new ActivityResultCallback<Boolean>() {
					@Override
					public void onActivityResult(Boolean isGranted) {
						if (isGranted) {
							startSaveImage();
						} else {
							AlertDialog alert = new AlertDialog.Builder(QRActivity.this)
									.setTitle(getString(R.string.alert_title_not_enough_permissions))
									.setMessage(getString(R.string.alert_text_not_enough_permissions_add_image))
									.setPositiveButton(R.string.alert_cancel_button, null)
									.create();
							alert.show();
						}
					}
				});

		setTitle(getString(R.string.title_sharing_plays));
		
		// Drawn before posting so the progress bar or stored code appears while the network
		// request runs.
		updateView();

		// Posts a new QR only when neither the extras nor the saved state supplied a code.
		if (qrCode == null) {
			generateQRCode();
		}

		Button copyLinkButton = findViewById(R.id.copyLinkButton);
		Button shareLinkButton = findViewById(R.id.shareLinkButton);
		Button saveImageButton = findViewById(R.id.saveImageButton);

		// The link buttons ignore taps until a code exists.
		copyLinkButton.setOnClickListener(v -> {
			if (qrCode == null) {
				return;
			}
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(getString(R.string.title_sharing_plays), "https://app.qrshare.example/qr/" + qrCode);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
		});
		shareLinkButton.setOnClickListener(v -> {
			if (qrCode == null) {
				return;
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "https://app.qrshare.example/qr/" + qrCode);
			Intent shareIntent = Intent.createChooser(sendIntent, null);
			startActivity(shareIntent);
		});
		saveImageButton.setOnClickListener(v -> {
			startSaveImage();
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (qrCode != null) {
			savedInstanceState.putString(STATE_QR_CODE, qrCode);
		}
		if (manageCode != null) {
			savedInstanceState.putString(STATE_MANAGE_CODE, manageCode);
		}
		if (expiration != null) {
			savedInstanceState.putString(STATE_EXPIRATION, expiration);
		}
		if (errorMessage != null) {
			savedInstanceState.putString(STATE_ERROR_MESSAGE, errorMessage);
		}
		savedInstanceState.putBoolean(STATE_IS_SAVED_QR, isSavedQR);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// accessTimer is only non-null after a code was generated in this activity instance, so
		// codes opened from extras or restored state are never polled.
		if (accessTimer != null) {
			scheduleAccessTimer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (accessTimer != null) {
			// A cancelled Timer cannot be scheduled again, which is why scheduleAccessTimer always
			// builds a new one.
			accessTimer.cancel();
		}
	}

	// UI
	
	private void updateView() {
		TextView titleLabel = findViewById(R.id.titleLabel);
		TextView summaryLabel = findViewById(R.id.summaryLabel);
		TextView linkLabel = findViewById(R.id.linkLabel);
		// The singular string is chosen only for exactly one play; 0 and 2 both use the plural.
		titleLabel.setText(
				String.format(getString(playCount == 1 ?
						R.string.n_play_shared_singular :
						R.string.n_plays_shared_plural), playCount));
		summaryLabel.setText(
				String.format(
						getString(R.string.qr_summary_playcount_expiration_date),
						playCount, expiration != null ? expiration : "-"));
		linkLabel.setText(qrCode == null ?
				getString(R.string.play_sharing_status_generating) :
				"https://app.qrshare.example/qr/" + qrCode);

		ProgressBar progressBar = findViewById(R.id.qrProgressBar);
		TextView errorLabel = findViewById(R.id.errorLabel);
		// Three states: a code shows the QR, else an error shows the message, else the spinner
		// stays visible.
		if (qrCode != null) {
			AppUtils.displayQR(qrImageView, qrCode, null);
			progressBar.setVisibility(View.GONE);
			errorLabel.setVisibility(View.GONE);
		} else if (errorMessage != null) {
			errorLabel.setText(errorMessage);
			progressBar.setVisibility(View.GONE);
			errorLabel.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			errorLabel.setVisibility(View.GONE);
		}

		qrImageView = findViewById(R.id.qrImageView);
		ViewTreeObserver vto = qrImageView.getRootView().getViewTreeObserver();
		if (qrLayoutListener == null) {
			qrLayoutListener = () -> {
				AppUtils.displayQR(qrImageView, qrCode, null);
			};
			vto.addOnGlobalLayoutListener(qrLayoutListener);
		}
		TextView explanation2Label = findViewById(R.id.explanation2Label);
		explanation2Label.setVisibility(isSavedQR ? View.GONE : View.VISIBLE);
	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_qr, menu);
		menu.findItem(R.id.action_delete);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_delete) {
			// Without a manage code the delete item is consumed but does nothing.
			if (manageCode == null) {
				return true;
			}
			AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.delete_menu_item))
				.setMessage(getString(R.string.play_sharing_delete_qr_confirmation))
				.setPositiveButton(
						AppUtils.warningText(getString(R.string.alert_delete_button)),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								// On success the screen is left; on failure the dialog closes and
								// the screen stays unchanged.
								QRHelper.deleteQR(QRActivity.this,
										manageCode,
										(success, errorMessage) -> runOnUiThread(() -> {
											if (success) {
												onBackPressed();
											}
								}));
							}
						})
				.setNegativeButton(R.string.alert_cancel_button, null)
				.create();
			alert.show();
			return true;
		} else if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Sharing

	private void generateQRCode() {
		String jsonFileContent = readJsonFromPlayFile(playsFileUrl);
		// readJsonFromPlayFile has already set errorMessage, so this redraw shows the error
		// instead of the spinner.
		if (jsonFileContent == null) {
			updateView();
			return;
		}
		QRHelper.postQR(
				AppUtils.compressString(jsonFileContent),
				location,
				playCount,
				(success, error, qrCodeID, expirationDate, newManageCode) -> runOnUiThread(() -> {
					if (success && qrCodeID != null) {
						qrCode = qrCodeID;
						manageCode = newManageCode;
						expiration = expirationDate;
						errorMessage = null;

						// Manage codes are kept as one comma-joined preference; an empty string
						// means no list, e.g. "a,b" plus "c" is saved as "a,b,c".
						String createdQRManageCodesString = AppUtils.getSharedPreferenceString(
								QRActivity.this,
								"createdQRManageCodes", "");
						List<String> createdQRManageCodes = (createdQRManageCodesString.isEmpty() ?
								new ArrayList<String>() :
								new ArrayList<>(Arrays.stream(createdQRManageCodesString.split(","))
										.collect(Collectors.toList())));
						if (newManageCode != null) {
							createdQRManageCodes.add(newManageCode);
						}
						AppUtils.setSharedPreferenceString(this,
								"createdQRManageCodes",
								String.join(",", createdQRManageCodes));

						scheduleAccessTimer();
					} else {
						// A failed post without its own message still leaves a non-null error so
						// the spinner stops.
						errorMessage = error != null ? error : "Unknown error";
					}
					updateView();
				}));
	}

	/**
	 * Reads the whole file line by line, ending every line with "\n" including the last; on any
	 * exception returns null and sets errorMessage.
	 */
	private String readJsonFromPlayFile(String playsFileUrl) {
		Uri uri = Uri.parse(playsFileUrl);
		InputStreamReader inputStreamReader = null;
		String fileContent = null;
		try {
			inputStreamReader = new InputStreamReader(getContentResolver().openInputStream(uri));
			BufferedReader reader = new BufferedReader(inputStreamReader);
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			reader.close();
			fileContent = stringBuilder.toString();
		} catch (Exception e) {
			errorMessage = "Could not load plays file: " + e.getLocalizedMessage();
		} finally {
			if (inputStreamReader != null) {
				try {
					// Closing again after reader.close() is harmless; failures on close are
					// ignored.
					inputStreamReader.close();					
				} catch (Exception e) {
				}
			}
		}
		return fileContent;
	}

	private void scheduleAccessTimer() {
		// First check after one second, then every second on the Timer's own thread;
		// accessTimerCount is not reset here, so the count carries across pause and resume.
		accessTimer = new Timer();
		accessTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkAccessTimes();
				accessTimerCount++;
				// With a one-second period this stops about 41 seconds after the last seen
				// increase.
				if (accessTimerCount > 40) { // Stop after 40 checks without a new access
					if (accessTimer != null) {
						accessTimer.cancel();
					}
				}
			}
		}, 1000, 1000);
	}

	private void checkAccessTimes() {
		Log.d("QRActivity", "checkAccessTimes: timer fired");
		if (manageCode == null) {
			return;
		}
		// Queries only this code; the response object is keyed by manage code.
		List<String> manageCodes = Collections.singletonList(manageCode);
		QRHelper.getQRInfos(manageCodes, (success, error, response) -> {
			JSONObject qrInfo = response != null ? response.optJSONObject(manageCode) : null;
			if (qrInfo != null) {
				try {
					// A missing accessCount reads as 0, which never exceeds lastAccessCount.
					int accessCount = qrInfo.optInt("accessCount");
					if (accessCount > lastAccessCount) {
						// The field updates and the haptic feedback run on the UI thread, not the
						// Timer thread.
						runOnUiThread(() -> {
							Log.d("QRActivity", "checkAccessTimes: access count increased");
							lastAccessCount = accessCount;
							accessTimerCount = 0;
							AppUtils.provideHapticFeedback(
									findViewById(R.id.coordinatorLayout), true);
						});
					}
				} catch (Exception e) { }
			}
		});
	}

	private void startSaveImage() {
		// API 33 and later ask for READ_MEDIA_IMAGES, older versions for WRITE_EXTERNAL_STORAGE.
		String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
				Manifest.permission.READ_MEDIA_IMAGES :
				Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			doSaveImage();
		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
				PackageManager.PERMISSION_GRANTED) {
			doSaveImage();
		} else {
			permissionRequester.launch(permission);
		}
	}
	
	private void doSaveImage() {
		// The no-argument Handler uses the calling thread's looper, so the capture runs on the
		// main thread 100 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				continueSaveImage();
			}
		}, 100);
	}

	private void continueSaveImage() {
		View view = findViewById(R.id.qrShareLayout);
		// The bitmap takes the view's current size; JPEG has no alpha channel, so a white
		// background is painted before the view is drawn.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int whiteColor = ContextCompat.getColor(this, R.color.buttonWhite);
		canvas.drawColor(whiteColor);
		view.draw(canvas);
		ContentValues contentValues = new ContentValues();
	    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
	    // Inserting creates an empty media entry first; if it is null the save silently does
	    // nothing.
	    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
		if (uri != null) {
			try {
				OutputStream output = getContentResolver().openOutputStream(uri);
				// JPEG at quality 90 is written straight into the new media entry.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
		        output.close(); 
			    bitmap.recycle();
			} catch (Exception e) {
				System.err.println(e.toString());
				// The empty entry is removed so a failed write leaves no blank image behind.
				getContentResolver().delete(uri, null, null);
				Toast.makeText(this,
						getString(R.string.alert_could_not_save_text),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The Snackbar offers to open the saved image; a Toast is used if the content view is
			// missing.
			View contentView = findViewById(android.R.id.content);
			if (contentView != null) {
				Snackbar.make(
						contentView,
						getString(R.string.image_saved_confirmation),
						Snackbar.LENGTH_LONG)
					.setAction(
							getString(R.string.button_open_image),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									// The viewer app gets read access to the media Uri through
									// this flag.
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												QRActivity.this,
												getString(R.string.alert_title_could_not_open_file),
												Toast.LENGTH_SHORT).show();
									}
								}
							})
					.show();
			} else {
				Toast.makeText(this,
						getString(R.string.image_saved_confirmation),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
