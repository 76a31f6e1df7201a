/*
 * Gathers device, processor, network, display, sensor, storage and battery details and shows them
 * as text in a dialog-styled layout, with five sections that can be collapsed by tapping their
 * headers. onCreate registers a battery receiver, asks DeviceName for the device's market data in
 * the background, reads /proc/cpuinfo, wires each header to its toggle, and then calls
 * populateDeviceInfo. That method does nothing until the DeviceName callback has stored
 * deviceInfo, and the callback calls it again. Battery text reaches the screen only through the
 * batteryInfo field, which the receiver rewrites. Each toggle flips its flag and either blanks its
 * text view or refills it: the CPU section reuses the cached cpuInfo, the battery section uses the
 * latest batteryInfo, and the network, sensor and storage sections query again.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;
import com.safetytools.plugin.R;
import com.scottyab.rootbeer.RootBeer;

import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.TelephonyInfo;

import java.io.InputStream;
import java.util.List;

public class SystemInfoDialogActivity extends Activity {

    private final PackageInfo info = null;
    /**
     * Set to this activity in onCreate and passed to the network, root and battery-capacity
     * helpers, so none of them may run before onCreate.
     */
    private Context context;
    /**
     * Cache filled by readCpuInfo; the CPU toggle restores this text instead of reading the file
     * again.
     */
    private String cpuInfo = "";
    /**
     * Written only by handleBatteryIntent and read through getBatteryInfo; it stays empty until a
     * battery intent reports a present battery.
     */
    private String batteryInfo="";
    /**
     * Holds Settings.Secure.ANDROID_ID, read in onCreate and shown by populateDeviceInfo.
     */
    private String deviceId;
    /**
     * Stays null until the DeviceName callback runs; populateDeviceInfo returns early while it is
     * null.
     */
    private DeviceName.DeviceInfo deviceInfo = null;
    /**
     * Guards onDestroy, so the receiver is unregistered at most once.
     */
    boolean receiverRegistered = false;
    /**
     * One flag per section of this dialog; each opening starts with every section shown, as
     * populateDeviceInfo fills them all.
     */
    private boolean cpuCollapsed = false;
    private boolean networkCollapsed = false;
    private boolean sensorCollapsed = false;
    private boolean storageCollapsed = false;
    private boolean batteryCollapsed = false;

    /**
     * Section headers that also act as toggle buttons; onCreate assigns them before any click can
     * reach a toggle, and each toggle rewrites its header to show + when collapsed or - when
     * expanded.
     */
    private TextView  cpuSeparator,networkSeparator,sensorSeparator,storageSeparator,batterySeparator;

    /**
     * Expanding puts back the cpuInfo cached at the last readCpuInfo call, so the text matches
     * what was read at startup rather than a fresh read.
     */
    private final View.OnClickListener cpuToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView cpuValue = (TextView) findViewById(R.id.app_sys_info_hw_info);

            if(cpuCollapsed){
                cpuValue.setText(cpuInfo);
                cpuCollapsed = false;
                cpuSeparator.setText(" - Processor n CPU Info");
            } else {
                cpuCollapsed = true;
                // The view stays visible and only its text is blanked, so collapsing never changes
                // which views exist.
                cpuValue.setText("    ");
                cpuSeparator.setText(" + Processor n CPU Info");
            }
        }
    };

    private final View.OnClickListener networkToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView networkValue = (TextView) findViewById(R.id.app_sys_info_network_info);

            if(networkCollapsed){
                // Expanding runs getNetworkInfo again, so addresses or the operator can differ
                // from what was shown when the screen opened.
                networkValue.setText(getNetworkInfo());
                networkCollapsed = false;
                networkSeparator.setText(" - Network Info");
            } else {
                networkCollapsed = true;
                networkValue.setText("    ");
                networkSeparator.setText(" + Network Info");
            }
        }
    };

    private final View.OnClickListener sensorToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView sensorValue = (TextView) findViewById(R.id.app_sys_info_sensor_List);

            if(sensorCollapsed){
                // The sensor list is queried again on each expand.
                sensorValue.setText(getSensorInfo());
                sensorCollapsed = false;
                sensorSeparator.setText(" - Sensor Info");
            } else {
                sensorCollapsed = true;
                sensorValue.setText("    ");
                sensorSeparator.setText(" + Sensor Info");
            }
        }
    };

    private final View.OnClickListener storageToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView storageValue = (TextView) findViewById(R.id.app_sys_info_other_List);

            if(storageCollapsed){
                // Storage figures are recomputed on each expand.
                storageValue.setText(getStorageInfo());
                storageCollapsed = false;
                storageSeparator.setText(" - Storage Info");
            } else {
                storageCollapsed = true;
                storageValue.setText("    ");
                storageSeparator.setText(" + Storage Info");
            }
        }
    };

    private final View.OnClickListener batteryToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView batteryValue = (TextView) findViewById(R.id.app_sys_info_battery_List);

            if(batteryCollapsed){
                // Shows whatever the receiver last stored, so expanding can show newer battery
                // data than populateDeviceInfo did.
                batteryValue.setText(getBatteryInfo());
                batteryCollapsed = false;
                batterySeparator.setText(" - Battery Info");
            } else {
                batteryCollapsed = true;
                batteryValue.setText("    ");
                batterySeparator.setText(" + Battery Info");
            }
        }
    };

    /**
     * Lists one sensor name per line. If anything throws, the names gathered so far are returned,
     * which may be an empty string.
     */
    private String getSensorInfo() {
        String sensorInfo="";
        try {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (int i = 0; i < deviceSensors.size(); ++i) {
                sensorInfo+=deviceSensors.get(i).getName()+"\n";
            }

        }catch(Exception e){

        }
        return sensorInfo;

    }

    /**
     * Always returns two labelled lines, each ending in a newline; the value text comes from
     * DeviceUtils.
     */
    private String getStorageInfo() {
       String info = "Internal Storage : "+ DeviceUtils.getRootStorageInfo()+"\n";
        info += "External Storage : "+ DeviceUtils.getStorageInfo()+"\n";
                    return info;

    }

    /**
     * Builds the battery text from the extras of a battery intent and replaces batteryInfo with
     * it. When the present extra is missing or false, nothing changes and the previous text, empty
     * at first, remains.
     */
    private void handleBatteryIntent(Intent intent) {
        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        if (present) {
            String infoString = "";
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);

            // Any health code not listed, including the default of 0 when the extra is missing,
            // goes to the Unknown branch.
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    infoString = "Health : Cold";
                    break;

                case BatteryManager.BATTERY_HEALTH_DEAD:
                    infoString = "Health : Dead";
                    break;

                case BatteryManager.BATTERY_HEALTH_GOOD:
                    infoString = "Health : Good";
                    break;

                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    infoString = "Health : Over Heat";
                    break;

                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    infoString = "Health : Over Voltage";
                    break;

                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    infoString = "Health : Unspecified Failure Heat";
                    break;

                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                default:
                    infoString = "Health : " + "Unknown";
                    break;
            }

            infoString += "\n";


            // A value of -1 marks a missing extra; the percent line is left out when either level
            // or scale is absent.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level != -1 && scale != -1) {
                // Calculate the battery percentage
                int percentage = (int) (((float) level / (float) scale) * 100.0f);
                // Float division, then truncation: level 3 of scale 4 gives 75, and level 1 of
                // scale 3 gives 33.33, shown as 33.
                infoString += "Battery Pct : " + percentage + " %";
            }

            // Each field ends with a newline even when its value was skipped, so the fields keep a
            // fixed line order.
            infoString += "\n";

            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // A missing extra defaults to 0, which matches none of the cases and reads as None.
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    infoString += "Plugged : AC Main";
                    break;

                case BatteryManager.BATTERY_PLUGGED_USB:
                    infoString += "Plugged : USB";
                    break;

                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    infoString += "Plugged : Wireless";
                    break;

                default:
                    infoString += "Plugged : None";
                    break;
            }

            infoString += "\n";

            infoString += "Battery Charging Status : ";

            // A missing status extra reads as -1 and falls through to the default branch.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    infoString += "Charging";
                    break;

                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    infoString += "Discharging";
                    break;

                case BatteryManager.BATTERY_STATUS_FULL:
                    infoString += "Full";
                    break;

                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    infoString += "Unknown";
                    break;

                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                default:
                    infoString += "Discharging";
                    break;
            }

            infoString += "\n";

            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (!"".equals(extras.getString("technology"))) {
                    infoString += "Technology : " + extras.getString("technology");
                }
            }

            infoString += "\n";

            // The extra is in tenths of a degree Celsius, so 312 prints as 31.2°C; zero or
            // negative readings are left out.
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

            if (temperature > 0) {
                infoString += "Temperature : " + ((float)temperature / 10f) + "\u00B0C";
            }

            infoString += "\n";

            // The extra is already in millivolts; 0, the default when missing, leaves the line
            // out.
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

            if (voltage > 0) {
                infoString += "Voltage : " + voltage + " mV";
            }

            infoString += "\n";

            // Uses the context field set in onCreate; a result of 0 from getBatteryCapacity means
            // unknown, and the line is left out.
            long capacity = getBatteryCapacity(context);
                    if (capacity > 0) {
                        infoString += "Capacity : " + capacity + " mAh";
                    }
                    batteryInfo = infoString;
        }
    }

    /**
     * Runs for the battery-changed broadcast and the power connect and disconnect broadcasts. It
     * only updates the batteryInfo field and touches no view.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          handleBatteryIntent(intent);
        }
    };

    /**
     * Fills every text view of the dialog. Until deviceInfo arrives it returns at once, and the
     * callback triggers it again later. An exception in any step stops the remaining views from
     * being filled, with no message.
     */
    private void populateDeviceInfo() {
        if (deviceInfo == null) {
            return;
        }
        try {
            ((TextView) findViewById(R.id.app_sys_info_device_name)).setText(deviceInfo.marketName);
            ((TextView) findViewById(R.id.app_sys_info_manufacturer)).setText(deviceInfo.manufacturer);
            ((TextView) findViewById(R.id.app_sys_info_model)).setText(deviceInfo.model);
            ((TextView) findViewById(R.id.app_sys_info_code_name)).setText(deviceInfo.codename);
            ((TextView) findViewById(R.id.app_sys_info_srno)).setText(DeviceUtils.getSerialNumber());
            ((TextView) findViewById(R.id.app_sys_info_device_id)).setText(deviceId);
            ((TextView) findViewById(R.id.app_sys_info_android_version)).setText(DeviceUtils.getAndroidVersionInfo());
            ((TextView) findViewById(R.id.app_sys_info_android_build)).setText(Build.DISPLAY);
            ((TextView) findViewById(R.id.app_sys_info_kernel_version)).setText(System.getProperty("os.version"));
            // RootBeer is tried first, and DeviceUtils.isDeviceRooted is used only if RootBeer
            // throws.
            final TextView rootedView = (TextView) findViewById(R.id.app_sys_info_rooted);
            try {
                RootBeer rootBeer = new RootBeer(context);
                if (rootBeer.isRooted()) {
                    rootedView.setText("Yes");
                } else {
                    rootedView.setText("No");
                }
            } catch (Exception e){
                if(DeviceUtils.isDeviceRooted()){
                    rootedView.setText("Yes");
                } else {
                    rootedView.setText("No");
                }
            }
            ((TextView) findViewById(R.id.app_sys_info_hw_info)).setText(readCpuInfo());
            ((TextView) findViewById(R.id.app_sys_info_network_info)).setText(getNetworkInfo());
            ((TextView) findViewById(R.id.app_sys_info_display_info)).setText(getDisplayInfo());
            ((TextView) findViewById(R.id.app_sys_info_sensor_List)).setText(getSensorInfo());
            ((TextView) findViewById(R.id.app_sys_info_other_List)).setText(getStorageInfo());
            ((TextView) findViewById(R.id.app_sys_info_battery_List)).setText(getBatteryInfo());

        } catch(Exception e){

        }
    }

    /**
     * Builds connection, MAC, IP and telephony lines, leaving out each telephony value that is
     * null or empty. If any call throws, the lines built before it are returned.
     */
    private String getNetworkInfo() {
        String info = "";
        try {
            info += NetworkUtils.getConnectionInfo(context)+"\n";
            // Only the interface named wlan0 is asked for its MAC address.
            info += "MAC : "+NetworkUtils.getMacAddress("wlan0")+"\n";
            // The boolean chooses the address family: true for IPv4, false for IPv6.
            info += "IP Address V4 : "+NetworkUtils.getIpAddress(true)+"\n";
            info += "IP Address V6 : "+NetworkUtils.getIpAddress(false)+"\n";
            TelephonyInfo telephonyInfo = new TelephonyInfo(context);
            String imeiString = telephonyInfo.getImei();
            if (imeiString != null && !imeiString.isEmpty()) {
                info += "IMEI : "+imeiString+"\n";
            }
            String operator = telephonyInfo.getOperator();
            if (operator != null && !operator.isEmpty()) {
                info += "Operator : "+operator+"\n";
            }
            String countryCode = telephonyInfo.getCountryCode();
            if (countryCode != null && !countryCode.isEmpty()) {
                info += "Country Code : "+countryCode+"\n";
            }
            String simCountryCode = telephonyInfo.getSimCountryCode();
            if (simCountryCode != null && !simCountryCode.isEmpty()) {
                info += "SIM Country Code : "+simCountryCode+"\n";
            }
            String simSerialNumber = telephonyInfo.getSimSerialNumber();
            if (simSerialNumber != null && !simSerialNumber.isEmpty()) {
                info += "SIM Sr No : "+simSerialNumber+"\n";
            }
            String mccMnc = telephonyInfo.getMccMnc();
            if (mccMnc != null && !mccMnc.isEmpty()) {
                info += "MCC + MNC : "+mccMnc+"\n";
            }
            String number = telephonyInfo.getPhoneNumber();
            if (number != null && !number.isEmpty()) {
                info += "Number : "+number+"\n";
            }

        } catch (Exception e){

        }
        return info;

    }

    /**
     * Runs cat on /proc/cpuinfo as a child process and appends its output in 1024-byte chunks
     * until read returns -1. cpuInfo is reset first, so repeated calls replace the text rather
     * than add to it. On failure the stack trace is printed and the partial text is returned.
     */
    private String readCpuInfo() {
        ProcessBuilder cmd;
        String[] args = {"/system/bin/cat", "/proc/cpuinfo"};

        cmd = new ProcessBuilder(args);
        byte[] buffer = new byte[1024];
        Process process = null;
        cpuInfo = "";
        try {
            process = cmd.start();
            InputStream in = process.getInputStream();

            int count;
            while ((count = in.read(buffer)) != -1) {
                String v = new String(buffer, 0, count);
                cpuInfo = cpuInfo + v;
            }
            in.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // ends the child process and closes its streams, on success and on a read error alike
            if (process != null) process.destroy();
        }

        return cpuInfo;
    }

    /**
     * Formats the current resources' display metrics as five labelled lines: pixel size, density
     * factor, density DPI and the physical X and Y pixels per inch.
     */
    private String getDisplayInfo() {
        String info = "";
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        info += "Resolution : "+metrics.widthPixels+" x " +metrics.heightPixels+" pixels\n";
        info += "Density scaling : "+metrics.density+"\n";
        info += "DPI : "+metrics.densityDpi+"\n";
        info += "Pixels per inch X : "+metrics.xdpi+"\n";
        info += "Pixels per inch Y : "+metrics.ydpi+"\n";

        return info;
    }

    /**
     * Order matters: setContentView must come before any findViewById, and context must be set
     * before populateDeviceInfo or the receiver uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_info_dialog);

        context = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Battery-changed is a sticky broadcast, so the current battery state can reach the
        // receiver soon after registering, without waiting for a change.
        registerReceiver(batteryReceiver, filter);
        receiverRegistered = true;

       // The callback stores the result, which may be null when DeviceName reports an exception;
       // populateDeviceInfo then returns without filling anything.
       DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo device, Exception exception) {
                deviceInfo = device;
                populateDeviceInfo();
            }
        });

        // Fills the cpuInfo cache even if populateDeviceInfo never gets past its null check, so
        // the CPU toggle still has text to restore.
        readCpuInfo();
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        cpuSeparator = (TextView) findViewById(R.id.app_sys_info_seprator_cpu_info);
        cpuSeparator.setOnClickListener(cpuToggle);
        networkSeparator = (TextView) findViewById(R.id.app_sys_info_seprator_network_info);
        networkSeparator.setOnClickListener(networkToggle);
        sensorSeparator = (TextView) findViewById(R.id.app_sys_info_seprator_sensor_info);
        sensorSeparator.setOnClickListener(sensorToggle);
        storageSeparator = (TextView) findViewById(R.id.app_sys_info_seprator_other_list);
        storageSeparator.setOnClickListener(storageToggle);
        batterySeparator = (TextView) findViewById(R.id.app_sys_info_seprator_battery_list);
        batterySeparator.setOnClickListener(batteryToggle);

        // Takes effect only if the DeviceName callback has already stored deviceInfo; otherwise
        // the callback's own call fills the views.
        populateDeviceInfo();

    }

    /**
     * Unregistering a receiver that is not registered throws, so the flag ensures
     * unregisterReceiver runs only once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(batteryReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Returns 0 below Lollipop, where the battery properties cannot be read. Callers treat 0 as
     * unknown and leave the capacity line out.
     */
    public long getBatteryCapacity(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager mBatteryManager =
                    (BatteryManager)ctx.getSystemService(Context.BATTERY_SERVICE);
            Long chargeCounter = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            Long capacity = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            if (chargeCounter != null && capacity != null) {
                // The charge counter is in microampere-hours: dividing it by the remaining-charge
                // percent, times 100, and by 1000 gives mAh. For example, a counter of 2,000,000 at
                // 50 percent gives 4,000.
                long value = (long) (((float) chargeCounter / (float) capacity)
                        * 100f / 1000f);

                return value;
            }
        }
        return 0;
    }

    /**
     * Returns the text last built by handleBatteryIntent, an empty string until a present battery
     * has been reported.
     */
    String getBatteryInfo() {
        return batteryInfo;
    }

}
