/*
 * Edits the detail parts of a Play that the hosting EditActivity supplies: board variants,
 * expansions, comments, images, tags and which game copy was used. onCreateView takes the Play
 * from the activity, restores saved state and applies any results that child screens left in the
 * item selector. Those screens are pushed by chooseGameCopy, chooseOwner, chooseVersion and the
 * board and expansion rows. The openingBoardVariants and openingExpansions flags are set on tap
 * and read when the view is rebuilt, to tell whether a returned SelectableSet holds boards or
 * expansions. onResume clears them again. Copy usage is kept in the play's metadata under string
 * keys and displayCopyInfo redraws the copy rows from there; tag choices come back through
 * onActivityResult.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyImageRecyclerAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/* Show details and input for a Play. */

public class PlayEditDetailFragment extends NavFragment {

    /**
     * The play being edited, taken from EditActivity's edit object in onCreateView; edits are
     * written straight into this object. It stays null when the activity is not an EditActivity or
     * holds no Play, and then onCreateView returns the bare layout.
     */
    private Play mPlay;

    /**
     * Rebuilt on every onResume around mPlay; imageUrisSelected notifies it after adding images.
     */
    private MyImageRecyclerAdapter mImageRecyclerAdapter;

    /**
     * Set when the board-variant or expansion row is tapped, so a second tap is ignored while game
     * stats load. onCreateView reads them to decide where a popped SelectableSet goes, and
     * onResume clears both afterwards.
     */
    private boolean openingBoardVariants;
    private boolean openingExpansions;

    /**
     * taggingActive comes from the app setting in onCreateView and playTaggingActive is set true
     * there; updateTags shows the tag section only when both are true.
     */
    private boolean taggingActive;
    private boolean playTaggingActive;

    /**
     * The three radio buttons map to the stored "playUsedGameCopy" values 0 (not set), 1 (my copy)
     * and 2 (other copy).
     */
    private RadioButton copyNotSetRadio;
    private RadioButton myCopyRadio;
    private RadioButton otherCopyRadio;

    /**
     * Divider lines shown and hidden together with the copy detail row below each of them.
     */
    private View line1;
    private View line2;

    /**
     * Row 1 shows the chosen own copy (value 1) or the specific version (value 2); row 2 shows the
     * owner and is visible only for value 2.
     */
    private View copyDetailRow1;
    private View copyDetailRow2;

