/*
 * Base for filter rules that keep an enabled flag among their parameters and render their active
 * settings as styled text. getFullFilterListMustPosNegType turns three key lists into up to three
 * labelled lines. It names each key through getNameForListKeyWithType and styles the connecting
 * words in the primary colour. Subclasses supply the plain active text and the title, and override
 * the name lookup so that list entries appear.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import java.util.List;

import nl.pelnotia.boardgamestats.R;

public abstract class BggFilterRule<T> extends SimpleFilterRule<T> {

	public static String ARG_FILTER_TYPE = "FilterType";
	public static String ARG_FILTER_RULE = "FilterRule";

	// Parameters
	private static final String ENABLED = "enabled";
	
	
	
	/**
	 * Makes the whole string bold italic and coloured; it mutates the same object and returns it.
	 */
	private SpannableString addStyle(SpannableString spannableString, int color) {
		spannableString.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	//Must Have: [LIST: AND] and [LIST: AND] and [LIST: AND] and [LIST: AND]
	//And: [LIST: AND] or [LIST: AND] or [LIST: AND] or [LIST: AND]
	//And not: [LIST: AND] or [LIST: AND] or [LIST: AND] or [LIST: AND]
	//Not: [LIST: AND] or [LIST: AND] or [LIST: AND] or [LIST: AND]
	public abstract String getActiveFilterText(Context context);
	
	public abstract String getTitle(Context context);
	
	/**
	 * Returns null here, so every list entry is left out unless a subclass overrides it.
	 */
	public String getNameForListKeyWithType(Object key, String filterType, Context context) {
		return null;
	}
	
	/**
	 * By default wraps the plain active text with no spans.
	 */
	public SpannedString getFullActiveFilterText(Context context) {
		return new SpannedString(getActiveFilterText(context));
	}
	
	/**
	 * Entries found in both mustPos and andPos appear only on the must-have line. Example: mustPos
	 * [A, B, C], andPos [C, D, E] and neg [F] give a must-have line "A, B and C", then an and line
	 * "D or E", then an and-not line "F", with label wording taken from string resources.
	 */
	public final SpannedString getFullFilterListMustPosNegType(List mustPos, List andPos, List neg, String filterType, Context context) {
		SpannableStringBuilder mustPosStringBuilder = new SpannableStringBuilder();
		SpannableStringBuilder andPosStringBuilder;
		SpannableStringBuilder negStringBuilder = new SpannableStringBuilder();
		
		SpannableStringBuilder returnStringBuilder = new SpannableStringBuilder();
		
		String theKey;
		
		int foregroundColor = ContextCompat.getColor(context, R.color.colorPrimary);
		SpannableString orSpannableString = addStyle(new SpannableString(" " + context.getString(R.string.or) + " "), foregroundColor);
		SpannableString andSpannableString = addStyle(new SpannableString(" " + context.getString(R.string.and) + " "), foregroundColor);
		
		SpannableString andSpannable = addStyle(new SpannableString(context.getString(R.string.and)), foregroundColor);
		SpannableString andNotSpannable = addStyle(new SpannableString(context.getString(R.string.and_not)), foregroundColor);
		SpannableString notSpannable = addStyle(new SpannableString(context.getString(R.string.not_inline)), foregroundColor);
		SpannableString mustHaveSpannable = addStyle(new SpannableString(context.getString(R.string.filter_status_must_have)), foregroundColor);
		
		
		//And
		for (int i = 0; i < mustPos.size(); i++) {
			Object mustPosId = mustPos.get(i);
			// A separator goes before every entry but the first, and the last entry gets the
			// styled and instead of a comma.
			if (mustPosStringBuilder.length() > 0) {
				if (i == mustPos.size() - 1) {
					mustPosStringBuilder.append(andSpannableString);
				} else {
					mustPosStringBuilder.append(", ");
				}
			}

			theKey = getNameForListKeyWithType(mustPosId, filterType, context);
			if (theKey != null) {
				mustPosStringBuilder.append(theKey);
			}
		}
		if (mustPosStringBuilder.length() > 0) {
			returnStringBuilder.append(mustHaveSpannable);
			returnStringBuilder.append(": ");
			returnStringBuilder.append(mustPosStringBuilder);
		}
		
		//Or
		andPosStringBuilder = new SpannableStringBuilder();
		// Finds the last andPos entry not already in mustPos, so the styled or lands before the
		// last entry actually shown; the index stays at -1 when every entry is in mustPos.
		int lastAndPosIndex = andPos.size() - 1;
		while (lastAndPosIndex >= 0 && mustPos.contains(andPos.get(lastAndPosIndex))) {
			lastAndPosIndex--;
		}
		for (int i = 0; i < andPos.size(); i++) {
			Object andPosId = andPos.get(i);
			if (!mustPos.contains(andPosId)) {
				if (andPosStringBuilder.length() > 0) {
					if (i == lastAndPosIndex) {
						andPosStringBuilder.append(orSpannableString);
					} else {
						andPosStringBuilder.append(", ");
					}
				}
				theKey = getNameForListKeyWithType(andPosId, filterType, context);
				if (theKey != null) {
					andPosStringBuilder.append(theKey);
				}
			}
		}
		if (andPosStringBuilder.length() > 0) {
			// The And label is written only when a must-have line comes before it; on its own the
			// list has no label.
			if (returnStringBuilder.length() > 0) {
				returnStringBuilder.append("\n");
				returnStringBuilder.append(andSpannable);
				returnStringBuilder.append(": ");
			}
			returnStringBuilder.append(andPosStringBuilder);
		}
		
		for (int i = 0; i < neg.size(); i++) {
			Object negId = neg.get(i);
			if (negStringBuilder.length() > 0) {
				if (i == neg.size() - 1) {
					negStringBuilder.append(orSpannableString);
				} else {
					negStringBuilder.append(", ");
				}
			}
			theKey = getNameForListKeyWithType(negId, filterType, context);
			if (theKey != null) {
				negStringBuilder.append(theKey);
			}
		}
		// After earlier lines the negatives read as And not; on their own they read as Not.
		if (negStringBuilder.length() > 0) {
			if (returnStringBuilder.length() > 0) {
				returnStringBuilder.append("\n");
				returnStringBuilder.append(andNotSpannable);
				returnStringBuilder.append(": ");
			} else {
				returnStringBuilder.append(notSpannable);
				returnStringBuilder.append(": ");
			}
			returnStringBuilder.append(negStringBuilder);
		}
		
		return new SpannedString(returnStringBuilder);
	}
	
	public final boolean isEnabled() {
		Object enabledObject = getParameter(ENABLED);
		// Accepts the flag stored as an Integer, where only 1 means enabled, or as a Boolean;
		// setEnabled stores a Boolean.
		if (enabledObject instanceof Integer) {
			return (((Integer)enabledObject) == 1);
		} else if (enabledObject instanceof Boolean) {
			return (Boolean) enabledObject;
		} else {
			//If it is null we probably want to return true
			return true;
		}
	}
	
	public final void setEnabled(boolean enabled) {
		setParameter(ENABLED, enabled);
	}
	
}
