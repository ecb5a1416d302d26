/*
 * Holds the two flags the filter sets per device on registration: whether its traffic is
 * encrypted, and isAtt.
 */
package com.zk.adms.encrypt.filter;

public class SimpleDeviceInfo {
    private Boolean encrypt;

    private Boolean isAtt;

    public Boolean getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(Boolean encrypt) {
        this.encrypt = encrypt;
    }

    public Boolean getIsAtt() {
        return isAtt;
    }

    public void setIsAtt(Boolean isAtt) {
        this.isAtt = isAtt;
    }
}
