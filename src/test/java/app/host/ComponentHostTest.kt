/*
 * Tests the ComponentHost base class through Host, a subclass built with each of its three
 * constructors. One test checks isHostHidden against a fragment view's visibility and a
 * PendingOperation's final state. Another checks that the accessors for parts of a
 * MeasurementService refuse parts that are missing or not initialized, and that release throws
 * when called from a thread other than the test's. The last checks that the mode constructor
 * creates a write lock delegate for every mode except 6.
 */
package app.host

import android.app.Fragment
import android.view.View
import com.google.android.gms.common.util.DefaultClock
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.MessageLite
import effects.PendingOperation
import effects.VisibilityState
import java.util.concurrent.locks.ReentrantReadWriteLock
import measurement.Controller
import measurement.EventRegistry
import measurement.MeasurementService
import measurement.Preferences
import measurement.Reporter
import measurement.Scheduler
import metadata.MetadataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import signals.Signal
import storage.Storage

@RunWith(RobolectricTestRunner::class)
class ComponentHostTest {
    /**
     * Only the constructors matter here; the overrides fill in the abstract members and do
     * nothing, except parseKey, which refuses every call.
     */
    class Host : ComponentHost {
        constructor(mode: Int) : super(mode)
        constructor(operation: PendingOperation) : super(operation)
        constructor(service: MeasurementService?) : super(service)

        override fun validateFormat(format: MessageLite) {}
        override fun createKey(format: MessageLite) = format
        override fun parseKey(bytes: ByteString): MessageLite = throw UnsupportedOperationException()
        override fun onPrimitiveEvent(code: Int, sig: String, message: Boolean) {}
        override fun onResult(params: Signal) {}
        override fun onError(error: Exception) {}
        override fun onMessage(message: String) {}
    }

    @Test
    fun hiddenWhenTheViewStateMatchesOrNeitherIsVisible() {
        // Builds a fragment whose view has the given visibility, or no view when visibility is
        // null, and asks a host built around that operation whether it is hidden.
        fun hidden(visibility: Int?, finalState: VisibilityState): Boolean {
            val view = visibility?.let { View(RuntimeEnvironment.getApplication()).apply { this.visibility = it } }
            val fragment = object : Fragment() {
                override fun getView() = view
            }
            return Host(PendingOperation(fragment, finalState)).isHostHidden()
        }
        // The host counts as hidden when both the view and the final state are visible or neither
        // is; VISIBLE against GONE and GONE against VISIBLE do not count.
        assertTrue(hidden(View.VISIBLE, VisibilityState.VISIBLE))
        assertTrue(hidden(View.INVISIBLE, VisibilityState.GONE))
        assertFalse(hidden(View.VISIBLE, VisibilityState.GONE))
        assertFalse(hidden(View.GONE, VisibilityState.VISIBLE))
        // Without a view only the final state decides: INVISIBLE counts as hidden, VISIBLE does
        // not.
        assertTrue(hidden(null, VisibilityState.INVISIBLE))
        assertFalse(hidden(null, VisibilityState.VISIBLE))
    }

    @Test
    fun serviceAccessorsGiveItsPartsAndRefuseMissingOrUninitializedOnes() {
        val service = MeasurementService()
        val host = Host(service)
        // With an empty service, every accessor and release throw IllegalStateException.
        for (accessor in listOf(host::getController, host::getPreferences, host::getScheduler, host::getReporter, host::release)) {
            assertThrows(IllegalStateException::class.java) { accessor() }
        }
        service.apply {
            controller = Controller()
            preferences = Preferences()
            storage = Storage()
            clock = DefaultClock.getInstance()
            context = RuntimeEnvironment.getApplication()
            metadataStore = MetadataStore()
            registry = EventRegistry()
            reporter = Reporter()
            scheduler = Scheduler(Thread.currentThread())
        }
        // Being present is not enough for the reporter and scheduler: their initialized flag must
        // be set too.
        assertThrows(IllegalStateException::class.java) { host.getReporter() }
        assertThrows(IllegalStateException::class.java) { host.getScheduler() }
        service.reporter.initialized = true
        service.scheduler.initialized = true
        // Each accessor returns the part stored in the service, compared with equals.
        assertEquals(
            listOf(service.controller, service.storage, service.clock, service.context, service.metadataStore,
                service.scheduler, service.registry, service.reporter, service.preferences),
            listOf(host.getController(), host.getStorage(), host.getClock(), host.getContext(), host.getMetadataStore(),
                host.getScheduler(), host.getEventRegistry(), host.getReporter(), host.getPreferences())
        )
        // release succeeds on the thread the Scheduler was built with, but throws
        // IllegalStateException on another thread.
        host.release()
        var offThread: Throwable? = null
        Thread { offThread = runCatching { host.release() }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(offThread is IllegalStateException)
        // A null service is refused at construction.
        assertThrows(NullPointerException::class.java) { Host(null as MeasurementService?) }
    }

    @Test
    fun modeConstructorMakesAWriteLockExceptInMode6() {
        // A mode other than 6 gives a ReentrantReadWriteLock delegate, and unlockWrite releases a
        // write lock the caller took.
        val host = Host(1)
        val lock = host.delegate as ReentrantReadWriteLock
        lock.writeLock().lock()
        host.unlockWrite()
        assertFalse(lock.isWriteLocked)
        assertNull(Host(6).delegate)
    }
}
