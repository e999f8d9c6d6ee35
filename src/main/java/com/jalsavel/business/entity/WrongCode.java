/*
 * Maps numeric result codes to user-facing texts. The table is filled once per instance from an
 * array whose index is the code, and lookups fall back to a generic text.
 */
package com.jalsavel.business.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts for the result codes that locks and gateways answer (0 is success), keyed by the code's
 * decimal text, as String.valueOf(byte) gives it.
 */
public class WrongCode {
    private final Map<String, String> texts = new HashMap<>();

    public WrongCode() {
        String[] list = {
                "操作成功", "指令格式错误", "指令不属于该门锁", "不在指令有效期内", "开锁次数已用完",
                "钥匙已被作废", "密码不存在", "请长按重置按钮后，才能进行重置", "密码已满", "参数错误",
                "不支持的指令", "密钥校验失败", "锁的时间不正确，请先校时", "通讯会话已失效，请重新连接", "门锁电量过低",
                "门锁已反锁", "门锁存储失败", "门锁忙，请稍后再试", "WiFi配置失败", "网关重启失败"};
        // Index i becomes the key String.valueOf(i), so code 3 is looked up as "3". Codes outside
        // 0 to 19, such as "20" or "-1", have no entry.
        for (int i = 0; i < list.length; i++) {
            texts.put(String.valueOf(i), list[i]);
        }
    }

    public String get(String resultCode) {
        String text = texts.get(resultCode);
        // Any code not in the table gets a fallback text that includes the code itself.
        return text != null ? text : "未知错误(错误码" + resultCode + ")";
    }
}
