/*
 * Declares no queries and only inherits transaction support from Transacter.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Transacter

interface SQLMDProjectQueries : Transacter
