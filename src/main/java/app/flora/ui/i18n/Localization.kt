/*
 * Translates the app's Russian UI strings into English at display time and picks which language to
 * use. resolveAppLanguage turns the stored LanguageSetting into an AppLanguage; for SYSTEM it
 * consults the device language code. translateUi is the single entry point for text. It does
 * nothing for Russian. For English it tries an exact-match table first, then a chain of regex
 * patterns for strings with numbers or names in them, and otherwise keeps the input. Finally it
 * rewrites Russian month and weekday words in whatever string resulted, so dates come out in
 * English even inside otherwise untranslated text.
 */
package app.flora.ui.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import app.flora.data.LanguageSetting
import app.flora.platform.systemLanguageCode

/**
 * Composables that read this without a CompositionLocalProvider above them get RU, and translateUi
 * then returns the Russian source text unchanged. Because it is built with compositionLocalOf
 * rather than staticCompositionLocalOf, providing a new language recomposes only the composables
 * that read current, not the whole provided subtree.
 */
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = compositionLocalOf { AppLanguage.RU }

/**
 * Russian month and weekday words mapped to their English equivalents.
 */
private val dateTokens: Map<String, String> = mapOf(
    // Month abbreviations.
    "янв." to "Jan",
    "февр." to "Feb",
    "мар." to "Mar",
    "апр." to "Apr",
    "мая" to "May",
    "июн." to "Jun",
    "июл." to "Jul",
    "авг." to "Aug",
    "сент." to "Sep",
    "окт." to "Oct",
    "нояб." to "Nov",
    "дек." to "Dec",
    // Genitive month names.
    "января" to "January",
    "февраля" to "February",
    "марта" to "March",
    "апреля" to "April",
    "июня" to "June",
    "июля" to "July",
    "августа" to "August",
    "сентября" to "September",
    "октября" to "October",
    "ноября" to "November",
    "декабря" to "December",
    // Weekdays, both capitalised and lowercase.
    "Понедельник" to "Monday",
    "Вторник" to "Tuesday",
    "Среда" to "Wednesday",
    "Четверг" to "Thursday",
    "Пятница" to "Friday",
    "Суббота" to "Saturday",
    "Воскресенье" to "Sunday",
    "понедельник" to "Monday",
    "вторник" to "Tuesday",
    "среда" to "Wednesday",
    "четверг" to "Thursday",
    "пятница" to "Friday",
    "суббота" to "Saturday",
    "воскресенье" to "Sunday",
    // Nominative full month names.
    "январь" to "January",
    "февраль" to "February",
    "март" to "March",
    "апрель" to "April",
    "май" to "May",
    "июнь" to "June",
    "июль" to "July",
    "август" to "August",
    "сентябрь" to "September",
    "октябрь" to "October",
    "ноябрь" to "November",
    "декабрь" to "December",
)

/**
 * Reads the platform's language code through systemLanguageCode() and delegates to the
 * two-argument overload below. That overload holds all the decision logic and takes the code as a
 * plain parameter, so it never touches the platform itself.
 */
fun resolveAppLanguage(setting: LanguageSetting): AppLanguage = resolveAppLanguage(setting, systemLanguageCode())

/**
 * Maps a setting plus a system language code to the language the UI should render in. The code is
 * only consulted when the setting is SYSTEM. Russian is the fallback for every system language
 * that is not English.
 */
internal fun resolveAppLanguage(
    setting: LanguageSetting,
    systemLanguage: String,
): AppLanguage = when (setting) {
    // An explicit Russian choice wins regardless of the device language.
    LanguageSetting.RU -> AppLanguage.RU
    // An explicit English choice wins regardless of the device language, so a Russian-language
    // device can still show English.
    LanguageSetting.EN -> AppLanguage.EN
    // Case-insensitive prefix test, so "en", "EN" and "en-GB" all give EN. Any other code, such as
    // "de" or "ru-RU", gives RU, because Russian is the only non-English language the app has text
    // for.
    LanguageSetting.SYSTEM -> if (systemLanguage.startsWith("en", ignoreCase = true)) AppLanguage.EN else AppLanguage.RU
}

/**
 * Returns the text to show for a Russian source string in the given language. The result comes
 * from the static table, then the dynamic patterns, then the unchanged input, in that order. Date
 * words are replaced afterwards in all three cases. Example: "Полив · 5 мая" has no static entry,
 * so translateDynamic gives "Watering · 5 мая", and replaceDateTokens then gives "Watering · 5
 * May".
 */
fun translateUi(
    text: String,
    language: AppLanguage,
): String {
    // Russian is the source language, so RU returns the input untouched and skips both the table
    // lookups and the date-word replacement.
    if (language != AppLanguage.EN) return text
    // The exact-match table is checked before any regex, so a string that is a table key never
    // reaches the pattern chain. When neither the table nor a pattern matches, the Russian text is
    // kept rather than dropped, so the UI never shows an empty label.
    val translated = staticTranslations[text] ?: translateDynamic(text) ?: text
    // Runs even when nothing above matched. This means a Russian string with a date, for example
    // "3 марта", still has its month rendered in English ("3 March").
    return replaceDateTokens(translated)
}

/**
 * Exact, whole-string lookup keyed by the Russian text as composables pass it. Punctuation, emoji
 * and spacing must match exactly: "Ничего не найдено." and "Ничего не найдено" are separate keys,
 * and "📷  Определить растение по фото" keeps its double space. Several Russian keys can share one
 * English value. For example, both "Вернуть" and "Восстановить" give "Restore", and "Вход",
 * "Войти" and "Вход в аккаунт" all give a "Log in" label.
 */
