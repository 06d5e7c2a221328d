/*
 * Declares the package-table operations: deletion, insertion, four lookups and an update, plus a
 * lookup of form-package rows by package id. Each lookup comes in two overloads, one yielding
 * SQLMDPackage rows and one passing the nine columns to a caller's mapper. Both return a
 * SQLDelight Query, which runs only when it is executed. As a Transacter, it lets a run of these
 * calls be wrapped in one transaction.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDPackageQueries : Transacter {
    /**
     * Takes both package_uuid and uid. Every parameter here and below is nullable, so the compiler
     * accepts a null argument anywhere.
     */
    fun DeletePackage(package_uuid: String?, uid: Long?)

    fun insert(
        lastupdate: Long?,
        uid: Long?,
        package_uuid: String?,
        packageCount: Long?,
        project_id: Long?,
        submitted: Long?,
        submitdate: Long?,
        sendtoemail: String?,
        usergroup: Long?
    )

    fun selectAll(uid: Long?, usergroup: Long?): Query<SQLMDPackage>

    /**
     * The mapper receives the columns in the same order as insert's parameters, and T : Any means
     * the mapper must not return null.
     */
    fun <T : Any> selectAll(
        uid: Long?,
        usergroup: Long?,
        mapper: (
            lastupdate: Long?,
            uid: Long?,
            package_uuid: String?,
            packageCount: Long?,
            project_id: Long?,
            submitted: Long?,
            submitdate: Long?,
            sendtoemail: String?,
            usergroup: Long?
        ) -> T
    ): Query<T>

    fun selectByUUID(package_uuid: String?): Query<SQLMDPackage>

    fun <T : Any> selectByUUID(
        package_uuid: String?,
        mapper: (
            lastupdate: Long?,
            uid: Long?,
            package_uuid: String?,
            packageCount: Long?,
            project_id: Long?,
            submitted: Long?,
            submitdate: Long?,
            sendtoemail: String?,
            usergroup: Long?
        ) -> T
    ): Query<T>

    fun selectByUserId(uid: Long?): Query<SQLMDPackage>

    fun <T : Any> selectByUserId(
        uid: Long?,
        mapper: (
            lastupdate: Long?,
            uid: Long?,
            package_uuid: String?,
            packageCount: Long?,
            project_id: Long?,
            submitted: Long?,
            submitdate: Long?,
            sendtoemail: String?,
            usergroup: Long?
        ) -> T
    ): Query<T>

    fun selectByUserIdUsergroup(uid: Long?, usergroup: Long?): Query<SQLMDPackage>

    fun <T : Any> selectByUserIdUsergroup(
        uid: Long?,
        usergroup: Long?,
        mapper: (
            lastupdate: Long?,
            uid: Long?,
            package_uuid: String?,
            packageCount: Long?,
            project_id: Long?,
            submitted: Long?,
            submitdate: Long?,
            sendtoemail: String?,
            usergroup: Long?
        ) -> T
    ): Query<T>

    /**
     * Unlike the other lookups, this one yields SQLMDFormPackage rows with six columns, and it
     * takes a package_id rather than a package_uuid.
     */
    fun selectFormPackages(package_id: String?): Query<SQLMDFormPackage>

    fun <T : Any> selectFormPackages(
        package_id: String?,
        mapper: (
            lastupdate: Long?,
            package_id: String?,
            formpackage_id: String?,
            form_id: Long?,
            extraform: Long?,
            connect_to_formpackage: String?
        ) -> T
    ): Query<T>

    /**
     * Here package_uuid and uid come last, while in insert they come second and third. With this
     * many Long? parameters, a misordered positional call still compiles, so named arguments are
     * what keep them apart.
     */
    fun updatePackage(
        lastupdate: Long?,
        packageCount: Long?,
        project_id: Long?,
        submitted: Long?,
        submitdate: Long?,
        sendtoemail: String?,
        usergroup: Long?,
        package_uuid: String?,
        uid: Long?
    )
}
