/*
 * Checks custom JSON configs and builds a core config from a VmessBean: one local SOCKS inbound,
 * the server as the proxy outbound, a direct outbound and the routing rules.
 */
package tech.obdelix.util

import com.google.gson.Gson
import org.json.JSONObject
import tech.obdelix.dto.AngConfig.VmessBean
import tech.obdelix.dto.EConfigType

object V2rayConfigUtil {
    fun isValidConfig(json: String) = try {
        // Only needs both keys present; their contents are not checked.
        JSONObject(json).run { has("inbounds") && has("outbounds") }
    } catch (e: Exception) {
        false
    }

    /**
     * A local SOCKS inbound, [server]'s outbound and a direct one, routed by [routingMode]: "0" all
     * through the server, "3" private addresses direct, "9" all direct. CUSTOM runs its own JSON.
     */
    fun getV2rayConfig(server: VmessBean, routingMode: String): String? {
        // CUSTOM gives null when its JSON is invalid; every other type yields JSON.
        if (server.configType == EConfigType.CUSTOM) return server.config.takeIf { isValidConfig(it) }
        val address = mapOf("address" to server.address, "port" to server.port)
        val proxy = when (server.configType) {
            EConfigType.VMESS -> mapOf(
                "protocol" to "vmess",
                "settings" to mapOf("vnext" to listOf(address + ("users" to listOf(mapOf(
                    "id" to server.id, "alterId" to server.alterId, "security" to server.security.ifEmpty { "auto" }
                ))))),
                "streamSettings" to mapOf("network" to server.network)
            )
            // The method comes from security and the password from id, as the ss import stores
            // them.
            EConfigType.SHADOWSOCKS -> mapOf(
                "protocol" to "shadowsocks",
                "settings" to mapOf("servers" to listOf(address + mapOf("method" to server.security, "password" to server.id)))
            )
            else -> mapOf("protocol" to "socks", "settings" to mapOf("servers" to listOf(address)))
        }
        // When no rule matches, traffic takes the first outbound, the proxy, so "0" and any
        // unknown mode send everything through the server.
        val rules = when (routingMode) {
            "3" -> listOf(mapOf("type" to "field", "ip" to listOf("geoip:private"), "outboundTag" to "direct"))
            "9" -> listOf(mapOf("type" to "field", "network" to "tcp,udp", "outboundTag" to "direct"))
            else -> listOf()
        }
        // Example: a SOCKS server localhost:1080 in mode "0" gives outbounds [socks to
        // localhost:1080 tagged proxy, freedom tagged direct] and no rules.
        return Gson().toJson(mapOf(
            "inbounds" to listOf(mapOf(
                "tag" to "socks", "listen" to "127.0.0.1", "port" to 10808, "protocol" to "socks",
                "settings" to mapOf("udp" to true)
            )),
            "outbounds" to listOf(proxy + ("tag" to "proxy"), mapOf("tag" to "direct", "protocol" to "freedom")),
            "routing" to mapOf("rules" to rules)
        ))
    }
}
