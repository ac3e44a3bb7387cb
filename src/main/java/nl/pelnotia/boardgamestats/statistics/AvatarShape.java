/*
 * Value type for an avatar's four corner radii, each given as a fraction of the full rounding.
 * Equality compares all four corners exactly, and the class is Serializable so shapes can be
 * passed whole.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;

public class AvatarShape implements Serializable {

    public double topLeftRadiusPercentage;
    public double topRightRadiusPercentage;
    public double bottomLeftRadiusPercentage;
    public double bottomRightRadiusPercentage;

    public AvatarShape(double topLeftRadiusPercentage, double topRightRadiusPercentage, double bottomLeftRadiusPercentage, double bottomRightRadiusPercentage) {
        this.topLeftRadiusPercentage = topLeftRadiusPercentage;
        this.topRightRadiusPercentage = topRightRadiusPercentage;
        this.bottomLeftRadiusPercentage = bottomLeftRadiusPercentage;
        this.bottomRightRadiusPercentage = bottomRightRadiusPercentage;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof AvatarShape) {
            AvatarShape other = (AvatarShape) obj;
            // Exact double comparison: 0.6 and 0.6000001 count as different shapes, and NaN never
            // equals itself.
            return (topLeftRadiusPercentage == other.topLeftRadiusPercentage)
                    && (topRightRadiusPercentage == other.topRightRadiusPercentage)
                    && (bottomLeftRadiusPercentage == other.bottomLeftRadiusPercentage)
                    && (bottomRightRadiusPercentage == other.bottomRightRadiusPercentage);
        }
        return false;
    }
}
