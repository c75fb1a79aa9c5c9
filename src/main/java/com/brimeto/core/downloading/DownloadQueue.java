/*
 * Keeps queued download operations in one list and runs at most ten at once. add passes each new
 * operation to a background AsyncTask; under the list's lock it drops waiting duplicates, puts the
 * newcomer at the front and starts what fits. remove and the periodic processQueue retry starting
 * under the same lock, and cancelByTag cancels operations that share a requestCount.
 */
package com.brimeto.core.downloading;

import android.os.AsyncTask;

import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.downloading.downloadOperations.BaseDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.subscriptions.ItemsDownloadOperation;

import java.util.ArrayList;

public class DownloadQueue {
    private static final String TAG = DownloadQueue.class.getSimpleName();

    /**
     * Also the lock for every method here. Finished operations stay in the list until remove is
     * called on them, and newest entries sit at the front.
     */
    private volatile ArrayList<BaseDownloadOperation> operations = new ArrayList<BaseDownloadOperation>();

    /**
     * Returns at once; the operation joins the list only when the task runs on AsyncTaskExecutor's
     * executor.
     */
    public void add(BaseDownloadOperation operation) {
        AddOperationTask aot = new AddOperationTask();
        aot.operation = operation;
        aot.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    public void cancelByTag(int requestCount) {
        synchronized (operations) {
            try {
                if (operations != null) {
                    for (int i = 0; i < operations.size(); i++) {
                        BaseDownloadOperation o = operations.get(i);
                        if (requestCount == o.requestCount) {
                            // The operation is cancelled but not taken out of the list.
                            o.cancel();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void remove(BaseDownloadOperation operation) {
        synchronized (operations) {
            operations.remove(operation);

            // Removing an operation may free a slot, so waiting operations are started straight
            // away.
            startPendingOperations();
        }
    }

    public void processQueue() {
        synchronized (operations) {
            startPendingOperations();
        }
    }

    /**
     * Callers must hold the operations lock. For example, with 7 running and 5 waiting, the first
     * 3 waiting operations in list order start and the other 2 wait.
     */
    private void startPendingOperations() {
        int totalRunning = 0;
        for (int i = 0; i < operations.size(); i++) {
            BaseDownloadOperation o = operations.get(i);
            if (o != null && o.isRunning() && !o.isFinished()) {
                totalRunning++;
            }
        }

        // Maximum number of simultaneous requests sent
        int maxTotal = 10;

        int i = 0;
        while (totalRunning < maxTotal && i < operations.size()) {
            BaseDownloadOperation o = operations.get(i);
            if (o != null && !o.isFinished() && !o.isRunning()) {
                o.start();
                totalRunning++;
            }
            i++;
        }
    }

    private class AddOperationTask extends AsyncTask<Void, Void, Void> {
        public BaseDownloadOperation operation;

        protected Void doInBackground(Void... voids) {
            synchronized (operations) {
                ArrayList<BaseDownloadOperation> toRemove = new ArrayList<BaseDownloadOperation>();
                for (int i = 0; i < operations.size(); i++) {
                    BaseDownloadOperation o = operations.get(i);

                    if (o != null) {
                        // GET duplicate: another waiting GET with the same URL and an equal
                        // non-null body is dropped, so a GET without a body is never treated as a
                        // duplicate.
                        if (!o.isFinished() && !o.isRunning() && o.requestType == BaseDownloadOperation.RequestType.GET && operation.requestType == BaseDownloadOperation.RequestType.GET) {
                            if (o.url != null && o.url.equals(operation.url)) {
                                if (o.body != null && o.body.equals(operation.body)) {
                                    toRemove.add(o);
                                }
                            }
                        }

                        // POST duplicate: a waiting POST with the same URL is dropped when its
                        // postParams or its body equals the new one's.
                        if (!o.isFinished() && !o.isRunning() && o.requestType == BaseDownloadOperation.RequestType.POST && operation.requestType == BaseDownloadOperation.RequestType.POST) {
                            if (o.url.equals(operation.url)) {
                                if (o.postParams != null && operation.postParams != null && o.postParams.equals(operation.postParams)) {
                                    toRemove.add(o);
                                }
                                // pending ItemsDownloadOperation instances are not dropped as duplicates by body
                                if (o.body != null && operation.body != null && o.body.equals(operation.body) && !(o instanceof ItemsDownloadOperation)) {
                                    toRemove.add(o);
                                }
                            }
                        }
                    }
                }

                // Gives the operation a reference back to this queue.
                operation.downloadManager = DownloadQueue.this;

                operations.removeAll(toRemove);
                // Inserting at index 0 makes the newest operation the first candidate that
                // startPendingOperations starts.
                operations.add(0, operation);

                startPendingOperations();
            }

            return null;
        }
    }
}
