/*
 * Keeps one logged-in user per host in memory and runs every login path: online login through a
 * network request, offline and quick login against passwords stored in the user DAO, background
 * re-login, and restoring a user by database id. The logged users, per-host approval flags and the
 * background-login and waiting flags live in concurrent maps keyed by host name. The default host
 * from the server provider drives offline mode, shift and overtime checks, and feature
 * permissions. After a successful login, saveState writes every logged user to the DAO and
 * clearCachedPasswords wipes the in-memory passwords, so a password stays in memory only between
 * those steps.
 */
package com.lanberix.streamline.core.controller.provider;

import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.db.UserDao;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.parameters.ChangePasswordParameters;
import com.lanberix.streamline.core.json.parameters.LoginParameters;
import com.lanberix.streamline.core.json.parameters.PushNotificationsSetupParameters;
import com.lanberix.streamline.core.json.parameters.SendLoginCodeParameters;
import com.lanberix.streamline.core.model.AllowFunction;
import com.lanberix.streamline.core.model.AllowFunctionSetting;
import com.lanberix.streamline.core.model.LoginRequestCode;
import com.lanberix.streamline.core.model.SessionStatus;
import com.lanberix.streamline.core.model.Shift;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.events.BackgroundLoginWithErrorEvent;
import com.lanberix.streamline.events.NeedLogoutAndResetQuickLoginEvent;
import com.lanberix.streamline.events.SessionApprovedEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.SecretChars;
import com.lanberix.streamline.utils.SecureChars;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@Global
public class UserProviderImpl extends BaseProviderImpl implements UserProvider {
	/**
	 * Used when the config has no value under KEY_NUMBER_OF_ATTEMPTS, by both loginOffline and
	 * isReachedMaxFailedAttempts.
	 */
	private static final Integer DEFAULT_VALUE_NUMBER_OF_ATTEMPTS = 3;
	private static final String KEY_NUMBER_OF_ATTEMPTS = "number_of_attempts";
	/**
	 * Config flag that turns on failed-attempt counting for offline login; when it is false,
	 * isReachedMaxFailedAttempts returns false without loading the user.
	 */
	private static final String SETTING_PASSWORD_SECURITY = "password_security";
	/**
	 * Written by saveState and read back by restoreUserBy, so offline mode survives a restore from
	 * the database.
	 */
	private static final String KEY_LOGIN_IN_OFFLINE_MODE = "is_offline_mode";
	private static final String KEY_START_ACTION = "start";

	@Dependency(type = DeviceManagerImpl.class)
	protected DeviceManager deviceManager;
	@Dependency(type = PreferencesProviderImpl.class)
	protected PreferencesProvider preferencesProvider;
	@Dependency(type = NetworkManagerImpl.class)
	protected NetworkManager networkManager;
	@Dependency(type = StreamlineResourceProviderImpl.class)
	protected StreamlineResourceProvider resourceProvider;
	@Dependency(type = DBManagerImpl.class)
	protected DBManager dbManager;
	@Dependency(type = ConfigProviderImpl.class)
	protected ConfigProvider configProvider;
	@Dependency(type = MultiServerProviderImpl.class)
	protected MultiServerProvider serverProvider;
	@Dependency(type = L10NProviderImpl.class)
	protected L10NProvider l10n;
	@Dependency(type = GreenRobotEventBus.class)
	protected LanberixEventBus eventBus;

	/**
	 * Host name to logged user. ConcurrentHashMap rejects null keys, which is why hasLoggedUser
	 * checks the default host for null before looking it up.
	 */
	private volatile Map<String, User> loggedUsers = new ConcurrentHashMap<String, User>(3);
	/**
	 * True for a host while loginBackground runs for it; the finally block in loginBackground
	 * resets it, and a successful online login also resets it.
	 */
	private volatile Map<String, Boolean> isLoggingBackground = new ConcurrentHashMap<String, Boolean>(3);
	private volatile boolean isLogoutInProgress = false;
	private volatile Map<String, Boolean> isWaitingForLogin = new ConcurrentHashMap<String, Boolean>(3);
	/**
	 * Per-host approval flag that can mark a host approved even when the stored user's session
	 * status is not APPROVED; offline, quick, restore and login-code paths set it to true.
	 */
	private volatile Map<String, Boolean> hasApprovedLoggedUser = new ConcurrentHashMap<String, Boolean>(3);

	/**
	 * Set only by a successful loginOffline or by restoreUserBy from config; an online login to
	 * the default host sets it back to false.
	 */
	private volatile boolean isOfflineMode;

	public UserProviderImpl() {
		super(UserProviderImpl.class);
	}

	/**
	 * Returns null when no user is logged for the host.
	 */
	@Override
	public String getSession(String serverName) {
		return loggedUsers.containsKey(serverName) ? loggedUsers.get(serverName).getSession() : null;
	}

	@Override
	public String getJwt(String serverName) {
		return loggedUsers.containsKey(serverName) ? loggedUsers.get(serverName).getJwt() : null;
	}

	@Override
	public User getCurrentUser(String host) {
		return loggedUsers.get(host);
	}

	@Override
	public User getCurrentDefaultHostUser() {
		return getCurrentUser(serverProvider.getDefaultHost());
	}

