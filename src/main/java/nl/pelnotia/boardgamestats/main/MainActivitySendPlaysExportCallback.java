/*
 * Finishes MainActivity.sendPlays. Once the play file is written it offers the file to other apps
 * through a share chooser. Cancel only hides the progress bar; failure shows the export-failed
 * alert with the helper's message.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;

class MainActivitySendPlaysExportCallback implements ImportExportHelper.ExportCallback {
    final MainActivity activity;
    final ProgressBar progressBar;
    final Uri uri;

    MainActivitySendPlaysExportCallback(MainActivity activity, ProgressBar progressBar, Uri uri) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.uri = uri;
    }

    @Override
    public void cancelled() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void completed() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        String[] mimeTypes = { "*/*" };
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("*/*");
        // The URI goes into ClipData as well as EXTRA_STREAM; the ClipData lets the read grant
        // below reach the app picked in the chooser.
        ClipData clipData = new ClipData(activity.getString(R.string.send_play_subject), mimeTypes,
                new ClipData.Item(uri));
        sendIntent.setClipData(clipData);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.send_play_subject));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // setFlags replaces any earlier flags, leaving only the read grant.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareIntent = Intent.createChooser(sendIntent, activity.getString(R.string.send_play_subject));
        activity.startActivity(shareIntent);
    }

    @Override
    public void failed(String message) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        MainActivity.displayAlert(activity, activity.getString(R.string.exporting_dialog_title),
                activity.getString(R.string.export_failed_dialog_text) + "\n\n" +
                        message);
    }

    @Override
    public boolean progressUpdateCheckCancel(String progressUpdate) {
        // cannot be cancelled
        return false;
    }
}
