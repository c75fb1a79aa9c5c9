/*
 * Runs an HTML payment form from the basket inside a WebView. The form is submitted automatically
 * once loaded, and each page start is compared with the basket's success and fail URLs.
 * `setBasketData` must run before the views are built, because `setupWebView` loads the stored
 * HTML. Page script may overwrite the two URLs through the "Android" bridge, but only while the
 * initial about:blank page is current. Success leads to the check screen or, when
 * `BasketReviewSplitter` holds reviews, to a split or checkout. Cancel and retry copy the basket
 * through `BasketSplitService`, showing a progress overlay that `onDestroyView` also clears.
 */
package com.brimeto.ui.fragments.basket;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.jsonMirrors.basket3.CreateCopyWithResetPaymentJM;
import com.brimeto.newCore.jsonMirrors.basket3.SoftSplitJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;
import com.brimeto.ui.fragments.checkout.CheckoutMainFragment;
import com.brimeto.ui.fragments.checkout.tablet.UpdatedCheckoutFragmentTablet;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations generates the concrete subclass, injects `webView` and calls `setupWebView`
 * after the layout exists.
 */
@EFragment(R.layout.new_payment_html_fragment)
public class NewPaymentHtmlFragment extends NavigationFragment {

	private static final String TAG = NewPaymentHtmlFragment.class.getSimpleName();

	private CancelOrderListener cancelListener;
	private ErrorDialogListener errorListener;

	private BasketDTO basket;
	private String html;

	@ViewById(R.id.new_payment_html_fragment_web_view)
	WebView webView;

	/**
	 * The bridge method runs on a WebView background thread while the client callbacks run on the
	 * UI thread. `volatile` makes writes from one thread visible to reads on the other.
	 */
	private volatile String successUrl;
	private volatile String failUrl;
	private volatile String currentPageUrl;
	
