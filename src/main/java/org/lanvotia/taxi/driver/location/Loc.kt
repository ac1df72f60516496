/*
 * Immutable latitude/longitude pair with an optional heading, null when unknown.
 */
package org.lanvotia.taxi.driver.location

data class Loc(val lat: Double, val lng: Double, val heading: Double?)
