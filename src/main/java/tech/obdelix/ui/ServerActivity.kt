/*
 * Edits a copy of one server through a generated form and saves it back by position. It then posts
 * AddServerSuccessEvent so listeners can refresh. The two subclasses reuse it for Shadowsocks and
 * SOCKS with fewer fields.
 */
package tech.obdelix.ui

import android.os.Bundle
import org.greenrobot.eventbus.EventBus
import tech.obdelix.R
import tech.obdelix.dto.AngConfig.VmessBean
import tech.obdelix.dto.EConfigType
import tech.obdelix.event.AddServerSuccessEvent
import tech.obdelix.extension.showForm
import tech.obdelix.util.AngConfigManager

/** Edits the server at the `position` extra (-1 adds one); [labels] name remarks, address, port, id, alterId, security, null leaving one out. */
open class ServerActivity(
    private val type: EConfigType = EConfigType.VMESS,
    private val labels: List<Int?> = listOf(
        R.string.remarks, R.string.address, R.string.port, R.string.id, R.string.alter_id, R.string.security
    )
) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val position = intent.getIntExtra("position", -1)
        // A copy, so the stored server changes only on save; an out-of-range position gives a
        // fresh server of type.
        val server = AngConfigManager.configs.vmess.getOrNull(position)?.copy() ?: VmessBean(type)
        title = server.configType.name
        // Always six values, in label order. Where a label is null or missing, showForm hands back
        // the value unchanged, so Server4Activity keeps id, alterId and security as they were.
        val values = server.run { listOf(remarks, address, port.toString(), id, alterId.toString(), security) }
        showForm(labels, values) {
            server.remarks = it[0]
            server.address = it[1]
            // A port that is not a number becomes 0.
            server.port = it[2].toIntOrNull() ?: 0
            server.id = it[3]
            server.alterId = it[4].toIntOrNull() ?: 0
            server.security = it[5]
            AngConfigManager.saveServer(server, position)
            EventBus.getDefault().post(AddServerSuccessEvent())
            finish()
        }
    }
}

class Server3Activity : ServerActivity(
    EConfigType.SHADOWSOCKS,
    listOf(R.string.remarks, R.string.address, R.string.port, R.string.password, null, R.string.method)
)

class Server4Activity : ServerActivity(EConfigType.SOCKS, listOf(R.string.remarks, R.string.address, R.string.port))
