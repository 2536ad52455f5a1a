/*
 * Turns a server error code into an IOException that carries a normalized code, a user-facing
 * message and a retry hint. The constructor first filters the raw code through knownCode, which
 * maps null or any unlisted value to MEMBERSHIP_REQUEST_FAILED. It then looks up the message with
 * messageFor and derives retryable from the caller's transient flag and the normalized code.
 * Callers can therefore compare code against the listed constants without handling unknown or null
 * values.
 */
package unnamed;

import java.io.IOException;

public final class MembershipException extends IOException {
    /**
     * Always one of the codes listed in knownCode or MEMBERSHIP_REQUEST_FAILED; never null.
     */
    public final String code;
    /**
     * True only when the caller marked the failure transient and the normalized code is
     * MEMBERSHIP_REQUEST_FAILED or RATE_LIMITED.
     */
    public final boolean retryable;

    public MembershipException(String serverCode, boolean transientFailure) {
        // knownCode runs here and again on the next line because super must come first, so the
        // message is built before the field exists; both calls return the same string.
        super(messageFor(knownCode(serverCode)));
        code = knownCode(serverCode);
        // Example: ("RATE_LIMITED", true) gives retryable true; ("SESSION_EXPIRED", true) gives
        // false; ("XYZ", true) becomes MEMBERSHIP_REQUEST_FAILED and gives true; any code with
        // false gives false.
        boolean requestWasServerConfirmed = code.equals("MEMBERSHIP_REQUEST_FAILED") || code.equals("RATE_LIMITED");
        retryable = transientFailure && requestWasServerConfirmed;
    }

    /**
     * Returns the value itself only on an exact, case-sensitive match with a listed code,
     * otherwise the fallback. Null is swapped for the empty string first because switching on a
     * null String throws NullPointerException; the empty string is not listed, so it falls to the
     * default.
     */
    private static String knownCode(String value) {
        return switch (value != null ? value : "") {
            // A new server code must be added here as well as in messageFor, or the constructor
            // replaces it with the fallback before messageFor ever sees it.
            case "MEMBERSHIP_REQUEST_STALE",
                 "MEMBERSHIP_SESSION_REQUIRED",
                 "ACCOUNT_EXISTS",
                 "INVALID_REQUEST",
                 "RATE_LIMITED",
                 "INVALID_CREDENTIALS",
                 "INVALID_PASSWORD",
                 "LOGIN_SUSPENDED",
                 "LOGIN_TEMPORARILY_LOCKED",
                 "VERIFICATION_INVALID",
                 "SESSION_EXPIRED",
                 "SESSION_INVALID",
                 "PHONE_IN_USE",
                 "VERIFICATION_RATE_LIMITED",
                 "VERIFICATION_COOLDOWN",
                 "NOTIFICATION_DELIVERY_FAILED",
                 "MEMBERSHIP_REQUIRED",
                 "MEMBERSHIP_RESPONSE_INVALID",
                 "MEMBERSHIP_REDIRECT_REJECTED",
                 "WALLET_INSUFFICIENT",
                 "MEMBERSHIP_ALREADY_PAUSED",
                 "REFUND_ALREADY_OPEN",
                 "ORDER_NOT_PAYABLE",
                 "PAYMENT_NOT_CONFIGURED",
                 "PAYMENT_CREATION_IN_PROGRESS",
                 "NOTIFICATION_NOT_CONFIGURED",
                 "START_REQUEST_CONFLICT",
                 "ORDER_IDEMPOTENCY_CONFLICT",
                 "ATTACHMENT_QUOTA_EXCEEDED",
                 "RESOURCE_BUSY",
                 "ADMISSION_BUSY",
                 "TICKET_NOT_FOUND",
                 "TICKET_CREATE_LIMIT",
                 "AGREEMENT_REQUIRED",
                 "AGREEMENT_NOT_CONFIGURED",
                 "AGREEMENT_VERSION_MISMATCH",
                 "ACCOUNT_NOT_FOUND",
                 "SESSION_REPLACED",
                 "SESSION_REVOKED",
                 "ACCOUNT_FROZEN",
                 "ACCOUNT_CANCELLATION_BLOCKED",
                 "ACCOUNT_CANCELLED",
                 "EMAIL_ALREADY_BOUND",
                 "EMAIL_IN_USE",
                 "HOSTED_UNAVAILABLE",
                 "DEVICE_LIMIT_REACHED",
                 "TICKET_OPEN_LIMIT",
                 "TICKET_CLOSED",
                 "TICKET_ATTACHMENT_NOT_CONFIGURED",
                 "TICKET_ATTACHMENT_INVALID",
                 "TICKET_ATTACHMENT_LIMIT",
                 "TICKET_ATTACHMENT_NOT_FOUND",
                 "ORDER_NOT_FOUND",
                 "QUOTE_EXPIRED",
                 "PRICE_UNAVAILABLE",
                 "PAYMENT_QR_INVALID",
                 "LEASE_INACTIVE",
                 "LEASE_NOT_FOUND",
                 "BUDGET_BELOW_OPENING",
                 "ACTIVE_TASK_CONFLICT",
                 "METER_UNAVAILABLE",
                 "PLAN_NOT_FOUND",
                 "PLAN_UNAVAILABLE",
                 "MODEL_CAPABILITY_UNSUPPORTED",
                 "REFUND_NOT_FOUND",
                 "REFUND_UNAVAILABLE",
                 "REFUND_NOT_WITHDRAWABLE",
                 "REFUND_BLOCKED_BY_LATER_ORDER",
                 "RESOURCE_NOT_FOUND",
                 "MEMBERSHIP_EXPIRED" -> value;
            // Catches null, empty, lowercase variants and any code not listed above.
            default -> "MEMBERSHIP_REQUEST_FAILED";
        };
    }

