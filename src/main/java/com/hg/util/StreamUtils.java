/*
 * Stream helpers for copying bytes to several outputs, copying text line by line, running an
 * external command while draining its output, and detecting charsets through CharsetDetector.
 * detectReader buffers the whole input in memory so it can be read once for detection and again
 * from the start.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtils {

	private static final int BUFFER_SIZE = 4096; 
	
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copy(in, out, false);
	}
	 
	public static void copy(InputStream in, OutputStream out, boolean closeAfter) throws IOException {
		copy(in, new OutputStream[] {out}, closeAfter);
	}
	
	public static void copy(InputStream in, OutputStream out[]) throws IOException {
		copy(in, out, false);
	}
	
	public static void copy(InputStream in, OutputStream out[], boolean closeAfter) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int c = 0;
		
		// The loop stops at the first read returning 0 or -1. Each chunk goes to every non-null
		// output, which is flushed at the end and closed, with the input, only when closeAfter is
		// set.
		while ((c = in.read(buffer)) > 0) {
			for (int i = 0; i < out.length; i++) {
			  if (out[i] != null) out[i].write(buffer, 0, c);
			}
		}		
		for (int i = 0; i < out.length; i++) {
		  if (out[i] != null) {
		    out[i].flush();
		    if (closeAfter) out[i].close();
		  }
		}
		if (closeAfter) in.close();
	}
	
	public static String readAll(Reader in) throws IOException {
	  StringWriter buffer = new StringWriter();
	  
	  copyLines(in, buffer);
	  return buffer.toString();
	}
	
  public static void copyLines(Reader in, Writer out) throws IOException {
    String s;
    BufferedReader bin = new BufferedReader(in);
    boolean firstLine = true;
    
    while ((s = bin.readLine()) != null) {
      // Lines are joined with CRLF whatever their original ending, and none follows the last line,
      // so "a\nb\n" becomes "a\r\nb".
      if (!firstLine) out.write("\r\n");
      out.write(s);
      firstLine = false;
    }
  }
  
	public static String runCommand(String cmd) throws Exception {
		Process p = Runtime.getRuntime().exec(cmd);
		InputStream err = p.getErrorStream();
		InputStream std = p.getInputStream();
		StreamGobbler eGobb = new StreamGobbler(err);
		StreamGobbler oGobb = new StreamGobbler(std); 
		// Both streams are drained on separate threads so the process does not stall on a full
		// pipe; joining after waitFor makes sure all output is read. Standard output comes before
		// error output in the result.
		eGobb.start();
		oGobb.start();
		
		p.waitFor();
		oGobb.join();
		eGobb.join();
		return oGobb.output.toString() + eGobb.output.toString();
	}
	
  public static Reader detectReader(InputStream in) throws Exception {
    ByteArrayInputStream input = null;
    
    if (in instanceof ByteArrayInputStream) {
      input = (ByteArrayInputStream)in;
      // reset returns a byte-array stream to its mark, the start unless mark was called, so bytes
      // already consumed are read again.
      input.reset();
    } else {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      
      StreamUtils.copy(in, out);
      input = new ByteArrayInputStream(out.toByteArray());
      out = null;
    }
    String charset = StreamUtils.readStream(input);      
    
    input.reset();
    return new InputStreamReader(input, charset);
  }
  
  public static String readResource(String path) throws HgException, IOException {
    FileUtils xf = new FileUtils(path);
    
    return StreamUtils.readStream(xf.openInputStream());
  }      

  public static String readStream(InputStream in) throws HgException, IOException {
    return CharsetDetector.detect(in);
  }
  
}
