package com.hg.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Checks for optional libraries and calls into them by reflection.
 * <p>A library is named either by a short name ("poi", "itext", "zxing", ...), which stands for
 * one class of that library, or by a full class name. Lookups go through a class loader that
 * starts with this class's loader as parent and takes the jars given to addUrl or loadLibrary.
 */
public class Reflect {

   /**
    * Folder of the jar (or class folder) this class was loaded from, ending in "/", e.g.
    * "file:/app/WEB-INF/lib/". Optional files such as xdoc.ttf are looked up there. "" when the
    * location is unknown.
    */
   public static String baseUrl = findBaseUrl();

   /** Short library names and the class that tells whether the library is present. */
   private static final String[][] LIBRARIES = {
      {"nimrod", "com.nilo.plaf.nimrod.NimRODLookAndFeel"},
      {"zxing", "com.google.zxing.MultiFormatWriter"},
      {"poi", "org.apache.poi.hssf.usermodel.HSSFWorkbook"},
      {"itext", "com.lowagie.text.Document"},
      {"filters", "com.jhlabs.image.ContrastFilter"},
      {"PDFRenderer", "com.sun.pdfview.PDFFile"},
      {"fgio", "org.freehep.graphicsio.pdf.PDFGraphics2D"},
      {"bsh", "bsh.Interpreter"},
      {"rsyntax", "org.fife.ui.rsyntaxtextarea.RSyntaxTextArea"},
      {"mail", "javax.mail.Session"},
      {"xfont", "com.hg.xfont.XFont"}
   };

   /**
    * The loader starts with no URLs and asks its parent first. A jar added later cannot replace a
    * class the parent already sees.
    */
   private static LibraryClassLoader loader = new LibraryClassLoader(Reflect.class.getClassLoader());

   /**
    * Loads the class of a library (short name) or the class of that name. A class that is missing
    * or cannot be linked gives an HgException.
    */
   public static Class loadClass(String name) throws HgException
   {
      String className = name;
      // There is no break, so a later entry with the same short name would win. A name not in the
      // table is used as a class name as given.
      for (int i = 0; i < LIBRARIES.length; i++)
         if (LIBRARIES[i][0].equals(name))
            className = LIBRARIES[i][1];

      try {
         // initialize is false, so a presence check does not run the library's static
         // initializers. Throwable is caught because a missing dependency shows up as a
         // LinkageError, not an Exception.
         return Class.forName(className, false, loader);
      } catch (Throwable e)
      {
         throw new HgException("找不到程序库:" + name, e);
      }
   }

   public static void requireLibrary(String name) throws HgException
   {
      loadClass(name);
   }

   public static boolean hasLibrary(String name)
   {
      try {
         loadClass(name);
         return true;
      } catch (HgException e)
      {
         return false;
      }
   }

   public static boolean isLibraryAvailable(String name)
   {
      return hasLibrary(name);
   }

   public static boolean isAvailable(String name)
   {
      return hasLibrary(name);
   }

   public static boolean hasClass(String name)
   {
      return hasLibrary(name);
   }

   public static boolean isClassPresent(String name)
   {
      return hasLibrary(name);
   }

   /**
    * Adds a jar (or class folder) URL to the loader used by the lookups here.
    */
   public static void addUrl(URL url)
   {
      loader.addURL(url);
   }

   /**
    * Adds a local jar or zip file to the loader used by the lookups here; a file that is not one
    * gives an HgException.
    */
   public static void loadLibrary(String path) throws HgException
   {
      try {
         // Opening the file as a zip rejects anything that is not a readable archive before it
         // reaches the loader. It is closed at once so no file handle stays open.
         new java.util.zip.ZipFile(path).close();
         addUrl(new File(path).toURI().toURL());
      } catch (Exception e)
      {
         throw new HgException("程序库" + path + "不是jar或zip文件", e);
      }
   }

   public static void reportFailure(String name)
   {
      Log.warn("程序库" + name + "加载失败");
   }

   /**
    * Calls a public static method of the named class (or library).
    */
   public static Object invoke(String className, String method, Class[] types, Object[] args) throws Exception
   {
      return call(loadClass(className), null, method, types, args);
   }

   /**
    * Calls a public method on target. Note the order: arguments before their types.
    */
   public static Object invoke(Object target, String method, Object[] args, Class[] types) throws Exception
   {
      return call(target.getClass(), target, method, types, args);
   }

   private static Object call(Class c, Object target, String method, Class[] types, Object[] args) throws Exception
   {
      // A null target means a static method. getMethod finds public methods only, and types must
      // equal the declared parameter types; it does not widen or box them.
      return c.getMethod(method, types).invoke(target, args);
   }

   /**
    * Class name of obj without its package, e.g. "PdfGraphics2D"; a nested class keeps its
    * "Outer$" part.
    */
   public static String simpleName(Object obj)
   {
      String name = obj.getClass().getName();
      // For a class in the default package lastIndexOf gives -1, so the whole name is kept.
      return name.substring(name.lastIndexOf('.') + 1);
   }

   public static String className(Object obj)
   {
      return simpleName(obj);
   }

   public static String getName(Object obj)
   {
      return simpleName(obj);
   }

   public static String getRendererName(Object obj)
   {
      return simpleName(obj);
   }

   private static String findBaseUrl()
   {
      try {
         String location = Reflect.class.getProtectionDomain().getCodeSource().getLocation().toString();
         // For example "file:/app/WEB-INF/lib/xdoc.jar" gives "file:/app/WEB-INF/lib/", and a
         // class folder URL ending in "/" is kept whole. A null code source fails here and gives
         // "".
         return location.substring(0, location.lastIndexOf('/') + 1);
      } catch (Exception e)
      {
         return "";
      }
   }

   /** URLClassLoader whose addURL may be called from Reflect. */
   private static class LibraryClassLoader extends URLClassLoader
   {
      LibraryClassLoader(ClassLoader parent)
      {
         super(new URL[0], parent);
      }

      /**
       * URLClassLoader.addURL is protected in java.net. This override makes it callable from this
       * package.
       */
      protected void addURL(URL url)
      {
         super.addURL(url);
      }
   }

}
