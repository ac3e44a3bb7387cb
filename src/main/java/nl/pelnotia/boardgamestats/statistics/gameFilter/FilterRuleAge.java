/*
 * Age filter that stores a minimum age parameter. It contributes only a WHERE clause, built by
 * GameHelper, and ignores negate. When no age is set it gives no clause at all.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.GameHelper;

public class FilterRuleAge extends SimpleFilterRule<FilterRuleAge> implements Serializable {

	private static final String MIN_AGE = "minAge";
	
	@Override
	public String filterHavingClause(boolean negate) {
		return null;
	}

	@Override
	public String filterWhereClause(boolean negate) {
		if (minAge() == null) {
			return null;
		}
		return GameHelper.filterWhereClauseForAge(minAge());
	}

	@Override
	public List<String> filterWhereArgs(boolean negate) {
		return null;
	}

	@Override
	public String getLabel(Context context, String defaultTitle) {
		// A null age, or the value 100, shows the default title instead of the formatted age.
		if (minAge() != null && minAge() != 100) {
			return String.format(context.getString(R.string.nplus), minAge());
		} else {
			return defaultTitle;
		}
	}

	public Integer minAge() {
		return (Integer) getParameter(MIN_AGE);
	}

	public void setMinAge(Integer age) {
		setParameter(MIN_AGE, age);
	}
	
}
