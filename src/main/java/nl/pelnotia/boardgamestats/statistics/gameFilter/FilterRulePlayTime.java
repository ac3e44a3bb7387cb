/*
 * Filters games by a play-time range in minutes, kept as two integer parameters in
 * SimpleFilterRule, and turns that range into a WHERE clause and a short label; it gives no HAVING
 * clause or where-arguments.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRulePlayTime extends SimpleFilterRule<FilterRulePlayTime> implements Serializable {

	private static final String MIN_PLAY_TIME = "minPlayTime";
	private static final String MAX_PLAY_TIME = "maxPlayTime";
	private static final String MIN_PLAY_TIME_OLD = "minPlaytime";
	private static final String MAX_PLAY_TIME_OLD = "maxPlaytime";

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
		// Both bounds must be set; with only one, the rule adds no clause.
		if (minPlayTime() == null || maxPlayTime() == null) {
			return null;
		}

		return GameHelper.filterWhereClauseForPlayTime(minPlayTime(), maxPlayTime());
	}

	@Override
	public String getLabel(Context context, String emptyValueLabel) {
		// Prints at most one decimal, using the device locale's separator, so 90 minutes becomes
		// 1.5 hours (1,5 in some locales).
		DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.getDefault()));

		if (minPlayTime() == null || maxPlayTime() == null) {
			return emptyValueLabel;
		}

		// Traced: 0 to 15 gives the under-15-minutes form; 15 to 30 gives a minutes range; 600 to
		// 1000 gives the over-10-hours form built from the minimum alone; 120 to 240 gives a 2 to
		// 4 hours range.
		if (minPlayTime() == 0) {
			String template = context.getString(R.string.lt_n_mins); // <15 mins

			return String.format(template, maxPlayTime());
		}
		else if (minPlayTime() < 60) {
			String template = context.getString(R.string.x_y_mins); // 15-30 mins

			return String.format(template, minPlayTime(), maxPlayTime());
		}
		else if (maxPlayTime() >= 1000) {
			String template = context.getString(R.string.gt_n_hours); // >10h

			return String.format(template, decimalFormat.format(minPlayTime() / 60.0));
		}
		else {
			String template = context.getString(R.string.x_y_hours); // 2-4h

			return String.format(template, decimalFormat.format(minPlayTime() / 60.0), decimalFormat.format(maxPlayTime() / 60.0));
		}
	}

	/**
	 * Reads the current key first and falls back to the lower-case spelling, so rules saved under
	 * either name still work. The setters write only the current key, which then takes precedence.
	 */
	public Integer maxPlayTime() {
		Integer val = (Integer) getParameter(MAX_PLAY_TIME);
		if (val != null) {
			return val;
		}

		return (Integer) getParameter(MAX_PLAY_TIME_OLD);
	}

	public Integer minPlayTime() {
		Integer val = (Integer) getParameter(MIN_PLAY_TIME);
		if (val != null) {
			return val;
		}

		return (Integer) getParameter(MIN_PLAY_TIME_OLD);
	}

	public void setMaxPlayTime(Integer maxPlayTime) {
		setParameter(MAX_PLAY_TIME, maxPlayTime);
	}

	public void setMinPlayTime(Integer minPlayTime) {
		setParameter(MIN_PLAY_TIME, minPlayTime);
	}

}
