package se.dormerex.mdshared

var filestring : String? = null

class MDTranslate {

    fun transString(txt:String, comment:String) : String {
        // The comment is not used; lookup is by txt only
        return transString(txt)
    }
    var lang = "en"

    /**
     * Line one is the header; its column matching lang picks the translation column, defaulting to
     * 1. The first row whose column 0 equals txt wins. With no match, txt comes back unchanged.
     */
    fun transString(txt:String) : String {
        if (filestring == null) {
            filestring = getFileString()
        }

        var spl = filestring!!.split("\n")

        var langColumn = 1;
        for ((i, str) in spl.first().split(";").withIndex()) {
            if (str == lang) {
                langColumn = i
            }
        }


        for (row in spl) {
            if (row == "") continue

            val s = row.split(";")
            if (s.size < 1) continue
            if (s[0] == txt) {
                // A row without the language's column leaves txt untranslated
                return s.getOrNull(langColumn) ?: txt
            }
        }
        return txt
    }
}
