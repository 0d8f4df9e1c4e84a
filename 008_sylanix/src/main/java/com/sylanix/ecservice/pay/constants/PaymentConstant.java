/*
 * Code tables for the payment module: a charset, a platform key string, and enums that each wrap
 * one string code, such as "EPA602" for a successful payment order. Every enum has a static
 * toObject that runs a chain of equals checks and returns the matching constant, or null for an
 * unknown code. A null argument throws NullPointerException, because equals is called on the
 * argument itself. The EPA codes are grouped by hundreds per enum: 1xx platforms, 2xx payment
 * types, 4xx order types, 5xx pay or refund, 6xx order status, and 7xx and 8xx results.
 */
package com.sylanix.ecservice.pay.constants;

public class PaymentConstant {

	// 编码格式
	public static final String INPUT_CHARSET = "utf-8";

	//阿里公钥
	public static final String ALI_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";

	public static enum KeyType {

		/**
		 * toObject recognizes only the exact string "MD5"; "md5" or any other value yields null.
		 */
		MD5("MD5");

		public String value;

		KeyType(String Type) {
			this.value = Type;
		}

		public static KeyType toObject(String Type) {
			if (Type.equals("MD5")) {
				return KeyType.MD5;
			}
			return null;
		}
	}

	/**
	 * 支付平台
	 */
	public static enum Platform {
		/**
		 * ICBC uses EPA111 instead of continuing the EPA101 to EPA106 run, so codes cannot be
		 * derived from declaration order.
		 */
		ALI("EPA101"), ICBC("EPA111"), UNION("EPA102"), WECHAT("EPA103"), ALLINPAY("EPA104"), TEN("EPA105"), ALLIANZ("EPA106");

		public String value;

		Platform(String platform) {
			this.value = platform;
		}

		/**
		 * Lookup is an explicit equality chain, not a loop over values(), so each new platform
		 * must also be added here. For example, "EPA103" returns WECHAT, while "epa103" or
		 * "EPA107" returns null.
		 */
		public static Platform toObject(String platform) {
			if (platform.equals("EPA101")) {
				return Platform.ALI;
			} else if (platform.equals("EPA102")) {
				return Platform.UNION;
			} else if (platform.equals("EPA103")) {
				return Platform.WECHAT;
			} else if (platform.equals("EPA104")) {
				return Platform.ALLINPAY;
			} else if (platform.equals("EPA105")) {
				return Platform.TEN;
			} else if (platform.equals("EPA106")) {
				return Platform.ALLIANZ;
			}else if (platform.equals("EPA111")) {
				return Platform.ICBC;
			}

			return null;
		}
	}

	public static enum PaymentType {
		DIRECT("EPA201"),BANK("EPA202");

		public String value;

		PaymentType(String type) {
			this.value = type;
		}

		public static PaymentType toObject(String Type) {
			if (Type.equals("EPA201")) {
				return PaymentType.DIRECT;
			} else if (Type.equals("EPA202")) {
				return PaymentType.BANK;
			}

			return null;
		}
	}

	public static enum PaymentException {
		/**
		 * Each value equals the constant's name, so toObject("PER003") gives what valueOf would.
		 * The difference is that an unknown code returns null instead of throwing
		 * IllegalArgumentException.
		 */
		PER001("PER001"), PER002("PER002"),PER003("PER003"),PER004("PER004");

		public String value;

		PaymentException(String type) {
			this.value = type;
		}

		public static PaymentException toObject(String Type) {
			if (Type.equals("PER001")) {
				return PaymentException.PER001;
			} else if (Type.equals("PER002")) {
				return PaymentException.PER002;
			}else if (Type.equals("PER003")) {
				return PaymentException.PER003;
			}else if (Type.equals("PER004")) {
				return PaymentException.PER004;
			}
			return null;
		}
	}

	public static enum PayOrderStatus {
		START("EPA601"), SUCCESS("EPA602"), FAIL("EPA603"), REFUND("EPA604");

		public String value;

		PayOrderStatus(String status) {
			this.value = status;
		}

		public static PayOrderStatus toObject(String Status) {
			if (Status.equals("EPA601")) {
				return PayOrderStatus.START;
			} else if (Status.equals("EPA602")) {
				return PayOrderStatus.SUCCESS;
			} else if (Status.equals("EPA603")) {
				return PayOrderStatus.FAIL;
			} else if (Status.equals("EPA604")) {
				return PayOrderStatus.REFUND;
			}

			return null;
		}
	}

	public static enum PayResponseCode {
		/**
		 * Payment results use the EPA7xx set, and refund results use the separate EPA8xx set in
		 * RefundResponseCode, so passing "EPA701" to RefundResponseCode.toObject returns null.
		 */
		SUCCESS("EPA701"), FAIL("EPA702");

		public String value;

		PayResponseCode(String status) {
			this.value = status;
		}

		public static PayResponseCode toObject(String Status) {
			if (Status.equals("EPA701")) {
				return PayResponseCode.SUCCESS;
			} else if (Status.equals("EPA702")) {
				return PayResponseCode.FAIL;
			}

			return null;
		}
	}

	public static enum RefundResponseCode {
		SUCCESS("EPA801"), FAIL("EPA802");

		public String value;

		RefundResponseCode(String status) {
			this.value = status;
		}

		public static RefundResponseCode toObject(String Status) {
			if (Status.equals("EPA801")) {
				return RefundResponseCode.SUCCESS;
			} else if (Status.equals("EPA802")) {
				return RefundResponseCode.FAIL;
			}

			return null;
		}
	}

	public static enum PayType {
		/**
		 * Its REFUND code EPA502 is a different value from PayOrderStatus.REFUND's EPA604, so the
		 * two cannot be compared interchangeably.
		 */
		PAY("EPA501"), REFUND("EPA502");

		public String value;

		PayType(String status) {
			this.value = status;
		}

		public static PayType toObject(String Status) {
			if (Status.equals("EPA501")) {
				return PayType.PAY;
			} else if (Status.equals("EPA502")) {
				return PayType.REFUND;
			}

			return null;
		}
	}

	public static enum PayOrderType {
		WHOLE("EPA401"), DEPOSIT("EPA402");

		public String value;

		PayOrderType(String Type) {
			this.value = Type;
		}

		public static PayOrderType toObject(String Type) {
			if (Type.equals("EPA401")) {
				return PayOrderType.WHOLE;
			} else if (Type.equals("EPA402")) {
				return PayOrderType.DEPOSIT;
			}
			return null;
		}
	}

	public static enum UnionPaySingleQueryCode {
		/**
		 * Only "00" maps to SUCCESS; every other query response code returns null.
		 */
		SUCCESS("00");
		public String value;

		UnionPaySingleQueryCode(String Type) {
			this.value = Type;
		}

		public static UnionPaySingleQueryCode toObject(String Type) {
			if (Type.equals("00")) {
				return UnionPaySingleQueryCode.SUCCESS;
			}
			return null;
		}
	}

}
