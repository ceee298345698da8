package app.flora.data.db

/**
 * A row of the single-row `app_state` table.
 */
public data class App_state(
  public val id: Long,
  public val payload: String,
  public val updated_at: Long,
  public val backup_at: Long,
)
