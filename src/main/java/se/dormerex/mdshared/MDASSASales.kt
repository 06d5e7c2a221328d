/*
 * Works out which sales recommendation form fits the values entered in a form package, and writes
 * the outcome back as package values. getRecommendation reads the SALES-TH, SALES-ADDSPACE and
 * SALES-DLH inputs. It tests their difference against a threshold for each recommendation name on
 * the forms that get_salesrecforms loads, using get_needed_dist_to_ceil both as a gate and as a
 * stored result, and on the first fit saves marker, SALES-PL, SALES-PR and result values before
 * returning that form. selectRecommendation wraps getRecommendation and turns the SALES-CHECK and
 * SALES-REMARK values into a three-way answer, while markRecomendation records the user's answer
 * on SALES-SELECTED elements and can open a new form package filled by tag. Elements are linked
 * through the RECNAME property and through element_show, and list choices are stored as item ids
 * that are resolved to names via the list item table.
 */
package se.dormerex.mdshared

import se.dormerex.mdshared.models.MDForm
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue
import se.dormerex.mdshared.sqldelight.SQLMDForm
import se.dormerex.mdshared.sqldelight.SQLMDListItem

/**
 * Has no fields, so every call works only on the package passed in and on the database returned by
 * getdb.
 */
class MDASSASales {

