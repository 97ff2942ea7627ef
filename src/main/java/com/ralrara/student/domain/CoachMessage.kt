/*
 * Holds one message; every field has a default, so a no-argument instance is an unread text
 * message.
 */
package com.ralrara.student.domain

data class CoachMessage(
    val id: String = "",
    val content: String = "",
    val timestamp: String = "",
    val isRead: Boolean = false,
    val mediaType: String = "text",
    val mediaUrl: String = "",
    val mediaName: String = ""
)
