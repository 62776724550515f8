package com.lanberix.ormlitesqlcipher.utils.integrity;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal DER (ASN.1) TLV decoder, just enough to unpick the key attestation X.509 extension. It is not a general ASN.1 stack, it reads the subset that
 * appears in the attestation record, universal primitives such as booleans, integers and octet strings, plain and context specific sequences, and short
 * plus long form lengths. Constructed elements are kept as their raw content, a caller walks into them by parsing that content again. Indefinite length
 * is not supported, DER never uses it.
 */
public class Asn1Element {
	/** The universal tag numbers the attestation record is built from. */
	public static final int TAG_BOOLEAN = 0x01;
	public static final int TAG_INTEGER = 0x02;
	public static final int TAG_OCTET_STRING = 0x04;
	public static final int TAG_ENUMERATED = 0x0A;
	public static final int TAG_SEQUENCE = 0x10;

	/** Mask over the first tag byte, the bit that marks a constructed element. */
	private static final int TAG_MASK_CONSTRUCTED = 0x20;

	/** Mask over the first tag byte, the tag class, here only the context specific and universal classes matter. */
	private static final int TAG_MASK_CLASS = 0xC0;

	/** Mask over the first tag byte, the tag number in the short form. */
	private static final int TAG_MASK_NUMBER = 0x1F;

	/** The tag class of a context specific element. */
	private static final int TAG_CLASS_CONTEXT = 0x80;

	/** Bit set in the first length byte to signal the long form. */
	private static final int LENGTH_MASK_LONG_FORM = 0x80;

	/** Mask over the first length byte in the long form, the count of the length bytes that follow. */
	private static final int LENGTH_MASK_BYTES = 0x7F;

	/** The most length bytes this decoder accepts, a guard against an absurd size in a hostile record. */
	private static final int MAX_LENGTH_BYTES = 4;

	/**
	 * The tag number with the class and constructed bits stripped. In the high tag number form it
	 * is the value built from the base 128 bytes that follow.
	 */
	private final int tagNumber;
	/** The first tag byte masked with TAG_MASK_CLASS, the class of this element. */
	private final int tagClass;
	private final boolean constructed;
	private final byte[] content;

	private Asn1Element(int tagNumber, int tagClass, boolean constructed, byte[] content) {
		this.tagNumber = tagNumber;
		this.tagClass = tagClass;
		this.constructed = constructed;
		this.content = content;
	}

	/** Returns the tag number of this element. */
	public int getTagNumber() {
		return tagNumber;
	}

	/** Returns true when this element is a context specific tag with the given number. */
	public boolean isContextTag(int number) {
		return (tagClass == TAG_CLASS_CONTEXT)
		    && (tagNumber == number);
	}

	/** Returns true when this element is a universal tag with the given tag number. */
	public boolean isUniversalTag(int number) {
		return (tagClass == 0)
		    && (tagNumber == number);
	}

	/** Returns the raw content, that is the value field of the TLV. */
	public byte[] getContent() {
		// This is the array held by the element, not a copy, so a change made through it shows in
		// every later call.
		return content;
	}

	/**
	 * Returns the child elements of a constructed element. Fails when the element is not constructed.
	 * @return The children, parsed in order.
	 * @throws IOException The element is primitive or its content is malformed.
	 */
	public List<Asn1Element> getChildren() throws IOException {
		// Each call parses the content again and returns a new list.
		if (constructed) {
			return parseAll(content);
		}
		throw new IOException("A primitive element has no children, tag " + tagNumber);
	}

	/**
	 * Returns a universal integer as an int, fails when the value does not fit one.
	 * @return The integer.
	 * @throws IOException The value is too wide or empty.
	 */
	public int asInt() throws IOException {
		if ((content.length == 0)
		    || (content.length > Integer.BYTES)) {
			throw new IOException("Not an integer of a reasonable size, " + content.length + " bytes");
		}
		// The content is read as big endian two's complement, so the single byte 0xFF gives -1.
		// Because of the four byte cap above, the conversion to int loses nothing.
		return (new BigInteger(content)).intValue();
	}

	/**
	 * Returns a universal boolean.
	 * @return False for a zero content byte, TRUE otherwise.
	 * @throws IOException The value is not a single byte.
	 */
	public boolean asBoolean() throws IOException {
		if (content.length != 1) {
			throw new IOException("Not a boolean, " + content.length + " bytes");
		}
		// Any nonzero byte reads as true, not only 0xFF.
		return (content[0] != 0);
	}

