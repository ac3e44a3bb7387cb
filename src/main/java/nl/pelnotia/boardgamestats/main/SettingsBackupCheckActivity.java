/*
 * Shows a backup status screen built from an AppUtils.BackupCheckResult, with cloud sync, manual
 * export and BGG sections and an overall verdict. onResume draws the screen once using the stored
 * subscription end date, which is null before the first callback. It then asks the cloud syncer
 * for subscription info and draws the screen again with the returned date, keeping that date in a
 * field for later resumes. The export and BGG buttons do not open anything here; they finish with
 * RESULT_OK and a boolean extra, so the activity that launched this screen decides what follows.
 * The cloud sync button and the unposted play count start activities directly.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;

/**
 * Shows an overview of the various sync / backup methods
 */
public class SettingsBackupCheckActivity extends BaseActivity {

    /**
     * Result extra keys; the caller can tell which button closed the screen by checking which key
     * is true.
     */
    public static final String BACKUP_CHECK_RESULT_EXPORT = "BackupCheckResultExport";
    public static final String BACKUP_CHECK_RESULT_BGG = "BackupCheckResultBgg";
    private static final String TAG = "BoardGameStats";

    /**
     * Null until the first subscription callback, then kept so later resumes draw with a known end
     * date from the start.
     */
    private Date cloudSubscriptionEndDate;

