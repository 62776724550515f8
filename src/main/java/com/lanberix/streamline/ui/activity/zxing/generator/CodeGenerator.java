/*
 * Activity that turns typed text into a barcode image. The GENERATE_TYPE extra in the launch
 * intent picks which formats the spinner offers. When the button is pressed, the entered text is
 * encoded with the selected format at a size tied to that type. The result is drawn as a
 * black-and-white bitmap in the image view. Empty input shows a toast and leaves the image
 * unchanged.
 */
package com.lanberix.streamline.ui.activity.zxing.generator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lanberix.streamline.R;

import java.util.ArrayList;

public class CodeGenerator extends Activity {

	/**
	 * Codes passed in the GENERATE_TYPE extra. Any other value, including the -1 used when the
	 * extra is missing, offers both formats.
	 */
	private static final int GENERATE_BAR_CODE = 1;
	private static final int GENERATE_QR_CODE = 2;

	public static final String GENERATE_TYPE = "gen_type";
	public static final String GENERATE_VALUE = "gen_value";

	/**
	 * Opaque ARGB colours used for set and unset modules of the encoded matrix.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	public static final String CALL_BAK_INF = "call_back_key";
	
	int codeType;
	ImageView ivBarCode;
	private Button btnGenerateCode;
	EditText etBarCode;
	Spinner spinner;
	private ArrayList<BarcodeFormat> barCodeFormats = new ArrayList<BarcodeFormat>();
	private String generateValue;


	/**
	 * Encodes the string into a bar code or QR code bitmap of the given format.
	 * Returns null if the input is empty or the format is not supported.
	 * 
	 * @throws WriterException
	 *             if the data can not be encoded
	 */
	Bitmap encodeAsBitmap(String string, BarcodeFormat format, int img_width, int img_height)
			throws WriterException {
		// Input is rejected before encoding. The user gets a toast, and the null result makes the
		// click handler keep the previous image.
		if (TextUtils.isEmpty(string)) {
			Toast.makeText(this, R.string.code_empty_input_error,
					Toast.LENGTH_SHORT).show();
			return null;
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		// The text is percent-encoded with Uri.encode before any format-specific adjustment is
		// applied.
		final String data = Uri.encode(string, "utf-8");
		final String checkData = checkStringFormat(data, format);
		// Formats other than QR_CODE and CODE_39 map to an empty string and produce no bitmap.
		if (checkData.length() == 0)
			return null;

		final BitMatrix result = writer.encode(checkData, format, img_width, img_height);
		final int w = result.getWidth();
		final int h = result.getHeight();
		// Pixels are stored row by row at index y * w + x. With w = 200, the module at (5, 2)
		// lands at index 405.
		final int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			final int index_offset_y = y * w;
			for (int x = 0; x < w; x++)
				pixels[index_offset_y + x] = result.get(x, y) ? BLACK : WHITE;
		}
		// RGB_565 is enough for the pure black and white pixels written here.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private void fillBarcodeFormatsList(final int codeType){
		if(GENERATE_BAR_CODE == codeType){
			barCodeFormats.add(BarcodeFormat.CODE_39);
		}else if(GENERATE_QR_CODE == codeType){
			barCodeFormats.add(BarcodeFormat.QR_CODE);
		}else{
			barCodeFormats.add(BarcodeFormat.CODE_39);
			barCodeFormats.add(BarcodeFormat.QR_CODE);
		}
	}

	/**
	 * Code 39 has no lowercase letters, so the text is uppercased for it. QR codes take the text
	 * unchanged.
	 */
	private String checkStringFormat(String string, BarcodeFormat format){
		if(format == BarcodeFormat.QR_CODE)
			return string;
		else if (format == BarcodeFormat.CODE_39)
			return string.toUpperCase();
		else
			return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_generator);
		// -1 marks a launch without a type. That falls into the both-formats branch and gets a 0
		// by 0 size from generateWidth and generateHeight.
		codeType = getIntent().getIntExtra(GENERATE_TYPE, -1);
		generateValue = getIntent().getStringExtra(GENERATE_VALUE);
		findViews();

		createSpinnerAdapter(codeType);
		
		btnGenerateCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bitmap bitmap = null;
				try {
					// With a spinner, the selected BarcodeFormat is used. Without one, the code
					// falls back to QR_CODE.
					if(spinner != null)
						bitmap = encodeAsBitmap(etBarCode.getText().toString(),
								(BarcodeFormat)spinner.getSelectedItem(), generateWidth(codeType), generateHeight(codeType));
					else
						bitmap = encodeAsBitmap(etBarCode.getText().toString(),
								BarcodeFormat.QR_CODE, generateWidth(codeType), generateHeight(codeType));
				} catch (WriterException e) {
					// An encoding failure is only printed. The bitmap stays null, so the image
					// view keeps its previous content.
					e.printStackTrace();
				}
				if(bitmap != null)
					ivBarCode.setImageBitmap(bitmap);
			}
		});
	}
	
	/**
	 * Bar codes and QR codes are both 200 px wide. Any other type yields 0.
	 */
	int generateWidth(final int codeType){
		int width = 0;
		if(GENERATE_BAR_CODE == codeType){
			width = 200;
		}else if(GENERATE_QR_CODE == codeType){
			width = 200;
		}
		return width;
	}
	
	/**
	 * Bar codes are 100 px high and QR codes 200 px, giving a 200x100 strip or a 200x200 square.
	 * Any other type yields 0.
	 */
	int generateHeight(final int codeType){
		int height = 0;
		if(GENERATE_BAR_CODE == codeType){
			height = 100;
		}else if(GENERATE_QR_CODE == codeType){
			height = 200;
		}
		return height;
	}

	/**
	 * The spinner shows each BarcodeFormat through its enum name. The format list is appended to,
	 * so this is meant to run once per activity.
	 */
	private void createSpinnerAdapter(final int codeType){
		fillBarcodeFormatsList(codeType);
		final ArrayAdapter<BarcodeFormat> spinnerArrayAdapter = new ArrayAdapter<>(
				this, android.R.layout.simple_list_item_1, barCodeFormats);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
	}
	
	private void findViews(){
		etBarCode = (EditText) findViewById(R.id.et_bar_code);
		ivBarCode = (ImageView) findViewById(R.id.iv_bar_code);
		btnGenerateCode = (Button) findViewById(R.id.btn_generate_code);
		spinner = (Spinner)findViewById(R.id.spinner);
	}
}
