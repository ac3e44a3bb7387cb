/*
 * Pairs a BGG collection item with a local game copy and sorts their difference into one category.
 * gameCopyAndCollectionItemDifference checks the collection status first, then the version, then a
 * fixed sequence of game copy metadata keys against the matching collection item fields, and
 * returns the first category that differs. The two private overloads do the per-key comparison,
 * one for Integer values and one for String values, reading the game copy's metadata map through
 * AppUtils. The remaining fields are only stored and read through accessors. syncDiffStatus starts
 * as Undetermined.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.database.DeletedObject;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class CollectionSyncDiff {
	private BGGCollectionItem collectionItem;
	private GameCopy gameCopy;
	private Difference difference;
	private DeletedObject deletedObject;
	private boolean isNewGame;
	/**
	 * Stays Undetermined until a caller sets it; nothing in this class computes it.
	 */
	private SyncDiffStatus syncDiffStatus = SyncDiffStatus.Undetermined;

	public enum Difference {
		None,
		Possible,
		NewItem,
		Status,
		Version,
		PrivateInfo,
		Comments,
		Rating,
		Other
	}

	public enum SyncDiffStatus {
		NoDifference,
		GameCopyNewer,
		CollectionItemNewer,
		NewCollectionItem,
		NewGameCopy,
		CollectionItemDeleted,
		GameCopyDeleted,
		Undetermined
	}

	/**
	 * Integer comparison: an empty-string metadata value counts as null, two nulls are equal and
	 * one null differs, so metadata "" against null gives false and 3 against 4 gives true. Any
	 * other metadata value is cast to Integer.
	 */
	private boolean gameCopyValueForKeyDiffersFromCollectionValue(String key, Integer value, boolean onlyAllowedFields, List<String> allowedAttributes) {
		// With onlyAllowedFields set, keys missing from the allowed list are reported as equal, so
		// they can never produce a difference.
		if (onlyAllowedFields && !allowedAttributes.contains(key)) return false;
		Object gameCopyValue = AppUtils.valueForKeyInMetaData(key, gameCopy.getMetaData());
		Integer integerGameCopyValue = null;
		if (gameCopyValue instanceof String && AppUtils.isEmpty((String) gameCopyValue)) {
			gameCopyValue = null;
		} else {
			integerGameCopyValue = (Integer)gameCopyValue;
		}
		if (integerGameCopyValue == null && value == null) {
			return false;
		}
		if (integerGameCopyValue == null && value != null) {
			return true;
		}
		if (integerGameCopyValue != null && value == null) {
			return true;
		}
		return (!integerGameCopyValue.equals(value));
	}

	private boolean gameCopyValueForKeyDiffersFromCollectionValue(String key, String value, boolean onlyAllowedFields, List<String> allowedAttributes) {
		if (onlyAllowedFields && !allowedAttributes.contains(key)) return false;
		Object gameCopyValueObject = AppUtils.valueForKeyInMetaData(key, gameCopy.getMetaData());
		// Integer metadata becomes its decimal text, so 4 matches "4". A null on either side
		// becomes "", so null and "" are equal.
		String string = (gameCopyValueObject instanceof Integer) ? ("" + gameCopyValueObject) : (String)gameCopyValueObject;
		if (string == null) string = "";
		if (value == null) value = "";
		return (!string.equals(value));
	}

	/**
	 * Returns NewItem when either object is missing. Otherwise the first mismatch in a fixed order
	 * decides the result, so reordering the checks changes which category is reported when several
	 * fields differ. Status and version are compared even when onlyAllowedFields is set. Only the
	 * metadata keys are filtered by the FieldsAllowedToPost list.
	 */
	public Difference gameCopyAndCollectionItemDifference(boolean onlyAllowedFields) {
		if (gameCopy == null || collectionItem == null) {
			return Difference.NewItem;
		}

		List<String> allowedAttributes = (List<String>)AppUtils.valueForKeyInMetaData("FieldsAllowedToPost", gameCopy.getMetaData());
		// Without a stored list and with onlyAllowedFields set, every metadata key is skipped and
		// only status and version can differ.
		if (allowedAttributes == null) allowedAttributes = new ArrayList<>();

		// A game copy version id of 0 is treated the same as no version id.
		boolean gameCopyVersionIdIsBad = gameCopy.getBggVersionId() == null || gameCopy.getBggVersionId() == 0;
		boolean collectionItemVersionIdIsBad = collectionItem.getVersionId() == null;

		if (!gameCopy.getCollectionStatus().equalsCollectionStatus(collectionItem.getCollectionStatus())) {
			return Difference.Status;
		} else if (collectionItem.getVersionId() != null && collectionItem.getVersionId() == -1
				&& collectionItem.getVersionName() != null && gameCopy.getVersionName() != null) {
			// A collection version id of -1 with both names present is compared by name only. A
			// name mismatch gives Possible rather than Version, and equal names fall through to
			// the field checks.
			if (!gameCopy.getVersionName().equals(collectionItem.getVersionName())) {
				return Difference.Possible;
			}
		} else if (gameCopyVersionIdIsBad || collectionItemVersionIdIsBad) {
			// When either id is unusable, names decide: an empty collection name against a
			// non-empty copy name gives Version, and two empty names count as equal.
			if (AppUtils.isEmpty(collectionItem.getVersionName())) {
				if (!AppUtils.isEmpty(gameCopy.getVersionName())) {
					return Difference.Version;
				}
			} else if (!collectionItem.getVersionName().equals(gameCopy.getVersionName())) {
				return Difference.Version;
			}
		} else if (!gameCopy.getBggVersionId().equals(collectionItem.getVersionId())) {
			return Difference.Version;
		}
		// Once status and version match, scraped items return Possible and their fields are never
		// compared.
		if (collectionItem.isScrapedCollectionItem()) {
			return Difference.Possible;
		}

		// If the game copy and the collection item both have an empty value for price paid, don't check the others
		String gameCopyValue = (String)AppUtils.valueForKeyInMetaData("PricePaid", gameCopy.getMetaData());
		// A stored "0" and a missing price both count as empty. If the collection price is also
		// empty, PricePaid and its currency are skipped entirely. The metadata value is cast to
		// String.
		if (gameCopyValue != null && gameCopyValue.equals("0")) gameCopyValue = "";
		else if (gameCopyValue == null) gameCopyValue = "";
		if (!gameCopyValue.equals("") || !AppUtils.isEmpty(collectionItem.getPricePaid())) {
			if (gameCopyValueForKeyDiffersFromCollectionValue("PricePaid", collectionItem.getPricePaid(), onlyAllowedFields, allowedAttributes)) {
				return Difference.PrivateInfo;
			}
			if (gameCopyValueForKeyDiffersFromCollectionValue("PricePaidCurrency", collectionItem.getPricePaidCurrency(), onlyAllowedFields, allowedAttributes)) {
				return Difference.PrivateInfo;
			}
		}

		if (gameCopyValueForKeyDiffersFromCollectionValue("PublicComment", collectionItem.getComment(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Comments;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("PrivateComment", collectionItem.getPrivateComment(), onlyAllowedFields, allowedAttributes)) {
			return Difference.PrivateInfo;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("WishlistComment", collectionItem.getWishlistComment(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Other;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("HaveParts", collectionItem.getHasPartsList(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Other;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("WantParts", collectionItem.getWantPartsList(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Other;
		}

		// If the game copy and the collection item both have an empty current price, don't check the others
		gameCopyValue = (String)AppUtils.valueForKeyInMetaData("CurrentPrice", gameCopy.getMetaData());
		// Same rule as for the price paid: "0" or missing on the copy and empty on the collection
		// item skips CurrentPrice and its currency.
		if (gameCopyValue != null && gameCopyValue.equals("0")) gameCopyValue = "";
		else if (gameCopyValue == null) gameCopyValue = "";
		if (!gameCopyValue.equals("") || !AppUtils.isEmpty(collectionItem.getCurrentPrice())) {
			if (gameCopyValueForKeyDiffersFromCollectionValue("CurrentPrice", collectionItem.getCurrentPrice(), onlyAllowedFields, allowedAttributes)) {
				return Difference.PrivateInfo;
			}
			if (gameCopyValueForKeyDiffersFromCollectionValue("CurrentPriceCurrency", collectionItem.getCurrentPriceCurrency(), onlyAllowedFields, allowedAttributes)) {
				return Difference.PrivateInfo;
			}
		}

		if (gameCopyValueForKeyDiffersFromCollectionValue("AcquiredFrom", collectionItem.getAcquiredFrom(), onlyAllowedFields, allowedAttributes)) {
			return Difference.PrivateInfo;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("AcquisitionDate", collectionItem.getAcquisitionDate(), onlyAllowedFields, allowedAttributes)) {
			return Difference.PrivateInfo;
		}
		// InventoryDate is not compared for items that carry XML thing properties.
		if (!collectionItem.isScrapedCollectionItem() && !collectionItem.isHasXmlThingProperties()
				&& gameCopyValueForKeyDiffersFromCollectionValue("InventoryDate", collectionItem.getInventoryDate(), onlyAllowedFields, allowedAttributes)) {
			return Difference.PrivateInfo;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("InventoryLocation", collectionItem.getInventoryLocation(), onlyAllowedFields, allowedAttributes)) {
			return Difference.PrivateInfo;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("Barcode", collectionItem.getBarcode(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Other;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("Quantity", collectionItem.getQuantity(), onlyAllowedFields, allowedAttributes)) {
			return Difference.PrivateInfo;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("TradeCondition", collectionItem.getTradeCondition(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Other;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("Rating", collectionItem.getRating(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Rating;
		}
		if (gameCopyValueForKeyDiffersFromCollectionValue("CustomImageId", collectionItem.getCustomImageId(), onlyAllowedFields, allowedAttributes)) {
			return Difference.Other;
		}
		// Reached only when every compared field matched or was filtered out.
		return Difference.None;
	}

	/** Getters/setters **/



	public BGGCollectionItem getCollectionItem() {
		return collectionItem;
	}

	public DeletedObject getDeletedObject() {
		return deletedObject;
	}

	public Difference getDifference() {
		return difference;
	}

	public GameCopy getGameCopy() {
		return gameCopy;
	}

	public SyncDiffStatus getSyncDiffStatus() {
		return syncDiffStatus;
	}

	public boolean isNewGame() {
		return isNewGame;
	}

	public void setCollectionItem(BGGCollectionItem collectionItem) {
		this.collectionItem = collectionItem;
	}

	public void setDeletedObject(DeletedObject deletedObject) {
		this.deletedObject = deletedObject;
	}

	public void setDifference(Difference difference) {
		this.difference = difference;
	}

	public void setGameCopy(GameCopy gameCopy) {
		this.gameCopy = gameCopy;
	}

	public void setNewGame(boolean newGame) {
		isNewGame = newGame;
	}

	public void setSyncDiffStatus(SyncDiffStatus syncDiffStatus) {
		this.syncDiffStatus = syncDiffStatus;
	}
}
