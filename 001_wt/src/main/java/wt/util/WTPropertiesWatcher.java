package wt.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.LogR;

/**
 * Monitors {@code wt.properties} for changes. If any changes are detected, the current
 * WTProperties resource is reset.
 */
public final class WTPropertiesWatcher {
	
    static final Logger logger = LogR.getLogger(WTPropertiesWatcher.class.getName());
    
    private static Thread thread;
	
	/**
	 * Starts a new daemon thread to watch for changes to wt.properties. If a watch thread is
	 * already running, this method does nothing. If wt.properties is not found, this
	 * method does nothing.
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static synchronized void start() throws URISyntaxException, IOException {
		if (thread != null && thread.isAlive()) {
			return;
		}
        // Raises the level to INFO only when no level is set and INFO would not print, so the
        // start message shows.
        if (!logger.isInfoEnabled() && logger.getLevel() == null) {
            logger.setLevel(Level.INFO);
        }
        URL u = WTContext.getResourceLoader().getResource("wt.properties");
        if (u == null) {
        	logger.warn("wt.properties not found and thus will not be watched");
        	return;
        }
        
        URI uri = u.toURI();
        if ("jar".equals(u.getProtocol())) {
        	// For a file inside a jar, the jar file itself is watched, so any change to the jar
        	// triggers the check below.
        	uri = getJarURI(uri);
        }
        /*
         * We do not use a WTPropertiesWatcher instance field or constructor, so do not save
         * WTPropertiesWatcher reference in the Thread
         */
        Path p = Paths.get(uri);
        Thread t = new Thread(new WTPropertiesChangeHandler(p), "WTPropertiesWatcher");
        t.setDaemon(true);
        t.start();
        thread = t;
        logger.callAppenders(new LoggingEvent(Logger.class.getName(), logger, Level.INFO,
                "wt.properties being watched at: " + p, null));
        // Reset after the watcher starts so edits made before the watch began are still picked up.
        WTProperties.reset();
	}

	/**
	 * Gets the raw scheme-specific part of a jar URI, without the "!/" entry suffix if there is one
	 * @param u the jar URI
	 * @return the URI of the jar file itself
	 * @throws URISyntaxException
	 */
	private static URI getJarURI(URI u) throws URISyntaxException {
		final String rssp = u.getRawSchemeSpecificPart();
		final int pos = rssp.indexOf("!/");
		return new URI(pos != -1 ? rssp.substring(0, pos) : rssp);
	}

	/*
	 * A Thread instance should be GCable as soon as it is started, so it is important
	 * that this class does not contain a member reference to any WTPropertiesWatcher
	 * instances
	 */
	private static final class WTPropertiesChangeHandler implements Runnable {
		private final String fileName;
		private final WatchService watchService;

		/**
		 * @param p must not be null
		 * @throws IOException 
		 */
		WTPropertiesChangeHandler(Path p) throws IOException {
			this.fileName = p.getFileName().toString();
			Path dir = p.getParent();
			FileSystem fs = dir.getFileSystem();
			watchService = fs.newWatchService();
			// Directories are watched, not files, so events for the whole parent directory arrive
			// and are filtered by name below.
			dir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.OVERFLOW);
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// The loop ends only when the watch key becomes invalid or a VM error escapes.
			for (;;) {
				try {

					WatchKey k;
					try {
						k = watchService.take();
					} catch (InterruptedException e) {
						// interruption is ignored; log at debug only
						logger.debug("WatchService.take() was interrupted; ignoring interruption", e);
						continue;
					}
					List<WatchEvent<?>> events = k.pollEvents();
					try {

						if (logger.isTraceEnabled()) {
							for (WatchEvent<?> e : events) {
								logger.trace("WatchEvent: [kind=" + e.kind() + ", context=" + e.context() + ']');
							}
						}

						boolean doReset = false;
						for (WatchEvent<?> e : events) {
							WatchEvent.Kind<?> kind = e.kind();
							if (StandardWatchEventKinds.ENTRY_MODIFY.equals(kind) || StandardWatchEventKinds.ENTRY_CREATE.equals(kind)) {
								@SuppressWarnings("unchecked")
								Path path = ((WatchEvent<Path>) e).context();
								if (path != null && fileName.equals(path.toString())) {
									logger.trace(kind);
									logger.info("wt.properties was modified; resetting now...");
									doReset = true;
									break;
								}
							} else if (StandardWatchEventKinds.OVERFLOW.equals(kind)) {
								logger.info("wt.properties may have been modified; resetting now...");
								doReset = true;
								break;
							}
						}

						if (!doReset) {

							logger.trace("Events did not indicate that wt.properties was modified; wait for next event");

						} else {

							// wait briefly before reloading
							sleep(400L);

							// Retries without limit, every second, until the properties load,
							// blocking further events meanwhile.
							for (;;) {
								try {
									WTProperties.reset();
									logger.info("wt.properties reset complete.");
									break;
								} catch (IOException t) {
									logger.error("Exception attempting to reset WTProperties; will wait a bit and try again...", t);
									// wait a bit in case the file is still being modified; try again
									sleep(1000L);
								}
							}

						}

					} finally {
						logger.trace("Done processing WatchKey; resetting...");
						// The key must be reset to receive more events; a false result means the
						// directory is no longer watched.
						if (k.reset()) {
							logger.trace("WatchKey reset");
						} else {
							logger.warn("WatchKey no longer valid; exiting watch loop");
							break;
						}
					}

				} catch (VirtualMachineError t) {
					throw t;
				} catch (Throwable t) {
					logger.error("Unexpected error; continuing...", t);
				}
			}
		}

		private static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				logger.debug("Sleep was interrupted", e);
			}
		}
	}

}
