/*
 * Wraps an HttpURLConnection with a disk cache under a root directory, using one directory per
 * host, port and URL path. Each directory holds the cached bodies and an id file of six-line
 * records: query, cache file name, expiry millis, ETag, Last-Modified, and mime type with charset.
 * The constructor finds the record for the URL's query and either marks the entry fresh or adds
 * conditional request headers. openStream then serves the cached file, reuses it on a 304 reply,
 * or downloads the body and writes or rewrites the record. Fields hold per-request state, while
 * the cache root is static and shared by all instances.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class HttpCacheConnection
{
private static boolean enabled=false;

public static boolean isEnabled()
{
    return enabled;
}

public static void setEnabled(boolean on)
{
    enabled=on;
}

/**
 * The default root lies under the system temp path. setCacheRoot changes it for every later
 * lookup, because cachePath reads this field on each call.
 */
private static String cacheRoot=SysMgr.getTmpPath()+"http/";

public static void setCacheRoot(String path)
{
    cacheRoot=path;
}

public static String getCacheRoot()
{
    return cacheRoot;
}

private File cacheFile;

private boolean fresh;

private HttpURLConnection connection;

private String mimeType=null;

private String charset=null;

public HttpCacheConnection(HttpURLConnection connection)
{
    this.connection=connection;
    URL url=connection.getURL();
    String path=cachePath(url);
    String query=url.getQuery();
    File dir=(path==null)?null:new File(path);
    if((dir!=null)&&dir.exists())
    {
        // An empty or absent query is stored under the key ?, so the first line of every record is
        // non-empty.
        if((query==null)||(query.length()==0))
        {
            query="?";
        }
        // Any failure, such as a missing id file or a non-numeric expiry line, is swallowed and
        // leaves the fields as they were set up to that point.
        try
        {
            File idFile=new File(path+"/id");
            BufferedReader reader=new BufferedReader(new FileReader(idFile));
            String t;
            while((t=reader.readLine())!=null)
            {
                // For a non-matching record, the five remaining lines are skipped so that the next
                // read lands on the following record's query line.
                if(!t.equals(query))
                {
                    reader.readLine();
                    reader.readLine();
                    reader.readLine();
                    reader.readLine();
                    reader.readLine();
                }
                else
                {
                    cacheFile=new File(path+"/"+reader.readLine());
                    long l=new Date().getTime();
                    // Expiry is in epoch milliseconds. A stored 0 never counts as fresh, so such
                    // entries are always revalidated with the server.
                    if(l<Long.parseLong(reader.readLine()))
                    {
                        fresh=true;
                        reader.readLine();
                        reader.readLine();
                    }
                    else
                    {
                        t=reader.readLine();
                        // Conditional headers are added only when an ETag was stored; a 304 answer
                        // then lets openStream reuse the existing file.
                        if((t!=null)&&(t.length()>0))
                        {
                            connection.addRequestProperty("If-None-Match",t);
                            connection.addRequestProperty("If-Modified-Since",reader.readLine());
                        }
                    }
                    // The last record line holds the mime type and charset joined by a comma; with
                    // no comma, only the mime type is set.
                    String[] ss=reader.readLine().split(",");
                    this.mimeType=ss[0];
                    if(ss.length>1)
                        this.charset=ss[1];
                    break;
                }
            }
            reader.close();
        }
        catch(Exception e)
        {
        }
    }
}

private static String cachePath(URL url)
{
    // For example, host h, port 8080 and path /js/a.js give root + h_8080/js/a.js. A URL with no
    // explicit port reports -1 and adds no suffix.
    String path=cacheRoot+url.getHost()+((url.getPort()==-1)?"":("_"+url.getPort()))+url.getPath();
    try
    {
        // When the root ends in a separator, root + _ has the root directory itself as its parent.
        // Both paths are canonicalized so that .. segments are resolved before the comparison.
        File base=new File(cacheRoot+"_").getCanonicalFile().getParentFile();
        File target=new File(path).getCanonicalFile();
        // The target must start with the root plus a separator. Paths that resolve outside the
        // root, or into a sibling such as root2, return null, which turns off caching for that
        // URL.
        if((base==null)||!target.getPath().startsWith(base.getPath().endsWith(File.separator)?base.getPath():(base.getPath()+File.separator)))
        {
            return null;
        }
    }
    catch(IOException e)
    {
        return null;
    }
    return path;
}

