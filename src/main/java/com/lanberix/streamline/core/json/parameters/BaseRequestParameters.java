/*
 * Serializable base that makes every request parameter subclass define its own hashCode.
 */
package com.lanberix.streamline.core.json.parameters;

import java.io.Serializable;

public abstract class BaseRequestParameters implements Serializable {
	@Override
	abstract public int hashCode ();
}
