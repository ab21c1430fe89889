/*
 * Orders release notes oldest first, by ascending versionCode.
 */
package com.zalririo.app.util

class NotesSinceAscendingComparator : Comparator<ReleaseNote> {
        override fun compare(a: ReleaseNote, b: ReleaseNote) = a.versionCode.compareTo(b.versionCode)
    }
