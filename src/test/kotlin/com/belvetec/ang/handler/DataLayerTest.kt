package com.belvetec.ang.handler

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.TestDevice
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.util.Utils
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The data layer's jobs (first start, subscription, scanned link, routing rules) and their rules. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    /**
     * The tests expect its ps value as the remarks, add as the server, id as the password and net
     * as the network.
     */
    private val vmessJson = """{"v":"2","ps":"VMess NL","add":"nl.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","net":"ws","tls":"tls"}"""
    /**
     * Five links in five schemes, then one non-link. The order matters: imports keep it, and
     * linksAreReadIntoServers destructures the results by position. The trojan password is
     * percent-encoded and should read back as secret+pass.
     */
    private val links = listOf(
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@de.example:443?type=grpc&security=reality&sni=www.example#VLESS%20DE",
        "vmess://" + Base64.getEncoder().encodeToString(vmessJson.toByteArray()),
        "trojan://secret%2Bpass@fi.example:8443?sni=fi.example#Trojan%20FI",
        "ss://" + Base64.getEncoder().encodeToString("aes-256-gcm:sspass".toByteArray()) + "@se.example:8388#SS%20SE",
        "hysteria2://hypass@us.example:443?sni=us.example#Hy2%20US",
        "this is not a link",
    )

    @Before
    fun device() {
        // Clears the library statics left by the last test, so this test sees a fresh app process.
        TestDevice.newProcess()
    }

    private fun serve(host: String, path: String, body: String): String {
        File(TestDevice.standIn(), "$host$path").apply { parentFile.mkdirs(); writeText(body) }
        return "https://$host$path"
    }

    /**
     * Every guid listed for the group must have a stored config, hence the !!.
     */
    private fun profiles(group: String) = MmkvManager.decodeServerList(group).map { MmkvManager.decodeServerConfig(it)!! }

    @Test
    fun appStartSeedsTheBypassAppsOnce() {
        // These hold before the test calls installOnce, so the seeding has already happened at app
        // start.
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps"))
        assertEquals(defaultBypassPackages(), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        // A user's own edit of the set must survive the next installOnce.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", setOf("org.mine"))
        DefaultProfilesManager.installOnce()
        assertEquals(setOf("org.mine"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
    }

    @Test
    fun firstStartMergesBypassAppsAndRemovesBundledProfilesOnce() {
        // Resets these two stored flags. With them false, installOnce does its merge and cleanup
        // again, as on an older install's first start.
        MmkvManager.encodeSettings("pref_shift_default_app_routing_v2", false)
        MmkvManager.encodeSettings("shift_vpn_personal_subscription_v3", false)
        MmkvManager.encodeSettings("pref_per_app_proxy", false)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", setOf("org.mine"))
        MmkvManager.encodeSubscription("old", SubscriptionItem(remarks = "Old", url = "https://sub.example/old"))
        val legacy = ProfileItem("trojan", "old", server = "203.0.113.10", password = DefaultProfilesManager.LEGACY_USER_ID)
        val test = ProfileItem("trojan", "", server = "203.0.113.10", password = DefaultProfilesManager.TEST_USER_ID)
        val mine = ProfileItem("trojan", "", server = "203.0.113.10", password = "mine")
        listOf(legacy, test, mine).forEach { MmkvManager.encodeServerConfig(null, it) }
        DefaultProfilesManager.installOnce()
        // Merges rather than replaces: the user's org.mine stays beside the default bypass
        // packages.
        assertEquals(setOf("org.mine") + defaultBypassPackages(), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        // Profiles carrying the legacy or test user ids are dropped in every group, while the
        // user's own profile stays.
        assertEquals(listOf(mine), profiles(""))
        assertEquals(emptyList<ProfileItem>(), profiles("old"))
        // The old subscription record itself is kept even though its profiles were removed.
        assertEquals(listOf("old"), MmkvManager.decodeSubscriptions().map { it.guid })
        MmkvManager.encodeServerConfig(null, legacy)
        // A second call leaves a re-added legacy profile alone, so the cleanup runs once.
        DefaultProfilesManager.installOnce()
        assertEquals(listOf(legacy), profiles("old"))
    }

    @Test
    fun subscriptionLinkImportsItsServersAndSelectsTheFirst() {
        // The body is Base64 of the newline-joined links. The non-link is skipped, leaving five
        // servers in order.
        val url = serve("sub.example", "/shift/client", Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()))
        assertTrue(DefaultProfilesManager.replaceClientSubscription(" $url "))
        val servers = profiles(DefaultProfilesManager.SUBSCRIPTION_GUID)
        assertEquals(listOf("VLESS DE", "VMess NL", "Trojan FI", "SS SE", "Hy2 US"), servers.map { it.remarks })
        assertEquals(url, DefaultProfilesManager.clientSubscriptionUrl())
        // A success clears any pending URL.
        assertEquals("", DefaultProfilesManager.pendingClientSubscriptionUrl())
        // The first server of the group becomes the selected one, and the group id is cached as
        // the current subscription.
        assertEquals(MmkvManager.decodeServerList(DefaultProfilesManager.SUBSCRIPTION_GUID).first(), MmkvManager.getSelectServer())
        assertEquals(DefaultProfilesManager.SUBSCRIPTION_GUID, MmkvManager.decodeSettingsString("cache_subscription_id"))
        // An update replaces the group's servers.
        serve("sub.example", "/shift/client", links.first())
        // This time the body is a single plain link, not Base64, and it still imports.
        assertTrue(DefaultProfilesManager.replaceClientSubscription(url))
        assertEquals(listOf("VLESS DE"), profiles(DefaultProfilesManager.SUBSCRIPTION_GUID).map { it.remarks })
    }

    @Test
    fun subscriptionThatFailsKeepsTheLinkPendingAndTheServers() {
        // A malformed URL fails and is not kept as pending.
        assertFalse(DefaultProfilesManager.replaceClientSubscription("not a link"))
        assertEquals("", DefaultProfilesManager.pendingClientSubscriptionUrl())
        // A valid URL that fails to download is kept as pending.
        assertFalse(DefaultProfilesManager.replaceClientSubscription("https://sub.example/shift/missing"))
        assertEquals("https://sub.example/shift/missing", DefaultProfilesManager.pendingClientSubscriptionUrl())
        assertFalse(DefaultProfilesManager.replaceClientSubscription(serve("sub.example", "/shift/empty", "nothing here")))
        // A body with no links fails too, and no subscription record is created for the group.
        assertNull(MmkvManager.decodeSubscription(DefaultProfilesManager.SUBSCRIPTION_GUID))
    }

    @Test
    fun scannedLinkIsImportedAndSelectedOrRolledBack() {
        // The scanned link lands in its own group and is selected at once.
        assertTrue(DefaultProfilesManager.importScannedServer(links[2]))
        val group = DefaultProfilesManager.SCANNED_SERVER_GROUP
        assertEquals(listOf("Trojan FI"), profiles(group).map { it.remarks })
        assertEquals(MmkvManager.decodeServerList(group).single(), MmkvManager.getSelectServer())
        assertFalse(DefaultProfilesManager.importScannedServer("not a link"))
        // A failed scan leaves the group's earlier server untouched.
        assertEquals(listOf("Trojan FI"), profiles(group).map { it.remarks })
        MmkvManager.removeSubscription(group)
        assertFalse(DefaultProfilesManager.importScannedServer("vless://no-host"))
        // With the group's record removed first, a link that won't parse doesn't recreate it: the
        // import rolls back.
        assertNull(MmkvManager.decodeSubscription(group))
    }

    @Test
    fun linksAreReadIntoServers() {
        // CRLF separators work too. The count is five imported and one refused, the plain text.
        val (count, refused) = AngConfigManager.importBatchConfig(links.joinToString("\r\n"), "g", append = true)
        assertEquals(5 to 1, count to refused)
        val (vless, vmess, trojan, ss, hy2) = profiles("g")
        // The VLESS remark is percent-decoded, and the type parameter becomes the network.
        assertEquals(ProfileItem("vless", "g", "VLESS DE", "de.example", "443", "b831381d-6324-4d53-ad4f-8cda48b30811",
            network = "grpc", security = "reality", sni = "www.example"), vless)
        assertEquals(listOf("nl.example", "443", "b831381d-6324-4d53-ad4f-8cda48b30811", "ws"), listOf(vmess.server, vmess.serverPort, vmess.password, vmess.network))
        // The trojan link has no security parameter, yet it reads as tls.
        assertEquals("secret+pass" to "tls", trojan.password to trojan.security)
        assertEquals(listOf("se.example", "8388", "sspass", "aes-256-gcm"), listOf(ss.server, ss.serverPort, ss.password, ss.method))
        assertEquals("hypass" to "udp", hy2.password to hy2.network)
        // Three links the reader refuses: none are imported, and with append false the five
        // earlier servers still stay.
        assertEquals(0 to 3, AngConfigManager.importBatchConfig("vless://id@host:0#x\ntrojan://@host:443\nvmess://e30=", "g", append = false))
        assertEquals(5, profiles("g").size)
        // An ss link whose whole body is Base64 of method:password@host:port also parses, and with
        // append false it replaces the group.
        assertEquals(1 to 0, AngConfigManager.importBatchConfig("ss://" + Base64.getEncoder().encodeToString("chacha20:pw@1.2.3.4:9000".toByteArray()), "g", append = false))
        assertEquals(listOf("1.2.3.4", "9000", "pw"), profiles("g").single().let { listOf(it.server, it.serverPort, it.password) })
    }

    @Test
    fun rulesImportFromAUrlOrASectionAndAnEmptyResultKeepsTheOld() {
        // Two rules in JSON. The second covers the full port range. The import stores the ruleset
        // and an updated-at time.
        val json = """[{"id":"1","remarks":"ru","domain":["geosite:ru"],"outboundTag":"direct"},{"id":"2","remarks":"all","port":"0-65535","outboundTag":"proxy"}]"""
        assertEquals(2, ShiftRoutingManager.updateFromUrl(serve("rules.example", "/shift-vpn/rules.json", json)))
        val stored = MmkvManager.decodeSettingsString("pref_routing_ruleset")
        assertTrue(MmkvManager.decodeSettingsString("pref_shift_routing_updated_at")!!.toLong() > 0)
        // Only the Rule section counts. Its five lines give four rules: the line aimed at the
        // unknown AdGroup is dropped. The trailing # comment does not stop domain:ru from being
        // stored.
        val section = "[General]\nDOMAIN,x.example,PROXY\n[Rule]\nDOMAIN-SUFFIX,ru,DIRECT # local\nIP-CIDR,10.0.0.0/8,DIRECT\nDST-PORT,25,REJECT\nDOMAIN,ads.example,AdGroup\nFINAL,PROXY\n[URL Rewrite]\nDOMAIN,y.example,PROXY"
        assertEquals(4, ShiftRoutingManager.importRules(section))
        // A failed download returns 0 and keeps the rules from the section import.
        assertEquals(0, ShiftRoutingManager.updateFromUrl("https://rules.example/shift-vpn/missing"))
        val kept = MmkvManager.decodeSettingsString("pref_routing_ruleset")
        assertTrue(kept != stored && kept!!.contains("domain:ru"))
        // A section with no usable rule returns 0 and leaves the stored ruleset unchanged.
        assertEquals(0, ShiftRoutingManager.importRules("[Rule]\nDOMAIN,a.example,SomeGroup"))
        assertEquals(kept, MmkvManager.decodeSettingsString("pref_routing_ruleset"))
    }

    @Test
    fun shadowrocketRulesBecomeRulesets() {
        // The lowercase section header is accepted. The five lines give four rules: DST-PORT 99999
        // is out of range and dropped, while MATCH becomes a direct rule over ports 0-65535.
        val rules = ShiftRoutingManager.parseRules("[rule]\nDOMAIN-KEYWORD,tube,BLOCK\nGEOIP,RU,DIRECT\nDST-PORT,99999,DIRECT\nMATCH,DIRECT\nDOMAIN-KEYWORD,tube,BLOCK")
        assertEquals(listOf(listOf("keyword:tube"), null, null, listOf("keyword:tube")), rules.map { it.domain })
        assertEquals(listOf("block", "direct", "direct", "block"), rules.map { it.outboundTag })
        assertEquals(listOf("geoip:ru"), rules[1].ip)
        assertEquals("0-65535", rules[2].port)
        // The repeated keyword line gets the same id as the first, so ids follow the rule's
        // content.
        assertEquals(rules[0].id, rules[3].id)
        // Text that fits neither form gives an empty list, not an error.
        assertEquals(emptyList<Any>(), ShiftRoutingManager.parseRules("[{not json"))
    }

    @Test
    fun helpersJudgeLinksAndTraffic() {
        assertTrue(Utils.isValidSubUrl("https://sub.example/x"))
        assertFalse(Utils.isValidSubUrl("ftp://sub.example/x"))
        assertFalse(Utils.isValidSubUrl("https:///x"))
        // The units step by 1024. For example, 1536 is 1.5 KB, 2 shl 20 is 2.0 MB, and 512 stays
        // in bytes.
        assertEquals(listOf("512 B", "1.5 KB", "2.0 MB", "1.0 GB"), listOf(512L, 1536L, 2L shl 20, 1L shl 30).map { it.toTrafficString() })
    }
}
