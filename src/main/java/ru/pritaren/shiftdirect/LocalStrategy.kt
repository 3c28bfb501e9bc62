/*
 * Names the available local strategies, each paired with a fixed string id.
 */
package ru.pritaren.shiftdirect

enum class LocalStrategy(val id: String) {
    Baseline("baseline"),
    Ipv4("ipv4"),
    TlsSplit("tls-split"),
    MultiSplit("multi-split"),
    Oob("oob"),
    TcpOnly("tcp-only"),
    MultiSplitTcp("multi-split-tcp")
}
