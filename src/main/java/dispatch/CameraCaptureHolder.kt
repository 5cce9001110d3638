/*
 * Holds one nullable callback of any type.
 */
package dispatch

class CameraCaptureHolder(val callback: Any?)
