/*
 * Holds one edition of a board game and converts it to and from JSON. createInstance builds an
 * object from a JSON string or a HashMap, and jsonValue writes the same keys back. The two size
 * methods format the three inch dimensions for display. Only fields with a JSON key survive a
 * round trip; artists, product code, release date and dimensions are set only through setters.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BGGBoardGameVersion implements Serializable {
    /**
     * Version id as text; jsonValue parses it back to an integer, so it must hold digits.
     */
    private String objectId;
    private String name;
    private String linkedName;
    private String artists;
    private String versionName;
    private String imageUrl;
    private String thumbUrl;
    private String languages;
    private String publishers;
    private String releaseDate;
    private String productCode;

    /**
     * Dimensions in whole inches. None of them come from createInstance, and sizesInCm needs all
     * three set.
     */
    private Integer lengthInch;
    private Integer widthInch;
    private Integer depthInch;

    private Integer yearPublished;

    /**
     * Returns null for a null value, for types other than String or HashMap, and for any
     * JSONException, including a missing or non-integer versionId. Optional keys that are absent
     * leave their fields null.
     */
    public static BGGBoardGameVersion createInstance(Object value) {
        if (value == null) {
            return null;
        }

        BGGBoardGameVersion result = new BGGBoardGameVersion();
        try {
            JSONObject jsonObject = null;
            if (value instanceof String) {
                jsonObject = new JSONObject((String) value);
            } else if (value instanceof HashMap) {
                jsonObject = (JSONObject) AppUtils.convertToJsonObject((HashMap) value);
            } else {
                return null;
            }

            // versionId is required and is stored as its decimal string, so 4521 becomes "4521".
            result.setObjectId("" + jsonObject.getInt("versionId"));
            if (jsonObject.has("name")) {
                result.setName(jsonObject.getString("name"));
            }
            if (jsonObject.has("gameName")) {
                result.setLinkedName(jsonObject.getString("gameName"));
            }
            if (jsonObject.has("versionName")) {
                result.setVersionName(jsonObject.getString("versionName"));
            }
            if (jsonObject.has("imageUrl")) {
                result.setImageUrl(jsonObject.getString("imageUrl"));
            }
            if (jsonObject.has("thumbUrl")) {
                result.setThumbUrl(jsonObject.getString("thumbUrl"));
            }
            if (jsonObject.has("languages")) {
                result.setLanguages(jsonObject.getString("languages"));
            }
            if (jsonObject.has("publishers")) {
                result.setPublishers(jsonObject.getString("publishers"));
            }
            if (jsonObject.has("yearPublished")) {
                result.setYearPublished(jsonObject.getInt("yearPublished"));
            }
        } catch (JSONException e) {
            return null;
        }

        return result;
    }

    public String getArtists() {
        return artists;
    }

    public Integer getDepthInch() {
        return depthInch;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLanguages() {
        return languages;
    }

    public Integer getLengthInch() {
        return lengthInch;
    }

    public String getLinkedName() {
        return linkedName;
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getPublishers() {
        return publishers;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public Integer getWidthInch() {
        return widthInch;
    }

    public Integer getYearPublished() {
        return yearPublished;
    }

    /**
     * Mirror of createInstance. It writes versionId as an integer and the optional fields with
     * putOpt, which leaves out null values so a round trip keeps them null. Any failure, such as a
     * null or non-numeric objectId making Integer.valueOf throw, is logged and yields null.
     */
    public String jsonValue() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionId", Integer.valueOf(this.objectId));
            jsonObject.put("name", this.name);
            jsonObject.putOpt("gameName", this.linkedName);
            jsonObject.putOpt("versionName", this.versionName);
            jsonObject.putOpt("imageUrl", this.imageUrl);
            jsonObject.putOpt("thumbUrl", this.thumbUrl);
            jsonObject.putOpt("languages", this.languages);
            jsonObject.putOpt("publishers", this.publishers);
            jsonObject.putOpt("yearPublished", this.yearPublished);

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Exception writing BGGBoardGameVersion to JSON: " + e, e);
            return null;
        }

        return jsonObject.toString();
    }

    public void setArtists(String artists) {
        this.artists = artists;
    }

    public void setDepthInch(Integer depthInch) {
        this.depthInch = depthInch;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setLengthInch(Integer lengthInch) {
        this.lengthInch = lengthInch;
    }

    public void setLinkedName(String linkedName) {
        this.linkedName = linkedName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setPublishers(String publishers) {
        this.publishers = publishers;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setWidthInch(Integer widthInch) {
        this.widthInch = widthInch;
    }

    public void setYearPublished(Integer yearPublished) {
        this.yearPublished = yearPublished;
    }

    /**
     * Requires all three dimensions to be set, since a null one makes intValue throw. Each inch
     * value is multiplied by 2.54 and rounded half up to two decimals, so 10 x 8 x 3 inches become
     * 25.40, 20.32 and 7.62. The %f format then prints six decimals in the default locale:
     * "25.400000 x 20.320000 x 7.620000 cm".
     */
    public String sizesInCm() {
        // Built from a double, so the factor is the binary approximation of 2.54; rounding to two
        // decimals below hides the tiny difference.
        BigDecimal inchInCm = new BigDecimal(2.54);

        BigDecimal length = new BigDecimal(this.lengthInch.intValue()).multiply(inchInCm).setScale(2, RoundingMode.HALF_UP);
        BigDecimal width = new BigDecimal(this.widthInch.intValue()).multiply(inchInCm).setScale(2, RoundingMode.HALF_UP);
        BigDecimal depth = new BigDecimal(this.depthInch.intValue()).multiply(inchInCm).setScale(2, RoundingMode.HALF_UP);

        return String.format("%1$f x %2$f x %3$f cm", length.doubleValue(), width.doubleValue(), depth.doubleValue());
    }

    /**
     * Prints the whole-inch values unchanged, for example "10 x 8 x 3 inches".
     */
    public String sizesInInch() {
        return String.format("%1$d x %2$d x %3$d inches", this.lengthInch, this.widthInch, this.depthInch);
    }
}
