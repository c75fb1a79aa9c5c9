/*
 * Loads return requests and lists them: onViewCreated shows the spinner, subscribes to
 * OrderReturnsDataModel.fetchOrderReturns() with results delivered on the main thread, and the
 * observer either fills OrderReturnAdapter or shows the empty label. The Disposable received in
 * onSubscribe is kept in a field and disposed in onDestroyView, so no callback reaches the views
 * of a destroyed layout. On a tablet the layout's own back button and title are wired and the root
 * layout is sized to the screen height; on a phone the bar-item getters supply a back button and
 * title.
 */
package com.brimeto.ui.fragments.orderReturn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.dataModels.bunny.OrderReturnsDataModel;
import com.brimeto.core.notificationObjects.OrderReturnsJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

//Фрагмент списка заявок на возврат
public class OrderReturnListFragment extends NavigationFragment {

    private ListView returnsList;
    private OrderReturnAdapter adapter;
    private RelativeLayout rootLayout;
    private TextView emptyLabel;
    private CustomProgressBar progressBar;
    /**
     * Created in onViewCreated; fetchOrderReturns returns an RxJava Observable of the whole
     * response.
     */
    private OrderReturnsDataModel returnsSource;
    /**
     * Set in onSubscribe and disposed in onDestroyView.
     */
    private Disposable returnsSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_order_return_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyLabel = (TextView) getSelfLayout().findViewById(R.id.empty_order_return_label);
        emptyLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.progress_bar);
        // The spinner stays visible until a result arrives in onNext or the fetch fails in onError.
        progressBar.setVisibility(View.VISIBLE);

        returnsList = (ListView) getSelfLayout().findViewById(R.id.return_order_list_view);
        CoreUtils.disableOverScroll(returnsList);

        adapter = new OrderReturnAdapter(AppContextHolder.context);


        returnsSource = new OrderReturnsDataModel();
        //Получаем список заявок на возврат
        returnsSource.fetchOrderReturns().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<OrderReturnsJM>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Keeping the Disposable lets onDestroyView cancel delivery once the views are
                // gone.
                returnsSubscription = d;
            }

            @Override
            public void onNext(OrderReturnsJM orderReturnsJM) {
                showReturns(orderReturnsJM);
            }

            @Override
            public void onError(Throwable e) {
                // On failure only the spinner is hidden and a snackbar shown; the list and empty
                // label keep their layout visibility, and nothing retries.
                progressBar.setVisibility(View.GONE);
                CoreUtils.showSnackbar("Что-то пошло не так");
            }

            @Override
            public void onComplete() {
            }

            //отображаем полученный список на экране
            public void showReturns(OrderReturnsJM orderReturnsJM) {

                ArrayList<OrderReturnsJM.OrderReturnItemJM> items = orderReturnsJM.returns;

                // An empty list and a list whose first item has a null orderId both count as no
                // returns; for example, a response of one item with orderId null shows the empty
                // label. Only the first item is checked.
                if (items.isEmpty() || items.get(0).orderId == null) {
                    progressBar.setVisibility(View.GONE);
                    returnsList.setVisibility(View.GONE);
                    emptyLabel.setVisibility(View.VISIBLE);
                }
                else {
                    adapter.setItems(items);
                    // Items go into the adapter before it is attached, so the list first asks for
                    // getCount once data is present.
                    returnsList.setAdapter(adapter);

                    emptyLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    returnsList.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tablet only: wires the in-layout navbar and stretches the root layout to
        // CoreUtils.getScreenHeight(); the params are set back with setLayoutParams so the new
        // height takes effect.
        if (CoreUtils.isTablet()) {
            setupNavBar();

            rootLayout = (RelativeLayout) getSelfLayout().findViewById(R.id.root_layout);
            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
            params.height = CoreUtils.getScreenHeight();
            rootLayout.setLayoutParams(params);
        }
    }

    //Настройка заголовка
    private void setupNavBar() {
        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Same text as the phone title built in getCenterItem.
        title.setText("Мои заявки на возврат");
    }

    @Override
    public void onResume() {
        super.onResume();
        //Отслеживаем экран
        trackScreen("Профиль | Мои заявки на возврат");
    }

    @Override
    public void onDestroyView() {
        // Null if no subscription was made; disposing stops onNext or onError from touching views
        // after this layout is destroyed.
        if (returnsSubscription != null) {
            returnsSubscription.dispose();
        }
        super.onDestroyView();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // A phone gets a back button here and a title in getCenterItem; on a tablet every bar slot
        // is left to the superclass because setupNavBar handles the in-layout bar.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Мои заявки на возврат");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }
}
