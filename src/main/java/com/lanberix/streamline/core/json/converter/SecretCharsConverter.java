/*
 * Writes SecretChars into JSON without handing the secret to the JsonWriter as a String. A
 * placeholder of the escaped secret's length is written and flushed into the active
 * SecureCharSink, then overwritten in place with the escaped characters. Reading never restores a
 * secret: the value is skipped and null is returned.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanberix.streamline.utils.SecretChars;
import com.lanberix.streamline.utils.SecureCharSink;
import com.lanberix.streamline.utils.SecureChars;
import com.lanberix.streamline.utils.SecureJson;

import java.io.IOException;

public class SecretCharsConverter extends TypeAdapter<SecretChars> {

	@Override
	public void write(JsonWriter out, SecretChars value) throws IOException {
		char[] chars = value == null ? null : value.getChars();
		// A null wrapper and a wrapper with null chars are both written as JSON null.
		if (chars == null) {
			out.nullValue();
			return;
		}
		SecureCharSink sink = SecureCharSink.active();
		// Without an active sink there is no buffer to patch, so writing fails with IOException.
		if (sink == null) {
			throw new IOException(
				"SecretChars can only be serialized through an active SecureCharSink");
		}
		char[] escaped = SecureJson.escape(chars);
		try {
			// write a placeholder, then overwrite it in the sink with the escaped secret
			out.value(SecureJson.filler(escaped.length));
			out.flush();
			// After the flush, the sink ends with the quoted placeholder. Subtracting one skips
			// the closing quote, and subtracting the escaped length lands on the first placeholder
			// character. For example, with a sink length of 20 and an escaped length of 5, the
			// overwrite starts at 14. The arithmetic holds only if the filler text is emitted with
			// no extra escaping.
			sink.overwrite(sink.length() - 1 - escaped.length, escaped);
		} finally {
			// The escaped copy is cleared even when writing or overwriting throws.
			SecureChars.clear(escaped);
		}
	}

	@Override
	public SecretChars read(JsonReader in) throws IOException {
		// skipValue consumes the whole value so the reader stays positioned for the next token.
		in.skipValue();
		return null;
	}
}
