package ad.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {

    @Test
    public void md5GivesTheZeroPaddedHexDigestThatNamesCacheFiles() throws Exception {
        // RFC 1321 test vector; its digest holds bytes below 0x10, which must keep their leading zero.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5("abc"));
        // Empty input is still hashed to all 32 hex characters, never an empty or shortened
        // result.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtils.md5(""));
    }
}
