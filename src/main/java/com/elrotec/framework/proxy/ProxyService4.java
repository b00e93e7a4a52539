package com.elrotec.framework.proxy;

import com.elrotec.framework.foundation.ProxyServiceBase;

/**
 * 
 * <p>
 * ProxyService4
 * </p>
 * 
 */
public class ProxyService4 extends ProxyServiceBase {
	
}
