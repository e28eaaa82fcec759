// Stand-in for ZBar's ImageScanner: decodes a Y800 frame with ZXing and keeps the symbols found.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

	private SymbolSet mResults = new SymbolSet(new ArrayList<Symbol>());

	/**
	 * ZXing has no scan-density setting: it always reads the whole frame, so the value is not used.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/**
	 * Returns the number of symbols found, 0 when none (or for a format other than Y800).
	 */
	public int scanImage(Image image) {
		List<Symbol> symbols = new ArrayList<Symbol>();
		if ("Y800".equals(image.format) && image.data != null) {
			// The frame may be longer (an NV21 buffer); only its first width*height bytes are read.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
					0, 0, image.width, image.height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
					symbols.add(new Symbol(result.getText()));
				}
			} catch (NotFoundException e) {
				// No symbol in this frame.
			}
		}
		mResults = new SymbolSet(symbols);
		return symbols.size();
	}

	public SymbolSet getResults() {
		return mResults;
	}
}
