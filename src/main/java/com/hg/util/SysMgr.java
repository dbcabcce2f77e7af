/*
 * Holds process-wide configuration in static state: a Properties table filled by the init
 * overloads and read by getProperty, plus a variable map used to expand "${NAME}" placeholders in
 * paths. Initialisation copies settings into that table. If any settings exist, it then configures
 * logging, Java system properties, HTTP caching, the charset, the element factory and the Swing
 * look and feel, and records doc.path as DOCHOME. getRealPath and getConfPath resolve configured
 * paths through the shared variable map, and getRealPath rewrites that map on each call. Run an
 * init overload before reading settings, otherwise every lookup returns its default.
 */
package com.hg.util;

import com.app.doc.ConfigLoader;
import com.app.doc.ElementFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * 系统管理者类，用于存储一些系统所使用的公用信息.
 */
public class SysMgr
{
	/**
	 * Placeholder values keyed by name, shared by all callers, so a value set by one getRealPath
	 * call stays for the next.
	 */
	public static HashMap envVarMap = new HashMap();
	public static String homePath = "";

	/**
	 * 获取文件路径的实际路径
	 * 
	 * @param p_FilePath
	 *            String
	 * @param p_DBHome
	 *            String
	 * @return String
	 */
	public static String getRealPath(String p_FilePath, String p_DBHome)
	{
         //设置dbhome 与 home
         envVarMap.put("DBHOME", p_DBHome);
         // HOME is read from homePath at call time, so a change to homePath takes effect at the
         // next resolution.
         envVarMap.put("HOME", homePath);
         return replaceEnvVar(p_FilePath);
	}

	/**
	 * 获取文件路径的实际路径
	 * 
	 * @param p_FilePath
	 *            String
	 * @return String
	 */
	public static String getRealPath(String p_FilePath)
	 {
	     //调用带dbhome参数的方法继续处理
	     return getRealPath(p_FilePath, "data");
	}

    /**
     * Expands each "${KEY}" left to right and restarts the scan from the start after every
     * substitution, so a substituted value that contains "${" is expanded too. Unknown keys are
     * replaced by nothing. Example: with HOME set to "/app", "${HOME}/conf" gives bpos 0, epos 6,
     * key "HOME" and result "/app/conf". Every "${" needs a closing "}", otherwise epos is -1 and
     * substring throws.
     */
    public static String replaceEnvVar(String str)
    {
        while(str.indexOf("${") >= 0)
        {
            int bpos = str.indexOf("${");
            int epos = str.indexOf("}",bpos);
            String ekey = str.substring(bpos+2,epos);

            StringBuffer buf = new StringBuffer(str.substring(0,bpos));
            if(envVarMap.containsKey(ekey)) buf.append(envVarMap.get(ekey));
            buf.append(str.substring(str.indexOf("}",bpos)+1));

            str = buf.toString();
        }

        return str;
    }

    /**
     * 获取一个系统属性
     */
    public static String getSysProperty(String key)
    {
    	try
    	{
          return SystemProperties.getProperty(key);
        }
        catch(Exception e)
        {
        	// Any failure reading the property yields an empty string rather than an exception.
        	return "";
        }	
    }

    public static String getProperty(String namekey)
    {
    	return getProperty(namekey,"");
    }
    public static String getProperty(String namekey, String default_value)
    {
    	if(sysProps!=null)
    	{
    		return sysProps.getProperty(namekey,default_value);
    	}
      
    	// Before any init or setProperty call the table is null, so every lookup returns the
    	// default.
    	return default_value;
    }

    public static void setProperty(String namekey, String value)
    {
    	if(sysProps==null) sysProps = new Properties();
    	
    	sysProps.setProperty(namekey,value);
    }

  private static Properties sysProps;
  private static boolean initialized = false;
  
  public static boolean isInit()
  {
    return initialized;
  }
  
  public static void init()
  { 
    init(false);
  }

  public static void init(boolean reInit)
  {
    init(HgConfig.getHgConf(),reInit);
  }

  public static void init(Properties parentProps,boolean reInit)
  {
  	// Without reInit a second call does nothing. With reInit, new entries overwrite old ones, but
  	// keys absent from parentProps are kept because the table is never cleared.
  	if(!initialized||reInit)
  	{
  	  if(sysProps==null) sysProps = new Properties();

      // 从传入的属性设置参数
	  if(parentProps!=null)
	  {
	  	for(Enumeration em = parentProps.keys();em.hasMoreElements();)
	  	{
	  	  String key = (String)em.nextElement();
	  	  sysProps.put(key,parentProps.get(key));
	  	}
	  }

      // With no settings at all, configuration is skipped, yet initialized is still set below.
      if(!sysProps.isEmpty())
      {
      // 配置日志参数
      Log.configure(sysProps);

      // 配置java参数
      exportJavaProperties();

      // 配置Http参数
      HttpCacheConnection.setEnabled(ValueConverter.toBoolean(SysMgr.getProperty("sys.httpCache","false")));
      
      //字符集
      StringUtil.charset = SysMgr.getProperty("sys.charset",StringUtil.charset);
      
      // 配置元素工厂
      ElementFactory.configure();
      
      // 配置皮肤显示
      initLookAndFeel();
      
      //设置一些环境变量参数.
      if(sysProps.containsKey("doc.path")) 
      {
      	envVarMap.put("DOCHOME",sysProps.get("doc.path"));
      }
      }
      initialized = true;
   }
  }

