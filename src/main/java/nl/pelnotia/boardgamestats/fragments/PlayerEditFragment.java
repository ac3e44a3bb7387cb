/*
 * Provides the screen for creating or editing one player: name, BoardGameGeek/BGA/Yucata
 * usernames, the "this is me" and non-player switches, a photo or avatar, plus merge, anonymise
 * and delete actions. onCreate loads or creates the Player and restores pending edits.
 * onCreateView fills the widgets and wires the image, merge and anonymise buttons, and onResume
 * attaches the switch listeners. Edits to the image (new URI, delete flag, extra rotation) stay in
 * fields until saveChanges writes everything to the database and, when cloud sync is on, pushes
 * the player and any affected plays.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.RoundImage;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;

/**
 * Edit screen for a single Player, built on the shared EditFragment save/delete flow.
 */
public class PlayerEditFragment extends EditFragment {
    private static final String ARG_PLAYER = "playerId";
    private static final String ARG_SUGGESTED_NAME = "suggestedName";

    /**
     * Bundle keys for the pending edits that must survive recreation; written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_DIRTY = "isDirty";
    private static final String STATE_META_DATA = "metaData";
    private static final String STATE_NEW_IMAGE_URI = "newImageUri";
    private static final String STATE_DELETE_IMAGE = "shouldDeleteImage";
    private static final String STATE_ADDED_ROTATION = "addedRotation";

    /**
     * The player being edited; for a new player it is built in memory and only gets a database id
     * when saveChanges stores it.
     */
    private Player mPlayer;
    /**
     * Id passed in the arguments; 0 marks a new player, which onCreate, the ID label and
     * saveChanges all test for.
     */
    private Long mPlayerId;
    /**
     * Photo picked in this session but not yet stored; saveChanges decodes it again from this URI.
     */
    private Uri newImageUri;
    /**
     * Set by the delete actions; while true the preview shows the default image and saveChanges
     * removes the stored image.
     */
    private boolean shouldDeleteImage = false;
    private DataLoader dataLoader;
    /**
     * Extra user rotation in degrees, applied on top of the picked or stored bitmap; the rotate
     * menu keeps it a multiple of 90 between -270 and 270.
     */
    private int addedRotation = 0;
    /**
     * Play statistics for an existing player, loaded in onCreateView; saveChanges uses its play
     * count to decide whether plays need their player count redone.
     */
    private PlayCounts playCounts;
    private boolean enableAvatars;
    /**
     * Lower-cased names of every other player, used by saveChanges for a case-insensitive
     * duplicate check.
     */
    private ArrayList<String> existingPlayerNames = new ArrayList<>();
    /**
     * One-shot flag from the arguments that opens the image picker as soon as the view is built.
     */
    private boolean setCustomImageOnOpen;

