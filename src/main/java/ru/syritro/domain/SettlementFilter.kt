/*
 * Four settlement filter choices, with ANY as the last constant.
 */
package ru.syritro.domain

enum class SettlementFilter { DISTRICT_CENTER, REGIONAL_CENTER, CITY, ANY }
