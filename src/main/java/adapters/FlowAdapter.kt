/*
 * Holds only an Int kind and has no behaviour of its own.
 */
package adapters

class FlowAdapter(val kind: Int)
