package app.flora.ui.i18n

/**
 * Every pattern is applied with matchEntire, so it must cover the whole text even when it has no
 * trailing $. Patterns are tried top to bottom and the first full match wins. Returns null when no
 * pattern matches.
 */
private fun translateDynamic(text: String): String? {
    Regex("^(\\d+) в коллекции").matchEntire(text)?.let { return "${it.groupValues[1]} in collection" }
    Regex("^(\\d+) моих · (\\d+) семейных$").matchEntire(text)?.let { return "${it.groupValues[1]} mine · ${it.groupValues[2]} family" }
    Regex("^Участники: (\\d+) · Семейные растения: (\\d+)$").matchEntire(text)?.let {
        return "Members: ${it.groupValues[1]} · Family plants: ${it.groupValues[2]}"
    }
    Regex("^Участники: (\\d+) · Растения: (\\d+)$").matchEntire(text)?.let {
        return "Members: ${it.groupValues[1]} · Plants: ${it.groupValues[2]}"
    }
    // (.+) needs at least one character, so "Пригласил(а) " with nothing after it is not matched.
    Regex("^Пригласил\\(а\\) (.+)$").matchEntire(text)?.let { return "Invited by ${it.groupValues[1]}" }
    Regex("^Хочу: (\\d+) · В коллекции: (\\d+)$").matchEntire(text)?.let {
        return "Want: ${it.groupValues[1]} · In collection: ${it.groupValues[2]}"
    }
    Regex("^(\\d+) растений в списке$").matchEntire(text)?.let { return "${it.groupValues[1]} plants on the list" }
    Regex("^💚 Вишлист · (\\d+)$").matchEntire(text)?.let { return "💚 Wishlist · ${it.groupValues[1]}" }
    // Russian «» quotes are turned into English curly quotes. The quoted text itself is kept as it
    // is.
    Regex("^«(.+)» исчезнет из списка\\.$").matchEntire(text)?.let { return "“${it.groupValues[1]}” will disappear from the list." }
    Regex("^Растений: (\\d+) · Записей в журнале: (\\d+)").matchEntire(text)?.let {
        return "Plants: ${it.groupValues[1]} · Journal entries: ${it.groupValues[2]}"
    }
    Regex("^Подходит видов: (\\d+)").matchEntire(text)?.let { return "Matching species: ${it.groupValues[1]}" }
    Regex("^(\\d+) статей").matchEntire(text)?.let { return "${it.groupValues[1]} articles" }
    Regex("^Показать архив \\((\\d+)\\)").matchEntire(text)?.let { return "Show archive (${it.groupValues[1]})" }
    Regex("^(\\d+) записей").matchEntire(text)?.let { return "${it.groupValues[1]} entries" }
    Regex("^(\\d+) растений").matchEntire(text)?.let { return "${it.groupValues[1]} plants" }
    Regex("^(\\d+) видов").matchEntire(text)?.let { return "${it.groupValues[1]} species" }
    Regex("^(\\d+) видов с параметрами ухода").matchEntire(text)?.let { return "${it.groupValues[1]} species with care details" }
    Regex("^(\\d+) видов с рекомендациями по уходу").matchEntire(text)?.let { return "${it.groupValues[1]} species with care recommendations" }
    Regex("^Растений: (\\d+)").matchEntire(text)?.let { return "Plants: ${it.groupValues[1]}" }
    Regex("^Записей в журнале: (\\d+)").matchEntire(text)?.let { return "Journal entries: ${it.groupValues[1]}" }
    Regex("^Шаг (\\d+) из (\\d+)").matchEntire(text)?.let { return "Step ${it.groupValues[1]} of ${it.groupValues[2]}" }
    Regex("^Просрочено: (\\d+)").matchEntire(text)?.let { return "Overdue: ${it.groupValues[1]}" }
    Regex("^Выполнено: (\\d+)").matchEntire(text)?.let { return "Done: ${it.groupValues[1]}" }
    Regex("^(\\d+) дн\\.").matchEntire(text)?.let { return "${it.groupValues[1]} d" }
    // The number is reused but the Russian day word is not, because Russian and English plurals
    // differ. For example, "Через 21 день" becomes "In 21 days", and "Через 1 день" becomes "In 1
    // day". A digit run too long for Int makes toInt throw instead of returning null.
    Regex("^Через (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "In ${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    Regex("^Просрочено на (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "Overdue by ${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    // This only matches when the text is just the count and the word. Longer forms such as "Через
    // …" and "Просрочено на …" fail matchEntire here, so they are not caught by this pattern.
    Regex("^(\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    Regex("^Дома (\\d+) мес\\.").matchEntire(text)?.let { return "At home for ${it.groupValues[1]} mo" }
    Regex("^Дома (\\d+) г\\.").matchEntire(text)?.let { return "At home for ${it.groupValues[1]} yr" }
    Regex("^Каждые (\\d+) мес\\.").matchEntire(text)?.let { return "Every ${it.groupValues[1]} mo" }
    Regex("^Каждые (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "Every ${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    Regex("^Каждые (\\d+) дн\\. весной и летом").matchEntire(text)?.let {
        return "Every ${it.groupValues[1]} days in spring and summer"
    }
    Regex("^Летом каждые (\\d+) (день|дня|дней), зимой — (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "Summer: every ${it.groupValues[1]} days; winter: every ${it.groupValues[3]} days"
    }
    Regex("^Диаметр горшка: (\\d+) см").matchEntire(text)?.let { return "Pot diameter: ${it.groupValues[1]} cm" }
    Regex("^Новый диаметр горшка: (\\d+) см").matchEntire(text)?.let { return "New pot diameter: ${it.groupValues[1]} cm" }
    Regex("^Следующая пересадка — примерно через (\\d+) мес\\.").matchEntire(text)?.let {
        return "Next repot in about ${it.groupValues[1]} mo"
    }
    // (.*) also accepts an empty value, giving "Server: ".
    Regex("^Сервер: (.*)").matchEntire(text)?.let { return "Server: ${it.groupValues[1]}" }
    // The longer sign-in hint must be tried before the generic "signed in as" pattern, which would swallow it.
    Regex("^Вы вошли как (.*)\\. Нажмите «Скачать», чтобы загрузить данные аккаунта, или «Синхронизировать», чтобы отправить локальные\\.").matchEntire(text)?.let {
        return "Signed in as ${it.groupValues[1]}. Tap “Download” to load account data or “Sync” to upload local data."
    }
    Regex("^Вы вошли как (.*)").matchEntire(text)?.let { return "Signed in as ${it.groupValues[1]}" }
    Regex("^Последняя синхронизация: (.*) · ревизия (\\d+)").matchEntire(text)?.let {
        return "Last sync: ${it.groupValues[1]} · revision ${it.groupValues[2]}"
    }
    Regex("^Синхронизировано · ревизия (\\d+)").matchEntire(text)?.let { return "Synced · revision ${it.groupValues[1]}" }
    Regex("^Сервер доступен · ревизия (\\d+)").matchEntire(text)?.let { return "Server available · revision ${it.groupValues[1]}" }
    Regex("^Данные пользователя загружены · ревизия (\\d+)").matchEntire(text)?.let { return "User data loaded · revision ${it.groupValues[1]}" }
    Regex("^Локальные данные загружены · ревизия (\\d+)").matchEntire(text)?.let { return "Local data uploaded · revision ${it.groupValues[1]}" }
    Regex("^Данные загружены с сервера · ревизия (\\d+)").matchEntire(text)?.let { return "Data downloaded from server · revision ${it.groupValues[1]}" }
    Regex("^На сервере ревизия (\\d+), а на устройстве — (\\d+)\\. Данные различаются\\.").matchEntire(text)?.let {
        return "Server revision ${it.groupValues[1]}, device revision ${it.groupValues[2]}. Data differs."
    }
    Regex("^Заметка · (.*)").matchEntire(text)?.let { return "Note · ${it.groupValues[1]}" }
    Regex("^Полив · (.*)").matchEntire(text)?.let { return "Watering · ${it.groupValues[1]}" }
    Regex("^Опрыскивание · (.*)").matchEntire(text)?.let { return "Misting · ${it.groupValues[1]}" }
    Regex("^Подкормка · (.*)").matchEntire(text)?.let { return "Fertilizing · ${it.groupValues[1]}" }
    Regex("^Пересадка · (.*)").matchEntire(text)?.let { return "Repotting · ${it.groupValues[1]}" }
    Regex("^Диагностика: (.*)").matchEntire(text)?.let { return "Diagnosis: ${it.groupValues[1]}" }
    Regex("^Сохранено в журнал растения «(.*)»\\.").matchEntire(text)?.let { return "Saved to ${it.groupValues[1]}'s journal." }
    Regex("^«(.*)» и вся история ухода будут удалены с этого устройства\\. Отменить действие нельзя\\.").matchEntire(text)?.let {
        return "“${it.groupValues[1]}” and all care history will be deleted from this device. This cannot be undone."
    }
    Regex("^Опасность: (.*)").matchEntire(text)?.let { return "Danger: ${it.groupValues[1]}" }
    // The first group is greedy, so the text is split at the last " · ". For "Фото: a · b · c",
    // group 1 is "a · b" and group 2 is "c".
    Regex("^Фото: (.*) · (.*)").matchEntire(text)?.let { return "Photo: ${it.groupValues[1]} · ${it.groupValues[2]}" }
    Regex("^Пора заняться растением: (.*)").matchEntire(text)?.let { return "Time to care for: ${it.groupValues[1]}" }
    Regex("^Задач по уходу: (\\d+)\\. Проверьте список на сегодня\\.").matchEntire(text)?.let {
        return "Care tasks: ${it.groupValues[1]}. Check today's list."
    }
    // Texts with a parenthesised detail match here. The plain pattern below only matches when the
    // digits end the text.
    Regex("^Ошибка сервера: (\\d+) \\((.*)\\)").matchEntire(text)?.let {
        return "Server error: ${it.groupValues[1]} (${it.groupValues[2]})"
    }
    Regex("^Ошибка сервера: (\\d+)").matchEntire(text)?.let { return "Server error: ${it.groupValues[1]}" }
    Regex("^Не удалось подключиться: (.*)").matchEntire(text)?.let { return "Could not connect: ${it.groupValues[1]}" }
    return null
}

/**
 * Only exactly 1 is singular. 0 and 21 both give "days".
 */
private fun daysWord(days: Int): String = if (days == 1) "day" else "days"

/**
 * Replacements are literal substring replaces, applied one after another in the map's entry order.
 * Each replacement sees the output of the previous ones, so a key that contains another key must
 * come before it.
 */
private fun replaceDateTokens(text: String): String = dateTokens.entries.fold(text) { current, (ru, en) ->
    current.replace(ru, en)
}
