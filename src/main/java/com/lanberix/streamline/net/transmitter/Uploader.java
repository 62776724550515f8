package com.lanberix.streamline.net.transmitter;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LogLevel;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.delegate.ServerTimeSynchronizer;
import com.lanberix.streamline.core.controller.delegate.ServerTimeSynchronizerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.RequestLogMeta;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.DetailsState;
import com.lanberix.streamline.net.transmission.UploadBinaryTransmission;
import com.lanberix.streamline.net.transmission.UploadRequestTransmission;
import com.lanberix.streamline.net.transmission.UploadTransmission;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * This class make request into streamline server.
 */
public class Uploader implements Transmitter {

    private static final String KEY_HEADER_PACKAGE_INFO = "header_package_info";

    private final Logger log = LoggerFactory.getLogger(Uploader.class);
    protected UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
    protected ServerTimeSynchronizer serverTimeSynchronizer = DependencyInjector.getInstance(
            ServerTimeSynchronizerImpl.class);
    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    protected MultiServerProvider multiServerProvider = DependencyInjector.getInstance(
            MultiServerProviderImpl.class);

    protected final UploadTransmission transmission;
    protected Uploadable sendable;
    protected InputStream stream;

    public Uploader(UploadTransmission transmission, Uploadable sendable, int packetSizeInBytes) {
        this.transmission = transmission;
        this.sendable = sendable;
        this.stream = new BufferedInputStream(transmission.getTransmissionStream(), packetSizeInBytes);
        // Marks the very first byte so a rollback before any successful send rereads from the
        // start. A limit of 0 means fill() drops this mark once the buffer fills up with markpos
        // at 0, because the buffer is then at least as long as the limit.
        this.stream.mark(0);
    }

    /**
     * Make request to server.
     *
     * @param maxPacketLength the maximum number of bytes for request packet.
     * @throws IOException while raise any error.
     */
    @Override
    public void transmit(int maxPacketLength) throws IOException {
        byte[] buf = readNextPortion(maxPacketLength);
        // Must come after readNextPortion, because the headers are computed from available().
        // Already-Read therefore includes the portion being sent, and Is-Last is true when this
        // portion drains the stream.
        makeHttpHeadersByTransmissionState();
        // At TRACE level the response log is never truncated. Otherwise it is cut to 350
        // characters.
        int truncateResponseLog = LoggerFactory.getCurrentLevel() == LogLevel.TRACE ?
                Integer.MAX_VALUE : 350;
        int len = transmission.getDetailsState().getLength();
        // True for the first portion of a multi-packet upload, or when the whole payload fits in
        // one packet. For example, with len 1000 and maxPacketLength 400, the first call has
        // consumed 1000 - 600 = 400, which gives true. The second call has consumed 800, which
        // gives false.
        boolean firstRequest = (len - available()) == maxPacketLength
                || len <= maxPacketLength;
        String host = transmission.getHost();
        RequestLogMeta logMeta = new RequestLogMeta(
                transmission.getID(),
                transmission.hasMixedContent(),
                firstRequest,
                truncateResponseLog
        );
        byte[] result = sendable.sendRequest(host, buf, logMeta);
        transmission.setExecutionResult(result);
        // The server Date header is used for clock sync only when the response carried a non-empty
        // body.
        if (result != null && result.length > 0) {
            String dateResponse = sendable.getDateResponseHeader();
            serverTimeSynchronizer.onGetServerTime(dateResponse);
        }
        // Runs only after sendRequest returned, so a failed send leaves the mark at the start of
        // this portion and rollback() rereads it. The new mark sits after the bytes just sent. Its
        // limit equals the bytes consumed so far, and fill() may grow the buffer only up to that
        // limit before dropping the mark.
        stream.mark(len - available());
    }

