/*
 * An empty class with no state or behaviour.
 */
package signals

class Signal