private val staticTranslations = mapOf(
    "Отмена" to "Cancel",
    "Закрыть" to "Close",
    "← Назад" to "← Back",
    "Назад" to "Back",
    "Название" to "Name",
    "Локация" to "Location",
    "Редактировать" to "Edit",
    "Заметка" to "Note",
    "Сохранить" to "Save",
    "Все" to "All",
    "Отложить" to "Postpone",
    "Готово" to "Done",
    "Росинка · MVP 0.3.0" to "Rosinka · MVP 0.3.0",
    "Выйти" to "Log out",
    "РЕКЛАМА" to "AD",
    "Росинка" to "Rosinka",
    "уход за растениями" to "plant care",
    "Локальные данные" to "Local data",
    "Синхронизация с сервером на Mac — по желанию." to "Sync with the Mac server — optional.",
    "Вход" to "Log in",
    "Регистрация" to "Sign up",
    "Email" to "Email",
    "Пароль" to "Password",
    "Имя (необязательно)" to "Name (optional)",
    "Сервер и синхронизация" to "Server & sync",
    "Сервер на Mac хранит данные в PostgreSQL. Один токен — один пользователь: его растения, журнал и настройки." to
        "The Mac server stores data in PostgreSQL. One token — one user: their plants, journal and settings.",
    "Адрес сервера" to "Server address",
    "Токен" to "Token",
    "Эмулятор Android: http://10.0.2.2:8080. Телефон: IP Mac в Wi-Fi. Токен печатается при запуске сервера." to
        "Android emulator: http://10.0.2.2:8080. Phone: Mac IP on Wi-Fi. The token is printed when the server starts.",
    "Синхронизировать" to "Sync",
    "Скачать" to "Download",
    "Проверить соединение" to "Check connection",
    "Локальные данные остаются на устройстве. При смене пользователя сначала нажмите «Скачать» или сбросьте локальные данные." to
        "Local data stays on the device. When switching users, tap “Download” first or reset local data.",
    "Конфликт версий" to "Version conflict",
    "Загрузить локальные поверх сервера" to "Overwrite server with local data",
    "Объединить данные и загрузить" to "Merge data and upload",
    "Скачать с сервера" to "Download from server",
    "Поиск по коллекции" to "Search collection",
    "📷  Определить растение по фото" to "📷  Identify plant from photo",
    "Новое растение" to "New plant",
    "Вид" to "Species",
    "🪴  Своё растение" to "🪴  Custom plant",
    "Например, Монстера у окна" to "e.g. Monstera by the window",
    "Когда поливали последний раз?" to "When was it last watered?",
    "Заметка (необязательно)" to "Note (optional)",
    "Добавить" to "Add",
    "Что произошло с растением?" to "What happened to the plant?",
    "С чего начнём?" to "Where do we start?",
    "Выберите часть растения, которая вызывает вопросы." to "Choose the part of the plant you have questions about.",
    "Выберите часть растения." to "Choose a plant part.",
    "Что происходит?" to "What is happening?",
    "Уточним детали" to "A few details",
    "Ответы помогут не менять всё сразу и точнее выбрать первые шаги." to
        "Your answers help avoid changing everything at once and choose the first steps.",
    "Показать результат" to "Show result",
    "Ответьте на все вопросы, чтобы перейти к результату." to "Answer all questions to see the result.",
    "Симптом не выбран." to "No symptom selected.",
    "Начать заново" to "Start over",
    "Сохранить в журнал" to "Save to journal",
    "Добавьте растение, чтобы сохранить диагностику в журнал." to "Add a plant to save the diagnosis to its journal.",
    "К какому растению?" to "Which plant?",
    "Поиск по проблеме" to "Search problems",
    "Ничего не найдено." to "Nothing found.",
    "Здесь появятся выполненные задачи, заметки и пересадки." to "Completed tasks, notes and repots will appear here.",
    "Растение не найдено" to "Plant not found",
    "Пересадить" to "Repot",
    "Добавить заметку" to "Add note",
    "Удалить" to "Delete",
    "Растение в архиве — задачи не показываются." to "Plant is archived — tasks are hidden.",
    "Вернуть" to "Restore",
    "🪴 Пересадить" to "🪴 Repot",
    "📝 Заметка" to "📝 Note",
    "Пока нет записей. Отмечайте уход — история появится здесь." to
        "No entries yet. Mark care tasks — history will appear here.",
    "Ежедневная сводка" to "Daily digest",
    "Короткое уведомление о задачах на сегодня." to "A short notification about today's tasks.",
    "Время сводки" to "Digest time",
    "Тема приложения" to "App theme",
    "Системная" to "System",
    "Светлая" to "Light",
    "Тёмная" to "Dark",
    "Язык" to "Language",
    "Системный" to "System",
    "Русский" to "Russian",
    "Справочные тексты каталога, диагностики и гайдов пока на русском." to
        "Reference content for the catalog, diagnostics and guides is still in Russian.",
    "Напоминания" to "Reminders",
    "Оформление" to "Appearance",
    "Данные" to "Data",
    "Резервная копия" to "Backup",
    "Сохраните растения, журнал, вишлист и настройки в JSON-файл. Токен сервера в копию не включается." to
        "Save plants, journal, wishlist and settings to a JSON file. The server token is not included.",
    "Создать копию" to "Create backup",
    "Восстановить" to "Restore",
    "Данные восстановлены." to "Data restored.",
    "Не удалось прочитать резервную копию." to "Could not read the backup.",
    "Выберите место для сохранения копии." to "Choose where to save the backup.",
    "О приложении" to "About",
    "Чекер симптомов и справочник проблем" to "Symptom checker and problem reference",
    "Подбор растения, гайды и уход после покупки" to "Plant selection, guides and aftercare",
    "Данные хранятся на устройстве и, при синхронизации, в PostgreSQL на вашем Mac. Аккаунт — по желанию, облака нет." to
        "Data is stored on the device and, when synced, in PostgreSQL on your Mac. Account is optional; no cloud.",
    "Сбросить все данные" to "Reset all data",
    "Уход и посадка комнатных растений. Работает офлайн; локальный сервер и аккаунт на Mac — по желанию, без облака." to
        "Houseplant care and planting. Works offline; local server and account on Mac are optional, no cloud.",
    "Kotlin Multiplatform · Compose Multiplatform · Android и macOS" to
        "Kotlin Multiplatform · Compose Multiplatform · Android and macOS",
    "Будут удалены все растения, расписания и журнал. Настройки сохранятся. Отменить действие нельзя." to
        "All plants, schedules and the journal will be deleted. Settings will be kept. This cannot be undone.",
    "Вернитесь в каталог и выберите растение." to "Return to the catalog and choose a plant.",
    "Параметры ухода" to "Care parameters",
    "Не нашли причину?" to "Can't find the cause?",
    "Откройте диагностику: симптомы, болезни и вредители." to "Open diagnostics: symptoms, diseases and pests.",
    "Советы" to "Tips",
    "Добавить себе" to "Add to my plants",
    "Данные о виде носят справочный характер. Учитывайте состояние конкретного растения." to
        "Species data is for reference. Consider the condition of your specific plant.",
    "Фотографии" to "Photos",
    "Фотодневник" to "Photo diary",
    "Пока нет фото растения" to "No plant photos yet",
    "Добавить фото" to "Add photo",
    "Ещё фото" to "Another photo",
    "До" to "Before",
    "После" to "After",
    "Фото растения" to "Plant photo",
    "Фото хранятся на этом устройстве." to "Photos are stored on this device.",
    "Изображения с Wikimedia Commons; лицензии указаны под каждым фото." to
        "Images from Wikimedia Commons; licenses are listed under each photo.",
    "Как давно появился симптом?" to "How long has the symptom been present?",
    "Что менялось перед этим?" to "What changed before that?",
    "Где стоит растение?" to "Where is the plant?",
    "Название или латынь" to "Name or Latin",
    "Ничего не найдено. Попробуйте другое название." to "Nothing found. Try another name.",
    "Заметка о пересадке" to "Repot note",
    "Состояние корней, грунт, самочувствие" to "Root condition, soil, wellbeing",
    "Распознавание по фото" to "Photo identification",
    "Для точного времени разрешите «Будильники и напоминания» в настройках Android. Без разрешения система может отложить уведомление." to
        "For exact timing, allow “Alarms & reminders” in Android settings. Without it, the system may delay the notification.",
    "Разрешить точные напоминания" to "Allow exact reminders",
    "МОДЕЛЬ" to "MODEL",
    "Нейросеть на сервере" to "Server-side neural network",
    "Локальная модель · 47 популярных видов" to "Local model · 47 popular species",
    "GenusAPI · 60 902 вида" to "GenusAPI · 60,902 species",
    "ЛУЧШЕЕ СОВПАДЕНИЕ" to "BEST MATCH",
    "Фото отправляется на сервер только для распознавания и не сохраняется." to
        "The photo is sent to the server for identification only and is not stored.",
    "Модель может ошибаться: проверьте вид перед добавлением." to
        "The model can be wrong: check the species before adding.",
    "Растение не найдено в каталоге. Попробуйте другое фото." to
        "The plant was not found in the catalog. Try another photo.",
    "Не нашли вид? Выбрать в каталоге" to "Can't find the species? Choose it in the catalog",
    "Распознавание временно недоступно." to "Identification is temporarily unavailable.",
    "Не удалось распознать растение. Попробуйте другое фото." to
        "Could not identify the plant. Try another photo.",
    "Фото не выбрано." to "No photo selected.",
    "Камера" to "Camera",
    "Убрать" to "Remove",
    "Распознаём растение…" to "Identifying plant…",
    "Добавить растение" to "Add plant",
    "Другие варианты" to "Other options",
    "Кого пересаживаем?" to "Which plant to repot?",
    "Мои растения" to "My plants",
    "Из каталога" to "From catalog",
    "Поиск по каталогу" to "Search catalog",
    "Ничего не найдено" to "Nothing found",
    "В коллекции пока нет растений. Откройте вкладку «Из каталога»." to "No plants in your collection yet. Open the “From catalog” tab.",
    "Если вида ещё нет в коллекции, добавим растение и сразу откроем пересадку." to
        "If the species is not in your collection, we'll add it and open repotting.",
    "Сбросить" to "Reset",
    "Под эти условия ничего не нашлось. Ослабьте один из фильтров." to
        "Nothing matched these conditions. Loosen a filter.",
    "Любой" to "Any",
    "Выберите способ размножения. Работайте чистыми инструментами и не спешите с пересадкой." to
        "Choose a propagation method. Use clean tools and don't rush repotting.",
    "Добавить новое растение" to "Add new plant",
    "РОСИНКА" to "ROSINKA",
    "Задач по уходу" to "Care tasks",
    "Аккаунт" to "Account",
    "Проверяем аккаунт на сервере…" to "Checking account on the server…",
    "Растения, журнал и настройки этого аккаунта хранятся в PostgreSQL на сервере. Локальная копия остаётся на устройстве." to
        "Plants, journal and settings for this account are stored in PostgreSQL on the server. A local copy stays on the device.",
    "Сменить аккаунт" to "Switch account",
    "Создать новый аккаунт" to "Create new account",
    "Сервер не подтвердил аккаунт." to "The server did not confirm the account.",
    "Возможно, сервер выключен или токен недействителен. Растения остаются на устройстве; синхронизация продолжится, когда сервер будет доступен." to
        "The server may be off or the token invalid. Plants stay on the device; sync will resume when the server is available.",
    "Войти заново" to "Log in again",
    "Войдите или создайте аккаунт, чтобы хранить растения и журнал на локальном сервере. Приложение работает и без аккаунта." to
        "Log in or create an account to store plants and a journal on the local server. The app also works without an account.",
    "Войти" to "Log in",
    "Создать аккаунт" to "Create account",
    "Выйти из аккаунта?" to "Log out?",
    "Токен будет удалён с устройства, синхронизация остановится. Локальные растения и журнал останутся." to
        "The token will be removed from the device and sync will stop. Local plants and journal will remain.",
    "Загрузка баннера…" to "Loading ad…",
    "Каталог «Росинки»" to "Rosinka catalog",
    "491 вид с фото и уходом" to "491 species with photos and care",
    "Смотреть" to "View",
    "Сегодня" to "Today",
    "Завтра" to "Tomorrow",
    "Вчера" to "Yesterday",
    "Растения" to "Plants",
    "Каталог" to "Catalog",
    "Журнал" to "Journal",
    "Ещё" to "More",
    "Диагностика" to "Diagnostics",
    "Настройки" to "Settings",
    "Посадка" to "Planting",
    "Посадка и размножение" to "Planting & propagation",
    "Чекер" to "Checker",
    "Справочник" to "Reference",
    "Листья" to "Leaves",
    "Стебель" to "Stem",
    "Корни и грунт" to "Roots & soil",
    "Цветы и бутоны" to "Flowers & buds",
    "Вероятные причины" to "Likely causes",
    "Что делать" to "What to do",
    "Что учесть в вашем случае" to "What to consider in your case",
    "Не делайте" to "Don't do",
    "Признаки" to "Signs",
    "Причины" to "Causes",
    "Профилактика" to "Prevention",
    "Грибок" to "Fungus",
    "Вредители" to "Pests",
    "Физиология" to "Physiology",
    "Подобрать" to "Find a plant",
    "Размножение" to "Propagation",
    "Статьи" to "Articles",
    "Свет" to "Light",
    "Полив" to "Watering",
    "Опрыскивание" to "Misting",
    "Подкормка" to "Fertilizing",
    "Пересадка" to "Repotting",
    "Влажность" to "Humidity",
    "Сложность" to "Difficulty",
    "Лёгкое" to "Easy",
    "Среднее" to "Medium",
    "Сложное" to "Hard",
    "Полутень" to "Partial shade",
    "Рассеянный" to "Indirect light",
    "Солнце" to "Sun",
    "Редко" to "Rarely",
    "Умеренно" to "Moderately",
    "Часто" to "Often",
    "Низкая" to "Low",
    "Средняя" to "Medium",
    "Высокая" to "High",
    "Понадобится" to "You will need",
    "Шаги" to "Steps",
    "Частые ошибки" to "Common mistakes",
    "Уход" to "Care",
    "Заметки" to "Notes",
    "Просрочено" to "Overdue",
    "Доброе утро" to "Good morning",
    "Добрый день" to "Good afternoon",
    "Добрый вечер" to "Good evening",
    "Доброй ночи" to "Good night",
    "На сегодня задач нет" to "No tasks for today",
    "Начните с первого растения" to "Start with your first plant",
    "Добавьте растение — приложение само составит расписание ухода." to
        "Add a plant — the app will create a care schedule automatically.",
    "Все растения политы и подкормлены. Загляните в ближайшие дни." to
        "All plants are watered and fed. Check back in the next few days.",
    "Ближайшие 7 дней" to "Next 7 days",
    "Уход и посадка" to "Care & planting",
    "Синхронизация…" to "Syncing…",
    "Синхронизация" to "Sync",
    "Войдите в аккаунт, чтобы синхронизировать данные." to "Log in to sync data.",
    "Адрес сервера задан приложением. Аккаунт настраивается в разделе выше." to
        "The server address is set by the app. Account settings are above.",
    "Проверка соединения…" to "Checking connection…",
    "Загрузка с сервера…" to "Downloading from server…",
    "Сервер доступен · данных пока нет" to "Server available · no data yet",
    "У пользователя пока нет данных на сервере" to "This user has no data on the server yet",
    "Вы вошли как" to "Signed in as",
    "Пользователь на сервере" to "Server user",
    "Проверить" to "Check",
    "На завтра" to "Tomorrow",
    "На 3 дня" to "In 3 days",
    "На неделю" to "In a week",
    "Завершить пересадку" to "Finish repotting",
    "Далее" to "Next",
    "Всё вовремя" to "All on time",
    "Недавно дома" to "New at home",
    "Вход в аккаунт" to "Log in",
    "Введите корректный email" to "Enter a valid email",
    "Пароль должен быть не короче 8 символов" to "Password must be at least 8 characters",
    "Укажите адрес сервера" to "Enter the server address",
    "Укажите токен" to "Enter the token",
    "Укажите токен сервера" to "Enter the server token",
    "Неверный адрес сервера" to "Invalid server address",
    "Не удалось выполнить вход" to "Could not sign in",
    "Аккаунт с таким email уже существует" to "An account with this email already exists",
    "Неверный email или пароль" to "Incorrect email or password",
    "Проверьте email и пароль (минимум 8 символов)" to "Check the email and password (at least 8 characters)",
    "Нет соединения с сервером" to "No connection to the server",
    "проверьте адрес и локальную сеть" to "check the address and local network",
    "Галерея" to "Gallery",
    "Другое фото" to "Another photo",
    "Добавьте фото растения" to "Add a plant photo",
    "Предпросмотр недоступен" to "Preview unavailable",
    "Нейросеть определит вид по фотографии" to "The neural network identifies the species from a photo",
    "Распознать по фото" to "Identify from photo",
    "Не удалось открыть изображение. Попробуйте JPG или PNG." to
        "Could not open the image. Try JPG or PNG.",
    "Фото слишком большое. Выберите изображение до 12 МБ." to
        "The photo is too large. Choose an image up to 12 MB.",
    "Скрыть архив" to "Hide archive",
    "В архив" to "Archive",
    "Вернуть из архива" to "Restore from archive",
    "Удалить растение?" to "Delete plant?",
    "Сбросить все данные?" to "Reset all data?",
    "Пока нет растений" to "No plants yet",
    "Попробуйте изменить запрос." to "Try changing the query.",
    "Добавьте первое растение, и мы подскажем, как за ним ухаживать." to
        "Add your first plant and we'll suggest how to care for it.",
    "Открыть каталог" to "Open catalog",
    "Журнал пуст" to "Journal is empty",
    "Инструменты и настройки" to "Tools and settings",
    "Мастер и выбор растения из каталога" to "Wizard and plant selection from catalog",
    "Напоминания, тема, данные" to "Reminders, theme, data",
    "Жёлтые листья, пятна, вредители — найдите причину" to "Yellow leaves, spots, pests — find the cause",
    "Начните вести коллекцию" to "Start your collection",
    "Подбор растения, черенки, деление и статьи" to "Plant selection, cuttings, division and articles",
    "Не помню" to "Don't remember",
    "3 дня назад" to "3 days ago",
    "Около недели" to "About a week",
    "Больше двух недель" to "More than two weeks",
    "Перелив" to "Overwatering",
    "Пересушка" to "Underwatering",
    "Переезд" to "Moved/relocated",
    "Не знаю" to "Don't know",
    "У окна" to "By a window",
    "В глубине комнаты" to "Deep in the room",
    "На балконе" to "On a balcony",
    "Под лампой" to "Under a lamp",
    "1–2 дня" to "1–2 days",
    "🪴  Своё растение (без вида)" to "🪴  Custom plant (no species)",
    "Уход и расписание" to "Care and schedule",
    "О виде" to "About species",
    "Вид не найден" to "Species not found",
    "Нет такого вида" to "No such species",
    "Растение" to "Plant",
    "Растение добавлено" to "Plant added",
    "Аккаунт · локальные данные · синхронизация" to "Account · local data · sync",
    "На сервере есть более новые данные" to "The server has newer data",
    "Сервер отклонил перезапись" to "The server rejected the overwrite",
    "Загрузка локальных данных…" to "Uploading local data…",
    "Вы вышли из аккаунта. Локальные данные остались на устройстве." to
        "You are logged out. Local data remains on the device.",
    "Разрешение на уведомления запрашивается при запуске. Система может откладывать точное время для экономии энергии." to
        "Notification permission is requested at launch. The system may delay exact timing to save energy.",
    "На macOS уведомления приходят, пока приложение открыто." to "On macOS, notifications arrive while the app is open.",
    "Семейство" to "Family",
    "Происхождение" to "Origin",
    "Грунт" to "Soil",
    "Температура" to "Temperature",
    "Рост" to "Growth",
    "Обрезка" to "Pruning",
    "Сезонный уход" to "Seasonal care",
    "Цветение" to "Flowering",
    "Вредители и болезни" to "Pests and diseases",
    "Частые проблемы" to "Common problems",
    "Полив: нюансы" to "Watering details",
    "Нюансы ухода" to "Care details",
    "Осторожно" to "Caution",
    "Безопасно для дома" to "Safe for home",
    "Дом" to "Home",
    "растений" to "plants",
    "записей" to "entries",
    "видов" to "species",
    "Растение не токсично для домашних животных и людей." to "The plant is not toxic to pets or people.",
    "Токсично для домашних животных." to "Toxic to pets.",
    "Может раздражать кожу и слизистые при контакте с соком." to "May irritate skin and mucous membranes when touching the sap.",
    "В карточке растения можно отложить полив на 1, 3 или 7 дней." to "In the plant card you can postpone watering for 1, 3 or 7 days.",
    "Расписание ухода создаётся автоматически по виду растения." to "The care schedule is created automatically from the species.",
    "В журнале есть фильтры «Уход» и «Заметки»." to "The journal has “Care” and “Notes” filters.",
    "В каталоге 491 вид с фото и параметрами ухода." to "The catalog has 491 species with photos and care details.",
    "Если листья желтеют, откройте «Диагностику» — там 10 симптомов." to "If leaves turn yellow, open Diagnostics — there are 10 symptoms.",
    "Пересадка проходит по шагам: горшок, грунт и запись результата." to "Repotting goes step by step: pot, soil and recording the result.",
    "Нажмите «+» на экране «Мои растения», чтобы добавить растение." to "Tap “+” on My Plants to add a plant.",
    "Тему приложения можно сменить в настройках." to "You can change the app theme in Settings.",
    "Проверяйте грунт пальцем: если верхние 2–3 см сухие, пора поливать." to
        "Check the soil with your finger: if the top 2–3 cm is dry, it's time to water.",
    "Поливайте утром — так растение успеет усвоить влагу за день." to "Water in the morning so the plant can absorb moisture during the day.",
    "Не подкармливайте растение сразу после пересадки: дайте ему 4–6 недель." to
        "Don't fertilize right after repotting: give the plant 4–6 weeks.",
    "Летом поливайте чаще, зимой — реже: большинство растений замедляет рост." to
        "Water more often in summer and less in winter: most plants slow down.",
    "Сквозняк опаснее холода: берегите нежные листья от потока воздуха." to
        "Drafts are more dangerous than cold: protect tender leaves from airflow.",
    "Опрыскивание не заменяет полив. Проверяйте именно грунт." to "Misting does not replace watering. Check the soil itself.",
    "Раз в месяц протирайте крупные листья влажной тканью." to "Wipe large leaves with a damp cloth once a month.",
    "Новое растение проведите 1–2 недели отдельно от остальных." to "Keep a new plant separate from the others for 1–2 weeks.",
    "Горшок должен иметь дренажные отверстия — без них корни загнивают." to "The pot must have drainage holes — otherwise roots rot.",
    "Если листья желтеют снизу по одному — это может быть естественное старение." to "If lower leaves turn yellow one by one, it may be natural aging.",
    "День" to "Day",
    "Неделя" to "Week",
    "Месяц" to "Month",
    "К сегодня" to "Back to today",
    "На этот день задач нет" to "No tasks for this day",
    "Выберите другой день или переключитесь на неделю и месяц." to "Pick another day or switch to week or month view.",
    "Задачи месяца" to "Month tasks",
    "В этом месяце тихо" to "Quiet month",
    "Задачи появятся здесь, когда подойдут даты полива и ухода." to
        "Tasks will appear here when watering and care dates arrive.",
    "пн" to "Mo",
    "вт" to "Tu",
    "ср" to "We",
    "чт" to "Th",
    "пт" to "Fr",
    "сб" to "Sa",
    "вс" to "Su",
    "Вишлист" to "Wishlist",
    "💚 Вишлист" to "💚 Wishlist",
    "Растения, которые хочу" to "Plants I want",
    "Хочу" to "Want",
    "Куплено" to "Bought",
    "Пока пусто" to "Nothing here yet",
    "Добавьте растение, которое давно хотели." to "Add a plant you have wanted for a while.",
    "Здесь появятся купленные" to "Bought plants will appear here",
    "Отметьте желание кнопкой «В коллекцию»." to "Mark a wish with the “Add to collection” button.",
    "В коллекции" to "In collection",
    "Вернуть в хочу" to "Move back to wanted",
    "В коллекцию" to "Add to collection",
    "Изменить" to "Edit",
    "Удалить из вишлиста?" to "Remove from wishlist?",
    "Новое желание" to "New wish",
    "Изменить желание" to "Edit wish",
    "Убрать фото" to "Remove photo",
    "Значок" to "Icon",
    "Например, Филодендрон розовый" to "e.g. Pink Philodendron",
    "Вид в каталоге (необязательно)" to "Catalog species (optional)",
    "🌿  Без вида" to "🌿  No species",
    "Почему хочу, где видела" to "Why I want it, where I saw it",
    "Где купить / цена" to "Where to buy / price",
    "Магазин, ссылка или цена" to "Shop, link or price",
    "Где купить" to "Where to buy",
    "Семья" to "Family",
    "Общие растения и уведомления" to "Shared plants and notifications",
    "Создать семью" to "Create family",
    "Семейные растения видны всем участникам. Личные растения остаются только у вас." to
        "Family plants are visible to all members. Personal plants stay private.",
    "Название семьи" to "Family name",
    "Моя семья" to "My family",
    "Участники" to "Members",
    "Владелец" to "Owner",
    "Пригласить по email" to "Invite by email",
    "Приглашение привязано к email. Пользователь увидит его здесь после входа в аккаунт." to
        "The invite is tied to the email. The user will see it here after signing in.",
    "Пригласить" to "Invite",
    "Ожидают принятия" to "Pending invites",
    "Семейные растения" to "Family plants",
    "Пока нет. При добавлении растения включите «В семейную коллекцию»." to
        "None yet. Turn on “Add to family collection” when adding a plant.",
    "Семейных растений пока нет. При добавлении выберите «В семейную коллекцию»." to
        "No family plants yet. Choose “Add to family collection” when adding one.",
    "Покинуть семью" to "Leave family",
    "Покинуть семью?" to "Leave family?",
    "Вы перестанете видеть семейные растения и получать уведомления по ним." to
        "You will no longer see family plants or receive notifications about them.",
    "Покинуть" to "Leave",
    "В семейную коллекцию" to "Add to family collection",
    "Семейное растение" to "Family plant",
    "Приглашения" to "Invitations",
    "Семья синхронизирована" to "Family synced",
    "Семья не создана" to "Family not created",
    "Вы покинули семью" to "You left the family",
)

