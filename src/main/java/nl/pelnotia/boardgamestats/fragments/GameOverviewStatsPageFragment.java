/*
 * Shows one game's statistics as a page: the scoring type, total and average play time, and win,
 * loss, shared-win and average-win-chance figures for a chosen player next to a second column,
 * plus a button labelled with the play count. The sub-selection stats, the base stats and the
 * selected player count come from the hosting GameOverviewActivity, both when the view is created
 * and whenever update is called. updateLabels then redraws every label from those three fields.
 * Cooperative games show team win and loss percentages. Other games pick one or two players from
 * the filter or the named players, and without a second player they show the leaders for each
 * figure.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

public class GameOverviewStatsPageFragment extends Fragment {

	/**
	 * Statistics for the current sub-selection; while this is null, updateLabels draws nothing.
	 */
	private BGSGameStats gameStats;
	/**
	 * Passed to the total-duration estimate as the reference statistics when DeepStats are
	 * available.
	 */
	private BGSGameStats baseGameStats;
	/**
	 * Player count that every per-count statistics query uses; it is read again from the host on
	 * each onCreateView and update.
	 */
	private int selectedPlayerCount;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment framework attaches the returned view to the
	    // container itself.
	    ViewGroup rootView = (ViewGroup) 
	            inflater.inflate(R.layout.fragment_game_stats_page, container, false);
	    
	    if (getActivity() instanceof GameOverviewActivity){
	    	gameStats = ((GameOverviewActivity)getActivity()).getGameStatsSubSelection();
	    }
	    
	    // All three values are read from the host before updateLabels runs; labels are filled only
	    // when sub-selection stats exist, otherwise the layout's own texts remain.
	    if (getActivity() instanceof GameOverviewActivity){
	    	gameStats = ((GameOverviewActivity)getActivity()).getGameStatsSubSelection();
	    	baseGameStats = ((GameOverviewActivity)getActivity()).getGameStats();
	    	selectedPlayerCount = ((GameOverviewActivity)getActivity()).getSelectedPlayerCount();
	    	
	    	if (gameStats != null){
	    		updateLabels(rootView);
	    	}
	    }
	    
	    // The listener is set once here and opens the plays list via the host; updateLabels only
	    // changes this button's text.
	    Button button = rootView.findViewById(R.id.showXpPlays);
    	if (button!=null){
    		button.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View view) {
    				((GameOverviewActivity)getActivity()).showPlays(true, null, null, null);
    			}
    		});
    	}
	    
	    return rootView;
	}

	/**
	 * Stores the new stats first, then returns if the fragment has no activity; otherwise re-reads
	 * the player count and redraws. Before the view exists getView() returns null, so updateLabels
	 * returns without drawing.
	 */
	public void update(BGSGameStats gameStats, BGSGameStats baseGameStats){
		this.gameStats = gameStats;
		this.baseGameStats = baseGameStats;
		
		if (getActivity() == null) return;
		
		selectedPlayerCount = ((GameOverviewActivity)getActivity()).getSelectedPlayerCount();
		updateLabels(getView());
	}
	
	/**
	 * Joins the four explanation strings with newlines into one dialog message, shown with a
	 * single OK button that only dismisses it.
	 */
	private void displayPercentageLabels(){
		String msg = getString(R.string.win_percentage);
		msg+="\n";
		msg+=getString(R.string.loss_percentage);
		msg+="\n";
		msg+=getString(R.string.shared_wins);
		msg+="\n";
		msg+=getString(R.string.average_win_chance);
		
		new AlertDialog.Builder(getActivity())
		.setMessage(msg)
		.setPositiveButton(R.string.alert_OK, null)
		.create().show();
	}
	
	/**
	 * Rewrites every value label from gameStats, baseGameStats and selectedPlayerCount; it returns
	 * early when there is no view or no stats, so it can be called at any point in the lifecycle.
	 */
	private void updateLabels(View rootView){
		if (rootView == null || gameStats == null) return;
		
		final TextView scoringLabel = rootView.findViewById(R.id.scoringTypeLabel);
    	scoringLabel.setText(AppUtils.getScoringStringForGame(getActivity(), gameStats));

    	AppUtils.getDetailScreenWidth(getActivity(), false);
    	
    	final TextView meLabel = (TextView)(rootView.findViewById(R.id.meLabel));
    	final TextView highestLabel = (TextView)(rootView.findViewById(R.id.highestLabel));
    	final TextView winPercentageMeLabel = (TextView)(rootView.findViewById(R.id.winPercentageMeValue));
    	final TextView lossPercentageMeLabel = (TextView)(rootView.findViewById(R.id.lossPercentageMeValue));
    	final TextView sharedWinsMeLabel = (TextView)(rootView.findViewById(R.id.sharedWinsMeValue));
    	final TextView averageWinChanceMeLabel = (TextView)(rootView.findViewById(R.id.averageWinChanceMeValue));
    	final TextView averageTimeLabel = (TextView)(rootView.findViewById(R.id.averageTimeValue));
    	final TextView totalTimeLabel  = (TextView)(rootView.findViewById(R.id.totalTimeValue));
    	final TextView winPercentageHighestLabel = (TextView)(rootView.findViewById(R.id.winPercentageHighestValue));
    	final TextView lossPercentageHighestLabel = (TextView)(rootView.findViewById(R.id.lossPercentageHighestValue));
    	final TextView sharedWinsHighestLabel = (TextView)(rootView.findViewById(R.id.sharedWinsHighestValue));
    	final TextView averageWinChanceHighestLabel = (TextView)(rootView.findViewById(R.id.averageWinChanceHighestValue));
    	
    	final TextView winPercentageLabel = (TextView)(rootView.findViewById(R.id.winPercentageLabel));
    	final TextView lossPercentageLabel = (TextView)(rootView.findViewById(R.id.lossPercentageLabel));
    	final TextView sharedWinsPercentageLabel = (TextView)(rootView.findViewById(R.id.sharedWinsLabel));
    	final TextView averageWinChancePercentageLabel = (TextView)(rootView.findViewById(R.id.averageWinChanceLabel));
    	final TextView averageTimePercentageLabel = (TextView)(rootView.findViewById(R.id.averageTimeLabel));
    	final TextView totalTimePercentageLabel = (TextView)(rootView.findViewById(R.id.totalTimeLabel));
    	
    	// Tapping a percentage label pops up a dialog explaining the percentage labels
		winPercentageLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPercentageLabels();
			}
		});
		lossPercentageLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPercentageLabels();
			}
		});
		sharedWinsPercentageLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPercentageLabels();
			}
		});
		averageWinChancePercentageLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPercentageLabels();
			}
		});
		
		Button button = rootView.findViewById(R.id.showXpPlays);
		
		// Only attached to the total time label when DeepStats are unavailable, so tapping the
		// placeholder asks the host to explain them.
		final View.OnClickListener showDeepstatsInfo = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((GameOverviewActivity)getActivity()).popupDeepstatsInfo();
			}
		};
		
		if (gameStats != null && getActivity()!=null &&getActivity() instanceof GameOverviewActivity){
			final boolean hasDeepStats = AppUtils.hasDeepStats(getActivity());
			((GameOverviewActivity)getActivity()).getFilterSettings();
			
			
			// With DeepStats the total time is an estimate built with the base stats. The third
			// argument to formatTotalTime is true when the estimate differs from the recorded
			// minutes, e.g. 120 recorded and 150 estimated gives true. An estimate of 0 shows "-".
			if (hasDeepStats){
				
				final int statsDurationMin = gameStats.getTotalDurationMin();
				final int deepStatsDuration = gameStats.getEstimatedTotalDurationMinWithTotalGameStats(baseGameStats, false); 

				if (deepStatsDuration == 0){
					totalTimeLabel.setText("-");
				}else{
					totalTimeLabel.setText(AppUtils.formatTotalTime(getActivity(), deepStatsDuration, (statsDurationMin!=deepStatsDuration), false));
				}
			}else{ // no DeepStats
				totalTimeLabel.setText("…");
				
				totalTimeLabel.setOnClickListener(showDeepstatsInfo);
			}
		}else{
			totalTimeLabel.setText("...");
		}
		
		// The average duration for the selected player count is prefixed with a clock icon;
		// Html.fromHtml resolves the img tag through AppUtils.ImageGetter at size 14.
		averageTimeLabel.setText(Html.fromHtml("<img src=\"icon_clock\"> " + AppUtils.formatTimeInterval(gameStats.getAverageDurationMinForPlayerCount(selectedPlayerCount)), new AppUtils.ImageGetter(getContext(), 14), null));
		
		// Cooperative games use only the first column: the second column is cleared, shared wins
		// show "-", and average win chance is fixed at 50%.
		if (gameStats.getGame(getActivity()) != null && gameStats.getGame(getActivity()).getCooperative()){
			meLabel.setText(getString(R.string.players));
			highestLabel.setText("");
			winPercentageHighestLabel.setText("");
			lossPercentageHighestLabel.setText("");
			sharedWinsHighestLabel.setText("");
			
			final int total = gameStats.getCoopWinLoseCountForPlayerCount(selectedPlayerCount);
			final int lossCount = gameStats.getNoWinnersCountForPlayerCount(selectedPlayerCount);
			// Losses are plays with no winners, and wins are the rest; e.g. 8 plays with 2 losses
			// gives 6 wins.
			final int winCount = total - lossCount;	
			
			// A zero total would divide by zero, so "-" is shown instead.
			if (total == 0){
				winPercentageMeLabel.setText("-");
				lossPercentageMeLabel.setText("-");
			}else{
				// Integer division truncates: 8 plays with 2 losses gives 25% and 75%, but 3 plays
				// with 1 loss gives 33% and 66%, which sum to 99.
				int luck = lossCount*100/total;
	        	lossPercentageMeLabel.setText(String.format("%1$d%%", luck));
				winPercentageMeLabel.setText(String.format("%1$d%%", winCount*100/total));
			}
			sharedWinsMeLabel.setText("-");
			averageWinChanceMeLabel.setText(String.format("%1$d%%", 50));
			
		}else{
			Player me = Player.getMeInstance(getActivity());
			
			final HashSet<Player> filteredPlayers = gameStats.getFilteredPlayers(getActivity());
			
			Player player = null;
			Player highestPlayer = null;
			// Without a filter the named players decide. One player fills the first column. With
			// two players, "me" goes first if present and the other goes second; otherwise both
			// follow HashSet iteration order, which is unspecified. Any other count, including
			// zero, falls back to "me".
			if (filteredPlayers == null || filteredPlayers.size() == 0 ){
				HashSet<Player> gamePlayers = gameStats.getNamedPlayers(getActivity());
				if (gamePlayers.size() == 1) {
					player = gamePlayers.iterator().next();
				}else if (gamePlayers.size() == 2) {
					if (gamePlayers.contains(me)){
						player = me;
						gamePlayers.remove(me);
						highestPlayer = gamePlayers.iterator().next();
					}else{
						Iterator<Player> iter = gamePlayers.iterator();
						player = iter.next();
						highestPlayer = iter.next();
					}
				}else{
					player = me;
				}
			}else{ // use filtered player if possible
				
				// The same one-or-two-player rules apply to the filtered players.
				if (filteredPlayers.size()==1) {
					for (Player p : filteredPlayers) {
						player = p;
						break;
					}
				}else if (filteredPlayers.size()==2) {
					if (filteredPlayers.contains(me)) {
						player = me;
						filteredPlayers.remove(me);
						
						for (Player p : filteredPlayers) {
							highestPlayer = p;
							break;
						}
					}else {
						Iterator<Player> iter = filteredPlayers.iterator();
						player = iter.next();
						highestPlayer = iter.next();
					}
				}else{
					player = me;
				}
			}
			
			// The first column shows "Me" for the me player and the player's name otherwise; each
			// percentage shows "-" when the statistics return null.
			if (player != null){
				meLabel.setText(player==me ? getString(R.string.me) : player.getName());
				final Integer winPercentage = gameStats.getWinPercentageForPlayerAndPlayerCount(player, selectedPlayerCount);
				final Integer lossPercentage = gameStats.getLossPercentageForPlayerAndPlayerCount(player, selectedPlayerCount);
				winPercentageMeLabel.setText(winPercentage==null ? "-" : String.format("%1$d%%", winPercentage));
				lossPercentageMeLabel.setText(lossPercentage==null ? "-" : String.format("%1$d%%", lossPercentage));
	            // The tie count is only shown when a win percentage exists, so it shares the win
	            // percentage's "-" case.
	            sharedWinsMeLabel.setText(winPercentage==null ? "-" : String.format("%1$d", gameStats.getTieCountForPlayerAndPlayerCount(player, selectedPlayerCount)));
	            final Integer averageWinChance = gameStats.getAverageWinChanceForPlayerAndPlayerCount(player, selectedPlayerCount, false);
	            averageWinChanceMeLabel.setText(averageWinChance==null ? "-" : String.format("%1$d%%", averageWinChance));
			}else{
				meLabel.setText("");
				winPercentageMeLabel.setText("--");
				lossPercentageMeLabel.setText("--");
				sharedWinsMeLabel.setText("--");
				averageWinChanceMeLabel.setText("--");
				if (gameStats.getPlayCountForPlayerCount(selectedPlayerCount) > 0)
					averageWinChanceMeLabel.setText(getString(R.string.no_player_set_to_me_message));
			}
			// The second column header is the second player's name, or the highest resource when
			// the column lists leaders.
			highestLabel.setText(highestPlayer==null ? getString(R.string.highest) : highestPlayer.getName());
			
			// A specific second player gets the same per-player figures as the first column,
			// except that its tie count is always shown.
			if (highestPlayer != null) {
				final Integer winPercentage = gameStats.getWinPercentageForPlayerAndPlayerCount(highestPlayer, selectedPlayerCount);
				final Integer lossPercentage = gameStats.getLossPercentageForPlayerAndPlayerCount(highestPlayer, selectedPlayerCount);
				winPercentageHighestLabel.setText(winPercentage==null ? "-" : String.format("%1$d%%", winPercentage));
				lossPercentageHighestLabel.setText(lossPercentage==null ? "-" : String.format("%1$d%%", lossPercentage));
	            sharedWinsHighestLabel.setText(String.format("%1$d", gameStats.getTieCountForPlayerAndPlayerCount(highestPlayer, selectedPlayerCount)));
	            final Integer averageWinChance = gameStats.getAverageWinChanceForPlayerAndPlayerCount(highestPlayer, selectedPlayerCount, false);
	            averageWinChanceHighestLabel.setText(averageWinChance==null ? "-" : String.format("%1$d%%", averageWinChance));
			}else{
				// In leader mode the first listed player supplies the percentage, and every listed
				// player is named through getPlayerLabel. A leading value of 0 shows just "0%"
				// without names, and an empty list shows "-".
				ArrayList<Player> winPercentagePlayers = gameStats.getPlayersWithHighestWinPercentageWeightedForPlayerCount(getActivity(), selectedPlayerCount);
				if (winPercentagePlayers.size() == 0){
					winPercentageHighestLabel.setText("-");
				}else{
					final Integer winPercentage = gameStats.getWinPercentageForPlayerAndPlayerCount(winPercentagePlayers.get(0), selectedPlayerCount);
					winPercentageHighestLabel.setText(
							winPercentage==null ? "-" : winPercentage == 0 
								? String.format("%1$d%%", 0) 
								: String.format("%1$d%% %2$s", winPercentage, AppUtils.getPlayerLabel(getActivity(), winPercentagePlayers)));
				}
				
				ArrayList<Player> lossPercentagePlayers = gameStats.getPlayersWithHighestLossPercentageWeightedForPlayerCount(getActivity(), selectedPlayerCount);
				if (lossPercentagePlayers.size() == 0){
					lossPercentageHighestLabel.setText("-");
				}else{
					final Integer lossPercentage = gameStats.getLossPercentageForPlayerAndPlayerCount(lossPercentagePlayers.get(0), selectedPlayerCount);
					lossPercentageHighestLabel.setText(
							lossPercentage==null ? "-" : lossPercentage == 0 
								? String.format("%1$d%%", 0) 
								: String.format("%1$d%% %2$s", lossPercentage, AppUtils.getPlayerLabel(getActivity(), lossPercentagePlayers)));
				}

				// Ties follow the same pattern: the first player's count, with all leaders named,
				// or a bare "0" when even the top count is zero.
				ArrayList<Player> mostTiesPlayers = gameStats.getPlayersWithMostTiesForPlayerCount(getActivity(), selectedPlayerCount);
				if (mostTiesPlayers.size() == 0){
					sharedWinsHighestLabel.setText("-");
				}else{
					final int sharedTiesCount = gameStats.getTieCountForPlayerAndPlayerCount(mostTiesPlayers.get(0), selectedPlayerCount);
					sharedWinsHighestLabel.setText(
							sharedTiesCount == 0 
								? "0" 
								: String.format("%1$d %2$s", sharedTiesCount, AppUtils.getPlayerLabel(getActivity(), mostTiesPlayers)));
				}

				// Leader mode has no average win chance figure, so the cell is blanked.
				averageWinChanceHighestLabel.setText("");
			}
		}
		
		int playCount = gameStats.getPlayCountForPlayerCount(selectedPlayerCount);
		// Exactly one play selects the singular string and any other count, including 0, the
		// plural. The count is formatted into it and " >" is appended.
		button.setText(String.format(getString(playCount == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), playCount) + " >");
	}
	
}
