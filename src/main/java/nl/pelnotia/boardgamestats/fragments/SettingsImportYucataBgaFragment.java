/*
 * Shows plays fetched from an online board game site (Yucata or Board Game Arena), lets the user
 * select, ignore or un-ignore them, and passes the selected ones to an importer. onCreate reads
 * the site type from the arguments. onCreateView builds the importer callback and wires the
 * buttons. onViewCreated then creates the site's importer and starts it with that callback. The
 * importer reports back through statusChanged, importDone and askCredentials, which update the
 * shared loadedPLays and selectedItems lists, and updateStatus redraws the label and button states
 * from them. onResume marks plays that already exist in the local database as imported.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyImportYucataBgaRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ImportBga;
import nl.pelnotia.boardgamestats.main.ImportYucata;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

public class SettingsImportYucataBgaFragment extends NavFragment {

    /**
     * Argument key holding the enum constant's name; onCreate parses it back with valueOf, so the
     * stored text must match a constant name exactly.
     */
    private static final String PARAM_IMPORT_TYPE = "importType";

    /**
     * Stays null when the fragment has no arguments, in which case onViewCreated creates no
     * importer.
     */
    private OnlinePlayImportType importType;

    /**
     * importDone replaces this with the importer's list, and other handlers clear it in place, so
     * every change is followed by mAdapter.setItems to keep the adapter pointing at the current
     * list.
     */
    private List<ImportedOnlinePlay> loadedPLays = new ArrayList<>();
    /**
     * Final and mutated in place; holds the checked subset of loadedPLays, which may include
     * ignored or already imported plays.
     */
    private final List<ImportedOnlinePlay> selectedItems = new ArrayList<>();
    private MyImportYucataBgaRecyclerViewAdapter mAdapter;
    /**
     * Null means all time; the preference stores this as 0.
     */
    private Integer selectedYear;

    private OnlinePlayImporter onlineImporter;
    /**
     * Appended to the status label; while set, tapping the label copies it to the clipboard.
     */
    private String lastImporterMessage;

    /**
     * Created in onCreateView and handed to the importer in onViewCreated, which runs after
     * onCreateView, so it is non-null when start is called.
     */
    private OnlinePlayImporterCallback importerCallback;
    /**
     * Starts as NotLoggedIn, so the load button reads as a login button until the importer reports
     * another status.
     */
    private OnlinePlayImporterStatus lastImporterStatus = OnlinePlayImporterStatus.NotLoggedIn;
    /**
     * Recomputed by updateStatus and read by the ignore button to decide whether it ignores or
     * un-ignores.
     */
    private boolean onlyIgnoredItemsSelected;

    private TextView dateDropDownText;
    /**
     * Set by importDone; while true, the load-all button stays disabled.
     */
    private boolean lastPageWasEmpty;

    public static SettingsImportYucataBgaFragment newInstance(OnlinePlayImportType importType) {
        SettingsImportYucataBgaFragment fragment = new SettingsImportYucataBgaFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_IMPORT_TYPE, importType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Preselects every play that is neither ignored nor already imported, e.g. [A new, B ignored,
     * C imported] selects only A.
     */
    private void selectNewItems() {
        selectedItems.clear();
        for (ImportedOnlinePlay item : loadedPLays) {
            if (!item.ignored && !item.imported) {
                selectedItems.add(item);
            }
        }
    }

    /**
     * Drops ignored plays and inserts each remaining one at index 0, so doImport receives them in
     * reverse selection order: [A, B, C] becomes [C, B, A].
     */
    private void startImport() {
        List<ImportedOnlinePlay> importedOnlinePlays = new ArrayList<>();
        for (ImportedOnlinePlay item : selectedItems) {
            if (!item.ignored) {
                importedOnlinePlays.add(0, item);
            }
        }
        onlineImporter.doImport(getActivity(), importedOnlinePlays);
    }

    /**
     * Importer callbacks can arrive while the fragment has no view, so this returns without
     * touching widgets in that case.
     */
    private void updateStatus() {
        if (getView() == null) {
            return;
        }

        TextView statusLabel = getView().findViewById(R.id.statusLabel);
        View loginFailureHelp = getView().findViewById(R.id.loginFailureHelpBga);
        // Hidden on every call and shown again only for a failed Board Game Arena login, so it
        // never stays visible after the status changes.
        loginFailureHelp.setVisibility(View.GONE);

        String status;
        // Precedence is Loading, then FailedLogin, then NotLoggedIn, then an empty list; only the
        // Done status with results shows counts.
        if(lastImporterStatus == OnlinePlayImporterStatus.Loading) {
            status = getString(R.string.loading_ellipsis);
        } else if(lastImporterStatus == OnlinePlayImporterStatus.FailedLogin) {
            status = getString(R.string.login_failed);
            if(importType == OnlinePlayImportType.BGA) {
                loginFailureHelp.setVisibility(View.VISIBLE);
            }
        } else if(lastImporterStatus == OnlinePlayImporterStatus.NotLoggedIn) {
            status = getString(R.string.not_logged_in);
        } else if(loadedPLays.size() == 0) {
            status = getString(R.string.status_no_results);
        } else {
            int selectedItemsCount = selectedItems.size();
            int count = loadedPLays.size();
            // A count of 1 picks the singular wording, any other count picks the plural.
            int countResId = count == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural;
            // Joins the play count text and the selected count text, e.g. 5 plays with 2 selected
            // yields both formatted strings back to back.
            status =    String.format(getString(countResId), count) +
                        String.format(getString(R.string.label_count_selected), selectedItemsCount);
        }

        if(lastImporterMessage != null) {
            status += " - " + lastImporterMessage;
            // The listener is replaced on every call and removed when there is no message, so a
            // tap never copies a stale message.
            statusLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Message", lastImporterMessage);
                    clipboard.setPrimaryClip(clip);

                    // Android 13 (API 33) and newer show their own confirmation when content is
                    // copied, so the toast appears only on API 32 and below.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                        Toast.makeText(getActivity(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            statusLabel.setOnClickListener(null);
        }

        Button loadAllButton = getView().findViewById(R.id.loadAllButton);
        // While login is needed, the load button turns into a login button that is always enabled;
        // otherwise it is disabled while loading or after an empty page.
        boolean loginRequired = lastImporterStatus == OnlinePlayImporterStatus.NotLoggedIn || lastImporterStatus == OnlinePlayImporterStatus.FailedLogin;
        if(loginRequired) {
            loadAllButton.setText(getString(R.string.alert_login));
            loadAllButton.setEnabled(true);
        } else {
            loadAllButton.setText(getString(R.string.button_load_all));
            loadAllButton.setEnabled(lastImporterStatus != OnlinePlayImporterStatus.Loading && !lastPageWasEmpty);
        }

        statusLabel.setText(status);

        // With 3 selected plays of which 2 are ignored, onlyIgnoredItemsSelected is false and the
        // button reads Ignore. With zero selected, 0 equals 0 and the flag is true, but the ignore
        // and import buttons are disabled then.
        int selectedItemsCount = selectedItems.size();
        int countIgnored = 0;
        for (ImportedOnlinePlay importedOnlinePlay : selectedItems) {
            if(importedOnlinePlay.ignored) {
                countIgnored++;
            }
        }
        onlyIgnoredItemsSelected = countIgnored == selectedItemsCount;

        // Compares counts only; select-all is disabled once the selection is as large as the
        // loaded list.
        getView().findViewById(R.id.selectAllToolbarButton).setEnabled(selectedItemsCount != loadedPLays.size());
        getView().findViewById(R.id.selectNoneToolbarButton).setEnabled(selectedItemsCount > 0);
        getView().findViewById(R.id.ignoreToolbarButton).setEnabled(selectedItemsCount > 0);
        getView().findViewById(R.id.importToolbarButton).setEnabled(selectedItemsCount > 0 && !onlyIgnoredItemsSelected);

        Button ignoreButton = getView().findViewById(R.id.ignoreToolbarButton);
        ignoreButton.setText(getText((selectedItemsCount > 0 && onlyIgnoredItemsSelected) ? R.string.button_un_ignore : R.string.button_ignore));
    }

    public OnlinePlayImportType getImportType() {
        return importType;
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    public OnlinePlayImporter getOnlineImporter() {
        return onlineImporter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, importType stays null.
        if (getArguments() != null) {
            importType = OnlinePlayImportType.valueOf(getArguments().getString(PARAM_IMPORT_TYPE));
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.import_yucata_bga_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_settings_import_yucatabga, container, false);

        FragmentActivity activity = getActivity();
        // The activity's floating button has no role on this screen, so it is hidden here, again
        // after each load and in onViewCreated.
        FloatingActionButton fab = activity == null ? null : getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        importerCallback = new OnlinePlayImporterCallback() {
            @Override
            public void askCredentials(String title, String message, String usernameHint, String passwordHint, String currentUsername, String currentPassword) {
                if(getActivity() == null) {
                    return;
                }

                // Inflated with no parent because it becomes the dialog's content view.
                View loginView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);
                EditText username = loginView.findViewById(R.id.usernameText);
                EditText password = loginView.findViewById(R.id.passwordText);

                // Prefills the stored credentials when the importer supplies them; null leaves the
                // fields empty and shows only the hints.
                if(currentUsername != null) {
                    username.setText(currentUsername);
                }
                if(currentPassword != null) {
                    password.setText(currentPassword);
                }
                username.setHint(usernameHint);
                password.setHint(passwordHint);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setView(loginView)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.alert_login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String usernameStr= username.getText().toString();
                                String passwordStr = password.getText().toString();

                                // If either field is empty, the dialog closes without saving the
                                // credentials or reloading.
                                if(usernameStr.length() == 0 || passwordStr.length() == 0) {
                                    return;
                                }

                                onlineImporter.saveCredentials(getActivity(), usernameStr, passwordStr);

                                // Clears the previous results before restarting the importer, so
                                // plays from the earlier login are not shown under the new one.
                                loadedPLays.clear();
                                selectedItems.clear();
                                if(mAdapter != null) {
                                    mAdapter.setItems(loadedPLays, selectedItems);
                                }
                                updateStatus();
                                onlineImporter.start(getActivity(), importerCallback);
                            }
                        })
                        .setNegativeButton(getString(R.string.alert_cancel_button), null);

                // Logout is offered only when both a stored username and a stored password are
                // non-empty.
                if(currentUsername != null && !currentUsername.isEmpty() && currentPassword != null && !currentPassword.isEmpty()) {
                    builder.setNeutralButton(getString(R.string.alert_logout_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onlineImporter.logout(getActivity());

                            loadedPLays.clear();
                            selectedItems.clear();
                            if(mAdapter != null) {
                                mAdapter.setItems(loadedPLays, selectedItems);
                            }
                            // Set here directly, so the UI switches to the login state right after
                            // logout.
                            lastImporterStatus = OnlinePlayImporterStatus.NotLoggedIn;
                            updateStatus();
                        }
                    });
                }

                builder.create().show();
            }

            @Override
            public void importDone(List<ImportedOnlinePlay> importedOnlinePlays, boolean pageWasEmpty) {
                // Takes the importer's list as the new backing list, then preselects the new plays
                // in it.
                loadedPLays = importedOnlinePlays;
                lastPageWasEmpty = pageWasEmpty;
                selectNewItems();
                if(mAdapter != null) {
                    mAdapter.setItems(loadedPLays, selectedItems);
                }
                // Uses the button captured when the view was created.
                if(fab != null) {
                    fab.hide();
                }
            }

            @Override
            public void statusChanged(OnlinePlayImporterStatus status, String message) {
                // Every status report from the importer redraws the status label and buttons.
                lastImporterStatus = status;
                lastImporterMessage = message;
                updateStatus();
            }
        };

        view.findViewById(R.id.selectNewToolbarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectNewItems();
                if(mAdapter != null) {
                    mAdapter.setItems(loadedPLays, selectedItems);
                }
                updateStatus();
            }
        });
        // Selects every loaded play, including ignored and already imported ones.
        view.findViewById(R.id.selectAllToolbarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItems.clear();
                selectedItems.addAll(loadedPLays);
                if(mAdapter != null) {
                    mAdapter.setItems(loadedPLays, selectedItems);
                }
                updateStatus();
            }
        });
        view.findViewById(R.id.selectNoneToolbarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItems.clear();
                if(mAdapter != null) {
                    mAdapter.setItems(loadedPLays, selectedItems);
                }
                updateStatus();
            }
        });
        view.findViewById(R.id.ignoreToolbarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each site keeps its own preference key; the value is the ignored ids joined by
                // commas.
                String sharedPrefsKey = importType == OnlinePlayImportType.Yucata ? "yucataIgnoredGameIds" : "bgaIgnoredGameIds";
                // Splitting an empty preference yields [""], and "12,34" yields ["12", "34"].
                List<String> ignoredGameIds = Arrays.asList(AppUtils.getSharedPreferenceString(getActivity(), sharedPrefsKey, "").split(","));

                Set<String> ignoredGameIdsSet = new HashSet<>(ignoredGameIds);
                for (ImportedOnlinePlay item : selectedItems) {
                    // Direction comes from the last updateStatus: if every selected play is
                    // ignored, all are un-ignored; otherwise all are ignored, including those that
                    // already were.
                    if(onlyIgnoredItemsSelected) {
                        item.ignored = false;
                        ignoredGameIdsSet.remove(item.importerUniqueId);
                    } else {
                        item.ignored = true;
                        ignoredGameIdsSet.add(item.importerUniqueId);
                    }
                }

                // Removes the empty entry that the split of an empty preference leaves behind.
                ignoredGameIdsSet.remove("");
                // HashSet order is unspecified, so the saved id order can change between saves;
                // lookups are unaffected.
                AppUtils.setSharedPreferenceString(getActivity(), sharedPrefsKey, StringUtil.join(ignoredGameIdsSet, ","));

                if(mAdapter != null) {
                    mAdapter.setItems(loadedPLays, selectedItems);
                }
                updateStatus();
            }
        });

        Button importButton = view.findViewById(R.id.importToolbarButton);
        // The ellipsis is added here, not in the string resource.
        importButton.setText(getString(R.string.alert_import_button) + "\u2026");
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImport();
            }
        });
        view.findViewById(R.id.loadAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onlineImporter == null) {
                    return;
                }

                // Uses the same login test as updateStatus, so the button's label and its action
                // always match.
                boolean loginRequired = lastImporterStatus == OnlinePlayImporterStatus.NotLoggedIn || lastImporterStatus == OnlinePlayImporterStatus.FailedLogin;
                if(loginRequired) {
                    onlineImporter.askCredentials(getActivity());
                } else {
                    onlineImporter.loadAll(getContext());
                }
            }
        });

        // The key includes the enum name, e.g. "lastSelectedYearBGA", so each site remembers its
        // own year; 0 means all time.
        int lastSelectedYear = AppUtils.getSharedPreferenceInt(getActivity(), "lastSelectedYear" + importType, 0);
        selectedYear = lastSelectedYear == 0 ? null : lastSelectedYear;

        View dateDropDown = view.findViewById(R.id.dateDropdown);
        dateDropDownText = view.findViewById(R.id.dateDropdownText);
        dateDropDownText.setText(selectedYear == null ? getString(R.string.all_time) : selectedYear + "");

        dateDropDown.setOnClickListener(v -> {
            // The year can only be changed while logged in and not loading
            boolean canSelectYear = lastImporterStatus != OnlinePlayImporterStatus.NotLoggedIn
                    && lastImporterStatus != OnlinePlayImporterStatus.FailedLogin
                    && lastImporterStatus != OnlinePlayImporterStatus.Loading;
            if(!canSelectYear) {
                return;
            }

            PopupMenu popupMenu = new PopupMenu(getActivity(), dateDropDown);
            Menu menu = popupMenu.getMenu();
            // Item id 0 stands for all time, and order 1 places it above the year items.
            MenuItem checkedItem = menu.add(0, 0, 1, getString(R.string.all_time));
            // The all-time item stays checked only when no year is selected; otherwise the loop
            // below picks the matching year.
            if(selectedYear != null) {
                checkedItem = null;
            }
            // Lists years from the current one down to 2010 for Board Game Arena, or down to 2005
            // for Yucata.
            for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= (importType == OnlinePlayImportType.BGA ? 2010 : 2005); year--) {
                // The year is used as the item id, so the click handler reads it back directly. An
                // order of 3000 minus the year puts later years first, and they stay after the
                // all-time item, whose order is 1.
                MenuItem item = menu.add(0, year, 3000 - year, year + "");
                if(selectedYear != null && selectedYear == year) {
                    checkedItem = item;
                }
            }

            // A single exclusive checkable group, so only one entry shows as checked.
            menu.setGroupCheckable(0, true, true);
            if(checkedItem != null) {
                checkedItem.setChecked(true);
            }

            popupMenu.setOnMenuItemClickListener(item -> {
                // Saved before 0 is turned into null, because the preference uses 0 for all time.
                selectedYear = item.getItemId();
                AppUtils.setSharedPreferenceInt(getActivity(), "lastSelectedYear" + importType, selectedYear);
                if(selectedYear == 0) {
                    selectedYear = null;
                }
                onlineImporter.setSelectedYear(selectedYear);
                dateDropDownText.setText(selectedYear == null ? getString(R.string.all_time) : selectedYear + "");
                // Changing the year drops the loaded plays and then either asks for a login or
                // restarts loading with the new year.
                loadedPLays.clear();
                selectedItems.clear();
                if(mAdapter != null) {
                    mAdapter.setItems(loadedPLays, selectedItems);
                }
                updateStatus();

                if(onlineImporter != null) {
                    boolean loginRequired = lastImporterStatus == OnlinePlayImporterStatus.NotLoggedIn || lastImporterStatus == OnlinePlayImporterStatus.FailedLogin;
                    if(loginRequired) {
                        onlineImporter.askCredentials(getActivity());
                    } else {
                        onlineImporter.start(getContext(), importerCallback);
                    }
                }

                return true;
            });
            popupMenu.show();
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The settings menu item opens the credential prompt.
        if (item.getItemId() == R.id.menu_settings) {
            onlineImporter.askCredentials(getActivity());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if(view == null || getActivity() == null) {
            return;
        }

        // Runs when the user returns, e.g. after importing. Each loaded play whose id matches a
        // stored play is marked imported, gets that play's UUID and is deselected. Iteration uses
        // a copy of the list. Ids that are not integers throw and are skipped by the empty catch.
        if(loadedPLays.size() > 0) {
            DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
            for (ImportedOnlinePlay onlinePlay : new ArrayList<>(loadedPLays)) {
                try {
                    Play existingPlay = dataLoader.getPlayWithImportPlayId(Integer.parseInt(onlinePlay.importerUniqueId));
                    if(existingPlay != null) {
                        onlinePlay.imported = true;
                        onlinePlay.existingPlayUuid = existingPlay.getUuid();
                        selectedItems.remove(onlinePlay);
                    }
                } catch (Exception e) { }
            }
        }

        // The adapter is created once. On later resumes it is reattached if the recreated list has
        // none, then refreshed with the current lists.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.plays_list);
        if (mAdapter == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The adapter receives the fragment itself, which exposes selectionChanged,
            // getImportType and getOnlineImporter.
            mAdapter = new MyImportYucataBgaRecyclerViewAdapter(getActivity(), this, loadedPLays);
            recyclerView.setAdapter(mAdapter);
        } else {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(mAdapter);
            }
            mAdapter.setItems(loadedPLays, selectedItems);
        }
        updateStatus();

        //noinspection ConstantConditions
        getActivity().setTitle(importType == OnlinePlayImportType.Yucata ? "Yucata" : "Board Game Arena");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before any importer exists, so the initial NotLoggedIn state is shown right away.
        updateStatus();

        // Retrieve all the plays
        if(importType == OnlinePlayImportType.Yucata) {
            // The year is set before start, so the first load already uses the remembered year.
            onlineImporter = new ImportYucata();
            onlineImporter.setSelectedYear(selectedYear);
            onlineImporter.start(getContext(), importerCallback);
        } else if(importType == OnlinePlayImportType.BGA) {
            onlineImporter = new ImportBga();
            onlineImporter.setSelectedYear(selectedYear);
            onlineImporter.start(getContext(), importerCallback);
        }

        FloatingActionButton fab = getActivity() == null ? null : getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }
    }

    /**
     * Copies the given selection into the fragment's own list and redraws the status, so later
     * changes to the caller's list do not affect it.
     */
    public void selectionChanged(List<ImportedOnlinePlay> selectedItems) {
        this.selectedItems.clear();
        this.selectedItems.addAll(selectedItems);
        updateStatus();
    }

    /**
     * The constant names are stored in the arguments and in the year preference key.
     */
    public enum OnlinePlayImportType {
        Yucata,
        BGA
    }

    /**
     * Implemented by ImportYucata and ImportBga; the fragment calls start once after its view is
     * created, and again after a login or a year change.
     */
    public interface OnlinePlayImporter {
        void reload(Context context);
        void loadAll(Context context);
        void askCredentials(Context context);
        void saveCredentials(Context context, String username, String password);
        void logout(Context context);
        void setSelectedYear(Integer year);
        void start(Context context, OnlinePlayImporterCallback callback);
        void doImport(Context context, List<ImportedOnlinePlay> importedOnlinePlays);
    }

    /**
     * The fragment's callback, which turns importer events into dialog prompts, list updates and
     * status redraws.
     */
    public interface OnlinePlayImporterCallback {
        void askCredentials(String title, String message, String usernameHint, String passwordHint, String currentUsername, String currentPassword);
        void importDone(List<ImportedOnlinePlay> importedOnlinePlays, boolean pageWasEmpty);
        void statusChanged(OnlinePlayImporterStatus status, String message);
    }

    /**
     * NotLoggedIn and FailedLogin make the load button act as login; Loading disables loading and
     * year selection.
     */
    public enum OnlinePlayImporterStatus {
        Loading,
        NotLoggedIn,
        FailedLogin,
        Done
    }

    /**
     * One online play. importerUniqueId is both the key in the ignored-id preference and, parsed
     * as an integer, the lookup key for an existing local play; existingPlayUuid is filled in when
     * such a play is found.
     */
    public static class ImportedOnlinePlay {
        public String gameName;
        public String importerUniqueId;
        public String playerNames = "";
        public Date playDateTime;
        public Integer durationMin;
        public String existingPlayUuid;
        public boolean ignored;
        public boolean imported;
        public JSONObject detailJsonObject;
        public JSONObject jsonObject;
    }
}