  public static void initLookAndFeel()
  {
    String lookAndFeel;

	try
	{
		lookAndFeel = SysMgr.getProperty("userLookAndFeel","");
        // userLookAndFeel takes precedence, and sys.lookAndFeel is used only when it is empty.
        if(lookAndFeel.length()==0)
        {
        	lookAndFeel = SysMgr.getProperty("sys.lookAndFeel","");
        }
        if(lookAndFeel.length()>0)
        {
			if(lookAndFeel.equalsIgnoreCase("nimrod"))
			{
				if(Reflect.isAvailable("nimrod"))
				{
					lookAndFeel = "com.nilo.plaf.nimrod.NimRODLookAndFeel"; 
				}
				else
				{
					// When the NimROD classes are missing, fall back to the cross-platform theme
					// handled below.
					lookAndFeel = "cross";
				}
			}

			if(lookAndFeel.equalsIgnoreCase("system"))
			{
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
				UIManager.setLookAndFeel(lookAndFeel);
			}
			else if(lookAndFeel.equalsIgnoreCase("cross"))
			{
				MetalLookAndFeel.setCurrentTheme(new com.sollatec.swing.DefaultMetalTheme());
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
				UIManager.setLookAndFeel(lookAndFeel);
			}
			else
			{
		        // Any other value is treated as a full class name. A failure anywhere in this
		        // block is swallowed, leaving the current look and feel in place.
		        UIManager.setLookAndFeel(lookAndFeel);
			}
  		    
  		    //设置edit的border
  		    com.sollatec.swing.Icons.resetTextFieldBorder();
        }
	}
	catch (Throwable e)
	{
	}

	try
	{
		if(ValueConverter.toBoolean(SysMgr.getProperty("sys.lookAndFeelDecorated","false")))
		{
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
	}
	catch (java.lang.Throwable e)
	{
	}
  }
  
  public static void init(String configFileName)
  {
    // This overload always reloads, even after an earlier init.
    init(configFileName,true);
  }
  
  public static void init(String configFileName, boolean reInit)
  {
  	if(!initialized||reInit)
  	{
      try
      {
          Properties props = new Properties();

          Log.info("\u914d\u7f6e\u521d\u59cb\u5316\u5f00\u59cb,\u8def\u5f84\uff1a"+configFileName);
          props.load((new FileUtils(configFileName)).openInputStream());

          init(props,reInit);
      }
      catch(Exception ex)
      {
          Log.error(HgException.getStackTraceMsg(ex));
      }
      
      // Runs even when reading the file failed, after the error has been logged.
      ConfigLoader.load();
      
      Log.info("\u914d\u7f6e\u521d\u59cb\u5316\u5b8c\u6210");
   }
  }

  private static String tmpPath = null;
  public static String getTmpPath()
  {
  	if(tmpPath == null)
  	{
  		try
  		{
  		    tmpPath = FileUtils.withTrailingSlash(SystemProperties.getProperty("java.io.tmpdir"));
  	    }
  	    catch(Exception e)
  	    {
  	    	// A failure caches an empty string, so the lookup is not retried.
  	    	tmpPath = "";
  	    }
    }

    return tmpPath;
  }

  private static void exportJavaProperties()
  {
    String peroKey,key;
    Properties javaProps = System.getProperties();
    
    for(Iterator it=sysProps.keySet().iterator();it.hasNext();)
    {
      peroKey = (String)it.next();
      
      if(!peroKey.startsWith("java.")) continue;
      
      // Strips the "java." prefix, so "java.foo.bar" becomes the system property "foo.bar".
      key = peroKey.substring(5);
      javaProps.put(key,sysProps.getProperty(peroKey));
    }
  }
  
  /**
   * 取磁盘上的全路径名
   * @param attrName String
   * @return String
   */
  public static String getConfPath(String attrName)
  {
      // The value goes through getRealPath, which also resets DBHOME to "data" before placeholders
      // are expanded.
      String ret = SysMgr.getProperty(attrName,"");

      return getRealPath(ret);
  }
  
  /**
   * 取磁盘上的全路径名
   * @param attrName String
   * @param default_value String
   * @return String
   */
  public static String getConfPath(String attrName, String default_value)
  {
      String ret = SysMgr.getProperty(attrName, default_value);

      return getRealPath(ret);
  }
}
