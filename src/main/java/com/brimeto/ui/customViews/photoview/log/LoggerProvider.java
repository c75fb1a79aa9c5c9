/*
 * Holds one LogcatLogger, created when the class loads, and returns that same instance to every
 * caller.
 */
package com.brimeto.ui.customViews.photoview.log;

public final class LoggerProvider {
    private static Logger logger;
    
    static {
    	logger = new LogcatLogger();
    }
    
    public static Logger getLogger() {
        return logger;
    }
}
