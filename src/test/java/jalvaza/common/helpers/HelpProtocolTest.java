/*
 * Checks that HelpProtocol.makeQuaternion maps four ints to x, y, z, w in order, where 1 << 30
 * reads as 1.0 and 1 << 29 as 0.5.
 */
package jalvaza.common.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpProtocolTest {

    @Test
    public void makeQuaternionKeepsEachComponentInItsField() {
        Quaternion q = HelpProtocol.makeQuaternion(1 << 29, -(1 << 29), 1 << 28, 1 << 30);
        assertEquals(0.5, q.x, 0);
        assertEquals(-0.5, q.y, 0);
        assertEquals(0.25, q.z, 0);
        assertEquals(1.0, q.w, 0);
    }
}
