/*
 * Turns a path string into an input or output stream. Local paths open as files. Otherwise the
 * scheme before the first colon picks the route: HGIO splits at "$$" into an input part and an
 * output part, each of which may carry ZIP: prefixes over a file, JNDI or URL target; CLASS reads
 * a class-path resource; DATA decodes inline base64; anything else opens a URLConnection. Opening
 * an input stream also records a MIME type and, for HTTP, a charset, which getMimeType and
 * getEncoding report only after that call. The static block registers an SMB URL handler through
 * reflection when jcifs is on the class path.
 */
package com.hg.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 处理文件流输入输出的逻辑。
 * <p> protocol可以是http, jndi, zip, class, data, hgio等
 * <p>允许输入的url为：<br>
 *	本地路径：
 *	d:\path\file<br>
 *  http://host/path/filename<br>
 *
 */
public class FileUtils {
  /** HGIO路径中输入部分与输出部分的分隔符 */
  private static final String SEPARATOR = "$$";

  static {
  	// Reflection keeps jcifs optional: if the class or the method is absent, the exception is
  	// swallowed and nothing is registered.
  	try {
  		Class smbClass = Class.forName("jcifs.Config");
  		Method method = smbClass.getMethod("registerSmbURLHandler");
  		method.invoke(smbClass);
  	} catch (Exception ex) {
  		//找不到类或者方法，说明没有使用jcifs的包
  	}

  }

  /** 路径 */
	public String url;
  /**
   * Set by openInputStream; getMimeType maps null to "".
   */
  private String mimeType = null;
  private String encoding = null;
  /**
   * Created by openConnection2 for http URLs while HttpCacheConnection.isEnabled() is true, then
   * read by openStream(URLConnection) in place of the plain connection.
   */
  private HttpCacheConnection session;

	public FileUtils(String url) {
		this.url = url;
	}

  /**
   * 返回文件的mimetype类型。
   * 如果文件是不验证后缀的情况，可以先调用openInputStream，再调用这个方法。
   * <blockquote><pre>
   * FileUtils file = new FileUtils(...);
   * InputStream inp = file.openInputStream();
   * String mime = file.getMimeType();
   * </pre></blockquote>
   *
   * @return String
   */
  public String getMimeType() {
  	return mimeType != null ? mimeType : "";
  }

  /**
   * 返回文件的编码方式。
   * 如果文件是不验证流的情况，可以先调用openInputStream，再调用该方法。
   *
   * @return String
   */
  public String getEncoding() {
  	return encoding!=null ? encoding :"";
  }

