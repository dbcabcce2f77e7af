/*
 * Runs the XDocIO converter in a child JVM whose working folder is the test's temporary folder, so
 * relative file names given as arguments resolve there. The round-trip test writes DocXmlTest's
 * sample, converts it xdoc to xdoc, then to c.zip and back to d.xdoc. After each step it checks
 * the result with DocXmlTest.assertSample and compares its serialized XML with the original's. The
 * malformed case checks the child's merged output and the output file.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * `XDocIO a.xdoc b.xdoc` as its user runs it (a new JVM in a working folder): the document with
 * text, a table, a shape and an image comes back whole, also through the zip form; a malformed
 * file gives the reader's message.
 */
public class XDocIORoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds `java -cp <this JVM's class path> com.hg.xdoc.XDocIO args...`, so the child sees the
     * test's classes. Four fixed slots come before the copied arguments.
     */
    private String run(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.hg.xdoc.XDocIO";
        System.arraycopy(args, 0, cmd, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(tmp.getRoot());
        // With stderr merged into stdout, one stream carries all messages. Draining it before
        // waiting keeps the child from blocking on a full pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Closing stdin at once gives a child that reads input end of stream, so it does not wait.
        p.getOutputStream().close();
        InputStream out = p.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = out.read(b)) > 0) buf.write(b, 0, n);
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test instead of hanging it. The exit code is not checked, so results show only through
        // files and output.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return buf.toString("UTF-8");
    }

    @Test
    public void convertsXdocToXdocAndThroughTheZipFormLosingNothing() throws Exception {
        File a = tmp.newFile("a.xdoc");
        Files.write(a.toPath(), DocXmlTest.sampleXml().getBytes("UTF-8"));
        // The original is loaded from the same file the child reads. The later toXml comparisons
        // therefore measure only what conversion changed.
        DocData original = DocXml.load(a.getPath());

        String out = run("a.xdoc", "b.xdoc");
        File b = new File(tmp.getRoot(), "b.xdoc");
        assertTrue(out, b.length() > 0);
        DocXmlTest.assertSample(DocXml.load(b.getPath()));
        // Comparing the whole serialized XML catches differences that assertSample does not
        // inspect.
        assertEquals(DocXml.toXml(original), DocXml.toXml(DocXml.load(b.getPath())));

        out = run("b.xdoc", "c.zip");
        File c = new File(tmp.getRoot(), "c.zip");
        assertTrue(out, c.length() > 0);
        out = run("c.zip", "d.xdoc");
        File d = new File(tmp.getRoot(), "d.xdoc");
        assertTrue(out, d.length() > 0);
        DocXmlTest.assertSample(DocXml.load(d.getPath()));
        assertEquals(DocXml.toXml(original), DocXml.toXml(DocXml.load(d.getPath())));
    }

    @Test
    public void malformedXdocPrintsTheReadersMessage() throws Exception {
        Files.write(new File(tmp.getRoot(), "bad.xdoc").toPath(),
            "<xdoc version=\"1.0\"><body><para><span>cut".getBytes("UTF-8"));
        String out = run("bad.xdoc", "out.xdoc");
        // Both checks search the merged stdout and stderr text of the child.
        assertTrue(out, out.indexOf("xdoc文档格式错误:") >= 0);
        assertTrue(out, out.indexOf("NullPointerException") < 0);
        // Either no output file or an empty one is accepted.
        assertTrue(!new File(tmp.getRoot(), "out.xdoc").exists()
            || new File(tmp.getRoot(), "out.xdoc").length() == 0);
    }
}
