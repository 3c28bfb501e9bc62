package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import java.util.UUID

/**
 * The app's key-value store: settings, subscriptions and the servers of each group. MMKV's native
 * library is not needed: the platform's SharedPreferences keep the values. [init] runs at the app's
 * start, before anything reads.
 */
object MmkvManager {
    private lateinit var settings: SharedPreferences
    private lateinit var subscriptions: SharedPreferences
    private lateinit var servers: SharedPreferences
    private const val SUBSCRIPTION_ORDER = "subscription_ids"
    private const val SELECTED_SERVER = "selected_server"

    fun init(context: Context) {
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        subscriptions = context.getSharedPreferences("subscriptions", Context.MODE_PRIVATE)
        servers = context.getSharedPreferences("servers", Context.MODE_PRIVATE)
    }

    fun encodeSettings(key: String, value: Boolean) = settings.edit().putBoolean(key, value).apply()

    fun encodeSettings(key: String, value: String?) = settings.edit().putString(key, value).apply()

    fun encodeSettings(key: String, value: Set<String>) = settings.edit().putStringSet(key, value).apply()

    fun decodeSettingsBool(key: String, default: Boolean = false): Boolean = settings.getBoolean(key, default)

    fun decodeSettingsString(key: String, default: String? = null): String? = settings.getString(key, default)

    /** A copy the caller may change; null when the key was never set. */
    fun decodeSettingsStringSet(key: String): MutableSet<String>? = settings.getStringSet(key, null)?.toMutableSet()

    private fun subscriptionIds(): List<String> =
        JsonUtil.fromJsonSafe(subscriptions.getString(SUBSCRIPTION_ORDER, null), Array<String>::class.java)?.toList().orEmpty()

    /** Subscriptions in the order they were first stored. */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        subscriptionIds().mapNotNull { guid -> decodeSubscription(guid)?.let { SubscriptionCache(guid, it) } }

    fun decodeSubscription(guid: String): SubscriptionItem? =
        JsonUtil.fromJsonSafe(subscriptions.getString(guid, null), SubscriptionItem::class.java)

    fun encodeSubscription(guid: String, subscription: SubscriptionItem) {
        val ids = subscriptionIds()
        subscriptions.edit().putString(guid, JsonUtil.toJson(subscription))
            .putString(SUBSCRIPTION_ORDER, JsonUtil.toJson(if (guid in ids) ids else ids + guid)).apply()
    }

    /** Removes the subscription and the servers of its group. */
    fun removeSubscription(guid: String) {
        removeServers(decodeServerList(guid), guid)
        subscriptions.edit().remove(guid).putString(SUBSCRIPTION_ORDER, JsonUtil.toJson(subscriptionIds() - guid)).apply()
    }

    /** The guids of a group's servers, in import order; "" is the group of servers outside any subscription. */
    fun decodeServerList(group: String): MutableList<String> =
        JsonUtil.fromJsonSafe(servers.getString("list:$group", null), Array<String>::class.java)?.toMutableList() ?: mutableListOf()

    fun decodeServerConfig(guid: String): ProfileItem? =
        JsonUtil.fromJsonSafe(servers.getString("server:$guid", null), ProfileItem::class.java)

    /** Stores a server in its subscription's group and gives its guid. */
    fun encodeServerConfig(guid: String?, config: ProfileItem): String {
        val key = guid?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().replace("-", "")
        val list = decodeServerList(config.subscriptionId)
        if (key !in list) list.add(key)
        servers.edit().putString("server:$key", JsonUtil.toJson(config)).putString("list:${config.subscriptionId}", JsonUtil.toJson(list)).apply()
        return key
    }

    fun removeServers(guids: List<String>, group: String) {
        if (guids.isEmpty()) return
        val editor = servers.edit().putString("list:$group", JsonUtil.toJson(decodeServerList(group) - guids.toSet()))
        guids.forEach { editor.remove("server:$it") }
        if (getSelectServer() in guids) settings.edit().remove(SELECTED_SERVER).apply()
        editor.apply()
    }

    /** Replaces the order of a group's servers. */
    fun encodeServerList(group: String, guids: List<String>) = servers.edit().putString("list:$group", JsonUtil.toJson(guids)).apply()

    /** The delay of a server's last check, in milliseconds. */
    fun encodeServerDelayMillis(guid: String, delay: Long) = servers.edit().putLong("delay:$guid", delay).apply()

    fun decodeServerDelayMillis(guid: String): Long? = if (servers.contains("delay:$guid")) servers.getLong("delay:$guid", 0) else null

    fun setSelectServer(guid: String) = settings.edit().putString(SELECTED_SERVER, guid).apply()

    fun getSelectServer(): String? = settings.getString(SELECTED_SERVER, null)
}
