package com.elrotec.framework.plugable;

import android.util.Log;

import com.elrotec.framework.foundation.Framework;
import com.elrotec.framework.versionsafe.AvailableAfterVersion;

import java.io.FileNotFoundException;
import java.net.BindException;
import java.security.acl.NotOwnerException;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import java.util.MissingResourceException;
import java.util.jar.JarException;

/**
 * 
 * <p>
 * Logger, writes log content through the standard logger service if available, otherwise to the console.
 * User can customize its log level to indicate which log item needs to be displayed.
 * </p>
 * 
 */
@SuppressWarnings("ThrowableInstanceNeverThrown")
public class Logger {
	
	//-----------------------------
	// log level definition
	//-----------------------------

	/** 
	 * log level define: general output information 
	 */
    public static final int VERBOSE = 2;
    /** 
     * log level define: debug information
     */
    public static final int DEBUG = 3;
    /** 
     * log level define: information
     */
    public static final int INFO = 4;
    /** 
     * log level define: warning information
     */
    public static final int WARN = 5;
    /** 
     * log level define: error information
     */
    public static final int ERROR = 6;

	//-----------------------------
	// internal members
	//-----------------------------
    
	/** bridge to log service */
    private static LoggerBridge bridge;

	/** flag: hide sensitive exception info */
	private static boolean hideSensitiveExceptionInfo;

	/** password locking the log setting, null when unlocked */
	private static String settingLockPasswd;
    
    static {
		// Until attachService swaps it, logging goes only through android.util.Log via the default
		// bridge.
		bridge = new DefaultLoggerBridge();
		// This flag lives here rather than on the bridge, so it survives the bridge swap in
		// attachService.
		hideSensitiveExceptionInfo = false;
		// Null means unlocked; every setting method checks this before doing anything.
		settingLockPasswd = null;
    }
    
	//-----------------------------
	// internal methods
	//-----------------------------
    
    /**
 	 * attach log service to host
 	 * 
 	 * @hide Only used internal
 	 */
    public static void attachService() {
    	// The old bridge is discarded, along with its enable/console state. Settings made before
    	// this call are not carried over to the standard bridge.
    	if (Framework.getInstance().isServiceAvailable(".standard.ILogger")) {
    		bridge = new StandardLoggerBridge();
    	}
    }
    
	//-----------------------------
	// public methods
	//-----------------------------
    
    /**
     * enable/disable logger
     * 
     * @param open <em>true</em> enable log service and vice versa
     */
    public static void enable(boolean open) {
    	
    	// While locked, the call is dropped silently. The caller gets no error and cannot tell
    	// that it was ignored.
    	if (null != settingLockPasswd) {    		
    		return;
    	}
    	
    	// Forwards to whichever bridge is current when the call is made.
    	bridge.enable(open);
    }
    
    /**
     * enable/disable write console
     * 
     * @param isWriteConsole <em>true</em> write console and vice versa
     */
    public static void setWriteConsole(boolean isWriteConsole) {
    	
		if (null != settingLockPasswd) {    		
    		return;
    	}
		
    	bridge.setWriteConsole(isWriteConsole);
    }
    
	/**
	 * hide sensitive exception info, e.g. information with absolute path, etc.
	 * 
	 * @param hide <em>true</em> hide sensitive info and vice versa
	 */
    public static void hideSensitiveExceptionInfo(boolean hide) {
    	
    	if (null != settingLockPasswd) {    		
    		return;
    	}
    	
    	// Affects only the five overloads that take a Throwable; plain message calls are
    	// unchanged.
    	hideSensitiveExceptionInfo = hide;
    }
    
    /**
	 * log file base directory
	 * 
	 * @param baseDir the given base dir
	 */
    public static void setBaseDir(String baseDir) {
    	
    	if (null != settingLockPasswd) {    		
    		return;
    	}
    	
    	bridge.setBaseDir(baseDir);
    }
    
