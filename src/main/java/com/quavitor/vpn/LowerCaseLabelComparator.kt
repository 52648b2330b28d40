package com.quavitor.vpn

import java.util.Comparator
import java.util.Locale

// Orders the app picker by label, ignoring case.
internal class LowerCaseLabelComparator : Comparator<Triple<*, String, *>> {
    /**
     * Lowercases with the default locale on every comparison, so the order follows the user's
     * language rules.
     */
    override fun compare(a: Triple<*, String, *>, b: Triple<*, String, *>): Int =
        compareValues(a.second.lowercase(Locale.getDefault()), b.second.lowercase(Locale.getDefault()))
}
