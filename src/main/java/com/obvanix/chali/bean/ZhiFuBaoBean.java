package com.obvanix.chali.bean;

/**
 * The server's answer to an Alipay request: status, and in data the order string for PayTask.
 */
public class ZhiFuBaoBean {

    private String status;
    private String data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
