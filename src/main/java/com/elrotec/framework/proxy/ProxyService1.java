package com.elrotec.framework.proxy;

import com.elrotec.framework.foundation.ProxyServiceBase;

/**
 * 
 * <p>
 * ProxyService1
 * </p>
 * 
 */
public class ProxyService1 extends ProxyServiceBase {
	
}
