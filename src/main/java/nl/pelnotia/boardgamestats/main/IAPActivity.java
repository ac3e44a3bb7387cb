/*
 * Shows the purchase screen for the deep stats, challenges, tagging and power features. Each
 * feature's active flag, purchasability and price live in fields that LiveData from the main
 * activity's billingDataSource keeps up to date. onCreate loads the stored flags and registers the
 * observers, and each observer changes a field and then calls updateView. updateView looks up the
 * views again on every call, rebinds the purchase buttons, re-reads the active flags from shared
 * preferences and styles the first active label it finds. setWaitScreen picks each button's text
 * and enabled state, and a cloud-synced feature switch adds radio buttons that force a feature on
 * or off.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.NavFragment;

public class IAPActivity extends MainActivity {
	/**
	 * Mirrors of the stored active flags; updateView re-reads them from shared preferences on
	 * every call.
	 */
	private boolean	deepstatsActive;
	private boolean challengesActive;
	private boolean taggingActive;
	private boolean powerActive;
	
	/**
	 * Set once in onCreate; when true, the manual override radio group is shown and new purchases
	 * respect the Manual* preferences.
	 */
	private boolean manualExpansions;

	/**
	 * Fed by the canPurchase observers; a null value from the billing source is stored as false,
	 * so a button stays disabled until the source reports true.
	 */
	private boolean deepStatsPurchasable;
	private boolean challengesPurchasable;
	private boolean taggingPurchasable;
	private boolean powerPurchasable;

	/**
	 * Store price strings; while one is null its button is not given the formatted price text.
	 */
	private String	deepStatsPrice		= null;
	private String	challengesPrice		= null;
	private String	taggingPrice		= null;
	private String  powerPrice          = null;

	/**
	 * Null when the current layout has no such button; every access is guarded, and updateView
	 * looks them up again on each call.
	 */
	private Button				purchaseDeepStatsButton;
	private Button				purchaseChallengesButton;
	private Button				purchaseTaggingButton;
	private Button              purchasePowerButton;
	private NavFragment navFragment;

	private TextView deepStatsActiveLabel;
	private TextView challengesActiveLabel;
	private TextView taggingActiveLabel;
	private TextView powerActiveLabel;

	private ImageView			expansionImage;

	/**
	 * Text colour used for a label whose feature is inactive.
	 */
	private int darkerGreyColor;

	static final String			TAG						= "BoardGameStats";

	/**
	 * Shows a dialog with the given message and a single OK button that has no listener, so it
	 * only dismisses.
	 */
	void alert(String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		b.setPositiveButton(R.string.alert_OK, null);
		b.create()
				.show();
	}

	void complain(String message) {
		alert(message);
	}

	@Override
	boolean isPopup() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The nav fragment gets the back press first; the default behaviour runs only when there
		// is no fragment or it returns false.
		if (navFragment == null || !navFragment.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentLayoutResourceId = R.layout.activity_iap;

		super.onCreate(savedInstanceState);

		// The match is a substring test, so any stored value containing "manual_expansions" turns
		// the override on; a null or empty value leaves it off.
		String enabledFeatures = AppUtils.getSharedPreferenceString(this, "enabledFeatureViaCloudSync", "");
		if (enabledFeatures != null && enabledFeatures.contains("manual_expansions")) {
			manualExpansions = true;
		}

		darkerGreyColor = ContextCompat.getColor(this, R.color.textColorDarkerGrey);
		// Each flag is loaded from preferences before updatePurchase subscribes, so the screen
		// shows the last known state until the billing source reports. Power is read through
		// AppUtils.hasPower rather than a plain preference read.
		deepstatsActive = AppUtils.getSharedPreferenceBool(this, "iapDeepStatsActive", false);
		updatePurchase("deep_stats_expansion", "Deep stats", "iapDeepStatsActive");
		challengesActive = AppUtils.getSharedPreferenceBool(this, "iapChallengesActive", false);
		updatePurchase("challenges_expansion", "Challenges", "iapChallengesActive");
		taggingActive = AppUtils.getSharedPreferenceBool(this, "taggingActive", false);
		updatePurchase("tagging_expansion", "Tagging", "taggingActive");
		powerActive = AppUtils.hasPower(this);
		updatePurchase("power_expansion", "Power", "powerActive");

		// The four canPurchase observers follow the same pattern: store the flag with null counted
		// as false, then redraw.
		AppUtils.getMainActivity().billingDataSource.canPurchase("deep_stats_expansion")
				.observe(this, new Observer<Boolean>() {
					@Override
					public void onChanged(Boolean purchasable) {
						deepStatsPurchasable = purchasable != null && purchasable;
						updateView();
					}
				});
		AppUtils.getMainActivity().billingDataSource.canPurchase("challenges_expansion")
				.observe(this, new Observer<Boolean>() {
					@Override
					public void onChanged(Boolean purchasable) {
						challengesPurchasable = purchasable != null && purchasable;
						updateView();
					}
				});
		AppUtils.getMainActivity().billingDataSource.canPurchase("tagging_expansion")
				.observe(this, new Observer<Boolean>() {
					@Override
					public void onChanged(Boolean purchasable) {
						taggingPurchasable = purchasable != null && purchasable;
						updateView();
					}
				});
		AppUtils.getMainActivity().billingDataSource.canPurchase("power_expansion")
				.observe(this, new Observer<Boolean>() {
					@Override
					public void onChanged(Boolean purchasable) {
						powerPurchasable = purchasable != null && purchasable;
						updateView();
					}
				});
		// The four price observers store the price as given, null included, and then redraw.
		AppUtils.getMainActivity().billingDataSource.getSkuPrice("deep_stats_expansion")
				.observe(this, new Observer<String>() {
					@Override
					public void onChanged(String skuPrice) {
						deepStatsPrice = skuPrice;
						updateView();
					}
				});
		AppUtils.getMainActivity().billingDataSource.getSkuPrice("challenges_expansion")
				.observe(this, new Observer<String>() {
					@Override
					public void onChanged(String skuPrice) {
						challengesPrice = skuPrice;
						updateView();
					}
				});
		AppUtils.getMainActivity().billingDataSource.getSkuPrice("tagging_expansion")
				.observe(this, new Observer<String>() {
					@Override
					public void onChanged(String skuPrice) {
						taggingPrice = skuPrice;
						updateView();
					}
				});
		AppUtils.getMainActivity().billingDataSource.getSkuPrice("power_expansion")
				.observe(this, new Observer<String>() {
					@Override
					public void onChanged(String skuPrice) {
						powerPrice = skuPrice;
						updateView();
					}
				});

		// Watches all new purchases and enables the expansions for the owned skus.
		AppUtils.getMainActivity().billingDataSource.observeNewPurchases()
				.observe(this, new Observer<List>() {
					@Override
					public void onChanged(List ownedSkus) {
						// Each owned sku in the list sets its preference and its field to true.
						// Unrecognised skus are skipped.
						for(String sku : (List<String>)ownedSkus) {
							if (sku.equals("deep_stats_expansion")) {
								Log.d(TAG, "Purchase is Deep stats. Enabling.");
								// In manual mode, a non-empty Manual* preference makes onChanged
								// return at once. Later skus in the list are then not processed
								// and setWaitScreen is not reached. For example, the list
								// [deep_stats_expansion, tagging_expansion] with ManualDeepStats
								// set to "off" leaves tagging unchanged.
								if (manualExpansions) {
									if (!AppUtils.getSharedPreferenceString(IAPActivity.this, "ManualDeepStats", "")
											.isEmpty()) {
										return;
									}
								}
								AppUtils.setSharedPreferenceBool(IAPActivity.this, "iapDeepStatsActive", true);
								deepstatsActive = true;
							}
							if (sku.equals("challenges_expansion")) {
								Log.d(TAG, "Purchase is Challenges. Enabling.");
								if (manualExpansions) {
									if (!AppUtils.getSharedPreferenceString(IAPActivity.this, "ManualChallenges", "")
											.isEmpty()) {
										return;
									}
								}
								AppUtils.setSharedPreferenceBool(IAPActivity.this, "iapChallengesActive", true);
								challengesActive = true;
							}
							if (sku.equals("tagging_expansion")) {
								Log.d(TAG, "Purchase is Tagging. Enabling.");
								if (manualExpansions) {
									if (!AppUtils.getSharedPreferenceString(IAPActivity.this, "ManualTagging", "")
											.isEmpty()) {
										return;
									}
								}
								AppUtils.setSharedPreferenceBool(IAPActivity.this, "taggingActive", true);
								taggingActive = true;
							}
							if (sku.equals("power_expansion")) {
								Log.d(TAG, "Purchase is Power. Enabling.");
								if (manualExpansions) {
									if (!AppUtils.getSharedPreferenceString(IAPActivity.this, "ManualPower", "")
											.isEmpty()) {
										return;
									}
								}
								AppUtils.setSharedPreferenceBool(IAPActivity.this, "powerActive", true);
								powerActive = true;
							}
						}
						// Calls setWaitScreen with true, so every button whose feature is now
						// active shows the already-active text and every other button shows the
						// processing text.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setWaitScreen(true);
							}
						});
					}
				});
		// Uses observeForever, which is not tied to this activity's lifecycle, and redraws on the
		// UI thread for every list of consumed purchases.
		AppUtils.getMainActivity().billingDataSource.observeConsumedPurchases()
				.observeForever(new Observer<List>() {
					@Override
					public void onChanged(List s) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateView();
							}
						});
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.removeStatusListener(this);
	}

	@Override
	protected void onResume() {
		// super.onResume is skipped when the fragment manager is already destroyed, but the
		// billing source is still resumed and the view redrawn.
		if (!getSupportFragmentManager().isDestroyed()) {
			super.onResume();
		}
		AppUtils.getMainActivity().billingDataSource.resume();

		updateView();
	}

	/**
	 * Back presses are first offered to the given fragment; if it handles them, the activity does not.
	 * 
	 * @param fragment the fragment to offer back presses to
	 */
	public void setNavFragment(NavFragment fragment) {
		navFragment = fragment;

	}

	/**
	 * For each button, in priority order: an active feature disables it with the already-active
	 * text; otherwise set=true disables it with the processing text; otherwise it is enabled only
	 * when purchasable. For example, not active, set false, purchasable and price "2.99" gives an
	 * enabled button showing the formatted price, and a null price gives the generic purchase
	 * text.
	 */
	void setWaitScreen(boolean set) {
		if (purchaseDeepStatsButton != null ) {
			if (deepstatsActive) {
				purchaseDeepStatsButton.setEnabled(false);
				purchaseDeepStatsButton.setText(R.string.already_active);
			} else if (set) {
				purchaseDeepStatsButton.setEnabled(false);
				purchaseDeepStatsButton.setText(R.string.prefs_processing_purchase);
			} else {
				purchaseDeepStatsButton.setEnabled(deepStatsPurchasable);
				if (deepStatsPrice != null && deepStatsPurchasable) {
					purchaseDeepStatsButton.setText(String.format(getString(R.string.purchaseForButton), deepStatsPrice));
				} else {
					purchaseDeepStatsButton.setText(getString(R.string.prefs_iap_purchase));
				}
			}
		}
		if (purchaseChallengesButton != null) {
			if (challengesActive) {
				purchaseChallengesButton.setEnabled(false);
				purchaseChallengesButton.setText(R.string.already_active);
			} else if (set) {
				purchaseChallengesButton.setEnabled(false);
				purchaseChallengesButton.setText(R.string.prefs_processing_purchase);
			} else {
				purchaseChallengesButton.setEnabled(challengesPurchasable);
				if (challengesPrice != null && challengesPurchasable) {
					purchaseChallengesButton.setText(String.format(getString(R.string.purchaseForButton), challengesPrice));
				} else {
					purchaseChallengesButton.setText(getString(R.string.prefs_iap_purchase));
				}
			}
		}
		if (purchaseTaggingButton != null) {
			if (taggingActive) {
				purchaseTaggingButton.setEnabled(false);
				purchaseTaggingButton.setText(R.string.already_active);
			} else if (set) {
				purchaseTaggingButton.setEnabled(false);
				purchaseTaggingButton.setText(R.string.prefs_processing_purchase);
			} else {
				purchaseTaggingButton.setEnabled(taggingPurchasable);
				if (taggingPrice != null && taggingPurchasable) {
					purchaseTaggingButton.setText(String.format(getString(R.string.purchaseForButton), taggingPrice));
				} else {
					purchaseTaggingButton.setText(getString(R.string.prefs_iap_purchase));
				}
			}
		}
		if (purchasePowerButton != null) {
			if (powerActive) {
				purchasePowerButton.setEnabled(false);
				purchasePowerButton.setText(R.string.already_active);
			} else if (set) {
				purchasePowerButton.setEnabled(false);
				purchasePowerButton.setText(R.string.prefs_processing_purchase);
			} else {
				purchasePowerButton.setEnabled(powerPurchasable);
				if (powerPrice != null && powerPurchasable) {
					purchasePowerButton.setText(String.format(getString(R.string.purchaseForButton), powerPrice));
				} else {
					purchasePowerButton.setText(getString(R.string.prefs_iap_purchase));
				}
			}
		}
	}

	/**
	 * A null state is ignored, so the stored preference stays as it was. A non-null state
	 * overwrites the preference at prefKey, and updateView then re-reads it into the field. The
	 * name is used only in the log line.
	 */
	private void updatePurchase(String purchase, final String name, final String prefKey) {
		AppUtils.getMainActivity().billingDataSource.isPurchased(purchase).observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean state) {
				if (state != null) {
					Log.d(getClass().getName(), "State for " + name + " found. Setting purchased to " + state);
					AppUtils.setSharedPreferenceBool(IAPActivity.this, prefKey, state);
					updateView();
				}
			}
		});
	}

	private void updateView() {
		// Popup?
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The popup label is made visible when the extra is true, but nothing here hides it
			// again.
			boolean isIapPopup = extras.getBoolean("isIapPopup");
			if (isIapPopup) {
				TextView popUpLabel = findViewById(R.id.iapPopupLabel);
				if (popUpLabel != null) {
					popUpLabel.setVisibility(View.VISIBLE);
				}
			}
		}
		FloatingActionButton fab = findViewById(R.id.fab);
		if (fab != null) {
			fab.hide();
		}

		// The views are looked up on every call because updateView is the only place that fills
		// these fields.
		purchaseDeepStatsButton = findViewById(R.id.purchaseDeepStatsButton);
		purchaseChallengesButton = findViewById(R.id.purchaseChallengesButton);
		purchaseTaggingButton = findViewById(R.id.purchaseTaggingButton);
		purchasePowerButton = findViewById(R.id.purchasePowerButton);

		deepStatsActiveLabel = findViewById(R.id.deepStatsActiveLabel);
		challengesActiveLabel = findViewById(R.id.challengesActiveLabel);
		taggingActiveLabel = findViewById(R.id.taggingActiveLabel);
		powerActiveLabel = findViewById(R.id.powerActiveLabel);
		expansionImage = findViewById(R.id.expansionImage);

		// Text changes only when both the price and purchasability are known; otherwise the button
		// keeps its current text. Setting the click listener again replaces the one from the
		// previous call.
		if (purchaseDeepStatsButton != null) {
			purchaseDeepStatsButton.setEnabled(deepStatsPurchasable);
			if (deepStatsPrice != null && deepStatsPurchasable) {
				purchaseDeepStatsButton.setText(String.format(getString(R.string.purchaseForButton), deepStatsPrice));
			}
			purchaseDeepStatsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Checked again at click time because the flag can change after the listener
					// was bound.
					if (!deepStatsPurchasable) {
						return;
					}
					Log.d(TAG, "Purchase Deepstats button clicked.");

					// Switches every button to its waiting state before the billing flow opens, so
					// the same feature cannot be started twice from this screen.
					setWaitScreen(true);

					Log.d(TAG, "Launching purchase flow for deep stats.");

					AppUtils.getMainActivity().billingDataSource.launchBillingFlow(
							IAPActivity.this,
							"deep_stats_expansion");
				}
			});
		}
		if (purchaseChallengesButton != null) {
			purchaseChallengesButton.setEnabled(challengesPurchasable);
			if (challengesPrice != null && challengesPurchasable) {
				purchaseChallengesButton.setText(String.format(getString(R.string.purchaseForButton), challengesPrice));
			}
			purchaseChallengesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (!challengesPurchasable) {
						return;
					}
					Log.d(TAG, "Purchase Challenges button clicked.");

					setWaitScreen(true);

					Log.d(TAG, "Launching purchase flow for challenges.");

					AppUtils.getMainActivity().billingDataSource.launchBillingFlow(
							IAPActivity.this,
							"challenges_expansion");
				}
			});
		}
		if (purchaseTaggingButton != null) {
			purchaseTaggingButton.setEnabled(taggingPurchasable);
			if (taggingPrice != null && taggingPurchasable) {
				purchaseTaggingButton.setText(String.format(getString(R.string.purchaseForButton), taggingPrice));
			}

			purchaseTaggingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (!taggingPurchasable) {
						return;
					}
					Log.d(TAG, "Purchase Tagging button clicked.");

					setWaitScreen(true);

					Log.d(TAG, "Launching purchase flow for tagging.");

					AppUtils.getMainActivity().billingDataSource.launchBillingFlow(
							IAPActivity.this,
							"tagging_expansion");
				}
			});
		}
		if (purchasePowerButton != null) {
			// Unlike the other three buttons, power is also disabled and keeps its text while
			// powerActive is true.
			purchasePowerButton.setEnabled(powerPurchasable && !powerActive);
			if (powerPrice != null && powerPurchasable && !powerActive) {
				purchasePowerButton.setText(String.format(getString(R.string.purchaseForButton), powerPrice));
			}

			purchasePowerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (!powerPurchasable) {
						return;
					}
					Log.d(TAG, "Purchase Power button clicked.");

					setWaitScreen(true);

					Log.d(TAG, "Launching purchase flow for power.");

					AppUtils.getMainActivity().billingDataSource.launchBillingFlow(
							IAPActivity.this,
							"power_expansion");
				}
			});
		}

		// Re-read after the buttons are bound, so values written by updatePurchase, the purchase
		// observer or the radio buttons show up in the labels below. The power button check above
		// used the value from before this read.
		deepstatsActive = AppUtils.getSharedPreferenceBool(this, "iapDeepStatsActive", false);
		challengesActive = AppUtils.getSharedPreferenceBool(this, "iapChallengesActive", false);
		taggingActive = AppUtils.getSharedPreferenceBool(this, "taggingActive", false);
		powerActive = AppUtils.hasPower(this);

		// Zero means no image change; only the challenges and power branches pick a drawable.
		int drawableId = 0;

		TextView labelView;
		// Only the first label found is styled, in the order deep stats, challenges, tagging,
		// power.
		if (deepStatsActiveLabel != null) {
			labelView = deepStatsActiveLabel;
		} else if (challengesActiveLabel != null) {
			labelView = challengesActiveLabel;
			if (challengesActive) {
				drawableId = R.drawable.expansion_challenges_on;
			} else {
				drawableId = R.drawable.expansion_challenges_off;
			}
		} else if (taggingActiveLabel != null) {
			labelView = taggingActiveLabel;
		} else if (powerActiveLabel != null) {
			labelView = powerActiveLabel;
			if (powerActive) {
				drawableId = R.drawable.expansion_power_on;
			} else {
				drawableId = R.drawable.expansion_power_off;
			}

			TextView reasonLabel = findViewById(R.id.powerActiveReasonLabel);
			if (reasonLabel != null) {
				// The reason label is shown when deep stats or tagging is active, whatever the
				// power state.
				reasonLabel.setVisibility(deepstatsActive || taggingActive ? View.VISIBLE : View.GONE);
			}

			Button listFeaturesButton = findViewById(R.id.listFeaturesButton);
			if (listFeaturesButton != null) {
				listFeaturesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a browser, startActivity throws ActivityNotFoundException, so a
						// snackbar asks the user to install one.
						try {
							Intent viewIntent =
									new Intent("android.intent.action.VIEW",
											Uri.parse("https://www.expansions-site.example/expansions/power-expansion"));
							startActivity(viewIntent);
						} catch (ActivityNotFoundException e) {
							Snackbar.make(v, "No application can handle this request.\nPlease install a web browser.", Snackbar.LENGTH_LONG).show();
						}
					}
				});
			}
		} else {
			labelView = null;
		}

		if (labelView != null) {
			boolean isActive;
			// The chosen label is matched by reference to the field it came from to pick its flag;
			// the final else covers the power label.
			if (labelView == deepStatsActiveLabel) {
				isActive = deepstatsActive;
			} else if (labelView == challengesActiveLabel) {
				isActive = challengesActive;
			} else if (labelView == taggingActiveLabel) {
				isActive = taggingActive;
			} else {
				isActive = powerActive;
			}
			// Active labels get a bubble background, white text and 0.8 alpha. Inactive ones lose
			// the background and return to full alpha with grey text, so each redraw fully resets
			// the style.
			if (isActive) {
				labelView.setBackgroundResource(R.drawable.bubble_background);
				labelView.setAlpha(0.8f);
				labelView.setTextColor(Color.WHITE);
				labelView.setText(R.string.iap_active_label);
			} else {
				labelView.setBackground(null);
				labelView.setAlpha(1.0f);
				labelView.setTextColor(darkerGreyColor);
				labelView.setText(getString(R.string.inactive));
			}
		}
		if (expansionImage != null && drawableId != 0) {
			expansionImage.setImageDrawable(ContextCompat.getDrawable(this, drawableId));
		}

		// Manual override of the expansions
		View manualExpansionsContainer;
		if ((manualExpansionsContainer = findViewById(R.id.manualExpansions)) != null) {
			manualExpansionsContainer.setVisibility(manualExpansions ? View.VISIBLE : View.GONE);
			if (manualExpansions) {
				RadioButton radioManualStore = findViewById(R.id.radioManualStore);
				final RadioButton radioManualOff = findViewById(R.id.radioManualOff);
				final RadioButton radioManualOn = findViewById(R.id.radioManualOn);

				String prefKey = null;
				final String activeKey;
				// The override keys follow the first button found, in the order deep stats,
				// tagging, power, challenges. This differs from the label order above.
				if (purchaseDeepStatsButton != null) {
					prefKey = "ManualDeepStats";
					activeKey = "iapDeepStatsActive";
				} else if (purchaseTaggingButton != null) {
					prefKey = "ManualTagging";
					activeKey = "taggingActive";
				} else if (purchasePowerButton != null) {
					prefKey = "ManualPower";
					activeKey = "powerActive";
				} else if (purchaseChallengesButton != null) {
					prefKey = "ManualChallenges";
					activeKey = "iapChallengesActive";
				} else { // Just in case
					activeKey = null;
				}
				if (activeKey != null) {
					final String prefName = prefKey;
					// Stored values are "" to follow the store, "on" or "off". Any other non-empty
					// value leaves none of the three radio buttons checked.
					final String manual = AppUtils.getSharedPreferenceString(this, prefKey, "");
					radioManualStore.setChecked(manual == null || manual.isEmpty());
					radioManualOn.setChecked(manual != null && manual.equals("on"));
					radioManualOff.setChecked(manual != null && manual.equals("off"));

					// The listeners compare against the manual value captured during this call.
					// Each updateView call binds new listeners, so the captured value tracks the
					// latest write.
					radioManualStore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							// Clearing the override also asks the billing source to refresh
							// purchases, so the store's state can rewrite the active preference.
							if (b && manual != null && !manual.isEmpty()) {
								AppUtils.setSharedPreferenceString(IAPActivity.this, prefName, "");
								if (billingDataSource != null) {
									billingDataSource.refreshPurchasesAsync();
								}
								updateView();
							}
						}
					});
					radioManualOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							// Forcing on writes "on" and sets the active preference to true
							// without any store purchase.
							if (b && (manual == null || !manual.equals("on"))) {
								AppUtils.setSharedPreferenceString(IAPActivity.this, prefName, "on");
								AppUtils.setSharedPreferenceBool(IAPActivity.this, activeKey, true);
								updateView();
							}
						}
					});
					radioManualOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							// Forcing off writes "off" and sets the active preference to false,
							// whatever the store reports. While this override is set, new
							// purchases of this feature in manual mode do not re-enable it.
							if (b && (manual == null || !manual.equals("off"))) {
								AppUtils.setSharedPreferenceString(IAPActivity.this, prefName, "off");
								AppUtils.setSharedPreferenceBool(IAPActivity.this, activeKey, false);
								updateView();
							}
						}
					});
				}
			}
		}
	}
}
