/*
 * A stand-in of ML Kit's code scanner (com.google.android.gms:play-services-code-scanner), not the
 * real library: only the classes and members that QrScreens.kt calls. The camera is a device, so
 * this scanner "sees" the text that the start's `scan TEXT` or a test gave it (the system property
 * draledex.scan, used up by one scan) and fails, as a scan that read nothing, when none was given.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode

/** Which barcode formats a scan reports. */
class GmsBarcodeScannerOptions private constructor(val formats: List<Int>) {
    /** Builds the options; only the formats are kept. */
    class Builder {
        private var formats = emptyList<Int>()
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = listOf(format) + more.toList() }
        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

/** A scanner client: one scan per call. */
interface GmsBarcodeScanner {
    fun startScan(): Task<Barcode>
}

/** Hands out scanner clients. */
object GmsBarcodeScanning {
    /** The system property that holds what the camera sees on the next scan. */
    private const val SEES = "draledex.scan"

    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            // Used up by this scan, so a second scan without a new `scan` fails as an empty camera would.
            val seen = System.getProperty(SEES)?.also { System.clearProperty(SEES) }
            return if (seen != null) Task(Barcode(seen), null) else Task(null, Exception("No code was scanned."))
        }
    }
}
