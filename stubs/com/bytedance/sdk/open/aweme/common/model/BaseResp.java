// Stand-in for the Douyin open SDK (sign-in), which no registry serves.
package com.bytedance.sdk.open.aweme.common.model;

public class BaseResp {
    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