	@SuppressLint("JavascriptInterface")
	@AfterViews
	void setupWebView() {
		// The HTML is loaded before the settings and client are applied. `onPageFinished` and the
		// bridge both treat about:blank as this initial form page.
		webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.addJavascriptInterface(new PaymentResultBridge(), "Android");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Stored before any comparison, so the bridge's about:blank check always reflects
				// the latest page start.
				currentPageUrl = url;
				try {
					// Only URLs with a query string are checked, and the query is stripped before
					// comparing. For example, "a/b?id=7" is compared as "a/b".
					if (url.contains("?")) {
						String urlFull = url;
						String urlIsolated = urlFull.substring(0, urlFull.indexOf("?"));

						CoreUtils.logDebug(TAG, "SuccesURL is " + successUrl + " FailURL is " + failUrl);

						if (urlIsolated.equals(successUrl)) {
							// With no pending reviews, the bottom back-stack entry is popped
							// inclusively (flag 1 is `POP_BACK_STACK_INCLUSIVE`), which clears the
							// whole stack before the check is shown.
							if ((BasketReviewSplitter.getInstance().getReviews() == null) || (BasketReviewSplitter.getInstance().getReviews().isEmpty())) {
								String objectId = getActivity().getSupportFragmentManager().getBackStackEntryAt(0).getName();
								getActivity().getSupportFragmentManager().popBackStackImmediate(objectId, 1);
								NavigationActivity.getInstance().showCheck(basket, false, false);
							} else {
								onPaymentSuccess();
							}
						} else if (urlIsolated.equals(failUrl)) {
							// Passing true hides the retry button, so only the return-to-basket
							// button is offered.
							showErrorDialog(true, AppContextHolder.context.getResources().getString(R.string.default_error));
						}
					}
				} catch (Exception e) {
					// Exceptions are logged so a navigation failure never leaves the WebView
					// callback.
					CoreUtils.logDebug(TAG, "Exception is " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Submits the first form once the injected HTML finishes loading. Later pages have
				// real URLs and are not resubmitted.
				if (url.equals("about:blank") && webView != null) {
					// Автоматически отправляем платёжную форму после загрузки HTML
					webView.loadUrl("javascript:(function(){document.getElementsByTagName(\"form\")[0].submit();})()");
				}
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Отслеживаем нажатие на назатную кнопку на устройстве
				if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					showCancelDialog();
					return true;
				}
				return false;
			}
		});

		if (CoreUtils.isTablet()) {
			NavigationActivity.getInstance().hideRightPanel();
		}

		// Navigation clicks stay disabled for the fragment's lifetime and are re-enabled in
		// `onDestroyView`.
		NavigationActivity.getInstance().disableNavigationClicks();
		NavigationActivity.getInstance().animateBottomBar(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		NavigationActivity.getInstance().enableNavigationClicks();

		// Only a request still in flight needs its overlay hidden here, because the result and
		// error callbacks already hide it.
		if (requestDisposable != null && !requestDisposable.isDisposed()) {
			requestDisposable.dispose();
			NavigationActivity.getInstance().hideProgressOverlay();
		}

		paymentRequester = null;
		cancelListener = null;
	}

	@Override
		protected NavigationBarMode setNavigationBarMode() {
			return null;
		}

	/**
	 * Must be called with a non-null basket, since its fields are read directly.
	 */
	public void setBasketData(BasketDTO basket) {
		this.basket = basket;
		this.html = basket.paymentHTML;
		this.successUrl = basket.paymentHTMLSuccessUrl;
		this.failUrl = basket.paymentHTMLFailUrl;
	}

	/**
	 * "Continue payment" just dismisses the dialog, while the negative button abandons this
	 * payment by copying the basket.
	 */
	public void showCancelDialog() {
		cancelListener = new CancelOrderListener();
		CustomDialogFragment dialog = new CustomDialogFragment();
		dialog.setListener(cancelListener);
		dialog.setShowTitle(true);
		dialog.setTitle("Вы уверены что хотите отменить заказ?");
		dialog.setShowPositiveButton(true);
		dialog.setShowNegativeButton(true);
		dialog.setPositiveButtonText("Продолжить оплату");
		dialog.setNegativeButtonText("Закрыть");
		dialog.setCancelable(false);
		dialog.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
	}

	/**
	 * The title is replaced only for a non-empty error. The positive button returns to checkout,
	 * and the negative button, when shown, retries via `copyBasket`.
	 */
	public void showErrorDialog(boolean hideNegative, String error) {
		errorListener = new ErrorDialogListener();
		CustomDialogFragment dialog = new CustomDialogFragment();
		dialog.setListener(errorListener);
		dialog.setShowTitle(true);
		if (error != null && !error.isEmpty()) {
			dialog.setTitle(error);
		}
		dialog.setShowPositiveButton(true);
		if (hideNegative) {
			dialog.setShowNegativeButton(false);
		} else {
			dialog.setShowNegativeButton(true);
		}
		dialog.setPositiveButtonText(" В корзину ");
		dialog.setNegativeButtonText(" Повторить ");
		dialog.setCancelable(false);
		dialog.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
	}

	/**
	 * `copyBasket` reuses this service if present, while `splitBasket` always replaces it. It is
	 * dropped in `onDestroyView`.
	 */
	private BasketSplitService paymentRequester;
	private Disposable requestDisposable;
	
	private void onPaymentSuccess() {
		// For example, two pending reviews trigger a soft split. One review resets the splitter
		// and goes straight to checkout.
		if (BasketReviewSplitter.getInstance().getReviews().size() > 1) {
			splitBasket();
		} else {
			BasketReviewSplitter.getInstance().reset();
			if (!CoreUtils.isTablet()) {
				goToCheckout();
			} else {
				goToTabletCheckout();
			}
		}
	}

	private void copyBasket() {
		if (basket != null) {
			if (paymentRequester == null) {
				paymentRequester = new BasketSplitService();
			}

			paymentRequester.createCopyWithResetPayment(basket.basket3Id, basket.basket3requestId)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer() {
						@Override
						public void onNext(Object result) {
							onCopyBasketResult((CreateCopyWithResetPaymentJM) result);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
							requestDisposable = disposable;
							NavigationActivity.getInstance().showProgressOverlay();
						}

						@Override
						public void onError(Throwable e) {
							NavigationActivity.getInstance().hideProgressOverlay();
							showErrorDialog(false, e.getMessage());
						}

						@Override
						public void onComplete() {
						}
					});
		}
	}

	private void onCopyBasketResult(CreateCopyWithResetPaymentJM result) {
		NavigationActivity.getInstance().hideProgressOverlay();

		CreateCopyWithResetPaymentJM response = result;
		// A preview id is put at the front of the reviews list together with the new basket id.
		// Without one, the split is cancelled on the service.
		if (response.softPreviewId != null) {
			String splitBasket3Id = response.softPreviewId;
			BasketReviewSplitter.getInstance().getReviews().add(0, splitBasket3Id);
			BasketReviewSplitter.getInstance().setBasketId(response.newBasket3id);

		} else {
			paymentRequester.cancelSplit();
		}

		if (!CoreUtils.isTablet()) {
			NavigationActivity.getInstance().animateBottomBar(false);
			// Both branches pop one entry, removing this payment screen. Phones also keep the
			// bottom bar hidden.
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		} else {
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		}
	}

	private void splitBasket() {
		if (basket != null) {
			paymentRequester = new BasketSplitService();
			paymentRequester.createSoftSplit().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
				@Override
				public void onNext(Object result) {
					onSplitResult((SoftSplitJM) result);
				}

				@Override
				public void onSubscribe(Disposable disposable) {
					requestDisposable = disposable;
					NavigationActivity.getInstance().showProgressOverlay();
				}

				@Override
				public void onError(Throwable e) {
					NavigationActivity.getInstance().hideProgressOverlay();
					if (!CoreUtils.isTablet()) {
						// Phones pop the checkout fragment inclusively, while tablets pop down to
						// the tablet checkout with flag 0 and keep it on top.
						getActivity().getSupportFragmentManager().popBackStackImmediate(CheckoutMainFragment.class.getCanonicalName(), 1);
						NavigationActivity.getInstance().showUpdatedCheckout();
					} else {
						getActivity().getSupportFragmentManager().popBackStackImmediate(UpdatedCheckoutFragmentTablet.class.getCanonicalName(), 0);
						NavigationActivity.getInstance().showUpdatedCheckout();
					}
				}

				@Override
				public void onComplete() {
				}
			});
		}
	}

	private void onSplitResult(SoftSplitJM result) {
		CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "Сплит после финиша корзины split_basket3Id " + result.newBasket3id);
		NavigationActivity.getInstance().hideProgressOverlay();
		if (!CoreUtils.isTablet()) {
			goToCheckout();
		} else {
			goToTabletCheckout();
		}
	}

	/**
	 * Removes `CheckoutMainFragment` and everything above it, then shows checkout again with user
	 * data derived from the basket.
	 */
	private void goToCheckout() {
		getActivity().getSupportFragmentManager().popBackStackImmediate(CheckoutMainFragment.class.getCanonicalName(), 1);
		UserInfoDescriptor userInfoDescriptor = BasketUtils.toUserInfoDescriptor(basket);
		NavigationActivity.getInstance().showCheckoutMainWithUser(userInfoDescriptor);
	}

	private void goToTabletCheckout() {
		getActivity().getSupportFragmentManager().popBackStackImmediate(UpdatedCheckoutFragmentTablet.class.getCanonicalName(), 0);
	}

	private class CancelOrderListener extends EmptyDialogListener {

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
		}

		@Override
		public void negativeButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			copyBasket();
		}
	}

	private class ErrorDialogListener extends EmptyDialogListener {

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			if (!CoreUtils.isTablet()) {
				getActivity().getSupportFragmentManager().popBackStackImmediate(CheckoutMainFragment.class.getCanonicalName(), 1);
				NavigationActivity.getInstance().animateBottomBar(true);
			} else {
				getActivity().getSupportFragmentManager().popBackStackImmediate(UpdatedCheckoutFragmentTablet.class.getCanonicalName(), 0);
				NavigationActivity.getInstance().showUpdatedCheckout();
			}
		}

		@Override
		public void negativeButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			copyBasket();
		}
	}

	private class PaymentResultBridge {

		@JavascriptInterface
		public void putString(String url, String value) {
			// Принимаем значения только от исходной платёжной формы
			if (!"about:blank".equals(currentPageUrl)) {
				return;
			}
			// A switch on a null String would throw, so null keys are filtered first. Unknown keys
			// are ignored.
			if (url != null) {
				switch (url) {
					case "success":
						successUrl = value;
						break;
					case "fail":
						failUrl = value;
						break;
					default:
						break;
				}
			}
		}
	}
}
