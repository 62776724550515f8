/*
 * In-memory InputStream over one or more requests serialized to JSON bytes. A single cursor
 * indexes the buffer, and reads, skips and available all measure from it, while mark and reset
 * save and restore it. Closing only sets a flag, after which read, reset and skip throw
 * IOException; the buffer itself stays until wipe.
 */
package com.lanberix.streamline.net.stream;

import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.SecureChars;

import java.io.IOException;
import java.io.InputStream;

/**
 * Json request stream
 *
 */
public class RequestStream extends InputStream {
	protected CharSequence request;
	protected byte[]       buffer;
	protected int          cursor, mark;
	protected boolean      isClosed;

	/*============ Constructors =================*/

	/**
	 * Constructs request stream
	 *
	 * @param request		request itself.
	 */
	public RequestStream(Request... request) {
		// At least one request is required. A single request is serialized on its own, and several
		// go through the multi-request overload of Converter.toJsonBytes.
		if (request.length == 0)
			throw new IllegalArgumentException("stream can`t create for empty request");

		this.buffer = request.length == 1 ? Converter.toJsonBytes(request[0]) : Converter.toJsonBytes(request);
		this.cursor = this.mark = 0;
		this.isClosed = false;
	}

	public void wipe() {
		SecureChars.clear(buffer);
	}

	/*============ Override: InputStream =================*/

	@Override
	public int available() throws IOException {
		// Subclasses may move the cursor past the buffer's end, so that case reports 0 rather than
		// a negative count.
		return cursor > buffer.length ? 0 : buffer.length - cursor;
	}

	@Override
	public void close() throws IOException {
		this.isClosed = true;
	}

	@Override
	public synchronized void mark(int position) {
		// The current cursor is stored as the reset position; the read limit is not enforced.
		this.mark = this.cursor;
	}

	@Override
	public void reset() throws IOException {
		checkClosedStream();
		this.cursor = this.mark;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() throws IOException {
		checkClosedStream();
		int b = -1;

		// Masking with 0xFF returns bytes as 0..255, which keeps -1 free to mean end of data.
		if (cursor < buffer.length)
			b = buffer[cursor++] & 0xFF;

		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkClosedStream();
		if (b == null)
			throw new NullPointerException("Buffer can not be null");
		else if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return 0;

		int filled = 0;

		// Copies until either len bytes are written or the buffer runs out, so fewer than len
		// bytes can come back.
		for (int i = this.cursor; i < this.buffer.length && filled < len; i++, filled++) {
			b[off + filled] = this.buffer[i];
		}

		this.cursor += filled;
		return filled;
	}


	@Override
	public long skip(long n) throws IOException {
		// Fails before the cursor moves, so a skip that is too large leaves the position
		// unchanged.
		if (available() < n)
			throw new IOException("Attempt skip byte more than available");

		checkClosedStream();
		this.cursor += n;
		return n;
	}

	/*============ Override: Object =================*/

	@Override
	public int hashCode() {
		int hash = -7654321;
		return hash + (request == null ? 0 : request.hashCode()) * 13;
	}

	/*============ Protected =================*/

	protected void checkClosedStream() throws IOException {
		if (this.isClosed)
			throw new IOException("Stream already closed");
	}
}
