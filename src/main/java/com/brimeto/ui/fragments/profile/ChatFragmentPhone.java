/*
 * Shows a support chat as a full-width PopupWindow anchored to an empty fragment view, placed
 * below the status bar and navigation bar and above the tab bar. On view creation the popup is
 * built, then a session is started through BradeTroChatManager; InitHandler on authentication
 * saves a chat token if none is stored, sends the user name and requests the dialog state, whose
 * employee photo LoadAvatarTask downloads before onDialogLoaded clears the list and requests the
 * first 20 history messages. Older history is prepended on pull-to-refresh using messageCount as
 * the offset, while sent and received messages are appended at the bottom of MessageAdapter. The
 * shared fields loading, firstLoad, messageCount, keyboardVisible, closeOnDismiss and destroyed
 * coordinate these callbacks with the popup's touch interceptor and dismiss listener. onStop
 * disconnects the session and onDestroyView shuts it down.
 */
package com.brimeto.ui.fragments.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AesCipher;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.BradeTroChatManager;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.StandardInputField;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.fragments.NavigationFragment;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import bradetro.message.TextMessage;

import org.apache.thrift.TException;

import sdk.handler.AHandler;
import sdk.handler.EventHandler;
import sdk.models.LTDialogState;
import sdk.models.LTFileMessage;
import sdk.models.LTHoldMessage;
import sdk.models.LTTextMessage;
import sdk.models.LTTypingMessage;

/**
 * Чат
 */
public class ChatFragmentPhone extends NavigationFragment {

    private static final String TAG = ChatFragmentPhone.class.getSimpleName();

    /**
     * Created in showPopup and holding the whole chat UI; dismissing it runs the dismiss listener,
     * which may navigate back depending on closeOnDismiss.
     */
    private PopupWindow popupWindow;
    /**
     * Root of the inflated chat layout, built by createChatView and used as the popup content.
     */
    private ViewGroup   chatView;
    private PullToRefreshView refreshView;
    private ListView               listView;
    /** дополнительное значение для корректного отображения вьюшки при клавиатуре */
    int keyboardHeight;
    /** признак необходимости закрыть экран при закрытии попапа, а не при нажатии на крестик */
    private boolean                closeOnDismiss;

    @Override
	protected NavigationBarMode setNavigationBarMode() {
		// TopView mode keeps the navigation bar visible above the popup, whose top edge is placed
		// right under it in showPopup.
		return NavigationBarMode.TopView;
	}

