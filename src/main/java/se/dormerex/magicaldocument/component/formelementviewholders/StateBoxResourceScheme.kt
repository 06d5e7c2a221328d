/*
 * Holds eight drawable resource ids, a background and a box drawable for each of the empty, done,
 * na and error states.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import androidx.annotation.DrawableRes

data class StateBoxResourceScheme(
    @DrawableRes val emptyBackground: Int,
    @DrawableRes val emptyBox: Int,
    @DrawableRes val doneBackground: Int,
    @DrawableRes val doneBox: Int,
    @DrawableRes val naBackground: Int,
    @DrawableRes val naBox: Int,
    @DrawableRes val errorBackground: Int,
    @DrawableRes val errorBox: Int,
)
