/*
 * Holds one BoardGameGeek thing record: collection data such as status flags, prices, comments and
 * inventory details, and game data such as player counts, play times, ages, names, designers,
 * versions, links and Integer-keyed maps. Each field sits behind a plain getter and setter that
 * store and return values unchanged, with no checks or copies. Most fields are boxed or String, so
 * null stands for a value never set, and many numeric values such as rating, quantity and
 * yearPublished are kept as text. hasStatus is the only method with logic, reporting whether any
 * status field equals 1.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Serializable with no declared serialVersionUID, so the runtime derives one from the class's
 * shape. Adding, removing or retyping a field makes instances serialized before the change fail to
 * read back with InvalidClassException. Every value held, including collection elements, must
 * itself be serializable for writing to succeed.
 */
public class BGGThing implements Serializable
{
    /**
     * collectionId is a Long and bggId an Integer; nothing in this class links the two ids or
     * requires either to be set.
     */
    private Long collectionId;

    private Integer bggId;

    private String objectType;

    private String name;

    private String acquiredFrom;

    private String acquisitionDate;

    /**
     * A primitive, so it is false on a new object, while the Boolean flags further down start as
     * null.
     */
    private boolean isFullGameData;

    private String barcode;

    private String comment;

    private Integer customImageId;

    /**
     * Prices are kept as text, each with its own currency text; no parsing, rounding or format
     * check happens here.
     */
    private String currentPrice;

    private String currentPriceCurrency;

    private String image;

    private String inventoryLocation;

    private String lastModified;

    private String numWeights;

    private String pricePaid;

    private String pricePaidCurrency;

    private String privateComment;

    private String quantity;

    private String releaseDate;

    private String tradeCondition;

    private String wishlistComment;

    /**
     * Integer rather than int, so an unset priority is null, not 0.
     */
    private Integer wishlistPriority;

    private String yearPublished;

    private String thumbnail;

    private Long cacheTime;

    /**
     * hasStatus counts each of the eight status fields as set only when it is exactly 1; 0, null
     * and any other number all count as not set.
     */
    private Integer statusOwn;

    private Integer statusPrevOwned;

    private Integer statusForTrade;

    private Integer statusWantInTrade;

    private Integer statusWantToPlay;

    private Integer statusWantToBuy;

    private Integer statusWishlist;

    private Integer statusPreordered;

    /**
     * From rating to averageWeight the numbers are Strings, so callers must parse them and handle
     * null, empty or non-numeric text.
     */
    private String rating;

    private String usersRated;

    private String wantPartsList;

    private String hasPartsList;

    private String bayesAverage;

    private String averageRating;

    private String averageWeight;

    /**
     * Boxed, so a missing value is null rather than 0; unboxing one into an int without a null
     * check throws NullPointerException.
     */
    private Integer playingTime;

    private Integer maxPlayTime;

    private Integer minPlayTime;

    private Integer minPlayers;

    private Integer maxPlayers;

    private Integer minAge;

    /**
     * List and Map fields are stored and returned by reference, so changing a list that was passed
     * in or handed out changes this object too.
     */
    private List<BGGThingVersion> versions;

    private List<String> alternateNames;

    private List<String> designers;

    private List<BGGThingLink> thingLinks;

    /**
     * The three maps are keyed by Integer, and suggestedPlayersDict maps each key to a list. A
     * lookup can return null both for a missing key and because the map itself was never set.
     */
    private Map<Integer, Integer> suggestedAgeDict;

    private Map<Integer, Integer> languageDependenceDict;

    private Map<Integer, List<Integer>> suggestedPlayersDict;

    private String akaName;

    /**
     * Three states: true, false, or null when unknown. The getter and setter names differ
     * (getBaseGame with setIsBaseGame, getExpansion with setIsExpansion), so search for both names
     * when renaming.
     */
    private Boolean isBaseGame;

    private Boolean isExpansion;

