/*
 * Drives an identity-card reader and a companion power board over the serial device /dev/ttyHSL1,
 * reporting results through IdCardCallBack. init unpacks the decoder's data files, opens the
 * device and reports success or failure. getIdCardInfo then starts a ScanThread whose begin2Read
 * loop sends find, select and read commands, parses a card reply into Info, and runs PMU. PMU
 * averages the board's battery level, updates a power-icon service and switches VBUS charging
 * against the phone battery level that batteryReceiver records. The loop runs while isRunning,
 * guarded by mSync, stays true; close, a read or write exception, a repeatedly unreadable level or
 * a low average level clears it, and close stops the thread before releasing the UART.
 */
package com.priteria.idcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.priteria.hitownsdk.IdtPartsManager;
import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance owns its own UART manager and battery receiver, but mReadRun is static, so all
 * instances share a single scan-thread slot.
 */
public class PriteriaIDcard {
	private static final String TAG = "PriteriaIDcard";
	private static final String UART_DEVICE = "/dev/ttyHSL1";

	// 警告:以下定义不可随意更改*********************************************************
	private static final byte[] OPEN_IDCARD_DEVICE = new byte[] { 0x17, 0x17, 0x00,
			0x05, (byte) 0x9A, 0x02, 0x05, 0x01, 0x06 };		// 开启 READ IDCARD DEVICES		 
	private static final byte[] OPEN_IDCARD_DEVICE_OK = new byte[] { 0x17, 0x17,
			0x00, 0x05, (byte) 0x9B, 0x02, 0x05, 0x01, 0x06 };	// 开启 IDCARD OK
	private static final byte[] OPEN_IDCARD_DEVICE_ERR = new byte[] { 0x17, 0x17,
			0x00, 0x05, (byte) 0x9B, 0x02, 0x05, 0x02, 0x06 };	// 开启 IDCARD ERR
	private static final byte[] CLOSE_IDCARD_DEVICE = new byte[] { 0x17, 0x17,
			0x00, 0x05, (byte) 0x9A, 0x02, 0x05, 0x00, 0x06 };	// 关闭 READ IDCARD DEVICES
	private static final byte[] OPCL_IDCARD_DEVICE_ERR = new byte[] { 0x17,
			0x17, 0x00, 0x05, (byte) 0x9A, 0x02, 0x05, 0x02, 0x06 };
	private static final byte[] IDCARD_DEVICE_ID = new byte[] { 0x17, 0x17,
			0x00, 0x04, (byte) 0x9A, 0x01, 0x01, 0x05 };		// 开发板ID
	private static final byte[] DEVICE_POWER_LEVEL = new byte[] { 0x17, 0x17,
			0x00, 0x04, (byte) 0x9A, 0x01, 0x02, 0x05 };		// 获取电池电量 //power level
	private static final byte[] ENABLE_VBUS = new byte[] { 0x17, 0x17, 0x00,
			0x05, (byte) 0x9A, 0x02, 0x08, 0x01, (byte) 0xA1 };	// U2_VBUS_EN        	// Charge
	private static final byte[] DISABLE_VBUS = new byte[] { 0x17, 0x17, 0x00,
			0x05, (byte) 0x9A, 0x02, 0x08, 0x00, (byte) 0xA1 };	// Discharge
	private static final byte[] POWER_KEYS = new byte[] { 0x17, 0x17, 0x00, 0x04,	// 关开按钮开关机 设置		
			(byte) 0xFE, (byte) 0xF1, (byte) 0xF1, (byte) 0xE0 }; 
	private static final byte[] LED_CONTROL_2_F = new byte[] { 0x17, 0x17, 0x00, 0x04,	// LED 自动闪烁
			(byte) 0xF0, 0x00, 0x02, 0x10, 0x10, 0x00 };
	private static final byte[] LED_CONTROL_2_L = new byte[] { 0x17, 0x17, 0x00, 0x04,	// LED 自动闪烁
			(byte) 0xF0, 0x00, 0x01, 0x30, 0x30, 0x00 }; 
	private static final byte[] LED_CONTROL_4_L = new byte[] { 0x17, 0x17, 0x00, 0x04,	// LED 常亮 
			(byte) 0xF0, 0x00, 0x04, 0x60, 0x60, 0x00 }; 
	private static final byte[] LED_CONTROL_ONLINE = new byte[] { 0x17, 0x17, 0x00, 0x04,// LED 常亮
			(byte) 0xF0, 0x00, 0x01, (byte)0xFF, 0x00, 0x00 }; 
	/**
	 * readResponse drops five leading bytes and the last byte before comparing, so this 11-byte
	 * pattern needs a 17-byte reply; FIND_CARD_OK (15) needs 21 and SELECT_CARD_OK (19) needs 25.
	 */
	private static final byte[] CHECK_DEVICE_OK = new byte[] { (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00,
			0x00, (byte) 0x80, (byte) 0x84 };					// IDCARD  Connection Status OK:AA AA AA 96 69 00 04 00 00 80 84
	private static final byte[] FIND_CARD = new byte[] { 0x17, 0x17, 0x00, 
			0x0C, 0x6A, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			0x69, 0x00, 0x03, 0x20, 0x01, 0x22, 0x0D };			// Command FIND_CARD
	private static final byte[] FIND_CARD_OK = new byte[] { (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x08, 0x00,		// FIND CARD OK
			0x00, (byte) 0x9F, 0x00, 0x00, 0x00, 0x00, (byte) 0x97 };
	private static final byte[] SELECT_CARD = new byte[] { 0x17, 0x17, 0x00, 
			0x0C, 0x6A, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			0x69, 0x00, 0x03, 0x20, 0x02, 0x21, 0x0D };			// Command SELECT_CARD
	private static final byte[] SELECT_CARD_OK = new byte[] { (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x0C, 0x00,		// SELECT CARD OK
			0x00, (byte) 0x90, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, (byte) 0x9C };
	private static final byte[] READ_CARD = new byte[] { 0x17, 0x17,
			0x00, 0x0C, 0x6A, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			0x69, 0x00, 0x03, 0x30, 0x01, 0x32, 0x0D };			// Command READ_CARD
	private static final byte[] READ_FINGER = new byte[] { 0x17, 0x17, 0x00,
			0x0C, 0x6A, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			0x69, 0x00, 0x03, 0x30, 0x10, 0x23, 0x0D };			// Command READ_FINGER
	private static final byte[] FINGER_REBACK1 = new byte[] { (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00,
			0x41, 0x45 };										// have no finger 
	/**
	 * These 14 bytes must equal bytes 5 through 18 of a 1301-byte card reply for readCardData to
	 * parse it.
	 */
	private static final byte[] DATA_HEAD = new byte[] { (byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x08, 0x00, 0x00, (byte) 0x90,
			0x01, 0x00, 0x04, 0x00 };							// READBACK CARD DATA HEAD
	private static final byte[] LICENSE = new byte[12];

	// 注意:以上定义不可随意更改*********************************************************

	private IdtPartsManager mUartManager = null;

	private Context mContext = null;
	private IdCardCallBack mCallBack = null;

	/**
	 * files/wltlib under the app directory; holds the unpacked decoder files and the zp.bmp photo
	 * that getPhoto reads back.
	 */
	private File mHome = null;

	/**
	 * Keeps begin2Read looping; set true by getIdCardInfo, cleared by close and by the error and
	 * low-power paths.
	 */
	private boolean isRunning = false;

	/**
	 * Passed as the state argument of onReceived.
	 */
	public static final int RESULT_INIT_SUCCED = 999;
	public static final int RESULT_ERRO_INIT = 1000;
	public static final int RESULT_ERRO_BUSY = 1001;
	public static final int RESULT_ERRO_WRITE = 1002;
	public static final int RESULT_ERRO_READ = 1003;

	public static final int IDCARD_SETP_FIND = 2000;
	public static final int IDCARD_SETP_SELECT = 2001;
	public static final int IDCARD_SETP_READ = 2002;
	public static final int IDCARD_DEVICE = 2004;
	public static final int IDCARD_DEVICE_POWERKEY = 2008;
	public static final int IDCARD_DEVICE_POWER_WARN = 3001;
	/**
	 * Set by init_device from the open reply and read once by init to pick the reported result.
	 */
	private boolean device_check = false;

	static ScanThread mReadRun;
	
	/**
	 * isDischarge records that VBUS was enabled successfully, so PMU does not resend the enable
	 * command on every pass.
	 */
	private boolean isCharging = false;
	private boolean isDischarge = false;
	/**
	 * before is the last level sent to the icon service; elevel the latest reading or average;
	 * mlevel the phone battery percent, or -1 when no receiver was registered.
	 */
	private int before = 0,elevel = 0,mlevel = 0;
	private int sampleCount = 0;
	/**
	 * Rolling window of the last 10 in-range readings; elevelsum is kept equal to their sum and
	 * sampleCount stops mattering once it reaches 10.
	 */
	private int elevels[] = new int[10];
	private int elevelsum = 0;

	/**
	 * Lets close unregister the receiver only when init_device actually registered it.
	 */
	private boolean isRegisterBatterReceiver = false;

	private Object mSync = new Object();

	/**
	 * In the calls shown, source is 1 and errorcode is -1 each time; state carries a result code
	 * and mInfo is an Info only with IDCARD_SETP_READ.
	 */
	public interface IdCardCallBack {
		void onReceived(int source, int state, int errorcode, Object mInfo);
	}

	/**
	 * Blocks the caller for at least 1.7 s of sleeps before and after device setup, then reports
	 * RESULT_INIT_SUCCED or RESULT_ERRO_INIT through the callback.
	 */
	public void init(Context context, IdCardCallBack callback) {
		mContext = context;
		mCallBack = callback;
		Log.v(TAG, "mContext = " + mContext);
		
		try {
			mHome = new File(mContext.getFilesDir().getAbsolutePath(), "wltlib");
			if (!mHome.exists()) {
				mHome.mkdirs();
			}

			// unpack keeps existing files, so assets are copied only on the first run.
			unpack(new File(mHome, "base.dat"), mContext.getAssets().open(
					"base.dat"));
			unpack(new File(mHome, "license.lic"), mContext.getAssets().open(
					"license.lic"));

			IDCReaderSDK.wltInit(mHome.getAbsolutePath());

			sleep(200);		
			
			init_device();
			
			sleep(1000);			

			// device_check was just set by init_device from the device's reply to
			// OPEN_IDCARD_DEVICE.
			if (device_check) {
				// "InitID success ...";
				mCallBack.onReceived(1, RESULT_INIT_SUCCED, -1,
						null);
			} else {
				// "InitID failed..";
				mCallBack
						.onReceived(1, RESULT_ERRO_INIT, -1, null);
			}
			
			sleep(200);

		} catch (Exception e) {
			e.printStackTrace();
			// "InitID failed..";
			mCallBack.onReceived(1, RESULT_ERRO_INIT, -1, null);
			Log.e(TAG, "init erro", e);
		}
	}
	
	/**
	 * Opens the UART, takes over battery monitoring from the power service, then sends the open
	 * command and checks its reply.
	 */
	private void init_device() {

		Bundle response = null;
		
		mUartManager = new IdtPartsManager();
		mUartManager.init(UART_DEVICE);
										
		sleep(200);

		// stopService returns true only when a matching running service was stopped; only then is
		// the battery receiver registered.
		if (mContext.stopService(new Intent("android.intent.ACTION_DEVICE_POWER_SERVICE_ICON"))) {
			mContext.sendBroadcast(new Intent("android.intent.ACTION_DEVICE_POWER_SERVICE_STOP"));
			mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			isRegisterBatterReceiver = true;
		} else {
			Log.w(TAG,"stopService -1");
			mContext.sendBroadcast(new Intent("android.intent.ACTION_DEVICE_POWER_SERVICE_STOP"));
			// With mlevel at -1, none of PMU's VBUS conditions hold, since each needs mlevel of at
			// least 0 or above 10.
			mlevel = -1;
		}
		
		mUartManager.write(LED_CONTROL_2_F);	// set led for Init device 
		sleep(50);
			
		mUartManager.write(OPEN_IDCARD_DEVICE);
		sleep(50);
		
    	// Compares the raw reply from byte 0, unlike readResponse, and needs exactly nine bytes.
    	response = readResponse_check(OPEN_IDCARD_DEVICE_OK);
		if (response.getBoolean("isOK")) {
			Log.d(TAG, "---> init_device():OPEN_IDCARD_DEVICE_OK");
			device_check = true;
		} else {
			Log.d(TAG, "---> init_device():OPEN_IDCARD_DEVICE_ERR");
			device_check = false;
		}
	} 
	
	/**
	 * Sends FIND_CARD and reports the init result codes according to whether the reply matches
	 * CHECK_DEVICE_OK.
	 */
	private void check_idcard_conenction_status() {
		Bundle response = null;

		writeCmd(FIND_CARD); // Find IDCard
        sleep(50);
    	
    	response = readResponse(CHECK_DEVICE_OK);

		if (response.getBoolean("isOK")) {
			mCallBack.onReceived(1, RESULT_INIT_SUCCED, -1,
					null);
		} else {
			mCallBack.onReceived(1, RESULT_ERRO_INIT, -1, null);
		}
	}

	/**
	 * Runs su and writes a chmod 777 command for the path; a non-zero exit or any exception
	 * becomes a SecurityException.
	 */
	private void chmod(String device_path) {
		try {
			Process su = Runtime.getRuntime().exec("/system/bin/su");
			String cmd = "chmod 777 " + device_path + "\n" + "exit\n";
			su.getOutputStream().write(cmd.getBytes());
			if (su.waitFor() != 0) {
				throw new SecurityException();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SecurityException();
		}
	}

	/**
	 * Copies the stream to the file in 4096-byte chunks until read returns 0 or -1; the stream is
	 * closed on both paths.
	 */
	private void unpack(File file, InputStream resource) throws IOException {
		if (file.exists()) {
			resource.close();
			return;
		}
		byte[] buffer = new byte[4096];
		FileOutputStream out = new FileOutputStream(file);
		int length;
		while ((length = resource.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		resource.close();
		out.close();
	}

	/**
	 * Starts a continuous scan; results arrive through the callback, and the loop runs until
	 * isRunning is cleared.
	 */
	public void getIdCardInfo() {
		synchronized (mSync) {
			// A thread still running while isRunning is true means a scan is active, so the call
			// is refused with RESULT_ERRO_BUSY.
			if (isRunning && mReadRun.isAlive()) {
				// "IdCardCallBack too fast, please wait....";
				mCallBack.onReceived(1, RESULT_ERRO_BUSY, -1, null);
				return;
			}
		}

		// Waiting for the previous thread to finish, plus a 300 ms pause, keeps two loops from
		// sharing the UART.
		if (mReadRun != null) {
			try {
				mReadRun.join();
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mReadRun = null;
		}

		mReadRun = new ScanThread();
		synchronized (mSync) {
			isRunning = true;
		}
		mReadRun.start();
	}

	public boolean getState() {
		synchronized (mSync) {
			return isRunning;
		}
	}
	
	private class ScanThread extends Thread {
		public void run() {
			begin2Read();
		}
	}

	/**
	 * Each pass is find, then select only if find matched, then read only if select matched; PMU
	 * runs on every pass, matched or not.
	 */
	private void begin2Read() {

		Bundle response = null;

		do {
			writeCmd(FIND_CARD);
			sleep(50);
		
	    	response = readResponse(FIND_CARD_OK);
			
			if (response.getBoolean("isOK")) {

				mCallBack.onReceived(1, IDCARD_SETP_FIND, -1, null); 
				
				writeCmd(SELECT_CARD); // Select IDCard
				sleep(50);
				
		    	response = readResponse(SELECT_CARD_OK);
		    	
				if (response.getBoolean("isOK")) {
					mCallBack.onReceived(1, IDCARD_SETP_SELECT, -1, null);
					
					writeCmd(READ_CARD); // Read IDCard
					sleep(100);
					
					Info mInfo = readCardData(DATA_HEAD);
					if (mInfo != null) {
						mCallBack.onReceived(1, IDCARD_SETP_READ, -1, mInfo);
					}else{
						// A negated step code signals that the read command was sent but no valid
						// 1301-byte reply was parsed.
						mCallBack.onReceived(1, -IDCARD_SETP_READ, -1, null);
					}
				}
			}		
		
	        PMU();

			if (!isRunning) {
				break;
			}
		} while (true);

	} 
	
	// Averages the device battery level, updates the power icon and switches VBUS charging
	private int PMU(){
		// Readings below 1000 mean not charging; 1000 plus the level means charging, as
		// getDeviceLevel encodes it.
		elevel =  getDeviceLevel();
        if(elevel < 1000){
        	if(elevel >= 0 && elevel <= 100) {
        		
				// Drop the oldest sample from the sum, shift the window left and append the new
				// one.
				elevelsum -= elevels[0];
				System.arraycopy(elevels, 1, elevels, 0, elevels.length - 1);
				elevels[elevels.length - 1] = elevel;
				elevelsum += elevels[elevels.length - 1];
				if (sampleCount < elevels.length) {
					// During warm-up the divisor is the sample count: readings 80 then 70 give
					// 80/1 = 80, then 150/2 = 75.
					elevel = elevelsum / ++sampleCount;
				} else {
					elevel = elevelsum / elevels.length;
				}
				
  		 		if(elevel != before) {
        			before = elevel;
		   			mContext.startService(new Intent("android.intent.ACTION_DEVICE_POWER_SERVICE_ICON").putExtra("level", elevel).putExtra("id", 101));
        		}
        		
        		
        		// Enable VBUS when the phone is at 0 to 10 percent and the board average is above
        		// 10; phone 26 forces a disable; above 25 percent, or the board dropping to 10 or
        		// below, disables it.
        		if (mlevel >= 0 && mlevel <= 10 && elevel > 10) {
		   			if(!isDischarge && setVbusEnable()) {
        				isDischarge = true;
        			}
        		} else if (mlevel == 26) { // 26 -- Flag for keep disable VBUS
		   			if(setVbusDisable()){
            			isDischarge = false;
            		}
        		} else if (((mlevel > 25 && mlevel <= 100) || (mlevel > 10 && elevel <= 10)) && isDischarge){
	        		if(setVbusDisable()){
            			isDischarge = false;
            		}
		   		}				

        		// An average of 5 or less stops the scan loop and sends IDCARD_DEVICE_POWER_WARN.
        		if (elevel <= 5) {
					synchronized (mSync) {
						isRunning = false;
					}
					mCallBack.onReceived(1, IDCARD_DEVICE_POWER_WARN, -1, null);
				}
        			        		                		                
        	} else if (elevel == -1) {
        		// A failed read gets three more tries 100 ms apart; only three further -1 results
        		// stop the loop, report RESULT_ERRO_INIT and broadcast the OTG lock. Other values,
        		// such as -2, are ignored.
        		int k = 0; 
        		for (int i = 0; i < 3; i++) {
        			sleep(100);
        			elevel =  getDeviceLevel();
					if (elevel == -1) {
						k = k+1;	
					}
					if (k >= 3) {
						synchronized (mSync) {	
							isRunning = false;
						}
						mCallBack.onReceived(1, RESULT_ERRO_INIT, -1, null);
						mContext.sendBroadcast(new Intent("android.intent.ACTION_USB_OTG_LOCK"));
					}
        		}	
        	}
        	if (isCharging) {
        		isCharging = false;
        	}       
        } else {
        	
			// The charging branch stores level % 1000 in the same window, so charging and
			// non-charging samples are averaged together.
			elevelsum -= elevels[0];
			System.arraycopy(elevels, 1, elevels, 0, elevels.length - 1);
			elevels[elevels.length - 1] = (elevel % 1000);
			elevelsum += elevels[elevels.length - 1];
			
			if (sampleCount < elevels.length) {
				// 1000 is added back after averaging: a stored 60 averaged alone gives 60 + 1000 =
				// 1060, which tells the icon service the board is charging.
				elevel = elevelsum / ++sampleCount + 1000;
			} else {
				elevel = elevelsum / elevels.length + 1000;
			}	
			
   		 	if(elevel != before) {
   		 		before = elevel;
    			mContext.startService(new Intent("android.intent.ACTION_DEVICE_POWER_SERVICE_ICON").putExtra("level", elevel).putExtra("id", 101));
    		}	
        	
        	// On the switch into charging, the icon service is sent the level again even if it did
        	// not change.
        	if(!isCharging) {
        		isCharging = true;
	   			mContext.startService(new Intent("android.intent.ACTION_DEVICE_POWER_SERVICE_ICON").putExtra("level", elevel).putExtra("id", 101));
        	}
        	
   			// While the board charges, VBUS is enabled until the phone reports 100 percent, then
   			// disabled.
   			if (mlevel >= 0 && mlevel < 100 ) {
	   			if(!isDischarge && setVbusEnable()) {
    				isDischarge = true;
    			}
    		} else if (mlevel == 100 && isDischarge) { 
        		if(setVbusDisable()){
        			isDischarge = false;
        		}
	   		}
        }
		return 0;
	}
	
	/**
	 * Records the phone battery percent for PMU; registered only when init_device stopped the
	 * power service.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();       
	        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
	       	    int level = intent.getIntExtra("level", -1);
	    		int scale = intent.getIntExtra("scale", 100);

	    		// Scaled to a percent: level 50 with scale 200 gives 25.
	    		mlevel = (level*100)/scale;
	    		// 26 is treated as a signal to keep VBUS disabled, acted on at once when the board
	    		// reading is between 1 and 100.
	    		if (elevel > 0 && elevel <= 100 && mlevel == 26) { // Flag for keep disable VBUS
	        		if(setVbusDisable()){
	        			isDischarge = false;	        			
	        		}
	    		}
	        } 
	    }
	};	

	/**
	 * Returns -1 without a manager or with an empty reply, -2 for an unrecognised reply, and
	 * otherwise the level from byte 9.
	 */
	public int getDeviceLevel() {
		byte[] buffer = new byte[32];

		if(mUartManager == null)
			return -1;
		
		mUartManager.write(DEVICE_POWER_LEVEL); // device_level
		sleep(50);

		try {
			if (mUartManager.read_mini(buffer) == 0) {
				return -1;
			}
		} catch (Exception e) {
			synchronized (mSync) {
				isRunning = false;
			}
			mCallBack.onReceived(1, RESULT_ERRO_INIT, -1, null);
		}
		
		// Formatter prints a negative byte as its unsigned value, so this checks byte 4 against
		// 0x9B.
		String mstring = String.format("%02x", buffer[4]);

		if (0x0C == buffer[3] && mstring.equals("9b") && 0x01 == buffer[5] && 0x02 == buffer[6]) {
			if(buffer[11] == 0) { // charging: level is reported as 1000 + level
				return buffer[9]+1000;
			} else {
				return buffer[9];
			}
		} else {
			return -2;
		}
	}


	/**
	 * Any non-empty reply counts as success; its content is not checked. A read exception stops
	 * the loop and reports RESULT_ERRO_INIT.
	 */
	public Boolean setVbusEnable() {
		byte[] buffer = new byte[10];

		mUartManager.write(ENABLE_VBUS);
		sleep(100);
		try {
			int size = mUartManager.read_mini(buffer);
			if (size != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG,"setVbusEnable");
			synchronized (mSync) {
				isRunning = false;
			}
			mCallBack.onReceived(1, RESULT_ERRO_INIT, -1, null);
			return false;
		}
	}

	/**
	 * Same as setVbusEnable, but sends DISABLE_VBUS.
	 */
	public Boolean setVbusDisable() {
		byte[] buffer = new byte[10];

		mUartManager.write(DISABLE_VBUS);
		sleep(100);
		try {
			int size = mUartManager.read_mini(buffer);
			if (size != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG,"setVbusDisable");
			synchronized (mSync) {
				isRunning = false;
			}
			mCallBack.onReceived(1, RESULT_ERRO_INIT, -1, null);
			return false;
		}
	}

	/**
	 * A write exception is reported and stops the loop but is not rethrown, so the caller still
	 * goes on to read a reply.
	 */
	private void writeCmd(byte[] cmd) {
		try {
			mUartManager.write(cmd);
		} catch (Exception e) {
			mCallBack.onReceived(1, RESULT_ERRO_WRITE, -1, null);
			synchronized (mSync) {
				isRunning = false;
			}
			Log.e(TAG, "write  erro CMD = " + bytesToHexString(cmd));
		}
	}

	/**
	 * Reads one reply and logs its length; a read exception reports RESULT_ERRO_READ without
	 * clearing isRunning.
	 */
	private void readProductID() {

		int lenth = 0;
		byte[] buffer = new byte[32];
		byte[] result = new byte[0];

		try {
			lenth = mUartManager.read_mini(buffer);

			if (lenth > 0) {
				result = Arrays.copyOfRange(buffer, 5, lenth - 1);
			}

			Log.d(TAG, "readProductID :lenth = " + lenth);

		} catch (Exception e) {
			Log.d(TAG, "readProductID Failed..");
			mCallBack.onReceived(1, RESULT_ERRO_READ, -1, null);
		}
	}

	/**
	 * Returns null unless exactly 1301 bytes arrive and bytes 5 through 18 match resOK.
	 */
	private Info readCardData(byte[] resOK) {
		Info info = null;

		int lenth = 0;
		byte[] buffer = new byte[1301];
		byte[] info_buffer = new byte[1384];

		try {
			lenth = mUartManager.read(buffer);
			Log.d(TAG, "readCardData lenth = " + lenth);

		} catch (Exception e) {
			Log.d(TAG, "readCardData Failed..");
			synchronized (mSync) {
				isRunning = false;
			}
			mCallBack.onReceived(1, RESULT_ERRO_READ, -1, null);
		}

		if (lenth == 1301) {
			byte[] temp = Arrays.copyOfRange(buffer, 5, 19);
			for (int i = 0; i < temp.length; i++) {
				if (temp[i] != resOK[i]) {
					return info;
				}
			}
			// Bytes 5 through 1300 give the 1296-byte block that getInfo and getPhoto index from
			// 0.
			info_buffer = Arrays.copyOfRange(buffer, 5, 1301);

			Log.d(TAG, "readCardData isOK: true");

			info = getInfo(info_buffer);
			return info;

		} else {
			return info;
		}
	}

	/**
	 * isOK starts true and is set false by a read exception, a length mismatch or any differing
	 * byte; the last byte is never compared.
	 */
	private Bundle readResponse_check(byte[] resOK) {
		
		byte[] buffer;
		int lenth = 0;
		Bundle bu = new Bundle();
		bu.putBoolean("isOK", true);
		
		buffer = new byte[32];
		try {
			lenth = mUartManager.read_mini(buffer);
			Log.d(TAG, "readResponse_check :lenth = " + lenth);
		} catch (Exception e) {
			Log.d(TAG, "readResponse_check Failed..");
			synchronized (mSync) {
				isRunning = false;
			}
			mCallBack.onReceived(1, RESULT_ERRO_READ, -1, null);
			bu.putBoolean("isOK", false);
		}

		if (resOK.length == lenth) {
			for (int i = 0; i < lenth -1; i++) {
				if (buffer[i] != resOK[i]) {
					Log.d(TAG, "readResponse_check :result[i] != resOK[i]");
					bu.putBoolean("isOK", false);
				}
			}
		} else {
			Log.d(TAG, "readResponse_check :resOK.length != lenth ");
			bu.putBoolean("isOK", false);
		}

		return bu;
	}
		
	/**
	 * Compares bytes 5 through length-2 of the reply with resOK, so the reply must be exactly
	 * resOK.length + 6 bytes long.
	 */
	private Bundle readResponse(byte[] resOK) {
		byte[] buffer;
		int lenth = 0;
		Bundle bu = new Bundle();
		bu.putBoolean("isOK", true);
		
		buffer = new byte[32];
		byte[] result = new byte[0];

		try {
			lenth = mUartManager.read_mini(buffer);

			if (lenth > 0) {
				// A 21-byte reply gives copyOfRange(buffer, 5, 20), a 15-byte slice.
				result = Arrays.copyOfRange(buffer, 5, lenth - 1);
			}

			Log.d(TAG, "readResponse :lenth = " + lenth);

		} catch (Exception e) {
			Log.d(TAG, "readResponse Failed..");
			synchronized (mSync) {
				isRunning = false;
			}
			mCallBack.onReceived(1, RESULT_ERRO_INIT, -1, null);
			bu.putBoolean("isOK", false);

		}

		if (resOK.length == result.length) {
			for (int i = 0; i < result.length; i++) {
				if (result[i] != resOK[i]) {
					Log.d(TAG, "readResponse :result[i] != resOK[i]");
					bu.putBoolean("isOK", false);
				}
			}
		} else {
			Log.d(TAG, "readResponse :resOK.length != lenth ");
			bu.putBoolean("isOK", false);
		}

		return bu;
	}

	/**
	 * Like readResponse_check, but compares every byte, the last one included.
	 */
	private Bundle readKeysResponse(byte[] resOK) {
		byte[] buffer;
		int lenth = 0;

		Bundle bu = new Bundle();

		// if read
		// success
		// ,then
		// isOK
		// returns
		// true
		bu.putBoolean("isOK", true);
		buffer = new byte[32];

		try {
			lenth = mUartManager.read_mini(buffer);

			Log.d(TAG, "readKeysResponse :lenth = " + lenth);

		} catch (Exception e) {
			Log.d(TAG, "readKeysResponse Failed..");
			synchronized (mSync) {
				isRunning = false;
			}
			mCallBack.onReceived(1, RESULT_ERRO_READ, -1, null);
			bu.putBoolean("isOK", false);
		}

		if (resOK.length == lenth) {
			for (int i = 0; i < lenth; i++) {
				if (buffer[i] != resOK[i]) {
					Log.d(TAG, "readKeysResponse :result[i] != resOK[i]");
					// wrong,then isOK returns
					// false
					bu.putBoolean("isOK", false);
				}
			}
		} else {
			Log.d(TAG, "readKeysResponse :resOK.length != lenth ");
			bu.putBoolean("isOK", false);
		}

		return bu;
	}

	/**
	 * Fields are fixed-width UTF-16 slots laid out one after another in the block.
	 */
	private Info getInfo(byte[] data) {
		Info info = new Info();
		// Slots start at byte 14: name 14–43, sex 44, nation 46, birthday 50, address 66, ID
		// number 136, issuer 172, start date 202, end date 218, recent address 234.
		int offset = 14;

		info.setPeopleName(getString(data, offset, 30));// 姓名长度
		offset += 30;
		// Only a sex slot that decodes to "1" gives 男; any other value, including blank, gives 女.
		info.setPeopleSex("1".equals(getString(data, offset, 2)) ? "男" : "女");// 性别长度
		offset += 2;
		info.setPeopleNation(getString(data, offset, 4));// 民族长度
		offset += 4;
		info.setPeopleBirthday(getDate(getString(data, offset, 16)));// 生日长度
		offset += 16;
		info.setPeopleAddress(getString(data, offset, 70));// 地址长度
		offset += 70;
		info.setPeopleIDCode(getString(data, offset, 36));// 身份证号码长度
		offset += 36;
		info.setDepartment(getString(data, offset, 30));// 签发机关长度
		offset += 30;
		info.setStartDate(getDate(getString(data, offset, 16)));// 签发日期长度
		offset += 16;
		info.setEndDate(getDate(getString(data, offset, 16)));// 到期日期长度
		offset += 16;
		info.setPeopleRecentAddress(getString(data, offset, 36));// 最新住址长度
		info.setPeoplePhoto(getPhoto(data));
		return info;
	}

	/**
	 * Swaps each byte pair so little-endian UTF-16 becomes big-endian; an odd length drops its
	 * last byte, so 30 bytes give 15 characters.
	 */
	private String getString(byte[] data, int offset, int length) {
		if ((length % 2) != 0)
			length--;
		byte[] buffer = new byte[length];
		length /= 2;
		for (int i = 0; i < length; i++) {
			int index = i * 2;
			buffer[index] = data[index + offset + 1];
			buffer[index + 1] = data[index + offset];
		}
		try {
			// Java's "Unicode" charset is UTF-16, read big-endian when there is no byte-order
			// mark, which is why the bytes are swapped above.
			return new String(buffer, "Unicode").trim();
		} catch (UnsupportedEncodingException e) {
			return new String(buffer).trim();
		}
	}

	/**
	 * An 8-digit string is split 4-2-2 into year, month and day with 年, 月 and 日 after each;
	 * anything else is returned unchanged.
	 */
	private String getDate(String data) {
		Pattern pattern = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
		Matcher matcher = pattern.matcher(data);
		if (matcher.matches()) {
			return String.format("%1$s年%2$s月%3$s日", matcher.group(1),
					matcher.group(2), matcher.group(3));
		}
		return data;
	}

	/**
	 * Returns the bitmap decoded from zp.bmp, or null if wltGetBMP throws or no file exists after
	 * the call.
	 */
	private Bitmap getPhoto(byte[] data) {
		File file = new File(mHome, "zp.bmp");

		if (file.exists()) {
			// Deleting first ensures a photo left over from an earlier card is never returned for
			// this one.
			file.delete();
		}

		byte[] buffer = new byte[1301];
		// The 1296-byte block fills the start of a 1301-byte buffer; the last five bytes stay
		// zero.
		System.arraycopy(data, 0, buffer, 0, data.length);
		int res = 0;

		try {
			res = IDCReaderSDK.wltGetBMP(buffer, LICENSE);
			Log.d(TAG, String.valueOf(res));
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}

		if (file.exists()) {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} else {
			return null;
		}
	}

	/**
	 * Formats each byte as two uppercase hex digits followed by a space, so {0x0A, 0x1F} gives "0A
	 * 1F "; null or empty input gives null.
	 */
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv).append(" ");
		}
		
		return stringBuilder.toString().toUpperCase();
	}

	private void printString(String msg) {
		Log.i("wmg", msg);
	}

	/**
	 * Order matters: stop and join the loop, unregister the receiver, close and release the UART,
	 * then restart the power service stopped in init_device.
	 */
	public void close() throws InterruptedException, IOException {

		synchronized (mSync) {
			isRunning = false;
		}

		// joined before the UART is released, and without mSync, which the loop's last pass may take
		if (mReadRun != null && mReadRun.isAlive()) {
			mReadRun.interrupt();
			mReadRun.join();
			mReadRun = null;
			Thread.sleep(300);
		}
		
		isDischarge = false;

		if(isRegisterBatterReceiver  && batteryReceiver!= null)
	        mContext.unregisterReceiver(batteryReceiver);        

		if (mUartManager != null) {
			// The 200 ms pause gives the close command time to be sent before the manager is
			// released.
			mUartManager.write(CLOSE_IDCARD_DEVICE);
			sleep(200);  
			mUartManager.release();
		    mUartManager = null;			
		}
        
		// Sent whether or not init_device managed to stop the service.
		mContext.sendBroadcast(new Intent(
				"android.intent.ACTION_DEVICE_POWER_SERVICE_START"));

	}

	/**
	 * Swallows interruption, so close's interrupt only cuts the current pause short; the scan loop
	 * ends because isRunning is false, not because of the interrupt.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
