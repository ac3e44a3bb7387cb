/*
 * Shows a camera preview that scans for QR codes and returns the first accepted URL to the caller
 * through setResult under RESULT_QR_CODE. onCreate registers the camera permission request and
 * wires the views. Each onResume that finds no live source builds a barcode detector, a camera
 * source and a surface callback. The callback starts the camera once the preview surface exists,
 * or asks for permission first, and tears the source down when the surface is destroyed.
 * Detections arrive off the UI thread and show or hide an error label by posting to it.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import nl.pelnotia.boardgamestats.R;

public class ScanQrActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the scanned URL is returned with RESULT_OK.
     */
    public static final String RESULT_QR_CODE = "resultQrCode";

    // Permission requester.
    private ActivityResultLauncher<String> permissionRequester;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceView surfaceView;
    private TextView errorLabel;

    /**
     * Replaced in initViews by the screen size in density-independent pixels; for example, 1080
     * physical pixels at density 3.0 becomes 360.
     */
    private int height = 1920, width = 1080;

    /**
     * Last URL acted on; a code is handled only when its URL differs from this one, so the same
     * code seen across many frames is processed once.
     */
    private String foundUrl = null;

    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private void initViews() {
        errorLabel = findViewById(R.id.errorLabel);
        surfaceView = findViewById(R.id.surfaceView);
        Button btnAction = findViewById(R.id.btnAction);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float density = Resources.getSystem().getDisplayMetrics().density;
        width = (int) (size.x / density);
        height = (int) (size.y / density);

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without calling setResult, so the caller receives the default cancelled
                // result.
                finish();
            }
        });
    }

    private void initialiseDetectorsAndSources() {
        // Restricting the detector to QR_CODE makes it ignore other barcode formats.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // Rebuilt on the onResume that follows surfaceDestroyed, which releases the previous
        // source.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .build();

        // Removes the callback from an earlier setup so that a rebuilt scanner does not leave two
        // callbacks on the same holder, each starting or stopping the camera.
        if (surfaceCallback != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without permission, the request is launched instead, and its result handler
                    // in onCreate starts the camera later.
                    if (ActivityCompat.checkSelfPermission(ScanQrActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("ScanQrActivity", "Starting cameraSource");
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        Log.d("ScanQrActivity", "Requesting permission");
                        permissionRequester.launch(android.Manifest.permission.CAMERA);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
                // A released source cannot be started again, which is why the field is cleared.
                cameraSource.release();
                cameraSource = null;
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() { }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();

                if (qrCodes.size() != 0) {
                    // Only the first item in the frame is used. url is set only for codes the
                    // detector reads as URL bookmarks, so plain text yields null.
                    final String url = qrCodes.valueAt(0).url == null ? null : qrCodes.valueAt(0).url.url;

                    boolean validQrUrl = false;

                    // Only the app's own codes (AppUtils.displayQR) and share links (QRActivity)
                    // are accepted. Any other URL or text shows the error label.
                    if (url != null && (url.startsWith("https://app.tracker.example/qr/") || url.startsWith("https://app.qrshare.example/qr/"))) {
                        validQrUrl = true;
                    }

                    // An invalid URL is remembered too, so it is not treated as new again, while
                    // the label below still updates on every frame.
                    if (url != null && !url.equals(foundUrl)) {
                        foundUrl = url;
                        if (validQrUrl) {
                            Log.d("ScanQRActivity", "Found QR: " + foundUrl);

                            Intent intent = new Intent();
                            intent.putExtra(RESULT_QR_CODE, foundUrl);
                            // setResult must come before finish so the caller receives the URL.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    final boolean validQrUrlFinal = validQrUrl;
                    errorLabel.post(new Runnable() {
                        @Override
                        public void run() {
                            if (validQrUrlFinal) {
                                errorLabel.setVisibility(View.GONE);
                            } else {
                                errorLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // An empty frame hides the label, so the error shows only while an unaccepted
                    // code is in view.
                    errorLabel.post(new Runnable() {
                        @Override
                        public void run() {
                            errorLabel.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        // Setup the permission requester.
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                // cameraSource may already be null if the surface was destroyed while the
                // permission prompt was showing; the rebuilt source is then started by the next
                // surface callback.
                if (cameraSource != null && ActivityCompat.checkSelfPermission(ScanQrActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Log.d("ScanQrActivity", "Starting cameraSource");
                        cameraSource.start(surfaceView.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A denial leaves only a button that finishes the activity, since scanning cannot
                // work without the camera.
                new AlertDialog.Builder(ScanQrActivity.this)
                        .setTitle(R.string.alert_title_not_enough_permissions)
                        .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create().show();
            }
        });
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A source whose surface survived the pause is still running and is kept.
        if (cameraSource == null) {
            initialiseDetectorsAndSources();
        }
    }
}
