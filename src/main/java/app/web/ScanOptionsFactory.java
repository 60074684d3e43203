/*
 * Builds the ScanOptions used to launch ScanActivity: only CODE_128 and QR_CODE are decoded, on
 * camera index 0, without a beep, and with the barcode image kept in the result.
 */
package app.web;

import com.solvodor.jianzhan.wep.ScanActivity;

import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class ScanOptionsFactory {

    // 支持的条码类型
    public static final Collection<String> SUPPORTED_FORMATS;
    static {
        // The list is wrapped as unmodifiable, so any attempt to change the shared constant throws
        // UnsupportedOperationException.
        SUPPORTED_FORMATS = Collections.unmodifiableList(Arrays.asList("CODE_128", "QR_CODE"));
    }

    public static ScanOptions createScanOptions() {
        ScanOptions scanOptions = new ScanOptions();
        scanOptions.setDesiredBarcodeFormats(SUPPORTED_FORMATS);
        scanOptions.setCameraId(0);
        scanOptions.setCaptureActivity(ScanActivity.class);
        scanOptions.setBeepEnabled(false);
        scanOptions.setBarcodeImageEnabled(true);
        return scanOptions;
    }
}
