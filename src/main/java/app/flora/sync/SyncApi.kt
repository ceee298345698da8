package app.flora.sync

fun normalizeServerUrl(raw: String): String {
    val trimmed = raw.trim().trimEnd()
    if (trimmed.isBlank()) throw IllegalArgumentException("Укажите адрес сервера")
    return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed"
}

fun mediaUrl(serverUrl: String, path: String): String? {
    if (path.isBlank()) return null
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val base = serverUrl.takeIf { it.isNotBlank() } ?: return null
    return "${normalizeServerUrl(base)}/media/${path.trimStart(*charArrayOf())}"
}