    @Override
    public  View   onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// это просто пустой вью, он нужен только для того, чтобы к нему привязать попап
        return new LinearLayout(AppContextHolder.context);
    }

    @Override
    public  void    onViewCreated(View view, Bundle savedInstanceState){
        // Registers for connection changes before opening the session, so a drop during startup
        // still reaches ConnectionHandler.
        super.onViewCreated(view, savedInstanceState);
        // CONNECTION_STATUS_CHANGED routes connectivity notifications to connectionHandler, which
        // restarts the session or marks it lost.
        NotificationCenter.getInstance().addObserver(connectionHandler, Enums.NotificationNames.CONNECTION_STATUS_CHANGED);
        // Reset here because a previous dismiss or onDestroyView may have set it, and
        // onDialogLoaded skips adjustNavigationView while it is true.
        destroyed = false;
        // Default is to navigate back when the popup closes; the close button and tab paths clear
        // this first.
        closeOnDismiss = true;
        // необходимый листенер для расчета если Software keyboard показана.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The visible frame excludes the area covered by the software keyboard, so
                // subtracting its height from the root height gives the covered size.
                Rect r = new Rect();
                if (getView() != null) {
                    getView().getWindowVisibleDisplayFrame(r);
                    // Example: a 1920 px root with a visible frame from 72 to 1020 gives 1920 -
                    // 948 = 972, so keyboardVisible becomes true; any difference of 100 or less is
                    // treated as no keyboard.
                    keyboardHeight = getView().getRootView().getHeight() - (r.bottom - r.top);
                    keyboardVisible = keyboardHeight > 100; // if more than 100 pixels, its probably a keyboard...
                }
            }
        });
        // The popup must exist before the session starts, because InitHandler and the dialog
        // callbacks write to refreshView, statusLabel, sendButton and the adapter created in
        // createChatView.
        showPopup();
        BradeTroChatManager.getInstance().startSession(new InitHandler());
        // Live events from the chat service, such as operator text messages, arrive through
        // NotificationHandler.
        BradeTroChatManager.getInstance().setEventListener(new NotificationHandler());
    }

	/**
	 * Sizes the popup to fill the space between the navigation bar and the tab bar, e.g. 1920 - 72
	 * (status) - 168 (navigation) - 144 (tabs) = 1536 px high at full screen width.
	 */
	private void showPopup() {
		DisplayMetrics metrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int   statusBarSize   = CoreUtils.getStatusBarHeight();
        int   navigationSize  = CoreUtils.getNavigationViewLargeSize();
        int   tabBarSize      = CoreUtils.getTabBarHeight();

        int   schedulePopupWidth  = metrics.widthPixels;;
        int   schedulePopupHeight = metrics.heightPixels;
        schedulePopupHeight -= statusBarSize;
        schedulePopupHeight -= navigationSize;
        schedulePopupHeight -= tabBarSize;
        popupWindow = new PopupWindow(createChatView(), schedulePopupWidth, schedulePopupHeight);
        // Focusable so the input field inside the popup can receive keyboard input.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is not resized for the keyboard; keyboard overlap is handled through
        // keyboardHeight and TouchInterceptor instead.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Touches outside the popup are not delivered to it as outside touches; the interceptor
        // works with negative or oversized coordinates relative to the popup instead.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new TouchInterceptor());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Navigates back only if no close-button or tab path cleared the flag before
                // dismissing.
                if(closeOnDismiss)
                    NavigationActivity.getInstance().goBack();
                // Marks the screen as gone so later dialog callbacks do not adjust the navigation
                // view.
                destroyed = true;
            }
        });
        // отображаем под навбаром
        popupWindow.showAtLocation(getView(), Gravity.TOP, 0, statusBarSize + navigationSize);
	
	}
	
    // признак что экран больше не доступен, чтобы исключить попытку адаптации вью
    private boolean                destroyed = false;


	@Override
	protected View getLeftItem() {
		return buildBackButton();
	}
	
    @Override
    protected  View   getCenterItem(){
    	// The operator's avatar and name replace the default logo only when both are set and the
    	// name is non-empty; onDialogLoaded sets both fields before calling adjustNavigationView.
    	return operatorLogo != null && operatorName != null && !operatorName.equals("")
    				? buildChatOperatorLogo(operatorLogo, operatorName)
    				: buildCenterLogo();
    }
	
	@Override
	protected View getSecondRightItem() {
		return null;
	}

	@Override
	protected View getRightItem() {
		return null;
	}


    /** отправка сообщения в чат
     */
    private void sendMessage(String text) {
        // Two-step send: sendTextMessage creates the message, and on success it is appended as
        // outgoing with the current local time, then sendDialogMessage is called with its id;
        // errors from either step are ignored, leaving the list unchanged or the message
        // unconfirmed.
        BradeTroChatManager.getInstance().sendTextMessage(text, new AHandler<LTTextMessage>() {
            @Override
            public void onError(String serverMessageID) {
            }

            @Override
            public void onSuccess(final LTTextMessage message) {
                if (message != null)
                    CoreUtils.logDebug(TAG, message.toString());

                addOutgoingMessage(message.id, new Date(), message.text);
                adapter.notifyDataSetChanged();
                listView.invalidate();
                listView.setSelection(adapter.getCount() - 1);

                // Uses the id from the first callback's message, so confirmation targets the item
                // just appended.
                BradeTroChatManager.getInstance().sendDialogMessage(message.id, new AHandler<LTTextMessage>() {
                    @Override
                    public void onError(String serverPhraseId) {

                    }

                    @Override
                    public void onSuccess(LTTextMessage confirmedMessage) {
                        CoreUtils.logDebug(TAG,"\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e!!" + message.id);
                        // Sets the confirmed flag on the first item with this id, which makes
                        // getView show the confirm icon; no item with the id means no change.
                        adapter.markConfirmed(message.id);
                        adapter.notifyDataSetChanged();
                        listView.invalidate();
                    }
                });
            }
        });

    }


    /**
     * Добавляет в чат исходящее сообщение наше
     * @param date - дата сообщения
     * @param text - текст сообщения
     */
    private void addOutgoingMessage(String id, Date date, String text) {
        // Type 2 is an outgoing (right) balloon; addMessage may first append a date separator when
        // the day differs from the last item.
        adapter.addMessage(2, id, date, text);
        adapter.notifyDataSetChanged();
        listView.invalidate();
        listView.setSelection(adapter.getCount() - 1);
        // Counts only message items, not separators, so messageCount can serve as the offset of
        // the next history page; live messages raise it too.
        messageCount++;
    }
    /**
     * Добавляет в чат входящее сообщение от оператора
     * @param date - дата сообщения
     * @param text - текст сообщения
     */
    private void addIncomingMessage(String id, Date date, String text){
        // Type 1 is an incoming (left) balloon from the operator.
        adapter.addMessage(1, id, date, text);
        adapter.notifyDataSetChanged();
        listView.invalidate();
        listView.setSelection(adapter.getCount() - 1);
        messageCount++;
    }

    /**
     * Добавляет в начало истории чата исходящее сообщение
     * @param date - дата сообщения
     * @param text - текст сообщения
     */
    private void prependOutgoingMessage(String id, Date date, String text){
        // Inserted at the top of the list without scrolling, used while prepending older history.
        adapter.insertMessage(2, id, date, text);
        adapter.notifyDataSetChanged();
        listView.invalidate();
        messageCount++;
    }
    /**
     * Добавляет в начало истории чата входящее сообщение от оператора
     * @param date - дата сообщения
     * @param text - текст сообщения
     */
    private void prependIncomingMessage(String id, Date date, String text){
        adapter.insertMessage(1, id, date, text);
        adapter.notifyDataSetChanged();
        listView.invalidate();
        messageCount++;
    }

    /**
     * Marks loading so pull-to-refresh requests are ignored until history finishes or an error
     * resets the flag.
     */
    public void loadDialog() {
        refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        loading = true;
        BradeTroChatManager.getInstance().requestDialogState(new AHandler<LTDialogState>() {
            @Override
            public void onError(String serverPhraseId) {
                CoreUtils.logDebug(TAG, "Error !!! " + serverPhraseId);
                // On error the status text is cleared and the spinner stopped, without loading
                // history.
                statusLabel.setText("");
                refreshView.setState(PullToRefreshView.ViewStates.IDLE);
                loading = false;
            }

            @Override
            public void onSuccess(LTDialogState state) {
                if(state != null) {
                    CoreUtils.logDebug(TAG, state.toString());
                    // The constructor receives the employee name and title, while the photo URL is
                    // the task's execute parameter downloaded in the background.
                    new LoadAvatarTask(state.employee.name, state.employee.title).executeOnExecutor(AsyncTaskExecutor.getExecutor(), new String[]{state.employee.photo});
                }else{
                    // A null state is treated as status "0"; no history is requested, so
                    // refreshView stays UPDATING and loading stays true.
                    setOperatorStatus("0");
                }
            }
        });
    }

    private void onHistoryLoaded(List<TextMessage> messages){
        // An empty page means no older history remains, so only the spinner and loading flag are
        // reset.
        if(messages.isEmpty()){
            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
            loading = false;
        } else {
            prependHistory(messages);
            adapter.notifyDataSetChanged();
            listView.invalidate();
            // Only the first page after onDialogLoaded scrolls to the newest message; later pages
            // are prepended without moving the selection.
            if(firstLoad) {
                listView.setSelection(adapter.getCount() - 1);
                firstLoad = false;
            }
            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
            loading = false;
        }
    }

    /**
     * The error contents are not used; only the loading state is reset.
     */
    private void onHistoryError(ErrorDescriptor error){
        refreshView.setState(PullToRefreshView.ViewStates.IDLE);
        loading = false;
    }

    /**
     * Receives the avatar, a name, and a status string that setOperatorStatus switches on.
     */
    private void onDialogLoaded(Bitmap avatar, String name, String status){
        operatorLogo = avatar;
        operatorName = name;
        // Skipped once the popup was dismissed or the view destroyed, since the navigation view
        // may no longer belong to this screen.
        if(!destroyed)
            adjustNavigationView();
        setOperatorStatus(status);
        // Clearing items and resetting messageCount makes the next history request start from
        // offset 0, so a reconnect reloads the list from scratch.
        messageCount = 0;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        // Set so the first history page scrolls to the bottom in onHistoryLoaded.
        firstLoad = true;
        // Without network no history is requested, and the loading state set by loadDialog
        // remains.
        if(CoreUtils.isNetworkAvailable()) {
            loadHistory(20, messageCount);
        }
    }

    private void onDialogError(ErrorDescriptor error){
        refreshView.setState(PullToRefreshView.ViewStates.IDLE);
        loading = false;
    }

    /**
     * Each call replaces the send button's click listener: only "1" installs a listener that
     * sends, while "0" and any other value install one that hides the keyboard and shows a
     * snackbar; a null argument throws NullPointerException from the string switch.
     */
    private void setOperatorStatus(String serverPhraseId){
        switch (serverPhraseId){
            case("0"):
                statusLabel.setText("\u0412\u0441\u0435 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u044b \u0441\u0435\u0439\u0447\u0430\u0441 \u0437\u0430\u043d\u044f\u0442\u044b");
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        CoreUtils.showSnackbar("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435. \n \u0412\u0441\u0435 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u044b \u0441\u0435\u0439\u0447\u0430\u0441 \u0437\u0430\u043d\u044f\u0442\u044b");
                    }
                });
                break;
            case("1"):
                statusLabel.setText("\u041e\u043f\u0435\u0440\u0430\u0442\u043e\u0440 \u043e\u043d\u043b\u0430\u0439\u043d");
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Network is checked on each click, so sending is blocked while offline
                        // even if the operator status is "1".
                        if(CoreUtils.isNetworkAvailable()) {
                            String message = inputField.getText().toString();
                            // Empty input is ignored; otherwise the field is cleared and the
                            // keyboard hidden before the asynchronous send starts.
                            if (message != null && !message.equals("")) {
                                inputField.getText().clear();
                                hideKeyboard();
                                sendMessage(message);
                            }
                        }else
                            CoreUtils.showSnackbar(new ErrorDescriptor(3).errorDescription);
                    }
                });
                break;
            default:
                statusLabel.setText("\u0412\u0441\u0435 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u044b \u0441\u0435\u0439\u0447\u0430\u0441 \u0437\u0430\u043d\u044f\u0442\u044b");
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        CoreUtils.showSnackbar("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435. \n \u0412\u0441\u0435 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u044b \u0441\u0435\u0439\u0447\u0430\u0441 \u0437\u0430\u043d\u044f\u0442\u044b");
                    }
                });
        }
    }



    // переменные, связанные с пагинацией чата
    private int messageCount = 0;
    private boolean firstLoad = true;
    /**
     * Starts true to match the UPDATING state set in createChatView; pull-to-refresh is ignored
     * while it is true.
     */
    private boolean loading = true;
    /**
     * Created in createChatView; every method that adds messages requires it to exist.
     */
    private MessageAdapter adapter;
    /**
     * Set from the loaded avatar and read by getCenterItem.
     */
    private Bitmap operatorLogo;
    private String operatorName;
    private StandardInputField inputField;
    private TextView sendButton;
    /**
     * Shows operator or connection status; written by setOperatorStatus, loadDialog errors and
     * ConnectionHandler.
     */
    private TextView statusLabel;




    /**
     * Takes (count, offset) but the manager is called with (offset, count); e.g. loadHistory(20,
     * 35) asks for 20 messages past the 35 already shown.
     */
    private void loadHistory(int count, int offset) {
        refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        loading = true;
        BradeTroChatManager.getInstance().loadHistory(offset, count, new AHandler<List<TextMessage>>() {
            @Override
            public void onError(String serverPhraseId) {
                CoreUtils.logDebug(TAG,"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0438\u0441\u0442\u043e\u0440\u0438\u0438 \u0447\u0430\u0442\u0430 " + serverPhraseId);
                ErrorDescriptor error = new ErrorDescriptor();
                // The server phrase id is carried as the error description.
                error.errorDescription = serverPhraseId;
                onHistoryError(error);
            }

            @Override
            public void onSuccess(List<TextMessage> textMessages) {
                // A null list on success is not handled, leaving refreshView UPDATING and loading
                // true, so pull-to-refresh stays blocked.
                if (textMessages != null) {
                    CoreUtils.logDebug(TAG, "\u041f\u043e\u043b\u0443\u0447\u0438\u043b\u0438 \u0438\u0441\u0442\u043e\u0440\u0438\u044e \u0447\u0430\u0442\u0430!!! " + textMessages.toString());
                    onHistoryLoaded(textMessages);
                }
            }
        });
    }



    /**
     * Функция обновления истории сообщений
     */
    private void prependHistory(List<TextMessage> messages) {
        // Sorts ascending by timestamp parsed as a number. A value that does not parse throws
        // NumberFormatException.
        Collections.sort(messages, new Comparator() {
            public int compare(Object o1, Object o2) {
                // The raw Comparator casts each element, so the list must hold only TextMessage
                // objects.
                return compareMessages((TextMessage) o1, (TextMessage) o2);
            }
            public int compareMessages(TextMessage user1, TextMessage user2) {
                return Double.parseDouble(user1.timestamp) > Double.parseDouble(user2.timestamp) ? 1 : (Double.parseDouble(user1.timestamp) < Double.parseDouble(user2.timestamp) ? -1 : 0 );
            }
        });
        // Walks the sorted page from newest to oldest and inserts each at the top, so the list
        // ends up ascending: sorted [t1, t2, t3] inserts t3, then t2 before it, then t1, giving
        // t1, t2, t3.
        for(int i = messages.size() - 1; i >= 0; i--){
            TextMessage message = messages.get(i);
            // Items with a non-null sender are shown as incoming. The rest are outgoing and already
            // counted as confirmed.
            if (message.sender != null) {
                // Each history item is given the current time rather than its timestamp, so
                // insertMessage groups it under a separator for today.
                prependIncomingMessage(message.id, new Date(), message.text);
            } else{
                prependOutgoingMessage(message.id, new Date(), message.text);
                // Marked right after insertion so the confirm icon shows for stored outgoing
                // messages.
                adapter.markConfirmed(message.id);
            }

        }
    }





    /**
     * Адаптер для вывода сообщения в листвиев
     */
    private class MessageAdapter extends BaseAdapter {

        /**
         * Модель данных для адаптера
         */
        private class MessageItem{
            /**
             * "-1" is the id of date separators; real message ids must be non-null because
             * indexOfMessage calls equals on every stored id.
             */
            public String id = "-1";
            public String text = null;
            /**
             * 0 is a date separator, 1 an incoming balloon, 2 an outgoing balloon; every item
             * added by this fragment uses one of these.
             */
            public int	  type = -1;
            public Date   date = null;
            /**
             * Read only for type 2 rows, where it toggles the confirm icon.
             */
            public boolean confirmed = false;
        }

        public MessageAdapter(){
            // Uses the application context held by AppContextHolder, so the adapter does not
            // depend on the fragment's activity.
            inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private LayoutInflater	      inflater;
        /**
         * Ordered top to bottom as displayed; separators and messages share this list.
         */
        private ArrayList<MessageItem> items = new ArrayList<MessageItem>();


        @Override
        public	int	getCount() {
            return items.size();
        }

        @Override
        public	int	getViewTypeCount(){
            // Must cover every value getItemViewType returns; ListView requires types in 0..2 for
            // a count of 3.
            return 3;
        }

        @Override
        public long	getItemId(int position) {
            // Ids are positions, so they change when history is prepended.
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns only the text, which for a separator is its formatted date label.
            return  items.get(position).text;
        }

        @Override
        public	int	getItemViewType(int position){
     		return items.get(position).type;
     	}
        
        @Override
        public  View getView(int position, View convertView, ViewGroup parent){
        	// A fresh row is inflated on each call and convertView is replaced, so row layouts of
        	// different types are never mixed.
        	switch(getItemViewType(position)){
        		case 0:
        			convertView = inflater.inflate(R.layout.chat_date_separator, null);
        			// Formatting happens at render time, so today/yesterday labels follow the
        			// current date rather than the date the separator was added.
        			String date = formatDate(items.get(position).date);
        			// находим текст и подставляем под него нужный фон
        			TextView msgBallon = (TextView)convertView.findViewById(R.id.chat_date_separator);
        			msgBallon.setText(date);
        			break;
        		case 1:
        			convertView = inflater.inflate(R.layout.chat_left_msg_ballon, null);
        			// находим текст и подставляем под него нужный фон
        			TextView msgLeftBallon = (TextView)convertView.findViewById(R.id.chat_left_msg_ballon);
                    msgLeftBallon.setText(items.get(position).text);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.chat_right_msg_ballon, null);
        			// находим текст и подставляем под него нужный фон
        			TextView msgRightBallon = (TextView)convertView.findViewById(R.id.chat_right_msg_ballon);
                    msgRightBallon.setText(items.get(position).text);
                    ImageView confirmIcon = (ImageView)convertView.findViewById(R.id.chat_confirm_icon);
                    if(isConfirmed(position))
                        confirmIcon.setVisibility(View.VISIBLE);
                    else
                        confirmIcon.setVisibility(View.GONE);
        			break;
        		default:
                    break;
        	}
        	return	convertView;
        }

		@Override
		public boolean isEnabled(int position) {
			// No row is clickable or selectable.
			return false;
		}

        /**
         * Out-of-range positions return false rather than throwing.
         */
        public boolean isConfirmed(int position){
            if(position >= 0 && position < items.size()){
                return items.get(position).confirmed;
            }
            return false;
        }

        public void markConfirmed(String msgID){
            // Linear search; with duplicate ids only the first match is marked.
            int position = indexOfMessage(msgID);
            if(position != -1)
                items.get(position).confirmed = true;
        }

        /**
         * Returns the position of the first item whose id equals msgId, or -1 when none matches.
         */
        public int indexOfMessage(String msgId){
            int index = -1;
            for(int i = 0; i < items.size(); i++)
                if(items.get(i).id.equals(msgId)){
                    index = i;
                    break;
                }
            return index;
        }

        /**
         * Appends a separator row; its text is stored, but getView reformats the label from the
         * date.
         */
        private void addDateSeparator(Date messageDate, String date){
            MessageItem dateItem = new MessageItem();
            dateItem.id = "-1";
            dateItem.type = 0;
            dateItem.text = date;
            dateItem.date = messageDate;
            items.add(dateItem);
            notifyDataSetChanged();
        }

        private void addMessage(int type, String messageId, Date date, String text){
            // Must run before appending, so the separator lands above the message it dates.
            addDateSeparatorIfNeeded(date);
        	MessageItem item = new MessageItem();
            item.id = messageId;
            item.type = type;
            item.text = text;
            item.date = date;
        	items.add(item);
            // Notifies immediately; callers notify again and invalidate the list afterwards.
            notifyDataSetChanged();
 
        }


        /**
         * Adds an item above the current top; the top item is expected to be a date separator, so
         * its date decides whether a new separator is needed.
         */
        private void insertMessage(int type, String messageId, Date date, String text){
            MessageItem item = new MessageItem();
            item.id = messageId;
            item.type = type;
            item.text = text;
            item.date = date;
            // An empty list gets a separator followed by the item, so the top item is again a
            // separator.
            if(items == null || items.size() == 0){
                MessageItem dateItem = new MessageItem();
                dateItem.type = 0;
                dateItem.text = formatDate(item.date);
                dateItem.date = item.date;
                // This local list shadows the field; MessageAdapter.this.items is used to reach
                // the adapter's list.
                ArrayList<MessageItem> items = new ArrayList<MessageItem>();
                items.add(dateItem);
                items.add(item);
                items.trimToSize();
                MessageAdapter.this.items.addAll(0, items);
            } else{
                Date lastDate = items.get(0).date;
                // Positive when the item is older than the top item's date; e.g. an item from 9
                // March under a top separator of 10 March gives 1.
                int daysBetween = daysBetween(item.date, lastDate);
                if(daysBetween == 0){
                    // Same day: placed at index 1, directly under the existing top separator.
                    MessageAdapter.this.items.add(1, item);
                }else if(daysBetween > 0) {
                    MessageItem dateItem = new MessageItem();
                    dateItem.type = 0;
                    dateItem.text = formatDate(item.date);
                    dateItem.date = item.date;
                    ArrayList<MessageItem> items = new ArrayList<MessageItem>();
                    items.add(dateItem);
                    items.add(item);
                    items.trimToSize();
                    MessageAdapter.this.items.addAll(0, items);
                }
            }
            notifyDataSetChanged();

        }

        /**
         * Compares with the last item, whether it is a message or a separator; a day change or an
         * empty list adds a separator first.
         */
        private void addDateSeparatorIfNeeded(Date messageDate){
            String date = formatDate(messageDate);
            int msgCount = items.size();
            if(msgCount == 0){
                addDateSeparator(messageDate, date);
            } else {
                if (daysBetween(items.get(msgCount - 1).date, messageDate) != 0) {
                    addDateSeparator(messageDate, date);
                }
            }
        }

        private String formatDate(Date date){
            // Formats as day and full month name in the Russian locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", new Locale("ru"));
            String dateString = sdf.format(date);
            // Positive when the date is in the past: 0 gives a fixed label, 1 gives a fixed prefix
            // followed by the formatted date, and any other difference, including future dates,
            // keeps the plain date.
            int daysBetween = daysBetween(date, new Date());
            if(daysBetween == 0){
                dateString = "\u0441\u0435\u0433\u043e\u0434\u043d\u044f";
            } else if(daysBetween == 1){
                dateString = "\u0432\u0447\u0435\u0440\u0430, " + sdf.format(date);
            }
            return dateString;
        }

        private Date truncateToDay(Date date)
        {
            // Uses the default time zone, so day boundaries follow the device's local midnight.
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            return c.getTime();
        }

        private int daysBetween(Date d1, Date d2)
        {
            d1 = truncateToDay(d1);
            d2 =truncateToDay(d2);
            // Returns d2 minus d1 in whole days, positive when d2 is later; rounding absorbs 23-
            // or 25-hour days around daylight saving changes, e.g. 23/24 = 0.958 rounds to 1.
            return (int)Math.round((d2.getTime() - d1.getTime()) / (double)(1000 * 60 * 60 * 24));
        }
    }



    /** обработчик нажатия в чате внутри попапа
     * необходим как для пробрасывания табов под попап, так и для корректной отработки при открытой клавиатуре
     */
    private class TouchInterceptor implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are relative to the popup, so negative y means the touch is above it in
            // the navigation bar area.
            boolean eventConsumed = false;
            float x = event.getX();
            float y = event.getY();

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // These sizes repeat the popup size calculation from showPopup so the tab area starts
            // at schedulePopupHeight.
            int   navigationSize = CoreUtils.getNavigationViewLargeSize();
            // The close button's hit area spans x from 19 dp to 36 dp.
            int   navigationButtonLeft = CoreUtils.dpToPx(19.0);
            int   navigationButtonSize = CoreUtils.dpToPx(17.0);
            int   tabBarSize = CoreUtils.getTabBarHeight();
            int   statusBarSize   = CoreUtils.getStatusBarHeight();

            int   schedulePopupWidth = metrics.widthPixels;;
            int   schedulePopupHeight = metrics.heightPixels;
            schedulePopupHeight -= statusBarSize;
            schedulePopupHeight -= navigationSize;
            schedulePopupHeight -= tabBarSize;

            // Touches above the popup count as navigation bar touches; with the keyboard shown, an
            // ACTION_DOWN above keyboardHeight - navigationSize - tabBarSize does too, e.g. 972 -
            // 168 - 144 = 660, so y = 500 is handled here.
            if((y < 0) || (keyboardVisible && (event.getAction() == MotionEvent.ACTION_DOWN) && (y - (keyboardHeight - navigationSize - tabBarSize) < 0))){
                if(x > navigationButtonLeft  && x < navigationButtonLeft + navigationButtonSize){
                    // нажали на крестик
                    closeOnDismiss = false;
                    popupWindow.dismiss();
                    NavigationActivity.getInstance().goBack();
                }
                // Every touch in this area is consumed, whether or not it hit the close button.
                eventConsumed = true;
            } else if((y > schedulePopupHeight) && (!keyboardVisible)){
                // нажали на таб, вызываем основное приложение чтобы выбрать требуемый таб
                // отключаем общее закрытие контроллера при закрытии попапа
                eventConsumed = true;
                // Splits the width into five equal columns; with 1080 px each is 216 px, so x =
                // 900 (> 864) selects the fifth tab and x = 100 the first.
                int fiveIndex = schedulePopupWidth / 5;
                if(x > fiveIndex * 4){
                    closeOnDismiss = false;
                    popupWindow.dismiss();
                    NavigationActivity.getInstance().onShopsSelected();
                } else if (x > fiveIndex * 3){
                    closeOnDismiss = false;
                    popupWindow.dismiss();
                    NavigationActivity.getInstance().onBlogSelected();
                } else if (x > fiveIndex * 2){
                    closeOnDismiss = false;
                    popupWindow.dismiss();
                    NavigationActivity.getInstance().onFavoritesSelected();
                } else if (x > fiveIndex){
                    closeOnDismiss = false;
                    popupWindow.dismiss();
                    NavigationActivity.getInstance().onCampaignsSelected(false);
                } else {
                    closeOnDismiss = false;
                    popupWindow.dismiss();
                    NavigationActivity.getInstance().onItemsSelected();
                }
            }
            // Unconsumed touches are handled by the popup's content as usual.
            return eventConsumed;
        }

    }
    // признак открытой клавиатуры
    boolean keyboardVisible = false;

    /** Создание вьюшки попапа */
    private View createChatView() {
    	// указываем лайаут для элементов и имя шаблона
    	chatView = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.chat_fragment, getSelfLayout(), false);
        // Pull-to-refresh loads older history, since new messages are appended at the bottom.
        refreshView = (PullToRefreshView)chatView.findViewById(R.id.swipeToRefreshComponent);
        refreshView.setUpdationgText("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");

        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a request is running, which prevents overlapping pages with the
                // same offset.
                if(!loading) {
                    loadHistory(20, messageCount);
                }
            }
        });
        // The first load starts immediately with the session, so the spinner and loading flag
        // start in the busy state.
        refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        loading = true;

        // The adapter must exist before the list is bound and before any session callback adds
        // messages.
        adapter = new MessageAdapter();
        listView = (ListView)chatView.findViewById(R.id.chat_list);
        listView.setAdapter(adapter);
        statusLabel = (TextView)chatView.findViewById(R.id.chat_status_label);
        inputField = (StandardInputField)chatView.findViewById(R.id.chat_message_input_field);
        sendButton = (TextView)chatView.findViewById(R.id.chat_send_button);
        return chatView;
    }

    /**
     * Registered with NotificationCenter in onViewCreated for connection status changes.
     */
    private ConnectionHandler connectionHandler = new ConnectionHandler();

    private class ConnectionHandler extends Handler{
        @Override
        public void handleMessage(Message message){
            // Network loss shows a status text and requests dialog state with CloseDialogHandler;
            // a restored network starts a new session, which reruns InitHandler and reloads dialog
            // and history from scratch.
            if(!CoreUtils.isNetworkAvailable()) {
                statusLabel.setText("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e");
                BradeTroChatManager.getInstance().getDialogState(new CloseDialogHandler());
            }else
                BradeTroChatManager.getInstance().startSession(new InitHandler());
        }
    }

    /**
     * Used for the dialog state request on connection loss and on view destruction; its callbacks
     * only log.
     */
    private class CloseDialogHandler implements AHandler<LTDialogState> {
        @Override
        public void onError(String serverPhraseId) {
        }

        @Override
        public void onSuccess(LTDialogState ltDialogState) {
            CoreUtils.logDebug(TAG, "\u0414\u0438\u0430\u043b\u043e\u0433 \u0437\u0430\u043a\u0440\u044b\u0442");
        }
    }


    @Override
    public void onStop(){
        super.onStop();
        // The session is disconnected whenever the fragment stops.
        BradeTroChatManager.getInstance().disconnect();

        // вручную скрываем клавиатуру
        hideKeyboard();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set first so any later dialog callback skips adjustNavigationView.
        destroyed = true;
        BradeTroChatManager.getInstance().getDialogState(new CloseDialogHandler());
        // The dialog state request is issued before shutdown.
        BradeTroChatManager.getInstance().shutdown();
        hideKeyboard();
    }


	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs inputField, so createChatView must have run before any call.
		inputManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
	}





    /**
     * Handles the result of startSession, both at view creation and after reconnecting.
     */
    private class InitHandler implements sdk.handler.AuthHandler {
        @Override
        public void onAuthenticated(String serverPhraseId) {
            // A null or empty id returns silently, leaving the spinner in its loading state.
            if(serverPhraseId == null || serverPhraseId.equals(""))
                return;
            CoreUtils.logDebug(TAG, "Success init !!!");
            String chatToken = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.CHAT_TOKEN);
            // The token is saved only when none is stored, so the first one received persists;
            // putString takes the value first and the key second.
            if(chatToken == null || chatToken.equals(""))
                UserSettingsManager.getInstance().putString(serverPhraseId, UserSettingsManager.SettingsKeys.CHAT_TOKEN);
            sendUserName();
            // The user name is sent before the dialog state is requested.
            loadDialog();
        }

        private void sendUserName(){
            AesCipher cipher = new AesCipher();
            String userName = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_NAME);
            // A stored user name is decrypted with AesCipher; without one a fixed default name is
            // used.
            String name = userName == null? "\u0413\u043e\u0441\u0442\u044c": cipher.decrypt(userName);
            BradeTroChatManager.getInstance().setToken(name);
        }

        @Override
        public void onError(String serverPhraseId) {
            CoreUtils.logDebug(TAG, "Error !!!" + serverPhraseId);
            CoreUtils.showSnackbar("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0438 \u0447\u0430\u0442\u0430");
            // Stops the spinner and clears loading so pull-to-refresh can retry history, although
            // no session was opened.
            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
            loading = false;
        }
    }

    /**
     * Receives events from the chat service; only onTextMessage changes the UI, the other
     * callbacks only log.
     */
    private class NotificationHandler implements EventHandler {
        @Override
        public void onNotice(String serverPhraseId) throws TException {
            CoreUtils.logDebug(TAG,serverPhraseId);
        }

        @Override
        public void onDialogState(LTDialogState ltDialogState) throws TException {
            CoreUtils.logDebug(TAG, ltDialogState.toString());
        }

        @Override
        public void onFileMessage(LTFileMessage ltFileMessage) throws TException {

        }

        @Override
        public void onTextMessage(final LTTextMessage message) throws TException {
            CoreUtils.logDebug(TAG, message.toString() + message.timestamp);
            // Incoming messages are stamped with local time, not message.timestamp, which affects
            // date separators.
            Date date = new Date();
            addIncomingMessage(message.id, date, message.text);
            // Acknowledges receipt of the operator message by its id; the result is only logged.
            BradeTroChatManager.getInstance().sendDialogMessage(message.id, new AHandler<LTTextMessage>() {
                @Override
                public void onError(String serverPhraseId) {
                    CoreUtils.logDebug(TAG,"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043e\u0442 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430!!" + serverPhraseId);
                }

                @Override
                public void onSuccess(LTTextMessage message) {
                    CoreUtils.logDebug(TAG,"\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e");
                }
            });
        }

        @Override
        public void onOfflineNotice(String s) throws TException {
            CoreUtils.logDebug(TAG,"\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0434\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043e!! " + s);
        }

        @Override
        public void onHoldMessage(LTHoldMessage ltHoldMessage) throws TException {
            CoreUtils.logDebug(TAG, ltHoldMessage.toString());
        }

        @Override
        public void onTypingMessage(LTTypingMessage ltTypingMessage) throws TException {
            CoreUtils.logDebug(TAG, ltTypingMessage.toString());
        }

        @Override
        public void onOfflineText(LTTextMessage ltTextMessage) throws TException {
            CoreUtils.logDebug(TAG, ltTextMessage.toString());

        }

        @Override
        public void onWarning(String warning) {
            CoreUtils.logDebug(TAG, "\u041e\u0448\u0438\u0431\u043a\u0430 !!! ChatNotificationHandler: " + warning);
        }
    }

    /**
     * Downloads the operator photo in the background and then feeds onDialogLoaded on the UI
     * thread; url holds the first constructor argument, which loadDialog passes as the employee
     * name, and operatorId holds the second.
     */
    private class LoadAvatarTask extends AsyncTask{
        Bitmap avatar = null;
        String url;
        String operatorId;

        LoadAvatarTask(String avatar, String contactID){
            url = avatar;
            operatorId = contactID;
        }

        /**
         * Any exception while opening or decoding is logged and the field avatar stays null; the
         * stream is closed even when decoding fails.
         */
        protected Bitmap loadAvatar(String... urls) {
            String mainUrl = urls[0];
            try {
                // This local URL shadows the field url, which still holds the constructor
                // argument.
                URL url = new URL(mainUrl);
                InputStream in = url.openStream();
                try {
                    avatar = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }catch(Exception e){
                CoreUtils.logDebug(TAG,"error " + e.getMessage());
                e.printStackTrace();
            }
            return avatar;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because loadDialog passes a String[] as the whole varargs array; a
            // single String argument would instead arrive wrapped in an Object[] and throw
            // ClassCastException.
            return loadAvatar((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            // Runs on the UI thread, so the callbacks below may touch views.
            onAvatarLoaded((Bitmap) bitmap);
        }

        /**
         * Reads the field avatar set by loadAvatar rather than the bitmap parameter, which is the
         * same value; the url field is passed as the name and operatorId as the status for
         * setOperatorStatus.
         */
        protected void onAvatarLoaded(Bitmap bitmap) {
            // A missing avatar or URL reports ErrorDescriptor(4) through onDialogError. The dialog
            // is then still loaded, without the avatar.
            if (avatar != null && url != null)
                onDialogLoaded(avatar, url, operatorId);
            else{
                onDialogError(new ErrorDescriptor(4));
                onDialogLoaded(avatar, url, operatorId);
            }
        }
    }

}
