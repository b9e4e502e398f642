/*
 * Writes content streams into backed-up vault files, counts the bytes copied and records whether a
 * failure came from reading the source or from writing the target. storeStream opens an
 * FvBackupedFileOutputStream and copies into it. It uses a bounded loop when the expected size is
 * positive and an open-ended loop otherwise, then flushes and closes the output. The readException
 * and writeException flags are instance state set by the copy loops and storeStream, and callers
 * read them through the two getters. Only one path sets a flag back to false, so an instance keeps
 * a set flag across later calls.
 */
package wt.objectstorage.fv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

import wt.fv.FvFileCanNotBeStored;
import wt.fv.FvProperties;
import wt.fv.uploadtocache.BackupedFile;
import wt.log4j.LogR;
import wt.objectstorage.ContentFile;
import wt.objectstorage.ContentFileWriter;
import wt.objectstorage.exception.ObjectStorageException;

public class FvFileWriter implements ContentFileWriter{
	private static final Logger logger = LogR.getLogger(FvFileWriter.class.getName());
	/**
	 * Size of the copy buffer in both loops; in the known-length loop it is also the largest
	 * amount asked for in one read.
	 */
	private final int buffSize = FvProperties.READ_BUFFER_SIZE;
	private static final String RESOURCE = "wt.fv.fvResource";
	
	
	/**
	 * Set when the target cannot be opened, written or closed at a location whose folder exists.
	 */
	private boolean writeException = false;
	/**
	 * Set only when the source stream throws while being read.
	 */
	private boolean readException = false;
	

	@Override
	public boolean isReadException() throws ObjectStorageException {
		return readException;
	}

	@Override
	public boolean isWriteException() throws ObjectStorageException {
		return writeException;
	}

	/**
	 * Returns the number of bytes stored and adds the same amount to progressiCounter[0], so the
	 * caller can watch progress through that shared array. doAppanding is passed to the output
	 * stream as its append flag.
	 */
	@Override
	public long storeStream(InputStream aStream, BackupedFile theBackup, long expectedSize, long[] progressiCounter, int numberOfRetries, boolean doAppanding) throws ObjectStorageException {
		if (logger.isDebugEnabled()) logger.debug("mount path for store is " + theBackup.getAbsolutePath());
		
		FvBackupedFileOutputStream out = null;
		
		try {
			out = new FvBackupedFileOutputStream(theBackup, doAppanding);
		}catch (IOException ioe) {
			if (logger.isDebugEnabled()) logger.debug("storeStream(): Cannot open file for write" + theBackup.getAbsolutePath());
			
			if(theBackup != null && theBackup.getFirstContentFile().getParentFile().exists()) {
				FvProperties.getInfoLogger().error("storeStream():: Cannot open file for write " + theBackup.getAbsolutePath() + ". Reporting write exception.");
				// if the directory exists, only then report write exception. Otherwise report Obs server not accessible
				writeException = true;
			}
			throw new FvFileCanNotBeStored(ioe,RESOURCE,"17", null);				
		}

		long size = 0;
		boolean exceptionOccured = false;
		Date start = null;
		if (logger.isDebugEnabled()) {
			start = new Date();
			logger.debug("Upload Started  at " + start);
		}
		try{
			// A null stream stores nothing and returns 0. An expectedSize of 0 or less selects the
			// loop that stops at end of stream. For example, expectedSize 10000 with a 4096 buffer
			// asks for 4096, 4096 and then 1808 bytes.
			if (aStream == null)
				size = 0;
			else if(expectedSize > 0)
				size = storeKnownLengthStream(expectedSize, aStream,out,progressiCounter);
			else
				size = storeUnKnownLengthStream(aStream,out,progressiCounter);
		}catch(FvFileCanNotBeStored storageException) {
			// A write failure is cleared again when the target's parent folder no longer exists,
			// so the flag reports only failures at a reachable location.
			if(writeException && theBackup != null && !theBackup.getFirstContentFile().getParentFile().exists()) {
				// If backup folder is not accessible, probably obs server is not accessible. So avoid marking the folder as readonly.
				FvProperties.getInfoLogger().info("storeStream(): The folder for " + theBackup.getAbsolutePath()+ " is not accessible. Avoid marking folder as read-only" );
				writeException = false;
			}
			exceptionOccured = true;
			throw storageException;
		} catch (Exception e) {
			exceptionOccured = true;
			throw new FvFileCanNotBeStored(e);
		}finally {
			try {
				out.flush();
				out.close();
				logger.debug("exceptionOccured = "+exceptionOccured+"; numberOfRetries = "+numberOfRetries);
				// The partial file is removed only after a failed copy with no retries left; while
				// retries remain it is kept.
				if(exceptionOccured && numberOfRetries <= 0) {					
					logger.debug("deleting whatever file was stored as exception occured");					              							
						theBackup.delete();
				}
			}catch(IOException e) {
				// A close failure after a successful copy counts as a write failure and replaces
				// the result. After a failed copy it is ignored so that the original exception
				// propagates.
				if(!exceptionOccured) {
					FvProperties.getInfoLogger().info("storeStream(): Error when closing output file. Reporting writeException." + theBackup.getAbsolutePath(), e);
					writeException = true;
					throw new FvFileCanNotBeStored(e,RESOURCE,"17", null);
				}
			}
			
		}
		Date end = null;
		
		if (logger.isDebugEnabled()) {
			end = new Date();
			// The speed is computed in float. For example, 2048000 bytes in 1000 ms gives 2000
			// KB/sec, and a zero duration yields Infinity rather than an exception.
			long took = end.getTime()-start.getTime();
			logger.debug("Store Finished at " + end);
			logger.debug("Store time was    " + took + " milliseconds");
			logger.debug("Store speed was   " + (float)(1000*((float)size/took))/1024 + " KB/sec");
		}

		return size;
	}
	
