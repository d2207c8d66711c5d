/*
 * Device record whose equality and hash depend only on uuid, ignoring name and active.
 */
package app.models

open class ConnectedDevice(val name: String, val uuid: String) {
    @JvmField var active = false

    override fun equals(other: Any?): Boolean {
        return (other as? ConnectedDevice)?.uuid == uuid
    }

    override fun hashCode(): Int = uuid.hashCode()
}
