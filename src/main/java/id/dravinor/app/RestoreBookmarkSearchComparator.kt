package id.dravinor.app

import java.util.Comparator

import kotlin.comparisons.compareValues

class RestoreBookmarkSearchComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val bEntry = b as MutableMap.MutableEntry<String, String>
        val aEntry = a as MutableMap.MutableEntry<String, String>
        // Comparing b before a gives descending key order; arguments that are not map entries
        // throw ClassCastException.
        return compareValues(bEntry.key, aEntry.key)
    }
}