    /**
     * Opens the image picker, which only MainActivity provides, so in any other host the tap does
     * nothing. The callback reports errors and missing permissions in dialogs. Once permission is
     * granted it calls this method again with the same view to retry.
     */
    private void addImageAction(final View view) {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        ((MainActivity)getActivity()).openImageIntent(new MainActivity.ImageIntentCallback() {
            @Override
            public void errorOccurred(String msg) {
                // The callback can arrive after the fragment is detached; with no activity there
                // is nothing to show a dialog in.
                if (PlayEditDetailFragment.this.getActivity() == null) {
                    return;
                }
                new AlertDialog.Builder(PlayEditDetailFragment.this.getActivity())
                        .setTitle(getString(R.string.alert_title_error_adding_image))
                        .setMessage(String.format(getString(R.string.alert_text_error_adding_image_message), msg))
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create().show();
            }

            @Override
            public void imageSelectionCompleted(final Uri imageUri, final boolean fromCamera) {
                // Posts to the main looper so imageUrisSelected, which touches views and the
                // adapter, runs on the UI thread whichever thread delivers the callback. If
                // getActivity() is null the exception is caught and sent to errorOccurred, which
                // then returns at its own null check.
                try {
                    Handler mainHandler = new Handler(getActivity().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageUrisSelected(Collections.singletonList(imageUri), fromCamera);
                        }
                    });
                } catch (Exception e) {
                    errorOccurred(e.getMessage());
                }
            }

            @Override
            public void imagesSelectionCompleted(List<Uri> uris) {
                // Multiple picks are passed as not from the camera, so the
                // "SaveCopyOfPlayImagesInApp" preference alone decides between copying the images
                // and linking to them.
                imageUrisSelected(uris, false);
            }

            @Override
            public void missingPermissions() {
                if (PlayEditDetailFragment.this.getActivity() == null) {
                    return;
                }
                new AlertDialog.Builder(PlayEditDetailFragment.this.getActivity())
                        .setTitle(getString(R.string.alert_title_not_enough_permissions))
                        .setMessage(getString(R.string.alert_text_not_enough_permissions_add_image))
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create().show();
            }

            @Override
            public void permissionGranted() {
                // Retries the whole action now that the permission request has succeeded.
                addImageAction(view);
            }
        }, true, true, false, 0);
    }

    /**
     * Opens the tag selector popup with the play's current tag ids preselected. The request code
     * must match the case in onActivityResult.
     */
    private void addOrEditTag() {
        Intent checkIntent = new Intent(getActivity(), PopupActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
        bundle.putBoolean("isEditor", true);
        bundle.putBoolean("isFilterAnd", false);
        bundle.putBoolean("isAdvanced", false);
        bundle.putBoolean("isNegative", false);
        bundle.putString("tagType", "Play");
        bundle.putBoolean("noSaving", true);
        // Turns the current tags into a plain id array so the selector can mark them as already
        // chosen.
        List<Tag> preselectedTags = mPlay.getTags();
        long[] preselectedTagIds = new long[preselectedTags.size()];
        for (int i=0; i<preselectedTags.size(); i++) {
            preselectedTagIds[i] = preselectedTags.get(i).getId();
        }
        bundle.putLongArray("preselectedTagIds", preselectedTagIds);
        bundle.putBoolean("isFilterPopup", false);
        checkIntent.putExtras(bundle);
        getActivity().startActivityForResult(checkIntent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
    }

    /**
     * Does nothing without a played game. The copy list is scoped to gameForCopies() of the played
     * game. The chosen copy comes back through popSelectedGameCopies when onCreateView runs again.
     */
    private void chooseGameCopy() {
        if (mPlay.getPlayedGame() == null) {
            return;
        }
        SelectGameCopyFragment fragment = SelectGameCopyFragment.newInstance(new SelectGameCopyFragment(), null, false, null, false);
        this.pushViewController(fragment, true, true, false, mPlay.getPlayedGame().gameForCopies(), false);
    }

    /**
     * Preselects the owner stored under "playGameOwnerUuid". If the uuid is missing or
     * Player.getInstance finds no one, the list opens with nothing selected. The choice returns
     * through popSelectedPlayers.
     */
    private void chooseOwner() {
        String ownerUuid = (String) AppUtils.valueForKeyInMetaData("playGameOwnerUuid", mPlay.getMetaData());
        Player owner = (ownerUuid == null) ? null : Player.getInstance(getActivity(), ownerUuid);
        ArrayList<Long> preselectedOwnerIds = new ArrayList<>();
        if (owner != null) {
            preselectedOwnerIds.add(owner.getId());
        }
        NavFragment newFragment = PlayersFragment.newInstance(new PlayersFragment(), preselectedOwnerIds, false, null);
        this.pushViewController(newFragment, true, true, false, null, false);
    }

    /**
     * Versions are listed by BGG id, so without a played game or with a null or zero BGG id there
     * is nothing to choose from and the method returns. The chosen version comes back through
     * popSelectedVersions.
     */
    private void chooseVersion() {
        if (mPlay.getPlayedGame() == null || mPlay.getPlayedGame().getBggId() == null || mPlay.getPlayedGame().getBggId() == 0) {
            return;
        }
        NavFragment fragment = VersionListFragment.newInstance(mPlay.getPlayedGame().getBggId(), null);
        this.pushViewController(fragment, true, true, false, mPlay.getPlayedGame(), false);
    }

    /**
     * Redraws the copy radio buttons and detail rows purely from the play's metadata. It is called
     * at view creation and after each radio change. setChecked notifies the shared listener only
     * when the checked state actually changes, so the round trip through updateCopyInfo settles
     * after one pass.
     */
    private void displayCopyInfo() {
        // 1 = my copy, 2 = other copy
        Integer usedGameCopy = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", mPlay.getMetaData());
        // A missing or zero value selects "not set". A stored value other than 0, 1 or 2 matches
        // no branch and leaves the views as they were.
        if (usedGameCopy != null && usedGameCopy != 0) {
            if (usedGameCopy == 1) {
                myCopyRadio.setChecked(true);
                line1.setVisibility(View.VISIBLE);
                copyDetailRow1.setVisibility(View.VISIBLE);
                TextView text = copyDetailRow1.findViewById(R.id.copyDetailText1);
                TextView label = copyDetailRow1.findViewById(R.id.copyDetailText1Label);
                label.setText(getString(R.string.my_copy));
                label.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorBlack));
                String usedGameCopyUuid = (String) AppUtils.valueForKeyInMetaData("playGameCopyUuid", mPlay.getMetaData());
                // The copy uuid may be absent or point to a copy that no longer loads; both cases
                // show an italic "none selected" text instead of a name.
                GameCopy usedCopy = (usedGameCopyUuid == null) ? null : GameCopy.getInstance(getActivity(), usedGameCopyUuid);
                if (usedCopy != null) {
                    // Passing a null typeface with NORMAL resets the style. The italic branch
                    // instead keeps the current typeface and only adds the style.
                    text.setTypeface(null, Typeface.NORMAL);
                    text.setText(usedCopy.playedVersionNameForGameName(mPlay.getPlayedGame().getName()));
                } else {
                    text.setTypeface(text.getTypeface(),  Typeface.ITALIC);
                    text.setText(getString(R.string.none_selected_inline));
                }
                copyDetailRow1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseGameCopy();
                    }
                });
                // The owner row applies only to someone else's copy, so it is hidden when the
                // player used their own.
                line2.setVisibility(View.GONE);
                copyDetailRow2.setVisibility(View.GONE);
            } else if (usedGameCopy == 2) {
                otherCopyRadio.setChecked(true);
                TextView text = copyDetailRow1.findViewById(R.id.copyDetailText1);
                TextView label = copyDetailRow1.findViewById(R.id.copyDetailText1Label);

                // Without a BGG id chooseVersion would return at once, so the row gets no click
                // listener at all. This branch relies on onCreateView having already ensured the
                // played game is not null.
                if (mPlay.getPlayedGame().getBggId() == null || mPlay.getPlayedGame().getBggId() == 0) {
                    copyDetailRow1.setOnClickListener(null);
                } else {
                    copyDetailRow1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            chooseVersion();
                        }
                    });
                }

                line1.setVisibility(View.VISIBLE);
                copyDetailRow1.setVisibility(View.VISIBLE);
                label.setText(getString(R.string.specific_version));
                Object versionObject = AppUtils.valueForKeyInMetaData("playGameBggVersion", mPlay.getMetaData());
                // The stored value is the JSON written by onCreateView from a chosen version. If
                // createInstance yields null, "none selected" is shown.
                BGGBoardGameVersion bggVersion = BGGBoardGameVersion.createInstance(versionObject);
                if (bggVersion != null) {
                    text.setTypeface(null, Typeface.NORMAL);
                    text.setText(Game.getShortenedName(bggVersion.getName(), mPlay.getPlayedGame(), null));
                } else {
                    text.setTypeface(text.getTypeface(),  Typeface.ITALIC);
                    text.setText(getString(R.string.none_selected_inline));
                }
                line2.setVisibility(View.VISIBLE);
                copyDetailRow2.setVisibility(View.VISIBLE);
                text = copyDetailRow2.findViewById(R.id.copyDetailText2);
                label = copyDetailRow2.findViewById(R.id.copyDetailText2Label);
                label.setText(getString(R.string.owned_by));
                // The owner is looked up the same way as in chooseOwner, so both places agree on
                // what counts as no owner.
                String ownerUuid = (String) AppUtils.valueForKeyInMetaData("playGameOwnerUuid", mPlay.getMetaData());
                Player owner = (ownerUuid == null) ? null : Player.getInstance(getActivity(), ownerUuid);
                if (owner != null) {
                    text.setTypeface(null, Typeface.NORMAL);
                    text.setText(owner.getName());
                } else {
                    text.setTypeface(text.getTypeface(), Typeface.ITALIC);
                    text.setText(getString(R.string.none_selected_inline));
                }
                copyDetailRow2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseOwner();
                    }
                });
            }
        } else {
            copyNotSetRadio.setChecked(true);
            line1.setVisibility(View.GONE);
            copyDetailRow1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            copyDetailRow2.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from an asynchronous stats callback, so it returns if the fragment has lost its context
     * or view in the meantime. The play's board string is split into SelectableItems keyed by name
     * only, with zero counts, to mark the current boards as selected in the selector.
     */
    private void editBoardVariants(BGSGameStats gameStats) {
        if (getContext() == null || getView() == null) {
            return;
        }
        gameStats.addAddedBoards(true);
        SelectableSet allBoards = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board);
        List<String> boardStrings = Play.listFromOptionsString(mPlay.getBoard());
        SelectableSet selectedBoards = new SelectableSet();
        for (String boardString : boardStrings) {
            selectedBoards.getSingleItems().add(
                    new SelectableItem(boardString, 0l, 0, 0, 0, null));
        }
        SetSelectorFragment selectorFragment = SetSelectorFragment.newInstance(allBoards, selectedBoards,
                getString(R.string.titel_boards_variants), getString(R.string.item_board_variant),
                getString(R.string.no_board_variant), getString(R.string.new_board_variant),
                mPlay.getPlayedGame().getId(),
                null, true, false, false, false, false, true, 0,
                null, null, null);
        // The stats may finish loading while the activity is closing; pushing a fragment then
        // would fail, so it is skipped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            this.pushViewController(selectorFragment, true, true, false, null, false);
        }
    }

    /**
     * Builds the option list for the expansion selector from the game stats. Every expansion
     * already on the play whose game id matches no single item's refId is appended as a single.
     * For example, a play with expansion id 42 that the stats don't list still shows up and can be
     * deselected. Singles, and the sub-items of each set, are then sorted by name.
     */
    private void editExpansions(BGSGameStats gameStats) {
        if (getContext() == null || getView() == null) {
            return;
        }
        gameStats.addAddedExpansions(true);
        SelectableSet allExpansions = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion);
        // The labelled continue moves to the next expansion as soon as a matching refId is found,
        // so each game is added at most once.
        expOuterLoop:
        for (Play.ExpansionPlay expPlay : mPlay.getExpansionPlays()) {
            Game game = expPlay.getExpansionGame();
            if (game == null) {
                continue;
            }
            for (SelectableItem singleItem : allExpansions.getSingleItems()) {
                if (singleItem.getRefId() != null && singleItem.getRefId().equals(game.getId())) {
                    continue expOuterLoop;
                }
            }
            // add to "singles"
            allExpansions.getSingleItems().add(new SelectableItem(game.getName(), game.getId(), 0, 0, 0, null));
        }
        // Sorting uses a locale-aware Collator on names passed through sortableName with the
        // locale's leading articles, so an article at the start of a name does not decide its
        // place.
        final Collator collator = Collator.getInstance();
        final String[] articles = AppUtils.articlesForSorting(getActivity());
        // first sort singles
        Collections.sort(allExpansions.getSingleItems(), new Comparator<SelectableItem>() {
            @Override
            public int compare(SelectableItem e1, SelectableItem e2) {
                return collator.compare(AppUtils.sortableName(e1.getName(), articles), AppUtils.sortableName(e2.getName(), articles));
            }
        });
        for (SelectableItem set : allExpansions.getSets()) {
            if (set.getSubItems() != null) {
                Collections.sort(set.getSubItems(), new Comparator<SelectableItem>() {
                    @Override
                    public int compare(SelectableItem e1, SelectableItem e2) {
                        return collator.compare(AppUtils.sortableName(e1.getName(), articles), AppUtils.sortableName(e2.getName(), articles));
                    }
                });
            }
        }

        // The current expansions are marked as selected by game id; ExpansionPlays without a game
        // are skipped here as well.
        SelectableSet selectedExpansions = new SelectableSet();
        for (Play.ExpansionPlay expPlay : mPlay.getExpansionPlays()) {
            Game game = expPlay.getExpansionGame();
            if (game == null) {
                continue;
            }
            selectedExpansions.getSingleItems().add(new SelectableItem(game.getName(), game.getId(), 0, 0, 0, null));
        }
        SetSelectorFragment selectorFragment = SetSelectorFragment.newInstance(allExpansions, selectedExpansions,
                getString(R.string.title_expansions), getString(R.string.expansion),
                getString(R.string.no_expansions), "",
                mPlay.getPlayedGame().getId(),
                null, false, false, true, false, false, true, 0,
                null, null, null);
        // Pushed only while the activity is alive, for the same reason as in editBoardVariants.
        if (getActivity() != null && !getActivity().isFinishing()) {
            this.pushViewController(selectorFragment, true, true, false, null, false);
        }
    }

    /**
     * Adds the picked images to the play. Camera images are always copied into app storage, and
     * picked images are copied when the "SaveCopyOfPlayImagesInApp" preference is true (its
     * default). A copy is made by decoding the bitmap, rotating it and saving it with
     * savePlayImage, then recording the returned URI. Otherwise only the original URI is recorded
     * as a link.
     */
    private void imageUrisSelected(List<Uri> uris, boolean fromCamera) {
        for (Uri uri : uris) {
            if (fromCamera || AppUtils.getSharedPreferenceBool(getActivity(), "SaveCopyOfPlayImagesInApp", true)) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    if (bitmap != null) {
                        bitmap = ImageLoader.rotateImageIfRequired(getActivity(), bitmap, uri);
                        if (bitmap != null) {
                            Uri newUri = mPlay.savePlayImage(bitmap);
                            if (newUri != null) {
                                mPlay.addImageUrl(newUri.toString());
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
            } else {
                mPlay.addImageUrl(uri.toString());
            }
        }

        // The preference is read again here to pick the toast text, which describes the whole
        // batch.
        if (fromCamera || AppUtils.getSharedPreferenceBool(getActivity(), "SaveCopyOfPlayImagesInApp", true)) {
            Toast.makeText(getActivity(), R.string.image_copied_into_the_app, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.added_a_link_to_the_image, Toast.LENGTH_SHORT).show();
        }
        // Marks the play as changed and refreshes both the image list and the empty and hint
        // texts.
        mPlay.setDirty(true);
        mImageRecyclerAdapter.notifyDataSetChanged();
        updateImageRowTexts();
    }

    /**
     * Shows the board option string one entry per line; for example, boards "Base" and "Winter"
     * display as two lines, and an empty string shows the "no board variant set" text.
     */
    private void setBoardVariantInLabel(TextView boardVariantLabel) {
        if (AppUtils.isEmpty(mPlay.getBoard())) {
            boardVariantLabel.setText(getString(R.string.no_board_variant_set));
        } else {
            List<String> boardStrings = Play.listFromOptionsString(mPlay.getBoard());
            StringBuilder boardsString = new StringBuilder();
            for (String boardString : boardStrings) {
                if (boardsString.length() > 0) {
                    boardsString.append("\n");
                }
                boardsString.append(boardString);
            }
            boardVariantLabel.setText(boardsString.toString());
        }
    }

    /**
     * Writes the checked radio button as 0, 1 or 2 under "playUsedGameCopy". When the value
     * changes to 1 from an earlier stored value other than 1, and no copy uuid is stored yet, and
     * the played game has exactly one copy, that copy's uuid is stored. For example, old 2, no
     * uuid and one copy gives that copy. A value that was never stored (null) does not trigger
     * this.
     */
    private void updateCopyInfo() {
        // 1 = my copy, 2 = other copy
        Integer oldUsedGameCopy = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", mPlay.getMetaData());
        // Stays 0 when "not set" is checked or no button is checked.
        Integer usedGameCopy = 0;
        if (myCopyRadio.isChecked()) {
            usedGameCopy = 1;
        } else if (otherCopyRadio.isChecked()) {
            usedGameCopy = 2;
        }
        mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy", usedGameCopy, mPlay.getMetaData()));
        if (usedGameCopy == 1 && oldUsedGameCopy != null && oldUsedGameCopy != 1
                && AppUtils.valueForKeyInMetaData("playGameCopyUuid", mPlay.getMetaData()) == null
                && mPlay.getPlayedGame() != null && mPlay.getPlayedGame().getCopies().size() == 1) {
            // The only copy of this game is used: select it, now that
            // the user indicated to use their own copy
            String uuid = mPlay.getPlayedGame().getCopies().get(0).getUuid();
            mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", uuid, mPlay.getMetaData()));
        }
        mPlay.setDirty(true);
        // Redraws the rows so they match the value just stored.
        displayCopyInfo();
    }

    /**
     * Sorts the list returned by getExpansionPlays by shortened name, using the same Collator and
     * articles rule as the selector. It then joins the names with newlines. An ExpansionPlay
     * without a game shows the "no game" text, and an empty list shows "no expansions selected".
     */
    private void updateExpansionsLabel(View view) {
        if (view == null) { return; }
        TextView expansionsLabel = view.findViewById(R.id.expansionsLabel);
        StringBuilder expansionsString = new StringBuilder();
        List<Play.ExpansionPlay> expansionPlays = mPlay.getExpansionPlays();
        final Collator collator = Collator.getInstance();
        final String[] articles = AppUtils.articlesForSorting(getActivity());
        Collections.sort(expansionPlays, new Comparator<Play.ExpansionPlay>() {
            @Override
            public int compare(Play.ExpansionPlay e1, Play.ExpansionPlay e2) {
                return collator.compare(AppUtils.sortableName(e1.getShortenedExpansionName(), articles), AppUtils.sortableName(e2.getShortenedExpansionName(), articles));
            }
        });
        for (Play.ExpansionPlay expPlay : expansionPlays) {
            if (expansionsString.length() > 0) {
                expansionsString.append("\n");
            }
            expansionsString.append(
                    (expPlay.getExpansionGame() == null) ? getText(R.string.no_game) : expPlay.getShortenedExpansionName());
        }
        expansionsLabel.setText((expansionsString.length() == 0) ? getString(R.string.no_expansions_selected) : expansionsString.toString());
    }

    /**
     * Rebuilds the tag chips from the play's current tags. When tagging is off, the two header
     * views are hidden and nothing else is set up. Both edit entry points open the tag selector
     * popup.
     */
    private void updateTags(View view) {
        if (view == null) { return; }
        final View tagsHeader = view.findViewById(R.id.taggingRowWrapper);
        final View taggingHeader = view.findViewById(R.id.tagsHeader);
        final View tagsFooter = view.findViewById(R.id.taggingRow);
        if (!taggingActive || !playTaggingActive) {
            tagsHeader.setVisibility(View.GONE);
            taggingHeader.setVisibility(View.GONE);
            return;
        }
        final List<Tag> tags = mPlay.getTags();
        tagsHeader.setVisibility(View.VISIBLE);
        taggingHeader.setVisibility(View.VISIBLE);
        TextView noTagsText = view.findViewById(R.id.noTagsText);
        FlexboxLayout container = view.findViewById(R.id.tagsContainer);
        (view.findViewById(R.id.editTagsButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrEditTag();
            }
        });
        tagsFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrEditTag();
            }
        });
        // Old chips are removed first; because this method runs on every onResume and after each
        // removal, skipping this would stack duplicate chips.
        container.removeAllViews();
        if (tags.isEmpty()) {
            container.setVisibility(View.GONE);
            noTagsText.setVisibility(View.VISIBLE);
        } else {
            noTagsText.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            for (final Tag tag : tags) {
                // inflate with a parent attaches the chip and returns the container, so the new
                // chip is fetched as the container's last child.
                getLayoutInflater().inflate(R.layout.tag_view, container);
                View tagsView = container.getChildAt(container.getChildCount() - 1);
                TextView text = tagsView.findViewById(R.id.filterBarItemLabel);
                text.setText(tag.getDisplayName());
                tagsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a chip asks for confirmation. Removing the tag then rebuilds the
                        // chips with the same root view that was passed to this method.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                .setTitle(tag.getDisplayName()).setMessage(null)
                                .setPositiveButton(AppUtils.warningText(getString(R.string.alert_remove_tag_button)), new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                                        mPlay.removeTag(tag);
                                        updateTags(view);
                                    }
                                }).setNegativeButton(R.string.alert_cancel_button, null);
                        alert.create().show();
                    }
                });
            }
        }
    }

    /**
     * Handles the tag selector result by reading the "selectedTags" id list and loading each Tag.
     * The resultCode is not checked. Null data or a missing extra leaves the tags unchanged. Other
     * request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.ACTIVITY_RESULT_TAG_SELECTOR: {
                if (data != null) {
                    List<Long> tagIds = (List<Long>) data.getSerializableExtra("selectedTags");
                    if (tagIds != null) {
                        List<Tag> tags = new ArrayList<>();
                        for (Long tagId : tagIds) {
                            tags.add(Tag.getInstance(getActivity(), tagId));
                        }
                        // The chosen tags are stored with setTempTags and the chips are redrawn at
                        // once.
                        mPlay.setTempTags(tags);
                        updateTags(getView());
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Keeps the activity as the item selector when it implements EditFragment.ItemSelector;
     * onCreateView pops child-screen results from it and onDetach clears it.
     */
    @Override
    public void onAttach(Context context) {
        if (context instanceof EditFragment.ItemSelector) {
            mItemSelector = (EditFragment.ItemSelector) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each child screen pushed from here returns to this fragment by rebuilding its view, so this
     * method both builds the layout and takes in the results those screens left behind. The play
     * must come from EditActivity, and a play without a played game closes the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_edit_detail, container, false);
        if (getActivity() instanceof EditActivity) {
            Object editObject = ((EditActivity)getActivity()).getEditObject();
            if (editObject != null && editObject instanceof Play) {
                mPlay = (Play)editObject;
            }
        }
        if (mPlay == null) {
            return view;
        }
        taggingActive = AppUtils.hasTagging(getActivity());
        playTaggingActive = true;
        // Restores the play from saved state. The callback refreshes the expansions label once
        // games for the expansions have been created.
        if (savedInstanceState != null) {
            mPlay.restoreInstanceState(getActivity(), savedInstanceState, new Play.CreateGamesForExpansionsCallback() {
                @Override
                public void gamesCreated() {
                    updateExpansionsLabel(getView());
                }
            });
        }
        // Every row below depends on the played game, so without one the fragment pops itself off
        // the back stack.
        if (mPlay == null || mPlay.getPlayedGame() == null) {
            // Close the screen
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            return view;
        }

        // Each pop returns null when that screen produced nothing, so only screens that were used
        // change the metadata. An empty list means the selection was cleared and stores null. For
        // example, leaving the copy selector with no copy removes the stored copy uuid.
        if (mItemSelector != null) {
            ArrayList<GameCopy> selectedGameCopies = mItemSelector.popSelectedGameCopies();
            if (selectedGameCopies != null) {
                GameCopy copy = (selectedGameCopies.size() > 0) ? selectedGameCopies.get(0) : null;
                mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", (copy == null) ? null : copy.getUuid(), mPlay.getMetaData()));
                mPlay.setDirty(true);
            }
            ArrayList<Player> selectedOwners = mItemSelector.popSelectedPlayers();
            if (selectedOwners != null) {
                Player player = (selectedOwners.size() > 0) ? selectedOwners.get(0) : null;
                mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid", (player == null) ? null : player.getUuid(), mPlay.getMetaData()));
                mPlay.setDirty(true);
            }
            ArrayList<BGGBoardGameVersion> selectedVersions = mItemSelector.popSelectedVersions();
            if (selectedVersions != null) {
                BGGBoardGameVersion version = (selectedVersions.size() > 0) ? selectedVersions.get(0) : null;
                mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameBggVersion", (version == null) ? null : version.jsonValue(), mPlay.getMetaData()));
                mPlay.setDirty(true);
            }
            // A SelectableSet can come from either selector, so the opening flags, still set from
            // the tap, decide whether it holds boards or expansions.
            SelectableSet selectedSet = mItemSelector.popSelectedSet();
            if (selectedSet != null) {
                if (openingBoardVariants) {
                    ArrayList<String> boardStrings = new ArrayList<>();
                    for (SelectableItem item : selectedSet.getSingleItems()) {
                        // The selector's "*NONE SELECTED*" placeholder is dropped,
                        // case-insensitively, so it is never saved as a board name.
                        if (item.getName().equalsIgnoreCase("*NONE SELECTED*")) { continue; }
                        boardStrings.add(item.getName());
                    }
                    mPlay.setBoard(Play.optionStringFromList(boardStrings));
                    mPlay.setDirty(true);
                } else if (openingExpansions) {
                    // Creating games for new expansions may finish later; the callback calls
                    // onResume so the labels pick up the new games.
                    Play.updatePlayWithExpansions(getActivity(), mPlay, selectedSet, new Play.CreateGamesForExpansionsCallback() {
                        @Override
                        public void gamesCreated() {
                            onResume();
                        }
                    });
                    mPlay.setDirty(true);
                }
            }
        }

        TextView boardVariantLabel = view.findViewById(R.id.boardVariantLabel);
        setBoardVariantInLabel(boardVariantLabel);
        // Loads the game stats before opening the board selector. The flag blocks repeat taps
        // while loading, and the spinner is hidden when the callback arrives.
        view.findViewById(R.id.boardVariantRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (openingBoardVariants) {
                    return;
                }
                openingBoardVariants = true;
                view.findViewById(R.id.loadingBoardVariants).setVisibility(View.VISIBLE);
                // Reuses the play's stats object and waits until it has loaded. Without one, a new
                // BGSGameStats is built for the played game and reports through the same kind of
                // callback.
                if (mPlay.getGameStats() != null) {
                    mPlay.getGameStats().getStatsWhenLoaded(new BGSGameStats.GameStatsCallback() {
                        @Override
                        public void gameStatsLoaded(BGSGameStats gameStats) {
                            view.findViewById(R.id.loadingBoardVariants).setVisibility(View.GONE);
                            editBoardVariants(gameStats);
                        }
                    });
                } else {
                    BGSGameStats.GameStatsCallback callback = new BGSGameStats.GameStatsCallback() {
                        @Override
                        public void gameStatsLoaded(BGSGameStats gameStats) {
                            view.findViewById(R.id.loadingBoardVariants).setVisibility(View.GONE);
                            editBoardVariants(gameStats);
                        }
                    };
                    new BGSGameStats(Game.getInstance(getActivity(), mPlay.getPlayedGame().getId()), callback);
                }
            }
        });
        TextView boardVariantHeaderLabel = (TextView) view.findViewById(R.id.boardVariantHeaderLabel);
        View expansionsHeader = view.findViewById(R.id.expansionsHeader);
        View expansionsRow = view.findViewById(R.id.expansionsContainerRow);
        View expansionsClickable = view.findViewById(R.id.expansionsRow);

        // The expansions section and the board header text are set here in code rather than left
        // to the layout.
        expansionsHeader.setVisibility(View.VISIBLE);
        expansionsRow.setVisibility(View.VISIBLE);
        boardVariantHeaderLabel.setText(getString(R.string.boards_variants));
        // Same loading and guarding steps as the board row, ending in editExpansions.
        expansionsClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (openingExpansions) {
                    return;
                }
                openingExpansions = true;
                view.findViewById(R.id.loadingExpansions).setVisibility(View.VISIBLE);
                if (mPlay.getGameStats() != null) {
                    mPlay.getGameStats().getStatsWhenLoaded(new BGSGameStats.GameStatsCallback() {
                        @Override
                        public void gameStatsLoaded(BGSGameStats gameStats) {
                            view.findViewById(R.id.loadingExpansions).setVisibility(View.GONE);
                            editExpansions(gameStats);
                        }
                    });
                } else {
                    BGSGameStats.GameStatsCallback callback = new BGSGameStats.GameStatsCallback() {
                        @Override
                        public void gameStatsLoaded(BGSGameStats gameStats) {
                            view.findViewById(R.id.loadingExpansions).setVisibility(View.GONE);
                            editExpansions(gameStats);
                        }
                    };
                    new BGSGameStats(Game.getInstance(getActivity(), mPlay.getPlayedGame().getId()), callback);
                }
            }
        });

        final EditText commentsEditText = view.findViewById(R.id.commentsEditText);
        commentsEditText.setText(mPlay.getComments());
        // The comment is copied into the play on every focus change, not on each keystroke, so
        // text typed into the field is stored once focus moves.
        commentsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mPlay.setComments(commentsEditText.getText().toString());
            }
        });

        copyNotSetRadio = view.findViewById(R.id.radio_copy_not_set);
        myCopyRadio = view.findViewById(R.id.radio_my_copy);
        otherCopyRadio = view.findViewById(R.id.radio_other_copy);
        line1 = view.findViewById(R.id.line1);
        line2 = view.findViewById(R.id.line2);
        copyDetailRow1 = view.findViewById(R.id.copyDetailRow1);
        copyDetailRow2 = view.findViewById(R.id.copyDetailRow2);
        // One listener serves all three radio buttons. A switch can notify both the button losing
        // its check and the one gaining it, but updateCopyInfo always reads whichever button is
        // checked, so each call stores the same value.
        CompoundButton.OnCheckedChangeListener copyListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateCopyInfo();
            }
        };
        copyNotSetRadio.setOnCheckedChangeListener(copyListener);
        myCopyRadio.setOnCheckedChangeListener(copyListener);
        otherCopyRadio.setOnCheckedChangeListener(copyListener);
        // Runs after the listeners are attached, so the initial setChecked already goes through
        // updateCopyInfo.
        displayCopyInfo();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so no results are popped from an activity the fragment no longer
        // belongs to.
        mItemSelector = null;
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before the screen is left; this needs both the activity and the
        // view to be present.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the opening flags so the board and expansion rows respond to taps again after
        // returning from a selector.
        openingBoardVariants = false;
        openingExpansions = false;
        if (getActivity() == null) { return; }

        // The shared floating action button has no use on this screen and is hidden.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }
        getActivity().setTitle(getText(R.string.title_play_details));

        final View.OnClickListener addImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImageAction(v);
            }
        };

        if (getView() != null) {
            updateImageRowTexts();
            ImageView addImageImageRow = getView().findViewById(R.id.addImageImageRow);
            RecyclerView imageRecyclerView = getView().findViewById(R.id.imageRecyclerView);
            // A new adapter is bound to mPlay on each resume, and its callback keeps the empty and
            // hint texts in step when images are removed from the list.
            mImageRecyclerAdapter = new MyImageRecyclerAdapter(getActivity(),
                    new MyImageRecyclerAdapter.PlayImageRecyclerViewCallback() {
                @Override
                public void imagesUpdated() {
                    updateImageRowTexts();
                }
            }, mPlay, true);
            imageRecyclerView.setNestedScrollingEnabled(false);
            imageRecyclerView.setAdapter(mImageRecyclerAdapter);
            addImageImageRow.setOnClickListener(addImageClickListener);
            TextView boardVariantLabel = getView().findViewById(R.id.boardVariantLabel);
            setBoardVariantInLabel(boardVariantLabel);

            // Labels and tags are refreshed here because selections made in other screens have
            // changed the play by the time it resumes.
            updateExpansionsLabel(getView());
            updateTags(getView());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the "no images" text or the removal hint depending on whether the play has images.
     * INVISIBLE keeps the space of the "no images" text, while GONE removes the hint from the
     * layout.
     */
    public void updateImageRowTexts() {
        View view = getView();
        if (view == null) { return; }
        TextView noImages = view.findViewById(R.id.noImages);
        TextView howToRemoveImages = view.findViewById(R.id.howToRemoveImages);
        if (mPlay.getPlayImages().size() > 0) {
            noImages.setVisibility(View.INVISIBLE);
            howToRemoveImages.setVisibility(View.VISIBLE);
        } else {
            noImages.setVisibility(View.VISIBLE);
            howToRemoveImages.setVisibility(View.GONE);
        }
    }

}
