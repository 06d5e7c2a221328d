package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.HockeyPlayer
import se.dormerex.mdshared.sqldelight.PlayerQueries

internal class PlayerQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), PlayerQueries {
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  override fun <T : Any> selectAll(mapper: (player_number: Long, full_name: String) -> T): Query<T> = Query(-1422186599, selectAll, driver, "Player.sq", "selectAll", """
  |SELECT player_number, full_name
  |FROM hockeyPlayer
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  override fun selectAll(): Query<HockeyPlayer> = selectAll { player_number, full_name ->
    HockeyPlayer(
      player_number,
      full_name
    )
  }

  override fun insertFullPlayerObject(hockeyPlayer: HockeyPlayer) {
    insert(hockeyPlayer.player_number, hockeyPlayer.full_name)
  }

  override fun insert(player_number: Long, full_name: String) {
    driver.execute(-1057519883, """
        |INSERT INTO hockeyPlayer(player_number, full_name)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindLong(1, player_number)
          bindString(2, full_name)
        }
    notifyQueries(-1057519883, {database.playerQueries.selectAll})
  }
}
