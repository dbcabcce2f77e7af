package com.hg.example;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.hg.xdoc.XDocClient;

/**
 * Calls the document server (/xdoc) from another program: XDocClient opens a session (logs in),
 * runs a document on the server with its parameters, writes the result to a file and closes the
 * session. Arguments: the web application's URL (default http://localhost:8080/xdoc; /xdoc is added),
 * user and password (default hg / hg), the document's path on the server (default /hello.xdoc),
 * the output file, whose extension is the format (default hello.pdf), then the document's
 * parameters as name=value.
 */
public class XDocClientExample {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://localhost:8080/xdoc";
        String user = args.length > 1 ? args[1] : "hg";
        String password = args.length > 2 ? args[2] : "hg";
        String doc = args.length > 3 ? args[3] : "/hello.xdoc";
        String out = args.length > 4 ? args[4] : "hello.pdf";
        Map params = new HashMap();
        for (int i = 5; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Split at the first '=', so the value may hold more: a=b=c gives a and b=c. An
            // argument without '=' makes substring throw.
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        XDocClient client = new XDocClient(url, user, password);
        try {
            // The format is the text after the last dot: hello.pdf gives pdf. A name without a dot
            // is passed whole.
            InputStream in = client.run(doc, params, out.substring(out.lastIndexOf('.') + 1));
            OutputStream os = new FileOutputStream(out);
            try {
                // InputStream.transferTo needs Java 9 or later.
                in.transferTo(os);
            } finally {
                os.close();
                in.close();
            }
            System.out.println(client.about());
            System.out.println(doc + " -> " + out);
        } finally {
            // The session is closed even when the run or the write fails.
            client.close();
        }
    }
}
