/*
 * Shows the BGG tag-sync settings screen, with buttons to sync now, save or clear the sync log and
 * reset tag links, plus a switch for automatic syncing. Saving the log takes two steps: the save
 * button opens the system create-document picker, and onActivityResult gets the chosen Uri and
 * passes it to exportLogToJsonFile. That method opens an output stream and hands it to writeJson,
 * which writes the log on a background AsyncTask using the putNameValue overloads. A wrapping
 * callback closes the stream on every outcome before it notifies the caller. onResume refreshes
 * the last-sync label and the switch binding each time the screen is shown.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.JsonWriter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGTagSyncer;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;
import nl.pelnotia.boardgamestats.database.TagSyncLogEntry;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

public class SettingsBggTagSyncingFragment extends NavFragment
{
    /**
     * Request code that onActivityResult checks to pick out the save-log picker's result from
     * other results sent to this fragment.
     */
    private static int ACTIVITY_REQUEST_CODE_CREATE_FILE = 10;
    /**
     * Medium date and short time in the default locale, used only for the last-sync label built in
     * onResume.
     */
    private final DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

    @Override
    public int getNavDrawerItemId()
    {
        // Reports the settings drawer item as this screen's navigation entry.
        return R.id.nav_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_bgg_tag_syncing, container, false);

        Button syncNowButton = view.findViewById(R.id.syncTagsNowButton);
        syncNowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts a full tag sync at once, with the same call the first-enable dialog in
                // onResume uses.
                new BGGTagSyncer(getActivity()).syncAllTags(false);
            }
        });

        Button saveSyncLogButton = view.findViewById(R.id.saveSyncLogButton);
        Button clearSyncLogButton = view.findViewById(R.id.clearSyncLogButton);

        Button resetTagSyncButton = view.findViewById(R.id.resetSyncButton);

        saveSyncLogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The user chooses the location and file name, and the resulting Uri comes back
                // through onActivityResult under ACTIVITY_REQUEST_CODE_CREATE_FILE;
                // CATEGORY_OPENABLE limits results to documents that can be opened as streams.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType("application/json");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                String dialogTitle = getString(R.string.export_temp_file_save_header);

                // Only a suggested file name, which the user may change in the picker.
                intent.putExtra(Intent.EXTRA_TITLE, "BGStatsTagSyncLog.json");

                startActivityForResult(Intent.createChooser(intent, dialogTitle), ACTIVITY_REQUEST_CODE_CREATE_FILE);
            }
        });

        clearSyncLogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing needs confirmation; the negative button has no listener, so cancelling
                // just dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_clear_sync_log_title)
                    .setMessage(R.string.alert_clear_sync_log_text)
                    .setNegativeButton(R.string.alert_cancel_button, null)
                    .setPositiveButton(R.string.alert_clear_log_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            AppUtils.getDataLoader(getActivity()).cleanTagSyncLogEntries(getActivity());
                        }
                    })
                    .create();

                dialog.show();
            }
        });

        String buttonTitle = getString(R.string.reset_sync_button);
        // The appended ellipsis character marks that this button opens a confirmation dialog
        // rather than acting right away.
        resetTagSyncButton.setText(buttonTitle + "\u2026");

        resetTagSyncButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reset_sync_title)
                    .setMessage(R.string.reset_tag_sync_text)
                    .setNegativeButton(R.string.alert_cancel_button, null)
                    .setPositiveButton(AppUtils.warningText(getString(R.string.reset_sync_button)), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reset order: tag links are reset first, then the MaxPinId key is
                            // removed from the metadata of every game that has one.
                            DataLoader loader = AppUtils.getDataLoader(getActivity());

                            loader.resetTagLinks();
                            List<Game> allGames = loader.getAllGames(AppUtils.SortOption.ALPHABETICAL);
                            ArrayList<Game> gamesToSave = new ArrayList<>();

                            for (Game game : allGames)
                            {
                                // Games without the key are skipped, so gamesToSave ends up
                                // holding only the games whose metadata actually changed.
                                String bggPinId = (String) AppUtils.valueForKeyInMetaData("MaxPinId", game.getMetaData());

                                if (bggPinId != null)
                                {
                                    // Passing null as the value yields a new metadata string,
                                    // which is stored back on the game and saved locally before
                                    // any cloud step.
                                    String metaData = AppUtils.setValueForKeyInMetaData("MaxPinId", null, game.getMetaData());
                                    game.setMetaData(metaData);
                                    game.saveToDatabase(getActivity());
                                    gamesToSave.add(game);
                                }
                            }

                            BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(getActivity());

                            // Cloud upload happens only when a syncer exists and reports that sync
                            // should run; the local saves above happen either way.
                            if (syncer != null && syncer.shouldDoSync())
                                syncer.saveGamesToCloud(gamesToSave, false, null);

                            // Shown once the loop and the cloud-save call have returned, on the
                            // same click handler.
                            AlertDialog completedDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.reset_sync_title)
                                .setMessage(R.string.reset_tag_sync_completed)
                                .setPositiveButton(R.string.alert_OK, null)
                                .create();

                            completedDialog.show();
                        }
                    })
                    .create();

                dialog.show();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Done in onResume rather than onCreateView so the label reflects a sync that finished
        // while the screen was away.
        getActivity().setTitle(getString(R.string.title_bgg_tag_sync));

        TextView editText = getView().findViewById(R.id.syncTagsNowButtonExplanation);
        String defaultText = getString(R.string.bgg_tag_sync_now_explanation);
        long rawLastTagSyncDate = AppUtils.getSharedPreferenceLong(getContext(), "LastTagSyncDate", 0);
        // A stored value of 0, which is also the default when the preference is missing, means no
        // sync has happened yet.
        Date lastTagSyncDate = (rawLastTagSyncDate == 0) ? null : new Date(rawLastTagSyncDate);

        // Builds the explanation text, a newline, then the last-sync label followed by either the
        // formatted date or the "never" string.
        editText.setText(defaultText + "\n" + getString(R.string.last_sync_label) + " " + (lastTagSyncDate == null ? getString(R.string.never) : dateFormatter.format(lastTagSyncDate)));

        // Binds the switch to the BggAutoSyncTags preference with a default of false; the listener
        // receives the new enabled state.
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.syncTagsAutomaticallySwitch, "BggAutoSyncTags", false, R.id.syncTagsAutomaticallyRow, false, new SettingsFragment.PreferenceChangedListener()
        {
            @Override
            public void preferenceSet(boolean enabled)
            {
                boolean taggingMaxBggPinIdValid = AppUtils.getSharedPreferenceBool(getActivity(), "taggingMaxBggPinIdValid", false);

                // Only turning the switch on while taggingMaxBggPinIdValid is false (its default
                // when unset) offers an immediate full sync; turning it off, or on once that flag
                // is true, shows nothing.
                if (enabled && !taggingMaxBggPinIdValid)
                    new android.app.AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_bgg_tag_sync)
                        .setMessage(R.string.alert_text_bgg_tag_sync_not_done_before)
                        .setPositiveButton(R.string.action_sync, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                new BGGTagSyncer(getActivity()).syncAllTags(false);
                            }
                        })
                        .setNegativeButton(R.string.alert_cancel_button, null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Each putNameValue overload follows one rule: a null value writes nothing when ignoreNulls is
     * true and an explicit JSON null when it is false; a non-null value writes the name and the
     * value.
     */
    private void putNameValue(JsonWriter writer, boolean ignoreNulls, String name, Boolean value) throws IOException
    {
        if (value == null)
        {
            if (ignoreNulls)
                return;
            writer.name(name).nullValue();
        }
        else
        {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean ignoreNulls, String name, Integer value) throws IOException
    {
        if (value == null)
        {
            if (ignoreNulls)
                return;
            writer.name(name).nullValue();
        }
        else
        {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean ignoreNulls, String name, Long value) throws IOException
    {
        if (value == null)
        {
            if (ignoreNulls)
                return;

            writer.name(name).nullValue();
        }
        else
        {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean ignoreNulls, String name, String value) throws IOException
    {
        if (value == null)
        {
            if (ignoreNulls)
                return;

            writer.name(name).nullValue();
        }
        else
        {
            writer.name(name).value(value);
        }
    }

    /**
     * Fixed pattern with Locale.US so the digits and field order do not depend on the device
     * locale; no time zone is set, so the default zone applies.
     */
    private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Passed as ignoreNulls: REQ (false) writes nulls explicitly, and OPT (true) leaves the field
     * out.
     */
    private final boolean REQ = false;
    private final boolean OPT = true;

    /**
     * Non-null dates are written as strings formatted with jsonDateTimeFormat, not as epoch
     * numbers.
     */
    private void putNameValue(JsonWriter writer, boolean ignoreNulls, String name, Date date) throws IOException
    {
        if (date == null)
        {
            if (ignoreNulls)
                return;

            writer.name(name).nullValue();
        }
        else
            writer.name(name).value(jsonDateTimeFormat.format(date));
    }

    /**
     * Writes an object of the form {"exportDate": ..., "logs": [{"timestamp": ..., "entry": ...},
     * ...]}. doInBackground returns null on success or error text on failure, and onPostExecute
     * turns that into completed or failed on the main thread.
     */
    private void writeJson(final Context context, final OutputStream out, final ImportExportHelper.ExportCallback callback)
    {
        new AsyncTask<String, String, String>()
        {
            @Override
            protected void onCancelled()
            {
                callback.cancelled();
            }

            @Override
            protected String doInBackground(String... objects)
            {
                try
                {
                    // The log entries are loaded on the background thread, so the database read
                    // does not block the UI.
                    List<TagSyncLogEntry> logEntries = AppUtils.getDataLoader(getActivity()).getTagSyncLogEntries();

                    // Closing this writer also closes the OutputStreamWriter and the underlying
                    // stream.
                    JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));

                    writer.beginObject();

                    putNameValue(writer, REQ, "exportDate", new Date());

                    writer.name("logs");
                    writer.beginArray();

                    for (TagSyncLogEntry entry : logEntries)
                    {
                        // Checked before each entry; after cancellation AsyncTask calls
                        // onCancelled instead of onPostExecute, so only callback.cancelled runs.
                        if (isCancelled())
                            return null;

                        writer.beginObject();
                        putNameValue(writer, REQ, "timestamp", entry.getEntryTimestamp());
                        putNameValue(writer, REQ, "entry", entry.getEntry());
                        writer.endObject();
                    }

                    writer.endArray();
                    writer.endObject();
                    writer.close();

                    return null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Falls back to toString when there is no message, so the result is never null
                    // and onPostExecute cannot mistake a failure for success.
                    return e.getMessage() != null ? e.getMessage() : e.toString();
                }
            }

            @Override
            protected void onPostExecute(String errorText)
            {
                if (errorText == null)
                    callback.completed();
                else
                    callback.failed(errorText);
            }

            @Override
            protected void onProgressUpdate(String... values)
            {
                // The task is cancelled if the callback asks for it in response to a progress
                // update.
                if (callback.progressUpdateCheckCancel(values[0]))
                    cancel(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true as soon as the stream opens and the task is started, and false if opening
     * throws; the actual outcome arrives later through the callback.
     */
    public boolean exportLogToJsonFile(final Context context, final Uri destinationFile, final ImportExportHelper.ExportCallback callback)
    {
        try
        {
            // ContentResolver.openOutputStream can return null, which is why the callbacks below
            // check out before closing it.
            final OutputStream out = context.getContentResolver().openOutputStream(destinationFile);

            writeJson(context, out, new ImportExportHelper.ExportCallback()
            {
                @Override
                public boolean progressUpdateCheckCancel(String progressText)
                {
                    return callback.progressUpdateCheckCancel(progressText);
                }

                @Override
                public void cancelled()
                {
                    // Closes the stream, then opens the destination once more and closes it at
                    // once; errors here are swallowed so the caller's callback still runs.
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                            context.getContentResolver().openOutputStream(destinationFile).close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    callback.cancelled();
                }

                @Override
                public void completed()
                {
                    // getClass() here names the anonymous callback class, not the fragment.
                    Log.d(getClass().getName(), "wrote to: " + destinationFile);

                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    callback.completed();
                }

                @Override
                public void failed(String errorText)
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                            context.getContentResolver().openOutputStream(destinationFile).close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    callback.failed(errorText);
                }
            });

            Log.d(getClass().getName(), "Writing to: " + destinationFile);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Results with any other request code go to the superclass.
        if (requestCode == ACTIVITY_REQUEST_CODE_CREATE_FILE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Uri uri = resultData.getData();

                // This callback never asks for cancellation and shows nothing on cancel;
                // completion and failure each show an alert.
                boolean started = exportLogToJsonFile(getActivity(), uri, new ImportExportHelper.ExportCallback()
                {
                    @Override
                    public boolean progressUpdateCheckCancel(String progressText)
                    {
                        return false;
                    }

                    @Override
                    public void cancelled()
                    {
                    }

                    @Override
                    public void completed()
                    {
                        AppUtils.displayAlert(getActivity(), getString(R.string.exporting_dialog_title), getString(R.string.export_completed_dialog_text), getString(R.string.alert_OK), null);
                    }

                    @Override
                    public void failed(String errorText)
                    {
                        AppUtils.displayAlert(getActivity(), getString(R.string.exporting_dialog_title), getString(R.string.export_failed_dialog_text), getString(R.string.alert_OK), null);
                    }
                });

                // An export that could not even start, because the stream failed to open, shows
                // the same failure alert as a failure in the background task.
                if (!started)
                    AppUtils.displayAlert(getActivity(), getString(R.string.exporting_dialog_title), getString(R.string.export_failed_dialog_text), getString(R.string.alert_OK), null);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, resultData);
    }
}
