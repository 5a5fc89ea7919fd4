/*
 * Builds a QR code that describes the targeted Bluetooth device and lets the user save it as a
 * PNG. onCreate takes the device's name and address from the app's BLE service and its stored
 * password from the device database. It packs them into a JSON string, encodes that with ZXing
 * into a 200×200 bitmap and stamps a logo in the centre with overlayLogo. The save button passes
 * the combined bitmap to saveBitmap, which writes it to external storage and registers it with the
 * media library.
 */
package quabevia.qh.com.quabevia;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.qrcode.QRCodeWriter;

import com.xys.libzxing.R;

import base.BaseActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeActivity extends BaseActivity{

	public Bitmap qrBitmap;
	public Bitmap qrWithLogoBitmap;
	public ImageView qrImageView;
	public Context context;
	public Resources resources;
	
	public MyApplication application;

	public String devicePassword = "";
	public String deviceName = "";
	public String deviceJson = "";
	public String deviceAddress = "";

	public Button saveButton;

	/**
	 * Draws the QR bitmap onto a new ARGB_8888 bitmap of the same size. It then draws the logo
	 * centred on top, halving its size until it fits within one fifth of each QR dimension.
	 */
	public final Bitmap overlayLogo(Bitmap bitmap, Bitmap logoBitmap) {
		int qrCodeWidth = bitmap.getWidth();
		int qrCodeHeight = bitmap.getHeight();
		int logoWidth = logoBitmap.getWidth();
		int logoHeight = logoBitmap.getHeight();

		// 创建画布
		Bitmap qrCodeBitmap = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(qrCodeBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);

		canvas.save();
		// 计算缩放比例
		float scaleSize = 1.0f;
		// Example: a 200×200 QR gives a limit of 200/5 = 40. A 150-px logo tests 150, 75, then
		// 37.5, so the divisor stops at 4 and the scale becomes 0.25.
		while ((logoWidth / scaleSize) > (qrCodeWidth / 5)
				|| (logoHeight / scaleSize) > (qrCodeHeight / 5)) {
			scaleSize *= 2;
		}
		scaleSize = 1 / scaleSize;
		// Scaling about the QR centre keeps the centred draw centred: in the example, the logo's
		// span 25..175 maps to 81.25..118.75.
		canvas.scale(scaleSize, scaleSize, qrCodeWidth / 2, qrCodeHeight / 2);
		canvas.drawBitmap(logoBitmap, (qrCodeWidth - logoWidth) / 2,
				(qrCodeHeight - logoHeight) / 2, null);
		canvas.restore();
		return qrCodeBitmap;
	}

	/**
	 * Encodes value as a UTF-8 QR code of the requested size. Set modules become black and others
	 * white in a row-major pixel array (index y*width+x). Returns null if ZXing throws a
	 * WriterException.
	 */
	public final Bitmap createQrBitmap(String value, int width, int height) {
		QRCodeWriter writer = new QRCodeWriter();
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

		try {
			BitMatrix bitMatrix = writer.encode(value,
					BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * width + x] = 0;
					} else {
						pixels[y * width + x] = Color.WHITE;
					}

				}
			}
			// RGB_565 has no alpha channel, so the pixel value 0 shows as black.
			return Bitmap.createBitmap(pixels, 0, width, width, height,
					Bitmap.Config.RGB_565);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Does nothing when external storage is not mounted. Otherwise it writes the bitmap as a PNG
	 * into a fixed folder under external storage, creating the folder if needed.
	 */
	public void saveBitmap(String bitName,Bitmap mBitmap) {   

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File file = new File(Environment.getExternalStorageDirectory() + "/AMylock/", bitName);
			File fdir = new File(Environment.getExternalStorageDirectory() +
					"/AMylock/");
			if (!fdir.exists())
				fdir.mkdirs();            
			if (! file.exists()) {
				try {                    
					file.createNewFile();
				} catch (IOException e) {
					showToast(resources.getString(R.string.save_error));
				}               
			}else{
				// Deleting and recreating an existing file means a second save with the same name
				// overwrites the earlier image.
				file.delete();
				try {                
					file.createNewFile();
				} catch (IOException e) {
					showToast(resources.getString(R.string.save_error));
					e.printStackTrace();
				}
			}
			try {
				FileOutputStream fOut = new FileOutputStream(file);  
				mBitmap.compress(Bitmap.CompressFormat.PNG,
						90, fOut);   
				fOut.flush();
				fOut.close();  

				try {   
					// insertImage adds the image to the media store. A FileNotFoundException here
					// is only printed, and the success toast still follows.
					MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);   // 将其添加到媒体库中
				} catch (FileNotFoundException e) {   
					e.printStackTrace();
				} 

				// The scan broadcast lets gallery apps find the file that was written directly to
				// storage.
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));

				showToast(resources.getString(R.string.save_ok) + file.getAbsolutePath());

			} catch (FileNotFoundException e) {
				e.printStackTrace();  
				showToast(resources.getString(R.string.save_error));
			} catch (IOException e) {
				e.printStackTrace();
				showToast(resources.getString(R.string.save_error));
			}
		}
	} 

	/**
	 * Needs context, which is set in onCreate, before it can show anything.
	 */
	public void showToast(String toast){
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(quabevia.qh.com.quabevia.R.layout.activity_top_bar_qrcode);
		setStatusBarColor(0xff383941);

		context = getApplicationContext();
		resources = getResources();

	 	application=((MyApplication) getApplication());

        // Name and address stay empty strings unless the BLE service's device map holds a non-null
        // entry for the target address.
        if(application.bleService.mDevices.containsKey(application.bleService.targetAddress))
        {
            BluetoothDevice device = application.bleService.mDevices.get(application.bleService.targetAddress);
            if(device != null)
            {
                deviceName = device.getName();
                deviceAddress = device.getAddress();
            }
        }

		qrImageView = findViewById(quabevia.qh.com.quabevia.R.id.qr_imageview);

		Cursor cursor = application.deviceManager.queryById(application.bleService.targetAddress);
		// Only the first matching row is read; if there is no row, the password stays empty.
		if (cursor.moveToNext()){
			devicePassword= cursor.getString(cursor.getColumnIndex("device_pwd"));		
		}
		cursor.close();

		// On a JSONException, deviceJson keeps its empty initial value.
		try {
			JSONObject obj = new JSONObject();
			obj.put("DeviceName", deviceName);
			obj.put("DevicePassWord", devicePassword);
			obj.put("DeviceAddr", deviceAddress);
			deviceJson = obj.toString();
		} catch (JSONException e1) {
		}

		qrBitmap = createQrBitmap(deviceJson, 200, 200);

		Bitmap logoBitmap = BitmapFactory.decodeResource(
				this.getResources(),quabevia.qh.com.quabevia.R.mipmap.qrcode_logo);
			
		qrWithLogoBitmap = overlayLogo(qrBitmap, logoBitmap);

	    qrImageView.setImageBitmap(qrWithLogoBitmap);  

		saveButton = findViewById(quabevia.qh.com.quabevia.R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null or empty device name falls back to "my", so the file is saved as my.png.
				if (deviceName == null || deviceName.length()==0){
					deviceName="my";
				}
				String  picture = deviceName+".png";
				saveBitmap(picture,qrWithLogoBitmap);   
			}
		});
	}

}
