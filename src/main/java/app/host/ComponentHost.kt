/*
 * Gives subclasses one untyped delegate, whose type depends on which constructor was used, and a
 * set of accessors that each cast that delegate to the type they need. Most accessors read parts
 * of a MeasurementService, and some of them check those parts first. isHostHidden instead reads a
 * PendingOperation, and unlockWrite reads a ReadWriteLock. Calling an accessor on a host built
 * around a different delegate makes its cast fail, so the constructor decides which methods can be
 * used.
 */
package app.host

import android.content.Context
import android.view.View
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.Clock
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.shaded.protobuf.MessageLite
import contracts.HostContract
import effects.PendingOperation
import effects.VisibilityState
import measurement.Controller
import measurement.EventRegistry
import measurement.MeasurementService
import measurement.Preferences
import measurement.Reporter
import measurement.Scheduler
import measurement.ScopeProvider
import metadata.MetadataStore
import signals.Signal
import storage.Storage
import views.ViewStates
import java.security.GeneralSecurityException
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

abstract class ComponentHost :
    ScopeProvider, HostContract {
    /**
     * Compares the fragment view's current state with the operation's final state. Equal states
     * count as a match, and so do two states that are both not VISIBLE. With no view the state is
     * null, so a final state other than VISIBLE gives true and a final VISIBLE gives false. A
     * VISIBLE view whose final state is not VISIBLE gives false.
     */
    fun isHostHidden(): Boolean {
        val view: View? = (delegate as PendingOperation).fragment.view
        val state =
            if (view != null) ViewStates.stateOf(view) else null
        val finalState: VisibilityState = (delegate as PendingOperation).finalState
        return state == finalState || (state != VisibilityState.VISIBLE && finalState != VisibilityState.VISIBLE)
    }

    // Holds a lock, an operation, a service or any other object, depending on the constructor used.
    @JvmField
    var delegate: Any? = null

    /**
     * These are subclass hooks for key handling. validateFormat may reject a format with
     * GeneralSecurityException, and parseKey may fail on malformed bytes with
     * InvalidProtocolBufferException.
     */
    @Throws(GeneralSecurityException::class)
    abstract fun validateFormat(format: MessageLite)

    abstract fun createKey(format: MessageLite): MessageLite

    @Throws(InvalidProtocolBufferException::class)
    abstract fun parseKey(bytes: ByteString): MessageLite

    abstract fun onPrimitiveEvent(code: Int, sig: String, message: Boolean)

    abstract fun onResult(params: Signal)

    abstract fun onError(error: Exception)

    abstract fun onMessage(message: String)

    /**
     * Only checks that the scheduler is initialized and that the caller is on its thread.
     * Overrides keep these checks only if they call super.
     */
    open fun release() {
        val scheduler = (delegate as MeasurementService).scheduler
        MeasurementService.checkInitialized(scheduler)
        scheduler.checkOnThread()
    }

    /**
     * The delegate must be a ReadWriteLock whose write lock the current thread holds. A
     * ReentrantReadWriteLock throws IllegalMonitorStateException otherwise.
     */
    fun unlockWrite() {
        (this.delegate as ReadWriteLock).writeLock().unlock()
    }

    /**
     * Controller and preferences go through checkComponent, and scheduler and reporter go through
     * checkInitialized. Storage, clock, context, metadata store and registry are returned without
     * any check.
     */
    fun getController(): Controller {
        val controller = (delegate as MeasurementService).controller
        MeasurementService.checkComponent(controller)
        return controller
    }

    override fun getStorage(): Storage? {
        return (delegate as MeasurementService).storage
    }

    fun getClock(): Clock {
        return (delegate as MeasurementService).clock
    }

    override fun getContext(): Context {
        return (delegate as MeasurementService).context
    }

    override fun getMetadataStore(): MetadataStore? {
        return (delegate as MeasurementService).metadataStore
    }

    override fun getScheduler(): Scheduler {
        val scheduler = (delegate as MeasurementService).scheduler
        MeasurementService.checkInitialized(scheduler)
        return scheduler
    }

    fun getEventRegistry(): EventRegistry {
        return (delegate as MeasurementService).registry
    }

    override fun getReporter(): Reporter? {
        val reporter = (delegate as MeasurementService).reporter
        MeasurementService.checkInitialized(reporter)
        return reporter
    }

    fun getPreferences(): Preferences {
        val preferences = (delegate as MeasurementService).preferences
        MeasurementService.checkComponent(preferences)
        return preferences
    }

    // Mode 6 leaves the delegate unset; any other mode creates a read-write lock.
    constructor(mode: Int) {
        if (mode != 6) {
            delegate = ReentrantReadWriteLock()
        }
    }

    constructor(operation: PendingOperation) {
        delegate = operation
    }

    /**
     * Kotlin chooses among these constructors by the argument's static type. An argument typed as
     * Any lands here even if it is a PendingOperation or a MeasurementService at runtime.
     */
    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    /**
     * Rejects a null service up front, so a host built here starts with a non-null service as its
     * delegate.
     */
    constructor(service: MeasurementService?) {
        Preconditions.checkNotNull(service)
        delegate = service
    }

    /**
     * Leaves the delegate null, so every accessor's cast fails until delegate is assigned.
     */
    constructor()

}
