/*
 * Declares the package-value operations: delete by value_uuid, insert, three lookups and an
 * update. Each lookup has one overload that returns SQLMDPackageValue rows and one that feeds the
 * eight columns, in insert order, to a mapper whose result may not be null. All lookups return
 * SQLDelight Query objects, and Transacter lets several calls share one transaction.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDPackageValueQueries : Transacter {
    fun DeletePackageValue(value_uuid: String?)

    fun insert(
        lastupdate: Long?,
        value_uuid: String?,
        package_id: String?,
        form_id: Long?,
        element_id: Long?,
        stringvalue: String?,
        doublevalue: Double?,
        datevalue: Long?
    )

    fun selectAll(): Query<SQLMDPackageValue>

    /**
     * This selectAll takes no filter, unlike the package table's selectAll, which needs uid and
     * usergroup.
     */
    fun <T : Any> selectAll(mapper: (
        lastupdate: Long?,
        value_uuid: String?,
        package_id: String?,
        form_id: Long?,
        element_id: Long?,
        stringvalue: String?,
        doublevalue: Double?,
        datevalue: Long?
    ) -> T): Query<T>

    fun selectById(value_uuid: String?): Query<SQLMDPackageValue>

    fun <T : Any> selectById(
        value_uuid: String?,
        mapper: (
            lastupdate: Long?,
            value_uuid: String?,
            package_id: String?,
            form_id: Long?,
            element_id: Long?,
            stringvalue: String?,
            doublevalue: Double?,
            datevalue: Long?
        ) -> T
    ): Query<T>

    fun selectByPackElem(package_id: String?, element_id: Long?): Query<SQLMDPackageValue>

    fun <T : Any> selectByPackElem(
        package_id: String?,
        element_id: Long?,
        mapper: (
            lastupdate: Long?,
            value_uuid: String?,
            package_id: String?,
            form_id: Long?,
            element_id: Long?,
            stringvalue: String?,
            doublevalue: Double?,
            datevalue: Long?
        ) -> T
    ): Query<T>

    /**
     * value_uuid is the last argument here but the second in insert. form_id, element_id,
     * datevalue and lastupdate are all Long?, so a positional mix-up compiles unnoticed.
     */
    fun updatePackageValue(
        lastupdate: Long?,
        package_id: String?,
        form_id: Long?,
        element_id: Long?,
        stringvalue: String?,
        doublevalue: Double?,
        datevalue: Long?,
        value_uuid: String?
    )
}
