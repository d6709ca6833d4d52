// Stand-in for the collector framework's queue end; the host that loads the module provides the real one.
package com.lanretro.lib.queue;

/**
 * take() blocks until an item is there; null means the source has ended.
 */
@FunctionalInterface
public interface Source<T> {
	T take() throws InterruptedException;
}
