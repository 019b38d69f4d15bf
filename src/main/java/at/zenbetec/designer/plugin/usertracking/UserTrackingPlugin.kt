/*
 * Registers an empty Capacitor plugin under the name UserTracking.
 */
package at.zenbetec.designer.plugin.usertracking

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "UserTracking")
class UserTrackingPlugin : Plugin()
