package app.pritanix.spen

/** Exposes the [SPenLifecycle] owned by a host. */
interface SPenHost {
    /**
     * The host owns this instance and only exposes it here.
     */
    val sPenLifecycle: SPenLifecycle
}
