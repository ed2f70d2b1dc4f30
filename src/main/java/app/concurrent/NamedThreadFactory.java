/*
 * Thread factory that gives every new thread the stored name; both caseIndex branches build the
 * same unstarted thread, so all threads from one factory share one name.
 */
package app.concurrent;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int caseIndex;
    public final String name;

    public NamedThreadFactory(String name, int caseIndex) {
        this.caseIndex = caseIndex;
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.caseIndex) {
            case 0:
                return new Thread(runnable, this.name);
            default:
                return new Thread(runnable, this.name);
        }
    }
}
