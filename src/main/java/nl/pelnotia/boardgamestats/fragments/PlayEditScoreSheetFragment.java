/*
 * Builds the score-sheet screen entirely in code: a language button above a table that scrolls
 * both ways. loadSheet finds the play (or, for statistics, the game and its plays), gets or builds
 * a sheet, fills the ordered columns map and calls showSheet. showSheet rebuilds every row and
 * records the subtotal and total cells, which showTotals later refreshes. Typing in a score cell
 * writes to the sheet, recalculates and refreshes only those cells. A missing template is fetched
 * asynchronously and loadSheet runs again when it arrives. onPause copies the totals, winners and
 * sheet JSON back to the play through saveToPlay.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.sheet.ScoreSheet;
import nl.pelnotia.boardgamestats.sheet.ScoreSheetTemplate;

/**
 * Shows a play's score sheet: its rounds and rows with a column per player (or team) and the
 * totals. When editing, the typed scores update the totals and winners, and the play gets the
 * sheet and its totals back. The statistics form shows the lowest, average and highest scores of
 * the plays with a sheet instead. The sheet is the play's own, or built from the template given or
 * loaded for the game.
 */
public class PlayEditScoreSheetFragment extends NavFragment {

    private static final String ARG_TEMPLATE_JSON = "templateJson";
    private static final String ARG_READ_ONLY = "readOnly";
    private static final String ARG_STATS = "stats";
    private static final String ARG_STICKY_FIRST_COLUMN = "stickyFirstColumn";
    private static final String ARG_ID = "id";

    private String templateJson;
    private boolean readOnly;
    private boolean stats;
    private long id;

    /**
     * Null for statistics and when no play is found; saveToPlay, onLanguageSelected and onResume
     * check for that.
     */
    private Play mPlay;
    /**
     * Null until a sheet is found or built; showSheet does nothing while it is null.
     */
    private ScoreSheet sheet;
    /**
     * Column keys in display order with their headers: score or team uuids, or statistic names.
     */
    private final LinkedHashMap<String, String> columns = new LinkedHashMap<>();
    /**
     * The sheet's language codes in menu order; a language menu item's id is its index in this
     * list.
     */
    private final List<String> langCodes = new ArrayList<>();
    /**
     * The total cell of each column key, refilled whenever showSheet rebuilds the table.
     */
    private final Map<String, TextView> totalViews = new HashMap<>();
    /** The group subtotal cells with their groups; each cell's tag is its column key. */
    private final Map<TextView, ScoreSheet.ScoreSheetRound> subtotalViews = new HashMap<>();
    private TableLayout table;
    private TextView languageButton;

    public PlayEditScoreSheetFragment() {
    }

    /**
     * id is the play to show; 0 means the play being edited in EditActivity. For statistics it is
     * the game, and the plays come from the "playUuids" extra of the hosting activity.
     */
    public static NavFragment newInstance(String templateJson, boolean readOnly, boolean stats, boolean stickyFirstColumn, long id) {
        PlayEditScoreSheetFragment fragment = new PlayEditScoreSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEMPLATE_JSON, templateJson);
        args.putBoolean(ARG_READ_ONLY, readOnly);
        args.putBoolean(ARG_STATS, stats);
        args.putBoolean(ARG_STICKY_FIRST_COLUMN, stickyFirstColumn);
        args.putLong(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: no template, editable, not statistics,
        // and id 0, meaning the play held by EditActivity.
        if (getArguments() != null) {
            templateJson = getArguments().getString(ARG_TEMPLATE_JSON);
            readOnly = getArguments().getBoolean(ARG_READ_ONLY);
            stats = getArguments().getBoolean(ARG_STATS);
            id = getArguments().getLong(ARG_ID);
        }
        // Statistics are never edited.
        if (stats) readOnly = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // 8 dp converted to pixels by the screen density, e.g. 16 px at a density of 2.0.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        languageButton = new TextView(getActivity());
        languageButton.setPadding(0, 0, 0, padding);
        languageButton.setVisibility(View.GONE);
        languageButton.setOnClickListener(new PlayEditScoreSheetClickListener(this));
        root.addView(languageButton);

        ScrollView verticalScroll = new ScrollView(getActivity());
        HorizontalScrollView horizontalScroll = new HorizontalScrollView(getActivity());
        // The table sits in a horizontal scroll inside a vertical one, so sheets that are both
        // wide and long can scroll either way.
        table = new TableLayout(getActivity());
        horizontalScroll.addView(table);
        verticalScroll.addView(horizontalScroll);
        root.addView(verticalScroll);

        // Runs only after table and languageButton exist, because showSheet returns early without
        // the table and then sets up the button.
        loadSheet();
        return root;
    }

