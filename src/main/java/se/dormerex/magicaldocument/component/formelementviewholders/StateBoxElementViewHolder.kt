/*
 * Shows a tappable box that cycles through four states: empty, done, not applicable and error. The
 * state is stored as the element's double value, 1.0 to 4.0. bind maps the stored number to a
 * state. The state setter applies the box image and row background from the StateBoxResourceScheme
 * and shows the input field only in the error state. Each tap advances to the next state in
 * declaration order, wrapping at the end, and saves the matching number.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class StateBoxElementViewHolder(itemView: View): BaseTextInputElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var text: TextView? = null
    private var background: View? = null
    private var box: ImageView? = null
    private var scheme: StateBoxResourceScheme? = null

    override var input: EditText? = null
    /**
     * With no scheme set, only the field changes and the views keep their previous look. The
     * initial EMPTY does not run the setter, so the views update on the first assignment in bind.
     */
    private var state: StateBoxState = StateBoxState.EMPTY
        set(value) {
            val scheme = scheme
            if (scheme != null) {
                val boxBackground: Int
                val actualBackground: Int
                val visibility: Int
                when (value) {
                    StateBoxState.EMPTY -> {
                        boxBackground = scheme.emptyBox
                        actualBackground = scheme.emptyBackground
                        visibility = View.GONE
                    }
                    StateBoxState.DONE -> {
                        boxBackground = scheme.doneBox
                        actualBackground = scheme.doneBackground
                        visibility = View.GONE
                    }
                    StateBoxState.NA -> {
                        boxBackground = scheme.naBox
                        actualBackground = scheme.naBackground
                        visibility = View.GONE
                    }
                    StateBoxState.ERROR -> {
                        boxBackground = scheme.errorBox
                        actualBackground = scheme.errorBackground
                        visibility = View.VISIBLE
                    }
                }
                // The input is visible only in ERROR; the other three states hide it.
                input?.visibility = visibility
                box?.setImageResource(boxBackground)
                background?.setBackgroundResource(actualBackground)

            }
            field = value
        }
    /**
     * Declaration order sets the tap sequence through ordinal. The stored numbers are mapped
     * explicitly, so reordering changes the cycle but not the saved values.
     */
    private enum class StateBoxState {
        EMPTY, DONE, NA, ERROR;
    }

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)
        // The state is stored as a double value from 1.0 to 4.0
        state = when (getElementDoubleValue()) {
            1.0 -> StateBoxState.EMPTY
            2.0 -> StateBoxState.DONE
            3.0 -> StateBoxState.NA
            4.0 -> StateBoxState.ERROR
            else -> StateBoxState.EMPTY
        }
        text?.text = this.formElement?.elementName
        if (editable) {
            // Taps land on the background view, not the box image.
            background?.setOnClickListener(this::didTapView)
        }
    }

    /**
     * The next state is (ordinal + 1) modulo 4. For example ERROR (ordinal 3) gives (3 + 1) % 4 =
     * 0, which is EMPTY and is saved as 1.0.
     */
    private fun didTapView(view: View) {
        val states = StateBoxState.values()
        state = states[(state.ordinal +1) % states.size]
        saveDoubleValue(
        when (state) {
            StateBoxState.EMPTY -> 1.0
            StateBoxState.DONE -> 2.0
            StateBoxState.NA -> 3.0
            StateBoxState.ERROR -> 4.0
        })
    }

    companion object {
        /**
         * errorInput is the id of the EditText that the base text-input holder uses as input and
         * that is shown only in the error state.
         */
        fun create(
            view: View, @IdRes idRequired: Int, @IdRes idText: Int, @IdRes idBackground: Int,
            @IdRes idBox: Int, @IdRes errorInput: Int, stateBoxResourceScheme: StateBoxResourceScheme
        ): StateBoxElementViewHolder {
            val holder = StateBoxElementViewHolder(view)
            holder.requiredView = view.findViewById(idRequired)
            holder.text = view.findViewById(idText)
            holder.background = view.findViewById(idBackground)
            holder.box = view.findViewById(idBox)
            holder.input = view.findViewById(errorInput)
            holder.scheme = stateBoxResourceScheme
            return holder
        }
    }

}
