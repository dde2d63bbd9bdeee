/*
 * Stand-in for zxing core's BarcodeFormat (com.google.zxing:core 3.5.4 is served, but its enum has no
 * ITF_UNCHECK, which CameraPreview asks for): this class replaces the jar's one on the class path. It
 * keeps every constant of the served jar, in its order, plus ITF_UNCHECK. No reader of the served jar
 * knows ITF_UNCHECK, so a decoder passes it over (reading ITF without its length check would need
 * zxing's ITFReader and MultiFormatOneDReader, which stay the jar's).
 */
package com.google.zxing;

public enum BarcodeFormat {
	AZTEC,
	CODABAR,
	CODE_39,
	CODE_93,
	CODE_128,
	DATA_MATRIX,
	EAN_8,
	EAN_13,
	ITF,
	MAXICODE,
	PDF_417,
	QR_CODE,
	RSS_14,
	RSS_EXPANDED,
	UPC_A,
	UPC_E,
	UPC_EAN_EXTENSION,
	/** ITF without ITF's length check; no reader here handles it. */
	ITF_UNCHECK
}
