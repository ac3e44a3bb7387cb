/*
 * Drives the backup, export and import screen: each row's click handler starts a picker, a dialog
 * or a child screen, and the results come back through onActivityResult or the two launchers
 * registered in onCreate. JSON export and import run through ImportExportHelper callbacks that
 * update one shared modal dialog and poll the shared modalAlertCancelPressed flag, which
 * displayModalAlert resets and its button sets. Image backup collects game, player and play images
 * into one list and writes them one at a time through saveNextImage, whose play branch continues
 * from the image loader's callback. Image restore checks the backup's three subfolders, then runs
 * on a background thread and posts progress and the final summary to the main thread.
 * isImageImport and rootDir carry the chosen direction and folder from the tree picker to the
 * permission callback, so they must be set before either launcher fires.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.BGSObjectMapper;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

public class SettingsExportFragment extends NavFragment{

    /**
     * Request codes for the startActivityForResult pickers; onActivityResult branches on them, so
     * each must stay distinct, since any code that matches none of them is passed on to the
     * superclass. Tree picking and permission requests use the launchers instead.
     */
    private static int ACTIVITY_REQUEST_CODE_CREATE_FILE = 10;
    private static int ACTIVITY_REQUEST_CODE_SELECT_FILE = 20;
    private static int ACTIVITY_REQUEST_CODE_COPY_FILE = 30;
    private static int ACTIVITY_REQUEST_CODE_SELECT_REALM_FILE = 40;

    /**
     * Argument key; when its boolean is true, onCreate sets importOnLoad and onCreateView opens
     * the import file picker right away.
     */
    public static final String ARG_IMPORT_ON_LOAD = "importOnLoad";

    /**
     * Assigned from exportJsonToFile's return value in startSendExportFile and read by that
     * export's completed callback to build the attachment URI.
     */
    private File exportFile = null;
    /**
     * Set by the export and send rows before startExportBackupFile; there it selects the
     * cache-file path, and in startExport's completed callback it decides between sharing and a
     * confirmation. It keeps its value through the save-picker fallback, so a send that falls back
     * still shares the chosen document.
     */
    private boolean exportIsSendRequest = false;

    private boolean importOnLoad = false;

    /**
     * Cancel flag shared by every modal progress dialog: displayModalAlert resets it, the dialog's
     * button sets it, export and import callbacks return it from progressUpdateCheckCancel, and
     * the image loops poll it before each item.
     */
    private boolean modalAlertCancelPressed;

    /**
     * The modal progress dialog currently shown; callbacks change its message and dismiss it, and
     * each new operation replaces it.
     */
    private AlertDialog alertDialog;
    /**
     * Set once the confirmed writing pass starts, so cancelled() can tell an aborted import from a
     * cancelled scan.
     */
    private boolean startedRealImport;

    /**
     * Get the navigation drawer item ID of this fragment.
     * @return the navigation drawer item resource ID
     */
    @Override
    public int getNavDrawerItemId(){
        return R.id.nav_settings;
    }

    /**
     * Kept in a field so the confirm button inside reportUpdateCounts can hand the same callback
     * to the second importJsonFromFile pass.
     */
    ImportExportHelper.ImportCallback importCallback = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments may be null when the fragment is created without a bundle; the flag is only
        // ever turned on here.
        if(getArguments() != null && getArguments().getBoolean(ARG_IMPORT_ON_LOAD)){
            importOnLoad = true;
        }

        // Launchers are registered during creation because the Activity Result API requires
        // registration before the fragment is started; registering later, for example from a
        // click, throws.
        selectBackupLocation = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only an OK result with data goes on; a cancelled tree picker does
                        // nothing and shows no message.
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if(data != null) {
                                Uri uri = data.getData();
                                // The picker returns a tree URI; converting it to the document URI
                                // of the tree root gives a path such as
                                // /tree/primary:Backups/document/primary:Backups, which
                                // getRealPath maps to a file system path.
                                Uri childDocumentUri = DocumentsContract.buildDocumentUriUsingTree(uri,DocumentsContract.getTreeDocumentId(uri));
                                File rootDir = new File(getRealPath(childDocumentUri));

                                // Stored so the permission callback can retry the same folder
                                // after the user answers.
                                SettingsExportFragment.this.rootDir = rootDir;

                                if(isImageImport) {
                                    startImportImages(rootDir, false);
                                } else {
                                    startExportImages(rootDir, false);
                                }
                            }
                        }
                    }
                });

        // Shared by image export and import; on grant it reruns the branch chosen by isImageImport
        // with the asked flag true, so that method reports a second failure directly instead of
        // requesting again.
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if(result) {
                    // Permission granted.
                    if(isImageImport) {
                        startImportImages(rootDir, true);
                    } else {
                        startExportImages(rootDir, true);
                    }
                } else {
                    // On denial only an alert is shown; nothing is retried until the user starts
                    // again from the row.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getString(R.string.alert_title_not_enough_permissions))
                            .setPositiveButton(R.string.alert_cancel_button, null)
                            .create().show();
                }
            }
        });
    }

    /**
     * Turns a tree document URI path into a storage path by text matching. Example:
     * /tree/primary:Backups/document/primary:Backups splits on colons into three parts, and the
     * last, Backups, gives /storage/emulated/0/Backups. For another volume,
     * /tree/ABCD-1234:Pics/document/ABCD-1234:Pics gives /ABCD-1234/Pics. Any other path is
     * returned unchanged, and a null URI gives an empty string.
     */
    private String getRealPath(Uri uri) {
        if(uri == null) {
            return "";
        }
        String path = uri.getPath();
        // A URI without a path yields null here, unlike the empty string returned for a null URI.
        if(path == null) {
            return path;
        }

        if(path.startsWith("/tree/")) {
            String treePath = path.substring(6);
            if(treePath.startsWith("primary:")) {
                String pathRemainder = treePath.substring(8);
                if(pathRemainder.contains(":")) {
                    // Splitting the whole tree path rather than the remainder works because only
                    // the last part is used; a nested folder such as primary:A/B keeps its slashes
                    // and gives /storage/emulated/0/A/B.
                    String[] parts = treePath.split(":");
                    return "/storage/emulated/0/" + parts[parts.length - 1];
                }
            } else if (treePath.contains(":")) {
                String[] parts = treePath.split(":");
                // The volume ID becomes the first directory and the last colon-separated part,
                // slashes included, the rest of the path.
                path = "/" + parts[0] + "/" + parts[parts.length - 1];
            }
        }
        return path;
    }

    /**
     * Instantiate the user interface at creation time.
     * @param inflater used to instantiate the layout
     * @param container the container to place the view in
     * @param savedInstanceState the saved instance state
     * @return the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wires each row of the layout to its action; nothing runs until a row is tapped, except
        // the auto-backup file check and the import-on-load click at the end.
        View view = inflater.inflate(R.layout.fragment_settings_export, container, false);

        View exportBackupDiv = view.findViewById(R.id.exportBackup);
        View sendBackupDiv = view.findViewById(R.id.sendBackup);

        View backupImagesRow = view.findViewById(R.id.backupImagesRow);
        TextView backupImagesTitle = view.findViewById(R.id.backupImagesTitle);

        View importImageBackupRow = view.findViewById(R.id.importImageBackupRow);
        TextView importImageBackupTitle = view.findViewById(R.id.importImageBackupTitle);

        exportBackupDiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before startExportBackupFile, which reads it to choose between the
                // save picker and the cache-file path.
                exportIsSendRequest = false;
                startExportBackupFile();
            }
        });

        sendBackupDiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set to true so the export goes to a shareable cache file first and startExport's
                // completed callback opens a share chooser.
                exportIsSendRequest = true;
                startExportBackupFile();
            }
        });

        View emailAddressLabel = view.findViewById(R.id.supportEmailAddressLabel);
        emailAddressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("email", "apps@mail.example");
                clipboard.setPrimaryClip(clip);

                // Only show a toast for Android 12 and lower.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    // From Android 13 the system shows its own confirmation when the clipboard
                    // changes, so the toast is limited to older versions.
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        backupImagesTitle.setText(getString(R.string.backup_images_button));
        // Both image rows first show an explanation; only OK reaches the tree picker, and the
        // cancel button has no listener.
        backupImagesRow.setOnClickListener(clickedView -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_title_image_backup))
                    .setMessage(R.string.alert_text_please_select_backup_location)
                    .setNegativeButton(R.string.alert_cancel_button, null)
                    .setPositiveButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // exportImages sets isImageImport to false before launching the shared
                            // tree picker, so the chosen folder is routed to startExportImages.
                            exportImages();
                        }
                    });
            alert.create().show();
        });

        importImageBackupTitle.setText(getString(R.string.import_image_backup_button));
        importImageBackupRow.setOnClickListener(clickedView -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_title_image_import))
                    .setMessage(R.string.alert_text_select_backup_folder_with_images_with_note)
                    .setNegativeButton(R.string.alert_cancel_button, null)
                    .setPositiveButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // importImages sets isImageImport to true, so the shared tree picker's
                            // result goes to startImportImages.
                            importImages();
                        }
                    });
            alert.create().show();
        });

        View importFile = view.findViewById(R.id.importFile);
        importFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fileSelectIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileSelectIntent.setType("application/*");
                fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(fileSelectIntent, getString(R.string.import_select_file_header)), ACTIVITY_REQUEST_CODE_SELECT_FILE);
            }
        });

        View viewImportedPlays = view.findViewById(R.id.viewImportedPlays);
        viewImportedPlays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // View the imported plays. This opens the Plays view.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
                extras.putBoolean("onlyImported", true);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        View sharedPlaysRow = view.findViewById(R.id.sharedPlaysRow);
        sharedPlaysRow.setOnClickListener(clickedView -> {
            // View shared plays.
            pushViewController(SharedPlaysFragment.newInstance(), true, true, false, null, false);
        });

        // Autobackup. Check if the backup file exists. If so, show the options.
        View autoBackupFile = view.findViewById(R.id.autoBackupFile);
        // The auto-backup file lives in app-private storage; the row appears only when it exists,
        // labelled with its last-modified time in the default locale's date-time format.
        File file = new File(getActivity().getFilesDir().getAbsolutePath(), "AutoBackup.json");
        if(file.exists()){
            autoBackupFile.setVisibility(View.VISIBLE);
            TextView creationDateLabel = view.findViewById(R.id.creationDateText);
            DateFormat df = DateFormat.getDateTimeInstance();
            creationDateLabel.setText(String.format(getString(R.string.creation_date_label), df.format(file.lastModified())));
        } else {
            autoBackupFile.setVisibility(View.GONE);
        }
        view.findViewById(R.id.loadAutoBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start new activity to save the file. When done, it'll call
                // onActivity result where we can copy the files. (We can't access the file otherwise)
                Intent sendIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                // The JSON type and suggested name only prefill the save picker; onActivityResult
                // with ACTIVITY_REQUEST_CODE_COPY_FILE then streams the private file into the
                // chosen document.
                sendIntent.setType("application/json");
                sendIntent.addCategory(Intent.CATEGORY_OPENABLE);

                String chooserTitle = getString(R.string.export_file_save_header);

                sendIntent.putExtra(Intent.EXTRA_TITLE, "BGStatsAutoBackup.json");
                startActivityForResult(Intent.createChooser(sendIntent, chooserTitle), ACTIVITY_REQUEST_CODE_COPY_FILE);

            }
        });

        View importFromBGA = view.findViewById(R.id.importFromBoardGameArenaRow);
        View importFromYucata = view.findViewById(R.id.importFromYucataRow);
        importFromBGA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both online import rows open the same import screen and differ only in the type
                // passed to newInstance.
                SettingsImportYucataBgaFragment fragment = SettingsImportYucataBgaFragment.newInstance(SettingsImportYucataBgaFragment.OnlinePlayImportType.BGA);
                pushViewController(fragment, true, true, false, null, false);
            }
        });
        importFromYucata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsImportYucataBgaFragment fragment = SettingsImportYucataBgaFragment.newInstance(SettingsImportYucataBgaFragment.OnlinePlayImportType.Yucata);
                pushViewController(fragment, true, true, false, null, false);
            }
        });

        // ScorePal import
        View spDivider = view.findViewById(R.id.scorePalSeparator);
        View spRow = view.findViewById(R.id.importFromScorePalRow);
        spDivider.setVisibility(View.VISIBLE);
        spRow.setVisibility(View.VISIBLE);
        spRow.setOnClickListener(clickedView -> {
            // From Android 13 the storage read permission is replaced by READ_MEDIA_IMAGES; from
            // Android 14 partial access to user-selected media also counts, so permission is
            // treated as missing only when both checks fail.
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            }
            boolean permissionNotGranted = ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                permissionNotGranted = permissionNotGranted && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED;
            }
            if(permissionNotGranted) {
                // We don't have permission yet.
                String[] permissions = {permission};
                // This request goes through the activity, not permissionRequester, so its answer
                // is not delivered to this row; once it is granted, a later tap takes the else
                // branch and opens the picker.
                ActivityCompat.requestPermissions(getActivity(), permissions, 6);
            } else {
                // We have permission already. Let the user select the realm file.
                Intent fileSelectIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileSelectIntent.setType("application/*");
                fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // ScorePal files get their own request code so the result handler can require a
                // .realm name and show a hint otherwise.
                startActivityForResult(Intent.createChooser(fileSelectIntent, getString(R.string.import_select_file_header)), ACTIVITY_REQUEST_CODE_SELECT_REALM_FILE);
            }
        });

        // If we use Import on load, open the file-to-import dialog here.
        if(importOnLoad) {
            // callOnClick runs the import row's listener, so the file picker opens as soon as the
            // view is built.
            importFile.callOnClick();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.title_activity_settings_export_import_and_backup));
    }

    /**
     * Keeps read access to the picked realm file, converts it with
     * ImportExportHelper.convertRealmFile, and hands a non-null result to the receive-plays screen
     * in PopupActivity. A null result opens nothing and shows no message.
     */
    private void doImportRealmFile(Intent data, Uri uri) {
        int takeFlags = data.getFlags();
        // Masks the returned flags down to the read grant; a provider that offers no persistable
        // grant makes the call throw, which is logged, and the conversion still proceeds using the
        // access granted for this result.
        takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;

        try {
            getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
        } catch (Exception e) {
            android.util.Log.d("SettingsExport", "TakePersistableUriPermission exception: " + e.getMessage());
        }

        // We have permission and the file. Start the import!
        ImportExportHelper useFile = new ImportExportHelper();
        String result = useFile.convertRealmFile(getActivity(), uri);
        if(result != null) {
            Intent intent = new Intent(getActivity(), PopupActivity.class);
            Bundle extras = new Bundle();
            // The converted data travels through the main activity's reference object rather than
            // through the intent extras, which carry only the screen to show.
            AppUtils.getMainActivity().setRefObject(result);
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.RECEIVE_PLAYS);
            intent.putExtras(extras);
            getActivity().startActivity(intent);
        }
    }

    /**
     * This is called when a chooser dialog comes back with a result.
     * @param requestCode the request code
     * @param resultCode the result code. This is RESULT_OK if a file location was chosen.
     * @param data the intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the request code; each branch ignores a non-OK result except the export-save
        // branch, which reports the cancellation.
        if(requestCode == ACTIVITY_REQUEST_CODE_COPY_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The result data contains a URI for the document or directory that
                // the user selected.
                Uri uri = data.getData();
                // Load the file.
                File file = new File(getActivity().getFilesDir().getAbsolutePath(), "AutoBackup.json");

                // Copy the file to the location requested by the user.
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getActivity().getContentResolver().openInputStream(Uri.fromFile(file));
                    out = getActivity().getContentResolver().openOutputStream(uri);
                    // Copies in 1000-byte chunks until read returns -1; a 2500-byte backup is
                    // written as 1000, 1000 and 500 bytes.
                    byte[] buffer = new byte[1000];
                    int length = in.read(buffer, 0, buffer.length);
                    while(length >= 0){
                        out.write(buffer, 0, length);
                        length = in.read(buffer, 0, buffer.length);
                    }
                    displayAlert(getString(R.string.alert_title_auto_backup_file_saved),getString(R.string.alert_text_auto_backup_file_saved));
                } catch (Exception ex) {
                    Log.e(getClass().getName(),"Exception occurred " + ex.getMessage());
                    displayAlert(getString(R.string.alert_title_could_not_load_backup),getString(R.string.alert_text_could_not_load_backup) + ex.getMessage());
                } finally {
                    try {
                        // Closing errors are swallowed so they cannot replace the success or
                        // failure alert already shown.
                        in.close();out.close();
                    } catch (Exception ignored){}
                }
            }
        } else if(requestCode == ACTIVITY_REQUEST_CODE_CREATE_FILE){
            // This is when a save location is selected to save a BG Stats Export to.
            if(resultCode == Activity.RESULT_OK) {
                // The chosen URI receives the export; when this came from the send fallback,
                // exportIsSendRequest is still true, so startExport shares the document once
                // written.
                startExport(data.getData());
            } else {
                displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_cancelled_dialog_text));
            }
        } else if(requestCode == ACTIVITY_REQUEST_CODE_SELECT_REALM_FILE){
            // This is for ScorePal import.
            if(resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String contentName = AppUtils.getContentName(getActivity().getContentResolver(), uri);

                // Only the display name is checked, so a file is accepted as a realm file by its
                // name alone; anything else gets a hint instead of an import.
                if (contentName.endsWith(".realm")) {
                    doImportRealmFile(data, uri);
                } else {
                    displayAlert("ScorePal import",getString(R.string.message_please_select_a_realm_file));
                }
            }
        } else if(requestCode == ACTIVITY_REQUEST_CODE_SELECT_FILE) {
            // This is for importing files.
            if(resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String contentName = AppUtils.getContentName(getActivity().getContentResolver(), uri);

                // The display name's suffix picks the route: a name ending in bgsplay goes to the
                // receive-plays screen with the URI passed as a string, one ending in .realm goes
                // to the ScorePal conversion, and any other file is treated as a JSON export.
                if (contentName.endsWith("bgsplay")) {
                    // Open the main activity with the data and the 'load plays' fragment.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("fragmentToView", MainActivity.FragmentToView.RECEIVE_PLAYS);
                    extras.putString("ArgDataUri", uri.toString());
                    intent.putExtras(extras);
                    startActivity(intent);
                } else if (contentName.endsWith(".realm")) {
                    doImportRealmFile(data, uri);
                } else {
                    // JSON import runs in two passes with the same helper and callback: the first
                    // call scans and reports counts through reportUpdateCounts, and only the
                    // user's confirmation there starts the writing pass.
                    final ImportExportHelper useFile = new ImportExportHelper();
                    // Reset per import so the cancelled message reflects this run's stage.
                    startedRealImport = false;
                    // Use the file to import JSON.
                    importCallback = new ImportExportHelper.ImportCallback() {
                        @Override
                        public void completed(int[][] counts) {
                            if(alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            displayAlert(getString(R.string.importing_dialog_title),getString(R.string.import_completed_dialog_text));
                        }

                        @Override
                        public void cancelled() {
                            if(alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            if(startedRealImport) {
                                displayAlert(getString(R.string.importing_dialog_title),getString(R.string.import_aborted_dialog_text));
                            } else {
                                displayAlert(getString(R.string.importing_dialog_title),getString(R.string.import_cancelled_dialog_text));
                            }
                        }

                        @Override
                        public void failed(String message) {
                            if(alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            // A failure message equal to this marker gets a fixed explanation
                            // instead of the generic failure text followed by the message.
                            if("BGCatalogExport".equals(message)){
                                displayAlert(getString(R.string.importing_dialog_title),"Importing from a BG Catalog export is not currently supported. If you sync your data to BGG, you can import it into BG Stats from there.\n\nIf you're interested in a direct import, please let us know.");
                            } else {
                                displayAlert(getString(R.string.importing_dialog_title), getString(R.string.import_failed_dialog_text) + "\n\n" + message);
                            }
                        }

                        @Override
                        public boolean progressUpdateCheckCancel(String progressText) {
                            if(alertDialog != null) {
                                alertDialog.setMessage(progressText);
                            }
                            // Returning the flag tells the helper whether the modal's button was
                            // pressed since the dialog was shown.
                            return modalAlertCancelPressed;
                        }

                        @Override
                        public void reportUpdateCounts(int[][] counts) {
                            if(alertDialog != null) {
                                // The scan's modal is dismissed before either the summary or the
                                // nothing-to-import alert appears.
                                alertDialog.dismiss();
                            }
                            int totalToImport = 0;
                            // counts must hold at least five rows of at least two entries.
                            // Example: rows {0,0},{2,1},{0,0},{0,0},{0,0} sum to 3, so the
                            // confirmation listing all ten numbers is shown; all zeros end here
                            // with the nothing-to-import alert.
                            for(int i = 0; i < 5; ++i) {
                                totalToImport += counts[i][0] + counts[i][1];
                            }
                            if(totalToImport == 0){
                                // Nothing to import.
                                displayAlert(getString(R.string.importing_dialog_title), getString(R.string.nothing_to_import_text));
                                return;
                            }

                            String importMessage = getString(R.string.import_continue_message) + " " + getString(R.string.import_can_take_a_while_to_complete) + "\n\n";
                            importMessage += String.format(getString(R.string.import_counts_message), counts[0][0], counts[0][1],
                                    counts[1][0], counts[1][1],
                                    counts[2][0], counts[2][1],
                                    counts[3][0], counts[3][1],
                                    counts[4][0], counts[4][1]);
                            // The positive slot holds the cancel label with no listener, and the
                            // negative slot holds the import label and starts the writing pass, so
                            // keep label and action together when editing these buttons.
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.importing_dialog_title)
                                    .setMessage(importMessage)
                                    .setPositiveButton(R.string.alert_cancel_button, null)
                                    .setNegativeButton(R.string.alert_import_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Continue!
                                            if(useFile.importJsonFromFile(getActivity(), uri, null, true, false, importCallback)) {
                                                // Set before the modal is shown so a cancel from
                                                // here on reports an aborted import; the fourth
                                                // argument true makes this the writing pass, where
                                                // the scan call passed false.
                                                startedRealImport = true;
                                                alertDialog = displayModalAlert(getString(R.string.importing_dialog_title), getString(R.string.importing_dialog_text), R.string.alert_abort_button);
                                            } else {
                                                displayAlert(getString(R.string.importing_dialog_title), getString(R.string.import_file_open_error));
                                            }
                                        }
                                    });
                            alert.create().show();
                        }

                        // Left empty; this screen acts only on the counts and the end results.
                        @Override
                        public void matchPrepared(Player currentPlayer, HashMap<Long, Game> games, HashMap<Long, Player> players, HashMap<Long, Location> locations, ArrayList<Play> plays) {

                        }
                    };

                    // Start the import scan.
                    if (useFile.importJsonFromFile(getActivity(), uri, null, false, false, importCallback)) {
                        // Show the modal dialog so we can cancel if we want to.
                        alertDialog = displayModalAlert(getString(R.string.scanning_dialog_title), getString(R.string.importing_dialog_text), R.string.alert_cancel_button);
                    } else {
                        displayAlert(getString(R.string.importing_dialog_title), getString(R.string.import_file_open_error));
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Exports the database as JSON into the given document URI through ImportExportHelper. A true
     * return means the export started, so the modal progress dialog is shown; the callbacks then
     * update or dismiss it and, on success, record the export time under LastSuccessfulExport and
     * either open a share chooser for the same URI or confirm the save. A false return shows the
     * file-creation error instead.
     */
    private void startExport(Uri uri) {
        ImportExportHelper useFile = new ImportExportHelper();
        if(useFile.exportJsonToFile(getActivity(), null, uri, new ImportExportHelper.ExportCallback() {
            @Override
            public boolean progressUpdateCheckCancel(String progressText) {
                if(alertDialog != null){
                    alertDialog.setMessage(progressText);
                }
                return modalAlertCancelPressed;
            }

            @Override
            public void cancelled() {
                if(alertDialog != null) {
                    alertDialog.dismiss();
                }
                displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_cancelled_dialog_text));
            }

            @Override
            public void failed(String message) {
                if(alertDialog != null) {
                    alertDialog.dismiss();
                }
                displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_failed_dialog_text) + "\n\n" + message);
            }

            @Override
            public void completed() {
                // Dismiss errors are ignored, and the field is cleared either way so later
                // callbacks do not touch this dialog.
                if(alertDialog != null && alertDialog.isShowing()) {
                    try {
                        alertDialog.dismiss();
                    } catch (Exception ignored){} finally {
                        alertDialog = null;
                    }
                }
                if(exportIsSendRequest) {
                    // Create an ACTION_SEND intent and start it, attaching the file.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("*/*");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_file_subject));
                    // The shared stream is the export's own document URI: a FileProvider URI for a
                    // cache export, or the user's chosen document after the picker fallback.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    String chooserTitle = getString(R.string.export_file_header);
                    startActivity(Intent.createChooser(sendIntent, chooserTitle));
                    // sets the date of the last successful export.
                    AppUtils.setSharedPreferenceLong(getActivity(), "LastSuccessfulExport", new Date().getTime());
                } else {
                    AppUtils.setSharedPreferenceLong(getActivity(), "LastSuccessfulExport", new Date().getTime());
                    displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_completed_dialog_text));
                }
            }
        })){
            alertDialog = displayModalAlert(getString(R.string.exporting_dialog_title), getString(R.string.exporting_dialog_text), R.string.alert_cancel_button);
        } else {
            displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_file_creation_error));
        }
    }

    private File rootDir;
    private boolean isImageImport;

    private ActivityResultLauncher<Intent> selectBackupLocation;
    private ActivityResultLauncher<String> permissionRequester;
    /**
     * Shows a single OK-button alert through AppUtils; callers in this class ignore the returned
     * dialog.
     */
    private AlertDialog displayAlert(String title, String message) {
        return AppUtils.displayAlert(getActivity(), title, message, getString(R.string.alert_OK), null);
    }

    /**
     * Creates the progress dialog used by every long operation here. It resets
     * modalAlertCancelPressed first, so a cancel from an earlier run cannot stop this one; its
     * only button sets the flag, which the running operation reads at its next progress check, and
     * back presses and outside touches cannot dismiss it.
     */
    private AlertDialog displayModalAlert(String title, String message, int buttonId) {
        modalAlertCancelPressed = false;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(buttonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        modalAlertCancelPressed = true;
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Exports to a file named BGStatsExport.json through the helper's file-name overload and, on
     * completion, shares it as a file URI; a null return means no file could be set up, and the
     * storage-error alert is shown instead of the modal. Reached from SendExportClickListener.
     */
    void startSendExportFile() {
        ImportExportHelper useFile = new ImportExportHelper();

        exportFile = useFile.exportJsonToFile(getActivity(), null, "BGStatsExport.json", new ImportExportHelper.ExportCallback() {
            @Override
            public void cancelled() {
                if(alertDialog != null) {
                    alertDialog.dismiss();
                }
                displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_cancelled_dialog_text));
            }

            @Override
            public void completed() {
                if(alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Create an ACTION_SEND intent and start it, attaching the file.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("*/*");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_file_subject));
                // The attachment is built from exportFile, the field set from this call's return
                // value.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));

                String chooserTitle = getString(R.string.export_file_header);
                startActivity(Intent.createChooser(sendIntent, chooserTitle));

                // sets the date of the last successful export.
                AppUtils.setSharedPreferenceLong(getActivity(), "LastSuccessfulExport", new Date().getTime());
            }

            @Override
            public void failed(String message) {
                if(alertDialog != null) {
                    alertDialog.dismiss();
                }
                displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_failed_dialog_text) + "\n\n" + message);
            }

            @Override
            public boolean progressUpdateCheckCancel(String progressText) {
                if(alertDialog != null) {
                    alertDialog.setMessage(progressText);
                }
                return modalAlertCancelPressed;
            }
        });

        if(exportFile != null){
            // Show the modal dialog so we can cancel if we want to.
            alertDialog = displayModalAlert(getString(R.string.exporting_dialog_title), getString(R.string.exporting_dialog_text), R.string.alert_cancel_button);
        } else {
            displayAlert(getString(R.string.exporting_dialog_title), getString(R.string.export_file_storage_error));
        }
    }


    /*
            EXPORT IMAGES
     */

    private void exportImages() {
        // Launches the system folder picker for an image backup; without an attached context the
        // fragment cannot launch it, so the call does nothing.
        if(getContext() == null){
            return;
        }
        // Must be set before launching, because the shared result and permission callbacks branch
        // on it.
        isImageImport = false;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_TITLE, "Play images export");
        selectBackupLocation.launch(intent);
    }

    /**
     * Creates a dated backup folder with three subfolders under the chosen directory, collects
     * every image to save into one list and starts saveNextImage at index 0.
     * haveAskedForPermission limits permission handling to one round: a folder failure after
     * asking shows an alert instead of asking again.
     */
    private void startExportImages(File file, boolean haveAskedForPermission) {
        // Create a folder with PlayImages, GameImages and PlayerImages sub folders.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // The yyyyMMdd stamp makes all backups made on one day share a folder; files already there
        // are deleted and rewritten.
        File dir = new File(file, "BG Stats Images " + sdf.format(new Date()));
        if(!dir.exists() && !dir.mkdir()) {
            if(haveAskedForPermission) {
                displayAlert(getString(R.string.alert_title_image_backup), getString(R.string.alert_text_could_not_save_folder));
                return;
            }

            String permission;
            // Before Android 13 writing needs WRITE_EXTERNAL_STORAGE; from 13 the images read
            // permission is checked instead, and from 14 partial media access also counts as
            // granted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }
            boolean permissionNotGranted = ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                permissionNotGranted = permissionNotGranted && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED;
            }

            if(permissionNotGranted) {
                // Don't have permission yet. Request it.
                permissionRequester.launch(permission);
            } else {
                // Already have permission.
                startExportImages(file, true);
            }
            // Either branch ends here; the retry happens in the permission callback or in the
            // recursive call, which passes true so a second folder failure only shows an alert.
            return;
        }

        // Check and create the folders in the new dir.
        File playImages = new File(dir, "PlayImages");
        // A subfolder that cannot be created stops the backup before the progress dialog appears.
        if(!playImages.exists() && !playImages.mkdir()) {
            displayAlert(getString(R.string.alert_title_image_backup), getString(R.string.alert_text_could_not_save_folder));
            return;
        }
        File gameImages = new File(dir, "GameImages");
        if(!gameImages.exists() && !gameImages.mkdir()) {
            displayAlert(getString(R.string.alert_title_image_backup), getString(R.string.alert_text_could_not_save_folder));
            return;
        }
        File playerImages = new File(dir, "PlayerImages");
        if(!playerImages.exists() && !playerImages.mkdir()) {
            displayAlert(getString(R.string.alert_title_image_backup), getString(R.string.alert_text_could_not_save_folder));
            return;
        }

        // Write all images. Display a modal to cancel the export.
        AlertDialog dialog = displayModalAlert(getString(R.string.alert_title_image_backup), getString(R.string.alert_text_backing_up_images), R.string.alert_cancel_button);
        // Each entry pairs the owning object with an image reference: a game's local image URI
        // string, a player's file name or a play image URL. Games come first, then players, then
        // plays, so each play's URLs are adjacent, which saveNextImage's file numbering relies on.
        List<Pair<DataClass,String>> images = new ArrayList<>();

        DataLoader dataLoader = AppUtils.getDataLoader(getContext());
        List<Game> gamesWithImages = dataLoader.getGamesWithLocalImages();
        for(int i =0;i<gamesWithImages.size();++i){
            Game g = gamesWithImages.get(i);
            // Games whose local image name is null or empty are skipped.
            if(g.getLocalImageFileName() != null && g.getLocalImageFileName().length() > 0){
                images.add(new Pair<>(g,g.getLocalImageFileName()));
            }
        }
        List<Player> playersWithImages = dataLoader.getAllPlayers(AppUtils.SortOption.ALPHABETICAL, false);
        File playersDirectory = new File(getContext().getFilesDir(), "Player images");
        for(int i =0;i<playersWithImages.size();++i){
            Player p = playersWithImages.get(i);
            // Players are checked one by one; only those with a <uuid>.jpg file in the private
            // Player images folder are added.
            if(new File(playersDirectory, p.getUuid() + ".jpg").exists()) {
                images.add(new Pair<>(p,p.getUuid() + ".jpg"));
            }
        }

        // Next, add all image url's of all plays with images.
        List<Play> playsWithImages = AppUtils.getDataLoader(getContext()).getPlaysWithImages();
        android.util.Log.d(getClass().getName(),"Found " + playsWithImages.size() + " plays with images");
        for(int i =0;i<playsWithImages.size();++i){
            Play p = playsWithImages.get(i);
            List<String> imageUrls = p.getPlayImages();
            // Every URL of a play becomes its own entry; saveNextImage fetches each through the
            // image loader.
            for(int j=0;j<imageUrls.size();++j){
                images.add(new Pair<>(p,imageUrls.get(j)));
            }
        }
        // For each image, create the file in the play folder.
        if(images.size() == 0){
            dialog.dismiss();
            displayAlert(getString(R.string.alert_title_image_backup), getString(R.string.alert_text_no_images_found_to_backup));
        } else {
            saveNextImage(dialog,playImages, gameImages, playerImages, AppUtils.getImageLoader(getContext()), images, 0, 0, new ArrayList<Pair<DataClass,String>>());
        }
    }

    /**
     * Checks that the chosen folder looks like a backup (at least one of GameImages, PlayerImages
     * or PlayImages exists), requests the read permission if needed, lists the play folders and
     * hands the work to a single background thread. The permission callback re-enters with
     * hasAskedForPermission true, which skips the permission check entirely.
     */
    private void startImportImages(File file, boolean hasAskedForPermission) {
        File gameImagesFolder = new File(file, "GameImages");
        File playerImagesFolder = new File(file, "PlayerImages");
        File playImagesFolder = new File(file, "PlayImages");

        if(!playImagesFolder.exists() && !playerImagesFolder.exists() && !gameImagesFolder.exists()) {
            // Not a valid backup.
            displayAlert(getString(R.string.alert_title_image_import), getString(R.string.alert_text_location_does_not_contain_backup));
            return;
        }

        if(!hasAskedForPermission) {

            String permission;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            boolean permissionNotGranted = ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                permissionNotGranted = permissionNotGranted && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED;
            }

            if (permissionNotGranted) {
                permissionRequester.launch(permission);
                return;
            }
        }

        // list() returns null when the folder cannot be read, which is reported as missing access;
        // a missing PlayImages folder gives an empty array instead.
        String[] playImageList = playImagesFolder.exists() ? playImagesFolder.list() : new String[0];
        if(playImageList == null) {
            displayAlert(getString(R.string.alert_title_image_import), getString(R.string.alert_text_no_permission_to_access_folder));
            return;
        }

        // Permission is given and this is definitely a valid started import.
        AlertDialog dialog = displayModalAlert(getString(R.string.alert_title_image_import), getString(R.string.alert_text_importing_images), R.string.alert_cancel_button);

        // A new single-thread executor keeps decoding and database writes off the main thread;
        // continueImportImages posts all UI changes back through a main-looper Handler.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> continueImportImages(dialog, gameImagesFolder, playerImagesFolder, playImagesFolder, playImageList));
    }

    /**
     * Restores images in three passes, games, then players, then plays, counting results in local
     * counters. Each item first checks the cancel flag, then posts the progress text, then
     * resolves its owner by uuid, falling back to the bgsPlay uuid mapping so a backup uuid mapped
     * to a different local uuid can still match. Every exit, cancelled or finished, goes through
     * importBackupDone with the counters so far.
     */
    private void continueImportImages(AlertDialog dialog, File gameImagesFolder, File playerImagesFolder, File playImagesFolder, String[] playImageList) {
        // Runs on the executor thread, so views are only changed through handler posts.
        Context context = getContext();
        DataLoader dataLoader = AppUtils.getDataLoader(context);
        ImageLoader imageLoader = AppUtils.getImageLoader(context);
        Handler handler = new Handler(Looper.getMainLooper());

        // A null list from an unreadable folder skips that pass without an alert, unlike
        // PlayImages, which was checked before starting.
        String[] gameImageList = gameImagesFolder.exists() ? gameImagesFolder.list() : new String[0];

        int i,j;
        int playsNotFound = 0;
        int imagesNotLoaded = 0;
        int playsUpdated = 0;
        int imagesImported = 0;
        int numberOfGameImages = 0;
        int numberOfPlayerImages = 0;
        int numberOfGameNotFound = 0;
        int numberOfPlayerNotFound = 0;
        if(gameImageList != null) {
            for (String filename : gameImageList) {
                if (modalAlertCancelPressed) {
                    // Cancel is pressed.
                    importBackupDone(handler, dialog, false, null, playsNotFound, playsUpdated, imagesNotLoaded, imagesImported, numberOfGameImages, numberOfPlayerImages, numberOfGameNotFound, numberOfPlayerNotFound);
                    return;
                }
                String backupStatus = getString(R.string.alert_text_importing_images);
                backupStatus = updateMessage(backupStatus, playsNotFound, playsUpdated, imagesNotLoaded, imagesImported, numberOfGameImages, numberOfPlayerImages, numberOfGameNotFound, numberOfPlayerNotFound);
                String finalBackupStatus = backupStatus;
                handler.post(() -> dialog.setMessage(finalBackupStatus));

                // Each filename is of format <game-uuid>.jpg. First strip the extension and then check if the Game exists.
                int index = filename.lastIndexOf(".");
                // Strips only the last extension: abc.jpg gives abc, a.b.jpg gives a.b, and a name
                // without a dot is used whole.
                String uuid = index > -1 ? filename.substring(0, index) : filename;
                Game game = Game.getInstance(context, uuid);
                if (game == null) {
                    // Try to find the game through the uuids mapped to this uuid in the "bgsPlay" mapping.
                    List<String> uuids = BGSObjectMapper.getMatchingTargetUuids(dataLoader.getReadDatabase(), "bgsPlay", null, "Game", uuid);
                    // The first mapped uuid that resolves to a game wins; if none does, the file
                    // counts as game not found and is skipped.
                    for (j = 0; j < uuids.size(); ++j) {
                        game = Game.getInstance(context, uuids.get(j));
                        if (game != null) {
                            break;
                        }
                    }
                    if (game == null) {
                        ++numberOfGameNotFound;
                        continue;
                    }
                }
                // A decoding failure, a null URI from saving and any exception all count as images
                // not loaded, so one bad file does not stop the pass.
                Bitmap bitmap = ImageLoader.decodeFile(context, new File(gameImagesFolder, filename), null, null);
                try {
                    if (bitmap != null) {
                        Uri uri = game.saveGameImage(bitmap);
                        if (uri == null) {
                            ++imagesNotLoaded;
                        } else {
                            // The saved image's URI becomes the game's local image, and the game
                            // is written back to the database straight away.
                            game.setLocalImageFileName(uri.toString());
                            game.setPreferredImage(2);
                            game.saveToDatabase(context);
                            ++numberOfGameImages;
                        }
                    } else {
                        ++imagesNotLoaded;
                    }
                } catch (Exception e) {
                    // An exception occurred while importing. Default to save a failed image.
                    ++imagesNotLoaded;
                }
            }
        }

        String[] playerImageList = playerImagesFolder.exists() ? playerImagesFolder.list() : new String[0];
        if(playerImageList != null){
            int numPlayerImages = playerImageList.length;
            for (i = 0; i < numPlayerImages; ++i) {
                if (modalAlertCancelPressed) {
                    // Cancel is pressed.
                    importBackupDone(handler, dialog, false, null, playsNotFound, playsUpdated, imagesNotLoaded, imagesImported, numberOfGameImages, numberOfPlayerImages, numberOfGameNotFound, numberOfPlayerNotFound);
                    return;
                }
                String backupStatus = getString(R.string.alert_text_importing_images);
                backupStatus = updateMessage(backupStatus, playsNotFound, playsUpdated, imagesNotLoaded, imagesImported, numberOfGameImages, numberOfPlayerImages, numberOfGameNotFound, numberOfPlayerNotFound);
                String finalBackupStatus = backupStatus;
                handler.post(() -> dialog.setMessage(finalBackupStatus));

                // Each filename is of format <player-uuid>.jpg. First strip the extension and then check if the Player exists.
                int index = playerImageList[i].lastIndexOf(".");
                String uuid = index > -1 ? playerImageList[i].substring(0, index) : playerImageList[i];
                Player player = Player.getInstance(context, uuid);
                if (player == null) {
                    // Try to find the player through the uuids mapped to this uuid in the "bgsPlay" mapping.
                    List<String> uuids = BGSObjectMapper.getMatchingTargetUuids(dataLoader.getReadDatabase(), "bgsPlay", null, "Player", uuid);
                    for (j = 0; j < uuids.size(); ++j) {
                        player = Player.getInstance(context, uuids.get(j));
                        if (player != null) {
                            break;
                        }
                    }
                    if (player == null) {
                        ++numberOfPlayerNotFound;
                        continue;
                    }
                }
                Bitmap bitmap = ImageLoader.decodeFile(context, new File(playerImagesFolder, playerImageList[i]), null, null);
                try {
                    // A false return from savePlayerImage also counts as not loaded; the player is
                    // saved only after its image was written.
                    if (bitmap != null && player.savePlayerImage(context, bitmap)){
                        player.saveToDatabase(context);
                        ++numberOfPlayerImages;
                    } else {
                        ++imagesNotLoaded;
                    }
                } catch (Exception e) {
                    // An exception occurred while importing. Default to save a failed image.
                    ++imagesNotLoaded;
                }
            }
        }

        // Load all play directories.
        for(i=0;i<playImageList.length;++i){
            if(modalAlertCancelPressed){
                // Cancel is pressed.
                importBackupDone(handler,dialog,false,null,playsNotFound,playsUpdated,imagesNotLoaded,imagesImported,numberOfGameImages,numberOfPlayerImages,numberOfGameNotFound,numberOfPlayerNotFound);
                return;
            }
            String backupStatus = getString(R.string.alert_text_importing_images);
            backupStatus = updateMessage(backupStatus,playsNotFound,playsUpdated,imagesNotLoaded,imagesImported,numberOfGameImages,numberOfPlayerImages,numberOfGameNotFound,numberOfPlayerNotFound);
            String finalBackupStatus = backupStatus;
            handler.post(() -> dialog.setMessage(finalBackupStatus));

            // Play folders are named by the play's uuid with no extension, so the name is looked
            // up as it is.
            Play play = Play.getInstance(context, playImageList[i]);
            if(play == null) {
                // Try to find the play through the uuids mapped to this uuid in the "bgsPlay" mapping.
                List<String> uuids = BGSObjectMapper.getMatchingTargetUuids(dataLoader.getReadDatabase(), "bgsPlay",null,"Play",playImageList[i]);
                for(j=0;j<uuids.size();++j){
                    play = Play.getInstance(context, uuids.get(j));
                    if(play != null){
                        break;
                    }
                }
                if(play == null) {
                    ++playsNotFound;
                    continue;
                }
            }
            File playImageFolder = new File(playImagesFolder, playImageList[i]);
            String[] imageList = playImageFolder.list();
            // An empty or unreadable play folder leaves the play's existing images untouched and
            // does not count as updated.
            if(imageList != null && imageList.length > 0) {
                // We now have a list of all available image files for the given play.
                ++playsUpdated;
                // Override the existing images. If it exists, first delete all existing file resources.
                List<String> imageUrls = play.getPlayImages();
                // Only local image files are deleted; remote URLs simply drop out when the list is
                // cleared below.
                for(j=0;j<imageUrls.size();++j){
                    if(Play.isLocalImage(context,imageUrls.get(j))) {
                        // Delete local file
                        imageLoader.deleteLocalImage(imageUrls.get(j));
                    }
                }
                play.setPlayImages(new ArrayList<>());
                // Now we've cleared the play images, start writing the files.
                Arrays.sort(imageList);
                // The sort compares strings, so a folder holding 0.jpg to 11.jpg is restored in
                // the order 0, 1, 10, 11, 2 and so on.
                for (String s : imageList) {
                    Bitmap bitmap = ImageLoader.decodeFile(context, new File(playImageFolder, s), null, null);
                    try {
                        if(bitmap != null) {
                            Uri uri = play.savePlayImage(bitmap);
                            if(uri == null){
                                ++imagesNotLoaded;
                            } else {
                                play.addImageUrl(uri.toString());
                            }
                            ++imagesImported;
                        } else {
                            ++imagesNotLoaded;
                        }
                    } catch (Exception ignored) {
                        ++imagesNotLoaded;
                    }
                }
                // One database update per play stores the rebuilt image list after all of its
                // files are processed.
                AppUtils.getDatabaseHelper(getActivity()).update(play);
            }
        }
        // Only this path reports done as true; the cancel exits pass false, which selects the
        // stopped text.
        importBackupDone(handler,dialog,true,null,playsNotFound,playsUpdated,imagesNotLoaded,imagesImported,numberOfGameImages,numberOfPlayerImages,numberOfGameNotFound,numberOfPlayerNotFound);
    }

    /**
     * Posts to the main thread because callers run on the executor; it closes the progress dialog
     * and shows the summary built by updateMessage, with an optional extra status paragraph.
     */
    private void importBackupDone(Handler handler, AlertDialog dialog, boolean done, String statusMessage, int playsNotFound,int playsUpdated,int imagesNotLoaded,int imagesImported, int numberOfGameImages, int numberOfPlayerImages, int numberOfGameNotFound, int numberOfPlayerNotFound) {
        handler.post(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            String mainText = getString(done ? R.string.alert_text_completed_images_import : R.string.alert_text_stopped_images_import);
            if (statusMessage != null) {
                mainText += "\n\n" + statusMessage;
            }

            displayAlert(getString(R.string.alert_title_image_import),
                    updateMessage(mainText, playsNotFound, playsUpdated, imagesNotLoaded, imagesImported, numberOfGameImages, numberOfPlayerImages, numberOfGameNotFound, numberOfPlayerNotFound));
        });
    }

    /**
     * Appends the counters to a base text in three blank-line separated groups: plays, games,
     * players. The not-loaded line is added only when that count is non-zero, so a clean run shows
     * no failure line. The same text serves as live progress and as the final summary.
     */
    private String updateMessage(String backupStatus, int playsNotFound,int playsUpdated,int imagesNotLoaded,int imagesImported,int gameImages, int playerImages, int gameNotFound, int playerNotFound) {
        // Display numbers of plays updated, images imported, plays not found.
        backupStatus += "\n\n" + String.format(getString(R.string.alert_text_x_plays_updated),playsUpdated);
        backupStatus += "\n" + String.format(getString(R.string.alert_text_x_images_imported),imagesImported);
        backupStatus += "\n" + String.format(getString(R.string.alert_text_x_plays_not_found),playsNotFound);

        backupStatus += "\n\n" + String.format(getString(R.string.alert_text_x_game_images_imported),gameImages);
        backupStatus += "\n" + String.format(getString(R.string.alert_text_x_games_not_found),gameNotFound);

        backupStatus += "\n\n" + String.format(getString(R.string.alert_text_x_player_images_imported),playerImages);
        backupStatus += "\n" + String.format(getString(R.string.alert_text_x_players_not_found),playerNotFound);

        if(imagesNotLoaded != 0){
            // Display a message saying that some images could not be loaded.
            backupStatus += "\n\n" + String.format(getString(R.string.alert_text_x_images_not_loaded),imagesNotLoaded);
        }
        return backupStatus;
    }

    /**
     * Counterpart of exportImages for restoring; with no attached context it does nothing.
     */
    private void importImages(){
        if(getContext() == null){
            return;
        }
        isImageImport = true;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_TITLE, "Play images export");

        selectBackupLocation.launch(intent);
    }

    /**
     * For a send, tries to export straight into a new timestamped cache file shared through the
     * FileProvider; if the folder or file cannot be created, it falls back to the save picker used
     * by a plain export.
     */
    private void startExportBackupFile() {
        if(exportIsSendRequest) {
            // Export to cache directory FOR SHARING FILE
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
            // yyMMddHHmmss gives one name per second; createNewFile returns false for a name that
            // already exists, which also falls back to the picker.
            String filename = "BGStatsExport-" + sdf.format(new Date()) + ".json";
            File cacheDir = new File(getContext().getCacheDir(), "play_files");
            if(!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            if(cacheDir.exists()){
                File cacheFile = new File(cacheDir, filename);
                try {
                    if(cacheFile.createNewFile()) {
                        // The authority must match the app's declared FileProvider and the cache
                        // folder must be one it exposes, or getUriForFile throws
                        // IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(
                                getContext(),
                                "nl.pelnotia.boardgamestats.fileprovider",
                                cacheFile);
                        startExport(uri);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // If the method gets here, it could not create the file. Fall back to existing export file handling.
        }

        // Start new activity to save the file. When done, it'll call
        // onActivity result where we can start the export. (We can't access the file otherwise)
        Intent sendIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        sendIntent.setType("application/json");
        sendIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // The chooser title differs between the send fallback and a plain save.
        String chooserTitle = getString(exportIsSendRequest ? R.string.export_temp_file_save_header : R.string.export_file_save_header);

        sendIntent.putExtra(Intent.EXTRA_TITLE, "BGStatsExport.json");
        startActivityForResult(Intent.createChooser(sendIntent, chooserTitle), ACTIVITY_REQUEST_CODE_CREATE_FILE);
    }

    /*
     Image export / import code.
      */

    private void saveBackupDone(AlertDialog dialog, boolean success, boolean mkdirFail, List<Pair<DataClass,String>> images, List<Pair<DataClass,String>> failedImages) {
        if(dialog != null){
            dialog.dismiss();
        }
        // Saved is images.size() minus failedImages.size(): 10 images with 2 failures report 8
        // saved, and the not-saved sentence is added only when at least one failed.
        String message = getString(success ? R.string.alert_text_completed_images_backup : R.string.alert_text_stopped_images_backup) + " " + String.format(getString(R.string.alert_text_x_images_are_saved),images.size()-failedImages.size());
        if(failedImages.size() > 0) {
            message += " " + String.format(getString(R.string.alert_text_x_images_could_not_be_saved), failedImages.size());
        }
        displayAlert(getString(R.string.alert_title_image_backup), message);
    }

    /**
     * Load the ith image in the list images. If it could not be loaded / written to local disk, save it as a failed image.
     * When done, move to the next image.
     * @param dialog the dialog to show while backing up images.
     * @param playImagesDir the directory to write play images to. Each play gets its own folder in it.
     * @param gameImagesDir the directory to write game images to
     * @param playerImagesDir the directory to write player images to
     * @param imageLoader the image loading class to load the images with.
     * @param images the list of images to save.
     * @param i the image array index to save.
     * @param j the image number to use. This should start at zero.
     * @param failedImages the list of images that have failed to back up. If any are added, this is provided in the list.
     */
    private void saveNextImage(AlertDialog dialog, File playImagesDir, File gameImagesDir, File playerImagesDir, ImageLoader imageLoader, List<Pair<DataClass,String>> images, int i, int j, List<Pair<DataClass, String>> failedImages) {
        // The cancel flag is checked once per image, so a cancel takes effect before the next
        // image starts.
        if(modalAlertCancelPressed){
            saveBackupDone(dialog, false, false, images, failedImages);
            return;
        }
        Log.d(getClass().getName(),"Saving image index " + i);

        // The list is processed strictly in order, one image at a time: the play branch continues
        // from the loader's callback, while game and player images are handled synchronously and
        // recurse at the end.
        Pair<DataClass, String> pair = images.get(i);
        if(pair.first instanceof Play) {
            Play p = (Play) pair.first;
            String imageUrl = pair.second;
            // The image folder of the play is created once the image has loaded.
            File imageFile = new File(playImagesDir, p.getUuid());
            boolean createDir = !imageFile.exists();
            // The first image of each play is numbered 0, also in a folder from an earlier backup.
            int start = i > 0 && images.get(i - 1).first == p ? j : 0;
            String urlToLoad;
            if (imageUrl.startsWith("//")) {
                urlToLoad = "https:" + imageUrl;
            } else {
                urlToLoad = imageUrl;
            }
            if (dialog != null) {
                // Progress is 1-based: index 0 of 5 shows image 1 of 5.
                dialog.setMessage(getString(R.string.alert_text_backing_up_images) + "\n" + String.format(getString(R.string.alert_text_image_x_of_y), i + 1, images.size()));
            }
            // The loader gets no view, only this handler; each outcome records any failure and
            // then moves to the next index or finishes.
            imageLoader.displayImage(urlToLoad, null, null, new ImageLoader.DisplayImageResultHandler() {
                @Override
                public void imageNotCached(ImageView imageView) {
                }

                @Override
                public void imageLoaded(String imageId, ImageView imageView, Bitmap bitmap) {
                    // start numbers the files inside one play folder, and a play's URLs sit next to
                    // each other in the list. A play with three URLs gives 0.jpg, 1.jpg and 2.jpg.
                    // A newly created folder restarts at 0, and failed loads pass start on
                    // unchanged, so there are no gaps.
                    int number = start;
                    if (createDir) {
                        // A play folder that cannot be created ends the whole backup with success
                        // false.
                        if (!imageFile.mkdir()) {
                            // Could not create the play folder. Exit.
                            failedImages.add(pair);
                            Log.d(getClass().getName(), "Could not create play dir " + p.getUuid());
                            saveBackupDone(dialog, false, true, images, failedImages);
                            return;
                        }
                        // New folder, so start numbering at zero.
                        number = 0;
                    }

                    // Existing numbered files are deleted and rewritten, so repeating a backup
                    // overwrites the same names.
                    File file = new File(imageFile, number + ".jpg");
                    boolean fileExists = file.exists();

                    if (fileExists) {
                        // Remove file.
                        file.delete();
                    }

                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        // Every image is re-encoded as JPEG at quality 90, whatever its source
                        // format.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.flush();
                        // The counter advances even when the file is missing afterwards, so this
                        // play's later images keep their numbers.
                        if (!file.exists()) {
                            Log.d(getClass().getName(), "File written but doesn't exist.");
                            failedImages.add(pair);
                        }
                        ++number;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d(getClass().getName(), "Exception while saving bitmap: " + ex);
                        failedImages.add(pair);
                    }

                    // number is handed on but used by the next call only if the next entry belongs
                    // to the same play.
                    if (i < images.size() - 1) {
                        saveNextImage(dialog, playImagesDir, gameImagesDir, playerImagesDir, imageLoader, images, i + 1, number, failedImages);
                    } else {
                        saveBackupDone(dialog, true, false, images, failedImages);
                    }
                }

                @Override
                public void imageLoadError(String url, ImageView imageView, Bitmap bitmap) {
                    Log.d(getClass().getName(), "Could not load image url " + url);
                    failedImages.add(pair);
                    if (i < images.size() - 1) {
                        saveNextImage(dialog, playImagesDir, gameImagesDir, playerImagesDir, imageLoader, images, i + 1, start, failedImages);
                    } else {
                        saveBackupDone(dialog, true, false, images, failedImages);
                    }
                }

                @Override
                public void imageNotFound(int error) {
                    failedImages.add(pair);
                    Log.d(getClass().getName(), "Image not found: url: " + urlToLoad);
                    if (i < images.size() - 1) {
                        saveNextImage(dialog, playImagesDir, gameImagesDir, playerImagesDir, imageLoader, images, i + 1, start, failedImages);
                    } else {
                        saveBackupDone(dialog, true, false, images, failedImages);
                    }
                }

                @Override
                public void imageNotAllowed(int error) {
                    failedImages.add(pair);
                    Log.d(getClass().getName(), "Image not allowed: url:  " + urlToLoad);
                    if (i < images.size() - 1) {
                        saveNextImage(dialog, playImagesDir, gameImagesDir, playerImagesDir, imageLoader, images, i + 1, start, failedImages);
                    } else {
                        saveBackupDone(dialog, true, false, images, failedImages);
                    }
                }
            });
            return;
        }
        // Game and player images are local, so they are read and written synchronously here before
        // the shared continuation below.
        if(pair.first instanceof Game) {
            // Save game image.
            Game g = (Game)pair.first;
            // Read the local image file directly.
            Uri uri = Uri.parse(g.getLocalImageFileName());
            try(InputStream fileInputStream = getContext().getContentResolver().openInputStream(uri)){
                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, null);
                if(bitmap == null){
                    failedImages.add(pair);
                } else {
                    // Save this file in the game images folder.
                    File file = new File(gameImagesDir, g.getUuid() + ".jpg");
                    boolean fileExists = file.exists();

                    if (fileExists) {
                        // Remove file.
                        file.delete();
                    }

                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d(getClass().getName(), "Exception while saving bitmap: " + ex);
                        failedImages.add(pair);
                    }
                }
            } catch (Exception e) {
                Log.d(getClass().getName(),"Exception while reading bitmap: " + e);
                failedImages.add(pair);
            }
        } else if(pair.first instanceof Player) {
            Player p = (Player)pair.first;
            // The player image is loaded from the player itself, not from the file name stored in
            // the list.
            Bitmap bitmap = p.getPlayerImage(getContext());
            if(bitmap == null){
                failedImages.add(pair);
            } else {
                // Save this file in the player images folder.
                File file = new File(playerImagesDir, p.getUuid() + ".jpg");
                boolean fileExists = file.exists();

                if (fileExists) {
                    // Remove file.
                    file.delete();
                }

                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(getClass().getName(), "Exception while saving bitmap: " + ex);
                    failedImages.add(pair);
                }
            }
        }

        if (i < images.size() - 1) {
            // Numbering restarts at 0 after a game or player entry; a play that follows starts its
            // own count either way.
            saveNextImage(dialog, playImagesDir, gameImagesDir, playerImagesDir, imageLoader, images, i + 1, 0, failedImages);
        } else {
            saveBackupDone(dialog, true, false, images, failedImages);
        }
    }
}
