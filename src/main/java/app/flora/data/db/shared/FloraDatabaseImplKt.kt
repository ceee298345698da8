@file:JvmName("FloraDatabaseImplKt")

package app.flora.data.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.flora.data.db.FloraDatabase
import kotlin.reflect.KClass

/**
 * Lets the public FloraDatabase companion reach the internal implementation without exposing its
 * type.
 */
internal val KClass<FloraDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = FloraDatabaseImpl.Schema

internal fun KClass<FloraDatabase>.newInstance(driver: SqlDriver): FloraDatabase =
    FloraDatabaseImpl(driver)
