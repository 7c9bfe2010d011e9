/*
 * Keeps the logger's minimum severity and writer list in atomic references, so threads can read or
 * replace them without locks; each property swaps only its own reference, so the two never change
 * together.
 */
package co.touchlab.kermit

import java.util.concurrent.atomic.AtomicReference

class AtomicMutableLoggerConfig(logWriters: List<LogWriter>) : MutableLoggerConfig {
    private val _minSeverity: AtomicReference<Severity> = AtomicReference(Severity.Verbose)
    /**
     * Holds the caller's list reference as given; setting logWriterList replaces the whole
     * reference rather than editing elements.
     */
    private val _loggerList: AtomicReference<List<LogWriter>> = AtomicReference(logWriters)
    override var minSeverity: Severity
        get() = _minSeverity.get()
        set(value) {
            _minSeverity.set(value)
        }
    override var logWriterList: List<LogWriter>
        get() = _loggerList.get()
        set(value) {
            _loggerList.set(value)
        }
}
