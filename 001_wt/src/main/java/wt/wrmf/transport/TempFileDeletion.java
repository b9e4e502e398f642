/*
 * Collects paths of temporary files and directories and deletes them from a background thread that
 * wakes at a configured interval in hours. The first call to getFileDeletion creates the shared
 * instance and starts that thread, and every add call feeds the thread's concurrent queue.
 * Directories are expanded into individual paths when they are added, so files created there
 * afterwards are not queued. Paths that fail to delete are put back for the next cycle.
 */
package wt.wrmf.transport;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

public class TempFileDeletion implements Serializable {

	   private static DeleteTempFileThread fileDeletionThread = new DeleteTempFileThread();
	   private static TempFileDeletion fileDeletion = null;
	   private static boolean VERBOSE = false;
	   protected static Logger logger = LogR.getLogger("wt.wrmf");
	   // Deletion interval in hours
	   private static int sleepTime;
	   
	   static {
		   
		   try {
			   
			   WTProperties serverProps = WTProperties.getServerProperties();
			   VERBOSE = serverProps.getProperty("wt.wrmf.verbose", false);
			   if (VERBOSE) {
				   logger.setLevel(Level.ALL);
			   }
			   // The interval comes from server properties and defaults to 24 hours.
			   sleepTime = serverProps.getProperty("wt.wrmf.transport.TempFileDeletionInterval", 24);
			   // Intervals below 2 hours fall back to 2
			   sleepTime = sleepTime > 1 ? sleepTime : 2;
			   logger.debug("wt.wrmf.transport.TempFileDeletionInterval = "+sleepTime);
		   } catch (Throwable t) {
			   logger.error(t);
			   // Rethrowing leaves the class unusable, so any later use of it fails with
			   // NoClassDefFoundError.
			   throw new ExceptionInInitializerError(t);
		   }
	   }

	   /**
	    * Creates the instance and starts the thread on the first call only; later calls return the
	    * same instance.
	    */
	   public static TempFileDeletion getFileDeletion(  ) {
	      if ( fileDeletion == null ) {
	         fileDeletion = new TempFileDeletion(  );
	         startNewThread(  );
	      }

	      return fileDeletion;
	   }

	   public void addFileForDeletion( String file ) {
		   logger.debug("Adding file "+file +" to TempFileDeletion thread.");
		  fileDeletionThread.addFileForDeletion(file);
	   }

	   /**
	    * With this form, subdirectories themselves are never queued, only the files inside them.
	    */
	   public void addDirectoryForDeletion( String dir, boolean topLevelOnly ) {
	      this.fileDeletionThread.addDirectoryForDeletion( dir, topLevelOnly,false);
	   }

	   public void addDirectoryForDeletion( String dir, boolean topLevelOnly, boolean deleteDir) {
	      this.fileDeletionThread.addDirectoryForDeletion( dir, topLevelOnly,deleteDir);
	   }
	   
	   private TempFileDeletion(  ) {
	   }

	   private static void startNewThread(  ) {
	      fileDeletionThread.start(  );
	   }

	   private static class DeleteTempFileThread extends Thread {
	       private Queue<String> tempFiles = new ConcurrentLinkedQueue<String>();

	      /**
	       * Synchronizing makes the contains check and the add one step for concurrent callers, so
	       * a path already waiting is not queued twice.
	       */
	      public synchronized void addFileForDeletion( String file ) {
	         if ( !tempFiles.contains( file ) ) {
	            tempFiles.add( file );
	         }
	      }

	      /**
	       * Returns without queuing anything when listFiles gives null, for example when the path
	       * does not exist or is not a directory. The directory passed in is never queued itself.
	       */
	      public void addDirectoryForDeletion( String dir, boolean topLevelOnly, boolean deleteDir) {
	         File theDir = new File( dir );

	         File[] files = theDir.listFiles(  );

	         if ( files == null ) {
	            return;
	         }

	         File file;

	         for ( int i = 0; i < files.length; i++ ) {
	            file = files[i];

	            if ( file.exists(  ) ) {
	               if ( file.isDirectory(  ) ) {
	                  // Subdirectories are walked only when topLevelOnly is false; otherwise they
	                  // are skipped entirely.
	                  if ( !topLevelOnly ) {
	                     // Recursing before queuing the subdirectory puts its contents ahead of
	                     // it: for a/b/x.txt with deleteDir set, x.txt is queued before b, so b is
	                     // already empty when delete reaches it.
	                     addDirectoryForDeletion( file.getAbsolutePath(  ),topLevelOnly,deleteDir );
                         if(deleteDir)
                         {
                             addFileForDeletion(file.getAbsolutePath());                          
                         }
	                  }
	               } else {
	                  addFileForDeletion( file.getAbsolutePath(  ) );
	               }
	            }
	         }
	      }

	      public void run(  ) {
	         File deleteFile;
	         while(true){
	             try {
                    // Converts hours to milliseconds: 24 hours gives 86,400,000 ms.
                    Thread.sleep(sleepTime* 60 * 60 * 1000);
                    logger.debug("Deleting ["+tempFiles.size()+"] temp files in DeleteTempFileThread..");
                    String filePath = null;
                    Set<String> nonDeleted = new HashSet<String>();
                    
                    // Polling until the queue is empty also picks up paths added while this drain
                    // is running.
                    while((filePath=tempFiles.poll())!=null){
                    	logger.debug("Deleting "+filePath+" in DeleteTempFileThread.");
                        deleteFile = new File(filePath);
                        // Paths that no longer exist are simply dropped.
                        if(deleteFile.exists() ){
                        	if(!deleteFile.delete()){
                        		System.err.println("Can not delete "+filePath);
                        		nonDeleted.add(filePath);
                        	}
                        }
                    }
                    // Files that could not be deleted are retried in the next cycle
                    if(!nonDeleted.isEmpty())
                        tempFiles.addAll(nonDeleted);
	            } catch (InterruptedException e) {
	                // The interrupt is only printed, and the loop goes on, so the thread never
	                // exits.
	                e.printStackTrace();
	            }
	         

	      }
	      }
	   }
	}
