package com.elrotec.framework.proxy;

import com.elrotec.framework.foundation.ProxyServiceBase;

/**
 * 
 * <p>
 * ProxyService6
 * </p>
 * 
 */
public class ProxyService6 extends ProxyServiceBase {
	
}
