/*
 * Delivers question-list results to one weakly held listener through Android Handlers fed by
 * NotificationCenter. Each handler checks that a notification's dataModelCode equals this
 * instance's hashCode, so results requested by other instances are ignored. On a match it removes
 * itself from NotificationCenter and only then passes on the outcome, which means each handler
 * acts on one matching notification per registration.
 */
package com.brimeto.core.dataModels.bunny;

import android.os.Handler;
import android.os.Message;

import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.bunny.AddQuestionNotificationData;
import com.brimeto.core.notificationObjects.bunny.Question;
import com.brimeto.core.notificationObjects.bunny.QuestionsListNotificationData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data model for fetching list of questions
 * Follows observer pattern for subscribing for events.
 * The listener is held by a weak reference.
 */
public class QuestionsDataModel {

	public interface QuestionsListener {
		void listQuestionFetched(ArrayList<Question> arrayListQuestion);

		void listQuestionFetchedWithError(ErrorDescriptor errorDescriptor);
	}

	private static final String TAG = QuestionsDataModel.class.getSimpleName();

	/**
	 * Begins as a reference to null, so dispatch before setListener finds no listener. A later
	 * setListener replaces the only reference.
	 */
	private WeakReference<QuestionsListener> listenerRef;
	private QuestionsListHandler questionsListHandler;
	private AddQuestionHandler addQuestionHandler;

	//ctor
	public QuestionsDataModel() {
		listenerRef = new WeakReference<>(null);
		// Handlers built with the no-argument constructor are bound to the Looper of the
		// constructing thread, so the model must be created on a thread that has one, and its
		// messages run there.
		questionsListHandler = new QuestionsListHandler();
		addQuestionHandler = new AddQuestionHandler();
	}

	public void setListener(QuestionsListener listener) { listenerRef = new WeakReference<>(listener); }

	private class QuestionsListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Get notification data
			HashMap<String, Object> dataMap = (HashMap<String, Object>)msg.obj;
			QuestionsListNotificationData notificationData = (QuestionsListNotificationData)dataMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
			// Identity check by hashCode: a notification stamped with another instance's code is
			// skipped and the handler stays registered.
			if (notificationData.dataModelCode == QuestionsDataModel.this.hashCode()) {
				// Remove handler from notification center
				NotificationCenter.getInstance().removeHandler(questionsListHandler);

				// Notify listener if it exists
				if (listenerRef.get() != null) {
					// Check for error
					if (notificationData.errorDescriptor == null) {
						listenerRef.get().listQuestionFetched(notificationData.arrayListQuestion);
					} else {
						listenerRef.get().listQuestionFetchedWithError(notificationData.errorDescriptor);
					}
				}
			}
		}
	}

	private class AddQuestionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Get notification data
			HashMap<String, Object> dataMap = (HashMap<String, Object>)msg.obj;
			AddQuestionNotificationData notificationData = (AddQuestionNotificationData)dataMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
			// Matching works as in the list handler, and on a match the handler likewise
			// unregisters itself from NotificationCenter.
			if (notificationData.dataModelCode == QuestionsDataModel.this.hashCode()) {
				// Remove handler from notification center
				NotificationCenter.getInstance().removeHandler(addQuestionHandler);

				if (listenerRef.get() != null && notificationData.errorDescriptor == null) {
				}
			}
		}
	}
}