    private void loadSheet() {
        if (stats) {
            Game game = Game.getInstance(getActivity(), id);
            // Missing extras or a missing list give an empty play list; a uuid that loads no play
            // is skipped.
            ArrayList<String> playUuids = getActivity().getIntent().getExtras() == null ? null
                    : getActivity().getIntent().getExtras().getStringArrayList("playUuids");
            List<Play> plays = new ArrayList<>();
            if (playUuids != null) {
                for (String uuid : playUuids) {
                    Play play = Play.getInstance(getActivity(), uuid);
                    if (play != null) plays.add(play);
                }
            }
            // Highest score wins unless the game exists and explicitly says otherwise.
            boolean highestWins = game == null || game.getHighestScoreWins() == null || game.getHighestScoreWins();
            sheet = new ScoreSheet(getActivity(), plays, ScoreSheetTemplate.newInstance(getActivity(), templateJson), highestWins,
                    null, game == null ? null : game.getBggId(), null);
            // Statistics have three fixed columns in this order; their keys replace player keys in
            // the row and total lookups.
            columns.put(ScoreSheet.STAT_TYPE_MIN, getString(R.string.lowest_score));
            columns.put(ScoreSheet.STAT_TYPE_AVG, getString(R.string.average_score));
            columns.put(ScoreSheet.STAT_TYPE_MAX, getString(R.string.highest));
            showSheet();
            return;
        }

        if (id == 0) {
            if (getActivity() instanceof EditActivity && ((EditActivity) getActivity()).getEditObject() instanceof Play) {
                mPlay = (Play) ((EditActivity) getActivity()).getEditObject();
            }
        } else {
            mPlay = Play.getInstance(getActivity(), id);
        }
        // Without a play nothing is built and the table stays empty.
        if (mPlay == null) return;

        // The play's own sheet wins; otherwise one is built from the template, which is loaded for
        // the game when none was given.
        sheet = ScoreSheet.getInstance(mPlay, mPlay.getScoresheet(), mPlay.isHighestScoreWins());
        if (sheet == null && templateJson != null) {
            ScoreSheetTemplate template = ScoreSheetTemplate.newInstance(getActivity(), templateJson);
            if (template != null) {
                sheet = new ScoreSheet(mPlay, template, mPlay.isHighestScoreWins(), null);
            }
        }
        // Only a positive game id can be looked up. The load is asynchronous, so this pass ends
        // with the table empty and the callback finishes the work.
        if (sheet == null && mPlay.getPlayedGame() != null && mPlay.getPlayedGame().getBggId() != null
                && mPlay.getPlayedGame().getBggId() > 0) {
            AppUtils.loadScoreSheet(getActivity(), mPlay.getPlayedGame().getBggId(), new AppUtils.ScoreSheetResult() {
                @Override
                public void loadFailed() {
                    // The game has no template yet: the user can ask for one instead.
                    if (getActivity() != null && !readOnly) requestTemplate();
                }

                @Override
                public void loadFinished(String loadedTemplateJson) {
                    // The fragment may have been detached by the time the result arrives.
                    // loadSheet is re-entered only with a template that parses, and on that pass
                    // the template branch builds the sheet, so the load is not reached again.
                    if (getActivity() == null || loadedTemplateJson == null
                            || ScoreSheetTemplate.newInstance(getActivity(), loadedTemplateJson) == null) return;
                    templateJson = loadedTemplateJson;
                    loadSheet();
                }
            }, false);
            return;
        }
        if (sheet == null) return;

        // Columns follow the play's scores in order, and scores without a player are skipped. A
        // key seen again joins its header: Ann and Bob on team t1 give one column headed "Ann,
        // Bob".
        columns.clear();
        for (Play.PlayerScore score : mPlay.getScores()) {
            if (score.getPlayer() == null) continue;
            String key = columnKey(score);
            String header = columns.get(key);
            columns.put(key, header == null ? score.getPlayer().getName() : header + ", " + score.getPlayer().getName());
        }
        // Totals and winners are computed over the current columns before anything is shown.
        sheet.updateScoresAndWinners(new ArrayList<>(columns.keySet()));
        showSheet();
    }