/**
 * Handles strings that embed counts, names or dates, which cannot be table keys. Each pattern is
 * tried in order and the first match returns. matchEntire requires the whole string to match, even
 * in patterns that have no trailing "$". Captured groups are copied into the English template
 * without translation, and translateUi applies date-word replacement afterwards. Returning null
 * tells translateUi to fall back to the original text.
 */
private fun translateDynamic(text: String): String? {
    // "7 в коллекции" becomes "7 in collection". The capitalised standalone "В коллекции" is a
    // separate static key and never reaches this pattern.
    Regex("^(\\d+) в коллекции").matchEntire(text)?.let { return "${it.groupValues[1]} in collection" }
    // Two separate counts. For example, "3 моих · 2 семейных" becomes "3 mine · 2 family".
    Regex("^(\\d+) моих · (\\d+) семейных$").matchEntire(text)?.let { return "${it.groupValues[1]} mine · ${it.groupValues[2]} family" }
    // Member and family-plant counts, for example "Участники: 4 · Семейные растения: 6" becomes
    // "Members: 4 · Family plants: 6". The next pattern covers the shorter "Растения:" wording of
    // the same line.
    Regex("^Участники: (\\d+) · Семейные растения: (\\d+)$").matchEntire(text)?.let {
        return "Members: ${it.groupValues[1]} · Family plants: ${it.groupValues[2]}"
    }
    // "Участники: 4 · Растения: 6" becomes "Members: 4 · Plants: 6". This does not overlap the
    // previous pattern, because the label after " · " differs.
    Regex("^Участники: (\\d+) · Растения: (\\d+)$").matchEntire(text)?.let {
        return "Members: ${it.groupValues[1]} · Plants: ${it.groupValues[2]}"
    }
    // The parentheses are escaped, so "(а)" is matched as literal text rather than as a group.
    // Everything after the space is taken as the inviter and passed through unchanged.
    Regex("^Пригласил\\(а\\) (.+)$").matchEntire(text)?.let { return "Invited by ${it.groupValues[1]}" }
    // Wishlist counters, for example "Хочу: 5 · В коллекции: 2" becomes "Want: 5 · In collection:
    // 2".
    Regex("^Хочу: (\\d+) · В коллекции: (\\d+)$").matchEntire(text)?.let {
        return "Want: ${it.groupValues[1]} · In collection: ${it.groupValues[2]}"
    }
    // "12 растений в списке" becomes "12 plants on the list". This wording has its own entry
    // because the bare "(\d+) растений" pattern further down only accepts a string that ends right
    // after "растений".
    Regex("^(\\d+) растений в списке$").matchEntire(text)?.let { return "${it.groupValues[1]} plants on the list" }
    // Keeps the emoji prefix and the count, so "💚 Вишлист · 3" becomes "💚 Wishlist · 3".
    Regex("^💚 Вишлист · (\\d+)$").matchEntire(text)?.let { return "💚 Wishlist · ${it.groupValues[1]}" }
    // Russian guillemets around the item name are turned into English curly quotes. The name
    // itself is kept as captured.
    Regex("^«(.+)» исчезнет из списка\\.$").matchEntire(text)?.let { return "“${it.groupValues[1]}” will disappear from the list." }
    // Both numbers are required. A string with only the plant count falls through to the
    // "Растений: (\d+)" pattern below.
    Regex("^Растений: (\\d+) · Записей в журнале: (\\d+)").matchEntire(text)?.let {
        return "Plants: ${it.groupValues[1]} · Journal entries: ${it.groupValues[2]}"
    }
    // The count of species that pass the current filters, for example "Подходит видов: 23" becomes
    // "Matching species: 23".
    Regex("^Подходит видов: (\\d+)").matchEntire(text)?.let { return "Matching species: ${it.groupValues[1]}" }
    // Only a bare "N статей" matches, for example "8 статей" becomes "8 articles".
    Regex("^(\\d+) статей").matchEntire(text)?.let { return "${it.groupValues[1]} articles" }
    // The literal parentheses are escaped and the count is captured inside them. "Показать архив
    // (2)" becomes "Show archive (2)".
    Regex("^Показать архив \\((\\d+)\\)").matchEntire(text)?.let { return "Show archive (${it.groupValues[1]})" }
    // Only a bare count with this noun matches. The standalone word "записей" without a number is
    // a static key instead.
    Regex("^(\\d+) записей").matchEntire(text)?.let { return "${it.groupValues[1]} entries" }
    // Only a bare count matches. "12 растений в списке" was already handled above, and a longer
    // phrase would not match here anyway because matchEntire needs the string to end after the
    // noun.
    Regex("^(\\d+) растений").matchEntire(text)?.let { return "${it.groupValues[1]} plants" }
    // Matches only the bare "N видов". "12 видов с параметрами ухода" fails this pattern because
    // the text continues past "видов", so it reaches the next entry.
    Regex("^(\\d+) видов").matchEntire(text)?.let { return "${it.groupValues[1]} species" }
    // "491 видов с параметрами ухода" becomes "491 species with care details". The next pattern
    // covers the "рекомендациями" variant of the same phrase.
    Regex("^(\\d+) видов с параметрами ухода").matchEntire(text)?.let { return "${it.groupValues[1]} species with care details" }
    // A separate wording of the species count that ends in "рекомендациями по уходу". Its English
    // ending differs accordingly.
    Regex("^(\\d+) видов с рекомендациями по уходу").matchEntire(text)?.let { return "${it.groupValues[1]} species with care recommendations" }
    // The plant count on its own. The two-count form with journal entries was matched earlier.
    Regex("^Растений: (\\d+)").matchEntire(text)?.let { return "Plants: ${it.groupValues[1]}" }
    // The journal count on its own, for example "Записей в журнале: 40" becomes "Journal entries:
    // 40".
    Regex("^Записей в журнале: (\\d+)").matchEntire(text)?.let { return "Journal entries: ${it.groupValues[1]}" }
    // Wizard progress, for example "Шаг 2 из 5" becomes "Step 2 of 5".
    Regex("^Шаг (\\d+) из (\\d+)").matchEntire(text)?.let { return "Step ${it.groupValues[1]} of ${it.groupValues[2]}" }
    // The overdue task count. The static "Просрочено" with no number and the "Просрочено на N …"
    // form are separate entries.
    Regex("^Просрочено: (\\d+)").matchEntire(text)?.let { return "Overdue: ${it.groupValues[1]}" }
    // "Выполнено: 3" becomes "Done: 3".
    Regex("^Выполнено: (\\d+)").matchEntire(text)?.let { return "Done: ${it.groupValues[1]}" }
    // The abbreviated day unit with its escaped dot, for example "14 дн." becomes "14 d". The
    // longer "Каждые N дн. весной и летом" does not start with a digit, so it never matches here.
    Regex("^(\\d+) дн\\.").matchEntire(text)?.let { return "${it.groupValues[1]} d" }
    // The Russian noun form (день/дня/дней) is matched but not reused. English singular or plural
    // comes from the number alone. "Через 1 день" becomes "In 1 day", and "Через 21 день" becomes
    // "In 21 days", even though Russian uses the singular form there.
    Regex("^Через (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "In ${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    // Same pluralisation as above, for example "Просрочено на 3 дня" becomes "Overdue by 3 days".
    Regex("^Просрочено на (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "Overdue by ${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    // A bare duration, for example "2 дня" becomes "2 days". The "Через" and "Просрочено на" forms
    // begin with a word, not a digit, so they cannot reach this pattern.
    Regex("^(\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    // Time the plant has been at home in months, for example "Дома 4 мес." becomes "At home for 4
    // mo".
    Regex("^Дома (\\d+) мес\\.").matchEntire(text)?.let { return "At home for ${it.groupValues[1]} mo" }
    // The same in years, for example "Дома 2 г." becomes "At home for 2 yr".
    Regex("^Дома (\\d+) г\\.").matchEntire(text)?.let { return "At home for ${it.groupValues[1]} yr" }
    // A repotting or care interval in months, for example "Каждые 12 мес." becomes "Every 12 mo".
    Regex("^Каждые (\\d+) мес\\.").matchEntire(text)?.let { return "Every ${it.groupValues[1]} mo" }
    // An interval in days, pluralised from the number: "Каждые 1 день" becomes "Every 1 day", and
    // "Каждые 7 дней" becomes "Every 7 days".
    Regex("^Каждые (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "Every ${it.groupValues[1]} ${daysWord(it.groupValues[1].toInt())}"
    }
    // The abbreviated "дн." form with a season qualifier. The English template always writes
    // "days" here and does not call daysWord.
    Regex("^Каждые (\\d+) дн\\. весной и летом").matchEntire(text)?.let {
        return "Every ${it.groupValues[1]} days in spring and summer"
    }
    // Four groups. Groups 1 and 3 are the summer and winter numbers, while groups 2 and 4 only
    // accept the Russian noun forms and are discarded. "Летом каждые 7 дней, зимой — 14 дней"
    // becomes "Summer: every 7 days; winter: every 14 days".
    Regex("^Летом каждые (\\d+) (день|дня|дней), зимой — (\\d+) (день|дня|дней)").matchEntire(text)?.let {
        return "Summer: every ${it.groupValues[1]} days; winter: every ${it.groupValues[3]} days"
    }
    // "Диаметр горшка: 14 см" becomes "Pot diameter: 14 cm". The "Новый диаметр …" string starts
    // with a different word, so it falls to the next pattern.
    Regex("^Диаметр горшка: (\\d+) см").matchEntire(text)?.let { return "Pot diameter: ${it.groupValues[1]} cm" }
    // The diameter chosen during repotting, for example "Новый диаметр горшка: 16 см" becomes "New
    // pot diameter: 16 cm".
    Regex("^Новый диаметр горшка: (\\d+) см").matchEntire(text)?.let { return "New pot diameter: ${it.groupValues[1]} cm" }
    // "Следующая пересадка — примерно через 18 мес." becomes "Next repot in about 18 mo". The dash
    // and the escaped final dot must match exactly.
    Regex("^Следующая пересадка — примерно через (\\d+) мес\\.").matchEntire(text)?.let {
        return "Next repot in about ${it.groupValues[1]} mo"
    }
    // The group uses (.*), so it can be empty and takes everything after "Сервер: " as-is, for
    // example an address or a status.
    Regex("^Сервер: (.*)").matchEntire(text)?.let { return "Server: ${it.groupValues[1]}" }
    // The longer sign-in hint must be tried before the generic "signed in as" pattern, which would swallow it.
    Regex("^Вы вошли как (.*)\\. Нажмите «Скачать», чтобы загрузить данные аккаунта, или «Синхронизировать», чтобы отправить локальные\\.").matchEntire(text)?.let {
        // The guillemet-quoted button names are rewritten to "Download" and "Sync", the same
        // labels the static table gives for "Скачать" and "Синхронизировать", so the hint matches
        // the buttons on screen.
        return "Signed in as ${it.groupValues[1]}. Tap “Download” to load account data or “Sync” to upload local data."
    }
    // Everything after "Вы вошли как " is copied unchanged, so the account identifier is not
    // translated.
    Regex("^Вы вошли как (.*)").matchEntire(text)?.let { return "Signed in as ${it.groupValues[1]}" }
    // Group 1 is greedy (.*) and runs up to the last " · ревизия N". Any Russian month in the
    // timestamp it captures is translated afterwards by translateUi's date pass.
    Regex("^Последняя синхронизация: (.*) · ревизия (\\d+)").matchEntire(text)?.let {
        return "Last sync: ${it.groupValues[1]} · revision ${it.groupValues[2]}"
    }
    // Sync success with the revision number, for example "Синхронизировано · ревизия 12" becomes
    // "Synced · revision 12".
    Regex("^Синхронизировано · ревизия (\\d+)").matchEntire(text)?.let { return "Synced · revision ${it.groupValues[1]}" }
    // The connection check reports the server revision, for example "Сервер доступен · ревизия 12"
    // becomes "Server available · revision 12".
    Regex("^Сервер доступен · ревизия (\\d+)").matchEntire(text)?.let { return "Server available · revision ${it.groupValues[1]}" }
    // The account's data has been loaded, reported together with its revision number.
    Regex("^Данные пользователя загружены · ревизия (\\d+)").matchEntire(text)?.let { return "User data loaded · revision ${it.groupValues[1]}" }
    // The upload direction: "Локальные данные загружены" means local data was sent up, hence
    // "uploaded" in English.
    Regex("^Локальные данные загружены · ревизия (\\d+)").matchEntire(text)?.let { return "Local data uploaded · revision ${it.groupValues[1]}" }
    // The download direction with its revision, rendered as "Data downloaded from server ·
    // revision N".
    Regex("^Данные загружены с сервера · ревизия (\\d+)").matchEntire(text)?.let { return "Data downloaded from server · revision ${it.groupValues[1]}" }
    // Revision conflict message. Group 1 is the server revision and group 2 is the device
    // revision, for example "На сервере ревизия 9, а на устройстве — 7. Данные различаются."
    // becomes "Server revision 9, device revision 7. Data differs."
    Regex("^На сервере ревизия (\\d+), а на устройстве — (\\d+)\\. Данные различаются\\.").matchEntire(text)?.let {
        return "Server revision ${it.groupValues[1]}, device revision ${it.groupValues[2]}. Data differs."
    }
    // Journal entry prefix. The tail, often a date, is kept and date words in it are translated
    // afterwards: "Заметка · 2 апр." ends up as "Note · 2 Apr".
    Regex("^Заметка · (.*)").matchEntire(text)?.let { return "Note · ${it.groupValues[1]}" }
    // "Полив · 5 мая" becomes "Watering · 5 мая" here, and then "Watering · 5 May" after
    // translateUi's date pass.
    Regex("^Полив · (.*)").matchEntire(text)?.let { return "Watering · ${it.groupValues[1]}" }
    // Misting journal entry. The text after the separator is copied, then date-translated by the
    // caller.
    Regex("^Опрыскивание · (.*)").matchEntire(text)?.let { return "Misting · ${it.groupValues[1]}" }
    // Fertilising journal entry. The tail is handled the same way as for the other care prefixes.
    Regex("^Подкормка · (.*)").matchEntire(text)?.let { return "Fertilizing · ${it.groupValues[1]}" }
    // Repotting journal entry. The tail is handled the same way as for the other care prefixes.
    Regex("^Пересадка · (.*)").matchEntire(text)?.let { return "Repotting · ${it.groupValues[1]}" }
    // Only the prefix is translated. The diagnosis name in the group is copied unchanged.
    Regex("^Диагностика: (.*)").matchEntire(text)?.let { return "Diagnosis: ${it.groupValues[1]}" }
    // The plant name is taken from inside the guillemets and an English possessive is appended:
    // "Сохранено в журнал растения «Фикус»." becomes "Saved to Фикус's journal."
    Regex("^Сохранено в журнал растения «(.*)»\\.").matchEntire(text)?.let { return "Saved to ${it.groupValues[1]}'s journal." }
    // Deletion confirmation. The plant name between the guillemets is re-quoted with English curly
    // quotes, and the rest of the sentence is replaced with a fixed English template.
    Regex("^«(.*)» и вся история ухода будут удалены с этого устройства\\. Отменить действие нельзя\\.").matchEntire(text)?.let {
        return "“${it.groupValues[1]}” and all care history will be deleted from this device. This cannot be undone."
    }
    // The danger description after the prefix is copied unchanged.
    Regex("^Опасность: (.*)").matchEntire(text)?.let { return "Danger: ${it.groupValues[1]}" }
    // Both groups are greedy, so group 1 runs to the last " · ": "Фото: A · B · C" gives "Photo: A
    // · B · C", with group 1 "A · B" and group 2 "C".
    Regex("^Фото: (.*) · (.*)").matchEntire(text)?.let { return "Photo: ${it.groupValues[1]} · ${it.groupValues[2]}" }
    // Care reminder text. The plant name after the colon is copied as-is.
    Regex("^Пора заняться растением: (.*)").matchEntire(text)?.let { return "Time to care for: ${it.groupValues[1]}" }
    // Daily digest body. The count is captured and the rest of the sentence must match exactly,
    // including the final escaped dot.
    Regex("^Задач по уходу: (\\d+)\\. Проверьте список на сегодня\\.").matchEntire(text)?.let {
        return "Care tasks: ${it.groupValues[1]}. Check today's list."
    }
    // A status code plus a parenthesised reason, for example "Ошибка сервера: 404 (Not Found)"
    // becomes "Server error: 404 (Not Found)". The reason text is copied unchanged.
    Regex("^Ошибка сервера: (\\d+) \\((.*)\\)").matchEntire(text)?.let {
        return "Server error: ${it.groupValues[1]} (${it.groupValues[2]})"
    }
    // The code-only form, for example "Ошибка сервера: 503" becomes "Server error: 503".
    // matchEntire rejects any trailing text here, so strings with a reason never match this
    // pattern.
    Regex("^Ошибка сервера: (\\d+)").matchEntire(text)?.let { return "Server error: ${it.groupValues[1]}" }
    // The connection failure detail after the colon is passed through unchanged.
    Regex("^Не удалось подключиться: (.*)").matchEntire(text)?.let { return "Could not connect: ${it.groupValues[1]}" }
    // No pattern matched. translateUi then shows the original Russian text, after date-word
    // replacement.
    return null
}

/**
 * English plural choice by exact value. Only 1 is singular, so 0, 11 and 21 all become "days".
 */
private fun daysWord(days: Int): String = if (days == 1) "day" else "days"

/**
 * Applies every entry of dateTokens as a plain, case-sensitive substring replacement. Entries are
 * applied in the map's declaration order, because mapOf keeps insertion order. Order matters. For
 * example, "марта" is replaced with "March" by the genitive entry before the nominative "март" is
 * tried; the other order would leave "Marchа". Because replacement is by substring, a token inside
 * a longer word is also replaced. Text with no Cyrillic, such as an English result from the
 * tables, passes through unchanged.
 */
private fun replaceDateTokens(text: String): String = dateTokens.entries.fold(text) { current, (ru, en) ->
    current.replace(ru, en)
}
