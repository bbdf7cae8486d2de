package com.zalnelin.app;

/**
 * 守护联系人：姓名与手机号（GuardStore 以 JSON 列表保存）。
 */
public class GuardContact {
    /**
     * Either field may be null; SOS skips contacts whose phone is null or blank.
     */
    public String name;
    public String phone;
}
