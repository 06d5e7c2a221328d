/*
 * Callback pair for form input: a value changed, or move to the next row.
 */
package se.dormerex.magicaldocument.viewhandler

interface FormInputDelegate {
    fun inputValueChanged()
    fun goNextRow()
}
