package nl.pelnotia.boardgamestats.adapters;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.GameOverviewBestPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewDetailStatsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoBggPropsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoCostsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoPropsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoStatsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewMarginsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewScoresPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewStatsPageFragment;

public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public class GameOverviewMainViewHolder extends RecyclerView.ViewHolder {

		public final View mView;

		public GameOverviewMainViewHolder(View view) {

			super(view);
			mView = view;
		}
	}

	public class PlayerItemViewHolder extends RecyclerView.ViewHolder {

		public final View mView;

		public final TextView mPlayerName;

		public final TextView mWinText;

		public final TextView mWinPercentageText;
		public final TextView mPlayCountText;
		public final TextView mAverageText;
		public final TextView mBestText;
		public final TextView mTotalText;
		public final View mTopSeparator;

		public Player mPlayer;

		public PlayerItemViewHolder(View view) {

			super(view);
			mView = view;
			mPlayerName = view.findViewById(R.id.playerName);
			mWinText = view.findViewById(R.id.wins);
			mWinPercentageText = view.findViewById(R.id.winPercentage);
			mPlayCountText = view.findViewById(R.id.playCount);
			mAverageText = view.findViewById(R.id.average);
			mBestText = view.findViewById(R.id.best);
			mTotalText = view.findViewById(R.id.total);
			mTopSeparator = view.findViewById(R.id.topListSeparator);
		}

		/**
		 * Adds the player's name so log output identifies the row.
		 */
		@Override
		public String toString() {

			return super.toString() + " '" + mPlayerName.getText() + "'";
		}
	}

	public class EmptyItemViewHolder extends RecyclerView.ViewHolder {

		public final View mView;

		public final TextView mPlayerName;

		public EmptyItemViewHolder(View view) {

			super(view);
			mView = view;
			mPlayerName = view.findViewById(R.id.playerName);
		}

		@Override
		public String toString() {

			return super.toString() + " '" + mPlayerName.getText() + "'";
		}
	}

	/**
	 * Holds two label/value rows in one item view.
	 */
	public class PlayStatsRowsViewHolder extends RecyclerView.ViewHolder {

		public final View mListItem1;
		public final TextView mLabel1;
		public final TextView mValue1;

		public final View mListItem2;
		public final TextView mLabel2;
		public final TextView mValue2;

		public PlayStatsRowsViewHolder(View view) {

			super(view);

			mListItem1 = view.findViewById(R.id.listItem1);
			mLabel1 = view.findViewById(R.id.label1);
			mValue1 = view.findViewById(R.id.value1);

			mListItem2 = view.findViewById(R.id.listItem2);
			mLabel2 = view.findViewById(R.id.label2);
			mValue2 = view.findViewById(R.id.value2);
		}
	}

	public class FooterViewHolder extends RecyclerView.ViewHolder {

		public final TextView mDeepStatsExplanation;

		public FooterViewHolder(View view) {

			super(view);

			mDeepStatsExplanation = view.findViewById(R.id.detailedRoleStatsExplanationFooter);
		}
	}

	private boolean isPlayStatsOverview;

	private class InfoSlidePagerAdapter extends FragmentStatePagerAdapter {

		GameOverviewInfoStatsPageFragment infoStatsPage;
		GameOverviewInfoPropsPageFragment infoPropsPage;
		GameOverviewInfoBggPropsPageFragment infoBggPropsPage;
		GameOverviewInfoCostsPageFragment infoCostsPage;
		/**
		 * Shadows the outer isPlayStatsOverview; this copy is fixed at construction and decides
		 * the page count.
		 */
		private final int screenWidth;
		private final boolean isPlayStatsOverview;

		/**
		 * Static entry point to the private update(), taking the adapter explicitly.
		 */
		static void _$$Nest$mupdate(InfoSlidePagerAdapter adapter) {

			adapter.update();
		}

		public InfoSlidePagerAdapter(FragmentManager fm, int width, boolean isPlayerStatsOverview) {

			super(fm);
			screenWidth = width;
			isPlayStatsOverview = isPlayerStatsOverview;
		}

		/**
		 * Positions map directly to page indices here, unlike the stats pager.
		 */
		private int pageIndexForPosition(int position) {

			return position;
		}

		/**
		 * Pushes fresh game stats into whichever pages have been created so far. Pages not yet
		 * created are skipped and get their data when they are built.
		 */
		private void update() {

			if (infoStatsPage != null) {

				infoStatsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStats());
			}

			// In the play stats overview only page 0 exists, so the other pages are left alone.
			if (!isPlayStatsOverview) {

				if (infoPropsPage != null) {

					infoPropsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
							.getGameStats(),
					                     screenWidth >= MyGameOverviewRecyclerViewAdapter._$$Nest$fgetDUAL_INFO_PAGE_MIN_WIDTH(MyGameOverviewRecyclerViewAdapter.this));
				}

				if (infoBggPropsPage != null) {

					infoBggPropsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
							.getGameStats(),
					                        screenWidth >= MyGameOverviewRecyclerViewAdapter._$$Nest$fgetDUAL_INFO_PAGE_MIN_WIDTH(MyGameOverviewRecyclerViewAdapter.this));
				}

				if (infoCostsPage != null) {

					infoCostsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
							.getGameStats());
				}
			}

			// Lets the pager re-query its pages after the data changes.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			// The play stats overview shows only the stats page. Otherwise pages 0 to 2 are shown.
			if (isPlayStatsOverview) {

				return 1;
			}
			else {

				return 3;
			}
		}

		@Override
		public Fragment getItem(int position) {

			position = pageIndexForPosition(position);

			if (position == 0) {

				infoStatsPage = new GameOverviewInfoStatsPageFragment();
				return infoStatsPage;
			}
			else if (position == 1) {

				infoBggPropsPage = new GameOverviewInfoBggPropsPageFragment();
				return infoBggPropsPage;
			}
			else if (position == 2) {

				infoCostsPage = new GameOverviewInfoCostsPageFragment();
				return infoCostsPage;
			}

			// Only reached for positions outside getCount().
			return null;
		}

		/**
		 * Returning null means no fragment state is restored. Pages are always rebuilt through
		 * getItem(), so the page fields point at live fragments and update() can reach them.
		 */
		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public float getPageWidth(int position) {

			// Wide screens show two pages side by side
			if (screenWidth >= MyGameOverviewRecyclerViewAdapter._$$Nest$fgetDUAL_INFO_PAGE_MIN_WIDTH(MyGameOverviewRecyclerViewAdapter.this)) {

				return 0.5f;
			}

			// Narrow screens use the default full-width page.
			return super.getPageWidth(position);
		}

		/**
		 * Does nothing until the BGG properties page has been created.
		 */
		public void updateMyRating(BigDecimal averageMyRating) {

			if (infoBggPropsPage != null) {

				infoBggPropsPage.updateMyRating(averageMyRating);
			}
		}
	}

	private class StatsSlidePagerAdapter extends FragmentStatePagerAdapter {

		GameOverviewScoresPageFragment scoresPage;
		GameOverviewStatsPageFragment statsPage;
		GameOverviewDetailStatsPageFragment detailsPage;
		GameOverviewBestPageFragment bestsPage;
		GameOverviewMarginsPageFragment marginsPage;

		static void _$$Nest$mupdate(StatsSlidePagerAdapter adapter) {

			adapter.update();
		}

		public StatsSlidePagerAdapter(FragmentManager fm) {

			super(fm);
		}

		private int pageIndexForPosition(int position) {

			// With only two pages the scores page is skipped
			if (MyGameOverviewRecyclerViewAdapter._$$Nest$fgetSTATS_NUM_PAGES(MyGameOverviewRecyclerViewAdapter.this) == 2) {

				return position + 1;
			}

			return position;
		}

		/**
		 * Each field is read once into a local, so the null check and the call use the same
		 * instance.
		 */
		private void update() {

			GameOverviewScoresPageFragment scoresPage = this.scoresPage;
			GameOverviewStatsPageFragment statsPage = this.statsPage;
			GameOverviewDetailStatsPageFragment detailsPage = this.detailsPage;
			GameOverviewBestPageFragment bestsPage = this.bestsPage;
			GameOverviewMarginsPageFragment marginsPage = this.marginsPage;

			if (scoresPage != null) {

				scoresPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}

			if (statsPage != null) {

				// The stats page gets both the sub-selection and the full game stats. The other
				// pages get only the sub-selection.
				statsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection(),
						MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStats());
			}

			if (detailsPage != null) {

				detailsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}

			if (bestsPage != null) {

				bestsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}

			if (marginsPage != null) {

				marginsPage.update(MyGameOverviewRecyclerViewAdapter._$$Nest$fgetmActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}
		}

		@Override
		public int getCount() {

			return MyGameOverviewRecyclerViewAdapter._$$Nest$fgetSTATS_NUM_PAGES(MyGameOverviewRecyclerViewAdapter.this);
		}

		@Override
		public Fragment getItem(int position) {

			position = pageIndexForPosition(position);

			if (position == 0) {

				// The scores page instance is reused. The other pages are recreated on every call,
				// and their fields track the newest instance.
				if (scoresPage == null) {

					scoresPage = new GameOverviewScoresPageFragment();
				}

				return scoresPage;
			}
			else if (position == 1) {

				statsPage = new GameOverviewStatsPageFragment();
				return statsPage;
			}
			else if (position == 2) {

				detailsPage = new GameOverviewDetailStatsPageFragment();
				return detailsPage;
			}
			else if (position == 3) {

				bestsPage = new GameOverviewBestPageFragment();
				return bestsPage;
			}
			else if (position == 4) {

				marginsPage = new GameOverviewMarginsPageFragment();
				return marginsPage;
			}

			return null;
		}

		/**
		 * Same as the info pager: null state forces pages to be rebuilt through getItem(), which
		 * keeps the fields set.
		 */
		@Override
		public Parcelable saveState() {

			return null;
		}
	}
}
