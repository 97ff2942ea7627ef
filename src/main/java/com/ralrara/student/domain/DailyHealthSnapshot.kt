/*
 * Holds step, calorie, heart-rate and sleep figures, each defaulting to zero.
 */
package com.ralrara.student.domain

data class DailyHealthSnapshot(
    val steps: Int = 0,
    val caloriesBurned: Int = 0,
    val heartRate: Int = 0,
    val sleepHours: Double = 0.0
)
