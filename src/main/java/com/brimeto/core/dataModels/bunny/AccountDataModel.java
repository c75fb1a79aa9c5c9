/*
 * Singleton account model that sends login, logout, registration, profile, verification, session
 * and account-cancel requests through the auth and user data providers, then passes each result to
 * registered listeners. Listeners of any type share one set of weak references. Each outcome goes
 * only to entries that are still alive and implement the matching callback interface. The
 * callbacks run on the Android main thread. The remaining public methods return provider streams,
 * some with main-thread observation or io subscription added, and leave subscribing to the caller.
 */
package com.brimeto.core.dataModels.bunny;

import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.notificationObjects.bunny.RegisterNotificationData;
import com.brimeto.newCore.dataProviders.AuthDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.UserDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import okhttp3.ResponseBody;

/**
 * Data model for working with user account.
 * Follows observer pattern for subscribing for events.
 * Listeners are held by weak references.
 */
public class AccountDataModel {

	/**
	 * Receives login results from login and loginWithSms, and logout results from logout, which
	 * also runs when changePassword succeeds.
	 */
	public interface LoginListener {
		void onLoginFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors);

		void onLoggedIn(UserInfoDescriptor userInfoDescriptor);

		void onLogoutFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors);

		void onLogoutSuccess();
	}

	/**
	 * Receives register results; on success only the new user id is passed on.
	 */
	public interface RegistrationListener {
		void onRegisterFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors);

		void onRegistered(String userId);
	}

	/**
	 * Receives getStatus results; on failure the locally stored user info is handed over alongside
	 * the error.
	 */
	public interface UserInfoListener {
		void onUserInfoFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors, UserInfoDescriptor localUserInfoDescriptor);

		void onUserInfoLoaded(UserInfoDescriptor userInfoDescriptor);
	}

	/**
	 * Send callbacks belong to sendVerification and resend callbacks to resendVerification.
	 */
	public interface VerificationListener {
		void onSendFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors);

		void onResendFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors);

		void onSent();

		void onResent();
	}

	/**
	 * onError2 and onSessionRestored come from restoreSession; onLoggedOut and onLogoutError come
	 * from cancelAccount.
	 */
	public interface SessionListener {
		void onError2(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors);

		void onSessionRestored(String contactId);

		void onLoggedOut();

		void onLogoutError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> validationErrors);
	}

	private static final String logTag = AccountDataModel.class.getSimpleName();

	/**
	 * Holds listeners of every interface together; dispatch filters by instanceof. WeakReference
	 * does not override equals, so the set compares entries by identity and cannot detect
	 * duplicates itself. Entries whose listener has been collected stay here, and every dispatch
	 * skips them through its get() != null check. Guarded by synchronizing on the set itself.
	 */
	private HashSet<WeakReference<?>> listeners;
	/**
	 * Created lazily on the first getInstance call and shared afterwards.
	 */
	private static AccountDataModel instance;

	private AccountDataModel() {
		listeners = new HashSet<>();
	}

	public static AccountDataModel getInstance() {
		if (instance == null) {
			instance = new AccountDataModel();
		}
		return instance;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone throws CloneNotSupportedException here because the class does not implement
		// Cloneable; the explicit throw keeps that outcome if the hierarchy changes.
		super.clone();
		throw new CloneNotSupportedException();
	}

	/**
	 * The set cannot spot a second reference to the same object, so the listener is compared by
	 * identity against a snapshot first. Adding it twice therefore leaves one entry.
	 */
	public <T> void addListener(T listener) {
		boolean isExist = false;
		for (WeakReference<?> listenerRef: snapshotListeners()) {
			if (listenerRef.get() == listener) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			synchronized (listeners) {
				listeners.add(new WeakReference<>(listener));
			}
		}
	}

	/**
	 * Every reference whose referent is identical to the argument is removed. Passing null also
	 * matches and removes references whose listener has already been collected.
	 */
	public <T> void removeListener(T listener) {
		ArrayList<WeakReference<?>> allRefs = snapshotListeners();
		ArrayList<WeakReference<?>> listenersToDelete = new ArrayList<>();

		for (WeakReference<?> ref: allRefs) {
			if (ref.get() == listener) {
				listenersToDelete.add(ref);
			}
		}

		synchronized (listeners) {
			listeners.removeAll(listenersToDelete);
		}
	}

	// Fetching data
	public void login(String phoneOrEmail, String password) {
		// A null login type selects password login; loginWithSms passes "sms" and the SMS token in
		// the password slot.
		requestLogin(phoneOrEmail, password, null);
	}

	public void loginWithSms(String phone, String smsToken) {
		requestLogin(phone, smsToken, "sms");
	}

	/**
	 * Sign-in is subscribed on a new thread. The profile load in flatMap runs after the first
	 * observeOn, so it is started from the main thread. Listeners hear onLoggedIn only after both
	 * requests succeed. A failure in either step reaches onLoginFailure with the throwable's
	 * message and no validation errors.
	 */
	private void requestLogin(String phoneOrEmail, String passwordOrSms, String loginType) {
		AuthDataProvider.getInstance()
			.signInWithChannel(phoneOrEmail, passwordOrSms, loginType)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.newThread())
			.flatMap(new Function<StatusOnlyJM, ObservableSource<UserInfoDescriptor>>() {
				@Override
				public ObservableSource<UserInfoDescriptor> apply(@NonNull StatusOnlyJM statusOnlyJM) throws Exception {
					return UserDataProvider
							.getInstance()
							.loadUserProfile();
				}
			})
			.observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<UserInfoDescriptor>() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onNext(UserInfoDescriptor userProfileJM) {
					handleLogin(userProfileJM);
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
					for (WeakReference<?> listenerRef: snapshotListeners()) {
						if (listenerRef.get() != null && listenerRef.get() instanceof LoginListener) {
							((LoginListener) listenerRef.get()).onLoginFailure(new ErrorDescriptor(e.getMessage()), null);
						}
					}
				}

				@Override
				public void onComplete() {

				}

				// Marks the basket cache stale, records the sign-in with both trackers and sets
				// the tracker's customer id from the loaded profile before notifying listeners, so
				// listeners see those side effects already applied.
				void handleLogin(UserInfoDescriptor userInfo) {
					NormalBasketDataProvider.getInstance().setBasketCached(false);
					trackSignIn();
					AppsFlyerTracker.setCustomerUserId2(userInfo.userId);
					AppsFlyerTracker.trackEmailAuthorization(userInfo);
					for (WeakReference<?> listenerRef: snapshotListeners()) {
						if (listenerRef.get() != null && listenerRef.get() instanceof LoginListener) {
							((LoginListener) listenerRef.get()).onLoggedIn(userInfo);
						}
					}
				}
			});
	}

	public void logout() {

		// Local user data, basket cache flag and tracker id are cleared before the server request.
		// They stay cleared even if the request fails and onLogoutFailure is delivered.
		UserSettingsManager.getInstance().clearUserData();
		NormalBasketDataProvider.getInstance().setBasketCached(false);
		trackSignOut();
		AppsFlyerTracker.setCustomerUserId2(null);
		// The call passes null credentials and true, and its single emitted status is treated as a
		// successful logout.
		final Observable<StatusOnlyJM> observable = AuthDataProvider
				.getInstance()
				.signInWithCredentials(null,null,true)
		.observeOn(AndroidSchedulers.mainThread());

		observable.subscribe(new Observer<StatusOnlyJM>() {
			@Override
			public void onSubscribe(Disposable disposable) {

            }

			@Override
			public void onNext(StatusOnlyJM statusOnlyJM) {
				handleLogout(statusOnlyJM);
			}

			@Override
			public void onError(Throwable throwable) {
				for (WeakReference<?> listenerRef : snapshotListeners()) {
					if(listenerRef.get() != null && listenerRef.get() instanceof LoginListener) {
						((LoginListener) listenerRef.get()).onLogoutFailure(new ErrorDescriptor(throwable.getMessage()), null);
					}
				}
			}

			@Override
			public void onComplete() {

			}

			void handleLogout(StatusOnlyJM response) {
				for (WeakReference<?> listenerRef: snapshotListeners()) {
					if (listenerRef.get() != null && listenerRef.get() instanceof LoginListener) {
						((LoginListener) listenerRef.get()).onLogoutSuccess();
					}
				}
			}
		});
	}

	/**
	 * Registration does not sign the user in or change the basket cache; it only records tracking
	 * events and notifies RegistrationListener.
	 */
	public void register(String name, String surname, final String email, final String phone, String password, final boolean notify) {
		UserDataProvider.getInstance()
				.registerUser(name,surname,email,phone,password, notify)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<RegisterNotificationData>() {
					@Override
					public void onSubscribe(Disposable disposable) {

					}

					@Override
					public void onNext(RegisterNotificationData registerNotificationData) {
						handleRegistered(registerNotificationData);
					}

					@Override
					public void onError(Throwable throwable) {

						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof RegistrationListener) {
								((RegistrationListener)listenerRef.get()).onRegisterFailure(new ErrorDescriptor(throwable.getMessage()), null);
							}
						}
					}

					@Override
					public void onComplete() {

					}

					// Builds a profile descriptor from the response only to pass it to the
					// registration tracker; listeners receive just the user id.
					void handleRegistered(RegisterNotificationData registerNotification) {
						UserInfoDescriptor userInfoDescriptor = new UserInfoDescriptor();
						userInfoDescriptor.userId = registerNotification.userId;
						userInfoDescriptor.name = registerNotification.name;
						userInfoDescriptor.surname = registerNotification.surname;
						userInfoDescriptor.email = registerNotification.email;
						userInfoDescriptor.mobilePhone = registerNotification.phone;
						trackSignup();
						AppsFlyerTracker.trackRegistration(userInfoDescriptor);
						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof RegistrationListener) {
								((RegistrationListener) listenerRef.get()).onRegistered(registerNotification.userId);
							}
						}
					}
				});
	}

	/**
	 * A successful load delivers the fresh profile. On error the last profile stored by
	 * UserSettingsManager is passed with the failure, so a listener can still show cached data.
	 */
	public void getStatus() {
		final Observable<UserInfoDescriptor> observable = UserDataProvider
				.getInstance().
						loadUserProfile()
				.observeOn(AndroidSchedulers.mainThread());
		observable
				.subscribe(new Observer<UserInfoDescriptor>() {
					@Override
					public void onSubscribe(Disposable disposable) {

					}

					@Override
					public void onNext(UserInfoDescriptor userInfoDescriptor) {
						handleUserInfo(userInfoDescriptor);
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						UserInfoDescriptor localUserInfo = UserSettingsManager.getInstance().loadUserInfo();
						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof UserInfoListener) {
								((UserInfoListener)listenerRef.get()).onUserInfoFailure(new ErrorDescriptor(e.getMessage()), null, localUserInfo);
							}
						}
					}

					@Override
					public void onComplete() {

					}

					void handleUserInfo(UserInfoDescriptor response) {
						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof UserInfoListener) {
								((UserInfoListener) listenerRef.get()).onUserInfoLoaded(response);
							}
						}
					}
				});
	}

	/**
	 * Returned without schedulers, so the thread depends on the provider and on the caller's own
	 * operators.
	 */
	public Observable<StatusOnlyJM> sendUserUpdate(String passwordHash, UserInfoDescriptor userInfoDescriptor) {
		return UserDataProvider.getInstance().updateUserInfo(passwordHash,userInfoDescriptor);
	}

	/**
	 * Forwards to the provider's changePassword and adds only main-thread observation.
	 */
	public Observable<String> fetchValue(String minValue, String s1) {
		return UserDataProvider.getInstance()
				.changePassword(minValue, s1)
				.observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Success means any emitted response. The ResponseBody body is not read before onSent.
	 */
	public void sendVerification(String email) {
		UserDataProvider.getInstance()
				.sendPasswordResetEmail(email)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<ResponseBody>() {
					@Override
					public void onSubscribe(Disposable disposable) {

					}

					@Override
					public void onNext(ResponseBody abResponse) {
						handleSent(abResponse);
					}

					@Override
					public void onError(Throwable e) {
						for (WeakReference<?> listenerRef: snapshotListeners()) {

							if (listenerRef.get() != null && listenerRef.get() instanceof VerificationListener) {
								((VerificationListener) listenerRef.get()).onSendFailure(new ErrorDescriptor(e.getMessage()), null);
							}
						}
					}

					@Override
					public void onComplete() {

					}

					void handleSent(ResponseBody response) {
						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof VerificationListener) {
								((VerificationListener) listenerRef.get()).onSent();
							}
						}
					}
				});
	}

	/**
	 * Each emitted body counts as success, as in sendVerification, but failures and successes use
	 * the resend callbacks.
	 */
	public void resendVerification(String email) {
		UserDataProvider.getInstance()
				.sendEmailConfirmation(email)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<ResponseBody>() {
					@Override
					public void onSubscribe(Disposable disposable) {

					}

					@Override
					public void onNext(ResponseBody abResponse) {
						handleResent(abResponse);
					}

					@Override
					public void onError(Throwable e) {
						for (WeakReference<?> listenerRef: snapshotListeners()) {

							if (listenerRef.get() != null && listenerRef.get() instanceof VerificationListener) {
								((VerificationListener) listenerRef.get()).onResendFailure(new ErrorDescriptor(e.getMessage()), null);
							}
						}
					}

					@Override
					public void onComplete() {

					}

					void handleResent(ResponseBody response) {
						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof VerificationListener) {
								((VerificationListener) listenerRef.get()).onResent();
							}
						}
					}
				});
	}

	/**
	 * The contact id is not taken from the response but read from stored settings under USER_ID.
	 * Clearing the basket cache flag and the tracker calls match the login path.
	 */
	public void restoreSession(String smsToken) {
		UserDataProvider
				.getInstance()
				.requestPhoneVerification(smsToken)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SingleObserver<StatusOnlyJM>() {
					@Override
					public void onError(final Throwable e) {
						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof SessionListener) {
								((SessionListener) listenerRef.get()).onError2(new ErrorDescriptor(e.getMessage()), null);
							}
						}
					}

					@Override
					public void onSubscribe(Disposable d) {
					}

					@Override
					public void onSuccess(StatusOnlyJM response) {
						handleSessionRestored(response);
					}

					void handleSessionRestored(StatusOnlyJM response) {
						NormalBasketDataProvider.getInstance().setBasketCached(false);

						trackSignIn();

						final String contactId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
						AppsFlyerTracker.setCustomerUserId2(contactId);
						AppsFlyerTracker.trackSmsAuthorization(contactId);

						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof SessionListener) {
								((SessionListener) listenerRef.get()).onSessionRestored(contactId);
							}
						}
					}
				});
	}

	/**
	 * Status check as a Single observed on the main thread; it does not notify listeners.
	 */
	public Single<StatusOnlyJM> getStatusSingle() {
		return UserDataProvider.getInstance().checkStatus().observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Success is reported to SessionListener as onLoggedOut and failure as onLogoutError. Unlike
	 * logout, no local user data is cleared here.
	 */
	public void cancelAccount(String token) {
		UserDataProvider.getInstance()
				.verifyAuthCode(token)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<StatusOnlyJM>() {
					@Override
					public void onSubscribe(Disposable disposable) {

					}

					@Override
					public void onNext(StatusOnlyJM statusOnlyJM) {
						handleAccountCancelled(statusOnlyJM);
					}

					@Override
					public void onError(Throwable e) {
						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof SessionListener) {
								((SessionListener) listenerRef.get()).onLogoutError(new ErrorDescriptor(e.getMessage()), null);
							}
						}
					}

					@Override
					public void onComplete() {

					}

					void handleAccountCancelled(StatusOnlyJM response) {

						for (WeakReference<?> listenerRef: snapshotListeners()) {
							if (listenerRef.get() != null && listenerRef.get() instanceof SessionListener) {
								((SessionListener) listenerRef.get()).onLoggedOut();
							}
						}
					}
				});
	}

	// Account data
	public Observable<String> fetchDetails(String num) {
		// This and the next two methods subscribe on the io scheduler and deliver on the main
		// thread; nothing is sent to listeners.
		return UserDataProvider.getInstance()
				.requestPhoneChange(num)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<String> fetchSummary(String number) {
		return UserDataProvider.getInstance()
				.requestEmailChange(number)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<StatusOnlyJM> updateProfile(String minValue, String s1) {
		return UserDataProvider.getInstance()
				.confirmPhoneChange(minValue, s1)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Forwards to the provider's confirmAccountDeletion. doOnSuccess is placed after observeOn, so
	 * logout starts on the main thread before the caller's onSuccess runs. Logout then clears
	 * local data and notifies LoginListener on its own.
	 */
	public Single<StatusOnlyJM> changePassword(String token) {
		return UserDataProvider.getInstance()
				.confirmAccountDeletion(token)
		.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess(new Consumer<StatusOnlyJM>() {
					@Override
					public void accept(StatusOnlyJM statusOnlyJM) throws Exception {
						logoutOnSuccess(statusOnlyJM);
					}

					void logoutOnSuccess(StatusOnlyJM response) throws Exception {
						AccountDataModel.this.logout();
					}
				});
	}

	/**
	 * Copies the set under its lock so callbacks can add or remove listeners during a dispatch
	 * loop without a ConcurrentModificationException. The copy holds the same references, not new
	 * ones.
	 */
	private ArrayList<WeakReference<?>> snapshotListeners() {
		ArrayList<WeakReference<?>> listenersArr;
		synchronized (listeners) {
			listenersArr = new ArrayList<>(listeners);
		}
		return listenersArr;
	}

	private void trackSignIn() {
		// Sends a Conversions category click with label signIn; all the trailing optional fields
		// are null.
		GoogleTagTracker.getInstance().sendOwoxEvent("Conversions", "click", "signIn", null, null, null, null , null, null, null, null, null, null, null);
	}

	private void trackSignup() {
		GoogleTagTracker.getInstance().sendOwoxEvent("Conversions", "click", "signup", null, null, null, null , null, null, null, null, null, null, null);
	}

	private void trackSignOut() {
		// Sign-out is logged under the Interactions category rather than Conversions.
		GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "click", "signOut", null, null, null, null , null, null, null, null, null, null, null);
	}
}
