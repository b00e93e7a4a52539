package com.elrotec.framework.proxy;

import com.elrotec.framework.foundation.ProxyActivityBase;

/**
 * 
 * <p>
 * ProxyActivity
 * </p>
 * 
 */
public class ProxyActivity extends ProxyActivityBase {
	
}
