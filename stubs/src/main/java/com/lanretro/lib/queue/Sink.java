// Stand-in for the collector framework's queue end; the host that loads the module provides the real one.
package com.lanretro.lib.queue;

@FunctionalInterface
public interface Sink<T> {
	void put(T item);
}
