/*
 * Drives the FFPM fault-record builder and reads the records it logs under the
 * ExceptionPolicyManager tag through Robolectric's ShadowLog, asserting on the message text. One
 * test sends the system-update broadcast without a package and expects a type 10044 record with
 * fixed fields. The other shows which builder fields are dropped and which builder logs nothing.
 */
package vivo.app.ffpm;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.evmerel.updater.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFPMBuilderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static List<ShadowLog.LogItem> records() {
        return ShadowLog.getLogsForTag("ExceptionPolicyManager");
    }

    @Test
    public void updateBroadcastWithoutPackageRecordsFault() {
        app.sendBroadcast(new Intent("bbk.receiver.action.SYSTEM_UPDATE"));
        assertTrue(Wait.until(() -> !records().isEmpty(), 5000));
        String rec = records().get(0).msg;
        assertTrue(rec, rec.startsWith("recordEvent type=10044 "));
        for (String kv : new String[]{"version=1.0", "level=2", "trouble=1", "subtype=10044_9 ", "reason=10044_9_1", "data1=isLocal=false"}) {
            // The added space lets a field at the end of the message match like one in the middle;
            // the trailing space in "subtype=10044_9 " keeps a longer subtype value from matching.
            assertTrue(rec, (rec + " ").contains(kv));
        }
    }

    @Test
    public void badFieldsAreDroppedAndMissingLevelSendsNothing() {
        new FFPMBuilder(10044, "3.1.0", 6, 0).buildAndRecord();
        new FFPMBuilder(10044, "3.1.0", 1, 0)
                .setSubType("10045_1").setReason("10044_1_2").setExData(21, "x").setExData(1, "kept")
                .buildAndRecord();
        new FFPMBuilder(10044, "3.1.0", 1, 1).setSubType("10044_").buildAndRecord();
        new FFPMBuilder(10044, "3.1.0", 1, 1).setSubType("10044_3").setReason("10044_3_").buildAndRecord();
        // Waits until three records appear, then requires exactly three: one of the four builders
        // logs nothing.
        assertTrue(Wait.until(() -> records().size() >= 3, 5000));
        assertEquals(3, records().size());
        String first = records().get(0).msg;
        // The first record is the second builder's (trouble=0), so the builder given 6 logged
        // nothing. Subtype 10045_1 does not carry the 10044 type, so it is dropped along with its
        // reason. Extra-data index 21 is dropped while index 1 is kept.
        assertTrue(first, first.contains("data1=kept") && first.contains("trouble=0"));
        assertFalse(first, first.contains("subtype") || first.contains("reason") || first.contains("data21"));
        // A subtype with nothing after "10044_" is dropped.
        assertFalse(records().get(1).msg.contains("subtype"));
        String third = records().get(2).msg;
        // A reason with nothing after its subtype prefix is dropped, while the valid subtype
        // 10044_3 stays.
        assertTrue(third, third.contains("subtype=10044_3") && !third.contains("reason"));
    }
}