    /**
	 * log file max bytes size
	 * 
	 * @param size the given max size
	 */
    public static void setFileMaxSize(long size) {
    	
    	if (null != settingLockPasswd) {    		
    		return;
    	}
    	
    	bridge.setFileMaxSize(size);
    }
    
    /**
	 * log file amount
	 * 
	 * @param amount the given file amount
	 */
    public static void setFileAmount(int amount) {
    	
    	if (null != settingLockPasswd) {    		
    		return;
    	}
    	
    	bridge.setFileAmount(amount);
    }
    
    /**
	 * set log file remain period in days
	 * 
	 * @param days the given remain days
	 */
    public static void setFileRemainPeriod(int days) {
    	
    	if (null != settingLockPasswd) {    		
    		return;
    	}
    	
    	bridge.setFileRemainPeriod(days);
    }
    
    /**
     * set log output low level
     * 
     * @param level the given level threshold
     */
    public static void setLogLevel(int level) {
    	
    	if (null != settingLockPasswd) {    		
    		return;
    	}
    	
    	bridge.setLogLevel(level);
    }
    
    /**
     * lock log setting for security
     * 
     * @param passwd your given password
     */
    @AvailableAfterVersion("0.8.0")
    public static void lockSetting(String passwd) {
    	
    	// Only the first lock counts. A later lock with a different password does not replace it,
    	// and locking with null leaves the setting unlocked.
    	if (null == settingLockPasswd) {
    		settingLockPasswd = passwd;
    	}
    }
    
    /**
     * unlock log setting for security
     * 
     * @param passwd your pre-given password
     */
    @AvailableAfterVersion("0.8.0")
    public static void unlockSetting(String passwd) {
    	
    	// Needs an exact match of the locking password. A null or wrong password is ignored
    	// silently and the lock stays.
    	if ((null != passwd) && passwd.equals(settingLockPasswd)) {
    		settingLockPasswd = null;
    	}
    }
    
    //-----------
    // verbose
    //-----------
    
    /**
     * write log content in verbose level
     * 
     * @param tag the given tag name
     * @param msg the given log content
     */
    public static void v(String tag, String msg) {
    	// Writes are never blocked by the setting lock; the lock covers configuration only.
    	bridge.v(tag, msg);
    }
    
    //-----------
    // debug
    //-----------
    
    /**
     * write log content in debug level
     * 
     * @param tag the given tag name
     * @param msg the given log content
     */
    public static void d(String tag, String msg) {
    	bridge.d(tag, msg);
    }
    
    //-----------
    // info
    //-----------
    
    /**
     * write log content in information level
     * 
     * @param tag the given tag name
     * @param msg the given log content
     */
    public static void i(String tag, String msg) {
    	bridge.i(tag, msg);
    }
    
    //-----------
    // warn
    //-----------
    
    /**
     * write log content in warning level
     * 
     * @param tag the given tag name
     * @param msg the given log content
     */
    public static void w(String tag, String msg) {
    	bridge.w(tag, msg);
    }
    
    //-----------
    // error
    //-----------
    
    /**
     * write log content in error level
     * 
     * @param tag the given tag name
     * @param msg the given log content
     */
    public static void e(String tag, String msg) {
    	bridge.e(tag, msg);
    }
    
    //--------------------
    // verbose + exception
    //--------------------
    
    /**
     * write exception and its' stack with(out) log content
     * 
     * @param tag the given tag name
     * @param msg the given log content
     * @param throwable the given exception
     */
    public static void v(String tag, String msg, Throwable throwable) {
    	
    	// When hiding, the stack trace is not passed on. The throwable is flattened into the text,
    	// e.g. msg "load" with a FileNotFoundException gives "load [invalid file]". The throwable
    	// must be non-null here, since filterSensitiveInfo calls toString on it.
    	if (hideSensitiveExceptionInfo) {
    		bridge.v(tag, msg + " [" + filterSensitiveInfo(throwable) + ']');
    		return ;
    	}
    	
    	bridge.v(tag, msg, throwable);
    }
    
