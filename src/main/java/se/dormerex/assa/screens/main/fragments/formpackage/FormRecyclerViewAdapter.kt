/*
 * Builds the view holder for each row of a form package's RecyclerView, mapping each view type
 * number to a layout and a factory that takes that layout's view ids. Positions inside the form
 * defer to the base adapter's view type, and one extra row after the last element gets a private
 * end-of-protocol type. Several branches cast the hosting fragment to a delegate interface, so the
 * fragment must implement every interface needed by the element types the form holds. Each row
 * view is inflated by the extension at the end of the file, without being attached to its parent.
 */
package se.dormerex.assa.screens.main.fragments.formpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import se.dormerex.assa.component.formelementviewholders.GPSElementViewHolder
import se.dormerex.assa.component.formelementviewholders.TimeElementViewHolder
import se.dormerex.assa.components.viewholder.ASSAProductElementViewHolder
import se.dormerex.assa.components.viewholder.EndProtocolDelegate
import se.dormerex.assa.components.viewholder.EndProtocolElementViewHolder
import se.dormerex.magicaldocument.R
import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.CheckBoxElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.DateInputElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.DisplayImageDelegate
import se.dormerex.magicaldocument.component.formelementviewholders.DisplayImageElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.HeaderTextElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.ImagePickerDelegate
import se.dormerex.magicaldocument.component.formelementviewholders.ListElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.PhotoElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.SignatureElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.SignaturePopUp
import se.dormerex.magicaldocument.component.formelementviewholders.SmallTextElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.StateBoxElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.StateBoxResourceScheme
import se.dormerex.magicaldocument.component.formelementviewholders.SubFormElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.TextAreaElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.TextFieldCurrencyElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.TextFieldNumberElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.TextFieldTextElementViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.UserGroupViewHolder
import se.dormerex.magicaldocument.component.formelementviewholders.recycleradapter.BaseFormElementRecyclerAdapter
import se.dormerex.magicaldocument.viewhandler.FormInputDelegate
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage

/**
 * The package, form package, editable flag and input delegate all go to the base adapter; the
 * fragment is kept here for the delegate casts and for the GPS row's activity.
 */
