/*
 * Gives filter rules a string-keyed parameter map that doubles as their saved form. jsonObject
 * converts the whole map to JSON, and fillInstance merges a JSON object back in, overwriting the
 * keys it contains and keeping any others. Subclasses read and write their settings only through
 * setParameter and getParameter, which are final and package-private.
 */
package nl.pelnotia.boardgamestats.statistics.gameFilter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleFilterRule<T>  implements FilterRule<T> {

    private Map<String, Object> parameters = new HashMap<>();

    @Override
    public final JSONObject jsonObject() throws JSONException {
        return (JSONObject) AppUtils.convertToJsonObject(parameters);
    }

    @Override
    public final T fillInstance(JSONObject jsonObject) throws JSONException {
        parameters.putAll((Map) AppUtils.convertFromJsonObject(jsonObject));
        return (T) this;
    }

    /**
     * By default every game passes the post-filter step.
     */
    public boolean postFilterMatchFunction(Game game) {
        return true;
    }

    public abstract String getLabel(Context context, String title);

    final void setParameter(String name, Object value){
        this.parameters.put(name, value);
    }

    final Object getParameter(String name) {
        return this.parameters.get(name);
    }

    @Override
    public abstract String filterWhereClause(boolean positiveRule);

    @Override
    public abstract String filterHavingClause(boolean positiveRule);

    @Override
    public abstract List<String> filterWhereArgs(boolean positiveRule);
}