    /**
     * Shows either the avatar or the photo in the header, picking the photo in this order: deleted
     * (default image), newly picked URI, then the stored player image.
     */
    private void displayPlayerImage(View view) {
        ShapeableImageView playerImageView = view.findViewById(R.id.playerImage);
        FrameLayout playerAvatarView = view.findViewById(R.id.playerAvatarView);

        // A pending delete hides any image, even one that is stored or freshly picked.
        boolean hasImage = mPlayer.hasPlayerImage(getContext()) || newImageUri != null;
        hasImage = !shouldDeleteImage && hasImage;

        Avatar avatar = enableAvatars ? Avatar.forPlayer(mPlayer, false, mPlayer.isNpc()) : null;

        // Tapping the avatar area opens the avatar selector, the same screen the edit-avatar
        // button opens.
        if (enableAvatars) {
            playerAvatarView.setOnClickListener(v -> {
                pushViewController(new AvatarSelectorFragment(), true, true, false, null, false);
            });
        }

        // An avatar wins over a photo; with no photo the avatar helper draws too, so there is
        // never an empty header.
        if (Avatar.hasAvatar(mPlayer) || !hasImage) {
            AvatarHelper.drawAvatar(getActivity(), null, avatar, 60, playerAvatarView, false, false, mPlayer.getUuid());
        } else {
            // The photo goes in the image view, so the avatar layer is cleared first to avoid
            // covering it.
            AvatarHelper.clearAvatar(playerAvatarView);

            if (shouldDeleteImage)
                ((ImageView) view.findViewById(R.id.playerImage)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.player_default_image));
            else
            if (newImageUri != null) {
                // Same decode, scale and orientation steps as saveChanges, so the preview matches
                // what will be stored.
                try {
                    Bitmap scaledBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), newImageUri);
                    if (scaledBitmap != null) {
                        Bitmap scrBitmap = AppUtils.scaleToScreen(getActivity(), scaledBitmap);
                        scrBitmap = ImageLoader.rotateImageIfRequired(getActivity(), scrBitmap, newImageUri);

                        // Extra rotation is applied after the orientation correction, so a user
                        // rotation of 90 always turns the upright image.
                        if (scrBitmap != null) {
                            if (addedRotation != 0)
                                scrBitmap = ImageLoader.rotateImage(scrBitmap, addedRotation);
                            displayRoundImage(getActivity(), (ImageView) view.findViewById(R.id.playerImage), scrBitmap);
                        }
                    } else
                        playerImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.player_default_image));
                } catch (Exception e) {
                    // A URI that can no longer be read is dropped, so saveChanges will not try it
                    // again; getActivity is checked because the fragment may be detached.
                    if (getActivity() != null)
                        playerImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.player_default_image));
                    newImageUri = null;
                }
            } else {
                // No new photo: rotate the stored image for preview only; the stored file is
                // changed in saveChanges.
                Bitmap scrBitmap = mPlayer.getPlayerImage(getActivity());
                if (scrBitmap != null) {
                    if (addedRotation != 0)
                        scrBitmap = ImageLoader.rotateImage(scrBitmap, addedRotation);
                    displayRoundImage(getActivity(), (ImageView) view.findViewById(R.id.playerImage), scrBitmap);
                } else
                    playerImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.player_default_image));
            }
        }
    }

    /**
     * Wraps the bitmap in a RoundImage with a 1-wide border in the primary colour and sets it on
     * the view; package-private so other screens can reuse it.
     */
    static void displayRoundImage(Activity activity, ImageView imageView, Bitmap scrBitmap) {
        RoundImage roundedImage = new RoundImage(scrBitmap);
        roundedImage.setBorderColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        roundedImage.setBorderWidth(1);
        imageView.setImageDrawable(roundedImage);
    }

    /**
     * Builds the fragment with optional arguments; a null playerId leaves the key out, so onCreate
     * reads 0 and starts a new player.
     */
    public static PlayerEditFragment newInstance(Long playerId, boolean setCustomImage, String suggestedName) {

        PlayerEditFragment fragment = new PlayerEditFragment();
        Bundle args = new Bundle();
        if (playerId != null)
            args.putLong(ARG_PLAYER, playerId);

        if (suggestedName != null)
            args.putString(ARG_SUGGESTED_NAME, suggestedName);

        if (setCustomImage)
            args.putBoolean("setCustomImage", true);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Message shown by the base class when the player can't be deleted.
     */
    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_cant_delete_player_text;
    }
    @Override
    protected int deleteObjectQuestionString() {
        return R.string.alert_delete_player_text;
    }
    /**
     * Deletes the player and reports success only when the delete call returns non-null; deletions
     * are then pushed to the cloud if sync is enabled.
     */
    @Override
    boolean deleteSelf() {
        if (mPlayer != null && mPlayer.deleteFromDatabase(getActivity(), null) != null) {
            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync())
                AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
            return true;
        }
        return false;
    }

    @Override
    DataClass getDataClass() {
        return mPlayer;
    }

    /**
     * Resolves the player (new or loaded), restores pending edits, and gathers the other player
     * names before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String suggestedName = null;
        enableAvatars = true;

        if (getArguments() != null) {
            // A missing id key reads as 0, which selects the new-player branch below.
            mPlayerId = getArguments().getLong(ARG_PLAYER, 0);
            suggestedName = getArguments().getString(ARG_SUGGESTED_NAME, null);
            setCustomImageOnOpen = getArguments().getBoolean("setCustomImage");
        }

        // A new player gets a random UUID straight away, so it has an identity before its first
        // save.
        if (mPlayerId == 0) {
            mPlayer = new Player();
            mPlayer.setUuid(UUID.randomUUID().toString());
            if (suggestedName != null)
                mPlayer.setName(suggestedName);
        } else {
            mPlayer = Player.getInstance(getActivity(), mPlayerId);
            // Existing players are checked against the cloud copy, with messages for a deleted or
            // newer remote version.
            checkUpdateInCloud(mPlayer, R.string.alert_cloud_player_deleted_text, R.string.alert_cloud_player_update_available_text);
        }

        // Restored state overrides the freshly loaded metadata, so unsaved metadata edits such as
        // a cleared avatar come back after recreation.
        if (savedInstanceState != null) {
            setDirty(savedInstanceState.getBoolean(STATE_DIRTY));
            mPlayer.setMetaData(savedInstanceState.getString(STATE_META_DATA));
            newImageUri = savedInstanceState.getParcelable(STATE_NEW_IMAGE_URI);
            shouldDeleteImage = savedInstanceState.getBoolean(STATE_DELETE_IMAGE);
            addedRotation = savedInstanceState.getInt(STATE_ADDED_ROTATION);
        }

        // The player's own id is skipped, so keeping an unchanged name is not flagged as a
        // duplicate.
        List<Player> existingPlayers = new DataLoader(getActivity()).getAllPlayers(AppUtils.SortOption.ALPHABETICAL, false);
        for (Player player : existingPlayers)
            if (!player.getId().equals(mPlayerId))
                existingPlayerNames.add(player.getName().toLowerCase());

        // Remove a stray null.png player image
        File imageLocation = new File(getActivity().getFilesDir(), "Player images");
        // Deleting a missing file is not attempted; exists() guards the call.
        File nullImage = new File(imageLocation, "null.png");
        if (nullImage.exists())
            nullImage.delete();

        // When hosted by EditActivity, the activity is told which object is being edited.
        FragmentActivity activity = getActivity();
        if (activity instanceof nl.pelnotia.boardgamestats.main.EditActivity)
            ((EditActivity) activity).setEditObject(mPlayer);
    }

    /**
     * Inflates the layout, handles a pending merge selection, fills every field from mPlayer and
     * wires the image and action buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_player_edit, container, false);

        // Only an existing player can be merged; if the item selector has players waiting, the
        // first one is the merge target.
        if (mItemSelector != null && mPlayer.getId() != null) {
            ArrayList<Player> selectedPlayers = mItemSelector.popSelectedPlayers();
            if (selectedPlayers != null && selectedPlayers.size() > 0) {
                final Player playerToMergeInto = selectedPlayers.get(0);
                // When canMergeIntoPlayer refuses, only an explanation with a cancel button is
                // shown.
                if (!mPlayer.canMergeIntoPlayer(getActivity(), playerToMergeInto)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert_merge_players_title))
                            .setMessage(getString(R.string.alert_merge_players_impossible_text))
                            .setPositiveButton(getString(R.string.alert_cancel_button), null)
                            .create().show();
                } else {
                    // Merge sits on the negative button and cancel on the positive one; nothing
                    // changes unless merge is tapped.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert_merge_players_title))
                            .setMessage(String.format(getString(R.string.alert_merge_players_text), mPlayer.getName(), playerToMergeInto.getName()))
                            .setNegativeButton(getString(R.string.alert_merge_players_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The name is read before merging because the merged-away
                                    // player is reported by its old name.
                                    String mPlayerName = mPlayer.getName();
                                    mPlayer.mergeIntoPlayer(getActivity(), playerToMergeInto);
                                    // The confirmation can't be cancelled, so the user must tap
                                    // OK, which leaves this screen for the merged player.
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.alert_merge_players_title))
                                            .setMessage(String.format(getString(R.string.alert_player_a_has_been_merged_into_player_b), mPlayerName, playerToMergeInto.getName()))
                                            .setPositiveButton(getString(R.string.alert_OK), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getActivity().onBackPressed();
                                                }
                                            })
                                            .setCancelable(false)
                                            .create().show();
                                }
                            })
                            .setPositiveButton(getString(R.string.alert_cancel_button), null)
                            .create().show();
                }
            }
        }

        EditText editName = (EditText) view.findViewById(R.id.editPlayerName);
        String name = mPlayer.getName();
        // The non-player suffix is a space plus a two-unit emoji, three chars in all, so "Bob 🤖"
        // (length 6) becomes "Bob"; saveChanges adds it back when the switch is on.
        if (name != null && name.endsWith(" \uD83E\uDD16"))
            name = name.substring(0, name.length() - 3);
        editName.setText(name);

        EditText editBggUsername = (EditText) view.findViewById(R.id.editBggUsername);
        EditText editBgaUsername = view.findViewById(R.id.editBgaUsername);
        EditText editYucataUsername = view.findViewById(R.id.editYucataUsername);
        editBggUsername.setText(mPlayer.getBggName());
        // BGA and Yucata names live in the metadata rather than in their own Player fields.
        editBgaUsername.setText((String) AppUtils.valueForKeyInMetaData("bgaUsername", mPlayer.getMetaData()));
        editYucataUsername.setText((String) AppUtils.valueForKeyInMetaData("yucataUsername", mPlayer.getMetaData()));

        Switch thisIsMeSwitch = view.findViewById(R.id.thisIsMeSwitch);
        Switch nonPlayerSwitch = view.findViewById(R.id.non_player_switch);
        thisIsMeSwitch.setChecked(mPlayer.getMe());
        Object npcObj = AppUtils.valueForKeyInMetaData("isNpc", mPlayer.getMetaData());
        // Only an Integer value of 1 counts as a non-player; a missing key or any other value
        // leaves the switch off.
        nonPlayerSwitch.setChecked(npcObj instanceof Integer && (int) npcObj == 1);

        dataLoader = AppUtils.getDataLoader(getActivity());
        // New players have no plays, so no statistics are loaded and the non-player note stays
        // hidden.
        playCounts = mPlayer.getId() != null ? dataLoader.getPlayStatsForPlayer(mPlayer) : null;
        // The explanation is shown only when the player already has at least one play, the case
        // where saveChanges redoes play counts.
        view.findViewById(R.id.nonPlayerExplanationText).setVisibility(playCounts != null && playCounts.playCount > 0 ? View.VISIBLE : View.GONE);
        displayPlayerImage(view);

        final ImageView playerImageView = (ImageView) view.findViewById(R.id.playerImage);
        Button changeImageButton = (Button) view.findViewById(R.id.changeImageButton);
        Button deleteImageButton = (Button) view.findViewById(R.id.deleteImageButton);
        Button editAvatarButton = (Button) view.findViewById(R.id.editAvatarButton);
        ImageButton imageMenuButton = (ImageButton) view.findViewById(R.id.imageMenuButton);
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectImage();
            }
        });
        editAvatarButton.setOnClickListener((v) -> {
            pushViewController(new AvatarSelectorFragment(), true, true, false, null, false);
        });
        // Only marks the image for deletion and clears the avatar key; nothing is written until
        // saveChanges.
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldDeleteImage = true;
                newImageUri = null;
                addedRotation = 0;
                mPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("playerAvatar", null, mPlayer.getMetaData()));
                playerImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.player_default_image));
            }
        });

        imageMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Rotation is offered only for a stored photo with no avatar; a newly picked photo
                // alone does not make these items visible.
                Bitmap scrBitmap = Avatar.hasAvatar(mPlayer) ? null : mPlayer.getPlayerImage(getActivity());
                PopupMenu popup = new PopupMenu(getActivity(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.context_player_image, popup.getMenu());
                popup.getMenu().findItem(R.id.menu_rotate_left).setVisible(scrBitmap != null);
                popup.getMenu().findItem(R.id.menu_rotate_right).setVisible(scrBitmap != null);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Turning left subtracts 90 and wraps at -360, so -270 then left gives
                            // -360 + 360 = 0.
                            case R.id.menu_rotate_left:
                                addedRotation -= 90;
                                if (addedRotation <= -360)
                                    addedRotation += 360;
                                displayPlayerImage(view);
                                break;
                            // Turning right adds 90 and wraps at 360, so 270 then right gives 0.
                            case R.id.menu_rotate_right:
                                addedRotation += 90;
                                if (addedRotation >= 360)
                                    addedRotation -= 360;
                                displayPlayerImage(view);
                                break;
                            // Same reset as the delete button, but the preview is redrawn through
                            // displayPlayerImage so the avatar layer is updated too.
                            case R.id.menu_delete:
                                shouldDeleteImage = true;
                                newImageUri = null;
                                addedRotation = 0;
                                mPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("playerAvatar", null, mPlayer.getMetaData()));
                                displayPlayerImage(view);
                                break;
                            default:
                                break;
                        }
                        // Every item is reported as handled, including unknown ones.
                        return true;
                    }
                });
                popup.show();
            }
        });

        View mergeRow = view.findViewById(R.id.merge_row);
        View makeAnonymousRow = view.findViewById(R.id.anonymous_row);
        View actionsHeader = view.findViewById(R.id.player_actions_header);

        // A player not yet in the database has nothing to merge or anonymise, so the whole actions
        // section is hidden.
        if (mPlayer.getId() == null) {
            actionsHeader.setVisibility(View.GONE);
            mergeRow.setVisibility(View.GONE);
            makeAnonymousRow.setVisibility(View.GONE);
        }
        Button mergeButton = view.findViewById(R.id.merge_button);
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards the listener as well, in case the button is reached without a saved
                // player.
                if (mPlayer.getId() == null)
                    return;

                // The players list is opened in merging mode with this player as the preselected
                // id; the chosen player comes back through mItemSelector in onCreateView.
                Bundle args = new Bundle();
                args.putBoolean("isMerging", true);

                ArrayList<Long> selectPlayers = new ArrayList<>();
                selectPlayers.add(mPlayer.getId());
                PlayersFragment playersFragment = new PlayersFragment();

                pushViewController(PlayersFragment.newInstance(playersFragment, selectPlayers, false, args), true, true, true, mPlayer, false);
            }
        });
        Button makeAnonymousButton = view.findViewById(R.id.make_anonymous_button);
        makeAnonymousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_make_player_anonymous_title))
                        .setMessage(String.format(getString(R.string.alert_make_player_anonymous_text), mPlayer.getName()))
                        .setPositiveButton(AppUtils.warningText(getString(R.string.alert_make_anonymous_button)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Anonymising is applied at once, not through saveChanges, and the
                                // screen is then closed.
                                mPlayer.makeAnonymous(getActivity());
                                getActivity().onBackPressed();
                            }
                        })
                        .setNeutralButton(getString(R.string.alert_cancel_button), null)
                        .create()
                        .show();
            }
        });

        TextView idField = (TextView) view.findViewById(R.id.playerIdField);
        // Existing players show a label such as "ID: 42"; new ones show nothing.
        idField.setText(mPlayerId != null && mPlayerId != 0 ? "ID: " + mPlayerId : "");

        // The flag is cleared before opening the picker, so a rebuilt view does not open it a
        // second time.
        if (setCustomImageOnOpen) {
            setCustomImageOnOpen = false;
            selectImage();
        }

        return view;
    }

    /**
     * Sets the title and keyboard focus, then wires the two switches; listeners are added here,
     * after onCreateView set the initial checked states, so loading values does not mark the
     * screen dirty.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Get rid of the FAB
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null)
            fab.hide();

        if (mPlayer.getId() == null)
            getActivity().setTitle(getString(R.string.title_new_player));
        else
            getActivity().setTitle(getText(R.string.title_edit_player));

        // The mPlayer null check here comes after mPlayer.getId() above has already been called on
        // it.
        if (mPlayer != null && mPlayer.getName() == null) {
            // No name yet: open keyboard right away
            View inputField = getView().findViewById(R.id.editPlayerName);
            inputField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputField, 0);
        }

        Switch thisIsMeSwitch = getView().findViewById(R.id.thisIsMeSwitch);
        Switch nonPlayerSwitch = getView().findViewById(R.id.non_player_switch);
        RelativeLayout nonPlayerRow = getView().findViewById(R.id.non_player_row);
        TextView nonPlayerText = getView().findViewById(R.id.non_player_text);
        // The label carries the same emoji that saveChanges appends to non-player names.
        nonPlayerText.setText(getString(R.string.non_player) + " \uD83E\uDD16");

        // "This is me" and non-player exclude each other: checking me clears the non-player switch
        // and disables its row.
        thisIsMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                setDirty(true);
                if (checked) {
                    nonPlayerSwitch.setChecked(false);
                }
                nonPlayerSwitch.setEnabled(!thisIsMeSwitch.isChecked());
                nonPlayerRow.setEnabled(!thisIsMeSwitch.isChecked());
            }
        });
        // Applies the same enable rule once for the state loaded from the player.
        nonPlayerSwitch.setEnabled(!thisIsMeSwitch.isChecked());
        nonPlayerRow.setEnabled(!thisIsMeSwitch.isChecked());
        // Tapping anywhere on the row toggles the switch, which fires its listener and marks the
        // screen dirty.
        nonPlayerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nonPlayerSwitch.setChecked(!nonPlayerSwitch.isChecked());
            }
        });
        nonPlayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDirty(true);
            }
        });
    }

    /**
     * Opens the host's image picker; it does nothing unless the host is a MainActivity.
     */
    private void selectImage() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openImageIntent(new MainActivity.ImageIntentCallback() {
                @Override
                public void missingPermissions() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert_title_not_enough_permissions))
                            .setMessage(getString(R.string.alert_text_not_enough_permissions_add_image))
                            .setPositiveButton(R.string.alert_cancel_button, null)
                            .create().show();
                }

                @Override
                public void permissionGranted() {
                    // Once permission is granted the picker is opened again from the start.
                    selectImage();
                }

                @Override
                public void imageSelectionCompleted(final Uri imageUri, boolean mirrorEnabled) {
                    try {
                        // The result is applied through a Handler on the main looper, so fields
                        // and views are changed on the main thread.
                        new Handler(getActivity().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A new photo resets rotation and any pending delete, and clears
                                // the playerAvatar metadata key, as the delete actions do.
                                setDirty(true);
                                newImageUri = imageUri;
                                addedRotation = 0;
                                shouldDeleteImage = false;
                                mPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("playerAvatar", null, mPlayer.getMetaData()));
                                displayPlayerImage(getView());
                            }
                        });
                    } catch (Exception e) {
                        // A failure to post the update is reported through the same error dialog
                        // as picker errors.
                        errorOccurred(e.getMessage());
                    }
                }

                // Only single-image selection is handled; a multi-image result is ignored.
                @Override
                public void imagesSelectionCompleted(List<Uri> imageUrls) {

                }

                @Override
                public void errorOccurred(String errorText) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert_title_error_adding_image))
                            .setMessage(String.format(getString(R.string.alert_text_error_adding_image_message), errorText))
                            .setPositiveButton(R.string.alert_cancel_button, null)
                            .create().show();
                }
            }, true, false, true, 0);
        }
    }

    /**
     * Saves the pending edits that onCreate reads back; widget text is not stored here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(STATE_META_DATA, mPlayer.getMetaData());
        savedInstanceState.putBoolean(STATE_DIRTY, isDirty());
        savedInstanceState.putParcelable(STATE_NEW_IMAGE_URI, newImageUri);
        savedInstanceState.putBoolean(STATE_DELETE_IMAGE, shouldDeleteImage);
        savedInstanceState.putInt(STATE_ADDED_ROTATION, addedRotation);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Copies the widgets into mPlayer, validates the name, stores the player, updates plays when
     * the non-player state changed, stores image changes and syncs to the cloud; returns false
     * only when the name is rejected.
     */
    @Override
    boolean saveChanges() {

        if (mPlayer != null) {
            Switch thisIsMeSwitch = getView().findViewById(R.id.thisIsMeSwitch);
            Switch nonPlayerSwitch = getView().findViewById(R.id.non_player_switch);

            EditText editName = (EditText) getView().findViewById(R.id.editPlayerName);
            // The non-player flag is read from the old metadata before it is overwritten below, so
            // the later check can tell whether it changed.
            Object npcObject = AppUtils.valueForKeyInMetaData("isNpc", mPlayer.getMetaData());
            boolean isNpc = npcObject instanceof Integer && (int) npcObject == 1;

            String newName = editName.getText().toString();
            // A checked switch appends the emoji suffix once; a name that already has it is left
            // as is.
            if (nonPlayerSwitch.isChecked() && !newName.endsWith(" \uD83E\uDD16"))
                newName += " \uD83E\uDD16"; // Mark non-players with the robot emoji
            // A changed name or BGG username stamps the last BGG change date, which the BGG sync
            // can use to spot edited players.
            if (!newName.equals(mPlayer.getName()))
                mPlayer.setLastBggChange(new Date());
            mPlayer.setName(newName);

            EditText editBggUsername = (EditText) getView().findViewById(R.id.editBggUsername);
            EditText editBgaUsername = getView().findViewById(R.id.editBgaUsername);
            EditText editYucataUsername = getView().findViewById(R.id.editYucataUsername);

            String newBggUsername = editBggUsername.getText().toString();
            if (!newBggUsername.equals(mPlayer.getBggName()))
                mPlayer.setLastBggChange(new Date());
            mPlayer.setBggName(newBggUsername);

            mPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("bgaUsername", editBgaUsername.getText().toString(), mPlayer.getMetaData()));
            mPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("yucataUsername", editYucataUsername.getText().toString(), mPlayer.getMetaData()));
            mPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("isNpc", nonPlayerSwitch.isChecked() ? 1 : 0, mPlayer.getMetaData()));

            // Validation runs after mPlayer has been changed in memory but before any database
            // write, so a rejected save stores nothing.
            if (mPlayer.getName() == null || mPlayer.getName().equals("")) {
                Snackbar.make(getView(), getActivity().getString(R.string.error_player_name_empty), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                return false;
            }
            // Case-insensitive: "anna" is rejected when another player is called "Anna".
            if (existingPlayerNames.contains(mPlayer.getName().toLowerCase())) {
                Snackbar.make(getView(), getActivity().getString(R.string.error_player_name_duplicate), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                return false;
            }

            // Only when "me" is being switched on: every player that currently has me set is
            // cleared and saved, one lookup at a time, until no such player is left.
            if (mPlayer.getMe() != thisIsMeSwitch.isChecked()) {
                if (thisIsMeSwitch.isChecked()) {
                    // Ensure there is only one player with me set
                    for (Player potentialMe = Player.getMeInstance(getActivity()); potentialMe != null; potentialMe = Player.getMeInstance(getActivity())) {
                        potentialMe.setMe(false);
                        potentialMe.saveToDatabase(getActivity());
                    }
                }
            }
            mPlayer.setMe(thisIsMeSwitch.isChecked());
            mPlayer.saveToDatabase(getActivity());

            List<Play> playsToUpdateInCloud = null;
            // Plays are redone only when the non-player state changed and the player has at least
            // one play.
            if (isNpc != nonPlayerSwitch.isChecked() && playCounts != null && playCounts.playCount > 0) {// Player NPC status changed
                // update plays of this player to inc/exclude him depending on npc state

                List<Play> playsWithPlayer = dataLoader.getPlaysForPlayerId(mPlayer.getId(), null, null);
                DatabaseHelper dbHelper = AppUtils.getDatabaseHelper(getActivity());
                for (Play play : playsWithPlayer) {
                    // Recounts the play's players, which depends on this player's new non-player
                    // state.
                    play.setPlayerCount();
                    // Whether the play was in sync with BGG is read before saving, since saving
                    // gives the play a new modification time.
                    boolean wasUpdatedInBgg = play.getBggId() != null && play.getBggId() > 0 && play.getLastBggSync() != null && !play.getModificationDateTime().after(play.getLastBggSync());
                    play.saveToDatabase(getActivity());
                    // A play that was in sync gets its sync time moved to the new modification
                    // time, so the recount alone does not make it look edited since the last BGG
                    // sync.
                    if (wasUpdatedInBgg) {
                        play.setLastBggSync(play.getModificationDateTime());
                        dbHelper.update(play);
                    }
                }
                playsToUpdateInCloud = playsWithPlayer;
            }

            // Only one image change applies per save: delete wins, then a new photo, then a
            // rotation of the stored photo.
            if (shouldDeleteImage) {
                mPlayer.savePlayerImage(getActivity(), null);
                mPlayer.saveToDatabase(getActivity());
            } else if (newImageUri != null) {
                // The photo is decoded from its URI and scaled, orientation-corrected and rotated
                // as in the preview; any failure is printed and the save still succeeds without
                // the new image.
                try {
                    Bitmap scaledBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), newImageUri);
                    if (scaledBitmap != null) {
                        Bitmap scrBitmap = AppUtils.scaleToScreen(getActivity(), scaledBitmap);
                        scrBitmap = ImageLoader.rotateImageIfRequired(getActivity(), scrBitmap, newImageUri);

                        if (scrBitmap != null) {
                            if (addedRotation != 0) {
                                scrBitmap = ImageLoader.rotateImage(scrBitmap, addedRotation);
                            }
                            mPlayer.savePlayerImage(getActivity(), scrBitmap);
                            mPlayer.saveToDatabase(getActivity());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (addedRotation != 0) {
                Bitmap scrBitmap = mPlayer.getPlayerImage(getActivity());
                if (addedRotation != 0)
                    scrBitmap = ImageLoader.rotateImage(scrBitmap, addedRotation);
                mPlayer.savePlayerImage(getActivity(), scrBitmap);
                mPlayer.saveToDatabase(getActivity());
            }

            final BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
            // With plays to update, the plays are sent first and the player only in the completion
            // callback; otherwise the player is sent at once.
            if (cloudSyncer.shouldDoSync()) {
                if (playsToUpdateInCloud == null || playsToUpdateInCloud.size() == 0)
                    cloudSyncer.savePlayerToCloud(mPlayer, true);
                else
                    cloudSyncer.savePlaysToCloud(new ArrayList<>(playsToUpdateInCloud), true, new Date(), new BGStatsAppComSyncer.SyncCallbackHandler() {
                        @Override
                        public void syncDone(boolean resultOk, int entriesUpdated, int entriesFailed, String errorMessage) {
                            // Save the player once the plays have been synced
                            cloudSyncer.savePlayerToCloud(mPlayer, true);
                        }
                    });

                // A deleted image is also removed from the cloud copy.
                if (shouldDeleteImage)
                    cloudSyncer.deleteImageOfPlayer(mPlayer);
            }

            // A new player returns its id, read after the database save above, to the calling
            // activity as createdObjectId.
            if (mPlayerId == 0) {// New objects
                Intent result = new Intent()
                        .putExtra("createdObjectId", mPlayer.getId());
                getActivity().setResult(Activity.RESULT_OK, result);
            }

        }

        return true;
    }
}
