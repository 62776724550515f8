/*
 * Serves a request's JSON bytes and then a raw binary stream as one InputStream. The parent's
 * buffer holds the serialized request, extended by one END_OF_TEXT byte that marks where the
 * binary data begins. Reads drain that buffer first and then the wrapped stream. The shared cursor
 * keeps counting past the buffer's end, and mark, reset and skip use cursor > buffer.length to
 * tell which side they act on.
 */
package com.lanberix.streamline.net.stream;

import com.lanberix.streamline.net.json.Request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request + binary stream
 *
 */
public class RequestBinaryStream extends RequestStream {
	public static final byte END_OF_TEXT = 0x03;

	protected InputStream stream;
	protected int         length;

	/*============ Constructors =================*/

	/**
	 * Constructs request stream followed by binary data
	 *
	 * @param request		request itself.
	 * @param inputStream	stream with data
	 */
	public RequestBinaryStream(Request request, InputStream inputStream) {
		super(request);

		if (inputStream == null)
			throw new NullPointerException("Stream can not be null");

		this.stream = inputStream;
		// Must run before the length calculation so that the separator byte is counted.
		extendsRequestBuffer();

		try {
			// Example: a 99-byte request, the separator and 900 available bytes give 1000; an
			// IOException leaves 0.
			this.length = buffer.length + stream.available();
		} catch (IOException e) {
			this.length = 0;
		}
	}

	/*============ Override: RequestStream =================*/

	protected void extendsRequestBuffer() {
		byte[] newBuffer = new byte[buffer.length + 1];

		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		newBuffer[buffer.length] = END_OF_TEXT;
		this.buffer = newBuffer;
	}

	@Override
	public int available() throws IOException {
		int available = super.available();
		return available += stream.available();
	}

	@Override
	public void close() throws IOException {
		super.close();

		if (this.stream != null)
			this.stream.close();
	}

	@Override
	public synchronized void mark(int position) {
		super.mark(position);

		if (this.cursor > this.buffer.length){
			this.stream.mark(this.cursor - this.buffer.length);
		} else {
			this.stream.mark(position);
		}
	}

	@Override
	public void reset() throws IOException {
		if (this.cursor > this.buffer.length){
			this.stream.reset();
		}

		super.reset();
	}

	@Override
	public boolean markSupported() {
		return this.stream.markSupported();
	}

	@Override
	public int read() throws IOException {
		int b = super.read();

		if (b == -1) {
			b = stream.read();
			cursor++;
		}

		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// super.read has already advanced the cursor, so it is wound back here and then advanced
		// once by the combined total. Example: with a 10-byte buffer, cursor 8 and len 5, 2 bytes
		// come from the buffer and 3 from the stream, and the cursor ends at 13.
		int filled = super.read(b, off, len);

		if (filled != -1)
			cursor -= filled;

		if (filled < len) {
			if (filled > 0) {
				byte[] temp = new byte[len - filled];

				int readed = stream.read(temp, 0, temp.length);
				if (readed > 0) {
					System.arraycopy(temp, 0, b, off + filled, readed);
					filled += readed;
				}
			} else {
				filled = stream.read(b, off, len);
			}
		}

		if (filled > 0)
			cursor += filled;

		return filled;
	}

	@Override
	public long skip(long n) throws IOException {
		// Example: with a 10-byte buffer, cursor 4 and n 20, 6 bytes remain in the buffer, 14 are
		// skipped in the stream and the cursor becomes 24.
		int inBuffer = Math.max(buffer.length - cursor, 0);

		if (n >= inBuffer) {
			long skip = n - inBuffer;

			checkSkipAvailable(skip, stream.available());

			stream.skip(skip);
			cursor += n;
		} else {
			checkSkipAvailable(n, super.available());
			super.skip(n);
		}

		return n;
	}

	protected void checkSkipAvailable(long n, int available) throws IOException {
		if (n > available) {
			throw new IOException("Can't skip more bytes then available");
		}
	}

	/*============ Override: Object =================*/

	@Override
	public int hashCode() {
		int hash = -7654321;
		hash += request == null ? 0 : request.hashCode();
		hash += stream.hashCode();
		return hash * 13;
	}
}
