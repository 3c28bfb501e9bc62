/*
 * Handles a one-time cleanup of stored settings and profiles, and manages two server groups: the
 * client's own subscription and one for scanned links. installOnce always applies the default
 * per-app routing step, then, only while a stored flag is unset, removes bundled profiles and
 * matching subscriptions before setting that flag. On success, the two import paths select a new
 * server and record the active group under "cache_subscription_id". The top-level predicates at
 * the end decide what counts as bundled.
 */
@file:JvmName("DefaultProfilesManagerKt")

package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.Utils
import java.security.MessageDigest

object DefaultProfilesManager {
    const val LEGACY_SUBSCRIPTION_SHA256 = "8a0fa76e9ee180d5dbae74b47043e5a009ef4766340963fdc1c2241a93ef1891"
    const val LEGACY_USER_ID = "YOUR_LEGACY_USER_ID"
    const val TEST_USER_ID = "YOUR_TEST_USER_ID"
    private const val MIGRATED_KEY = "shift_vpn_personal_subscription_v3"
    const val SUBSCRIPTION_GUID = "shift-vpn-client"
    const val SCANNED_SERVER_GROUP = "shift-vpn-scanned"

    fun installOnce() {
        installDefaultAppRouting()
        // Routing runs before this check and is guarded by its own flag. If anything below throws
        // before the flag is written, the whole cleanup runs again on the next call.
        if (MmkvManager.decodeSettingsBool(MIGRATED_KEY)) return
        removeBundledProfiles()
        MmkvManager.decodeSubscriptions().filter { isLegacyBundledSubscription(it.subscription.url) }
            .also { matches ->
                matches.forEach { MmkvManager.removeSubscription(it.guid) }
            }
        MmkvManager.encodeSettings(MIGRATED_KEY, true)
    }

