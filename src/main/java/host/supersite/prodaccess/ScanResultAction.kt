package host.supersite.prodaccess

import com.journeyapps.barcodescanner.ScanIntentResult

/**
 * Handles the result of the ZXing QR-scanning Activity launch.
 *
 * Forwards the scanned contents to [MainActivity.pair].
 */
internal class ScanResultAction(
    private val activity: MainActivity,
    private val result: ScanIntentResult,
) {
    suspend fun run() {
        // Contents are null when the scan was cancelled, and are forwarded unchanged.
        activity.pair(result.contents)
    }
}
