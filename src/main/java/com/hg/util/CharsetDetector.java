/*
 * Guesses the character set of a byte stream with the Mozilla chardet detector, reading the stream
 * to its end in 1024-byte blocks while an observer registered through Init may record a result. If
 * every block is ASCII the answer is "ASCII". Otherwise it is the observer's charset, then the
 * detector's first probable charset, then "UTF-8".
 */
package com.hg.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

/**
 * 基于mozilla的<b>编码探测器</b>的封装。
 * 可以用探测HTML网页的编码。
 *
 */
public class CharsetDetector {
    public static String detect(InputStream stream) throws HgException, IOException {
        nsDetector myDet = new nsDetector(nsPSMDetector.ALL);
        CharsetObserver observer = new CharsetObserver();
        myDet.Init(observer);
        BufferedInputStream imp = new BufferedInputStream(stream);
        byte[] buf = new byte[1024];
        int len;
        boolean done = false;
        boolean isAscii = true;
        while ((len = imp.read(buf, 0, buf.length)) != -1) {
            // isAscii stays true only while each block so far is pure ASCII. After the first
            // non-ASCII block the detector gets every block until DoIt reports done.
            if (isAscii) {
                isAscii = myDet.isAscii(buf, len);
            }
            // DoIt if non-ascii and not done yet.
            if (!isAscii && !done) {
                done = myDet.DoIt(buf, len, false);
            }
        }
        myDet.DataEnd();
        // This is checked after DataEnd, so an all-ASCII stream reports "ASCII" whatever the
        // observer holds.
        if (isAscii) {
            observer.charset = "ASCII";
        }
        if (observer.charset == null) {
            String[] prob = myDet.getProbableCharsets();
            if (prob.length > 0) {
                observer.charset = prob[0];
            }
        }
        if (observer.charset==null) observer.charset = "UTF-8";
        return observer.charset;
    }

}
