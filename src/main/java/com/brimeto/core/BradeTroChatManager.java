/*
 * Keeps one chat client for the app behind a lazily created singleton. startSession builds a fresh
 * client through initChat, using the stored chat token and registration id, and then authenticates
 * it. The other methods forward calls to the static chatClient. Most of them catch exceptions and
 * pass the text to the caller's handler, so callers see failures through their callbacks;
 * setToken, getDialogState and disconnect do not catch.
 */
package com.brimeto.core;

import java.util.ArrayList;
import java.util.List;

import bradetro.message.TextMessage;

import com.brimeto.AppContextHolder;

import sdk.handler.AHandler;
import sdk.handler.EventHandler;
import sdk.models.LTCapabilities;
import sdk.models.LTDialogState;
import sdk.models.LTTextMessage;

/**
 * Singleton that keeps the BradeTro client in a static field. Every method except startSession and
 * shutdown uses chatClient as built by the last startSession.
 */
public class BradeTroChatManager {
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static BradeTroChatManager instance;
	private static final String TAG = BradeTroChatManager.class.getSimpleName();

    /**
     * Public and static; each startSession replaces it. Before the first session it is null, and
     * calls such as requestDialogState then fail and report through handler.onError.
     */
    public static sdk.LivetexClient chatClient;

	/**
	 * Read from the system property chat.serverUrl when the singleton is created, with a built-in
	 * default otherwise.
	 */
	private String serverUrl = System.getProperty("chat.serverUrl", "https://authentication-service-sdk-production-1.bradetro.ru");

    private String login = "chat@shop.example";
    private String accountId = "YOUR_BRADETRO_ACCOUNT_ID";

    ArrayList<LTCapabilities> capabilities = new ArrayList<>();

    private BradeTroChatManager() { }
    
    public static BradeTroChatManager getInstance() {
		if(instance == null) {
			instance = new BradeTroChatManager();
		}
		return instance;
	}
    
    /***
     * Стартуем чатик
     */
    private void initChat(){

        // The isEmpty check fills the list only once, so repeated startSession calls don't add
        // CHAT and OFFLINE again.
        if(capabilities.isEmpty()){
            capabilities.add(LTCapabilities.CHAT);
            capabilities.add(LTCapabilities.OFFLINE);
        }
        // Null when no token is stored or the stored token is empty. In that case the builder gets
        // no token.
        String chatToken = getChatToken();

        String registrationToken = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.REGESTRATION_ID);
        CoreUtils.logDebug(TAG, "registrationId is " + registrationToken);
		sdk.LivetexClient.Builder clientBuilder = new sdk.LivetexClient.Builder(AppContextHolder.context, login, accountId);
        clientBuilder.setCapabilities(capabilities);

        if (chatToken != null)
			clientBuilder.setToken(chatToken);

		clientBuilder.setAuthUrl(serverUrl);
		clientBuilder.setPolling(true);
        // The registration id is passed even when it is null.
        clientBuilder.setDeviceToken(registrationToken);

        chatClient = clientBuilder.build();

        CoreUtils.logDebug(TAG, "init Chart");
	}
    
    /**
     * Метод для получения токена чатика
     */
	private String getChatToken() {
		String chatToken = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.CHAT_TOKEN);
		if(chatToken == null || chatToken.equals(""))
			return null;
		else 
			return chatToken;
	}

	/***
	 * стартуем сессию чатика
	 */
	public void startSession(sdk.handler.AuthHandler handler) {

		// Exceptions from building the client or starting authentication reach the handler as
		// onError(ex.toString()).
		try {
            initChat();
            chatClient.authenticate(handler);
        }
		catch (Exception ex){
			handler.onError(ex.toString());
		}
	}


    /***
     * запрашиваем состояние чатика
     */
	public void requestDialogState(AHandler<LTDialogState> handler) {
		try {
            chatClient.openDialog(handler);
        } catch (Exception ex){
			handler.onError(ex.toString());
        }

	}

    /***
     * Обработчик сообщений для чатика
     */
	public void setEventListener(EventHandler eventHandler) {
		try{
            chatClient.setEventHandler(eventHandler);
        }
        catch (Exception ex){
		    // A failure here is reported as onWarning, not onError.
		    eventHandler.onWarning(ex.toString());
        }


	}

    /***
     * метод для отправки сообщений в чат
     */
	public void sendTextMessage(String message, AHandler<LTTextMessage> handler) {

        try {
            chatClient.sendMessage(message, handler);
        }catch (Exception ex){

            handler.onError(ex.toString());
        }
	}

    /**
     * метод для отправки сообщений в чат
     */
	public void sendDialogMessage(String message, AHandler<LTTextMessage> handler) {

        try {
            chatClient.confirmMessage(message, handler);
        }catch (Exception ex){

            handler.onError(ex.toString());
        }
	}

    /***
     * метод для загрузки истории чатика
     * @param from индекс начального сообщения для подгрузки
     * @param count количество
     * @param handler обработчик
     */
	public void loadHistory(int from, int count, AHandler<List<TextMessage>> handler) {

        try {
            // The casts to short wrap values above 32767; for example, 40000 becomes -25536.
            chatClient.getMessageHistory((short)from,(short)count, handler);
        }catch (Exception ex){

            handler.onError(ex.toString());
        }
	}


    /**
     * установка токена идентификации для чата
     */
	public void setToken(String idToken) {
		// Passes the token to setVisitorName. There is no catch, so calling this before
		// startSession throws to the caller.
		chatClient.setVisitorName(idToken);
	}

	public void getDialogState(AHandler<LTDialogState>  handler) {
		// This method calls closeDialog on the client.
		chatClient.closeDialog(handler);
	}

	public void disconnect(){
        chatClient.disconnect();
	}

	public void shutdown(){
        if(chatClient != null){
            // The null check makes shutdown a no-op when no session was ever started.
            chatClient.disconnectAndClearPrefs();
        }
	}
}
