/*
 * Shared keys and code tables for reconciling payment statements with local records. Each key
 * constant's value is its own name, so TRADE_FEE holds "TRADE_FEE". The two enums map handling
 * states and difference types to stored string codes, each with a readable description.
 */
package com.sylanix.ecservice.pay.constants;

public interface PaymentAccountConstants {

	public static final String PAY_BILL_INFO_ID = "PAY_BILL_INFO_ID"; // 对账单主键
	public static final String PAY_PLATFORM = "PAY_PLATFORM"; // 支付平台
	public static final String OUT_TRADE_NO = "OUT_TRADE_NO"; // 订单号
	public static final String BILL_TRADE_TYPE = "BILL_TRADE_TYPE"; // 交易类型
	public static final String TRADE_TYPE = "TRADE_TYPE"; // 交易类型
	public static final String TRADE_NO = "TRADE_NO"; // 交易号
	public static final String TRADE_TIME = "TRADE_TIME"; // 交易时间
	public static final String TRADE_STATUS = "TRADE_STATUS"; // 交易状态
	public static final String TRADE_FEE = "TRADE_FEE"; // 交易金额
	public static final String REFUND_FEE = "REFUND_FEE"; // 交易退款金额
	public static final String HANDLE_FEE = "HANDLE_FEE"; // 手续费
	public static final String RATE = "RATE";// 费率
	public static final String ACCOUNT_SERAIL_NO = "ACCOUNT_SERAIL_NO";
	public static final String PAY_DIFF_DETAIL_ID = "PAY_DIFF_DETAIL_ID"; // 差异明细ID
	public static final String DIFF_CODE = "DIFF_CODE"; // 差异类型
	public static final String HANDLE_STATUS = "HANDLE_STATUS"; // 是否手工处理
	public static final String ADD_TIME = "ADD_TIME";// 添加时间
	public static final String UPDATE_TIME = "UPDATE_TIME"; //更新时间

	/**
	 * The stored form is getCode(), which is "0", "1" or "2", not the ordinal. There is no lookup
	 * from a code back to a constant, so a stored value is matched by comparing it with, for
	 * example, NO_DIFF.getCode().
	 */
	public static enum AccountHandleCode {

		HANDLED("1", "已经处理"), NOT_HANDLED("0", "未处理"), NO_DIFF("2", "无差异");
		private String code;

		private String desc;

		private AccountHandleCode(String code, String value) {
			this.code = code;
			this.desc = value;

		}

		public String getCode() {
			return code;
		}

		public String getDesc() {
			return desc;
		}

	}

	public static enum PayAccountDiffCode {

		/**
		 * Codes are zero-padded four-digit strings, so a value like "0003" must be compared as
		 * text. DIFF05 and DIFF06 both apply when statuses match; they differ only in whether the
		 * paid amount or the refunded amount disagrees.
		 */
		DIFF01("0001", "正向差异"), DIFF02("0002", "负向差异"), DIFF03("0003", "账单中有订单，本地无订单"),
		DIFF04("0004", "对账文件中是退款成功状态，本地不是退款成功状态"),
		DIFF05("0005", "状态一致，支付金额不一致"),
		DIFF06("0006", "状态一致，退款金额不一致")
		;

		private String diffCode;
		private String diffDesc;

		private PayAccountDiffCode(String diffCode, String diffDesc) {
			this.diffCode = diffCode;
			this.diffDesc = diffDesc;

		}
		public String getDiffCode() {
			return this.diffCode;
		}
		public String getDiffDesc() {
			return this.diffDesc;
		}

	}


}
