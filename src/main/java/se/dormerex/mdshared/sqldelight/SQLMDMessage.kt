/*
 * Holds one message row with every column nullable. read is a Long? rather than a Boolean, and
 * links and pdfs are plain strings. toString prints each of the ten fields on its own line.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDMessage (
        val lastupdate: Long?,
        val uid: Long?,
        val messageid: Long?,
        val messagedate: Long?,
        val title: String?,
        val pushText: String?,
        val message: String?,
        val read: Long?,
        val links: String?,
        val pdfs: String?
) {
    override fun toString(): String = """
  |SQLMDMessage [
  |  lastupdate: $lastupdate
  |  uid: $uid
  |  messageid: $messageid
  |  messagedate: $messagedate
  |  title: $title
  |  pushText: $pushText
  |  message: $message
  |  read: $read
  |  links: $links
  |  pdfs: $pdfs
  |]
  """.trimMargin()
}
