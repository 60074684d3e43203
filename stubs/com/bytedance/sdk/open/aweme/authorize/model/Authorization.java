// Stand-in for the Douyin open SDK (sign-in), which no registry serves.
package com.bytedance.sdk.open.aweme.authorize.model;

public class Authorization {

    public static class Request {
        public String scope;
        public String state;
    }
}
