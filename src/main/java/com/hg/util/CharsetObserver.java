/*
 * Stores the charset name that the chardet detector reports through Notify.
 */
package com.hg.util;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

class CharsetObserver implements nsICharsetDetectionObserver {

  public String charset = null;
  
  public void Notify(String charset){  
	  this.charset = charset; 
  }
}
