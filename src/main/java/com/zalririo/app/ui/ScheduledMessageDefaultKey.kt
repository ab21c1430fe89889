package com.zalririo.app.ui

/**
 * Holds no state, so one shared instance serves every list.
 */
private object ScheduledMessageDefaultKey : (Any?) -> Any? {
    // Simply accept the argument and return null
    override fun invoke(item: Any?): Any? {
        return null
    }
}
