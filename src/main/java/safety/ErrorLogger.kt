package safety

typealias ErrorLogger = crash.ErrorLogger
