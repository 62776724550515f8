/*
 * Parameters for fetching view headers of an object, filled through the nested Builder. The
 * Builder changes one instance in place, and build() hands back that same instance.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetViewHeaderParameters extends COIDParameters {

	public static final String KEY_VIEW_IDS = "view_ids";
	public static final String KEY_SITE_IDS = "site_ids";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_OFFSET = "offset";
	public static final String KEY_GROUP = "group";
	public static final String KEY_TIME = "time";
	public static final String KEY_QUERY = "search";
	public static final String KEY_CONDITIONS = "conditions";

	@Expose
	@SerializedName(KEY_VIEW_IDS)
	public int[] viewsIDs;

	@Expose
	@SerializedName(KEY_SITE_IDS)
	public int[] siteIDs;

	/**
	 * A primitive that is sent as 0 when never set, while the boxed offset and time stay null.
	 */
	@Expose
	@SerializedName(KEY_LIMIT)
	public int limit;

	@Expose
	@SerializedName(KEY_OFFSET)
	public Integer offset;

	@Expose
	@SerializedName(KEY_GROUP)
    public Object groupID;

	@Expose
	@SerializedName(KEY_TIME)
	public Long time;

	@Expose
	@SerializedName(KEY_QUERY)
	public String query;

	@Expose
	@SerializedName(KEY_CONDITIONS)
	public String conditions;

    /**
     * Every with-method assigns one field and returns this for chaining. When a field is set
     * twice, the later call wins.
     */
    public static class Builder {

        /**
         * Created once per Builder. Calls made after build() still change the object that build()
         * already returned.
         */
        GetViewHeaderParameters parameters = new GetViewHeaderParameters();

        public Builder withCOID(int coid) {
            parameters.coID = coid;
            return this;

        }

        public Builder withViewID(int viewID) {
            // Wraps the single id into a one-element array, so withViewID(5) sends view_ids [5].
            // It replaces anything set by withViewIDs.
            parameters.viewsIDs = new int[]{viewID};
            return this;
        }

        public Builder withViewIDs(int[] viewIDs) {
            // Stores the caller's array reference directly, so later changes to that array show up
            // in the parameters.
            parameters.viewsIDs = viewIDs;
            return this;
        }

        public Builder withSiteIDs(int[] siteIDs) {
            parameters.siteIDs = siteIDs;
            return this;
        }

        public Builder withLimit(int limit) {
            parameters.limit = limit;
            return this;
        }

        public Builder withOffset(Integer offset) {
            parameters.offset = offset;
            return this;
        }

        public Builder withGroup(Object group) {
            parameters.groupID = group;
            return this;
        }

        public Builder withTime(Long time) {
            parameters.time = time;
            return this;
        }

        public Builder withQuery(String query) {
            parameters.query = query;
            return this;
        }

        public Builder withConditions(String conditions) {
            parameters.conditions = conditions;
            return this;
        }

        public GetViewHeaderParameters build() {
            // Returns the shared instance without copying. Calling build() twice gives the same
            // object.
            return parameters;
        }
    }
}