    /**
     * Returns the first recommendation form whose name passes get_needed_dist_to_ceil, is not
     * declined, and meets its height threshold, or null if none fits or an input is missing. On a
     * fit it also saves several package values before returning, so each call writes to the
     * database.
     */
    fun getRecommendation(salesdata: MDFormPackage): MDForm? {
        salesdata.clear_cache()

        // Collects recommendation names the user has already declined. markRecomendation writes
        // 3.0 on a SALES-SELECTED value for a no answer; this loop follows that element's
        // element_show id to the shown element and takes its RECNAME property, so a declined form
        // is passed over further down.
        val skips = ArrayList<String>()
        makeLog("SKIPDEBUG X1")
        for (packageval in salesdata.get_packagevalues()) {
            makeLog("SKIPDEBUG X2")
            when (packageval.element!!.elementTagname) {
                "SALES-SELECTED" -> {
                    makeLog("SKIPDEBUG A SALES-SELECTED ")
                    if (packageval.doublevalue == 3.0) {
                        makeLog("SKIPDEBUG B")
                        // element_show holds the id of the element that this SALES-SELECTED
                        // element belongs to; it is matched against elementid of the package
                        // form's elements.
                        val elm_id = packageval.element!!.element_show
                        if (elm_id != null) {
                            makeLog("SKIPDEBUG C")
                            for (elm in salesdata.form!!.formElements!!) {
                                makeLog("SKIPDEBUG D")
                                if (elm.elementid != null && elm.elementid == elm_id) {
                                    makeLog("SKIPDEBUG E " + elm.elementName!!)
                                    val props = elm.getProperties()
                                    if (props != null) {
                                        makeLog("SKIPDEBUG F")
                                        for (prop in props) {
                                            makeLog("SKIPDEBUG G")
                                            if (prop.key == "RECNAME") {
                                                makeLog("SKIPDEBUG H")
                                                skips.add(prop.value)
                                                makeLog("SKIP " + prop.key)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // These stay null unless some value parses as an integer. When several values carry the
        // same tag, the last one that parses wins, since each match overwrites; text that fails to
        // parse leaves the earlier value in place.
        var TH: Int? = null
        var ADDSPACE: Int? = null
        var DLH: Int? = null

        for (packageval in salesdata.get_packagevalues()) {
            if (packageval.element!!.elementTagname != null) {
                makeLog("ELEMENT " + packageval.element + " TAG " + packageval.element!!.elementTagname)
            }

            if (packageval.element!!.elementTagname == "SALES-TH") {
                if (packageval.stringvalue != null) {

                    // "4 500" with either kind of space parses as 4500.
                    packageval.stringvalue!!.withoutSpaces()
                        .toIntOrNull()?.let {
                            TH = it
                        }
                }
            }
            if (packageval.element!!.elementTagname == "SALES-ADDSPACE") {
                if (packageval.stringvalue != null) {
                    packageval.stringvalue!!.withoutSpaces().toIntOrNull()?.let {
                        ADDSPACE = it
                    }
                }
            }
            if (packageval.element!!.elementTagname == "SALES-DLH") {
                if (packageval.stringvalue != null) {
                    packageval.stringvalue!!.withoutSpaces().toIntOrNull()?.let {
                        DLH = it
                    }
                }
            }
        }

        var location = ""

        // Only the first location value counts
        val packageloc = salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-LOCATION" }.firstOrNull()
        // The location value stores a list item id in doublevalue, so it is turned into a Long for
        // the lookup. With no value or no item, location stays empty and every location test below
        // takes its non-center branch.
        if (packageloc != null && packageloc.doublevalue != null) {

            val location_item: SQLMDListItem? =
                getdb().sQLMDListItemQueries.selectById(packageloc.doublevalue!!.toLong())
                .executeAsOneOrNull()

            if (location_item != null) {
                location = location_item.itemName!!
            }
        }

        // Any of the three missing ends the search before a single form is loaded.
        if (TH == null) {
            makeLog("SALES_TH is null")
            return null
        }
        if (ADDSPACE == null) {
            makeLog("SALES_ADDSPACE is null")
            return null
        }
        if (DLH == null) {
            makeLog("SALES_DLH is null")
            return null
        }


        val th_minus_addspace: Int = TH - ADDSPACE


        // Forms are tried in the order the query returns them, and the first one that fits is
        // returned, so that order decides the winner when several forms would fit.
        for (rForm in get_salesrecforms()) {
            makeLog("CHECK REC FORM " + rForm.formName!!)

            // If a form has several SALES-REC-NAME elements, the last one with a name decides REC.
            var REC: String? = null

            for (rFormelm in rForm.formElements!!) {
                when (rFormelm.elementTagname) {
                    "SALES-REC-NAME" -> {
                        if (rFormelm.elementName != null) {
                            REC = rFormelm.elementName!!
                        }
                    }
                }
            }

            if (REC == null) {
                makeLog("SALESREC_NAME is null")
                continue
            }

            // get_needed_dist_to_ceil gives null for names outside its six, so forms with any
            // other name are skipped here; for the others the value is only logged at this point.
            val MAXDISTCEIL = get_needed_dist_to_ceil(REC, salesdata)
            if (MAXDISTCEIL == null) {
                makeLog("SALESREC_MAXDISTCEIL is null")
                continue
            }

            makeLog("CHECK IF SKIP " + REC)
            if (skips.contains(REC) == false) {
                makeLog("CHECK REC " + REC)
                makeLog("th_minus_addspace " + th_minus_addspace)
                makeLog("SALESREC_MAXDISTCEIL " + MAXDISTCEIL)

                // RECEXTRA is read from the same SALES-REC-NAME elements as REC and picks which
                // threshold block below applies.
                var RECEXTRA = ""
                for (rFormelm in rForm.formElements!!) {
                    when (rFormelm.elementTagname) {
                        "SALES-REC-NAME" -> {
                            RECEXTRA = rFormelm.elementName!!
                        }
                    }
                }

                makeLog("RECCHECK " + RECEXTRA)

                var RECRITA: String? = null

                // VL needs two door heights plus 365. With DLH 2000 the bar is 4365, so TH 5000
                // and ADDSPACE 500 give 4500 and fit.
                if (RECEXTRA == "VL" && (TH - ADDSPACE) >= (DLH * 2 + 365)) {
                    RECRITA = RECEXTRA
                }

                if (RECEXTRA == "HL") {
                    makeLog("RECCHECK HL NOW")
                        // Base threshold: DLH+575 at a center location, else DLH+510 when DLH is
                        // over 4500, else DLH+635; HL then adds 150. With DLH 3000 away from
                        // center: 3635+150 = 3785, so TH 4000 and ADDSPACE 100 (3900) fit.
                        var NEW_HLFOUNDMATCH_PROFILE = if (location.lowercase() == "center") (DLH + 575) else if (DLH > 4500) (DLH + 510) else (DLH + 485 + 150)
                        var NEW_HLFOUNDMATCH_PROFILE2 = (NEW_HLFOUNDMATCH_PROFILE + 150)

                        if ((TH - ADDSPACE) >= NEW_HLFOUNDMATCH_PROFILE2) {
                            makeLog("RECCHECK HL2 " + NEW_HLFOUNDMATCH_PROFILE2)
                            makeLog("SALES_TH!! " + TH)
                            makeLog("SALES_ADDSPACE!! " + ADDSPACE)
                            makeLog("SALES_DLH!! " + DLH)
                            makeLog((TH - ADDSPACE).toString() + " >= " + NEW_HLFOUNDMATCH_PROFILE2)
                            RECRITA = RECEXTRA

                        }
                }


                if (RECEXTRA == "SL") {

                    // Same base as HL except the last branch adds 485, and there is no extra 150.
                    // With DLH 3000 away from center the bar is 3485.
                    var NEW_SLFOUNDMATCH_PROFILE = if (location.lowercase() == "center") (DLH + 575) else if (DLH > 4500) (DLH + 510) else (DLH + 485)

                    if ((TH - ADDSPACE) >= NEW_SLFOUNDMATCH_PROFILE) {
                        RECRITA = RECEXTRA

                    }
                }

                if (RECEXTRA == "SLL") {

                    // With DLH 3000 the bar is 3475 at a center location and 3400 elsewhere.
                    var NEW_SLLFOUNDMATCH_PROFILE = if (location.lowercase() == "center") (DLH + 475) else (DLH + 400)

                    if ((TH - ADDSPACE) >= NEW_SLLFOUNDMATCH_PROFILE) {
                        RECRITA = RECEXTRA


                    }
                }



                if (RECEXTRA == "LL") {


                    // LL ignores location: with DLH 3000 the bar is 3300.
                    var NEW_LLFOUNDMATCH_PROFILE = (DLH + 250 + 50)

                    if ((TH - ADDSPACE) >= NEW_LLFOUNDMATCH_PROFILE) {
                        RECRITA = RECEXTRA

                    }
                }

                // Only VL, HL, SL, SLL and LL can set RECRITA; a form with any other name that
                // passed the gate falls through to the next form.
                if (RECRITA != null) {

                    makeLog("RECFOUND " + RECRITA)
                    // Saves 1.0 on the package form's element whose RECNAME equals REC and on each
                    // SALES-RESULT element.
                    for (selForm in salesdata.form!!.formElements!!) {
                        var props = selForm.getProperties()
                        if (props != null) {
                            var fname = props["RECNAME"]

                            if (fname != null) {
                                if (fname == REC) {
                                    var psval = MDPackageValue()
                                    psval.element = selForm
                                    psval.package_uuid = salesdata.formpackage_id
                                    psval.doublevalue = 1.0
                                    psval.packval_save()
                                }
                            }
                        }

                        if (selForm.elementTagname == "SALES-RESULT") {
                            var psval = MDPackageValue()
                            psval.element = selForm
                            psval.package_uuid = salesdata.formpackage_id
                            psval.doublevalue = 1.0
                            psval.packval_save()
                        }

                    }

                    // These values are read again from the first match, with spaces removed, and
                    // parsed with toInt, which throws on blanks or other non-digits. A missing
                    // element or a null string gives 0.
                    val SSL =
                        salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-SSL" }.let {
                            if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
                        }

                    val SSR =
                        salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-SSR" }.let {
                            if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
                        }

                    var DLW =
                        salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-DLW" }.let {
                            if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
                        }

                    val DLH =
                        salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-DLH" }.let {
                            if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
                        }

                    val ADDSPACE =
                        salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-ADDSPACE" }.let {
                            if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
                        }

                    var CONTROLLER = ""

                    // Only the first controller value counts
                    val packageval = salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-CONTROLLER" }.firstOrNull()
                    // The controller is resolved from a list item id in the same way as the
                    // location; it stays empty when there is no value or no item.
                    if (packageval != null && packageval.doublevalue != null) {
                        val controller_item: SQLMDListItem? =
                            getdb().sQLMDListItemQueries.selectById(packageval.doublevalue!!.toLong())
                                .executeAsOneOrNull()

                        if (controller_item != null) {
                            CONTROLLER = controller_item.itemName!!
                        }
                    }

                    makeLog("SALESPL Y5")
                    var MAXSSL = 0
                    // MAXSSL comes from the recommendation form's SALES-CONTROLLER element, whose
                    // property key is built from the controller name, for example "SALES-" plus
                    // "Operator". The key match is case-sensitive, and toInt throws on property
                    // text that is not an integer.
                    val elmform = rForm.formElements!!.filter { it.elementTagname == "SALES-CONTROLLER" }.firstOrNull()
                    if (elmform != null) {
                        makeLog("SALESPL Y6")

                        val props = elmform.getProperties()
                        if (props != null) {
                            makeLog("SALESPL Y7")

                            if (props.containsKey("SALES-" + CONTROLLER)) {
                                MAXSSL = props.getValue("SALES-" + CONTROLLER).toInt()
                                makeLog("SALESPL Y8 " + MAXSSL)

                            }
                        }
                    }
                    var RECSKA_VA_PL = false
                    var RECSKA_VA_PR = false

                    makeLog("SALESPL W " + MAXSSL + " " + SSL)


                    // PL turns true when SSL reaches MAXSSL, and PR when SSR reaches it. With
                    // MAXSSL 300, SSL 350 and SSR 200, PL is true and PR is false, so 2.0 and 3.0
                    // are saved; with MAXSSL 0 both stay false and both get 3.0.
                    if (MAXSSL > 0) {
                        RECSKA_VA_PR = true

                        if (SSL >= MAXSSL) {
                            RECSKA_VA_PL = true
                        }

                        if (SSR < MAXSSL) {
                            RECSKA_VA_PR = false

                        }
                    }

                    makeLog("SALESPL ")
                    // Only the first SALES-PL element of the package form gets the value; nothing
                    // is saved when the form has none.
                    val ELM_PL =
                        salesdata.form!!.formElements!!.filter { it.elementTagname == "SALES-PL" }.let {
                            if (it.isNotEmpty()) it.first() else null
                        }

                    makeLog("SALESPL A")
                    if (ELM_PL != null) {


                        makeLog("SALESPL B " + ELM_PL.elementName!! + " " + ELM_PL.elementid!!)

                        var newPval = MDPackageValue()
                        newPval.element = ELM_PL
                        newPval.package_uuid = salesdata.formpackage_id
                        if (RECSKA_VA_PL) {
                            makeLog("SALESPL C")
                            newPval.doublevalue = 2.0
                        } else {
                            makeLog("SALESPL D")
                            newPval.doublevalue = 3.0
                        }

                        newPval.packval_save()
                    }

                    val ELM_PR =
                        salesdata.form!!.formElements!!.filter { it.elementTagname == "SALES-PR" }.let {
                            if (it.isNotEmpty()) it.first() else null
                        }

                    if (ELM_PR != null) {

                        var newPval = MDPackageValue()
                        newPval.element = ELM_PR
                        newPval.package_uuid = salesdata.formpackage_id
                        if (RECSKA_VA_PR) {
                            newPval.doublevalue = 2.0
                        } else {
                            newPval.doublevalue = 3.0
                        }

                        newPval.packval_save()
                    }


                    var REC = ""

                    for (rFormelm in rForm.formElements!!) {
                        when (rFormelm.elementTagname) {
                            "SALES-REC-NAME" -> {
                                REC = rFormelm.elementName!!
                            }
                        }
                    }

                    // Recomputed from the package values and stored as text under SALES-RESULT-A.
                    val MAXDISTCEIL = get_needed_dist_to_ceil(REC, salesdata)

                    val ELM_RESULT_A =
                        salesdata.form!!.formElements!!.filter { it.elementTagname == "SALES-RESULT-A" }.let {
                            if (it.isNotEmpty()) it.first() else null
                        }

                    if (ELM_RESULT_A != null) {

                        var newPval = MDPackageValue()
                        newPval.element = ELM_RESULT_A
                        newPval.package_uuid = salesdata.formpackage_id
                        newPval.stringvalue = MAXDISTCEIL.toString()

                        newPval.packval_save()
                    }

                    val ELM_RESULT_B =
                        salesdata.form!!.formElements!!.filter { it.elementTagname == "SALES-RESULT-B" }.let {
                            if (it.isNotEmpty()) it.first() else null
                        }

                    if (ELM_RESULT_B != null) {

                        // The stored width is DLW plus 280: 3000 becomes "3280", and a missing
                        // SALES-DLW gives "280".
                        DLW += 280

                        var newPval = MDPackageValue()
                        newPval.element = ELM_RESULT_B
                        newPval.package_uuid = salesdata.formpackage_id
                        newPval.stringvalue = DLW.toString()

                        newPval.packval_save()
                    }

                    // Returning here stops the loop, so values are saved for this one form only.
                    return rForm
                }
            } else {
                makeLog("FORM SHOULD BE SKIPPED")
            }
        }
        return null
    }

    /**
     * Returns null when no recommendation fits, when its name is empty, or when the remark flag is
     * set without remark text. Returns true when no element carries the name, when a check answer
     * is yes, or when both the remark flag and the remark text are set, and false otherwise. Each
     * call reruns getRecommendation and its saves.
     */
    fun selectRecommendation(salesdata: MDFormPackage): Boolean? {
        val recform = getRecommendation(salesdata)

        if (recform == null) {
            makeLog("SELECTREC RETURN 1")
            return null
        }

        var REC: String = ""

        for (rFormelm in recform.formElements!!) {
            when (rFormelm.elementTagname) {
                "SALES-REC-NAME" -> {
                    REC = rFormelm.elementName!!
                }
            }
        }

        if (REC == "") {
            makeLog("SELECTREC RETURN 2")
            return null
        }

        var ELEMENT_SELECTED: MDFormElement? = null

        // If several elements carry the same RECNAME, the last one is kept.
        for (selForm in salesdata.form!!.formElements!!) {
            var props = selForm.getProperties()
            if (props != null) {
                var fname = props["RECNAME"]

                if (fname != null) {
                    if (fname == REC) {
                        ELEMENT_SELECTED = selForm
                    }
                }
            }
        }

        // A recommendation that has no matching marker element counts as true without looking at
        // any check or remark.
        if (ELEMENT_SELECTED == null) {
            makeLog("SELECTREC RETURN 3")
            return true
        }

        var MOREINFO = false

        var AIRTHMIN = 0
        var MINTY = 0

        for (packageval in salesdata.get_packagevalues()) {

            if (packageval.element!!.elementTagname == "SALES-TH-MIN") {
                if (packageval.stringvalue != null) {
                    packageval.stringvalue!!.withoutSpaces()
                        .toIntOrNull()?.let {
                            AIRTHMIN = it
                        }
                }
            }

            if (packageval.element!!.elementTagname == "SALES-TH") {
                if (packageval.stringvalue != null) {

                    packageval.stringvalue!!.withoutSpaces()
                        .toIntOrNull()?.let {
                            MINTY = it
                        }
                }
            }

            // One SALES-CHECK whose list item name is yes, in any letter case, is enough to set
            // MOREINFO for the whole package.
            if (packageval.element!!.elementTagname == "SALES-CHECK") {
                if (packageval.doublevalue != null) {

                    var CHECKITEM: SQLMDListItem? =
                        getdb().sQLMDListItemQueries.selectById(packageval.doublevalue!!.toLong())
                            .executeAsOneOrNull()

                    if (CHECKITEM != null) {
                        if (CHECKITEM.itemName!!.uppercase() == "YES") {
                            MOREINFO = true
                        }
                    }


                }
            }


        }


        // LAY is set by a FORMVALUE-type remark holding exactly 1.0, which showRemark writes for a
        // true answer, and ORD by a TEXTAREA-type remark with non-empty text. LAY 1 with ORD 0
        // gives null, LAY 1 with ORD 1 gives true, and LAY 0 gives false whatever ORD is.
        if (MOREINFO.not()) {
                var LAY = 0
                var ORD = 0

                for (packageval in salesdata.get_packagevalues()) {

                    when (packageval.element!!.elementTagname) {
                        "SALES-REMARK" -> {
                            if (packageval.element!!.getFormElementType()!!.elemtype == MDFormElement.FormElementType.FORMVALUE.elemtype) {
                                if (packageval.doublevalue != null) {
                                    if (packageval.doublevalue == 1.0) {
                                        LAY = 1
                                    }
                                }

                            }

                            if (packageval.element!!.getFormElementType()!!.elemtype == MDFormElement.FormElementType.TEXTAREA.elemtype) {
                                if (packageval.stringvalue != null) {
                                    if (packageval.stringvalue != "") {
                                        ORD = 1
                                    }
                                }

                            }

                        }
                    }
                }

                if (LAY == 1 && ORD == 0) {
                    makeLog("SELECTREC RETURN 5")
                    return null
                } else if (LAY == 1 && ORD == 1) {
                    makeLog("SELECTREC RETURN 6")
                    return true
                } else {
                    makeLog("SELECTREC RETURN 7")
                    return false


                }

        } else {
            makeLog("SELECTREC RETURN 8")
            return true
        }

    }

    /**
     * Records the user's answer on the SALES-SELECTED elements that belong to the recommendation's
     * marker element; does nothing if the form has no name or no element carries that RECNAME.
     */
    fun markRecomendation(
        salesdata: MDFormPackage,
        rform: MDForm,
        answer: Boolean,
        addform: Boolean
    ) {
        salesdata.clear_cache()

        var REC: String = ""

        for (rFormelm in rform.formElements!!) {
            when (rFormelm.elementTagname) {
                "SALES-REC-NAME" -> {
                    REC = rFormelm.elementName!!
                }
            }
        }

        if (REC == "") {
            return
        }

        var ELEMENT_SELECTED: MDFormElement? = null

        for (selForm in salesdata.form!!.formElements!!) {
            var props = selForm.getProperties()
            if (props != null) {
                var fname = props["RECNAME"]

                if (fname != null) {
                    if (fname == REC) {
                        ELEMENT_SELECTED = selForm
                    }
                }
            }
        }

        if (ELEMENT_SELECTED == null) {
            return
        }
        // Logging only; nothing in this loop affects the result.
        makeLog("FORM SELECTED ELEMENTS TAGS")
        for (recelm in rform.formElements!!) {
            makeLog(recelm.elementName!!)
            if (recelm.elementTagname == null) {
                makeLog(" ----- ")
            } else {
                makeLog("- " + recelm.elementTagname!!)
            }
        }

        // Targets the SALES-SELECTED elements whose element_show equals the marker element's id.
        // This is the same link that getRecommendation follows from the other side, so a 3.0
        // written here puts the name on its skip list.
        for (formElement in salesdata.form!!.formElements!!) {

            val elid = formElement.element_show
            if (elid != null) {

                if (elid == ELEMENT_SELECTED.elementid) {

                    if (formElement.elementTagname == "SALES-SELECTED") {
                        if (answer) {
                            var psval = MDPackageValue()
                            psval.element = formElement
                            psval.package_uuid = salesdata.formpackage_id
                            psval.doublevalue = 2.0
                            psval.packval_save()

                            // The package row is loaded with executeAsOne, which fails unless
                            // exactly one row matches package_id. That row is loaded before the
                            // new form package for rform is saved.
                            if (addform) {


                                val new_mdp =
                                    getdb().sQLMDPackageQueries
                                        .selectByUUID(salesdata.package_id)
                                        .executeAsOne()
                                        .let {
                                            val item = MDPackage()
                                            item.generateFromDB(it)
                                            item
                                        }

                                val new_mdfp = MDFormPackage()
                                new_mdfp.package_id = salesdata.package_id
                                new_mdfp.form = rform
                                new_mdfp.save()




                                for (mdfp in new_mdp.get_formpackages()) {

                                    makeLog("ADDFORM NAMED " + mdfp.form!!.formName!!)

                                    // Copy matching values into the new form package
                                    for (PVAL in mdfp.get_packagevalues()) {
                                        // Each value is copied onto every rform element whose tag
                                        // equals its own. Equality also pairs a null tag with a
                                        // null tag, and a tag found in several form packages is
                                        // copied once for each.
                                        for (ve in rform.formElements!!) {
                                            makeLog("ADDFORM CHECK " + PVAL.element!!.elementTagname + " " + ve.elementTagname)
                                            if (PVAL.element!!.elementTagname == ve.elementTagname) {

                                                var newPval = MDPackageValue()
                                                newPval.element = ve
                                                newPval.package_uuid = new_mdfp.formpackage_id
                                                newPval.doublevalue = PVAL.doublevalue
                                                newPval.stringvalue = PVAL.stringvalue
                                                newPval.packval_save()

                                            }

                                        }


                                    }

                                }


                            }

                        } else {

                            // 3.0 is the value that getRecommendation reads as declined.
                            var psval = MDPackageValue()
                            psval.element = formElement
                            psval.package_uuid = salesdata.formpackage_id
                            psval.doublevalue = 3.0
                            psval.packval_save()
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes every SALES-SELECTED value of the package by its uuid, and skips values without an
     * element. Afterwards getRecommendation has no declined names and considers all forms again.
     */
    fun clearRecomendation(salesdata: MDFormPackage) {
        for (packageval in salesdata.get_packagevalues()) {
            if (packageval.element != null) {

                if (packageval.element!!.elementTagname == "SALES-SELECTED") {
                    getdb().sQLMDPackageValueQueries.DeletePackageValue(packageval.value_uuid)

                }
            }
        }
    }

    /**
     * Saves a value on each FORMVALUE-type SALES-REMARK element: 1.0 for true and null for false.
     * selectRecommendation treats only 1.0 as a set flag.
     */
    fun showRemark(salesdata: MDFormPackage, rform: MDForm, answer: Boolean) {
        for (formElement in salesdata.form!!.formElements!!) {

                if (formElement.elementTagname == "SALES-REMARK") {

                    if (formElement.getFormElementType()!!.elemtype == MDFormElement.FormElementType.FORMVALUE.elemtype) {
                            var psval = MDPackageValue()
                            psval.element = formElement
                            psval.package_uuid = salesdata.formpackage_id

                            if (answer) {
                                psval.doublevalue = 1.0

                            } else {
                                psval.doublevalue = null
                            }

                            psval.packval_save()
                    }

                }
        }
    }

    /**
     * Loads the forms of form type 6L that belong to the current user; the !! calls throw when
     * there is no current user or uid.
     */
    fun get_salesrecforms(): List<MDForm> {
        val salesRecForms = ArrayList<MDForm>()
        val forms: List<SQLMDForm> =
            getdb().sQLMDFormQueries
                .selectByFormtype(
                    6L,
                    MDAPI().getCurrentUser()!!.uid!!
                )
                .executeAsList()

        for (form: SQLMDForm in forms) {
            val mdform = MDForm()
            mdform.generateFromDB(form, false)
            salesRecForms.add(mdform)
        }
        return salesRecForms
    }

    /**
     * Returns the needed distance to the ceiling for a recommendation name, or null for any name
     * other than HL, VL, HHL, SL, SLL or LL. Inputs are read from the first match with spaces
     * removed, as getRecommendation reads them, then with toInt, which throws on non-digits, and a
     * missing value reads as 0.
     */
    fun get_needed_dist_to_ceil(r_name: String, salesdata: MDFormPackage): Int? {

        val SALES_TH =
            salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-TH" }.let {
                if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
            }

        val SALES_DLH =
            salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-DLH" }.let {
                if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
            }

        val SALES_DLW =
            salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-DLW" }.let {
                if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
            }

        val SALES_ADDSPACE =
            salesdata.get_packagevalues()
                .filter { it.element!!.elementTagname == "SALES-ADDSPACE" }.let {
                    if (it.isNotEmpty()) it.first().stringvalue?.withoutSpaces()?.toInt() ?: 0 else 0
                }

        // Resolved the same way as in getRecommendation; only the VL branch reads it.
        var CONTROLLER = ""

        // Only the first controller value counts
        val packageval = salesdata.get_packagevalues().filter { it.element!!.elementTagname == "SALES-CONTROLLER" }.firstOrNull()
        if (packageval != null && packageval.doublevalue != null) {
            val controller_item: SQLMDListItem? =
                getdb().sQLMDListItemQueries.selectById(packageval.doublevalue!!.toLong())
                    .executeAsOneOrNull()

            if (controller_item != null) {
                CONTROLLER = controller_item.itemName!!
            }
        }


        var location = ""

        // Only the first location value counts
        val packageloc = salesdata.get_packagevalues()
            .filter { it.element!!.elementTagname == "SALES-LOCATION" }.firstOrNull()
        if (packageloc != null && packageloc.doublevalue != null) {

            val location_item: SQLMDListItem? =
                getdb().sQLMDListItemQueries.selectById(packageloc.doublevalue!!.toLong())
                    .executeAsOneOrNull()

            if (location_item != null) {
                location = location_item.itemName!!
            }
        }


        var MAXDISTCEIL_H: Int? = null

        // Away from center: P = TH-ADDSPACE-DLH-320, P2 = P-ADDSPACE, result = DLH-P2+950. With TH
        // 4000, ADDSPACE 100 and DLH 3000: P 580, P2 480, result 3470; at a center location P is
        // 500 and the result is 3550.
        if (r_name == "HL") {
            var NEW_HLFOUNDMATCH_PROFILE = if (location.lowercase() == "center") (SALES_TH - SALES_ADDSPACE - SALES_DLH - 400) else (SALES_TH - SALES_ADDSPACE - SALES_DLH - 320)

            var NEW_HLFOUNDMATCH_PROFILE2 = (NEW_HLFOUNDMATCH_PROFILE - SALES_ADDSPACE)

            MAXDISTCEIL_H = (SALES_DLH - NEW_HLFOUNDMATCH_PROFILE2) + 950


        }

        if (r_name == "VL") {

            // Doors no wider than 3000 and no higher than 3350 get 450. Larger doors get 610 when
            // the controller is an operator or contains hoist in any letter case, for example
            // "Chain hoist", and 525 otherwise.
            if (SALES_DLW <= 3000 && SALES_DLH <= 3350) {
                MAXDISTCEIL_H = 450

            } else {
                if (CONTROLLER.lowercase() == "operator" || CONTROLLER.lowercase().contains("hoist")) {
                    // Hoist or operator controller
                    MAXDISTCEIL_H = 610
                }else{
                    MAXDISTCEIL_H = 525

                }
            }
        }


        if (r_name == "HHL") {
            // With TH 4000, ADDSPACE 100 and DLH 3000: the bracket is 615, so the result is
            // 3000-615+1100 = 3485.
            MAXDISTCEIL_H = SALES_DLH - (SALES_TH - SALES_ADDSPACE - SALES_DLH - 285) + 1100
        }

        // These three add a fixed amount to DLH; with DLH 3000, SL gives 3600, SLL 3900 and LL
        // 4250.
        if (r_name == "SL") {
            MAXDISTCEIL_H = SALES_DLH + 600
        }

        if (r_name == "SLL") {
            MAXDISTCEIL_H = SALES_DLH + 900
        }

        if (r_name == "LL") {
            MAXDISTCEIL_H = SALES_DLH + 1250
        }

        // Stays null when r_name matched none of the branches above.
        return MAXDISTCEIL_H
    }

    /**
     * Drops the spaces of a number typed with grouping, such as "4 500". Non-breaking spaces are
     * removed separately because \s on the JVM does not match them.
     */
    private fun String.withoutSpaces() = replace("\\s".toRegex(), "").replace("\u00a0", "")

}