	/**
	 * Copies buffer-sized chunks until read returns 0 or less, then returns the total. Read
	 * failures set readException and raise key "65"; write failures set writeException and raise
	 * key "17".
	 */
	private long storeUnKnownLengthStream(InputStream aStream, OutputStream out, long[] progressiCounter) throws ObjectStorageException {
		long total = 0;
		byte[] buffer = new byte[buffSize];
		int read = 0;
		
		while(true) {
			try {
				read = aStream.read(buffer,0,buffer.length);
			}catch (IOException e) {
				if (logger.isDebugEnabled()) logger.debug("read exception from input stream", e);
				readException = true;
				throw new FvFileCanNotBeStored(e,RESOURCE, "65",null);
			}
			
			if(read <= 0)  {
				break;
			}
			
			try {
				out.write(buffer,0,read);
			}catch (IOException io) {
				writeException = true;
				FvProperties.getInfoLogger().info("storeUnKnownLengthStream(): Write exception when storing stream. Disk may be full. Reporting writeException.", io);
				throw new FvFileCanNotBeStored(io,RESOURCE,"17",null);
			}
			total += read;
			// The array must have at least one element. The count adds to whatever the caller
			// already put there.
			progressiCounter[0] += read;
		}
		
		return total;
	}
	/**
	 * Never asks for more than the remaining bytes, so any bytes in the stream beyond length are
	 * left unread.
	 */
	private long storeKnownLengthStream(long length, InputStream aStream, OutputStream out, long[] progressCounter) throws ObjectStorageException {
		long expectedCount = length;
		long total = 0;
		byte[] buffer = new byte[buffSize];
		int read = 0;
		int toAsk = 0 ;
	
		while(expectedCount > 0) {
		
			//inorder to read only amount of bytes set to be read, instead of buffer size
			toAsk = (expectedCount > buffSize) ? buffSize : (int)expectedCount;
								
			try {
				read = aStream.read(buffer,0,toAsk);
			}catch (IOException ie) {
				if (logger.isDebugEnabled()) logger.debug("read exception from input stream", ie);
				readException = true;
				throw new FvFileCanNotBeStored(ie, RESOURCE,"65",null);
			}
			if (logger.isDebugEnabled()) logger.debug("read from stream asked = "+toAsk+" got = "+read );
			if(read <=0) {				
				logger.error("Could not read content stream of known length - read from stream asked = "+toAsk+" got = "+read );
				// A stream that ends before length bytes fails here without setting either flag,
				// so it is reported as neither a read nor a write failure.
				throw new FvFileCanNotBeStored(RESOURCE, "65", null);			
			}
			expectedCount -= read;
			try {
				out.write(buffer,0,read);				
			}catch (IOException io) {
				writeException = true;
				FvProperties.getInfoLogger().info("storeKnownLengthStream(): Write exception when storing stream. Disk may be full. Reporting writeException.",io);
				throw new FvFileCanNotBeStored(io,RESOURCE,"17",null);
			}
			total += read;
			progressCounter[0] += read;
		}
		
		return total;
	}

	@Override
	public long storeStream(InputStream aStream, BackupedFile theBackup, long theLength, long[] theTransferedCounter,
			int numberOfRetries) throws ObjectStorageException {
		// Always overwrites, because it passes false as the append flag.
		return this.storeStream(aStream, theBackup, theLength, theTransferedCounter, numberOfRetries, false);
	}

	@Override
	public OutputStream getOutputStream(BackupedFile file, boolean isCashTargetfilelocal) throws ObjectStorageException { 
		try {
			return (new FvBackupedFileOutputStream(file, isCashTargetfilelocal));
		}catch(IOException e) {
			throw new ObjectStorageException(e);
		}
	}

	@Override
	public long writeStream(InputStream aStream, ContentFile targetFile) throws ObjectStorageException {
		
		if (logger.isDebugEnabled()) logger.debug("Stream will be written to: " + targetFile.getAbsolutePath());
		// Writes through a plain FileOutputStream rather than a backed-up stream, and
		// try-with-resources closes it. The throwaway counter array keeps progress from reaching
		// any caller, but the copy loop can still set the flags.
		try(OutputStream ofs = new FileOutputStream(targetFile.getAbsolutePath())) {
			return storeUnKnownLengthStream(aStream, ofs, new long[]{-1});	
		}catch (IOException ioe) {
			throw new ObjectStorageException(ioe); 
		}
	}
	

}
