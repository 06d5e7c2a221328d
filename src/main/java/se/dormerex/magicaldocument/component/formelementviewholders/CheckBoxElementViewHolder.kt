/*
 * Shows a form element as a three-state box (empty, done, N/A), keeping the box image and the
 * element's stored double value in step. `bind` fills the description and turns the stored value
 * into a state. When the row is editable, each tap moves the state one step and saves the matching
 * value through the base class. Views and drawable ids come from `create`, which must run before
 * `bind` so that state changes have an image to show.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class CheckBoxElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var box: ImageView? = null
    private var description: TextView? = null
    private var emptyDrawable: Int = 0
    private var doneDrawable: Int = 0
    private var naDrawable: Int = 0

    private enum class BoxState {
        EMPTY,
        DONE,
        NA
    }

    /**
     * The setter swaps the image on every assignment, including the one in `bind`, so image and
     * state never disagree once `box` is set.
     */
    private var boxState: BoxState = BoxState.EMPTY
        set(value) {
            field = value
            box?.setImageResource(when(value) {
                BoxState.EMPTY -> {
                    emptyDrawable
                }
                BoxState.DONE -> {
                    doneDrawable
                }
                BoxState.NA -> {
                    naDrawable
                }
            })
        }

    override fun bind(currpack: MDPackage, pack: MDFormPackage, position: Int, editable: Boolean, delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit) {
        super.bind(currpack, pack, position, editable, delegate)

        description?.text = formElement?.elementName

        if (editable) {
            itemView.setOnClickListener { view -> didTapView(view) }
        }

        // Stored values map 1.0 to EMPTY, 2.0 to DONE and 3.0 to NA; any other value, or none,
        // falls to EMPTY.
        boxState = when(getElementDoubleValue()) {
            1.0 -> {BoxState.EMPTY}
            2.0 -> {BoxState.DONE}
            3.0 -> {BoxState.NA}
            else -> {BoxState.EMPTY}
        }
    }

    /**
     * Only an explicit `false` for the optional flag takes the two-state path; a null flag or a
     * null element uses the three-state cycle with N/A.
     */
    private fun didTapView(view: View) {
        // Elements that are not optional never cycle through N/A
        if (formElement?.elementOptionalValue == false) {
            when (boxState) {
                BoxState.EMPTY -> {
                    boxState = BoxState.DONE
                }
                BoxState.DONE -> {
                    boxState = BoxState.EMPTY
                }
                BoxState.NA -> {
                    boxState = BoxState.EMPTY
                }

            }
        } else {
            when (boxState) {
                BoxState.EMPTY -> {
                    boxState = BoxState.DONE
                }
                BoxState.DONE -> {
                    boxState = BoxState.NA
                }
                BoxState.NA -> {
                    boxState = BoxState.EMPTY
                }

            }
        }

        // The value is saved after the state has changed. For example, an optional element in DONE
        // moves to NA on a tap and saves 3.0.
        saveDoubleValue(when(boxState) {
            BoxState.EMPTY -> {1.0}
            BoxState.DONE -> {2.0}
            BoxState.NA -> {3.0}
        })
    }

    companion object {
        /**
         * All arguments are resource ids: view ids looked up inside `view`, and drawable ids
         * stored as they are.
         */
        fun create(view: View, required: Int, box: Int, text: Int, empty: Int, done: Int, na: Int): CheckBoxElementViewHolder {
            val viewHolder = CheckBoxElementViewHolder(view)
            viewHolder.requiredView = view.findViewById(required)
            viewHolder.box = view.findViewById(box)
            viewHolder.description = view.findViewById(text)
            viewHolder.emptyDrawable = empty
            viewHolder.doneDrawable = done
            viewHolder.naDrawable = na
            return viewHolder
        }
    }
}