    private Boolean hasExpansions;

    public String getAcquiredFrom()
    {
        return acquiredFrom;
    }

    public String getAcquisitionDate()
    {
        return acquisitionDate;
    }

    public String getAkaName()
    {
        return akaName;
    }

    /**
     * May return null when no list was set; the list returned is the one this object holds, not a
     * copy.
     */
    public List<String> getAlternateNames()
    {
        return alternateNames;
    }

    public String getAverageRating()
    {
        return averageRating;
    }

    public String getAverageWeight()
    {
        return averageWeight;
    }

    public String getBarcode()
    {
        return barcode;
    }

    /**
     * Returns the boxed flag, so using it directly as a condition throws NullPointerException when
     * it is null.
     */
    public Boolean getBaseGame()
    {
        return isBaseGame;
    }

    public String getBayesAverage()
    {
        return bayesAverage;
    }

    public Integer getBggId()
    {
        return bggId;
    }

    /**
     * Null until setCacheTime is called; this class fixes no unit for the value.
     */
    public Long getCacheTime()
    {
        return cacheTime;
    }

    public Long getCollectionId()
    {
        return collectionId;
    }

    public String getComment()
    {
        return comment;
    }

    public String getCurrentPrice()
    {
        return currentPrice;
    }

    public String getCurrentPriceCurrency()
    {
        return currentPriceCurrency;
    }

    public Integer getCustomImageId()
    {
        return customImageId;
    }

    public List<String> getDesigners()
    {
        return designers;
    }

    public Boolean getExpansion()
    {
        return isExpansion;
    }

    public Boolean getHasExpansions()
    {
        return hasExpansions;
    }

    public String getHasPartsList()
    {
        return hasPartsList;
    }

    public String getImage()
    {
        return image;
    }

    public String getInventoryLocation()
    {
        return inventoryLocation;
    }

    public Map<Integer, Integer> getLanguageDependenceDict()
    {
        return languageDependenceDict;
    }

    public String getLastModified()
    {
        return lastModified;
    }

    public Integer getMaxPlayTime()
    {
        return maxPlayTime;
    }

    public Integer getMaxPlayers()
    {
        return maxPlayers;
    }

    public Integer getMinAge()
    {
        return minAge;
    }

    public Integer getMinPlayTime()
    {
        return minPlayTime;
    }

    public Integer getMinPlayers()
    {
        return minPlayers;
    }

    public String getName()
    {
        return name;
    }

