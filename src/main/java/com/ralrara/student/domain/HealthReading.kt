/*
 * One measurement: a type, numeric value, unit and timestamp string, all required.
 */
package com.ralrara.student.domain

data class HealthReading(
    val type: String,
    val value: Double,
    val unit: String,
    val recordedAt: String
)
