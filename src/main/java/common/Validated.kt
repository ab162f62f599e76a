/*
 * The base of a filter chain. Each filter returns either a holder of the value or a failure
 * holder, and getValue at the end decides the outcome. The companion also carries a plain thread
 * launcher.
 */
package common

/**
 * A value that filters check; kind tells the subclasses' family apart.
 */
abstract class Validated(val kind: Int) {

    abstract fun getValue(): Any?

    /**
     * Gives back a Validated that holds the value when predicate passes and the failure otherwise.
     */
    abstract fun filter(message: String, predicate: (Any?) -> Boolean): Validated

    companion object {
        /**
         * Runs task on a new thread of that name.
         */
        fun runInBackground(name: String, task: () -> Any?) {
            // Each call makes a fresh Thread with no pool; the task's return value is dropped.
            Thread({ task() }, name).start()
        }
    }
}
