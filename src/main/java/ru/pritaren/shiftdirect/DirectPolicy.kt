package ru.pritaren.shiftdirect

object DirectPolicy {
    val youtubePackages = listOf(
        "com.google.android.youtube.tv",
        "com.google.android.youtube",
    )

    val probeHosts = listOf("www.youtube.com", "youtubei.googleapis.com")

    val strategies = listOf(
        LocalStrategy.MultiSplit,
        LocalStrategy.Baseline,
        LocalStrategy.Ipv4,
        LocalStrategy.TlsSplit,
        LocalStrategy.Oob,
        LocalStrategy.TcpOnly,
        LocalStrategy.MultiSplitTcp,
    )

    fun allowedPackages(installed: Set<String>): List<String> =
        youtubePackages.filter(installed::contains)

    fun mayStart(phase: Phase): Boolean = phase == Phase.Idle
        || phase == Phase.Error
        || phase == Phase.MissingYouTube
        || phase == Phase.NoStrategy

    /**
     * Needs exactly two successful 204 results per host; with two hosts, four results, all 204.
     */
    fun confirmsAccess(results: List<ProbeResult>): Boolean =
        results.size == probeHosts.size * 2 &&
            probeHosts.all { host -> results.count { it.host == host && it.success && it.code == 204 } == 2 }

    /**
     * TCP-only variants are tried first; once every strategy is tried, Baseline is returned.
     */
    fun nextForVideoFailure(tried: Set<LocalStrategy>): LocalStrategy = when {
        LocalStrategy.MultiSplitTcp !in tried -> LocalStrategy.MultiSplitTcp
        LocalStrategy.TcpOnly !in tried -> LocalStrategy.TcpOnly
        else -> strategies.firstOrNull { it !in tried } ?: LocalStrategy.Baseline
    }

    /**
     * Rotates the list to begin at start; e.g. TlsSplit gives TlsSplit, Oob, TcpOnly,
     * MultiSplitTcp, MultiSplit, Baseline, Ipv4.
     */
    fun orderedStrategies(start: LocalStrategy = LocalStrategy.MultiSplit): List<LocalStrategy> {
        val index = strategies.indexOf(start)
        return strategies.drop(index) + strategies.take(index)
    }

    fun arguments(
        binary: String,
        port: Int,
        strategy: LocalStrategy = LocalStrategy.Baseline,
    ): List<String> {
        // Ports outside 1..65535 throw IllegalArgumentException.
        require(port in 1..65535)
        val base = listOf(binary, "-i", "127.0.0.1", "-p", port.toString(), "--timeout", "3") +
            if (strategy == LocalStrategy.Baseline) {
                emptyList()
            } else {
                listOf("-X")
            }
        // TCP-only strategies pass -U; all others add the UDP rule for port 443.
        val udp = if (strategy == LocalStrategy.TcpOnly || strategy == LocalStrategy.MultiSplitTcp) {
            listOf("-U")
        } else {
            listOf("--proto=udp", "--pf=443", "--udp-fake=1", "--auto=none")
        }
        val tcp = when (strategy) {
            LocalStrategy.Baseline, LocalStrategy.Ipv4 -> listOf(
                "--disorder",
                "1",
                "--auto=torst,ssl_err",
                "--proto=tls,http",
                "--tlsrec",
                "1+s",
            )
            LocalStrategy.TlsSplit -> listOf("--tlsrec", "3+s", "--split", "1+s")
            LocalStrategy.MultiSplit, LocalStrategy.MultiSplitTcp ->
                listOf("--disorder", "1") + listOf(1, 3, 6, 9, 12, 15, 20, 30)
                    .flatMap { listOf("--split", "$it+s") }
            LocalStrategy.Oob -> listOf("--oob", "1")
            LocalStrategy.TcpOnly -> listOf(
                "--disorder",
                "1",
                "--split",
                "1+s",
                "--split",
                "3+s",
                "--oob",
                "1",
            )
        }
        // Order: base, UDP group, TLS/HTTP filter, TCP options, then --auto=none.
        return base + udp + listOf("--proto=tls,http") + tcp + listOf("--auto=none")
    }

    /**
     * trimIndent removes the common indentation, so top-level YAML keys start at column zero.
     */
    fun tunnelConfig(port: Int): String = """
        tunnel:
          mtu: 1500
          ipv4: 172.29.0.2
          ipv6: 'fd29::2'
        socks5:
          address: 127.0.0.1
          port: $port
          udp: 'udp'
        mapdns:
          address: 172.29.0.1
          port: 53
          network: 198.18.0.0
          netmask: 255.254.0.0
          cache-size: 4096
        misc:
          tcp-read-write-timeout: 300000
          udp-read-write-timeout: 60000
          log-level: error
    """.trimIndent()
}
