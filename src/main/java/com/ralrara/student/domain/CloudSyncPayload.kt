/*
 * Bundles a user's HealthReading list with version, source, sync-time and hash fields.
 */
package com.ralrara.student.domain

data class CloudSyncPayload(
    val version: Int,
    val userId: String,
    val source: String,
    val clientSyncedAt: String,
    val metrics: List<HealthReading>,
    val integrityHash: String
)
