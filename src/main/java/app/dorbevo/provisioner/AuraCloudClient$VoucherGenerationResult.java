/*
 * Voucher batch result: batch id, the created pins, count created and trial allowance left.
 */
package app.dorbevo.provisioner;

import java.util.ArrayList;
import java.util.List;

public class AuraCloudClient$VoucherGenerationResult {
    public String batchId = "";
    public boolean isRoaming = false;
    public boolean isTrial = false;
    public String message = "";
    public List<String> pins = new ArrayList<>();
    public int quantityCreated = 0;
    public int remainingTrialVouchers = 50;
    /**
     * Defaults to 200 even when success is false, so check success first.
     */
    public int statusCode = 200;
    public boolean success = false;
}
