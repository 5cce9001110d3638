/*
 * Getters a host supplies: context and scheduler are non-null, while storage, the metadata store
 * and the reporter may be null.
 */
package contracts

import android.content.Context
import measurement.Reporter
import measurement.Scheduler
import metadata.MetadataStore
import storage.Storage

interface HostContract {
    fun getStorage(): Storage?
    fun getContext(): Context
    fun getMetadataStore(): MetadataStore?
    fun getScheduler(): Scheduler
    fun getReporter(): Reporter?
}
