package com.brimeto.core;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * One process-wide pool shared by all callers of getExecutor.
 */
public class AsyncTaskExecutor {
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
    private static ThreadPoolExecutor executor = null;
    
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };
    
    /*
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or 1 if failed to get result
     */
    private static int countCpuCores() {
    	// Stays 1 when the directory cannot be listed. listFiles then returns null, the length
    	// access throws, and the exception is caught.
    	int cores = 1;
    	try {
	        // Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        // Filter to only list the devices we care about
	        File[] files = dir.listFiles(new FileFilter() {
	        	@Override
				public boolean accept(File pathname) {
	        		//Check if filename is "cpu", followed by one or more digits
	        		if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
	        			return true;
	        		}
	        		return false;
	        	}
	        });
	        // Return the number of cores (virtual CPU devices)
	        cores = files.length;
    	} catch(Exception e) {}
        return cores;
    }
    
    public static synchronized ThreadPoolExecutor getExecutor() {
    	if(executor == null) {
    		int corePoolSize = countCpuCores();
    		// Core size is the core count and the maximum is 100, with a 1 second keep-alive. With
    		// a bounded queue of 128, threads beyond the core size start only once the queue is
    		// full.
    		executor = new ThreadPoolExecutor(corePoolSize, 100, 1, TimeUnit.SECONDS, workQueue,threadFactory);
    	}
    	// Core threads never time out, so they stay alive when idle.
    	executor.allowCoreThreadTimeOut(false);
    	
    	// Drop the oldest queued task once the queue holds 100 tasks
    	if(executor.getQueue().size() == 100) {
    		executor.getQueue().remove(); 
    	}
    	
    	return executor;
    }
}
