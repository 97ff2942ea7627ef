/*
 * Stores plan text, notes and timestamps as plain strings, all defaulting to empty, so no-argument
 * construction works.
 */
package com.ralrara.student.domain

data class DietPlan(
    val id: String = "",
    val studentId: String = "",
    val title: String = "",
    val meals: String = "",
    val notes: String = "",
    val weekLabel: String = "",
    val progressNote: String = "",
    val updatedAt: String = "",
    val createdAt: String = ""
)
