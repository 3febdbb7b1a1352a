/*
 * Holds the one in-memory AngConfig, loaded from and saved as JSON in a single preference, and
 * changes it for the screens and the service. Server lookup goes through configs.index. Imports
 * turn vmess, ss and socks share links into VmessBean entries, and each change ends in save().
 */
package tech.obdelix.util

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.URLDecoder
import tech.obdelix.AngApplication
import tech.obdelix.R
import tech.obdelix.dto.AngConfig
import tech.obdelix.dto.AngConfig.VmessBean
import tech.obdelix.dto.EConfigType
import tech.obdelix.extension.defaultDPreference

object AngConfigManager {
    private const val PREF_CONFIG = "pref_ang_config"
    lateinit var configs: AngConfig
    var isRunning = false

    fun load() {
        val json = AngApplication.CONTEXT.defaultDPreference.getPrefString(PREF_CONFIG, "")
        // Gson gives null for the empty default, so a first run starts with an empty AngConfig.
        configs = Gson().fromJson(json, AngConfig::class.java) ?: AngConfig()
    }

    fun save() = AngApplication.CONTEXT.defaultDPreference.setPrefString(PREF_CONFIG, Gson().toJson(configs))

    /** Stores the server at [position], or appends it when [position] is -1. */
    fun saveServer(server: VmessBean, position: Int) {
        // Any position outside the list appends, not only -1.
        if (position in configs.vmess.indices) configs.vmess[position] = server else configs.vmess.add(server)
        save()
    }

    fun setActiveServer(index: Int) {
        // Not range-checked; an index outside vmess makes currConfig() null.
        configs.index = index
        save()
    }

    fun currConfig(): VmessBean? = configs.vmess.getOrNull(configs.index)
    fun currConfigName() = currConfig()?.remarks ?: ""
    fun currConfigType() = currConfig()?.configType ?: EConfigType.VMESS
    fun currConfigSubName() = configs.subItem.find { it.id == currConfig()?.subid }?.remarks ?: ""

    /**
     * Adds each share link of [text], one a line or as a base64 block of such lines, tagged with
     * [subid]; the servers that subscription added before are replaced. Returns how many it added.
     */
    fun importBatchConfig(text: String?, subid: String?): Int {
        if (text == null) return 0
        // Text with no "://" is read as base64. Text that cannot be decoded becomes empty and
        // imports nothing.
        val lines = if (text.contains("://")) text else decodeBase64(text.trim())
        val servers = lines.lines().mapNotNull { parseLink(it.trim(), subid ?: "") }
        if (servers.isNotEmpty()) {
            // Old servers of the subscription go only when the new text parsed to at least one
            // server; a null or empty subid removes nothing.
            if (!subid.isNullOrEmpty()) configs.vmess.removeAll { it.subid == subid }
            configs.vmess.addAll(servers)
            save()
        }
        return servers.size
    }

    /** Adds a CUSTOM server that runs [json] as it is; returns 0, or a string resource on failure. */
    fun importCustomizeConfig(json: String?): Int {
        if (json.isNullOrBlank()) return R.string.toast_config_file_invalid
        // Named after the count before it is added: with 2 servers it becomes "custom 3".
        saveServer(VmessBean(EConfigType.CUSTOM, "custom " + (configs.vmess.size + 1), config = json), -1)
        return 0
    }

    private fun parseLink(link: String, subid: String): VmessBean? = try {
        val body = link.substringAfter("://")
        when (link.substringBefore("://")) {
            "vmess" -> JsonParser.parseString(decodeBase64(body)).asJsonObject.let {
                // A missing port reads as "" and throws on toInt, so the link is skipped.
                fun field(name: String, default: String = "") = it.get(name)?.asString ?: default
                VmessBean(
                    EConfigType.VMESS, field("ps"), field("add"), field("port").toInt(), field("id"),
                    field("aid", "0").toInt(), field("scy", "auto"), field("net", "tcp"), subid
                )
            }
            "ss" -> hostServer(EConfigType.SHADOWSOCKS, body, subid).apply {
                val (method, password) = decodeBase64(body.substringBefore('#').substringBeforeLast('@')).split(':', limit = 2)
                security = method
                id = password
            }
            "socks" -> hostServer(EConfigType.SOCKS, body, subid)
            else -> null
        }
    } catch (e: Exception) {
        // A malformed line is dropped, and the rest of the batch still imports.
        null
    }

    /** Reads `userinfo@host:port#name` into a server of [type]. */
    private fun hostServer(type: EConfigType, body: String, subid: String): VmessBean {
        // In the example above hostPort is localhost:8388. The name after '#' URL-decodes to "my
        // ss", or is empty when there is no '#'.
        val hostPort = body.substringBefore('#').substringAfterLast('@')
        return VmessBean(
            type, URLDecoder.decode(body.substringAfter('#', ""), "UTF-8"),
            hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt(), subid = subid
        )
    }

    private fun decodeBase64(text: String) = try {
        // Maps the URL-safe alphabet to the standard one first.
        String(Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT))
    } catch (e: IllegalArgumentException) {
        ""
    }
}
