/*
 * Shows one player's overview: a header image or a colored gradient, their BoardGameGeek user
 * name, and a games list through MyPlayerOverviewRecyclerViewAdapter. The player is reloaded from
 * the playerId extra on every onResumeFragments, so changes made elsewhere appear on return, and
 * the activity finishes if the player no longer exists. Menu actions open the editor, the player's
 * plays, their notes or their BGG profile. After a tap, the edit action stays disabled until the
 * next resume, so repeated taps launch only one editor. The list adapter is reused across resumes
 * unless the player's NPC status has changed, in which case a new one is built.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyPlayerOverviewRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;

public class PlayerOverviewActivity extends OverviewActivity {

    /**
     * %1$s is filled with the player's BGG user name.
     */
    private static final String BGG_USER_URL = "https://boardgamegeek.com/user/%1$s";

    private boolean editButtonEnabled = true;
    private Player mPlayer;
    private ArrayList<PlayCounts> games = new ArrayList<>();
    private ScrollView scroller;
    private MyPlayerOverviewRecyclerViewAdapter playerOverviewRecyclerViewAdapter;
    /**
     * Null until the first resume, so the first load never counts as a status change.
     */
    private Boolean playerNpcStatus;
    private boolean enableAvatars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must exist before super.onCreate, which looks up the toolbar and the
        // navigation view.
        setContentView(R.layout.activity_player);

        enableAvatars = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);

        MenuItem openBgg = menu.findItem(R.id.action_view_on_bgg);
        // Enabled only while a loaded player has a non-empty BGG name.
        openBgg.setEnabled(mPlayer != null && mPlayer.getBggName() != null && mPlayer.getBggName().length() > 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.action_edit) {

            // The flag is cleared once the editor is launched and set again in onResumeFragments.
            if (editButtonEnabled &&
                    mPlayer != null) {

                Intent intent = new Intent(this, EditActivity.class);

                editButtonEnabled = false;

                Bundle bundle = new Bundle();
                bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_PLAYER);
                bundle.putLong("playerId", mPlayer.getId());

                intent.putExtras(bundle);
                startActivity(intent);
            }

            return true;
        } else if (item.getItemId() == R.id.action_view_plays) {

            // The tap is consumed but ignored while no player is loaded.
            if (mPlayer == null) return true;

            Intent intent = new Intent(this, MainActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
            bundle.putLong("playerId", mPlayer.getId());

            intent.putExtras(bundle);
            startActivity(intent);

            return true;
        } else if (item.getItemId() == R.id.action_view_on_bgg) {

            // The item's action view serves as the anchor for the error snackbar.
            showOnBgg(item.getActionView());

            return true;
        } else if (item.getItemId() == R.id.action_player_notes) {

            showPlayerNotes();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResumeFragments() {

        editButtonEnabled = true;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // getLong returns 0 when the extra is missing.
            long playerId = bundle.getLong("playerId");

            mPlayer = Player.getInstance(this, playerId);
            if (mPlayer == null) {

                // The activity finishes, but super still runs so the base drawer refresh and the
                // fragment resume are not skipped.
                finish();
                super.onResumeFragments();
                return;
            }

            Boolean isNpc;
            Object npcStatusFromMetaData = AppUtils.valueForKeyInMetaData("isNpc", mPlayer.getMetaData());
            // Only an Integer equal to 1 means NPC. A missing key, any other number or any other
            // type counts as false.
            if (npcStatusFromMetaData instanceof Integer && ((Integer) npcStatusFromMetaData).intValue() == 1) {
                isNpc = true;
            } else {
                isNpc = false;
            }

            // Counts as changed only when an earlier value exists and differs from the new one.
            boolean statusWasUpdated = (playerNpcStatus != null && playerNpcStatus.booleanValue() != isNpc.booleanValue());
            playerNpcStatus = isNpc;

            DataLoader dataLoader = AppUtils.getDataLoader(this);

            // Set the title
            mCollapsingToolbarLayout.setTitle(mPlayer.getName());

            // Load the header image
            ImageView headerImageView = findViewById(R.id.headerImageView);
            Bitmap bitmapImage = null;
            // A player with an avatar never uses their own image, so they always get the gradient.
            if (!Avatar.hasAvatar(mPlayer)) {

                bitmapImage = mPlayer.getPlayerImage(this);
            }
            if (bitmapImage == null) {

                // No bitmap, show a gradient in the avatar's color
                Avatar avatar = Avatar.forPlayer(mPlayer, false, false);

                int backgroundColor = ContextCompat.getColor(this, R.color.background);
                int avatarColor = avatar.getColor();

                // The dark stop is the avatar color halfway to black. For example, pure red
                // becomes roughly #800000.
                int gradientDarkColor = ColorUtils.blendARGB(avatarColor, Color.BLACK, 0.5f);

                // Dark mode adjust
                avatarColor = ColorUtils.blendARGB(avatarColor, backgroundColor, 0.3f);
                // The bright stop is the avatar color blended 30% toward the background in dark
                // mode, and the raw avatar color otherwise. The gradient runs from black to the
                // dark stop, the bright stop and the background color, top to bottom.
                int gradientBrightColor = (AppUtils.inDarkMode(this) ? avatarColor : avatar.getColor());

                GradientDrawable gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {
                                Color.BLACK, gradientDarkColor, gradientBrightColor, backgroundColor});
                headerImageView.setImageDrawable(gd);
            } else {

                headerImageView.setBackgroundColor(
                        ContextCompat.getColor(this, R.color.colorPrimary));
                if (bitmapImage != null) {

                    headerImageView.setImageBitmap(bitmapImage);
                } else {

                    headerImageView.setImageDrawable(null);
                }
            }

            TextView userName = findViewById(R.id.bggUserName);
            userName.setText(mPlayer.getBggName() != null ? mPlayer.getBggName() : "");

            // Games list
            final RecyclerView gamesList = findViewById(R.id.gamesList);
            // The existing adapter is refreshed with the reloaded player, unless the NPC status
            // changed, in which case a new layout manager and adapter are installed.
            if (playerOverviewRecyclerViewAdapter != null && !statusWasUpdated) {

                playerOverviewRecyclerViewAdapter.setPlayer(mPlayer);
                playerOverviewRecyclerViewAdapter.notifyDataSetChanged();
            } else {

                gamesList.setLayoutManager(
                        new LinearLayoutManager(
                                gamesList.getContext(), LinearLayoutManager.VERTICAL, false));
                gamesList.setAdapter(
                        playerOverviewRecyclerViewAdapter = new MyPlayerOverviewRecyclerViewAdapter(
                                this, mPlayer, dataLoader));
            }
        }

        super.onResumeFragments();
    }

    public void showOnBgg(View anchorView) {

        try {
            // Builds the profile URL from the BGG name. If no app can open it, a snackbar on
            // anchorView says so.
            Uri newsUrl = Uri.parse(String.format(BGG_USER_URL, mPlayer.getBggName()));
            Intent intent = new Intent(Intent.ACTION_VIEW, newsUrl);
            startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Snackbar.make(
                    anchorView,
                    "No application can handle this request."
                            + "\nPlease install a web browser.",
                    Snackbar.LENGTH_LONG).show();
        }
    }

    public void showPlayerNotes() {

        // Notes need a player that has a database id.
        if (mPlayer == null || mPlayer.getId() == null) return;

        Intent intent = new Intent(this, MainActivity.class);

        Bundle bundle = new Bundle();
        // Opens MainActivity's GAME_NOTES screen filtered by this player's id.
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.GAME_NOTES);
        bundle.putLong("playerId", mPlayer.getId());

        intent.putExtras(bundle);
        startActivity(intent);
    }

    public boolean viewingMe() {

        // True only for a loaded player whose getMe flag is set.
        return (mPlayer != null && mPlayer.getMe());
    }
}
