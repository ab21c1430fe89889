/*
 * A three-valued choice of location sharing scope: Everyone, Selected or Off.
 */
package com.zalririo.app.ui

enum class LocationPrivacyMode {
    Everyone,
    Selected,
    Off
}