    /**
     * Read next 'len' bytes in transmission.
     *
     * @param len the max length that will be returned.
     * @return array of bytes received from transmission stream.
     * @throws IOException while occurred error in transmission stream.
     */
    protected byte[] readNextPortion(int len) throws IOException {
        int available = stream.available();
        // Caps the portion at what the stream reports. When nothing is left, this yields an empty
        // array, and read returns 0 for it without error.
        int length = available < len ? available : len;
        byte[] buf = new byte[length];
        int read = stream.read(buf);
        // BufferedInputStream.read(byte[]) may return fewer bytes than requested when the source
        // reports nothing more available. A short portion is treated as a failure rather than
        // being sent truncated.
        if (read != buf.length) {
            throw new IOException("During read portion happen some problem.");
        }
        return buf;
    }

    /**
     * Add the HTTP header according to the current state of the transmission.
     */
    protected void makeHttpHeadersByTransmissionState() {
        DetailsState details = transmission.getDetailsState();

        sendable.addHeader("Streamline-Request-Id", transmission.getID());
        int total = details.getLength();
        // For example, with total 1000 and 600 bytes still unread after this portion was taken,
        // the value is 400. If available() fails it returns -1, so this becomes total + 1.
        int alreadyRead = total - available();
        sendable.addHeader("Streamline-Already-Read", alreadyRead);
        sendable.addHeader("Streamline-Total-Size", total);
        // Also true when available() reports -1 after an I/O error.
        boolean isLast = available() < 1;
        sendable.addHeader("Streamline-Is-Last", isLast);

        String session = userProvider.getSession(transmission.getHost());
        if (session != null) {
            sendable.addHeader("Params-Session", session);
        }

        sendable.addHeader("app-os", "android");
        // The locale header is sent only for a logged-in user who is approved or working offline
        // and is not in the middle of logging out.
        if (hasFullyLoggedUser()) {
            sendable.addHeader("Params-Lang", ConfigHelper.getLocaleName(configProvider));
        }
        String appVersion = deviceManager.getApplicationVersion();
        sendable.addHeader("App-Version", appVersion);
        // Mixed content is assumed to mean an UploadBinaryTransmission. Any other type here throws
        // ClassCastException.
        if (transmission.hasMixedContent()) { // if request send some binaries.
            long crc = ((UploadBinaryTransmission) transmission).getCrc();
            sendable.addHeader("Binary-CRC", crc);
        }

        sendable.addHeader("Params-Cmd", makeCmdHeader(transmission));
        // Priority is sent only when this config flag is on, and only when it is positive.
        if (configProvider.getBoolBy(KEY_HEADER_PACKAGE_INFO)) {
            int priority = getPriority(transmission);
            if (priority > 0) {
                sendable.addHeader("X-Params-Priority", priority);
            }
        }
    }

    private boolean hasFullyLoggedUser() {
        UserProvider user = DependencyInjector.getInstance(UserProviderImpl.class);
        return user.hasLoggedUser() &&
                (user.hasApprovedLoggedUser() || user.isUserLoggedInOffline()) &&
                !user.isLogoutInProgress();
    }

    /**
     * Get name of methods, which will be execute into server.
     *
     * @param transmission the data to transmission into the server.
     * @return comma separate string of method names.
     */
    protected String makeCmdHeader(UploadTransmission transmission) {
        if (transmission instanceof UploadRequestTransmission) {
            UploadRequestTransmission requestTransmission = (UploadRequestTransmission)
                    transmission;
            RequestTransmissionHolder[] requestHolders = requestTransmission.getHolders();
            int initSize = requestHolders.length;
            // Sets the initial capacity to one slot per holder plus one per separating comma. The
            // builder grows as needed for longer names.
            int size = initSize + initSize - 1;
            StringBuilder commandNames = new StringBuilder(size);
            for (int i = 0; i < requestHolders.length; i++) {
                RequestTransmissionHolder requestHolder = requestHolders[i];
                commandNames.append(requestHolder.getRequest().command.getCommandName());
                // A comma goes between names, but never after the last one.
                if (i < requestHolders.length - 1) {
                    commandNames.append(",");
                }
            }
            return commandNames.toString();
        } else if (transmission instanceof UploadBinaryTransmission) {
            UploadBinaryTransmission binaryTransmission = (UploadBinaryTransmission)
                    transmission;
            RequestTransmissionHolder requestHolder = binaryTransmission.getRequestTransmissionHolder();
            return requestHolder.getRequest().command.getCommandName();
        }
        // Transmission types other than these two produce an empty command header.
        return "";
    }