    private fun installDefaultAppRouting() {
        if (MmkvManager.decodeSettingsBool("pref_shift_default_app_routing_v2")) return
        val perAppProxy = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)
        val bypassApps = MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        // An existing proxy-only app list is left untouched
        if (!perAppProxy || bypassApps) {
            // Any stored set is kept and the default packages are merged in. Then bypass mode and
            // per-app proxy are both switched on, even if per-app proxy was off before.
            val packages = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") ?: linkedSetOf()
            packages.addAll(defaultBypassPackages())
            MmkvManager.encodeSettings("pref_per_app_proxy_set", packages)
            MmkvManager.encodeSettings("pref_bypass_apps", true)
            MmkvManager.encodeSettings("pref_per_app_proxy", true)
        }
        // Written even when nothing was merged, so a user's later change to these settings is
        // never overwritten by this step.
        MmkvManager.encodeSettings("pref_shift_default_app_routing_v2", true)
    }

    fun clientSubscriptionUrl(): String = MmkvManager.decodeSubscription(SUBSCRIPTION_GUID)?.url.orEmpty()

    fun pendingClientSubscriptionUrl(): String = MmkvManager.decodeSettingsString("pref_shift_pending_subscription_url").orEmpty()

    fun replaceClientSubscription(url: String): Boolean {
        val normalized = url.trim()
        if (!Utils.isValidSubUrl(normalized)) return false
        // Stored before the network update so pendingClientSubscriptionUrl still reports the URL
        // if the update fails. It is cleared only on success.
        MmkvManager.encodeSettings("pref_shift_pending_subscription_url", normalized)
        val result = AngConfigManager.updateConfigViaSub(
            SubscriptionCache(
                SUBSCRIPTION_GUID,
                SubscriptionItem(
                    remarks = "Shift VPN",
                    url = normalized,
                    enabled = true,
                    autoUpdate = true,
                ),
            ),
            true,
            8000,
            8000,
        )
        // With zero successes the pending URL stays set and the selected server and active group
        // are left unchanged.
        if (result.successCount <= 0) return false

        MmkvManager.encodeSettings("pref_shift_pending_subscription_url", "")
        // If the group has no servers, nothing is selected, but the method still records the group
        // and returns true.
        MmkvManager.decodeServerList(SUBSCRIPTION_GUID).firstOrNull()?.let { guid ->
            MmkvManager.setSelectServer(guid)
        }
        MmkvManager.encodeSettings("cache_subscription_id", SUBSCRIPTION_GUID)
        return true
    }

    fun importScannedServer(link: String): Boolean {
        // Lets rollback delete the group only when this call created it, never a group the user
        // already had.
        val scannedExistedBefore = MmkvManager.decodeSubscription(SCANNED_SERVER_GROUP) != null
        if (!scannedExistedBefore) {
            MmkvManager.encodeSubscription(
                SCANNED_SERVER_GROUP,
                SubscriptionItem(remarks = "Shift VPN QR", enabled = false),
            )
        }
        // Snapshot of existing profile ids; anything absent from it afterwards counts as added by
        // this import.
        val before = MmkvManager.decodeServerList(SCANNED_SERVER_GROUP).toSet()

        // Drops profiles added by this import and the group if it was created here
        fun rollback() {
            val partialProfiles = MmkvManager.decodeServerList(SCANNED_SERVER_GROUP)
                .filterNot { it in before }
            MmkvManager.removeServers(partialProfiles, SCANNED_SERVER_GROUP)
            if (!scannedExistedBefore) {
                MmkvManager.removeSubscription(SCANNED_SERVER_GROUP)
            }
        }

        val imported = try {
            val result = AngConfigManager.importBatchConfig(
                link,
                SCANNED_SERVER_GROUP,
                true,
            )
            // The first id in list order that is not in the snapshot is chosen. A positive count
            // whose profiles all already existed yields null and is treated as a failure.
            if (result.first > 0) {
                MmkvManager.decodeServerList(SCANNED_SERVER_GROUP).firstOrNull { it !in before }
            } else {
                null
            }
        } catch (e: Exception) {
            // Undoes partial changes and rethrows, so the caller still sees the original
            // exception.
            rollback()
            throw e
        }
        if (imported == null) {
            rollback()
            return false
        }
        MmkvManager.setSelectServer(imported)
        MmkvManager.encodeSettings("cache_subscription_id", SCANNED_SERVER_GROUP)
        return true
    }

    private fun removeBundledProfiles() {
        val groups = buildList {
            // The empty-string key is scanned alongside every subscription id; distinct keeps it
            // from being processed twice if a subscription also has an empty id.
            add("")
            addAll(MmkvManager.decodeSubscriptions().map { it.guid })
        }.distinct()
        groups.forEach { group ->
            val bundledProfiles = MmkvManager.decodeServerList(group)
                .filter { guid -> MmkvManager.decodeServerConfig(guid)?.let { isBundledShiftProfile(it) } == true }
            MmkvManager.removeServers(bundledProfiles, group)
        }
    }
}

fun defaultBypassPackages(): Set<String> = setOf(
    "ru.oneme.app",
    "ru.rostel",
)

/**
 * Both server and password must match exactly.
 */
fun isLegacyShiftProfile(profile: ProfileItem): Boolean =
    profile.server == "203.0.113.10" && profile.password == DefaultProfilesManager.LEGACY_USER_ID

fun isCurrentTestProfile(profile: ProfileItem): Boolean =
    profile.server == "203.0.113.10" && profile.password == DefaultProfilesManager.TEST_USER_ID

fun isBundledShiftProfile(profile: ProfileItem): Boolean = isLegacyShiftProfile(profile) || isCurrentTestProfile(profile)

fun isLegacyBundledSubscription(url: String): Boolean {
    // Each byte is formatted as two lowercase hex digits, giving 64 characters compared to the
    // stored constant. Any change in case or whitespace in the URL gives a different hash.
    val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
    return digest.joinToString("") { "%02x".format(it) } == DefaultProfilesManager.LEGACY_SUBSCRIPTION_SHA256
}
