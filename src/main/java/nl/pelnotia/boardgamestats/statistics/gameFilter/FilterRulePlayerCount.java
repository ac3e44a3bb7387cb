/*
 * Filters games by supported player count, kept as a list of integers in a SimpleFilterRule
 * parameter. The list is reduced to its smallest and largest values for both the WHERE clause and
 * the label.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRulePlayerCount extends SimpleFilterRule<FilterRulePlayerCount> implements Serializable {

	private static final String SUPPORTED_PLAYER_COUNTS = "supportedPlayerCounts";

	@Override
	public String filterHavingClause(boolean advanced) {
		return null;
	}

	@Override
	public List<String> filterWhereArgs(boolean advanced) {
		return null;
	}

	@Override
	public String filterWhereClause(boolean advanced) {
		// A null or empty list means no filter.
		if (getSupportedPlayerCounts() == null || getSupportedPlayerCounts().size() == 0) {
			return null;
		}

		// Only the range reaches the SQL, so counts between the extremes match even when not
		// listed: [2, 5] filters on 2 to 5 players.
		int minPlayerCount = 1000, maxPlayerCount = 0;
		for (int val : getSupportedPlayerCounts()) {
			minPlayerCount = Math.min(minPlayerCount, val);
			maxPlayerCount = Math.max(maxPlayerCount, val);
		}

		return GameHelper.filterWhereClauseForPlayerCounts(minPlayerCount, maxPlayerCount);
	}

	@Override
	public String getLabel(Context context, String emptyValueLabel) {
		if (getSupportedPlayerCounts() == null || getSupportedPlayerCounts().size() == 0) {
			return emptyValueLabel;
		}

		// Several counts show as a min-max range, so [3, 4] gives a 3-4 players label; a single
		// count of 0 falls back to the empty label, and 1 uses the singular form.
		if (getSupportedPlayerCounts().size() != 1) {
			int minPlayerCount = 1000, maxPlayerCount = 0;
			for (int val : getSupportedPlayerCounts()) {
				minPlayerCount = Math.min(minPlayerCount, val);
				maxPlayerCount = Math.max(maxPlayerCount, val);
			}

			String template = context.getString(R.string.x_y_players); // 3-4 players
			return String.format(template, minPlayerCount, maxPlayerCount);
		}
		else {
			int countPlayers = getSupportedPlayerCounts().get(0);
			if (countPlayers == 0) {
				return emptyValueLabel;
			}
			else if (countPlayers == 1) {
				return context.getString(R.string.one_player);
			}
			else {
				String template = context.getString(R.string.n_players);
				return String.format(template, countPlayers);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getSupportedPlayerCounts() {
		return (List<Integer>) getParameter(SUPPORTED_PLAYER_COUNTS);
	}

	public void setSupportedPlayerCounts(List<Integer> vals) {
		setParameter(SUPPORTED_PLAYER_COUNTS, vals);
	}

}
