/*
 * Signals a concurrent object change, telling callers to retry the workflow.
 */
package maven

class Conflict : IllegalStateException("Object changed concurrently; retry the workflow")
