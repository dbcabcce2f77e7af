/*
 * Provides static helpers for copying, streaming, reading and deleting files, for working with
 * path names, and for opening a URL in a browser. pipeClosing is the shared copy loop behind pipe,
 * copyPath, saveStreamToFile and writeFileTo. It always closes the input stream, and closes the
 * output only when asked. Most I/O helpers wrap failures in HgException. copyTree and
 * deleteRecursive walk directories recursively, while deleteOldFiles looks only at files directly
 * inside one folder.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.channels.FileChannel;

public class FileUtil {
   
    /**
     * Bytes read per call in pipeClosing.
     */
    private static int bufferSize = 4096;
    
    
    public static void copyFile(String fromFile, String toFile) throws HgException
    {
        try {
           FileInputStream in = new FileInputStream(fromFile);
           FileOutputStream out = new FileOutputStream(toFile);
           FileChannel inC = in.getChannel();
           FileChannel outC = out.getChannel();
           // Copies the whole source, from position 0 up to its size at the time of the call, in
           // one transfer.
           inC.transferTo(0, inC.size(), outC);
           inC.close();
           outC.close();
           in.close();
           out.close();
           
           
        } catch (Exception e)
        {
         
           throw new HgException("复制文件错误", e);   
          
        }
         
    }
    
    public static void copyPath(String srcPath, String destPath) throws HgException
    {
       try
       {
          // Only FileNotFoundException is converted here; pipe then closes both streams.
          InputStream is = new FileUtils(srcPath).openInputStream();
          OutputStream os = new FileUtils(destPath).openOutputStream(); 
          pipe(is, os);
          
       } catch (FileNotFoundException e)
       {
          throw new HgException(e);
          
       }   
        
        
    }
   
   
    public static void pipe(InputStream in, OutputStream out) throws HgException
    {
       pipeClosing(in, out, true);
    }
    
    
    public static void pipeClosing(InputStream in, OutputStream out, boolean isClose) throws HgException
    {
        try {
            byte[] buffer = new byte[bufferSize];
            
            while (true) {
                int count = in.read(buffer );
                // read returns -1 at end of stream; a count of 0 is also treated as the end.
                if (count <= 0) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (Exception ec)
        {
            throw new HgException (ec);
        }
        finally {
            if (isClose) {
               try {
                  out.close();
               } catch(Exception ec) {}
            }
            
            try {
               in.close();
            } catch (Exception ec) {}
         
            
        }
    }
     
    public static void saveStreamToFile(InputStream in, String fileName) throws HgException
    {
       FileOutputStream os = null;
       try {
          os = new FileOutputStream(fileName);
          // pipe closes both in and os when it finishes.
          FileUtil.pipe(in, os);
       }
       catch (Exception e)
       {
          throw new HgException(e);
       }   
      finally
      {
         if (os != null)
           try {
              os.close();   
           } catch (IOException ee) {}
      }      
        
    }
    
    
    /**
     * Joins lines with "\n" and adds no trailing newline, decoding with the platform default
     * charset; "a\r\nb\n" comes back as "a\nb". The stream is closed only on success.
     */
    public static String readAll(InputStream in) throws HgException
    {
        
       try {
         BufferedReader br = new BufferedReader(new InputStreamReader(in));
         String line;
         StringBuffer sb = new StringBuffer();
         
         while ((line = br.readLine()) != null) 
         {   
           if (sb.length() > 0) sb.append("\n");
           sb.append(line);
         }
         
         in.close();
         return sb.toString();
         
       } catch (Exception ec)
       {
          throw new HgException( ec);
       }
       
    }
    
   public static void writeFileTo(OutputStream os, String fileName) throws HgException 
   {
      try {
         pipe( new FileInputStream(fileName) ,  os);
      } 
      catch (Exception hge)
      {
         throw new HgException(hge);
      }
   }
    
   /**
    * Children are deleted first because File.delete cannot remove a non-empty directory; delete
    * results are not checked.
    */
   public static void deleteRecursive(String path)
   {
      File f = new File(path);
      if (f.exists())
      {
         if (f.isDirectory())
         {
            File[] files = f.listFiles();
            for (int i=0; i < files.length; i++)
            {
               deleteRecursive(files[i].getPath());
            }
         }
         
         f.delete();
      }   
   }
    
   /**
    * Lowercases the text after the last dot and maps html to htm. "Index.HTML" gives "htm", while
    * a path with no dot, such as "README", comes back whole as "readme".
    */
   public static String fileExtension(String path)
   {
      int p = path.lastIndexOf(".");
      String ext = p >= 0 ? path.substring(p + 1) : path;  
      ext = ext.toLowerCase();
      
      if (ext.equals("html")) ext = "htm"; 
      
      return ext;
   }
   
   
   /**
    * Collects characters from the end back to the last / or \. "C:\dir/file.txt" gives "file.txt",
    * and a path ending in a separator gives "".
    */
   public static String baseName(String path)
   {
      String rs = "";
      
      for (int p = path.length() - 1; p >= 0; p--)
      {  
         char c = path.charAt(p);
         if ((c == '\\') || (c == '/')) break;
         rs = c + rs;
      }
      
      return rs;
   }
   
   /**
    * Reaches java.awt.Desktop through reflection so the call is made without naming the class at
    * compile time. Any Throwable, such as a missing class or an unsupported browse action,
    * switches to a Windows "cmd /c start" command. A failure there is ignored.
    */
   public static void openInBrowser(String url)
   {
      try {
         URI uri = new URI(url);

         Class desktopClass = Class.forName("java.awt.Desktop");
         Method m = desktopClass.getDeclaredMethod("getDesktop"); //对应获得Desktop类的getDesktop方法
         Object obj = m.invoke(null);
         
         m = obj.getClass().getMethod("browse", new Class[]{URI.class});
         m.invoke(obj, uri);

      } catch (Throwable e)
      {
         try {
            Runtime r = Runtime.getRuntime();
            r.exec("cmd /c start " + url);
         } catch (Exception e2) {}
      } 
      
   }
  
   /**
    * time is an age in milliseconds. With time 86400000 and ext "log", files ending ".log" that
    * are unchanged for at least a day are deleted. The suffix match is case-sensitive, and
    * subfolders are not searched.
    */
   public static void deleteOldFiles(String path, String ext, long time)
   {
      File folder = new File(path);
      if (!folder.isDirectory()) return;
      
      File[] files = folder.listFiles();
      for (int i=0; i < files.length; i++)
      {
         if (files[i].isFile())
         {
            
            if ((System.currentTimeMillis() - files[i].lastModified() >= time) && (files[i].getName().endsWith("." + ext)))
               files[i].delete();
         }
      }
 
   }


   /**
    * Copies fromFile into toPath under its own name. For example, a directory a/b holding c.txt,
    * copied to out, becomes out/b/c.txt. Subdirectories recurse with the new directory as target,
    * so nesting is kept, and a nonexistent source copies nothing.
    */
   public static void copyTree(String fromFile, String toPath) throws Exception
   {
      File f = new File(fromFile);
      
      if (f.isFile()) {
         copyFile(f.getPath(), toPath + "/" + f.getName()); 
      }
      else if (f.isDirectory())
      {
         String path = toPath + "/" + f.getName();
         File f2 = new File(path);
         if (!f2.exists()) f2.mkdirs();
         
         File[] files = f.listFiles();
         
         for (int i=0; i < files.length; i++)
         {   
            
            if (files[i].isFile())
            {
               copyFile(files[i].getPath(), path + "/" + files[i].getName());
            }
            else if (files[i].isDirectory())
            {
               copyTree(fromFile + "/" + files[i].getName(), path);
            }
         }   
      }
        
   }
}
