package channels

typealias BasicMessageChannel<T> = io.flutter.plugin.common.BasicMessageChannel<T>
