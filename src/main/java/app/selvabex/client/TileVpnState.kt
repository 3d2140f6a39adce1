package app.selvabex.client

/** The three states that [VpnTileService] draws. */
enum class TileVpnState { DISCONNECTED, CONNECTING, CONNECTED }
