/*
 * Point-of-sale login result: session and device tokens, seller identity, the bound router's
 * address and details, voucher plans and money state.
 */
package app.dorbevo.provisioner;

import java.util.ArrayList;
import java.util.List;

public class AuraCloudClient$PosLoginResult {
    public String boundDeviceName = "";
    public long creditLimitCents = 0;
    public String deviceToken = "";
    public String message = "";
    public String name = "";
    /**
     * Commission as a percentage, so 20.0 means a fifth of the price.
     */
    public double commissionPct = 20.0d;
    public String pin = "";
    public List<VoucherPlan> plans = new ArrayList<>();
    public String posId = "";
    /**
     * Money fields are whole cents in longs; businessMode chooses whether the prepaid balance or
     * the unsettled debt applies.
     */
    public long prepaidBalanceCents = 0;
    public String routerId = "";
    public String routerIp = "";
    public String routerModel = "";
    public String routerName = "";
    public int routerPort = 8728;
    public String routerSerial = "";
    public int statusCode = 200;
    public boolean success = false;
    public String tenantId = "";
    public String token = "";
    public String businessMode = "consignment";
    public long unsettledDebtCents = 0;
    public boolean isFirstActivation = false;
}
