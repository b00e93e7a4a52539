package com.elrotec.framework.proxy;

import com.elrotec.framework.foundation.ProxyServiceBase;

/**
 * 
 * <p>
 * ProxyService5
 * </p>
 * 
 */
public class ProxyService5 extends ProxyServiceBase {
	
}
