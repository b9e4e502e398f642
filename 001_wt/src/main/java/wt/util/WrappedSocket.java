/*
 * Wraps a connected Socket so that every option and state query passes to it, while the streams it
 * hands out count bytes into JVM-wide totals and turn I/O errors into WrappedSocketException. A
 * static count of open wrappers is raised in the constructor and lowered once, on the first close
 * or when an unclosed wrapper is finalized. When setMaxSockets has set a positive limit, each new
 * wrapper is put into a shared SocketCache and each transfer looks it up there. When the cache
 * overflows, the evicted wrapper is passed to the overflow listener and closed.
 */
package wt.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.concurrent.atomic.LongAdder;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class WrappedSocket extends Socket {

	private static final Logger logger = LogR.getLogger(WrappedSocket.class
			.getName());
	
    public static boolean VERBOSE_CLOSE = false;
    public static boolean VERBOSE_IO = false;

    /**
     * Null when no socket limit is set. Readers copy this volatile into a local first, so the null
     * check and the use see the same instance even if setMaxSockets swaps it concurrently.
     */
    private static volatile SocketCache cache = null;
    public static void setMaxSockets(final int newMax) {
    	// Replaces the cache with an empty one, or removes it for 0 or less; nothing is copied,
    	// and only wrappers constructed afterwards are put into the new cache.
    	cache = newMax > 0 ? new SocketCache(newMax) : null;
    }  
    
    public static int getMaxSockets() {
    	final SocketCache tmp = cache;
    	// -1 signals that no limit is in force.
    	return tmp != null ? tmp.capacity : -1;	
    }
	
    public interface OverflowListener {
        public void overflowing(WrappedSocket socket);
    }
    private static volatile OverflowListener overflowListener = null;
    public static void setOverflowListener(final OverflowListener ol) {
        overflowListener = ol;
    }
    
	/**
	 * LongAdder keeps these shared counters cheap under contention; the getters return a sum that
	 * may lag updates still in progress, and getNumSockets narrows it to int.
	 */
	private static final LongAdder numSockets = new LongAdder();
	public static int getNumSockets() {
		return numSockets.intValue();
	}
	
	private static final LongAdder bytesIn = new LongAdder();
	
	public static long getBytesIn() {
		return bytesIn.longValue();
	}
	
	private static final LongAdder bytesOut = new LongAdder();
	
	public static long getBytesOut() {
		return bytesOut.longValue();
	}
	
	private static final LongAdder overflowCount = new LongAdder();
	
	public static long getOverflowCount() {
		return overflowCount.longValue();
	}

	/**
	 * Cache whose keys are the wrappers themselves with null values; capacity is kept here so
	 * getMaxSockets can report it.
	 */
	static class SocketCache extends Cache {
		final int capacity;
	    public SocketCache(final int capacity) {
	        super(capacity);
	        this.capacity = capacity;
	    }
	
	    @Override
		public void overflow(Object key, Object value) {
	        overflowCount.increment();
	    	logger.warn("Max socket limit exceeded - closing least active");
	        final WrappedSocket ws = (WrappedSocket) key;
	        final OverflowListener ol = overflowListener;
	        if (ol != null) {
	            ol.overflowing(ws);
	        }
	        try {
	            ws.close();
	        } catch (IOException e) {
	        	logger.debug("Exception when attempting to close socket", e);
	        }
	    }
	}

    private static void active(final WrappedSocket ws) {
    	final SocketCache cache = WrappedSocket.cache;
        if (cache != null) {
            cache.put(ws, null);
        }
    }

    /**
     * Each read looks the socket up in the current cache, if any, and adds the count to the global
     * input total; activeOut mirrors this for writes.
     */
    private static void activeIn(final WrappedSocket ws, final int bytes) {
    	final SocketCache cache = WrappedSocket.cache;
        if (cache != null) {
            cache.get(ws);
        }
        bytesIn.add(bytes);
    }

    private static void activeOut(final WrappedSocket ws, final int bytes) {
    	final SocketCache cache = WrappedSocket.cache;
        if (cache != null) {
            cache.get(ws);
        }
        bytesOut.add(bytes);
    }

    private final int inBufSize;
    private final int outBufSize;
    /**
     * The real connection; every override below forwards to it.
     */
    private final Socket socket;

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Volatile so close can test it without locking; the lock is taken only to flip it once.
     */
    private volatile boolean closed = false;

    public WrappedSocket(final Socket socket, final int inBufSize, final int outBufSize) throws SocketException {
        // A null SocketImpl gives the superclass no implementation of its own, which is why each
        // public method is overridden to use the wrapped socket.
        super((SocketImpl) null);
        this.socket = socket;
        this.inBufSize = inBufSize;
        this.outBufSize = outBufSize;
        // Adding this wrapper can trigger overflow, which closes whichever entry the cache evicts.
        active(this);
        numSockets.increment();
    } 
    
    @Override
    protected void finalize() throws Throwable {
        // Only an unclosed wrapper decrements here, since close already did so, which keeps
        // numSockets from dropping twice.
        if (!closed) {
        	numSockets.decrement();
        }
        super.finalize();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new Input(socket.getInputStream());
            if (inBufSize > 0) {
                inputStream = new BufferedInputStream(inputStream, inBufSize);
            }
        }
        return inputStream;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        // Likewise the counting Output is beneath the buffer, so bytesOut grows only when data
        // leaves the buffer for the socket, not on each small write.
        if (outputStream == null) {
            outputStream = new Output(socket.getOutputStream());
            if (outBufSize > 0) {
                outputStream = new BufferedOutputStream(outputStream, outBufSize);
            }
        }
        return outputStream;
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        socket.setSoLinger(on, timeout);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        socket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return socket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        socket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return socket.getReuseAddress();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public void close() throws IOException {
        // The unlocked check skips the lock on repeat calls, and the locked check ensures that
        // only one thread decrements numSockets. Cache removal runs outside the lock, and the
        // wrapped socket is closed on every call, repeated or not.
        if (!closed) {
            synchronized (this) {
                if (!closed) {
                    if (VERBOSE_CLOSE) {
                        String hostname = socket.getInetAddress().getHostName();
                        int port = socket.getPort();
                        System.out.println("Closing socket connection [" + hostname + ":" + port + "]");
                    }
                    closed = true;
                    numSockets.decrement();
                }
            }
            final SocketCache cache = WrappedSocket.cache;
            if (cache != null) {
                cache.remove(this);
            }
        }
        socket.close();
    }

    @Override
    public String toString() {
        return "Wrapped" + socket.toString();
    }

    class Input extends FilterInputStream {
        public Input(final InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            final int b;
            try {
                b = in.read();
            } catch (IOException e) {
                // Read failures surface as WrappedSocketException wrapping the cause; the Output
                // methods do the same for writes.
                throw new WrappedSocketException(e);
            }
            // end of stream (-1) counts no bytes
            activeIn(WrappedSocket.this, b < 0 ? 0 : 1);
            if (VERBOSE_IO) {
                System.out.println("read 1 byte from socket");
            }
            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len)
                throws IOException {
            final int n;
            try {
                n = in.read(b, off, len);
            } catch (IOException e) {
                throw new WrappedSocketException(e);
            }
            // A return of -1 at end of stream, or 0, counts nothing, though the verbose line still
            // prints n as returned.
            activeIn(WrappedSocket.this, n > 0 ? n : 0);
            if (VERBOSE_IO) {
                System.out.println("read " + n + " bytes from socket");
            }
            return n;
        }
    }

    class Output extends FilterOutputStream {
        public Output(final OutputStream out) {
            super(out);
        }

        @Override
        public void write(final int b) throws IOException {
            // Bytes are counted before the write, so a write that then fails is still included in
            // bytesOut and still consults the cache.
            activeOut(WrappedSocket.this, 1);
            if (VERBOSE_IO) {
                System.out.println("writing 1 byte to socket");
            }
            try {
                out.write(b);
            } catch (IOException e) {
                throw new WrappedSocketException(e);
            }
        }

        @Override
        public void write(final byte[] b) throws IOException {
            activeOut(WrappedSocket.this, b.length);
            if (VERBOSE_IO) {
                System.out.println("writing " + b.length + " bytes to socket");
            }
            try {
                out.write(b);
            } catch (IOException e) {
                throw new WrappedSocketException(e);
            }
        }

        @Override
        public void write(final byte[] b, final int off, final int len)
                throws IOException {
            // The whole requested len is counted, since the underlying write either sends all of
            // it or throws.
            activeOut(WrappedSocket.this, len);
            if (VERBOSE_IO) {
                System.out.println("writing " + len + " bytes to socket");
            }
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw new WrappedSocketException(e);
            }
        }
    }
}
