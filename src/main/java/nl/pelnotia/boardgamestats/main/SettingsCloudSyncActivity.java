/*
 * Settings screen for cloud sync. It turns a sync toggle, account actions and a one-year purchase
 * into calls on the syncer returned by AppUtils.getCloudSyncer. The screen state lives in a few
 * fields: the price, whether a purchase is possible, whether a billing flow is running, and the
 * subscription end date. These fields are filled asynchronously by LiveData from the main
 * activity's billing data source and by syncer callbacks, and updateView redraws the whole layout
 * from them. A purchase goes through processPurchase, which checks the order id against an
 * in-memory list and a JSON array stored in shared preferences, credits 366 days through the
 * syncer, records the id and then consumes the purchase. Creating an account or entering a
 * passcode first exports a JSON backup, and only the backup's completion callback calls the
 * syncer. The activity registers as a status listener in onCreate and unregisters in onDestroy.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements AppUtils.StatusListener so that statusUpdated receives cloud sync status messages
 * while the activity is registered, from the end of onCreate until onDestroy.
 */
public class SettingsCloudSyncActivity extends BaseActivity implements AppUtils.StatusListener {
    /**
     * Log tag used by most log calls in this class; updateAndroidSecurityProvider and the onCreate
     * observer use their own tags.
     */
    static final String TAG = "BoardGameStats";

    /**
     * Assigned in onCreate before any view listener can fire and before the first updateView call,
     * which dereferences it on every path.
     */
    private BGStatsAppComSyncer syncer = null;
    private Switch enableSwitch;
    private Button syncNowButton;
    private Button createAccountButton;
    private Button authorizeButton;
    private Button purchaseButton;
    private TableLayout syncNowTable;
    private TableLayout accountTable;
    private RelativeLayout createAccountRow;
    private RelativeLayout authorizeRow;
    private RelativeLayout passcodeRow;
    private TextView subscriptionEmailView;
    private TextView subscriptionEndLabel;
    private TextView subscriptionEndDateView;
    private TextView subscriptionPriceView;
    private TextView subscriptionCostsView;
    private TextView cloudSyncConditionsTextView;
    private TextView cloudSyncProcessTextView;
    private TextView subscriptionInfoHeaderView;
    private CardView subscriptionInfoCard;
    /**
     * Mirrors the billing flow LiveData. Together with canPurchase it decides whether the purchase
     * button is enabled and which label it shows.
     */
    private boolean billingInProgress;
    private Button enterPasscodeButton;
    /**
     * Stays false until a subscription info answer or a purchase result arrives; until then, and
     * while the date is null, the end date is shown as "...".
     */
    private boolean expirationChecked = false;
    private java.util.Date subscriptionExpirationDate = null;
    /**
     * Shared preference key whose value is a JSON array string of order ids already credited to
     * the subscription. processPurchase reads it to avoid crediting an order twice.
     */
    private final String PREF_IAP_APPLIED_ORDER_IDS = "iapAppliedOrderIds";
    /**
     * Null until the price LiveData delivers a value. updateView then shows "..." in the
     * subscription card or empty text in the costs line.
     */
    private String iapPrice = null;
    /**
     * Set from the canPurchase LiveData, with null treated as false.
     */
    private boolean canPurchase = false;
    /**
     * Order ids processPurchase has started on in this activity instance. The same order can
     * arrive through both the purchased-state and the new-purchases observers, and this list makes
     * the second arrival return early. Entries are not removed in this class.
     */
    private List<String> processingPurchaseIds = new ArrayList<>();
    /**
     * Holds the modal backup dialog so the export callbacks can update its message and dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Reset to false each time the modal dialog opens and set to true by its cancel button. The
     * export polls it through progressUpdateCheckCancel.
     */
    private boolean modalAlertCancelPressed;

