// Stands in for the maker's core-SDK device info (device.DeviceInfo). Working replacement: the ids CoreSdk keeps
// for this install.
package device

class DeviceInfo(val smDid: String, val atUuid: String)
