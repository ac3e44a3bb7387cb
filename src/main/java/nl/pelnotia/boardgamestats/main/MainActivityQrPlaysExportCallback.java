/*
 * Finishes the QR export that MainActivity.createPlaysQR started. Once the play file is written it
 * works out one shared location for the plays and opens QRActivity with the play count, that
 * location's name and the file URI. Cancel only hides the progress bar; failure also shows an
 * alert with the export message.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Iterator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;

class MainActivityQrPlaysExportCallback implements ImportExportHelper.ExportCallback {
    final ProgressBar progressBar;
    final Activity activity;
    final List selectedPlays;
    final Uri playsFileUrl;
    MainActivityQrPlaysExportCallback(ProgressBar progressBar, Activity activity, List selectedPlays, Uri playsFileUrl) {
        this.progressBar = progressBar;
        this.activity = activity;
        this.selectedPlays = selectedPlays;
        this.playsFileUrl = playsFileUrl;
    }

    @Override
    public void cancelled() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void completed() {
        // find the location
        String location = "";
        // Plays without a location are skipped. The name is kept only while every located play has
        // the same location uuid.
        String locationUuid = null;
        Iterator it = selectedPlays.iterator();
        while(it.hasNext()) {
            Play play = (Play)it.next();
            Location playLocation = play.getPlayLocation();
            if(playLocation != null) {
                // Example: locations A, A and none give A; A followed by B gives an empty name.
                if(locationUuid == null || locationUuid.equals(playLocation.getUuid())) {
                    location = playLocation.getName();
                    locationUuid = playLocation.getUuid();
                } else {
                    // more than one location, set values to ""
                    location = "";
                    // The empty uuid ends the search, and an empty location name is sent.
                    locationUuid = "";
                    break;
                }
            }
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        Intent sendIntent = new Intent(activity, QRActivity.class);
        Bundle bundle = new Bundle();
        // The count covers every play, including those without a location.
        bundle.putInt("playCount", selectedPlays.size());
        bundle.putString("location", location);
        bundle.putString("playsFileUrl",
                playsFileUrl.toString());
        sendIntent.putExtras(bundle);
        activity.startActivity(sendIntent);
    }

    @Override
    public void failed(String message) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        AppUtils.displayAlert(activity, activity.getString(R.string.exporting_dialog_title),
                activity.getString(R.string.export_failed_dialog_text) + "\n\n" +
                        message, activity.getString(R.string.alert_OK), null);
    }

    /**
     * Returning false lets the export go on at every progress update.
     */
    @Override
    public boolean progressUpdateCheckCancel(String progressUpdate) {
        // cannot be cancelled
        return false;
    }
}
