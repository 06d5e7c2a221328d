/*
 * Row type pairing a player number with a full name; toString prints one field per line.
 */
package se.dormerex.mdshared.sqldelight

data class HockeyPlayer(
  val player_number: Long,
  val full_name: String
) {
  override fun toString(): String = """
  |HockeyPlayer [
  |  player_number: $player_number
  |  full_name: $full_name
  |]
  """.trimMargin()
}
