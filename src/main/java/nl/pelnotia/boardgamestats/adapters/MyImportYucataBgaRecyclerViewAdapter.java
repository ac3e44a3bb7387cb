/*
 * Lists imported online plays as rows showing the game name, date and time, players and a status
 * label. Tapping a row toggles it in a selection list kept apart from the items, redraws that row
 * and reports the whole selection to the fragment. Long-pressing a row opens a dialog whose button
 * copies the play's JSON to the clipboard. For the Yucata import type with an ImportYucata
 * importer, the details are loaded first and shown from the callback. setItems replaces both the
 * rows and the selection together.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.SettingsImportYucataBgaFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsImportYucataBgaFragment.ImportedOnlinePlay;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImportYucata;

import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ImportedOnlinePlay}.
 */
public class MyImportYucataBgaRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns only this value, so every row uses the same layout and ViewHolder.
     */
    private static final int TYPE_ITEM = 1;

    private final Activity mActivity;
    private final SettingsImportYucataBgaFragment fragment;
    /**
     * Short date plus short time in the default locale, applied to each play's playDateTime.
     */
    private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Membership uses contains and remove, so it follows ImportedOnlinePlay equality. The list
     * outlives rebinding, so recycled rows redraw with the right highlight.
     */
    private final List<ImportedOnlinePlay> selectedItems = new ArrayList<>();

    /**
     * The caller's list is held by reference and replaced wholesale in setItems.
     */
    private List<ImportedOnlinePlay> items;

    public MyImportYucataBgaRecyclerViewAdapter(Activity activity,
                                                SettingsImportYucataBgaFragment fragment,
                                                List<ImportedOnlinePlay> list)
    {
        this.mActivity = activity;
        this.fragment = fragment;
        this.items = list;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast works because onCreateViewHolder creates only this ViewHolder type.
        final ViewHolder viewHolder = (ViewHolder) holder;

        final ImportedOnlinePlay item = getItem(position);
        viewHolder.mItem = item;

        String title = item.gameName;
        // A null or empty game name falls back to the no_name string.
        if (title == null || title.length() == 0) {
            title = mActivity.getString(R.string.no_name);
        }
        viewHolder.mGameName.setText(title);
        viewHolder.mPlayDate.setText(dateFormatter.format(item.playDateTime));
        viewHolder.mPlayersView.setText(item.playerNames);
        viewHolder.mStatusView.setText(labelForStatus(item));

        // Both branches set the background and the icon, so a recycled row never keeps the
        // previous row's selection look.
        if (selectedItems.contains(item)) {
            viewHolder.mPlayBaseView.setBackground(new ColorDrawable(ContextCompat.getColor(mActivity, R.color.colorSelectionLightGrey)));
            viewHolder.mSelectButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selection_on));
        } else {
            viewHolder.mPlayBaseView.setBackground(new ColorDrawable(ContextCompat.getColor(mActivity, R.color.background)));
            viewHolder.mSelectButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selection_off));
        }

        viewHolder.mOverlayButton.setOnClickListener(view -> {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.add(item);
            }
            // The position is read at click time rather than captured at bind, because rows may
            // have moved since binding.
            notifyItemChanged(holder.getBindingAdapterPosition());
            // The fragment gets the adapter's own selectedItems list, which later taps keep
            // changing.
            fragment.selectionChanged(selectedItems);
        });

        viewHolder.mOverlayButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AppUtils.provideHapticFeedback(view, false);

                // Only the Yucata type with an ImportYucata importer fetches details. The dialog
                // then opens from the finished callback with that JSON.
                if (fragment.getImportType() == SettingsImportYucataBgaFragment.OnlinePlayImportType.Yucata) {
                    SettingsImportYucataBgaFragment.OnlinePlayImporter importer = fragment.getOnlineImporter();

                    if (importer instanceof ImportYucata) {
                        ((ImportYucata) importer).loadDetails(mActivity, item, new ImportYucata.LoadYucataGameDetailsSubCallback() {
                            @Override
                            public void finished(JSONObject details) {
                                displayCopyDetailsAlert(item, details);
                            }
                        });
                        // Returning true reports the long click as consumed.
                        return true;
                    }
                }

                // Every other case, such as another import type or another importer class, opens
                // the dialog with null details, so copying uses item.jsonObject.
                displayCopyDetailsAlert(item, null);
                return true;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_import_yucatabga_play, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Custom methods
     */
    
    public void setItems(List<ImportedOnlinePlay> list, List<ImportedOnlinePlay> selectedItems) {
        this.items = list;
        // The selection is refilled rather than reassigned, so the reference already given to the
        // fragment stays the one in use.
        this.selectedItems.clear();
        this.selectedItems.addAll(selectedItems);
        this.notifyDataSetChanged();
    }

    public ImportedOnlinePlay getItem(int position) {
        // The position must lie in 0 to size minus 1, otherwise List.get throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    /**
     * Display a alert dialog to present the details to the user, and provide a means
     * to copy the raw JSON details.
     */
    private void displayCopyDetailsAlert(ImportedOnlinePlay item, JSONObject details) {
        // With importerUniqueId 42, the title is "Game 42" for Yucata and "Table 42" for any other
        // type.
        final String title = (fragment.getImportType() == SettingsImportYucataBgaFragment.OnlinePlayImportType.Yucata
                ? "Game "
                : "Table ") + item.importerUniqueId;
        // A final copy lets the button listener below capture the details.
        final JSONObject copiedDetails = details;
        String message = "Game: " + item.gameName + " (" + item.importerUniqueId + ")";
        message += "\nPlayers: " + item.playerNames;

        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(mActivity.getString(R.string.copy_to_clipboard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The clip text is labelled by type, for example "BGA table: " followed by
                        // the JSON text.
                        String type = (fragment.getImportType() == SettingsImportYucataBgaFragment.OnlinePlayImportType.Yucata)
                                ? "Yucata game: "
                                : "BGA table: ";
                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(title,
                                type + (copiedDetails != null ? copiedDetails : item.jsonObject).toString());
                        clipboard.setPrimaryClip(clip);
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.alert_cancel_button), null).create().show();
    }

    /**
     * Imported and ignored join with a comma, for example "<imported>, <ignored>", and a play with
     * neither flag gets the status_new string.
     */
    private String labelForStatus(ImportedOnlinePlay item) {
        // Status
        String status = "";
        if (item.imported) {
            status = mActivity.getString(R.string.status_imported);
        }
        if (item.ignored) {
            if (status.length() > 0) {
                status += ", ";
            }
            status += mActivity.getString(R.string.status_ignored);
        }
        if (status.length() == 0) {
            status = mActivity.getString(R.string.status_new);
        }

        return status;
    }

    /**
     * Custom ViewHolder containing {@link #mView} which represents a {@link ImportedOnlinePlay}.
     * <p>
     * Includes:
     * - {@link #mGameName}
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View mPlayBaseView;
        public final View mOverlayButton;
        public final TextView mGameName;
        public final TextView mPlayDate;
        public final TextView mPlayersView;
        public final TextView mStatusView;
        public final ImageView mSelectButton;

        public ImportedOnlinePlay mItem;

        /**
         * Child views are looked up once per holder and reused across binds.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;

            mOverlayButton = view.findViewById(R.id.overlayButton);
            mPlayBaseView = view.findViewById(R.id.playBaseView);
            mGameName = view.findViewById(R.id.gameName);
            mPlayDate = view.findViewById(R.id.playDate);
            mPlayersView = view.findViewById(R.id.playersView);
            mStatusView = view.findViewById(R.id.statusView);
            mSelectButton = view.findViewById(R.id.selectButton);
        }

        @Override
        public String toString() {
            // The game name is appended to help identify the holder in logs.
            return super.toString() + " '" + mGameName.getText() + "'";
        }
    }
}
