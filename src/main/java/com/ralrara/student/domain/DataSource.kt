/*
 * Holds an id, a name and a package name; data-class equality compares all three.
 */
package com.ralrara.student.domain

data class DataSource(
    val id: String,
    val name: String,
    val packageName: String
)
