// Plain stand-in for the V2Ray core, the engine that runs a config: it takes the config,
// keeps the running flag and the traffic counters, and moves no traffic itself.
package v2ray

import org.json.JSONObject

class V2RayCore {
    var isRunning = false
        private set
    var config = ""
        private set
    var uplink = 0L
    var downlink = 0L

    /** Throws on a config that is not a JSON object, as the core refuses it. */
    fun start(config: String) {
        JSONObject(config)
        this.config = config
        uplink = 0
        downlink = 0
        isRunning = true
    }

    fun stop() {
        isRunning = false
    }

    /** Bytes moved in one direction since the last query. */
    fun queryStats(uplink: Boolean): Long {
        val bytes = if (uplink) this.uplink else downlink
        if (uplink) this.uplink = 0 else downlink = 0
        return bytes
    }
}