    //--------------------
    // debug + exception
    //--------------------

    /**
     * write exception and its' stack with(out) log content
     * 
     * @param tag the given tag name
     * @param msg the given log content
     * @param throwable the given exception
     */
    public static void d(String tag, String msg, Throwable throwable) {
    	
    	// Same flattening as the verbose overload; see there.
    	if (hideSensitiveExceptionInfo) {
    		bridge.d(tag, msg + " [" + filterSensitiveInfo(throwable) + ']');
    		return ;
    	}
    	
    	bridge.d(tag, msg, throwable);
    }
    
    //---------------------
    // information + exception
    //---------------------
    
    /**
     * write exception and its' stack with(out) log content
     * 
     * @param tag the given tag name
     * @param msg the given log content
     * @param throwable the given exception
     */
    public static void i(String tag, String msg, Throwable throwable) {
    	
    	// Same flattening as the verbose overload; see there.
    	if (hideSensitiveExceptionInfo) {
    		bridge.i(tag, msg + " [" + filterSensitiveInfo(throwable) + ']');
    		return ;
    	}
    	
    	bridge.i(tag, msg, throwable);
    }
    
    //---------------------
    // warning + exception
    //---------------------
    
    /**
     * write exception and its' stack with(out) log content
     * 
     * @param tag the given tag name
     * @param msg the given log content
     * @param throwable the given exception
     */
    public static void w(String tag, String msg, Throwable throwable) {
    	
    	// Same flattening as the verbose overload; see there.
    	if (hideSensitiveExceptionInfo) {
    		bridge.w(tag, msg + " [" + filterSensitiveInfo(throwable) + ']');
    		return ;
    	}
    	
    	bridge.w(tag, msg, throwable);
    }
    
    //---------------------
    // error + exception
    //---------------------
    
    /**
     * write exception and its' stack with(out) log content
     * 
     * @param tag the given tag name
     * @param msg the given log content
     * @param throwable the given exception
     */
    public static void e(String tag, String msg, Throwable throwable) {
    	
    	// Same flattening as the verbose overload; see there.
    	if (hideSensitiveExceptionInfo) {
    		bridge.e(tag, msg + " [" + filterSensitiveInfo(throwable) + ']');
    		return ;
    	}
    	
    	bridge.e(tag, msg, throwable);
    }
    
    //-----------
    // private
    //-----------
    
    /**
     * filter sensitive info from given exceptions
     * 
     * @param throwable the given exception
     * 
     * @return filter result
     */
    private static String filterSensitiveInfo(Throwable throwable) {
    	
    	// The listed types, and their subclasses, are replaced by a fixed word, so their message
    	// text never reaches the log. None of these types extends another, so the order of the
    	// checks does not change the result.
    	if (throwable instanceof FileNotFoundException) {
    		return "invalid file";
    	} else if (throwable instanceof JarException) {
    		return "invalid jar";
    	} else if (throwable instanceof MissingResourceException) {
    		return "invalid resource";
    	} else if (throwable instanceof NotOwnerException) {
    		return "invalid owner";
    	} else if (throwable instanceof ConcurrentModificationException) {
    		return "invalid modification";
    	} else if (throwable instanceof BindException) {
    		return "invalid bind";
    	} else if (throwable instanceof OutOfMemoryError) {
    		return "invalid memory";
    	} else if (throwable instanceof StackOverflowError) {
    		return "invalid stack";
    	} else if (throwable instanceof SQLException) {
    		return "invalid sql";
    	}
    	
    	// Any other type falls back to toString, which still includes the class name and message.
    	return throwable.toString();
    }
    
    /**
     * Static-only utility; not meant to be instantiated.
     */
    private Logger() {
    	
    }
    
	//////////////////////
	// LoggerBridge class
    //////////////////////
    
