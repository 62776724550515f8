package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import java.util.Arrays;

public class NearJobsBySitesParameters extends BaseRequestParameters {

	public static final String KEY_SITES = "site_ids";

	@Expose
	@SerializedName(KEY_SITES)
	public int[] sites;

	@Override
	public int hashCode() {
		// Hash on the array contents, so two arrays with the same sites hash alike.
		return Arrays.hashCode(sites);
	}
}