class FormRecyclerViewAdapter(currpack: MDPackage, pack: MDFormPackage,editable:Boolean,delegate:FormInputDelegate,val fragment : Fragment) : BaseFormElementRecyclerAdapter(currpack, pack,editable,delegate) {
    /**
     * RecyclerView calls this with the value getItemViewType returned for a position, and the
     * first matching branch builds the holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : BaseElementTableViewHolder{


        return when (viewType) {
            // This is the extra last row; a fragment that does not implement EndProtocolDelegate
            // makes the cast throw ClassCastException.
            END_ID -> {
                val view = parent.inflate(R.layout.end_protocol_list_element)
                EndProtocolElementViewHolder.create(view, fragment as EndProtocolDelegate)

            }
            // Rows of view type 123 get a placeholder holder whose required view is null.
            HIDDEN_ID -> HiddenViewHolder.create(
                parent.inflate(
                    R.layout.hidden_element
                )
            )
            // Element types are converted with toInt so they can match the Int view type; the
            // header passes 0 where most other holders pass a required-marker id.
            MDFormElement.FormElementType.HEADERTEXT.elemtype.toInt() -> HeaderTextElementViewHolder.create(
                parent.inflate(R.layout.header_text_list_element),
                0,
                R.id.headertext_title,
            )
            MDFormElement.FormElementType.SMALLTEXT.elemtype.toInt() -> SmallTextElementViewHolder.create(
                parent.inflate(R.layout.small_text_list_element),
                R.id.smalltext_text
            )
            MDFormElement.FormElementType.TEXTFIELDTEXT.elemtype.toInt() -> TextFieldTextElementViewHolder.create(
                parent.inflate(R.layout.text_field_text_list_element),
                R.id.textfieldtext_required,
                R.id.textfieldtext_title,
                R.id.textfieldtext_edit
            )
            MDFormElement.FormElementType.TEXTFIELDNUMBER.elemtype.toInt() -> TextFieldNumberElementViewHolder.create(
                parent.inflate(R.layout.text_field_number_list_element),
                R.id.text_field_number_required,
                R.id.text_field_number_description,
                R.id.text_field_number_number,
                R.id.text_field_number_label
            )
            MDFormElement.FormElementType.TEXTFIELDCURRENCY.elemtype.toInt() -> TextFieldCurrencyElementViewHolder.create(
                parent.inflate(R.layout.text_field_currency_list_element),
                R.id.text_field_currency_required,
                R.id.text_field_currency_description,
                R.id.text_field_currency_number,
                R.id.text_field_currency_label
            )
            MDFormElement.FormElementType.TEXTAREA.elemtype.toInt() -> TextAreaElementViewHolder.create(
                parent.inflate(R.layout.text_area_list_element),
                R.id.textarea_required,
                R.id.textarea_title,
                R.id.textarea_edit
            )
            MDFormElement.FormElementType.LIST.elemtype.toInt() -> ListElementViewHolder.create(
                parent.inflate(R.layout.list_list_element),
                R.id.list_required,
                R.id.list_description,
                R.id.list_list
            )
            MDFormElement.FormElementType.DATE.elemtype.toInt() -> DateInputElementViewHolder.create(
                parent.inflate(R.layout.date_list_element),
                R.id.date_required,
                R.id.date_title,
                R.id.date_edit
            )
            // The photo row needs the fragment as an ImagePickerDelegate; otherwise the cast
            // throws ClassCastException.
            MDFormElement.FormElementType.IMAGE.elemtype.toInt() -> {
                val view = parent.inflate(R.layout.image_list_element)
                PhotoElementViewHolder.create(view,
                    R.id.image_required,
                    R.id.image_title,
                    R.id.image_placeholder,
                    R.id.image_image,

                    fragment as ImagePickerDelegate)
            }
            MDFormElement.FormElementType.CHECKBOX.elemtype.toInt() -> CheckBoxElementViewHolder.create(
                parent.inflate(R.layout.checkbox_list_element),
                R.id.checkbox_required,
                R.id.checkbox_box,
                R.id.checkbox_title,
                R.drawable.checkbox_unfilled,
                R.drawable.checkbox_true,
                R.drawable.checkbox_false
            )
            // Unlike the other rows, the subform holder is built straight from its view, with no
            // view ids.
            MDFormElement.FormElementType.SUBFORM.elemtype.toInt() -> {
                SubFormElementViewHolder(parent.inflate(R.layout.subform_list_element))
            }
            // The fragment must implement DisplayImageDelegate, or the cast fails when the first
            // such row is created.
            MDFormElement.FormElementType.DISPLAYIMAGE.elemtype.toInt() -> {
                val view = parent.inflate(R.layout.display_image_list_element)
                DisplayImageElementViewHolder.create(view,
                    R.id.display_image_description,
                    R.id.display_image_header,
                    R.id.display_image_image,
                    fragment as DisplayImageDelegate)
            }
            // Signature rows need the fragment to implement SignaturePopUp, or the cast throws
            // ClassCastException.
            MDFormElement.FormElementType.SIGNATURE.elemtype.toInt() -> {
                val view = parent.inflate(R.layout.signature_list_element)
                SignatureElementViewHolder.create(view,
                    R.id.signature_required,
                    R.id.signature_text,
                    R.id.signature_image,
                    fragment as SignaturePopUp)
            }
            // The resource scheme pairs a background and a box drawable for each of four states:
            // unfilled, true, false and error.
            MDFormElement.FormElementType.STATEBOX.elemtype.toInt() -> {
                StateBoxElementViewHolder.create(parent.inflate(R.layout.statebox_list_element),
                    R.id.statebox_required,
                    R.id.statebox_text,
                    R.id.statebox_background,
                    R.id.statebox_box,
                    R.id.statebox_remark,
                    StateBoxResourceScheme(R.drawable.statebox_background_unfilled,R.drawable.checkbox_unfilled,
                        R.drawable.statebox_background_true,R.drawable.checkbox_true,
                        R.drawable.statebox_background_false,R.drawable.checkbox_false,
                        R.drawable.statebox_background_error,R.drawable.checkbox_error))
            }
            // Product rows reuse the list layout and its ids, so that layout must contain all
            // three ids.
            MDFormElement.FormElementType.ASSAPRODUCT.elemtype.toInt() -> {
                ASSAProductElementViewHolder.create(
                    parent.inflate(R.layout.list_list_element),
                    R.id.list_required,
                    R.id.list_description,
                    R.id.list_list,
                    true
                )
            }
            MDFormElement.FormElementType.USERGROUP.elemtype.toInt() -> {
                // The stored id is a string; a non-numeric value throws NumberFormatException. The
                // spinner starts on its position in the list, or on the first group.
                val subgroup = loadValue("subgroupid")?.toInt()
                // Starts from groups that have a parent group; the user and its group list are
                // force-unwrapped, so a missing one throws NullPointerException.
                var list = MDAPI().getCurrentUser()!!.usergroups!!.filter { it.parentgroup != null }
                if(subgroup != null){
                    // With a stored subgroup id, the stored group is also kept even when it has no
                    // parent.
                    list = MDAPI().getCurrentUser()!!.usergroups!!.filter { it.parentgroup != null || it.groupid == subgroup.toLong() }
                }
                // Filtering again removes parentless groups, so a stored group with no parent does
                // not stay; for example, stored id 5 whose group has no parent is dropped, and the
                // start index falls back to 0.
                list = list.filter { it.parentgroup != null }
                UserGroupViewHolder.create(
                    parent.inflate(R.layout.list_list_element),
                    R.id.list_required,
                    R.id.list_description,
                    R.id.list_list,
                    list,
                    list.indexOfFirst { it.groupid == subgroup?.toLong() }.coerceAtLeast(0)
                )
            }
            // Form value rows inflate their own layout but use the text field holder and text
            // field ids, so that layout must contain those ids.
            MDFormElement.FormElementType.FORMVALUE.elemtype.toInt() -> TextFieldTextElementViewHolder.create(
                parent.inflate(R.layout.formvalue_list_element),
                R.id.textfieldtext_required,
                R.id.textfieldtext_title,
                R.id.textfieldtext_edit
            )
            MDFormElement.FormElementType.TIME.elemtype.toInt() -> TimeElementViewHolder.create(
                parent.inflate(R.layout.time_list_element),
                R.id.timefield_required,
                R.id.timefield_title,
                R.id.timefield_picker
            )
            // fragment.activity is null when the fragment is not attached, and that null is what
            // the holder then receives.
            MDFormElement.FormElementType.GPS.elemtype.toInt() -> GPSElementViewHolder.create(
                parent.inflate(R.layout.gps_list_element),
                R.id.gpsfield_required,
                R.id.gpsfield_title,
                R.id.gpstextfield1,
                R.id.gpstextfield2,
                R.id.get_gps_button,
                fragment.activity
            )
            else -> {
                // A view type with no branch, such as an element type added to the model but not
                // handled here, stops the list with this exception.
                throw NoSuchElementException("ViewHolderElement with id = $viewType not Implemented")
            }
        }
    }

    /**
     * Position equal to the element count is the extra last row; for example, with 3 elements,
     * positions 0 to 2 go to the base adapter and position 3 gets END_ID.
     */
    override fun getItemViewType(position : Int) : Int {
        // When the form or its element list is null, -1 matches no position, so no row gets
        // END_ID.
        val size = pack.form?.formElements?.size ?: -1
        if(size == position) return FormRecyclerViewAdapter.END_ID
        return super.getItemViewType(position)
    }

    // One extra row at the end for the end-of-protocol element
    override fun getItemCount(): Int {
        // This extra index is the one getItemViewType maps to END_ID, so the two methods must be
        // changed together.
        return super.getItemCount() + 1
    }


    /**
     * Both ids must stay different from every elemtype value matched in onCreateViewHolder,
     * because the first matching branch wins.
     */
    companion object {
        private const val END_ID = -10
        private const val HIDDEN_ID = 123
    }

}

/**
 * Passing the parent with attachToRoot false gives the view the parent's layout params, while
 * RecyclerView attaches the view itself.
 */
fun ViewGroup.inflate(id: Int): View {
    return LayoutInflater.from(context).inflate(id, this, false)
}
