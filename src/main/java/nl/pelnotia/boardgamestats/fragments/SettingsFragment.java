/*
 * Builds the settings screen in three steps. onCreate registers the backup-check result handler
 * and decides whether the year-stats row applies. onCreateView stores any locations or players
 * handed back through the host's ItemSelector as defaults and fills the language table. onResume
 * rebinds every row from shared preferences each time the screen returns to the foreground, so it
 * relies on the fields set in the earlier steps. Most rows open another fragment through
 * pushViewController, start an activity, or bind a switch to a boolean preference through the
 * static setSwitchPreferenceKey helper.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSIntroduction;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsBackupCheckActivity;
import nl.pelnotia.boardgamestats.main.SettingsCloudSyncActivity;
import nl.pelnotia.boardgamestats.main.SettingsTipJarActivity;

public class SettingsFragment extends NavFragment {

	/**
	 * Callback used by setSwitchPreferenceKey. It receives the stored preference value, meaning
	 * the switch state after optional inversion, once when the switch is bound and again on every
	 * change.
	 */
	public interface PreferenceChangedListener {
		public void preferenceSet(boolean isChecked);
	}

	/**
	 * Set in onCreate only when the current date falls in the display window and the year has at
	 * least one play. onResume shows or hides the year-stats row from it, and it stays false when
	 * onCreate returns early.
	 */
	private boolean showYearStatsView;

	/**
	 * Language codes offered in the chooser, mapped to their display names. Filled in onCreateView
	 * and read by the chooser dialog and by displayLanguageLabel.
	 */
	private HashMap<String,String> possibleLanguages = new HashMap<>();
	private boolean enableLanguageChooser;

	/**
	 * Last subscription end date reported asynchronously by the cloud syncer. It is null until the
	 * first callback and is reused on later resumes, so the backup status starts from the most
	 * recent known value.
	 */
	private Date cloudSubscriptionEndDate;

	/**
	 * Launches the backup check screen. It is registered in onCreate because the Activity Result
	 * API requires registration before the fragment starts.
	 */
	private ActivityResultLauncher<Intent> showBackupCheck;

	/**
	 * Year whose statistics the row covers. The row is offered during this year and during January
	 * of the following year.
	 */
	private int yearStatsYear = 2025;

	@Override
	public int getNavDrawerItemId() {
		return R.id.nav_settings;
	}

	/**
	 * If the context is not an ItemSelector and no selector is already set, attaching fails with a
	 * RuntimeException, because onCreateView reads returned selections from mItemSelector.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof EditFragment.ItemSelector) {
			mItemSelector = (EditFragment.ItemSelector) context;
		}
		if (mItemSelector == null) {
			throw new RuntimeException(context.toString()
					+ " must implement ItemSelector");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the activity after detaching; onCreateView
		// checks for null before using it.
		mItemSelector = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);

		// The backup check activity reports the user's choice through an extra:
		// BackupCheckResultExport opens the export screen and BackupCheckResultBgg opens
		// SettingsBggFragment. A cancelled result, missing data or neither extra does nothing.
		showBackupCheck = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (data != null) {
							if (data.hasExtra("BackupCheckResultExport")) {
								pushViewController(new SettingsExportFragment(), true, true, false, null, false);
							} else if (data.hasExtra("BackupCheckResultBgg")) {
								pushViewController(new SettingsBggFragment(), true, true, false, null, false);
							}
						}
					}
				}
		);

		// stats banner
		Calendar now = Calendar.getInstance();
		// Worked example with yearStatsYear Y. In year Y the first condition fails, so the row is
		// considered. In January of Y+1 the second clause keeps it. In February of Y+1 both
		// conditions hold and the method returns, leaving showYearStatsView false. The launcher is
		// registered before this return, so it exists in every case.
		if (now.get(Calendar.YEAR) != yearStatsYear &&
				!(now.get(Calendar.YEAR) == yearStatsYear+1 && now.get(Calendar.MONTH) == 0)) {
			// not displaying right now
			return;
		}
		DataLoader loader = AppUtils.getDataLoader(getActivity());
		int displayYear = yearStatsYear;
		Date startDate, endDate;
		Calendar calendar = Calendar.getInstance();
		// The range runs from January 1 of the display year at 01:00 to December 31 of that year
		// at 01:00. Adding one year to January 1 and then subtracting one day lands on the last
		// day of the same year.
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.YEAR, displayYear);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		startDate = calendar.getTime();
		calendar.add(Calendar.YEAR, 1);
		calendar.add(Calendar.DATE, -1);
		endDate = calendar.getTime();
		// The row is shown only if the query returns at least one game for the range.
		showYearStatsView = loader.getPlayCountsPerGame(startDate, endDate, AppUtils.SortOption.MOST_PLAYS, null, null).size() > 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		// The floating action button belongs to the activity, so it may be absent; when present it
		// is hidden while settings are shown.
		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		if (fab != null) fab.hide();

		// handle returning items
		if (mItemSelector != null) {
			// For each returned selection, null leaves the stored default untouched and an empty
			// list clears it. A non-empty location list stores only the first location's uuid.
			ArrayList<Location> locations = mItemSelector.popSelectedLocations();
			if (locations != null) {
				if (locations.size() == 0) {
					AppUtils.setSharedPreferenceString(getActivity(), "DefaultLocationUuid", null);
				} else {
					AppUtils.setSharedPreferenceString(getActivity(), "DefaultLocationUuid", locations.get(0).getUuid());
				}
			}
			// Players are stored as a set of uuids. An empty set, unlike a missing preference,
			// records that no default players were chosen, and onResume treats the two cases
			// differently.
			ArrayList<Player> players = mItemSelector.popSelectedPlayers();
			if (players != null) {
				if (players.size() == 0) {
					AppUtils.setSharedPreferenceStringSet(getActivity(), "DefaultPlayerUuids", new HashSet<String>());
				} else {
					HashSet<String> uuids = new HashSet<>();
					for (Player player : players) {
						uuids.add(player.getUuid());
					}
					AppUtils.setSharedPreferenceStringSet(getActivity(), "DefaultPlayerUuids", uuids);
				}
			}
		}

		// Always true here, so onResume always shows the language row.
		enableLanguageChooser = true;

		// Only these codes are offered, each labelled with its name from AppUtils.languageMap. The
		// dialog later orders them by code, not by name.
		Map<String, String> allLanguages = AppUtils.languageMap();
		possibleLanguages.put("en", allLanguages.get("en"));
		possibleLanguages.put("nl", allLanguages.get("nl"));
		possibleLanguages.put("fr", allLanguages.get("fr"));
		possibleLanguages.put("de", allLanguages.get("de"));
		possibleLanguages.put("pt", allLanguages.get("pt"));
		possibleLanguages.put("es", allLanguages.get("es"));
		possibleLanguages.put("fi", allLanguages.get("fi"));
		possibleLanguages.put("it", allLanguages.get("it"));
		possibleLanguages.put("uk", allLanguages.get("uk"));
		possibleLanguages.put("sv", allLanguages.get("sv"));
		possibleLanguages.put("pl", allLanguages.get("pl"));
		possibleLanguages.put("zh", allLanguages.get("zh"));
		possibleLanguages.put("is", allLanguages.get("is"));
		possibleLanguages.put("cs", allLanguages.get("cs"));
		possibleLanguages.put("ko", allLanguages.get("ko"));
		possibleLanguages.put("hu", allLanguages.get("hu"));
		possibleLanguages.put("ca", allLanguages.get("ca"));

		return rootView;
	}

	/**
	 * Rebinds every row on each resume, so values changed in screens opened from here show up when
	 * the user comes back. Requires the view created in onCreateView.
	 */
	public void onResume() {
		super.onResume();

		// help
		View newIn30Row = getView().findViewById(R.id.settingsNewIn30);
		TextView newText = getView().findViewById(R.id.settingsNewText);
		// firstAppVersionCode defaults to 0 when it was never stored. If the package lookup fails,
		// version stays equal to firstVersion, the difference is 0, and the introduction branch is
		// taken.
		int firstVersion = AppUtils.getSharedPreferenceInt(getActivity(), "firstAppVersionCode", 0);
		int version = firstVersion;
		String versionName = "";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionCode;
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {

		}
		// Example: a first code of 100 and a current code of 5000 give 4900, which is below 10000,
		// so the row offers the introduction. A current code of 20100 gives 20000, so the row is
		// titled with versionName and opens the version history instead.
		if ((version - firstVersion) < 10000) {
			newText.setText(R.string.help_show_introduction);
			newIn30Row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BGSIntroduction.showAppIntroduction(getActivity());
				}
			});
		} else {
			newText.setText(String.format(getString(R.string.settings_whats_new_in_x), versionName));
			newIn30Row.setOnClickListener(view -> pushViewController(VersionHistoryFragment.newInstance(), true, true, false, null, false));
		}
		getView().findViewById(R.id.settingsHelpAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pushViewController(new SettingsHelpFragment(), true, true, false, null, false);
			}
		});

		// export and backup
		getView().findViewById(R.id.settingsExportAndBackup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pushViewController(new SettingsExportFragment(), true, true, false, null, false);
			}
		});

		// tip jar
		getView().findViewById(R.id.settingsTipJar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SettingsTipJarActivity.class);
				startActivity(intent);
			}
		});

		// backup check
		View exportRow = getView().findViewById(R.id.settingsBackupCheck);
		TextView statusText = getView().findViewById(R.id.backupCheckStatus);
		exportRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started through the launcher registered in onCreate, so its result can route to
				// the export or BGG screen.
				Intent intent = new Intent(getActivity(), SettingsBackupCheckActivity.class);
				showBackupCheck.launch(intent);
			}
		});

		// initialize Backup Check status text
		AppUtils.BackupCheckResult backupResult = AppUtils.loadBackupCheckData(getActivity(), cloudSubscriptionEndDate);
		statusText.setText(backupResult.statusIcon());

		// populate Backup Check status text when we can (result is async)
		AppUtils.getCloudSyncer(getActivity()).getSubscriptionInfo(new BGStatsAppComSyncer.SubscriptionCompletionHandler() {
			@Override
			public void returnSubscriptionInfo(Date subscriptionEndDate, boolean isActive) {
				cloudSubscriptionEndDate = subscriptionEndDate;
				if (getActivity() != null && !getActivity().isFinishing()) {
					AppUtils.BackupCheckResult showBackupResult = AppUtils.loadBackupCheckData(getActivity(), cloudSubscriptionEndDate);
					statusText.setText(showBackupResult.statusIcon());
				}
			}
		});

		// view year stats
		View showYearStatsRow = getView().findViewById(R.id.settingsShowYearStats);
		View showYearStatsDivider = getView().findViewById(R.id.showYearStatsDivider);
		if (showYearStatsView) {
			showYearStatsRow.setVisibility(View.VISIBLE);
			showYearStatsDivider.setVisibility(View.VISIBLE);
			TextView showYearStatsLabel = getView().findViewById(R.id.showYearStatsText);
			showYearStatsLabel.setText(String.format(getString(R.string.view_and_share_your_n_year_stats), yearStatsYear));
			// Clicking opens InsightsActivity with loadYearStats set, then writes false to the
			// closedYearStatsBannerFor key for yearStatsYear.
			showYearStatsRow.setOnClickListener(view -> {
				// display stats in insights
				Intent intent = new Intent(getActivity(), InsightsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("loadYearStats", true);
				intent.putExtras(bundle);
				startActivity(intent);
				AppUtils.setSharedPreferenceBool(getActivity(), "closedYearStatsBannerFor" + yearStatsYear, false);
			});
		} else {
			showYearStatsRow.setVisibility(View.GONE);
			showYearStatsDivider.setVisibility(View.GONE);
		}

		// iap Deep Statistics
		View deepStatsRow = getView().findViewById(R.id.settingsDeepStatistics);
		deepStatsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), IAPActivity.class);
				Bundle bundle = new Bundle();
				// Each expansion row starts IAPActivity with a different FragmentToView value
				// under the fragmentToView key.
				bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.DEEP_STATS_EXPANSION);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		TextView deepStatsActiveLabel = (TextView) getView().findViewById(R.id.deepStatsActiveLabel);
		// A row shows the active badge only when its preference flag is true and the layout
		// contains the label. The null check lets a layout without that label skip the styling.
		if (AppUtils.getSharedPreferenceBool(getActivity(), "iapDeepStatsActive", false) && deepStatsActiveLabel != null) {
			deepStatsActiveLabel.setBackgroundResource(R.drawable.bubble_background);
			deepStatsActiveLabel.setAlpha(0.8f);
			deepStatsActiveLabel.setTextColor(Color.WHITE);
			deepStatsActiveLabel.setText(R.string.iap_active_label);
		}

		// iap_challenges Challenges
		getView().findViewById(R.id.settingsChallenges).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), IAPActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.CHALLENGES_EXPANSION);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		TextView challengesActiveLabel = (TextView) getView().findViewById(R.id.challengesActiveLabel);
		ImageView expansionChallengesImage = (ImageView) getView().findViewById(R.id.expansionChallengesImage);
		boolean haveChallenges = AppUtils.getSharedPreferenceBool(getActivity(), "iapChallengesActive", false);
		// The challenges artwork switches between the on and off drawables using the same flag as
		// the badge.
		expansionChallengesImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), haveChallenges ? R.drawable.expansion_challenges_on : R.drawable.expansion_challenges_off));
		if (haveChallenges && challengesActiveLabel != null) {
			challengesActiveLabel.setBackgroundResource(R.drawable.bubble_background);
			challengesActiveLabel.setAlpha(0.8f);
			challengesActiveLabel.setTextColor(Color.WHITE);
			challengesActiveLabel.setText(R.string.iap_active_label);
		}

		// iap Tagging
		View taggingRow = getView().findViewById(R.id.settingsTagging);
		taggingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), IAPActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.TAGGING_EXPANSION);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		TextView taggingActiveLabel = (TextView) getView().findViewById(R.id.taggingActiveLabel);
		if (AppUtils.getSharedPreferenceBool(getActivity(), "taggingActive", false) && taggingActiveLabel != null) {
			taggingActiveLabel.setBackgroundResource(R.drawable.bubble_background);
			taggingActiveLabel.setAlpha(0.8f);
			taggingActiveLabel.setTextColor(Color.WHITE);
			taggingActiveLabel.setText(R.string.iap_active_label);
		}

		// iap_power Power
		getView().findViewById(R.id.settingsPower).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), IAPActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		TextView powerActiveLabel = (TextView) getView().findViewById(R.id.powerActiveLabel);
		ImageView expansionPowerImage = (ImageView) getView().findViewById(R.id.expansionPowerImage);
		boolean havePower = false;
		// Power is decided one of two ways. When the cloud sync feature string contains
		// manual_expansions, only the ManualPower preference counts, and it must equal on.
		// Otherwise AppUtils.hasPower decides. Example: features containing manual_expansions with
		// ManualPower set to off give no Power, and hasPower is not consulted.
		String cloudSyncFeatures = AppUtils.getSharedPreferenceString(getActivity(), "enabledFeatureViaCloudSync", "");
		boolean hasCloudSyncPower = (cloudSyncFeatures != null && cloudSyncFeatures.contains("manual_expansions"));
		String manualPowerPref = AppUtils.getSharedPreferenceString(getActivity(), "ManualPower", "");
		if ((hasCloudSyncPower && manualPowerPref.equals("on")) || (!hasCloudSyncPower && AppUtils.hasPower(getActivity()))) {
			havePower = true;
		}
		expansionPowerImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), havePower ? R.drawable.expansion_power_on : R.drawable.expansion_power_off));
		if (havePower && powerActiveLabel != null) {
			powerActiveLabel.setBackgroundResource(R.drawable.bubble_background);
			powerActiveLabel.setAlpha(0.8f);
			powerActiveLabel.setTextColor(Color.WHITE);
			powerActiveLabel.setText(R.string.iap_active_label);
		}

		// deep statistics and tagging rows are hidden
		View deepStatsSeparator = getView().findViewById(R.id.deepStatsSeparator);
		View taggingSeparator = getView().findViewById(R.id.taggingSeparator);
		// These rows still receive listeners and badges above, but hiding them runs afterwards, so
		// they stay hidden on every resume.
		deepStatsSeparator.setVisibility(View.GONE);
		deepStatsRow.setVisibility(View.GONE);
		taggingSeparator.setVisibility(View.GONE);
		taggingRow.setVisibility(View.GONE);

		// cloud sync
		getView().findViewById(R.id.settingsCloudSync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingsCloudSyncActivity.class);
				startActivity(intent);
			}
		});

		// boardgamegeek
		getView().findViewById(R.id.settingsBoardGameGeek).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pushViewController(new SettingsBggFragment(), true, true, false, null, false);
			}
		});

		// articles for sorting
		View ignoredRow = getView().findViewById(R.id.ignoredArticlesRow);
		final TextView ignoredArticlesList = (TextView) getView().findViewById(R.id.ignoredArticlesList);
		ignoredRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout linearLayout = new LinearLayout(getActivity());

				final EditText editText = new EditText(getActivity());
				// Margins of 20 and 3 density-independent pixels are converted with the system
				// display density; at a density of 2.0 that gives 40 and 6 pixels.
				LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
				layPar.setMargins((int) (20 * dm.density), (int) (3 * dm.density), (int) (20 * dm.density), (int) (3 * dm.density));
				editText.setLayoutParams(layPar);
				linearLayout.addView(editText);
				editText.setVerticalScrollBarEnabled(true);
				editText.setSingleLine();
				editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// The dialog starts from the stored list, or from the built-in default list when
				// none is stored.
				editText.setText(AppUtils.getSharedPreferenceString(getActivity(), "ArticlesForSorting", "the,a,an,het,een,de,das,ein,der,le,la,il,el,l'"));

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.alert_edit_ignored_articles_title))
						.setView(linearLayout)
						.setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Input is normalized before saving: spaces are removed, doubled
								// commas are collapsed and the text is lowercased. Example: "The,
								// A,,An" becomes "the,a,an".
								String articles = editText.getText().toString().replace(" ", "").replace(",,", ",").toLowerCase();
								AppUtils.setSharedPreferenceString(getActivity(), "ArticlesForSorting", articles);
								ignoredArticlesList.setText(articles);
							}
						})
						.setNegativeButton(getString(R.string.alert_cancel_button), null);
				builder.create().show();
			}
		});
		// Uses the same default as the dialog, so the label and the editor agree before anything
		// is saved.
		ignoredArticlesList.setText(AppUtils.getSharedPreferenceString(getActivity(), "ArticlesForSorting", "the,a,an,het,een,de,das,ein,der,le,la,il,el,l'"));

		// default players
		View defaultPlayersRow = getView().findViewById(R.id.settingsDefaultPlayers);
		TextView defaultPlayersLabel = (TextView) getView().findViewById(R.id.defaultPlayersLabel);
		// Null means the preference was never written; an empty set means the defaults were
		// cleared.
		Set<String> defaultPlayerUuids = AppUtils.getSharedPreferenceStringSet(getActivity(), "DefaultPlayerUuids", null);
		final List<Player> defaultPlayers = new ArrayList<>();
		// Uuids for which Player.getInstance returns null are skipped, so the label lists only the
		// players found.
		if (defaultPlayerUuids != null && !defaultPlayerUuids.isEmpty()) {
			for (String uuid : defaultPlayerUuids) {
				Player player = Player.getInstance(getActivity(), uuid);
				if (player != null) {
					defaultPlayers.add(player);
				}
			}
		} else if (defaultPlayerUuids == null && AppUtils.getSharedPreferenceBool(getActivity(), "AlwaysAddMyself", false)) {
			// Seeding happens only when the preference was never written and AlwaysAddMyself is
			// on. Saving the set means later resumes take the first branch, and a cleared empty
			// set is never reseeded.
			Player mePlayer = Player.getMeInstance(getActivity());
			if (mePlayer != null) {
				defaultPlayers.add(mePlayer);
				HashSet<String> me = new HashSet<>();
				me.add(mePlayer.getUuid());
				AppUtils.setSharedPreferenceStringSet(getActivity(), "DefaultPlayerUuids", me);
			}
		}
		// Names are joined with a comma and a space. With no players, the label shows the
		// location_none string.
		if (defaultPlayers.isEmpty()) {
			defaultPlayersLabel.setText(getString(R.string.location_none));
		} else {
			StringBuilder names = new StringBuilder();
			for (Player player : defaultPlayers) {
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(player.getName());
			}
			defaultPlayersLabel.setText(names);
		}
		defaultPlayersRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the database ids of the current default players to PlayersFragment.
				ArrayList<Long> ids = new ArrayList<>();
				for (Player player : defaultPlayers) {
					ids.add(player.getId());
				}
				pushViewController(PlayersFragment.newInstance(new PlayersFragment(), ids, true, null), true, true, false, null, false);
			}
		});

		// default location
		View defaultLocationRow = getView().findViewById(R.id.settingsDefaultLocation);
		TextView defaultLocationLabel = (TextView) getView().findViewById(R.id.defaultLocationLabel);
		// A missing uuid and a null result from Location.getInstance both lead to the none label.
		String uuid = AppUtils.getSharedPreferenceString(getActivity(), "DefaultLocationUuid", null);
		final Location defaultLocation;
		if (uuid != null) {
			defaultLocation = Location.getInstance(getActivity(), uuid);
		} else {
			defaultLocation = null;
		}
		if (defaultLocation == null) {
			defaultLocationLabel.setText(getString(R.string.location_none));
		} else {
			defaultLocationLabel.setText(defaultLocation.getName());
		}
		defaultLocationRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Long> ids = new ArrayList<>();
				// An empty id list is passed when no default location resolves.
				if (defaultLocation != null) {
					ids.add(defaultLocation.getId());
				}
				pushViewController(LocationsFragment.newInstance(new LocationsFragment(), ids, false, null), true, true, false, null, false);
			}
		});
		// Only menu_clear_location has an effect: it clears the stored default and resets the
		// label. Every item is reported as handled.
		ImageButton locationMenu = (ImageButton) getView().findViewById(R.id.locationMenuButton);
		locationMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(getActivity(), v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.context_play_edit_location, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == R.id.menu_clear_location) {
							AppUtils.setSharedPreferenceString(getContext(),"DefaultLocationUuid", null);
							defaultLocationLabel.setText(getString(R.string.location_none));
						}
						return true;
					}
				});
				popup.show();
			}
		});

		// MarkNewPlayersOnlyMe is enabled only while MarkNewPlayers is on. The listener runs once
		// as soon as the switch is bound, so the dependent switch starts in the matching state.
		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsMarkNewPlayers, "MarkNewPlayers", true, 0, false, new SettingsFragment.PreferenceChangedListener() {
			@Override
			public void preferenceSet(boolean isChecked) {
				getView().findViewById(R.id.settingsMarkNewPlayersOnlyMe).setEnabled(isChecked);
			}
		});
		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsMarkNewPlayersOnlyMe, "MarkNewPlayersOnlyMe", false, false);

		setSwitchPreferenceKey(getActivity(), getView(), R.id.setMyCopyByDefaultSwitch, "SetMyCopyByDefault", false, false);

		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsUseDateOfSelectedPlay, "UseDateOfSelectedPlay", false, false);

		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsAutoStartPlayTimer, "PlayAutoStartTimer", false, false);

		// Timer margin in minutes, defaulting to 2. The buttons change it by one through
		// addMarginMinute, which rewrites this same field.
		int timerMarginMinutes = AppUtils.getSharedPreferenceInt(getActivity(), "PlayTimerMarginValue", 2);
		final TextView timerMarginField = (TextView) getView().findViewById(R.id.playTimerMarginField);
		timerMarginField.setText(String.format(getString(R.string.x_min), timerMarginMinutes));
		Button minuteUp = (Button) getView().findViewById(R.id.add_minute_button);
		minuteUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addMarginMinute(1);
			}
		});
		Button minuteDown = (Button) getView().findViewById(R.id.subtract_minute_button);
		minuteDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addMarginMinute(-1);
			}
		});

		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsAutoAssignRanks, "AutoAssignRanks", false, false);

		// This variant also makes the whole row toggle the switch.
		setSwitchPreferenceKey(getActivity(), getView(), R.id.showNewAndStartInPlaysSwitch, "ShowNewAndStartInPlays", false, R.id.showNewAndStartInPlaysRow, false, null);

		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsDisplayExpansionsInLists, "PlaysListDisplayExpansions", true, false);

		setSwitchPreferenceKey(getActivity(), getView(), R.id.useGameImageForSharingSwitch, "UseGameImageForSharing", false, R.id.useGameImageForSharingRow, false, null);

		getView().findViewById(R.id.settingsAvatars).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushViewController(new SettingsAvatarsFragment(), true, true, false, null, false);
			}
		});

		View editTagsRow = getView().findViewById(R.id.settingsEditTags);
		View editTagsDivider = getView().findViewById(R.id.editTagsDivider);
		// Tag editing is offered only when Power is active, reusing havePower computed above.
		if (havePower) {
			editTagsRow.setVisibility(View.VISIBLE);
			editTagsDivider.setVisibility(View.VISIBLE);
			editTagsRow.setOnClickListener(view -> pushViewController(new SettingsEditTagsFragment(), true, true, false, null, false));
		} else {
			editTagsRow.setVisibility(View.GONE);
			editTagsDivider.setVisibility(View.GONE);
		}

		getView().findViewById(R.id.settingsPlayImages).setOnClickListener(v -> pushViewController(new SettingsPlayImagesFragment(), true, true, false, null, false));

		Switch markStarSwitch = getView().findViewById(R.id.settingsMarkNewPlayers);
		// Html.fromHtml turns the img tags into inline icons through AppUtils.ImageGetter. The
		// non-breaking space keeps each icon on the same line as the text before it.
		markStarSwitch.setText(Html.fromHtml(String.format(getString(R.string.mark_new_players_with_star), "&nbsp;<img src=\"icon_star\">"),
				new AppUtils.ImageGetter(getActivity(), 20), null));

		TextView newAndStartLabel = getView().findViewById(R.id.showNewAndStartInPlaysText);
		newAndStartLabel.setText(Html.fromHtml(String.format(getString(R.string.show_new_and_start_in_plays), "&nbsp;<img src=\"icon_star\">", "&nbsp;<img src=\"icon_flag\">"),
				new AppUtils.ImageGetter(getActivity(), 20), null));

		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsPieChartShowAnonymous, "PieChartShowAnonymous", false, false);

		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsPieChartShowMyself, "PieChartShowMe", false, false);

		setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsDisableHapticFeedback, "DisableHapticFeedback", false, false);

		// set up app theme
		View appThemeRow = getView().findViewById(R.id.settingsAppTheme);
		TextView darkModeExplanationLabel = getView().findViewById(R.id.darkModeExplanationLabel);
		TextView activeDarkModeLabel = getView().findViewById(R.id.activeDarkModeLabel);
		// Below Android 10 (API level Q) the row gets no click listener and shows only the
		// unavailable note.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			darkModeExplanationLabel.setText(getString(R.string.dark_mode_not_available));
			activeDarkModeLabel.setText("");
		} else {
			darkModeExplanationLabel.setText(getString(R.string.dark_mode_advanced_explanation));
			displayThemeLabel(activeDarkModeLabel);
			appThemeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String title = getString(R.string.alert_title_app_theme);
					String text = getString(R.string.alert_text_app_theme);
					String[] buttons = new String[]{getString(R.string.app_theme_system_default), getString(R.string.app_theme_light), getString(R.string.app_theme_dark)};
					// The order of the listeners must match the buttons array: system default,
					// light, dark. Each listener stores the matching code in AppThemePreference
					// (-1, 1, 2), which displayThemeLabel reads back.
					View.OnClickListener[] clicks = new View.OnClickListener[]{new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
							AppUtils.setSharedPreferenceInt(getActivity(), "AppThemePreference", -1);
							displayThemeLabel(activeDarkModeLabel);
						}
					},
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
									AppUtils.setSharedPreferenceInt(getActivity(), "AppThemePreference", 1);
									displayThemeLabel(activeDarkModeLabel);
								}
							},
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
									AppUtils.setSharedPreferenceInt(getActivity(), "AppThemePreference", 2);
									displayThemeLabel(activeDarkModeLabel);
								}
							}
					};
					AppUtils.displayMultiButtonAlert(getActivity(), title, text, buttons, clicks, true, null, null);
				}
			});
		}

		// language override
		if (enableLanguageChooser) {
			View languageRow = getView().findViewById(R.id.settingsLanguage);
			View selectLanguageNote = getView().findViewById(R.id.selectLanguageNote);
			languageRow.setVisibility(View.VISIBLE);
			selectLanguageNote.setVisibility(View.VISIBLE);
			final TextView activeLanguageLabel = (TextView) getView().findViewById(R.id.activeLanguageLabel);
			displayLanguageLabel(activeLanguageLabel);
			languageRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// names and clicks are parallel lists. Index 0 is the system option, followed
					// by one entry per language in code order.
					List<View.OnClickListener> clicks = new ArrayList<>();
					List<String> names = new ArrayList<>();

					// option to display the defaults
					names.add(getString(R.string.language_system));
					clicks.add(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Null removes the override. The activity is recreated to apply the
							// change, and MainActivity is told to update as well.
							AppUtils.setSharedPreferenceString(getActivity(), "CustomLanguage", null);
							displayLanguageLabel(activeLanguageLabel);
							getActivity().recreate();
							updateMainActivityLanguage();
						}
					});

					// add the languages
					List<String> keys = new ArrayList<>(possibleLanguages.keySet());
					// Sorted by code, so for example ca comes before cs and zh comes last,
					// whatever the display names are.
					Collections.sort(keys);
					for (final String key : keys) {
						names.add(possibleLanguages.get(key));
						clicks.add(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								AppUtils.setSharedPreferenceString(getActivity(), "CustomLanguage", key);
								displayLanguageLabel(activeLanguageLabel);
								getActivity().recreate();
								updateMainActivityLanguage();
							}
						});
					}

					String title = getString(R.string.settings_title_language);
					AppUtils.displayMultiButtonAlert(getActivity(), title, null, names.toArray(new String[0]), clicks.toArray(new View.OnClickListener[0]), true, null, null);
				}
			});
		}

		// Reset on each resume, because screens pushed from here may change the activity title.
		getActivity().setTitle(getString(R.string.title_activity_settings));
	}

	/**
	 * Reads the stored margin, applies the correction and clamps at zero before saving and
	 * redisplaying. Example: stored 0 with a correction of -1 gives -1, saved as 0; stored 2 with
	 * +1 gives 3. Only the lower bound is enforced.
	 */
	private void addMarginMinute(int minuteCorrection) {
		int timerMarginMinutes = AppUtils.getSharedPreferenceInt(getActivity(), "PlayTimerMarginValue", 2) + minuteCorrection;
		if (timerMarginMinutes < 0) {
			timerMarginMinutes = 0;
		}
		AppUtils.setSharedPreferenceInt(getActivity(), "PlayTimerMarginValue", timerMarginMinutes);
		final TextView timerMarginField = (TextView) getView().findViewById(R.id.playTimerMarginField);
		timerMarginField.setText(String.format(getString(R.string.x_min), timerMarginMinutes));
	}

	/**
	 * Shows the name for the stored CustomLanguage code. A missing preference and a code not in
	 * possibleLanguages both fall back to the system label, so possibleLanguages must be filled
	 * before this runs.
	 */
	private void displayLanguageLabel(TextView activeLanguageLabel) {
		String languageKey = AppUtils.getSharedPreferenceString(getActivity(), "CustomLanguage", null);
		String languageName = null;
		if (languageKey != null) {
			languageName = possibleLanguages.get(languageKey);
		}
		if (languageName == null) {
			activeLanguageLabel.setText(getString(R.string.language_system));
		} else {
			activeLanguageLabel.setText(languageName);
		}
	}

	/**
	 * Maps the stored theme code to its label: 1 is light, 2 is dark, and -1 (the default) or any
	 * other value is system default.
	 */
	private void displayThemeLabel(TextView activeDarkModeLabel) {
		int nightMode = AppUtils.getSharedPreferenceInt(getActivity(), "AppThemePreference", -1);
		if (nightMode == 1) {
			activeDarkModeLabel.setText(getString(R.string.app_theme_light));
		} else if (nightMode == 2) {
			activeDarkModeLabel.setText(getString(R.string.app_theme_dark));
		} else {
			activeDarkModeLabel.setText(getString(R.string.app_theme_system_default));
		}
	}

	/**
	 * Exclusive or: returns value unchanged when invert is false and negated when it is true. The
	 * same function therefore converts in both directions, from preference to switch and from
	 * switch to preference.
	 */
	private static boolean optInvert(boolean value, boolean invert) {
		return invert != value;
	}

	/**
	 * Shorthand with no clickable row (rowId 0) and no listener.
	 */
	public static void setSwitchPreferenceKey(final Context context, View root, int switchId, final String key, final boolean defaultValue, final boolean invert) {
		SettingsFragment.setSwitchPreferenceKey(context, root, switchId, key, defaultValue, 0, invert, null);
	}

	/**
	 * Binds a switch to a boolean preference. The switch is set from the stored value before this
	 * call's change listener is attached, so the new listener does not fire for the initial value.
	 * After that, each toggle stores the value through optInvert and notifies listener. Example
	 * with invert true and a stored false: the switch shows on, and turning it off stores true.
	 * Returns without effect when root, the switch or key is missing.
	 */
	public static void setSwitchPreferenceKey(final Context context, View root, int switchId, final String key, final boolean defaultValue, int rowId, final boolean invert, final SettingsFragment.PreferenceChangedListener listener) {

		if (root == null) {
			return;
		}

		final Switch prefSwitch = root.findViewById(switchId);
		if (prefSwitch == null || key == null) {
			return;
		}

		boolean set = optInvert(AppUtils.getSharedPreferenceBool(context, key, defaultValue), invert);
		prefSwitch.setChecked(set);
		prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				AppUtils.setSharedPreferenceBool(context, key, optInvert(prefSwitch.isChecked(), invert));
				if (listener != null) {
					listener.preferenceSet(optInvert(prefSwitch.isChecked(), invert));
				}
			}
		});

		if (listener != null) {
			// Initial call, so dependent views match the stored value as soon as the switch is
			// bound.
			listener.preferenceSet(optInvert(prefSwitch.isChecked(), invert));
		}

		// rowId 0 means no clickable row. When a non-zero id is given, that view must exist,
		// because its lookup is not null-checked.
		if (rowId != 0) {
			root.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					prefSwitch.setChecked(!prefSwitch.isChecked()); // onCheckedChanged is called automatically
				}
			});
		}
	}

	/**
	 * Calls updateLanguage on the registered MainActivity, then registers the same instance again
	 * through setMainActivity. Does nothing when no main activity is registered.
	 */
	private void updateMainActivityLanguage() {
		if (AppUtils.getMainActivity() != null) {
			AppUtils.getMainActivity().updateLanguage();
			AppUtils.setMainActivity(AppUtils.getMainActivity());
		}
	}
}
