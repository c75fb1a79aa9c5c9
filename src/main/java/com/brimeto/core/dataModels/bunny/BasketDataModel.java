/*
 * Drives a shopping basket of one BasketType by sending requests through DownloadService and
 * turning NotificationCenter results into BasketListener callbacks. Construction reads the stored
 * basket session id and registers the state, add-item and quick-order handlers; the reset handler
 * is registered only when resetBasket runs. Add and remove first load the user's sale location on
 * a background thread in BasketUpdateTask, then send the request from onPostExecute. Each handler
 * drops results whose basketType differs from this model's, and a successful add triggers a state
 * reload while a completed quick order triggers a reset.
 */
package com.brimeto.core.dataModels.bunny;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brimeto.App;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.ConstantsHolder;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.errors.BasketError;
import com.brimeto.core.network.results.AddItemResponse;
import com.brimeto.core.network.results.BasketResetResult;
import com.brimeto.core.network.results.QuickOrderResult;
import com.brimeto.core.data.bunnyObjects.AddItemResult;
import com.brimeto.core.data.bunnyObjects.BasketStateResult;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BasketDataModel {
	private static final String TAG = BasketDataModel.class.getSimpleName();
	private CurrentStateHandler currentStateHandler = new CurrentStateHandler();
	private AddItemHandler addItemHandler = new AddItemHandler();
	private QuickOrderHandler quickOrderHandler = new QuickOrderHandler();
	/**
	 * Starts as an empty weak reference so handlers can always call get(); results that arrive
	 * before setListener, or after the listener is collected, are dropped.
	 */
	private WeakReference<BasketListener> listener = new WeakReference<BasketListener>(null);
	private ResetHandler resetHandler = new ResetHandler();
	/**
	 * Read from user settings once, in initialize; every request from this instance uses this
	 * copy.
	 */
	private String sessionId;
	/**
	 * Last basket state taken from a successful state or quick-order result.
	 */
	private BasketStateResult basketState;
	private BasketType basketType;
	/**
	 * Shared by every instance: acquire adds one, release subtracts one, and isInUse compares the
	 * total with zero.
	 */
	private static int activeCount = 0;

	public BasketDataModel() {
		initialize(BasketType.NORMAL);
	}

	public BasketDataModel(BasketType type) {
		initialize(type);
	}

	/**
	 * The handlers were built with Handler's no-argument constructor, so they deliver on the
	 * looper of the thread that creates this model; the reset observer is left out here and added
	 * by resetBasket.
	 */
	private void initialize(BasketType type) {
		basketType = type;
		sessionId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID);
		NotificationCenter.getInstance().addObserver(currentStateHandler, Enums.NotificationNames.BASKET_CURRENT_STATE_DOWNLOADED);
		NotificationCenter.getInstance().addObserver(addItemHandler, Enums.NotificationNames.BASKET_ADD_ITEM_RESULT);
		NotificationCenter.getInstance().addObserver(quickOrderHandler, Enums.NotificationNames.QUICK_ORDER_RESULT);
	}

	public void setListener(BasketListener listener) {
		this.listener = new WeakReference<BasketListener>(listener);
	}

	/**
	 * The answer comes back through CurrentStateHandler, which either reports the state or starts
	 * a reset.
	 */
	public void reloadBasket() {
		DownloadService.getInstance().requestBasketState(sessionId, basketType);
	}

	public void addItem(ItemCard item) {
		addItemWithMode(item, false, false);
	}

	/**
	 * The two flags only choose the analytics label; the request is an add either way.
	 * ignoreSalesLocation wins, so (true, true) still gets the quantity-increase label, and
	 * isOneClick picks between the other two.
	 */
	public void addItemWithMode(ItemCard item, boolean ignoreSalesLocation, boolean isOneClick) {
		String prefix = "";
		if (ignoreSalesLocation) {
			prefix = "Увеличение количества товара в корзине";
		} else {
			if (!isOneClick)
				prefix = "Добавление в корзину";
			else
				prefix = "Купить в 1 клик";
		}

		// Builds the analytics action from brand and title: brand B with title T gives "B T", a
		// missing brand gives " T" with a leading space, and both missing give an empty string.
		String action = "";
		if (item.info != null && item.info.brandTitle != null)
			action = item.info.brandTitle + "";
		if (item.info != null && item.info.title != null)
			action = action + " " + item.info.title;

		AnalyticsHelper.trackEventAndSocial("Покупка", prefix, action);
		// Sending waits for the task: the sale location is read off the main thread first, then
		// the add goes out from onPostExecute.
		BasketUpdateTask basketUpdateTask = new BasketUpdateTask(item.article, true);
		basketUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public void removeItem(ItemCard item, boolean decreaseAmount) {
		String action = "";
		if (item.info != null && item.info.brandTitle != null)
			action = item.info.brandTitle + "";
		if (item.info != null && item.info.title != null)
			action = action + " " + item.info.title;

		// Uses one fixed analytics label; the task below then sends a removal after loading the
		// sale location.
		AnalyticsHelper.trackEventAndSocial("Покупка", "Уменьшение количества товара в корзине", action);
		BasketUpdateTask basketUpdateTask = new BasketUpdateTask(item.article, false);
		basketUpdateTask.article = item.article;
		basketUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public void attachUser(UserInfoDescriptor user) {
		DownloadService.getInstance().attachUserToBasket(sessionId, user, basketType);
	}

	/**
	 * Registers ResetHandler here, on every call, and then asks the server to clear the basket for
	 * this session and type.
	 */
	public void resetBasket() {
		NotificationCenter.getInstance().addObserver(resetHandler, Enums.NotificationNames.RESET_BASKET_RESULT);
		DownloadService.getInstance().resetBasket(sessionId, basketType);
	}

	/**
	 * Reads the static counter, so it answers for all basket models together, not for this one.
	 */
	public boolean isInUse() {
		return activeCount != 0;
	}

	public static void acquire() {
		activeCount++;
	}

	public static void release() {
		activeCount--;
	}

	public interface BasketListener {

		void currentStateReceived(BasketStateResult result);

		void currentStateReceivedWithError(BasketError error, ArrayList<BasketError> basketErrors);

		void itemAdded(AddItemResult result);

		void itemAddedWithError(BasketError error, ArrayList<BasketError> basketErrors, int reason);

		void itemNumberInBasketChanged(int at);

		void quickOrderDone(BasketStateResult result);

		void quickOrderDoneWithError(BasketError error, ArrayList<BasketError> basketErrors);

		void basketResetted();

		void basketResettedWithError(BasketError error, ArrayList<BasketError> basketErrors);

	}

	/**
	 * Stores and reports each downloaded state together with its total item count, except the
	 * quick_done state, which is handled as noted below.
	 */
	private class CurrentStateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			QuickOrderResult result = (QuickOrderResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			// Results for the other basket type arrive under the same notification and are skipped
			// by this comparison.
			if (result.basketType.equals(basketType)) {
				if (result.error == null) {
					if (result.state.stateName.equals("quick_done")) {// a completed quick order: reset the basket instead of showing it
						resetBasket();
					} else {
						basketState = result.state;
						listener.get().currentStateReceived(basketState);
						listener.get().itemNumberInBasketChanged(basketState.basket.totalItemsCount());
					}
				} else {
					listener.get().currentStateReceivedWithError(result.error, result.errors);
				}
			}
		}
	}

	/**
	 * On a successful add, reports the result and then asks for fresh basket state, so the new
	 * item count reaches the listener later through CurrentStateHandler.
	 */
	private class AddItemHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			AddItemResponse result = (AddItemResponse) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.basketType.equals(basketType)) {
				if (result.error == null) {
					listener.get().itemAdded(result.result);
					DownloadService.getInstance().requestBasketState(sessionId, basketType);
				} else {
					listener.get().itemAddedWithError(result.error, result.errors, result.reason);
				}
			}
		}
	}

	/**
	 * A successful quick order is stored and reported; if its basket has no errors, the item count
	 * is reported as zero and the basket is reset. A basket with errors is kept as it is.
	 */
	private class QuickOrderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			QuickOrderResult result = (QuickOrderResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.basketType.equals(basketType)) {
				if (result.error == null) {
					basketState = result.state;
					listener.get().quickOrderDone(basketState);
					if (!basketState.basket.hasErrors()) {
						listener.get().itemNumberInBasketChanged(0);
						resetBasket();
					}
				} else {
					listener.get().quickOrderDoneWithError(result.error, result.errors);
				}
			}
		}
	}

	/**
	 * Reports the outcome of a reset started by resetBasket for this basket type.
	 */
	private class ResetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener.get() == null)
				return;

			BasketResetResult result = (BasketResetResult) ((HashMap) msg.obj).get(ConstantsHolder.Keys.NOTIFICATION_DATA);
			if (result.basketType.equals(basketType)) {
				if (result.error == null) {
					listener.get().basketResetted();
				} else {
					listener.get().basketResettedWithError(result.error, result.errors);
				}
			}
		}
	}

	/**
	 * Loads the user's sale location in doInBackground, then sends the add or remove with its
	 * saleLocationId from onPostExecute on the main thread. AsyncTask makes the field written in
	 * the background visible in onPostExecute.
	 */
	private class BasketUpdateTask extends AsyncTask<Void, Void, Void> {
		private int article;
		private boolean add;
		private SaleLocationGroupInfo saleLocation;

		private BasketUpdateTask(int article, boolean add) {
			this.article = article;
			this.add = add;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadSaleLocation(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			postResult(result);
		}

		protected Void loadSaleLocation(Void[] params) {
			saleLocation = DatabaseProvider.getProvider().getMySaleLocationGroupInfo();
			return null;
		}

		protected void postResult(Void result) {
			super.onPostExecute(result);
			if (add) {
				DownloadService.getInstance().addItemToBasket(article, saleLocation.saleLocationId, sessionId, basketType);
			} else {
				DownloadService.getInstance().removeItemFromBasket(article, saleLocation.saleLocationId, sessionId, basketType);
			}
		}
	}

	/**
	 * toString returns the code, so wherever a type is turned into a string the code appears:
	 * ONE_CLICK prints as 1click.
	 */
	public enum BasketType {
		//types of basket keys are used to match results of operations on them
		NORMAL("iphone_quick"),
		ONE_CLICK("1click");

		private final String code;

		BasketType(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return code;
		}
	}
}
