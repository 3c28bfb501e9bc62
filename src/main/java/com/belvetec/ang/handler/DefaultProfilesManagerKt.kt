@file:JvmName("DefaultProfilesManagerKt")

package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import java.security.MessageDigest

fun defaultBypassPackages(): Set<String> = setOf(
    "ru.oneme.app",
    "ru.rostel",
)

fun isLegacyShiftProfile(profile: ProfileItem): Boolean =
    profile.server == "203.0.113.10" && profile.password == DefaultProfilesManager.LEGACY_USER_ID

fun isCurrentTestProfile(profile: ProfileItem): Boolean =
    profile.server == "203.0.113.10" && profile.password == DefaultProfilesManager.TEST_USER_ID

fun isBundledShiftProfile(profile: ProfileItem): Boolean = isLegacyShiftProfile(profile) || isCurrentTestProfile(profile)

fun isLegacyBundledSubscription(url: String): Boolean {
    // Hashes the exact UTF-8 bytes, so any whitespace or case change in the URL prevents a match.
    // The hex is lowercase to match the constant.
    val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
    return digest.joinToString("") { "%02x".format(it) } == DefaultProfilesManager.LEGACY_SUBSCRIPTION_SHA256
}
