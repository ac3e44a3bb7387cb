/*
 * The constructor registers a state and a details LiveData for each known sku, builds the billing
 * client with this object as its purchase listener, and starts connecting. A successful setup
 * queries sku details and current purchases; every purchase list, from a query or from a finished
 * purchase flow, goes through processPurchaseList, which posts sku states and then consumes or
 * acknowledges purchased items. Screens read LiveData derived from the per-sku state and details,
 * plus one-shot event streams for new and consumed purchases. State changes are posted with
 * postValue, while events are set on the main looper through mainHandler.
 */
package nl.pelnotia.boardgamestats.main.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's view of its products on Google Play: for each sku its price, whether it can be bought
 * and whether it is owned, plus the purchases that arrive and the ones that are consumed. Screens
 * observe the LiveData it hands out. A sku reads as owned only once the store has reported it as
 * purchased and acknowledged; until the store answers, isPurchased holds no value.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingDataSource";

    /**
     * PENDING covers a purchase still awaiting payment; PURCHASED is bought but not yet
     * acknowledged; only PURCHASED_AND_ACKNOWLEDGED counts as owned in isPurchased.
     */
    private enum SkuState {
        UNPURCHASED, PENDING, PURCHASED, PURCHASED_AND_ACKNOWLEDGED
    }

    private final BillingClient billingClient;
    private final List<String> knownInappSkus;
    private final List<String> knownSubscriptionSkus;
    /**
     * Skus in this set are consumed as soon as they are reported purchased, instead of
     * acknowledged, so they can be bought again.
     */
    private final Set<String> knownAutoConsumeSkus;

    /**
     * One LiveData per sku, created on first lookup and never removed; the map's keys decide which
     * skus count as known in processPurchaseList and setSkuState.
     */
    private final Map<String, MutableLiveData<SkuState>> skuStates = new HashMap<>();
    private final Map<String, MutableLiveData<SkuDetails>> skuDetails = new HashMap<>();
    /**
     * The last purchase the store reported per sku, for its order id and for consuming it.
     */
    private final Map<String, Purchase> lastPurchases = new HashMap<>();

    /**
     * Starts false, turns true once a purchase flow launches and false again when
     * onPurchasesUpdated reports its result; resume skips refreshing while it is true.
     */
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>(false);
    private final EventLiveData<List<String>> newPurchases = new EventLiveData<>();
    private final EventLiveData<List<String>> consumedPurchases = new EventLiveData<>();
    /**
     * Used to call setValue on the event streams, which must happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingDataSource(Application application, String[] knownInappSkus, String[] knownSubscriptionSkus,
                             String[] autoConsumeSkus) {
        this.knownInappSkus = skuList(knownInappSkus);
        this.knownSubscriptionSkus = skuList(knownSubscriptionSkus);
        this.knownAutoConsumeSkus = new HashSet<>(skuList(autoConsumeSkus));
        // Registering every known sku up front puts it in skuStates before any purchase arrives,
        // so processPurchaseList does not log it as unknown.
        for (String sku : this.knownInappSkus) {
            skuStateFor(sku);
            skuDetailsFor(sku);
        }
        for (String sku : this.knownSubscriptionSkus) {
            skuStateFor(sku);
            skuDetailsFor(sku);
        }
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
    }

    private static List<String> skuList(String[] skus) {
        // Arrays.asList wraps the given array without copying it; a null array becomes an empty
        // list.
        return skus == null ? new ArrayList<>() : Arrays.asList(skus);
    }

    private MutableLiveData<SkuState> skuStateFor(String sku) {
        // Lookup-or-create: calling it for an unregistered sku, for example through isPurchased,
        // adds that sku to skuStates, so later purchases of it are no longer logged as unknown.
        MutableLiveData<SkuState> state = skuStates.get(sku);
        if (state == null) {
            state = new MutableLiveData<>();
            skuStates.put(sku, state);
        }
        return state;
    }

    private MutableLiveData<SkuDetails> skuDetailsFor(String sku) {
        MutableLiveData<SkuDetails> details = skuDetails.get(sku);
        if (details == null) {
            details = new MutableLiveData<>();
            skuDetails.put(sku, details);
        }
        return details;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Only an OK setup triggers the queries; otherwise states and details stay unset until a
        // later connection succeeds.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, knownInappSkus);
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, knownSubscriptionSkus);
            refreshPurchasesAsync();
        }
    }

    /**
     * The connection is made again by the next resume.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected");
    }

    private void querySkuDetailsAsync(String skuType, List<String> skus) {
        if (skus.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skus).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // A failed query leaves the details unset, so canPurchase stays false and
            // launchBillingFlow refuses the sku.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                Log.e(TAG, "querySkuDetailsAsync failed: " + billingResult.getDebugMessage());
                return;
            }
            for (SkuDetails details : skuDetailsList) {
                // Details are filed under the sku the store returns; postValue can be called from
                // any thread.
                skuDetailsFor(details.getSku()).postValue(details);
            }
        });
    }

    /**
     * Asks the store for the purchases it holds and brings each known sku's state in line with
     * them; a sku the store does not list reads as unpurchased.
     */
    public void refreshPurchasesAsync() {
        // INAPP is always queried and SUBS only when subscription skus are known; the two answers
        // arrive separately and each resets only its own sku list.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                processPurchaseList(purchases, knownInappSkus);
            } else {
                Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            }
        });
        if (!knownSubscriptionSkus.isEmpty()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    processPurchaseList(purchases, knownSubscriptionSkus);
                } else {
                    Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                }
            });
        }
    }

    /**
     * @param skusToUpdate the skus that become unpurchased when no purchase in the list holds them,
     *                     or null when the list holds only changed purchases
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> skusToUpdate) {
        // Every known sku seen in this list, used for the reset step at the end.
        Set<String> updatedSkus = new HashSet<>();
        for (Purchase purchase : purchases) {
            boolean autoConsume = false;
            for (String sku : purchase.getSkus()) {
                // continue skips the sku, so it neither sets autoConsume nor enters lastPurchases;
                // setSkuStateFromPurchase below still runs and posts only to the purchase's known
                // skus.
                if (!skuStates.containsKey(sku)) {
                    Log.e(TAG, "Unknown sku " + sku + ". Check to make sure sku matches SKUS in the Play developer console.");
                    continue;
                }
                updatedSkus.add(sku);
                lastPurchases.put(sku, purchase);
                // One auto-consume sku makes the whole purchase consumed, for example a purchase
                // holding skus A and B where only B is in the auto-consume set.
                autoConsume |= knownAutoConsumeSkus.contains(sku);
            }
            // The state is posted before consuming or acknowledging; their callbacks post the
            // later state, UNPURCHASED or PURCHASED_AND_ACKNOWLEDGED, once the store confirms.
            setSkuStateFromPurchase(purchase);
            // Pending purchases are neither consumed nor acknowledged here; that waits for a later
            // list that reports them purchased.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (autoConsume) {
                    consumePurchase(purchase);
                } else if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        }
        // With the full list from a query, a sku missing from it is reset: known A, B and C with
        // only A's purchase reported posts UNPURCHASED to B and C.
        if (skusToUpdate != null) {
            for (String sku : skusToUpdate) {
                if (!updatedSkus.contains(sku)) {
                    skuStateFor(sku).postValue(SkuState.UNPURCHASED);
                }
            }
        }
    }

    private void setSkuStateFromPurchase(Purchase purchase) {
        SkuState state;
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PENDING:
                state = SkuState.PENDING;
                break;
            case Purchase.PurchaseState.PURCHASED:
                state = purchase.isAcknowledged() ? SkuState.PURCHASED_AND_ACKNOWLEDGED : SkuState.PURCHASED;
                break;
            default:
                state = SkuState.UNPURCHASED;
        }
        setSkuState(purchase, state);
    }

    private void setSkuState(Purchase purchase, SkuState state) {
        for (String sku : purchase.getSkus()) {
            if (skuStates.containsKey(sku)) {
                skuStateFor(sku).postValue(state);
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // On success the sku reads as owned; on failure it stays PURCHASED, and the next refresh
        // tries again because the purchase is still unacknowledged.
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                setSkuState(purchase, SkuState.PURCHASED_AND_ACKNOWLEDGED);
            } else {
                Log.e(TAG, "Error acknowledging purchase: " + billingResult.getDebugMessage());
            }
        });
    }

    private void consumePurchase(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // A consumed sku goes back to UNPURCHASED, so canPurchase turns true again, and
                // the consumed event carries a copy of its skus.
                setSkuState(purchase, SkuState.UNPURCHASED);
                sendEvent(consumedPurchases, new ArrayList<>(purchase.getSkus()));
            } else {
                Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
            }
        });
    }

    private void sendEvent(EventLiveData<List<String>> event, List<String> skus) {
        // Each setValue raises the event version, so two consumes finishing close together give
        // two separate events.
        mainHandler.post(() -> event.setValue(skus));
    }

    /**
     * Called by the billing library with the result of a purchase flow.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    // null for skusToUpdate: a flow result lists only the changed purchases, so
                    // skus missing from it keep their state.
                    processPurchaseList(purchases, null);
                    List<String> purchasedSkus = new ArrayList<>();
                    for (Purchase purchase : purchases) {
                        // Only completed purchases raise a new-purchase event; a pending one only
                        // updates its state.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchasedSkus.addAll(purchase.getSkus());
                        }
                    }
                    if (!purchasedSkus.isEmpty()) {
                        sendEvent(newPurchases, purchasedSkus);
                    }
                } else {
                    Log.d(TAG, "Null purchase list returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            default:
                Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
        // Reset on every response code, including cancel and errors, so resume can refresh again.
        billingFlowInProcess.postValue(false);
    }

    /**
     * Starts the store's purchase screen for the sku. Nothing starts while the store has not given
     * the sku's details.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        // Details come from the store query, so this reads null until that answer has been posted.
        SkuDetails details = skuDetailsFor(sku).getValue();
        if (details == null) {
            Log.e(TAG, "SkuDetails not found for: " + sku);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingFlowInProcess.postValue(true);
        } else {
            Log.e(TAG, "Billing failed: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Consumes the last reported purchase of the sku, so that it can be bought again.
     */
    public void consumeInappPurchase(String sku) {
        // lastPurchases is filled only by processPurchaseList, so a sku the store has not reported
        // since this object was built has nothing to consume.
        Purchase purchase = lastPurchases.get(sku);
        if (purchase == null) {
            Log.e(TAG, "No purchase found to consume for sku " + sku);
            return;
        }
        consumePurchase(purchase);
    }

    /**
     * @return the order id of the last purchase the store reported for the sku, or null
     */
    public String getSkuLastOrderId(String sku) {
        Purchase purchase = lastPurchases.get(sku);
        return purchase == null ? null : purchase.getOrderId();
    }

    /**
     * Reconnects to the store when the connection is gone, else refreshes the purchases unless a
     * purchase flow is running.
     */
    public void resume() {
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        } else if (!Boolean.TRUE.equals(billingFlowInProcess.getValue())) {
            refreshPurchasesAsync();
        }
    }

    /**
     * Each call makes a new MediatorLiveData over the sku's shared state; it is false for every
     * state but PURCHASED_AND_ACKNOWLEDGED and has no value until a state is posted.
     */
    public LiveData<Boolean> isPurchased(String sku) {
        final LiveData<SkuState> state = skuStateFor(sku);
        final MediatorLiveData<Boolean> purchased = new MediatorLiveData<>();
        purchased.addSource(state, skuState -> purchased.setValue(skuState == SkuState.PURCHASED_AND_ACKNOWLEDGED));
        return purchased;
    }

    /**
     * True once the store has given the sku's details and reports it unpurchased.
     */
    public LiveData<Boolean> canPurchase(String sku) {
        final LiveData<SkuState> state = skuStateFor(sku);
        final LiveData<SkuDetails> details = skuDetailsFor(sku);
        final MediatorLiveData<Boolean> purchasable = new MediatorLiveData<>();
        // One observer serves both sources and reads both current values, so a change to either
        // recomputes the result.
        Observer<Object> update = value -> purchasable.setValue(
                details.getValue() != null && state.getValue() == SkuState.UNPURCHASED);
        purchasable.addSource(state, update);
        purchasable.addSource(details, update);
        return purchasable;
    }

    /**
     * The sku's price as the store formats it for the user.
     */
    public LiveData<String> getSkuPrice(String sku) {
        final LiveData<SkuDetails> details = skuDetailsFor(sku);
        final MediatorLiveData<String> price = new MediatorLiveData<>();
        price.addSource(details, skuDetails -> price.setValue(skuDetails == null ? null : skuDetails.getPrice()));
        return price;
    }

    public LiveData<Boolean> getBillingFlowInProcess() {
        return billingFlowInProcess;
    }

    /**
     * The skus of each purchase that the store completes.
     */
    public LiveData<List<String>> observeNewPurchases() {
        return newPurchases;
    }

    /**
     * The skus of each purchase that has been consumed.
     */
    public LiveData<List<String>> observeConsumedPurchases() {
        return consumedPurchases;
    }

    /**
     * LiveData for one-off events: an observer gets only the values set after it started
     * observing, so a purchase is not handed again to a screen that opens later.
     */
    private static class EventLiveData<T> extends MutableLiveData<T> {
        /**
         * Count of setValue calls; a wrapped observer delivers only when the count has passed the
         * one it last saw.
         */
        private int version;

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
            super.observe(owner, new EventObserver(observer));
        }

        @Override
        public void observeForever(@NonNull Observer<? super T> observer) {
            super.observeForever(new EventObserver(observer));
        }

        @Override
        public void setValue(T value) {
            version++;
            super.setValue(value);
        }

        private class EventObserver implements Observer<T> {
            private final Observer<? super T> observer;
            /**
             * Captured when the observer is wrapped: LiveData replays its current value to a new
             * observer, and this check drops that replay because the version has not moved.
             */
            private int seenVersion = version;

            EventObserver(Observer<? super T> observer) {
                this.observer = observer;
            }

            @Override
            public void onChanged(T value) {
                // With version 3 at subscription, the replay of the third value is dropped; the
                // next setValue makes version 4 and is delivered.
                if (seenVersion < version) {
                    seenVersion = version;
                    observer.onChanged(value);
                }
            }
        }
    }
}
