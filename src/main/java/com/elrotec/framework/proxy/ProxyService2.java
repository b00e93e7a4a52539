package com.elrotec.framework.proxy;

import com.elrotec.framework.foundation.ProxyServiceBase;

/**
 * 
 * <p>
 * ProxyService2
 * </p>
 * 
 */
public class ProxyService2 extends ProxyServiceBase {
	
}
