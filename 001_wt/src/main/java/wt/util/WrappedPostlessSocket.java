package wt.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;


/**
 * Wrapped sockets are alternative sockets (subclasses of java.net.Socket)
 * that delegate to a normal socket.
 * <p>If the first four bytes read from the socket are the letters "POST",
 * the request is a "pseudo post": the input is skipped up to the letters
 * "JRMI", the start of a normal RMI stream, and reading continues from there.
 * A pseudo post socket writes a content-type header when its output stream
 * is requested and is not reusable.
 * <p>Otherwise the input is passed on unchanged.
 *@see wt.util.WrappedSocket
 **/

@SuppressWarnings("restriction")
public class WrappedPostlessSocket extends Socket {
    /**
     * "POST" packed big-endian into an int, so it can be compared with DataInputStream.readInt.
     */
    static final int POST = 0x504F5354; // "POST"
    static final byte [] jrmi = { 0x4A, 0x52, 0x4D, 0x49 }; // "JRMI"

    /**Is there a pseudo-post?*/
    private boolean pseudoPost = false;

    /**Has the pseudo-post content-type header been written?*/
    private boolean headerWritten = false;

    //========================================================================
    /**
    * ======================================================================
    *                         DEBUGGING STUFF
    * ======================================================================
    */
    private static final boolean postLessDebug = false;
    public static boolean VERBOSE_CLOSE = false;
    public static boolean VERBOSE_IO = false;
    /**
     * Stays null until setMaxSockets is called; until then activity is not tracked and no socket
     * is ever closed for overflow.
     */
    private static Cache socketCache = null;
    private static int numSockets = 0;

    /**
     * The counter is changed only through these synchronized methods; getNumSockets reads it
     * without locking.
     */
    static private synchronized void incrementNumSockets() {
        numSockets++;
    }

    static private synchronized void decrementNumSockets() {
        numSockets--;
    }

    private static long bytesIn = 0;
    private static long bytesOut = 0;
    public static int getNumSockets() {
        return numSockets;
    }

    public static long getBytesIn() {
        return bytesIn;
    }

    public static long getBytesOut() {
        return bytesOut;
    }

    //========================================================================

    public static void setMaxSockets(int maxSockets) {
        // Replacing the cache forgets every socket tracked by the previous one.
        socketCache = new SocketCache(maxSockets);
    }

    private void active(WrappedPostlessSocket socket) {
        if (socketCache != null) socketCache.put(socket, null);
    }

    private void activeIn(WrappedPostlessSocket socket, int nBytes) {
        if (socketCache != null)
            synchronized (socketCache) {
                socketCache.put(socket, null);
                bytesIn += nBytes;
            }
    }
    private void activeOut(WrappedPostlessSocket socket, int nBytes) {
        if (socketCache != null)
            synchronized (socketCache) {
                socketCache.put(socket, null);
                bytesOut += nBytes;
            }
    }

    private final int inBufSize;
    private final int outBufSize;
    private final Socket socket;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private volatile boolean closed = false;

    /**
     * Initializes an instance from a normal socket. The input buffer size and
     * output buffer sizes, specified in bytes, are used to buffer the normal
     * socket's input and output streams, if the buffer size is greater than
     * zero.
     **/
    public WrappedPostlessSocket( Socket socket,
                                  int inBufSize,
                                  int outBufSize )
        throws SocketException {
        // No SocketImpl is used; every socket operation shown here is forwarded to the wrapped
        // socket.
        super((SocketImpl)null);
        this.socket = socket;
        this.inBufSize = inBufSize;
        this.outBufSize = outBufSize;
        active( this );
        incrementNumSockets();
    }

    /**
     * Reusable as long as it is not a pseudo post.
     **/
    public boolean isReusable() { return this.pseudoPost ? false : true; }

    @Override
    protected void finalize()
        throws Throwable {
        // A socket that was never closed still lowers the counter when it is collected; closed
        // prevents counting it down twice.
        if(!closed) {
            decrementNumSockets();
        }
        super.finalize();
    }

    /**
     * Returns the input stream of the socket, which skips the pseudo post
     * header up to the "JRMI" token on the first read.
     * @return the InputStream for the socket.
     * @throws IOException if the socket's input stream cannot be obtained
     **/
    @Override
    public synchronized InputStream getInputStream()
        throws IOException {
        if(this.inputStream == null) {
            this.inputStream = new Input(this.socket.getInputStream());
            if(this.inBufSize>0) this.inputStream =
                new BufferedInputStream(this.inputStream, this.inBufSize);
        }
        return this.inputStream;
    }

