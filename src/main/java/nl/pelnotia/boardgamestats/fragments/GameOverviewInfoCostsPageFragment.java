/*
 * Fills the costs page of a game overview from the hosting GameOverviewActivity's BGSGameStats:
 * total purchase cost, and cost per play, per hour, per player and per player-hour. Each value has
 * its base, such as the number of copies, plays, minutes or players, shown in parentheses beside
 * it. onCreateView draws the page once if stats are available, and update redraws the existing
 * view with new stats. The per-hour and per-player rows are visible only with deep stats;
 * otherwise a label is shown that opens the deep-stats info popup. Until the stats report they are
 * loaded, values show an ellipsis and the bases stay empty.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

public class GameOverviewInfoCostsPageFragment extends Fragment {
    private BGSGameStats gameStats;
    private int selectedPlayerCount;

    public GameOverviewInfoCostsPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_game_info_costs_page, container, false);

        if(getActivity() instanceof GameOverviewActivity) {
            this.gameStats = ((GameOverviewActivity)getActivity()).getGameStats();
            if(gameStats != null) {
                updateLabels(fragmentView);
            }
        }
        return fragmentView;
    }

    private void updateLabels(final View view) {
        // Returns when the view is not created yet or when there is neither a game nor a group to
        // show costs for.
        if(view == null || this.gameStats == null || (this.gameStats.getGame(getActivity()) == null && this.gameStats.getGameGroup() == null))
            return;

        TextView perHourLabel = (TextView) view.findViewById(R.id.perHourLabel);
        TextView perPlayerLabel = (TextView) view.findViewById(R.id.perPlayerLabel);
        TextView perPlayerHourLabel = (TextView) view.findViewById(R.id.perPlayerHourLabel);
        TextView purchaseCostValue = (TextView) view.findViewById(R.id.purchaseCostValue);
        TextView perPlayValue = (TextView) view.findViewById(R.id.perPlayValue);
        TextView perHourValue = (TextView) view.findViewById(R.id.perHourValue);
        TextView perPlayerValue = (TextView) view.findViewById(R.id.perPlayerValue);
        TextView perPlayerHourValue = (TextView) view.findViewById(R.id.perPlayerHourValue);
        TextView purchaseCostLabel2 = (TextView) view.findViewById(R.id.purchaseCostLabel2);
        TextView perPlayLabel2 = (TextView) view.findViewById(R.id.perPlayLabel2);
        TextView perHourLabel2 = (TextView) view.findViewById(R.id.perHourLabel2);
        TextView perPlayerLabel2 = (TextView) view.findViewById(R.id.perPlayerLabel2);
        TextView perPlayerHourLabel2 = (TextView) view.findViewById(R.id.perPlayerHourLabel2);

        TextView deepStatsLabel = (TextView) view.findViewById(R.id.labelDeepStats);
        boolean deepStats = AppUtils.hasDeepStats(getActivity());
        // The deep-stats label is shown only when deep stats are off, so it replaces the rows it
        // explains.
        deepStatsLabel.setVisibility(deepStats ? View.GONE : View.VISIBLE);
        deepStatsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof GameOverviewActivity) {
                    ((GameOverviewActivity)getActivity()).popupDeepstatsInfo();
                }
            }
        });

        // INVISIBLE rather than GONE keeps the hidden rows' space, so the layout does not shift
        // when deep stats are turned on.
        perHourLabel.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perPlayerLabel.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perPlayerHourLabel.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perHourValue.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perPlayerValue.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perPlayerHourValue.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perHourLabel2.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perPlayerLabel2.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);
        perPlayerHourLabel2.setVisibility(deepStats ? View.VISIBLE : View.INVISIBLE);

        // The null check repeats the guard above. The statsLoaded check stops the cost getters
        // from being read before the stats are computed, and returns after filling the
        // placeholders.
        if(gameStats == null || !gameStats.statsLoaded()) {
            // Loading
            purchaseCostValue.setText("…");
            perPlayValue.setText("…");
            perHourValue.setText("…");
            perPlayerValue.setText("…");
            perPlayerHourValue.setText("…");
            purchaseCostLabel2.setText("");
            perPlayLabel2.setText("");
            perHourLabel2.setText("");
            perPlayerLabel2.setText("");
            perPlayerHourLabel2.setText("");
            return;
        }

        String currencyStr = this.gameStats.getCostCurrency();
        BigDecimal costTotal = this.gameStats.getCostTotal();
        BigDecimal costPerPlay = this.gameStats.getCostPerPlay();
        BigDecimal costPerHour = this.gameStats.getCostPerHour();
        BigDecimal costPerPlayer = this.gameStats.getCostPerPlayer();
        BigDecimal costPerPlayerHour = this.gameStats.getCostPerPlayerHour();
        int costCopyCount = this.gameStats.getCostCopyCount();
        int costPerPlayPlayCount = this.gameStats.getCostPerPlayPlayCount();
        int costPerHourMinuteBase = this.gameStats.getEstimatedTotalDurationMinWithTotalGameStats(null, true);
        int costPerPlayerBase = this.gameStats.getCostPerPlayerBase();
        int costPerPlayerMinuteBase = this.gameStats.getCostPerPlayerMinuteBase();

        // No currency when none is set or "Other" was selected from the list
        Currency costCurrency = null;
        // "Other" is compared with the localized string, in any letter case. Currency.getInstance
        // throws IllegalArgumentException for a code it does not know. That exception is caught
        // and leaves costCurrency null, so the cost falls back to plain number formatting.
        if(!AppUtils.isEmpty(currencyStr) && !currencyStr.equalsIgnoreCase(getString(R.string.other))) {
            try {
                costCurrency = Currency.getInstance(currencyStr);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Both formatters use the default locale. Forcing exactly two fraction digits also
        // overrides a currency's own default, so a currency with no minor unit still shows two
        // decimals. For example, 12.5 without a currency prints as 12.50 with the locale's decimal
        // sign.
        NumberFormat costFormatter = costCurrency == null ? NumberFormat.getNumberInstance() : NumberFormat.getCurrencyInstance();
        if(costCurrency != null) {
            costFormatter.setCurrency(costCurrency);
        }
        costFormatter.setMinimumFractionDigits(2);
        costFormatter.setMaximumFractionDigits(2);

        // A null cost shows "-" rather than a formatted zero.
        purchaseCostValue.setText(costTotal == null ? "-" : costFormatter.format(costTotal));
        perPlayValue.setText(costPerPlay == null ? "-" : costFormatter.format(costPerPlay));
        perHourValue.setText(costPerHour == null ? "-" : costFormatter.format(costPerHour));
        perPlayerValue.setText(costPerPlayer == null ? "-" : costFormatter.format(costPerPlayer));
        perPlayerHourValue.setText(costPerPlayerHour == null ? "-" : costFormatter.format(costPerPlayerHour));
        // The singular string is used only for a count of exactly 1. Zero and larger counts use
        // the plural, so 3 copies show the plural text formatted with 3, in parentheses.
        purchaseCostLabel2.setText("(" + String.format(getString(costCopyCount == 1 ? R.string.label_count_game_copy_singular : R.string.label_count_game_copy_plural), costCopyCount) + ")");
        perPlayLabel2.setText("(" + String.format(getString(costPerPlayPlayCount == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), costPerPlayPlayCount) + ")");
        // The minute base is formatted as a total time by AppUtils.formatTotalTime; the cast only
        // boxes the int.
        perHourLabel2.setText("(" + AppUtils.formatTotalTime(getActivity(), (Integer) costPerHourMinuteBase, false, false) + ")");
        perPlayerLabel2.setText("(" + String.format(getString(costPerPlayerBase == 1 ? R.string.label_count_player_singular : R.string.label_count_player_plural), costPerPlayerBase) + ")");
        perPlayerHourLabel2.setText("(" + AppUtils.formatTotalTime(getActivity(), (Integer) costPerPlayerMinuteBase, false, false) + ")");
    }

    /**
     * Stores the new stats even when detached. Without an activity no redraw happens, and a null
     * view makes updateLabels return at once.
     */
    public void update(BGSGameStats gstats) {
        this.gameStats = gstats;
        if(getActivity() == null) return;

        updateLabels(getView());
    }
}