    private int getPriority(UploadTransmission uploadTransmission) {
        // The result is the lowest priority across all holders, starting from 100. Any
        // non-positive priority forces 0 for the whole transmission, and a later positive value
        // cannot raise it back. For example, 30 and 50 give 30, while 30, 0 and 20 give 0. An
        // empty holder array, or an unknown transmission type, gives 100.
        int priority = 100;
        if (uploadTransmission instanceof UploadRequestTransmission) {
            UploadRequestTransmission requestTransmission = (UploadRequestTransmission)
                    uploadTransmission;
            RequestTransmissionHolder[] requestHolders = requestTransmission.getHolders();
            for (int i = 0; i < requestHolders.length; i++) {
                RequestTransmissionHolder requestHolder = requestHolders[i];
                int priorityLocal = requestHolder.getRequest().priority;
                if (priorityLocal <= 0) {
                    priority = 0;
                } else if (priorityLocal < priority) {
                    priority = priorityLocal;
                }
            }
        } else if (uploadTransmission instanceof UploadBinaryTransmission) {
            UploadBinaryTransmission binaryTransmission = (UploadBinaryTransmission)
                    uploadTransmission;
            RequestTransmissionHolder requestHolder = binaryTransmission.getRequestTransmissionHolder();
            priority = requestHolder.getRequest().priority;
        }
        return priority;
    }

    /**
     * Get the completion percentages from the number of unread bytes
     * of the overall package size.
     *
     * @return percentage of reading data. Number from 0 to 100.
     */
    @Override
    public int getPercentCompleted() {
        DetailsState details = transmission.getDetailsState();
        int residue = details.getLength() - available();
        // For example, with length 1000 and 250 bytes unread, this gives round(750 * 100 / 1000) =
        // 75. Zero length gives 0/0 as NaN, which Math.round turns into 0.
        return Math.round(residue * 100.0f / details.getLength());
    }

    protected int available() {
        // Returns -1 if the stream fails, and the failure is logged. Callers that compare against
        // 1 treat this as completed.
        int available = -1;
        try {
            available = stream.available();
        } catch (IOException e) {
            log.toError(e);
        }
        return available;
    }

    /**
     * try to return reader position to first element.
     */
    @Override
    public void rollback() {
        // Only reset() failures are logged. If no valid mark exists, the reader position stays
        // where it was.
        if (stream != null && stream.markSupported()) {
            try {
                stream.reset();
            } catch (IOException e) {
                log.toError(
                        String.format("Cannot reset stream, caused by %s", e.getMessage())
                );
            }
        }
    }

