/*
 * An empty class that HostContract and MeasurementService refer to.
 */
package metadata

class MetadataStore
