/*
 * Wraps the Knox enterprise SDK in one lazily created shared instance that reads and sets device
 * restrictions, application state and kiosk hardware-key rules. The constructor fetches the
 * enterprise manager and its application and restriction policies and swallows any failure, and
 * isReady() reports whether all three were obtained. Most setters either return the policy call's
 * boolean or map it to the strings "OK" and "Failed", turning an exception into false or "Failed".
 * Several methods use the stored objects outside a try block, so callers should check isReady()
 * first.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.List;

public class KnoxPolicyManager {
	
    /**
     * Stays null until the constructor obtains it. The kiosk-mode methods fetch a fresh KioskMode
     * from it on each call.
     */
    private EnterpriseDeviceManager enterpriseManager = null;
    private ApplicationPolicy applicationPolicy = null;
    private RestrictionPolicy restrictionPolicy = null;
	/**
	 * Cached by getInstance, so only the first caller's context is used to build it.
	 */
	private static KnoxPolicyManager instance;

    public KnoxPolicyManager(Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
    	
        // Catching Throwable rather than Exception also covers linkage errors. Any field assigned
        // before a failure keeps its value, and isReady() inspects those values.
        try {
        	
    	 	enterpriseManager = EnterpriseDeviceManager.getInstance(context);
    	 	applicationPolicy = enterpriseManager.getApplicationPolicy();
    	 	restrictionPolicy = enterpriseManager.getRestrictionPolicy();
    	 	
    	 	// The result is discarded, so only a thrown failure matters here. Because all three
    	 	// fields are already set by this point, isReady() still returns true after such a
    	 	// failure.
    	 	enterpriseManager.getDeviceInventory();
   	
        } catch (Throwable e) {
        	// KNOX not available; isReady() reports false
        }
    }
    
    static public KnoxPolicyManager getInstance(Context context) {
    	if (instance==null) {
    		instance = new KnoxPolicyManager(context);
    	}
    	return instance;
    }
    
	/**
	 * Returns false only when KEYCODE_MENU is in the blocked list. A null or empty list, or an
	 * exception while reading it, counts as allowed. For example, a blocked list holding only
	 * KEYCODE_BACK still returns true.
	 */
	public boolean isMenuKeyAllowed(){

		// This line sits outside the try, so a null enterpriseManager throws NullPointerException
		// to the caller.
		KioskMode kioskMode = enterpriseManager.getKioskMode();
		try {
			List<Integer> blocked = kioskMode.getAllBlockedHardwareKeys();
			if (blocked==null || blocked.size()==0) {
				return true;
			}
			for (int i=0; i<blocked.size(); i++) {
				if (blocked.get(i).equals(KeyEvent.KEYCODE_MENU) == true) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public boolean isStatusBarHidden(Context context) {
		// Nothing is caught here, so Knox failures reach the caller.
		return enterpriseManager.getKioskMode().isStatusBarHidden();
	}
    
    public boolean isReady()
    {
    	// True when the constructor obtained all three objects. It does not check whether later
    	// Knox calls succeed.
    	return (enterpriseManager != null && applicationPolicy != null && restrictionPolicy != null);
    }

    public boolean isUsbDebuggingEnabled() {
    	return (restrictionPolicy.isUsbDebuggingEnabled());
    }

	/**
	 * Runs the same scan as isMenuKeyAllowed, but for KEYCODE_VOLUME_UP.
	 */
	public boolean isVolumeUpKeyAllowed() {
		KioskMode kioskMode = enterpriseManager.getKioskMode();
		try {
			List<Integer> blocked = kioskMode.getAllBlockedHardwareKeys();
			if (blocked==null || blocked.size()==0) {
				return true;
			}
			for (int i=0; i<blocked.size(); i++) {
				if (blocked.get(i).equals(KeyEvent.KEYCODE_VOLUME_UP) == true) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public boolean isWifiEnabled() {
		try {
			// The true argument is passed straight to the Knox query. Any exception reads as
			// disabled.
			return (restrictionPolicy.isWiFiEnabled(true));
		} catch (Exception e) {
			e.printStackTrace();	
			return false;
		}
	}

    public boolean disableApp(String appName) {
    	try {
    		return applicationPolicy.setDisableApplication(appName);
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public boolean enableApp(String appName) {
    	try {
    		return applicationPolicy.setEnableApplication(appName);
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * Availability is judged only by whether these two SDK calls throw an Exception.
     */
    public boolean isKnoxAvailable() {
    	boolean available=true;
		try {
			CustomDeviceManager custom = CustomDeviceManager.getInstance();
			int apiLevel = EnterpriseDeviceManager.getAPILevel();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return available;
    }
    
    /**
     * Returns "OK" only when the policy call returns true. A false result and an exception both
     * give "Failed".
     */
    public String uninstallApp(String appName, boolean keepData) {
        String status = "Failed";
        boolean result = false;
        try {
            result=applicationPolicy.uninstallApplication(appName, keepData);
            if(result) {
                status = "OK";
            }
        } catch (Exception e) {
        }
        return status;
    }   


    public String wipeAppData(String appName) {
		String status = "Failed";
		boolean result = false;
		try {
            result = applicationPolicy.wipeApplicationData(appName);
        
            if(result) {
                status = "OK";
            }
        }catch (Exception e) {
        }
        return status;
    }
    
    /**
     * Returns allowBluetooth's own result; an exception is printed and gives false.
     */
    public boolean setBluetoothAllowed(boolean allowed) {
    	try {
    		return restrictionPolicy.allowBluetooth(allowed);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    public String setFactoryResetAllowed(boolean allowed) {
		String status = "Failed";
		boolean result = false;
		try {
            result = restrictionPolicy.allowFactoryReset(allowed);
        
            if(result) {
                status = "OK";
            }
        }catch (Exception e) {
        }
        return status;
	   }
       
    public boolean setFirmwareRecoveryAllowed(boolean allowed) {
    	try {
    		return restrictionPolicy.allowFirmwareRecovery(allowed);
    	} catch (Exception e) {
    		return false;
    	}
	   }
       
     /**
      * A negative keycode returns "Failed" at once without touching Knox. Success means
      * allowHardwareKeys returned any non-null list, even an empty one. For example, KEYCODE_BACK
      * with allowed false is sent as a one-element list.
      */
     public String setHardwareKeyAllowed(boolean allowed, int keycode, Context context) {

			String status = "Failed";
			boolean result = false;
			
	        if (keycode<0)
	        	return status;
	        
	        // Fetched before the try, so a null enterpriseManager throws instead of returning
	        // "Failed".
	        KioskMode kioskModePolicy  =enterpriseManager.getKioskMode();
	        
	        try {
	            
	            List<Integer> hardwareKeyCodeList=new ArrayList<Integer>();
	            Integer hardwareKeyCode=new Integer(keycode);

	            hardwareKeyCodeList.add(hardwareKeyCode);
	           
	            List<Integer> returnHardwareKeyList = kioskModePolicy.allowHardwareKeys(hardwareKeyCodeList, allowed);

	            if (returnHardwareKeyList!=null){
	            	result=true;
	            }
	            
	        } catch (Exception e) {
	          
	        }  
			
	        if(result) {
	        	status="OK";
	        } else {
	        	status = "Failed";
	        }
	        return status;
	   }
       
     
     /**
      * Returns "OK" only when allowMultiWindowMode returns true; an exception leaves result false.
      */
     public String setMultiWindowAllowed(boolean allowed) {

	           String status = "Failed";
	           boolean result = false;

	           KioskMode kioskModePolicy  =enterpriseManager.getKioskMode();

	           try {
	               result=kioskModePolicy.allowMultiWindowMode(allowed);
	                    
	           } catch (Exception e) {
	           }
	      
	           if(result) {
	        	   status="OK";
	           }
	           else {
	        	   status = "Failed";
	           }
	           return status;
	   }
       
   
       public String setOtaUpgradeAllowed(boolean allowed) {
		    String status = "Failed";
			boolean result = false;
			try{
				result = restrictionPolicy.allowOTAUpgrade(allowed);
                if(result) {
                    status = "OK";
				}
            } catch (Exception e) {
            }
            return status;
	   }
       
    public String setStatusBarExpansionAllowed(boolean allowed) {
		    String status = "Failed";
			boolean result = false;
			try{
				result = restrictionPolicy.allowStatusBarExpansion(allowed);
                if(result) {
                    status = "OK";
				}
            } catch (Exception e) {
            }
            return status;
	   }
    
    public boolean setDeveloperModeAllowed(boolean allowed) {
    	try {
    		return restrictionPolicy.allowDeveloperMode(allowed);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    public boolean setNonMarketAppsAllowed(boolean allowed) {
    	try {
    		return restrictionPolicy.setAllowNonMarketApps(allowed);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    public boolean setWifiAllowed(boolean allowed) {
    	try {
    		return restrictionPolicy.allowWiFi(allowed);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Passes allowed to allowSVoice and maps its boolean to "OK" or "Failed".
     */
    public String setVoiceAssistantAllowed(boolean allowed) {
    	String status = "Failed";
    	
    	try {
			boolean result = restrictionPolicy.allowSVoice(allowed);
			if (result) {
				status = "OK";
			}
    	} catch (Exception e) {
    	}
    	
    	return status;
    }
    
    /**
     * Zero comes back both on failure and for a real zero size, so callers cannot tell the two
     * apart.
     */
    public long getAppCodeSize(String appPkg){
    	try {
    		return applicationPolicy.getApplicationCodeSize(appPkg);
    	} catch (Exception e) {
    		return 0;
    	}
    }
    
    public long getAppDataSize(String appPkg){
    	try {
    		return applicationPolicy.getApplicationDataSize(appPkg);
    	} catch (Exception e) {
    		return 0;
    	}
    }
    
    /**
     * Not wrapped in a try, so Knox exceptions reach the caller.
     */
    public boolean isAppEnabled(String appName) {
        return applicationPolicy.getApplicationStateEnabled(appName);
    }
    
	
	/**
	 * Hides the status bar when hide is true. Returns "OK" only if Knox reports success.
	 */
	public String setStatusBarHidden(boolean hide, Context context) {
		String status = "Failed";
		boolean result = false;
		try {
			result = enterpriseManager.getKioskMode().hideStatusBar(hide);
            
			if(result) {
				status = "OK";
			} 
		} catch (Exception e) {
		}	
	
		return status;
	}
	
	public boolean isStatusBarExpansionAllowed()  {
		try{
			return restrictionPolicy.isStatusBarExpansionAllowed();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
	}
	
	public boolean isBackKeyAllowed() {
		KioskMode kioskMode = enterpriseManager.getKioskMode();
		try {
			List<Integer> blocked = kioskMode.getAllBlockedHardwareKeys();
			if (blocked==null || blocked.size()==0) {
				return true;
			}
			for (int i=0; i<blocked.size(); i++) {
				if (blocked.get(i).equals(KeyEvent.KEYCODE_BACK) == true) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	public boolean isBluetoothEnabled() {
		try {
			return restrictionPolicy.isBluetoothEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();	
			return false;
		}
	}

	
	/**
	 * Reads the current expansion setting and writes the same value back. It returns true unless
	 * either call throws, and the setting keeps its value.
	 */
	public boolean resetStatusBarExpansion() {
		try {
			restrictionPolicy.allowStatusBarExpansion(restrictionPolicy.isStatusBarExpansionAllowed());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
    
	
	public boolean isFactoryResetAllowed() {
		return restrictionPolicy.isFactoryResetAllowed();
	}
	
	/**
	 * The setting argument is passed to Knox unchanged.
	 */
	public boolean isFirmwareRecoveryAllowed(boolean setting) {
		return restrictionPolicy.isFirmwareRecoveryAllowed(setting);
	}
	
	/**
	 * Any exception, including one from a null enterpriseManager, yields false, so false can mean
	 * either blocked or unknown.
	 */
	public boolean isHardwareKeyAllowed(int keycode, Context context)  {
		KioskMode kioskModePolicy;
		try{
			kioskModePolicy = enterpriseManager.getKioskMode();
            return kioskModePolicy.isHardwareKeyAllowed(keycode);
        }catch (Exception e) {
            return false;
        }  
	}
	
	
	public boolean isHomeKeyEnabled() {
		return restrictionPolicy.isHomeKeyEnabled();
	}
	
	
	public boolean isMultiWindowAllowed() {
	    boolean result = false;
	    KioskMode kioskModePolicy  =enterpriseManager.getKioskMode();
	    // A null kiosk policy reads as not allowed.
	    if(kioskModePolicy != null){
	        result = kioskModePolicy.isMultiWindowModeAllowed();
	    }
	    
	    return result;
	}
    
    public boolean isOtaUpgradeAllowed() {
		return restrictionPolicy.isOTAUpgradeAllowed(); 
	}

    public boolean isPowerOffAllowed() {
		return restrictionPolicy.isPowerOffAllowed();
    }
	
}
