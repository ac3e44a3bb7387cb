/*
 * Builds an image of game covers laid out as a square grid (2×2 up to 5×5), lets the user
 * rearrange it, and shares it as a PNG. `onCreate` rebuilds the mixed list of `Game` and
 * `ShareNineCustomItem` entries from arguments or saved state and picks a grid size. `onResume`
 * merges games picked in `GamesFragment` and defers the first draw until the view has been laid
 * out. `drawGrid` rebuilds every cell view from `selectedItems`, `startPosition` and
 * `rowsColumnsCount`, then hands off to `updateGrid`, which only adjusts scaling, highlight,
 * badges and fade-in on the existing cells. Tapping a cell opens a popup that edits the list or
 * the per-item scaling stored in item metadata; each edit ends in one of those two redraw paths.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.ShareNineItem;

public class ShareNineFragment extends NavFragment
{
    /**
     * Long ids in display order; -1 marks a custom item, whose object is looked up in the
     * `ARG_CUSTOM_ITEMS` map under the same position.
     */
    public final static String ARG_GAME_IDS = "gameIds";
    /**
     * Play counts aligned by index with `ARG_GAME_IDS`; entries for custom items are null.
     */
    public final static String ARG_PLAY_COUNTS = "playCounts";
    /**
     * Preformatted total play time strings, aligned by index with `ARG_GAME_IDS` like the play
     * counts.
     */
    public final static String ARG_PLAY_TIMES = "playTimes";
    /**
     * Only written by `onSaveInstanceState`: a serializable map from list position to the custom
     * item at that position.
     */
    private final static String ARG_CUSTOM_ITEMS = "customItems";
    /**
     * Read only from the arguments, never from saved state, and applied again in `onPause` to undo
     * the portrait lock set in `onResume`.
     */
    public final static String ARG_ORIGINAL_ORIENTATION = "originalOrientation";
    /**
     * Badge choice 0 to 3, matching `selectedBadge`; also used to store the current choice in
     * saved state.
     */
    public final static String ARG_DEFAULT_BADGE = "defaultBadge";
    /**
     * When true, games added later through `GamesFragment` get a play count computed from the data
     * loader.
     */
    public final static String ARG_CALCULATE_PLAY_COUNT_FOR_ADDED_GAMES = "calculatePlayCount";
    /**
     * Caller-requested grid size; `onCreate` applies it only when it is positive and smaller than
     * the size derived from the item count.
     */
    public final static String ARG_INITIAL_ROWS_COLUMNS_COUNT = "initialRowsColumnsCount";
    /**
     * Present only in saved state, so a restored fragment reopens on the same page.
     */
    private final static String ARG_START_POSITION = "startPosition";
    /**
     * Present only in saved state; when positive it overrides both the derived and the requested
     * grid size.
     */
    private final static String ARG_ROWS_COLUMNS_COUNT = "rowsColumnsCount";
    /**
     * Every cell's content in display order, mixing `Game` and `ShareNineCustomItem`; cell i of
     * the current page shows index `startPosition` + i.
     */
    private List<ShareNineItem> selectedItems = new ArrayList<>();
    /**
     * Orientation to restore when paused; 0 if the arguments lacked the key, because
     * `Bundle.getInt` defaults to 0.
     */
    private Integer savedOrientation;
    /**
     * Page-relative index of the cell whose popup is open. `updateGrid` draws it half transparent,
     * and it is null when no popup is open.
     */
    private Integer selectedGameIndex;
    /**
     * 0 no badge, 1 rank, 2 play count, 3 total time played; also picks the badge background
     * shape.
     */
    private int selectedBadge;
    /**
     * Absolute index in `selectedItems` of the first cell on the current page; it moves in steps
     * of rows × columns.
     */
    private int startPosition = 0;
    /**
     * Edge length in pixels of each square cell, recomputed in `drawGrid` from the view width.
     */
    private int itemSize;
    /**
     * Persisted choice: 0 automatic (8 minus the grid size in dp), and 1 to 5 for fixed widths of
     * 0, 1, 3, 5 and 8 dp.
     */
    private int borderIndex;
    private boolean calculatePlayCountForAddedGames;
    /**
     * Set once a draw has been scheduled after layout; reset in `onPause` so the next resume waits
     * for layout again.
     */
    private boolean firstDisplayDone;
    /**
     * Registered in `onCreate`, as AndroidX requires before the fragment starts; on a grant it
     * starts the share.
     */
    private ActivityResultLauncher<String> permissionRequester;
    /**
     * Despite its name, `drawGrid` stores pixels here: the chosen dp gap times the display
     * density.
     */
    int marginDp = 0;
    /**
     * Pixel width left for cells after page margins, gaps and one pixel of rounding slack.
     */
    private float availableWidth;
    /**
     * Scaling used by items without their own `shareScaleToFit` metadata; persisted under
     * "ShareNineDefaultToFit".
     */
    private boolean defaultToFit;
    /**
     * Pixel width of the full grid, which is also the full square height before empty rows are
     * trimmed off the shared image.
     */
    private int drawnSize;
    /**
     * Whole rows at the bottom of the current page with no item; they are drawn faded and left out
     * of the shared image.
     */
    private int emptyRowCount = 0;

    // how selected games are added
    private enum GameAddMode {
        /**
         * ADD appends at the end, INSERT places games before `editingGameIndex`, and REPLACE swaps
         * out the item at that index.
         */
        ADD, INSERT, REPLACE
    }
    /**
     * Chosen in `selectGame` and used in `onResume` when the picked games come back.
     */
    private GameAddMode gameAddMode;
    /**
     * Absolute index in `selectedItems` where returning games are inserted or replaced.
     */
    private Integer editingGameIndex;

    // data
    private HashMap<String, Integer> playCountPerGame;
    /**
     * Keyed by item uuid; only filled from the arguments, so the total-time badge option appears
     * only when the caller supplied times.
     */
    private HashMap<String, String> playTimePerGame;

    // sizes
    private int rowsColumnsCount;

    /**
     * Keeps the host activity as item selector when it implements `EditFragment.ItemSelector`, so
     * `onResume` can collect games picked in `GamesFragment`.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditFragment.ItemSelector) {
            mItemSelector = (EditFragment.ItemSelector)context;
        }
    }

    /**
     * Drops the reference so a detached fragment does not keep the activity alive.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mItemSelector = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_nine, container, false);
        // The shared floating action button belongs to the activity, so it is looked up there and
        // hidden while this screen shows.
        FloatingActionButton fab = getActivity()==null?null:getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }
        getActivity().setTitle(getString(R.string.menu_3x3_image));
        // Computed once here and captured by the badge menu listener below.
        boolean hasDeepStats = AppUtils.hasDeepStats(getActivity());

        // default: when configured, use fit as default, not fill
        defaultToFit = AppUtils.getSharedPreferenceBool(getActivity(), "ShareNineDefaultToFit", false);

        // grid buttons
        RadioButton button2grid = view.findViewById(R.id.grid2);
        RadioButton button3grid = view.findViewById(R.id.grid3);
        RadioButton button4grid = view.findViewById(R.id.grid4);
        RadioButton button5grid = view.findViewById(R.id.grid5);
        // `rowsColumnsCount` is already set by `onCreate`, so the matching radio button starts
        // checked.
        button2grid.setChecked(rowsColumnsCount == 2);
        button3grid.setChecked(rowsColumnsCount == 3);
        button4grid.setChecked(rowsColumnsCount == 4);
        button5grid.setChecked(rowsColumnsCount == 5);
        // Each grid button resets to the first page through `setRowsColumnsCount`, which redraws.
        button2grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRowsColumnsCount(2);
            }
        });
        button3grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRowsColumnsCount(3);
            }
        });
        button4grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRowsColumnsCount(4);
            }
        });
        button5grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRowsColumnsCount(5);
            }
        });

        // border width
        RadioButton buttonBorderAuto = view.findViewById(R.id.borderAuto);
        RadioButton buttonBorder0 = view.findViewById(R.id.border0);
        RadioButton buttonBorder1 = view.findViewById(R.id.border1);
        RadioButton buttonBorder3 = view.findViewById(R.id.border3);
        RadioButton buttonBorder5 = view.findViewById(R.id.border5);
        RadioButton buttonBorder8 = view.findViewById(R.id.border8);
        // Stored as an index, not a width; `drawGrid` maps it to dp.
        borderIndex = AppUtils.getSharedPreferenceInt(getActivity(), "ShareNineBorderIndex", 0);
        buttonBorderAuto.setChecked(borderIndex == 0);
        buttonBorder0.setChecked(borderIndex == 1);
        buttonBorder1.setChecked(borderIndex == 2);
        buttonBorder3.setChecked(borderIndex == 3);
        buttonBorder5.setChecked(borderIndex == 4);
        buttonBorder8.setChecked(borderIndex == 5);
        // The fixed-width labels come from one format string filled with the dp value each index
        // stands for.
        buttonBorderAuto.setText(getString(R.string.share_option_border_width_auto));
        buttonBorder0.setText(String.format(getString(R.string.share_option_border_width_x_px), 0));
        buttonBorder1.setText(String.format(getString(R.string.share_option_border_width_x_px), 1));
        buttonBorder3.setText(String.format(getString(R.string.share_option_border_width_x_px), 3));
        buttonBorder5.setText(String.format(getString(R.string.share_option_border_width_x_px), 5));
        buttonBorder8.setText(String.format(getString(R.string.share_option_border_width_x_px), 8));
        buttonBorderAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBorderIndex(0);
            }
        });
        buttonBorder0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBorderIndex(1);
            }
        });
        buttonBorder1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBorderIndex(2);
            }
        });
        buttonBorder3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBorderIndex(3);
            }
        });
        buttonBorder5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBorderIndex(4);
            }
        });
        buttonBorder8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBorderIndex(5);
            }
        });

        // scaling
        RadioButton scaleToFitButton = view.findViewById(R.id.scaleToFit);
        RadioButton scaleToFillButton = view.findViewById(R.id.scaleToFill);
        // Changing the default scaling needs only `updateGrid`, which re-reads the scale type for
        // every cell without rebuilding views.
        scaleToFitButton.setChecked(defaultToFit);
        scaleToFillButton.setChecked(!defaultToFit);
        scaleToFitButton.setOnClickListener(v -> {
            defaultToFit = true;
            AppUtils.setSharedPreferenceBool(getActivity(), "ShareNineDefaultToFit", defaultToFit);
            updateGrid(100);
        });
        scaleToFillButton.setOnClickListener(v -> {
            defaultToFit = false;
            AppUtils.setSharedPreferenceBool(getActivity(), "ShareNineDefaultToFit", defaultToFit);
            updateGrid(100);
        });

        // dropdown menu for badges
        View dropdownMenuButton = view.findViewById(R.id.badgeDropdownButton);
        TextView dropdownMenuButtonLabel = view.findViewById(R.id.badgeDropdownButtonLabel);
        // Same mapping as the badge menu ids: 0 none, 1 rank, 2 play count, anything higher total
        // time.
        dropdownMenuButtonLabel.setText(selectedBadge == 0 ? R.string.none_cap : selectedBadge == 1 ?
                R.string.rank : selectedBadge == 2 ? R.string.play_count_title : R.string.option_total_time_played);
        dropdownMenuButton.setOnClickListener(v -> {
            // Menu item ids equal the badge values, so the click listener can store the item id as
            // `selectedBadge` directly.
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.getMenu().add(0, 0, 0, getString(R.string.none_cap));
            popupMenu.getMenu().add(0, 1, 1, getString(R.string.rank));
            popupMenu.getMenu().add(0, 2, 2, getString(R.string.play_count_title));
            // The total-time option exists only when deep stats are on and play times were passed
            // in.
            if (hasDeepStats && playTimePerGame.size() > 0) {
                popupMenu.getMenu().add(0, 3, 3, getString(R.string.option_total_time_played));
            }
            // Items are checked by position. With only three entries a stored badge of 3 has no
            // item, so nothing is shown checked.
            if (selectedBadge < popupMenu.getMenu().size()) {
                popupMenu.getMenu().getItem(selectedBadge).setChecked(true);
            }
            // One exclusive checkable group gives radio-style behaviour.
            popupMenu.getMenu().setGroupCheckable(0, true, true);
            popupMenu.setOnMenuItemClickListener(item -> {
                int selected = item.getItemId();
                // Badge changes only alter cell text and background, so the lighter `updateGrid`
                // is enough.
                selectedBadge = selected;
                dropdownMenuButtonLabel.setText(selectedBadge == 0 ? R.string.none_cap : selectedBadge == 1 ?
                        R.string.rank : selectedBadge == 2 ? R.string.play_count_title : R.string.option_total_time_played);
                updateGrid(100);
                return true;
            });
            popupMenu.show();
        });

        // copy
        Button copyDescriptionButton = view.findViewById(R.id.copyDescriptionButton);
        // Copies a text form of the current page only, not the whole list.
        copyDescriptionButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // For example, a 3×3 grid with the rank badge and two games gives "BG Stats 3 x
                // 3.", "Rank:", "1: A;", "2: B." on separate lines.
                StringBuilder description = new StringBuilder("BG Stats " + rowsColumnsCount + " x " + rowsColumnsCount + ".");
                if (selectedBadge > 0) {
                    description.append("\n");
                    description.append(getString(selectedBadge == 1 ? R.string.rank : selectedBadge == 2 ?
                            R.string.play_count_title : R.string.option_total_time_played));
                    description.append(":");
                }
                // Walks the cells of the current page and stops at the first index past the list.
                for (int i = 0; i < rowsColumnsCount*rowsColumnsCount; i++) {
                    int item = startPosition + i;
                    if (item >= selectedItems.size()) {
                        break;
                    }
                    ShareNineItem game = selectedItems.get(item);
                    description.append("\n");
                    // Badge prefixes are only written for games; custom items are listed by name
                    // alone.
                    if (selectedBadge > 0 && game instanceof Game) {
                        description.append(getBadge(item));
                        description.append(": ");
                    }
                    description.append(AppUtils.removeEmojisFromString(game.getName()).trim());
                    // Every entry but the last gets ";". The last is the final cell of the page or
                    // the final item of the list, whichever comes first, and gets ".".
                    if (i + 1 < rowsColumnsCount*rowsColumnsCount && item + 1 < selectedItems.size()) {
                        description.append(";");
                    } else {
                        description.append(".");
                    }
                }
                // The screen title doubles as the clip label.
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.menu_3x3_image), description.toString()));
                Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton prevButton = view.findViewById(R.id.prevButton);
        ImageButton nextButton = view.findViewById(R.id.nextButton);
        // Steps back one page and clamps at 0, so a page that started mid-way still goes to the
        // start.
        prevButton.setOnClickListener(v -> {
            startPosition -= rowsColumnsCount * rowsColumnsCount;
            if (startPosition < 0) {
                startPosition = 0;
            }
            drawGrid();
        });
        // Not clamped here; `drawGrid` disables this button once the page reaches the end of the
        // list.
        nextButton.setOnClickListener(v -> {
            startPosition += rowsColumnsCount * rowsColumnsCount;
            drawGrid();
        });

        return view;
    }

    /**
     * Set the border width and redraw
     */
    private void setBorderIndex(int index) {
        // The choice is persisted before redrawing because a changed gap width changes `itemSize`
        // and every cell's layout.
        borderIndex = index;
        AppUtils.setSharedPreferenceInt(getActivity(), "ShareNineBorderIndex", borderIndex);
        drawGrid();
    }

    /**
     * Set the number of rows and columns
     */
    private void setRowsColumnsCount(int count) {
        // A new size invalidates both the page offset and any highlighted page-relative index, so
        // both are reset before the full redraw.
        selectedGameIndex = null;
        rowsColumnsCount = count;
        startPosition = 0;
        drawGrid();
    }

    /**
     * Badge text for the item at the given position
     */
    private String getBadge(int item) {

        // rank
        if (selectedBadge == 1) {
            // Rank skips custom items before `item`, so games are numbered 1, 2, 3 even with text
            // or image cells between them.
            int customItems = 0;
            for (int i = 0; i < Math.min(selectedItems.size(), item); i++) {
                ShareNineItem subItem = selectedItems.get(i);
                if (subItem instanceof ShareNineCustomItem) {
                    customItems += 1;
                }
            }
            // Example: items [Game, Custom, Game] and item 2 find one custom item before it,
            // giving rank "2".
            return "" + (item - customItems + 1);
        }

        // other badges only for existing games
        String uuid = null;
        // `item` can point past the list for empty cells, in which case no uuid is read.
        if (item < selectedItems.size()) {
            uuid = selectedItems.get(item).getUuid();
        }

        // play count
        if (selectedBadge == 2 && uuid != null && playCountPerGame.get(uuid) != null) {
            // Missing map entries fall through to the empty string, which callers treat as "no
            // badge".
            return String.valueOf(playCountPerGame.get(uuid));
        }

        // total time
        if (selectedBadge == 3 && uuid != null && playTimePerGame.get(uuid) != null) {
            return playTimePerGame.get(uuid);
        }

        // An empty result hides the badge view in both `drawGrid` and `updateGrid`.
        return "";
    }

    /**
     * Random RGB with a low alpha: 100 of 255 in dark mode and 30 in light mode, so labels stay
     * readable on the tint.
     */
    private int randomColor() {
        boolean isDarkMode = AppUtils.inDarkMode(getActivity());
        Random rnd = new Random();
        return Color.argb(isDarkMode ? 100 : 30, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    /**
     * Only custom items carry a color of their own. `updateGrid` redraws their label on the new
     * color without rebuilding the grid.
     */
    private void randomizeColor(ShareNineItem item) {
        if (item instanceof ShareNineCustomItem) {
            ((ShareNineCustomItem)item).setColor(randomColor());
            updateGrid(100);
        }
    }

    /**
     * With a null item the dialog creates a new text item at `index`; with a custom item it
     * renames that item in place.
     */
    private void setLabel(int index, ShareNineItem item) {
        LinearLayout layout = new LinearLayout(getActivity());

        EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Margins are 20 dp by 3 dp, converted with the system display density.
        int horizontalPx = (int)(20 * Resources.getSystem().getDisplayMetrics().density);
        int verticalPx = (int)(3 * Resources.getSystem().getDisplayMetrics().density);
        params.setMargins(horizontalPx,verticalPx,horizontalPx,verticalPx);
        input.setLayoutParams(params);

        layout.addView(input);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // New items are prefilled with a default label and `setSelectAllOnFocus` selects it, so
        // typing replaces it at once.
        input.setText(item==null ? getString(R.string.custom_item) : item.getName());
        input.setMaxLines(1);
        input.setSingleLine();
        input.setSelectAllOnFocus(true);

        // Cancel leaves the list unchanged; only the positive button edits or inserts.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_set_label)
                .setView(layout)
                .setPositiveButton(R.string.alert_set_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Renaming only needs `updateGrid`, which redraws custom labels, while an
                        // insertion shifts cells and goes through `drawGrid`.
                        if (item instanceof ShareNineCustomItem) {
                            ((ShareNineCustomItem)item).setName(input.getText().toString());
                            updateGrid(100);
                        } else {
                            addCustomItem(index, input.getText().toString(), null);
                        }
                    }
                })
                .setNegativeButton(R.string.alert_cancel_button, null).create().show();

        // `requestFocus` below triggers this listener. The soft keyboard is shown 150 ms later,
        // once the dialog is on screen.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // delay the keyboard until the dialog is shown
                v.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }, 150);
            }
        });
        input.requestFocus();
    }

    /**
     * Only works when hosted by `MainActivity`, which runs the image picker and reports back
     * through the callback.
     */
    private void chooseImage(int index, ShareNineItem item) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openImageIntent(new MainActivity.ImageIntentCallback() {
                @Override
                public void errorOccurred(String errorMessage) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert_title_error_adding_image))
                            .setMessage(String.format(getString(R.string.alert_text_error_adding_image_message), errorMessage))
                            .setPositiveButton(R.string.alert_cancel_button, null).create();
                    alertDialog.show();
                }

                @Override
                public void imageSelectionCompleted(Uri imageUri, boolean fromDocumentPicker) {
                    try {
                        // The result is moved to the main looper because it changes
                        // `selectedItems` and views.
                        new Handler(getActivity().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (item instanceof ShareNineCustomItem) {
                                    ((ShareNineCustomItem)item).setImageUri(imageUri);
                                    drawGrid();
                                } else {
                                    addCustomItem(index, "", imageUri);
                                }
                            }
                        });
                    } catch (Exception exception) {
                        // Any exception while posting is shown with the same error dialog as
                        // picker errors.
                        errorOccurred(exception.getMessage());
                    }
                }

                @Override
                public void imagesSelectionCompleted(List<Uri> imageUri) {
                }

                @Override
                public void missingPermissions() {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert_title_not_enough_permissions))
                            .setMessage(getString(R.string.alert_text_not_enough_permissions_add_image))
                            .setPositiveButton(R.string.alert_cancel_button, null).create();
                    alertDialog.show();
                }

                // After the user grants the permission the whole flow starts again with the same
                // target.
                @Override
                public void permissionGranted() {
                    chooseImage(index, item);
                }
            }, false, false, true, 0);
        }
    }

    /**
     * A fresh random uuid keeps each custom item distinct in the uuid-keyed maps and in `getBadge`
     * lookups.
     */
    private void addCustomItem(int index, String label, Uri imageUri) {
        ShareNineCustomItem customItem = new ShareNineCustomItem();
        customItem.setUuid(UUID.randomUUID().toString());
        customItem.setName(label);
        customItem.setColor(randomColor());
        customItem.setImageUri(imageUri);
        // An index at or past the end, as from an empty cell, appends; otherwise the item is
        // inserted and later items move one place right.
        if (index >= selectedItems.size()) {
            selectedItems.add(customItem);
        } else {
            selectedItems.add(index, customItem);
        }
        drawGrid();
    }

    /**
     * The index is absolute in `selectedItems`; later items move up, and the full redraw refills
     * the page.
     */
    private void removeItem(int index) {
        selectedItems.remove(index);
        drawGrid();
    }

    /**
     * The choice is only recorded here; the picked games are applied in `onResume` when this
     * fragment shows again.
     */
    private void selectGame(int index, boolean insert, boolean multiple) {
        editingGameIndex = index;
        // An index past the list always adds, whatever `insert` says; inside the list `insert`
        // chooses between inserting and replacing.
        gameAddMode = index >= selectedItems.size() ? ShareNineFragment.GameAddMode.ADD : insert ? ShareNineFragment.GameAddMode.INSERT : ShareNineFragment.GameAddMode.REPLACE;
        // `multiple` lets the game list accept several games, used for insert or add; replace
        // passes false.
        pushViewController(GamesFragment.newInstance(new GamesFragment(), null, multiple, null), true, true, false, null, false);
    }

    /**
     * Apply scroll
     */
    private void setScroll(ImageView imgV, boolean scaleToFit, Integer scrollPosition) {
        // Scroll is reset for fit mode, for images not loaded yet, and for centred fill (null or
        // 0), since both modes already centre the image.
        if (imgV.getDrawable() == null || scaleToFit || scrollPosition == null || scrollPosition == 0) {
            imgV.setScrollX(0);
            imgV.setScrollY(0);
            return;
        }

        // Images within 2 px of square are treated as square, so no scroll is applied to them.
        Bitmap bitmap = ((BitmapDrawable) imgV.getDrawable()).getBitmap();
        float ratio = (float)bitmap.getWidth() / bitmap.getHeight();
        if (Math.abs(bitmap.getWidth() - bitmap.getHeight()) < 3) {
            ratio = 1;
        }

        // The offset is half the overhang of a centre-cropped image. A 1.5 wide image in a 300 px
        // cell scales to 450 px, so (450 − 300) / 2 = 75 px.
        int offset = (int)((itemSize / (ratio > 1 ? (1 / ratio) : ratio) - itemSize) / 2);
        if (ratio > 1)  {
            // Scroll position −1 or 1 shifts by the full offset, showing the left or right edge;
            // for tall images the next branch does the same for top or bottom.
            imgV.setScrollX(scrollPosition * offset);
        } else if (ratio < 1)  {
            imgV.setScrollY(scrollPosition * offset);
        }
    }

    /**
     * onClick for the images in the grid
     */
    private void subViewTapped(int index, ShareNineItem item, float ratio) {
        // `index` is the cell position on the page; `ratio` is the image's width over height,
        // measured by the caller when the cell is tapped.
        if (getView() == null) {
            return;
        }
        FlexboxLayout gridLayout = getView().findViewById(R.id.imageView);

        // highlight
        selectedGameIndex = index;

        // Converts the cell position to the absolute list index that every edit action uses.
        int fullIndex = startPosition + index;

        // Redraws right away so the tapped cell shows as highlighted while the popup is open.
        updateGrid(100);

        // Anchors the popup on the tapped cell, falling back to the whole grid if that child is
        // missing.
        View subView = index < gridLayout.getChildCount() ? gridLayout.getChildAt(index) : gridLayout;
        android.widget.PopupMenu popup = new android.widget.PopupMenu(getActivity(), subView);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.share_nine_popup, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        menu.setGroupCheckable(1, true, true);

        // Per-item overrides live in the item's metadata under "shareScaleToFit" and
        // "shareScrollPosition"; both stay null when unset.
        Boolean scaleToFit = item==null ? null : (Boolean) AppUtils.valueForKeyInMetaData("shareScaleToFit", item.getMetaData());
        Integer scrollPosition = item==null ? null : (Integer) AppUtils.valueForKeyInMetaData("shareScrollPosition", item.getMetaData());

        // A tapped empty cell makes the three insert entries read "add" instead.
        boolean isInsert = selectedItems.size()>fullIndex;
        menu.findItem(R.id.action_insert_game).setTitle(isInsert ? R.string.button_insert_game : R.string.button_add_game);
        menu.findItem(R.id.action_insert_text).setTitle(isInsert ? R.string.button_insert_text : R.string.button_add_text);
        menu.findItem(R.id.action_insert_image).setTitle(isInsert ? R.string.button_insert_image : R.string.button_add_image);

        // Occupied cell: editing entries depend on the item type. Custom text items can be
        // relabelled and recoloured, custom image items can have the image swapped, and only games
        // offer replace.
        if (selectedItems.size()>fullIndex) {
            if (item instanceof ShareNineCustomItem) {
                menu.findItem(R.id.action_replace).setVisible(false);
                if (((ShareNineCustomItem)item).getImageUri() == null) {
                    menu.findItem(R.id.action_custom_set_image).setVisible(false);
                } else {
                    menu.findItem(R.id.action_custom_set_label).setVisible(false);
                    menu.findItem(R.id.action_custom_randomize_color).setVisible(false);
                }
            } else {
                menu.findItem(R.id.action_custom_set_label).setVisible(false);
                menu.findItem(R.id.action_custom_randomize_color).setVisible(false);
                menu.findItem(R.id.action_custom_set_image).setVisible(false);
            }
            MenuItem scaleToFill = menu.findItem(R.id.action_scale_to_fill);
            MenuItem scaleToFillStart = menu.findItem(R.id.action_scale_to_fill_start);
            MenuItem scaleToFillEnd = menu.findItem(R.id.action_scale_to_fill_end);

            // Ticks the entry matching the stored metadata: no override is "default", and fill
            // with scroll −1, 0 or 1 is start, centre or end.
            if (scaleToFit == null) {
                menu.findItem(R.id.action_default).setChecked(true);
            } else if (scaleToFit) {
                menu.findItem(R.id.action_scale_to_fit).setChecked(true);
            } else {
                if (scrollPosition == null || scrollPosition == 0) {
                    scaleToFill.setChecked(true);
                } else if (scrollPosition == -1) {
                    scaleToFillStart.setChecked(true);
                } else if (scrollPosition == 1) {
                    scaleToFillEnd.setChecked(true);
                }
            }
            // For square images every scaling choice looks the same, so the whole scaling section
            // is hidden.
            if (ratio == 1) {
                menu.findItem(R.id.action_default).setVisible(false);
                menu.findItem(R.id.action_scale_to_fit).setVisible(false);
                scaleToFill.setVisible(false);
                scaleToFillStart.setVisible(false);
                scaleToFillEnd.setVisible(false);
            } else if (ratio > 1) {
                scaleToFill.setTitle(getString(R.string.share_button_scale_to_fill) + " \u2013 " + getString(R.string.scale_fill_center));
                scaleToFillStart.setTitle(getString(R.string.share_button_scale_to_fill) + " \u2013 " + getString(R.string.scale_fill_left));
                scaleToFillEnd.setTitle(getString(R.string.share_button_scale_to_fill) + " \u2013 " + getString(R.string.scale_fill_right));
            } else {
                scaleToFill.setTitle(getString(R.string.share_button_scale_to_fill) + " \u2013 " + getString(R.string.scale_fill_center));
                scaleToFillStart.setTitle(getString(R.string.share_button_scale_to_fill) + " \u2013 " + getString(R.string.scale_fill_top));
                scaleToFillEnd.setTitle(getString(R.string.share_button_scale_to_fill) + " \u2013 " + getString(R.string.scale_fill_bottom));
            }
        } else {
            // Empty cell: only the insert or add entries stay visible.
            menu.findItem(R.id.action_remove).setVisible(false);
            menu.findItem(R.id.action_replace).setVisible(false);
            menu.findItem(R.id.action_custom_set_label).setVisible(false);
            menu.findItem(R.id.action_custom_randomize_color).setVisible(false);
            menu.findItem(R.id.action_custom_set_image).setVisible(false);
            menu.findItem(R.id.action_default).setVisible(false);
            menu.findItem(R.id.action_scale_to_fit).setVisible(false);
            menu.findItem(R.id.action_scale_to_fill).setVisible(false);
            menu.findItem(R.id.action_scale_to_fill_start).setVisible(false);
            menu.findItem(R.id.action_scale_to_fill_end).setVisible(false);
            menu.findItem(R.id.action_custom_randomize_color).setVisible(false);
            menu.findItem(R.id.action_custom_set_label).setVisible(false);
        }
        // Edit actions all use the absolute `fullIndex`; scaling actions go to the last branch and
        // need an item.
        popup.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_remove) {
                removeItem(fullIndex);
            } else if (menuItem.getItemId() == R.id.action_replace) {
                selectGame(fullIndex, false, false);
            } else if (menuItem.getItemId() == R.id.action_insert_game) {
                selectGame(fullIndex, isInsert, true);
            } else if (menuItem.getItemId() == R.id.action_insert_text) {
                setLabel(fullIndex, null);
            } else if (menuItem.getItemId() == R.id.action_insert_image) {
                chooseImage(fullIndex, null);
            } else if (menuItem.getItemId() == R.id.action_custom_randomize_color) {
                randomizeColor(item);
            } else if (menuItem.getItemId() == R.id.action_custom_set_label) {
                setLabel(fullIndex, item);
            } else if (menuItem.getItemId() == R.id.action_custom_set_image) {
                chooseImage(fullIndex, item);
            } else if (item != null) {
                // scaling
                Integer newScrollPosition = null;
                Boolean newScaleToFit = null;
                // Default clears both keys; fit stores true with no scroll; the fill entries store
                // false with scroll 0, −1 or 1.
                if (menuItem.getItemId() == R.id.action_default) {
                    newScrollPosition = null;
                } else if (menuItem.getItemId() == R.id.action_scale_to_fit) {
                    newScrollPosition = null;
                    newScaleToFit = true;
                } else {
                    newScaleToFit = false;
                    if (menuItem.getItemId() == R.id.action_scale_to_fill) {
                        newScrollPosition = 0;
                    } else if (menuItem.getItemId() == R.id.action_scale_to_fill_start) {
                        newScrollPosition = -1;
                    } else if (menuItem.getItemId() == R.id.action_scale_to_fill_end) {
                        newScrollPosition = 1;
                    }
                }
                // Writing null removes the override, so the item falls back to `defaultToFit`
                // again.
                item.setMetaData(AppUtils.setValueForKeyInMetaData("shareScaleToFit", newScaleToFit, item.getMetaData()));
                item.setMetaData(AppUtils.setValueForKeyInMetaData("shareScrollPosition", newScrollPosition, item.getMetaData()));
                // Game overrides are written to the database so they persist; custom items keep
                // theirs only in the list and in saved instance state.
                if (item instanceof Game) {
                    ((Game) item).saveToDatabase(getActivity());
                }
                updateGrid(100);
            }
            return true;
        });
        // Closing the popup, whether or not an entry was chosen, clears the highlight and restores
        // full opacity.
        popup.setOnDismissListener(dismissedPopup -> {
            selectedGameIndex = null;
            updateGrid(100);
        });
        popup.show();
    }

    /**
     * Draw the grid
     */
    private void drawGrid() {
        // Rebuilds every cell of the current page from scratch. It is called after the list, page,
        // size or border change, and needs a laid-out view because it reads the view width.
        if (getView() == null || getActivity() == null) {
            return;
        }

        // Prev and next buttons
        ImageButton prevButton = getView().findViewById(R.id.prevButton);
        ImageButton nextButton = getView().findViewById(R.id.nextButton);
        // Previous is active on any page but the first; next only while items remain beyond this
        // page.
        if (startPosition > 0) {
            prevButton.setEnabled(true);
            prevButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_prev_green));
        } else {
            prevButton.setEnabled(false);
            prevButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_prev_disabled));
        }
        if (startPosition + rowsColumnsCount*rowsColumnsCount < selectedItems.size()) {
            nextButton.setEnabled(true);
            nextButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_next_green));
        } else {
            nextButton.setEnabled(false);
            nextButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_next_disabled));
        }

        FlexboxLayout gridLayout = getView().findViewById(R.id.imageView);
        // Old cells are dropped; each rebuild creates exactly rows × columns cells, empty ones
        // included.
        gridLayout.removeAllViews();
        gridLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.shareNineBackground));
        gridLayout.setClipToOutline(true);

        // border width between the images
        float marginDpDefault = 8 - rowsColumnsCount;
        // Local gap in dp, shadowing the field that keeps the pixel value.
        float marginDp;
        if (borderIndex == 1) {
            marginDp = 0;
        } else if (borderIndex == 2) {
            marginDp = 1;
        } else if (borderIndex == 3) {
            marginDp = 3;
        } else if (borderIndex == 4) {
            marginDp = 5;
        } else if (borderIndex == 5) {
            marginDp = 8;
        } else {
            marginDp = marginDpDefault;
        }

        float scale = getActivity().getResources().getDisplayMetrics().density;
        // The pixel gap is stored in the field because `updateGrid` and `startShareImage` also use
        // it.
        this.marginDp = (int) (marginDp * scale);

        float sharePageMargin = getResources().getDimension(R.dimen.shareNineMargin);
        // Example: width 1080 px, page margin 48 px, 3 columns and 15 px gaps give 1080 − 96 − 1 −
        // 30 = 953 px, so `itemSize` is 317.
        availableWidth = (getView().getWidth() - 2*sharePageMargin - 1 - (rowsColumnsCount - 1)*this.marginDp); // -1 is rounding safety
        itemSize = (int)(availableWidth / rowsColumnsCount);
        // Falls back to 10 px if the view has no width yet, so bitmaps and layout params stay
        // positive.
        itemSize = itemSize>0 ? itemSize : 10;

        int endPosition = Math.min(startPosition+rowsColumnsCount*rowsColumnsCount, selectedItems.size());
        // Counts whole empty rows. A 3×3 page holding 4 items leaves 5 empty cells, and 5 / 3 = 1
        // empty row.
        emptyRowCount = Math.max(0, (rowsColumnsCount*rowsColumnsCount - (endPosition - startPosition))/rowsColumnsCount);

        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.gameGroupBackgroundColor);
        int backgroundColorTransparant = ContextCompat.getColor(getActivity(), R.color.gameGroupBackgroundColorTrans);
        for (int i=0;i<rowsColumnsCount*rowsColumnsCount;i++){

            int item = startPosition+i;

            // image on top of badge REMARK must match the one used below
            RelativeLayout subLayout = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ImageView subView = new ImageView(getActivity());
            // Cells in the empty rows get the transparent background so the missing part of the
            // grid looks faded.
            subView.setBackgroundColor(i/rowsColumnsCount >= (rowsColumnsCount-emptyRowCount) ? backgroundColorTransparant : backgroundColor);
            ShareNineItem game = selectedItems.size()>item ? selectedItems.get(item) : null;
            Boolean scaleToFit = game==null ? null : (Boolean) AppUtils.valueForKeyInMetaData("shareScaleToFit", game.getMetaData());
            Integer scrollPosition = game==null ? null : (Integer) AppUtils.valueForKeyInMetaData("shareScrollPosition", game.getMetaData());
            String name = game==null ? "" : game.getName();
            // The item's own override wins over the screen-wide default.
            boolean scaleToFitUse = scaleToFit == null ? defaultToFit : scaleToFit;
            subView.setScaleType(scaleToFitUse ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            subView.setAlpha(0f); // faded in by updateGrid

            // set width - layout
            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
            params.setHeight(itemSize);
            params.setWidth(itemSize);
            // The last column gets no right margin and the last row no bottom margin, so gaps
            // appear only between cells.
            params.setMargins(0, 0,
                    i % rowsColumnsCount == rowsColumnsCount - 1 ? 0 : this.marginDp,
                    i / rowsColumnsCount == rowsColumnsCount - 1 ? 0 : this.marginDp);
            subLayout.addView(subView, rParams);

            // badge REMARK must match the one used above
            int badgePadding = (int) (Math.max(2, itemSize / 7 / 4f));
            // The badge sits at the bottom start corner of the cell, over the image.
            rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            rParams.setMargins(badgePadding + 1, badgePadding, badgePadding + 1, badgePadding);
            // text
            TextView textView = new TextView(getActivity());
            // Text size tracks the cell size in dp. A 317 px cell at density 3 gives 317 / 3 / 10
            // + 3, so 13 sp after truncation.
            int textSize = (int) ((itemSize / scale)/10) + 3; // add a correction
            textView.setTextSize(textSize);
            textView.setText(getBadge(item));
            textView.setTextColor(Color.WHITE);
            // Rank and no badge use a square background, play count a round one, and total time a
            // rounded one.
            textView.setBackgroundResource(selectedBadge < 2 ? R.drawable.share_nine_badge_bg_square : selectedBadge == 2 ? R.drawable.share_nine_badge_bg_round : R.drawable.share_nine_badge_bg_rounded);
            int paddingHorizDp = (int) ((itemSize / scale)/16 + 1);
            int paddingHoriz = (int) (paddingHorizDp * scale);
            int paddingVert = (int) (2 * scale);
            textView.setPadding(paddingHoriz, paddingVert, paddingHoriz, paddingVert);
            // Badges are hidden on custom items, on empty cells, when no badge is selected, and
            // when the text is empty.
            textView.setVisibility(game instanceof ShareNineCustomItem || textView.getText().length() == 0 || selectedBadge==0 || game==null ? View.GONE : View.VISIBLE);

            // width
            double padding = paddingHorizDp * 2 + textView.getTextSize() * 0.25;
            // Minimum width is the horizontal padding plus a quarter of the text size, so short
            // badges such as "1" keep a fixed shape.
            textView.setMinWidth((int)(padding * scale));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            subLayout.addView(textView, rParams);

            // add to layout
            gridLayout.addView(subLayout, params);

            // Copies into finals for the click listener, which runs after this loop has moved on.
            final int index = i;
            final int cellBackgroundColor = backgroundColor;
            subView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view){
                    // get ratio
                    float ratio = 1;
                    // The ratio is measured when tapped, since game images load asynchronously and
                    // may not be present while the cell is built.
                    Drawable drawable = subView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = ((BitmapDrawable) subView.getDrawable()).getBitmap();
                        if (bitmap != null) {
                            ratio = (float) bitmap.getWidth() / bitmap.getHeight();
                            // Within 2 px counts as square, the same rule as in `setScroll`, so
                            // the popup hides scaling options for such images.
                            if (Math.abs(bitmap.getWidth() - bitmap.getHeight()) < 3) {
                                ratio = 1;
                            }
                        }
                    }
                    subViewTapped(index, game, ratio);
                }
            });

            // load the game image, the custom image or draw the label
            if (game instanceof Game) {
                // Game images load asynchronously. The callback fills the cell with the image's
                // average color and applies the stored scroll.
                AppUtils.getBgsImagesHandler(getActivity()).displayImageForGame((Game)game, subView, null, 500, new BGSImagesHandler.ImagesHandlerCallbackHandler() {
                    @Override
                    public void callback(boolean success, boolean isPlaceholder) {
                        if (success) {
                            if (!isPlaceholder) {
                                Bitmap bitmap = ((BitmapDrawable) subView.getDrawable()).getBitmap();
                                subView.setBackgroundColor(AppUtils.getAverageColor(bitmap, cellBackgroundColor, 255));
                                setScroll(subView, scaleToFitUse, scrollPosition);
                            } else {
                                // When only a placeholder was found, the game's name is drawn over
                                // a random tint instead.
                                addLabel(subView, randomColor(), name, false);
                            }
                        }
                    }
                }, true, R.drawable.gamebox_loading);
            } else if (game instanceof ShareNineCustomItem) {
                boolean didUseImage = false;
                Uri imageUri = ((ShareNineCustomItem)game).getImageUri();
                if (imageUri != null) {
                    try {
                        // Custom images are read from the content resolver on this thread, then
                        // scaled to the screen and rotated from their orientation data.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), ((ShareNineCustomItem) game).getImageUri());
                        if (bitmap != null) {
                            Bitmap scaledBitmap = AppUtils.scaleToScreen(getActivity(), bitmap);
                            Bitmap rotatedBitmap = ImageLoader.rotateImageIfRequired(getActivity(), scaledBitmap, imageUri);
                            if (rotatedBitmap != null) {
                                didUseImage = true;
                                subView.setImageBitmap(rotatedBitmap);
                                subView.setBackgroundColor(AppUtils.getAverageColor(rotatedBitmap, cellBackgroundColor, 255));
                                setScroll(subView, scaleToFitUse, scrollPosition);
                            } else {
                                ((ShareNineCustomItem) game).setName(getString(R.string.alert_title_error_adding_image));
                            }
                        } else {
                            ((ShareNineCustomItem) game).setName(getString(R.string.alert_title_error_adding_image));
                        }
                    } catch (Exception exception) {
                        ((ShareNineCustomItem)game).setName(getString(R.string.alert_title_error_adding_image));
                    }
                }
                // If the image could not be used, the item's name has already been set to the
                // error title, so that title is drawn as its label.
                if (!didUseImage) {
                    subView.setBackgroundColor(((ShareNineCustomItem)game).getColor());
                    addLabel(subView, ((ShareNineCustomItem)game).getColor(), game.getName(), true);
                }
            }
        }

        // Example: 3 cells of 317 px plus 2 gaps of 15 px give a 981 px grid width.
        drawnSize = rowsColumnsCount * itemSize + (rowsColumnsCount - 1) * this.marginDp;

        // updated all
        updateGrid(300);
    }

    /**
     * Update grid (scaling, alpha...)
     */
    private void updateGrid(int animationMilliseconds) {
        // Refreshes existing cells without rebuilding them. It assumes the child order `drawGrid`
        // produced: one `RelativeLayout` per cell holding an image view and a badge text view.
        if (getView() == null) {
            return;
        }

        FlexboxLayout gridLayout = getView().findViewById(R.id.imageView);
        // Cell i maps to item `startPosition` + i, the same mapping `drawGrid` used.
        for (int i=0;i<gridLayout.getChildCount();i++){

            ImageView subView = null;
            TextView textView = null;
            View view = gridLayout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                for (int childIndex=0;childIndex<((RelativeLayout)view).getChildCount();childIndex++){
                    View child = ((RelativeLayout)view).getChildAt(childIndex);
                    if (child instanceof ImageView) {
                        subView = (ImageView)child;
                    }
                    if (child instanceof TextView) {
                        textView = (TextView)child;
                    }
                }
            }

            int item = startPosition+i;
            ShareNineItem game = selectedItems.size()>item ? selectedItems.get(item) : null;

            if (subView != null) {
                Boolean scaleToFit = game==null ? null : (Boolean) AppUtils.valueForKeyInMetaData("shareScaleToFit", game.getMetaData());
                Integer scrollPosition = game==null ? null : (Integer) AppUtils.valueForKeyInMetaData("shareScrollPosition", game.getMetaData());
                boolean scaleToFitUse = scaleToFit == null ? defaultToFit : scaleToFit;
                subView.setScaleType(scaleToFitUse ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                // Re-applied on every update so a changed override or default takes effect at
                // once.
                setScroll(subView, scaleToFitUse, scrollPosition);

                // highlight
                boolean highlighted = selectedGameIndex!=null && i == selectedGameIndex;
                // Animates only the highlighted cell and cells not yet fully visible, such as the
                // new cells `drawGrid` created at alpha 0.
                if (highlighted || subView.getAlpha() < 1f) {
                    ImageView finalSubView = subView;
                    Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // Alpha runs from 0.5 to 1 for normal cells; the highlighted cell
                            // stays at 0.5 for the whole animation.
                            finalSubView.setAlpha(0.5f + (highlighted ? 0.0f : 0.5f) * interpolatedTime);
                        }
                    };
                    animation.setDuration(animationMilliseconds);
                    subView.startAnimation(animation);
                }

                // Text-only custom items are redrawn each time, so renames and new colors show
                // without a full rebuild.
                if (game instanceof ShareNineCustomItem && ((ShareNineCustomItem)game).getImageUri()==null) {
                    subView.setBackgroundColor(((ShareNineCustomItem)game).getColor());
                    addLabel(subView, ((ShareNineCustomItem)game).getColor(), game.getName(), true);
                }
            }

            if (textView != null) {
                textView.setText(getBadge(item));
                textView.setBackgroundResource(selectedBadge < 2 ? R.drawable.share_nine_badge_bg_square : selectedBadge == 2 ? R.drawable.share_nine_badge_bg_round : R.drawable.share_nine_badge_bg_rounded);
                // Same hiding rules as in `drawGrid`, with an index past the list standing for an
                // empty cell.
                textView.setVisibility(game instanceof ShareNineCustomItem || textView.getText().length() == 0 || selectedBadge==0 || item >= selectedItems.size() ? View.GONE : View.VISIBLE);
            }
        }

        // Posted with a 10 ms delay, and read back through `getView`, because the badge image's
        // own width and height are needed for its aspect ratio.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                View badgeImage = getView().findViewById(R.id.shareNineBadgeImage);
                float ratio = (float)badgeImage.getWidth() / badgeImage.getHeight();

                float scale = Resources.getSystem().getDisplayMetrics().density;
                // The badge image height is three quarters of a cell or a fifth of the available
                // width minus 4 dp, whichever is larger.
                float height = Math.max(((float)itemSize / 4) * 3, availableWidth / 5 - 4 * scale);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(ratio * height), (int)height);
                layoutParams.addRule(RelativeLayout.ALIGN_END, R.id.gridContainer);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.gridContainer);
                // Lifting it by the empty rows keeps it on the bottom row that actually holds
                // items.
                layoutParams.bottomMargin = (int)(emptyRowCount * (itemSize + marginDp) + 3*scale);
                layoutParams.rightMargin = (int)(2*scale);
                badgeImage.setLayoutParams(layoutParams);
            }
        }, 10);
    }

    /**
     * Draws centred text onto a new square bitmap the size of one cell and sets it as the cell's
     * image. Text items use a larger medium font and wrap; placeholder labels stay on one line.
     */
    private void addLabel(ImageView subView, int backgroundColor, String nameInput, boolean fillBackground) {
        boolean isDarkMode = AppUtils.inDarkMode(getActivity());

        subView.setBackgroundColor(backgroundColor);
        // A new bitmap per call, so `itemSize` must already be set by `drawGrid`.
        Bitmap bitmap = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(isDarkMode ? Color.WHITE : Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        if (fillBackground) {
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        // Text is a seventh of the cell size for custom labels and a tenth for placeholder names.
        paint.setTextSize(itemSize / (fillBackground ? 7f : 10f) );
        paint.setTextAlign(Paint.Align.CENTER);

        // split to multiple lines?
        ArrayList<String> words = new ArrayList<>();
        String name = nameInput;
        // The first line measures against the cell width minus 12 px, later lines against the full
        // width.
        int chars = paint.breakText(name, true, itemSize - 12, null);
        if (fillBackground) {
            words = new ArrayList<>();
            // Wraps while text remains; after three lines the fourth line gets the rest cut short
            // with an ellipsis.
            while (chars < name.length()) {
                if (words.size() == 3) {
                    words.add(name.substring(0, chars - 1) + "…");
                    name = "";
                    break;
                }
                boolean foundSpace = false;
                // Breaks at the last space that fits; the space itself is dropped from both parts.
                for (int i = chars - 1; i > 0; i--) {
                    if (name.charAt(i) == ' ') {
                        words.add(name.substring(0, i));
                        name = name.substring(i + 1);
                        chars = paint.breakText(name, true, itemSize, null);
                        foundSpace = true;
                        break;
                    }
                }
                // A word longer than the line is split hard at the measured character count.
                if (!foundSpace) {
                    words.add(name.substring(0, chars));
                    name = name.substring(chars);
                    chars = paint.breakText(name, true, itemSize, null);
                }
            }
            if (name.length() > 0) {
                words.add(name);
            }
        } else {
            // Placeholder names keep one line: text that does not fit loses its last fitting
            // character and gets an ellipsis.
            words.add(chars < name.length() ? name.substring(0, chars - 1) + "…" : name);
        }
        float verticalAdd = 8;
        // Line height is the font height plus 8 px of spacing.
        float height = paint.descent() - paint.ascent() + verticalAdd;
        // Centres the block. With a 300 px cell, two lines and a 58 px line height, the first
        // baseline is 150 − 29 + 3 = 124 and the second 182.
        int y = (int) (itemSize / 2f - ((words.size() - 1) * height) / 2f + 3);
        for (String word : words) {
            canvas.drawText(word, itemSize / 2f, y, paint);
            y += height;
        }

        // Scroll is reset because a label bitmap already matches the cell exactly.
        subView.setImageBitmap(bitmap);
        subView.setScrollX(0);
        subView.setScrollY(0);
    }

    /**
     * Renders the current page to a bitmap and shares it; nothing happens while the list is empty.
     */
    private void startShareImage() {
        if (getView() == null || getActivity() == null || selectedItems.size() == 0) {
            return;
        }
        // Empty rows are trimmed. A 981 px grid with one empty row of 317 px cells and 15 px gaps
        // gives 981 − 332 = 649 px.
        int height = (drawnSize - emptyRowCount * (itemSize + marginDp));
        View view = getView().findViewById(R.id.shareContainer);
        Bitmap bitmap = Bitmap.createBitmap(drawnSize, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ContextCompat.getColor(getActivity(), R.color.shareNineBackground));
        // The background is filled first; the container then draws at its own size, and anything
        // beyond the bitmap is cut off.
        view.draw(canvas);
        doShareImage(bitmap);
    }

    /**
     * Writes the bitmap as a new MediaStore image and offers its uri to a share chooser.
     */
    private void doShareImage(Bitmap bitmap) {
        if (getActivity() != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The content resolver returns null if no entry could be created, in which case
            // nothing is shared.
            Uri imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (imageUri != null) {
                try {
                    OutputStream outStream = getActivity().getContentResolver().openOutputStream(imageUri);
                    // PNG is lossless, so the quality value of 90 does not change the output; the
                    // bitmap is recycled once written.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                    if (outStream != null) {
                        outStream.close();
                    }
                    bitmap.recycle();
                } catch (Exception e) {
                    System.err.println(e.toString());
                    // On a write failure the half-made MediaStore entry is deleted and no share is
                    // started.
                    getActivity().getContentResolver().delete(imageUri, null, null);
                    return;
                }
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_3x3_image)));
            }
        }
    }

    /**
     * A configuration change can change the view width, so cell sizes are recomputed by a full
     * redraw.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawGrid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            if (getActivity() == null) {
                return true;
            }
            // Android 13 and later check image read access; older versions check storage write
            // access.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                // On Android 14 and later, partial access to user-selected photos is enough to
                // share.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                    startShareImage();
                } else {
                    // The result comes back to `permissionRequester`, which shares on a grant or
                    // explains the refusal.
                    permissionRequester.launch(permission);
                }
            } else {
                startShareImage();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the share action that `onOptionsItemSelected` handles.
        inflater.inflate(R.menu.menu_share_nine, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The unchecked cast is the custom item map read back from a serializable bundle entry.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Read from the arguments even on restore, so the orientation to restore survives
            // recreation.
            savedOrientation = getArguments().getInt(ShareNineFragment.ARG_ORIGINAL_ORIENTATION);
        }

        // Saved state wins, because it holds the user's edits; the keys match the arguments so one
        // parsing path serves both.
        Bundle params = savedInstanceState != null ? savedInstanceState : getArguments();
        if (params != null) {
            long[] gameIds = params.getLongArray(ARG_GAME_IDS);
            selectedBadge = params.getInt(ARG_DEFAULT_BADGE);
            calculatePlayCountForAddedGames = params.getBoolean(ARG_CALCULATE_PLAY_COUNT_FOR_ADDED_GAMES, false);
            ArrayList<Integer> playCounts = params.getIntegerArrayList(ARG_PLAY_COUNTS);
            ArrayList<String> playTimes = params.getStringArrayList(ARG_PLAY_TIMES);
            // Only saved state carries this map; from plain arguments it is null and any -1 id is
            // skipped.
            HashMap<Integer, ShareNineCustomItem> customItems = (HashMap<Integer, ShareNineCustomItem>) params.get(ARG_CUSTOM_ITEMS);

            playCountPerGame = new HashMap<>();
            playTimePerGame = new HashMap<>();
            if (gameIds != null) {
                selectedItems = new ArrayList<>();
                for (int i = 0; i < gameIds.length; i++) {
                    long id = gameIds[i];
                    // Custom entries are looked up by their position in the id array, matching how
                    // `onSaveInstanceState` wrote them.
                    if (id == -1) { // custom 'game'
                        ShareNineCustomItem customItem = customItems == null ? null : customItems.get(i);
                        if (customItem != null) {
                            selectedItems.add(customItem);
                        }
                    } else {
                        // Games that can no longer be loaded are skipped along with their counts
                        // and times; later entries still use their own array index.
                        Game game = Game.getInstance(getActivity(), id);
                        if (game != null) {
                            selectedItems.add(game);
                            if (playCounts != null && i < playCounts.size()) {
                                playCountPerGame.put(game.getUuid(), playCounts.get(i));
                            }
                            if (playTimes != null && i < playTimes.size()) {
                                playTimePerGame.put(game.getUuid(), playTimes.get(i));
                            }
                        }
                    }
                }
            }

            // default size
            int defaultRowsColumnsCount = selectedItems.size() <= 4 ? 2 : selectedItems.size() <= 9 ? 3 : selectedItems.size() <= 16 ? 4 : 5;
            // The smallest grid that fits every item: up to 4 items give 2, up to 9 give 3, up to
            // 16 give 4, and more give 5. For example, 7 items give 3.
            rowsColumnsCount = defaultRowsColumnsCount;

            // specified or previous position?
            int initialRowsColumnsCount = params.getInt(ARG_INITIAL_ROWS_COLUMNS_COUNT);
            // A requested size may only shrink the grid; for 7 items a request of 2 is used, but a
            // request of 4 is ignored.
            if (initialRowsColumnsCount > 0 && initialRowsColumnsCount < rowsColumnsCount) {
                rowsColumnsCount = initialRowsColumnsCount;
            }
            // A saved size always wins, so the user's last choice comes back after recreation.
            if (params.getInt(ARG_ROWS_COLUMNS_COUNT) > 0) {
                rowsColumnsCount = params.getInt(ARG_ROWS_COLUMNS_COUNT);
            }
            // Absent from plain arguments, so a new screen starts on the first page.
            startPosition = params.getInt(ARG_START_POSITION);
        }

        // Shows the same permission dialog text as image picking when access is refused.
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                if (isGranted) {
                    startShareImage();
                } else {
                    if (getActivity() != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getString(R.string.alert_title_not_enough_permissions))
                                .setMessage(getActivity().getString(R.string.alert_text_not_enough_permissions_add_image))
                                .setPositiveButton(R.string.alert_cancel_button, null).create();
                        alertDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing this makes the next `onResume` wait for a fresh layout before drawing.
        firstDisplayDone = false;

        try {
            // Restores the orientation from before the portrait lock; skipped on Android 8.0, like
            // the lock itself, and runtime failures are only logged.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                getActivity().setRequestedOrientation(savedOrientation);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Locks the screen to portrait while this fragment is shown, unless it already is
            // portrait.
            if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // new games selected?
        if (mItemSelector != null) {
            // Games picked in `GamesFragment` since `selectGame` are taken from the selector; null
            // means nothing new.
            ArrayList<Game> selectedGames = mItemSelector.popSelectedGames();
            if (selectedGames != null) {

                // reverse when inserting or replacing, so the games keep their order
                if (gameAddMode != ShareNineFragment.GameAddMode.ADD) Collections.reverse(selectedGames);

                // Insert and replace put every game at the same index, so the list was reversed
                // first. Inserting B then A at index 2 leaves A before B.
                for (Game selectedGame : selectedGames) {
                    // calculate play count
                    if (calculatePlayCountForAddedGames) {
                        // Play counts for added games are counted from the game's plays in the
                        // data loader.
                        int playCount = AppUtils.getDataLoader(getActivity()).getPlaysForGameId(selectedGame.getId(), null).size();
                        playCountPerGame.put(selectedGame.getUuid(), playCount);
                    }
                    // Replace removes the item at the index and puts the game there; with several
                    // games each one replaces the one before.
                    if (gameAddMode == ShareNineFragment.GameAddMode.REPLACE) {
                        selectedItems.remove((int) editingGameIndex);
                        selectedItems.add(editingGameIndex, selectedGame);
                    } else if (gameAddMode == ShareNineFragment.GameAddMode.INSERT) {
                        selectedItems.add(editingGameIndex, selectedGame);
                    } else if (gameAddMode == ShareNineFragment.GameAddMode.ADD) {
                        selectedItems.add(selectedGame);
                    }
                }

                // start again
                if (firstDisplayDone) {
                    // Redraws at once only if the layout pass has already run; otherwise the
                    // layout listener below draws.
                    drawGrid();
                }
            }
        }

        // The first draw waits for a layout pass because `drawGrid` computes cell sizes from the
        // view width.
        if (!firstDisplayDone && getView() != null) {
            firstDisplayDone = true;
            ViewTreeObserver vto = getView().getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() == null) {
                        return;
                    }
                    // The listener is removed first so it fires once, not on every later layout.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    drawGrid();

                    firstDisplayDone = true;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores items as parallel lists by position: game ids with their play counts and times,
        // and -1 for custom items, which go into a map under their index.
        long[] gameIds = new long[selectedItems.size()];
        ArrayList<Integer> playCounts = new ArrayList<>();
        ArrayList<String> playTimes = new ArrayList<>();
        HashMap<Integer, ShareNineCustomItem> customItems = new HashMap<>();
        for (int i=0;i<selectedItems.size();i++) {
            ShareNineItem selectedItem = selectedItems.get(i);
            if (selectedItem instanceof Game) {
                String uuid = selectedItem.getUuid();
                gameIds[i] = ((Game)selectedItem).getId();
                playCounts.add(playCountPerGame.get(uuid));
                playTimes.add(playTimePerGame.get(uuid));
            } else if (selectedItems.get(i) instanceof ShareNineCustomItem) {
                // Null placeholders keep the play count and time lists aligned with the id array.
                gameIds[i] = -1;
                playCounts.add(null);
                playTimes.add(null);
                customItems.put(i, (ShareNineCustomItem)selectedItems.get(i));
            }
        }

        // Custom items go in as a serializable map, read back in `onCreate` with an unchecked
        // cast.
        outState.putSerializable(ARG_CUSTOM_ITEMS, customItems);
        outState.putLongArray(ARG_GAME_IDS, gameIds);
        outState.putIntegerArrayList(ARG_PLAY_COUNTS, playCounts);
        outState.putStringArrayList(ARG_PLAY_TIMES, playTimes);
        outState.putInt(ARG_START_POSITION, startPosition);
        outState.putInt(ARG_ROWS_COLUMNS_COUNT, rowsColumnsCount);
        outState.putInt(ARG_DEFAULT_BADGE, selectedBadge);
        outState.putBoolean(ARG_CALCULATE_PLAY_COUNT_FOR_ADDED_GAMES, calculatePlayCountForAddedGames);

        // The page, grid size, badge and play-count flag are saved too, so `onCreate` rebuilds the
        // same view.
        super.onSaveInstanceState(outState);
    }
}
