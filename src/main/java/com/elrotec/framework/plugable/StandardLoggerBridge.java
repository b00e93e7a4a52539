/*
 * Forwards every LoggerBridge call to the logger service that Framework returns for
 * ".standard.ILogger". The service is looked up once, in the constructor. If that lookup yields
 * null, base stays null and every method returns without doing anything, so log calls are dropped
 * silently rather than failing. Logger installs this bridge from attachService only after
 * Framework reports the service as available. Filtering by level, console output and file handling
 * are all left to the service.
 */
package com.elrotec.framework.plugable;

import com.elrotec.framework.foundation.Framework;
import com.elrotec.plugable.api.standard.ILogger;

/**
 * 
 * <p>
 * StandardLoggerBridge was encapsulated by LoggerBridge
 * </p>
 * 
 */
class StandardLoggerBridge extends Logger.LoggerBridge {
    	
    /** standard logger base */
	private ILogger base = null;
	
	//---------------------------------
	// ADT functions
	//---------------------------------
	
	StandardLoggerBridge() {
		
		// Looked up only here, and base is never reassigned, so a service that appears later is
		// not picked up by this instance.
		final Object service = Framework.getInstance().findService(".standard.ILogger");  
    	if (null != service) {  		
    		base = (ILogger)service;
    		// Enabled at once because Logger swaps this bridge in without replaying earlier
    		// settings, so an enable(false) given to the default bridge does not carry over.
    		base.enable(true);
    	}
	}
	
	//--------------
    // basic config
	//--------------
	
	@Override
	void enable(boolean open) {
		// Same null guard as in every method below: without the service, each call does nothing.
		if (null == base) {
			return;
		}

		base.enable(open);
	}
	
	@Override
	void setWriteConsole(boolean isWriteConsole) {
		if (null == base) {
			return;
		}

		base.setWriteConsole(isWriteConsole);
	}
	
	@Override
	void setBaseDir(String baseDir) {
		if (null == base) {
			return;
		}
		
		base.setBaseDir(baseDir);
	}
	
	@Override
    void setFileMaxSize(long size) {
		if (null == base) {
			return;
		}
		
		base.setFileMaxSize(size);
	}
    
    @Override
    void setFileAmount(int amount) {
    	if (null == base) {
			return;
		}
    	
    	base.setFileAmount(amount);
    }
    
    @Override
    void setFileRemainPeriod(int days) {
    	if (null == base) {
			return;
		}
    	
    	base.setFileRemainPeriod(days);
    }
    
    @Override
    void setLogLevel(int level) {
    	if (null == base) {
			return;
		}
    	
    	// The level number is passed through unchecked, e.g. Logger.WARN arrives as 5.
    	base.setLogLevel(level);
    }
	
	//-----------
    // verbose
	//-----------

	@Override
	void v(String tag, String msg) {
		if (null == base) {
			return;
		}

		base.v(tag, msg);
	}
	
    //-----------
    // debug
	//-----------

	@Override
    void d(String tag, String msg) {
		if (null == base) {
			return;
		}

		base.d(tag, msg);
	}
    
    //-----------
    // info
	//-----------

	@Override
    void i(String tag, String msg) {
		if (null == base) {
			return;
		}

		base.i(tag, msg);
	}
    
    //-----------
    // warn
	//-----------

	@Override
    void w(String tag, String msg) {
		if (null == base) {
			return;
		}

		base.w(tag, msg);
	}
    
    //-----------
    // error
	//-----------

	@Override
    void e(String tag, String msg) {
		if (null == base) {
			return;
		}

		base.e(tag, msg);
	}
    
    //--------------------
    // verbose + exception
    //--------------------

	@Override
    void v(String tag, String msg, Throwable throwable) {
		if (null == base) {
			return;
		}

		// When hiding of sensitive exception info is on, Logger never reaches this form; it calls
		// the two-argument v with a filtered string instead.
		base.v(tag, msg, throwable);
	}
    
    //--------------------
    // debug + exception
    //--------------------

	@Override
    void d(String tag, String msg, Throwable throwable) {
		if (null == base) {
			return;
		}

		base.d(tag, msg, throwable);
	}
    
    //---------------------
    // information + exception
    //---------------------

	@Override
    void i(String tag, String msg, Throwable throwable) {
		if (null == base) {
			return;
		}

		base.i(tag, msg, throwable);
	}
    
    //---------------------
    // warning + exception
    //---------------------

	@Override
    void w(String tag, String msg, Throwable throwable) {
		if (null == base) {
			return;
		}

		base.w(tag, msg, throwable);
	}
    
    //---------------------
    // error + exception
    //---------------------

	@Override
    void e(String tag, String msg, Throwable throwable) {
		if (null == base) {
			return;
		}

		base.e(tag, msg, throwable);
	}
}