    private void showSheet() {
        // Called again after every structural change ("+" or a new language), so all views and
        // both cell maps are emptied first and only cells still on screen are refreshed.
        if (table == null || sheet == null) return;
        table.removeAllViews();
        totalViews.clear();
        subtotalViews.clear();

        langCodes.clear();
        langCodes.addAll(sheet.getLangCodes(sheet.getDefaultLangCode()));
        // List.remove(Object) drops only the first null entry, if there is one.
        langCodes.remove(null);
        // The language is picked once; a sheet that already has one keeps it.
        if (sheet.getLangCode() == null) {
            sheet.setLangCode(getBestLanguageCode());
        }
        // The button only shows when there is more than one language to choose; its label is the
        // current language's name followed by a marker.
        languageButton.setVisibility(langCodes.size() > 1 ? View.VISIBLE : View.GONE);
        languageButton.setText(languageName(sheet.getLangCode()) + " \u25BE");

        TableRow headerRow = new TableRow(getActivity());
        // Empty corner cell above the column of row labels.
        headerRow.addView(cell("", true));
        for (String header : columns.values()) {
            headerRow.addView(cell(header, true));
        }
        table.addView(headerRow);

        // roundNum counts only visible rounds, so the numbers in round labels match what is shown;
        // first tells shouldShowHeader whether this is the first visible round.
        int roundNum = 0;
        boolean first = true;
        for (ScoreSheet.ScoreSheetRound round : sheet.getRounds()) {
            if (round.isHidden()) continue;
            roundNum++;
            if (round.shouldShowHeader(sheet, first) && round.getLabel() != null) {
                TableRow roundHeader = new TableRow(getActivity());
                roundHeader.addView(cell(round.getLabel().getString(getActivity(), sheet.getLangCode(), roundNum, null), true));
                table.addView(roundHeader);
            }
            first = false;
            for (final ScoreSheet.ScoreSheetRow row : round.getRows()) {
                if (row.isHidden()) continue;
                TableRow tableRow = new TableRow(getActivity());
                tableRow.addView(cell(row.getLabel(), false));
                // One cell per column in the columns map's order, matching the header row above.
                for (final String key : columns.keySet()) {
                    String score = row.getScoreForScoreUuid(key);
                    if (readOnly) {
                        tableRow.addView(cell(score == null ? "" : score, false));
                    } else {
                        tableRow.addView(scoreField(row, key, score));
                    }
                }
                table.addView(tableRow);
            }
            if (round.shouldShowFooter(sheet)) {
                TableRow footer = new TableRow(getActivity());
                footer.addView(cell("", true));
                for (String key : columns.keySet()) {
                    // Each subtotal cell's tag holds its column key, so showTotals can ask this
                    // round for that column's subtotal.
                    TextView subtotalView = cell("", true);
                    subtotalView.setTag(key);
                    subtotalViews.put(subtotalView, round);
                    footer.addView(subtotalView);
                }
                table.addView(footer);
            }
        }

        // A rounds sheet grows while playing: "+" repeats the last round with empty scores.
        if (!readOnly && sheet.isRoundsSheet()) {
            TableRow addRoundRow = new TableRow(getActivity());
            TextView addRoundButton = cell("+", true);
            addRoundButton.setOnClickListener(v -> {
                ScoreSheet.ScoreSheetRound lastRound = sheet.lastVisibleRound(true);
                if (lastRound == null) return;
                sheet.addRepetitionForRound(lastRound);
                // mPlay is set whenever the sheet is editable, since statistics are always
                // read-only.
                mPlay.setDirty(true);
                // A full rebuild gives the new rows their own cells and fields.
                showSheet();
            });
            addRoundRow.addView(addRoundButton);
            table.addView(addRoundRow);
        }

        TableRow totalRow = new TableRow(getActivity());
        totalRow.addView(cell(getString(R.string.score_sheet_total_header), true));
        for (String key : columns.keySet()) {
            TextView totalView = cell("", true);
            totalViews.put(key, totalView);
            totalRow.addView(totalView);
        }
        table.addView(totalRow);
        showTotals();
    }