  /**
   * 从一个文件url打开输入流。
   * <p>因为包含URL的处理，处理逻辑比较复杂。
   * @return InputStream
   * @throws HgException
   */
  public InputStream openInputStream() throws HgException, FileNotFoundException {
    String protocol;
    try {
      if (isLocal()) {
      	// For local files, mimeType holds what FileUtil.fileExtension returns for the file name,
      	// not a content type taken from the file's data.
      	mimeType = FileUtil.fileExtension(new File(url).getName());
        return new FileInputStream(url);
      } else {
        // isLocal returned false, so a colon sits at index 2 or later and this substring is the
        // scheme, upper-cased so that "hgio:" and "HGIO:" both match.
        protocol = url.substring(0, url.indexOf(":")).toUpperCase();
        //文件路径格式：HGIO://...
        if (protocol.equals("HGIO")) {
        	url = url.substring(url.indexOf(":") + 1);
        	if (url.startsWith("//")) {
        		url = url.substring(2);
        	}
        	if (url.indexOf(SEPARATOR)>=0) { //有视图部分要排除
        		url = url.substring(0, url.indexOf(SEPARATOR));
        	}
        	if (url.length()>0) {
        		return openNestedInputStream(url);
        	} else {
        		throw new HgException("输入流url为空");
        	}
        } else if (protocol.equals("CLASS")) {
        	//CLASS://com.xxx.SomeClass/com/xxx/xxx.jpg
        	String className = url.substring(8, url.indexOf("/", 8));
        	String fileName = url.substring(url.indexOf("/", 8)+1);
        	InputStream ins = Class.forName(className).getResourceAsStream(fileName);
        	if (ins!=null) {
        		mimeType = FileUtil.fileExtension(url.substring(url.lastIndexOf("/")+1));
        		return ins;
        	} else {
        		throw new FileNotFoundException(url);
        	}
        } else if (protocol.equals("DATA")) {
        	// For "data:image/png;base64,AAAA", substring(5, idx) is "image/png" and is passed to
        	// fileExtension, and the text after the 8-char ";base64," marker is decoded. Without
        	// the marker the result is an empty stream, not an error.
        	int idx = url.indexOf(";base64,");
        	if (idx>0) {
        		mimeType = FileUtil.fileExtension(url.substring(5,idx));
        		return new ByteArrayInputStream(StringUtil.decodeBase64(url.substring(idx+8)));
        	} else {
        		return new ByteArrayInputStream(new byte[]{});
        	}
        } else { //其他URL
        	return openStream(openConnection2(url));
        }
      }
    } catch (FileNotFoundException ex) {
    	// A missing resource is rethrown unchanged so callers can tell it apart from other
    	// failures, which are wrapped in HgException.
    	throw ex;
    } catch (Exception ex) {
      throw new HgException(ex);
    }
  }
	/**
	 * 从一个文件URL打开输出流。
	 * <p>因为包含URL的处理，处理逻辑比较复杂。
	 * @throws HgException
	 * @return OutputStream
	 */
	public OutputStream openOutputStream() throws HgException {
		String protocol;
		try {
			if (isLocal()) {
				// Output follows the input routes except that HGIO keeps the part after "$$",
				// CLASS refuses to write, other URLs get setDoOutput(true), and no MIME type is
				// recorded.
				return new FileOutputStream(url);
			} else {
				protocol = url.substring(0, url.indexOf(":")).toUpperCase();
				//文件路径格式：HGIO://...
				if (protocol.equals("HGIO")) {
					url = url.substring(url.indexOf(":") + 1);
					if (url.startsWith("//")) {
						url = url.substring(2);
					}
					if (url.indexOf(SEPARATOR) >= 0) { //只取分隔符后的输出部分
						url = url.substring(url.indexOf(SEPARATOR)+SEPARATOR.length());
					}
					if (url.length() > 0) {
						return openNestedOutputStream(url);
					} else {
						throw new HgException("输出流url为空");
					}
				} else if (protocol.equals("CLASS")) {
					throw new HgException("jar内资源不允许写入");
				} else { //其他URL
					URLConnection conn = openConnection2(url);
					conn.setDoOutput(true);
					return conn.getOutputStream();
				}
			}
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}
  public InputStream openStream() throws HgException, FileNotFoundException {
    return openInputStream();
  }

  private InputStream openStream(URLConnection conn) throws IOException {
  	ListenerRegistry.fireEvent("读取:"+url);
    // HTTP responses are read through the cached session when openConnection2 built one, and
    // otherwise through HttpResponse. Either way, mimeType and encoding come from the response.
    // Other connection types return their raw stream and leave both fields unchanged.
    if (conn instanceof HttpURLConnection) {
    	if (session != null) {
    		HttpCacheConnection session2 = session;
    		InputStream inp = session2.openStream();
    		this.mimeType=session2.getMimeType();
    		this.encoding = session2.getCharset();
    		return inp;
    	} else {
    		HttpResponse res = new HttpResponse((HttpURLConnection) conn);
	      InputStream inp = res.getStream();
	      this.mimeType=res.getContentType();
	      this.encoding = res.getCharset();
	      return inp;
    	}
    } else { //其他jndi请求等
      return conn.getInputStream();
    }
  }

  /**
   * Letters, digits, URI marks and existing %-escapes are kept, a space becomes %20, and anything
   * else is UTF-8 percent-encoded one char at a time, so "é" gives %C3%A9.
   */
  private static String encodeUrl(String originalUrl) {
    // 将字符串转为字符数组
    char[] chars = originalUrl.toCharArray();
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < chars.length; i++) {
      if ( (chars[i] >= 'a' && chars[i] <= 'z') ||
          (chars[i] >= 'A' && chars[i] <= 'Z') ||
          (chars[i] >= '0' && chars[i] <= '9') ||
          "-_.!~*'();/?:@&=+$,#%".indexOf(chars[i]) >= 0) {
        buffer.append(chars[i]);
      } else if (chars[i] == ' ') {
        buffer.append("%20");
      } else {
        try {
          buffer.append(URLEncoder.encode(String.valueOf(
              chars[i]), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
          buffer.append(chars[i]);
        }
      }
    }
    return buffer.toString();
  }

  private URLConnection openConnection2(String url1) throws HgException {
    try {
			String pres = "";
			int idx = url1.indexOf("{");
			if (idx>=0 && url1.indexOf("}", idx)>0) {
				pres = url1.substring(idx+1, url1.indexOf("}", idx)).trim();
				url1 = url1.substring(0, idx) + url1.substring(url1.indexOf("}",idx)+1);
			}

      URL url = new URL(encodeUrl(url1));
      URLConnection conn = url.openConnection();
      if (pres.length()>0) {
	      String[] headers = pres.split(";");
	      for (int i=0; i<headers.length; i++) {
	      	// For http URLs a "loginUrl=..." entry opens that address without following redirects
	      	// and copies its Set-Cookie header into this request's Cookie header.
	      	if (url.getProtocol().toLowerCase().equals("http") && headers[i].substring(0, headers[i].indexOf("=")).equals("loginUrl")) { //loginUrl参数，从登录地址获取Cookie
	      		String cookies = "";
	      		HttpURLConnection myconn = (HttpURLConnection)new URL(headers[i].substring(headers[i].indexOf("=")+1)).openConnection();
	      		myconn.setInstanceFollowRedirects(false);
	      		conn.addRequestProperty("Cookie", myconn.getHeaderField("Set-Cookie"));
	      	} else {
	      		conn.addRequestProperty(headers[i].substring(0, headers[i].indexOf("=")), headers[i].substring(headers[i].indexOf("=")+1));
	      	}
	      }
      }
      // Only "http" gets GET, the fixed User-Agent and a cache session; https connections are
      // returned as opened.
      if (url.getProtocol().equals("http")) {
        HttpURLConnection http = (HttpURLConnection) conn;
        http.setRequestMethod("GET");
        http.setRequestProperty("User-Agent",
                                "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        if (HttpCacheConnection.isEnabled()) { //HTTP缓存连接
        	session = new HttpCacheConnection(http);
        }
      }
      return conn;
    } catch (Exception ex) {
      throw new HgException(ex);
    }
  }

  /**
   * Each leading "ZIP:" adds one ZipInputStream layer positioned at its first entry, so
   * "zip:zip:d:/a.zip" reads the first entry of the first entry of a.zip. The base is a local
   * file, a JNDI lookup (the name follows the 5-char "jndi:") that must yield an InputStream, or a
   * URL connection's stream.
   */
  private InputStream openNestedInputStream(String url1) throws HgException, FileNotFoundException {
    try {
    	int zipNums = 0 ;
    	while (url1.toUpperCase().startsWith("ZIP:")) {
    		zipNums++;
    		url1 = url1.substring(4);
    	}
    	InputStream inp;
    	if (isLocalPath(url1)) {
    		inp = new FileInputStream(url1);
    	} else {
    		Object connection;
    		if (url1.substring(0, url1.indexOf(":")).toUpperCase().equals("JNDI")) {
    			connection = JndiConnector.lookup2(url1.substring(5));
    		} else {
    			connection = openConnection2(url1).getInputStream();
    		}
    		if (connection instanceof InputStream) {
    			inp = (InputStream)connection;
    		} else {
    			throw new HgException("获取的对象不是输入流:"+connection.getClass().getName());
    		}
    	}
    	for (int i=0; i<zipNums; i++) {
    		inp = new ZipInputStream(inp);
    		((ZipInputStream)inp).getNextEntry();
    	}
    	return inp;
    } catch (FileNotFoundException ex) {
    	throw ex;
    } catch (Exception ex) {
      throw new HgException(ex);
    }
  }

  /**
   * Uses the same prefix rules as openNestedInputStream. Each ZIP: layer opens a ZipOutputStream
   * with one entry named "entry", so the caller writes the innermost entry's data and closes the
   * returned stream to finish every layer.
   */
  private OutputStream openNestedOutputStream(String url1) throws HgException {
  	try {
    	int zipNums = 0 ;
    	while (url1.toUpperCase().startsWith("ZIP:")) {
    		zipNums++;
    		url1 = url1.substring(4);
    	}
    	OutputStream inp;
    	if (isLocalPath(url1)) {
    		inp = new FileOutputStream(url1);
    	} else {
    		Object connection;
    		if (url1.substring(0, url1.indexOf(":")).toUpperCase().equals("JNDI")) {
    			connection = JndiConnector.lookup2(url1.substring(5));
    		} else {
    			connection = openConnection2(url1).getOutputStream();
    		}
    		if (connection instanceof OutputStream) {
    			inp = (OutputStream)connection;
    		} else {
    			throw new HgException("获取的对象不是输出流:"+connection.getClass().getName());
    		}
    	}
    	for (int i=0; i<zipNums; i++) {
    		inp = new ZipOutputStream(inp);
    		ZipEntry ent = new ZipEntry("entry");
    		((ZipOutputStream)inp).putNextEntry(ent);
    	}
    	return inp;
    } catch (Exception ex) {
      throw new HgException(ex);
    }
	}

  /**
   * 判断文件是否可以直接进行本地访问
   * <p>本地文件：d:\abc\def.jpg
   * <p>服务器内资源：jndi://...
   * <p>远程资源：这里无法确定，protocol:////
   * @return boolean
   */
	public boolean isLocal() {
    return isLocalPath(url);
  }

	/**
	 * 判断是否本地路径
	 * @return boolean
	 */
  public static boolean isLocalPath(String url) {
  	if (url.indexOf(":")>=2 && !url.startsWith("/")) {
  		return false;
  	} else {
  		return true;
  	}
  }

  /**
   * 如果要处理的路径以/或者\结尾，则不变化，否则增加/
   * @param path String
   * @return String
   */
  public static String withTrailingSlash(String path) {
  	// Backslashes are converted after the check, so "a\b\" becomes "a/b/", "a\b" also becomes
  	// "a/b/", and an empty path stays empty.
  	if (path.length()>0 && !path.endsWith("/") && !path.endsWith("\\")) {
  		path = path + "/";
  	}
  	return path.replace('\\', '/');
  }
  /**
   * 从URL中获取文件名
   * @return String
   */
  public String getFileName() {
  	if (isLocalPath(url)) {
  		return new File(url).getName();
  	} else {
  		try {
  			return URLEncoder.encode(url, "UTF-8");
  		} catch (UnsupportedEncodingException ex) {
  			return String.valueOf(System.currentTimeMillis()); //用时间戳代替
  		}
  	}
  }

}
