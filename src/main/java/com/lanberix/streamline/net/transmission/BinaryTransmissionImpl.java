package com.lanberix.streamline.net.transmission;

import java.util.HashMap;
import java.util.Map;

public abstract class BinaryTransmissionImpl extends BaseTransmission implements BinaryTransmission{

	protected HashMap<String, String> description;

	protected BinaryTransmissionImpl(String host) {
		super(host);

		this.description = new HashMap<>(2);
	}

	/**
	 * This constructor leaves description null. It is set by a later setDescription with a
	 * non-empty map, or by a later add.
	 */
	protected BinaryTransmissionImpl(int id, String host) {
		super(id, host);
	}

	public void setDescription(Map<String, String> description) {
		// A null or empty map keeps the current description. Otherwise a copy replaces it, so
		// later changes to the caller's map are not seen.
		if (description == null || description.isEmpty()){
			return;
		}

		this.description = new HashMap<>(description);
	}

	public void add(String key, String value) {
		if (description == null) {
			description = new HashMap<>(2);
		}
		description.put(key, value);
	}

	@Override
	public Map<String, String> getDescription() {
		return this.description;
	}
}