    private void showTotals() {
        for (Map.Entry<TextView, ScoreSheet.ScoreSheetRound> entry : subtotalViews.entrySet()) {
            // The tag set in showSheet is the column key, and the mapped round gives that column's
            // subtotal.
            entry.getKey().setText(formatted(entry.getValue().getTotalForScoreUuid((String) entry.getKey().getTag())));
        }
        for (Map.Entry<String, TextView> entry : totalViews.entrySet()) {
            BigDecimal total = sheet.getTotalForScoreUuid(entry.getKey());
            // A won column is marked; statistics columns have no winners.
            entry.getValue().setText(formatted(total) + (!stats && sheet.getWinForScoreUuid(entry.getKey()) ? " \u2605" : ""));
        }
    }

    /**
     * The sheet column of a score: its team in a team play, else its own uuid, or its player's
     * uuid for a score without one (a player added after the sheet was made).
     */
    private String columnKey(Play.PlayerScore score) {
        // A team is the key only when teams are on and the score has a non-empty team; otherwise
        // each score is its own column.
        if (mPlay.getUsesTeams() != null && mPlay.getUsesTeams() && score.getTeam() != null && score.getTeam().length() > 0) {
            return score.getTeam();
        }
        return score.getUuid().isEmpty() ? score.getPlayer().getUuid() : score.getUuid();
    }

