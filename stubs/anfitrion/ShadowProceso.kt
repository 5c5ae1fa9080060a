// Parte del anfitrión bajo Robolectric: android.os.Process.sendSignal entrega la señal
// como en un teléfono (el de Robolectric no hace nada). Se registra en robolectric.properties.
package es.dallato.app.anfitrion

import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowProcess

@Implements(Process::class)
class ShadowProceso : ShadowProcess() {
    companion object {
        @JvmStatic
        @Implementation
        fun sendSignal(pid: Int, signal: Int) {
            ProcessBuilder("kill", "-$signal", "$pid").start().waitFor()
        }
    }
}
