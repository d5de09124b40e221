/*
 * Holds per-resource allow-lists for a bot and answers whether one I2C address, USB vendor/product
 * pair, BLE service UUID, Modbus register, serial port or network host may be used, each check
 * passing outright when its collection is empty.
 */
package com.galrevia.core

/**
 * Defines the capability permissions granted to a GalreVia bot.
 * An empty set or list places no restriction on that kind of resource.
 */
data class CapabilityScope(
    val allowedI2cAddresses: Set<Int> = emptySet(),
    val allowedUsbVidPid: Set<Pair<Int, Int>> = emptySet(),
    val allowedBleServiceUuids: Set<String> = emptySet(),
    val allowedModbusRegisterRanges: List<IntRange> = emptyList(),
    val allowedSerialPorts: Set<String> = emptySet(),
    val allowedNetworkHosts: Set<String> = emptySet()
) {
    companion object {
        /**
         * Every collection is empty, so every check returns true.
         */
        val UNRESTRICTED = CapabilityScope()
    }

    fun isI2cAddressAllowed(address: Int): Boolean {
        if (allowedI2cAddresses.isEmpty()) return true // Empty means every address is allowed.
        return address in allowedI2cAddresses
    }

    fun isUsbVidPidAllowed(vid: Int, pid: Int): Boolean {
        if (allowedUsbVidPid.isEmpty()) return true
        // Both IDs must match one stored pair together, so (1, 2) fails if only (1, 3) is stored.
        return (vid to pid) in allowedUsbVidPid
    }

    fun isBleServiceAllowed(uuid: String): Boolean {
        if (allowedBleServiceUuids.isEmpty()) return true
        // Compares case-insensitively, so an upper-case UUID matches its lower-case entry.
        return allowedBleServiceUuids.any { it.equals(uuid, ignoreCase = true) }
    }

    fun isModbusRegisterAllowed(register: Int): Boolean {
        if (allowedModbusRegisterRanges.isEmpty()) return true
        // A register passes if any range holds it, so 5 passes with 0..3 and 4..9.
        return allowedModbusRegisterRanges.any { register in it }
    }

    fun isSerialPortAllowed(port: String): Boolean {
        if (allowedSerialPorts.isEmpty()) return true
        return port in allowedSerialPorts
    }

    fun isNetworkHostAllowed(host: String): Boolean {
        if (allowedNetworkHosts.isEmpty()) return true
        return host in allowedNetworkHosts
    }
}