    private static String formatted(BigDecimal value) {
        // Trailing zeros are dropped and exponents avoided: 12.50 gives "12.5", 100 stays "100"
        // rather than "1E+2", and null gives "".
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    private TextView cell(String text, boolean bold) {
        TextView textView = new TextView(getActivity());
        // 6 dp in pixels, so cells keep the same spacing on any screen density.
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        if (bold) textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    private EditText scoreField(final ScoreSheet.ScoreSheetRow row, final String key, String score) {
        EditText field = new EditText(getActivity());
        field.setMinEms(3);
        // Accepts signed decimals such as -3.5.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(score == null ? "" : score);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The sheet is updated on every edit, then totals and winners are recalculated
                // over all columns. Only the text cells are refreshed, because a rebuild with
                // showSheet would replace the field being typed in.
                row.setScoreForScoreUuid(key, s.toString());
                sheet.updateScoresAndWinners(new ArrayList<>(columns.keySet()));
                showTotals();
                mPlay.setDirty(true);
            }
        });
        return field;
    }

    /**
     * The sheet, the totals as scores and the winners are written to the play when leaving.
     */
    private void saveToPlay() {
        // Statistics, read-only views and plays without a sheet write nothing back.
        if (readOnly || mPlay == null || sheet == null) return;
        for (Play.PlayerScore score : mPlay.getScores()) {
            if (score.getPlayer() == null) continue;
            String key = columnKey(score);
            // Team members share one key, so each of them gets the team's total and win.
            score.setScore(formatted(sheet.getTotalForScoreUuid(key)));
            score.setWin(sheet.getWinForScoreUuid(key));
        }
        mPlay.setScoresheet(sheet.toJsonString());
        // Scores and wins may have changed, so the play's ranks are marked for recalculation.
        mPlay.setRankShouldBeUpdated(true);
    }

    /**
     * Opens the template request for the game (REQUEST_TEMPLATE) in place of this empty sheet,
     * with the play's expansions, its players and its seats (players plus NPCs).
     */
    private void requestTemplate() {
        Game game = mPlay.getPlayedGame();
        List<String> expansions = new ArrayList<>();
        for (Play.ExpansionPlay expansionPlay : mPlay.getExpansionPlays()) {
            if (expansionPlay.getExpansionGame() != null) expansions.add(expansionPlay.getExpansionGame().getName());
        }
        int players = 0;
        for (Play.PlayerScore score : mPlay.getScores()) {
            // Counts seats whose isNpc metadata is not 1; four scores with one NPC give 3 players
            // and a total count of 4.
            if (!Integer.valueOf(1).equals(AppUtils.valueForKeyInMetaData("isNpc", score.getMetaData()))) players++;
        }
        Intent intent = new Intent(getActivity(), PopupActivity.class);
        intent.putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.REQUEST_TEMPLATE);
        intent.putExtra(RequestSheetFragment.ARG_BGG_ID, (int) game.getBggId());
        intent.putExtra(RequestSheetFragment.ARG_GAME_NAME, game.getName());
        if (!expansions.isEmpty()) intent.putExtra(RequestSheetFragment.ARG_EXPANSIONS, TextUtils.join(", ", expansions));
        intent.putExtra(RequestSheetFragment.ARG_PLAYER_COUNT, players);
        intent.putExtra(RequestSheetFragment.ARG_TOTAL_PLAYER_COUNT, mPlay.getScores().size());
        // Removes this empty sheet from the back stack before the popup opens in its place.
        getParentFragmentManager().popBackStack();
        startActivity(intent);
    }

    private String languageName(String langCode) {
        // The name is given in the device's default language; a null code gives an empty label.
        return langCode == null ? "" : new Locale(langCode).getDisplayLanguage();
    }

    /**
     * The device's language when the sheet has it, otherwise the sheet's default language.
     */
    private String getBestLanguageCode() {
        // Entries keep the langCodes order, so the first match wins.
        Map<String, String> languages = new LinkedHashMap<>();
        for (String langCode : langCodes) {
            languages.put(langCode, languageName(langCode));
        }
        PlayEditScoreSheetLanguagePredicate isDeviceLanguage = new PlayEditScoreSheetLanguagePredicate(Locale.getDefault().getLanguage());
        for (Map.Entry<String, String> entry : languages.entrySet()) {
            if (isDeviceLanguage.test(entry)) return entry.getKey();
        }
        // No entry matched the device language.
        return sheet.getDefaultLangCode();
    }

    private void showLanguageMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        for (int i = 0; i < langCodes.size(); i++) {
            // Both the item id and its order are the index i, which onLanguageSelected maps back
            // to a code.
            popupMenu.getMenu().add(0, i, i, languageName(langCodes.get(i)));
        }
        popupMenu.setOnMenuItemClickListener(new PlayEditScoreSheetMenuItemClickListener(this));
        popupMenu.show();
    }

    private boolean onLanguageSelected(MenuItem item) {
        // The language is kept in the sheet, which is saved with the play, so an editable play is
        // marked changed.
        sheet.setLangCode(langCodes.get(item.getItemId()));
        if (mPlay != null && !readOnly) mPlay.setDirty(true);
        // Rebuilt so round labels appear in the chosen language.
        showSheet();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) return;
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }
        // The title is the game's name, or empty for statistics and plays without a game.
        getActivity().setTitle(mPlay != null && mPlay.getPlayedGame() != null ? mPlay.getPlayedGame().getName() : "");
    }

    @Override
    public void onPause() {
        // Runs before super on every pause, so the play holds the latest totals whenever this
        // screen is left.
        saveToPlay();
        super.onPause();
    }

    /**
     * Package-level static bridges let listener classes in this package reach the private methods.
     */
    static void showLanguageMenu(PlayEditScoreSheetFragment fragment, View view) {
        fragment.showLanguageMenu(view);
    }

    static boolean onLanguageSelected(PlayEditScoreSheetFragment fragment, MenuItem item) {
        return fragment.onLanguageSelected(item);
    }

    static boolean isEntryForLanguage(String languageCode, Map.Entry entry) {
        // languageCode must not be null; a null entry key simply gives false.
        return languageCode.equals(entry.getKey());
    }
}
