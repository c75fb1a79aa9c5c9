/*
 * Persists app and user settings in a private SharedPreferences file named "user-data", through
 * one lazily created instance that also seeds defaults on first start. Every setter stages a value
 * on a single shared editor and applies it at once. Booleans are stored as the ints 1 or 0, and
 * missing ints and longs read back as -1. String lists are kept as a count plus one entry per
 * index. saveUserInfo and loadUserInfo write and read the user profile, passing most personal
 * fields through AesCipher and the bonuses card through Gson JSON.
 */
package com.brimeto.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.brimeto.AppContextHolder;
import com.brimeto.core.data.user.ActiveCard;
import com.brimeto.core.data.user.UserInfoDescriptor;

import java.util.ArrayList;

public class UserSettingsManager {
	@SuppressWarnings("unused")
	private static final String TAG = UserSettingsManager.class.getSimpleName();

	private static UserSettingsManager instance = null;
	/**
	 * Both are assigned only in getInstance, which must therefore run before any instance method;
	 * all writes share this one editor, so any apply on it commits whatever earlier calls staged.
	 */
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;

	private static final Gson gson = new Gson();

	/**
	 * Values are stored under each constant's toString, not its name(), so the stored key is the
	 * constructor string; for FIRST_START that is FIRST_START_1.
	 */
	public enum SettingsKeys {
		PUSH_ID_SAVED("PUSH_ID_SAVED"),
		FIRST_START("FIRST_START_1"),
		ITEMS_LIST_MODE("ITEMS_LIST_MODE"),
		USER_ID("USER_ID"),
		BASKET_SESSION_ID("BASKET_SESSION_ID"),
		BASKET3_ID("BASKET3_ID"),
		USER_NAME("USER_NAME"),
		USER_SURNAME("USER_SURNAME"),
		USER_PHONE("USER_PHONE"),
		USER_EMAIL("USER_EMAIL"),
		USER_IS_CONFIRMED("USER_IS_CONFIRMED"),
		COMPARE_LIST("COMPARE_LIST"),
		CATEGORY_COMPARE_LIST("CATEGORY_COMPARE_LIST"),
		ADD_ITEM_TO_BLOCKED("ADD_ITEM_TO_BLOCKED"),
		ADD_BRAND_TO_BLOCKED("ADD_BRAND_TO_BLOCKED"),
		DATE_CREATED_LIST_BLOCKED("DATE_CREATED_LIST_BLOCKED"),
		TEXT_PROMPT("TEXT_PROMPT"),
		TIMESTAMP_FOR_SALELOCATION("TIMESTAMP_FOR_SALELOCATION"),
		FAVORITES_LIST("FAVORITES_LIST"),
		LIST_ID_POPULAR_CATEGORY("LIST_ID_POPULAR_CATEGORY"),
		LIST_HEROES_ARTICULES("LIST_HEROES_ARTICULES"),
		SEARCH_REQUESTS_LIST("SEARCH_REQUESTS_LIST"),
		ADDRESSES_HISTORY_LIST("ADDRESSES_HISTORY_LIST"),
		APP_VERSION_CHECK_TIME("APP_VERSION_CHECK_TIME"),
		SHOW_PRICE_ITEMS_IN_CHECK_TIME("SHOW_PRICE_ITEMS_IN_CHECK_TIME"),
		MVIDEO_MODE_CHECK_TIME("MVIDEO_MODE_CHECK_TIME"),
		MINIMAL_VERSION("MINIMAL_VERSION"),
		ACTUAL_VERSION("ACTUAL_VERSION"),
		MINIMAL_VERSION_TEXT("MINIMAL_VERSION_TEXT"),
		ACTUAL_VERSION_TEXT("ACTUAL_VERSION_TEXT"),
		LAST_ALERTED_VERSION("LAST_ALERTED_VERSION"),
		SALE_LOCATION_ID("SALE_LOCATION_ID"),
		SALE_LOCATION_GROUP_NAME("SALE_LOCATION_GROUP_NAME"),
		SALE_LOCATION_GROUP_ID("SALE_LOCATION_GROUP_ID"),
		LOCATION_NAME("LOCATION_NAME"),
		REGESTRATION_ID("REGESTRATION_ID"),
		APP_VERSION("APP_VERSION"),
		REPEAT_SHOW_DIALOG_RATING_APP("REPEAT_SHOW_DIALOG_RATING_APP"),
		TIME_OF_IMAGE_SERVER_CHANGE("TIME_OF_IMAGE_SERVER_CHANGE"),
		IMAGES_SERVER_URL("IMAGES_SERVER_URL"),
		TIME_SAVED_CATEGORY_BLOG("TIME_SAVED_CATEGORY_BLOG"),
		TIME_SAVED_LISTS_OF_BLOG("TIME_SAVED_LISTS_OF_BLOG"),
		CONTACT_CALL_PHONE("CONTACT_CALL_PHONE"),
		CHAT_TOKEN("CHAT_TOKEN"),
		IS_CRM_REGISTERED("IS_CRM_REGISTERED"),
		CRM_CARD_ID("CRM_CARD_ID"),
		GOOGLE_TAG_CLIENT_ID("GOOGLE_TAG_CLIENT_ID"),
		IS_MOBILE_PHONE_CONFIRMED("IS_MOBILE_PHONE_CONFIRMED"),
		IS_CATALOG_DOWNLOADED("IS_CATALOG_DOWNLOADED"),
		ENCODED_EMAIL("ENCODED_EMAIL"),
		ENCODED_PASS("ENCODED_PASS"),
		IS_DIALOG_CHANGE_REGION_AGAIN("IS_DIALOG_CHANGE_REGION_AGAIN"),
		IS_SWIPE_ANOTATION_NEED_SHOWING("IS_SWIPE_ANOTATION_NEED_SHOWING"),
		BASKET_ID_CHANGED("BASKET_ID_CHANGED"),
		IS_COUPON_ANOTATION_SHOWING("IS_COUPON_ANOTATION_SHOWING"),
		SCANNER_CARD_NUMBER("SCANNER_CARD_NUMBER"),
		SUBSCRIPTION_SUBTYPES_LIST("SUBSCRIPTION_SUBTYPES_LIST"),
		USER_GENDER("USER_GENDER"),
		USER_BIRTHDAY("USER_BIRTHDAY"),
		USER_PICKUP_ADDRESS("USER_PICKUP_ADDRESS"),
		USER_PICKUP_LOCATION("USER_PICKUP_LOCATION"),
		USER_OAUTH2_TOKEN("USER_OAUTH2_TOKEN"),
		USER_OAUTH2_TOKEN_OLD("USER_OAUTH2_TOKEN_OLD"),
		USER_OAUTH2_TOKEN_ACTUALITY("USER_OAUTH2_TOKEN_ACTUALITY"),
		USER_OAUTH2_REFRESH_TOKEN("USER_OAUTH2_REFRESH_TOKEN"),
		USER_IS_EMAIL_CONFIRMED("USER_IS_EMAIL_CONFIRMED"),
		USER_OAUTH2_REFRESH_TOKEN_ACTUALITY("USER_OAUTH2_REFRESH_TOKEN_ACTUALITY"),
		USER_BONUSES_INFO("USER_BONUSES_INFO"),
		ARTICLES_PRICE_IN_STORE_ARRAY("ARTICLES_PRICE_IN_STORE_ARRAY"),
		MVIDEO_MODE("MVIDEO_MODE")
		;

