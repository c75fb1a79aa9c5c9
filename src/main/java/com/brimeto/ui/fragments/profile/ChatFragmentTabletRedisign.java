/*
 * Runs a support chat inside a 400 dp popup on the right side of the screen, below the navigation
 * bar; the fragment's own view serves only as the popup's anchor. startChat shows the popup, opens
 * a chat session and sets an event listener. A successful login flows to loadDialog, then
 * OperatorImageTask, then onOperatorLoaded, then loadHistory, which fills ChatAdapter. Outgoing
 * text goes through sendMessage, and incoming operator text arrives in ChatNotificationHandler.
 * The refresh indicator and the loading flag are always changed together, so pull-to-refresh never
 * starts a second history request while one is running. A touch interceptor passes taps above the
 * popup on to the navigation bar items behind it.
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
import android.widget.ImageButton;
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
import com.brimeto.core.Enums;
import com.brimeto.core.FontManager;
import com.brimeto.core.BradeTroChatManager;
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
 * The fragment's lifecycle drives the chat session: onViewCreated starts it, onStop disconnects
 * and onDestroyView shuts the manager down. All on-screen chat state lives in views taken from the
 * popup layout, so those views exist only after showPopup has run.
 */
public class ChatFragmentTabletRedisign extends NavigationFragment
{
    private static final String TAG = ChatFragmentTabletRedisign.class.getSimpleName();
    private TextView titleView;

    private PullToRefreshView refreshView;
    private ListView chatList;
    private ChatAdapter adapter;
    private StandardInputField inputField;
    private TextView sendButton;
    private LinearLayout operatorInfoLayout;
    private ImageView operatorImageView;
    private TextView operatorNameView;
    private TextView statusLabel;
    /**
     * True until the first non-empty history page arrives, so only that page scrolls the list to
     * the bottom. Later pages are older messages and leave the scroll position alone.
     */
    private boolean firstHistoryLoad = true;

    /**
     * Counts every message row added, whether appended or prepended. It is used as the history
     * offset: after a first page of 20 the next pull requests from offset 20. Separator rows are
     * not counted.
     */
    private int messageCount = 0;
    /**
     * Mirrors the refresh indicator: true while it is UPDATING, false once it is IDLE. It starts
     * true, so a pull before the first dialog load finishes is ignored.
     */
    private boolean loading = true;
    /**
     * Subscribed to connection-status notifications in startChat. It reconnects or marks the
     * dialog as interrupted.
     */
    private ConnectionHandler connectionHandler = new ConnectionHandler();

    private String operatorName;
    private Bitmap operatorImage;
    private PopupWindow popupWindow;
    private ViewGroup popupView;
    /**
     * Set when the popup closes or the view is destroyed. After that, onOperatorLoaded stops
     * updating the header views.
     */
    private boolean popupDismissed = false;
    /**
     * Written by the global layout listener in startChat and read by PopupTouchListener. The popup
     * does not resize for the keyboard, so the touch mapping needs this value.
     */
    int keyboardHeight;
    boolean keyboardOpen = false;
    /**
     * Decides whether closing the popup also navigates back. It is cleared just before a dismiss
     * that a tapped navigation bar item causes, so that item's screen opens instead.
     */
    private boolean navigateBackOnDismiss;


    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
           // A blank layout is enough because the chat content is drawn in the PopupWindow. The
           // view is still needed as the anchor for showAtLocation and for layout callbacks.
           return new LinearLayout(AppContextHolder.context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // startChat needs getView() to be non-null, which is why it is called here and not in
        // onCreateView.
        startChat();
    }