	/**
	 * True in three cases: no user is logged for the host, the user's status is APPROVED, or the
	 * approval flag is set. For example, a FOR_APPROVAL user whose host flag sendLoginCodeToServer
	 * set to true counts as approved.
	 */
	@Override
	public boolean isSessionWithApprovedStatus(String serverName) {
		Boolean hasApproved = hasApprovedLoggedUser.get(serverName);

		return !loggedUsers.containsKey(serverName)
				|| loggedUsers.get(serverName).getSessionStatus() == SessionStatus.APPROVED
				|| hasApproved != null && hasApproved;
	}

	/**
	 * Reads the stored user from the database, not memory; a missing user or any other failure
	 * gives false, as does an empty session.
	 */
	@Override
	public boolean isStoredUserSessionWithApprovedStatus(String serverName, String userLogin) {
		try {
			User user = getUserDao().loadUserBy(serverName, userLogin);
			String session = user.getSession();
			return !TextUtils.isEmpty(session) && user.getSessionStatus() == SessionStatus.APPROVED;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isSessionWithNeedApproveStatus(String serverName) {
		return loggedUsers.containsKey(serverName) && loggedUsers.get(serverName).getSessionStatus() == SessionStatus.FOR_APPROVAL;
	}

	/**
	 * Two-factor counts as on when the in-memory user carries a non-empty otpToken; the private
	 * loginToServer stops before saving state in that case.
	 */
	@Override
	public boolean isTwoFactorAuthOn(String serverName) {
		return loggedUsers.containsKey(serverName) && loggedUsers.get(serverName).otpToken != null && !loggedUsers.get(serverName).otpToken.isEmpty();
	}

	private boolean isNeedTwoFactorAuth(User user) {
		return user.otpToken != null && !user.otpToken.isEmpty();
	}

	/**
	 * SSO login sends null password and OTP values with the SSO token, and stamps the login with
	 * the current time.
	 */
	@Override
	public void loginSsoToServer(String serverName, String login, String ssoToken) throws StatusException {
		loginToServer(serverName, login, null, null, null, ssoToken, System.currentTimeMillis());
	}

	@Override
	public void loginToServer(String host, String login, char[] password) throws StatusException {
		loginToServer(host, login, password, "", "", "", System.currentTimeMillis());
	}

	@Override
	public void loginToServer(String host, String login, char[] password, String otpToken, String otpCode) throws StatusException {
		loginToServer(host, login, password, otpToken, otpCode, "", System.currentTimeMillis());
	}

	/**
	 * Takes the password from the in-memory user if it has one, else from the DAO's stored
	 * password, and keeps the user's original logged time; the chars passed down are cleared in
	 * finally whether the login succeeds or throws.
	 */
	@Override
	public void loginToServer(String host, User user) throws StatusException {
		char[] password;
		if (user.hasPassword()) {
			password = SecureChars.copy(user.getPassword());
		} else {
			password = getUserDao().loadStoredPassword(host, user.getLogin());
		}
		try {
			loginToServer(host, user.getLogin(), password, "", "", "", user.getLoggedTime());
		} finally {
			SecureChars.clear(password);
		}
	}

	/**
	 * Main online login. It reads the stored session and failed-attempt count if the user is in
	 * the database, sends USER_LOGIN with device data, and fills in the returned user. The user is
	 * stored for the host only on the default host or when the session is approved. After that it
	 * stops early for a missing user or a pending two-factor step. Otherwise it persists state and
	 * wipes cached passwords.
	 */
	private void loginToServer(String host, String login, char[] password, String otpToken, String otpCode, String ssoToken, long loggedTime) throws StatusException {
		User user = null;
		String session = null;
		String failedAttempts = null;

		try {
			user = getUserDao().loadUserBy(host, login);
			session = user.getSession();
			// When the user is not in the database, session and failedAttempts stay null and are
			// sent that way.
			failedAttempts = Integer.toString(user.getFailedAttempts());

		} catch (NoSuchElementException e) {
			log.toDebug(String.format("User %s not found in database", login));
		} catch (Exception e) {
			log.toError(e);
		}

		String applicationVersion = deviceManager.getApplicationVersion();
		String releaseCode = deviceManager.getReleaseCode();
		String imei = deviceManager.getDeviceIdentifier();
		String deviceOsVersion = deviceManager.getAndroidVersion();
		Date lastVersionChangeDate = deviceManager.getVersionChangedOn();
		String oldImei = deviceManager.getOldDeviceIdentifier();
		// A missing old device identifier is sent as an empty string rather than null.
		oldImei = TextUtils.isEmpty(oldImei) ? "" : oldImei;
		String deviceModel = deviceManager.getDeviceModel();

		// The request gets its own wrapped chars, which the finally below clears on every outcome.
		SecretChars passwordChars = SecretChars.of(SecureChars.copy(password));

		LoginParameters loginParameters = new LoginParameters(login, passwordChars, applicationVersion, releaseCode, imei,
				oldImei, session, failedAttempts, deviceOsVersion, lastVersionChangeDate, deviceModel, otpToken, otpCode, ssoToken, getOffsetInHours());

		// user may be null here when the database had no entry; ConfigHelper receives it as is.
		boolean useDefaultIMEI = ConfigHelper.useDefaultIMEI(configProvider, user);
		String defaultIMEI = ConfigHelper.getDefaultIMEI(configProvider, user);

		if (useDefaultIMEI && !TextUtils.isEmpty(defaultIMEI)) {
			loginParameters.defaultDevice = defaultIMEI;
		}

		RequestTransmissionHolder request = networkManager.getRequestBuilder(host)
				.setCommand(NetCommands.USER_LOGIN)
				.setRequestParameters(loginParameters)
				.setResponseType(User.class)
				.build();
		try {
			User newUser = networkManager.execute(request);
			newUser.setServer(host);
			// A null or empty login falls back to the email the server returned.
			if (login != null && !login.isEmpty()) {
				newUser.setLogin(login);
			} else {
				newUser.setLogin(newUser.getEmail());
			}
			newUser.setPassword(SecureChars.copy(password));
			newUser.setLoggedTime(loggedTime);
			newUser.clearFailedAttempts();
			newUser.setTwoFactorOn(false);

			// The flag is on if either the response or the request carried a token. A second step
			// sent with an otpToken keeps the flag on even when the response token is empty.
			if ((newUser.otpToken != null && !newUser.otpToken.isEmpty()) || (loginParameters.otpToken != null && !loginParameters.otpToken.isEmpty())) {
				newUser.setTwoFactorOn(true);
			}

			// Only a token in the server response forces FOR_APPROVAL; a token present only in the
			// request leaves the server's status.
			if (isNeedTwoFactorAuth(newUser)) {
				newUser.setSessionStatus(SessionStatus.FOR_APPROVAL);
			}

			configProvider.putInt("last_logged_user_session_status", newUser.getSessionStatus().getCode(), false);

			// A non-default host keeps a new user only when it is approved. The default host
			// always stores it, so isSessionWithNeedApproveStatus and sendLoginCodeToServer can
			// see a pending session.
			if (host.equals(serverProvider.getDefaultHost()) || newUser.getSessionStatus().equals(SessionStatus.APPROVED)) {
				log.toDebug(String.format("Put to %s logged user %s", host, newUser.getLogin()));
				loggedUsers.put(host, newUser);
				boolean isSessionApproved = newUser.getSessionStatus() == SessionStatus.APPROVED;
				hasApprovedLoggedUser.put(host, isSessionApproved);
				if (isSessionApproved) {
					// restartDownloads does nothing for the default host, so only approved
					// secondary hosts resume downloads here.
					restartDownloads(host);
				}
			}
		} catch (StatusException e) {
			// On a suspended status the stored user is deleted and the completed-login flag is
			// cleared, then the exception is still rethrown. saveConfigCompletedLogin works on the
			// default host's logged user, whatever host failed.
			if (e.getStatus() == ResponseStatusProvider.CODE_STATUS_SUSPENDED) {
				try {
					User storedUser = getUserDao().loadUserBy(host, login);
					if (storedUser != null) {
						log.toDebug("Delete user from DB " + storedUser.getId());
						getUserDao().deleteUser(host, storedUser.getId());

						saveConfigCompletedLogin(false);
					}
				} catch (SQLException | NoSuchElementException exc) {
					log.toError(exc);
				}
			}
			throw e;
		} finally {
			SecretChars.clear(passwordChars);
		}
		// The interruption check comes after the request and throws an unchecked exception, which
		// the StatusException catch in loginBackground does not handle.
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException("Login process was interrupted");
		}

		// Reached only after a successful response.
		isLoggingBackground.put(host, false);

		// Reads whatever is stored for the host; for a non-default host with an unapproved session
		// nothing new was stored, so this may be null.
		user = loggedUsers.get(host);
		if (user == null) {
			log.toError(String.format("Logged user is null for %s", host));
			return;
		}

		// A pending two-factor login returns before saveState and clearCachedPasswords, so the
		// user is not persisted yet and keeps its password in memory.
		if (isTwoFactorAuthOn(host)) {
			return;
		}

		// A response without a role is rejected only after the user was already put into
		// loggedUsers.
		if (user.getRole() == null) {
			throw new StatusException("Can`t login user with damage data");
		}

		// Persists every logged user, then drops the stored password when this login used an empty
		// one, then wipes in-memory passwords.
		saveState();
		if (SecureChars.isEmpty(password)) {
			getUserDao().clearStoredPassword(host, user.getLogin());
		}
		clearCachedPasswords();
		if (host.equals(serverProvider.getDefaultHost())) {
			isOfflineMode = false;
		}

		// Only the default host's server time is used for clock synchronisation.
		if (host.equals(serverProvider.getDefaultHost()))
			DateUtils.synchronizeTimeWithServer(configProvider, user.getServerTime());

	}

	/**
	 * Gets the local zone offset at this moment, so daylight saving applies. For example, +5:45 is
	 * 345 minutes, 345/30 = 11.5, which Math.round takes to 12, giving 6.0 hours. For -3:30,
	 * -210/30 = -7, giving -3.5.
	 */
	private double getOffsetInHours() {
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(System.currentTimeMillis());
		// Integer division drops any seconds in the offset.
		int offs = offset/  (1000*60);
		float offsEx = (float) offs / 30;

		// Rounded to the nearest half hour
		return Math.round(offsEx) * 0.5f;
	}

	/**
	 * Secondary hosts only; the downloader comes from the global dependency injector.
	 */
	private void restartDownloads(String host) {
		if (!host.equals(serverProvider.getDefaultHost())) {
			UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
			useCaseProvider.getDownloader().startAllWaiting(host);
		}
	}

	/**
	 * Works on the default host only. It refuses when the attempt cap is reached, when no password
	 * is stored, or when the last login is more than four days old. A match sets offline mode and
	 * also logs in the same login on every other host from the database.
	 */
	@Override
	public void loginOffline(String userLogin, char[] userPassword) throws StatusException {
		log.toDebug(String.format("Login offline, user: %s", userLogin));

		String host = serverProvider.getDefaultHost();

		try {
			log.toTrace("Try to find user in DB");
			UserDao userDao = getUserDao();

			User user = userDao.loadUserBy(host, userLogin);

			int numberOfAttempts = configProvider.getIntBy(KEY_NUMBER_OF_ATTEMPTS, DEFAULT_VALUE_NUMBER_OF_ATTEMPTS, false);
			// The cap is checked before the password, so a locked user is refused even with the
			// right password.
			if (user.isReachedMaxFailedAttempts(numberOfAttempts)) {
				throw new StatusException(l10n.getStringFor(R.string.error_attempts_exceeded));
			}

			if (!userDao.hasStoredPassword(host, userLogin)) {
				throw new StatusException(l10n.getStringFor(R.string.error_login_offline_refused));
			}

			if (userDao.matchesStoredPassword(host, userLogin, userPassword)) {
				// For example, a user last logged five days ago is refused with the same message
				// as one with no stored password.
				long allowedPeriod = TimeUnit.DAYS.toMillis(4);
				long sincePreviousLogin = System.currentTimeMillis() - user.getLoggedTime();
				if (sincePreviousLogin > allowedPeriod) {
					throw new StatusException(l10n.getStringFor(R.string.error_login_offline_refused));
				}

				user.setLoggedTime(System.currentTimeMillis());
				isOfflineMode = true;
				user.clearFailedAttempts();
				userDao.createOrUpdateKeepingPassword(user);

				log.toDebug(String.format("Put to %s logged user %s", host, user.getLogin()));
				loggedUsers.put(host, user);
				hasApprovedLoggedUser.put(host, true);

				List<String> hosts = serverProvider.getAllAvailableHosts();

				// Other hosts are filled from the database without any password check; a failure
				// on one host is logged and the loop moves on.
				for (String h : hosts) {
					if (h.equals(host)) {
						continue;
					}

					try {
						User multiHostUser = getUserDao().loadUserBy(h, userLogin);
						if (multiHostUser != null) {
							log.toDebug(String.format("Put to %s logged user %s", h, multiHostUser.getLogin()));
							loggedUsers.put(h, multiHostUser);
							hasApprovedLoggedUser.put(h, true);
						}
					} catch (Exception e) {
						log.toError(e);
						continue;
					}
				}

				saveState();
				clearCachedPasswords();

			} else if (configProvider.getBoolBy(SETTING_PASSWORD_SECURITY)) {
				// The counter is persisted before the remaining attempts are computed. With a cap
				// of 3, a counter that reaches 2 leaves 1 attempt and gives the remaining-attempts
				// message; a counter of 3 leaves 0 and gives the exceeded message.
				user.increaseFailedAttempts(numberOfAttempts);
				userDao.createOrUpdateKeepingPassword(user);
				int restAttempts = numberOfAttempts - user.getFailedAttempts();
				log.toError(String.format(l10n.getStringFor(R.string.log_error_login_with_rest_attempts),
						user.getFailedAttempts(), numberOfAttempts));
				if (restAttempts == 0) {
					throw new StatusException(l10n.getStringFor(R.string.error_attempts_exceeded));
				}
				throw new StatusException(String.format(l10n.getStringFor(R.string.error_login_with_rest_attempts),
						restAttempts));
			} else {
				throw new StatusException(l10n.getStringFor(R.string.error_incorrect_user_or_password));
			}

		} catch (SQLException e) {
			// A database error becomes a local unknown error, and a user missing from the database
			// becomes an incorrect login.
			log.toError(e);
			throw new StatusException(e.getMessage(), ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
		} catch (NoSuchElementException e) {
			log.toError(e);
			throw new StatusException(ResponseStatusProvider.CODE_INCORRECT_LOGIN);
		}
	}

	/**
	 * Tries every available host, matching the password against that host's stored password. There
	 * is no attempt cap and no age limit, and offline mode is not changed. A failure on the
	 * default host throws and ends the loop, so hosts after it are not tried. A failure on any
	 * other host is only logged. Each matching host calls saveState right away.
	 */
	@Override
	public void loginQuickly(String userLogin, char[] userPassword) throws StatusException {
		log.toDebug(String.format("Login quickly, user: %s", userLogin));

		if (SecureChars.isEmpty(userPassword)) {
			throw new StatusException(ResponseStatusProvider.CODE_INCORRECT_LOGIN);
		}

		List<String> hosts = serverProvider.getAllAvailableHosts();
		for (String host : hosts) {
			try {
				log.toTrace(String.format("Try to find user in DB for %s", host));

				UserDao userDao = getUserDao();
				User user = userDao.loadUserBy(host, userLogin);
				if (!userDao.matchesStoredPassword(host, userLogin, userPassword)) {
					// A password mismatch is turned into the same exception as a missing user, so
					// both share the handling below.
					throw new NoSuchElementException("User with specified login and password not found");
				}

				user.setLoggedTime(System.currentTimeMillis());
				user.clearFailedAttempts();
				log.toDebug(String.format("Put to %s logged user %s", host, user.getLogin()));
				loggedUsers.put(host, user);
				saveState();
				clearCachedPasswords();
				hasApprovedLoggedUser.put(host, true);
			} catch (SQLException e) {
				log.toError(e);
				if (host.equals(serverProvider.getDefaultHost())) {
					throw new StatusException(e.getMessage(), ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
				}
			} catch (NoSuchElementException e) {
				log.toError(e);
				if (host.equals(serverProvider.getDefaultHost())) {
					throw new StatusException(ResponseStatusProvider.CODE_INCORRECT_LOGIN);
				}
			}
		}
	}

	/**
	 * Sends USER_CHANGE_PASSWORD and does not read a response. It does not update the stored
	 * password or the logged user. The stored user is loaded only for the default-IMEI setting,
	 * and may be null.
	 */
	@Override
	public void changePassword(String host, String login, String oldPassword, String newPassword, String session) throws StatusException {
		ChangePasswordParameters changePasswordParameters = new ChangePasswordParameters(
				session, login, oldPassword, newPassword, newPassword,
				deviceManager.getApplicationVersion(), deviceManager.getDeviceIdentifier());

		User user = null;

		try {
			user = getUserDao().loadUserBy(host, login);
		} catch (Exception e) {
			log.toError(e);
		}

		boolean useDefaultIMEI = ConfigHelper.useDefaultIMEI(configProvider, user);
		String defaultIMEI = ConfigHelper.getDefaultIMEI(configProvider, user);

		if (useDefaultIMEI && !TextUtils.isEmpty(defaultIMEI)) {
			changePasswordParameters.defaultDevice = defaultIMEI;
		}

		RequestTransmissionHolder request = networkManager.getRequestBuilder(host)
				.setCommand(NetCommands.USER_CHANGE_PASSWORD)
				.setRequestParameters(changePasswordParameters)
				.build();

		networkManager.execute(request);

		// As with login, an interruption after the request surfaces as an unchecked exception.
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException("Change password process was interrupted");
		}
	}

	/**
	 * Returns true when a background login is already running for the host, when the re-login ends
	 * approved, when internet is unavailable, and in the final fallback branch. Errors are
	 * recorded per server and posted on the event bus. A logout in progress returns false with no
	 * event.
	 */
	@Override
	public boolean loginBackground(String serverName) {
		boolean loginSuccessful = false;

		if (this.isLoggingBackground(serverName)) {
			log.toDebug(String.format("Background login is in progress for %s", serverName));
			loginSuccessful = true;
		} else if (isLogoutInProgress) {
			log.toDebug("Background logout is in progress");
		} else {
			isLoggingBackground.put(serverName, true);
			char[] password = null;
			try {
				User currentUser = getCurrentUser(serverProvider.getDefaultHost());
				// The password comes from the config key, not the DAO; the finally below clears
				// it.
				password = configProvider.getCharsBy("last_logged_user_password", false);
				if (currentUser == null || SecureChars.isEmpty(password)) {
					sendBackgroundLoginErrorEvent(serverName,
							new BackgroundLoginWithErrorEvent(this, serverName, "Session not found. You must first login."));
				} else if (isSessionWithApprovedStatus(serverName)) {
					// Re-login runs when the host is approved or has no user yet, since
					// isSessionWithApprovedStatus is true for an absent host.
					loginToServer(serverName, currentUser.getLogin(), password);
					// Checked again after login because an unapproved non-default session is not
					// stored in loggedUsers.
					if (isSessionWithApprovedStatus(serverName) && loggedUsers.containsKey(serverName)) {
						eventBus.post(new SessionApprovedEvent(this));
						serverProvider.clearLoginError(serverName);
						configProvider.syncStateFromServer();
						loginSuccessful = true;
					} else {
						sendBackgroundLoginErrorEvent(serverName,
								new BackgroundLoginWithErrorEvent(this, serverName, "Session not approved"));
					}
				} else if (hasLoggedUser()) {
					sendBackgroundLoginErrorEvent(serverName,
							new BackgroundLoginWithErrorEvent(this, serverName, "Session not approved"));
				} else {
					loginSuccessful = true;
				}
			} catch (StatusException e) {
				// An empty message is replaced by the message for the status code. Unavailable
				// internet counts as success. An unsupported version stores the error and posts a
				// logout-and-reset event. Any other status posts a background login error with the
				// status attached.
				log.toError(e);
				isLoggingBackground.put(serverName, false);

				if (TextUtils.isEmpty(e.getMessage())) {
					ResponseStatusProvider bundleProvider = DependencyInjector.getInstance(ResponseStatusProviderImpl.class);
					e = new StatusException(bundleProvider.getMessageForCode(e.getStatus()), e.getStatus());
				}
				if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
					loginSuccessful = true;
				} else if (e.getStatus() == ResponseStatusProvider.CODE_UNSUPPORTED_VERSION) {
					serverProvider.putLoginError(serverName, e);
					eventBus.post(new NeedLogoutAndResetQuickLoginEvent(this, e.getMessage()));
				} else {
					BackgroundLoginWithErrorEvent event = new BackgroundLoginWithErrorEvent(this, serverName, e.getMessage());
					event.status = e.getStatus();
					sendBackgroundLoginErrorEvent(serverName, event);
					loginSuccessful = false;
				}

			} finally {
				// Resetting here also covers the unchecked interruption exceptions thrown by
				// loginToServer.
				isLoggingBackground.put(serverName, false);
				SecureChars.clear(password);
			}
		}
		return loginSuccessful;
	}

	@Override
	public void sendBackgroundLoginErrorEvent(String serverName, BackgroundLoginWithErrorEvent event) {
		serverProvider.putLoginError(serverName, new Exception(event.error));
		eventBus.post(event);
	}

	@Override
	public boolean isUserLoggedInOffline() {
		return isOfflineMode;
	}

	@Override
	public boolean isLoggingBackground(String serverName) {
		return isLoggingBackground.containsKey(serverName) && isLoggingBackground.get(serverName);
	}

	/**
	 * Loads the same database id on every available host, clears its in-memory password and marks
	 * the host approved. A failure on the default host throws and ends the loop; failures on other
	 * hosts are only logged.
	 */
	@Override
	public void restoreUserBy(int id) throws StatusException {
		log.toDebug(String.format("Restore user from DB, id: %d", id));

		List<String> hosts = serverProvider.getAllAvailableHosts();

		for (String host : hosts) {
			try {
				User user = getUserDao().loadUserBy(host, id);
				user.clearPassword();
				log.toDebug(String.format("Put to %s logged user %s", host, user.getLogin()));
				loggedUsers.put(host, user);
				// Read from config on each loop pass, so the value saved by the last saveState
				// applies.
				isOfflineMode = configProvider.getBoolBy(KEY_LOGIN_IN_OFFLINE_MODE);
				hasApprovedLoggedUser.put(host, true);
			} catch (SQLException | NoSuchElementException e) {
				log.toError(e);
				if (host.equals(serverProvider.getDefaultHost())) {
					throw new StatusException(e.getMessage(), ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
				}
			}
		}
	}

	/**
	 * False unless a user is logged, a shift is found and a threshold is set. Otherwise it
	 * compares now with today's shift end. With an 18:00 end and a 30-minute threshold, 18:20
	 * gives 20 minutes, which is within the threshold and returns false, while 18:45 returns true.
	 */
	@Override
	public boolean isOvertime() {
		log.toTrace("Check is overtime");
		if (!hasLoggedUser()) {
			log.toTrace("No one logged user found");
			return false;
		}
		Shift shift = getUserShift();
		if (shift == null) {
			log.toTrace("No one shift found");
			return false;
		}
		// -1 is the marker for an unset threshold; any other value is taken as minutes.
		int overtimeThreshold = configProvider.getIntBy("overtime_threshold", -1);
		if (overtimeThreshold == -1) {
			log.toTrace("Overtime threshold not specified");
			return false;
		}

		long logoutTime = deviceManager.getCurrentRealDate().getTime();

		long shiftEndTime;
		try {
			shiftEndTime = toMillis(shift.end);
			long deltaFromShiftEnd = logoutTime - shiftEndTime;
			if (deltaFromShiftEnd <= 0) {
				log.toTrace("Logout before shift end");
				return false;
			}
			if ((deltaFromShiftEnd) <= TimeUnit.MINUTES.toMillis(overtimeThreshold)) {
				log.toTrace("Logout after shift end and before threshold");
				return false;
			}
			return true;
		} catch (ParseException e) {
			log.toError(e);
		}

		return false;
	}

	/**
	 * Picks the shift whose start, placed on today's date, is closest to the login time and less
	 * than one day away. For example, a login at 08:10 against starts of 08:00 and 20:00 gives
	 * deltas of 10 minutes and 11h50, so 08:00 wins. Shifts missing a start or end are skipped. It
	 * needs a logged default-host user, which isOvertime checks first.
	 */
	private Shift getUserShift() {
		long minDelta = TimeUnit.DAYS.toMillis(1);
		Shift userShift = null;

		String host = serverProvider.getDefaultHost();
		long loginTime = loggedUsers.get(host).getLoggedTime();

		List<Shift> shifts = resourceProvider.getShifts();

		for (Shift shift : shifts) {
			try {
				if (shift.start == null || shift.end == null) {
					continue;
				}

				long delta = Math.abs(loginTime - toMillis(shift.start));

				if (delta < minDelta) {
					minDelta = delta;
					userShift = shift;
				}
			} catch (ParseException e) {
				log.toError(e);
			}
		}

		return userShift;
	}

	/**
	 * Takes only the hour and minute of the parsed string and places them on the current real date
	 * in the default zone. Seconds and milliseconds stay those of the current date.
	 */
	protected long toMillis(String tmStr) throws ParseException {

		Calendar thisDateCalendar = Calendar.getInstance();
		thisDateCalendar.setTime(deviceManager.getCurrentRealDate());

		Date tradeDate = com.lanberix.streamline.domain.util.DateUtils.INSTANCE.tryParseDate(tmStr);
		Calendar shiftCalendar = Calendar.getInstance();
		shiftCalendar.setTime(tradeDate);

		thisDateCalendar.set(Calendar.HOUR_OF_DAY, shiftCalendar.get(Calendar.HOUR_OF_DAY));
		thisDateCalendar.set(Calendar.MINUTE, shiftCalendar.get(Calendar.MINUTE));

		long result = thisDateCalendar.getTime().getTime();

		log.toTrace(String.format("%s to millis is %d", tmStr, result));

		return result;
	}

	protected UserDao getUserDao() {
		return (UserDao) dbManager.getDao(User.class);
	}

	/**
	 * Each user's session is cleared and persisted before the map is emptied. The approval,
	 * waiting and background flags are left for clear().
	 */
	@Override
	public void logout() {
		for (User user : loggedUsers.values()) {
			resetSession(user);
			user.clearPassword();
		}

		loggedUsers.clear();
	}

	private void clearCachedPasswords() {
		for (User user : loggedUsers.values()) {
			user.clearPassword();
		}
	}

	@Override
	public char[] readStoredPassword(String host, String login) {
		return getUserDao().loadStoredPassword(host, login);
	}

	public boolean userLoggedInOfflineMode() {
		return isOfflineMode;
	}

	/**
	 * Only the default host counts; the null check comes first because ConcurrentHashMap rejects
	 * null keys.
	 */
	@Override
	public boolean hasLoggedUser() {
		String host = serverProvider.getDefaultHost();
		return host != null && loggedUsers.containsKey(host);
	}

	@Override
	public boolean hasApprovedLoggedUser() {
		return hasLoggedUser() && hasApprovedLoggedUser.containsKey(serverProvider.getDefaultHost()) && hasApprovedLoggedUser.get(serverProvider.getDefaultHost());
	}

	/**
	 * Writes every logged user while keeping each stored password, then the offline flag. A SQL
	 * error is logged and skips the offline flag write.
	 */
	@Override
	public void saveState() {
		try {
			UserDao userDao = getUserDao();
			for (User user : loggedUsers.values()) {
				userDao.createOrUpdateKeepingPassword(user);
			}
			configProvider.putBoolean(KEY_LOGIN_IN_OFFLINE_MODE, isOfflineMode);
		} catch (SQLException e) {
			log.toError(e);
		}
	}

	/**
	 * Manager features always use the default permission. The activity dashboard is granted to
	 * admins. Otherwise the first allow function matching the feature name decides, and a core
	 * feature also needs SL_CORE to be allowed. With no match or no logged user, the default
	 * applies.
	 */
	@Override
	public boolean isFeatureAllowed(Feature feature) {
		if (feature.isManagerFeature()) {
			return getFeatureDefaultPermission(feature);
		}

		if (hasLoggedUser()) {
			User user = getCurrentUser(serverProvider.getDefaultHost());
			if (feature == Feature.ACTIVITY_DASHBOARD && user.isAdmin()) {
				return true;
			}
			if (user.getAllowedFunction() != null) {
				for (AllowFunction allowFunction : user.getAllowedFunction()) {
					if (allowFunction.getName().equals(feature.getName())) {
						if (!allowFunction.isAllow() || forbiddenBySlCoreFeature(feature)) {
							return false;
						}
						return true;
					}
				}
			}
		}

		return getFeatureDefaultPermission(feature);
	}

	private boolean forbiddenBySlCoreFeature(Feature feature) {
		if (feature.isCore()) {
			return !isFeatureAllowed(Feature.SL_CORE);
		}

		return false;
	}

	/**
	 * Defaults: manager features and the activity dashboard are denied, and every other feature is
	 * allowed.
	 */
	protected boolean getFeatureDefaultPermission(Feature feature) {
		if (feature.isManagerFeature()) {
			return false;
		}

		switch (feature) {
			case ACTIVITY_DASHBOARD:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Returns the settings of the first allow function matching the feature name, or an empty map.
	 * A later setting with the same name overwrites an earlier one.
	 */
	@Override
	public HashMap<String, String> getFeatureSettings(Feature feature) {
		HashMap<String, String> settingAsParamValuePairs = new HashMap<>();

		if (hasLoggedUser()) {
			User user = getCurrentUser(serverProvider.getDefaultHost());
			List<AllowFunction> allowFunctions = user.getAllowedFunction();
			if (allowFunctions != null) {
				AllowFunction allowedFunction = null;
				for (AllowFunction allowFunction : allowFunctions) {
					if (allowFunction.getName().equals(feature.getName())) {
						allowedFunction = allowFunction;
						break;
					}
				}
				if (allowedFunction != null && allowedFunction.getSettings() != null) {
					for (AllowFunctionSetting setting : allowedFunction.getSettings()) {
						settingAsParamValuePairs.put(setting.name, setting.value);
					}
				}
			}
		}
		return settingAsParamValuePairs;
	}

	/**
	 * Persists with plain createOrUpdate rather than the password-keeping variant used by
	 * saveState.
	 */
	@Override
	public void resetSession(User user) {
		log.toDebug("Reset session");
		user.setSession(null);
		try {
			getUserDao().createOrUpdate(user);
		} catch (SQLException e) {
			log.toError(e);
		}
	}

	/**
	 * The key includes the application version code, so the same login on the same host counts as
	 * first-time again after the version code changes.
	 */
	@Override
	public boolean isLoggedFirstTime(String host, String login) {
		return !configProvider.getBoolBy(getUserHostKey(host, login), false, false);
	}

	/**
	 * Format is login@host@versionCode.
	 */
	private String getUserHostKey(String host, String login) {
		return String.format("%s@%s@%d", login, host, deviceManager.getApplicationVersionCode());
	}

	@Override
	public boolean isLogoutInProgress() {
		return isLogoutInProgress;
	}

	@Override
	public void setLogoutInProgress(boolean isLogoutInProgress) {
		this.isLogoutInProgress = isLogoutInProgress;
	}

	@Override
	public boolean isWaitingForLogin(String serverName) {
		return isWaitingForLogin.containsKey(serverName) && isWaitingForLogin.get(serverName);
	}

	@Override
	public void setIsWaitingForLogin(String serverName, boolean isWaitingForLogin) {
		if (serverName != null) {
			this.isWaitingForLogin.put(serverName, isWaitingForLogin);
		}
	}

	/**
	 * False when password security is off or the user cannot be loaded; uses the same cap and
	 * default as loginOffline.
	 */
	@Override
	public boolean isReachedMaxFailedAttempts(String userLogin) {
		if (!configProvider.getBoolBy(SETTING_PASSWORD_SECURITY)) {
			return false;
		}
		String host = serverProvider.getDefaultHost();

		int numberOfAttempts = configProvider.getIntBy(KEY_NUMBER_OF_ATTEMPTS, DEFAULT_VALUE_NUMBER_OF_ATTEMPTS, false);
		try {
			User usr = getUserDao().loadUserBy(host, userLogin);

			return usr.isReachedMaxFailedAttempts(numberOfAttempts);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns only the message text of the server's login-code response.
	 */
	@Override
	public String requestLoginCodeFromServer() throws StatusException {
		RequestTransmissionHolder requestTransmissionHolder = networkManager.getRequestBuilder(serverProvider.getDefaultHost())
				.setCommand(NetCommands.USER_LOGIN_REQUEST_CODE)
				.setResponseType(LoginRequestCode.class)
				.build();

		LoginRequestCode loginRequestCode = networkManager.execute(requestTransmissionHolder);

		return loginRequestCode.getMessage();
	}

	/**
	 * If execute throws, nothing below runs. Once the server accepts the code, the default host is
	 * marked approved and its logged user's status is set to APPROVED. restartDownloads then does
	 * nothing, since this is always the default host.
	 */
	@Override
	public void sendLoginCodeToServer(String loginCode) throws StatusException {
		String host = serverProvider.getDefaultHost();

		RequestTransmissionHolder requestTransmissionHolder = networkManager.getRequestBuilder(host)
				.setCommand(NetCommands.USER_LOGIN_SEND_CODE)
				.setRequestParameters(new SendLoginCodeParameters(loginCode))
				.build();

		networkManager.execute(requestTransmissionHolder);

		hasApprovedLoggedUser.put(host, true);
		if (loggedUsers.containsKey(host)) {
			User user = loggedUsers.get(host);
			if (user != null) {
				user.setSessionStatus(SessionStatus.APPROVED);
			}
		}
		restartDownloads(host);
	}

	/**
	 * Resets flags and login errors, but leaves loggedUsers and offline mode as they are.
	 */
	@Override
	public void clear() {
		isLoggingBackground.clear();
		isLogoutInProgress = false;
		isWaitingForLogin.clear();
		hasApprovedLoggedUser.clear();
		serverProvider.clearLoginErrors();
	}

	@Override
	public void markUserCompletedLogin() {
		saveConfigCompletedLogin(true);
	}

	/**
	 * Does nothing without a stored device token; otherwise it sends the push setup with the start
	 * action asynchronously to the default host.
	 */
	@Override
	public void restartPushNotifications() {
		final String token = preferencesProvider.getGlobal().getString("device_token", "");

		if (token.isEmpty()) {
			return;
		}

		String host = serverProvider.getDefaultHost();

		RequestTransmissionHolder request = networkManager.getRequestBuilder(host)
				.setCommand(NetCommands.PUSH_NOTIFICATIONS_SETUP)
				.setRequestParameters(new PushNotificationsSetupParameters(token, KEY_START_ACTION)).build();

		networkManager.executeAsync(request);
	}

	/**
	 * A user who is missing or cannot be loaded is treated as having two-factor off.
	 */
	@Override
	public boolean twoFactorIsOff(String serverName, String login) {
		try {
			User usr = getUserDao().loadUserBy(serverName, login);
			return !usr.twoFactorOn;
		} catch (Exception e) {
			return true;
		}

	}

	/**
	 * Writes the flag under the default host's logged user key, and does nothing when no user is
	 * logged there.
	 */
	private void saveConfigCompletedLogin(boolean isCompleted) {
		String host = serverProvider.getDefaultHost();
		if (!loggedUsers.containsKey(host)) {
			log.toError("Try markUserCompletedLogin when user is null");
			return;
		}
		configProvider.putBoolean(getUserHostKey(host, loggedUsers.get(host).getLogin()), isCompleted, false);
	}
}
