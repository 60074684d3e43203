package app.web;

import com.solvodor.jianzhan.wep.ScanActivity;

import g.d.a.v;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class ScanOptionsFactory {

    // 支持的条码类型
    public static final Collection<String> SUPPORTED_FORMATS;
    static {
        SUPPORTED_FORMATS = Collections.unmodifiableList(Arrays.asList("CODE_128", "QR_CODE"));
    }

    public static v createScanOptions() {
        v scanOptions = new v();
        scanOptions.k(SUPPORTED_FORMATS);
        scanOptions.i(0);
        scanOptions.j(ScanActivity.class);
        scanOptions.h(false);
        scanOptions.g(true);
        return scanOptions;
    }
}
