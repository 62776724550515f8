/*
 * A plain Gson holder pairing a group name with a list of layer names, under the group and layers
 * keys. It extends no parameter base class.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SelectedMapLayers {

	@Expose
	@SerializedName("group")
	public String group;

	@Expose
	@SerializedName("layers")
	public List<String> layers;
}
