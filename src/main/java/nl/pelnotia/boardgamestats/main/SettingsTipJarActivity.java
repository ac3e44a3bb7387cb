/*
 * Offers four in-app tip purchases, launches the billing flow for the one tapped, and records each
 * consumed tip in shared preferences as a JSON log. onCreate hides the buttons behind spinners and
 * leaves the screen if the main activity has no billing data source. It then registers LiveData
 * observers for billing-in-progress, new purchases, consumed purchases and each tip's price. The
 * tipNPrice fields, filled by the price callbacks, decide whether a tap starts a purchase and
 * whether showTipButtons and onResume may show a button. The billingInProgress flag keeps onResume
 * from restoring the buttons while a purchase is still running.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTipJarActivity extends BaseActivity {
    static final String TAG = "BoardGameStats";
    /**
     * Shared-preferences key holding a JSON array of {Date, Purchase} entries; it is read,
     * appended to and written back for each consumed tip.
     */
    private static final String PREF_TIP_JAR_TRANSACTIONS = "TipJarTransactions";

    private boolean modalAlertCancelPressed;

    private Button purchaseTip1button;
    private Button purchaseTip2button;
    private Button purchaseTip3button;
    private Button purchaseTip4button;
    private AlertDialog alertDialog;
    private ProgressBar tip1progress;
    private ProgressBar tip2progress;
    private ProgressBar tip3progress;
    private ProgressBar tip4progress;
    /**
     * Mirrors the billing source's in-flow LiveData so onResume can tell whether a purchase is
     * still underway.
     */
    private boolean billingInProgress;

    /**
     * Each price stays null until the billing source reports one for its product. While it is
     * null, a tap only shows an error dialog, and showTipButtons and onResume keep that button
     * hidden.
     */
    private String tip1Price = null;
    private String tip2Price = null;
    private String tip3Price = null;
    private String tip4Price = null;

    private void handleBillingInProgress(Boolean updateBillingInProgress) {
        // A null LiveData value counts as false, so onResume restores the buttons when no in-flow
        // state has been published yet.
        this.billingInProgress = updateBillingInProgress != null && updateBillingInProgress;
    }
    /**
     * The list is never read; any change to it is taken as the end of a purchase flow. Every
     * spinner is hidden, and only buttons with a known price reappear. For example, if tip3Price
     * is still null, tip 3 ends up with both its spinner and its button hidden.
     */
    private void showTipButtons(List<String> newPurchases) {

        if(tip1progress != null) {
            tip1progress.setVisibility(View.INVISIBLE);
        }
        if(tip2progress != null) {
            tip2progress.setVisibility(View.INVISIBLE);
        }
        if(tip3progress != null) {
            tip3progress.setVisibility(View.INVISIBLE);
        }
        if(tip4progress != null) {
            tip4progress.setVisibility(View.INVISIBLE);
        }
        if(purchaseTip1button != null && tip1Price != null) {
            purchaseTip1button.setVisibility(View.VISIBLE);
        }
        if(purchaseTip2button != null && tip2Price != null) {
            purchaseTip2button.setVisibility(View.VISIBLE);
        }
        if(purchaseTip3button != null && tip3Price != null) {
            purchaseTip3button.setVisibility(View.VISIBLE);
        }
        if(purchaseTip4button != null && tip4Price != null) {
            purchaseTip4button.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Only the four tip product IDs are handled; any other ID just falls through to the log line.
     * Each matching ID adds one entry to the stored log and opens its own thank-you dialog, so a
     * list with two tips shows two dialogs. A JSON error only prints a stack trace, and the dialog
     * is still shown.
     */
    private void handleConsumedPurchases(List<String> consumedPurchases) {
        for (String purchase : consumedPurchases) {
            if (purchase.equals("tip_1") || purchase.equals("tip_2") || purchase.equals("tip_3") || purchase.equals("tip_4")) {
                try {
                    // Mark that the user has been asked for a tip and log the purchase
                    AppUtils.setSharedPreferenceBool(this, "AskedForTipOnScoreSheetScreen", true);
                    // A null default means no log exists yet, so a new empty array is started
                    // below. An existing one-entry array becomes two entries after this tip is
                    // saved.
                    String transactionsJsonArrayString = AppUtils.getSharedPreferenceString(this, PREF_TIP_JAR_TRANSACTIONS, null);
                    Log.d(this.getClass().getName(), "Current Tip Jar transactions: " + transactionsJsonArrayString);
                    JSONArray tipJarTransactionsJsonArray;
                    if (transactionsJsonArrayString == null) {
                        tipJarTransactionsJsonArray = new JSONArray();
                    } else {
                        tipJarTransactionsJsonArray = new JSONArray(transactionsJsonArrayString);
                    }
                    JSONObject jsonObject = new JSONObject();
                    // A Date is not a JSON type, so when the array is written out this value is
                    // saved as its toString() text.
                    jsonObject.put("Date", new Date());
                    jsonObject.put("Purchase", purchase);
                    tipJarTransactionsJsonArray.put(jsonObject);
                    // Save the transactions back to shared preferences
                    AppUtils.setSharedPreferenceString(this, PREF_TIP_JAR_TRANSACTIONS, tipJarTransactionsJsonArray.toString());
                    Log.d(this.getClass().getName(), "New Tip Jar transactions: " + tipJarTransactionsJsonArray.toString());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                // Alert the user we have received the purchase
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_tip_purchased_title)
                        .setMessage(R.string.alert_tip_purchased_text)
                        .setPositiveButton(R.string.alert_tip_purchased_button, null)
                        .create().show();
            }
            Log.d(TAG, "End consumption flow.");
        }
    }
    /**
     * Each price callback stores the price, which is what lets later taps purchase, and puts it on
     * the button in place of "N/A". It then swaps the spinner for the button. LiveData replays the
     * latest value when an observer registers, so a price already known before this screen opened
     * arrives at once.
     */
    private void onTip1PriceLoaded(String price) {
        this.tip1Price = price;
        purchaseTip1button.setText(tip1Price);
        tip1progress.setVisibility(View.INVISIBLE);
        purchaseTip1button.setVisibility(View.VISIBLE);
    }
    private void onTip2PriceLoaded(String price) {
        this.tip2Price = price;
        purchaseTip2button.setText(tip2Price);
        tip2progress.setVisibility(View.INVISIBLE);
        purchaseTip2button.setVisibility(View.VISIBLE);
    }
    private void onTip3PriceLoaded(String price) {
        this.tip3Price = price;
        purchaseTip3button.setText(tip3Price);
        tip3progress.setVisibility(View.INVISIBLE);
        purchaseTip3button.setVisibility(View.VISIBLE);
    }
    private void onTip4PriceLoaded(String price) {
        this.tip4Price = price;
        purchaseTip4button.setText(tip4Price);
        tip4progress.setVisibility(View.INVISIBLE);
        purchaseTip4button.setVisibility(View.VISIBLE);
    }
    /**
     * The button is swapped for its spinner before the flow starts, so the loading state stays
     * until the new-purchases observer or onResume brings the button back. The sku must be one the
     * billing source knows, such as "tip_1"; purchaseName appears only in the logs.
     */
    private void startPurchase(Button purchaseButton, ProgressBar progressBar, String sku, String purchaseName) {
        Log.d(TAG, "Purchase button " + purchaseName + " clicked.");
        purchaseButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        Log.d(TAG, "Launching purchase flow for " + purchaseName + ".");
        // Uses the same billing data source whose LiveData onCreate observes, so the results of
        // this flow return through those observers.
        AppUtils.getMainActivity().billingDataSource.launchBillingFlow(this, sku);
    }

    /**
     * Asks Play services to install or update the security provider. If the failure is repairable,
     * the user is offered the Play Store page for Play services. If Play services is unavailable,
     * the failure is only logged.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            Log.d("BGStats", "Doing ProviderInstaller.installIfNeeded()");
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Google Play Services needs to be updated.
            // Offer to open the Play Store.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_update_google_play_services_title))
                    .setMessage(getString(R.string.alert_update_google_play_services_text))
                    .setPositiveButton(getString(R.string.alert_open_play_store), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final String appPackageName = "com.google.android.gms";
                            try {
                                // The market scheme is handled by the store app. If nothing
                                // handles it, startActivity throws, and the catch below shows a
                                // no-store dialog instead.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                startActivity(intent);
                            } catch (Exception e) {
                                new AlertDialog.Builder(SettingsTipJarActivity.this)
                                        .setTitle(SettingsTipJarActivity.this.getString(R.string.alert_no_google_play_title))
                                        .setMessage(SettingsTipJarActivity.this.getString(R.string.alert_no_google_play_text))
                                        .setNegativeButton(SettingsTipJarActivity.this.getString(R.string.alert_cancel_button), null)
                                        .create().show();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.alert_OK), null)
                    .create().show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play Services not available
            // Unfortunately, there is nothing we can do about this
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Shows a dialog with an OK button only. complain forwards to it, and the click handlers call
     * complain when a tip's price is still unknown.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.alert_OK, null);
        bld.create().show();
    }

    void complain(String message) {
        alert(message);
    }

    /**
     * Finds the views, sets the initial loading state and registers every observer and click
     * listener. The views must be found before the observers are added, because the price
     * callbacks use the buttons and spinners without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_tip_jar);

        // Set up toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        //get a support ActionBar corresponding to this toolbar
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the buttons and progress views
        purchaseTip1button = findViewById(R.id.purchaseTip1button);
        purchaseTip2button = findViewById(R.id.purchaseTip2button);
        purchaseTip3button = findViewById(R.id.purchaseTip3button);
        purchaseTip4button = findViewById(R.id.purchaseTip4button);
        tip1progress = findViewById(R.id.tip1progress);
        tip2progress = findViewById(R.id.tip2progress);
        tip3progress = findViewById(R.id.tip3progress);
        tip4progress = findViewById(R.id.tip4progress);

        // Hide the buttons until their prices are known
        purchaseTip1button.setVisibility(View.INVISIBLE);
        purchaseTip2button.setVisibility(View.INVISIBLE);
        purchaseTip3button.setVisibility(View.INVISIBLE);
        purchaseTip4button.setVisibility(View.INVISIBLE);
        purchaseTip1button.setText("N/A");
        purchaseTip2button.setText("N/A");
        purchaseTip3button.setText("N/A");
        purchaseTip4button.setText("N/A");
        tip1progress.setVisibility(View.VISIBLE);
        tip2progress.setVisibility(View.VISIBLE);
        tip3progress.setVisibility(View.VISIBLE);
        tip4progress.setVisibility(View.VISIBLE);

        // Get the Main Activity with its billing data source.
        // If we could not get it, there is no point in being on this screen
        MainActivity mainActivity = AppUtils.getMainActivity();
        // Returning early means no observer or listener is registered, so none of the callbacks
        // below ever run on this screen.
        if (mainActivity.billingDataSource == null) {
            this.finish();
            return;
        }

        // Watch for billing updates
        mainActivity.billingDataSource.getBillingFlowInProcess().observe(this, new Observer() {
            @Override
            public void onChanged(Object updateBillingInProgress) {
                // The raw Observer type needs unchecked casts, so each LiveData must carry the
                // type cast to here (Boolean, List<String> or String). Any other type throws a
                // ClassCastException.
                handleBillingInProgress((Boolean) updateBillingInProgress);
            }
        });

        // Watch for new purchases updates to show the tip jar options again
        mainActivity.billingDataSource.observeNewPurchases().observe(this, new Observer() {
            @Override
            public void onChanged(Object newPurchases) {
                showTipButtons((List<String>) newPurchases);
            }
        });

        // Watch for consumed purchases to alert the user
        mainActivity.billingDataSource.observeConsumedPurchases().observe(this, new Observer() {
            @Override
            public void onChanged(Object consumedPurchases) {
                handleConsumedPurchases((List<String>) consumedPurchases);
            }
        });

        // Watch for price updates
        mainActivity.billingDataSource.getSkuPrice("tip_1").observe(this, new Observer() {
            @Override
            public void onChanged(Object price) {
                onTip1PriceLoaded((String) price);
            }
        });
        mainActivity.billingDataSource.getSkuPrice("tip_2").observe(this, new Observer() {
            @Override
            public void onChanged(Object price) {
                onTip2PriceLoaded((String) price);
            }
        });
        mainActivity.billingDataSource.getSkuPrice("tip_3").observe(this, new Observer() {
            @Override
            public void onChanged(Object price) {
                onTip3PriceLoaded((String) price);
            }
        });
        mainActivity.billingDataSource.getSkuPrice("tip_4").observe(this, new Observer() {
            @Override
            public void onChanged(Object price) {
                onTip4PriceLoaded((String) price);
            }
        });


        // Click listeners
        purchaseTip1button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null price means the billing source never reported this product. Instead of
                // launching a flow that cannot show a price, the user is told Play services could
                // not be set up.
                if (tip1Price == null) {
                    complain(getString(R.string.google_play_services_could_not_be_setup));
                } else {
                    startPurchase(purchaseTip1button, tip1progress, "tip_1", "Tip1");
                }
            }
        });
        purchaseTip2button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tip2Price == null) {
                    complain(getString(R.string.google_play_services_could_not_be_setup));
                } else {
                    startPurchase(purchaseTip2button, tip2progress, "tip_2", "Tip2");
                }
            }
        });
        purchaseTip3button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tip3Price == null) {
                    complain(getString(R.string.google_play_services_could_not_be_setup));
                } else {
                    startPurchase(purchaseTip3button, tip3progress, "tip_3", "Tip3");
                }
            }
        });
        purchaseTip4button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tip4Price == null) {
                    complain(getString(R.string.google_play_services_could_not_be_setup));
                } else {
                    startPurchase(purchaseTip4button, tip4progress, "tip_4", "Tip4");
                }
            }
        });

        // This link opens an external donation page in a browser through ACTION_VIEW, outside the
        // in-app billing flow.
        findViewById(R.id.supportDonation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri donationLink = Uri.parse("https://donate.example/tipjar");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, donationLink);
                startActivity(browserIntent);
            }
        });

        // Check the Android Security Provider
        updateAndroidSecurityProvider(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs when the screen returns from the billing UI. If no flow is in progress, each tip with a
     * known price gets its button back and its spinner hidden. For example, after a cancelled tip
     * 2 purchase, the flag is false and tip2Price is set, so tip 2's button reappears. While a
     * flow is still running, the spinners stay up. The UI is restored before super.onResume.
     */
    @Override
    protected void onResume() {

        // While a billing flow is still in progress, keep the loading state
        if (!billingInProgress) {
            // Re-show the purchase button and hide the loading animation
            if (purchaseTip1button != null && tip1Price != null) {
                if (tip1progress != null) {
                    tip1progress.setVisibility(View.INVISIBLE);
                }
                purchaseTip1button.setVisibility(View.VISIBLE);
            }
            if (purchaseTip2button != null && tip2Price != null) {
                if (tip2progress != null) {
                    tip2progress.setVisibility(View.INVISIBLE);
                }
                purchaseTip2button.setVisibility(View.VISIBLE);
            }
            if (purchaseTip3button != null && tip3Price != null) {
                if (tip3progress != null) {
                    tip3progress.setVisibility(View.INVISIBLE);
                }
                purchaseTip3button.setVisibility(View.VISIBLE);
            }
            if (purchaseTip4button != null && tip4Price != null) {
                if (tip4progress != null) {
                    tip4progress.setVisibility(View.INVISIBLE);
                }
                purchaseTip4button.setVisibility(View.VISIBLE);
            }
        }
        super.onResume();
    }

}