    /**
     * The order of steps matters. showPopup creates refreshView, statusLabel and the other views
     * before the session starts, because the session callbacks write to them.
     */
    public void startChat() {
        NotificationCenter.getInstance().addObserver(connectionHandler, Enums.NotificationNames.CONNECTION_STATUS_CHANGED);
        popupDismissed = false;
        navigateBackOnDismiss = true;

        // listen to layout changes to track whether the keyboard is open
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measures the visible window frame against the root view. Example: root height
                // 1600 and visible frame 1000 give keyboardHeight 600, so keyboardOpen becomes
                // true. A difference of 100 px or less counts as closed.
                Rect r = new Rect();
                if(getView() != null) {
                    getView().getWindowVisibleDisplayFrame(r);
                    keyboardHeight = getView().getRootView().getHeight() - (r.bottom - r.top);
                    keyboardOpen = keyboardHeight > 100;
                }
            }
        });
        // Must come before startSession, whose handlers use the views that the popup inflates.
        showPopup();
        BradeTroChatManager.getInstance().startSession(new SessionHandler());
        BradeTroChatManager.getInstance().setEventListener(new ChatNotificationHandler());
    }

    /**
     * Sizes the popup to the full height below the status bar and the 44 dp navigation bar, and
     * places it flush with the right screen edge.
     */
    private void showPopup() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int navBarHeight = CoreUtils.dpToPx(44.0);
        int statusBarHeight = CoreUtils.getStatusBarHeight();
        int width = CoreUtils.dpToPx(400.0);
        // Example: screen height 1600 px, status bar 50 px and a 44 dp bar of 88 px at density 2
        // give a popup height of 1462 px.
        int height = metrics.heightPixels - statusBarHeight - navBarHeight;
        popupWindow = new PopupWindow(createPopupView(), width, height);
        // Focusable so that the input field inside the popup can receive the soft keyboard.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup keeps its size when the keyboard opens, which is why PopupTouchListener
        // compensates with keyboardHeight.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        // Sees every touch before the popup content does. Returning true from it blocks the touch
        // from reaching the popup views.
        popupWindow.setTouchInterceptor(new PopupTouchListener());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // go back unless a navigation bar item was tapped
                if(navigateBackOnDismiss) NavigationActivity.getInstance().goBack();
                popupDismissed = true;
            }
        });
        // The x offset is screen width minus popup width, so the popup's right edge meets the
        // screen edge. Example: 2560 px minus 800 px gives 1760. The y offset starts it just below
        // the navigation bar.
        popupWindow.showAtLocation(getView(), Gravity.TOP, metrics.widthPixels - width, navBarHeight + statusBarHeight);
    }

    /**
     * Inflated against getSelfLayout() without attaching to it. Every view field used by the chat
     * is looked up here, so this must run before any session callback.
     */
    private View createPopupView() {
        // inflate view
        popupView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.chat_fragment, getSelfLayout(), false);

        // set navbar controls
        ((ImageButton)popupView.findViewById(R.id.pseudo_navbar_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires the dismiss listener. navigateBackOnDismiss is still true at
                // this point, so the back button also navigates back.
                popupWindow.dismiss();
            }
        });

        titleView = (TextView)popupView.findViewById(R.id.pseudo_navbar_title);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        operatorInfoLayout = (LinearLayout)popupView.findViewById(R.id.operator_info_layout);
        operatorImageView = (ImageView)popupView.findViewById(R.id.operator_image);
        operatorNameView = (TextView)popupView.findViewById(R.id.operator_name);

        refreshView = (PullToRefreshView)popupView.findViewById(R.id.swipeToRefreshComponent);
        refreshView.setUpdationgText("Обновление");
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls made while a request is in flight do nothing. Otherwise the next page is
                // requested from the current messageCount offset.
                if(loading == false)
                    loadHistory(20, messageCount);
            }
        });
        // The popup opens in the updating state, and loading stays true until the dialog or
        // history callbacks set it back to IDLE.
        refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        loading = true;

        adapter = new ChatAdapter();
        chatList = (ListView)popupView.findViewById(R.id.chat_list);

        chatList.setAdapter(adapter);

        statusLabel = (TextView)popupView.findViewById(R.id.chat_status_label);
        inputField= (StandardInputField)popupView.findViewById(R.id.chat_message_input_field);
        sendButton= (TextView)popupView.findViewById(R.id.chat_send_button);

        return popupView;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Disconnects the chat manager and hides the keyboard. The session is not restarted when
        // the fragment becomes visible again.
        BradeTroChatManager.getInstance().disconnect();
        hideKeyboard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        popupDismissed = true;
        // Requests the dialog state with a handler that only logs, hides the keyboard, and then
        // shuts the manager down.
        BradeTroChatManager.getInstance().getDialogState(new CloseDialogHandler());
        hideKeyboard();
        BradeTroChatManager.getInstance().shutdown();
    }

    private void updateOperatorHeader() {
        // The operator block replaces the title only when both a bitmap and a non-empty name are
        // set. Otherwise the plain title comes back.
        if(operatorImage != null && operatorName != null && !operatorName.equals("")) {
            titleView.setVisibility(View.GONE);
            operatorInfoLayout.setVisibility(View.VISIBLE);
            operatorImageView.setImageBitmap(operatorImage);
            operatorNameView.setText(operatorName);
        }
        else {
            operatorInfoLayout.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sending takes two steps. sendTextMessage returns the message with its id, the row is shown
     * at once without a confirmation mark, and then sendDialogMessage with that id turns the mark
     * on when it succeeds. Errors at either step are ignored, so the row stays unconfirmed.
     */
    private void sendMessage(final String msg) {
        BradeTroChatManager.getInstance().sendTextMessage(msg, new AHandler<LTTextMessage>() {
            @Override
            public void onError(String s) {
            }

            @Override
            public void onSuccess(final LTTextMessage message) {
                // A null result adds no row.
                if(message == null)
                    return;
                CoreUtils.logDebug(TAG, message.toString());
                // The row is dated with the local time, not with a timestamp from the message.
                addOwnMessage(message.id, new Date(), message.text);
                adapter.notifyDataSetChanged();
                chatList.invalidate();
                chatList.setSelection(adapter.getCount() - 1);

                // Confirms the sent message by id. Success finds the row with indexOfId and sets
                // its confirmed flag.
                BradeTroChatManager.getInstance().sendDialogMessage(message.id, new AHandler<LTTextMessage>() {
                    @Override
                    public void onError(String s) {
                    }

                    @Override
                    public void onSuccess(LTTextMessage confirmation) {
                        CoreUtils.logDebug(TAG, "Отправленное сообщение подтверждено!!" + message.id);
                        adapter.markConfirmed(message.id);
                        adapter.notifyDataSetChanged();
                        chatList.invalidate();
                    }
                });
            }
        });
    }

    /**
     * Appending adds a date separator first when the day has changed, then scrolls to the new last
     * row and counts the message toward the history offset.
     */
    private void addOwnMessage(String id, Date date, String msg) {
        adapter.addMessage(ChatAdapter.MSG_TYPE_OWN, id, date, msg);
        adapter.notifyDataSetChanged();
        chatList.invalidate();
        chatList.setSelection(adapter.getCount() - 1);
        messageCount++;
    }

    private void addOperatorMessage(String id, Date date, String msg) {
        adapter.addMessage(ChatAdapter.MSG_TYPE_OPERATOR, id, date, msg);
        adapter.notifyDataSetChanged();
        chatList.invalidate();
        chatList.setSelection(adapter.getCount() - 1);
        messageCount++;
    }

    /**
     * Prepending inserts older history above the existing rows without scrolling, so the visible
     * rows stay in place.
     */
    private void prependOwnMessage(String id, Date date, String msg) {
        adapter.prependMessage(ChatAdapter.MSG_TYPE_OWN, id, date, msg);
        adapter.notifyDataSetChanged();
        chatList.invalidate();
        messageCount++;
    }

    private void prependOperatorMessage(String id, Date date, String msg) {
        adapter.prependMessage(ChatAdapter.MSG_TYPE_OPERATOR, id, date, msg);
        adapter.notifyDataSetChanged();
        chatList.invalidate();
        messageCount++;
    }


    /**
     * Puts the view into the loading state and asks for the dialog state. Each outcome ends in
     * IDLE either here or further down the operator and history chain.
     */
    public void loadDialog(){
        refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        loading = true;

        BradeTroChatManager.getInstance().requestDialogState(new AHandler<LTDialogState>() {
            @Override
            public void onError(String error) {
                CoreUtils.logDebug(TAG, "Error !!! " + error);

                // On error the status text is emptied, so the send button keeps whatever listener
                // it last had, or none on the first load.
                statusLabel.setText("");
                refreshView.setState(PullToRefreshView.ViewStates.IDLE);
                loading = false;
            }

            @Override
            public void onSuccess(LTDialogState state) {
                // A non-null state starts the image download off the main thread. History and the
                // online status wait for it; a failed download only clears the header. A null state
                // shows the busy status and loads no history.
                if(state != null) {
                    CoreUtils.logDebug(TAG, state.toString());
                    new OperatorImageTask(state.employee.name, state.employee.title).
                            executeOnExecutor(AsyncTaskExecutor.getExecutor(), state.employee.photo);
                } else {
                    updateOperatorStatus("0");
                    refreshView.setState(PullToRefreshView.ViewStates.IDLE);
                    loading = false;
                }
            }
        });
    }

    /**
     * Stores the operator data, sets the send behaviour from the status, and then reloads history
     * from scratch: the rows are cleared, firstHistoryLoad is reset and the offset returns to 0
     * before the first 20 messages are requested.
     */
    private void onOperatorLoaded(Bitmap bitmap, String name, String status) {
        operatorImage = bitmap;
        operatorName = name;
        // Skipped after the popup has closed.
        if(popupDismissed == false) updateOperatorHeader();
        updateOperatorStatus(status);
        // With no network no history request is made and the shown rows stay.
        if(CoreUtils.isNetworkAvailable()) {
            // Clears the shown rows and starts paging from offset 0 for the first history page.
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            firstHistoryLoad = true;
            messageCount = 0;
            loadHistory(20, messageCount);
        } else {
            stopRefresh(null);
        }
    }

    /**
     * The descriptor is not read. The refresh indicator goes IDLE and the header falls back to the
     * title.
     */
    private void clearOperator(ErrorDescriptor errorDescriptor) {
        refreshView.setState(PullToRefreshView.ViewStates.IDLE);
        loading = false;
        operatorImage = null;
        operatorName = null;
        updateOperatorHeader();
    }

    /**
     * The status string picks both the label text and the send button's click listener. Only "1"
     * enables sending. "0" and any other value, including an empty string, give the busy text and
     * a button that only shows a snackbar.
     */
    private void updateOperatorStatus(String status) {
        switch(status) {
            case "1":
                statusLabel.setText("Оператор онлайн");
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no network the input text is kept and only a snackbar is shown.
                        if(CoreUtils.isNetworkAvailable()) {
                            String msg = inputField.getText().toString();
                            // Empty input is ignored. Otherwise the field is cleared and the
                            // keyboard hidden before the asynchronous send starts.
                            if(msg != null && !msg.equals("")) {
                                inputField.getText().clear();
                                hideKeyboard();
                                sendMessage(msg);
                            }
                        }
                        else {
                            CoreUtils.showSnackbar(new ErrorDescriptor(3).errorDescription);
                        }
                    }
                });
                break;
            case "0":
            default:
                statusLabel.setText("Все операторы сейчас заняты");
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        CoreUtils.showSnackbar("Невозможно отправить сообщение. \n Все операторы сейчас заняты");
                    }
                });
                break;
        }
    }

    /**
     * Handles the session start from startChat and from ConnectionHandler. Each successful login
     * registers the user name and reloads the dialog, which in turn reloads history.
     */
    private class SessionHandler implements sdk.handler.AuthHandler {
        @Override
        public void onAuthenticated(String session) {
            // A null or empty session does nothing, and the refresh indicator keeps its current
            // state.
            if(session != null && !session.equals("")) {
                CoreUtils.logDebug(TAG, "Success init !!!");
                String token = UserSettingsManager.getInstance().
                        getString(UserSettingsManager.SettingsKeys.CHAT_TOKEN);

                // The session is saved as CHAT_TOKEN only when no token is stored yet, so the
                // first session ever received stays the saved value.
                if(token == null || token.equals(""))
                    UserSettingsManager.getInstance().
                            putString(session, UserSettingsManager.SettingsKeys.CHAT_TOKEN);
                // setToken runs before the dialog request so that the request goes out under the
                // current user name.
                registerUser();
                loadDialog();
            }
        }

        @Override
        public void onError(String error) {
            // A failed login shows a snackbar and stops the refresh indicator. No retry is made
            // here.
            CoreUtils.logDebug(TAG, "Error !!!" + error);
            CoreUtils.showSnackbar("Ошибка при открытии чата");

            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
            loading = false;
        }

        /**
         * The stored user name is encrypted and is decrypted with AesCipher. When none is stored,
         * a fixed fallback name is used instead.
         */
        private void registerUser() {
            AesCipher cipher = new AesCipher();

            String username = UserSettingsManager.getInstance().
                    getString(UserSettingsManager.SettingsKeys.USER_NAME);
            if(username == null)
                username = "Гость";
            else
                username = cipher.decrypt(username);
            BradeTroChatManager.getInstance().setToken(username);
        }
    }

    /**
     * The parameters are passed to the manager in swapped order (offset first, then count).
     * startId is a row offset based on messageCount, not a message id.
     */
    private void loadHistory(int count, int startId){
        refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        loading = true;

        BradeTroChatManager.getInstance().loadHistory(startId, count, new AHandler<List<TextMessage>>() {
            @Override
            public void onError(String error) {
                CoreUtils.logDebug(TAG, "Ошибка получения истории чата " + error);
                ErrorDescriptor descriptor = new ErrorDescriptor();
                descriptor.errorDescription = error;
                stopRefresh(descriptor);
            }

            @Override
            public void onSuccess(List<TextMessage> list) {
                // A null list leaves the refresh indicator in UPDATING and loading true, so later
                // pulls are ignored.
                if(list != null) {
                    CoreUtils.logDebug(TAG, "Получили историю чата!!! " + list.toString());
                    onHistoryLoaded(list);
                }
            }
        });
    }

    /**
     * An empty page just ends the refresh, which means a pull past the oldest message does
     * nothing.
     */
    private void onHistoryLoaded(List<TextMessage> history) {
        if(history.isEmpty()) {
            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
            loading = false;
        }
        else {
            addHistory(history);
            adapter.notifyDataSetChanged();
            chatList.invalidate();
            // Only the first page scrolls to the newest row. Older pages loaded by a pull keep the
            // user's position.
            if(firstHistoryLoad) {
                chatList.setSelection(adapter.getCount() - 1);
                firstHistoryLoad = false;
            }
            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
            loading = false;
        }
    }

    /**
     * The descriptor is not shown. This only returns the indicator and the loading flag to idle.
     */
    private void stopRefresh(ErrorDescriptor error) {
        refreshView.setState(PullToRefreshView.ViewStates.IDLE);
        loading = false;
    }

    private void addHistory(List<TextMessage> list) {
        // Sorts oldest first by comparing timestamp as a double. A value that is not numeric throws
        // NumberFormatException.
        Collections.sort(list, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTimestamps((TextMessage)o1, (TextMessage)o2);
            }

            public int compareTimestamps(TextMessage m1, TextMessage m2) {
                double t1 = Double.parseDouble(m1.timestamp);
                double t2 = Double.parseDouble(m2.timestamp);
                if (t1>t2) return 1;
                if (t1<t2) return -1;
                return 0;
            }
        });

        // The sorted list is walked from newest to oldest, and each row is prepended. Example with
        // sorted t1, t2, t3 on an empty list: t3 gives [sep, t3], then t2 goes in at index 1
        // giving [sep, t2, t3], then t1 gives [sep, t1, t2, t3], which is oldest first again.
        for(int i = list.size() - 1; i >= 0; i--) {
            TextMessage m = list.get(i);
            // A message with a sender becomes an operator row, and one without a sender becomes an
            // own row.
            if(m.sender != null) {// message recieved from operator
                // History rows are dated with the current time, so they all fall under today's
                // separator.
                prependOperatorMessage(m.id, new Date(), m.text);
            }
            else {
                prependOwnMessage(m.id, new Date(), m.text);
                // Own messages from history are already on the server, so they get the
                // confirmation mark straight away.
                adapter.markConfirmed(m.id);
            }
        }

    }

    /**
     * Holds one flat list of rows in which date separator rows sit between messages. It also
     * supports appending at the end, inserting at the top and marking a row confirmed by message
     * id.
     */
    private class ChatAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        /**
         * These values double as ListView view types, and they must stay within 0 to
         * getViewTypeCount() - 1.
         */
        public static final int MSG_TYPE_OWN = 2;
        public static final int MSG_TYPE_OPERATOR = 1;
        public static final int MSG_TYPE_DATE = 0;

        /**
         * A single row. Separators keep the default id "-1", and only own rows use the confirmed
         * flag.
         */
        private class ChatItem {
            public String id = "-1";
            public String text = null;
            public int type = -1;
            public Date date = null;
            public boolean confirmed = false;
        }

        /**
         * The order is display order, top to bottom. A separator always comes before the messages
         * of its day.
         */
        private ArrayList<ChatItem> items;
        public ChatAdapter()
        {
            items = new ArrayList<ChatItem>();
            inflater = (LayoutInflater)AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            return items.size();
        }

        /**
         * Three row layouts: date separator, operator message and own message.
         */
        public int getViewTypeCount()
        {
            return 3;
        }

        public long getItemId(int i)
        {
            return i;
        }

        public Object getItem(int i)
        {
            return items.get(i).text;
        }

        public int getItemViewType(int position)
        {
            return items.get(position).type;
        }

        /**
         * Out-of-range positions report false instead of throwing.
         */
        public boolean isConfirmed(int position) {
            if(position >= 0 && position < items.size()) {
                return items.get(position).confirmed;
            }
            else {
                return false;
            }
        }

        /**
         * An unknown id changes nothing.
         */
        public void markConfirmed(String msg) {
            int i = indexOfId(msg);
            if(i != -1) {
                items.get(i).confirmed = true;
            }
        }

        /**
         * Linear search that returns the first row whose id matches, or -1. Separators share the
         * id "-1", so that id should never be looked up.
         */
        public int indexOfId(String id) {
            for(int i = 0; i < items.size(); i++) {
                if(items.get(i).id.equals(id)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Every row is disabled, so list items cannot be tapped or selected.
         */
        public boolean isEnabled(int position)
        {
            return false;
        }

        /**
         * The stored text is formatted when the row is added, but getView reformats it from the
         * date.
         */
        private void addDateSeparator(Date date, String text) {
            ChatItem newItem = new ChatItem();
            newItem.id = "-1";
            newItem.type = MSG_TYPE_DATE;
            newItem.text = text;
            newItem.date = date;

            items.add(newItem);
            notifyDataSetChanged();
        }

        /**
         * Adds a separator first when the list is empty or the last row falls on another day, then
         * adds the message.
         */
        private void addMessage(int type, String id, Date date, String msg) {
            ensureDateSeparator(date);
            ChatItem newItem = new ChatItem();
            newItem.id = id;
            newItem.type = type;
            newItem.text = msg;
            newItem.date = date;
            items.add(newItem);
            notifyDataSetChanged();
        }

        /**
         * Works like addMessage but at the top. A same-day message goes just below the top
         * separator, and an older day gets its own separator above it.
         */
        private void prependMessage(int type, String id, Date date, String msg) {
            ChatItem newItem = new ChatItem();
            newItem.id = id;
            newItem.type = type;
            newItem.text = msg;
            newItem.date = date;

            // For an empty list, a separator and the message are added together at index 0.
            if(items == null || items.size() == 0) {
                ChatItem dateItem = new ChatItem();
                dateItem.type = MSG_TYPE_DATE;
                dateItem.text =  formatDate(newItem.date);
                dateItem.date = newItem.date;
                ArrayList<ChatItem> temp = new ArrayList<>();
                temp.add(dateItem);
                temp.add(newItem);
                temp.trimToSize();
                items.addAll(0, temp);
            }
            else {
                // Row 0 is assumed to be a separator, and its date is compared with the new
                // message's date.
                Date firstDate = items.get(0).date;
                int days = daysBetween(newItem.date, firstDate);
                // Same day as the top separator: index 1 puts the message right under it and above
                // earlier rows.
                if (days == 0) {
                    items.add(1, newItem);
                } else if (days > 0) {
                    // The new message is from an earlier day, so it and a new separator go in at
                    // index 0.
                    ChatItem dateItem = new ChatItem();
                    dateItem.type = MSG_TYPE_DATE;
                    dateItem.text =  formatDate(newItem.date);
                    dateItem.date = newItem.date;

                    ArrayList<ChatItem> temp = new ArrayList<>();
                    temp.add(dateItem);
                    temp.add(newItem);
                    temp.trimToSize();
                    items.addAll(0, temp);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Example: the last row is dated yesterday and a message arrives today, so daysBetween
         * gives 1 and a separator is added before the message. A second message today gives 0 and
         * no separator.
         */
        private void ensureDateSeparator(Date date) {
            String text = formatDate(date);
            int c = items.size();
            if(c == 0) addDateSeparator(date, text);
            else {
                int days = daysBetween(items.get(c-1).date, date);
                if(days != 0) addDateSeparator(date, text);
            }
        }

        /**
         * Worked against the current date: 0 days gives the today word, 1 day gives the yesterday
         * word plus a date, and anything else gives the day and month name in Russian.
         */
        private String formatDate(Date date) {
            SimpleDateFormat df = new SimpleDateFormat("dd MMMM", new Locale("ru"));
            int days = daysBetween(date, new Date());
            if(days == 0) return "сегодня";
            if(days == 1) return "вчера, " + df.format(date);
            return df.format(date);
        }

        /**
         * Drops the time of day using a Calendar in the default time zone, so every moment of one
         * local day maps to the same midnight.
         */
        private Date truncateToDay(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            return calendar.getTime();
        }

        /**
         * Positive when d2 falls on a later day than d1, and negative when it falls on an earlier
         * day.
         */
        private int daysBetween(Date d1, Date d2) {
            d1 = truncateToDay(d1);
            d2 = truncateToDay(d2);
            long time1 = d1.getTime();
            long time2 = d2.getTime();
            long diff = time2 - time1;
            // Example: midnight on the 1st to midnight on the 3rd is 172,800,000 ms / 86,400,000 =
            // 2. The division rounds, so a 23 or 25 hour day at a daylight-saving switch gives 1.
            return (int) Math.round(diff / (double) (1000 * 60 * 60 * 24));
        }

        /**
         * Inflates a new row for the position's type on every call. For own rows, the confirmation
         * icon is shown only for confirmed rows.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            switch(getItemViewType(position)) {
                default:
                    break;
                case MSG_TYPE_OWN:
                    view = inflater.inflate(R.layout.chat_right_msg_ballon, null);
                    TextView ownMessageTextView = (TextView)view.findViewById(R.id.chat_right_msg_ballon);
                    ownMessageTextView.setText(items.get(position).text);

                    ImageView confirmView = (ImageView)view.findViewById(R.id.chat_confirm_icon);
                    // isConfirmed also returns false for a position outside the list.
                    if(isConfirmed(position)) confirmView.setVisibility(View.VISIBLE);
                    else confirmView.setVisibility(View.GONE);
                    break;

                case MSG_TYPE_OPERATOR:
                    view = inflater.inflate(R.layout.chat_left_msg_ballon, null);
                    TextView operatorMessageTextView = (TextView)view.findViewById(R.id.chat_left_msg_ballon);
                    operatorMessageTextView.setText(items.get(position).text);
                    break;

                case MSG_TYPE_DATE:
                    view = inflater.inflate(R.layout.chat_date_separator, null);
                    // The separator text is worked out from the date at draw time, so a label made
                    // yesterday as today now reads as yesterday.
                    String text = formatDate(items.get(position).date);
                    TextView dateSeparatorTextView = (TextView) view
                            .findViewById(R.id.chat_date_separator);
                    dateSeparatorTextView.setText(text);
                    break;
            }
            return view;
        }
    }

    /**
     * Downloads the operator photo on the shared executor and then hands the result to the main
     * thread. The constructor takes the operator name and title, and execute takes the photo URL.
     */
    private class OperatorImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Despite its name, this field holds the operator name from loadDialog. status holds the
         * employee title, which updateOperatorStatus matches against "1".
         */
        String url;
        String status;

        OperatorImageTask(String url, String status) {
            this.url = url;
            this.status = status;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onBitmapLoaded(result);
        }

        Bitmap bitmap = null;
        /**
         * Any exception while opening or reading the stream, such as a malformed URL or an I/O
         * failure, is logged, and the method returns null.
         */
        protected Bitmap loadBitmap(String... params)
        {
            String strurl = params[0];
            try
            {
                URL url = new URL(strurl);
                InputStream stream = url.openStream();
                try {
                    // decodeStream returns null for data it cannot decode, which onBitmapLoaded
                    // treats the same as a failed download.
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            }
            catch (Exception e)
            {
                CoreUtils.logDebug(TAG, "error " + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onBitmapLoaded(Bitmap bitmap)
        {
            // The operator header is shown only when both the bitmap and url are present.
            // Otherwise the header is cleared, and the status and history still load.
            if(bitmap != null && url != null) {
                onOperatorLoaded(bitmap, url, status);
            }
            else {
                clearOperator(new ErrorDescriptor(4));
                onOperatorLoaded(null, url, status);
            }
        }

    }

    /**
     * Used only for its call to getDialogState. Both outcomes are only logged, or ignored.
     */
    private class CloseDialogHandler implements AHandler<LTDialogState> {
        @Override
        public void onError(String s) {
        }

        @Override
        public void onSuccess(LTDialogState closed) {
            CoreUtils.logDebug(TAG, "Диалог закрыт");
        }
    }

    /**
     * Receives chat server events. Only text messages change the screen, and the other events are
     * just logged or ignored.
     */
    private class ChatNotificationHandler implements EventHandler {

        @Override
        public void onNotice(String arg) throws TException {
            CoreUtils.logDebug(TAG, arg);
        }

        @Override
        public void onDialogState(LTDialogState state) throws TException {
            CoreUtils.logDebug(TAG, state.toString());
        }

        @Override
        public void onFileMessage(LTFileMessage fileMessage) throws TException {
        }

        /**
         * Appends the operator's text as a new row and then acknowledges it to the server by id. A
         * failed acknowledgement is only logged.
         */
        @Override
        public void onTextMessage(LTTextMessage textmessage) throws TException {
            CoreUtils.logDebug(TAG, textmessage.toString() + textmessage.timestamp);
            // The row is dated with the local time of arrival, not with the message's timestamp.
            Date d = new Date();
            addOperatorMessage(textmessage.id, d, textmessage.text);
            BradeTroChatManager.getInstance().sendDialogMessage(textmessage.id, new AHandler<LTTextMessage>() {
                @Override
                public void onError(String s) {
                    CoreUtils.logDebug(TAG, "Ошибка подтверждения сообщения от оператора!!" + s);
                }

                @Override
                public void onSuccess(LTTextMessage textmessage) {
                    CoreUtils.logDebug(TAG, "Сообщение от оператора получено");
                }
            });
        }

        @Override
        public void onOfflineNotice(String arg) throws TException {
            CoreUtils.logDebug(TAG, "Сообщение доставлено!! " + arg);
        }

        @Override
        public void onHoldMessage(LTHoldMessage holdMessage) throws TException {
            CoreUtils.logDebug(TAG, holdMessage.toString());
        }

        @Override
        public void onTypingMessage(LTTypingMessage typingMessage) throws TException {
            CoreUtils.logDebug(TAG, typingMessage.toString());
        }

        @Override
        public void onOfflineText(LTTextMessage textMessage) throws TException {
            CoreUtils.logDebug(TAG, textMessage.toString());
        }

        @Override
        public void onWarning(String error) {
            CoreUtils.logDebug(TAG, "Ошибка !!! ChatNotificationHandler: " + error);
        }
    }

    /**
     * Handles the connection-status notifications that startChat subscribes it to. When the
     * network is lost, the status label is changed and the dialog state is queried.
     */
    private class ConnectionHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            // When the network is back, a new session starts, and through SessionHandler that
            // reloads the dialog and history.
            if (!CoreUtils.isNetworkAvailable()) {
                statusLabel.setText("Соединение прервано");
                BradeTroChatManager.getInstance().getDialogState(new CloseDialogHandler());
            } else {
                BradeTroChatManager.getInstance().startSession(new SessionHandler());
            }
        }
    }

    /**
     * Uses the input field's window token, so it needs createPopupView to have run.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    /**
     * Coordinates are relative to the popup. A negative y is above it, in the navigation bar, and
     * a negative x is to its left, over the screen behind it.
     */
    private class PopupTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Only a true result blocks the popup from handling the touch. Every move and up event
            // passes through.
            boolean consume = false;

            // Only the first touch of a gesture is checked, so navigation happens at most once per
            // tap.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                // The same sizes as in showPopup are recomputed here to rebuild the navigation bar
                // layout in popup coordinates.
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int navbarHeight = CoreUtils.dpToPx(44.0);
                int width = CoreUtils.dpToPx(400.0);

                // touches above the popup (or above the open keyboard) are consumed and
                // mapped onto the navigation bar items lying behind the popup
                if(y < 0 || (keyboardOpen && motionEvent.getAction() == MotionEvent.ACTION_DOWN && y - (keyboardHeight - navbarHeight) < 0)) {
                    // Any tap in this zone is consumed, even one that hits no item. Example at
                    // density 2 with width 800 and screen width 2560: catalog spans -1710 to
                    // -1610, basket spans 676 to 740, profile spans 376 to 636, and search spans
                    // -164 to 276.
                    consume = true;
                    int space = CoreUtils.dpToPx(25.0);
                    // Popup width minus screen width gives the screen's left edge in popup
                    // coordinates. The catalog button starts 25 dp to the right of it.
                    int catalogButtonX = width - metrics.widthPixels + space;
                    int catalogButtonWidth = CoreUtils.dpToPx(50.0);
                    int profileErrorWidth = CoreUtils.dpToPx(130.0);
                    int spaceProfileError = CoreUtils.dpToPx(20.0);
                    int basketButtonWidth = CoreUtils.dpToPx(32.0);
                    int spaceBasketButton = CoreUtils.dpToPx(30.0);
                    int searchFieldWidth = CoreUtils.dpToPx(220.0);
                    int searchFieldSpace = CoreUtils.dpToPx(50.0);

                    // catalog button click:
                    if(x > catalogButtonX && x < catalogButtonX + catalogButtonWidth) {
                        CoreUtils.logDebug(TAG, "CHAT: click on CatalogButton");
                        // Cleared before dismiss so that the dismiss listener does not also
                        // navigate back.
                        navigateBackOnDismiss = false;
                        popupWindow.dismiss();
                        NavigationActivity.getInstance().showCatalog();
                    }
                    // basket button click:
                    else if(x > width - spaceBasketButton - basketButtonWidth && x < width - spaceBasketButton) {
                        // Lies within the popup's width, 30 dp from its right edge.
                        CoreUtils.logDebug(TAG, "CHAT: click on BasketButton");
                        navigateBackOnDismiss = false;
                        popupWindow.dismiss();
                        NavigationActivity.getInstance().showBasket();
                    }
                    // profile button click:
                    else if(x > width - spaceBasketButton - basketButtonWidth - spaceProfileError - profileErrorWidth &&
                            x < width - spaceBasketButton - basketButtonWidth - spaceProfileError) {
                        // The profile area sits 20 dp left of the basket and is 130 dp wide.
                        CoreUtils.logDebug(TAG, "CHAT: click on ProfileButton");
                        navigateBackOnDismiss = false;
                        popupWindow.dismiss();
                        NavigationActivity.getInstance().showProfile(false, false, null);
                    }
                    // search field click:
                    else if(x > width - spaceBasketButton - basketButtonWidth - spaceProfileError - profileErrorWidth - searchFieldSpace - searchFieldWidth &&
                            x < width - spaceBasketButton - basketButtonWidth - spaceProfileError - profileErrorWidth - searchFieldSpace) {
                        // The search area lies 50 dp left of the profile area, is 220 dp wide and
                        // can extend past the popup's left edge.
                        CoreUtils.logDebug(TAG, "CHAT: click on SearchField");
                        navigateBackOnDismiss = false;
                        popupWindow.dismiss();
                        searchField.showKeyboard();
                    }
                }
                else {
                    // Below the bar, only touches left of the popup are consumed, so the screen
                    // behind it cannot be tapped.
                    consume = x < 0;
                }
            }
            return consume;
        }
    }
}
