/*
 * Filters games by one kind of BGG-linked list (designer, artist, publisher, category, mechanic,
 * family or primary publisher), chosen by a filter type stored as an enum ordinal. Usually the
 * work is done in SQL: filterWhereClause builds conditions from GameHelper rules, one per selected
 * id, fills currentWhereArgs, and postFilterMatchFunction lets every game through. For the
 * publisher type with useVersionPublisher set it is the other way round: the where clause is null
 * and the post-filter compares publisher names against the "VersionPublishers" metadata of each
 * game's copies. Ids are turned into names through the data loader for both display text and that
 * post-filter.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;
import android.text.SpannedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.BggEntity;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.GameHelper;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class FilterRuleBggList extends BggFilterRule<FilterRuleBggList> {
	/**
	 * Arguments for the clause last built, in the order the conditions appear; cleared at the
	 * start of every enabled filterWhereClause call.
	 */
	private List<String> currentWhereArgs = new ArrayList<>();


	/**
	 * Builds one rule per JSON object, in array order; a JSONException from reading or filling an
	 * entry stops the whole list.
	 */
	static List<FilterRuleBggList> createInstances(JSONArray array) throws JSONException {
		List<FilterRuleBggList> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new FilterRuleBggList().fillInstance(array.getJSONObject(i)));
		}
		return list;
	}

	public static final String FILTER_TYPE = "filterType";
	public static final String POSITIVE_IDS = "positiveId";
	public static final String NEGATIVE_IDS = "negativeId";
	public static final String MUST_HAVE_IDS = "mustHaveId";
	public static final String USE_VERSION_PUBLISHER = "useVersionPublisher";


	public String filterHavingClause(boolean inverted) {
        return null;
    }
    public List<String> filterWhereArgs(boolean inverted) {
        return currentWhereArgs;
    }
    /**
     * inverted is ignored. Each must-have id becomes its own AND condition, positives that are not
     * must-haves form one parenthesised OR group, and each negative adds a negated condition.
     * Example: must-have [5], positives [5, 7, 9], negatives [3] give "rule AND (rule OR rule) AND
     * negRule", with arguments for ids 5, 7, 9, 3 in that order.
     */
    public String filterWhereClause(boolean inverted) {
		if (!isEnabled()) {
			return null;
		}
		List<String> whereClauseParts = new ArrayList<>();
		currentWhereArgs.clear();

		List<Integer> posItems = getPositiveIds();
		List<Integer> negItems = getNegativeIds();
		List<Integer> bothItems = getMustHaveIds();

		BggFilterListType type = getFilterType();
		// The arguments were already cleared above, so this mode leaves filterWhereArgs empty.
		if (type == BggFilterListType.publisher && getUseVersionPublisher()) {
			// Version publishers are handled by the post filter
			return null;
		}
		String rule = GameHelper.filterWhereClauseForType(type, false);

		// Add all must haves statements
		if (!bothItems.isEmpty()) {
			for (Integer id : bothItems) {
				whereClauseParts.add(rule);
				// Every id is wrapped in the same delimiter character on both sides, the same
				// wrapping used for positives and negatives.
				String wrappedId = "\uff0f" + id + "\uff0f";
				currentWhereArgs.add(wrappedId);
			}
		}
		// Add the positive OR list statement
		if (!posItems.isEmpty()) {
			List<String> posParts = new ArrayList<>();
			for (Integer id : posItems) {
				// Only add to positive list if not already included as mustHave
				if (!bothItems.contains(id)) {
					posParts.add(rule);
					String wrappedId = "\uff0f" + id + "\uff0f";
					currentWhereArgs.add(wrappedId);
				}
			}
			// Wrap the positive OR list
			if (posParts.size() == 1) {
				whereClauseParts.add(posParts.get(0));
			} else if (posParts.size() > 1) {
				StringBuilder newRule = new StringBuilder(" (");
				newRule.append(posParts.get(0));
				for (int i = 1; i < posParts.size(); i++) {
					newRule.append(" OR ");
					newRule.append(posParts.get(i));
				}
				newRule.append(") ");
				whereClauseParts.add(newRule.toString());
			}
		}
		// Add all for the negative included
		if (!negItems.isEmpty()) {
			String negativeRule = GameHelper.filterWhereClauseForType(type, true);
			for (Integer id : negItems) {
				whereClauseParts.add(negativeRule);
				String wrappedId = "\uff0f" + id + "\uff0f";
				currentWhereArgs.add(wrappedId);
			}
		}
		// Combine all parts with AND
		if (whereClauseParts.isEmpty()) {
			return null;
		} else if (whereClauseParts.size() == 1) {
			return whereClauseParts.get(0);
		} else {
			StringBuilder clause = new StringBuilder(whereClauseParts.get(0));
			for (int i = 1; i < whereClauseParts.size(); i++) {
				clause.append(" AND ").append(whereClauseParts.get(i));
			}
			return clause.toString();
		}
    }

    @Override
    public String getNameForListKeyWithType(Object key, String listType, Context context) {
		if (key instanceof Integer) {
            Integer id = (Integer) key;
			BggEntity item = AppUtils.getDataLoader(context).getBggEntity(id, listType == null ? "" : listType);
			return item == null ? null : item.getObjectName();
        } else {
            return null;
        }
    }

	/**
	 * Returns the game's stored list text for the type, with null turned into an empty string;
	 * primaryPublisher reads its own field.
	 */
	public static String listPropertyForGameAndType(Game game, BggFilterListType type) {
		String link;
		switch (type) {
			case designer:
				link = game.getBgg_designers(); break;
			case artist:
				link = game.getBgg_artists(); break;
			case publisher:
				link = game.getBgg_publishers(); break;
			case category:
				link = game.getBgg_categories(); break;
			case mechanic:
				link = game.getBgg_mechanics(); break;
			case family:
				link = game.getBgg_families(); break;
			case primaryPublisher:
				link = game.getBgg_publishersPrimary(); break;
			default:
				throw new IncompatibleClassChangeError();
		}
		return link == null ? "" : link;
	}

	public static String titleForListType(Context context, BggFilterListType type) {
		if (type.equals(BggFilterListType.designer)) {
			return context.getString(R.string.designer);
		} else if (type.equals(BggFilterListType.artist)) {
			return context.getString(R.string.artist);
		} else if (type.equals(BggFilterListType.publisher)) {
			return context.getString(R.string.publisher);
		} else if (type.equals(BggFilterListType.category)) {
			return context.getString(R.string.category);
		} else if (type.equals(BggFilterListType.mechanic)) {
			return context.getString(R.string.mechanic);
		} else if (type.equals(BggFilterListType.family)) {
			return context.getString(R.string.family);
		} else if (type.equals(BggFilterListType.primaryPublisher)) {
			return context.getString(R.string.primary_publisher);
		}
		return "";
	}

	/**
	 * primaryPublisher maps to "publisher", so both types look up entities of the same kind.
	 */
	public static String typeStringForListType(BggFilterListType type) {
		switch (type) {
			case designer:
				return "designer";
			case artist:
				return "artist";
			case publisher:
				return "publisher";
			case category:
				return "category";
			case mechanic:
				return "mechanic";
			case family:
				return "family";
			case primaryPublisher:
				return "publisher";
			default:
				throw new IncompatibleClassChangeError();
		}
	}

	/**
	 * The names follow the order and number of entities the loader returns, which may differ from
	 * ids if some are missing.
	 */
	private List<String> getItemsForIdsAndType(List<Integer> ids, String listType) {
		List<String> names = new ArrayList<>();
		List<BggEntity> entities = AppUtils.getDataLoader().getBggEntities(ids, listType);
		for (BggEntity item : entities) {
			names.add(item.getObjectName());
		}
		return names;
	}

    /**
     * Only the publisher type with useVersionPublisher set filters anything here; every other type
     * returns true, because its work is done in SQL. Ids are turned into names, and each test is a
     * substring check on the joined metadata text. Example: negative name "Acme" rejects a game
     * whose copies list "Acme Games", since the joined text contains it.
     */
    public boolean postFilterMatchFunction(Game game) {
		BggFilterListType filterType = getFilterType();
		if (filterType == BggFilterListType.publisher && getUseVersionPublisher()) {
			if (!isEnabled()) {
				return true;
			}
			List<Integer> posItems = getPositiveIds();
			List<Integer> negItems = getNegativeIds();
			List<Integer> bothItems = getMustHaveIds();

			if (posItems.isEmpty() && negItems.isEmpty()) {
				return true;
			}
			String type = typeStringForListType(BggFilterListType.publisher);
			List<String> posNames = getItemsForIdsAndType(posItems, type);
			List<String> negNames = getItemsForIdsAndType(negItems, type);
			List<String> mustHaveNames = getItemsForIdsAndType(bothItems, type);

			// Convert to a unified string first
			StringBuilder unifiedAllBuilder = new StringBuilder();
			for (GameCopy copy : game.getCopies()) {
				String meta = (String) copy.getMeta("VersionPublishers");
				if (meta != null) {
					// A comma follows each copy's text, so the joined string is empty only when no
					// copy has this metadata.
					unifiedAllBuilder.append(meta).append(",");
				}
			}
			String unifiedAll = unifiedAllBuilder.toString();

			// Check for any negatives present
			if (!negNames.isEmpty()) {
				for (String label : negNames) {
					if (unifiedAll.contains(label)) {
						return false;
					}
				}
			}
			// Check for all in boths also present
			if (!mustHaveNames.isEmpty()) {
				if (unifiedAll.isEmpty()) {
					return false;
				}
				for (String label : mustHaveNames) {
					if (!unifiedAll.contains(label)) {
						return false;
					}
				}
			}
			// If any items in positive, require one
			if (!posNames.isEmpty()) {
				if (unifiedAll.isEmpty()) {
					return false;
				}
				// Positives are compared with must-haves by name here, not by id.
				int itemCount = 0, matchCount= 0;
				for (String label : posNames) {

					// Only check non-both items (otherwise they'd be double)
					if (!mustHaveNames.contains(label)) {
						itemCount++;
						if (unifiedAll.contains(label)) {
							matchCount++;
						}
					}
				}
				if (itemCount > 0 && matchCount == 0) {
					return false;
				}
			}
		}
		return true;
    }

    public String getTitle(Context context) {
        return titleForListType(context, getFilterType());
    }
    /**
     * A single positive or negative is shown by its entity name, falling back to the count text
     * when the lookup fails. Must-have notes appear only with more than one positive, and nothing
     * selected gives the "any" string.
     */
    public String getActiveFilterText(Context context) {
		int posItemCount = getPositiveIds().size();
		int negItemCount = getNegativeIds().size();
		int bothItemCount = getMustHaveIds().size();

        // Determine what text to display, e.g. X designer, Y excluded
        StringBuilder activeFilterText = new StringBuilder();
		String typeString = typeStringForListType(getFilterType());
		if (posItemCount == 0 && negItemCount == 0 && bothItemCount == 0) {
            // If nothing is selected, show "any"
			activeFilterText.append(context.getString(R.string.any));
        } else {
			if (posItemCount > 0) {
				String text = String.format(pluralFormatForType(context), posItemCount);
				if (posItemCount == 1) {
					BggEntity item = AppUtils.getDataLoader(context).getBggEntity(getPositiveIds().get(0), typeString);
					if (item != null) {
						text = item.getObjectName();
					} // If item null, keep the default text.
				}
				activeFilterText.append(text);
			}

			// Add a description for bothItems
			if (bothItemCount > 0 && posItemCount > 1) {
				if (bothItemCount == posItemCount) {
					activeFilterText.append(String.format(", %1$s", context.getString(R.string.filter_status_must_have)));
				} else {
					String mustHaveDescr = String.format(context.getString(R.string.filter_status_of_which_n_must_have), bothItemCount);
					activeFilterText.append(String.format(", %1$s", mustHaveDescr));
				}
			}

			if (negItemCount > 0) {
				if (posItemCount > 0) {
                    activeFilterText.append(", ");
                }
				String text = String.format(context.getString(R.string.n_excluded),  negItemCount);
				if (negItemCount == 1) {
					BggEntity item = AppUtils.getDataLoader(context).getBggEntity(getNegativeIds().get(0), typeString);
					if (item != null) {
						text = String.format(context.getString(R.string.filter_status_not_x), item.getObjectName());
					} // If item null, keep the default text.
				}
				activeFilterText.append(text);
            }
        }
        return activeFilterText.toString();
    }
	@Override
	public SpannedString getFullActiveFilterText(Context context) {
		List<Integer> mustHaves = getMustHaveIds();
		List<Integer> positives = getPositiveIds();
		List<Integer> negatives = getNegativeIds();

		if (positives.isEmpty() && negatives.isEmpty() && mustHaves.isEmpty()) {
			return new SpannedString(context.getString(R.string.any));
		}
		String listType = typeStringForListType(getFilterType());
		return getFullFilterListMustPosNegType(mustHaves, positives, negatives, listType, context);
	}

	@Override
	public String getLabel(Context context, String emptyText) {
		int posItemCount = getPositiveIds().size();
		int negItemCount = getNegativeIds().size();
		int bothItemCount = getMustHaveIds().size();
		if (posItemCount == 0 && negItemCount == 0 && bothItemCount == 0) {
			if (emptyText != null) {
				return emptyText;
			}
			return context.getString(R.string.any);
		}
		StringBuilder label = new StringBuilder();
		if (posItemCount > 0) {
			label.append(String.format(pluralFormatForType(context), posItemCount));
			if (bothItemCount > 0) {
				label.append(String.format(" (%1$d!)", bothItemCount));
			}
			if (negItemCount > 0) {
				label.append(String.format(", \u2260%1$d", negItemCount));
			}
		} else if (negItemCount > 0) {
			label.append(String.format(context.getString(R.string.n_excluded), negItemCount));
		}
		return label.toString();
	}

	public boolean hasSelection() {
		int posItemCount = getPositiveIds().size();
		int negItemCount = getNegativeIds().size();
		int bothItemCount = getMustHaveIds().size();
		return posItemCount != 0 || negItemCount != 0 || bothItemCount != 0;
	}

	/**
	 * For this list, the format to use for "some" of this type that are selected
	 * @param context current context to retrieve text resources
	 * @return the plural format string for the filter type, or an empty string
	 */
	private String pluralFormatForType(Context context) {
		BggFilterListType listType = getFilterType();
		String formatStr = "";
		if (listType == BggFilterListType.designer) {
			formatStr = context.getString(R.string.n_designers);
		} else if (listType == BggFilterListType.artist) {
			formatStr = context.getString(R.string.n_artists);
		} else if (listType == BggFilterListType.publisher) {
			formatStr = context.getString(R.string.n_publishers);
		} else if (listType == BggFilterListType.category) {
			formatStr = context.getString(R.string.n_categories);
		} else if (listType == BggFilterListType.mechanic) {
			formatStr = context.getString(R.string.n_mechanics);
		} else if (listType == BggFilterListType.family) {
			formatStr = context.getString(R.string.n_families);
		} else if (listType == BggFilterListType.primaryPublisher) {
			formatStr = context.getString(R.string.n_primary_publishers);
		}
		return formatStr;
	}


    @SuppressWarnings("unchecked")
	public List<Integer> getPositiveIds() {
        Object value = getParameter(POSITIVE_IDS);
        if (value instanceof List) {
            return (List<Integer>) value;
        }
        return Collections.emptyList();
    }

    public void setPositiveIds(List<Integer> ids) {
        setParameter(POSITIVE_IDS, ids == null ? Collections.EMPTY_LIST : ids);
    }


    @SuppressWarnings("unchecked")
	public List<Integer> getNegativeIds() {
        Object value = getParameter(NEGATIVE_IDS);
        if (value instanceof List) {
            return (List<Integer>) value;
        }
        return Collections.emptyList();
    }

    public void setNegativeIds(List<Integer> ids) {
        setParameter(NEGATIVE_IDS, ids == null ? Collections.EMPTY_LIST : ids);
    }


    @SuppressWarnings("unchecked")
	public List<Integer> getMustHaveIds() {
        Object value = getParameter(MUST_HAVE_IDS);
        if (value instanceof List) {
            return (List<Integer>) value;
        }
        return Collections.emptyList();
    }

    public void setMustHaveIds(List<Integer> ids) {
        setParameter(MUST_HAVE_IDS, ids == null ? Collections.EMPTY_LIST : ids);
    }

    /**
     * A missing or non-Integer value gives index 0, the designer type. Reordering the enum
     * constants would change which type a stored ordinal maps to.
     */
    public BggFilterListType getFilterType() {
    	Object value = getParameter(FILTER_TYPE);
    	int index = value instanceof Integer ? (Integer)value : 0;
        return BggFilterListType.values()[index];
    }

    public void setFilterType(BggFilterListType newFilterType) {
        setParameter(FILTER_TYPE, newFilterType.ordinal());
    }

	/**
	 * Defaults to false when unset or not a Boolean.
	 */
	public boolean getUseVersionPublisher() {
		Object value = getParameter(USE_VERSION_PUBLISHER);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return false;
	}

	public void setUseVersionPublisher(boolean use) {
		setParameter(USE_VERSION_PUBLISHER, use);
	}

    /**
     * Stored by ordinal through setFilterType, so the order of these constants matters to saved
     * rules.
     */
    public enum BggFilterListType {
        designer, artist, publisher, category, mechanic, family, primaryPublisher
    }
}
