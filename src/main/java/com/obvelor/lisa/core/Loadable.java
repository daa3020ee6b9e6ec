/*
 * Handler contract: callers test a URI with canLoad, then load it.
 */
package com.obvelor.lisa.core;

import java.net.URI;

public interface Loadable {
	
    void load(URI file);
    
    boolean canLoad(URI file);
    
}
