/*
 * Declares no queries of its own; only the transaction support from Transacter is available.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Transacter

interface SQLASSADocumentQueries : Transacter
