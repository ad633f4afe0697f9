/*
 * A stand-in of ML Kit's Barcode (com.google.mlkit:barcode-scanning-common), not the real library:
 * only what QrScreens.kt reads. The camera scanner is a device, so the app is built against this
 * plain stand-in (stubs/scanner, README) instead of Play services' code scanner.
 */
package com.google.mlkit.vision.barcode.common

/** One code the scanner read: its text, if it holds text. */
class Barcode(val rawValue: String?) {
    companion object {
        /** QR codes, as the real constant. */
        const val FORMAT_QR_CODE = 256
    }
}
