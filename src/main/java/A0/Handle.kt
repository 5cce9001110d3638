/*
 * Member-less marker type; Notifier hands it to Observer.onNotify along with a code.
 */
package A0

interface Handle
