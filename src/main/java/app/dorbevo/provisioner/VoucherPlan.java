/*
 * Describes a sellable voucher plan with its time, data and rate limits, and moves it to and from
 * org.json objects using the same eight keys in fromJson and toJson. The text fields are parsed
 * only when asked: price into a number or cents, the data limit into bytes, and all three limits
 * into a display subtitle.
 */
package app.dorbevo.provisioner;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherPlan {
    public String id;
    public String name;
    public String price;
    public String timeLimit;
    public String dataLimit; // Format: "500MB", "1GB", "Ilimitado"
    public String rateLimit;
    public int sharedUsers = 1;
    public String profileName; // Optional custom profile name, e.g., "diario_1gb"

    public VoucherPlan() {
    }

    /**
     * Missing keys take defaults: a time-based id, price 20.00, time limit 1d and profile name
     * default. Unlike the constructors, this method derives no profile name.
     */
    public static VoucherPlan fromJson(JSONObject obj) {
	VoucherPlan plan = new VoucherPlan();
	plan.id = obj.optString("id", "plan_" + System.currentTimeMillis());
	plan.name = obj.optString("name", "Plan");
	plan.price = obj.optString("price", "20.00");
	plan.timeLimit = obj.optString("timeLimit", "1d");
	plan.dataLimit = obj.optString("dataLimit", "");
	plan.rateLimit = obj.optString("rateLimit", "");
	plan.sharedUsers = obj.optInt("sharedUsers", 1);
	plan.profileName = obj.optString("profileName", "default");
	return plan;
    }

    /**
     * A usable time value wins, with its spaces removed; otherwise the name is used, with spaces
     * turned into underscores. Anything other than letters, digits, underscore and hyphen is then
     * dropped. For example, ("Plan Semanal", "Ilimitado") gives plan_semanal, ("Plan", "1 d")
     * gives 1d, and two nulls give plan.
     */
    public static String generateProfileName(String durationName, String durationValue) {
	String name = "plan";
	if (durationValue != null && !durationValue.isEmpty() && !durationValue.equalsIgnoreCase("Ilimitado")) {
	    name = durationValue.toLowerCase().replace(" ", "");
	} else if (durationName != null) {
	    name = durationName.toLowerCase().replace(" ", "_");
	}
	// Sanitize
	return name.replaceAll("[^a-zA-Z0-9_-]", "");
    }

    public VoucherPlan(String id, String name, String price, String timeLimit, String dataLimit, String rateLimit,
	    int sharedUsers, String profileName) {
	this.id = id;
	this.name = name;
	this.price = price;
	this.timeLimit = (timeLimit != null) ? timeLimit : "";
	this.dataLimit = (dataLimit != null) ? dataLimit : "";
	this.rateLimit = (rateLimit != null) ? rateLimit : "";
	// A user count of zero or less becomes 1. A null or empty profile name is derived from the
	// name and the raw time limit.
	this.sharedUsers = (sharedUsers > 0) ? sharedUsers : 1;
	this.profileName = (profileName != null && !profileName.isEmpty()) ? profileName
		: generateProfileName(name, timeLimit);
    }

    public VoucherPlan(String id, String name, String price, String timeLimit, String dataLimit, String rateLimit,
	    String profileName) {
	this(id, name, price, timeLimit, dataLimit, rateLimit, 1, profileName);
    }

    /**
     * The time part is always present and shows Ilimitado when unset. The data and rate parts are
     * added only when set and not marked unlimited. For example, 1d, 1GB and 2M/2M give "⏱️ 1d · 💾
     * 1GB · ⚡ 2M/2M".
     */
    public String getDisplaySubtitle() {
	StringBuilder sb = new StringBuilder();

	// 1. Time Limit Part
	if (timeLimit == null || timeLimit.isEmpty() || timeLimit.equalsIgnoreCase("Ilimitado")) {
	    sb.append("⏱️ Ilimitado");
	} else {
	    sb.append("⏱️ ").append(timeLimit);
	}

	// 2. Data Limit Part
	if (dataLimit != null && !dataLimit.isEmpty() && !dataLimit.equalsIgnoreCase("Ilimitado")) {
	    sb.append(" · 💾 ").append(dataLimit);
	}

	// 3. Speed Part
	if (rateLimit != null && !rateLimit.isEmpty() && !rateLimit.equalsIgnoreCase("Sin límite")) {
	    sb.append(" · ⚡ ").append(rateLimit);
	}

	return sb.toString();
    }

    public int getPriceCents() {
	// Rounding absorbs floating-point error, so 19.99 gives 1999 rather than 1998.
	return (int) Math.round(getPriceDouble() * 100);
    }

    public double getPriceDouble() {
	try {
	    // Keeps only digits and dots, so "$20.50 MXN" parses as 20.5. A null price, or a result
	    // with several dots, falls back to 0.
	    String cleaned = price.replaceAll("[^0-9.]", "");
	    return Double.parseDouble(cleaned);
	} catch (Exception e) {
	    return 0;
	}
    }

    // Returns the data limit in bytes, or 0 for unlimited
    public long getBytesTotal() {
	if (dataLimit == null || dataLimit.trim().isEmpty() || dataLimit.equalsIgnoreCase("Ilimitado")) {
	    return 0; // Unlimited
	}
	// Units are binary multiples, and the unit letters are stripped. For example, "1.5 GB" becomes
	// 1.5 × 1073741824 = 1610612736 bytes. A bare number is read as bytes by Long.parseLong, so
	// "1.5" or "500B" fails and returns 0, the same as unlimited.
	String val = dataLimit.trim().toUpperCase().replace(" ", "");
	try {
	    double multiplier = 1;
	    if (val.endsWith("GB") || val.endsWith("G")) {
		multiplier = 1024 * 1024 * 1024;
		val = val.replace("GB", "").replace("G", "");
	    } else if (val.endsWith("MB") || val.endsWith("M")) {
		multiplier = 1024 * 1024;
		val = val.replace("MB", "").replace("M", "");
	    } else if (val.endsWith("KB") || val.endsWith("K")) {
		multiplier = 1024;
		val = val.replace("KB", "").replace("K", "");
	    } else {
		return Long.parseLong(val);
	    }
	    return (long) (Double.parseDouble(val) * multiplier);
	} catch (Exception e) {
	    return 0;
	}
    }

    public JSONObject toJson() {
	JSONObject obj = new JSONObject();
	try {
	    // When a field is null, put drops its key, so fromJson later applies that key's default.
	    obj.put("id", id);
	    obj.put("name", name);
	    obj.put("price", price);
	    obj.put("timeLimit", timeLimit);
	    obj.put("dataLimit", dataLimit);
	    obj.put("rateLimit", rateLimit);
	    obj.put("sharedUsers", sharedUsers);
	    obj.put("profileName", profileName);
	} catch (JSONException e) {
	}
	return obj;
    }
}
