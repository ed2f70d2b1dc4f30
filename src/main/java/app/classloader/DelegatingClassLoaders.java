/*
 * Builds a DelegateLastClassLoader over a dex path; it searches its own dex path before it asks
 * the parent loader.
 */
package app.classloader;

import dalvik.system.DelegateLastClassLoader;

public abstract class DelegatingClassLoaders {
    public static DelegateLastClassLoader newDelegateLastClassLoader(
            String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void noOp() {
    }
}
