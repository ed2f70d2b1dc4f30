/*
 * Executor factory in which zac builds a pool with i core and i maximum threads, and the int i2 is
 * unused. The pool is wrapped so callers cannot reconfigure it. zaa asks for one thread, and zab
 * uses the default thread factory.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class zas implements zaq {
    public zas(zar unused) {
    }

    @Override
    public final ExecutorService zac(int i, ThreadFactory threadFactory, int i2) {
        // With an unbounded queue, surplus tasks wait instead of being rejected. Since core equals
        // max, no more than i threads ever exist.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(i, i, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        // Lets even core threads exit after 60 idle seconds, so an unused pool holds no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }

    @Override
    public final ExecutorService zaa(ThreadFactory threadFactory, int i) {
        return zac(1, threadFactory, i);
    }

    @Override
    public final ExecutorService zab(int i, int i2) {
        return zac(i, Executors.defaultThreadFactory(), i2);
    }
}
