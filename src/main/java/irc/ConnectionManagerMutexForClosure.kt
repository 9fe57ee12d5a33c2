/*
 * Creates a fresh Mutex for any key; the key itself is not used.
 */
package irc

import data.BufferKey
import kotlinx.coroutines.sync.Mutex

internal object ConnectionManagerMutexForClosure : (BufferKey) -> Mutex {
    override fun invoke(key: BufferKey): Mutex = Mutex()
}
