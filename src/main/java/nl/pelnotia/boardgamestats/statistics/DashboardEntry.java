/*
 * One dashboard tile for a game: its id, name, play count and minutes, plus the colours used to
 * draw it. Colours come either from random pastel-like HSV values or from averages of the cover
 * image, and only the plain fields survive serialization.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.Serializable;
import java.util.Random;

import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class DashboardEntry implements Serializable {

    public int averageColor = Color.GRAY;
    public int[] gradientColors = {Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY};
    /**
     * Game and image are transient, so a deserialized entry has neither and must get them through
     * the setters again.
     */
    private transient Game game;
    public Long gameId;
    public boolean hasNoImage;
    private transient Bitmap image;
    public String name;
    public Integer playCount;
    public Integer playMinutes;

    public DashboardEntry() {

    }

    public DashboardEntry(Long gameId, String name, Integer playCount, Integer playMinutes) {
        this.gameId = gameId;
        this.name = name;
        this.playCount = playCount;
        this.playMinutes = playMinutes;
    }

    /**
     * Hue 0–358, saturation 0.20–0.39 and value 0.80–0.89, so the colours come out light and
     * muted.
     */
    private int randomColor() {
        Random rand = new Random();
        float h = (rand.nextInt(359));
        float s = (rand.nextInt(20) + 20) / 100f;
        float v = (rand.nextInt(10) + 80) / 100f;
        return Color.HSVToColor(new float[]{h, s, v});
    }

    public Game getGame() {
        return game;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Picks one colour as the average and repeats it at gradient positions 1 and 3, with two
     * further random colours between.
     */
    public void setRandomColors() {
        int avatarColor = randomColor();
        averageColor = avatarColor;
        gradientColors = new int[]{randomColor(), avatarColor, randomColor(), avatarColor};
    }

    /**
     * Without an image it returns, keeping the current colours. Otherwise it averages four mid
     * regions, in the order top-left, top-right, bottom-left, bottom-right, then the whole image.
     */
    public void updateGradients() {
        if (image == null)
            return;
        gradientColors = new int[]{
                AppUtils.getAverageColor(image, Color.GRAY, AppUtils.AverageColorPart.midTopLeft, 255),
                AppUtils.getAverageColor(image, Color.GRAY, AppUtils.AverageColorPart.midTopRight, 255),
                AppUtils.getAverageColor(image, Color.GRAY, AppUtils.AverageColorPart.midBottomLeft, 255),
                AppUtils.getAverageColor(image, Color.GRAY, AppUtils.AverageColorPart.midBottomRight, 255)
        };
        averageColor = AppUtils.getAverageColor(image, Color.GRAY, 255);
    }
}
