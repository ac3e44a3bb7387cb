/*
 * A horizontal LinearLayout that, through init called from each of its three constructors, fixes
 * its orientation and caches the screen density. densityMultiplier converts dp to pixels, so 8 dp
 * at density 2.0 becomes 16 px.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

public class BGSCollectionStatusView extends LinearLayout {
    private CollectionStatus collectionStatus;
    public float densityMultiplier;

    public BGSCollectionStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BGSCollectionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BGSCollectionStatusView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        this.densityMultiplier = getContext().getResources().getDisplayMetrics().density;
    }
}
