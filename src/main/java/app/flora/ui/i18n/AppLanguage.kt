/*
 * Lists the two language values, RU and EN, the interface can use.
 */
package app.flora.ui.i18n

enum class AppLanguage { RU, EN }