public boolean isFresh()
{
    return fresh;
}

public InputStream openStream() throws IOException
{
    if(fresh)
    {
        return new FileInputStream(cacheFile);
    }
    HttpResponse response=new HttpResponse(connection);
    InputStream stream=response.getStream();
    // A 304 Not Modified reply is honoured only when a cached file exists for this query. In that
    // case the network stream is closed and the file is served instead.
    if((cacheFile!=null)&&(connection.getResponseCode()==304))
    {
        stream.close();
        return new FileInputStream(cacheFile);
    }
    this.mimeType=response.getContentType();
    this.charset=response.getCharset();
    String etag=connection.getHeaderField("Etag");
    String lastModified=connection.getHeaderField("Last-Modified");
    String cacheControl=connection.getHeaderField("Cache-Control");
    long expDate=0;
    // HttpURLConnection.getExpiration returns the Expires header, or 0 if it is absent. A max-age
    // reply without Expires therefore stores 0 and is cached only if it carries an ETag.
    if((cacheControl!=null)&&cacheControl.startsWith("max-age"))
    {
        expDate=connection.getExpiration();
    }
    URL url=connection.getURL();
    String path=cachePath(url);
    // A response is cached only when its path stayed inside the root and it has either a non-empty
    // ETag or an expiry in the future. Otherwise the network stream is returned as is.
    if((path!=null)&&(((etag!=null)&&(etag.length()>0))||(new Date().getTime()<expDate)))
    {
        String query=url.getQuery();
        if((query==null)||(query.length()==0))
            query="?";
        // With no record for this query yet, the code creates the directory, picks a unique file
        // name and appends a new six-line record to the id file.
        if(cacheFile==null)
        {
            new File(path).mkdirs();
            cacheFile=new File(path+"/"+StringUtil.uniqueId());
            PrintWriter idWriter=new PrintWriter(new FileWriter(path+"/id",true));
            idWriter.println(query);
            idWriter.println(cacheFile.getName());
            idWriter.println(expDate);
            idWriter.println(etag!=null?etag:"");
            idWriter.println(lastModified!=null?lastModified:"");
            idWriter.println(mimeType+","+charset);
            idWriter.close();
        }
        else
        {
            // A record already exists, so the whole id file is rewritten. Other records are copied
            // unchanged, and the matching record's five lines are replaced while its file name is
            // kept.
            ArrayList list=new ArrayList();
            try
            {
                File f=new File(path+"/id");
                BufferedReader reader=new BufferedReader(new FileReader(f));
                String t;
                while((t=reader.readLine())!=null)
                {
                    list.add(t);
                    if(!t.equals(query))
                    {
                        list.add(reader.readLine());
                        list.add(reader.readLine());
                        list.add(reader.readLine());
                        list.add(reader.readLine());
                        list.add(reader.readLine());
                    }
                    else
                    {
                        list.add(cacheFile.getName());
                        list.add(String.valueOf(expDate));
                        list.add(etag!=null?etag:"");
                        list.add(lastModified!=null?lastModified:"");
                        list.add(mimeType+","+charset);
                        reader.readLine();
                        reader.readLine();
                        reader.readLine();
                        reader.readLine();
                        reader.readLine();
                    }
                }
                reader.close();
                PrintWriter idWriter=new PrintWriter(new FileWriter(f));
                for(int i=0;i<list.size();i++)
                {
                    idWriter.println(list.get(i));
                }
                idWriter.close();
            }
            catch(Exception e)
            {
            }
        }
        // The body is written to the cache file first and then reopened, so the caller reads from
        // disk. A failure while copying propagates as an IOException.
        FileOutputStream fos=new FileOutputStream(cacheFile);
        StreamUtils.copy(stream,fos);
        fos.close();
        stream.close();
        stream=new FileInputStream(cacheFile);
    }
    return stream;
}

public String getMimeType()
{
    return mimeType==null?"":mimeType;
}

public String getCharset()
{
    return charset==null?"":charset;
}
}
