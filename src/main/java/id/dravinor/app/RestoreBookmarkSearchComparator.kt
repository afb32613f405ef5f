package id.dravinor.app

import java.util.Comparator

import kotlin.comparisons.compareValues

class RestoreBookmarkSearchComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
        // Comparing b before a gives descending key order.
        return compareValues(b.key, a.key)
    }
}
