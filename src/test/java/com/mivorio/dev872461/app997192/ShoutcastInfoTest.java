/*
 * Checks ShoutcastInfo.parse on a status page body of comma-separated fields. The first six must
 * be integers, mapped in order to listener, status, peak, max, unique and bitrate fields.
 * Everything after the sixth comma is the song title.
 */
package com.mivorio.dev872461.app997192;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The status page /7.html of a Shoutcast server, as StreamInfoTask reads it. */
public class ShoutcastInfoTest {
    @Test
    public void statusPageGivesEveryField() {
        // The title "Artist - Song, Live" keeps its own comma, so only the first six commas split
        // fields.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void shortOrNonNumericPageIsNoInfo() {
        // Six fields with no title, or a non-numeric count, both yield null rather than a partial
        // result.
        assertNull(ShoutcastInfo.parse("<html><body>12,1,40,100,9,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>12,1,forty,100,9,128,Song</body></html>"));
    }
}
