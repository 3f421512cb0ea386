/*
 * Update check result whose defaults mean no update: hasUpdate false, version code 1.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$AppUpdateInfo {
    public String apkUrl = "https://updates.example/static/VoucherApp.apk";
    public String changelog = "";
    public boolean forceUpdate = false;
    public boolean hasUpdate = false;
    public int latestVersionCode = 1;
    public String latestVersionName = "1.0.0";
}
