/*
 * Checks DataIO's main entry point through a replaced Log sink, then round-trips a long text
 * through DataIO.write and DataIO.read with the network password property as it stands and again
 * with one set through SysMgr and applied by DataIO.config. The logger and the property are
 * static, process-wide state, so each is put back in a finally block.
 */
package com.hg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataIOTest {

    @Test
    public void mainLogsTheTextItZippedAndUnzipped() {
        final List infos = new ArrayList();
        // Log.logger is static, so the old sink is kept and put back even if main throws.
        LogSink old = Log.logger;
        Log.logger = new LogSink() {
            public void debug(String x) {}
            public void error(String x) {}
            public void info(String x) { infos.add(x); }
            public void warn(String x) {}
        };
        try {
            DataIO.main(new String[0]);
        } finally {
            Log.logger = old;
        }
        // main must log exactly one info message, with exactly this text; debug, warn and error
        // output is ignored.
        assertEquals(Arrays.asList(new String[] { "网络数据加密传输口令配置错误" }), infos);
    }

    private static byte[] frame(String text) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // write returns the number of bytes it wrote, which must equal what reached the stream.
        int len = DataIO.write(text, new DataOutputStream(bout));
        assertEquals(bout.size(), len);
        return bout.toByteArray();
    }

    private static String unframe(byte[] data) throws Exception {
        return DataIO.read(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void framesReadBackWithThePasswordUnsetAndSet() throws Exception {
        StringBuffer sb = new StringBuffer();
        // Builds 890 characters of non-ASCII text: 10 pieces of 3 characters, 90 of 4 and 100 of
        // 5.
        for (int i = 0; i < 200; i++) sb.append("行").append(i).append(';');
        String text = sb.toString();

        byte[] plain = frame(text);
        assertEquals(text, unframe(plain));

        // The property is only read when config runs, so config is called before framing again.
        SysMgr.setProperty("sys.netPassword", "7,-3,55,1,9,100,-128,42");
        try {
            DataIO.config();
            byte[] keyed = frame(text);
            assertEquals(text, unframe(keyed));
            // The text still reads back, but the bytes differ from the frame written before the
            // property was set.
            assertFalse(Arrays.equals(plain, keyed));
        } finally {
            // Writes the property back and reruns config, so the setting made above does not
            // outlive this test.
            SysMgr.setProperty("sys.netPassword", "0,0,0,0,0,0,0,0");
            DataIO.config();
        }
    }
}
