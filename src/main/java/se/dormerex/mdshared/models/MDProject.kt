/*
 * Plain data holder for a project's title, forms, expiry, submit count and task flag.
 */
package se.dormerex.mdshared.models

class MDProject {
    var projectId: Int = 0
    var title: String = ""
    var forms: List<MDForm>?= null
    var expireDate: Int?= null
    var submitCount: Int=0
    var projectTask: Boolean = false
}
