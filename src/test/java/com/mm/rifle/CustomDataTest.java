/*
 * Checks the limits putUserKeyValue applies to custom attributes, as they appear in userAttributes
 * in a report's basic.json.
 */
package com.mm.rifle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.basicInfo;
import static com.mm.rifle.RifleTestSupport.reportAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CustomDataTest {

    @Test
    public void customDataFollowsItsLimits() throws Exception {
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        // Set before init, so it is not kept.
        Rifle.putUserKeyValue("before-init", "x");
        Rifle.init(app(), "user-1", false, new UserStrategy.Builder().enableNativeCollector(false).build());
        Rifle.putUserKeyValue("name", "ann");
        Rifle.putUserKeyValue("level", 7);
        Rifle.putUserKeyValue("name", "bob");
        try {
            // Giving an existing number key a string value throws and leaves 7 in place. Replacing
            // one string with another, "ann" with "bob", is allowed.
            Rifle.putUserKeyValue("level", "seven");
            fail("a changed value type throws");
        } catch (RuntimeException expected) {
            // the number stays
        }
        // A 150-character key is cut to its first 100 characters, and a 600-character value to
        // 500.
        String longKey = new String(new char[150]).replace('\0', 'k');
        Rifle.putUserKeyValue(longKey, new String(new char[600]).replace('\0', 'v'));
        // name, level and the long key already take 3 slots, so key0 to key46 fill the map to 50,
        // and key47 to key49 are dropped.
        for (int i = 0; i < 50; i++) {
            Rifle.putUserKeyValue("key" + i, i);
        }

        JSONObject attributes = basicInfo(reportAndWait(() -> Rifle.reportException(new Exception())))
            .getJSONObject("userAttributes");
        assertEquals(50, attributes.length());
        assertFalse(attributes.has("before-init"));
        assertEquals("bob", attributes.getString("name"));
        assertEquals(7, attributes.getInt("level"));
        assertEquals(500, attributes.getString(longKey.substring(0, 100)).length());
        assertTrue(attributes.has("key46"));
        assertFalse("past 50 keys", attributes.has("key47"));
    }
}
