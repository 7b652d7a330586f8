/*
 * Generator chosen for SEMC_MANUFACTURE devices, using company code 5 and product code 100
 * (0x0064), with a payload of header and device and no manufacturer field.
 */
package com.ralverio.companionutil.np;

class CompanionUtilDuidSemcGenerator extends CompanionUtilDuidGeneratorBase {
	private static final int COMPANY_CODE = 5;
	private static final int PRODUCT_CODE = 100;
	private static final char PAD_SPACE = ' ';
	private static final char SEPARATOR = ':';
	private static final int HEADER_MAX_LENGTH = 15;
	private static final int MODEL_MAX_LENGTH = 21;

	@Override
	protected int getCompanyCode() {
		return COMPANY_CODE;
	}

	@Override
	protected int getProductCode() {
		return PRODUCT_CODE;
	}

	@Override
	protected byte[] getPayload(String manufacture, String device,
			String deviceId, String macAddress) {
		// A 15-character header, the separator and the device name cut or space-padded to 21
		// keeping its start give 37 ASCII characters. A null header throws IllegalStateException.
		String payloadHeader = getPayloadHeaderAsString(deviceId, macAddress,
				HEADER_MAX_LENGTH);
		if (payloadHeader == null) {
			throw new IllegalStateException("payload cannot be created");
		}

		if (device == null || device.isEmpty()) {
			device = "Unknown";
		}

		StringBuffer payload = null;
		String str = adjust(device, PAD_SPACE, MODEL_MAX_LENGTH, true);
		payload = new StringBuffer(payloadHeader);
		payload.append(SEPARATOR).append(str);
		return stringToBytes(payload.toString());
	}
}
