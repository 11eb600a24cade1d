/*
 * Updates the watch's link screen as an account-link request moves on: the QR and code when ready,
 * then a Wi-Fi hint and errors as status text. Each callback compares its request number with the
 * activity's current generation, so a superseded request cannot overwrite the screen of a newer
 * one.
 */
package app.lanvaro.wear

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.lanvaro.media.WatchLink

/** The watch presenting its account-link challenge: a QR to scan with the phone camera, plus the
 *  address and code. Callbacks from an older request are ignored. */
class ShowLinkListener(
    private val request: Int,
    private val activity: MainActivity,
    private val status: TextView,
    private val qrImage: ImageView,
    private val addressView: TextView,
    private val codeView: TextView,
) : AccountLink.Listener {

    override fun onReady(address: String, code: String, qr: Bitmap) {
        if (request != activity.generation) return
        status.text = "Escaneie com a câmera do celular"
        qrImage.setImageBitmap(qr)
        qrImage.visibility = View.VISIBLE
        addressView.text = address
        // The label and the formatted code sit on separate lines.
        codeView.text = "Código\n" + WatchLink.pretty(code)
    }

    override fun onWaitingForWifi() {
        if (request != activity.generation) return
        status.text = "Procurando Wi-Fi… Conecte o relógio a uma rede Wi-Fi (a mesma do celular)."
    }

    override fun onLinked(name: String) {
        // Stopping the link and the toast happen even for a stale request; only the switch to the
        // account screen checks the generation.
        activity.stopLink()
        activity.toast(if (name.isBlank()) "Conta conectada" else "Conectado: $name")
        if (request == activity.generation) activity.showAccount()
    }

    override fun onError(message: String) {
        if (request == activity.generation) status.text = message
    }
}
