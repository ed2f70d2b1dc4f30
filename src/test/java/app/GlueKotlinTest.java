/*
 * Exercises small Kotlin function objects used with coroutine contexts, channels, mutexes,
 * semaphores and regex match groups. Each one is invoked directly with the arguments the Kotlin
 * runtime would pass. The test then checks either the return value or the effect on a real kotlinx
 * object. The integer constructor argument selects the variant, so each assertion pins the
 * behaviour of one selector value.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.coroutines.channels.ChannelCancelHandler;
import app.coroutines.context.CoroutineContextCombiner;
import app.coroutines.continuations.ContextKeyFunction;
import app.coroutines.continuations.CoroutineCallbackFunction;
import app.text.matching.CollectionGroupsFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function3;
import kotlin.text.MatchGroup;
import kotlin.text.Regex;

import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;
import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

import org.junit.Test;

/** Kotlin coroutine context folds, key casts, cancellation callbacks and the match-group glue. */
public class GlueKotlinTest {
    /**
     * One CoroutineName element, used both as the element being folded and as the value looked up
     * by CoroutineName.Key.
     */
    private final CoroutineName name = new CoroutineName("n");

    @Test
    public void contextFolds() {
        // Selector 0 folds into a comma-separated string. An empty accumulator gives just the
        // element's text, and "a" gives "a, " followed by that text.
        assertEquals(name.toString(), new CoroutineContextCombiner(0).invoke("", name));
        assertEquals("a, " + name, new CoroutineContextCombiner(0).invoke("a", name));
        // Selector 1 returns a context that combines IO with the name, so looking up the name's
        // key finds the same instance.
        CoroutineContext joined = (CoroutineContext) new CoroutineContextCombiner(1).invoke(Dispatchers.getIO(), name);
        assertSame(name, joined.get(CoroutineName.Key));
        // Selectors 2 to 6 pass values through or count: false stays false, 2 becomes 3, 5 comes
        // back unchanged and null stays null.
        assertEquals(Boolean.FALSE, new CoroutineContextCombiner(2).invoke(false, name));
        assertSame(name, ((CoroutineContext) new CoroutineContextCombiner(3).invoke(EmptyCoroutineContext.INSTANCE, name)).get(CoroutineName.Key));
        assertEquals(3, new CoroutineContextCombiner(4).invoke(2, name));
        assertEquals(5, new CoroutineContextCombiner(5).invoke(5, name));
        assertNull(new CoroutineContextCombiner(6).invoke(null, name));
    }

    @Test
    public void dispatcherKeys() {
        // A real dispatcher backed by an executor. It is closed at the end, which shuts down its
        // single thread.
        ExecutorCoroutineDispatcher executor = ExecutorsKt.from(Executors.newSingleThreadExecutor());
        // ContextKeyFunction works as a checked cast. Selector 0 returns the element when it is a
        // dispatcher of the expected kind and null otherwise. Selector 1 does the same for
        // executor dispatchers, so the unconfined dispatcher maps to null.
        assertSame(Dispatchers.getIO(), new ContextKeyFunction(0).invoke(Dispatchers.getIO()));
        assertNull(new ContextKeyFunction(0).invoke(name));
        assertSame(executor, new ContextKeyFunction(1).invoke(executor));
        assertNull(new ContextKeyFunction(1).invoke(Dispatchers.getUnconfined()));
        executor.close();
    }

    @Test
    public void cancellationCallbacks() {
        List<Object> undelivered = new ArrayList<>();
        // Selector 0 passes the stored element "lost" to the undelivered-element callback. The
        // assertion does not look at the cause or the context passed to invoke.
        new ChannelCancelHandler((kotlin.jvm.functions.Function1<Object, Unit>) e -> { undelivered.add(e); return Unit.INSTANCE; }, "lost", 0)
                .invoke(new RuntimeException(), null, EmptyCoroutineContext.INSTANCE);
        // Capacity 1, with an onUndeliveredElement that tags each element, so the shared list
        // shows which path delivered it.
        BufferedChannel<Object> channel = new BufferedChannel<>(1, e -> { undelivered.add("channel:" + e); return Unit.INSTANCE; });
        // When called with the element as the third argument, this returns another Function3.
        // Invoking that one hands the element to the channel's onUndeliveredElement.
        Function3 made = (Function3) new CoroutineCallbackFunction(channel, 1).invoke(null, null, "element");
        made.invoke(new RuntimeException(), null, EmptyCoroutineContext.INSTANCE);
        assertEquals(List.of("lost", "channel:element"), undelivered);

        Mutex mutex = MutexKt.Mutex(false);
        assertTrue(mutex.tryLock("owner"));
        // The owner given here must match the one used by tryLock, because a kotlinx Mutex refuses
        // to unlock for a different owner. The returned callback does the unlock.
        Function3 unlock = (Function3) new CoroutineCallbackFunction(mutex, 2).invoke(null, "owner", null);
        unlock.invoke(null, null, EmptyCoroutineContext.INSTANCE);
        assertFalse(mutex.isLocked());

        Semaphore semaphore = SemaphoreKt.Semaphore(1, 0);
        assertTrue(semaphore.tryAcquire());
        // Unlike the mutex case, this invoke acts directly: it releases the permit taken above, so
        // the available permits go back to 1.
        new CoroutineCallbackFunction(semaphore, 3).invoke(null, Unit.INSTANCE, EmptyCoroutineContext.INSTANCE);
        assertEquals(1, semaphore.getAvailablePermits());

        List<Throwable> causes = new ArrayList<>();
        RuntimeException cause = new RuntimeException("cancelled");
        // Selector 0 forwards the cancellation cause to the wrapped handler. RuntimeException has
        // no equals override, so the list assertion checks that it is the same object.
        new CoroutineCallbackFunction((kotlin.jvm.functions.Function1<Throwable, Unit>) t -> { causes.add(t); return Unit.INSTANCE; }, 0)
                .invoke(cause, null, EmptyCoroutineContext.INSTANCE);
        assertEquals(List.of(cause), causes);
    }

    @Test
    public void matchGroups() {
        // Groups of "(a)(b)" matched on "ab": index 0 is the whole match, and 1 and 2 are the two
        // groups.
        AbstractCollection groups = (AbstractCollection) new Regex("(a)(b)").find("ab", 0).getGroups();
        assertEquals("a", ((MatchGroup) new CollectionGroupsFunction(groups, 1).invoke(1)).getValue());
        // Selector 0 formats elements for the collection's toString. The collection itself prints
        // as the placeholder, which stops endless recursion, and any other value prints as itself.
        assertEquals("(this Collection)", new CollectionGroupsFunction(groups, 0).invoke(groups));
        assertEquals("x", new CollectionGroupsFunction(groups, 0).invoke("x"));
    }
}
