/*
 * Forwards a view click to the owning SettingsExportFragment's startSendExportFile, which exports
 * to a file and opens a share chooser.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.view.View;

class SendExportClickListener implements View.OnClickListener {

    final SettingsExportFragment fragment;
    SendExportClickListener(SettingsExportFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View view) {
        fragment.startSendExportFile();
    }
}