	/**
	 * Parses a sequence of elements from an encoding.
	 * @param encoded The encoding to read.
	 * @return The elements in order.
	 * @throws IOException The encoding is not complete elements back to back.
	 */
	public static List<Asn1Element> parseAll(byte[] encoded) throws IOException {
		List<Asn1Element> result = new ArrayList<>();
		// The offset sits in a one element array so that parse can advance it. Parse either moves
		// past at least two bytes or throws, so the loop always ends. An empty encoding gives an
		// empty list.
		final int[] offset = {0};
		while (offset[0] < encoded.length) {
			result.add(parse(encoded, offset));
		}
		return result;
	}

	/**
	 * Parses an encoding that must hold exactly one element.
	 * @param encoded The encoding to read.
	 * @return The single element.
	 * @throws IOException The encoding holds more or less than one element.
	 */
	public static Asn1Element parseSingle(byte[] encoded) throws IOException {
		List<Asn1Element> result = parseAll(encoded);
		if (result.size() != 1) {
			throw new IOException("Expected a single element, got " + result.size());
		}
		return result.get(0);
	}

	/**
	 * Parses one TLV element at the current offset and advances it past the element.
	 * @param encoded The encoding to read.
	 * @param offset The current offset, advanced past the parsed element.
	 * @return The parsed element.
	 * @throws IOException The encoding ends early or the length runs past the encoding.
	 */
	private static Asn1Element parse(byte[] encoded, final int[] offset) throws IOException {
		final int firstTagByte = readByte(encoded, offset);
		final int tagClass = firstTagByte & TAG_MASK_CLASS;
		final boolean constructed = ((firstTagByte & TAG_MASK_CONSTRUCTED) != 0);
		int tagNumber = firstTagByte & TAG_MASK_NUMBER;
		// The low bits set to 31 mark the high tag number form. Example: the root of trust is 0xBF
		// 0x85 0x40. 0xBF is the context class, constructed, 31; then (5 << 7) | 0x40 = 704.
		if (tagNumber == TAG_MASK_NUMBER) {
			tagNumber = 0;
			int tagByte;
			do {
				tagByte = readByte(encoded, offset);
				tagNumber = (tagNumber << 7) | (tagByte & 0x7F);
				// The cap stops the shift from overflowing an int on a long run of continuation
				// bytes.
				if (tagNumber > 0xFFFF) {
					throw new IOException("The tag number is out of range");
				}
			} while ((tagByte & LENGTH_MASK_LONG_FORM) != 0);
		}

		final int length = readLength(encoded, offset);
		// The length is checked against the remaining bytes, not offset plus length. The sum could
		// overflow, and readLength never returns a negative value.
		if (length > (encoded.length - offset[0])) {
			throw new IOException("The element claims " + length + " bytes, the buffer has " + (encoded.length - offset[0]));
		}

		final byte[] content = new byte[length];
		System.arraycopy(encoded, offset[0], content, 0, length);
		offset[0] += length;
		return new Asn1Element(tagNumber, tagClass, constructed, content);
	}

	/**
	 * Reads a DER length, handling the short and the long form.
	 * @param encoded The encoding to read.
	 * @param offset The current offset, advanced past the length.
	 * @return The length.
	 * @throws IOException The length is malformed or absurd.
	 */
	private static int readLength(byte[] encoded, final int[] offset) throws IOException {
		final int first = readByte(encoded, offset);
		if ((first & LENGTH_MASK_LONG_FORM) == 0) {
			// Short form, a single byte with values 0 to 127.
			return first;
		}
		final int byteCount = (first & LENGTH_MASK_BYTES);
		// A count of zero is the indefinite length marker 0x80, which is rejected.
		if ((byteCount == 0)
		    || (byteCount > MAX_LENGTH_BYTES)) {
			throw new IOException("Unsupported length encoding, " + byteCount + " bytes");
		}
		int result = 0;
		for (int i = 0; i < byteCount; i++) {
			// Example: 0x82 0x01 0x2C gives a length of 300.
			result = (result << Byte.SIZE) | readByte(encoded, offset);
		}
		// With four length bytes and the top bit set, the int goes negative. Rejecting it keeps
		// every returned length non-negative.
		if (result < 0) {
			throw new IOException("The length is out of range");
		}
		return result;
	}

	/**
	 * Reads one byte at the current offset and advances past it.
	 * @param encoded The encoding to read.
	 * @param offset The current offset, advanced past the byte.
	 * @return The byte, as an unsigned value.
	 * @throws IOException The encoding ends early.
	 */
	private static int readByte(byte[] encoded, final int[] offset) throws IOException {
		if (offset[0] >= encoded.length) {
			throw new IOException("Unexpected end of the encoding");
		}
		// The mask turns a signed byte into 0 to 255.
		return encoded[offset[0]++] & 0xFF;
	}
}
