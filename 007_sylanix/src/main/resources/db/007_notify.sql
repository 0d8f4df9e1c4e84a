-- Part 007: notify templates (text with {name} marks filled from the caller's values) and the messages
-- stored for a customer (or a store: order notices to the seller carry the store id in CUSTOMER_ID).
DROP TABLE IF EXISTS E_NOTIFY_TEMPLATE;
CREATE TABLE E_NOTIFY_TEMPLATE (
  NOTIFY_ID VARCHAR(50) NOT NULL PRIMARY KEY,
  NOTIFY_NAME VARCHAR(100),
  NOTIFY_CONTENT VARCHAR(2000) NOT NULL,
  IS_DELETE VARCHAR(1) NOT NULL DEFAULT '0'
);
DROP TABLE IF EXISTS E_CUSTOMER_MSG;
CREATE TABLE E_CUSTOMER_MSG (
  MSG_ID VARCHAR(32) NOT NULL PRIMARY KEY,
  CUSTOMER_ID VARCHAR(32) NOT NULL,
  NOTIFY_ID VARCHAR(50),
  NOTIFY_STATUS VARCHAR(100),
  MSG_CONTENT VARCHAR(2000),
  MSG_CLASS VARCHAR(10),
  MSG_CLASS_NAME VARCHAR(50),
  SENDER_NO VARCHAR(50),
  SENDER_NAME VARCHAR(50),
  SEND_TYPE VARCHAR(10),
  SEND_LOAD VARCHAR(50),
  IS_READ VARCHAR(1) NOT NULL DEFAULT '0',
  IS_DELETE VARCHAR(1) NOT NULL DEFAULT '0',
  ADD_TIME VARCHAR(19),
  KEY IDX_CUSTOMER_MSG (CUSTOMER_ID)
);

INSERT INTO E_NOTIFY_TEMPLATE (NOTIFY_ID, NOTIFY_NAME, NOTIFY_CONTENT) VALUES
  ('ORDER_SUBMIT','订单提交','订单{orderNo}已于{busitime}提交。'),
  ('ORDER_COD','货到付款','订单{orderNo}选择货到付款。'),
  ('ORDER_CONFIRM','订单确认','您的订单{orderNo}已于{busitime}确认。'),
  ('ORDER_PAYSUCC','付款成功','订单{orderNo}已于{busitime}付款成功。'),
  ('ORDER_REFUNDSUCC','退款成功','您的订单{orderNo}已于{busitime}退款成功。'),
  ('ORDER_RECEIPT','确认收货','订单{orderNo}已于{busitime}确认收货。'),
  ('ORDER_APPRAISE','订单评价','订单{orderNo}已于{busitime}评价。'),
  ('ORDER_SEND','订单发货','您的订单{orderNo}已于{busitime}发货，物流单号{logistics_no}，{order_detail}'),
  ('ORDER_SELF_MENTION','订单自提','您的订单{orderNo}的商品已准备好，请到自提点提货：{order_detail}'),
  ('ORDER_REFUND','退换货申请','客户对订单{orderNo}发起了退换货申请。'),
  ('ORDER_REFUND_AGREE','同意退换货','经销商同意了您{returnQuantity}件商品的退换货申请。'),
  ('ORDER_REFUND_DISAGREE','不同意退换货','经销商不同意您的退换货申请。'),
  ('ORDERTG_CHECK','团购结果','您参与的{carago_name}团购已{status}。');
