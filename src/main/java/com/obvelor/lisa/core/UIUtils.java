/*
 * Turns a path into a file URI and offers it to every registered Loadable provider.
 */
package com.obvelor.lisa.core;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.ServiceLoader;

public class UIUtils {
	
	public static void loadEditor(String file) {
		ServiceLoader<Loadable> loader = ServiceLoader.load(Loadable.class);
		File f = new File(file);
		URI uri = f.toURI();
		Iterator<Loadable> it = loader.iterator();
		while (it.hasNext()) {
			Loadable loadable = it.next();
			// There is no break, so every accepting provider loads the URI, not only the first.
			if (loadable.canLoad(uri)) {
				loadable.load(uri);
			}
		}
	}
}