    /**
     * Release resources, that was allocated with transmission.
     */
    @Override
    public void releaseResource() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            log.toError(e);
        }
    }

    @Override
    public boolean isCompleted() {
        // A stream error, which makes available() return -1, also counts as completed.
        return available() < 1;
    }

    public static class BufferedInputStream extends FilterInputStream {
        /**
         * The buffer containing the current bytes read from the target InputStream.
         */
        protected volatile byte[] buf;

        /**
         * The total number of bytes inside the byte array {@code buf}.
         */
        protected int count;

        /**
         * The current limit, which when passed, invalidates the current {@code mark}.
         */
        protected int marklimit;

        /**
         * The currently marked position. -1 indicates no {@code mark} has been set or
         * the {@code mark} has been invalidated.
         */
        protected int markpos = -1;

        /**
         * The current position within the byte array {@code buf}.
         */
        protected int pos;

        private int defaultBufferSize = 8192;

        /**
         * The updater lets close() and fill() swap buf atomically. AtomicReferenceFieldUpdater
         * requires buf to be volatile.
         */
        private final AtomicReferenceFieldUpdater<BufferedInputStream,byte[]> bufUpdater =
                AtomicReferenceFieldUpdater.newUpdater(
                        BufferedInputStream.class,
                        byte[].class,
                        "buf");

        /**
         * Constructs a new {@code BufferedInputStream} on the {@link InputStream} {@code in}.
         *
         * The default buffer size (8 KB of memory) is allocated and all reads are
         * now filtered through this stream.
         *
         * @param in the {@link InputStream} the stream to buffer reads from.
         */
        public BufferedInputStream(InputStream in) {
            this(in, 8024);
        }

        /**
         * Constructs a new {@code BufferedInputStream} on the {@link InputStream}
         * {@code in}. The buffer size is specified by the parameter
         * {@code size} and all
         * reads are now filtered through this stream.
         *
         * @param in the {@link InputStream} the stream to buffer reads from.
         * @param size the size of buffer to allocate in bytes.
         * @throws IllegalArgumentException if the size <= 0.
         */
        public BufferedInputStream(InputStream in, int size) {
            super(in);
            if (size <= 0) {
                throw new IllegalArgumentException("Buffer size <= 0");
            }
            buf = new byte[size];
        }

        /**
         * Answers a {@link InputStream}. Also checks if the stream has been closed.
         *
         * @return The current InputStream cast to InputStream
         * @throws IOException
         *             if InputStream is not open this method will throw an IOException
         */
        private InputStream getInIfOpen() throws IOException {
            InputStream input = this.in;
            if (input == null) {
                throw new IOException("Stream closed");
            }
            return input;
        }

        /**
         * Answers the buffer. Throws an exception if the buffer is null.
         *
         * @throws IOException if the buffer is closed.
         */
        private byte[] getBufIfOpen() throws IOException {
            byte[] buffer = buf;
            if (buffer == null) {
                throw new IOException("Stream closed");
            }
            return buffer;
        }

        /**
         * Fills the buffer with more data, taking into account shuffling and other
         * tricks for dealing with marks. Assumes that it is being called by a
         * synchronized method.
         * @throws IOException an I/O error has occurred.
         */
        private void fill() throws IOException {
            byte[] buffer = getBufIfOpen();
            /*
             * Set the new position and mark position
             */
            if (markpos < 0) {
                // With no mark to preserve, bytes already consumed are discarded and refilling
                // starts at index 0.
                pos = 0; // no mark so before pos becomes 0
            } else if (pos >= buffer.length) { // no room left in buffer
                // The buffer is full. Bytes from markpos to pos are moved to the front so that
                // reset() can still return to the mark.
                if (markpos > 0) { // can throw away early part of the buffer
                    int sz = pos - markpos;
                    System.arraycopy(buffer, markpos, buffer, 0, sz);
                    pos = sz;
                    markpos = 0;
                } else if (buffer.length >= marklimit) {
                    markpos = -1; // buffer got too big, invalidate mark
                    pos = 0; // drop buffer contents
                } else { // grow buffer
                    // The buffer doubles, capped at marklimit. For example, pos 8192 with
                    // marklimit 20000 gives 16384.
                    int nsz = pos * 2;
                    if (nsz > marklimit) {
                        nsz = marklimit;
                    }
                    byte[] nbuf = new byte[nsz];
                    System.arraycopy(buffer, 0, nbuf, 0, pos);
                    if (!bufUpdater.compareAndSet(this, buffer, nbuf)) {
                        // Can't replace buf if there was an async close.
                        // Note: This would need to be changed if fill()
                        // is ever made accessible to multiple threads.
                        // But for now, the only way CAS can fail is via close()
                        // so throw the exception that needs to happen
                        // normally upon encountering a close after
                        // a blocking read.
                        throw new IOException("Stream closed");
                    }
                    buffer = nbuf;
                }
            }
            // Setting count before the read means an end-of-stream or zero-byte read adds no new
            // bytes to the buffer.
            count = pos;
            InputStream inIfOpen = getInIfOpen();
            int numread = inIfOpen.read(buffer, pos, buffer.length - pos);
            if (numread > 0) {
                count = pos + numread;
            }
        }

        /**
         * Reads a single byte from the source input stream.
         *
         * @return the byte read or -1 if the end of the stream has been reached.
         * @throws IOException if the stream is closed or another IOException occurs.
         */
        @Override
        public synchronized int read() throws IOException {
            if (pos >= count) {
                fill();
                if (pos >= count) {
                    return -1;
                }
            }
            return getBufIfOpen()[pos++] & 0xFF;
        }

        /**
         * Reads at most {@code length} bytes from this stream and stores
         * them in byte array {@code buffer} starting at {@code offset}.
         * <p>
         * Returns the number of bytes actually read or -1 if the end of the stream
         * has been reached. The maximum number of bytes that can be read is
         * bounded by the number of bytes remaining on the buffered stream or the
         * length of the buffer
         * <p>
         * This implementation first tries to satisfy the read from
         * any bytes originally from the buffer then, behaves as
         * {@code InputStream}.
         *
         * @param buffer the byte array to store the bytes read.
         * @param offset the initial position in {@code buffer} to store the bytes
         *      read from this stream.
         * @param length the maximum number of bytes to store in {@code buffer}.
         * @return the number of bytes actually read or -1 if end of stream.
         * @throws IOException if this stream is closed or another IOException occurs.
         */
        private int read1(byte[] buffer, int offset, int length) throws IOException {
            int avail = count - pos;
            if (avail <= 0) {
                /*
                 * If the requested length is at least as large as the buffer, and
                 * if there is no mark/reset activity, do not bother to copy the
                 * bytes into the local buffer. In this way buffered streams will
                 * cascade harmlessly.
                 */
                if (length >= getBufIfOpen().length && markpos < 0) {
                    return getInIfOpen().read(buffer, offset, length);
                }
                fill();
                avail = count - pos;
                if (avail <= 0) {
                    return -1;
                }
            }
            int cnt = (avail < length) ? avail : length;
            System.arraycopy(getBufIfOpen(), pos, buffer, offset, cnt);
            pos += cnt;
            return cnt;
        }

        /**
         * Reads up to {@code length} bytes from this stream and stores
         * them in array {@code buffer} starting at {@code offset}. Returns
         * the number of bytes actually read or -1 if the end of the stream has
         * been reached.
         *
         * @param buffer the array in which to store the read bytes.
         * @param offset the offset in {@code buffer} to start storing bytes.
         * @param length the maximum number of bytes to read.
         * @return the number of bytes read or -1 if the end of the stream has
         *      been reached.
         * @throws IndexOutOfBoundsException if {@code offset < 0} or
         *      {@code length < 0} or if {@code offset + length > buffer.length}.
         * @throws IOException if a problem occurs reading from this stream.
         */
        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            getBufIfOpen(); // Check for closed stream
            // The OR of the values is negative if any one of them is negative. This catches a
            // negative offset or length, int overflow of offset + length, and a range past the end
            // of the buffer.
            if ((offset | length | (offset + length) | (buffer.length - (offset + length))) < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) {
                return 0;
            }
            int required;
            InputStream input;
            // This loop keeps filling the caller's array across several buffer refills. It returns
            // early with a partial count once the source reports nothing more available, so a
            // single read can be shorter than length even before end of stream.
            for (required = 0; ; ) {
                int read;
                read = read1(buffer, offset + required, length - required);
                if (read <= 0) {
                    // End of stream is reported as -1 only if nothing was read in this call.
                    return (required == 0) ? read : required;
                }
                required += read;
                if (required >= length) {
                    return required;
                }
                input = in;
                if (input != null) {
                    if (input.available() <= 0) {
                        return required;
                    }
                }
            }
        }

        /**
         * Skips {@code amount} bytes in this stream. Subsequent calls to {@code read} will not
         * return these bytes unless {@code reset} is used. Bytes are skipped from the buffer
         * first; if the buffer is empty and no mark is set, the skip is delegated to the
         * source input stream.
         *
         * @param amount the number of bytes to skip.
         * @return the number of bytes actually skipped.
         * @throws IOException if this stream is closed or another IOException occurs.
         */
        @Override
        public synchronized long skip(long amount) throws IOException {
            getBufIfOpen(); // Check for closed stream
            if (amount <= 0) {
                return 0;
            }
            long avail = count - pos;
            if (avail <= 0) {
                // If no mark position set then don't keep in buffer
                if (markpos < 0) {
                    return getInIfOpen().skip(amount);
                }
                // Fill in buffer to save bytes for reset
                fill();
                avail = count - pos;
                if (avail <= 0) {
                    return 0;
                }
            }
            long skipped = (avail < amount) ? avail : amount;
            pos += skipped;
            return skipped;
        }

        /**
         * Returns the estimated number of bytes that can be read from the current
         * buffer without blocking.
         * <p>
         * This method returns the sum of the bytes remaining in the buffer
         * and the result of calling {@code available} on the source input stream.
         * @return the estimated number of bytes available.
         * @throws IOException if this stream is closed or another IOException occurs.
         */
        @Override
        public synchronized int available() throws IOException {
            int required = count - pos;
            int avail = getInIfOpen().available();
            // The sum is clamped to Integer.MAX_VALUE instead of overflowing to a negative number.
            return required > (Integer.MAX_VALUE - avail) ? Integer.MAX_VALUE : required + avail;
        }

        /**
         * Sets a mark position in this stream. The parameter {@code limit}
         * indicates how many bytes can be read before a mark is invalidated.
         * @param limit the number of bytes to allow to be read before the
         *      mark position gets invalidated.
         * @see #markSupported()
         * @see #reset
         */
        @Override
        public synchronized void mark(int limit) {
            // After this, fill() keeps bytes from pos onward only until the buffer would need to
            // exceed limit.
            marklimit = limit;
            markpos = pos;
        }

        /**
         * Resets this stream to last marked position.
         * @exception  IOException if no position was set.
         * @see #mark
         */
        @Override
        public synchronized void reset() throws IOException {
            getBufIfOpen(); // Cause exception if closed
            if (markpos < 0) {
                throw new IOException("Resetting to invalid mark");
            }
            pos = markpos;
        }

        /**
         * Answers {@code true} since this stream supports marking.
         *
         * @return {@code true} for BufferedInputStreams.
         * @see #mark
         * @see #reset
         */
        @Override
        public boolean markSupported() {
            return true;
        }

        /**
         * Closes this stream and the source stream. The source stream is closed and any
         * resources associated with it are released.
         *
         * @throws IOException if an error occurs attempting to close this stream.
         */
        @Override
        public void close() throws IOException {
            byte[] buffer;
            // The loop retries if fill() swapped in a grown buffer between the read of buf and the
            // CAS. Only the thread whose CAS nulls buf closes the source. Once buf is null,
            // close() does nothing.
            while ((buffer = buf) != null) {
                if (bufUpdater.compareAndSet(this, buffer, null)) {
                    InputStream input = in;
                    in = null;
                    if (input != null) {
                        input.close();
                    }
                    return;
                }
                // Else retry in case a new buf was CASed in fill()
            }
        }
    }
}
