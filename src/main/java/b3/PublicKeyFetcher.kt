/*
 * An empty class with no state or behaviour of its own.
 */
package b3

class PublicKeyFetcher