    /**
     * Boolean intent extra. When true and the syncer is not authorized, onCreate simulates a tap
     * on the authorize button.
     */
    public static final String ARG_START_AUTHORIZATION = "startAuthorization";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_cloud_sync);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given a
        // toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Billing observers are wired only when the main activity and its billingDataSource exist;
        // otherwise the price, canPurchase and billing state keep their defaults. The observers
        // use this activity as lifecycle owner, so LiveData delivers values only once it is
        // started, after onCreate has set syncer and every view field.
        if (AppUtils.getMainActivity() != null && AppUtils.getMainActivity().billingDataSource != null) {
            AppUtils.getMainActivity().billingDataSource.isPurchased("cloud_sync_one_year").observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean b) {
                    // Only a purchased state is handed on; processPurchase checks for an order id.
                    if (b != null && b.booleanValue()) {
                        Log.d(getClass().getName(), "Purchased state for CloudSync found. Going to process purchase.");
                        processPurchase("cloud_sync_one_year");
                    }
                }
            });
            // A null value counts as not purchasable. updateView then recomputes the purchase
            // button and price texts.
            AppUtils.getMainActivity().billingDataSource.canPurchase("cloud_sync_one_year").observe(this, b -> {
                canPurchase = b != null && b.booleanValue();
                updateView();
            });
            AppUtils.getMainActivity().billingDataSource.getSkuPrice("cloud_sync_one_year").observe(this, price -> {
                this.iapPrice = price;
                updateView();
            });
            // Sets the purchase button directly rather than through updateView. The button is
            // enabled only when a purchase is possible and no flow is running, and its label
            // switches to the processing text while a flow runs.
            AppUtils.getMainActivity().billingDataSource.getBillingFlowInProcess().observe(this, b -> {
                billingInProgress = b != null && b.booleanValue();
                purchaseButton.setEnabled(canPurchase && !billingInProgress);
                if (billingInProgress) {
                    purchaseButton.setText(R.string.prefs_cloud_processing_purchase);
                } else {
                    purchaseButton.setText(getString(R.string.prefs_cloud_purchase));
                }
            });
            // The emitted list holds product ids. Only the cloud sync id is handed to
            // processPurchase, which looks up the order id itself.
            AppUtils.getMainActivity().billingDataSource.observeNewPurchases().observe(this, purchases -> {
                for (String purchase : purchases) {
                    if (purchase.equals("cloud_sync_one_year")) {
                        processPurchase(purchase);
                    }
                }
            });
            // A finished consumption only triggers a redraw; the subscription credit was already
            // applied before consumption started.
            AppUtils.getMainActivity().billingDataSource.observeConsumedPurchases().observe(this, purchases -> {
                for (String purchase : purchases) {
                    if (purchase.equals("cloud_sync_one_year")) {
                        Log.d(TAG, "Consumption finished/");
                        updateView();
                        Log.d(TAG, "End consumption flow.");
                    }
                }
            });
        }

        // Obtained once per activity instance; every listener below calls into this same syncer.
        syncer = AppUtils.getCloudSyncer(this);
        enableSwitch = (Switch) findViewById(R.id.enable_cloud_sync_switch);
        // updateView calls setChecked with the syncer's value. If that changes the switch, this
        // listener runs again, writes the same value back and redraws once more, and the second
        // setChecked changes nothing, so the recursion stops.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                syncer.setSyncEnabled(enableSwitch.isChecked());
                updateView();
            }
        });
        syncNowButton = (Button)findViewById(R.id.cloud_sync_now_button);
        // Initial state comes from the syncer, so a sync already running elsewhere keeps the
        // button disabled.
        syncNowButton.setEnabled(!syncer.isSyncing());
        syncNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the sync starts so further taps cannot queue another sync. The
                // completion handler re-enables it only if the syncer reports it is no longer
                // syncing.
                syncNowButton.setEnabled(false);
                syncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                    @Override
                    public void syncCompleted(int status) {
                        syncNowButton.setEnabled(!syncer.isSyncing());
                    }
                });
            }
        });
        createAccountButton = (Button)findViewById(R.id.cloud_create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a one-field email dialog by hand. The EditText is wrapped in a
                // LinearLayout so that margins can be applied to it.
                LinearLayout layout = new LinearLayout(SettingsCloudSyncActivity.this);

                final EditText input = new EditText(SettingsCloudSyncActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // System display density converts dp to pixels. For example, at density 2.625,
                // 20dp becomes 52.5, which the int cast truncates to 52 pixels.
                float density = Resources.getSystem().getDisplayMetrics().density;
                // Margins are 20dp left and right and 3dp at the bottom; the zero multiplications
                // leave the top margin at 0.
                params.setMargins((int)(20*density), (int)(0*density), (int)(20*density), (int)(3*density));
                input.setLayoutParams(params);
                layout.addView(input);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                input.setHint(R.string.email_hint);

                AlertDialog alert = new AlertDialog.Builder(SettingsCloudSyncActivity.this)
                        .setTitle(
                                SettingsCloudSyncActivity.this.getString(R.string.alert_create_account_title)
                        ).setView(layout)
                        .setMessage(
                                SettingsCloudSyncActivity.this.getString(R.string.alert_create_account_text)
                        ).setPositiveButton(
                                getString(R.string.alert_create_account_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The entered email is passed on as typed. A backup is
                                        // exported first, and the NEW_ACCOUNT authorization runs
                                        // only from the export's completed callback.
                                        createBackupIfNecessary(input.getText().toString(), BGStatsAppComSyncer.AuthorizationType.NEW_ACCOUNT);
                                    }
                                }
                        ).setNegativeButton(
                                SettingsCloudSyncActivity.this.getString(R.string.alert_cancel_button),
                                null
                        )
                        .create();
                alert.show();
            }
        });
        authorizeButton = (Button)findViewById(R.id.cloud_authorize_button);
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When authorized, the button acts as re-authorize if the reauthorization flag is
                // set, otherwise as deauthorize after a confirmation dialog. When not authorized,
                // it starts authorization, asking first about merging if local plays exist.
                if (syncer.isAuthorized()) {
                    boolean waitingForNewAuthorization = AppUtils.getSharedPreferenceBool(SettingsCloudSyncActivity.this, "BGStatsAppComCloudSyncReauthorizationNeeded", false);
                    if (waitingForNewAuthorization) {
                        startAuthorization();
                        return;
                    }
                    // In this dialog the deauthorize action sits on the negative button and cancel
                    // on the positive button.
                    new AlertDialog.Builder(SettingsCloudSyncActivity.this)
                            .setTitle(
                                    SettingsCloudSyncActivity.this.getString(R.string.alert_deauthorize_title)
                            )
                            .setMessage(
                                    SettingsCloudSyncActivity.this.getString(R.string.alert_deauthorize_text)
                            )
                            .setNegativeButton(
                                    getString(R.string.alert_deauthorize_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Drops the stored key and redraws, which switches the
                                            // layout to the unauthorized rows.
                                            syncer.deauthorizeKey();
                                            updateView();
                                        }
                                    }
                            )
                            .setPositiveButton(
                                    SettingsCloudSyncActivity.this.getString(R.string.alert_cancel_button),
                                    null
                            ).create().show();
                } else {
                    // A non-null last play means the device already has data, so the user must
                    // confirm merging it with cloud data before authorizing.
                    DataLoader loader = new DataLoader(SettingsCloudSyncActivity.this);
                    if (loader.getLastPlay() != null) {
                        new AlertDialog.Builder(SettingsCloudSyncActivity.this)
                                .setTitle(
                                        SettingsCloudSyncActivity.this.getString(R.string.alert_merge_data_title)
                                )
                                .setMessage(
                                        SettingsCloudSyncActivity.this.getString(R.string.alert_merge_data_text)
                                )
                                .setNegativeButton(
                                        getString(R.string.alert_merge_with_cloud_button),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Stored as true before the authorization dialog
                                                // opens. This class only writes this preference and
                                                // never reads it.
                                                AppUtils.setSharedPreferenceBool(SettingsCloudSyncActivity.this, "BGStatsAppComCloudSyncTryMatchingWithoutUuid", true);
                                                startAuthorization();
                                            }
                                        }
                                )
                                .setPositiveButton(
                                        SettingsCloudSyncActivity.this.getString(R.string.alert_cancel_button),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Cancelling here ends the "looking for my data"
                                                // path, so a later failed authorization will not
                                                // offer the retry dialog.
                                                AppUtils.setSharedPreferenceBool(SettingsCloudSyncActivity.this, "lookingForMyData", false);
                                            }
                                        }
                                ).create().show();
                    } else {
                        // No play data.
                        startAuthorization();
                    }
                }
            }
        });
        // The passcode flow uses the same hand-built dialog as account creation, with a numeric
        // field instead of an email field.
        enterPasscodeButton = findViewById(R.id.cloud_enter_passcode_button);
        enterPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout layout = new LinearLayout(SettingsCloudSyncActivity.this);

                final EditText input = new EditText(SettingsCloudSyncActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                float density = Resources.getSystem().getDisplayMetrics().density;
                // Unlike the create-account dialog, no bottom margin: 20dp left and right, 0 top
                // and bottom.
                params.setMargins((int)(20*density), (int)(0*density), (int)(20*density), (int)(0*density));
                input.setLayoutParams(params);
                layout.addView(input);
                // TYPE_CLASS_NUMBER brings up a digit keyboard for the passcode.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);

                AlertDialog alert = new AlertDialog.Builder(SettingsCloudSyncActivity.this)
                        .setTitle(
                                SettingsCloudSyncActivity.this.getString(R.string.alert_enter_passcode_title)
                        ).setView(layout)
                        .setMessage(
                                SettingsCloudSyncActivity.this.getString(R.string.alert_enter_passcode_text)
                        ).setPositiveButton(
                                getString(R.string.alert_confirm_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // EXISTING_ACCOUNT makes the export callback call
                                        // confirmAccount with this passcode instead of
                                        // authorizeAccount.
                                        createBackupIfNecessary(input.getText().toString(), BGStatsAppComSyncer.AuthorizationType.EXISTING_ACCOUNT);
                                    }
                                }
                        ).setNegativeButton(
                                SettingsCloudSyncActivity.this.getString(R.string.alert_cancel_button),
                                null
                        )
                        .create();
                alert.show();

            }
        });
        purchaseButton = (Button)findViewById(R.id.purchaseCloudSyncButton);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Purchase button clicked.");
                // Locks the button with the processing label until processPurchase calls
                // setWaitScreen(false) or the billing-flow observer sets it again.
                setWaitScreen(true);
                Log.d(TAG, "Launching purchase flow for cloud sync.");
                // Dereferences the main activity's billingDataSource with no null check, unlike
                // the observer setup above.
                AppUtils.getMainActivity().billingDataSource.launchBillingFlow(SettingsCloudSyncActivity.this, "cloud_sync_one_year");
            }
        });

        syncNowTable = findViewById(R.id.cloudSyncNowTable);
        accountTable = findViewById(R.id.cloudAccountTable);
        createAccountRow = findViewById(R.id.cloudAccountCreateRow);
        authorizeRow = findViewById(R.id.accountAuthorizeRow);
        passcodeRow = findViewById(R.id.accountPasscodeRow);
        subscriptionEmailView = findViewById(R.id.accountEmail);
        subscriptionEndLabel = findViewById(R.id.subscriptionEndLabel);
        subscriptionEndDateView = findViewById(R.id.subscriptionEndDate);
        subscriptionPriceView = findViewById(R.id.subscriptionPrice);
        subscriptionCostsView = findViewById(R.id.cloudSyncPriceText);
        cloudSyncConditionsTextView = findViewById(R.id.cloudSyncConditionsText);
        cloudSyncProcessTextView = findViewById(R.id.cloudSyncProcessText);
        subscriptionInfoHeaderView = findViewById(R.id.cloudSubscriptionInfoHeader);
        subscriptionInfoCard = findViewById(R.id.cloud_subscription_info_card);
        // The first draw uses default field values. loadSubscriptionExpirationDate then fetches
        // the end date asynchronously and redraws when it arrives.
        updateView();
        loadSubscriptionExpirationDate();
        // Paired with removeStatusListener in onDestroy.
        AppUtils.addStatusListener(this);

        updateAndroidSecurityProvider(this);

        // Goes through callOnClick so that an automatic start follows exactly the same branches as
        // a manual tap, including the merge question.
        boolean startAuthorization = getIntent().getBooleanExtra(ARG_START_AUTHORIZATION, false);
        if (startAuthorization && !syncer.isAuthorized()) {
            authorizeButton.callOnClick();
        }
    }

    /**
     * Exports all data as JSON to AutoBackup.json in the app's files directory, then runs the
     * account step from the completed callback. The modal dialog is created only after
     * exportJsonToFile returns true. Each callback therefore checks alertDialog for null before
     * dismissing or updating it. A false return shows an error and no account call is made.
     */
    private void createBackupIfNecessary(String input, BGStatsAppComSyncer.AuthorizationType authorizationType) {
        // The same path is used on every call.
        File file = new File(getFilesDir().getAbsolutePath(), "AutoBackup.json");
        boolean success = new ImportExportHelper().exportJsonToFile(
                SettingsCloudSyncActivity.this,
                null, 
                Uri.fromFile(file), 
                new ImportExportHelper.ExportCallback() {
                    @Override
                    public void cancelled() {
                        // On cancel or failure the modal is closed, an explanatory alert is shown
                        // and no account call is made.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        displayAlert(SettingsCloudSyncActivity.this.getString(R.string.exporting_dialog_title), SettingsCloudSyncActivity.this.getString(R.string.export_cancelled_dialog_text));
                    }

                    @Override
                    public void completed() {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        // NEW_ACCOUNT treats the input as an email for authorizeAccount. Any other
                        // type treats it as a passcode for confirmAccount, whose callback also
                        // reloads the subscription end date.
                        if (authorizationType == BGStatsAppComSyncer.AuthorizationType.NEW_ACCOUNT) {
                            syncer.authorizeAccount(input, authorizationType, new BGStatsAppComSyncer.SuccessCallback() {
                                @Override
                                public void result(boolean success) {
                                    updateView();
                                }
                            });
                        } else {
                            syncer.confirmAccount(input, null, new BGStatsAppComSyncer.SuccessCallback() {
                                @Override
                                public void result(boolean success) {
                                    updateView();
                                    loadSubscriptionExpirationDate();
                                }
                            });
                        }
                    }

                    @Override
                    public void failed(String error) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        displayAlert(SettingsCloudSyncActivity.this.getString(R.string.exporting_dialog_title), SettingsCloudSyncActivity.this.getString(R.string.export_failed_dialog_text) + "\n\n" + error);
                    }

                    @Override
                    public boolean progressUpdateCheckCancel(String message) {
                        if (alertDialog != null) {
                            alertDialog.setMessage(message);
                        }
                        return modalAlertCancelPressed;
                    }
                }
        );
        // The return value reports whether the export could be started; completion is reported
        // later through the callbacks above.
        if (success) {
            alertDialog = displayModalAlert(getString(R.string.alert_title_creating_backup), getString(R.string.alert_text_creating_backup), R.string.alert_cancel_button);
        } else {
            displayAlert(getString(R.string.alert_title_could_not_create_backup), getString(R.string.alert_text_could_not_create_backup));
        }
    }

    /**
     * Shows a simple alert with one OK button through AppUtils and returns the dialog.
     */
    private AlertDialog displayAlert(String title, String text) {
        return AppUtils.displayAlert(SettingsCloudSyncActivity.this, title, text, getString(R.string.alert_OK), null);
    }

    /**
     * Shows a dialog that back presses and outside touches cannot close, so only its single button
     * can dismiss it. That button also records the cancel in modalAlertCancelPressed. The flag is
     * reset first, so a cancel from an earlier dialog does not stop the new export.
     */
    private AlertDialog displayModalAlert(String title, String text, int cancelButtonStringId) {
        modalAlertCancelPressed = false;
        AlertDialog alertDialog = new AlertDialog.Builder(SettingsCloudSyncActivity.this)
                .setTitle(title)
                .setMessage(text)
                .setNegativeButton(cancelButtonStringId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        modalAlertCancelPressed = true;
                    }
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Asks the syncer for subscription info asynchronously. The handler stores the date, which may
     * be null, marks it as checked and redraws.
     */
    private void loadSubscriptionExpirationDate() {
        syncer.getSubscriptionInfo(new BGStatsAppComSyncer.SubscriptionCompletionHandler() {
            @Override
            public void returnSubscriptionInfo(java.util.Date subscriptionExpirationDate, boolean removeReceipt) {
                expirationChecked = true;
                SettingsCloudSyncActivity.this.subscriptionExpirationDate = subscriptionExpirationDate;
                updateView();
            }
        });
    }

    /**
     * Credits a cloud sync purchase at most once per order id. The last order id for the product
     * is looked up; if there is none, nothing happens. An order already being processed here is
     * skipped. If the id is in the stored applied list, the purchase is only consumed. Otherwise
     * the syncer adds 366 days, and on success the id is stored, the purchase is consumed and a
     * completion alert is shown.
     */
    private void processPurchase(String sku) {
        String purchaseOrderId = AppUtils.getMainActivity().billingDataSource.getSkuLastOrderId(sku);
        if (purchaseOrderId == null) {
            Log.d(TAG, "No orderId found for sku " + sku);
            return;
        }
        Log.d(TAG, "Purchase successful: " + purchaseOrderId);

        if (processingPurchaseIds.contains(purchaseOrderId)) {
            Log.d(TAG, "Purchase already being processed, skipped: " + purchaseOrderId);
            return;
        }

        // Added before the asynchronous call, so a second notification for the same order that
        // arrives while the server call runs is skipped.
        processingPurchaseIds.add(purchaseOrderId);

        // Example: with the stored value ["A","B"] and order "B", found becomes true and the order
        // is only consumed. If the stored string is not valid JSON, the exception is caught, found
        // stays false and the order is treated as new.
        boolean found = false;
        try {
            String appliedIds = AppUtils.getSharedPreferenceString(this, PREF_IAP_APPLIED_ORDER_IDS, null);
            JSONArray appliedArray;
            if (appliedIds == null) {
                appliedArray = new JSONArray();
            } else {
                appliedArray = new JSONArray(appliedIds);
            }
            for (int i=0; i<appliedArray.length(); i++) {
                if (appliedArray.getString(i).equals(purchaseOrderId)) {
                    found = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!found) {
            Log.d(TAG, "Purchase is Cloud sync. Adding to subscription.");
            // One purchase adds 366 days. The order id is sent along with the request, and the
            // lambda runs when the server answers.
            syncer.addSubscriptionDays(366, purchaseOrderId, (success1, newSubscriptionEndDate, errorMessage) -> {
                if (success1) {
                    Log.d(TAG, "Completed Cloud sync subscription extension. Starting consumption.");
                    // Re-reads the stored list at callback time instead of reusing the earlier
                    // array, so ids written by another completion in the meantime are kept. An
                    // unreadable value is replaced by a new array holding only this order.
                    String newAppliedIds = AppUtils.getSharedPreferenceString(this, PREF_IAP_APPLIED_ORDER_IDS, null);
                    JSONArray newAppliedArray;
                    try {
                        if (newAppliedIds == null) {
                            newAppliedArray = new JSONArray();
                        } else {
                            newAppliedArray = new JSONArray(newAppliedIds);
                        }
                    } catch (JSONException e) {
                        newAppliedArray = new JSONArray();
                    }
                    // The id is stored before consumption starts, so a purchased state seen again
                    // for this order leads only to consumption, not to a second credit.
                    newAppliedArray.put(purchaseOrderId);
                    AppUtils.setSharedPreferenceString(this, PREF_IAP_APPLIED_ORDER_IDS, newAppliedArray.toString());
                    AppUtils.getMainActivity().billingDataSource.consumeInappPurchase("cloud_sync_one_year");
                    // Re-enables the purchase button that the purchase click locked.
                    setWaitScreen(false);
                    String purchaseCompleteText = getString(R.string.alert_cloud_sync_purchase_completed_text);
                    // If the server returned the new end date, it is shown at once and included in
                    // the message. Otherwise the date is fetched again and the message omits it.
                    if (newSubscriptionEndDate != null) {
                        expirationChecked = true;
                        subscriptionExpirationDate = newSubscriptionEndDate;
                        updateView();
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        String dateString = dateFormat.format(newSubscriptionEndDate);
                        purchaseCompleteText = String.format(getString(R.string.alert_cloud_sync_purchase_completed_expiration_date_text), dateString);
                    } else {
                        loadSubscriptionExpirationDate();
                    }

                    // If this activity is finishing or has no window, the completion alert is
                    // shown on AppUtils.getTopActivity instead.
                    Activity activityToShowAlert = SettingsCloudSyncActivity.this;
                    if (activityToShowAlert.isFinishing() || activityToShowAlert.getWindow() == null) {
                        activityToShowAlert = AppUtils.getTopActivity();
                    }

                    new AlertDialog.Builder(activityToShowAlert)
                            .setTitle(getString(R.string.alert_cloud_sync_purchase))
                            .setMessage(purchaseCompleteText)
                            .setPositiveButton(getString(R.string.alert_OK), null)
                            .create().show();

                } else {
                    // On failure the order id is not stored as applied. A new activity instance
                    // will therefore try to credit it again, while this instance keeps it in
                    // processingPurchaseIds and skips it.
                    complain(getString(R.string.iap_result_could_not_save_to_cloud) + "\n" + errorMessage);
                }
            });
        } else {
            // Order was already applied to the subscription; only consume it.
            AppUtils.getMainActivity().billingDataSource.consumeInappPurchase("cloud_sync_one_year");
            // Re-enables the purchase button after consuming an already-credited order.
            setWaitScreen(false);
        }
    }

    /**
     * Shows a non-cancelable email dialog, prefilled with the stored cloud sync email, that
     * authorizes an existing account. On success it clears lookingForMyData and, if a
     * reauthorization was pending, removes the old API key and clears that flag. On failure while
     * lookingForMyData is set, it offers another email, the BoardGameGeek settings, or cancel.
     */
    private void startAuthorization() {
        LinearLayout layout = new LinearLayout(SettingsCloudSyncActivity.this);

        final EditText input = new EditText(SettingsCloudSyncActivity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        float density = Resources.getSystem().getDisplayMetrics().density;
        params.setMargins((int)(20*density), (int)(0*density), (int)(20*density), (int)(0*density));
        input.setLayoutParams(params);
        layout.addView(input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Defaults to the empty string, so a first-time user sees an empty field with the hint.
        String email = AppUtils.getSharedPreferenceString(this, "BGStatsAppComCloudSyncEmail", "");
        input.setText(email);
        input.setHint(R.string.email_hint);

        AlertDialog alert = new AlertDialog.Builder(SettingsCloudSyncActivity.this)
                .setTitle(
                        getString(R.string.alert_authorize_account_title)
                ).setView(layout)
                .setMessage(
                        getString(R.string.alert_authorize_account_text)
                ).setPositiveButton(
                        getString(R.string.alert_authorize_account_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                syncer.authorizeAccount(input.getText().toString(), BGStatsAppComSyncer.AuthorizationType.EXISTING_ACCOUNT, new BGStatsAppComSyncer.SuccessCallback() {
                                    @Override
                                    public void result(boolean success) {
                                        if (success) {
                                            AppUtils.setSharedPreferenceBool(SettingsCloudSyncActivity.this, "lookingForMyData", false);
                                            boolean waitingForNewAuthorization = AppUtils.getSharedPreferenceBool(SettingsCloudSyncActivity.this, "BGStatsAppComCloudSyncReauthorizationNeeded", false);
                                            if (waitingForNewAuthorization) {
                                                syncer.removeApiKey();
                                            }
                                            AppUtils.setSharedPreferenceBool(SettingsCloudSyncActivity.this, "BGStatsAppComCloudSyncReauthorizationNeeded", false);
                                        }
                                        updateView();

                                        // Read after the success branch has already cleared the
                                        // flag, so the follow-up dialog can only appear after a
                                        // failure.
                                        boolean lookingForMyData = AppUtils.getSharedPreferenceBool(SettingsCloudSyncActivity.this, "lookingForMyData", false);
                                        if (!success && lookingForMyData) {
                                            // Falls back to the main activity when this one is
                                            // finishing. If that is also unavailable, no dialog is
                                            // shown.
                                            Activity mainActivity = SettingsCloudSyncActivity.this;
                                            if (mainActivity.isFinishing()) {
                                                mainActivity = AppUtils.getMainActivity();
                                            }
                                            if (mainActivity != null && !mainActivity.isFinishing()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                                                        .setTitle(getString(R.string.alert_where_is_my_data_title))
                                                        .setMessage(R.string.alert_do_you_want_to_try_another_email_address_text)
                                                        .setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // Reopens this same dialog, prefilled with the
                                                                // stored email again.
                                                                startAuthorization();
                                                            }
                                                        })
                                                        .setNeutralButton(R.string.alert_try_boardgamegeek_button, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // Opens SettingsActivity from the main activity with
                                                                // extras asking it to show the BoardGameGeek section
                                                                // and log in on load, then closes this screen.
                                                                Intent intent = new Intent(SettingsCloudSyncActivity.this, SettingsActivity.class);
                                                                Bundle extras = new Bundle();
                                                                extras.putBoolean("argShowBgg", true);
                                                                extras.putBoolean("loginOnLoad", true);
                                                                intent.putExtras(extras);
                                                                AppUtils.getMainActivity().startActivity(intent);
                                                                finish();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                AppUtils.setSharedPreferenceBool(SettingsCloudSyncActivity.this, "lookingForMyData", false);
                                                            }
                                                        });

                                                builder.create().show();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                ).setNegativeButton(
                        SettingsCloudSyncActivity.this.getString(R.string.alert_cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppUtils.setSharedPreferenceBool(SettingsCloudSyncActivity.this, "lookingForMyData", false);
                            }
                        }
                )
                .setCancelable(false)
                .create();
        alert.show();
    }

    /**
     * Make a start to determine if Google Play Services is usable on this Android Device.
     * If it is needed to update Google Play Service, a GooglePlayServicesRepairableException
     * is thrown.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        // ProviderInstaller.installIfNeeded runs synchronously on the calling thread. A repairable
        // failure leads to a dialog linking to Google Play services in the Play Store; an
        // unavailable one is only logged.
        try {
            Log.d("BGStats", "Doing ProviderInstaller.installIfNeeded()");
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                    this.getString(R.string.alert_update_google_play_services_title)
            ).setMessage(
                    this.getString(R.string.alert_update_google_play_services_text)
            ).setPositiveButton(
                    getString(R.string.alert_open_play_store),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Invoke the Google Play Store
                            try {
                                final String appPackageName = "com.google.android.gms";
                                // The market: URI is handled by a store app. If starting it
                                // throws, for example when no such app exists, the catch shows a
                                // second alert instead.
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                startActivity(marketIntent);
                            } catch (Exception e) {
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(SettingsCloudSyncActivity.this).setTitle(
                                        SettingsCloudSyncActivity.this.getString(R.string.alert_no_google_play_title)
                                ).setMessage(
                                        SettingsCloudSyncActivity.this.getString(R.string.alert_no_google_play_text)
                                ).setNegativeButton(
                                        getString(R.string.alert_cancel_button),
                                        null
                                );
                                builder1.create().show();
                            }
                        }
                    }
            ).setNegativeButton(
                    getString(R.string.alert_OK),
                    null
            );
            builder.create().show();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Redraws the whole screen from syncer state and the cached fields. There are three states:
     * sync off, sync on and authorized, and sync on but not authorized. The off state hides the
     * account and subscription views and returns early. The authorized state shows the
     * subscription card, end date and purchase button. The unauthorized state shows the account
     * rows and the price line.
     */
    private void updateView() {
        enableSwitch.setChecked(syncer.isSyncEnabled());
        // With sync disabled, only the conditions text and the price line stay visible. Nothing
        // further down runs.
        if (!syncer.isSyncEnabled()) {
            cloudSyncConditionsTextView.setVisibility(View.VISIBLE);
            syncNowTable.setVisibility(View.GONE);
            accountTable.setVisibility(View.GONE);
            cloudSyncProcessTextView.setVisibility(View.GONE);
            subscriptionInfoHeaderView.setVisibility(View.GONE);
            subscriptionInfoCard.setVisibility(View.GONE);
            subscriptionCostsView.setVisibility(View.VISIBLE);
            if (iapPrice != null) {
                subscriptionCostsView.setText(String.format(getString(R.string.one_year_of_cloud_sync_price), iapPrice));
            } else {
                subscriptionCostsView.setText("");
            }
            return;
        }

        cloudSyncConditionsTextView.setVisibility(View.GONE);
        accountTable.setVisibility(View.VISIBLE);
        if (syncer.isAuthorized()) {
            syncNowTable.setVisibility(View.VISIBLE);

            createAccountRow.setVisibility(View.GONE);
            passcodeRow.setVisibility(View.GONE);
            authorizeRow.setVisibility(View.VISIBLE);
            // A pending reauthorization changes the authorize button's label here and disables
            // purchasing below.
            boolean waitingForNewAuthorization = AppUtils.getSharedPreferenceBool(SettingsCloudSyncActivity.this, "BGStatsAppComCloudSyncReauthorizationNeeded", false);
            if (waitingForNewAuthorization) {
                authorizeButton.setText(getString(R.string.prefs_cloud_reauthorize_button));
            } else {
                authorizeButton.setText(getString(R.string.prefs_cloud_deauthorize_account));
            }

            subscriptionInfoHeaderView.setVisibility(View.VISIBLE);
            subscriptionInfoCard.setVisibility(View.VISIBLE);
            cloudSyncProcessTextView.setVisibility(View.GONE);
            subscriptionEmailView.setText(syncer.getSubscriptionEmail());
            // Shows "..." until an answer has arrived and it holds a date. This covers both the
            // not-yet-loaded case and a null date from the server.
            if (!expirationChecked || subscriptionExpirationDate == null) {
                subscriptionEndDateView.setText("...");
            } else {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                subscriptionEndDateView.setText(dateFormat.format(subscriptionExpirationDate));
                // When hasSubscription returns 0, Sync now is disabled and the label and date
                // switch to the ended text and alert style. Any other value enables Sync now and
                // uses the normal style. This overrides the enabled state set by the sync button's
                // own handlers.
                if (syncer.hasSubscription() == 0) {
                    syncNowButton.setEnabled(false);
                    subscriptionEndLabel.setText(getString(R.string.pref_cloud_subscription_ended));
                    subscriptionEndLabel.setTextAppearance(this, R.style.ListItemSmallTitleAlert);
                    subscriptionEndDateView.setTextAppearance(this, R.style.ListItemSmallTitleAlert);
                } else {
                    syncNowButton.setEnabled(true);
                    subscriptionEndLabel.setText(getString(R.string.pref_cloud_subscription_ends));
                    subscriptionEndLabel.setTextAppearance(this, R.style.ListItemSmallTitle);
                    subscriptionEndDateView.setTextAppearance(this, R.style.ListItemSmallTitle);
                }
            }
            subscriptionPriceView.setText(iapPrice != null ? iapPrice : "...");
            subscriptionCostsView.setVisibility(View.GONE);
            // Besides being purchasable with no billing flow running, purchasing requires that no
            // reauthorization is pending.
            purchaseButton.setEnabled(canPurchase && !billingInProgress && !waitingForNewAuthorization);
            if (billingInProgress) {
                purchaseButton.setText(R.string.prefs_cloud_processing_purchase);
            } else {
                purchaseButton.setText(getString(R.string.prefs_cloud_purchase));
            }
        } else {
            cloudSyncProcessTextView.setVisibility(View.VISIBLE);
            syncNowTable.setVisibility(View.GONE);
            // After an authorization request, the passcode row is shown as well and the authorize
            // button offers to authorize again.
            if (syncer.isAuthorizationRequested()) {
                createAccountRow.setVisibility(View.VISIBLE);
                passcodeRow.setVisibility(View.VISIBLE);
                authorizeRow.setVisibility(View.VISIBLE);
                authorizeButton.setText(getString(R.string.prefs_cloud_authorize_existing_account_again));
            } else {
                createAccountRow.setVisibility(View.VISIBLE);
                passcodeRow.setVisibility(View.GONE);
                authorizeRow.setVisibility(View.VISIBLE);
                authorizeButton.setText(getString(R.string.prefs_cloud_authorize_existing_account));
            }

            subscriptionInfoHeaderView.setVisibility(View.GONE);
            subscriptionInfoCard.setVisibility(View.GONE);
            // The price string is a format with one placeholder filled by the store price. Without
            // a price the line is blank but still visible.
            if (iapPrice != null) {
                subscriptionCostsView.setText(String.format(getString(R.string.one_year_of_cloud_sync_price), iapPrice));
            } else {
                subscriptionCostsView.setText("");
            }
            subscriptionCostsView.setVisibility(View.VISIBLE);
        }

    }




    /**
     * Shows a one-button alert on this activity or, if it is finishing or has no window, on the
     * main activity.
     */
    void alert(String message) {
        BaseActivity activityToShowAlert = this;
        if (isFinishing() || getWindow() == null) {
            activityToShowAlert = AppUtils.getMainActivity();
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(activityToShowAlert);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.alert_OK, null);
        bld.create().show();
    }

    /**
     * Failure messages are currently shown the same way as other alerts.
     */
    void complain(String message) {
        alert(message);
    }

    @Override
    protected void onDestroy() {
        // Unregistering removes this activity from AppUtils' listeners, so status updates stop
        // reaching its views.
        super.onDestroy();

        AppUtils.removeStatusListener(this);
    }

    @Override
    protected void onResume() {
        // Redraws on every return to the screen, because syncer state and preferences can change
        // while it is in the background.
        updateView();
        super.onResume();
    }

    /**
     * True locks the purchase button with the processing label. False unlocks it with the normal
     * label whatever the value of canPurchase.
     */
    void setWaitScreen(boolean set) {
        if (set) {
            purchaseButton.setEnabled(false);
            purchaseButton.setText(R.string.prefs_cloud_processing_purchase);
        } else {
            purchaseButton.setEnabled(true);
            purchaseButton.setText(getString(R.string.prefs_cloud_purchase));
        }
    }

    @Override
    public void statusUpdated(String statusMessage) {
        // Button state changes are posted to the UI thread, which lets this listener be called
        // from other threads. A null message enables Sync now and authorize; any message disables
        // both.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncNowButton.setEnabled(statusMessage == null);
                authorizeButton.setEnabled(statusMessage == null);
            }
        });

        TextView statusTextView = (TextView) findViewById(R.id.cloudSyncStatus);
        // Hands the progress bar and status text view to AppUtils, which renders the same message
        // there.
        AppUtils.displayCloudSyncStatus(this, findViewById(R.id.progressBar), statusTextView, statusMessage);
    }
}