		private final String as;

		private SettingsKeys(String as) {
			this.as = as;
		}

		public String toString(){ return as;}
	}

	private UserSettingsManager() {
	}

	public static synchronized UserSettingsManager getInstance() {
		if (instance == null) {
			instance = new UserSettingsManager();
			// Preferences and editor are assigned before the getInt calls below, which read
			// through them.
			preferences = AppContextHolder.context.getSharedPreferences("user-data", Context.MODE_PRIVATE);
			editor = preferences.edit();

			// FIRST_START is written with putBoolean, that is, as the int 1, so getInt returns -1
			// only if it was never stored; that marks a first launch, and this block then runs
			// once.
			if (instance.getInt(SettingsKeys.FIRST_START) == -1) {
				if (instance.getInt(SettingsKeys.PUSH_ID_SAVED) == -1) {
					// This stores the int 0, meaning false, so the key no longer reads as missing.
					instance.putBoolean(false, SettingsKeys.PUSH_ID_SAVED);
				}

				if (instance.getInt(SettingsKeys.ITEMS_LIST_MODE) == -1) {
					instance.putInt(0, SettingsKeys.ITEMS_LIST_MODE);
				}

				if (instance.getString(SettingsKeys.IMAGES_SERVER_URL) == null) {
					// The images URL comes from the images.url system property when it is set,
					// otherwise from the fixed fallback.
					instance.putString(System.getProperty("images.url", "https://images.example/i/"), SettingsKeys.IMAGES_SERVER_URL);
				}

				instance.putBoolean(true, SettingsKeys.REPEAT_SHOW_DIALOG_RATING_APP);
				instance.putBoolean(true, SettingsKeys.FIRST_START);
				instance.putBoolean(true, SettingsKeys.IS_SWIPE_ANOTATION_NEED_SHOWING);
				instance.putBoolean(true, SettingsKeys.BASKET_ID_CHANGED);
				instance.putBoolean(true, SettingsKeys.IS_COUPON_ANOTATION_SHOWING);
			}
		}
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Missing keys read back as null here and as -1 from getInt and getLong, so a stored -1 cannot
	 * be told apart from an absent value.
	 */
	public String getString(SettingsKeys key) {
		return preferences.getString(key.toString(), null);
	}

	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public void putString(String value, SettingsKeys key) {
		editor.putString(key.toString(), value);
		// apply updates the in-memory preferences at once and writes to disk in the background,
		// without reporting a failure.
		editor.apply();
	}

	public void putString(String value, String key) {
		editor.putString(key, value);
		editor.apply();
	}

	public void putInt(int value, SettingsKeys key) {
		editor.putInt(key.toString(), value);
		editor.apply();
	}

	public void putInt(int value, String key) {
		editor.putInt(key, value);
		editor.apply();
	}

	public int getInt(SettingsKeys key) {
		return preferences.getInt(key.toString(), -1);
	}

	public int getInt(String key) {
		return preferences.getInt(key, -1);
	}

	public void putLong(long value, SettingsKeys key) {
		editor.putLong(key.toString(), value);
		editor.apply();
	}

	public void putLong(long value, String key) {
		editor.putLong(key, value);
		editor.apply();
	}

	public long getLong(String key) {
		return preferences.getLong(key, -1);
	}

	public long getLong(SettingsKeys key) {
		return preferences.getLong(key.toString(), -1);
	}

	public void putBoolean(boolean value, SettingsKeys key) {
		putInt(value ? 1 : 0, key);
	}

	/**
	 * Any non-zero int counts as true, and a missing key reads as 0, which is false; a stored 1
	 * from putBoolean therefore reads as true.
	 */
	public boolean getBoolean(SettingsKeys key) {
		return preferences.getInt(key.toString(), 0) != 0;
	}

	// String lists are stored as the item count under the key itself and each item under key + index
	public void putStringList(SettingsKeys key, ArrayList<String> value) {
		// Clearing first removes the old item keys up to the old count, so a shorter list leaves
		// no stale items; for example, an old count of 3 and a new list ["x"] remove key0 to key2,
		// set the count to 0, then append key0 = x and set the count to 1. A null list leaves an
		// empty list with count 0.
		clearStringList(key);
		if (value != null) {
			for (String item : value) {
				appendString(item, key);
			}
		}
	}

	public ArrayList<String> getStringList(SettingsKeys key) {
		ArrayList<String> result = new ArrayList<>();
		// An absent count reads as -1, so the loop does not run and an empty list is returned; a
		// missing item key adds null to the result.
		int count = getInt(key);
		for (int i = 0; i < count; i++) {
			result.add(getStringListItem(key, i));
		}
		return result;
	}

	/**
	 * Uses the same layout as the enum overload, with the raw string as the key prefix.
	 */
	public void putStringList(String key, ArrayList<String> value) {
		clearStringList(key);
		if (value != null) {
			for (String s : value) {
				appendString(s, key);
			}
		}
	}

	public ArrayList<String> getStringList(String key) {
		ArrayList<String> result = new ArrayList<>();
		int count = getInt(key);
		for (int i = 0; i < count; i++) {
			result.add(getStringListItem(key, i));
		}
		return result;
	}

	/**
	 * A missing count (-1) is treated as 0; for example, with a count of 2 the value is written
	 * under key + "2" and the count becomes 3, with the item written before the count is raised.
	 */
	public void appendString(String value, String key) {
		int count = getInt(key);
		if (count == -1) {
			count = 0;
		}
		editor.putString(key + count, value);
		editor.apply();
		putInt(++count, key);
	}

	public void appendString(String value, SettingsKeys key) {
		int count = getInt(key);
		if (count == -1) {
			count = 0;
		}
		editor.putString(key.toString() + count, value);
		editor.apply();
		putInt(++count, key);
	}

	private void clearStringList(SettingsKeys key) {
		int count = getInt(key);
		for (int i = 0; i < count; i++) {
			// editor.remove only stages the removal; the apply inside putInt below commits it,
			// because both use the same shared editor.
			if (preferences.contains(key.toString() + i)) {
				editor.remove(key.toString() + i);
			}
		}
		putInt(0, key);
		editor.apply();
	}

	/**
	 * Item keys are the list key with the decimal index appended, for example
	 * SEARCH_REQUESTS_LIST0 and SEARCH_REQUESTS_LIST1.
	 */
	private String getStringListItem(SettingsKeys key, int position) {
		return getString(key.toString() + position);
	}

	private String getStringListItem(String key, int position) {
		return getString(key + position);
	}

	private void clearStringList(String key) {
		int count = getInt(key);
		for (int i = 0; i < count; i++) {
			if (preferences.contains(key + i)) {
				editor.remove(key + i);
			}
		}
		putInt(0, key);
		editor.apply();
	}

	public String getAccessToken(){
		// Returns the decrypted form of whatever is stored under USER_OAUTH2_TOKEN; clearUserData
		// sets that entry to null.
		return new AesCipher().decrypt(getString(SettingsKeys.USER_OAUTH2_TOKEN));
	}


	public UserInfoDescriptor loadUserInfo() {
		// Name, surname, email, phone, gender, birthday and the bonuses JSON are decrypted, while
		// the user id, CRM card id and flags are read as stored, matching how saveUserInfo writes
		// them.
		AesCipher aesCipher = new AesCipher();
		String id = getInstance().getString(SettingsKeys.USER_ID);
		String name = getInstance().getString(SettingsKeys.USER_NAME);
		String surname = getInstance().getString(SettingsKeys.USER_SURNAME);
		String email = getInstance().getString(SettingsKeys.USER_EMAIL);
		String phone = getInstance().getString(SettingsKeys.USER_PHONE);
		String crmId = getInstance().getString(SettingsKeys.CRM_CARD_ID);
		boolean isConfirmed = getInstance().getBoolean(SettingsKeys.USER_IS_CONFIRMED);
		boolean isCRMregistarted = getInstance().getBoolean(SettingsKeys.IS_CRM_REGISTERED);
		boolean isEmailConfirmed = getInstance().getBoolean(SettingsKeys.USER_IS_EMAIL_CONFIRMED);
		boolean isMobilePhoneConfirmed = getInstance().getBoolean(SettingsKeys.IS_MOBILE_PHONE_CONFIRMED);
		String gender = getInstance().getString(SettingsKeys.USER_GENDER);
		String birthday = getInstance().getString(SettingsKeys.USER_BIRTHDAY);

		UserInfoDescriptor userInfoDescriptor = new UserInfoDescriptor();
		userInfoDescriptor.userId = id;
		userInfoDescriptor.name = aesCipher.decrypt(name);
		userInfoDescriptor.surname = aesCipher.decrypt(surname);
		userInfoDescriptor.email = aesCipher.decrypt(email);
		userInfoDescriptor.mobilePhone = aesCipher.decrypt(phone);
		userInfoDescriptor.crmCardId = crmId;
		userInfoDescriptor.isConfirmed = isConfirmed;
		userInfoDescriptor.isCrmRegistered = isCRMregistarted;
		userInfoDescriptor.isMobilePhoneConfirmed = isMobilePhoneConfirmed;
		userInfoDescriptor.isEmailConfirmed = isEmailConfirmed;
		userInfoDescriptor.gender = aesCipher.decrypt(gender);
		userInfoDescriptor.birthday = aesCipher.decrypt(birthday);

		ActiveCard card;

		// Any failure while decrypting or parsing the bonuses entry leaves the card null instead
		// of failing the whole load.
		try {
			card = gson.fromJson(aesCipher.decrypt(UserSettingsManager.getInstance().getString(SettingsKeys.USER_BONUSES_INFO)), ActiveCard.class);
		} catch (Exception e) {
			e.printStackTrace();
			card = null;
		}

		// The card is attached only if its uid matches the stored user id, so a bonuses entry left
		// from another user is ignored; for example, a stored id "42" with a card uid "17" leaves
		// activeCard unset.
		if (card != null && card.uid != null && card.uid.equals(id)) {
			userInfoDescriptor.activeCard = card;
		}

		return userInfoDescriptor;
	}

	public synchronized UserInfoDescriptor getUserInfo() {
		// Holds both the instance monitor and the shared preferences object for the whole read.
		synchronized (preferences) {
			return loadUserInfo();
		}
	}

	/**
	 * CRM_CARD_ID is written from the active card. Callers that need it cleared must do so
	 * separately, as clearUserData does.
	 */
	public void saveUserInfo(UserInfoDescriptor userInfoDescriptor) {
		// Each put below goes through getInstance, which returns this same singleton once it
		// exists.
		AesCipher aesCipher = new AesCipher();

		getInstance().putString(userInfoDescriptor.userId, SettingsKeys.USER_ID);
		getInstance().putString(aesCipher.encrypt(userInfoDescriptor.name), SettingsKeys.USER_NAME);
		getInstance().putString(aesCipher.encrypt(userInfoDescriptor.surname), SettingsKeys.USER_SURNAME);
		getInstance().putString(aesCipher.encrypt(userInfoDescriptor.mobilePhone), SettingsKeys.USER_PHONE);
		getInstance().putString(aesCipher.encrypt(userInfoDescriptor.email), SettingsKeys.USER_EMAIL);
		getInstance().putBoolean(userInfoDescriptor.isConfirmed, SettingsKeys.USER_IS_CONFIRMED);
		getInstance().putBoolean(userInfoDescriptor.isMobilePhoneConfirmed, SettingsKeys.IS_MOBILE_PHONE_CONFIRMED);
		getInstance().putBoolean(userInfoDescriptor.isEmailConfirmed, SettingsKeys.USER_IS_EMAIL_CONFIRMED);
		getInstance().putBoolean(userInfoDescriptor.isCrmRegistered, SettingsKeys.IS_CRM_REGISTERED);
		getInstance().putString(aesCipher.encrypt(userInfoDescriptor.birthday), SettingsKeys.USER_BIRTHDAY);

		// A null card leaves any previously stored bonuses entry and CRM card id in place.
		if (userInfoDescriptor.activeCard != null) {
			getInstance().putString(aesCipher.encrypt(gson.toJson(userInfoDescriptor.activeCard)), SettingsKeys.USER_BONUSES_INFO);
			getInstance().putString(userInfoDescriptor.activeCard.cardNumber, SettingsKeys.CRM_CARD_ID);
		}

		// A null gender writes null, which SharedPreferences.Editor treats as removing the key.
		if (userInfoDescriptor.gender != null) {
			getInstance().putString(aesCipher.encrypt(userInfoDescriptor.gender), SettingsKeys.USER_GENDER);
		} else {
			getInstance().putString(null, SettingsKeys.USER_GENDER);
		}
	}

	public void clearUserData() {

		// Builds an all-empty profile so that saveUserInfo overwrites each stored profile field.
		UserInfoDescriptor emptyUserInfo = new UserInfoDescriptor();

		emptyUserInfo.userId = null;
		emptyUserInfo.name = null;
		emptyUserInfo.surname = null;
		emptyUserInfo.mobilePhone = null;
		emptyUserInfo.email = null;
		emptyUserInfo.isConfirmed = false;
		emptyUserInfo.isMobilePhoneConfirmed = false;
		emptyUserInfo.isEmailConfirmed = false;
		emptyUserInfo.isCrmRegistered = false;
		emptyUserInfo.birthday = null;
		emptyUserInfo.gender = null;
		emptyUserInfo.activeCard = null;

		// The current token is copied to USER_OAUTH2_TOKEN_OLD before it is cleared, and both
		// actuality values are reset to 0 rather than left missing, which would read as -1.
		String oldAccessToken = getInstance().getString(SettingsKeys.USER_OAUTH2_TOKEN);

		getInstance().putString(oldAccessToken, SettingsKeys.USER_OAUTH2_TOKEN_OLD);
		getInstance().putString(null, SettingsKeys.USER_OAUTH2_TOKEN);
		getInstance().putLong(0, SettingsKeys.USER_OAUTH2_TOKEN_ACTUALITY);
		getInstance().putString(null, SettingsKeys.USER_OAUTH2_REFRESH_TOKEN);
		getInstance().putLong(0, SettingsKeys.USER_OAUTH2_REFRESH_TOKEN_ACTUALITY);

		// With activeCard null, saveUserInfo keeps the old bonuses entry and CRM card id, so both
		// are removed below.
		saveUserInfo(emptyUserInfo);
		getInstance().putString(null, SettingsKeys.CRM_CARD_ID);
		getInstance().putString(null, SettingsKeys.USER_BONUSES_INFO);
	}
}
