/*
 * Displays challenge templates as flexible cards and passes the tapped template back to the owning
 * list fragment. onCreateViewHolder inflates the template row layout. onBindViewHolder fills the
 * icon, title and subtitle from the template at that position, stretches the card when a Flexbox
 * layout manager is in use, and wires a click that calls selectTemplate on the fragment. The
 * template list is stored as given and has no setter, so changes to it only show once the adapter
 * is notified from outside.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignSelf;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.ChallengeTemplateListFragment;
import nl.pelnotia.boardgamestats.main.ChallengeTemplate;

public class MyChallengeTemplateRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 1;
    /**
     * The caller's list, kept by reference. Positions index straight into it, so its size must
     * match what was last reported to the RecyclerView.
     */
    private final List<ChallengeTemplate> templates;
    private final Activity mActivity;
    private final ChallengeTemplateListFragment challengeTemplateListFragment;

    public MyChallengeTemplateRecyclerViewAdapter(Activity activity, ChallengeTemplateListFragment challengeTemplateListFragment, List<ChallengeTemplate> items) {
        mActivity = activity;
        this.challengeTemplateListFragment = challengeTemplateListFragment;
        templates = items;
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Always TYPE_ITEM. Its value 1 only has to match the check in onCreateViewHolder.
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChallengeTemplateItem) {
            ChallengeTemplateItem challengeTemplateItem = (ChallengeTemplateItem) holder;
            final ChallengeTemplate template = templates.get(position);

            ViewGroup.LayoutParams layoutParams = challengeTemplateItem.mView.getLayoutParams();
            // The params are Flexbox ones only when the RecyclerView uses a FlexboxLayoutManager.
            // With any other layout manager this step is skipped and the card keeps its inflated
            // size.
            if (layoutParams instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLp = (FlexboxLayoutManager.LayoutParams) layoutParams;
                // A grow factor of 1 gives each card an equal share of the space left on its flex
                // line. STRETCH makes the card fill the line's cross size, so cards on one line
                // end up the same height.
                flexboxLp.setFlexGrow(1.0f);
                flexboxLp.setAlignSelf(AlignSelf.STRETCH);
            }

            // getImageResId must name an existing drawable resource; otherwise
            // ContextCompat.getDrawable throws Resources.NotFoundException.
            challengeTemplateItem.mImageView.setImageDrawable(ContextCompat.getDrawable(mActivity, template.getImageResId()));
            challengeTemplateItem.mTitleLabel.setText(template.getTitle());
            challengeTemplateItem.mSubtitleLabel.setText(template.getSubtitle());
            // The lambda captures this bind's template. A recycled card therefore gets a new
            // listener pointing at its current template each time it is bound.
            challengeTemplateItem.mView.setOnClickListener((view) -> {
                challengeTemplateListFragment.selectTemplate(template);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_challenge_template_item, parent, false);
            return new ChallengeTemplateItem(view);
        }

        // Unreachable while getItemViewType returns only TYPE_ITEM.
        throw new RuntimeException("there is not type that matches the type " + viewType);
    }

    /**
     * Static, so it holds no reference to the adapter. It only caches the card's child views,
     * looked up once when the holder is created.
     */
    public static class ChallengeTemplateItem extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitleLabel;
        public final TextView mSubtitleLabel;

        public ChallengeTemplateItem(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.templateIcon);
            mTitleLabel = view.findViewById(R.id.templateTitle);
            mSubtitleLabel = view.findViewById(R.id.templateSubtitle);
        }
    }
}
