// Stand-in for the Douyin open SDK (sign-in), which no registry serves.
package com.bytedance.sdk.open.aweme.common.model;

public class BaseReq {
}