    /**
     * Uses the default locale: a medium-length date with a short time.
     */
    private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    /**
     * updates the UI for the backup check
     *
     * @param backupCheckResult a BackupCheckResult object with the results
     */
    private void updateScreen(AppUtils.BackupCheckResult backupCheckResult) {
        // Called twice per resume, first with the stored date and again after the callback; each
        // call rewrites the labels and re-registers the click listeners.
        TextView cloudSyncStatusLabel = findViewById(R.id.cloudSyncStatusLabel);
        TextView cloudSyncLastSyncLabel = findViewById(R.id.cloudSyncLastSyncLabel);
        Button cloudSyncSettingsButton = findViewById(R.id.cloudSyncSettingsButton);
        if (backupCheckResult.cloudSyncActive) {
            // A missing last sync time is shown as the "never" string, not as a date.
            String lastSyncDate = (backupCheckResult.lastSuccessfulCloudSync == null) ? getString(R.string.never) : dateFormatter.format(backupCheckResult.lastSuccessfulCloudSync);
            cloudSyncStatusLabel.setText("✅");
            cloudSyncLastSyncLabel.setText(getString(R.string.last_sync_label) + " " + lastSyncDate);
            cloudSyncSettingsButton.setText(getString(R.string.cloud_sync_settings_button));
            // Both warnings override the check mark; the expiry warning also replaces the
            // last-sync text, so when both are set the expiry message is shown.
            if (backupCheckResult.cloudSyncTooLongAgo) {
                cloudSyncStatusLabel.setText("⚠️");
            }
            if (backupCheckResult.cloudSyncExpiring) {
                cloudSyncStatusLabel.setText("⚠️");
                cloudSyncLastSyncLabel.setText(getString(R.string.status_subscription_expires_soon));
            }
        } else {
            cloudSyncStatusLabel.setText("🛑");
            cloudSyncLastSyncLabel.setText(getString(R.string.status_cloud_sync_is_inactive));
            cloudSyncSettingsButton.setText(getString(R.string.button_set_up));
        }
        cloudSyncSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsBackupCheckActivity.this, SettingsCloudSyncActivity.class);
                SettingsBackupCheckActivity.this.startActivity(intent);
            }
        });

        TextView manualExportStatusLabel = findViewById(R.id.manualExportStatusLabel);
        TextView manualExportLastExportLabel = findViewById(R.id.manualExportLastExportLabel);
        Button manualExportExportButton = findViewById(R.id.manualExportExportButton);
        // A missing export time shows "unknown", but the status icon follows neverExported instead
        // of this null.
        String lastExportDate = (backupCheckResult.lastExport == null) ? getString(R.string.unknown) : dateFormatter.format(backupCheckResult.lastExport);
        manualExportLastExportLabel.setText(getString(R.string.label_last_export) + " " + lastExportDate);
        // neverExported is checked first, so it wins even if exportedLessThanWeekAgo is also set.
        if (backupCheckResult.neverExported) {
            manualExportStatusLabel.setText("🛑");
        } else if (backupCheckResult.exportedLessThanWeekAgo) {
            manualExportStatusLabel.setText("✅");
        } else {
            manualExportStatusLabel.setText("⚠️");
        }
        manualExportExportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to the caller with the export flag rather than starting an export here.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(BACKUP_CHECK_RESULT_EXPORT, true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });


        TextView bggStatusLabel = findViewById(R.id.bggStatusLabel);
        TextView bggLastSyncLabel = findViewById(R.id.bggLastSyncLabel);
        TextView bggAutoPostStatusValue = findViewById(R.id.bggAutoPostStatusValue);
        TextView bggUnpostedPlaysValue = findViewById(R.id.bggUnpostedPlaysValue);
        TextView bggAnonymizedValue = findViewById(R.id.bggAnonymizedValue);
        TextView bggProblemExplanationLabel = findViewById(R.id.bggProblemExplanationLabel);
        // status is red by default
        bggStatusLabel.setText("🛑");
        String bggLastSyncDateString = (backupCheckResult.lastCollectionSyncDate == null) ? getString(R.string.unknown) : dateFormatter.format(backupCheckResult.lastCollectionSyncDate);
        // The last collection sync date is shown in every case except authorized with collection
        // sync inactive, which shows "not set up" instead.
        if (backupCheckResult.bggAuthorized) {
            if (backupCheckResult.collectionSyncActive) {
                bggLastSyncLabel.setText(getString(R.string.label_last_collection_sync) + " " + bggLastSyncDateString);
            } else {
                bggLastSyncLabel.setText(getString(R.string.collection_sync_not_setup));
            }
        } else {
            bggLastSyncLabel.setText(getString(R.string.label_last_collection_sync) + " " + bggLastSyncDateString);
        }

        // enabled or disabled
        bggAutoPostStatusValue.setText(getString(backupCheckResult.autoPostToBgg ? R.string.status_enabled : R.string.status_disabled));

        // Concatenation with "" turns the count into a String; passing the int to setText would
        // look it up as a string resource ID.
        bggUnpostedPlaysValue.setText("" + backupCheckResult.unpostedPlayCount);
        bggUnpostedPlaysValue.setTextColor(ContextCompat.getColor(this, (backupCheckResult.unpostedPlayCount > 0) ? R.color.colorPrimary : R.color.textColorBlack));
        if (backupCheckResult.unpostedPlayCount > 0) {
            // Opens the plays list filtered to unposted plays as a new activity on top, leaving
            // this screen in place.
            bggUnpostedPlaysValue.setOnClickListener(view -> {
                Intent intent = new Intent(this, MainActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
                args.putBoolean("onlyUnposted", true);
                intent.putExtras(args);
                startActivity(intent);
            });
        }

        // active or inactive
        bggAnonymizedValue.setText(getString(backupCheckResult.anonymizeEnabled ? R.string.status_active : R.string.status_inactive));
        // The default explanation is replaced by the first matching problem, in this order: not
        // logged in, collection not synced or synced too long ago, anonymization on, auto-post
        // off. The icon changes from red to warning only when none of these match. For example, a
        // user who is authorized, has a recent sync, anonymization off and auto-post on sees the
        // warning icon with the default explanation.
        bggProblemExplanationLabel.setText(getString(R.string.data_saved_to_bgg_explanation));
        if (!backupCheckResult.bggAuthorized) {
            bggProblemExplanationLabel.setText(getString(R.string.status_not_logged_in_to_bgg));
        } else if (!backupCheckResult.collectionSyncActive || backupCheckResult.collectionSyncTooLongAgo) {
            bggProblemExplanationLabel.setText(getString(R.string.status_collection_not_in_sync_with_bgg));
        } else if (backupCheckResult.anonymizeEnabled) {
            bggProblemExplanationLabel.setText(getString(R.string.anonymization_and_backups_explanation));
        } else if (!backupCheckResult.autoPostToBgg) {
            bggProblemExplanationLabel.setText(getString(R.string.status_no_auto_post_to_bgg));
        } else {
            // there may be some problem
            bggStatusLabel.setText("⚠️");
        }
        Button bggSettingsButton = findViewById(R.id.bggSettingsButton);
        bggSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern as the export button: the caller handles the BGG settings.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(BACKUP_CHECK_RESULT_BGG, true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });


        TextView overallStatusLabel = findViewById(R.id.overallStatusLabel);
        TextView overallStatusTitle = findViewById(R.id.overallStatusTitle);
        TextView checkBackLabel = findViewById(R.id.checkBackLabel);
        TextView detailedStatusLabel1 = findViewById(R.id.detailedStatusLabel1);
        // The overall verdict comes only from backupStatus, not from the section icons above.
        if (backupCheckResult.backupStatus == AppUtils.BackupCheckResult.BackupStatus.BACKUP_STATUS_GOOD) {
            overallStatusLabel.setText("✅");
            overallStatusTitle.setText(getString(R.string.status_you_have_a_backup));
            checkBackLabel.setText(getString(R.string.please_check_back_regularly_for_backup_status));
        } else if (backupCheckResult.backupStatus == AppUtils.BackupCheckResult.BackupStatus.BACKUP_STATUS_WARNING) {
            overallStatusLabel.setText("⚠️");
            // In the warning case with cloud sync active, a stale sync reports a possible problem,
            // and otherwise reports a backup plus advice about the subscription. With cloud sync
            // inactive, only the advice line is set and the title is left as it was.
            if (backupCheckResult.cloudSyncActive) {
                if (backupCheckResult.cloudSyncTooLongAgo) {
                    overallStatusTitle.setText(getString(R.string.status_there_may_be_a_problem));
                    checkBackLabel.setText(getString(R.string.check_cloud_sync_settings_and_press_sync_now));
                } else {
                    overallStatusTitle.setText(getString(R.string.status_you_have_a_backup));
                    checkBackLabel.setText(getString(R.string.check_cloud_sync_settings_and_renew_subscription));
                }
            } else {
                checkBackLabel.setText(getString(R.string.make_a_manual_export_regularly_or_enable_cloud_sync));
            }
        } else {
            overallStatusLabel.setText("🛑");
            overallStatusTitle.setText(getString(R.string.status_you_have_no_backup));
            // Uses the resource ID overload of setText, which has the same result as the getString
            // calls in the other branches.
            checkBackLabel.setText(R.string.make_a_manual_export_regularly_or_enable_cloud_sync);
        }
        // Always written last, regardless of which status branch ran.
        detailedStatusLabel1.setText(backupCheckResult.statusString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, because updateScreen looks up every view by ID when
        // onResume calls it.
        setContentView(R.layout.activity_settings_backup_check);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Non-null because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // first run this without the subscription data and then update it later based on completion handler for
        // subscription info
        AppUtils.BackupCheckResult backupCheckResult = AppUtils.loadBackupCheckData(this, cloudSubscriptionEndDate);
        updateScreen(backupCheckResult);

        // The screen drawn above stays in place until this callback delivers the subscription
        // data.
        AppUtils.getCloudSyncer(this).getSubscriptionInfo(new BGStatsAppComSyncer.SubscriptionCompletionHandler() {
            public void returnSubscriptionInfo(Date subscriptionEndDate, boolean isSubscriptionActive) {
                // Stored so that the next onResume draws the first pass with the known end date.
                cloudSubscriptionEndDate = subscriptionEndDate;
                AppUtils.BackupCheckResult newBackupCheckResult = AppUtils.loadBackupCheckData(SettingsBackupCheckActivity.this, cloudSubscriptionEndDate);
                updateScreen(newBackupCheckResult);
            }
        });
    }
}
