/*
 * Subclasses the barcode scanner's CaptureActivity without adding any behavior of its own.
 */
package app.dorbevo.provisioner;

import com.journeyapps.barcodescanner.CaptureActivity;

public class PortraitCaptureActivity extends CaptureActivity {
}
