package handlers

typealias DispatchHandler = tasks.MethodHandler
