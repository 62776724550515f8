package com.lanberix.streamline.core.json.parameters;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LogRequestParameters extends BaseRequestParameters {
	public static final String KEY_REQUEST_ID = "log_request_id";
	public static final String KEY_STATUS     = "status";
	public static final String KEY_LOG_FILES  = "log_files";

	@Expose
	@SerializedName (KEY_REQUEST_ID)
	public int    requestID;
	@Expose
	@SerializedName (KEY_STATUS)
	public LogRequestResponseStatus status;
	@Expose
	@SerializedName (KEY_LOG_FILES)
	public List<String>             logFiles;


	public enum LogRequestResponseStatus {
		COMPLETED("completed"),
		REJECTED("rejected");

		private final String statusName;
		LogRequestResponseStatus (String statusName) {
			this.statusName = statusName;
		}

		public String getStatusName () {
			return this.statusName;
		}
	}

	/**
	 * Creates an empty instance; use {@link LogRequestParameters.LogRequestParametersBuilder} to fill it.
	 */
	LogRequestParameters () {
	}

	/**
	 * The status and log files do not feed the hash.
	 */
	@Override
	public int hashCode () {
		return this.requestID; // not really unique
	}

	/**
	 * A simple builder that is used for creating {@link LogRequestParameters} instance. Log files can be added one by one; empty names are skipped.
	 * Usual call sequence: <code>new LogRequestParameters.LogRequestParametersBuilder().addLogFile("file.zip").addLogFile("file2.zip").setCompleted().setLogRequestId(42).build();</code>
	 */
	public static class LogRequestParametersBuilder {
		private int requestID;
		private LogRequestResponseStatus status;
		/**
		 * build() hands this list itself to the result, so files added to the builder after
		 * build() also appear in the built object.
		 */
		private List<String> logFiles = new ArrayList<String>();

		public LogRequestParametersBuilder () {
			super();
		}

		/**
		 * Sets the id of the log request that this data is tied to.
		 */
		public LogRequestParametersBuilder setLogRequestId (final int id) {
			this.requestID = id;
			return this;
		}

		public LogRequestParametersBuilder addLogFile (final String fileName) {
			// Null and empty names are both skipped.
			if (!TextUtils.isEmpty(fileName))
				this.logFiles.add(fileName);
			return this;
		}

		public LogRequestParametersBuilder setCompleted () {
			this.status = LogRequestResponseStatus.COMPLETED;
			return this;
		}

		public LogRequestParametersBuilder setRejected () {
			this.status = LogRequestResponseStatus.REJECTED;
			return this;
		}

		/**
		 * status stays null unless setCompleted() or setRejected() was called; the last of the two
		 * called wins.
		 */
		public LogRequestParameters build () {
			LogRequestParameters object = new LogRequestParameters();
			object.requestID = this.requestID;
			object.logFiles = this.logFiles;
			object.status = this.status;
			return object;
		}
	}
}
