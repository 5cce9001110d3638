/*
 * An empty class; HostContract and MeasurementService refer to it.
 */
package storage

class Storage
