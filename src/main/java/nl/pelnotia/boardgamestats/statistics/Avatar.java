/*
 * Builds, reads and writes a player's avatar: an image name, four corner radii and a color held as
 * hue, saturation and brightness. createAvatar merges the player's "playerAvatar" meta map with
 * fallbacks. The color fallback is either a fixed default or, when a preference is on, a color
 * derived from a name. fromJson and jsonValue use the same "image", "shape" and "color" keys, with
 * the hue stored as a fraction of the circle. Every color getter multiplies that fraction by 360
 * before handing it to Android's HSV conversion.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;
import android.graphics.Color;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class Avatar {

    private static final String AVATAR_COLOR      = "color";
    private static final String AVATAR_IMAGE_NAME = "image";
    private static final String AVATAR_SHAPE      = "shape";
    private static final String PLAYER_IS_ANO     = "isAno";
    private static final String PLAYER_IS_NPC     = "isNpc";

    /**
     * Preset corner radii in the order top-left, top-right, bottom-left, bottom-right, each a
     * fraction of the full rounding.
     */
    public static AvatarShape[] avatarShapes = new AvatarShape[] {
            new AvatarShape(0,    0,    0,     0),
            new AvatarShape(1,    0,    0,     1),
            new AvatarShape(0,    1,    1,     0),
            new AvatarShape(1,    1,    1,     1),
            new AvatarShape(0.25, 0.25, 0.25, 0.25),
            new AvatarShape(0.4,  0.4,  0.4,  0.4),
            new AvatarShape(0.6,  0.6,  0.6,  0.6),
            new AvatarShape(0.8,  0.8,  0.8,  0.8),
            new AvatarShape(1, 1, 0, 0),
            new AvatarShape(0, 0, 1, 1),
            new AvatarShape(1, 0, 1, 0),
            new AvatarShape(0, 1, 0, 1),
            new AvatarShape(0, 1, 1, 1),
            new AvatarShape(1, 0, 1, 1),
            new AvatarShape(1, 1, 0, 1),
            new AvatarShape(1, 1, 1, 0),
            new AvatarShape(1, 0, 0, 0),
            new AvatarShape(0, 1, 0, 0),
            new AvatarShape(0, 0, 1, 0),
            new AvatarShape(0, 0, 0, 1),
            new AvatarShape(0.6, 0.6, 0, 0),
            new AvatarShape(0, 0, 0.6, 0.6),
            new AvatarShape(0.6, 0, 0.6, 0),
            new AvatarShape(0, 0.6, 0, 0.6),
            new AvatarShape(0, 0.8, 0.8, 0.8),
            new AvatarShape(0.8, 0, 0.8, 0.8),
            new AvatarShape(0.8, 0.8, 0, 0.8),
            new AvatarShape(0.8, 0.8, 0.8, 0),
    };

    public String imageName;
    public AvatarShape shape;
    /**
     * Fraction of the full circle in 0..1, not degrees: 0.5 is converted back to 180 degrees.
     */
    public double hue;
    public double saturation;
    public double brightness;

    public Avatar(String imageName, AvatarShape shape, double hue, double saturation, double brightness) {
        this.imageName = imageName;
        this.shape = shape;
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
    }

    public static Avatar blankAvatar(boolean isAno, boolean isNpc, Context context, String randomColorName) {
        return createAvatar(null, isAno, isNpc, context, randomColorName);
    }

    /**
     * Keeps hue and saturation and shifts only the brightness. Above 0.95 it becomes 0.85, below
     * 0.30 it becomes 0.4, above 0.60 it drops by 0.08 (0.7 gives 0.62), and otherwise it rises by
     * 0.08 (0.5 gives 0.58).
     */
    public static int borderColorForColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float brightness = hsv[2];
        double borderBrightness = brightness > 0.95 ?
                0.85 :
                brightness < 0.30 ? 0.4 :
                brightness > 0.60 ? brightness - 0.08 : brightness + 0.08;
        return Color.HSVToColor(new float[] {hsv[0], hsv[1], (float) borderBrightness});
    }

    /**
     * The meta map wins field by field, and anything missing falls back. NPC avatars get 0.25 on
     * every corner while others get 1, the color comes from defaultColor, and the image is chosen
     * by the anonymous and NPC flags.
     */
    private static Avatar createAvatar(Player player, boolean isAno, boolean isNpc, Context context, String randomColorName) {
        String imageName = null;

        List<?> shape = isNpc
                ? Arrays.asList(0.25f, 0.25f, 0.25f, 0.25f)
                : Arrays.asList(1f, 1f, 1f, 1f);
        List<?> color = null;

        Object meta = player == null ? null : player.getMeta("playerAvatar");
        if (meta instanceof Map<?, ?>) {
            // A value of the wrong type throws a ClassCastException here. It is only printed, so
            // fields read before the failure are kept and the rest keep their fallbacks.
            try {
                Map<?, ?> avatarMeta = (Map<?, ?>) meta;
                Object metaImageName = avatarMeta.get(AVATAR_IMAGE_NAME);
                imageName = (String) metaImageName;
                List<?> metaShape = (List<?>) avatarMeta.get(AVATAR_SHAPE);
                if (metaShape != null) {
                    shape = metaShape;
                }
                List<?> metaColor = (List<?>) avatarMeta.get(AVATAR_COLOR);
                if (metaColor != null) {
                    color = metaColor;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (color == null) {
            // Anonymous players always get the fixed default. Otherwise the context falls back to
            // the player's own context when none is given.
            int colorInt = isAno ?
                    Avatar.defaultColor() :
                    Avatar.defaultColor(context == null && player != null ? player.getContext() : context, randomColorName);
            float[] hsv = new float[3];
            Color.colorToHSV(colorInt, hsv);
            // Hue is stored as a fraction of the full circle
            color = Arrays.asList(BigDecimal.valueOf(hsv[0]).divide(new BigDecimal(360), 10, RoundingMode.HALF_UP).doubleValue(), (double) hsv[1], (double) hsv[2]);
        }

        if (imageName == null) {
            if (isAno) {
                imageName = "ano_avatar.webp";
            } else if (isNpc) {
                imageName = "robo_avatar.webp";
            } else {
                imageName = "no_avatar.webp";
            }
        }

        return new Avatar(
                imageName,
                new AvatarShape(toDouble(shape.get(0)), toDouble(shape.get(1)), toDouble(shape.get(2)), toDouble(shape.get(3))),
                toDouble(color.get(0)),
                toDouble(color.get(1)),
                toDouble(color.get(2))
        );
    }

    public static int defaultBorderColor() {
        return Color.HSVToColor(new float[] {
                new BigDecimal(360).multiply(BigDecimal.valueOf(0.41666666666666666667)).floatValue(),
                0.1f,
                0.85f
        });
    }

    public static int defaultColor() {
        return Color.HSVToColor(new float[] {
                new BigDecimal(360).multiply(BigDecimal.valueOf(0.41666666666666666667)).floatValue(),
                0.1f,
                0.9666666666666666666666666666667f
        });
    }

    /**
     * Uses the fixed default unless a context and a non-empty name are both given and the
     * "defaultAvatarUseRandomColors" preference, which defaults to false, is true. Only then is
     * the color derived from the name.
     */
    public static int defaultColor(Context context, String randomColorName) {
        if (context == null || randomColorName == null || randomColorName.isEmpty()) {
            return defaultColor();
        } else if (AppUtils.getSharedPreferenceBool(context, "defaultAvatarUseRandomColors", false)) {
            return Util.Companion.colorForName(randomColorName);
        } else {
            return Avatar.defaultColor();
        }
    }

    public static Avatar forPlayer(Player player, boolean isAno, boolean isNpc) {
        // The player's UUID serves as the name for the name-derived color. A null player throws
        // before createAvatar is reached.
        return createAvatar(player, isAno, isNpc, player.getContext(), player.getUuid());
    }

    public static Avatar fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // optString yields an empty string when the key is absent, which the branch below
            // handles.
            String imageName = json.optString(AVATAR_IMAGE_NAME);
            JSONArray shape = json.optJSONArray(AVATAR_SHAPE);
            JSONArray color = json.optJSONArray(AVATAR_COLOR);

            boolean isAno = json.optBoolean(PLAYER_IS_ANO);
            boolean isNpc = json.optBoolean(PLAYER_IS_NPC);

            // An empty name with neither flag set becomes null here, unlike createAvatar, which
            // picks its own fallback image.
            if (imageName.isEmpty()) {
                if (isAno) {
                    imageName = "ano_avatar.webp";
                } else if (isNpc) {
                    imageName = "robo_avatar.webp";
                } else {
                    imageName = null;
                }
            }

            // A missing shape or color array leaves a null reference. The resulting exception is
            // caught below, so the method returns null for missing arrays as well as for malformed
            // JSON.
            return new Avatar(
                    imageName,
                    new AvatarShape(toDouble(shape.get(0)), toDouble(shape.get(1)), toDouble(shape.get(2)), toDouble(shape.get(3))),
                    toDouble(color.get(0)),
                    toDouble(color.get(1)),
                    toDouble(color.get(2))
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasAvatar(Player player) {
        // Checks the same Map type that createAvatar requires before it reads any avatar fields.
        return AppUtils.valueForKeyInMetaData("playerAvatar", player == null ? null : player.getMetaData()) instanceof Map;
    }

    /**
     * Any type not listed, including null, yields 0. A String that is not a number throws a
     * NumberFormatException to the caller.
     */
    private static double toDouble(Object object) {
        if (object instanceof Integer) {
            return (double) (int) object;
        } else if (object instanceof Float) {
            return (double) (float) object;
        } else if (object instanceof Double) {
            return (double) object;
        } else if (object instanceof String) {
            return Double.parseDouble((String) object);
        }
        return 0;
    }

    public int getBorderColor() {
        // Same brightness rule as borderColorForColor, applied to the stored fields without a
        // round trip through a color int.
        double borderBrightness = brightness > 0.95 ?
                0.85 :
                brightness < 0.30 ? 0.4 :
                brightness > 0.60 ? brightness - 0.08 : brightness + 0.08;
        return Color.HSVToColor(new float[] {
                new BigDecimal(360).multiply(BigDecimal.valueOf(hue)).floatValue(),
                (float) saturation,
                (float) borderBrightness
        });
    }

    public int getColor() {
        return Color.HSVToColor(new float[] {
                new BigDecimal(360).multiply(BigDecimal.valueOf(hue)).floatValue(),
                (float) saturation,
                (float) brightness
        });
    }

    public int getColorWithOpacity(float opacity) {
        // Opacity 0..1 becomes an alpha byte by truncation: 0.5 gives 127.
        return Color.HSVToColor((int) (255f * opacity), new float[] {
                new BigDecimal(360).multiply(BigDecimal.valueOf(hue)).floatValue(),
                (float) saturation,
                (float) brightness
        });
    }

    /**
     * Writes the corners in the same order fromJson reads them. The anonymous and NPC flags are
     * not written, so fromJson treats them as false. Any exception yields an empty object rather
     * than null.
     */
    public JSONObject jsonValue() {
        try {
            JSONObject json = new JSONObject();
            json.put(AVATAR_IMAGE_NAME, imageName);

            JSONArray shape = new JSONArray();
            shape.put(this.shape.topLeftRadiusPercentage);
            shape.put(this.shape.topRightRadiusPercentage);
            shape.put(this.shape.bottomLeftRadiusPercentage);
            shape.put(this.shape.bottomRightRadiusPercentage);
            json.put(AVATAR_SHAPE, shape);

            JSONArray color = new JSONArray();
            color.put(this.hue);
            color.put(this.saturation);
            color.put(this.brightness);
            json.put(AVATAR_COLOR, color);

            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

}