    /**
     * 
     * <p>
     * LoggerBridge
     * </p>
     * 
     * @hide Not needed public
     */
    abstract static class LoggerBridge {

    	//--------------
        // basic config
    	//--------------

		/**
    	 * enable/disable logger
    	 * 
    	 * @param open <em>true</em> enable log service and vice versa
    	 */
    	abstract void enable(boolean open);
    	
    	/**
    	 * enable/disable write console
    	 * 
    	 * @param isWriteConsole <em>true</em> write console and vice versa
    	 */
    	abstract void setWriteConsole(boolean isWriteConsole);
    	
    	/**
		 * log file base directory
		 * 
		 * @param baseDir the given base dir
		 */
	    abstract void setBaseDir(String baseDir);
	    
	    /**
		 * log file max bytes size
		 * 
		 * @param size the given max size
		 */
	    abstract void setFileMaxSize(long size);
	    
	    /**
		 * log file amount
		 * 
		 * @param amount the given file amount
		 */
	    abstract void setFileAmount(int amount);
	    
	    /**
		 * set log file remain period in days
		 * 
		 * @param days the given remain days
		 */
	    abstract void setFileRemainPeriod(int days);
	    
	    /**
	     * set log output low level
	     * 
	     * @param level the given level threshold
	     */
	    abstract void setLogLevel(int level);
	    
    	//-----------
        // verbose
    	//-----------
        
        /**
         * write log content in verbose level
         * 
         * @param tag the given tag name
         * @param msg the given log content
         */
    	abstract void v(String tag, String msg);
    	
        //-----------
        // debug
    	//-----------
        
        /**
         * write log content in debug level
         * 
         * @param tag the given tag name
         * @param msg the given log content
         */
        abstract void d(String tag, String msg);
        
        //-----------
        // info
    	//-----------
        
        /**
         * write log content in information level
         * 
         * @param tag the given tag name
         * @param msg the given log content
         */
        abstract void i(String tag, String msg);
        
        //-----------
        // warn
    	//-----------
        
        /**
         * write log content in warning level
         * 
         * @param tag the given tag name
         * @param msg the given log content
         */
        abstract void w(String tag, String msg);
        
        //-----------
        // error
    	//-----------
        
        /**
         * write log content in error level
         * 
         * @param tag the given tag name
         * @param msg the given log content
         */
        abstract void e(String tag, String msg);
        
        //--------------------
        // verbose + exception
        //--------------------
        
        /**
         * write exception and its' stack with(out) log content
         * 
         * @param tag the given tag name
         * @param msg the given log content
         * @param throwable the given exception
         */
        abstract void v(String tag, String msg, Throwable throwable);
        
        //--------------------
        // debug + exception
        //--------------------

        /**
         * write exception and its' stack with(out) log content
         * 
         * @param tag the given tag name
         * @param msg the given log content
         * @param throwable the given exception
         */
        abstract void d(String tag, String msg, Throwable throwable);
        
        //---------------------
        // information + exception
        //---------------------
        
        /**
         * write exception and its' stack with(out) log content
         * 
         * @param tag the given tag name
         * @param msg the given log content
         * @param throwable the given exception
         */
        abstract void i(String tag, String msg, Throwable throwable);
        
        //---------------------
        // warning + exception
        //---------------------
        
        /**
         * write exception and its' stack with(out) log content
         * 
         * @param tag the given tag name
         * @param msg the given log content
         * @param throwable the given exception
         */
        abstract void w(String tag, String msg, Throwable throwable);
        
        //---------------------
        // error + exception
        //---------------------
        
        /**
         * write exception and its' stack with(out) log content
         * 
         * @param tag the given tag name
         * @param msg the given log content
         * @param throwable the given exception
         */
        abstract void e(String tag, String msg, Throwable throwable);
    }
	    
    //////////////////////////////
    // DefaultLoggerBridge class
    //////////////////////////////
    
    /**
     * 
     * <p>
     * DefaultLoggerBridge
     * </p>
     * 
     * @hide Not needed public
     */
    private static class DefaultLoggerBridge extends LoggerBridge {
    	