    public String getNumWeights()
    {
        return numWeights;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public Integer getPlayingTime()
    {
        return playingTime;
    }

    public String getPricePaid()
    {
        return pricePaid;
    }

    public String getPricePaidCurrency()
    {
        return pricePaidCurrency;
    }

    public String getPrivateComment()
    {
        return privateComment;
    }

    /**
     * Returned as text; Integer.parseInt on it throws NumberFormatException for null, empty or
     * non-numeric values.
     */
    public String getQuantity()
    {
        return quantity;
    }

    public String getRating()
    {
        return rating;
    }

    public String getReleaseDate()
    {
        return releaseDate;
    }

    public Integer getStatusForTrade()
    {
        return statusForTrade;
    }

    public Integer getStatusOwn()
    {
        return statusOwn;
    }

    public Integer getStatusPreordered()
    {
        return statusPreordered;
    }

    public Integer getStatusPrevOwned()
    {
        return statusPrevOwned;
    }

    public Integer getStatusWantInTrade()
    {
        return statusWantInTrade;
    }

    public Integer getStatusWantToBuy()
    {
        return statusWantToBuy;
    }

    public Integer getStatusWantToPlay()
    {
        return statusWantToPlay;
    }

    public Integer getStatusWishlist()
    {
        return statusWishlist;
    }

    public Map<Integer, Integer> getSuggestedAgeDict()
    {
        return suggestedAgeDict;
    }

    public Map<Integer, List<Integer>> getSuggestedPlayersDict()
    {
        return suggestedPlayersDict;
    }

    public List<BGGThingLink> getThingLinks()
    {
        return thingLinks;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public String getTradeCondition()
    {
        return tradeCondition;
    }

    public String getUsersRated()
    {
        return usersRated;
    }

    public List<BGGThingVersion> getVersions()
    {
        return versions;
    }

    public String getWantPartsList()
    {
        return wantPartsList;
    }

    public String getWishlistComment()
    {
        return wishlistComment;
    }

    public Integer getWishlistPriority()
    {
        return wishlistPriority;
    }

    public String getYearPublished()
    {
        return yearPublished;
    }

    /**
     * Package-private. The || chain returns true at the first status field equal to 1. Each null
     * check comes first because comparing a null Integer with 1 unboxes it and throws. Example:
     * statusOwn 0 and statusWishlist 1 give true; all null gives false; statusOwn 2 alone gives
     * false.
     */
    boolean hasStatus()
    {
        return (
                (statusOwn != null && statusOwn == 1) ||
                        (statusPrevOwned != null && statusPrevOwned == 1) ||
                        (statusForTrade != null && statusForTrade == 1) ||
                        (statusWantInTrade != null && statusWantInTrade == 1) ||
                        (statusWantToPlay != null && statusWantToPlay == 1) ||
                        (statusWantToBuy != null && statusWantToBuy == 1) ||
                        (statusWishlist != null && statusWishlist == 1) ||
                        (statusPreordered != null && statusPreordered == 1)
        );
    }

    public boolean isFullGameData()
    {
        return isFullGameData;
    }

    /**
     * Like every setter here, stores the argument as given, null included, without validation.
     */
    public void setAcquiredFrom(String acquiredFrom)
    {
        this.acquiredFrom = acquiredFrom;
    }

    public void setAcquisitionDate(String acquisitionDate)
    {
        this.acquisitionDate = acquisitionDate;
    }

    public void setAkaName(String akaName)
    {
        this.akaName = akaName;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes show through
     * getAlternateNames.
     */
    public void setAlternateNames(List<String> alternateNames)
    {
        this.alternateNames = alternateNames;
    }

    public void setAverageRating(String averageRating)
    {
        this.averageRating = averageRating;
    }

    public void setAverageWeight(String averageWeight)
    {
        this.averageWeight = averageWeight;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public void setBayesAverage(String bayesAverage)
    {
        this.bayesAverage = bayesAverage;
    }

    public void setBggId(Integer bggId)
    {
        this.bggId = bggId;
    }

    public void setCacheTime(Long cacheTime)
    {
        this.cacheTime = cacheTime;
    }

    public void setCollectionId(Long collectionId)
    {
        this.collectionId = collectionId;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setCurrentPrice(String currentPrice)
    {
        this.currentPrice = currentPrice;
    }

    public void setCurrentPriceCurrency(String currentPriceCurrency)
    {
        this.currentPriceCurrency = currentPriceCurrency;
    }

    public void setCustomImageId(Integer customImageId)
    {
        this.customImageId = customImageId;
    }

    public void setDesigners(List<String> designers)
    {
        this.designers = designers;
    }

    /**
     * Unlike the Boolean flags, this one cannot be reset to unknown; false is its lowest state.
     */
    public void setFullGameData(boolean fullGameData)
    {
        isFullGameData = fullGameData;
    }

    public void setHasExpansions(Boolean hasExpansions)
    {
        this.hasExpansions = hasExpansions;
    }

    public void setHasPartsList(String hasPartsList)
    {
        this.hasPartsList = hasPartsList;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    public void setInventoryLocation(String inventoryLocation)
    {
        this.inventoryLocation = inventoryLocation;
    }

    public void setIsBaseGame(Boolean baseGame)
    {
        isBaseGame = baseGame;
    }

    public void setIsExpansion(Boolean expansion)
    {
        isExpansion = expansion;
    }

    public void setLanguageDependenceDict(Map<Integer, Integer> languageDependenceDict)
    {
        this.languageDependenceDict = languageDependenceDict;
    }

    public void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    public void setMaxPlayTime(Integer maxPlayTime)
    {
        this.maxPlayTime = maxPlayTime;
    }

    public void setMaxPlayers(Integer maxPlayers)
    {
        this.maxPlayers = maxPlayers;
    }

    public void setMinAge(Integer minAge)
    {
        this.minAge = minAge;
    }

    public void setMinPlayTime(Integer minPlayTime)
    {
        this.minPlayTime = minPlayTime;
    }

    public void setMinPlayers(Integer minPlayers)
    {
        this.minPlayers = minPlayers;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNumWeights(String numWeights)
    {
        this.numWeights = numWeights;
    }

    public void setObjectType(String objectType)
    {
        this.objectType = objectType;
    }

    public void setPlayingTime(Integer playingTime)
    {
        this.playingTime = playingTime;
    }

    public void setPricePaid(String pricePaid)
    {
        this.pricePaid = pricePaid;
    }

    public void setPricePaidCurrency(String pricePaidCurrency)
    {
        this.pricePaidCurrency = pricePaidCurrency;
    }

    public void setPrivateComment(String privateComment)
    {
        this.privateComment = privateComment;
    }

    public void setQuantity(String quantity)
    {
        this.quantity = quantity;
    }

    public void setRating(String rating)
    {
        this.rating = rating;
    }

    public void setReleaseDate(String releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public void setStatusForTrade(Integer statusForTrade)
    {
        this.statusForTrade = statusForTrade;
    }

    public void setStatusOwn(Integer statusOwn)
    {
        this.statusOwn = statusOwn;
    }

    public void setStatusPreordered(Integer statusPreordered)
    {
        this.statusPreordered = statusPreordered;
    }

    public void setStatusPrevOwned(Integer statusPrevOwned)
    {
        this.statusPrevOwned = statusPrevOwned;
    }

    public void setStatusWantInTrade(Integer statusWantInTrade)
    {
        this.statusWantInTrade = statusWantInTrade;
    }

    public void setStatusWantToBuy(Integer statusWantToBuy)
    {
        this.statusWantToBuy = statusWantToBuy;
    }

    public void setStatusWantToPlay(Integer statusWantToPlay)
    {
        this.statusWantToPlay = statusWantToPlay;
    }

    public void setStatusWishlist(Integer statusWishlist)
    {
        this.statusWishlist = statusWishlist;
    }

    /**
     * Stores the map itself; the object stays serializable only while this map and its contents
     * are serializable.
     */
    public void setSuggestedAgeDict(Map<Integer, Integer> suggestedAgeDict)
    {
        this.suggestedAgeDict = suggestedAgeDict;
    }

    public void setSuggestedPlayersDict(Map<Integer, List<Integer>> suggestedPlayersDict)
    {
        this.suggestedPlayersDict = suggestedPlayersDict;
    }

    public void setThingLinks(List<BGGThingLink> thingLinks)
    {
        this.thingLinks = thingLinks;
    }

    public void setThumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public void setTradeCondition(String tradeCondition)
    {
        this.tradeCondition = tradeCondition;
    }

    public void setUsersRated(String usersRated)
    {
        this.usersRated = usersRated;
    }

    public void setVersions(List<BGGThingVersion> versions)
    {
        this.versions = versions;
    }

    public void setWantPartsList(String wantPartsList)
    {
        this.wantPartsList = wantPartsList;
    }

    public void setWishlistComment(String wishlistComment)
    {
        this.wishlistComment = wishlistComment;
    }

    public void setWishlistPriority(Integer wishlistPriority)
    {
        this.wishlistPriority = wishlistPriority;
    }

    public void setYearPublished(String yearPublished)
    {
        this.yearPublished = yearPublished;
    }
}