    /**
     * Returns the output stream to the socket.
     * @return the OutputStream to the socket.
     * @throws IOException
     **/
    @Override
    public synchronized OutputStream getOutputStream()
            throws IOException {
        if(this.outputStream==null) {
            this.outputStream=new Output(this.socket.getOutputStream());
            if(this.outBufSize>0) this.outputStream=
                new BufferedOutputStream(this.outputStream,this.outBufSize);
        }
        /// Handle the pseudoPost.
        if(this.pseudoPost && !this.headerWritten) {
            this.headerWritten = true;
            DataOutputStream dos = new DataOutputStream(this.outputStream);
            dos.writeBytes("Content-type: application/octet-stream\r\n");
            dos.writeBytes("\r\n");
            dos.flush();
        }
        return this.outputStream;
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
    public void setTcpNoDelay(boolean on)
        throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay()
        throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger)
        throws SocketException {
        socket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger()
        throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void setSoTimeout(int timeout)
        throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout()
        throws SocketException {
        return socket.getSoTimeout();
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
    public void shutdownInput()
            throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput()
            throws IOException {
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
    public void close()
            throws IOException {
        // Double-checked with a volatile flag, so the counter goes down exactly once even when
        // close is called from several threads.
        if(!closed) {
            synchronized(this) {
                if(!closed) {
                    if (VERBOSE_CLOSE) {
                        String host =
                            socket.getInetAddress().getHostName();
                        int port = socket.getPort();
                        System.out.println("Closing socket connection [" +
                                host + ":" + port + "]");
                        System.out.println(">> Socket Cache stats " +
                                socketCache);
                    }
                    closed = true;
                    decrementNumSockets();
                }
            }
            if (socketCache!=null)
                socketCache.remove(this);
        }
        // The wrapped socket is closed on every call, including repeated ones.
        socket.close();
    }

    @Override
    public String toString() {
        return "Wrapped"+socket.toString();
    }

    class Input extends FilterInputStream {

        private boolean firstRead = true;

        public Input(InputStream in) {
            super(in);
        }

        /**
         * Reads the next byte; a single byte read does not check for a
         * pseudo post.
         * @return the next byte.
         * @throws IOException
         **/
        @Override
        public int read()
            throws IOException {
            // A single-byte first read disables pseudo-post detection, so a stream that starts
            // with read() is always passed through unchanged.
            if(firstRead) {
                firstRead=false;
            }
            int i = 0;
            try {
                i = in.read();
            } catch(IOException e) {
                throw new WrappedSocketException(e);
            }
            activeIn(WrappedPostlessSocket.this, 1);
            if (WrappedSocket.VERBOSE_IO)
                System.out.println("read 1 byte from socket");
            return i;
        }

        /**
         * Checks for a pseudo post if this is the first read from the
         * input stream.
         * @throws IOException
         **/
        @Override
        public int read(byte[] buffers, int offset, int length)
            throws IOException {
            if(firstRead) {
                firstRead = false;
                // mark/reset is needed to put back the four magic bytes when the stream is not a
                // pseudo post.
                InputStream used =
                    in.markSupported() ? in : new BufferedInputStream( in );
                used.mark(4);
                DataInputStream is = new DataInputStream(used);
                // readInt blocks until four bytes arrive and throws EOFException on a shorter
                // stream.
                int magic = is.readInt();
                if(magic == POST) {
                    pseudoPost=true;
                    byte[] buf = new byte[4];
                    while(true) {
                        int i = 1;
                        // Sliding 4-byte window: shift left by one byte, then append the next
                        // byte, and compare with "JRMI".
                        while(i < 4) {buf[i-1] = buf[i]; i = i + 1;}
                        buf[3] = is.readByte();
                        // The string is built with the platform charset; for these ASCII bytes the
                        // comparison still holds. EOF before "JRMI" ends the loop with
                        // EOFException.
                        if("JRMI".equals(new String(buf))) break;
                    }
                    PushbackInputStream pushBack =
                        new PushbackInputStream(used, 4);
                    // "JRMI" was consumed while scanning, so it is pushed back and the RMI layer
                    // reads it as the start of the stream.
                    pushBack.unread(jrmi);
                    in = pushBack;
                } else {
                    pseudoPost = false;
                    used.reset();
                    in = used;
                }
            }
            int nread = 0;
            try {
                nread = in.read(buffers, offset, length);
            } catch(IOException e) {
                throw new WrappedSocketException(e);
            }
            // At end of stream nread is -1, so the byte counter is lowered by one.
            activeIn(WrappedPostlessSocket.this, nread);
            if (WrappedSocket.VERBOSE_IO)
                System.out.println("read " + nread + " bytes from socket");
            return nread;
        }
    }

    class Output extends FilterOutputStream {
        /**
         * firstWrite is never read.
         */
        private final boolean firstWrite = true;

        public Output(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b)
            throws IOException {
            activeOut(WrappedPostlessSocket.this, 1);
            if (WrappedSocket.VERBOSE_IO)
                System.out.println("writing 1 byte to socket");
            try {
                out.write(b);
            } catch(IOException e) {
                throw new WrappedSocketException(e);
            }
        }

        @Override
        public void write(byte[] b)
            throws IOException {
            activeOut(WrappedPostlessSocket.this, b.length);
            if (WrappedSocket.VERBOSE_IO)
                System.out.println("writing " + b.length + " bytes to socket");
            try {
                out.write(b);
            } catch(IOException e) {
                throw new WrappedSocketException(e);
            }
        }

        /**
         * Writes data to the socket.
         * @param b
         * @param off
         * @param len
         * @throws IOException if the write fails
         **/
        @Override
        public void write(byte[] b, int off, int len)
            throws IOException {
            activeOut(WrappedPostlessSocket.this, len);
            if (WrappedSocket.VERBOSE_IO)
                System.out.println("writing " + len + " bytes to socket");
            try {
                out.write(b, off, len);
            } catch(IOException e) {
                throw new WrappedSocketException(e);
            }
        }
    }

    static class SocketCache extends Cache {
        @SuppressWarnings("unused")
        public SocketCache(int maxSockets) {
            super(maxSockets);
        }

        @Override
        public void overflow(Object id, Object socketObj) {
            // overflow closes the least-active socket; any IOException from close is ignored so
            // the cache update still completes.
            System.err.println("Max socket limit exceeded - closing least active");
            try {
                ((WrappedPostlessSocket)id).close();
            } catch (IOException ex) {}
        }
    }
}