    	/** whether console logging is enabled */
    	private boolean defaultModeEnabled = true;
    	
    	//--------------
        // basic config
    	//--------------

    	@Override
    	void enable(boolean open) {
    		// One flag covers both enabling and console output in this bridge.
    		defaultModeEnabled = open;
    	}
    	
    	@Override
    	void setWriteConsole(boolean isWriteConsole) {
    		// This can only turn output off. Once the flag is false, setWriteConsole(true) does
    		// nothing, and only enable(true) turns it back on.
    		if (defaultModeEnabled) {    			
    			defaultModeEnabled = isWriteConsole;
    		}
    	}
    	
    	/**
    	 * File settings and the level have no effect here. Every level is passed to
    	 * android.util.Log while enabled.
    	 */
    	@Override
    	void setBaseDir(String baseDir) {
    		// nothing
    	}
    	
    	@Override
	    void setFileMaxSize(long size) {
    		// nothing
    	}
	    
	    @Override
	    void setFileAmount(int amount) {
	    	// nothing
	    }
	    
	    @Override
	    void setFileRemainPeriod(int days) {
	    	// nothing
	    }
	    
	    @Override
	    void setLogLevel(int level) {
	    	// nothing
	    }
    	
    	//-----------
        // verbose
    	//-----------

    	@Override
    	void v(String tag, String msg) {
    		// Output is gated only by the single flag, not by a level threshold.
    		if (defaultModeEnabled) {
    			Log.v(tag, msg);
    		}
    	}
    	
        //-----------
        // debug
    	//-----------

    	@Override
        void d(String tag, String msg) {
    		if (defaultModeEnabled) {    			 
    			 Log.d(tag, msg);
    		}
    	}
        
        //-----------
        // info
    	//-----------

    	@Override
        void i(String tag, String msg) {
    		if (defaultModeEnabled) {    			 
    			 Log.i(tag, msg);
    		}
    	}
        
        //-----------
        // warn
    	//-----------

    	@Override
        void w(String tag, String msg) {
    		if (defaultModeEnabled) {    			 
    			 Log.w(tag, msg);
    		}
    	}
        
        //-----------
        // error
    	//-----------

    	@Override
        void e(String tag, String msg) {
    		if (defaultModeEnabled) {    			 
    			 Log.e(tag, msg);
    		}
    	}
        
        //--------------------
        // verbose + exception
        //--------------------

    	@SuppressWarnings("ConstantConditions")
    	@Override
        void v(String tag, String msg, Throwable throwable) {
    		if (defaultModeEnabled) {    			 
    			 Log.v(tag, msg, throwable);
    		}
    	}
        
        //--------------------
        // debug + exception
        //--------------------

    	@SuppressWarnings("ConstantConditions")
    	@Override
        void d(String tag, String msg, Throwable throwable) {
    		if (defaultModeEnabled) {    			 
    			 Log.d(tag, msg, throwable);
    		}
    	}
        
        //---------------------
        // information + exception
        //---------------------

    	@SuppressWarnings("ConstantConditions")
    	@Override
        void i(String tag, String msg, Throwable throwable) {
    		if (defaultModeEnabled) {    			 
    			 Log.i(tag, msg, throwable);
    		}
    	}
        
        //---------------------
        // warning + exception
        //---------------------

    	@SuppressWarnings("ConstantConditions")
    	@Override
        void w(String tag, String msg, Throwable throwable) {
    		if (defaultModeEnabled) {    			 
    			 Log.w(tag, msg, throwable);
    		}
    	}
        
        //---------------------
        // error + exception
        //---------------------

    	@SuppressWarnings("ConstantConditions")
    	@Override
        void e(String tag, String msg, Throwable throwable) {
    		if (defaultModeEnabled) {    			 
    			 Log.e(tag, msg, throwable);
    		}
    	}
    }
}
