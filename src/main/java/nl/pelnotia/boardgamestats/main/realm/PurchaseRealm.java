/*
 * Persistent Realm record of one purchase: a product id, a token, numeric state codes and three
 * time values, all read and written through plain accessors with no checks or derived values. The
 * numbers' meaning is set by the code that fills them in.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PurchaseRealm extends RealmObject {

    /**
     * Realm uses id as the primary key, so each stored purchase needs a distinct id; storing a
     * second object with an existing id either fails or overwrites the row, depending on the Realm
     * call used.
     */
    @PrimaryKey
    private long id;
    private String productId;
    private long purchaseState;
    /**
     * The time fields are raw longs with no unit conversion or range check, so zero or negative
     * values are stored unchanged.
     */
    private long purchaseTimeMillis;
    private long purchaseActiveStartMillis;
    private long purchaseActiveEndMillis;
    private long consumptionState;
    private long scorepalSynced;
    private String token;

    /**
     * Realm needs a public no-argument constructor to create the objects it loads.
     */
    public PurchaseRealm() {
    }

    public long getConsumptionState() {
        return consumptionState;
    }

    public long getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseActiveEndMillis() {
        return purchaseActiveEndMillis;
    }

    public long getPurchaseActiveStartMillis() {
        return purchaseActiveStartMillis;
    }

    public long getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTimeMillis() {
        return purchaseTimeMillis;
    }

    public long getScorepalSynced() {
        return scorepalSynced;
    }

    public String getToken() {
        return token;
    }

    public void setConsumptionState(long consumptionState) {
        this.consumptionState = consumptionState;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseActiveEndMillis(long purchaseActiveEndMillis) {
        this.purchaseActiveEndMillis = purchaseActiveEndMillis;
    }

    public void setPurchaseActiveStartMillis(long purchaseActiveStartMillis) {
        this.purchaseActiveStartMillis = purchaseActiveStartMillis;
    }

    public void setPurchaseState(long purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTimeMillis(long purchaseTimeMillis) {
        this.purchaseTimeMillis = purchaseTimeMillis;
    }

    public void setScorepalSynced(long scorepalSynced) {
        this.scorepalSynced = scorepalSynced;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
