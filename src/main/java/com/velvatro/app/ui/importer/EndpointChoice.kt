/*
 * Pairs a SchoolEndpoint with a userAdded flag, both fixed once built.
 */
package com.velvatro.app.ui.importer

data class EndpointChoice(val endpoint: SchoolEndpoint, val userAdded: Boolean)
