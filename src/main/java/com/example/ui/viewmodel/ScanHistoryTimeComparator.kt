/*
 * Orders scan history entries by timeDisplay in ascending natural order.
 */
package com.example.ui.viewmodel

import com.example.model.ScanHistoryEntry

private class ScanHistoryTimeComparator : Comparator<ScanHistoryEntry> {
    override fun compare(a: ScanHistoryEntry, b: ScanHistoryEntry) =
        compareValues(a.timeDisplay, b.timeDisplay)
}
