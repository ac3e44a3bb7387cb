package nl.pelnotia.boardgamestats.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import nl.pelnotia.boardgamestats.fragments.ReceivePlaysFragment;

/**
 * Takes the play file picked in the plays list (MainActivity.selectedUri) and opens the receive
 * plays screen on it, which reads, converts and imports the file. It shows nothing itself.
 */
public class ImportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Uri uri = MainActivity.selectedUri;
        // The hand-off is used once.
        MainActivity.selectedUri = null;

        if (uri != null) {
            Intent intent = new Intent(this, MainActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.RECEIVE_PLAYS);
            extras.putString(ReceivePlaysFragment.ARG_DATA_URI, uri.toString());
            // The name tells the import a .realm file from a plays file.
            extras.putString(ReceivePlaysFragment.ARG_FILE_NAME, AppUtils.getContentName(getContentResolver(), uri));
            intent.putExtras(extras);
            startActivity(intent);
        }

        finish();
    }
}
