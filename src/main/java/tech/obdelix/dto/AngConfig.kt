package tech.obdelix.dto

import java.util.UUID

/**
 * CUSTOM servers carry a whole core config in VmessBean.config, and that JSON runs instead of the
 * other fields.
 */
enum class EConfigType { VMESS, CUSTOM, SHADOWSOCKS, SOCKS }

/** The saved servers and subscriptions; `index` outside `vmess` means no server is selected. */
data class AngConfig(
    var index: Int = -1,
    val vmess: ArrayList<VmessBean> = ArrayList(),
    val subItem: ArrayList<SubItemBean> = ArrayList()
) {
    /** One server. Shadowsocks keeps its password in `id` and its method in `security`. */
    data class VmessBean(
        var configType: EConfigType = EConfigType.VMESS,
        var remarks: String = "",
        var address: String = "",
        var port: Int = 0,
        var id: String = "",
        var alterId: Int = 0,
        var security: String = "",
        var network: String = "tcp",
        var subid: String = "",
        var config: String = ""
    )

    /**
     * id is a fresh UUID for each item; servers imported from the subscription carry it as their
     * subid.
     */
    data class SubItemBean(
        var id: String = UUID.randomUUID().toString(),
        var remarks: String = "",
        var url: String = ""
    )
}
