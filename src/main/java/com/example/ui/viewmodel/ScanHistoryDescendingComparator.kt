/*
 * Orders nullable strings from largest to smallest, with nulls last.
 */
package com.example.ui.viewmodel

private class ScanHistoryDescendingComparator : Comparator<String?> {
    override fun compare(a: String?, b: String?) = compareValues(b, a)
}
