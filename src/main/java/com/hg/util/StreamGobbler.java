/*
 * Thread that reads a stream line by line until its end, appending each line plus a newline to
 * output; a read error is logged and ends the read.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamGobbler extends Thread {
  private InputStream stream;
  
  public StringBuffer output = new StringBuffer();
  
  public StreamGobbler(InputStream in) {
	  this.stream = in;
  }
  
  public void run() {
	  try {     
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		
		String s;
		while ((s = reader.readLine()) != null) {
		   output.append(s).append("\n");	
		}   
	  } catch (Exception e) {
		  Log.error(HgException.getStackTraceMsg(e));
	  }
  }    
}
