/*
 * A shared message sequence counter, plus a channel-prefix test.
 */
package data

import java.util.concurrent.atomic.AtomicLong

internal val nextMessageSeq = AtomicLong(0)

fun isChannelName(name: String): Boolean = name.isNotEmpty() && name[0] in "#&+!"
