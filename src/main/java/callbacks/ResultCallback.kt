/*
 * An empty class that SessionRegistrar.register takes as its callback.
 */
package callbacks

class ResultCallback
