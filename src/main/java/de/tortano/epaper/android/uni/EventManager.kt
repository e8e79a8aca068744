/*
 * Shared listener list: emitEvent calls listeners in registration order, and removal needs the
 * same lambda instance.
 */
package de.tortano.epaper.android.uni

object EventManager {
    private val listeners = mutableListOf<(String?) -> Unit>()

    fun emitEvent(event: String?) {
        listeners.forEach { it(event) }
    }

    fun addListener(listener: (String?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (String?) -> Unit) {
        listeners.remove(listener)
    }
}
