package irc

/**
 * Per-buffer message limit, in memory and in each history file; older entries are dropped first.
 */
internal const val MESSAGE_HISTORY_CAP = 500

/** How long to wait after the last message mutation before persisting that buffer. */
internal const val SAVE_DEBOUNCE_MS = 2_500L
