package app.login

internal suspend fun runBackgroundCall(handler: VpnMethodChannelHandler, label: String, arguments: Any?) {
    // Hand the call over to the main thread
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        handler.invokeFlutterMethod(label, arguments)
    }
}
