/*
 * Adds no members to Transacter, so message work gets only transaction support here.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Transacter

interface SQLMDMessageQueries : Transacter
