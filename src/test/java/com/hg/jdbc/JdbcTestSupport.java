package com.hg.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import com.hg.sql.LobStore;
import com.hg.util.SysMgr;

/**
 * What the tests of com.hg.jdbc share: a free local port, large objects kept in a temp folder,
 * and a key store made with the JDK's keytool.
 */
public final class JdbcTestSupport {
    private JdbcTestSupport() {
    }

    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        try {
            // Port 0 lets the system pick a free port, which is closed again here so the server
            // can bind it.
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** The virtual database writes LOB files under db.lob: point it into the test's folder. */
    static void lobsIn(File dir) {
        // The property must be set before initLobRootPath, which reads the root from it.
        SysMgr.setProperty("db.lob", new File(dir, "lob").getPath());
        LobStore.initLobRootPath();
    }

    /** A JKS key store holding one self-signed RSA key under the alias, password 123456. */
    static File makeKeyStore(File dir, String alias) throws Exception {
        File ks = new File(dir, "hg.jks");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", ks.getPath(),
                "-storepass", "123456", "-keypass", "123456").redirectErrorStream(true).start();
        // Draining keytool's output before waitFor keeps a full pipe from blocking it.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0 || !ks.exists())
            throw new IllegalStateException("keytool failed");
        return ks;
    }

    /**
     * Starts a program's main in a new JVM working in dir (its WEB-INF/conf/xdoc.conf, when
     * written, is the program's configuration) and waits until it listens on port.
     */
    static Process startProgram(File dir, int port, String mainClass, String... args) throws Exception {
        // The child JVM gets the test's own class path.
        return startProgram(System.getProperty("java.class.path"), dir, port, mainClass, args);
    }

    public static Process startProgram(String classPath, File dir, int port, String mainClass, String... args)
            throws Exception {
        // Four leading slots: the java binary, -cp, the class path and the main class.
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = classPath;
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "server.log")).start();
        // Polls up to 300 times at 100 ms, about 30 s, until a connection to the port succeeds.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return p;
            } catch (Exception e) {
                // A process that already exited cannot start listening, so its log is reported at
                // once.
                if (!p.isAlive())
                    break;
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new IllegalStateException(mainClass + " did not start: " + new String(
                java.nio.file.Files.readAllBytes(new File(dir, "server.log").toPath())));
    }

    /** Runs com.hg.example.JdbcExample in a new JVM working in dir; its output, or a failure. */
    static String runJdbcExample(File dir, String url, String user, String password) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.hg.example.JdbcExample", url, user, password)
                .directory(dir).redirectErrorStream(true).start();
        // Output is read fully before waitFor for the same reason as with keytool.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new AssertionError(out);
        return out;
    }

    /**
     * Starts Jetty (JettyHost) in its own JVM on a web application folder, without the servlet
     * 2.5 API the main code compiles against (Jetty 9.4 brings servlet 3.1), at the pom's context
     * path (/xdoc).
     */
    public static Process startWebApp(File webapp, int port) throws Exception {
        String pom = new String(Files.readAllBytes(new File(System.getProperty("basedir", "."), "pom.xml").toPath()), "UTF-8");
        // The greedy leading .* makes the last contextPath element in the pom win.
        String contextPath = pom.replaceAll("(?s).*<contextPath>(.*?)</contextPath>.*", "$1");
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // With parent loader priority in JettyHost, a servlet 2.5 jar on this path would
            // shadow Jetty's servlet 3.1 classes.
            if (entry.indexOf("servlet-api-2.5") < 0)
                cp.append(cp.length() > 0 ? File.pathSeparator : "").append(entry);
        }
        return startProgram(cp.toString(), webapp, port, "com.hg.jdbc.JettyHost", String.valueOf(port),
                webapp.getPath(), contextPath);
    }

    /** Writes dir/WEB-INF/conf/xdoc.conf: the built-in settings and the given lines. */
    static void writeConf(File dir, String... lines) throws Exception {
        File conf = new File(dir, "WEB-INF/conf/xdoc.conf");
        conf.getParentFile().mkdirs();
        // The built-in settings come first, then the caller's lines.
        StringBuilder sb = new StringBuilder("sys.locale=zh_CN\nsys.logLevel=info\n");
        for (String line : lines)
            sb.append(line).append('\n');
        FileOutputStream out = new FileOutputStream(conf);
        // Characters outside ISO-8859-1 become '?'.
        out.write(sb.toString().getBytes("ISO-8859-1"));
        out.close();
    }
}
