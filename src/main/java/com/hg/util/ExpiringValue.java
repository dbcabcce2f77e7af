/*
 * Wraps a value with a last-use timestamp; isExpired is true once more than timeout milliseconds
 * (30 minutes by default) pass after construction or the last touch.
 */
package com.hg.util;

public class ExpiringValue {

   private long timestamp;

   public long timeout = 1000 * 60 * 30;  //缺省30分钟
   
   public  Object value;
   
   public ExpiringValue(Object value)
   {
      this.value = value;
      this.touch();
   }
   
   public void touch()
   {
      timestamp = System.currentTimeMillis();
   }
 
   public boolean isExpired()
   {
      if (System.currentTimeMillis() - timestamp > timeout)
         return true;
      else return false;
   }

   public void release() throws Exception
   {
	   
   }
  
}
