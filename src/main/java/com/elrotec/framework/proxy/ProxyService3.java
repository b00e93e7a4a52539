package com.elrotec.framework.proxy;

import com.elrotec.framework.foundation.ProxyServiceBase;

/**
 * 
 * <p>
 * ProxyService3
 * </p>
 * 
 */
public class ProxyService3 extends ProxyServiceBase {
	
}
