/*
 * Initializes SysMgr and checks the loaded locale and message formatting, then checks that ${...}
 * placeholders in paths expand against SysMgr.homePath, with unknown ones dropped.
 */
package com.hg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SysMgrTest {

    @Test
    public void initLoadsTheConfigurationAndTheMessages() {
        SysMgr.init(true);
        assertTrue(SysMgr.isInit());
        // After init, both SysMgr and Messages report the zh_CN locale.
        assertEquals("zh_CN", SysMgr.getProperty("sys.locale"));
        assertEquals("zh_CN", Messages.getLocale());
        String msg = Messages.format("ds.1", new String[] { "SYS", "T_X" });
        // Both arguments must appear in the formatted text, and the key itself must not come back
        // unformatted.
        assertTrue(msg, msg.indexOf("SYS") >= 0 && msg.indexOf("T_X") >= 0 && !msg.equals("ds.1"));
        // Formatting with null arguments gives the same text as a plain lookup.
        assertEquals(Messages.format("seq.1", (String[]) null), Messages.get("seq.1"));
        // An unknown key is returned as it stands.
        assertEquals("no.such.key", Messages.getString("no.such.key"));
    }

    @Test
    public void environmentVariablesAreReplacedAndUnknownOnesDropped() {
        SysMgr.homePath = "/opt/hg/";
        // ${HOME} becomes homePath and ${DBHOME} becomes "data", so "${HOME}${DBHOME}/x" turns
        // into "/opt/hg/" + "data" + "/x".
        assertEquals("/opt/hg/data/x", SysMgr.getRealPath("${HOME}${DBHOME}/x"));
        assertEquals("/a", SysMgr.replaceEnvVar("${NO_SUCH_VAR}/a"));
        // homePath is static, so it is put back to empty for later tests.
        SysMgr.homePath = "";
    }
}
