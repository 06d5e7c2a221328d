/*
 * Reads and writes HockeyPlayer rows; the mapper overload of selectAll lets callers build any
 * non-null type from each row's two columns.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface PlayerQueries : Transacter {
  fun <T : Any> selectAll(mapper: (player_number: Long, full_name: String) -> T): Query<T>

  fun selectAll(): Query<HockeyPlayer>

  fun insertFullPlayerObject(hockeyPlayer: HockeyPlayer)

  fun insert(player_number: Long, full_name: String)
}
