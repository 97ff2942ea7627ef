/*
 * Holds a student's personal and health details; withComputedBmi returns a copy whose bmi is
 * computed from height and weight.
 */
package com.ralrara.student.domain

data class StudentProfile(
    val userId: String = "",
    val fullName: String = "",
    val mobile: String = "",
    val email: String = "",
    val dateOfBirth: String = "",
    val alternateMobile: String = "",
    val address: String = "",
    val gender: String = "",
    val bloodGroup: String = "",
    val heightCm: Double = 0.0,
    val weightKg: Double = 0.0,
    val foodPreference: String = "",
    val allergies: String = "",
    val currentMedications: String = "",
    val bmi: Double = 0.0,
    val lastUpdated: String = ""
) {
    fun withComputedBmi(): StudentProfile {
        // A height or weight of zero or less gives a bmi of 0.0 instead of dividing by zero.
        if (heightCm <= 0 || weightKg <= 0) return copy(bmi = 0.0)
        val meters = heightCm / 100.0
        // Example: 170 cm and 65 kg give 65 / 2.89 ≈ 22.49, which rounds to 22.5.
        val bmiValue = weightKg / (meters * meters)
        // Rounded to one decimal place
        return copy(bmi = Math.rint(bmiValue * 10.0) / 10.0)
    }
}
