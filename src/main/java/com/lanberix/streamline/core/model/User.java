/*
 * Models a user account that ORMLite stores as a row in the users table, that Gson fills from
 * JSON, and that Java serialization writes. The row key uniqueId is derived from id and server
 * through hashCode, so the constructors and setters that change either field also recompute it.
 * Login, password and profile fields never affect it. Login bookkeeping also lives here: a capped
 * failed-attempt counter, session and JWT state, a role-based admin check, and work-group
 * membership lookups that tolerate a missing list. Java serialization carries only server and id,
 * so a deserialized User holds its identity and nothing else.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.db.SecretCharsPersister;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.SecureChars;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@SuppressWarnings({"UnusedDeclaration", "MismatchedReadAndWriteOfArray", "unused"})
@DatabaseTable(tableName = "users")
public class User implements Externalizable {
	// Together with server and login this forms the combination the table keeps unique. It also
	// feeds hashCode and, through it, uniqueId.
	@Expose
	@SerializedName("id")
	@DatabaseField(columnName = KEY_ID, uniqueCombo = true)
	protected int id;
	// Primary key, derived from hashCode() over id and server. It is recomputed by the
	// constructors, setId, setServer and readExternal.
	@DatabaseField(id = true)
	private int uniqueId;
	// Feeds hashCode alongside id. The no-arg constructor sets it to an empty string, while the
	// other constructors store whatever they are given.
	@DatabaseField(columnName = KEY_SERVER, uniqueCombo = true)
	protected String server;
	@Expose(serialize = false)
	@SerializedName(KEY_LOGIN)
	@DatabaseField(columnName = KEY_LOGIN, uniqueCombo = true)
	protected String login;
	// Persisted through SecretCharsPersister but never written by writeExternal. Being transient,
	// Gson skips it by default.
	@DatabaseField(columnName = KEY_PASSWORD, persisterClass = SecretCharsPersister.class)
	protected transient char[] password;
	// Counts failed logins. increaseFailedAttempts caps it at the limit it is passed, and
	// clearFailedAttempts resets it to 0.
	@Expose(serialize = false)
	@SerializedName(KEY_FAILED_ATTEMPTS)
	@DatabaseField(columnName = KEY_FAILED_ATTEMPTS)
	protected int failedAttempts;
	@Expose(serialize = false)
	@SerializedName(KEY_NAME)
	@DatabaseField(columnName = KEY_NAME)
	protected String name;
	@Expose(serialize = false)
	@SerializedName(KEY_SURNAME)
	@DatabaseField(columnName = KEY_SURNAME)
	protected String surname;
	// This and the other list fields marked DataType.SERIALIZABLE are stored as one
	// Java-serialized blob per column. Each element type's writeExternal and readExternal
	// therefore decide what survives a database round trip.
	@Expose(serialize = false)
	@SerializedName(KEY_ZONES)
	@DatabaseField(columnName = KEY_ZONES, dataType = DataType.SERIALIZABLE)
	protected ArrayList<UserZone> zones;
	@Expose(serialize = false)
	@SerializedName(KEY_REGIONS)
	@DatabaseField(columnName = KEY_REGIONS, dataType = DataType.SERIALIZABLE)
	protected ArrayList<UserRegion> regions;
	@Expose(serialize = false)
	@SerializedName(KEY_MANAGERS)
	@DatabaseField(columnName = KEY_MANAGERS, dataType = DataType.SERIALIZABLE)
	protected ArrayList<UserManager> managers;
	@Expose(serialize = false)
	@SerializedName(KEY_EMAIL)
	@DatabaseField(columnName = KEY_EMAIL)
	protected String email;
	@Expose(serialize = false)
	@SerializedName(KEY_WORK_GROUPS)
	@DatabaseField(columnName = KEY_WORK_GROUPS, dataType = DataType.SERIALIZABLE)
	protected ArrayList<WorkGroup> workGroups;
	@Expose(serialize = false)
	@SerializedName(KEY_SERVER_TIME)
	@DatabaseField(canBeNull = true, columnName = KEY_SERVER_TIME)
	protected Date serverTime;
	@Expose(serialize = false)
	@SerializedName(KEY_JWT)
	@DatabaseField(columnName = KEY_JWT)
	protected String jwt;
	@Expose(serialize = false)
	@SerializedName(KEY_SETTINGS_HASH)
	@DatabaseField(columnName = KEY_SETTINGS_HASH)
	protected String settingsHash;
	@Expose(serialize = false)
	@SerializedName(KEY_SESSION)
	@DatabaseField(columnName = KEY_SESSION)
	protected String session;
	@Expose(serialize = false)
	@SerializedName(KEY_SESSION_STATUS)
	@DatabaseField(columnName = KEY_SESSION_STATUS)
	public SessionStatus sessionStatus;
	@Expose(serialize = false)
	@SerializedName(KEY_SESSION_CONFIRM_MESSAGE)
	@DatabaseField(columnName = KEY_SESSION_CONFIRM_MESSAGE)
	protected String sessionConfirmMessage;
	@Expose(serialize = false)
	@SerializedName(KEY_ROLE)
    @DatabaseField(columnName = KEY_ROLE, dataType = DataType.SERIALIZABLE)
	protected UserRole role;
	@Expose(serialize = false)
	@SerializedName(KEY_ALLOWED_FUNCTION)
	@DatabaseField(columnName = KEY_ALLOWED_FUNCTION, dataType = DataType.SERIALIZABLE)
	protected ArrayList<AllowFunction> allowedFunctions;
	@Expose
	@SerializedName(KEY_INSTANCE)
	@DatabaseField(columnName = KEY_INSTANCE, dataType = DataType.SERIALIZABLE)
	protected CustomInstance instance;
	@DatabaseField(canBeNull = true)
	protected long loggedTime;
	@Expose(serialize = false)
	@SerializedName(KEY_TWO_FACTOR_ON)
	@DatabaseField(columnName = KEY_TWO_FACTOR_ON)
	public boolean twoFactorOn;
	// This field and the two below carry no @DatabaseField, so they are not stored in the users
	// table and last only as long as this object.
	@Expose(serialize = false)
	@SerializedName(KEY_OTP_TOKEN)
	public String otpToken;
	@Expose(serialize = false)
	@SerializedName(KEY_TWO_FACTOR_SECRET)
	public String twoFactorSecret;
	@Expose(serialize = false)
	@SerializedName(KEY_TOW_FACTOR_ACTIVATED)
	public boolean twoFactorActivated;
	
	// These strings name both the database columns and the JSON keys. Changing one renames a
	// column or key that stored rows and incoming JSON must still match.
	public static final String KEY_ID = "id";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_LOGIN = "login";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_NAME = "name";
	public static final String KEY_SURNAME = "surname";
	public static final String KEY_ZONES = "zones";
	public static final String KEY_REGIONS = "regions";
	public static final String KEY_MANAGERS = "managers";
	public static final String KEY_WORK_GROUPS = "workgroups";
	public static final String KEY_SERVER_TIME = "time";
	public static final String KEY_JWT = "jwt";
	public static final String KEY_SETTINGS_HASH = "settings_hash";
	public static final String KEY_FAILED_ATTEMPTS = "failed_attempts";
	public static final String KEY_SERVER = "server";
	public static final String KEY_SESSION = "session";
	public static final String KEY_SESSION_STATUS = "session_status";
	public static final String KEY_SESSION_CONFIRM_MESSAGE = "session_confirm_message";
	public static final String KEY_ROLE = "role";
	public static final String KEY_ALLOWED_FUNCTION = "allowed_function";
	public static final String KEY_INSTANCE = "instance";
    public static final String KEY_OTP_TOKEN = "otp_token";
	public static final String KEY_TWO_FACTOR_SECRET = "2fa_secret";
	public static final String KEY_TWO_FACTOR_ON = "two_fa_on";
	public static final String KEY_TOW_FACTOR_ACTIVATED = "2fa_activated";
	
	// ORMLite and Externalizable both need this public no-arg constructor. readExternal relies on
	// the defaults set here for every field it does not read.
	public User() {
		server = "";
		settingsHash = "";
		sessionConfirmMessage = "";
		sessionStatus = SessionStatus.APPROVED;
		twoFactorOn = false;
		buildUniqueId();
	}
	
	// Unlike the no-arg constructor, this leaves settingsHash, sessionConfirmMessage and
	// sessionStatus null.
	public User(String server, int userID) {
		this.server = server;
		this.id = userID;
		buildUniqueId();
	}
	
	// id is still 0 here, so uniqueId varies only with server; login and password do not enter it.
	public User(String server, String login, char[] password) {
		this.server = server;
		this.login = login;
		this.password = password;
		buildUniqueId();
	}
	
	// Must run after every change to id or server, otherwise the stored row key no longer matches
	// those two fields.
	private void buildUniqueId() {
		uniqueId  = hashCode();
	}
	
	public void addRole(UserRole role) {
		this.role = role;
	}

	public void setSession(String sessionId) {
		this.session = sessionId;
	}
	
	public SessionStatus getSessionStatus() {
		return sessionStatus;
	}
	
	public void setSessionStatus(SessionStatus status) {
		this.sessionStatus = status;
	}
	
	public String getSessionConfirmMessage() {
		return sessionConfirmMessage;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	public UserRole getRole() {
		return role;
	}

	public String getLogin() {
		return login;
	}
	
	public String getSession() {
		return session;
	}
	
	public String getJwt() {
		return jwt;
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getUniqueId() {
		return uniqueId;
	}
	
	// Leaves uniqueId alone, because login is not part of hashCode.
	public void setLogin(String loginString) {
		this.login = loginString;
	}

	public void setTwoFactorOn(boolean isTwoFactorOn) {
		this.twoFactorOn = isTwoFactorOn;
	}
	
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
		buildUniqueId();
	}

	// Stores the caller's array itself, so later changes to that array, including clearing it,
	// show up here.
	public void setPassword(char[] password) {
		this.password = password;
	}
	
	// SecureChars.clear receives the array before the field is nulled; swapping these two lines
	// would pass it null instead.
	public void clearPassword() {
		SecureChars.clear(password);
		this.password = null;
	}
	
	public boolean hasPassword() {
		return !SecureChars.isEmpty(password);
	}
	
	public List<AllowFunction> getAllowedFunction() {
		return allowedFunctions;
	}
	
	public String getName() {
		return name;	
	}
	
	public String getSurname() {
		return surname;
	}
	
	public Date getServerTime() {
		return serverTime;
	}

	public void setLoggedTime(long loggedInTime) {
		this.loggedTime = loggedInTime;
	}

	// Each missing part becomes an empty string and trim drops the spare space. For example, name
	// Ann with surname null gives "Ann ", trimmed to "Ann", and both null gives "".
	public String getFullName() {
		String fullName = "";
		fullName = fullName + (getName() != null ? getName() : "");
		fullName = fullName.concat(" ");
		fullName = fullName + (getSurname() != null ? getSurname() : "");
		return fullName.trim();
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	public void setId(int id) {
		this.id = id;
		buildUniqueId();
	}
	
	// Returns the live array rather than a copy, so a later clearPassword also affects what the
	// caller holds.
	public char[] getPassword() {
		return password;
	}
	
	public long getLoggedTime() {
		return loggedTime;
	}
	
	public String getEmail() {
		return email;
	}

	public void setWorkGroups(ArrayList<WorkGroup> workGroups) {
		this.workGroups = workGroups;
	}

	// A null field becomes a fresh empty list that is not stored, so adding to it changes nothing
	// here. The membership checks below rely on this to return false instead of throwing.
	public ArrayList<WorkGroup> getWorkGroups() {
		if (workGroups == null) {
			return new ArrayList<>();
		}
		return workGroups;
	}

	public int getFailedAttempts() {
		return failedAttempts;
	}

	// The counter never passes maxAttempts. With maxAttempts 3 and a count of 3, it goes to 4 and
	// is set back to 3.
	public void increaseFailedAttempts(int maxAttempts) {
		failedAttempts++;
		if (failedAttempts > maxAttempts) {
			failedAttempts = maxAttempts;
		}
	}

	public void clearFailedAttempts() {
		failedAttempts = 0;
	}
	
	// Uses >=, so with maxAttempts 3 this turns true once the count reaches 3, the same value
	// increaseFailedAttempts caps it at.
	public boolean isReachedMaxFailedAttempts(int maxAttempts)  {
		return failedAttempts >= maxAttempts;
	}
	
	public boolean isBelongsToWorkGroup(int workgroupID) {
		for(WorkGroup workgroup : getWorkGroups()) {
			if (workgroup.id == workgroupID) {
				return true;
			}
		}
		return false;
	}
	
	// equalsIgnoreCase is called on each group's own name, so every stored group needs a non-null
	// name. A null argument simply never matches.
	public boolean isBelongsToWorkgroupByName(String name) {
		for(WorkGroup workgroup : getWorkGroups()) {
			if (workgroup.name.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	
	// Same rule as the name lookup: each group's alias must be non-null, and a null argument never
	// matches.
	public boolean isBelongsToWorkgroupByAlias(String alias) {
		for(WorkGroup workgroup : getWorkGroups()) {
			if (workgroup.alias.equalsIgnoreCase(alias)) {
				return true;
			}
		}
		return false;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getSettingsHash() {
		return settingsHash;
	}
	
	// Unlike getWorkGroups, this getter and the two below return null when no list was loaded.
	public ArrayList<UserRegion> getRegions() {
		return regions;
	}

	public ArrayList<UserZone> getZones() {
		return zones;
	}

	public ArrayList<UserManager> getManagers() {
		return managers;
	}

	public CustomInstance getInstance() {
		return instance;
	}

	public void setInstance(CustomInstance instance) {
		this.instance = instance;
	}

	// Uses HashCodeBuilder's defaults of 17 and 37. With id 5 and a null server, the result is
	// 17*37+5 = 634, and the null then multiplies it to 634*37 = 23458. Only id and server count,
	// which keeps uniqueId stable across login, password and profile changes.
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getId())
				.append(server)
				.toHashCode();
	}

	@Override
	public String toString() {
		// Prefixes the server to the JSON built by Converter, so which fields appear depends on
		// that converter.
		return String.format("%s:%s", server, Converter.toJSON(this));
	}

	// Order must mirror writeExternal: server as UTF, then id as int. All other fields except
	// uniqueId keep their constructor defaults.
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		server = input.readUTF();
		id = input.readInt();
		// uniqueId is not in the stream, so it is rebuilt once both of its inputs have been read.
		buildUniqueId();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// server must be non-null here, because writeUTF rejects null and also limits the encoded
		// string to 65535 bytes.
		output.writeUTF(server);
		output.writeInt(id);
	}

	// A user with no role is never treated as admin.
	public boolean isAdmin() {
		return getRole() != null && getRole().isAdmin();
	}

}