    /**
     * Maps a normalized code to a Chinese user-facing message, with several codes sharing one
     * text.
     */
    private static String messageFor(String code) {
        return switch (code) {
            case "INVALID_REQUEST" -> "填写内容不正确，请重新检查";
            case "RATE_LIMITED" -> "操作过于频繁，请稍后重试";
            case "INVALID_CREDENTIALS" -> "账号或密码不正确";
            // Login suspension, temporary lock and device limit reuse the rate-limit text instead
            // of having their own.
            case "LOGIN_SUSPENDED", "LOGIN_TEMPORARILY_LOCKED", "DEVICE_LIMIT_REACHED" -> "操作过于频繁，请稍后重试";
            case "VERIFICATION_INVALID" -> "验证码不正确或已失效";
            case "MEMBERSHIP_SESSION_REQUIRED",
                 "SESSION_EXPIRED",
                 "SESSION_INVALID" -> "登录已失效，请重新登录";
            case "PHONE_IN_USE" -> "该手机号已被其他账号使用";
            case "VERIFICATION_RATE_LIMITED", "VERIFICATION_COOLDOWN" -> "验证码发送过于频繁，请稍后再试";
            case "NOTIFICATION_DELIVERY_FAILED" -> "验证码发送失败，请稍后重试";
            case "NOTIFICATION_NOT_CONFIGURED" -> "验证码发送服务尚未配置，请联系管理员";
            case "MEMBERSHIP_REQUIRED" -> "当前账号尚未开通会员";
            case "MEMBERSHIP_EXPIRED" -> "会员已到期或暂停，请确认会员状态";
            case "ACCOUNT_FROZEN" -> "账号已被冻结，请联系客服";
            case "MEMBERSHIP_RESPONSE_INVALID" -> "会员服务响应格式无效，请联系管理员";
            case "MEMBERSHIP_REDIRECT_REJECTED" -> "会员服务地址发生跳转，请核对服务地址";
            case "ACCOUNT_EXISTS" -> "该手机号已注册，请直接登录";
            // The en dash in the 8–64 length range is written as a Unicode escape.
            case "INVALID_PASSWORD" -> "密码需为 8\u201364 位且同时包含字母和数字";
            case "WALLET_INSUFFICIENT" -> "模型余额不足，请先补充模型余额";
            case "ORDER_NOT_PAYABLE", "ORDER_IDEMPOTENCY_CONFLICT" -> "该订单当前不能继续付款，请重新生成订单";
            case "PAYMENT_NOT_CONFIGURED", "PAYMENT_CREATION_IN_PROGRESS" -> "支付渠道暂不可用，请稍后重试";
            case "START_REQUEST_CONFLICT" -> "本次平台启动信息已变化，请重新确认报价";
            case "RESOURCE_BUSY", "ADMISSION_BUSY" -> "访问繁忙，请稍后再试";
            case "TICKET_NOT_FOUND" -> "工单不存在或不属于当前账号";
            case "TICKET_CREATE_LIMIT", "TICKET_OPEN_LIMIT", "TICKET_CLOSED" -> "工单操作受限，请先关闭已有工单或稍后再试";
            case "ATTACHMENT_QUOTA_EXCEEDED",
                 "TICKET_ATTACHMENT_NOT_CONFIGURED",
                 "TICKET_ATTACHMENT_INVALID",
                 "TICKET_ATTACHMENT_LIMIT",
                 "TICKET_ATTACHMENT_NOT_FOUND" -> "图片无效；仅支持 JPEG、PNG、WebP 且每张不超过 5 MB";
            case "AGREEMENT_REQUIRED" -> "请先阅读并同意用户协议与隐私政策";
            case "AGREEMENT_NOT_CONFIGURED" -> "协议尚未配置，请联系管理员";
            case "AGREEMENT_VERSION_MISMATCH" -> "协议已更新，请重新阅读并同意";
            case "ACCOUNT_NOT_FOUND" -> "账号不存在";
            case "SESSION_REPLACED", "SESSION_REVOKED" -> "账号已在其他设备登录，请重新登录";
            case "ORDER_NOT_FOUND" -> "订单不存在或不属于当前账号";
            case "RESOURCE_NOT_FOUND" -> "服务器没有找到对应记录";
            case "REFUND_NOT_FOUND" -> "退款申请不存在或不属于当前账号";
            case "QUOTE_EXPIRED", "PRICE_UNAVAILABLE" -> "平台报价已更新或过期，请重新确认计费";
            // Reuses the same text as the payment-unavailable case above.
            case "PAYMENT_QR_INVALID" -> "支付渠道暂不可用，请稍后重试";
            case "LEASE_INACTIVE", "LEASE_NOT_FOUND" -> "本场会员授权已结束，请重新开始";
            case "BUDGET_BELOW_OPENING" -> "单场最多花费低于开播所需，请在开播设置中调高";
            case "METER_UNAVAILABLE", "MODEL_CAPABILITY_UNSUPPORTED" -> "所选平台模型尚不支持当前配置";
            case "PLAN_NOT_FOUND", "PLAN_UNAVAILABLE" -> "所选套餐不存在或尚未开售，请重新选择";
            case "ACCOUNT_CANCELLED" -> "账号已注销";
            case "EMAIL_ALREADY_BOUND" -> "账号已绑定邮箱，请先联系管理员处理";
            case "EMAIL_IN_USE" -> "该邮箱已被其他账号使用";
            case "HOSTED_UNAVAILABLE" -> "平台接口尚未开通，请使用自备 API 或联系管理员";
            // A paused membership and the refund-state codes all report the same
            // not-eligible-for-refund message.
            case "MEMBERSHIP_ALREADY_PAUSED",
                 "REFUND_ALREADY_OPEN",
                 "REFUND_UNAVAILABLE",
                 "REFUND_BLOCKED_BY_LATER_ORDER",
                 "REFUND_NOT_WITHDRAWABLE" -> "该订单当前不符合退款申请条件";
            case "ACCOUNT_CANCELLATION_BLOCKED" -> "仍有有效会员、退款或未结算订单，暂时不能注销";
            // Reached by MEMBERSHIP_REQUEST_FAILED and by listed codes that have no case here,
            // namely MEMBERSHIP_REQUEST_STALE and ACTIVE_TASK_CONFLICT.
            default -> "会员服务暂时无法完成请求";
        };
    }
}
