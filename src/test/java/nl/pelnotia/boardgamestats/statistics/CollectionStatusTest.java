/*
 * Checks that CollectionStatus turns a stored integer into status flags plus a wishlist level and
 * encodes them back unchanged, and how compare orders two statuses with its boolean flag set or
 * clear.
 */
package nl.pelnotia.boardgamestats.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stored collection status value (status bitmap plus wishlist level) that copies and the BGG sync keep. */
public class CollectionStatusTest {

    @Test
    public void storedValueDecodesAndEncodesTheSameFlags() {
        // 3005 reads back as owned and want-to-play with wishlist level 3, yet hasStatusWishlist
        // is false, so that flag and the level do not follow each other here.
        CollectionStatus status = CollectionStatus.instanceFromBitmapWithWishlist(3005);
        assertTrue(status.hasStatusOwned());
        assertTrue(status.hasStatusWantToPlay());
        assertFalse(status.hasStatusWishlist());
        assertEquals(Integer.valueOf(3), status.getWishlistStatus());
        assertEquals(3005, status.bitmapWithWishlist());

        CollectionStatus noWishlist = CollectionStatus.instanceFromBitmapWithWishlist(128);
        // Without a wishlist level, getWishlistStatus gives null rather than zero.
        assertNull(noWishlist.getWishlistStatus());
        assertTrue(noWishlist.hasStatusPreviouslyOwned());
        assertEquals(128, noWishlist.bitmapWithWishlist());
    }

    @Test
    public void ownedRanksFirstUnlessTheWishlistIsPreferred() {
        CollectionStatus ownedAndWished = CollectionStatus.instanceFromBitmapWithWishlist(1003);
        CollectionStatus wished = CollectionStatus.instanceFromBitmapWithWishlist(2002);
        assertEquals(CollectionStatus.CollectionStatusType.statusOwned, ownedAndWished.bestStatus());
        // The flag passed to compare does not change the result for these two values: the owned
        // one sorts first either way.
        assertEquals(-1, ownedAndWished.compare(wished, false));
        assertEquals(-1, ownedAndWished.compare(wished, true));
        // With the flag true, the value from 2002 sorts after the one from 1002.
        assertEquals(1, wished.compare(CollectionStatus.instanceFromBitmapWithWishlist(1002), true));
    }
}
