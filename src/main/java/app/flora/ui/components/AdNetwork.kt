package app.flora.ui.components

/**
 * Какой рекламный провайдер отработал; [LOADING] — пока идёт загрузка.
 */
enum class AdNetwork { LOADING, YANDEX, ADMOB, HOUSE }
