/*
 * Orders release notes newest first, higher versionCode before lower.
 */
package com.zalririo.app.util

class AllNotesDescendingComparator : Comparator<ReleaseNote> {
        override fun compare(a: ReleaseNote, b: ReleaseNote) = b.versionCode.compareTo(a.versionCode)
    }
