/*
 * Runs a BGG login and, when it succeeds, starts the follow-up sync work. That work is a
 * local-changes check every minute when automatic syncing is on, a delayed check against BGG, and
 * an optional full tag sync. When the login fails with any status other than None, it shows an
 * alert on the UI thread. The alert's text depends on whether the internet is offline, BGG is down
 * or the login itself was rejected, and only the last case offers a button into the BGG settings.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

class LoginAndSyncTask implements Runnable {

	final BGGCollectionSyncer syncer;
	/**
	 * When true, a successful login also syncs all tags.
	 */
	final boolean autoTagSyncActive;
	final Activity activity;

	LoginAndSyncTask(BGGCollectionSyncer syncer, boolean autoTagSyncActive, Activity activity) {
		this.syncer = syncer;
		this.autoTagSyncActive = autoTagSyncActive;
		this.activity = activity;
	}

	@Override
	public void run() {
		AppUtils.getBggAuthorizer().doLogin(syncer.mActivity, false, new BGGAuthorizer.BGGLoginResultHandler() {
			@Override
			public void handleResult(String sid, BGGAuthorizer.BGGAuthorizationStatus status) {
				// A non-null sid means success; status is only looked at when sid is null.
				if (sid != null) {
					// The null check keeps a repeated login from starting a second timer; the
					// first check runs after 60 s, then every 60 s.
					if (syncer.shouldSyncChangesAutomatically() && null == syncer.checkLocalChangesTimer) {
						syncer.checkLocalChangesTimer = new Timer();

						syncer.checkLocalChangesTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								syncer.checkAndProcessLocalChanges();
							}
						}, 60000, 60000);
					}

					if(syncer.shouldCheckForChanges())
					{
						// The flag stays true through the 5 s delay and is cleared only on the
						// quick-scan branch, not on the ratings branch.
						syncer.waitForFirstBGGCheck = true;
						// Wait 5 seconds after login before starting the check.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								// While ratings are being enabled, the ratings import replaces the
								// quick check, and it starts only if it has not already started.
								if(AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false)) //while ratings are being enabled, start the import for enabling ratings instead
								{
									if(!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false))
									{
										syncer.startImportForEnablingRatings(false, null);
									}
								}
								else
								{
									boolean quickScanFoundChanges = syncer.quickScanFoundChanges();
									java.util.Date lastCheck = syncer.lastQuickScan();
									java.util.Date now = new java.util.Date();
									syncer.waitForFirstBGGCheck = false;

									// The check is skipped if the last quick scan found changes
									// under 15 minutes ago or a BGG check is already running. For
									// example, a scan 10 minutes ago gives lastCheck + 900000 >
									// now, so it is skipped; a scan 20 minutes ago lets it run.
									if (!(quickScanFoundChanges && null != lastCheck && (lastCheck.getTime() + (15 * 60000)) > now.getTime()) && !syncer.isCheckingBGG)
									{
										syncer.quickCheckAndProcessBggChanges(null, null);
									}
								}
							}
						}, 5000);
					}

					if (autoTagSyncActive) {
						new BGGTagSyncer(activity).syncAllTags(true);
					}
				}
				else if (status != BGGAuthorizer.BGGAuthorizationStatus.None) {
					// A null sid with status None shows nothing; every other status raises an
					// alert.
					syncer.mActivity.runOnUiThread(() -> {
						Activity activityToUse = syncer.mActivity;

						// Falls back to the main activity when the syncer's activity has no window
						// or is finishing, and gives up if neither can host a dialog.
						if (null == activityToUse || null == activityToUse.getWindow() || activityToUse.isFinishing()) {
							activityToUse = AppUtils.getMainActivity();
						}

						if (null == activityToUse || null == activityToUse.getWindow() || activityToUse.isFinishing()) {
							return;
						}

						String title;
						String text;
						boolean showSettings = false;

						if (status == BGGAuthorizer.BGGAuthorizationStatus.InternetOffline) {
							title = syncer.mActivity.getString(R.string.alert_title_internet_offline);
							text = syncer.mActivity.getString(R.string.alert_text_bgg_internet_offline);
						}
						else if (status == BGGAuthorizer.BGGAuthorizationStatus.BGGDown) {
							title = syncer.mActivity.getString(R.string.alert_title_bgg_unreachable);
							text = syncer.mActivity.getString(R.string.alert_text_bgg_unreachable);
						}
						else {
							title = syncer.mActivity.getString(R.string.alert_title_bgg_login_failed);
							// Only the generic login failure names the configured user and offers
							// the settings button.
							text = String.format(syncer.mActivity.getString(R.string.alert_text_bgg_login_failed), AppUtils.getBggAuthorizer().getUserName(syncer.mActivity));
							showSettings = true;
						}

						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activityToUse)
								.setTitle(title)
								.setMessage(text)
								.setPositiveButton(R.string.alert_OK, null);

						if (showSettings) {
							alertBuilder.setNegativeButton(R.string.bgg_settings_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The main activity, not the dialog's host, starts
									// SettingsActivity with argShowBgg set to true.
									MainActivity activity = AppUtils.getMainActivity();

									// Have main activity open settings activity.
									Intent intent = new Intent(activity, SettingsActivity.class);

									Bundle extras = new Bundle();
									extras.putBoolean("argShowBgg", true);

									intent.putExtras(extras);

									activity.startActivity(intent);
								}
							});
						}

						AlertDialog dialog = alertBuilder.create();
						dialog.show();
					});
				}
			}
		});
	}
}
