/*
 * Runs account operations (sign-in, registration, profile fetch and update, logout, password
 * recovery and check) by asking DownloadService to send each request and relaying the
 * NotificationCenter result to a weakly held ProfileListener. The request methods register their
 * handler just before sending, so a handler hears results only after its operation has been
 * started once. Sign-in and registration take two steps: on success their handlers bind the user
 * to the basket session, and BindUserHandler then reports authorized or registered by the action
 * carried in the result. Fetched and signed-in profile fields are saved encrypted in user
 * settings, and a failed fetch falls back to decrypting them.
 */
package com.brimeto.core.dataModels.bunny;

import android.os.Handler;
import android.os.Message;

import com.brimeto.App;
import com.brimeto.core.ConstantsHolder;
import com.brimeto.core.AesCipher;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.errors.BasketError;
import com.brimeto.core.network.results.BindUserResult;
import com.brimeto.core.network.results.LogoutResult;
import com.brimeto.core.network.results.PasswordCheckResult;
import com.brimeto.core.network.results.RecoverPasswordResult;
import com.brimeto.core.network.results.RegisterResult;
import com.brimeto.core.network.results.UserInfoResult;
import com.brimeto.core.network.results.UserInfoUpdateResult;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ProfileDataModel {
	public static final String cipherKey = String.valueOf("masterPassword".length() + 5);
	/**
	 * Filled on the first getSessionId call and shared by all instances and static methods; later
	 * changes to the setting are not seen.
	 */
	private static String sessionIdCache;
	/**
	 * Empty until setListener; every handler returns early while get() yields null.
	 */
	private WeakReference<ProfileListener> listener = new WeakReference<ProfileListener>(null);
	private AuthorizeHandler authorizeHandler = new AuthorizeHandler();
	private RegisterHandler registerHandler = new RegisterHandler();
	private UserInfoHandler userInfoHandler = new UserInfoHandler();
	private BindUserHandler bindHandler = new BindUserHandler();
	private LogoutHandler logoutHandler = new LogoutHandler();
	private UserInfoUpdateHandler userInfoUpdateHandler = new UserInfoUpdateHandler();
	private RecoverPasswordHandler recoverPasswordHandler = new RecoverPasswordHandler();
	private PasswordCheckHandler passwordCheckHandler = new PasswordCheckHandler();

	public void setListener(ProfileListener listener) {
		this.listener = new WeakReference<ProfileListener>(listener);
	}

	/**
	 * The result goes to AuthorizeHandler, which on success starts the basket binding instead of
	 * reporting success.
	 */
	public void authorize(String login, String pass) {
		NotificationCenter.getInstance().addObserver(authorizeHandler, Enums.NotificationNames.USER_AUTHORIZE_RESULT);
		DownloadService.getInstance().authorize(login, pass);
	}

	/**
	 * Like authorize: success is reported only after RegisterHandler has bound the new user to the
	 * basket.
	 */
	public void register(String lastName, String firstName, String email, String phone, String pass) {
		NotificationCenter.getInstance().addObserver(registerHandler, Enums.NotificationNames.USER_REGISTER_RESULT);
		DownloadService.getInstance().register(lastName, firstName, email, phone, pass);
	}

	/**
	 * Handled by UserInfoHandler, which also saves the profile or falls back to the saved one.
	 */
	public void fetchUserInfo(String userId) {
		NotificationCenter.getInstance().addObserver(userInfoHandler, Enums.NotificationNames.GET_USER_INFO_RESULT);
		DownloadService.getInstance().requestUserInfo(userId);
	}

	public void logout() {
		NotificationCenter.getInstance().addObserver(logoutHandler, Enums.NotificationNames.LOGOUT_RESULT);
		DownloadService.getInstance().logout(getSessionId());
	}

	/**
	 * The email is passed separately from the descriptor; the result arrives at
	 * UserInfoUpdateHandler.
	 */
	public void updateUserInfo(String email, UserInfoDescriptor userInfo, String password) {
		NotificationCenter.getInstance().addObserver(userInfoUpdateHandler, Enums.NotificationNames.USER_INFO_UPDATE_RESULT);
		DownloadService.getInstance().updateUserInfo(email, userInfo, password);
	}

	public void recoverPassword(String email) {
		NotificationCenter.getInstance().addObserver(recoverPasswordHandler, Enums.NotificationNames.RECOVER_PASSWORD_RESULT);
		DownloadService.getInstance().recoverPassword(email);
	}

	public void checkPassword(String email, String password) {
		NotificationCenter.getInstance().addObserver(passwordCheckHandler, Enums.NotificationNames.PASSWORD_CHECK_RESULT);
		DownloadService.getInstance().checkPassword(email, password);
	}

	/**
	 * Static and listener-free: no handler is registered, so its result is not reported here. When
	 * no sale location is stored locally, nothing is sent.
	 */
	public static void bindSaleLocation() {
		SaleLocationGroupInfo myLocationInfo = new DatabaseProvider(App.context).getMySaleLocationGroupInfo();
		if (myLocationInfo != null)
			DownloadService.getInstance().setSaleLocation(getSessionId(), myLocationInfo.saleLocationId);
	}

	/**
	 * Lazy cache: if the setting yields null, the next call reads it again.
	 */
	private static String getSessionId() {
		if (sessionIdCache == null)
			sessionIdCache = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID);

		return sessionIdCache;
	}

	public interface ProfileListener {
		void loggedOut();

		void authorizeFailed(BasketError error, ArrayList<BasketError> errors);

		void authorized(UserInfoDescriptor userInfo);

		void logoutFailed(BasketError error, ArrayList<BasketError> errors);

		void userInfoLoaded(UserInfoDescriptor userInfo);

		void userInfoLoadedWithError(BasketError error, ArrayList<BasketError> errors, UserInfoDescriptor userInfo);

		void registered(String userId);

		void registerFailed(BasketError error, ArrayList<BasketError> errors);

		void infoUpdated();

		void infoUpdateFailed(BasketError error, ArrayList<BasketError> basketErrors);

		void passwordRecovered();

		void passwordRecoverFailed(BasketError error, ArrayList<BasketError> basketErrors);

		void passwordChecked();

		void passwordCheckFailed(BasketError error, ArrayList<BasketError> basketErrors);
	}

	/**
	 * Passed into bindUserToBasket and returned in BindUserResult.action, which is how
	 * BindUserHandler tells a sign-in from a registration.
	 */
	public enum ProfileAction {
		Authorization, Registration
	}

	/**
	 * On success it does not notify the listener yet; it registers BindUserHandler and binds the
	 * returned user to the basket session. On failure it reports authorizeFailed directly.
	 */
	private class AuthorizeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			UserInfoResult result = (UserInfoResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.error == null) {
				UserInfoDescriptor descriptor = result.userInfo;
				NotificationCenter.getInstance().addObserver(bindHandler, Enums.NotificationNames.BIND_USER_TO_BASKET_RESULT);
				// The token from the sign-in result is forwarded with the binding request.
				DownloadService.getInstance().bindUserToBasket(getSessionId(), descriptor, ProfileAction.Authorization, result.token);
			} else
				listener.get().authorizeFailed(result.error, result.errors);
		}
	}

	/**
	 * The descriptor sent for binding is filled with only the userId and email from the result;
	 * its other fields stay at their defaults.
	 */
	private class RegisterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			RegisterResult result = (RegisterResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.error == null) {
				UserInfoDescriptor descriptor = new UserInfoDescriptor();
				descriptor.userId = result.userId;
				descriptor.email = result.email;
				NotificationCenter.getInstance().addObserver(bindHandler, Enums.NotificationNames.BIND_USER_TO_BASKET_RESULT);
				DownloadService.getInstance().bindUserToBasket(getSessionId(), descriptor, ProfileAction.Registration, result.token);
			} else
				listener.get().registerFailed(result.error, result.errors);
		}
	}

	/**
	 * On success, encrypts name, surname, email and mobile phone into their settings keys before
	 * calling userInfoLoaded. On failure, decrypts the same four keys into a new descriptor.
	 */
	private class UserInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			UserInfoResult result = (UserInfoResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			AesCipher crypto = new AesCipher();
			if (result.error == null) {
				UserInfoDescriptor descriptor = result.userInfo;
				UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.name),
					UserSettingsManager.SettingsKeys.USER_NAME);
				UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.surname),
					UserSettingsManager.SettingsKeys.USER_SURNAME);
				UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.email),
					UserSettingsManager.SettingsKeys.USER_EMAIL);
				UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.mobilePhone),
					UserSettingsManager.SettingsKeys.USER_PHONE);
				listener.get().userInfoLoaded(descriptor);
			} else {
				// fall back to the locally stored user data
				UserInfoDescriptor descriptor = new UserInfoDescriptor();
				String encryptedName = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_NAME);
				String encryptedSurname = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_SURNAME);
				String encryptedEmail = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_EMAIL);
				String encryptedPhone = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_PHONE);
				descriptor.name = crypto.decrypt(encryptedName);
				descriptor.surname = crypto.decrypt(encryptedSurname);
				descriptor.email = crypto.decrypt(encryptedEmail);
				descriptor.mobilePhone = crypto.decrypt(encryptedPhone);
				// Reports the error and the stored profile in one callback.
				listener.get().userInfoLoadedWithError(result.error, result.errors, descriptor);
			}
		}
	}

	/**
	 * Completes both sign-in and registration, choosing by result.action. Only sign-in writes the
	 * encrypted profile fields to settings before calling authorized; registration just passes the
	 * userId to registered. A failure goes to authorizeFailed or registerFailed by the same test,
	 * and an action that is neither gives no callback.
	 */
	private class BindUserHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			BindUserResult result = (BindUserResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.error == null) {
				UserInfoDescriptor descriptor = result.userInfo;
				if (result.action == ProfileAction.Authorization) {
					AesCipher crypto = new AesCipher();
					UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.name),
						UserSettingsManager.SettingsKeys.USER_NAME);
					UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.surname),
						UserSettingsManager.SettingsKeys.USER_SURNAME);
					UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.email),
						UserSettingsManager.SettingsKeys.USER_EMAIL);
					UserSettingsManager.getInstance().putString(crypto.encrypt(descriptor.mobilePhone),
						UserSettingsManager.SettingsKeys.USER_PHONE);
					listener.get().authorized(descriptor);
				} else if (result.action == ProfileAction.Registration) {
					listener.get().registered(descriptor.userId);
				}
			} else {
				if (result.action == ProfileAction.Authorization) {
					listener.get().authorizeFailed(result.error, result.errors);
				} else if (result.action == ProfileAction.Registration) {
					listener.get().registerFailed(result.error, result.errors);
				}
			}
		}
	}

	/**
	 * Reports the logout outcome; it does not clear the saved profile fields or the cached session
	 * id.
	 */
	private class LogoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			LogoutResult result = (LogoutResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.error == null) {
				listener.get().loggedOut();
			} else
				listener.get().logoutFailed(result.error, result.errors);
		}
	}

	/**
	 * Relays the update outcome without changing any stored values.
	 */
	private class UserInfoUpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			UserInfoUpdateResult result = (UserInfoUpdateResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.error == null) {
				listener.get().infoUpdated();
			} else
				listener.get().infoUpdateFailed(result.error, result.errors);
		}
	}

	/**
	 * Only relays success or failure of a recovery request.
	 */
	private class RecoverPasswordHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			RecoverPasswordResult result = (RecoverPasswordResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.error == null) {
				listener.get().passwordRecovered();
			} else
				listener.get().passwordRecoverFailed(result.error, result.errors);
		}
	}

	/**
	 * Relays the password-check outcome; nothing is stored.
	 */
	private class PasswordCheckHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			PasswordCheckResult result = (PasswordCheckResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.error == null) {
				listener.get().passwordChecked();
			} else
				listener.get().passwordCheckFailed(result.error, result.errors);
		}
	}
}
