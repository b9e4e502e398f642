package wt.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * Use this class to persist simple objects (deeply) to the filesystem.
 */
public class ObjectFileSerializer
{

   protected ObjectFileSerializer()
   {
   }
   
   /**
    * <PRE>
    * Writes a single object, with no locale suffix and the object class as extension.
    * 
    * </PRE>
    * @param obj not null
    * @param name not null
    * @param path not null
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static void write( Object obj, String name, String path ) throws FileNotFoundException, IOException
   {
      write( obj, name, path, null );
   }
   
   /**
    * <PRE>
    * Writes a single object, using the object class as extension.
    * </PRE>
    * @param obj not null
    * @param name not null (non-empty)
    * @param path not null (non-empty)
    * @param locale  (null means no locale suffix)
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static void write( Object obj, String name, String path, Locale locale ) throws FileNotFoundException, IOException
   {
      // The extension is the text after the last '.' in the class name, followed by ".ser".
      // fileName then adds a second '.' in front of it.
      write( obj, name, path, locale, WTStringUtilities.tail(obj.getClass().getName(),'.') + ".ser" );
   }
   

   private static String fileName( String name, String path, Locale locale, String extension )
   {
      // A locale whose text form is empty adds no suffix, the same as a null locale.
      String localeStr = ( (locale==null) || LocaleUtilities.toString(locale).isEmpty() )? "" : ( "_" + LocaleUtilities.toString(locale) );
      // Dots in the name become directory levels. For example, name "a.b", path "/p", locale null
      // and extension "x" give "/p/a/b.x".
      return path + File.separatorChar + name.replace('.',File.separatorChar) + localeStr + '.' + extension;
   }
   
   private static ObjectOutputStream open( String filename ) throws IOException
   {
      ObjectOutputStream oos = null;
      File file = new File( filename );
      File dir = new File(file.getParent());
      if ( ! dir.exists() )
      {
         // A directory that cannot be created is only reported. Opening the stream afterwards then
         // fails with FileNotFoundException.
         if (! dir.mkdirs() ) {
        	 UserMessage.send( "Unable to create dir: " + dir );
         }
      }
      // Any existing file is overwritten, not appended to.
      oos = new WTObjectOutputStream( new BufferedOutputStream(new FileOutputStream( filename, false )) );
      return oos;
   }
   
   
   /**
    * <PRE>
    * Writer.
    * </PRE>
    * @param object not null
    * @param name not null (non-empty)
    * @param path not null (non-empty)
    * @param locale  (null means no locale suffix)
    * @param extension not null (non-empty)
    * @throws FileNotFoundException
    * @throws IOException
    */
   public static void write(Object object, String name, String path, Locale locale, String extension) throws FileNotFoundException, IOException {
		// The stream is closed even when writeObject throws, which flushes the buffered bytes on
		// success.
		try (ObjectOutputStream oos = open(fileName(name,path,locale,extension))) {
			oos.writeObject( object );
		}
	}
}
