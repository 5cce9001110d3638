/*
 * Pairs a markable atomic reference to the user id with the writer that writes session files.
 */
package crash

import persistence.SessionFileWriter
import java.util.concurrent.atomic.AtomicMarkableReference

class CrashlyticsSession(val userId: AtomicMarkableReference<String?>, val fileWriter: SessionFileWriter)
